/*
 * Loads a cloud folder's children for MyDeviceActivity's grid and reports the outcome to that
 * activity. doInBackground picks the folder: the file system's current child folder on reload,
 * otherwise the passed folder or, after rotation, the remembered child folder. It drops a root
 * folder or one whose parent isn't the current folder, loads the rest, reparents the entries and
 * sorts non-paged lists. Failures are kept in re, and onPostExecute then shows an error (with
 * recovery steps for 404 and 401) instead of calling refreshGridCloudAfterLoad.
 */
package com.selrovik.wd2go.ui.loader;

import android.content.Intent;

import com.selrovik.wd2go.AsyncLoader;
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
import java.util.concurrent.atomic.AtomicBoolean;

public class OpenGridCloudFolderLoader extends AsyncLoader<WdFile, Integer, ReleasableList<WdFile>> {

    private static final String tag = Log.getTag(OpenGridCloudFolderLoader.class);

    // input
    private WdFileSystem mFileSystem;
    private boolean mReload;
    private WdFile mOldFolder = null;
    /**
     * The folder to load
     */
    private WdFile mFolder = null;
    /**
     * Read once at the start of doInBackground; when true the current child folder is kept as the
     * fallback when no folder is passed.
     */
    private AtomicBoolean mRotate = new AtomicBoolean(false);
    /**
     * Set instead of throwing; when non-null onPostExecute takes the error branch even if a list
     * was returned, e.g. when sorting failed after loading.
     */
    private ResponseException re;

    // output
    private MyDeviceActivity mActivity;

    public OpenGridCloudFolderLoader(MyDeviceActivity activity, boolean reload) {
        super(activity);
        this.mReload = reload;
        this.mActivity = activity;
        // Fetched once here; if it is null, doInBackground returns null with re unset, so the
        // activity is refreshed with a null list and null folder.
        mFileSystem = mWdFileManager.getWdFileSystem(null);
    }

    public OpenGridCloudFolderLoader(MyDeviceActivity activity, boolean reload, boolean roted) {
        this(activity, reload);
        setRotate(roted);
    }

    @Override
    protected ReleasableList<WdFile> doInBackground(WdFile... params) {
        ReleasableList<WdFile> list = null;
        try {
            if (mFileSystem == null) {
                Log.w(tag, "wdFileSystem is null");
                return null;
            }

            if (mRotate.get()) {
                mOldFolder = mFileSystem.getCurrentChildFolder();
            }

            // Reload ignores the argument and re-fetches whatever the file system reports as its
            // current child folder.
            if (mReload) {
                mFolder = mFileSystem.getCurrentChildFolder();
                list = mFileSystem.reloadChildFolder(mFolder);
            } else {
                if (params != null && params.length > 0 && params[0] != null) {
                    mFolder = params[0];
                } else {
                    mFolder = mOldFolder;
                }
                // A root folder or one whose parent path differs from the current folder's path is
                // discarded, so nothing is loaded and the activity gets a null list and null
                // folder. A folder without a parent throws inside isChildOfLeftScreen, and the
                // generic catch turns that into an error.
                if (mFolder != null && (mFolder.isRoot() || !isChildOfLeftScreen(mFolder))) {
                    mFolder = null; 
                }
                if (mFolder != null) {
                    list = mFileSystem.loadFolder(mFolder);
                }
            }

            if (list != null && list.size() > 0) {
                for(WdFile file : list) {
                    // Every entry's parent becomes the loaded folder, which is what
                    // isChildOfLeftScreen compares when one of these entries is opened next.
                    file.setParent(mFolder);
                }
            }
            // Paged lists are left in the order they arrive; other lists are sorted with the
            // current cloud comparator.
            if (list != null && !(list instanceof PageList)) {
                CompareUtils.sort(list, CompareUtils.currentCloudComparator);
            }
        } catch (ResponseException e) {
            Log.e(tag, e.getMessage(), e);
            re = e;
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
            // Other exceptions are wrapped so onPostExecute can branch on one status code.
            re = new ResponseException(e);
        }
        return list;
    }

    @Override
    protected void onPostExecute(ReleasableList<WdFile> result) {
        if (re != null) {
            // 404: the dialog names the missing folder, and its runnable starts a second loader
            // that verifies the current folder and reloads the activity only if that returns a
            // folder.
            if (re.getStatusCode() == 404) {
                Runnable worker = new Runnable() {

                    @Override
                    public void run() {
                        AsyncLoader<Boolean, Integer, WdFile> loader = new AsyncLoader<Boolean, Integer, WdFile>(mActivity) {
                            @Override
                            protected WdFile doInBackground(Boolean... params) {
                                try {
                                    if (OpenGridCloudFolderLoader.this.mFileSystem != null) {
                                        return OpenGridCloudFolderLoader.this.mFileSystem.getVerifiedCurrentFolder();
                                    }
                                } catch (Exception e) {
                                    Log.i(tag, e.getMessage(), e);
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(WdFile result) {
                                if (result != null) {
                                    OpenGridCloudFolderLoader.this.mActivity.reload();
                                }
                            }
                        };
                        loader.execute();
                    }
                };

                DialogUtils.error(mActivity, null, mApplication.getString(R.string.given_file_not_exists, mFolder.fullPath), worker);
            } else if (re.getStatusCode() == 401) {
                // 401: the host device is removed locally first; the runnable then shows the
                // remaining devices or, with none left, opens AddDeviceActivity with CLEAR_TOP and
                // finishes this activity.
                mWdFileManager.removeLocalDevice(DeviceManager.getInstance().getHostDevice());
                Runnable r = new Runnable() {

                    public void run() {
                        try {
                            List<Device> mDevices = mWdFileManager.getDevices();
                            if (mDevices != null && mDevices.size() > 0) {
                                mActivity.getDeviceListAdapter().setDeviceList(mDevices);
                                mActivity.getDeviceListAdapter().notifyDataSetChanged();
                                mActivity.gotoDeviceList();
                            } else { // no device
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
                mActivity.showResponseError(re, r);
            } else {
                mActivity.showResponseError(re);
            }
            
            // Runs after any of the three error displays so the activity leaves its loading state.
            mActivity.onCancelledLoadGridCloud();
        } else {
            mActivity.refreshGridCloudAfterLoad(result, mFolder);
        }

        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        // Cancellation clears the activity's loading state the same way the error path does.
        super.onCancelled();
        mActivity.onCancelledLoadGridCloud();
    }

    /**
     * True when the file's parent path equals the file system's current folder path. For Google
     * Drive devices both paths pass through FileUtils.removeObjectId before they are compared.
     */
    private boolean isChildOfLeftScreen(WdFile wdFile) {
        String parentFullpath = wdFile.getParent().fullPath;
        String currentFolderFullpath = mFileSystem.getCurrentFolder().fullPath;
        if (wdFile.getDevice() != null && wdFile.getDevice().isGoogleDrive()) {
            currentFolderFullpath = FileUtils.removeObjectId(currentFolderFullpath);
            parentFullpath = FileUtils.removeObjectId(parentFullpath);
        }
        return parentFullpath.equals(currentFolderFullpath);
    }

    public void setRotate(boolean mRoted) {
        this.mRotate.set(mRoted);
    }

}
