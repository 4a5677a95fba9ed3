package com.selrovik.wd2go.util;

/**
 * The wd2go layer's name for com.selrovik.android.domain.util.ThreadPool: one set of threads
 * serves both layers.
 */
public class ThreadPool extends com.selrovik.android.domain.util.ThreadPool {

    private ThreadPool() {
    }
}
