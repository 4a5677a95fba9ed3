package com.selrovik.discovery.threading.events;

/** Defines task that is called when event is raised */
public abstract class EventTask<T> implements EventHandler<T>
{
	// Implement custom functionality in run() function of subclass
}
