/*
 * Turns selected files into queued move ("Cut") tasks on a background thread, then reports
 * failures on the UI thread. doInBackground takes the destination path and its object id as its
 * first two arguments. It skips any file that would land in itself, below itself or in the folder
 * it already sits in, recording an exception for that file. Every other file has its WdActivity
 * rewritten as a cut task and handed to mWdFileManager.addMoveTask. The isContinue flag is shared
 * with onCancelled so that cancelling stops the loop between files. onPostExecute leaves edit mode
 * and shows the collected exceptions or a failure toast.
 */
package com.selrovik.wd2go.ui.loader;

import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The Boolean result is false when any file failed to queue, and null when cancellation stopped
 * the loop.
 */
public class MoveFilesLoader extends AsyncLoader<String, Integer, Boolean> {
    private static final String tag = Log.getTag(MoveFilesLoader.class);
    private MyDeviceActivity mActivity;
    private String path;
    private String pathObjectId;
    /**
     * The constructor fills this list with the caller's files, so the loop iterates this list
     * rather than the caller's.
     */
    private List<WdFile> mWdFiles;

    public MoveFilesLoader(MyDeviceActivity activity, List<WdFile> wdFiles) {
        super(activity, true);
        mActivity = activity;
        if (mWdFiles == null) {
            mWdFiles = new ArrayList<WdFile>();
        } else if (!mWdFiles.isEmpty() || mWdFiles.size() > 0) {
            mWdFiles.clear();
        }

        mWdFiles.addAll(wdFiles);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        boolean success = true;
        try {
            if (params == null || params.length == 0) {
                return false;
            }
            // onCancelled sets the flag to false, so it is reset before each run.
            isContinue.set(true);

            path = params[0];
            pathObjectId = params[1];
            if (mWdFiles.isEmpty() || mWdFiles.size() <= 0) {
                return false;
            }

            for (WdFile child : mWdFiles) {
                // Files queued before the cancel stay queued.
                if (!isContinue.get()) {
                    return null;
                }
                // Example: moving /a/b into /a/b or into /a/b/c is rejected with code 10001. The
                // appended "/" keeps /a/bc from matching /a/b.
                if (StringUtils.nullSafeStringComparator(path, child.fullPath) == 0 || path.startsWith(child.fullPath + "/")) {
                    addException(child.name, new ResponseException(10001, mActivity.getString(R.string.no_move_to_itself)));
                    continue;
                }
                if (child.isFolder && path.startsWith(child.fullPath + "/")) {
                    addForbiddenMoveOrCopyFolderToChildException(child.name, child.isFolder);

                    continue;
                }

                // parent same , dest == parent , move same folder, copy to same folder(duplicate)
                if (StringUtils.isEquals(FileUtils.getParent(child.fullPath), path)) {
                    // Example: moving /a/b.txt to /a gives a parent of /a, equal to the
                    // destination, so the file is skipped as already in place.
                    addForbiddenMoveOrCopyFolderToChildException(child.name, child.isFolder);
                    continue;
                }
                // can move.
                try {

                    // Example: destination /x and name b.txt give /x/b.txt.
                    String filePath = path + "/" + child.name;

                    // The file's own WdActivity is changed in place. Source and upload device are
                    // the same device, and all three statuses start as IN_PROGRESS.
                    WdActivity wdActivity = child.getWdActivity();
                    wdActivity.activityType = "Cut";
                    wdActivity.deviceId = child.getDevice().id;
                    wdActivity.uploadDeviceId = child.getDevice().id;
                    wdActivity.uploadPath = filePath;
                    wdActivity.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
                    wdActivity.uploadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
                    wdActivity.status = GlobalConstant.WdActivityStatus.IN_PROGRESS;

                    wdActivity.reGenerateId();
                    wdActivity.objectId = child.objectId;

                    wdActivity.uploadPathObjectId = pathObjectId;

                    WdFileSystem wdFileSystem = mWdFileManager.getWdFileSystem(child.getDevice());
                    // Files on an SD card device are still queued as move tasks; they are just not
                    // added to the file system's activity list.
                    if (!wdActivity.getDevice().isSDCard()) {
                        wdFileSystem.addToWdActivity(wdActivity);
                    }

                    mWdFileManager.addMoveTask(wdActivity);
                    // The file system's current folder is marked dirty once per queued file.
                    wdFileSystem.setDirty(wdFileSystem.getCurrentFolder());

                } catch (Exception e) {
                    Log.i(tag, e.getMessage(), e);
                    addException(child.name, new ResponseException(0));
                    success = false;
                }
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
            // A failure outside the per-file handling is recorded with no file name.
            addException(null, new ResponseException(0));
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            super.onPostExecute(result);
            mActivity.setEditEnable(false);

            // Collected exceptions are shown against the host device.
            Device device = DeviceManager.getInstance().getHostDevice();
            boolean showException = showExceptions(device, mActivity);
            // The toast appears only when neverShowException is set and either the run failed or
            // showExceptions reported something.
            if ((!result || showException) && neverShowException) {
                Toast.makeText(mActivity, R.string.wd_activity_failed, Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ex) {
            Log.i(tag, ex.getMessage(), ex);
        }

    }

    @Override
    protected void onCancelled() {
        // Clearing the flag makes the background loop stop before its next file.
        isContinue.set(false);
        mActivity.setEditEnable(false);
        super.onCancelled();

    }

}
