/*
 * Does its lookups on a worker thread and hands four results to onPostExecute through fields: the
 * built WdFile, a ResponseException, a flag for a reset local copy, and a flag for streamable
 * media. Interrupt checks between the slow steps end the task with null. A 404 or 403 shows an
 * error dialog that then removes the file's records. When OpenFileLoader takes over, the current
 * action is left in place, because that loader reads it to choose between share, open and
 * open-with. getWdActivity finds the Download record for a device and path, first by generated id
 * and then by cache-file path.
 */
package com.selrovik.wd2go.ui.loader;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.core.impl.WdActivityManagerImpl;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns a WdActivity record into a WdFile and opens it. It picks the device and path, using the
 * upload target for completed uploads, refreshes metadata from a remote device and drops stale local
 * copies. onPostExecute then opens a local copy, streams the file, or starts an OpenFileLoader
 * download.
 */
public class OpenWdActivityLoader extends AsyncLoader<WdActivity, Integer, WdFile> {
    private static final String tag = Log.getTag(OpenWdActivityLoader.class);
    private int tabIndex;

    /**
     * Built in doInBackground before any error is thrown, so the 404/403 dialog can still name its
     * path.
     */
    private WdFile mWdFile;
    private DatabaseAgent mDatabaseAgent;
    /**
     * True when a newer remote version made doInBackground reset and save the local record,
     * meaning the file must be fetched again.
     */
    private boolean mIsChanged = false;
    /**
     * Cleared at the start of each run, and again when a downloaded copy exists, so a failed
     * remote check does not block opening that copy.
     */
    private ResponseException re;
    /**
     * Audio or video; set only on the remote branch of doInBackground.
     */
    private boolean mIsStreamingMedia;
    private MyDeviceActivity mActivity;
    private String mMimeType;

    public OpenWdActivityLoader(MyDeviceActivity context, int _tabIndex) {
        super(context, R.string.opening, true);
        mActivity = context;
        mDatabaseAgent = mWdFileManager.getDatabaseAgent();
        tabIndex = _tabIndex;
    }

    @Override
    protected void onCancelled() {
        // Clears the pending action so a cancelled open leaves none behind.
        mActivity.clearCurrentAction();
        super.onCancelled();
    }

    @Override
    protected WdFile doInBackground(WdActivity... params) {
        re = null;
        if (params == null || params.length == 0 || mWdFileManager == null) {
            Log.w(tag, "params == null || params.length == 0");
            return null;
        }
        // Only the first argument is used.
        WdActivity localActivity = params[0];
        if (Thread.currentThread().isInterrupted()) {
            return null;
        }
        String localActivityPath = null;
        Device localDeivce = null;
        try {
            localDeivce = localActivity.getDevice();
            localActivityPath = localActivity.fullPath;
            String localObjectId = localActivity.objectId;
            String devicePathObjectId = localActivity.parentObjectId;
            String activityType = localActivity.activityType;
            // A completed Upload or Cut (uploadStatus 0) is opened at its upload destination rather
            // than its source.
            if ((StringUtils.isEquals(activityType, "Upload") ||
                StringUtils.isEquals(activityType, "Cut")) && localActivity.uploadStatus == GlobalConstant.WdActivityStatus.COMPLETED)
            {
                localDeivce = localActivity.getUploadDevice();
                localActivityPath = localActivity.uploadPath;
                localObjectId = localActivity.objectId;
                devicePathObjectId = localActivity.uploadPathObjectId;
            }
            // A record without a device or path gives a null result, which onPostExecute treats as
            // nothing to open.
            if (localDeivce == null || localActivityPath == null)
                return null;

            mWdFile = new WdFile(localDeivce, localActivityPath, localObjectId,
                devicePathObjectId);
            mWdFile.name = localActivity.name;
            mWdFile.googleNameLength = localActivity.googleNameLength;
            mWdFile.mDatabaseAgent = mWdFileManager.getDatabaseAgent();
            // A Delete record is reported as not found. mWdFile is already set, so onPostExecute
            // shows the not-found dialog for this path.
            if(StringUtils.isEquals(activityType, "Delete")){
            	throw new ResponseException(404);
            }

            mMimeType = MimeTypeUtils.getMimeType(localActivityPath);

            // Media types other than video get a play list built by the activity for the current
            // tab.
            boolean isMediaFile = MimeTypeUtils.isMediaType(mMimeType) &&
                                  !MimeTypeUtils.isVideo(mMimeType);
            if (isMediaFile) {
                mActivity.generatePlayList(localActivityPath, localObjectId,
                    MimeTypeUtils.getOpenType(mMimeType), tabIndex);

                // make a playList for the single media
                if (mApplication.getPlayList() == null && MimeTypeUtils.isImage(mMimeType) &&
                    StringUtils.isEquals(activityType, "Cut") && localActivity.uploadStatus == GlobalConstant.WdActivityStatus.COMPLETED) {
                    // Falls back to a one-item list from the stored Download record when no play
                    // list exists for an image moved by a completed Cut.
                    List<WdActivity> files = new ArrayList<WdActivity>();
                    WdActivity activity = getWdActivity(localDeivce, localActivityPath);
                    if(activity != null){
                    	files.add(activity);
                        mActivity.generateSinglePlayList(files, localActivityPath, mMimeType);
                    }
                }
            }

            if (Thread.currentThread().isInterrupted()) {
                return null;
            }

            // The remote refresh runs only when the activity is not in local-resource mode, the
            // device is not local and the record is not of type Local. Otherwise the local copy
            // must exist on disk.
            if (!mActivity.isAccessLocalResource() &&
                !localDeivce.isLocalDevice() &&
                !StringUtils.isEquals(localActivity.activityType, "Local")) {
                WdFile wdFileFromDevice = mWdFileManager.getWdFileSystem(localDeivce)
                    .getWdFileFromDevice(mWdFile);

                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }

                // Google Docs compare dates only; other files compare date or size. For example,
                // with the same date but a local size of 1000 against a remote size of 1200, the
                // remote copy counts as newer.
                boolean isTimeStampNewer = false;
                if (wdFileFromDevice != null) {
                    if (FileUtils.isGoogleDocType(wdFileFromDevice.fullPath)) {
                        isTimeStampNewer = localActivity.modifiedDate < wdFileFromDevice.modifiedDate;
                    } else {
                        isTimeStampNewer = (localActivity.modifiedDate < wdFileFromDevice.modifiedDate) ||
                                           (localActivity.size != wdFileFromDevice.size);
                    }
                }

                // The reset applies only to Sync and Download records. downloadSize goes to 0,
                // Sync becomes Download, and the stale file is deleted only if the database update
                // succeeded.
                if (wdFileFromDevice != null &&
                    (StringUtils.isEquals(activityType, "Sync") || StringUtils
                        .isEquals(activityType, "Download")) && isTimeStampNewer) {
                    localActivity.downloadSize = 0;
                    if (StringUtils.isEquals(localActivity.activityType, "Sync")) {
                        localActivity.activityType = "Download";
                    }
                    mIsChanged = mDatabaseAgent.update(localActivity);
                    if (mIsChanged) {
                        File downloadedFile = localActivity.getDownloadedFile();
                        if (downloadedFile != null && downloadedFile.exists()) {
                            downloadedFile.delete();
                        }
                    }
                }

                mIsStreamingMedia = MimeTypeUtils.isAudio(mMimeType) ||
                                    MimeTypeUtils.isVideo(mMimeType);

                // Streaming media never triggers a re-download, so mIsChanged is forced to false
                // and a missing stream URL is fetched now for onPostExecute.
                if (mIsStreamingMedia) {
                    mIsChanged = false;
                    if (wdFileFromDevice != null && wdFileFromDevice.streamUrl == null) {
                        wdFileFromDevice.streamUrl =
                            mWdFileManager.getStreamingUrl(wdFileFromDevice);
                    }
                }

                if(wdFileFromDevice != null){
                 	// Copies the device's version into mWdFile, which is the value the task
                 	// returns.
                 	wdFileFromDevice.copyTo(mWdFile);
                }
            } else {
                /** If this file is downloaded or It is Local file */
                localActivityPath = localActivity.downloadPath;
                // From here localActivityPath is the download path, which the lookup after the try
                // block also uses. An empty path is reported as not found.
                if (StringUtils.isEmpty(localActivityPath)) {
                    throw new ResponseException(404);
                }
                File downloadedFile = new File(localActivityPath);
                // A missing copy is reported as OFFLINE when isAccessLocalResource is true, and as
                // 404 otherwise.
                if (!(downloadedFile.exists())) {
                    if (mActivity.isAccessLocalResource()) {
                        throw new ResponseException(GlobalConstant.StatusCodeConstant.OFFLINE);
                    }
                    throw new ResponseException(404);
                }
            }

            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
        } catch (ResponseException e) {
            Log.e(tag, e.getMessage(), e);
            re = e;
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
            re = new ResponseException(e);
        }

        // A downloaded copy for the chosen device and path clears any error. For example, if the
        // device lookup threw while the file is cached, the file still opens.
        WdActivity downloadedActivity = getWdActivity(localDeivce, localActivityPath);
        boolean isFileAlreadyDownloaded = downloadedActivity != null && downloadedActivity.isFileDownloaded();
        if (isFileAlreadyDownloaded) {
            re = null;
        }
        return mWdFile;
    }

    @Override
    protected void onPostExecute(WdFile result) {
        super.onPostExecute(result);
        try {
            if (re != null) {
                // Only not-found and forbidden lead to the removal dialog; other codes are shown
                // as a plain error.
                if (re.getStatusCode() == 404 ||
                	re.getStatusCode() == 403) {
                    // Without a path there is nothing to name or remove, so the method returns
                    // here.
                    if (mWdFile == null || mWdFile.fullPath == null) {
                        return;
                    }
                    Runnable okOpearate = new Runnable() {
                        @Override
                        public void run() {
                            // Execute code or function after closing dialog
                            // here
                            // assume file is deleted
                            try {
                                Device localDeivce = mWdFile.getDevice();
                                if (localDeivce == null || localDeivce.id == null)
                                    return;

                                WdActivity mWdActivity = getWdActivity(
                                    localDeivce, mWdFile.fullPath);
                                // An in-progress download of the missing file is removed as a task
                                // before its records are removed.
                                if (mWdActivity != null &&
                                	StringUtils.isEquals(mWdActivity.activityType, "Download") &&
                                	mWdActivity.downloadStatus == GlobalConstant.WdActivityStatus.IN_PROGRESS)
                                {
                                    mWdFileManager.removeTask(mWdActivity);
                                }

                                if(mWdActivity != null) {
                                    // Records whose parent is root are unlinked from the cloud
                                    // list. Others are removed from the device file system and, if
                                    // a local copy exists, unlinked as well.
                                    if (StringUtils.isEquals(mWdActivity.parentId, "root")) {
                                        mWdFileManager.unlinkCloudWdActivity(mWdActivity);
                                    } else {
                                        mWdFileManager.getWdFileSystem(localDeivce).removeWdFile(mWdFile);
                                        if(mWdActivity.getDownloadedFile() != null && mWdActivity.getDownloadedFile().exists()){
                                            mWdFileManager.getWdFileSystem(localDeivce).unlinkActivity(mWdActivity);
                                        }
                                    }
                                }
                                // Reloads so the view reflects the removed records.
                                mActivity.reload();
                            } catch (Exception t) {
                                Log.e(tag, "getWdActivityDownload()", t);
                            }
                        }
                    };
                    DialogUtils.error(mActivity, null,
                        mActivity.getString(R.string.given_file_not_exists, mWdFile.fullPath), okOpearate);
                } else {
                    mActivity.showResponseError(re);
                }
                mActivity.clearCurrentAction();
                return;
            }

            // A null result, as from a missing device or path, only clears the action.
            Device localDeivce = result == null ? null : result.getDevice();
            if (localDeivce == null) {
                mActivity.clearCurrentAction();
                return;
            }
            mActivity.mFileOpened = true;
            WdActivity mWdDownloadedActivity = getWdActivity(localDeivce, result.fullPath);
            // Java precedence groups this as (record and downloaded) or (record and local).
            boolean isFileAlreadyDownloadedActivity = mWdDownloadedActivity != null &&
                                                      mWdDownloadedActivity.isFileDownloaded() ||
                                                      mWdDownloadedActivity != null &&
                                                      mWdDownloadedActivity.isLocalFile();

	        // Outside local-resource mode, a current copy opens as it is. A reset copy or an
	        // undownloaded non-streaming file goes to OpenFileLoader, and undownloaded streaming
	        // media opens through a new record.
	        if (!mActivity.isAccessLocalResource()){
                if (isFileAlreadyDownloadedActivity) {
                    if (mIsChanged) {
    	                if(!mIsStreamingMedia){
    	                	// Returning here skips clearCurrentAction, because OpenFileLoader
    	                	// reads the current action when it finishes.
    	                	mActivity.getOpenFileLoader(R.string.opening).execute(result);
    	                	return;
    	                }

                        WdActivity wdActivity = new WdActivity();
                        wdActivity.deviceId = localDeivce.id;
                        wdActivity.fullPath = result.fullPath;
                        wdActivity.activityType = "View";
                        wdActivity.name = result.name;
                        wdActivity.size = result.size;
                        wdActivity.downloadSize = result.size;
                        wdActivity.modifiedDate = result.modifiedDate;
                        wdActivity.isFolder = result.isFolder;
                        wdActivity.status = GlobalConstant.WdActivityStatus.COMPLETED;
                        wdActivity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                        wdActivity.setDevice(localDeivce);
                        wdActivity.mDatabaseAgent = mDatabaseAgent;
                        wdActivity.id = wdActivity.getId();

                        wdActivity.objectId = result.objectId;
                        wdActivity.parentObjectId = result.parentObjectId;
                        wdActivity.googleNameLength = result.googleNameLength;

                        File downloadFileLocation =
                            WdActivityManagerImpl.getInstance()
                            .generateCacheFile(wdActivity);
                        wdActivity.downloadPath = downloadFileLocation.getAbsolutePath();
                        mActivity.doOpenFile(wdActivity);
                    } else {
                        mActivity.doOpenFile(mWdDownloadedActivity);
                    }
                } else {
                    // Streaming media opens through a new View record marked completed, carrying
                    // the stream URL and a generated cache path, so no download runs first.
                    if (mIsStreamingMedia) {
                        WdActivity wdActivity = new WdActivity();
                        wdActivity.deviceId = localDeivce.id;
                        wdActivity.fullPath = result.fullPath;
                        wdActivity.activityType = "View";
                        wdActivity.name = result.name;
                        wdActivity.size = result.size;
                        wdActivity.downloadSize = result.size;
                        wdActivity.modifiedDate = result.modifiedDate;
                        wdActivity.isFolder = result.isFolder;
                        wdActivity.status = GlobalConstant.WdActivityStatus.COMPLETED;
                        wdActivity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                        wdActivity.setDevice(localDeivce);
                        wdActivity.mDatabaseAgent = mDatabaseAgent;
                        wdActivity.id = wdActivity.getId();

                        wdActivity.objectId = result.objectId;
                        wdActivity.parentObjectId = result.parentObjectId;
                        wdActivity.streamUrl = result.streamUrl;
                        wdActivity.googleNameLength = result.googleNameLength;
                        File downloadFileLocation =
                            WdActivityManagerImpl.getInstance()
                            .generateCacheFile(wdActivity);
                        wdActivity.downloadPath = downloadFileLocation.getAbsolutePath();
                        mActivity.doOpenFile(wdActivity);
                    } else {
                    	mActivity.getOpenFileLoader(R.string.opening).execute(result);
                    	return;
                    }
                }
            } else {
                // In local-resource mode only a copy already on the device can open; otherwise the
                // device-offline error is shown.
                if (isFileAlreadyDownloadedActivity)
                    mActivity.doOpenFile(mWdDownloadedActivity);
                else
                    mActivity.showResponseError(new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE));
            }

            mActivity.clearCurrentAction();
        } catch (Exception t) {
            // Failures while opening are only logged.
            Log.i(tag, t.getMessage(), t);
        }
    }

    private WdActivity getWdActivity(Device mDevice, String fullPath) {
        WdActivity wdActivity = null;
        // Returns null when the device, its id or the path is missing.
        if (mDevice == null || mDevice.id == null || fullPath == null) {
            return null;
        }

        // Filled lazily in case the constructor's lookup gave null.
        if (mDatabaseAgent == null) {
            mDatabaseAgent = mWdFileManager.getDatabaseAgent();
        }

        // First tries the record id derived from the device id, the path and the Download type.
        final String wdActivityId = WdActivity.generateWdActivityId(mDevice.id,
            fullPath, "Download");
        if (wdActivityId != null) {
            wdActivity = mDatabaseAgent.getWdActivityById(mDevice, wdActivityId);
        }

        // Otherwise looks up a Download record by the cache-file path generated for a sample
        // record with the same device and path.
        if (wdActivity == null) {
            WdActivity wdActivitySamp = new WdActivity(mDevice, fullPath, "Download");
            File downloadFileLocation = WdActivityManagerImpl.getInstance()
                .generateCacheFile(wdActivitySamp);

            if (downloadFileLocation != null) {
                wdActivity = mDatabaseAgent.getWdActivityDownload(mDevice.id,
                    downloadFileLocation.getAbsolutePath());
            }
        }
        return wdActivity;
    }
}
