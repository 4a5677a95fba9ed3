/*
 * Each submit wraps the job in a Worker. The Worker is the Runnable given to a fixed executor of
 * four daemon threads, and it is also the Future and the JobContext handed back. A worker first
 * takes a CPU slot through setMode, then runs the job. Afterwards, under its own lock, it gives
 * back its slot, stores the result and wakes callers of get(), and only then calls the listener.
 * Slots are counters guarded by their own monitors. cancel() only raises a flag and wakes a worker
 * that is waiting for a slot, so a running job must poll isCancelled to stop early.
 */
package com.selrovik.wd2go.photoviewer.util;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the viewer's jobs (decoding, downloading, waiting for slides) on a few background threads.
 * A job runs holding a resource: MODE_CPU at first, which at most two jobs hold at once, so a job
 * that only waits should switch to MODE_NONE through its JobContext and leave the slot to others.
 */
public class ThreadPool {
    private static final String TAG = Log.getTag(ThreadPool.class);
    /**
     * The executor's thread count. With only two CPU slots, up to two of these threads can sit
     * blocked in acquireResource while two other jobs compute. Submissions beyond four wait in the
     * executor's queue.
     */
    private static final int POOL_SIZE = 4;

    public static final int MODE_NONE = 0;
    public static final int MODE_CPU = 1;
    public static final int MODE_NETWORK = 2;

    public interface Job<T> {
        public T run(JobContext jc);
    }

    public interface JobContext {
        boolean isCancelled();

        /**
         * Gives back the resource held and waits for the one asked for. False when the job was
         * cancelled while waiting; the job then holds nothing.
         */
        boolean setMode(int mode);
    }

    private static class ResourceCounter {
        int value;

        ResourceCounter(int value) {
            this.value = value;
        }
    }

    /**
     * A counter's value is the number of free slots of that kind, two each here. It is read and
     * changed only while holding that counter's own monitor.
     */
    private final ResourceCounter mCpuCounter = new ResourceCounter(2);
    private final ResourceCounter mNetworkCounter = new ResourceCounter(2);
    private final Executor mExecutor;

    public ThreadPool() {
        // Core and maximum size are equal and keep-alive is 0, so the four threads stay for the
        // pool's lifetime. The LinkedBlockingQueue is unbounded, so execute queues jobs rather
        // than rejecting them.
        mExecutor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    private final AtomicInteger mNumber = new AtomicInteger();

                    @Override
                    public Thread newThread(final Runnable r) {
                        Thread t = new Thread(r, "photo-pool-" + mNumber.getAndIncrement());
                        // Daemon threads do not keep the process alive. The priority just above
                        // the minimum lets UI work win over decoding.
                        t.setDaemon(true);
                        t.setPriority(Thread.MIN_PRIORITY + 1);
                        return t;
                    }
                });
    }

    /**
     * The listener, if any, is called on the pool's thread once the job has ended.
     */
    public <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
        Worker<T> w = new Worker<T>(job, listener);
        mExecutor.execute(w);
        return w;
    }

    public <T> Future<T> submit(Job<T> job) {
        return submit(job, null);
    }

    private class Worker<T> implements Runnable, Future<T>, JobContext {
        private final Job<T> mJob;
        private final FutureListener<T> mListener;
        /**
         * Volatile because the job reads it through isCancelled without taking the worker's lock.
         */
        private volatile boolean mIsCancelled;
        private boolean mIsDone;
        private T mResult;
        private int mMode = MODE_NONE;
        /**
         * The counter this worker is blocked on, or null. cancel() reads it to know which monitor
         * to notify.
         */
        private ResourceCounter mWaitOnResource;

        Worker(Job<T> job, FutureListener<T> listener) {
            mJob = job;
            mListener = listener;
        }

        @Override
        public void run() {
            T result = null;
            // If the worker is cancelled while waiting for a CPU slot, the job never runs and the
            // result stays null.
            if (setMode(MODE_CPU)) {
                try {
                    result = mJob.run(this);
                } catch (Throwable ex) {
                    Log.w(TAG, "Exception in running a job", ex);
                }
            }
            synchronized (this) {
                // Gives back whatever slot is still held, which may be a NETWORK slot if the job
                // switched modes, so a counter is never left short.
                setMode(MODE_NONE);
                mResult = result;
                mIsDone = true;
                notifyAll();
            }
            if (mListener != null) {
                // Called after mIsDone is set, so a get() made from inside the listener returns at
                // once.
                mListener.onFutureDone(this);
            }
        }

        @Override
        public synchronized void cancel() {
            // Repeated cancels do nothing; only the first one wakes a waiter.
            if (mIsCancelled) {
                return;
            }
            mIsCancelled = true;
            // Without this notify, a worker waiting for a slot would sleep until some other job
            // released one, even though it had already been cancelled.
            if (mWaitOnResource != null) {
                synchronized (mWaitOnResource) {
                    mWaitOnResource.notifyAll();
                }
            }
        }

        @Override
        public boolean isCancelled() {
            return mIsCancelled;
        }

        @Override
        public synchronized boolean isDone() {
            return mIsDone;
        }

        @Override
        public synchronized T get() {
            // Loops so that a spurious wakeup cannot return before the job ends. An interrupt is
            // logged and the wait goes on.
            while (!mIsDone) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    Log.w(TAG, "interrupted while waiting for a job", ex);
                }
            }
            return mResult;
        }

        @Override
        public void waitDone() {
            get();
        }

        @Override
        public boolean setMode(int mode) {
            // Releasing first means a job that moves from CPU to NETWORK never holds two slots.
            // notifyAll wakes every worker waiting on that counter, and each one rechecks the
            // value.
            ResourceCounter rc = modeToCounter(mMode);
            if (rc != null) {
                synchronized (rc) {
                    rc.value++;
                    rc.notifyAll();
                }
            }
            // Cleared before acquiring, so if acquireResource fails the worker holds nothing and
            // run() releases nothing extra.
            mMode = MODE_NONE;
            rc = modeToCounter(mode);
            if (rc != null) {
                if (!acquireResource(rc)) {
                    return false;
                }
                mMode = mode;
            }
            return true;
        }

        private ResourceCounter modeToCounter(int mode) {
            if (mode == MODE_CPU) {
                return mCpuCounter;
            } else if (mode == MODE_NETWORK) {
                return mNetworkCounter;
            }
            return null;
        }

        private boolean acquireResource(ResourceCounter counter) {
            while (true) {
                // The flag check and the record of the awaited counter happen under the worker's
                // lock, the same lock cancel() holds, so a cancel lands either before the check or
                // after mWaitOnResource is set.
                synchronized (this) {
                    if (mIsCancelled) {
                        mWaitOnResource = null;
                        return false;
                    }
                    mWaitOnResource = counter;
                }
                // Example: with both CPU slots taken, value is 0, so the third worker waits here
                // until a setMode in another worker increments the value and notifies.
                synchronized (counter) {
                    if (counter.value > 0) {
                        counter.value--;
                        break;
                    }
                    // cancel() notifies under this lock, so the flag read here cannot miss it.
                    if (!mIsCancelled) {
                        try {
                            counter.wait();
                        } catch (InterruptedException ex) {
                            // the loop checks again
                        }
                    }
                }
            }
            synchronized (this) {
                mWaitOnResource = null;
            }
            return true;
        }
    }
}
