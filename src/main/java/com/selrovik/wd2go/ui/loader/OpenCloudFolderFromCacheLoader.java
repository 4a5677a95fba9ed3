/*
 * Opens a cloud folder from the file system's cache instead of the device and hands the sorted
 * listing to MyDeviceActivity. doInBackground reads the file system's current folder and decides
 * whether the target is an ancestor of it, meaning a back navigation. It then fetches the cached
 * listing, makes the target the current folder, and on a back navigation records where the folder
 * just left sits in the list. Failures are kept in re and turned into dialogs or navigation in
 * onPostExecute. checkCurrentChild separately picks the file system's current child folder from a
 * listing and updates postion.
 */
package com.selrovik.wd2go.ui.loader;

import android.content.Intent;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.pagelist.PageList;
import com.selrovik.wd2go.ui.activity.AddDeviceActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;

import java.util.List;

public class OpenCloudFolderFromCacheLoader extends AsyncLoader<WdFile, Integer, ReleasableList<WdFile>> {

	private static final String tag = Log.getTag(OpenCloudFolderFromCacheLoader.class);
	private WdFile mFolder;
	private WdFile mOldFolder;
	private boolean isBackPress = false;
	private WdFile mChildFolder;
	private MyDeviceActivity mActivity;
	private WdFileSystem mFileSystem;
	/**
	 * Index of the previously open folder within the result on a back navigation; otherwise it
	 * stays 0 unless checkCurrentChild sets it.
	 */
	private int postion;
	/**
	 * Set only when the background work threw. A null result with a null re, as after the device
	 * check or a cancellation, makes onPostExecute do nothing but call super.
	 */
	private ResponseException re;

	public OpenCloudFolderFromCacheLoader(boolean showProgress, MyDeviceActivity activity) {
		super(activity);
		mActivity = activity;

		// The file system is fetched once at construction, and the current-folder state read and
		// written below lives in it.
		mFileSystem = mWdFileManager.getWdFileSystem(null);
		setShowProgress(showProgress);
	}

	@Override
	protected ReleasableList<WdFile> doInBackground(WdFile... params) {
		ReleasableList<WdFile> ret = null;
		try {
			// Local devices and a missing device end here before re is set, so no error is shown.
			if (mFileSystem == null || mFileSystem.getDevice() == null || "Local".equalsIgnoreCase(mFileSystem.getDevice().deviceTypeId)) {
				Log.w(tag, "wdFileSystem is NULL!!! or no device selected");
				return null; // should not happen.
			}
			mOldFolder = mFileSystem.getCurrentFolder();
			boolean isGoogleDrive = mFileSystem.getDevice().isGoogleDrive();
			// if load first argument is null, it is refresh.
			if (params == null || params.length == 0 || params[0] == null) {
				mFolder = mOldFolder;
			} else {
				mFolder = params[0];
				if (isGoogleDrive) {
					// Google Drive paths have their object ids removed before the prefix test, so
					// ancestry is judged on names: an old "/a/b/c" and a new "/a/b" count as going
					// back.
					String tmpOldPath = FileUtils.removeObjectId(mOldFolder.fullPath);
					String tmpNewPath = FileUtils.removeObjectId(mFolder.fullPath);
					if (tmpOldPath.startsWith(tmpNewPath)) {
						isBackPress = true;
					}
				} else {
					if (mOldFolder.fullPath.startsWith(mFolder.fullPath)) {
						isBackPress = true;
					} else if (mFolder.fullPath.startsWith(mOldFolder.fullPath)) {
						
					}
				}
			}
			ret = mFileSystem.openFolderCache(mFolder);
			// The current folder moves only after the cache read succeeds, so a throwing
			// openFolderCache leaves it unchanged.
			mFileSystem.setCurrentFolder(mFolder);

			if (isCancelled()) {
				return null;
			}
			// Sort list here in background. little heavy, let's do it here
			if (!(ret instanceof PageList)) {
				// PageList results keep their own order; other lists are sorted with the current
				// cloud comparator.
				CompareUtils.sort(ret, CompareUtils.currentCloudComparator);
			}

			if ((ret != null) && (!ret.isEmpty())) {
				if (isBackPress) {
					// Google Drive entries are matched by objectId and others by fullPath. For a
					// list [x, b, y] where b is the old folder, postion becomes 1.
					for (int i = 0; i < ret.size(); i++) {
						if (isGoogleDrive) {
							if (ret.get(i).objectId.equals(mOldFolder.objectId)) {
								postion = i;
							}
						} else {
							if (ret.get(i).fullPath.equals(mOldFolder.fullPath)) {
								postion = i;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
			re = new ResponseException(e);

		}

		return ret;

	}

	@Override
	protected void onPostExecute(ReleasableList<WdFile> result) {
		 try {
		if (result != null) {
			// Passes true for the reload flag together with the back-navigation flag.
			mActivity.refreshCloudAfterLoad(result, mFolder, postion, true,isBackPress);
		} else if (re != null){
			mActivity.stopRefresh();

			//Show "given file not exist" dialog.
			if (re.getStatusCode() == 404) {
				// Runs after the error dialog: it verifies the current folder in the background
				// and reloads the activity only if one comes back.
				Runnable okAction = new Runnable(){
					@Override
					public void run() {
						AsyncLoader<Boolean, Integer, WdFile> task = new AsyncLoader<Boolean, Integer, WdFile>(
								mActivity) {
							@Override
							protected WdFile doInBackground(Boolean... params) {
								try {
									if (mFileSystem != null) {
										return mFileSystem.getVerifiedCurrentFolder();
									}
								} catch (Exception e) {
									Log.i(tag, e.getMessage(), e);
								}
								return null;
							}

							@Override
							protected void onPostExecute(WdFile result) {
								if (result != null) {
									OpenCloudFolderFromCacheLoader.this.mActivity.reload();
								}
							}
						};
						task.execute();
						
					}
				};
				DialogUtils.error(mActivity, null, mApplication.getString(R.string.given_file_not_exists, mFolder.fullPath), okAction);
			} else if (re.getStatusCode() == 401) {
				// After the error is shown, it displays the device list if any devices remain;
				// otherwise it opens AddDeviceActivity with CLEAR_TOP and finishes this activity.
				Runnable action = new Runnable() {
					@Override
					public void run() {
						try {
							List<Device> devices = mWdFileManager.getDevices();
							if (devices != null && devices.size() > 0) {
								mActivity.getDeviceListAdapter().setDeviceList(devices);
								mActivity.getDeviceListAdapter().notifyDataSetChanged();
								mActivity.gotoDeviceList();
							} else {
								// show add device page
								Intent intent = new Intent(mActivity, AddDeviceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								mActivity.startActivity(intent);
								mActivity.finish();
							}
						} catch (Exception e) {
							Log.i(tag, "showResponseError", e);
						}
					}
				};
				// If the host device supports media, the error is replaced with an
				// AVATAR_EXCEPTION status; otherwise the host device is removed locally before the
				// error is shown.
				if(DeviceManager.getInstance().getHostDevice().isMediaSupported()){
					re=new ResponseException(GlobalConstant.StatusCodeConstant.AVATAR_EXCEPTION);
				}else{
					mWdFileManager.removeLocalDevice(DeviceManager.getInstance().getHostDevice());
				}
				mActivity.showResponseError(re, action);
			} else {
				mActivity.showResponseError(re);
			}
		}
		// Called after the result is handled, inside the try, so a throw above skips it.
		super.onPostExecute(result);
		 } catch (Exception e) {
		        Log.i(tag, e.getMessage(), e);
		 }
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	/**
	 * The first pass looks for an exact folder match on the same device id, comparing fullPath
	 * when isSameDevice is false and objectId when it is true. The second pass accepts the first
	 * folder that is a path prefix of currentFolder, comparing paths without object ids when
	 * isSameDevice is true. A match sets the file system's current child folder.
	 */
	public WdFile checkCurrentChild(WdFile currentFolder, List<WdFile> newlist, boolean isSameDevice) {
		int index = 0;
		boolean isFind = false;
		for (WdFile file : newlist) {
			index++;
			if (!isSameDevice) {
				if (file.isFolder && currentFolder.fullPath.equals(file.fullPath)
						&& currentFolder.getDevice().id.equals(file.getDevice().id)) {
					mFileSystem.setCurrentChildFolder(file);
					isFind = true;
					break;
				}
			} else {
				if (file.isFolder && currentFolder.objectId.equals(file.objectId)
						&& currentFolder.getDevice().id.equals(file.getDevice().id)) {
					mFileSystem.setCurrentChildFolder(file);
					isFind = true;
					break;
				}
			}

		}
		if (!isFind) {
			for (WdFile file : newlist) {
				if (isSameDevice) {
					String oldPath = FileUtils.removeObjectId(currentFolder.fullPath);
					String newPath = FileUtils.removeObjectId(file.fullPath);
					if (file.isFolder && oldPath.startsWith(newPath)) {
						mFileSystem.setCurrentChildFolder(file);
						isFind = true;
						break;
					}
				} else {
					if (file.isFolder && currentFolder.fullPath.startsWith(file.fullPath)) {
						mFileSystem.setCurrentChildFolder(file);
						isFind = true;
						break;
					}
				}
			}
		}
		// With no match, the first list item becomes the current child, but only if a current
		// child was already set.
		if (!isFind && mFileSystem.getCurrentChildFolder() != null) {
			if (newlist != null && newlist.size() > 0) {
				mFileSystem.setCurrentChildFolder(newlist.get(0));
			}
		}
		// After a first-pass match, index is 1-based, so a match on the third element gives
		// postion 2.
		if (isFind) {
			if (index <= newlist.size())
				postion = index;
			if (postion > 0) {
				postion = postion - 1;
			}
		}
		// Returns the file system's current child, which can be null when nothing matched and none
		// was set before.
		return mFileSystem.getCurrentChildFolder();
	}
	

}
