/*
 * Creates a new folder on a remote device in the background and reports the outcome to a callback
 * on the UI thread. doInBackground builds a WdActivity that describes the folder under the given
 * parent WdFile. Unless the device is Dropbox, it first asks the file manager whether that path
 * already exists, and it calls the device file system's newFolder only when no existing entry was
 * found. mCheckResult and mNewName are written in the background and read in onPostExecute, so the
 * callback learns both whether the call succeeded and whether the name was already taken.
 */
package com.selrovik.wd2go.ui.loader;

import android.app.Activity;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class NewFolderRefactorLoader extends AsyncLoader<String, Integer, Boolean>{
    private static final String TAG = Log.getTag(NewFolderRefactorLoader.class);
    private WdFile mCurrentWdFile;
    private NewFolderCallBack mCallBack;
    private WdActivity mCurrentFolder;
    /**
     * True when the destination already holds this name, found either by the pre-check or by the
     * create call's status; doInBackground then returns true without creating anything, and
     * onPostExecute also calls existThisFile.
     */
    private boolean mCheckResult=false;
    private String mNewName="";

    public NewFolderRefactorLoader(Activity activity, WdFile file) {
        super(activity, false);
        mCurrentWdFile=file;
    }

    /* (non-Javadoc)
     * @see com.selrovik.wd2go.AsyncLoader#doInBackground(Params[])
     */
    @Override
    protected Boolean doInBackground(String... params) {
        boolean result=false;
        try {
            // A missing name is rejected before any field changes, and no exception is recorded,
            // so the callback simply receives false.
            if(params==null||params.length==0||params[0] == null){
                Log.e(TAG, "Has not newName in rename loader!", new Exception());
                return false;
            }
            mNewName=params[0];
            final WdFile wdFile = mCurrentWdFile;
            if (wdFile == null) {
                return false;
            }
            String currentPath =wdFile.fullPath;
            // Joins parent and name with exactly one slash: "/shares/" + "Docs" and "/shares" +
            // "Docs" both give "/shares/Docs".
            String newFullPath = currentPath.endsWith("/")? currentPath+mNewName:currentPath+"/"+mNewName;
            mCurrentFolder = new WdActivity();
            mCurrentFolder.isFolder = true;
            // Both device and upload device are the parent's device, and the create step below
            // picks its file system from getUploadDevice.
            mCurrentFolder.uploadDeviceId = wdFile.getDevice().id;
            mCurrentFolder.deviceId = wdFile.getDevice().id;
            mCurrentFolder.setDevice(wdFile.getDevice());
            mCurrentFolder.setUploadDevice(wdFile.getDevice());
            mCurrentFolder.activityType = "New folder";
            mCurrentFolder.fullPath = newFullPath ;
            mCurrentFolder.name = mNewName;
            mCurrentFolder.id = (mCurrentFolder.getId());
            mCurrentFolder.parentObjectId = wdFile.objectId;
            // On Google Drive, googleNameLength extends the parent's chain with this name's
            // length: a parent value "5-3" and the name "Docs" give "5-3-4", and an empty parent
            // value gives "4".
            if(wdFile.getDevice().isGoogleDrive()){
                if (!StringUtils.isEmpty(wdFile.googleNameLength)) {
                    mCurrentFolder.googleNameLength=wdFile.googleNameLength+"-"+mNewName.length();
                } else {
                    mCurrentFolder.googleNameLength=""+mNewName.length();
                }
            }

            try {
                // On Dropbox no pre-check runs, so mCheckResult stays false and creation is always
                // attempted; an existing folder is then recognised from a 403 on the create call.
                if (!wdFile.getDevice().isDropbox()) {
                    mCheckResult = mWdFileManager.checkDestFileExist(mCurrentFolder.getWdFile());
                }
            } catch (ResponseException e) {
                if (wdFile.getDevice() != null && wdFile.getDevice().isDropbox()
                        && e.getStatusCode() == 0) {
                    if (Log.DEBUG.get()) {
                        Log.i(TAG, "There is not a same file in dest folder, you can upload this.");
                    }
                } else if (e.getStatusCode() == 404) {
                    if (Log.DEBUG.get()) {
                        Log.i(TAG, "There is not a same file in dest folder, you can upload this.");
                    }
                } else if (e.isNetworkError()) {
                    addNetworkErrorException(e);
                    return false;
                } else if (e.getStatusCode() == 403) {
                    if (Log.DEBUG.get()) {
                        Log.i(TAG, "parent path :" + wdFile.fullPath + " may not exist");
                    }
                } else {
                    addException(wdFile.name, e);
                }
            }
            if (mCheckResult) {
                return true;
            } else {
               try {
                    WdFileSystem fileSystem = mWdFileManager.getWdFileSystem(mCurrentFolder.getUploadDevice());
                    mCurrentFolder.objectId = fileSystem.newFolder(mCurrentFolder);
                    result = true;
                } catch (ResponseException e) {
                    Log.e(TAG, e.getMessage(), e);
                    // status 1: the folder already exists
                    if(e.getStatusCode()==GlobalConstant.StatusCodeConstant.DEST_FILE_EXIST_EXCEPTION){
                    	mCheckResult = true;
                        return true;
                    }else if(wdFile.getDevice().isDropbox()&&e.getStatusCode()==403){
                        mCheckResult = true;
                        return true;
                    }
                    
                    addException(wdFile.name, e);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    // Non-ResponseException failures are wrapped so that addException always
                    // receives a ResponseException.
                    addException(wdFile.name, new ResponseException(e));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // Any failure outside the inner handlers is recorded with no file name and status 0,
            // and the result stays false.
            addException(null, new ResponseException(0));
        }
        return result ;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
		    // Exceptions thrown by the callback are only logged, so they never escape
		    // onPostExecute.
		    super.onPostExecute(result);
		    if (mCallBack != null) {
		        mCallBack.newFileResult(result);
		        // existThisFile always follows newFileResult, and only when the name already
		        // existed.
		        if (mCheckResult) {
		            mCallBack.existThisFile(mNewName);
		        }
		    }
		} catch (Exception e) {
		    Log.i(TAG, e.getMessage(), e);
		}
    }
    
    
    public interface NewFolderCallBack {
        void newFileResult(boolean result);
        void existThisFile(String newName);
    }

    /**
     * Returns this, so the callback can be attached in the same expression that creates the
     * loader.
     */
    public NewFolderRefactorLoader addNewFolderCallBack(NewFolderCallBack cb) {
        mCallBack = cb;
        return this;
    }

}
