/*
 * Prepares a "Save as" for one WdActivity that still has to be fetched. In the background, its
 * WdFile gets the Save-as type and target path, and the activity is stamped in progress and
 * stored. On success, a CHECK_TOTAL_SIZE task is queued, with the WdFile list registered under the
 * task's id. Cancelling clears the continue flag, so onPostExecute then queues nothing; both
 * callbacks clear the check list and leave edit mode.
 */
package com.selrovik.wd2go.ui.loader;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SaveAsWdFileLoader extends AsyncLoader<WdActivity, Integer, Boolean> {
    private static final String tag = Log.getTag(SaveAsWdFileLoader.class);
    private MyDeviceActivity mActivity;
    private List<WdFile> needCheckedTotalSizeList;
    private WdActivity mWdActivity;
    
    /**
     * Leaves mWdActivity null, so doInBackground returns false and no task is queued.
     */
    public SaveAsWdFileLoader(MyDeviceActivity activity) {
        super(activity, true);
        mActivity = activity;
        needCheckedTotalSizeList = null;
        this.mMessage = mActivity.getString(R.string.save_as);
    }
    
    public SaveAsWdFileLoader(MyDeviceActivity activity, WdActivity wdActivity) {
        super(activity, true);
        mActivity = activity;
        mWdActivity = wdActivity;
        needCheckedTotalSizeList = null;
        this.mMessage = mActivity.getString(R.string.save_as);
    }

    @Override
    protected Boolean doInBackground(WdActivity... params) {
        try {
            if (mWdActivity == null) {
                return false;
            }
    
            WdFile wdFile = mWdActivity.getWdFile();
            if (wdFile == null) {
                return false;
            }
            // Unlike SaveAsLoader, this changes the activity's own WdFile rather than a copy.
            wdFile.activityType = "Save as";
            wdFile.downloadPath = mWdActivity.downloadPath;
    
            String mimeType = MimeTypeUtils.getMimeType(wdFile.downloadPath);
            // Google app types get a converted extension on the file's path only.
            if (MimeTypeUtils.isGoogleAppType(mimeType)) {
                wdFile.downloadPath = MimeTypeUtils.convertGoogleExtension(mimeType, wdFile.downloadPath);
            }

            needCheckedTotalSizeList = new ArrayList<WdFile>();
            needCheckedTotalSizeList.add(wdFile);
    
            mWdActivity.parentId = "root";
            mWdActivity.status = GlobalConstant.WdActivityStatus.ASSIGNED;
            mWdActivity.activityDate = new Date().getTime();
            isContinue.set(true);
            mWdActivity.activityType = "Save as";
            mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
            mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
            mWdActivity.downloadSize = 0;
            mWdActivity.uploadSize = 0;
            mWdActivity.mDatabaseAgent = mWdFileManager.getDatabaseAgent();
            
            return mWdFileManager.getDatabaseAgent().insertOrUpdateWdActivity(mWdActivity);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
            addException(null, new ResponseException(0));
            return false;
        }
    }
    
    @Override
    protected void onCancelled() {
        isContinue.set(false);
        Log.d(tag, "Clipping folders/files is cancelled!");
        mActivity.clearCheckList();
        mActivity.setEditEnable(false);
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            // isContinue is false after onCancelled, so a cancelled run queues nothing even if the
            // store succeeded.
            if (isContinue.get()) {
                if (result) {
                    WdActivity activitySaveAs = new WdActivity();
                    activitySaveAs.activityType = "Save as";
                    // The current time in milliseconds serves as task id, fullPath and the key for
                    // the WdFile list; the list is non-null here because result is true only after
                    // doInBackground built it.
                    activitySaveAs.id = String.valueOf(System.currentTimeMillis());
                    if (!needCheckedTotalSizeList.isEmpty()) {
                        activitySaveAs.setDevice(needCheckedTotalSizeList.get(0).getDevice());
                    }
                    
                    activitySaveAs.status = GlobalConstant.WdActivityStatus.CHECK_TOTAL_SIZE;
                    activitySaveAs.fullPath = activitySaveAs.id;
                    mWdFileManager.addTotalSizeList(activitySaveAs.id, needCheckedTotalSizeList);
                    mActivity.addWdActivityTask(activitySaveAs);
                }
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        } finally {
            // Edit mode and the check list are reset whether or not a task was queued or an
            // exception was thrown.
            mActivity.setEditEnable(false);
            mActivity.clearCheckList();
        }
    }
}
