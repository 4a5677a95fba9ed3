package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.WdActivityTaskManager;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.util.Log;

public class WdActivityTaskManagerImpl implements WdActivityTaskManager, WdProgressBarListener {
    private static final String               tag                      = Log.getTag(WdActivityTaskManagerImpl.class);

    private WdFileManager                     mWdFileManager;

    public class WdActivityDeleteTask extends WdActivityTask {
        public WdActivityDeleteTask(WdActivity wdActivity, WdProgressBarListener listener) {
            super(wdActivity, listener);
        }

        @Override
        protected long execTask() {
            try {
                // On cancellation, all statuses are set to -1 and saved before any delete is
                // tried.
                if (isCancelled.get()) {
                    mWdActivity.status = -1;
                    mWdActivity.errorCode = -1;
                    mWdActivity.downloadStatus = -1;
                    mWdActivity.uploadStatus = -1;
                    mWdFileManager.getDatabaseAgent().update(mWdActivity);
                    return -1L;
                }
                try {
                    // A device marked as an SD card skips the connectivity check; a null device
                    // counts as not an SD card.
                    boolean sdCard = (mWdActivity.getDevice() != null) ? mWdActivity.getDevice().isSDCard() : false;
                    if (!mWdFileManager.getNetworkManager().hasConnectivity() && !sdCard) {
                        // When offline, statuses -3 are saved before failure code 668 is reported.
                        mWdActivity.downloadStatus = -3;
                        mWdActivity.uploadStatus = -3;
                        mWdActivity.status = -3;
                        mWdFileManager.getDatabaseAgent().update(mWdActivity);
                        return getFailed(mWdActivity, 668, null);
                    }

                    mWdFileManager.getWdFileSystem(mWdActivity.getDevice()).deleteFile(mWdActivity);
                    mWdActivity.downloadStatus = 0;
                    mWdActivity.uploadStatus = 0;
                    mWdActivity.status = 0;

                    // unlink the cloud activity related with the file
                    mWdFileManager.getDatabaseAgent().update(mWdActivity);
                    mWdFileManager.unlinkCloudWdActivity(mWdActivity);
                    mWdActivity.activityType = "Delete";

                    // replace the stored activity with a new "Delete" record
                    mWdFileManager.getDatabaseAgent().delete(mWdActivity);
                    // The id is cleared only after the stored row is deleted, so the record
                    // re-added below carries no old id.
                    mWdActivity.id = null;
                    mWdFileManager.getWdFileSystem(mWdActivity.getDevice()).addToWdActivity(mWdActivity);

                }
                catch (ResponseException re) {
                    // A 404 counts as already deleted: statuses become 0 and the record is updated
                    // and unlinked, but it is not re-added as a new Delete record.
                    if(re.getStatusCode() == 404) {
                        //If we got a 404, the item was already deleted.
                        mWdActivity.downloadStatus = 0;
                        mWdActivity.uploadStatus = 0;
                        mWdActivity.status = 0;
                        // unlink the cloud activity related with the file
                        mWdFileManager.getDatabaseAgent().update(mWdActivity);
                        mWdFileManager.unlinkCloudWdActivity(mWdActivity);
                        mWdActivity.activityType = "Delete";
                    } else {
                        return getFailed(mWdActivity, re.getStatusCode(), null);
                    }
                }

            }
            catch (Exception ex) {
                // Any other exception is only logged, and the method then returns 0 as on success.
                Log.e(tag, "WdActivityDeleteTask", ex);
            }

            return 0L;
        }
    }

}
