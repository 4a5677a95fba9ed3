package com.selrovik.wd2go.photoviewer.util;

/**
 * The handle of a job submitted to ThreadPool. get() and waitDone() block until the job has ended,
 * whether it finished or was cancelled.
 */
public interface Future<T> {
    public void cancel();

    public boolean isCancelled();

    public boolean isDone();

    /**
     * The job's result, or null when it was cancelled or threw.
     */
    public T get();

    public void waitDone();
}
