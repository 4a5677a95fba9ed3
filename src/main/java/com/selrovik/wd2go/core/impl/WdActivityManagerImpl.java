/*
 * Manages the app's local storage for file activities. A broadcast receiver tracks whether
 * external storage is mounted, and that state decides whether the directory tree is built or
 * cleared. Path builders map a device file to a mirrored cache path, a flattened download path or
 * a user-chosen save path. The generate methods then create or refresh the matching activity
 * record through the database agent. Space checks compare a request with free disk space and with
 * the configured cache quota, freeing cancelled clips before they give up. The constructor must
 * run before getInstance returns, and setConfiguration must run before any quota check reads the
 * configuration.
 */
package com.selrovik.wd2go.core.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.selrovik.wd2go.Configuration;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.core.WdActivityManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.thumbs.DiskLruCache;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.NotificationUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Also listens for "cache_size" configuration changes, registered in setConfiguration, and keeps
 * the configured quota in step.
 */
public class WdActivityManagerImpl implements Configuration.ConfigListener, WdActivityManager {
	private static final String tag = Log.getTag(WdActivityManagerImpl.class);

	/**
	 * Set by the constructor; getInstance blocks until it is non-null.
	 */
	private static WdActivityManagerImpl instance = null;
	
	private final Context mContext;

	private DatabaseAgent mDatabaseAgent;
	
	/**
	 * One receiver handles the mounted, eject and removed broadcasts; stopWatchingExternalStorage
	 * needs this reference to unregister it.
	 */
	private BroadcastReceiver mExternalStorageReceiver;
    /**
     * Available is true when storage is mounted or mounted read-only; writeable is true only when
     * mounted. Both change through updateExternalStorageState and the two setters.
     */
    private boolean mExternalStorageAvailable = false;
    private boolean mExternalStorageWriteable = false;

	private Configuration mConfiguration;

	/**
	 * The "files" folder under the external files dir; null while storage is not writeable, and
	 * deleteCacheByDeviceId resolves device folders under it.
	 */
	private File mCacheDir;

	private File mIconDir;

	/**
	 * Holds the last folder built by getCacheDir; resetDevice clears it.
	 */
	private File mDeviceDir;

	private File mDownloadDir;
	
	private File mThumbnailCacheDir;
	
	/**
	 * A folder on the sdcard named after the app string; it is the parent of the per-device
	 * mirrored trees. Unlike the other dirs, initDir's non-writeable branch leaves it as it is.
	 */
	private File mWDMyCloudDir;
	
	/**
	 * The agent is stored before startWatchingExternalStorage because that call runs initDir at
	 * once, and initDownloadDir may call resetAllClipped on the agent. The instance is published
	 * first so getInstance callers see it as early as possible.
	 */
	WdActivityManagerImpl(Context context, DatabaseAgent agent) {
		instance = this;
		
		this.mContext = context;
		this.mDatabaseAgent = agent;
		
		startWatchingExternalStorage();
		initDir();
	}
	
	/**
	 * Waits on the class monitor while no instance exists. An interrupt ends the wait early and
	 * returns whatever instance holds, which may be null.
	 */
	public static WdActivityManagerImpl getInstance() {
		synchronized (WdActivityManagerImpl.class) {
			while (instance == null) {
				try {
					WdActivityManagerImpl.class.wait();
				} catch (InterruptedException ignored) {
					break;
				}
			}
			return instance;
		}
	}

	@Override
	public synchronized void resetDevice(Device device) {
		mDeviceDir = null;
	}

	/**
	 * With writeable storage the directory tree is created or reused; otherwise the four dirs are
	 * nulled so callers get null rather than paths on unmounted storage.
	 */
	private void initDir() {
		if (mExternalStorageWriteable) {
			initDownloadDir();
		} else {
			mIconDir = mCacheDir = mDownloadDir = null;
			mThumbnailCacheDir = null;
		}
	}

    public Configuration getConfiguration() {
		return mConfiguration;
	}

	/**
	 * Registering for "cache_size" routes later quota changes to onChanged; CacheSizeManager is
	 * then seeded with the current quota.
	 */
	public void setConfiguration(Configuration config) {
		this.mConfiguration = config;
		this.mConfiguration.addConfigListener("cache_size", this);

		// init the CacheSizeManager.
		CacheSizeManager.getInstance().initialize(mDatabaseAgent, mConfiguration.cacheSize);

	}

	@Override
	public File getIconDir() {
		return mIconDir;
	}

	/**
	 * Resolves mWDMyCloudDir/deviceId, for example "abc" gives <sdcard>/<app name>/abc, and
	 * remembers it in mDeviceDir. With makdir false no folder is created, so the result may not
	 * exist.
	 */
	@Override
	public File getCacheDir(String deviceId, boolean makdir) {
		if(deviceId == null) {
			throw new IllegalArgumentException("CurrentDevice is null!");
		}
		mDeviceDir = new File(mWDMyCloudDir, deviceId);
		if (makdir) {
			mDeviceDir.mkdirs();
		}
		return mDeviceDir;
	}

	@Override
	public File getThumbnailCacheDir(String deviceId, String uniqueName) {
		File cacheDir = DiskLruCache.getDiskCacheDir(mContext, deviceId, StringUtils.md5(uniqueName));
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return cacheDir;
	}

	@Override
	public File getBaseThumbCacheDir() {
		return mThumbnailCacheDir;
	}

	@Override
	public File getCacheMoveDir(String diviceId, String moveDevId) {
		File deviceDir = getCacheDir(diviceId, true);

		if ( "".equalsIgnoreCase(moveDevId) ) {
			return deviceDir;
		} else {
			File cacheMoveDir = new File(deviceDir, moveDevId);
			if (!cacheMoveDir.exists()) {
				cacheMoveDir.mkdirs();
			}
			return cacheMoveDir;
		}
	}

	@Override
	public long getSumCacheSize() {
		return isExternalStorageWriteable() ? mDatabaseAgent.getSumCacheSize() : 0;
	}

	/*
	 * (non-Javadoc)
	 * @see com.selrovik.wd2go.core.WdActivityManager#getEffectiveSumCacheSize()
	 */
	@Override
	public long getEffectiveSumCacheSize() {
		return isExternalStorageWriteable() ? mDatabaseAgent.getEffectiveSumCacheSize() : 0;
	}

	/*
	 * (non-Javadoc)
	 * @see com.selrovik.wd2go.core.WdActivityManager#getRealCacheSize()
	 */
	@Override
	public long getRealCacheSize() {
		return isExternalStorageWriteable() ? mDatabaseAgent.getSumDownloadedSize() : 0;
	}

	/*
	 * (non-Javadoc)
	 * @see com.selrovik.wd2go.core.WdActivityManager#getRealActiveCacheSize()
	 */
	@Override
	public long getRealActiveCacheSize() {
		// Scopes the sum to files under the download dir. The writeable guard also avoids
		// dereferencing mDownloadDir, which initDir nulls when storage is not writeable.
		return isExternalStorageWriteable() ? mDatabaseAgent
				.getSumActiveDownloadedSize(mDownloadDir.getAbsolutePath()) : 0;
	}
	
	@Override
	public void verifyAvailableSizeForFolderClip(long size, boolean onlyCheck) throws ResponseException {

		if (!isExternalStorageWriteable())
			throw new ResponseException(GlobalConstant.StatusCodeConstant.NO_SDCARD);
		long diskFreeSize = getSdcardFreeSize();
		if (size <= diskFreeSize) {
			return;
		}

		clearCancelledClipped();
		if (getSdcardFreeSize() < size) {
			throw new ResponseException(GlobalConstant.StatusCodeConstant.NO_SPACE);
		}
		return;
	}
	
	@Override
	public void verifyAvailableSizeForFileClip(long size, boolean isPdf) throws ResponseException {
		if (!isExternalStorageWriteable())
			throw new ResponseException(GlobalConstant.StatusCodeConstant.NO_SDCARD);
		long diskFreeSize = getSdcardFreeSize();
		if (size <= diskFreeSize) {
			return;
		}
		clearCancelledClipped();
		if (getSdcardFreeSize() < size) {
			throw new ResponseException(GlobalConstant.StatusCodeConstant.NO_SPACE);
		}
		return;
	}
	
	@Override
	public void verifyAvailableCacheSizeForFileClip(long size) throws ResponseException {
		if (!isExternalStorageWriteable())
			throw new ResponseException(GlobalConstant.StatusCodeConstant.NO_SDCARD);
		long diskFreeSize = getSdcardFreeSize();
		long cacheFreeSize = getCacheFreeSize();
		if (size <= diskFreeSize && size <= cacheFreeSize) {
			return;
		}
		clearCancelledClipped();
		diskFreeSize = getSdcardFreeSize();
		cacheFreeSize = getCacheFreeSize();
		if (size <= diskFreeSize && size <= cacheFreeSize) {
			return;
		}
		// Disk is tested first, so when both limits are exceeded the caller sees NO_SPACE.
		if(size > diskFreeSize) {
			Log.format(tag, "size[%s] > diskFreeSize[%s] !", size, diskFreeSize);
			throw new ResponseException(GlobalConstant.StatusCodeConstant.NO_SPACE);
		}
		if (size > cacheFreeSize) {
			Log.format(tag, "size[%s] > cacheFreeSize[%s] !", size, cacheFreeSize);
			if(getConfiguration().isCacheOn()) {
				throw new ResponseException(GlobalConstant.StatusCodeConstant.SIZE_GREATER);
			}
		}
	}

	@Override
	public long getSdcardFreeSize() {
		long freeSize = 0;
		if (isExternalStorageWriteable()) {
			try {
				StatFs stat = FileUtils.getSdcardStatFs();
				if (stat != null) {
					freeSize = (long) stat.getBlockSize() * stat.getFreeBlocks();
				}
			} catch (IllegalArgumentException e) {
				Log.w(tag, "SD Card is not ready.", e);
			}
		}
		Log.format(tag, "free space on sdcard %d", freeSize);
		return freeSize;
	}

	@Override
	public long getSdcardSize() {
		long size = 0;
		if (isExternalStorageWriteable()) {
			try {
				StatFs stat = FileUtils.getSdcardStatFs();
				if (stat != null) {
					size = (long) stat.getBlockSize() * stat.getBlockCount();
				}
			} catch (IllegalArgumentException e) {
				Log.w(tag, "SD Card is not ready.", e);
			}
		}
		Log.format(tag, "total space on sdcard %d", size);
		return size;
	}
	
	/**
	 * Quota minus the bytes already downloaded into the download dir, clamped at zero. A 1 GiB
	 * quota with 1.2 GiB used gives zero, not a negative value.
	 */
	private long getCacheFreeSize() {
		long configCacheSize = getConfigCacheSize();
		long usedCacheSize = getRealActiveCacheSize();
		long cacheFreeSize = configCacheSize - usedCacheSize;
		cacheFreeSize = cacheFreeSize < 0 ? 0 : cacheFreeSize;
		Log.format(tag, "> cacheFreeSize[%s] = configCacheSize[%s] - usedCacheSize[%s]", Formatter.formatFileSize(mContext, cacheFreeSize), Formatter.formatFileSize(mContext, configCacheSize), Formatter.formatFileSize(mContext, usedCacheSize));
		return cacheFreeSize;
	}
	
	@Override
	public long getConfigCacheSize() {
		long size = getConfiguration().cacheSize;
		size = size <= 0 ? Long.MAX_VALUE : size;
		return size;
	}
	
	@Override
	public WdActivity generateMove(WdActivity activity, int downloadStatus) throws ResponseException {
		if (isExternalStorageAvailable() && !isExternalStorageWriteable()) {
			throw new ResponseException(GlobalConstant.StatusCodeConstant.NO_SDCARD);
		}
		WdActivity clipped = null;
		// Uses the flattened download-dir layout, not the mirrored cache layout.
		File cacheFile = generateDownloadPathToCacheDir(activity);

		try {
			clipped = mDatabaseAgent.getWdActivityMove(activity.getDevice().id,
					activity.getUploadDevice().id, activity.fullPath,
					activity.uploadPath);
			if (clipped != null) {
				Log.d(tag, "[database]------>>>>generateClip=" + clipped);
			}
			if (clipped == null) {
				clipped = new WdActivity(activity.getWdFile());
				clipped.setDevice(activity.getDevice());
				clipped.parentId = "root";
				clipped.status = downloadStatus;
				clipped.downloadStatus = downloadStatus;
				clipped.uploadPath = activity.uploadPath;
				clipped.uploadStatus = downloadStatus;
				clipped.activityType = activity.activityType;
				clipped.activityDate = (new Date()).getTime();
				clipped.setDownloadedFile(cacheFile);
				clipped.setUploadDevice(activity.getUploadDevice());
				mDatabaseAgent.insertOrUpdateWdActivity(clipped);
			} else if (clipped.modifiedDate != activity.modifiedDate || clipped.size != activity.size) {
				clipped.parentId = "root";
				clipped.modifiedDate = activity.modifiedDate;
				clipped.size = activity.size;
				clipped.setUploadDevice(activity.getUploadDevice());
				clipped.downloadStatus = downloadStatus;
				clipped.uploadPath = activity.uploadPath;
				clipped.activityDate = (new Date()).getTime();
				clipped.activityType = activity.activityType;
				mDatabaseAgent.update(clipped);
			} else {
				File cacheFile1 = clipped.getDownloadedFile();
				clipped.downloadStatus = downloadStatus;
				clipped.uploadPath = activity.uploadPath;
				clipped.setUploadDevice(activity.getUploadDevice());
				clipped.parentId = "root";
				clipped.activityDate = (new Date()).getTime();
				clipped.activityType = activity.activityType;
				if(cacheFile1!=null && cacheFile1.exists()) {
					Log.d(tag, clipped.fullPath + " >> cacheFile=" + cacheFile1.getAbsolutePath());
					long length = cacheFile1.length();
					// A cached file longer than the recorded size cannot be a partial copy, so
					// progress restarts: size 100 with 40 bytes on disk gives 40, but 120 bytes
					// gives 0.
					clipped.downloadSize = length > clipped.size ? 0 : length;
					mDatabaseAgent.update(clipped);
				}
				mDatabaseAgent.update(clipped);
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
			throw new ResponseException(e);
		}
		Log.d(tag, "clipped = " + clipped);
		return clipped;
	}
		
	/**
	 * Matches the record by device id and the flattened download path. New records are always
	 * typed "Download", while existing ones adopt the activity's type. Cut and Copy route the
	 * upload to the guest device.
	 */
	public WdActivity generateCacheClip(WdActivity activity, int downloadStatus) throws ResponseException {
		if (isExternalStorageAvailable() && !isExternalStorageWriteable()) {
			throw new ResponseException(GlobalConstant.StatusCodeConstant.NO_SDCARD);
		}
		WdActivity clipped = null;
		File cacheFile = generateDownloadPathToCacheDir(activity);
		try {
			clipped = mDatabaseAgent.getWdActivityDownload(activity.deviceId,cacheFile.getAbsolutePath());
			if (clipped != null) {
				Log.d(tag, "[database]------>>>>generateClip=" + clipped);
			}
			if (clipped == null) {
				clipped = new WdActivity(activity.getWdFile());
				clipped.parentId = "root";
				clipped.status = downloadStatus;
				clipped.downloadStatus = downloadStatus;
				clipped.uploadStatus = downloadStatus;
				clipped.activityType = "Download";
				clipped.activityDate = (new Date()).getTime();
				// The activity date is in milliseconds and startTime is in seconds, so 5,432 ms
				// becomes 5.
				clipped.startTime = activity.activityDate / 1000;
				clipped.setDownloadedFile(cacheFile);
				clipped.objectId = activity.objectId;
				clipped.parentObjectId = activity.parentObjectId;
				if ("Cut".equalsIgnoreCase(activity.activityType)
						|| "Copy".equalsIgnoreCase(activity.activityType)) {
					clipped.setUploadDevice(DeviceManager.getInstance().getGuestDevice());
				}
				mDatabaseAgent.insertOrUpdateWdActivity(clipped);
			} else if (clipped.modifiedDate != activity.modifiedDate
					|| clipped.size != activity.size) {
				clipped.parentId = "root";
				clipped.modifiedDate = activity.modifiedDate;
				clipped.size = activity.size;
				if ("Cut".equalsIgnoreCase(activity.activityType)
						|| "Copy".equalsIgnoreCase(activity.activityType)) {
					clipped.setUploadDevice(DeviceManager.getInstance().getGuestDevice());
				}
				clipped.downloadStatus = downloadStatus;
				clipped.activityDate = (new Date()).getTime();
				clipped.activityType = activity.activityType;
				clipped.objectId = activity.objectId;
				clipped.parentObjectId = activity.parentObjectId;
				mDatabaseAgent.update(clipped);
			} else {
				File cacheFile1 = clipped.getDownloadedFile();
				// A recorded size of zero keeps the stored download status, so an empty or
				// unknown-size file is not reset by this call.
				if (clipped.size != 0)
					clipped.downloadStatus = downloadStatus;
				if ("Cut".equalsIgnoreCase(activity.activityType)
						|| "Copy".equalsIgnoreCase(activity.activityType)) {
					clipped.setUploadDevice(DeviceManager.getInstance().getGuestDevice());
				}
				clipped.parentId = "root";		
				clipped.activityDate = (new Date()).getTime();
				clipped.activityType = activity.activityType;
				clipped.objectId = activity.objectId;
				clipped.parentObjectId = activity.parentObjectId;
				if(cacheFile1!=null && cacheFile1.exists()) {
					long length = cacheFile1.length();
					clipped.downloadSize = length > clipped.size ? 0 : length;
					mDatabaseAgent.update(clipped);
				}
				mDatabaseAgent.update(clipped);
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
			throw new ResponseException(e);
		}
		Log.d(tag, "clipped = " + clipped);
		return clipped;
	}

	@Override
	public WdActivity generateClip(WdActivity activity, int downloadStatus) throws ResponseException {
		if (isExternalStorageAvailable() && !isExternalStorageWriteable()) {
			throw new ResponseException(GlobalConstant.StatusCodeConstant.NO_SDCARD);
		}
		WdActivity clipped = null;
		File cacheFile = generateCacheFile(activity);
		try {
			clipped = mDatabaseAgent.getWdActivityDownload(activity.deviceId,cacheFile.getAbsolutePath());
			if (clipped != null) {
				Log.d(tag, "[database]------>>>>generateClip=" + clipped);
			}
			if (clipped == null) {
				clipped = new WdActivity(activity.getWdFile());
				clipped.parentId = "root";
				clipped.status = downloadStatus;
				clipped.downloadStatus = downloadStatus;
				clipped.uploadStatus = downloadStatus;
				clipped.activityType = activity.activityType;
				clipped.activityDate = (new Date()).getTime();
				clipped.startTime = activity.activityDate / 1000;
				clipped.setDownloadedFile(cacheFile);
				clipped.objectId = activity.objectId;
				clipped.parentObjectId = activity.parentObjectId;
				if ("Cut".equalsIgnoreCase(activity.activityType)
						|| "Copy".equalsIgnoreCase(activity.activityType)) {
					clipped.setUploadDevice(DeviceManager.getInstance().getGuestDevice());
				}
				mDatabaseAgent.insertOrUpdateWdActivity(clipped);
			} else if (clipped.modifiedDate != activity.modifiedDate
					|| clipped.size != activity.size) {
				clipped.parentId = "root";
				clipped.modifiedDate = activity.modifiedDate;
				clipped.size = activity.size;
				if ("Cut".equalsIgnoreCase(activity.activityType)
						|| "Copy".equalsIgnoreCase(activity.activityType)) {
					clipped.setUploadDevice(DeviceManager.getInstance().getGuestDevice());
				}
				clipped.downloadStatus = downloadStatus;
				clipped.activityDate = (new Date()).getTime();
				clipped.activityType = activity.activityType;
				clipped.objectId = activity.objectId;
				clipped.parentObjectId = activity.parentObjectId;
				mDatabaseAgent.update(clipped);
			} else {
				File cacheFile1 = clipped.getDownloadedFile();
				if (clipped.size != 0)
					clipped.downloadStatus = downloadStatus;
				if ("Cut".equalsIgnoreCase(activity.activityType)
						|| "Copy".equalsIgnoreCase(activity.activityType)) {
					clipped.setUploadDevice(DeviceManager.getInstance().getGuestDevice());
				}
				clipped.parentId = "root";		
				clipped.activityDate = (new Date()).getTime();
				clipped.activityType = activity.activityType;
				clipped.objectId = activity.objectId;
				clipped.parentObjectId = activity.parentObjectId;
				if(cacheFile1!=null && cacheFile1.exists()) {
					long length = cacheFile1.length();
					clipped.downloadSize = length > clipped.size ? 0 : length;
					mDatabaseAgent.update(clipped);
				}
				mDatabaseAgent.update(clipped);
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
			throw new ResponseException(e);
		}
		Log.d(tag, "clipped = " + clipped);
		return clipped;
	}
	
	@Override
	public WdActivity generateSaveAs(WdActivity activity, int downloadStatus) throws ResponseException {
		if (isExternalStorageAvailable() && !isExternalStorageWriteable()) {
			throw new ResponseException(GlobalConstant.StatusCodeConstant.NO_SDCARD);
		}
		WdActivity clipped = null;
		File cacheFile = generateSaveAsFile(activity);
		try {
			clipped = mDatabaseAgent.getWdActivitySaveAs(activity.deviceId, activity.fullPath, cacheFile.getAbsolutePath());
			if (clipped != null) {
				Log.d(tag, "[database]------>>>>generateClip=" + clipped);
			}
			if (clipped == null) {
				clipped = new WdActivity(activity.getWdFile());
				clipped.parentId = "root";
				clipped.status = downloadStatus;
				clipped.downloadStatus = downloadStatus;
				clipped.uploadStatus = downloadStatus;
				clipped.activityType = activity.activityType;
				clipped.activityDate = (new Date()).getTime();
				clipped.startTime = activity.activityDate / 1000;
				clipped.setDownloadedFile(cacheFile);
				clipped.objectId = activity.objectId;
				clipped.parentObjectId = activity.parentObjectId;
				if ("Cut".equalsIgnoreCase(activity.activityType)
						|| "Copy".equalsIgnoreCase(activity.activityType)) {
					clipped.setUploadDevice(DeviceManager.getInstance().getGuestDevice());
				}
				mDatabaseAgent.insertOrUpdateWdActivity(clipped);
			} else if (clipped.modifiedDate != activity.modifiedDate
					|| clipped.size != activity.size) {
				clipped.parentId = "root";
				clipped.modifiedDate = activity.modifiedDate;
				clipped.size = activity.size;
				if ("Cut".equalsIgnoreCase(activity.activityType)
						|| "Copy".equalsIgnoreCase(activity.activityType)) {
					clipped.setUploadDevice(DeviceManager.getInstance().getGuestDevice());
				}
				clipped.downloadStatus = downloadStatus;
				clipped.activityDate = (new Date()).getTime();
				clipped.activityType = activity.activityType;
				clipped.objectId = activity.objectId;
				clipped.parentObjectId = activity.parentObjectId;
				mDatabaseAgent.update(clipped);
			} else {
				File cacheFile1 = clipped.getDownloadedFile();
				if (clipped.size != 0)
					clipped.downloadStatus = downloadStatus;
				if ("Cut".equalsIgnoreCase(activity.activityType)
						|| "Copy".equalsIgnoreCase(activity.activityType)) {
					clipped.setUploadDevice(DeviceManager.getInstance().getGuestDevice());
				}
				clipped.parentId = "root";		
				clipped.activityDate = (new Date()).getTime();
				clipped.activityType = activity.activityType;
				clipped.objectId = activity.objectId;
				clipped.parentObjectId = activity.parentObjectId;
				if(cacheFile1!=null && cacheFile1.exists()) {
					long length = cacheFile1.length();
					clipped.downloadSize = length > clipped.size ? 0 : length;
					mDatabaseAgent.update(clipped);
				}
				mDatabaseAgent.update(clipped);
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
			throw new ResponseException(e);
		}
		Log.d(tag, "clipped = " + clipped);
		return clipped;
	}
	

	/**
	 * Generate the cache file location of a file.
	 * 
	 * @param wdFile
	 *            the wdFile
	 * @return the cache file
	 */
	@Override
	public File generateCacheFile(WdFile wdFile) {
		try {
			if (wdFile == null || wdFile.fullPath == null || TextUtils.isEmpty(wdFile.fullPath)) {
				return null;
			}
			if (wdFile.getDevice() == null) {
				return null;
			}
			Device device = wdFile.getDevice();
			String parent = device.deviceName;
			if (device.isLocalDevice()) {
				parent = device.id;
			}
			File cacheDir = new File(mWDMyCloudDir, parent);
			if (device.isGoogleDrive()) {
				return generateCacheFileForGoogleDrive(wdFile.getWdActivity(), cacheDir);
			} else if (device.isSDCard()) {
				return new File(wdFile.fullPath);
			} else {
				String path = wdFile.fullPath.substring(1);
				File dest = new File(cacheDir, path);
				// Canonical containment rejects paths such as "/../../x" that would resolve
				// outside the device folder.
				if (!isWithinDir(cacheDir, dest)) {
					Log.e(tag, "cache path is outside of the cache dir: " + wdFile.fullPath);
					return null;
				}
				return dest;
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
		return null;
	}	
	
	@Override
	public File generateCacheFile(WdActivity activity) {
		try {
			if (mDatabaseAgent != null)
				activity.mDatabaseAgent = mDatabaseAgent;
			if (activity == null || activity.fullPath == null) {
				return null;
			}
			if (activity.getDevice() == null) {
				return null;
			}
			Device device = activity.getDevice();
			String parent = device.deviceName;
			if (device.isLocalDevice()) {
				parent = device.id;
			}
			File cacheDir = new File(mWDMyCloudDir, parent);
			if (device.isGoogleDrive()) {
				return generateCacheFileForGoogleDrive(activity, cacheDir);
			} else if (device.isSDCard()) {
				return new File(activity.fullPath);
			} else {
				String fullPath = activity.fullPath;
				if (! StringUtils.isEmpty(activity.deviceId) && activity.deviceId.contains("Google Drive")){// google drive device
					fullPath = FileUtils.removeObjectId(activity.fullPath);
				}
				// Guards substring(1) against an empty path, which would otherwise throw.
				String path = fullPath.length()>0 ? fullPath.substring(1) : "";
				File dest = new File(cacheDir, path);
				if (!isWithinDir(cacheDir, dest)) {
					Log.e(tag, "cache path is outside of the cache dir: " + activity.fullPath);
					return null;
				}
				return dest;
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
		return null;
	}

	@Override
	public File generateSaveAsFile(WdActivity activity) {
		final File dest = new File(activity.downloadPath);
		if (activity.isFolder && !dest.exists())
			dest.mkdirs();
		return dest;
	}
	

	/**
	 * googleNameLength is a dash-separated list with one length per path segment, used to cut the
	 * object-id-free path in order. For "/Docs/Plan v2.txt" with "4-11", the first pass takes
	 * "Docs" and leaves "/Plan v2.txt", and the second takes "Plan v2.txt". A bad number or short
	 * path returns null.
	 */
	private File generateCacheFileForGoogleDrive(WdActivity activity, File cacheDir) {
		try {
			List<String> namePieces = new ArrayList<String>();
			String fullPath = FileUtils.removeObjectId(activity.fullPath);
			String googleNameLength = activity.googleNameLength;
			
			if (!StringUtils.isEmpty(googleNameLength)) {
				
				String[] lengths = googleNameLength.split("-");
				
				for (String length : lengths) {
					
					try {
						int p = Integer.parseInt(length);
						
						// Index 1 skips the separator before each segment; the next line then
						// drops that separator plus p characters.
						String namePiece = fullPath.substring(1, p + 1);
						
						//double check -- to replace the windows invalid characters
						namePiece = StringUtils.replaceInvalidCharacter(namePiece);
						
						// remove the first name piece.
						fullPath = fullPath.substring(p + 1);
						namePieces.add(namePiece);
						
					} catch (Exception e) {
						Log.e(tag, "generateCacheFileForGoogleDrive exception ", e);
						return null;
					}
				}
				
				StringBuilder builder = new StringBuilder();

				if (!namePieces.isEmpty()) {
					builder.append("/");
					for (int i = 0; i < namePieces.size(); i++) {
						builder.append(namePieces.get(i));
						builder.append("/");
					}
					
					// to remove the last split.
					builder.deleteCharAt(builder.length() - 1);
					
					if (Log.DEBUG.get()) {
						Log.d(tag, "google drive download path is : " + builder.toString());
					}
					
					// The joined path starts with "/", which resolves as a child of cacheDir
					// rather than from the filesystem root.
					final File dest = new File(cacheDir, builder.toString());
					if (!isWithinDir(cacheDir, dest)) {
						Log.e(tag, "google drive download path is outside of the cache dir");
						return null;
					}
					if (!dest.isDirectory()) {
						File parentFile = dest.getParentFile();
						if (null != parentFile) {
							parentFile.exists();
						}
					}
					return dest;
				} else {
					Log.e(tag, "fullpath is empty ");
				}
			} else if (!StringUtils.isEmpty(activity.downloadPath)) {
				return activity.getDownloadedFile();
			} else {
				Log.e(tag, "googleNameLength is empty ");
			}
			
		} catch (Exception e) {
			Log.e(tag, "generateCacheFileForGoogleDrive exception ", e);
		}
		return null;
	}


	/**
	 * Generate the download path in the cache directory.
	 * 
	 * @param activity
	 *            the wdActivity
	 * @return the cache file
	 */
	@Override
	public File generateDownloadPathToCacheDir(WdActivity activity){
		try {
			if (mDatabaseAgent != null)
				activity.mDatabaseAgent = mDatabaseAgent;
			if (activity == null || activity.fullPath == null) {
				return null;
			}
			if (activity.getDevice() == null) {
				return null;
			}
			Device device = activity.getDevice();
			String parent = device.deviceName;
			if (device.isLocalDevice()) {
				parent = device.id;
			}
			File cacheDir = new File(mDownloadDir, StringUtils.md5(parent));
			File dest = null;
			if (activity.getDevice().isGoogleDrive()) {
				dest = generateCacheFileForGoogleDrive(activity, cacheDir);
			} else {
				String fullPath = activity.fullPath;
				if (! StringUtils.isEmpty(activity.deviceId) && activity.deviceId.contains("Google Drive")){// google drive device
					fullPath = FileUtils.removeObjectId(activity.fullPath);
				}
				
				String path = StringUtils.md5(FileUtils.getParent(fullPath));
				String fileName = activity.name;
				fileName = path + "/" + fileName;
				dest = new File(cacheDir, fileName);
				if (!isWithinDir(cacheDir, dest)) {
					Log.e(tag, "download path is outside of the cache dir: " + activity.fullPath);
					return null;
				}
			}
			Log.d(tag, "generateDownloadPathToCacheDir for " + activity.fullPath);
			return dest;
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The appended separator stops a sibling such
	 * as "/a/cache2" from passing as inside "/a/cache". Equal paths count as inside, and an
	 * IOException reaches the callers' catch blocks, which return null.
	 */
	private static boolean isWithinDir(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
	}

	@Override
	public void cancelClip(WdActivity activity) {
		mDatabaseAgent.cancelClipped(activity.getDevice(), activity);
	}

	@Override
	public void clearCache(List<Device> devices) {
		// initDownloadDir runs first so that mDownloadDir is non-null even after an unmount
		// cleared it, unless external storage is unavailable. The download dir is emptied and
		// recreated, the activity table is cleared, and then each device's folder is purged.
		initDownloadDir();
		if (mDownloadDir == null)
			return;
		FileUtils.deleteAll(mDownloadDir);
		if (!mDownloadDir.exists())
			mDownloadDir.mkdirs();
		mDatabaseAgent.clearWdActivityTable();
		
		if (devices != null) {
			for (Device device : devices) {
				// Passing false avoids creating a folder just to purge it; as a side effect each
				// call replaces mDeviceDir.
				fullDataPurge(getCacheDir(device.id,false));
			}
		}
	}

	@Override
	public void clearAndroidCache() {
		initDownloadDir();
		if (mDownloadDir == null)
			return;
		FileUtils.deleteAll(mDownloadDir);
		if (!mDownloadDir.exists())
			mDownloadDir.mkdirs();
	}

	/**
	 * Clear the clip we cancelled in IO management.
	 * 
	 */
	protected void clearCancelledClipped() {
		List<WdActivity> list = mDatabaseAgent.getCancelledClippeds();
		if (list != null && list.size() > 0) {
			for (WdActivity activity : list) {
				File cacheFile = activity.getDownloadedFile();
				if (cacheFile != null && cacheFile.exists()) {
					cacheFile.delete();
					if (Log.DEBUG.get())
						Log.d(tag, "deleted cache " + activity.fullPath);
				}
				mDatabaseAgent.delete(activity);
			}
			list.clear();
		}
	}

	/**
	 * Clear the clip we cancelled in IO management.
	 * 
	 */
	public void clearCancelledClipped(long neededSize, WdActivity clip) {
		if (mDatabaseAgent.getCancelledSize() + neededSize >= getCacheFreeSize()) {
			if (clip != null) {
				List<WdActivity> list = mDatabaseAgent.getCancelledClippeds();
				if (list != null && list.size() > 0) {
					for (WdActivity activity : list) {
						if (!activity.equals(clip)) {
							File cacheFile = activity.getDownloadedFile();
							if (cacheFile != null && cacheFile.exists()) {
								cacheFile.delete();
								if (Log.DEBUG.get())
									Log.d(tag, "deleted cache " + activity.fullPath);
							}
							mDatabaseAgent.delete(activity);
						}
					}
					list.clear();
				}
			} else {
				clearCancelledClipped();
			}
		}
	}

	/**
	 * The rename inside the lock is quick and leaves a fresh empty folder at the original path at
	 * once; the slow recursive delete then runs outside the lock on the renamed copy. If the
	 * rename fails the original contents stay, and the delete targets a path that was never
	 * created.
	 */
	public void fullDataPurge(File tempFilesDir) {
		File newPath = new File(tempFilesDir.getAbsolutePath() + "_REMOVED_"
				+ (int) (Math.random() * 100000.0));
		synchronized (this) {
			if (tempFilesDir.renameTo(newPath)) {
				if (!tempFilesDir.exists()) {
					tempFilesDir.mkdirs();
				}
			} else {
				Log.e(tag,
						String.format("%s RENAME TO %s files dir FAILED !!!",
								tempFilesDir.getAbsolutePath(), newPath.getAbsolutePath()));
			}
		}

		try {
			FileUtils.deleteAll(newPath);
			newPath.delete();
			Log.d(tag, "Removed all tempfilesDir from file system.");
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	@Override
	public void onChanged(String name, Object value) {
		if (value == null)
			return;
		if (value instanceof Long)
			mConfiguration.setCacheSize((Long) value);
	}

	@Override
	public void deleteCacheByDeviceId(String deviceID) {
		if (mCacheDir == null) {
			Log.w(tag, "cache dir is not available");
			return;
		}
		String cacheDirPath = mCacheDir.getAbsolutePath() + "/" + deviceID;

		FileUtils.deleteAll(new File(cacheDirPath));

	}

    /**
     * Maps the three storage states to the two flags, shows or clears the no-sdcard notification,
     * then reruns initDir so the directory fields follow the new state.
     */
    void updateExternalStorageState() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
            NotificationUtils.cancelNoSdCardNotification(mContext);
            
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
            NotificationUtils.sendNoSdCardNotification(mContext);
        } else {
            mExternalStorageWriteable = mExternalStorageAvailable = false;
            NotificationUtils.sendNoSdCardNotification(mContext);
        }
        initDir();
    }
    
    /**
     * Media broadcasts carry file: URIs, and a filter with no data scheme would not match them, so
     * each action is registered with the "file" scheme. The final call sets the starting state,
     * since broadcasts only report later changes.
     */
    void startWatchingExternalStorage() {
        mExternalStorageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateExternalStorageState();
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addDataScheme("file");
        mContext.registerReceiver(mExternalStorageReceiver, filter);
        filter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
        filter.addDataScheme("file");
        mContext.registerReceiver(mExternalStorageReceiver, filter);
        filter = new IntentFilter(Intent.ACTION_MEDIA_REMOVED);
        filter.addDataScheme("file");
        mContext.registerReceiver(mExternalStorageReceiver, filter);
        updateExternalStorageState();
    }

    /**
     * Valid only after startWatchingExternalStorage has registered the receiver.
     */
    void stopWatchingExternalStorage() {
        mContext.unregisterReceiver(mExternalStorageReceiver);
    }
    
    @Override
    public void setExternalStorageAvailable(boolean available) {
		mExternalStorageAvailable = available;
	}
    
    @Override
	public boolean isExternalStorageAvailable() {
		return mExternalStorageAvailable;
	}

	@Override
	public boolean isExternalStorageWriteable() {
		return mExternalStorageWriteable;
	}
	
	@Override
	public void setExternalStorageWriteable(boolean writeable) {
		if (writeable) {
			NotificationUtils.cancelNoSdCardNotification(mContext);
		} else {
			NotificationUtils.sendNoSdCardNotification(mContext);
		}
		mExternalStorageWriteable = writeable;
	}

	@Override
	public File getDownloadDir() {
		initDownloadDir();
		return mDownloadDir;
	}

	/**
	 * Each call only fills null fields and creates missing folders, so it can be repeated safely.
	 * The .nomedia marker goes into the base dir only when that dir is created here.
	 */
	public void initDownloadDir() {
		if (Environment.getExternalStorageDirectory() == null) {
			Log.w(tag, "ExternalStorageDirectory is NOT exists!!!");
			return;
		}
		File baseDir = mContext.getExternalFilesDir(null);
		if (baseDir == null) {
			Log.w(tag, "external files dir is not available");
			return;
		}
		if (!baseDir.exists()) {
			// create the app's external files dir
			baseDir.mkdirs();
			
			// disable media scanning for android external storage 
			FileUtils.makeNomediaDir(baseDir);
		}
		
		// create the app folder on the sdcard
		File sdcardDir = FileUtils.getSdcard();
		// Recomputed on every call from the app-name string, so it always points at the current
		// sdcard location.
		mWDMyCloudDir = new File(sdcardDir, mContext.getString(R.string.app_name));
		if (!mWDMyCloudDir.exists()) {
			mWDMyCloudDir.mkdirs();
		}
		
		// create <external files dir>/icons
		if (mIconDir == null) {
			mIconDir = new File(baseDir,"icons");
		}
		if (!mIconDir.exists()) {
			mIconDir.mkdirs();
			FileUtils.makeNomediaDir(mIconDir);
		}
		
		// create <external files dir>/files
		if (mCacheDir == null) {
			mCacheDir = new File(baseDir,"files");
		}
		if (!mCacheDir.exists()) {
			mCacheDir.mkdirs();
			// When the "files" folder had to be created, every clip record is reset through the
			// agent.
			mDatabaseAgent.resetAllClipped();
		}
		// create <external files dir>/download
		if (mDownloadDir == null) {
			mDownloadDir = new File(baseDir,"download");
		}
		if (!mDownloadDir.exists()) {
			mDownloadDir.mkdirs();
		}
		// create <external files dir>/cache
		if (mThumbnailCacheDir == null) {
			mThumbnailCacheDir = new File(baseDir,"cache");
		}
		if (!mThumbnailCacheDir.exists()) {
			mThumbnailCacheDir.mkdirs();
		}
	}

	@Override
	public int checkSDCardSpace() {
		if (!isExternalStorageWriteable())
			return 667;
		if (getSdcardFreeSize() < 1024 * 1024) {
			NotificationUtils.sendNoSpaceOnSdCardNotification(mContext);
			return 662;
		}
		return 1003;
	}
}
