package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.core.WdActivityTaskManager;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.util.Log;

public class WdActivityTaskManagerImpl implements WdActivityTaskManager, WdProgressBarListener {
	private static final String tag = Log.getTag(WdActivityTaskManagerImpl.class);

	private DatabaseAgentImpl mDatabaseAgent;
	private WdActivityTask mWdActivityTask;
	
	/**
	 * Rolls per-file upload progress and completion up into the group folder and each parent
	 * folder, on both the database and the progress bar.
	 */
	private class UploadEvent extends WdActivityEvent {
		public UploadEvent(WdActivityTask aWdActivityTask, DatabaseAgent aDatabaseAgent, WdProgressBarListener aWdProgressBarListener) {
			super(aWdActivityTask, aDatabaseAgent, aWdProgressBarListener);
		}
		
		@Override
		public boolean pleaseStop() {
			// Stops on either a cancelled task or checkStopped(). The progress and completion
			// handlers test this before each database write and folder step.
			return (mWdActivityTask.isCancelled.get() || checkStopped());
		}
		
		@Override
		public boolean onProgressEvent(WdActivity wdActivity, long progress) {
			
			if (pleaseStop())	return false;
			
			boolean toUpdate = false;
			if (mDatabaseAgent != null) {
				long currentTime = System.currentTimeMillis();
				// The database is written at most about once a second, except on the final chunk
				// where uploadSize has reached size. mLastUpdate moves only when a write happens,
				// so skipped calls keep counting toward the next second.
				if((wdActivity.uploadSize >= wdActivity.size) || ((currentTime - mLastUpdate) > 1000)){
					toUpdate = true;
				}
				else {
					toUpdate = false;
				}
				if (toUpdate) {
					// Checked again so that a cancel arriving during this call stops the write
					// instead of persisting progress after the stop.
					if (pleaseStop())	return false;
					
					mDatabaseAgent.update(wdActivity);
					mLastUpdate = currentTime;
				}
			}
			
			{//════ update progress bar ═════════════
				// Bytes reported can run past the declared size, so the value is clamped before it
				// reaches the bar.
				if (wdActivity.uploadSize > wdActivity.size)	wdActivity.uploadSize = wdActivity.size;
				// A move shows upload plus download on one bar. With size 100, uploadSize 100 and
				// downloadSize 40, it reports 140.
				long combinedProgress = wdActivity.uploadSize;
				if (wdActivity.isMove()) {
					if (wdActivity.downloadSize > wdActivity.size)	wdActivity.downloadSize = wdActivity.size;
					combinedProgress += wdActivity.downloadSize;
				}
				onProgress(wdActivity, combinedProgress);
			}
			if (mGroupFolder != null) {
				WdActivity activity = mGroupFolder;
				// The chunk size is added only while the folder total is below size. Once it is
				// full, the folder is marked done only if every file and subfolder has also been
				// counted.
				if(activity.size > activity.uploadSize){
					activity.uploadSize += progress;
				}else if(activity.size == activity.uploadSize && activity.uploadFileCount == activity.fileCount && activity.uploadFolderCount == activity.folderCount){
					activity.uploadStatus = 0;
				}
				// toUpdate can be true only when mDatabaseAgent is not null, so this call follows
				// the same throttle as the file's own row.
				if(toUpdate){
					mDatabaseAgent.update(activity);
				}
				if (activity.uploadSize > activity.size)	activity.uploadSize = activity.size;
				{//════ update progress bar ═════════════
					long combinedProgress = activity.uploadSize;
					if (wdActivity.isMove()) {
						if (activity.downloadSize > activity.size)	activity.downloadSize = activity.size;
						combinedProgress += activity.downloadSize;
					}
					onProgress(activity, combinedProgress);
				}
			}
			if (mParentFolders != null) {
				for (WdActivity activity : mParentFolders) {
					if (pleaseStop())	break;
					if(activity.size > activity.uploadSize){
						activity.uploadSize += progress;
					}else if(activity.size == activity.uploadSize && activity.uploadFileCount == activity.fileCount && activity.uploadFolderCount == activity.folderCount){
						activity.uploadStatus = 0;
					}
					if(toUpdate){
						mDatabaseAgent.update(activity);
					}
					if (activity.uploadSize > activity.size)	activity.uploadSize = activity.size;
					{//════ update progress bar ═════════════
						long combinedProgress = activity.uploadSize;
						if (wdActivity.isMove()) {
							if (activity.downloadSize > activity.size)	activity.downloadSize = activity.size;
							combinedProgress += activity.downloadSize;
						}
						onProgress(activity, combinedProgress);
					}
				}
			}
			
			return (!pleaseStop());
		}
		
		@Override
		public void onCompletedEvent(WdActivity wdActivity) {
			super.onCompletedEvent(wdActivity);
			// A child ending with status -3 passes its errorCode and status to the folder and is
			// not counted as finished.
			boolean hasError = (wdActivity.status == -3);
			if (mGroupFolder != null) {
				WdActivity activity = mGroupFolder;
				if (hasError) {
					activity.errorCode = wdActivity.errorCode;
					activity.status = -3;
				} else {
					if(!wdActivity.isFolder) activity.uploadFileCount++;
					else activity.uploadFolderCount++;
				}
				// These clamps stop repeated or extra completion events from pushing the counts
				// past the totals.
				if(activity.uploadFileCount > activity.fileCount) activity.uploadFileCount = activity.fileCount;
				if(activity.uploadFolderCount > activity.folderCount) activity.uploadFolderCount = activity.folderCount;
				mDatabaseAgent.update(activity);
				if(Log.DEBUG.get()) Log.i(tag, String.format("folder:%s, filecount:%s, uploadfilecount:%s, folderCount%s, uploadFoldercount:%s",activity.getName(),activity.fileCount,activity.uploadFileCount,activity.folderCount,activity.uploadFolderCount));
				// A folder finishes only when both its file and folder counts reach their totals.
				boolean finished = (activity.uploadFileCount == activity.fileCount && activity.uploadFolderCount == activity.folderCount);
				if (finished && !hasError) {
					if (activity.uploadSize > activity.size)	activity.uploadSize = activity.size;
					if(Log.DEBUG.get()) Log.i(tag, String.format("folder:%s, size:%s, uploadSize:%s",activity.getName(),activity.size,activity.uploadSize));
					// The chunk sums may fall short of the folder total, so a finished folder is
					// forced to its full size. This lets its bar reach the end.
					if(activity.uploadSize != activity.size){
						activity.uploadSize = activity.size;
						{//════ update progress bar ═════════════
							long combinedProgress = activity.uploadSize;
							if (wdActivity.isMove()) {
								if (activity.downloadSize > activity.size)	activity.downloadSize = activity.size;
								combinedProgress += activity.downloadSize;
							}
							onProgress(activity, combinedProgress);
						}
					}
					if(activity.uploadSize == activity.size){
						activity.uploadStatus = 0;
					}
					if(Log.DEBUG.get()) Log.i(tag, String.format("folder:%s, status:%s",activity.getName(),activity.uploadStatus));
					mDatabaseAgent.update(activity);
					onCompleted(activity);
				}
				Log.i(tag,String.format("out:folder:%s, status:%s",activity.getName(),activity.uploadStatus));
				// ════ Check if there is maybe a move task ═════════
				checkMoveTask(activity);
			}
			if (mParentFolders != null) {
				boolean allParentCompleted = false;
				// The loop stops at the first pleaseStop, which leaves the folders above it
				// without this event's counts.
				for(int i = 0; i < mParentFolders.size(); i++) {
					if (pleaseStop())	break;
					WdActivity activity = mParentFolders.get(i);
					if (hasError) {
						activity.errorCode = wdActivity.errorCode;
						activity.status = -3;
					} else {
						// Index 0 is the folder that directly holds the finished item, so only it
						// counts a file. Each later entry counts one finished subfolder only when
						// the entry before it has just become complete. For a file in a/b, b's
						// file count rises; if b is now full, a's folder count rises too.
						if(i == 0) activity.uploadFileCount++;
						else if(allParentCompleted) activity.uploadFolderCount++;
					}
					if(activity.uploadFileCount > activity.fileCount) activity.uploadFileCount = activity.fileCount;
					if(activity.uploadFolderCount > activity.folderCount) activity.uploadFolderCount = activity.folderCount;
					
					mDatabaseAgent.update(activity);
					if(Log.DEBUG.get()) Log.i(tag, String.format("folder:%s, filecount:%s, uploadfilecount:%s, folderCount%s, uploadFoldercount:%s",activity.getName(),activity.fileCount,activity.uploadFileCount,activity.folderCount,activity.uploadFolderCount));
					allParentCompleted = (activity.uploadFileCount == activity.fileCount && activity.uploadFolderCount == activity.folderCount);
					
					if (allParentCompleted && !hasError) {
						if (activity.uploadSize > activity.size)	activity.uploadSize = activity.size;
						if(Log.DEBUG.get()) Log.i(tag, String.format("folder:%s, size:%s, uploadSize:%s",activity.getName(),activity.size,activity.uploadSize));
						if(activity.uploadSize != activity.size){
							activity.uploadSize = activity.size;
							{//════ update progress bar ═════════════
								long combinedProgress = activity.uploadSize;
								if (wdActivity.isMove()) {
									if (activity.downloadSize > activity.size)	activity.downloadSize = activity.size;
									combinedProgress += activity.downloadSize;
								}
								onProgress(activity, combinedProgress);
							}
						}
						if(activity.uploadSize == activity.size){
							activity.uploadStatus = 0;
						}
						if(Log.DEBUG.get()) Log.i(tag, String.format("folder:%s, status:%s",activity.getName(),activity.uploadStatus));
						mDatabaseAgent.update(activity);
						onCompleted(activity);
					}
					Log.i(tag,String.format("out:folder:%s, status:%s",activity.getName(),activity.uploadStatus));
					// ════ Check if there is maybe a move task ═════════
					checkMoveTask(activity);
				}
			}
			
			// This is set after all folder bookkeeping, even if the parent loop stopped early.
			super.isCompleted = true;
		}
	}
	
	/**
	 * The download counterpart of UploadEvent, working on downloadSize and the download counts.
	 */
	private class DownloadEvent extends WdActivityEvent {
		public DownloadEvent(WdActivityTask aWdActivityTask, DatabaseAgent aDatabaseAgent, WdProgressBarListener aWdProgressBarListener) {
			super(aWdActivityTask, aDatabaseAgent, aWdProgressBarListener);
		}
		
		@Override
		public boolean pleaseStop() {
			return (mWdActivityTask.isCancelled.get() || checkStopped());
		}
		
		@Override
		public boolean onProgressEvent(WdActivity wdActivity, long progress) {
			
			if (pleaseStop())	return false;
			
			boolean toUpdate = false;
			if (mDatabaseAgent != null) {
				long currentTime = System.currentTimeMillis();
				// The throttle here is the same as for uploads, keyed on downloadSize.
				if((wdActivity.downloadSize >= wdActivity.size) || ((currentTime - mLastUpdate) > 1000)){
					toUpdate = true;
				}
				else{
					toUpdate = false;
				}
				if(toUpdate){
					if (pleaseStop())	return false;
					
					mDatabaseAgent.update(wdActivity);
					mLastUpdate = currentTime;
				}
			}

			// The clamp comes after the database write, so a stored row may still hold a
			// downloadSize above size.
			if (wdActivity.downloadSize > wdActivity.size)	wdActivity.downloadSize = wdActivity.size;
			
			onProgress(wdActivity, wdActivity.downloadSize);
			if (mGroupFolder != null) {
				WdActivity activity = mGroupFolder;
				if(activity.size > activity.downloadSize){
					activity.downloadSize += progress;
				}else if(activity.size == activity.downloadSize && activity.downloadFileCount == activity.fileCount && activity.downloadFolderCount == activity.folderCount){
					activity.downloadStatus = 0;
				}
				if(toUpdate){
					mDatabaseAgent.update(activity);
				}
				if (activity.downloadSize > activity.size)	activity.downloadSize = activity.size;
				long combinedProgress = activity.downloadSize;
				// For a move, the bar combines both directions, with uploadSize clamped the same
				// way.
				if (activity.isMove()) {
					if (activity.uploadSize > activity.size)	activity.uploadSize = activity.size;
					combinedProgress += activity.uploadSize;
				}
				onProgress(activity, combinedProgress);
			}
			if (mParentFolders != null) {
				for (WdActivity activity : mParentFolders) {
					if (pleaseStop())	break;
					if(activity.size > activity.downloadSize){
						activity.downloadSize += progress;
					}else if(activity.size == activity.downloadSize && activity.downloadFileCount == activity.fileCount && activity.downloadFolderCount == activity.folderCount){
						activity.downloadStatus = 0;
					}
					if(toUpdate){
						mDatabaseAgent.update(activity);
					}
					if (activity.downloadSize > activity.size)	activity.downloadSize = activity.size;
					long combinedProgress = activity.downloadSize;
					if (activity.isMove()) {
						if (activity.uploadSize > activity.size)	activity.uploadSize = activity.size;
						combinedProgress += activity.uploadSize;
					}
					onProgress(activity, combinedProgress);
				}
			}
			
			return (!pleaseStop());
		}
		
		@Override
		public void onCompletedEvent(WdActivity wdActivity) {
			super.onCompletedEvent(wdActivity);
			boolean hasError = (wdActivity.status == -3);
			if (mGroupFolder != null) {
				WdActivity activity = mGroupFolder;
				if(Log.DEBUG.get()) Log.i(tag, String.format("A-folder:%s, filecount:%s, downloadfilecount:%s, folderCount%s, downloadFoldercount:%s",activity.getName(),activity.fileCount,activity.downloadFileCount,activity.folderCount,activity.downloadFolderCount));
				if (hasError) {
					activity.errorCode = wdActivity.errorCode;
					activity.status = -3;
				} else {
					if(!wdActivity.isFolder) activity.downloadFileCount++;
					else activity.downloadFolderCount++;
				}
				if(activity.downloadFileCount > activity.fileCount) activity.downloadFileCount = activity.fileCount;
				if(activity.downloadFolderCount > activity.folderCount) activity.downloadFolderCount = activity.folderCount;
				mDatabaseAgent.update(activity);
				if(Log.DEBUG.get()) Log.i(tag, String.format("B-folder:%s, filecount:%s, downloadfilecount:%s, folderCount%s, downloadFoldercount:%s",activity.getName(),activity.fileCount,activity.downloadFileCount,activity.folderCount,activity.downloadFolderCount));
				boolean finished = (activity.downloadFileCount == activity.fileCount && activity.downloadFolderCount == activity.folderCount);
				
				if (finished && !hasError) {
					
					if (activity.downloadSize > activity.size)	activity.downloadSize = activity.size;
					if(Log.DEBUG.get()) Log.i(tag, String.format("folder:%s, size:%s, downloadSize:%s",activity.getName(),activity.size,activity.downloadSize));
					if(activity.downloadSize != activity.size){
						activity.downloadSize = activity.size;
						long combinedProgress = activity.downloadSize;
						if (wdActivity.isMove()) {
							if (activity.uploadSize > activity.size)	activity.uploadSize = activity.size;
							combinedProgress += activity.uploadSize;
						}
						onProgress(activity, combinedProgress);
					}
					else{
						activity.downloadStatus = 0;
					}
					if(Log.DEBUG.get()) Log.i(tag, String.format("folder:%s, status:%s",activity.getName(),activity.downloadStatus));
					// Status -6 is set only on the group folder after a clean finish; parent
					// folders keep their status.
					activity.status = -6;
					mDatabaseAgent.update(activity);
					onCompleted(activity);
				}
			}
			if (mParentFolders != null) {
				boolean allParentCompleted = false;
				for(int i = 0; i < mParentFolders.size(); i++) {
					if (pleaseStop())	break;
					WdActivity activity = mParentFolders.get(i);
					if(Log.DEBUG.get()) Log.i(tag, String.format("A-folder:%s, filecount:%s, downloadfilecount:%s, folderCount%s, downloadFoldercount:%s",activity.getName(),activity.fileCount,activity.downloadFileCount,activity.folderCount,activity.downloadFolderCount));
					if (hasError) {
						activity.errorCode = wdActivity.errorCode;
						activity.status = -3;
					} else {
						// This follows the same upward rule as uploads: the nearest folder counts
						// the file, and each higher folder counts a subfolder only when the one
						// below has just completed.
						if(i == 0) activity.downloadFileCount++;
						else if(allParentCompleted) activity.downloadFolderCount++;
					}
					if(activity.downloadFileCount > activity.fileCount) activity.downloadFileCount = activity.fileCount;
					if(activity.downloadFolderCount > activity.folderCount) activity.downloadFolderCount = activity.folderCount;
					
					mDatabaseAgent.update(activity);
					if(Log.DEBUG.get()) Log.i(tag, String.format("B-folder:%s, filecount:%s, downloadfilecount:%s, folderCount%s, downloadFoldercount:%s",activity.getName(),activity.fileCount,activity.downloadFileCount,activity.folderCount,activity.downloadFolderCount));
					allParentCompleted = (activity.downloadFileCount == activity.fileCount && activity.downloadFolderCount == activity.folderCount);
					
					if (allParentCompleted && !hasError) {
						if (activity.downloadSize > activity.size)	activity.downloadSize = activity.size;
						if(Log.DEBUG.get()) Log.i(tag, String.format("folder:%s, size:%s, downloadSize:%s",activity.getName(),activity.size,activity.downloadSize));
						if(activity.downloadSize != activity.size){
							activity.downloadSize = activity.size;
							long combinedProgress = activity.downloadSize;
							if (wdActivity.isMove()) {
								if (activity.uploadSize > activity.size)	activity.uploadSize = activity.size;
								combinedProgress += activity.uploadSize;
							}
							onProgress(activity, combinedProgress);
						}
						else{
							activity.downloadStatus = 0;
						}
						if(Log.DEBUG.get()) Log.i(tag, String.format("folder:%s, status:%s",activity.getName(),activity.downloadStatus));
						mDatabaseAgent.update(activity);
						onCompleted(activity);
					}
				}
			}
			
			super.isCompleted = true;
		}
	}
	
	/**
	 * Adds nothing to WdActivityTask; only the distinct type sets it apart.
	 */
	public class WdActivityMoveTask extends WdActivityTask {
		public WdActivityMoveTask(WdActivity activity, WdProgressBarListener progressBarListener) {
			super(activity, progressBarListener);
		}
		
	}
}
