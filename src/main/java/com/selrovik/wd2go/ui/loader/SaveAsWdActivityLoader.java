/*
 * Runs a "Save as" for one WdActivity. In the background it checks free space, stamps the activity
 * with Save-as state and a regenerated id, and stores it through the database agent. onPostExecute
 * then queues a task on MyDeviceActivity under the activity's original id, which the constructor
 * captures before doInBackground changes it, or reports a caught ResponseException when the run
 * fails.
 */
package com.selrovik.wd2go.ui.loader;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.impl.WdActivityManagerImpl;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;

import java.io.File;
import java.util.Date;

public class SaveAsWdActivityLoader extends AsyncLoader<File, Integer, Boolean> {
    private static final String tag = Log.getTag(ShareFileLoader.class);
    private WdActivity mWdActivity;
    /**
     * Id from before reGenerateId runs; the constructor reads it, so the wdActivity passed in must
     * not be null.
     */
    private String mOldId;
    private MyDeviceActivity mActivity;
    private Exception ex;
    
    public SaveAsWdActivityLoader(MyDeviceActivity activity, WdActivity wdActivity) {
        super(activity, R.string.save_as, true);
        mActivity = activity;
        mWdActivity = wdActivity;
        mOldId = mWdActivity.id;
    }

    @Override
    protected void onCancelled() {
        // Clears the continue flag that doInBackground sets to true, before the base class handles
        // cancellation.
        isContinue.set(false);
        super.onCancelled();
    }

    @Override
    protected Boolean doInBackground(File... params) {
        if (mWdActivity == null) {
            return false;
        }
        
        try {

            // Folders and single files are checked against free space by different calls, both
            // with the activity's size; a ResponseException from either skips the store and
            // returns false.
            if (mWdActivity.isFolder) {
                WdActivityManagerImpl.getInstance().verifyAvailableSizeForFolderClip(mWdActivity.size, false);
            } else {
                WdActivityManagerImpl.getInstance().verifyAvailableSizeForFileClip(mWdActivity.size, false);
            }
            
            mWdActivity.parentId = "root";
            mWdActivity.status = GlobalConstant.WdActivityStatus.ASSIGNED;
            mWdActivity.activityDate = new Date().getTime();
            mWdActivity.downloadSize = 0;
            isContinue.set(true);
            mWdActivity.activityType = "Save as";
            mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
            mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.SAVE_AS_DOWNLOADED;
            mWdActivity.mDatabaseAgent = mWdFileManager.getDatabaseAgent();
            // name is taken from the end of downloadPath, which this loader never sets, so the
            // caller must have filled it.
            mWdActivity.name = FileUtils.getName(mWdActivity.downloadPath);
            mWdActivity.reGenerateId();
            // The database result becomes the task result, so a failed store queues nothing and
            // shows no error because ex stays null.
            return mWdFileManager.getDatabaseAgent().insertOrUpdateWdActivity(mWdActivity);
        } catch (ResponseException e) {
            ex = e;
            Log.e(tag, e.getMessage(), e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result) {
            WdActivity activitySaveAs = new WdActivity();
            activitySaveAs.setDevice(mWdActivity.getDevice());
            activitySaveAs.activityType = "Save as";
            // The queued task carries the id from before regeneration, not the one just stored.
            activitySaveAs.id = mOldId;
            activitySaveAs.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
            activitySaveAs.uploadStatus = GlobalConstant.WdActivityStatus.SAVE_AS_DOWNLOADED;
            activitySaveAs.status = GlobalConstant.WdActivityStatus.ASSIGNED;
            activitySaveAs.fullPath = mWdActivity.fullPath;
            activitySaveAs.downloadPath = mWdActivity.downloadPath;
            activitySaveAs.isFolder = mWdActivity.isFolder;
            mActivity.addWdActivityTask(activitySaveAs);
        } else {
            if (ex != null) {
                mActivity.showResponseError(new ResponseException(ex));
            }
        }
    }
}
