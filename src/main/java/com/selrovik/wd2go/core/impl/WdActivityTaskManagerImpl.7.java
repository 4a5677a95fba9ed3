package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.WdActivityTaskManager;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.ThreadPool;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class WdActivityTaskManagerImpl implements WdActivityTaskManager, WdProgressBarListener {
	private static final String tag = Log.getTag(WdActivityTaskManagerImpl.class);
	
	private WdActivityManagerImpl mWdActivityManager;
	private WdFileManager mWdFileManager;
	private DatabaseAgentImpl mDatabaseAgent;
	
	private boolean mIsTaskRunning = false;
	
	public class WdActivityDownloadTask extends WdActivityTask {
		public WdActivityDownloadTask(WdActivity wdActivity, WdProgressBarListener progressBarListener) {
			super(wdActivity, progressBarListener);
		}
		
		@Override
		protected long execTask() {
			WdActivity wdActivity = mWdActivity;
			boolean status = false;
			long size = 0;
			
			if(wdActivity.isFolder) {
				/*
				 * if downloading folder, make empty folder and return
				 */
				if(wdActivity.isEmptyFolder()) {
					Log.w(tag, "@ downloading folder!!!" + wdActivity);
					fireEmptyFolderCached(wdActivity);
				} else if(wdActivity.isRoot() && wdActivity.downloadStatus != 0 && wdActivity.downloadFileCount == wdActivity.fileCount && wdActivity.downloadFolderCount == wdActivity.folderCount && wdActivity.downloadSize == wdActivity.size) {
					wdActivity.downloadStatus = 0;
					mDatabaseAgent.update(wdActivity);
					Log.i(tag, String.format("close downloading for device:%s,path:%S", wdActivity.deviceId, wdActivity.fullPath));		
				}
				// The local folder is created whether or not it is empty, and folder tasks always
				// return 0.
				File dir = new File(wdActivity.downloadPath);
				if(!dir.exists()) {
					dir.mkdirs();
				}
				return 0;
			}
			
			final WdActivityEvent event = generateDownloadEvent(this);
			
			String fullPath = wdActivity.fullPath;
			int fileCount = 0;
			if(fullPath == null) {
				return getFailed(wdActivity, fileCount, event);
			}

			/*
			 * (1) if the wdActivity is not in db, stop it
			 */
			WdActivity contextDbWdActivity = mDatabaseAgent.getWdActivityDownload(wdActivity.deviceId, wdActivity.downloadPath);
			// Returns -3 without firing any event when the download record is not stored.
			if (contextDbWdActivity == null) {
				Log.format(tag, "@ [%s] is not in database!!!", fullPath);
				return -3;
			}
			
			/*
			 * move the cached file to downloadFile
			 */
			try {
				File cacheFile = mWdActivityManager.generateDownloadPathToCacheDir(contextDbWdActivity);
				if(cacheFile != null && cacheFile.exists() && cacheFile.isFile()) {
					File downloadFile  = contextDbWdActivity.getDownloadedFile();
					if (downloadFile != null) {
						boolean isSuc = false;
						try {
							isSuc = cacheFile.renameTo(downloadFile);
						} catch(Exception e) {
							Log.e(tag, "copy cache file to downloadFile exception ", e);
						} finally {
							// If renaming fails, the cache file is copied instead. Either way the
							// cache file is deleted afterwards, so it is never moved twice.
							if (!isSuc) {
								try {
									FileUtils.copyTo(cacheFile, downloadFile, new AtomicBoolean(true));
								} catch(Exception e) {
									// the cache file is removed anyway
								} finally {
									if(cacheFile != null) {
										cacheFile.delete();
									}									
								}
							} else {
								if(cacheFile != null) {
									cacheFile.delete();
								}
							}
						}
					}
				}
			} catch(Exception e) {
				Log.e(tag, "move cache file to downloadPath exception ", e);
			}
			
			OrionDeviceAgent odv = getDeviceAgent(contextDbWdActivity.getDevice());
			if(odv == null) {
				return getFailed(contextDbWdActivity, fileCount, event);
			}
			
			try {
				// if the file of download task has been deleted, stop it	
				preDownloadCheckFileIsExist(odv, contextDbWdActivity);
			} catch (ResponseException exp) {
				if (exp.getStatusCode() == 404) {
					Log.w(tag, fullPath + " does not find on device!");
					
					// mock the process bar
					contextDbWdActivity.downloadSize = contextDbWdActivity.size;
					event.onProgressEvent(contextDbWdActivity, contextDbWdActivity.downloadSize);
					contextDbWdActivity.downloadStatus = 0;
					event.onCompletedEvent(contextDbWdActivity);
					releaseDownloadEvent();
					
					contextDbWdActivity.downloadStatus = -3;
					contextDbWdActivity.uploadStatus = -3;
					contextDbWdActivity.status = -3;
					
					// sync to db
					mDatabaseAgent.update(contextDbWdActivity);
					
					size = contextDbWdActivity.downloadSize;
					return getFailed(contextDbWdActivity, 404, event);
				}
				// Response errors other than 404 are only logged, and the download still goes
				// ahead.
				Log.e(tag, exp.getMessage(), exp);
				
			}
			
			/*
			 * (2) if the file has been cached, send the progress event and complete event, stop task
			 */
			if(contextDbWdActivity.isFileDownloaded()) {
				boolean needDownload = true;
				
				//only when check resized pics file.
				if(MimeTypeUtils.isCoverArtPhotoImage(contextDbWdActivity.getDevice(), contextDbWdActivity.fullPath)) {
					File resizedDownloadFile  =  contextDbWdActivity.getDownloadedFile();
					// A cover art photo counts as cached only if the file length equals the listed
					// size exactly. Otherwise the cached shortcut is skipped and the download runs
					// again.
					boolean hasResized = (resizedDownloadFile.exists() && resizedDownloadFile.length() == contextDbWdActivity.size);
					if(!hasResized) {
						needDownload = false;
						// The partial download sits in a hidden file named with a leading dot
						// beside the target. If its length disagrees with the stored progress, or
						// it is gone while progress reads complete, progress restarts from 0.
						File tmpFile = new File(resizedDownloadFile.getParent(), "." + contextDbWdActivity.name);
						if(tmpFile.exists()) {
							if(tmpFile.length() != contextDbWdActivity.downloadSize) {
								contextDbWdActivity.downloadSize = 0;
							}
						} else if(contextDbWdActivity.downloadSize == contextDbWdActivity.size) {
							contextDbWdActivity.downloadSize = 0;
						}
						
						mDatabaseAgent.update(contextDbWdActivity);
					}
				}
				
				if (needDownload) {
					if(Log.DEBUG.get()) Log.d(tag, "@ HAS Downloaded " + contextDbWdActivity);
					contextDbWdActivity.downloadSize = contextDbWdActivity.size;
					contextDbWdActivity.downloadStatus = 0;
					event.onProgressEvent(contextDbWdActivity, contextDbWdActivity.downloadSize);
					event.onCompletedEvent(contextDbWdActivity);
					releaseDownloadEvent();
					try {
						mDatabaseAgent.update(contextDbWdActivity);	
					} catch(Exception e) {
						Log.i(tag, e.getMessage(), e);
					}		
					return 0;
				}
			}
			
			/*
			 * (3) stop or restart the task
			 */
			event.onPrepareEvent();
			boolean isError = false;
			try{	
				// A zero-size entry is fetched from the device only for Google Docs types on
				// Google Drive. Any other zero-size file is created empty locally.
				if (contextDbWdActivity.size == 0) {
					// Google File
					if(contextDbWdActivity.getDevice().isGoogleDrive()  && FileUtils.isGoogleDocType(contextDbWdActivity.fullPath)) {
						size = odv.downloadFile(contextDbWdActivity, mWdProgressBarListener);
					} else {
						// operate the local file info
						File downloadFile  = contextDbWdActivity.getDownloadedFile();
						contextDbWdActivity.downloadSize = 0;
						try {
							if(!downloadFile.getParentFile().exists()) {
								downloadFile.getParentFile().mkdirs();
							}
							downloadFile.createNewFile();
						} catch (Exception e) {
							Log.i(tag, e.getMessage(), e);
							try {
								// A failure to create the empty file triggers a check of SD card
								// space.
								mWdActivityManager.checkSDCardSpace();
							} catch(Exception e1) {
								Log.i(tag, e1.getMessage(), e1);
							}
						}
					}
				} else {
					if(MimeTypeUtils.isCoverArtPhotoImage(contextDbWdActivity.getDevice(), contextDbWdActivity.fullPath)) {
						contextDbWdActivity.istranscodeImage = false;
					}
					// operate remote files
					size = odv.downloadFile(contextDbWdActivity, mWdProgressBarListener);
				}
				// On cancel every status and the error code are set to -1 and saved, so the task
				// is not resumed.
				if (isCancelled.get()) {
					mIsTaskRunning = false;
					Log.format(tag, "@ [%s] is cancelled!!", fullPath);
					mWdActivity.status = -1;
					mWdActivity.downloadStatus = -1;
					mWdActivity.uploadStatus = -1;
					mWdActivity.errorCode = -1;
					mWdFileManager.getDatabaseAgent().update(mWdActivity); 
					
					return -1l;
				} else if(checkStopped()){
					return -1l;
				}
				
				/*
				 * (4) check if it has been deleted from db
				 */
				if (mDatabaseAgent.getWdActivityById(contextDbWdActivity.getDevice(), contextDbWdActivity.id) == null) {
					return getFailed(contextDbWdActivity, fileCount, event);
				}
				
				status = contextDbWdActivity.downloadSize == contextDbWdActivity.size;
				if (!status &&
						MimeTypeUtils.isCoverArtPhotoImage(
								contextDbWdActivity.getDevice(), contextDbWdActivity.fullPath)) {
					// For cover art photos the byte count can differ from the listed size, so an
					// existing downloaded file is accepted as complete.
					if(contextDbWdActivity.isFileDownloaded()) {
						contextDbWdActivity.downloadSize = contextDbWdActivity.size;
						event.onProgressEvent(contextDbWdActivity, contextDbWdActivity.downloadSize);
						status = true;
							
						mDatabaseAgent.update(contextDbWdActivity);
					}
				}
					
				
				if (status || isCancelled.get()) {
					mIsTaskRunning = false;
				}
				
				// Cancellation overrides a finished download, so no completion event is sent for a
				// cancelled task.
				status = (status && !isCancelled.get());
				
				if (status) { // download finished
					contextDbWdActivity.downloadStatus = 0;
					event.onCompletedEvent(contextDbWdActivity);
					mDatabaseAgent.update(contextDbWdActivity);
				}
				if (Log.DEBUG.get()) {
					Log.d(tag, status + " >>> Downloaded and updated clipped: " + contextDbWdActivity);
				}
			}catch(ResponseException exp) {
				isError = true;
				Log.e(tag, exp.getMessage(), exp);
			}catch(Exception e) {
				isError = true;
				Log.e(tag, e.getMessage(), e);
			} finally {
				/*
				 * (5) complete the task
				 */
				if (!isCancelled.get()) releaseDownloadEvent();
			}
			
			if (status) {
				mWdActivity.downloadStatus = 0;
			} else if (!checkStopped() || isCancelled.get()) { // redownload the
															// unfinished task
				if (!isCancelled.get()) {
					checkWdActivityCount(size);
					int mWdActivityCount = this.mWdActivityCount;
					
					if (Log.DEBUG.get()) {
						Log.d(tag, String.format(
								"Re-download '%s' %d times.", mWdActivity.fullPath, mWdActivityCount));
					}
					// After more than five retries the download is given up and reported as
					// failed, with no event.
					if (mWdActivityCount > 5) {
						Log.w(tag, String.format("Retry %d times, remove the downloading[%s].", mWdActivityCount, mWdActivity.fullPath));
						return getFailed(mWdActivity, fileCount, null);
					}
					// Cancellation can arrive between the earlier check and this one, so the
					// cancelled state is persisted here instead of scheduling a retry.
					if (isCancelled.get()) {
						Log.w(tag, "4XX error: " + mWdActivity.fullPath);
						contextDbWdActivity.errorCode = -1;
						contextDbWdActivity.status = -1;
						contextDbWdActivity.downloadStatus = -1;
						contextDbWdActivity.uploadStatus = -1;
						mWdFileManager.getDatabaseAgent().update(contextDbWdActivity);
						return -1l;
					}
					// A failed attempt or a task that has already been retried goes back on the
					// queue after a delay. A first clean but incomplete pass is re-added
					// immediately with the flag true.
					if (isError || mWdActivityCount > 0) {
						final WdActivityDownloadTask reTask = this;
						// Retries back off linearly: with a retry count of 2 the task is re-added
						// after (2 + 1) * 5 = 15 seconds.
						final long delay = (mWdActivityCount + 1) * 5L;
						ThreadPool.schedule(new Runnable() {
							@Override
							public void run() {
								addTask(reTask, false);
							}}, 
							delay, TimeUnit.SECONDS);
					}
					else {
						addTask(this, true);
					}
				}
			}
			
			return size;
		}
	}
}
