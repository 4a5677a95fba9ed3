package com.selrovik.discovery.threading.events;

import java.util.ArrayList;
import java.util.List;

/** Event that calls each added listener when raised */
public class EventBase<T>
{
    private final List<EventHandler<T>> mListeners = new ArrayList<EventHandler<T>>();

    public void AddListener(EventHandler<T> listener)
    {
        synchronized (mListeners)
        {
            mListeners.add(listener);
        }
    }

    public void RemoveAllListeners()
    {
        synchronized (mListeners)
        {
            mListeners.clear();
        }
    }

    /**
     * Calls the listeners present when raised, on the raising thread. Handlers may add or remove
     * listeners meanwhile; that takes effect from the next raise.
     */
    public void RaiseEvent(T args)
    {
        List<EventHandler<T>> listeners;
        synchronized (mListeners)
        {
            listeners = new ArrayList<EventHandler<T>>(mListeners);
        }
        for (EventHandler<T> listener : listeners)
            listener.run(args);
    }
}
