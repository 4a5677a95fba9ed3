/*
 * Base for use cases: it passes work to ThreadPool.excuteShortTask and returns results through a
 * Handler bound to the constructing thread's Looper. Null runnables are silently dropped.
 */
package com.selrovik.android.domain.interactor;

import android.os.Handler;

import com.selrovik.android.domain.util.ThreadPool;

public class BaseUseCase
{
    protected Handler mHandler;

    public BaseUseCase()
    {
        mHandler = new Handler();
    }

    protected void runOnBackgroundThread(Runnable runnable)
    {
        if(runnable != null)
        {
            ThreadPool.excuteShortTask(runnable);
        }
    }

    protected void runOnMainThread(Runnable runnable)
    {
        if(mHandler != null && runnable != null)
        {
            mHandler.post(runnable);
        }
    }
}
