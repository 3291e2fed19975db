package common.lib.utility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool for background work; shut down when the main screen goes and made anew on the
 * next call.
 */
public class ThreadPool {

    private static ExecutorService threadPool;

    /**
     * Recreated when absent or shut down, so a call after shoutDownAllThread always gets a new
     * pool of 4 threads.
     */
    public static synchronized ExecutorService getThreadPool() {
        if (threadPool == null || threadPool.isShutdown())
            threadPool = Executors.newFixedThreadPool(4);
        return threadPool;
    }

    public static synchronized void shoutDownAllThread() {
        if (threadPool != null)
            threadPool.shutdownNow();
        threadPool = null;
    }
}
