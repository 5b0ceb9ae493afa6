/*
 * Process-wide singleton that runs a task on a daemon thread and exposes running and cancelled
 * flags; the task must poll cancelled, because stop only sets the flags and does not interrupt the
 * thread.
 */
package ssh;

/* 다운로드 작업 관리 (한 번에 하나) */
public final class ConnectionManager {

    private static final ConnectionManager instance = new ConnectionManager();

    public volatile boolean running;
    public volatile boolean cancelled;
    public Thread worker;

    public static ConnectionManager getInstance() {
        return instance;
    }

    public final synchronized void start(Runnable task) {
        this.cancelled = false;
        this.running = true;
        this.worker = new Thread(() -> {
            try {
                task.run();
            } finally {
                // Cleared in finally so running drops even when the task throws.
                this.running = false;
            }
        }, "sftp-download");
        this.worker.setDaemon(true);
        this.worker.start();
    }

    public final void stop() {
        this.cancelled = true;
        this.running = false;
    }
}
