/*
 * Queues the rename of a device file as an activity instead of renaming it directly. onPreExecute
 * records the file's paths and name. doInBackground rewrites the file's current activity into an
 * in-progress "Rename" record with the new path and a cache file. It adds that record to the
 * device file system unless the device is an SD card, restores the old full path, and passes the
 * record to the manager's task queue. An unchanged name returns success and sets a flag that makes
 * onPostExecute open the rename again.
 */
package com.selrovik.wd2go.ui.loader;

import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.impl.WdActivityManagerImpl;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.widget.FileItemView;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;

/**
 * Queues a rename activity for a file on the device.
 */
public class RenameFileLoader extends AsyncLoader<String, Integer, Boolean> {

	protected static final String tag = Log.getTag(RenameFileLoader.class);

	protected String mDownloadPath;

	protected String mFullPath;

	protected String mOlderName;

	protected WdFile mWdFile;

	protected Device mDevice;

	protected String mNewName = "";

	protected boolean checkResult = false;

	protected MyDeviceActivity mActivity;

	protected WdActivity mLocalWdActivity = null;

	protected FileItemView mItemView;

	protected boolean mNotFound = false;

	/**
	 * Set only when the new name equals the current one; onPostExecute then calls doRename again.
	 */
	private boolean mNeedShowRenameAgain;

	public RenameFileLoader(MyDeviceActivity activity, WdFile wdFile) {
		super(activity, false);
		mActivity = activity;
		mWdFile = wdFile;

		mDevice = mWdFile.getDevice();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Read on the UI thread before doInBackground validates them.
		mFullPath = mWdFile.fullPath;
		mDownloadPath = mWdFile.downloadPath;
		mOlderName = mWdFile.name;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			if (params == null || params.length == 0
					|| params[0] == null) {
				Log.e(tag, "Has not newName in rename loader!", new Exception());
				return false;
			}
			mNewName = params[0];
			// Fails when both paths are null, when the name is empty or blank, or when the file or
			// device is missing.
			if (mDownloadPath == null && mFullPath == null
					|| mNewName == null || mNewName.trim().length() == 0
					|| mWdFile == null || mDevice == null) {
				Log.e(tag, "path or name or wdfile or device is null!!!", new Exception());
				return false;
			}
			final boolean isNotChange = StringUtils.isEquals(mNewName,
					mWdFile.name);
			if (isNotChange) {
				mNeedShowRenameAgain = true;
				return true;
			}

			WdActivity currentWdActivity = mWdFile.getWdActivity();
			final String newName = mNewName;
			final String oldName = currentWdActivity.name;
			final String parentFullPath = FileUtils
					.getPath(currentWdActivity.fullPath);
			// The new path is the parent path from getPath joined directly to the name; no
			// separator is added here.
			final String newFullPath = parentFullPath + newName;
			final String oldFullPath = currentWdActivity.fullPath;

			currentWdActivity.activityType = "Rename";
			currentWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
			currentWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
			currentWdActivity.status = GlobalConstant.WdActivityStatus.IN_PROGRESS;
			currentWdActivity.fullPath = newFullPath;
			currentWdActivity.uploadPath = newFullPath;
			currentWdActivity.name = newName;
			// the previous name is kept for the rename task
			currentWdActivity.uploadRootParentFullpath = oldName;
			// The id is generated after the path, upload path and type have been rewritten, so it
			// reflects the new path and the "Rename" type.
			currentWdActivity.id = WdActivity.generateUploadWdActivityId(
					currentWdActivity.deviceId, currentWdActivity.fullPath,
					currentWdActivity.uploadPath,
					currentWdActivity.activityType);
			// The cache file is generated from the rewritten activity, and its absolute path
			// becomes the download path.
			File cacheFile = WdActivityManagerImpl.getInstance().generateCacheFile(
					currentWdActivity);
			currentWdActivity.downloadPath = cacheFile.getAbsolutePath();
			if (!mWdFile.getDevice().isSDCard()) {
				mWdFileManager.getWdFileSystem(mWdFile.getDevice())
						.addToWdActivity(currentWdActivity);
			}
			// fullPath is restored after the record was added, so the queued task carries the old
			// path in fullPath and the new path in uploadPath.
			currentWdActivity.fullPath = oldFullPath;
			mWdFileManager.addDeleteTask(currentWdActivity);
			return true;
		} catch (Exception ex) {
			Log.e(tag, ex.getMessage(), ex);
			addException(null, new ResponseException(0));
			// An exception is recorded as a ResponseException with code 0, but the result stays
			// true, so the failure toast appears only for the early validation returns.
			return true;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		try {
			super.onPostExecute(result);
			mActivity.setEditEnable(false);
			if (result && mNeedShowRenameAgain) {
				mActivity.doRename(mWdFile.getWdActivity(), mNewName);
			} else if(!result){
				Toast.makeText(mActivity, R.string.wd_activity_failed, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
		}
	}

	public boolean isLocalDevice() {
		return mDevice != null && mDevice.isLocalDevice();
	}

}
