// PLACEHOLDER (lead): replaced by a helper branch.
package ssh;
import android.content.Context;
public class SshConnect {
    public boolean finished;
    public SshConnect(Context c) { }
    public void connect(String u, String h, String p, int port) { }
    public boolean isConnected() { return false; }
    public void disconnect() { }
    public void download(String f, String r, String l) { }
    public int[] getProgress() { return new int[3]; }
    public Boolean getState() { return Boolean.FALSE; }
}
