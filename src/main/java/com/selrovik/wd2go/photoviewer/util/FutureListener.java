package com.selrovik.wd2go.photoviewer.util;

/**
 * Told on the pool's thread when a job has ended, also when it was cancelled.
 */
public interface FutureListener<T> {
    public void onFutureDone(Future<T> future);
}
