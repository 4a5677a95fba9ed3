/*
 * Turns a list of selected items into upload activity records for one destination folder, saves
 * them in the database in the background, and hands them to the activity as transfer tasks
 * afterwards. The three execute parameters carry the destination path, its object id and a Google
 * Drive name-length chain. For gallery, music, SD card and add-file move types, the input list is
 * first replaced by the phone selection captured in the constructor. Each of those records also
 * gets a companion "Download" entry on the host file system. The updates list is filled in
 * doInBackground, read in onPostExecute and emptied in its finally block; onCancelled clears
 * isContinue to stop the item loop.
 */
package com.selrovik.wd2go.ui.loader;

import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.camera.Camera;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UploadFilesLoader extends AsyncLoader<String, Integer, List<WdActivity>> {
    private static final String tag = Log.getTag(UploadFilesLoader.class);

	private List<WdActivity> mWdActivities;
	private List<WdActivity> updates = new ArrayList<WdActivity>();
	private String path, pathObjectId, parentUploadPathLength;
	private Device uploadDevice;
	private MyDeviceActivity mActivity;
	private int mMoveType = -1;
    private List<Camera> mSelectedPhotos;
    private List<WdActivity> mSelectedSDCardFiles;
    
	/**
	 * Copies activityList into a new list and reads the photo and SD card selections from the file
	 * manager. Those selections are used only when the move type is one of the phone-upload types;
	 * the two-argument constructor passes -1.
	 */
	public UploadFilesLoader(MyDeviceActivity activity, List<WdActivity> activityList, int moveType) {
        super(activity, true);
		mActivity = activity;
		mMoveType = moveType;
		if (mWdActivities == null) {
			mWdActivities =  new ArrayList<WdActivity>();
		} else if (!mWdActivities.isEmpty() || mWdActivities.size() > 0) {
			mWdActivities.clear();
		}
		mWdActivities.addAll(activityList);
        mSelectedPhotos = mWdFileManager.getSelectedPhotos();
        mSelectedSDCardFiles = mWdFileManager.getSelectedSDCardFiles();
	}

	public UploadFilesLoader(MyDeviceActivity activity, List<WdActivity> activityList) {
		this(activity, activityList, -1);
	}

	@Override
	protected List<WdActivity> doInBackground(String... ps) {
		try {
            // With no parameters nothing is built or saved, and the empty updates list comes back;
            // onPostExecute then only shows the failure toast if neverShowException is set.
            if (ps == null || ps.length == 0) {
                return updates;
            } else if ((mMoveType == GlobalConstant.MoveType.UPLOAD_GALLERY)
                    || (mMoveType == GlobalConstant.MoveType.UPLOAD_MUSIC_FILES)
                    || (mMoveType == GlobalConstant.MoveType.UPLOAD_SDCARD)
                    || (mMoveType == GlobalConstant.MoveType.ADD_FILE)) {
                // Files selected on the phone are uploaded to the host device
                getWdActivitiesFromSDCard();
                // Phone-sourced items always go to the host device; every other move type prefers
                // the guest device and falls back to the host when none is set.
                uploadDevice = DeviceManager.getInstance().getHostDevice();
            } else {
                uploadDevice = DeviceManager.getInstance().getGuestDevice();
                if (uploadDevice == null) {
                    uploadDevice = DeviceManager.getInstance().getHostDevice();
                }
            }
            // Re-arms the flag so that only a cancel during this run, via onCancelled, stops the
            // loop below.
            isContinue.set(true);
            // Parameter order is destination folder path, its object id, then the parent
            // name-length chain; VerifyOpenedFileLoader.overWriteFile passes them in this order.
            path = ps[0];
            pathObjectId = ps[1];
            parentUploadPathLength = ps[2];

            List<WdActivity> activities = new ArrayList<WdActivity>();
            activities.addAll(mWdActivities);

            if (!mWdActivities.isEmpty() && mWdActivities.size() > 0) {
                for (WdActivity act : mWdActivities) {
                    // Checked once per item. Returning null here also skips the database loop at
                    // the end, so records built before the cancel are never stored or queued.
                    if (!isContinue.get()) {
                        return null;
                    }
                    ArrayList<WdActivity> list = new ArrayList<WdActivity>();
                    list.add(act);
                    // A folder's sizes are zeroed on the source item itself, so its upload record
                    // below starts with size 0.
                    if (act.isFolder) {
                        act.downloadSize = 0;
                        act.size = 0;
                    }
                    // The list holds exactly one item, so this loop body runs once per selected
                    // item.
                    for (WdActivity a : list) {
                        // An item-specific upload device replaces the field and stays in effect
                        // for the following items that carry none.
                        if (a.getUploadDevice() != null) {
                            uploadDevice = a.getUploadDevice();
                        }
                        WdActivity wd = new WdActivity();
                        wd.deviceId = a.deviceId;
                        wd.uploadDeviceId = uploadDevice.id;
                        wd.fullPath = a.fullPath;
                        wd.downloadPath = a.downloadPath;
                        // Builds the upload path, for example: path "/" with name "a.jpg" gives
                        // "/a.jpg"; path "/Photos" gives "/Photos/a.jpg"; an empty path gives "/"
                        // + "a.jpg" through the else branch.
                        wd.uploadRootParentFullpath = StringUtils.isEmpty(path) ? "/" : path;
                        wd.uploadRootParentObjectId = pathObjectId;
                        if (path.length() == 1 && StringUtils.isEquals(path, "/")) {
                            wd.uploadPath = path;
                        } else {
                            wd.uploadPath = path + "/";
                        }
                        wd.name = a.name;
                        wd.uploadPath += wd.name;
                        wd.size = a.size;
                        wd.downloadSize = a.size;
                        wd.uploadSize = 0;
                        wd.createdDate = a.createdDate;
                        wd.modifiedDate = a.modifiedDate;
                        wd.isFolder = a.isFolder;
                        wd.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                        wd.uploadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
                        wd.activityType = "Upload";
                        wd.activityDate = new Date().getTime();
                        wd.mDatabaseAgent = mWdFileManager.getDatabaseAgent();
                        wd.setDevice(wd.getDevice());
                        wd.setUploadDevice(uploadDevice);
                        // The id is built from the upload device id, source path, final upload
                        // path and type, so it must be computed after uploadPath has the name
                        // appended.
                        wd.id = WdActivity.generateUploadWdActivityId(wd.uploadDeviceId, wd.fullPath, wd.uploadPath, wd.activityType);
                        wd.uploadPathObjectId = pathObjectId;
                        wd.parentObjectId = pathObjectId;
                        wd.objectId = a.objectId;
                        // Extends the Drive name-length chain with this name's length. For
                        // example, chain "5-8" and name "a.jpg" give "5-8-5", and an empty chain
                        // gives "5". VerifyOpenedFileLoader cuts off the last segment to recover
                        // the parent chain.
                        if (uploadDevice.isGoogleDrive()) {
                            if (StringUtils.isEmpty(parentUploadPathLength)) {
                                wd.googleNameLength = "" + wd.name.length();
                            } else {
                                wd.googleNameLength = parentUploadPathLength + "-" + wd.name.length();
                            }
                        }
                        wd.status = GlobalConstant.WdActivityStatus.ASSIGNED;
                        Log.i(tag, "uploadFile() -> fullPath = " + wd.fullPath);
                        Log.i(tag, "uploadFile() -> newPath = " + wd.uploadPath);
                        Log.i(tag, "uploadFile() -> parentUploadPathLength = " + wd.googleNameLength);
                        // For phone sources, a "Download" record for the same file is also added
                        // to the host file system, marked CANCELED with both transfer statuses
                        // COMPLETED.
                        if (mMoveType == GlobalConstant.MoveType.UPLOAD_GALLERY || mMoveType == GlobalConstant.MoveType.UPLOAD_SDCARD || mMoveType == GlobalConstant.MoveType.UPLOAD_MUSIC_FILES || mMoveType == GlobalConstant.MoveType.ADD_FILE) {
                            WdActivity wa = new WdActivity();
                            // Download from current path
                            wa.deviceId = wd.getDevice().id;
                            wa.uploadDeviceId = wd.uploadDeviceId;
                            wa.fullPath = wd.fullPath;
                            wa.downloadPath = wd.downloadPath;
                            wa.uploadPath = wd.uploadPath;
                            wa.name = wd.name;
                            wa.size = wd.size;
                            wa.downloadSize = wd.size;
                            wa.uploadSize = wd.size;
                            wa.createdDate = wd.createdDate;
                            wa.modifiedDate = wd.modifiedDate;
                            wa.isFolder = wd.isFolder;
                            wa.status = GlobalConstant.WdActivityStatus.CANCELED;
                            wa.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                            wa.uploadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                            wa.activityType = "Download";

                            wa.activityDate = wd.activityDate;

                            wa.mDatabaseAgent = mWdFileManager.getDatabaseAgent();
                            wa.setDevice(wd.getDevice());
                            wa.id = WdActivity.generateWdActivityId(wa.deviceId, wa.fullPath, wa.activityType);
                            WdActivity dbAct = mWdFileManager.getClippedById(wa.id);
                            // When a clipped entry with this id and the same full path exists, its
                            // status is kept instead of CANCELED.
                            if (dbAct != null) {
                                if (StringUtils.isEquals(dbAct.fullPath, wa.fullPath)) {
                                    wa.status = dbAct.status;
                                }
                            }
                            wa.uploadPathObjectId = pathObjectId;
                            wa.parentObjectId = pathObjectId;
                            mWdFileManager.getWdFileSystem(DeviceManager.getInstance().getHostDevice()).addToWdActivity(wa);
                        }
                        this.updates.add(wd);

                    }
                }
                // mWdActivities may be the caller's own list passed to setList, so the caller sees
                // it emptied as well.
                mWdActivities.clear();
            }

		} catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
            // Any failure is logged and reported as a ResponseException with status 0, which
            // showExceptions displays in onPostExecute. Records built before the failure are still
            // saved by the loop below.
            addException(null, new ResponseException(0));
        }
        // Runs after both a normal finish and a caught exception, so every record in updates is
        // written to the database.
        for (int i = 0; i < updates.size(); i ++) {
            WdActivity wd = updates.get(i);
            mWdFileManager.getDatabaseAgent().insertOrUpdateWdActivity(wd);
        }
		return updates;
	}

	@Override
	protected void onPostExecute(List<WdActivity> activities) {
		try {
			showExceptions(uploadDevice, mActivity);
			// Tasks are queued only if the run was not cancelled (non-null result), an upload
			// device was chosen and at least one record exists.
			if (activities != null && uploadDevice != null && (!updates.isEmpty() && updates.size() > 0)) {
                addUpdateTask(updates);
			} else if (neverShowException) {
                Toast.makeText(mActivity, R.string.wd_activity_failed, Toast.LENGTH_SHORT).show();
            }
			mActivity.setEditEnable(false);
		} catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        } finally {
            // updates is the same list object returned from doInBackground, so clearing it here
            // also empties the list that super.onPostExecute receives.
            clear();
		}
		super.onPostExecute(activities);
	}
	/**
	 * Queues each record on the activity. After the last one, it turns edit mode off and reloads
	 * the view when the activity tab is shown. An empty list does neither.
	 */
	private void addUpdateTask(List<WdActivity> updates) {

        for (int i = 0; i < updates.size(); i++) {
            WdActivity wd = updates.get(i);
            mActivity.addWdActivityTask(wd);
            if (i == updates.size() - 1) {
                mActivity.setEditEnable(false);
                // if in transfer tab
                if (mActivity.getTabIndex() == GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY) {
                    mActivity.reload();
                }
            }
        }
    }

	private void clear() {
		updates.clear();
	}

	/**
	 * Stores the reference without copying; doInBackground later clears this list.
	 */
	public void setList(List<WdActivity> activities) {
		mWdActivities = activities;
	}

    @Override
	protected void onCancelled() {
        // The background loop sees this at its next item and returns null.
        isContinue.set(false);
		mActivity.setEditEnable(false);
		super.onCancelled();
	}

    /**
     * For the gallery type, the photo selection is wrapped as WdActivity items built from each
     * photo's path and File. For music, SD card and add-file, the selected SD card items are
     * copied as they are. Each used selection is cleared afterwards. An empty or null selection
     * leaves mWdActivities as given.
     */
    private void getWdActivitiesFromSDCard() {
        if ((mMoveType == GlobalConstant.MoveType.UPLOAD_GALLERY)) {
            if (mSelectedPhotos == null || mSelectedPhotos.size() < 1) {
                return;
            }
            mWdActivities.clear();
            for (Camera photo : mSelectedPhotos) {
                final WdActivity wdActivity = new WdActivity(
                        photo.fullPath, new File(photo.fullPath),
                        "Download", GlobalConstant.WdActivityStatus.DELETE_DOWNLOADS);
                mWdActivities.add(wdActivity);
            }
            mSelectedPhotos.clear();
            return;
        }
        if ((mMoveType == GlobalConstant.MoveType.UPLOAD_MUSIC_FILES)
                || (mMoveType == GlobalConstant.MoveType.UPLOAD_SDCARD)
                || (mMoveType == GlobalConstant.MoveType.ADD_FILE)) {
            if (mSelectedSDCardFiles == null || mSelectedSDCardFiles.size() < 1) {
                return;
            }
            mWdActivities.clear();
            mWdActivities.addAll(mSelectedSDCardFiles);
            mSelectedSDCardFiles.clear();
        }
    }
}
