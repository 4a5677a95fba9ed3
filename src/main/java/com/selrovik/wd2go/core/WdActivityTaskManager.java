package com.selrovik.wd2go.core;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.WdActivity;

/**
 * The abstract modifier is redundant in an interface. stopAndClear and updateActiveCount, declared
 * without modifiers, are implicitly public abstract as well.
 */
public interface WdActivityTaskManager {
	
	/**
	 * Add the request to directly end of work queue. Make sure work queue
	 * doesn't contain any thing.
	 * @throws ResponseException 
	 */
	public abstract void directlyDownload(WdActivity request, WdProgressBarListener listener) throws ResponseException;

	public abstract void addLastTask(WdActivity current);

	public abstract void removeTask(WdActivity current, boolean cancel);
	
	public abstract void addFirstTask(WdActivity request);

	/**
	 * Resume download / upload
	 */
	public abstract void resume();

	/**
	 * Enter offline mode, pause current download / upload
	 */
	public abstract void pause();

	/**
	 * check whether offline mode or not
	 */
	public abstract boolean isPaused();

	/**
	 * Remove the current work and clear work queue
	 */
	void stopAndClear();
	
	void updateActiveCount(WdActivity activity);

}
