package com.selrovik.discovery.threading.concurrency;

/** Signal that lets every waiting thread through until it is reset */
public class ManualResetEvent
{
    private boolean mSignaled;

    public ManualResetEvent(boolean signaled)
    {
        mSignaled = signaled;
    }

    public synchronized void set()
    {
        mSignaled = true;
        notifyAll();
    }

    public synchronized void reset()
    {
        mSignaled = false;
    }

    /** Waits until signaled; the signal stays set */
    public synchronized void waitOne() throws InterruptedException
    {
        while (!mSignaled)
            wait();
    }
}
