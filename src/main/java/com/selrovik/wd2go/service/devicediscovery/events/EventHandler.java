/*
 * Callback contract for device-discovery events: run receives one event of type T.
 */
package com.selrovik.wd2go.service.devicediscovery.events;

public abstract interface EventHandler<T> {
	public abstract void run(T event);
}
