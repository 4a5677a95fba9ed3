/*
 * Queues transfers of selected files from their device to the guest device held by DeviceManager.
 * doInBackground takes a destination path and its object id, builds one WdActivity per file with
 * download and upload in progress and an upload target under that path, and stores each one
 * through the database agent. onPostExecute then registers a single total-size check activity for
 * the whole batch and hands it to the activity. Both cancellation and completion leave the
 * activity out of edit mode with its check list cleared.
 */
package com.selrovik.wd2go.ui.loader;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.core.impl.WdActivityManagerImpl;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MoveAcrossDevicesLoader extends AsyncLoader<String, Integer, List<WdActivity>> {

	private static final String tag = Log.getTag(MoveAcrossDevicesLoader.class);
	private String mNewPath;
	private String mNewPathObjectId;
	private List<WdFile> mWdFiles;
	private String mActivityType;
	private List<WdFile> needCheckedTotalSizeList;

	private List<WdActivity> clippeds = new ArrayList<WdActivity>();
	private MyDeviceActivity mActivity;
	public MoveAcrossDevicesLoader(MyDeviceActivity activity, List<WdFile> files, String activityType) {
		super(activity, true);
		mActivity = activity;
		// In a new instance mWdFiles is always null here, so the list is created and then filled
		// with the given files.
		if (mWdFiles == null) {
			mWdFiles = new ArrayList<WdFile>();
		} else if (!mWdFiles.isEmpty() || mWdFiles.size() > 0) {
			mWdFiles.clear();
		}
		mWdFiles.addAll(files);
		mActivityType = activityType;
	}

	@Override
	protected List<WdActivity> doInBackground(String... params) {
		try {
		    // params must hold the destination path followed by its object id; fewer values throw
		    // inside the try, which logs the error and adds a ResponseException(0).
		    mNewPath = params[0];
			mNewPathObjectId = params[1];
			if(mWdFiles == null || mWdFiles.isEmpty() || mNewPath == null) {
				return null;
			}
			// The flag is set before the loop, so a cancel, which clears it, stops work at the
			// next file.
			isContinue.set(true);

			// Keeps a copy of the batch for the total-size check built in onPostExecute.
			needCheckedTotalSizeList = new ArrayList<WdFile>();
			needCheckedTotalSizeList.addAll(mWdFiles);
			for (WdFile file : mWdFiles) {
				if (!isContinue.get()) {
					return null;
				}

				// If the guest device disappears partway through, activities already stored stay
				// in the database and the remaining files are skipped.
				if(DeviceManager.getInstance().getGuestDevice() == null) {
					return null;
				}

				WdActivity wa = new WdActivity(file);
				wa.setDevice(file.getDevice());
				wa.parentId = "root";
				wa.activityType = mActivityType;
				wa.activityDate = new Date().getTime();
				wa.status = GlobalConstant.WdActivityStatus.ASSIGNED;
				wa.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
				wa.uploadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
				wa.mDatabaseAgent = mWdFileManager.getDatabaseAgent();
				wa.setUploadDevice(DeviceManager.getInstance().getGuestDevice());
				// For example, path "/Photos" and name "a.jpg" give the upload path
				// "/Photos/a.jpg".
				wa.uploadPath = mNewPath + "/";
				wa.uploadPath += file.name;
				// change the file extension if the mime type is a google app type
				String mMimeType = MimeTypeUtils.getMimeType(wa.uploadPath);
				if (MimeTypeUtils.isGoogleAppType(mMimeType)) {
				    wa.uploadPath = MimeTypeUtils.convertGoogleExtension(mMimeType, wa.uploadPath);
				}
				wa.uploadPathObjectId = mNewPathObjectId;
				wa.uploadRootParentFullpath = mNewPath;
				wa.uploadRootParentObjectId = mNewPathObjectId;

				// Only non-folder entries get a cache file generated by the activity manager.
				if(!wa.isFolder) {
					wa.setDownloadedFile(WdActivityManagerImpl.getInstance().generateCacheFile(wa));
				}

                mWdFileManager.getDatabaseAgent().insertOrUpdateWdActivity(wa);
			}

		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
			addException(null, new ResponseException(0));
		}
		return clippeds;
	}

	@Override
	protected void onCancelled() {
		isContinue.set(false);
		Log.d(tag, "Move across folders/files is cancelled!");
		mActivity.setEditEnable(false);
		mActivity.clearCheckList();
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(List<WdActivity> paths) {
		try {
			// Only a run that was not cancelled queues the size check; returning at the
			// guest-device check leaves the flag true, so a check covering the whole batch is
			// still queued.
			if (isContinue.get()) {
				WdActivity wa = new WdActivity();
				// The current time in milliseconds is the id that links this activity to the list
				// registered with addTotalSizeList.
				wa.id = String.valueOf(System.currentTimeMillis());
				// The source and upload devices come from the first file, and an empty batch
				// leaves them unset.
				if (!needCheckedTotalSizeList.isEmpty()) {
					 wa.setDevice(needCheckedTotalSizeList.get(0).getDevice());
					   wa.setUploadDevice(DeviceManager.getInstance().getGuestDevice());
				}
				wa.activityType = mActivityType;
				wa.status = GlobalConstant.WdActivityStatus.CHECK_TOTAL_SIZE;
				wa.uploadPath = mNewPath + "/";
				wa.uploadPathObjectId = mNewPathObjectId;
				mWdFileManager.addTotalSizeList(wa.id, needCheckedTotalSizeList);
				mActivity.addWdActivityTask(wa);
			}

		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}  finally {
			try {

				mActivity.setEditEnable(false);
				mActivity.clearCheckList();
				// The view is reloaded only while the activity tab is showing.
				if (mActivity.getTabIndex() == GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY) {
				    mActivity.reload();
				}

			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}
		}

	}
}
