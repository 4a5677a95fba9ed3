/*
 * Loads the local downloads list under one folder id and hands it to MyDeviceActivity's local
 * grid. doInBackground uses the passed WdActivity's id as the parent id, or "root" when it is
 * null, then fetches and sorts the list. onPostExecute records that id as the local folder id and
 * refreshes the grid when a list came back, and hides the grid otherwise.
 */
package com.selrovik.wd2go.ui.loader;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.Log;

import java.util.List;

public class OpenGridLocalFolderLoader extends AsyncLoader<WdActivity, Integer, List<WdActivity>> {

    private static final String tag = Log.getTag(OpenGridLocalFolderLoader.class);

    // input
    private WdActivity mClipped = null;
    /**
     * Kept as a field so onPostExecute records the same id the list was fetched for.
     */
    private String parentId;
    
    // output
    private MyDeviceActivity mActivity;

    public OpenGridLocalFolderLoader(MyDeviceActivity activity) {
        super(activity);
        this.mActivity = activity;
    }

    @Override
    protected List<WdActivity> doInBackground(WdActivity... params) {
        List<WdActivity> list = null;
        try {
            // Read inside the try, so running with no arguments is caught: an error with status 0
            // is shown, null is returned and the grid is hidden.
            mClipped = params[0];
            if(mClipped == null){
                parentId = "root"; 
                
            }else{
                parentId = mClipped.id; 
            }

            list = mWdFileManager.getDownloadsList(parentId);
            CompareUtils.sort(list, CompareUtils.currentLocalComparator);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
            mActivity.showResponseError(new ResponseException(0));
        }
        return list;
    }

    @Override
    protected void onPostExecute(List<WdActivity> result) {
        try {
            if (result != null) {
                // The folder id is recorded only after a successful fetch, so a failed load keeps
                // the previous id.
                mWdFileManager.setLocalFolderId(parentId, true);
                mActivity.refreshGridLocalAfterLoad(result);
            }else{
                mActivity.hideGridView();
            }
            super.onPostExecute(result);
        } catch (Exception e) {
            Log.i(tag, e.getMessage(), e);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

}
