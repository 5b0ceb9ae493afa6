package util;

import java.util.concurrent.Callable;

/** Runs one piece of work on its own thread; the work may throw checked exceptions. */
public final class BackgroundTask<T> {
    public final Callable<T> work;

    public BackgroundTask(Callable<T> work) {
        this.work = work;
    }

    public final Thread start() {
        Thread thread = new Thread(() -> {
            try {
                work.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        thread.start();
        return thread;
    }
}
