package com.selrovik.discovery.threading.concurrency;

/** Signal that lets one waiting thread through per set, then resets itself */
public class AutoResetEvent
{
    private boolean mSignaled;

    public AutoResetEvent(boolean signaled)
    {
        mSignaled = signaled;
    }

    public synchronized void set()
    {
        mSignaled = true;
        notify();
    }

    /** Waits until signaled and clears the signal */
    public synchronized void waitOne() throws InterruptedException
    {
        while (!mSignaled)
            wait();
        mSignaled = false;
    }
}
