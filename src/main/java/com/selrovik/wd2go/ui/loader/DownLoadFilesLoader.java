/*
 * Queues download records for the given files on a background thread, then hands a total-size
 * check task to the host MyDeviceActivity. doInBackground resumes, updates or skips each file's
 * existing download record, and creates a new ASSIGNED record where none is usable. onPostExecute
 * registers all input files with mWdFileManager under a time-based id and adds the check task. The
 * shared isContinue flag, cleared in onCancelled, stops the loop between files and suppresses the
 * check task.
 */
package com.selrovik.wd2go.ui.loader;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.core.impl.WdActivityManagerImpl;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DownLoadFilesLoader extends AsyncLoader<Integer, Integer, List<WdActivity>> {
	private static final String tag = Log.getTag(DownLoadFilesLoader.class);
	private MyDeviceActivity mActivity;
	private List<WdFile> wdFiles;
	private WdFileSystem mWdFileSystem;
	private List<WdActivity> clippeds = new ArrayList<WdActivity>();
	private List<WdFile> needCheckedTotalSizeList;

	public DownLoadFilesLoader(MyDeviceActivity activity, List<WdFile> wdFiles) {
		super(activity, true);
		this.mActivity = activity;
		this.wdFiles = wdFiles;
		mWdFileSystem = mWdFileManager.getWdFileSystem(null);
		// The progress message is plural when mWdFileManager holds more than one selected file.
		mMessage = mActivity.getString(mWdFileManager.getSelectedWdFiles().size() > 1 ? R.string.clipping_files_or_folders
				: R.string.clipping_file_or_folder);
	}

	@Override
	protected List<WdActivity> doInBackground(Integer... params) {
		try {
			clippeds.clear();
			// A null or empty input returns before isContinue is set and before
			// needCheckedTotalSizeList is created.
			if (wdFiles == null || wdFiles.isEmpty()) {
				return null;
			}
			isContinue.set(true);
			// Every input file, including completed ones skipped below, goes into the total size
			// check.
			needCheckedTotalSizeList = new ArrayList<WdFile>();
			needCheckedTotalSizeList.addAll(wdFiles);//get the total size of files
			for (int i = 0; i < wdFiles.size(); i++) {
				if (!isContinue.get()) {
					return null;
				}
				WdFile clipped = wdFiles.get(i);
				clipped.activityType = "Download";
				WdActivity wdActivity = clipped.getWdActivityDownload();
				if (wdActivity != null) {
					// A cancelled record is resumed under root, and an unfinished one is updated
					// with the current objectId. A completed one skips the file entirely, so no
					// new record is made for it.
					if (wdActivity.status == GlobalConstant.WdActivityStatus.CANCELED) {
						wdActivity.objectId = clipped.objectId;
						wdActivity.parentId = "root";
						mWdFileManager.getDatabaseAgent().resumeClipped(mWdFileSystem.getDevice(), wdActivity);
					} else if (wdActivity.status != GlobalConstant.WdActivityStatus.COMPLETED) {
						wdActivity.objectId = clipped.objectId;
						mWdFileManager.getDatabaseAgent().update(wdActivity);
					} else {
						continue;
					}
					// Folder records get a fresh activity even after being resumed or updated.
					if (wdActivity.isFolder) {
						wdActivity = null;
					}
				}
				if (wdActivity == null) {
					wdActivity = new WdActivity(clipped);
					wdActivity.setDevice(clipped.getDevice());
					wdActivity.parentId = "root";
					wdActivity.activityType = "Download";
					wdActivity.activityDate = new Date().getTime();
					wdActivity.status = GlobalConstant.WdActivityStatus.ASSIGNED;
					wdActivity.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
					wdActivity.uploadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
					wdActivity.mDatabaseAgent = mWdFileManager.getDatabaseAgent();
					// Only files get a generated cache file to download into.
					if (!wdActivity.isFolder)
						wdActivity.setDownloadedFile(WdActivityManagerImpl.getInstance().generateCacheFile(wdActivity));
					mWdFileManager.getDatabaseAgent().insertOrUpdateWdActivity(wdActivity);
				}
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
			// Failures are reported through addException with status 0, and clippeds is still
			// returned.
			addException(null, new ResponseException(0));
		}
		return clippeds;
	}

	@Override
	protected void onCancelled() {
		// Stops the loop at its next file and keeps onPostExecute from adding the size check task.
		isContinue.set(false);
		Log.d(tag, "Clipping folders/files is cancelled!");
		mActivity.clearCheckList();
		mActivity.setEditEnable(false);
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(List<WdActivity> result) {
		try {
			if (isContinue.get()) {
				WdActivity wdActivity = new WdActivity();
				wdActivity.activityType = "Download";
				// The current time in milliseconds serves as both id and fullPath, and is the key
				// under which the size list is registered.
				wdActivity.id = String.valueOf(System.currentTimeMillis());
				if (!needCheckedTotalSizeList.isEmpty()) {
					// The check task takes its device from the first file.
					wdActivity.setDevice(needCheckedTotalSizeList.get(0).getDevice());
				}
				wdActivity.status = GlobalConstant.WdActivityStatus.CHECK_TOTAL_SIZE;
				wdActivity.fullPath = wdActivity.id;
				mWdFileManager.addTotalSizeList(wdActivity.id, needCheckedTotalSizeList);
				mActivity.addWdActivityTask(wdActivity);
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		} finally {
			//here need update ui
			mActivity.setEditEnable(false);
			mActivity.clearCheckList();
			// The activity list reloads only when its tab is the one showing.
			if (mActivity.getTabIndex() == GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY) {
				mActivity.reload();
			}
			
		}
	}

}
