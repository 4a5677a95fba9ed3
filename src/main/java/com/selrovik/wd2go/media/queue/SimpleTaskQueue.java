/*
 * Runs background tasks on a ThreadPoolExecutor backed by a bounded ArrayBlockingQueue, and lets
 * callers submit, reorder, drop and wait for tasks. By default there is one core thread and at
 * most three threads, with room for twenty waiting tasks; threads beyond the core one start only
 * when that queue is full. Core threads also time out after sixty idle seconds. A task that finds
 * both threads and queue full, or that arrives after shutdown, goes to a handler that does
 * nothing, so the submitting method still returns true. The methods that change the queue are
 * synchronized on the instance, so a reordering cannot interleave with another submission.
 */
package com.selrovik.wd2go.media.queue;

import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SimpleTaskQueue {

    private static final int MAX_QUEUE = 20;
    private static final int MAX_THREAD = 3;
    private static final int MAX_CORE_THREAD = 1;
    /**
     * Interpreted in seconds by the executor constructor.
     */
    private static final int KEEP_ALIVE_TIMEOUT = 60; // 60S

    // Rejected tasks are silently dropped
    class SimpleTaskQueueRejectedExecutionHandeler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        }
    }

    private static final String TAG = Log.getTag(SimpleTaskQueue.class);

    private ThreadPoolExecutor executor;
    private BlockingQueue<Runnable> worksQueue;
    private RejectedExecutionHandler executionHandler;

    public SimpleTaskQueue() throws Exception {
        this(MAX_THREAD, MAX_CORE_THREAD, MAX_QUEUE, "default");
    }

    /**
     * queueSize must be positive, or ArrayBlockingQueue throws. The core and maximum sizes must
     * satisfy 0 <= core <= max with max > 0, or ThreadPoolExecutor throws.
     */
    public SimpleTaskQueue(int maxThreadNumber, int corePoolSize, int queueSize, String threadType)
            throws Exception {
        worksQueue = new ArrayBlockingQueue<Runnable>(queueSize);
        executionHandler = new SimpleTaskQueueRejectedExecutionHandeler();
        executor = new ThreadPoolExecutor(corePoolSize, maxThreadNumber, KEEP_ALIVE_TIMEOUT, TimeUnit.SECONDS,
                worksQueue, executionHandler);
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * The core size is applied first, so a maxThreadNumber below corePoolSize makes
     * setMaximumPoolSize throw IllegalArgumentException, which is not caught here.
     */
    public void updateThreadPoolSize(int maxThreadNumber, int corePoolSize) {
        executor.setCorePoolSize(corePoolSize);
        executor.setMaximumPoolSize(maxThreadNumber);
    }

    public synchronized boolean addTask(Runnable runnable) {
        try {
            // Removing first stops a task that is still waiting from sitting in the queue twice.
            // Submitting it again moves it to the tail.
            executor.remove(runnable);
            executor.execute(runnable);
            return true;
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Drains every waiting task, submits the new one, then resubmits the drained ones in their old
     * order: waiting [A, B] plus X becomes [X, A, B]. If a thread is idle, X may start at once
     * instead of waiting.
     */
    public synchronized boolean addTaskFirst(Runnable runnable) {
        try {
            List<Runnable> excutedQueue = new ArrayList<Runnable>(worksQueue.size());
            List<Runnable> needReExcutedQueue = new ArrayList<Runnable>(worksQueue.size());
            worksQueue.drainTo(excutedQueue);
            for (Runnable excuted : excutedQueue) {
                executor.remove(excuted);
                needReExcutedQueue.add(excuted);

            }

            executor.execute(runnable);

            for (Runnable needReExcuted : needReExcutedQueue) {
                executor.execute(needReExcuted);
            }

            return true;
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
            return false;
        }
    }

    public synchronized boolean addTaskAfterClearQueue(Runnable runnable) {
        try {
            // Drops only tasks still waiting; running tasks continue to completion.
            worksQueue.clear();
            executor.execute(runnable);
            return true;
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
            return false;
        }
    }

    public synchronized boolean removeTask(Runnable runnable) {
        try {
            // Succeeds only for a task still in the queue; a task that has already started is not
            // stopped.
            return executor.remove(runnable);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
            return false;
        }
    }

    public synchronized void closeTaskQueue() {
        try {
            // Queued tasks still run; later submissions reach the silent handler.
            executor.shutdown();
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }

    public synchronized Queue<Runnable> getCurrentTasks() {
        try {
            // Returns the executor's live queue, the same object as worksQueue, not a copy.
            return executor.getQueue();
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
            return null;
        }
    }

    public synchronized void clearTaskQueue() {
        try {
            worksQueue.clear();
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }

    /**
     * Not synchronized, and blocks the caller until every queued and running task has finished. An
     * interrupt or other exception makes it return false.
     */
    public boolean waitForTermination() {
        try {
            executor.shutdown();
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
            return true;
        } catch (Exception e) {
            Log.e(TAG, " SimpleTaskQueue waitForTermination   ----->  " + e.getMessage());
            return false;
        }
    }

}
