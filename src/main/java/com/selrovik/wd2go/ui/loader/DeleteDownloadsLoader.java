/*
 * Entries on a remote device with a non-local file are removed according to status. A
 * DELETE_WDACTIVITY status removes the database row, with a deleteWdActivity call using 0 first
 * for folders. Any other status calls deleteWdActivity with 5. Local-device or local-file entries
 * always use 5. Parents of non-root remote entries are gathered once each and unlinked from their
 * downloads after the loop. The UI step shows a toast only on true, then leaves edit mode and
 * reloads.
 */
package com.selrovik.wd2go.ui.loader;

import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes the selected activity entries, records a Delete entry for each and reports
 * whether all of them were handled.
 */
public class DeleteDownloadsLoader extends AsyncLoader<String, Integer, Boolean> {
    protected static final String tag = Log.getTag(DeleteDownloadsLoader.class);

    protected MyDeviceActivity mActivity;
    /**
     * Holds a copy of the list given to the constructor, which must not be null.
     */
    protected List<WdActivity> mSelectedWdActivities = new ArrayList<WdActivity>();

    public DeleteDownloadsLoader(MyDeviceActivity activity, List<WdActivity> wdActivities) {
        super(activity, false);
        mActivity = activity;
        if (mSelectedWdActivities == null) {
            mSelectedWdActivities = new ArrayList<WdActivity>();
        } else if (!mSelectedWdActivities.isEmpty() || mSelectedWdActivities.size() > 0) {
            mSelectedWdActivities.clear();
        }
        mSelectedWdActivities.addAll(wdActivities);
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
        	List<WdActivity> parentActivities =new ArrayList<WdActivity>();
        	
            for(WdActivity wdActivity : mSelectedWdActivities) {
            	//only host device and local file don't need save in table.
                if(!wdActivity.getDevice().isLocalDevice() && !wdActivity.isLocalFile()) {
                	//delete activity which status is cancel.only be delete linkage local file.
                    if(wdActivity.status == GlobalConstant.WdActivityStatus.DELETE_WDACTIVITY) {
	                	if (wdActivity.isFolder) {
	                		mWdFileManager.getDatabaseAgent().deleteWdActivity(wdActivity, 0);
	                	}
	                	mWdFileManager.getDatabaseAgent().delete(wdActivity);
	                } else {
	                    mWdFileManager.getDatabaseAgent().deleteWdActivity(wdActivity, 5);
	                }
                    
                    if(!wdActivity.isRoot()){
                    	// Looks up the root entry for the parent id; contains() keeps each parent
                    	// only once, judged by WdActivity.equals.
                    	WdActivity parentWdActivity = mWdFileManager.getDatabaseAgent().getRootWdActivity(wdActivity.parentId);
                    	if(parentWdActivity != null && !parentActivities.contains(parentWdActivity))
                    		parentActivities.add(parentWdActivity);
                    }
                } else {
                    mWdFileManager.getDatabaseAgent().deleteWdActivity(wdActivity, 5);
                }
                //record a delete activity for the same file
                WdActivity wdActivityNew = new WdActivity();
                // The new record copies paths, name, size and dates from the old one; downloadSize
                // is set equal to size, matching the COMPLETED statuses below.
                wdActivityNew.deviceId = wdActivity.deviceId;
                wdActivityNew.fullPath = wdActivity.fullPath;
                wdActivityNew.downloadPath = wdActivity.downloadPath;
                wdActivityNew.name = wdActivity.name;
                wdActivityNew.size = wdActivity.size;
                wdActivityNew.downloadSize = wdActivity.size;
                wdActivityNew.createdDate = wdActivity.createdDate;
                wdActivityNew.modifiedDate = wdActivity.modifiedDate;
                wdActivityNew.isFolder = wdActivity.isFolder;
                wdActivityNew.status = GlobalConstant.WdActivityStatus.COMPLETED;
                wdActivityNew.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                wdActivityNew.setDevice(wdActivity.getDevice());
                wdActivityNew.mDatabaseAgent = mWdFileManager.getDatabaseAgent();
                wdActivityNew.activityType = "Delete";
                // The Delete record is placed under "root", not under the old parent.
                wdActivityNew.parentId = "root";
                // The id is taken from the record's own getId() after the fields above are filled
                // in.
                wdActivityNew.id = wdActivityNew.getId();
                
                // Saved for every entry, local or remote, through the file system of that entry's
                // device.
                mWdFileManager.getWdFileSystem(wdActivityNew.getDevice()).addToWdActivity(wdActivityNew);
            }
            if(parentActivities.size()>0){
            	for(WdActivity activity : parentActivities){
            		mWdFileManager.unlinkDownloadedWdActivity(activity);
            	}
            }
        } catch (Exception ex) {
            // A failure skips the remaining entries and the unlinking and is reported as such.
            Log.e(tag, ex.getMessage(), ex);
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            super.onPostExecute(result);
            
            // A null result counts as failure, so no toast is shown.
            if (result != null && result) {
                Toast.makeText(
                        mActivity,
                        R.string.delete_successfully,
                        Toast.LENGTH_SHORT)
                        .show();
            }
            
            mActivity.setEditEnable(false);
            // Runs whether or not deletion succeeded, so the list shows whatever was removed
            // before a failure.
            mActivity.reload();
        } catch (Exception ex) {
            Log.i(tag, ex.getMessage(), ex);
        }
    }
}
