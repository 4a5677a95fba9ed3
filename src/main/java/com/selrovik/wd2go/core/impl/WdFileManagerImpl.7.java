package com.selrovik.wd2go.core.impl;
import com.selrovik.wd2go.Configuration;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.model.camera.Camera;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;
import com.selrovik.wd2go.util.ThreadPool;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the app-wide selection lists, the file currently opened from cache, and the logic that
 * turns a device-linked activity into a record under a local pseudo-device.
 */
public class WdFileManagerImpl implements Configuration.ConfigListener, WdFileManager, NetworkManagerImpl.NetworkTypeChangeListener {
	
	private static final String tag = Log.getTag(WdFileManagerImpl.class);

	private final WdFilesApplication mContext;
	private OrionServerAgentImpl mOrionServerAgent;
	DatabaseAgentImpl mDatabaseAgent;

	private long cachedFileModifyDate = 0;
	private WdActivity fileOpening;
	
	private List<WdFile> mSelectedWdFiles = new ArrayList<WdFile>();
	private List<WdActivity> mSelectedLocals = new ArrayList<WdActivity>();
	private List<WdActivity> mSelectedWdActivities = new ArrayList<WdActivity>();
	private List<Camera> mSelectedPhotos = new ArrayList<Camera>();
	private List<WdActivity> mFailedWdActivities = new ArrayList<WdActivity>();

	private List<WdActivity> mSelectedSDCardFiles = new ArrayList<WdActivity>();
	private List<Device> mSelectedUpgradeDevices = new ArrayList<Device>();
	private List<Device> mUpgradeDevices = new ArrayList<Device>();
	
	WdActivityTaskManagerImpl mTaskManager;

	private ConcurrentHashMap<String, List<WdFile>> mNeedCheckTotalSizeMap = new ConcurrentHashMap<String, List<WdFile>>();
	
	private List<WdActivity> mAssignTaskList = new ArrayList<>();
	private AtomicInteger mMoveType = new AtomicInteger(-1);
	private AtomicInteger mCurrentList = new AtomicInteger(919);

	@Override
	public int getWdActivityCountInProgress(){
		// Returns 0 until the database agent is set.
		if (mDatabaseAgent == null) return 0;
		return mDatabaseAgent.getWdActivityCountInProgress();
	}

	/**
	 * Creates the "Local" device type and device only if they are not already stored, so repeated
	 * calls are harmless. The database agent must already be set.
	 */
	public void initLocalDevice() {
		DeviceType localDeviceType = new DeviceType();
		localDeviceType.id = "Local";
		localDeviceType.type = "Local";
		localDeviceType.version = "1.0";
		localDeviceType.typeName = "Local";
		localDeviceType.iconPath = "Local";
		localDeviceType.helpLink = "Local";
		localDeviceType.tips = "Local";

		Device localDevice = new Device(true);
		localDevice.id = "Local";
		localDevice.deviceType = localDeviceType;
		if (mDatabaseAgent.getDeviceTypeById(localDeviceType.id) == null) {
			mDatabaseAgent.insert(localDeviceType);
		}
		if (mDatabaseAgent.getDeviceByOrionDeviceId("Local") == null) {
			mDatabaseAgent.insert(localDevice);
		}
	}

	/**
	 * The baseline is only set in setFileOpening, so once the cache file changes every later call
	 * returns true until a new file is set.
	 */
	public boolean isOpenedFileChanged() {
		if (fileOpening == null || cachedFileModifyDate == 0 || fileOpening.fullPath==null)
			return false;
		if(fileOpening != null && !fileOpening.getCurrentCacheFile().exists()) return false;
		boolean changed = (fileOpening.getCurrentCacheFile().lastModified() != cachedFileModifyDate);
		final String mimetype = MimeTypeUtils.getMimeType(fileOpening.fullPath);
		// Audio and video never count as changed, even when their modified time differs.
		if(MimeTypeUtils.isAudio(mimetype) || MimeTypeUtils.isVideo(mimetype)){
			return false;
		}
		// On a change, both size and downloadSize take the cache file's current length and are
		// saved.
		if (changed && mDatabaseAgent != null) {
			fileOpening.size = fileOpening.downloadSize = fileOpening.getCurrentCacheFile().length();
			mDatabaseAgent.update(fileOpening);
		}
		return changed;
	}

	public WdActivity getFileOpening() {
		return fileOpening;
	}

	/**
	 * Records the cache file's modified time as the baseline for isOpenedFileChanged.
	 */
	public void setFileOpening(WdActivity openFile) {
		fileOpening = openFile;
		if (fileOpening == null)
			return;
		cachedFileModifyDate = fileOpening.getCurrentCacheFile().lastModified();
	}
	
	private Device getLocalDevice() {
		Device local = new Device(true);
		local.deviceType = new DeviceType();
		local.deviceType.type = "Local";
		local.deviceType.typeName = "Local";
		return local;
	}

	@Override
	public String getEmailLink(WdActivity wdActivity) throws ResponseException {
		Device device = wdActivity.getDevice();
		if (device == null) return null;

		// Orion devices use the activity's full path as the link. Other devices ask their agent.
		if (!device.isOrionDevice()) {
			return getDeviceAgent(device).getEmailLink(wdActivity);
		} else {
			return wdActivity.fullPath;
		}
	}

	public void updateWdActivity(WdActivity wdActivity) {
		mDatabaseAgent.update(wdActivity);
	}
	public void updateServerAddressInfo(Device device){
		// If address lookup fails, the error is only printed and the device row is not updated.
		try {
			mOrionServerAgent.getAddressInfo(device);
			mDatabaseAgent.update(device);
		} catch (ResponseException e) {
			e.printStackTrace();
		}

	}

	public Device generateCloudDevice(String type) {
		return getDeviceAgent(type).generateCloudDevice();
	}

	public boolean startAuthentication(Device device) throws ResponseException {
		OrionDeviceAgent deviceAgent = getDeviceAgent(device);

		// Returns false when no agent exists for the device.
		if (deviceAgent != null) {
			return deviceAgent.startAuthentication(device, mContext);
		}
		return false;
	}

	public String getAuthUrl(Device device) throws ResponseException {
		OrionDeviceAgent deviceAgent = getDeviceAgent(device);

		if (deviceAgent != null) {
			return deviceAgent.getAuthUrl();
		}
		return null;
	}

	/**
	 * Returns the backing list itself, so changes made by one caller are seen by all others.
	 */
	public List<WdFile> getSelectedWdFiles() {
		return mSelectedWdFiles;
	}

	public List<WdActivity> getSelectedLocals() {
		return mSelectedLocals;
	}

	public List<WdActivity> getSelectedWdActivities() {
		return mSelectedWdActivities;
	}

	public List<Camera> getSelectedPhotos() {
		return mSelectedPhotos;
	}

	public List<WdActivity> getFailedWdActivities() {
		return mFailedWdActivities;
	}

	public List<WdActivity> getSelectedSDCardFiles() {
		return mSelectedSDCardFiles;
	}

	public List<Device> getSelectedUpgradeDevices() {
		return mSelectedUpgradeDevices;
	}

	public List<Device> getUpgradeDevices() {
		return mUpgradeDevices;
	}

	@Override
	public List<WdFile> getTotalSizeList(String key) {
		return mNeedCheckTotalSizeMap.get(key);
	}

	@Override
	public void removeTotalSizeList(String key) {
		mNeedCheckTotalSizeMap.remove(key);
	}

	/**
	 * putIfAbsent means the first list stored for a key wins. Later adds for that key are ignored
	 * until it is removed.
	 */
	@Override
	public void addTotalSizeList(String key, List<WdFile> list) {
		mNeedCheckTotalSizeMap.putIfAbsent(key, list);
	}

	@Override
	public List<WdActivity> getAssignTaskList() {
		return mAssignTaskList;
	}

	@Override
	public AtomicInteger getMoveType() {
		return mMoveType;
	}

	@Override
	public AtomicInteger getCurrentList() {
		return mCurrentList;
	}

	////////////////////////////////////////// Notification //////////////////////////////////////////////////////////

	@Override
	public void showBadge(boolean isNetworkChanged) {
		// Runs on a pool thread, so the caller never waits for the count update.
		Runnable showBadgeRunnable = new Runnable() {
			@Override
			public void run() {
				mTaskManager.updateActiveCount(null);
			}
		};

		// After a network change, the badge update waits 30 seconds. Otherwise it runs at once as
		// a short task.
		if(isNetworkChanged) {
			ThreadPool.schedule(showBadgeRunnable, 30, TimeUnit.SECONDS);
		} else{
			ThreadPool.excuteShortTask(showBadgeRunnable);
		}
	}


	/////////////////////////////////////////// Interface //////////////////////////////////////////////////////////

	@Override
	public void cleanOtherRelevantWdActivityWhenUnlinkWdActivity(WdActivity wdActivity) {
		if (wdActivity == null) {
			return;
		}

		Device device = wdActivity.getDevice();
		if (device == null) {
			return;
		}

		mDatabaseAgent.deletOtherRelevantWdActivity(device.id, wdActivity.fullPath, wdActivity.isFolder);
	}

	@Override
	public WdActivity unlinkCloudWdActivity(WdActivity wdActivity) {
		return unlinkWdActivity(wdActivity, 0);
	}

	@Override
	public WdActivity unlinkDownloadedWdActivity(WdActivity wdActivity) {
		return unlinkWdActivity(wdActivity, 5);
	}

	/**
	 * Moves an activity (and, for folders, its child records) from its device to
	 * "Local-<deviceName>", renaming the cache files to match. Type 5 unlinks downloaded items and
	 * type 0 cloud items. Returns null when a precondition fails or the target already exists. Any
	 * exception returns whatever had been built so far, which may be null.
	 */
	private WdActivity unlinkWdActivity(WdActivity wdActivity, int fromWhereToUnlinkType) {
		WdActivity downloadedWdActivity = null;
		try {
			if (wdActivity == null) {
				Log.i(tag, "wdActivity is null!!!", new Exception());
				return null;
			}
			Log.i(tag, "wdActivity is " + wdActivity);

			String fullPath = wdActivity.fullPath;
			String downloadPath = wdActivity.downloadPath;
			Device fromDevice = wdActivity.getDevice();
			String fromDeviceId = wdActivity.deviceId;
			if (fullPath == null || downloadPath == null || fromDevice == null || fromDevice.deviceName == null
					|| fromDevice.id == null) {
				Log.i(tag, "fullPath or downloadPath or deviceId is null!!!", new Exception());
				return null;
			}

			// A Download or Sync child being unlinked is replaced by its root record, which takes
			// on the child's status and counts. The whole root tree is then moved instead of the
			// single child.
			if (fromWhereToUnlinkType == 5
					&& !StringUtils.isEquals(wdActivity.parentId, "root")
					&& (StringUtils.isEquals(wdActivity.activityType, "Download")
					|| StringUtils.isEquals(wdActivity.activityType, "Sync"))) {
				WdActivity rootWdActivity = mDatabaseAgent.getRootWdActivity(wdActivity.parentId);
				if (rootWdActivity != null) {
					rootWdActivity.status = wdActivity.status;
					rootWdActivity.downloadStatus = wdActivity.downloadStatus;
					rootWdActivity.uploadStatus = wdActivity.uploadStatus;
					rootWdActivity.fileCount = wdActivity.fileCount;
					rootWdActivity.downloadFileCount = wdActivity.downloadFileCount;
					rootWdActivity.folderCount = wdActivity.folderCount;
					rootWdActivity.downloadFolderCount = wdActivity.downloadFolderCount;

					Log.i(tag, String.format("turn local-root path:%s affected by action:%s", rootWdActivity.fullPath, rootWdActivity.activityType));
					//to turn local-root
					wdActivity = rootWdActivity;
				}
			}

			Device toDevice;
			// For example, a device named "Home" gives the local device id "Local-Home". The
			// device row is inserted only the first time.
			String toDeviceId = "Local-" + fromDevice.deviceName;
			toDevice = new Device(true);
			toDevice.id = toDeviceId;
			toDevice.deviceType = mDatabaseAgent.getDeviceTypeById("Local");
			if (mDatabaseAgent.getDeviceById(toDeviceId) == null) {
				mDatabaseAgent.insert(toDevice);
			}

			downloadedWdActivity = new WdActivity();
			downloadedWdActivity.fullPath = wdActivity.fullPath;
			downloadedWdActivity.name = wdActivity.name;
			downloadedWdActivity.deviceId = toDevice.id;
			downloadedWdActivity.activityType = "Download";
			downloadedWdActivity.uploadDeviceId = "";
			if (wdActivity.isFolder) {
				downloadedWdActivity.fileCount = wdActivity.fileCount;
				downloadedWdActivity.downloadFileCount = wdActivity.downloadFileCount;
				downloadedWdActivity.folderCount = wdActivity.folderCount;
				downloadedWdActivity.downloadFolderCount = wdActivity.downloadFolderCount;
			}
			downloadedWdActivity.uploadPath = "";
			downloadedWdActivity.size = wdActivity.size;
			downloadedWdActivity.downloadSize = wdActivity.size;
			downloadedWdActivity.uploadSize = 0;
			downloadedWdActivity.createdDate = wdActivity.createdDate;
			downloadedWdActivity.modifiedDate = wdActivity.modifiedDate;
			downloadedWdActivity.isFolder = wdActivity.isFolder;
			downloadedWdActivity.downloadStatus = wdActivity.downloadStatus;
			downloadedWdActivity.uploadStatus = wdActivity.uploadStatus;
			downloadedWdActivity.setDevice(toDevice);
			downloadedWdActivity.mDatabaseAgent = wdActivity.mDatabaseAgent;
			// The new record is always top-level, whatever its parent was on the source device.
			downloadedWdActivity.parentId = "root";
			downloadedWdActivity.status = -4;
			downloadedWdActivity.activityDate = new Date().getTime();
			// The id comes from the device id, path and type, so it differs from the source
			// record's id even though the path is the same.
			downloadedWdActivity.id = WdActivity.generateWdActivityId(downloadedWdActivity.deviceId, downloadedWdActivity.fullPath, downloadedWdActivity.activityType);
			File downloadedFile = WdActivityManagerImpl.getInstance().generateCacheFile(downloadedWdActivity);
			downloadedWdActivity.downloadPath = downloadedFile.getAbsolutePath();

			if (wdActivity.isFolder) {
				List<WdActivity> activityUnderPaths = mDatabaseAgent.getWdActivitiesUnderPath(wdActivity.getDevice(), wdActivity.fullPath, downloadedWdActivity.activityType);
				// A folder without child records is moved as one directory rename. This is skipped
				// (null) if the source is gone or the target already exists.
				if (activityUnderPaths == null || activityUnderPaths.isEmpty()) {
					File file = new File(wdActivity.downloadPath);
					if (!file.exists()) return null;
					File downloadedFileFolder = new File(downloadedWdActivity.downloadPath);
					if (downloadedFileFolder.exists()) return null;
					File parentFile = new File(downloadedFileFolder.getParent());
					if (!parentFile.exists()) {
						parentFile.mkdirs();
					}
					file.renameTo(downloadedFileFolder);

				} else {
					for (WdActivity activityUnderPath : activityUnderPaths) {
						// Children with status -1 are left on the source device.
						if (activityUnderPath.status == -1) continue;
						// The new cache path replaces the first occurrence of the device name with
						// the new device id. For example, ".../Home/a.txt" becomes
						// ".../Local-Home/a.txt".
						String newCacheFilePath = activityUnderPath.downloadPath.replaceFirst(fromDevice.deviceName, downloadedWdActivity.deviceId);
						File newCacheFile = new File(newCacheFilePath);
						WdActivity modifyActivity = new WdActivity();
						modifyActivity.fullPath = activityUnderPath.fullPath;
						modifyActivity.name = activityUnderPath.name;
						modifyActivity.deviceId = downloadedWdActivity.deviceId;
						modifyActivity.uploadDeviceId = "";
						modifyActivity.downloadPath = newCacheFilePath;
						modifyActivity.uploadPath = "";
						modifyActivity.size = activityUnderPath.size;
						modifyActivity.downloadSize = activityUnderPath.size;
						modifyActivity.uploadSize = 0;
						modifyActivity.createdDate = activityUnderPath.createdDate;
						modifyActivity.modifiedDate = activityUnderPath.modifiedDate;
						modifyActivity.isFolder = activityUnderPath.isFolder;
						modifyActivity.downloadStatus = activityUnderPath.downloadStatus;
						modifyActivity.uploadStatus = activityUnderPath.uploadStatus;
						modifyActivity.setDevice(toDevice);
						modifyActivity.mDatabaseAgent = activityUnderPath.mDatabaseAgent;
						// Status -6 is carried over; every other status becomes -4.
						if (activityUnderPath.status == -6) {
							modifyActivity.status = -6;
						} else {
							modifyActivity.status = -4;
						}
						modifyActivity.activityType = downloadedWdActivity.activityType;
						modifyActivity.id = WdActivity.generateWdActivityId(modifyActivity.deviceId, modifyActivity.fullPath, modifyActivity.activityType);
						// The parent id is computed the same way as the id, from the parent path,
						// so each child points at its moved parent.
						modifyActivity.parentId = WdActivity.generateWdActivityId(modifyActivity.deviceId, FileUtils.getParent(modifyActivity.fullPath), modifyActivity.activityType);
						modifyActivity.activityDate = activityUnderPath.activityDate;

						// The old child record is deleted only after its replacement was stored.
						if (mDatabaseAgent.insertOrUpdateWdActivity(modifyActivity)) {
							Log.i(tag, "insert activity = " + modifyActivity);
							if (mDatabaseAgent.delete(activityUnderPath)){
								Log.i(tag, "delete activity = " + activityUnderPath);
							}
						}
						// update next parent id after unlink.
						if (StringUtils.isEquals(getLocalFolderId(false), activityUnderPath.parentId)){
							setLocalFolderId(modifyActivity.parentId, false);
						}

						File file = new File(activityUnderPath.downloadPath);
						if (file.exists()) {
							// If the target file already exists, its time is used and the source
							// file is left in place.
							if (newCacheFile.isFile() && newCacheFile.exists()) {
								Log.i(tag, "Rename file is exist!!!");
								// lastModified is in milliseconds and modifiedDate in seconds. For
								// example, 1,700,000,000,000 becomes 1,700,000,000.
								modifyActivity.modifiedDate = newCacheFile.lastModified() / 1000;
							} else {
								File parentFile = new File(newCacheFile.getParent());
								if (!parentFile.exists()) {
									parentFile.mkdirs();
								}
								if (file.renameTo(newCacheFile)) {
									Log.i(tag, "Rename file : " + newCacheFile.getPath());
									modifyActivity.modifiedDate = newCacheFile.lastModified() / 1000;
								} else {
									// The record was already replaced above. A failed rename only
									// skips the date update and the thumbnail move.
									continue;
								}
							}
							mDatabaseAgent.update(modifyActivity);
							updateThumbnailForBreakLink(activityUnderPath, modifyActivity);
						} else {
							Log.i(tag, "file is not exist!!!");
						}
					}
				}

			} else {
				File file = new File(wdActivity.downloadPath);
				if (!file.exists()) return null;
				File downloadedFileFolder = new File(downloadedWdActivity.downloadPath);
				// If the target file already exists, nothing is moved and null is returned.
				if (downloadedFileFolder.exists()) {
					downloadedWdActivity.modifiedDate = downloadedFileFolder.lastModified() / 1000;
					return null;
				}
				File parentFile = new File(downloadedFileFolder.getParent());
				if (!parentFile.exists()) {
					parentFile.mkdirs();
				}
				file.renameTo(downloadedFileFolder);
				downloadedWdActivity.modifiedDate = downloadedFileFolder.lastModified() / 1000;

				updateThumbnailForBreakLink(wdActivity, downloadedWdActivity);
			}

			// The lookup uses the original device. The new record is stored, and the old one
			// deleted, only if a Download record exists there with a status other than -3 or -1.
			// Otherwise the activity is returned without being saved.
			WdActivity de = mDatabaseAgent.getWdActivityByDeviceFullPathType(wdActivity.getDevice(), wdActivity.fullPath, "Download");
			if (de != null && de.status != -3 && de.status != -1) {
				downloadedWdActivity.downloadStatus = de.downloadStatus;
				downloadedWdActivity.activityDate = de.activityDate;
				downloadedWdActivity.size = de.size;
				// A download status of -2 maps to status -3. Statuses -6 and -5 are copied, and
				// anything else keeps -4.
				if (de.downloadStatus == -2) {
					downloadedWdActivity.status = -3;
				} else if (de.status == -6 || de.status == -5) {
					downloadedWdActivity.status = de.status;
				}

				if (mDatabaseAgent.insertOrUpdateWdActivity(downloadedWdActivity)) {
					Log.i(tag, "insert new activity = " + downloadedWdActivity);
					if (mDatabaseAgent.delete(wdActivity)) {
						Log.i(tag, "delete activity = " + wdActivity);
					}

					// After a Delete or Cut is unlinked, the matching Download record for the same
					// device and path is removed as well.
					if (StringUtils.isEquals(wdActivity.activityType, "Delete") || StringUtils.isEquals(wdActivity.activityType, "Cut")) {
						wdActivity.deviceId = wdActivity.deviceId;
						wdActivity.fullPath = wdActivity.fullPath;
						wdActivity.activityType = "Download";
						wdActivity.id = WdActivity.generateWdActivityId(wdActivity.deviceId, wdActivity.fullPath, "Download");
						if (mDatabaseAgent.delete(wdActivity)) {
							Log.i(tag, "delete downloadedWdActivity = " + wdActivity);
						}
					}
				}
			} else {
				return downloadedWdActivity;
			}

		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
			return downloadedWdActivity;
		}

		return downloadedWdActivity;
	}
}
