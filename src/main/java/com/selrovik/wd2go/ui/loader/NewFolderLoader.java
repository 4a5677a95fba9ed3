/*
 * Creates a folder, named by the first argument, inside the current folder of a chosen file system
 * on a background thread. The file system comes from the given device if there is one. Otherwise
 * it comes from MyDeviceActivity's move-file window or main view, and as a last resort from the
 * manager's default. Unless the device is Dropbox, the code first checks whether the destination
 * already exists; if it does, the run succeeds with checkResult set and no creation happens.
 * onPostExecute acts only for MyDeviceActivity: it shows the collected exceptions, then calls
 * newFolder for an existing folder, or reloads the move window or the main list after a real
 * creation.
 */
package com.selrovik.wd2go.ui.loader;

import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.AbstractActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class NewFolderLoader extends AsyncLoader<String, Integer, Boolean> {
    protected static final String tag = Log.getTag(NewFolderLoader.class);
    protected Device mDevice;
    protected AbstractActivity mActivity;
    /**
     * Stays empty until doInBackground reads the name.
     */
    protected String mNewName = "";

    /**
     * Describes the folder being created. It is built in doInBackground and read in onPostExecute
     * for its device and its reload target.
     */
    protected WdActivity mCurrentFolder;
    /**
     * True when the destination already existed, whether the existence check found it or the
     * create call reported it.
     */
    protected boolean checkResult = false;

    public NewFolderLoader(AbstractActivity activity) {
        super(activity, false);
        mActivity = activity;
        // The inherited file manager is replaced with the activity's own.
        mWdFileManager = mActivity.getWdFileManager();

    }
    
    public NewFolderLoader(AbstractActivity activity , Device device) {
        this(activity);
        mDevice = device;
    }

    @Override
    protected Boolean doInBackground(String... newName) {
        boolean success = false;
        try {

            // A missing name returns false without recording an exception.
            if (newName == null || newName.length == 0 || newName[0] == null) {
                if (Log.DEBUG.get()) {
                    Log.e(tag, "Has not newName in rename loader!", new Exception());
                }
                return false;
            }

            mNewName = newName[0];

            WdFileSystem wdFileSystem = null;
            // An explicit device wins. Otherwise MyDeviceActivity picks its move window's file
            // system when that window is showing.
            if (mDevice != null) {
                wdFileSystem = mWdFileManager.getMoveFileSystem(mDevice);
            } else if (mActivity instanceof MyDeviceActivity) {

                if (((MyDeviceActivity) mActivity).isMoveFileWindowShowing()) {
                    wdFileSystem = ((MyDeviceActivity) mActivity).getMoveFileSystem();
                } else {
                    wdFileSystem = ((MyDeviceActivity) mActivity).getWdFileSystem();
                }

            } else {
                wdFileSystem = mActivity.getWdFileManager().getWdFileSystem(null);
            }

            WdFile folder = wdFileSystem.getCurrentFolder();

            // On a landscape pad the current child folder, when present, is the parent instead.
            if (mActivity.isLandscapePad()) {
                WdFile childFolder = wdFileSystem.getCurrentChildFolder();
                if (childFolder != null) {
                    folder = childFolder;
                }
            }

            String path;

            // Example: parent / gives /new, and parent /a gives /a/new.
            if (folder.fullPath.endsWith("/")) {
                path = folder.fullPath + mNewName;
            } else {
                path = folder.fullPath + "/" + mNewName;
            }
            mCurrentFolder = new WdActivity();
            mCurrentFolder.isFolder = true;
            mCurrentFolder.uploadDeviceId = folder.getDevice().id;
            mCurrentFolder.deviceId = folder.getDevice().id;
            mCurrentFolder.setDevice(folder.getDevice());
            mCurrentFolder.setUploadDevice(folder.getDevice());
            mCurrentFolder.activityType = "New folder";
            mCurrentFolder.fullPath = path;
            mCurrentFolder.name = mNewName;
            mCurrentFolder.id = mCurrentFolder.getId();
            mCurrentFolder.parentObjectId = folder.objectId;

            // For Google Drive the name lengths are chained with the parent's. Example: parent
            // "3-5" and name "docs" give "3-5-4"; a parent with an empty value gives "4".
            if (folder.getDevice().isGoogleDrive()) {
                if (!StringUtils.isEmpty(folder.googleNameLength)) {
                    mCurrentFolder.googleNameLength = folder.googleNameLength + "-" + mNewName.length();
                } else {
                    mCurrentFolder.googleNameLength = "" + mNewName.length();
                }
            }

            // Dropbox skips the existence check, so checkResult stays false for it.
            try {
                if (!folder.getDevice().isDropbox()) {
                    checkResult = mWdFileManager.checkDestFileExist(mCurrentFolder.getWdFile());
                }
            } catch (ResponseException e2) {
                boolean isDropbox = folder.getDevice() != null && folder.getDevice().isDropbox()
                        && e2.getStatusCode() == 0;

                // A 404 means the folder does not exist and creation goes ahead. A network error
                // is recorded and ends the run with false. A 403 is only logged. Any other error
                // is recorded, but creation is still attempted.
                if (!isDropbox && e2.getStatusCode() != 404) {
                    if (e2.isNetworkError()) {
                        addNetworkErrorException(e2);
                        return false;
                    } else if (e2.getStatusCode() == 403) {
                        if (Log.DEBUG.get()) {
                            Log.i(tag, "parent path :" + folder.fullPath + " may not exist");
                        }
                    } else { // other exception
                        addException(folder.name, e2);
                    }
                } else {
                    if (Log.DEBUG.get()) {
                        Log.i(tag, "There is not a same file in dest folder, you can upload this.");
                    }
                }
            }
            // The folder already exists, so nothing is created and onPostExecute hands the name to
            // activity.newFolder.
            if (checkResult) {
                return true;
            }

            try {

                // The returned object id is kept on mCurrentFolder, which onPostExecute uses as
                // the move window's reload target.
                mCurrentFolder.objectId = wdFileSystem.newFolder(mCurrentFolder);

                success = true;

            } catch (ResponseException e) {
                Log.e(tag, e.getMessage(), e);

                // An already-exists status, or a 403 from Dropbox, is treated the same as a folder
                // found by the check.
                if (e.getStatusCode() == GlobalConstant.StatusCodeConstant.DEST_FILE_EXIST_EXCEPTION) {
                    checkResult = true;
                    success = true;
                } else if (folder.getDevice().isDropbox() && e.getStatusCode() == 403) {
                    checkResult = true;
                    success = true;
                } else {
                    addException(folder.name, e);
                }

            } catch (Exception e) {
                Log.e(tag, e.getMessage(), e);
                // Non-response failures are wrapped and recorded under the parent folder's name,
                // and success stays false.
                addException(folder.name, new ResponseException(e));
            }

        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
            // Any other failure is recorded with no name and the run returns false.
            addException(null, new ResponseException(0));
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            super.onPostExecute(result);

            if (mActivity instanceof MyDeviceActivity) {
                MyDeviceActivity activity = (MyDeviceActivity) mActivity;
                showExceptions(mCurrentFolder.getDevice(), activity);
                if(result ){
                    // checkResult means the folder was found rather than created, so the name goes
                    // to newFolder instead of a reload.
                    if(checkResult){
                        activity.newFolder(mNewName);
                    }else{
                        if(activity.isMoveFileWindowShowing()){
                            // When the move window is open it is reloaded at the new folder;
                            // otherwise the main list reloads.
                            activity.loadMoveFileWindow(mCurrentFolder.getWdFile());
                        }else{
                            activity.reload();
                        }
                    }
                }else{
                    // On failure the toast appears only when neverShowException is set.
                    if (neverShowException) {
                        Toast.makeText(mActivity, R.string.wd_activity_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            }

        } catch (Exception ex) {
            Log.i(tag, ex.getMessage(), ex);
        }
    }

}
