/*
 * Feeds queued items one at a time to a subclass's process method on a single background thread.
 * The thread is started by the first add and restarted by a later add once it has died or been
 * interrupted. When a capacity is set, the oldest waiting items are dropped so that only the
 * newest are kept.
 */
package com.selrovik.wd2go.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class AutoProcesser<E> {
    private static final String TAG = Log.getTag(AutoProcesser.class);
    private BlockingQueue<E> queue = new LinkedBlockingQueue<E>();
    /**
     * Zero means no limit, which is what the default constructor leaves.
     */
    private int maxProcessingCapacity = 0;
    public Thread processThread = null;

    public AutoProcesser() {
    }
    
    public AutoProcesser(BlockingQueue<E> q, int maxCapacity) {
        queue = q;
        maxProcessingCapacity = maxCapacity;
    }

    public synchronized BlockingQueue<E> getQueue() {
        return queue;
    }

    public void setQueue(BlockingQueue<E> queue) {
        this.queue = queue;
    }

    public void add(E item) {
        // Skips an item already waiting (by equals), but an item already taken for processing can
        // be queued again.
        if(!queue.contains(item)) {
            queue.offer(item);
        }
        launchThreadIfNeeded();
    }

    private synchronized void launchThreadIfNeeded() {
        // An exception thrown by process ends the thread, so the next add starts a fresh one.
        if(processThread == null || processThread.isInterrupted() || !processThread.isAlive()) {
            processThread = new Thread(runnable);
            processThread.setName(TAG);
            processThread.start();
        }
    }
    
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            try {
                doProcess();
            } catch (Exception e) {
                Log.e(TAG, "runnable", e);
            }
        }
        
    };
    
    private void doProcess() {
        while(!Thread.currentThread().isInterrupted()) {
            try {
                
                // drop the oldest items while the queue is over capacity
                if (maxProcessingCapacity != 0) {
                    // With capacity 3 and five items waiting, two are taken from the head and
                    // discarded.
                    while (queue.size() > maxProcessingCapacity) {
                        queue.take();
                    }
                }

                // Blocks while the queue is empty; stop interrupts this wait and the thread
                // returns.
                E item = queue.take();
                if(item == null) {
                    return ; 
                }
                
                process(item);
            } catch (InterruptedException e) {
                return ;
            }
        }
    }
    
    protected abstract void process(E item);

    public void stop() {
        if(processThread != null){
            processThread.interrupt();
        }
    }

    public boolean remove(E item) {
        
        return queue.remove(item);
    }

    public void clear() {
       queue.clear();
        
    }
    
}
