/*
 * Loads a cloud folder's listing from the device in the background, or reloads the current one,
 * and hands it to MyDeviceActivity. With mReload the current folder is reloaded and any params are
 * ignored. Otherwise params[0] is opened, or the current folder when no target is given, and a
 * second param marks a back navigation back to that child folder. The listing is sorted unless it
 * is a PageList or the root of a Korra device, and loads that are not back navigations take at
 * least 320 ms. onPostExecute maps 404, 401, 403 and network failures to their own recovery
 * actions. checkCurrentChild picks the file system's current child folder from a listing and sets
 * postion.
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

public class OpenCloudFolderLoader extends AsyncLoader<WdFile, Integer, ReleasableList<WdFile>> {

    private static final String tag = Log.getTag(OpenCloudFolderLoader.class);
    private boolean mReload;
    private WdFile mFolder;
    private WdFile mOldFolder;
    private boolean isBackPress = false;
    private WdFile mChildFolder;
    /**
     * Written only by checkCurrentChild, so onPostExecute passes the last value it set, which is 0
     * by default.
     */
    private int postion;
    private ResponseException re;
    private MyDeviceActivity mActivity;
    private WdFileSystem mFileSystem;

    /**
     * Uses the base constructor's default progress setting; the other two constructors take
     * showProgress explicitly.
     */
    public OpenCloudFolderLoader(MyDeviceActivity activity, boolean reload) {
        super(activity);
        mReload = reload;
        mActivity = activity;
        mFileSystem = mWdFileManager.getWdFileSystem(null);
    }

    public OpenCloudFolderLoader(MyDeviceActivity activity, boolean reload, boolean showProgress) {
        super(activity, showProgress);
        mReload = reload;
        mActivity = activity;
        mFileSystem = mWdFileManager.getWdFileSystem(null);
    }

    public OpenCloudFolderLoader(boolean showProgress, MyDeviceActivity activity, boolean reload) {
        super(activity);
        mReload = reload;
        mActivity = activity;

        mFileSystem = mWdFileManager.getWdFileSystem(null);
        setShowProgress(showProgress);
    }

    @Override
    protected ReleasableList<WdFile> doInBackground(WdFile... params) {
        long startAt = System.currentTimeMillis();
        ReleasableList<WdFile> ret = null;
        try {
            if (mFileSystem == null || mFileSystem.getDevice() == null
                    || "Local".equalsIgnoreCase(mFileSystem.getDevice().deviceTypeId)) {
                Log.w(tag, "wdFileSystem is NULL!!! or no device selected");
                return null; // should not happen.
            }
            mOldFolder = mFileSystem.getCurrentFolder();
            mFileSystem.getDevice().isGoogleDrive();
            // A reload always re-reads the current folder, whatever was passed to execute.
            if (mReload) {
                mFolder = mOldFolder;
                ret = mFileSystem.reload(mFolder);
            } else {
                // if load first argument is null, it is refresh.
                if (params == null || params.length == 0 || params[0] == null) {
                    mFolder = mOldFolder;
                } else {
                    mFolder = params[0];
                    // Exactly two params are needed to mark a back navigation; with one or three
                    // params, mChildFolder stays null and isBackPress stays false.
                    if (params.length == 2) {
                        mChildFolder = params[1];
                        isBackPress = true;
                    }
                }
                ret = mFileSystem.openFolder(mFolder, false, false);
            }

            if (isCancelled()) {
                return null;
            }
            // A Korra device's root listing keeps the order the file system returned.
            boolean isSkip = mFileSystem.getDevice().isKorraDevice() && mFolder.isRoot();
            // Sort list here in background. little heavy, let's do it here
            if (!isSkip) {
                if (!(ret instanceof PageList)) {
                    CompareUtils.sort(ret, CompareUtils.currentCloudComparator);
                }
            }

            // take at least 320 ms unless going back
            if (!isBackPress) {
                // For example, a load that took 100 ms sleeps 220 more. If the sleep is
                // interrupted, the exception lands in the generic catch, but ret already holds the
                // list and is still returned.
                long interval = System.currentTimeMillis() - startAt;
                if (interval < 320L) {
                    Thread.sleep(320L - interval);
                }
            }
        } catch (ResponseException e) {
            Log.e(tag, e.getMessage(), e);
            // ResponseException is kept as is so its status code drives onPostExecute; other
            // exceptions are wrapped.
            re = e;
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
		        // Passes mReload so the activity can tell a reload from a navigation.
		        mActivity.refreshCloudAfterLoad(result, mFolder, postion, mReload, isBackPress);
		    } else if (re != null) {
		        mActivity.stopRefresh();
		        // Show "given file not exist" dialog.
		        if (re.getStatusCode() == 404) {
		            // Runs after the error dialog: it verifies the current folder in the
		            // background and reloads the activity only if one comes back.
		            Runnable okAction = new Runnable() {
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
		                                OpenCloudFolderLoader.this.mActivity.reload();
		                            }
		                        }
		                    };
		                    task.execute();
		                }
		            };
		            DialogUtils.error(mActivity, null, mApplication.getString(
		                    R.string.given_file_not_exists, mFolder.fullPath), okAction);
		        } else if (re.getStatusCode() == 401) {
		            // After the error is shown, it displays the device list if any devices remain;
		            // otherwise it opens AddDeviceActivity with CLEAR_TOP and finishes this
		            // activity.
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
		            // AVATAR_EXCEPTION status; otherwise the host device is removed locally before
		            // the error is shown.
		            if (DeviceManager.getInstance().getHostDevice().isMediaSupported()) {
		                re = new ResponseException(GlobalConstant.StatusCodeConstant.AVATAR_EXCEPTION);
		            } else {
		                mWdFileManager.removeLocalDevice(DeviceManager.getInstance().getHostDevice());
		            }
		            mActivity.showResponseError(re, action);
		        } else if (re.getStatusCode() == 403) {
		            // For a 403, the activity moves to the parent folder after the error is shown.
		            mActivity.showResponseError(re, new Runnable() {
		                @Override
		                public void run() {
		                    mActivity.gotoParent();
		                }
		            });
		        } else if (re.isNetworkError()) {
		            // show access network error
		            mActivity.showResponseError(re, new Runnable() {
		                @Override
		                public void run() {
		
		                    mActivity.loadCloudFileSystemFromCache(false, mFolder, mChildFolder);
		                }
		            });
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
     * folder that is a path prefix of currentFolder, comparing paths with object ids removed when
     * isSameDevice is true. A match becomes the file system's current child folder.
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
            // index restarts so that it counts positions in the second pass as well.
            index = 0;
            for (WdFile file : newlist) {
                index++;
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
        // A match always leaves index between 1 and the list size, so postion becomes the match's
        // 0-based position: a match on the first element gives 0.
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
