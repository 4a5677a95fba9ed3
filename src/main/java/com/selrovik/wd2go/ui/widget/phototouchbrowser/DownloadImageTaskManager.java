/*
 * Runs background image downloads for a photo browser through the hooks of AbstractTaskManager,
 * where each task is an Integer that the browser maps to a virtual path. doProcess downloads the
 * image and onAfterRun generates its thumbnail. Success, failure, retry exhaustion and
 * interruption are each reported back to the browser, mostly keyed by that path. Retry count,
 * timeout, interval and thread priority are fixed constants.
 */
package com.selrovik.wd2go.ui.widget.phototouchbrowser;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;

public class DownloadImageTaskManager extends AbstractTaskManager<Integer> {
	private final AbstractPhotoBrowserActivity photoBrowser;
	
	public DownloadImageTaskManager(AbstractPhotoBrowserActivity photoBrowser) {
		this.photoBrowser = photoBrowser;
	}
	@Override
	protected void initialize() {
	}

	@Override
	protected boolean isRunTask() {
		return true;
	}

	@Override
	protected boolean needIgnore(Integer task) {
		return false;
	}

	@Override
	protected boolean onAddRunningTask(Integer task, Integer runningTask) {
		return false;
	}

	@Override
	protected void onBeforeRun(Integer task) {
	}

	@Override
	protected void doProcess(Integer task) throws ResponseException {
		// Delegates the actual download to the browser; a ResponseException thrown here reaches
		// onException.
		photoBrowser.downloadTask(task);
	}

	@Override
	protected void onAfterRun(Integer task) {
		photoBrowser.generateThumbnail(task);
	}

	@Override
	protected boolean onException(Integer task, Exception e) {
		boolean processed = false;
		// Only status 401 and 404 are handled here, and 404 has its message replaced by the
		// description for code 660. Any other exception returns false, so it is left unhandled
		// here.
		if(e instanceof ResponseException) {
			ResponseException re = (ResponseException)e;
			if(re.getStatusCode() == 401 || re.getStatusCode() == 404) {
				String msg = re.getDescription();
				if(re.getStatusCode() == 404) {
					msg = ResponseException.getDescription(660);
				}
				photoBrowser.onFailure(photoBrowser.getVirtualPath(task), msg);
				processed = true;
			}
		}
		
		return processed;
	}

	@Override
	protected void onOverRetryTimes(Integer task) {
		photoBrowser.onFailure(photoBrowser.getVirtualPath(task), new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS).getDescription());
	}

	@Override
	protected void onTaskFailure(Integer task) {
		// Falls back to "???" when the task has no path; otherwise it uses the last path segment,
		// for example /photos/a.jpg gives a.jpg.
		String filename = "???";
		String remote = photoBrowser.getVirtualPath(task);
		if (remote != null){
			File file = new File(remote);
			filename = file.getName();
		}

		photoBrowser.onFailure(photoBrowser.getVirtualPath(task), String.format(photoBrowser.getString(R.string.OpenImageFail), filename));
	}

	@Override
	protected void onInterrupt(Integer task) {
		photoBrowser.cancelDownloadImageRequests();
	}

	@Override
	protected void onTaskSuccess(Integer task) {
		photoBrowser.onCached(photoBrowser.getVirtualPath(task));
	}

	@Override
	protected String getTaskThreadName() {
		return "DownloadImageTaskManager";
	}
	@Override
	protected String getTaskUUID(Integer task) {
		// The id is the MD5 of the virtual path, so two tasks that map to the same path get the
		// same id.
		return StringUtils.md5(photoBrowser.getVirtualPath(task));
	}
	@Override
	protected int getRetryTimes() {
		// Returns a fixed count of 3 retries; the timeout is 120 and the interval between attempts
		// is 20.
		return 3;
	}
	@Override
	protected int getTimeoutSeconds() {
		return 120;
	}
	@Override
	protected int getIntervalSeconds() {
		return 20;
	}

	@Override
	protected int getThreadPriority() {
		return Thread.MIN_PRIORITY;
	}
}
