package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.analytics.WDAnalytics;
import com.selrovik.wd2go.core.WdActivityTaskManager;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Inner tasks expand a chosen activity into queued work: save-as, download, and a size pass that
 * either queues the resulting tasks or holds them until the user confirms.
 */
@SuppressWarnings("unchecked")
public class WdActivityTaskManagerImpl implements WdActivityTaskManager, WdProgressBarListener {

    private static final String tag = Log.getTag(WdActivityTaskManagerImpl.class);

    private DatabaseAgentImpl mDatabaseAgent;

    private WdFileManager mWdFileManager;

	public class AssignSaveAsTask extends WdActivityTask {

		public AssignSaveAsTask(WdActivity activity, WdProgressBarListener listener) {
			super(activity, listener);
		}

		@Override
		protected long execTask() {
			try {
				// Cancellation is checked before any work, so a cancelled activity is written back
				// with all three statuses and errorCode at -1 instead of being left pending.
				if (isCancelled.get()) {
					mWdActivity.status = -1;
		            mWdActivity.downloadStatus = -1;
		            mWdActivity.uploadStatus = -1;
                    mWdActivity.errorCode = -1;
					mWdFileManager.getDatabaseAgent().update(mWdActivity);
					return -1L;
				}
				if(mWdActivity != null) {
				    // uploadStatus 919 selects the path for activities that already have a stored
				    // save-as record keyed by device, source path and target path. That record is
				    // reused instead of generating the tree again.
				    if(mWdActivity.uploadStatus == 919){
	                    WdActivity folderSaveAs = mDatabaseAgent.getWdActivitySaveAs(mWdActivity.getDevice().id, mWdActivity.fullPath, mWdActivity.downloadPath);
	                    // With no stored record there is nothing to continue, and returning 0
	                    // treats this as done rather than failed.
	                    if(folderSaveAs == null){
	                        return 0;
	                    }
	                    folderSaveAs.status = -2;
	                    // A folder expands its children first and is marked 0/0 only afterwards. A
	                    // file is marked -2/919 and queued at the end.
	                    if (mWdActivity.isFolder) {
	                        saveChildren(mWdActivity);
	                        folderSaveAs.downloadStatus = 0;
	                        folderSaveAs.uploadStatus = 0;
	                        mDatabaseAgent.update(folderSaveAs);
	                    } else {
	                        folderSaveAs.downloadStatus = -2;
	                        folderSaveAs.uploadStatus = 919;
	                        mDatabaseAgent.update(folderSaveAs);
	                        addLastTask(folderSaveAs);
	                    }
	                } else {
    					WdFile wdFile = mWdActivity.getWdFile();
    		            wdFile.activityType = "Save as";
    					if(wdFile != null) {
    						// store the activity with size 0 first
    						if (!wdFile.isFolder) {
    							mWdActivity.size = 0;
    							mWdFileManager.getDatabaseAgent().update(mWdActivity);
    							// Only the stored row keeps size 0; the in-memory activity goes on
    							// with the real size.
    							mWdActivity.size = wdFile.size;
    						}
    						String mSaveAsPath = mWdActivity.downloadPath;
    						isProcessingParserTree.set(true);
    						// The cancel flag is passed in so tree generation can stop early. A
    						// null result is handled like a cancellation.
    						WdActivity wdActivity = mWdFileManager.verifyAndGenerateSaveAs(wdFile, mSaveAsPath, isCancelled);
                        	// Checked after the possibly long generation, so a stop requested
                        	// meanwhile returns -1 without queueing anything.
                        	if(!checkStopped()){
                                if(isCancelled.get() || wdActivity == null) {
                                    return -1L;
                                }
                        		isProcessingParserTree.set(false);
                        		wdActivity.status = -2;
                        		// The generated root is its own rootParentId; saveChildren copies
                        		// this value to every descendant.
                        		wdActivity.rootParentId = wdActivity.id;
                                mWdFileManager.getDatabaseAgent().update(wdActivity);
                                mWdFileManager.addTask(wdActivity);
                        	} else {
                        		return -1L;
                        	}
    					}
					}
				}
			}  catch (ResponseException e) {
				Log.e(tag, "AssignDownloadTask", e);
				mWdActivity.errorCode = e.getStatusCode();
				mWdActivity.status = -3;
	            mWdActivity.downloadStatus = -3;
	            mWdActivity.uploadStatus = -3;
				mWdFileManager.getDatabaseAgent().update(mWdActivity);
				getFailed(mWdActivity, e.getStatusCode(), null);
			} catch (Exception e) {
				return getFailed(mWdActivity, 0, null);
			}
			return 0L;
		}

        /**
         * Recursively turns each stored child of a folder activity into a save-as child. The
         * target maps the folder's source prefix onto its downloadPath. For example, /a/b/c.txt
         * under folder /a with downloadPath /x becomes /x/b/c.txt.
         */
        public void saveChildren(WdActivity activity) {
		    // A null list does nothing. An empty list means an empty folder, for which only the
		    // target directory is created.
		    List<WdActivity> children = mDatabaseAgent.getFolderChildrenById(activity.getDevice(), activity.id);
	        if(children != null) {
	            if(children.size() > 0) {
    	            for(WdActivity child : children) {
    	                if(child == null) {
    	                    Log.w(tag, "child is null!!!");
    	                    continue;
    	                }
    	                child.rootParentId = activity.rootParentId;
                        // replaceFirst reads fullPath as a regular expression and downloadPath as
                        // a replacement string. The mapping is literal only when the paths hold no
                        // regex metacharacters, '$' or '\'.
                        child.downloadPath = child.fullPath.replaceFirst(activity.fullPath, activity.downloadPath);
                        child.uploadStatus = 919;
                        child.activityType = "Save as";
                        // The parent link is built from the parent directories of both paths with
                        // the same generator used to look up save-as tasks by id.
                        child.parentId = WdActivity.generateSaveAsWdActivityId(child.getDevice().id, FileUtils.getParent(child.fullPath), FileUtils.getParent(child.downloadPath), "Save as");
                        child.reGenerateId();
                        if(child.isFolder){
                            child.downloadStatus = 0;
                        } else {
                            child.downloadStatus = -2;
                        }
                        // Stored under the task's own device, not the child's.
                        mWdFileManager.getWdFileSystem(mWdActivity.getDevice()).addToWdActivity(child);
                        if(child.isFolder){
                            File file = new File(child.downloadPath);
                            if(!file.exists()) file.mkdirs();
                            // Set after the child is stored, because the recursive call looks up
                            // grandchildren by this download-form id.
                            child.id = WdActivity.generateWdActivityId(child.getDevice().id, child.fullPath, "Download");
                            saveChildren(child);
                        } else {
                            addLastTask(child);
                        }  
    	            }
	            } else {
	                File file = new File(activity.downloadPath);
	                if(!file.exists()){
	                    // A mkdirs failure here reports failure for the task's activity, not for
	                    // the empty folder.
	                    if(!file.mkdirs()){
                            getFailed(mWdActivity, 0, null);
                        }
	                }
	            }
	        }
        }
	}

    public class AssignDownloadTask extends WdActivityTask {

        public AssignDownloadTask(WdActivity activity, WdProgressBarListener listener) {
            super(activity, listener);
        }

        @Override
        protected long execTask() {
            try {
                if (isCancelled.get()) {
                    mWdActivity.status = -1;
                    mWdActivity.downloadStatus = -1;
                    mWdActivity.uploadStatus = -1;
                    mWdActivity.errorCode = -1;
                    mWdFileManager.getDatabaseAgent().update(mWdActivity);
                    return -1L;
                }
                if(mWdActivity != null) {
                    WdFile wdFile = mWdActivity.getWdFile();
                    wdFile.activityType = "Download";
                    if(wdFile != null) {
                        if (!wdFile.isFolder) {
                            mWdActivity.size = 0;
                            mWdFileManager.getDatabaseAgent().update(mWdActivity);
                            mWdActivity.size = wdFile.size;
                        }
                        isProcessingParserTree.set(true);
                        WdActivity wdActivity = mWdFileManager.verifyAndGenerateClip(wdFile, isCancelled, false);
                        if(!checkStopped()){
                            if(isCancelled.get() || wdActivity == null) {
                                return -1L;
                            }
                            isProcessingParserTree.set(false);
                            wdActivity.status = -2;
                            wdActivity.rootParentId = wdActivity.id;
                            mWdFileManager.getDatabaseAgent().update(wdActivity);
                            mWdFileManager.addTask(wdActivity);
                        } else {
                            return -1L;
                        }
                    }
                }
            }  catch (ResponseException e) {
                Log.e(tag, "AssignDownloadTask", e);
                mWdActivity.errorCode = e.getStatusCode();
                mWdActivity.status = -3;
                mWdActivity.downloadStatus = -3;
                mWdActivity.uploadStatus = -3;
                mWdFileManager.getDatabaseAgent().update(mWdActivity);
                getFailed(mWdActivity, e.getStatusCode(), null);
            } catch (Exception e) {
                return getFailed(mWdActivity, 0, null);
            }
            return 0L;
        }
    }

    public class GetTotalSizeTask extends WdActivityTask {

        public GetTotalSizeTask(WdActivity activity, WdProgressBarListener listener) {
            super(activity, listener);
        }

        @SuppressWarnings("rawtypes")
        @Override
        protected long execTask() {
            String extraId = null;
            String uploadPath = "";
            boolean isMove = false;
            List<WdActivity> wdActivitiesTaskList = null;
            List<WdFile> totalSizeList = mWdFileManager.getTotalSizeList(mWdActivity.id);
            List saveSpaceList = mWdFileManager.getAssignTaskList();
            List<WdActivity> saveTaskList = null;
            boolean isNeedContinue = true;
            WdFileSystem wdFileSystem;
            int errorCode = -1;
           try {
                if(totalSizeList != null) { 
                    if(!totalSizeList.isEmpty() && totalSizeList.size() > 0) {
                        onTaskCountUpdate(totalSizeList.size(), null);
                        long total = 0;
                        // Keeps the most recent successful folder measurement. It is -1 before any
                        // folder is measured and after a folder is dropped for space.
                        long folderSize = -1;
                        if (mWdActivity.isMove()) {
                            isMove = true;
                            uploadPath = mWdActivity.uploadPath;
                            extraId =  mWdActivity.uploadPathObjectId;
                        }
                        saveTaskList = new ArrayList<WdActivity>();
                        WdActivity tempWdActivity;
                        wdFileSystem = mWdFileManager.getWdFileSystem(null);
                        if(wdFileSystem != null) {
                            for (WdFile wdFile : totalSizeList) {
                                if (wdFile.isFolder) {
                                    try {
                                        folderSize = wdFileSystem.getFolderSize(wdFile);
                                        total += folderSize;
                                        WDAnalytics.logEvent("FolderDownload");
                                    } catch (ResponseException e) {
                                        Log.e(tag, "get folder size exception: " + e.getMessage(), e);
                                        // The status code is kept only for a single selection.
                                        // With several items a failed folder is logged and adds
                                        // nothing to total.
                                        if(totalSizeList.size() == 1) {
                                            errorCode = e.getStatusCode();
                                        }
                                    }
                                } else {
                                    total += wdFile.size;
                                }
                                isNeedContinue = true;
                                if(StringUtils.isEquals(mWdActivity.activityType, "Download")) {
                                    tempWdActivity = wdFile.getWdActivityDownload();
                                } else if(StringUtils.isEquals(mWdActivity.activityType, "Save as")) {
                                    String taskId = WdActivity.generateSaveAsWdActivityId(wdFile.getDevice().id, wdFile.fullPath, wdFile.downloadPath, wdFile.activityType);
                                    tempWdActivity = mDatabaseAgent.getWdActivityById(wdFile.getDevice(), taskId);
                                    // With a single item whose size lookup failed, the save-as
                                    // task is marked -3 and the pass ends early; finally still
                                    // runs.
                                    if(totalSizeList.size() == 1 && errorCode != -1) {
                                        tempWdActivity.errorCode = errorCode;
                                        tempWdActivity.status = -3;
                                        tempWdActivity.downloadStatus = -3;
                                        tempWdActivity.uploadStatus = -3;
                                        mWdFileManager.getDatabaseAgent().update(tempWdActivity);
                                        return getFailed(tempWdActivity, errorCode, null);
                                    }
                                } else if (isMove) {
                                    String taskId = WdActivity.generateMoveWdActivityId(wdFile.getDevice().id, DeviceManager.getInstance().getGuestDevice().getId(), wdFile.fullPath, uploadPath + wdFile.name, mWdActivity.activityType);
                                    tempWdActivity = mDatabaseAgent.getWdActivityById(wdFile.getDevice(), taskId);
                                    Log.d(tag,"get move task: " + tempWdActivity);
                                } else {
                                    tempWdActivity = null;
                                }
                                // Activities with status -1 are skipped. A null result means no
                                // task exists for this item and leads to resuming the stored queue
                                // instead.
                                if (tempWdActivity == null || tempWdActivity.status != -1) {
                                    if(tempWdActivity != null){
                                        // 999 is the status the resume loop below sends to
                                        // addFirstTask.
                                        tempWdActivity.status = 999;
                                        tempWdActivity.downloadStatus = -2;
                                        tempWdActivity.uploadStatus = -2;
                                        tempWdActivity.mDatabaseAgent = mWdFileManager.getDatabaseAgent();
                                        if (isMove) {
                                            Device tempDevice = DeviceManager.getInstance().getGuestDevice();
                                            // Skips the item without queueing it, but its size
                                            // stays in total.
                                            if(tempDevice == null) continue;
                                            tempWdActivity.setUploadDevice(tempDevice);
                                            tempWdActivity.uploadPathObjectId = extraId;
                                            if(tempWdActivity.isFolder) {
                                                if(!tempDevice.isOrionDevice()) {
                                                    // A folder larger than the guest device's unused
                                                    // space gets 704. It is removed from total and from
                                                    // the database and is not queued.
                                                    if(folderSize > mWdFileManager.getUnusedSpace(tempDevice)) {
                                                        tempWdActivity.errorCode = 704;
                                                        total = total - folderSize;
                                                        folderSize = -1;
                                                        onWarning(tempWdActivity);
                                                        isNeedContinue = false;
                                                        mDatabaseAgent.delete(tempWdActivity);
                                                    }
                                                } else {
                                                    // Only folders of at least Integer.MAX_VALUE bytes
                                                    // (2147483647) are checked, using a throwaway
                                                    // activity that carries just the size.
                                                    if (folderSize >= Integer.MAX_VALUE) {
                                                        WdActivity testAct = new WdActivity();
                                                        testAct.size = folderSize;
                                                        if (hasFileLimit(mWdFileManager, tempDevice, testAct)) {
                                                            total = total - folderSize;
                                                            folderSize = -1;
                                                            tempWdActivity.errorCode = 703;
                                                            onWarning(tempWdActivity);
                                                            isNeedContinue = false;
                                                            mDatabaseAgent.delete(tempWdActivity);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (isNeedContinue) {
                                            saveTaskList.add(tempWdActivity);
                                        }
                                    } else {
                                        // resume queued activities
                                        try{
                                            // Requeues stored tasks except those with status -1
                                            // and local files whose type is not Upload.
                                            wdActivitiesTaskList = mDatabaseAgent.getWdActivityTaskList();
                                            if(wdActivitiesTaskList != null && wdActivitiesTaskList.size() != 0 && !wdActivitiesTaskList.isEmpty()) {
                                                for(WdActivity wdActivity : wdActivitiesTaskList){
                                                    if(wdActivity.status == -1
                                                            || !(wdActivity.isLocalFile() && StringUtils.isEquals("Upload", wdActivity.activityType)
                                                            || (!wdActivity.isLocalFile()))) continue;
                                                    if(wdActivity.status == 999){
                                                        // activities being added go first
                                                        addFirstTask(wdActivity);
                                                    } else {
                                                        addLastTask(wdActivity);
                                                    }
                                                }
                                            }
                                        }catch (Exception e) {
                                            // Logged only, so the remaining items in totalSizeList
                                            // are still processed.
                                            Log.e(tag, e.getMessage(), e);
                                        }
                                    }
                                }
                            }
                        }
                        // 500 * 1024 * 1024 is 524,288,000 bytes and 1024 * 1024 * 10 is
                        // 10,485,760; both fit in int. The Dropbox check wins, and then the
                        // prepared tasks are neither held nor queued.
                        if (mWdActivity.getDevice().isDropbox() &&
                                mWdActivity.getUploadDevice().isOrionDevice() &&
                                total > 500 * 1024 * 1024) {
                            mWdActivity.errorCode = 715;
                            onWarning(mWdActivity);
                        } else if(mWdFileManager.isMobileNetwork() && total > 1024 * 1024 *10){
                            // on a mobile network keep the tasks until the user confirms
                            if(saveSpaceList != null){
                                // The shared list is replaced by this pass's tasks. Without a
                                // shared list nothing is held and no warning is raised.
                                saveSpaceList.clear();
                                saveSpaceList.addAll(saveTaskList);
                                mWdActivity.errorCode = 701;
                                onWarning(mWdActivity);
                            }                          
                        } else {
                            for(WdActivity wdAct : saveTaskList) {
                                // Each task is stored before it is queued.
                                mWdFileManager.getDatabaseAgent().insertOrUpdateWdActivity(wdAct);
                                addFirstTask(wdAct);
                            }
                            mWdActivity.errorCode = 702;
                            onWarning(mWdActivity);
                        }
                    }
                }
            } catch(Exception e) {
                Log.e(tag,"GetTotalSizeTask", e);
                // Empties the held list so a failed pass leaves nothing waiting for confirmation.
                saveSpaceList.clear();
                return 0L;
            } finally {
                // Runs on every exit, including the early getFailed return. It also drops the
                // manager's size list for this activity id.
                if(saveTaskList != null) saveTaskList.clear();
                if(totalSizeList != null) totalSizeList.clear();
                mWdFileManager.removeTotalSizeList(mWdActivity.id);
            }
            return 0L; 
        }
        
    }

	private class WdActivityRenameTask extends WdActivityTask {

		public WdActivityRenameTask(WdActivity activity, WdProgressBarListener listener) {
			super(activity, listener);
		}

        private boolean isLocalDevice(Device device) {
			return device != null && device.isLocalDevice();
		}

	}

}
