/*
 * Abstract EventHandler base that declares no members, so subclasses still have to implement run.
 */
package com.selrovik.wd2go.service.devicediscovery.events;

public abstract class EventTask<T> implements EventHandler<T> {

}
