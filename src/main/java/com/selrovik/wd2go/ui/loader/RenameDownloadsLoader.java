/*
 * Renames an item that was downloaded from a device by working on its download activity records in
 * the database. doInBackground takes the new name as its first parameter. It rejects empty names
 * and names already used by a live download at the target path, asks the device file system to
 * apply the rename, then moves or rebuilds the related view and rename records. For remote,
 * non-local files it also breaks the download link and records a completed rename activity.
 * onPostExecute reloads the list on success; on failure it shows a toast when exceptions are
 * suppressed, or otherwise falls back to the activity's own rename when no local record was
 * produced.
 */
package com.selrovik.wd2go.ui.loader;

import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

/**
 * Renames a downloaded file and updates the related activity records.
 */
public class RenameDownloadsLoader extends AsyncLoader<String, Integer, Boolean>{

    protected static final String tag = Log.getTag(RenameDownloadsLoader.class);

    protected WdFile mWdFile;

    protected Device mDevice;

    /**
     * Filled from the first parameter in doInBackground; onPostExecute reuses it for the fallback
     * rename.
     */
    protected String mNewName = "";

    protected DatabaseAgent mDatabaseAgent;

    protected MyDeviceActivity mActivity;

    /**
     * Result of the file-system rename; it stays null when the rename was refused, and
     * onPostExecute uses that to choose the fallback.
     */
    protected WdActivity mLocalWdActivity = null;

    public RenameDownloadsLoader(MyDeviceActivity activity, WdFile wdFile) {
    	super(activity, false);
        mActivity = activity;
        // mWdFileManager comes from the base loader and must already be available when this
        // constructor runs.
        mDatabaseAgent = mWdFileManager.getDatabaseAgent();
        mWdFile = wdFile;

        mDevice = mWdFile.getDevice();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            if (params == null || params.length == 0 || params[0] == null) {
                Log.e(tag, "Has not newName in rename loader!", new Exception());
                return false;
            }
            mNewName = params[0];
            // Names made only of whitespace are rejected, as are missing file or device state.
            if (mNewName == null || mNewName.trim().length() == 0 || mWdFile == null || mDevice == null) {
                Log.e(tag, "path or name or wdfile or device is null!!!", new Exception());
                return false;
            }

            // A name equal to the current one counts as success and changes nothing in the
            // database.
            if (StringUtils.isEquals(mNewName, mWdFile.name)) {
                return true;
            }

            WdActivity wdActivity = mWdFile.getWdActivityDownload();
            if ( wdActivity != null || isLocalDevice()) {
                String parentPath = FileUtils.getParent(wdActivity.fullPath);
                // The separator is added only when missing, so a parent of "/Music" or "/Music/"
                // with name "b.mp3" both give "/Music/b.mp3".
                String newPath = parentPath.endsWith("/") ? parentPath + mNewName : parentPath + "/"
                        + mNewName;
                 
                WdActivity downloadAtNewPath = mDatabaseAgent.getWdActivityByDeviceFullPathType(mDevice,newPath,"Download");
                // An existing download at the target path blocks the rename unless that download
                // was canceled or failed, so dead records do not stop a name from being reused.
                if(downloadAtNewPath != null && downloadAtNewPath.status != GlobalConstant.WdActivityStatus.CANCELED
                        && downloadAtNewPath.status != GlobalConstant.WdActivityStatus.FAILED){
                	//there already exists a same download item fail
                	mLocalWdActivity = null;
                	return false; 	
                }
                // A null return means the file system did not rename the record, and the loader
                // reports failure.
                mLocalWdActivity = mWdFileManager.getWdFileSystem(mDevice).changeRenameWdActivity(wdActivity, mNewName);
                if(mLocalWdActivity == null){
                	return false;
                }
                // Both lookups use values taken before the rename: the rename record is found at
                // the new path, and the view record is found by the old download path.
                WdActivity wdActivityRename = mDatabaseAgent.getWdActivityByDeviceFullPathType(mLocalWdActivity.getDevice(), newPath,  "Rename");
                WdActivity wdActivityRename_L = mDatabaseAgent.getWdActivityView(wdActivity.downloadPath);
                
                // For files, the view record is moved to the new paths by deleting it and
                // re-adding a copy with the renamed paths and name; its id is cleared before it is
                // re-added.
                if(!mLocalWdActivity.isFolder && wdActivityRename_L != null){
                	if(mWdFileManager.getDatabaseAgent().delete(wdActivityRename_L)){
                		wdActivityRename_L.downloadPath = mLocalWdActivity.downloadPath;
                		wdActivityRename_L.fullPath = mLocalWdActivity.fullPath;
                		wdActivityRename_L.deviceId = mLocalWdActivity.deviceId;
                		wdActivityRename_L.uploadDeviceId = mLocalWdActivity.uploadDeviceId;
                		
                		wdActivityRename_L.name = mNewName;
                		wdActivityRename_L.id = null;
                		mWdFileManager.getWdFileSystem(null).addToWdActivity(wdActivityRename_L);
                	}
                }
                
                // Remote items only: the download is unlinked from its device record, and if the
                // matching folder download item is still live, the local folder id of its parent
                // is reset.
                if (!isLocalDevice() && !wdActivity.isLocalFile()) {
                	 WdActivity newWdActivityFolder = mWdFileManager.unlinkDownloadedWdActivity(mLocalWdActivity);
                	 WdActivity folderDownloadItem = mDatabaseAgent.getWdActivityByDeviceFullPathType(newWdActivityFolder.getDevice(), mLocalWdActivity.fullPath, "Download");
                     // add parent local file id
                     if(folderDownloadItem != null && folderDownloadItem.status != GlobalConstant.WdActivityStatus.FAILED
                     		&& folderDownloadItem.status != GlobalConstant.WdActivityStatus.CANCELED){
                    	 mWdFileManager.setLocalFolderId(folderDownloadItem.parentId, false);
                     }
                     // set the WdActivityDownload delete status
                     mLocalWdActivity.status = GlobalConstant.WdActivityStatus.LINK_BREAK_LOCAL;
                     // Saves the renamed download with the LINK_BREAK_LOCAL status set just above.
                     mDatabaseAgent.update(mLocalWdActivity);
                     // A file rename record found at the new path is replaced by a new completed
                     // "Rename" record built from the unlinked activity, with parentId "root" and
                     // an id generated from its device id, new path and type.
                     if(wdActivityRename != null && !wdActivityRename.isFolder){
                     	// delete WdActivityRename
                     	mDatabaseAgent.delete(wdActivityRename);

                     	// record a rename activity for the new path
                     	WdActivity newWdActivityFile = new WdActivity();
                     	newWdActivityFile.fullPath = newPath;
                     	newWdActivityFile.name = mNewName;
                     	newWdActivityFile.deviceId = newWdActivityFolder.deviceId;
                     	newWdActivityFile.uploadDeviceId = newWdActivityFolder.uploadDeviceId;
                     	newWdActivityFile.downloadPath = newWdActivityFolder.downloadPath;
                     	newWdActivityFile.uploadPath = newPath;
                     	newWdActivityFile.size = newWdActivityFolder.size;
                     	newWdActivityFile.downloadSize = newWdActivityFolder.size;
                     	newWdActivityFile.uploadSize = newWdActivityFolder.size;
                     	newWdActivityFile.createdDate = newWdActivityFolder.createdDate;
                     	newWdActivityFile.modifiedDate = newWdActivityFolder.modifiedDate;
                     	newWdActivityFile.isFolder = wdActivityRename.isFolder;

                     	newWdActivityFile.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                     	newWdActivityFile.uploadStatus = GlobalConstant.WdActivityStatus.COMPLETED;

                     	newWdActivityFile.setDevice(newWdActivityFolder.getDevice());
                     	newWdActivityFile.mDatabaseAgent = newWdActivityFolder.mDatabaseAgent;
                     	newWdActivityFile.parentId = "root";
                     	newWdActivityFile.status = GlobalConstant.WdActivityStatus.COMPLETED;
                     	newWdActivityFile.startTime = newWdActivityFolder.startTime;
                     	newWdActivityFile.activityType = "Rename";
                     	newWdActivityFile.id = WdActivity.generateWdActivityId(
                     			newWdActivityFile.deviceId, newWdActivityFile.fullPath,
                     			newWdActivityFile.activityType);
                     	newWdActivityFile.activityDate = System.currentTimeMillis();
                    	if(mDatabaseAgent.insertOrUpdateWdActivity(newWdActivityFile)){
                    		 Log.i(tag, "insert rename activity = " + newWdActivityFile);
                    	}
                    	// The view record, if one exists, is pointed at the unlinked activity's
                    	// device ids and download path.
                    	if(wdActivityRename_L != null){
                    		wdActivityRename_L.deviceId = newWdActivityFolder.deviceId;
                    		wdActivityRename_L.uploadDeviceId = newWdActivityFolder.uploadDeviceId;
                    		wdActivityRename_L.downloadPath = newWdActivityFolder.downloadPath;
                    		mDatabaseAgent.update(wdActivityRename_L);
                    	}
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(tag, ex.getMessage(), ex);
            // Any exception becomes a ResponseException with code 0, which showExceptions reports
            // later, and the result is false.
            addException(null, new ResponseException(0));
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
    	try {
            super.onPostExecute(result);
            mActivity.setEditEnable(false);
            // showExceptions is called for every result; the list reloads only when result is true
            // and showExceptions returned false.
            boolean showE = showExceptions(mDevice, mActivity);
            if (result) {
                if (!showE) {
                    mActivity.reload();
                }
            }else{
            	// On failure: when neverShowException is set only a toast appears; otherwise, if
            	// no local record was made, the activity's own rename is tried with the same name.
            	if(neverShowException){
            		Toast.makeText(mActivity, R.string.wd_activity_failed, Toast.LENGTH_SHORT).show();
            	}else if(mLocalWdActivity == null) {
            		mActivity.doRename(mWdFile.getWdActivity(),mNewName);
            	}
            }
        } catch (Exception e) {
            Log.i(tag, e.getMessage(), e);
        }
    }

    /**
     * True only for a non-null device that reports itself as local; doInBackground uses this to
     * decide whether the unlink branch runs.
     */
    public boolean isLocalDevice() {
        return mDevice != null && mDevice.isLocalDevice();
    }

}
