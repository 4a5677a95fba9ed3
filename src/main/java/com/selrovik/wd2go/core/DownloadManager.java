/*
 * Queue of Clipped download tasks that can be added at the front or back, removed by id, paused,
 * resumed or cleared; directlyDownload reports through a CacheListener.
 */
package com.selrovik.wd2go.core;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Clipped;

public interface DownloadManager {

	public void addFirstTask(Clipped clipped);

	public void addLastTask(Clipped clipped);

	void directlyDownload(Clipped clipped, CacheListener listener) throws ResponseException;

	public boolean isPaused();

	public void pause();

	void removeTask(String id);

	public void resume();

	void stopAndClear();
	
}
