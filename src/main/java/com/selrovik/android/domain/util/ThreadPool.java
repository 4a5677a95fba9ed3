package com.selrovik.android.domain.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The app's shared threads. Short tasks (a request, a database write) queue on a fixed pool;
 * long tasks (servers, sync loops, downloads) each get a thread at once; delayed tasks run on a
 * scheduler. com.selrovik.wd2go.util.ThreadPool extends this class, so both layers share the
 * same threads.
 */
public class ThreadPool {
    private static final String TAG = Log.getTag(ThreadPool.class);

    private static final int SHORT_TASK_THREADS = 4;
    private static final int SCHEDULED_THREADS = 2;

    private static ExecutorService sShortTaskExecutor;
    private static ExecutorService sLongTaskExecutor;
    private static ScheduledExecutorService sScheduledExecutor;

    protected ThreadPool() {
    }

    public static synchronized Future<?> excuteShortTask(Runnable task) {
        if (sShortTaskExecutor == null) {
            sShortTaskExecutor = Executors.newFixedThreadPool(SHORT_TASK_THREADS);
        }
        return sShortTaskExecutor.submit(task);
    }

    public static synchronized Future<?> excuteLongTask(Runnable task) {
        if (sLongTaskExecutor == null) {
            sLongTaskExecutor = Executors.newCachedThreadPool();
        }
        return sLongTaskExecutor.submit(task);
    }

    public static synchronized ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        if (sScheduledExecutor == null) {
            sScheduledExecutor = Executors.newScheduledThreadPool(SCHEDULED_THREADS);
        }
        return sScheduledExecutor.schedule(task, delay, unit);
    }

    /**
     * Drops queued and delayed tasks and interrupts running ones. The next call to any of the
     * methods above starts new threads.
     */
    public static synchronized void shutdown() {
        Log.d(TAG, "shutdown()");
        if (sShortTaskExecutor != null) {
            sShortTaskExecutor.shutdownNow();
            sShortTaskExecutor = null;
        }
        if (sLongTaskExecutor != null) {
            sLongTaskExecutor.shutdownNow();
            sLongTaskExecutor = null;
        }
        if (sScheduledExecutor != null) {
            sScheduledExecutor.shutdownNow();
            sScheduledExecutor = null;
        }
    }
}
