/*
 * Runs downloads of MediaList items by index through AbstractTaskManager, with a 120 timeout, 3
 * retries and a 20 interval. Success and failure go to a PlaylistDownloadListener. The media list
 * and listener must be set before a task runs.
 */
package com.selrovik.wd2go.photoviewer.app;

import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.util.StringUtils;

public class DownloadMediaTaskManager extends AbstractTaskManager<Integer> {
	
	private MediaList mediaList;
	private MediaList.PlaylistDownloadListener listener;
	
	public DownloadMediaTaskManager() {
	}

	public DownloadMediaTaskManager(MediaList mediaList, MediaList.PlaylistDownloadListener listener) {
		this.mediaList = mediaList;
		this.listener = listener;
	}
	public void setMediaList(MediaList mediaList){
		this.mediaList = mediaList;
	}
	public void setPlaylistDownloadListener(MediaList.PlaylistDownloadListener listener){
		this.listener = listener;
	}
	
	@Override
	protected void initialize() {
		
	}

	@Override
	protected int getTimeoutSeconds() {
		return 120;
	}

	@Override
	protected int getRetryTimes() {
		return 3;
	}

	@Override
	protected int getIntervalSeconds() {
		return 20;
	}

	@Override
	protected void onBeforeRun(Integer param) {
	}

	@Override
	protected void doProcess(Integer param) throws ResponseException {
		mediaList.downLoadMedia(param, listener);
	}

	@Override
	protected void onAfterRun(Integer param) {
	}

	@Override
	protected boolean onException(Integer param, Exception exception) {
		// Only 401 and 404 response errors return true, and both tell the listener the generic
		// description of code 900. Every other exception returns false.
		if (exception instanceof ResponseException) {
			ResponseException e = (ResponseException) exception;
			switch (e.getStatusCode()) {
			case 401:
			case 404:
				if(e.getStatusCode() == 404){
					// For a 404, the exception's own description is replaced with the text for
					// code 660, but the listener still gets the 900 text.
					e.setDescription(ResponseException.getDescription(660));
				}
				listener.popUpError(mediaList.getFullpath(param), new ResponseException(900).getDescription());
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onOverRetryTimes(Integer param) {
		listener.popUpError(mediaList.getFullpath(param), new ResponseException(900).getDescription());
	}

	@Override
	protected void onTaskFailure(Integer param) {
		mediaList.getFullpath(param);
	}

	@Override
	protected void onInterrupt(Integer param) {
		// An interrupt on any single task clears every queued task.
		clearTasks();
	}

	@Override
	protected void onTaskSuccess(Integer param) {
		listener.onCached(param);
	}

	@Override
	protected boolean onAddRunningTask(Integer param, Integer object) {
		return false;
	}

	@Override
	protected String getTaskThreadName() {
		return DownloadMediaTaskManager.class.getSimpleName();
	}

	@Override
	protected int getThreadPriority() {
		return Thread.MIN_PRIORITY;
	}

	@Override
	protected String getTaskUUID(Integer param) {
		// Tasks are keyed by the MD5 of the item's full path. An index outside 0..size-1, for
		// example -1, is keyed by the list path instead.
		if(param >= 0 && param < mediaList.getSize()){
			return StringUtils.md5(mediaList.getFullpath(param));
		} else {
			return StringUtils.md5(mediaList.getListPath());
		}
	}

	@Override
	protected boolean isRunTask() {
		return true;
	}

	@Override
	protected boolean needIgnore(Integer param) {
		return false;
	}

}
