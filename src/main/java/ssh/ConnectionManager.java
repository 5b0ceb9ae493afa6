// PLACEHOLDER (lead): replaced by a helper branch.
package ssh;
public class ConnectionManager {
    public boolean running;
    public static ConnectionManager getInstance() { return new ConnectionManager(); }
    public void stop() { }
}
