/*
 * Prepares a "Save as" of selected WdFiles into a chosen folder as background work, then queues
 * the resulting tasks on the MyDeviceActivity. doInBackground first calls initDownloadList to sort
 * the files into activities whose local copy is reused and activities that must be fetched. It
 * then stamps both groups with Save-as status fields and stores them through the database agent.
 * On success, onPostExecute queues one task per reused activity, plus a single CHECK_TOTAL_SIZE
 * task for all files to fetch, whose WdFile copies are registered under that task's id.
 * onPostExecute reads the fields that doInBackground fills, so that order is required.
 */
package com.selrovik.wd2go.ui.loader;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.impl.WdActivityManagerImpl;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SaveAsLoader extends AsyncLoader<String, Integer, Boolean> {
    private static final String TAG = Log.getTag(SaveAsLoader.class);
    private MyDeviceActivity activity;
    /**
     * Filled by initDownloadList; stays null when wdFiles is null or empty, which skips the fetch
     * phase in both callbacks.
     */
    private List<WdActivity> needDownloadActivities;
    /**
     * Given in the constructor but replaced by initDownloadList whenever wdFiles is non-empty, so
     * the passed list is only used when there are no files.
     */
    private List<WdActivity> downloadedActivities;
    /**
     * Copies of the WdFiles still to fetch, built in doInBackground and handed to mWdFileManager
     * under the check-total-size task id.
     */
    private List<WdFile> needCheckedTotalSizeList;
    private List<WdFile> wdFiles;
    /**
     * ResponseException caught in doInBackground; onPostExecute passes it to showResponseError
     * when the result is false.
     */
    private Exception ex;

    public SaveAsLoader(MyDeviceActivity activity, List<WdActivity> downloadedActivities, List<WdFile> wdFiles) {
        super(activity, R.string.save_as, true);
        this.activity = activity;
        this.downloadedActivities = downloadedActivities;
        this.wdFiles = wdFiles;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Only the first parameter, the target folder, is read; a null or empty path fails at once
        // with no state changed.
        String saveAsPath = params[0];
        if (StringUtils.isEmpty(saveAsPath)) {
            Log.e(TAG, "saveAsPath is null");
            return false;
        }
        Log.d(TAG, "SAVE AS PATH IS : " + saveAsPath);
        initDownloadList(saveAsPath);
        try {
            if (downloadedActivities != null && !downloadedActivities.isEmpty()) {
                // Sum of the reused activities' sizes, checked against free space before any
                // record is written; for example, sizes 100 and 250 give 350.
                long downloadSizeTotal = 0;
                Iterator<WdActivity> downloadedActivityIterator = downloadedActivities.iterator();
                while (downloadedActivityIterator.hasNext()) {
                    WdActivity activity = downloadedActivityIterator.next();
                    downloadSizeTotal += activity.size;
                    activity.downloadPath = FileUtils.concat(new String[] {saveAsPath, activity.name});
                    activity.activityType = "Save as";
                }
                // If this throws a ResponseException, the catch below returns false before the
                // following loop writes anything.
                WdActivityManagerImpl.getInstance().verifyAvailableSizeForFolderClip(downloadSizeTotal, false);
                
                for (WdActivity wdActivity : downloadedActivities) {
                    wdActivity.parentId = "root";
                    wdActivity.status = GlobalConstant.WdActivityStatus.ASSIGNED;
                    wdActivity.activityDate = new Date().getTime();
                    wdActivity.downloadSize = 0;
                    isContinue.set(true);
                    wdActivity.activityType = "Save as";
                    wdActivity.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
                    wdActivity.uploadStatus = GlobalConstant.WdActivityStatus.SAVE_AS_DOWNLOADED;
                    wdActivity.mDatabaseAgent = mWdFileManager.getDatabaseAgent();
                    wdActivity.name = FileUtils.getName(wdActivity.downloadPath);
                    // The id is swapped for a regenerated one only while the record is stored,
                    // then restored, so the database row gets a new id while onPostExecute queues
                    // the task under the original id.
                    String saveAsId = wdActivity.id;
                    wdActivity.reGenerateId();
                    // Records on an SD-card device, or with no device, are changed in memory but
                    // not written to the database.
                    if (wdActivity.getDevice() != null
                            && !wdActivity.getDevice().isSDCard()) {
                        mWdFileManager.getDatabaseAgent().insertOrUpdateWdActivity(wdActivity);
                    }
                    wdActivity.id = saveAsId;
                }
            }
            
            if (needDownloadActivities != null && !needDownloadActivities.isEmpty()) {
                needCheckedTotalSizeList = new ArrayList<WdFile>();
                for (WdActivity wdActivity : needDownloadActivities) {
                    WdFile wdFile = wdActivity.getWdFile();
                    if (wdFile != null) {
                        // Works on a copy, so the WdFile held by the activity keeps its own
                        // download path and type.
                        WdFile newWdFile = new WdFile();
                        wdFile.copyTo(newWdFile);
                        newWdFile.activityType = "Save as";
                        newWdFile.downloadPath = wdActivity.downloadPath;

                        String mimeType = MimeTypeUtils.getMimeType(newWdFile.downloadPath);
                        // For Google app types only the copy's path gets a converted extension;
                        // the activity's own downloadPath is left as is.
                        if (MimeTypeUtils.isGoogleAppType(mimeType)) {
                            newWdFile.downloadPath = MimeTypeUtils.convertGoogleExtension(mimeType, newWdFile.downloadPath);
                        }

                        needCheckedTotalSizeList.add(newWdFile);
                        
                        wdActivity.parentId = "root";
                        wdActivity.status = GlobalConstant.WdActivityStatus.ASSIGNED;
                        wdActivity.activityDate = new Date().getTime();
                        isContinue.set(true);
                        wdActivity.activityType = "Save as";
                        wdActivity.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
                        wdActivity.uploadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
                        wdActivity.downloadSize = 0;
                        wdActivity.uploadSize = 0;
                        wdActivity.mDatabaseAgent = mWdFileManager.getDatabaseAgent();
                        
                        if (wdActivity.getDevice() != null 
                                && !wdActivity.getDevice().isSDCard()) {
                            mWdFileManager.getDatabaseAgent().insertOrUpdateWdActivity(wdActivity);
                        }
                    } else {
                        // A missing WdFile ends the whole run with false; activities handled
                        // earlier in this loop keep their changes and stored rows.
                        return false;
                    }
                }
            }
        } catch (ResponseException e) {
            ex = e;
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
        return true;
    }

    
    @Override
    protected void onPostExecute(Boolean result) {
        try {
            super.onPostExecute(result);
            if (result) {
                if (downloadedActivities != null && !downloadedActivities.isEmpty()) {
                    for (WdActivity wdActivity : downloadedActivities) {
                        // Each reused activity is queued as a fresh WdActivity carrying only the
                        // fields the task needs, with the original id that doInBackground
                        // restored.
                        WdActivity activitySaveAs = new WdActivity();
                        activitySaveAs.setDevice(wdActivity.getDevice());
                        activitySaveAs.activityType = "Save as";
                        activitySaveAs.id = wdActivity.id;
                        activitySaveAs.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
                        activitySaveAs.uploadStatus = GlobalConstant.WdActivityStatus.SAVE_AS_DOWNLOADED;
                        activitySaveAs.status = GlobalConstant.WdActivityStatus.ASSIGNED;
                        activitySaveAs.fullPath = wdActivity.fullPath;
                        activitySaveAs.downloadPath = wdActivity.downloadPath;
                        activitySaveAs.isFolder = wdActivity.isFolder;
                        activity.addWdActivityTask(activitySaveAs);
                    }
                }
                
                if (needDownloadActivities != null && !needDownloadActivities.isEmpty()) {
                    // All files still to fetch share one task; its id is the current time in
                    // milliseconds and also serves as fullPath and as the key under which
                    // needCheckedTotalSizeList is registered.
                    WdActivity activitySaveAs = new WdActivity();
                    activitySaveAs.activityType = "Save as";
                    activitySaveAs.id = String.valueOf(System.currentTimeMillis());
                    if (!needCheckedTotalSizeList.isEmpty()) {
                        activitySaveAs.setDevice(needCheckedTotalSizeList.get(0).getDevice());
                    }
                    
                    activitySaveAs.status = GlobalConstant.WdActivityStatus.CHECK_TOTAL_SIZE;
                    activitySaveAs.fullPath = activitySaveAs.id;
                    mWdFileManager.addTotalSizeList(activitySaveAs.id, needCheckedTotalSizeList);
                    activity.addWdActivityTask(activitySaveAs);
                }
            } else {
                // ex stays null when the failure came from an empty path or a missing WdFile, so
                // no error is shown then.
                if (ex != null) {
                    activity.showResponseError(new ResponseException(ex));
                }
            }
        } finally {
            // Runs even if queuing a task throws, so edit mode is left in every case.
            activity.setEditEnable(false);
        }
    }
    
    // Splits the files into activities whose local copy can be reused and ones that must be downloaded.
    private void initDownloadList(String saveAsPath) {
        if (wdFiles == null || wdFiles.isEmpty()) {
            return;
        }
        
        needDownloadActivities = new ArrayList<WdActivity>();
        downloadedActivities = new ArrayList<WdActivity>();
        for (WdFile wdFile : wdFiles) {
            WdActivity wdActivity = null;
            boolean downloaded = true;
            wdActivity = wdFile.getWdActivityDownload();
            // Without a download record the plain activity is used, and it always goes to the
            // fetch list.
            if (wdActivity == null) {
                wdActivity = wdFile.getWdActivity();
                downloaded = false;
            } else {
                // A download record counts as reused unless its file is marked downloaded, is a
                // cover-art photo, and the local file is missing or differs in length; for
                // example, size 2048 with a 1024-byte local file moves it to
                // needDownloadActivities.
                if (wdActivity.isFileDownloaded() && (MimeTypeUtils.isCoverArtPhotoImage(wdActivity.getDevice(), 
                        wdActivity.fullPath))) {
                    File localFile = wdActivity.getDownloadedFile();
                    if (localFile == null || !localFile.exists()
                            || localFile.length() != wdActivity.size) {
                        downloaded = false;
                    } 
                }
            }
            // The target path is saveAsPath joined with the activity name; doInBackground sets it
            // again for reused activities.
            wdActivity.downloadPath =  FileUtils.concat(new String[] {saveAsPath, wdActivity.name});
            wdActivity.activityType = "Save as";
            if (downloaded) {
                downloadedActivities.add(wdActivity);
            } else {
                needDownloadActivities.add(wdActivity);
            }
        }
    }
}
