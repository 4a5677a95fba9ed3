/*
 * Queues a copy of each chosen file into one destination folder. Files without a device are
 * skipped. Folders on a SkyDrive device, a folder copied into itself or its own subtree, and any
 * item copied into the folder it already sits in are each recorded as a per-file error and
 * skipped. Every other file's activity record is filled in as an in-progress Copy. It is stored
 * unless the device is an SD card and then queued with the manager as a move task. The shared
 * isContinue flag, cleared by onCancelled, stops the loop between files.
 */
package com.selrovik.wd2go.ui.loader;

import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CopyFilesLoader extends AsyncLoader<String, Integer, Boolean> {
	private static final String tag = Log.getTag(CopyFilesLoader.class);

	private MyDeviceActivity mActivity;
	private List<WdFile> mWdFiles;
	private String path;
	private String pathObjectId;

	/**
	 * The caller's list is copied into this loader's own list, so adding to or removing from it
	 * later does not change the loop; wdFiles must not be null.
	 */
	public CopyFilesLoader(final MyDeviceActivity activity, final List<WdFile> wdFiles) {
		super(activity, true);
		mActivity = activity;
		if (mWdFiles == null) {
			mWdFiles = new ArrayList<WdFile>();
		} else if (!mWdFiles.isEmpty() || mWdFiles.size() > 0) {
			mWdFiles.clear();
		}
		mWdFiles.addAll(wdFiles);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		boolean result = true;
		
		try{
			// params[0] is the destination path and params[1] its object id.
			if (params == null || params.length == 0) return false;
			isContinue.set(true);
			this.path = params[0];
			this.pathObjectId = params[1];
			if (!mWdFiles.isEmpty() || mWdFiles.size() > 0) {
				for (final WdFile wdFile : mWdFiles) {
					
					// Returns null once the flag has been cleared, for example by onCancelled.
					if(!isContinue.get()) return null;
					if (wdFile.getDevice() == null) {
						continue;
					}
					
					Device device = wdFile.getDevice();
					
					if(device.isSkyDrive() && wdFile.isFolder)
					{
						addForbiddenCopyFolderOnSkyDrive(wdFile.name);
						continue;
					}
					
					// Example: folder "/a/b" with destination "/a/b/c" gives l1=4, l2=6 and
					// charAt(4)=='/', so it is refused. Destination "/a/bc" has 'c' there and is
					// allowed. Equal lengths means the folder itself.
					if (wdFile.isFolder && path.startsWith(wdFile.fullPath)) {
						int l1 = wdFile.fullPath.length();
						int l2 = path.length();
						if (l1 == l2 || (l2 > l1 && path.charAt(l1) == '/')) {
							addForbiddenMoveOrCopyFolderToChildException(wdFile.name, wdFile.isFolder);
							continue;
						}
					} else {
						// Files, and folders that are not above the destination, are refused when
						// the destination is their own parent folder.
						if(StringUtils.isEquals(FileUtils.getParent(wdFile.fullPath), path))
						{
							addForbiddenMoveOrCopyFolderToChildException(wdFile.name, wdFile.isFolder);
							continue;
						}
					}

					try {
						// Joins destination and name with exactly one slash: "/x/" or "/x" with
						// "a.txt" both give "/x/a.txt".
						String uploadpath = "";
						if (path.endsWith("/")) {
							uploadpath =  path + wdFile.name;
						} else {
							uploadpath =  path + "/" + wdFile.name;
						}
						WdActivity wdActivity = wdFile.getWdActivity();
						wdActivity.deviceId = device.id;
						
						wdActivity.uploadDeviceId = device.id;
						wdActivity.downloadPath = "";
						wdActivity.activityType = "Copy";
						//download path is the file full path
						wdActivity.fullPath = wdFile.fullPath;
						wdActivity.uploadPath = uploadpath;
						wdActivity.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
						wdActivity.uploadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
						wdActivity.status = GlobalConstant.WdActivityStatus.IN_PROGRESS;
						
						//objectID is from download objectId
						wdActivity.objectId = wdFile.objectId;
						//objectID is from upload objectId
						wdActivity.uploadPathObjectId = this.pathObjectId;
						wdActivity.mDatabaseAgent = mWdFileManager.getDatabaseAgent();
                        WdFileSystem wdFileSystem = mWdFileManager.getWdFileSystem(device);
                        // Only stored and queued when the device has a type name and a file system
                        // exists; otherwise the file is skipped without any recorded error.
                        if (device.deviceType != null && device.deviceType.typeName != null && wdFileSystem != null) {
                            if (!(wdActivity.getDevice().isSDCard())) {//sd card dont need store
                                wdFileSystem.addToWdActivity(wdActivity);
                            }
                            mWdFileManager.addMoveTask(wdActivity);
                        }
					} catch (final Exception ex) {
						Log.i(tag, ex.getMessage(), ex);
						// Failures other than ResponseException are recorded with status 0; result
						// becomes false but the loop goes on with the next file.
						int statusCode = 0;
						if (ex instanceof ResponseException) {
							statusCode = ((ResponseException) ex).getStatusCode();
						}
						addException(wdFile.name, new ResponseException(statusCode));
						result = false;
					}
				}
			} else {
				return false;
			}
		} catch (Exception ex) {
			Log.e(tag, ex.getMessage(), ex);
			addException(null, new ResponseException(0));
        }
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		try{
			super.onPostExecute(result);
			mActivity.setEditEnable(false);
			// Recorded errors are shown first; the short failure toast then appears only if
			// neverShowException is set and either result is false or errors were shown.
			boolean ex = showExceptions(DeviceManager.getInstance().getHostDevice(), mActivity);
			if(!result || ex)
				if(neverShowException)
				{
					Toast.makeText(mActivity, R.string.wd_activity_failed,  Toast.LENGTH_SHORT).show();
				}
		} catch (Exception ex) {
			Log.i(tag, ex.getMessage(), ex);
        }
	}
	
	@Override
	protected void onCancelled()
	{
		isContinue.set(false);
		mActivity.setEditEnable(false);
		super.onCancelled();
	}
}
