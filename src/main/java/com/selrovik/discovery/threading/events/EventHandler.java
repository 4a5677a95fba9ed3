package com.selrovik.discovery.threading.events;

/** Defines interface for an event handler */
public interface EventHandler<T>
{
    /**
     * Called with the raised event's arguments.
     */
    void run(T args);
}
