package com.selrovik.wd2go.core.impl;

import android.graphics.Bitmap;
import android.os.Process;

import com.selrovik.wd2go.Configuration;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.AvatarDeviceAgent;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.core.IPushServerAgent;
import com.selrovik.wd2go.core.MediaAgent;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.SearchAgent;
import com.selrovik.wd2go.core.ShareLinkingAgent;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceUpgradeInfo;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.model.MediaData;
import com.selrovik.wd2go.model.MusicInfo;
import com.selrovik.wd2go.model.StorageUsage;
import com.selrovik.wd2go.model.SystemState;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MP3InfoParserTools;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.NotificationUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public class WdFileManagerImpl implements Configuration.ConfigListener, WdFileManager,
        NetworkManagerImpl.NetworkTypeChangeListener {
    private final static String tag = Log.getTag(WdFileManagerImpl.class);

    private final WdFilesApplication mContext;

    private final Configuration mConfiguration;

    DatabaseAgentImpl mDatabaseAgent;
    WdActivityTaskManagerImpl mTaskManager;
    WdActivityManagerImpl mCacheManager;
    private OrionServerAgentImpl mOrionServerAgent;
    private IPushServerAgent mPushServerAgent;
    private List<Device> mUpgradeDevices = new ArrayList<Device>();
    private List<Device> mSelectedDevices = new ArrayList<Device>();

    // latest add date and the type of the added file
    private long mLatestAddDate = -1;
    private int mAddFileType = -1;

    private LocalDevice mKorraDevice;
    private boolean hasCheckedDeviceUpgrade;
    private AvatarDeviceAgentImpl mAvatarDeviceAgent = null;
    private KorraUtilAgent mKorraDeviceAgent = null;
    private MediaAgentImpl mMediaAgent = null;
    private SearchAgentImpl mSearchAgent = null;
    private ShareLinkingAgentImpl mShareLinkAgent = null;
    private SystemFirmwareAgentImpl mSystemFirmwareAgent = null;
    private SystemReportingAgentImpl mSystemReportingAgent = null;
    /**
     * Weak keys let a device that is no longer referenced elsewhere drop out of the map without an
     * explicit remove.
     */
    private WeakHashMap<Device, Runnable> deviceUpgradeMap = new WeakHashMap<Device, Runnable>();
    private Locale mCurrentLocal;

    private Map<Integer, String> responseErrorInfo;

    private WdActivity showWarningActivity;

    /**
     * Moves the cached thumbnail of the source file to the cache location of the destination file.
     */
    private void updateThumbnailForBreakLink(WdActivity sourceFileActivity, WdActivity destWdActivity) {
        try {
            // Folders have no cached thumbnail to move.
            if (sourceFileActivity.isFolder || destWdActivity.isFolder) {
                return;
            }
            Device sourceDevice = sourceFileActivity.getDevice();
            Device destDevice = destWdActivity.getDevice();
            String encPath = sourceFileActivity.fullPath;
            long lastCacheTimestamp = sourceFileActivity.modifiedDate;
            String destPath = destWdActivity.fullPath;
            if (sourceDevice == null || destDevice == null || encPath == null || destPath == null) {
                return;
            }
            String sourceParentPath = FileUtils.getParent(encPath);
            if (sourceDevice.isGoogleDrive()) {
                String pathWithoutObjectId = FileUtils.removeObjectId(encPath);

                // The parent is cut from the end of the path once the object id is stripped:
                // "/a/b/c.jpg" with name "c.jpg" gives index 10 - 5 - 1 = 4 and parent "/a/b". A
                // file at the root, such as "/c.jpg", gives index 0 and an empty parent, which
                // becomes "/".
                int index = pathWithoutObjectId.length() - sourceFileActivity.name.length() - 1;
                sourceParentPath = pathWithoutObjectId.substring(0, index);

                // Build source Parent path
                if (StringUtils.isEmpty(sourceParentPath)) {
                    sourceParentPath = "/";
                } else if (!StringUtils.isEmpty(sourceFileActivity.parentObjectId)) {
                    sourceParentPath = FileUtils.buildGoogleDriveFullPath(sourceFileActivity.parentObjectId, sourceParentPath);
                }
            }

            String destParentPath = FileUtils.getParent(destPath);
            File sourceFolder = getThumbnailCacheDir(sourceDevice.id, sourceParentPath);
            // The cache file name is the md5 of the path, the modified date and "tn96s1". The
            // destination key uses the destination path and date, so the moved thumbnail is found
            // under the new file. If the rename fails, its result is ignored and the thumbnail
            // keeps its old name.
            File sourceLocalCacheFile = new File(sourceFolder, StringUtils.md5(encPath + lastCacheTimestamp + "tn96s1"));

            if (sourceLocalCacheFile.exists() && sourceLocalCacheFile.isFile()) {
                File destFolder = getThumbnailCacheDir(destDevice.id, destParentPath);
                if (!destFolder.exists()) {
                    destFolder.mkdirs();
                }
                File destLocalCacheFile = new File(destFolder, StringUtils.md5(destPath + destWdActivity.modifiedDate + "tn96s1"));
                sourceLocalCacheFile.renameTo(destLocalCacheFile);

            }


        } catch (Exception e) {
            Log.e(tag, "updateThumbnailForBreakLink exception ", e);
        }
    }

    @Override
    public String getFirmwareVersion(Device device) {
        if (!device.isOrionDevice()) {
            return null;
        }
        OrionDeviceAgent deviceAgent = getDeviceAgent(device);
        return (deviceAgent != null) ? deviceAgent.getFirmwareVersion(device) : null;
    }

    @Override
    public String getNewFirmwareVersion(Device device) {
        String newVersion = null;
        if (!device.isOrionDevice()) {
            return newVersion;
        }
        // A new version is looked up only when the device reports that new firmware is needed.
        if (device.checkNewFirmwareNeeded()) {
            OrionDeviceAgent deviceAgent = getDeviceAgent(device);
            newVersion = deviceAgent != null ? deviceAgent.getNewFirmwareVersion(device) : null;
        }
        return newVersion;
    }

    @Override
    public boolean isDeviceUpgradeFinished(Device device) {
        boolean ret = false;
        OrionDeviceAgent orionDeviceAgent;

        try {
            orionDeviceAgent = getDeviceAgent(device);
            if (orionDeviceAgent != null) {
                ret = orionDeviceAgent.isDeviceUpgradeFinished(device);
                // A watcher thread is started only when the upgrade is not finished and no thread
                // is already tracking this device.
                if (!ret && !deviceUpgradeMap.containsKey(device)) {
                    final OrionDeviceAgent deviceAgent = orionDeviceAgent;
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The watcher polls every 7 s. After each wait it deletes the
                                // stored upgrade record, so the record does not outlive a running
                                // upgrade.
                                while (true) {
                                    boolean flag = deviceAgent.isDeviceUpgradeFinished(device);
                                    if (flag)
                                        break;
                                    Thread.sleep(7000L);
                                    DeviceUpgradeInfo deviceUpgradeInfo = mDatabaseAgent.getDeviceUpgradeInfoById(device.id);
                                    if (deviceUpgradeInfo != null)
                                        mDatabaseAgent.deleteDeviceUpgradeInfo(deviceUpgradeInfo.id);
                                }
                                if (mContext != null)
                                    NotificationUtils.showUpgradeFirmwareCompletedNotification(mContext, device);
                            } catch (Exception e) {
                            }
                            // The entry is removed even when polling threw, so a later call can
                            // start a new watcher.
                            deviceUpgradeMap.remove(device);
                        }
                    };
                    deviceUpgradeMap.put(device, runnable);
                    new Thread(runnable).start();
                }
            }

        } catch (ResponseException re) {
            Log.e(tag, "isDeviceUpgradeFinished exception ", re);
        }

        return ret;
    }

    private boolean upgradeNewFirmware(final Device device, final WdProgressBarListener listener) throws ResponseException {
        boolean ret = false;
        Runnable upgradeRunnable = new Runnable() {
            @Override
            public void run() {
                WdActivity newActivity;
                Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
                boolean isNotifySuccess = false;
                boolean ret = false;
                if (device.checkNewFirmwareNeeded()) {
                    OrionDeviceAgent deviceAgent = getDeviceAgent(device);
                    if (deviceAgent != null) {
                        // A value of -1 is passed when free space is unknown, either because
                        // settings are unsupported or no usage was returned.
                        long unusedSpace = -1L;

                        try {
                            if (device.isDeviceSettingsSupported()) {
                                StorageUsage su = getAvatarDeviceAgent().getStorageUsage(device);
                                if (su != null) {
                                    unusedSpace = su.getFreeSize();
                                }
                            }

                            ret = deviceAgent.upgradeNewFirmware(device, unusedSpace, listener);
                            if (ret) {
                                long waitTimeOut = 0L;
                                long waitPeriod = 10000L;
                                if (mContext != null)
                                    NotificationUtils.showUpgradeFirmwareInProgress(mContext, device);

                                // the upgrade is complete once the device went through INITIALIZING and is READY again
                                boolean initializing = false;
                                while (true) {
                                    try {
                                        // An interruption is only logged, and the full period is
                                        // still added to the elapsed time.
                                        Thread.sleep(waitPeriod);
                                    } catch (InterruptedException e) {
                                        Log.d(tag, "upgradeNewFirmware exception", e);
                                    }
                                    waitTimeOut += waitPeriod;
                                    SystemState systemState = getSystemReportingAgent().getSystemState(device, false);
                                    if (systemState != null) {
                                        SystemState.SystemStatus systemStatus = systemState.getStatus();
                                        if (SystemState.SystemStatus.INITIALIZING.equals(systemStatus)) {
                                            initializing = true;
                                        }

                                        isNotifySuccess = initializing && systemStatus != null &&
                                                SystemState.SystemStatus.READY.equals(systemStatus);
                                        if (isNotifySuccess && mContext != null) {
                                            NotificationUtils.showUpgradeFirmwareCompletedNotification(mContext, device);
                                            break;
                                        }
                                    }
                                    // The timeout is 1500000 ms, which is 25 minutes or 150 polls
                                    // at 10 s each. The loop also ends here when success is
                                    // reached but mContext is null.
                                    if (waitTimeOut >= 1500000L) {
                                        break;
                                    }
                                }
                                // The stored upgrade record is removed after polling ends, whether
                                // it ended by success or by timeout.
                                DeviceUpgradeInfo deviceUpgradeInfo = mDatabaseAgent.getDeviceUpgradeInfoById(device.id);
                                if (deviceUpgradeInfo != null) {
                                    mDatabaseAgent.deleteDeviceUpgradeInfo(deviceUpgradeInfo.id);
                                }
                            }
                        } catch (ResponseException re) {
                            Log.e(tag, "upgradeNewFirmware exception", re);

                            // Only status 704 is passed to the listener, as a WdActivity carrying
                            // that code. Other response errors are only logged.
                            if (re.getStatusCode() == 704) {
                                newActivity = new WdActivity(704);
                                listener.onFailed(newActivity);
                            }
                        }
                    }
                }
                deviceUpgradeMap.remove(device);
            }
        };
        // Only one background thread per device is started. This map is shared with the finish
        // watcher, so either one blocks the other until its entry is removed.
        if (!deviceUpgradeMap.containsKey(device)) {
            deviceUpgradeMap.put(device, upgradeRunnable);
            new Thread(upgradeRunnable).start();
        }

        // The upgrade runs on its own thread, so this always returns false. The outcome is
        // reported only through notifications and the listener.
        return ret;
    }

    @Override
    public void upgradeFirmware(Device device, boolean ignoreStorageSpace, WdProgressBarListener listener) throws ResponseException {
        try {
            DatabaseAgent databaseAgent;
            databaseAgent = getDatabaseAgent();
            if (databaseAgent != null && device != null) {
                DeviceUpgradeInfo deviceUpgradeInfo = databaseAgent.getDeviceUpgradeInfoById(device.id);
                if (deviceUpgradeInfo == null) {
                    // A new record is stamped with the current time, which starts the 24-hour
                    // window used when deciding whether to show the offer again.
                    deviceUpgradeInfo = new DeviceUpgradeInfo(device.id, device.deviceName, System.currentTimeMillis(), device.firmwareVersion);
                    deviceUpgradeInfo.setDeclineCheck(ignoreStorageSpace);
                    databaseAgent.insert(deviceUpgradeInfo);
                } else {
                    deviceUpgradeInfo.setFirmwareVersion(device.firmwareVersion);
                    deviceUpgradeInfo.setLastCheckTime(System.currentTimeMillis());
                    deviceUpgradeInfo.setDeclineCheck(ignoreStorageSpace);
                    databaseAgent.updateDeviceUpgradeInfo(deviceUpgradeInfo);
                }

                // When ignoreStorageSpace is true, only the record is saved, with declineCheck
                // set, and no upgrade starts.
                if (!ignoreStorageSpace) {
                    upgradeNewFirmware(device, listener);
                }
            }
        } catch (Exception e) {
            Log.e(tag, "upgradeFirmware ", e);
        }
    }

    @Override
    public void checkNeekLoadLocalData() {
        try {
            Locale l = Locale.getDefault();
            // mCurrentLocal starts null, so the first call always loads data. After that, data is
            // reloaded only when the default locale changes.
            if (!l.equals(mCurrentLocal)) {
                mCurrentLocal = l;
                mConfiguration.loadData(mContext);
            }
        } catch (Exception e) {
            Log.e(tag, "compare Local exception: " + e.getMessage(), e);
        }
    }

    @Override
    public long getUnusedSpace(Device device) throws ResponseException {
        long ret = -1L;
        if (device != null) {
            OrionDeviceAgent deviceAgent = getDeviceAgent(device);
            if (deviceAgent != null) {
                ret = deviceAgent.getUnusedSpace(device);
            }
        }
        return ret;
    }

    @Override
    public boolean updateDevice(Device device) {
        if (device == null)
            return false;

        // The type is inserted only when it has an id and is not stored yet. Every other case goes
        // to update, including a null type or a null id.
        if (device.deviceType != null && device.deviceType.id != null
                && mDatabaseAgent.getDeviceTypeById(device.deviceType.id) == null) {
            mDatabaseAgent.insert(device.deviceType);
        } else {
            mDatabaseAgent.update(device.deviceType);
        }

        // A device with a null id is passed to update, not insert.
        if (device.id != null && mDatabaseAgent.getDeviceById(device.id) == null) {
            return mDatabaseAgent.insert(device);
        } else {
            return mDatabaseAgent.update(device);
        }
    }

    @Override
    public void setLatestAddDate(long addDate, int addFileType) {
        mLatestAddDate = addDate;
        mAddFileType = addFileType;
    }

    @Override
    public long getLatestAddDate() {
        return mLatestAddDate;
    }

    @Override
    public int getAddFileType() {
        return mAddFileType;
    }

    @Override
    public void getMusicInfo(final List<MediaData> list) {
        // Only the first item's mime type is checked, so the whole list is treated as audio or
        // skipped.
        if (list == null || list.size() <= 0) {
            return;
        }
        String type = list.get(0).getMimeType();
        if (!MimeTypeUtils.isAudio(type)) {
            return;
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
                for (int i = 0; i < list.size(); i++) {
                    WdActivity wdActivity = list.get(i).getWdActivity();
                    // A null activity here, or a missing downloaded file below, stops processing
                    // of the rest of the list.
                    if (wdActivity == null) {
                        return;
                    }
                    MusicInfo info = null;
                    try {
                        if (!wdActivity.isLocalFile() && !wdActivity.isFileDownloaded()) {
                            Device device = wdActivity.getDevice();
                            if (device != null) {
                                info = getDeviceAgent(device).getMusicInfo(wdActivity, i);
                            }
                        } else {
                            String downloadPath = wdActivity.downloadPath;
                            File file = new File(downloadPath);
                            if (file != null && file.exists()) {
                                info = MP3InfoParserTools.pareseMusicInfo(file, mCacheManager.getDownloadDir(), i);
                            } else {
                                return;
                            }
                        }
                        if (info != null) {
                            // Music info is saved only when it has a type, but its cover is still
                            // fetched.
                            if (!StringUtils.isEmpty(info.getType())) {
                                if (mDatabaseAgent.getMusicInfoById(info.generateId()) != null) {
                                    mDatabaseAgent.update(info);
                                } else {
                                    mDatabaseAgent.insert(info);
                                }
                            }
                            // Covers are cached as name-artist-album.png in the download folder
                            // and fetched only if that file is absent.
                            String custum = info.getName() + "-" + info.getArtist() + "-" + info.getAlbum() + ".png";
                            File cover = new File(mCacheManager.getDownloadDir(), custum);
                            if (!cover.exists()) {
                                MP3InfoParserTools.getMusicCover(info, mCacheManager.getDownloadDir());
                            }
                        }
                    } catch (Exception e) {
                        Log.e(tag, "get music info execption ", e);
                    }
                }
            }
        };
        new Thread(run).start();
    }

    @Override
    public File downloadThumbnail(WdFile wdFile, File cachedThumbnail) {
        if (wdFile == null) {
            return null;
        }
        Device device = wdFile.getDevice();
        // Local devices never download thumbnails, and this returns null for them.
        if (device != null && !device.isLocalDevice()) {
            OrionDeviceAgent deviceAgent = getDeviceAgent(device);
            return deviceAgent != null ? deviceAgent.downloadThumbnail(wdFile, cachedThumbnail) : null;
        }
        return null;
    }

    @Override
    public InputStream downloadThumbnailStream(WdFile wdFile) {
        if (wdFile == null) {
            return null;
        }
        Device device = wdFile.getDevice();
        if (device != null && !device.isLocalDevice()) {
            OrionDeviceAgent deviceAgent = getDeviceAgent(device);
            return deviceAgent != null ? deviceAgent.downloadThumbnailStream(wdFile) : null;
        }
        return null;
    }

    @Override
    public Bitmap downloadThumbnail(WdFile wdFile) {
        if (wdFile == null) {
            return null;
        }
        Device device = wdFile.getDevice();
        if (device != null && !device.isLocalDevice()) {
            OrionDeviceAgent deviceAgent = getDeviceAgent(device);
            return deviceAgent != null ? deviceAgent.downloadThumbnail(wdFile) : null;
        }
        return null;
    }

    @Override
    public File getThumbnailCacheDir(String deviceId, String parentPath) {
        return mCacheManager.getThumbnailCacheDir(deviceId, parentPath);
    }

    @Override
    public boolean hasCheckedDeviceUpgrade() {
        return hasCheckedDeviceUpgrade;
    }

    @Override
    public void setCheckedDeviceUpgrad(boolean checked) {
        hasCheckedDeviceUpgrade = checked;
    }

    @Override
    public List<Device> showDialogForUpgradeDevices(List<Device> upgradeDevices, boolean ignoreDeviceUpgrade) {
        // The same list instance is cleared and refilled on each call, so a list returned earlier
        // changes too.
        mUpgradeDevices.clear();
        if (upgradeDevices != null && !upgradeDevices.isEmpty()) {
            for (Device device : upgradeDevices) {
                if (device == null) {
                    Log.w(tag, "Device == null found in " + getClass().getSimpleName());
                    continue;
                }
                if (device.checkNewFirmwareNeeded()) {
                    DeviceUpgradeInfo deviceUpgradeInfo = getDatabaseAgent().getDeviceUpgradeInfoById(device.id);
                    String newFirmwareVersion = getNewFirmwareVersion(device);
                    if (newFirmwareVersion == null && device.isAvatarDevice()) {
                        // an avatar device without internet access running a version below 1.06.05 is offered 1.06.05
                        if (!ignoreDeviceUpgrade) {
                            if (!getAvatarDeviceAgent().haveInternetAccess(device)) {
                                String currentRunningVersion = getFirmwareVersion(device);
                                if (currentRunningVersion != null) {
                                    if (StringUtils.versionCompare(currentRunningVersion, "1.06.05") < 0)
                                    {
                                        newFirmwareVersion = "1.06.05";
                                    }
                                }
                            }
                        }
                    }
                    if (!StringUtils.isEmpty(newFirmwareVersion)) {
                        // A device with no stored upgrade record is always offered.
                        boolean b = deviceUpgradeInfo == null;
                        if (!b) {
                            // If the user declined and declines are not being ignored, the device
                            // is offered again only when the stored version differs from the new
                            // one. Otherwise it is offered once 24 * 60 * 60 = 86400 seconds have
                            // passed since the last check. For example, a check 25 hours ago is
                            // 90000 s, so the device is offered.
                            b = deviceUpgradeInfo.getDeclineCheck() && !ignoreDeviceUpgrade ?
                                    !StringUtils.isEquals(deviceUpgradeInfo.mFirmwareVersion, newFirmwareVersion) :
                                    (System.currentTimeMillis() - deviceUpgradeInfo.mLastCheckTime) / 1000 >= 24 * 60 * 60;
                        }

                        if (b) {
                            // This overwrites the device's firmwareVersion with the offered
                            // version. A following upgradeFirmware call stores this value in the
                            // upgrade record, and the next version comparison checks against it.
                            device.firmwareVersion = newFirmwareVersion;
                            if (!mUpgradeDevices.contains(device)) {
                                mUpgradeDevices.add(device);
                            }
                        }

                    }
                }
            }
        }
        return mUpgradeDevices;
    }

    @Override
    public void setResponseErrorInfo(Map<Integer, String> responseErrorInfo) {
        // A null or empty map clears the current one in place. A non-empty map replaces the
        // reference as given.
        if (responseErrorInfo == null || responseErrorInfo.isEmpty()) {
            if (this.responseErrorInfo != null) {
                this.responseErrorInfo.clear();
            }
        } else {
            this.responseErrorInfo = responseErrorInfo;
        }
    }

    @Override
    public Map<Integer, String> getResponseErrorInfo() {
        return responseErrorInfo;
    }

    @Override
    public WdActivity getShowWarningActivity() {
        return showWarningActivity;
    }

    @Override
    public void setShowWarningActivity(WdActivity activity) {
        showWarningActivity = activity;
    }

    public OrionServerAgentImpl getOrionServerAgent() {
        return mOrionServerAgent;
    }

    @Override
    public IPushServerAgent getPushServerAgent() {
        return mPushServerAgent;
    }

    public WdActivityTaskManagerImpl getTaskManager() {
        return mTaskManager;
    }

    public WdActivityManagerImpl getCacheManager() {
        return mCacheManager;
    }

    @Override
    public MediaAgent getMediaAgent() {
        return mMediaAgent;
    }

    @Override
    public SearchAgent getSearchAgent() {
        return mSearchAgent;
    }

    @Override
    public Device getAvatarDevice() {
        return DeviceManager.getInstance().getHostDevice();
    }

    @Override
    public LocalDevice getKorraDevice() {
        return mKorraDevice;
    }

    @Override
    public void setKorraDevice(LocalDevice device) {
        mKorraDevice = device;
    }

    @Override
    public List<Device> getSelectedDevices() {
        return mSelectedDevices;
    }

    @Override
    public AvatarDeviceAgent getAvatarDeviceAgent() {
        return mAvatarDeviceAgent;
    }

    @Override
    public KorraUtilAgent getKorraDeviceAgent() {
        return mKorraDeviceAgent;
    }

    @Override
    public ShareLinkingAgent getShareLinkAgent() {
        return mShareLinkAgent;
    }

    @Override
    public SystemFirmwareAgentImpl getSystemFirmwareAgent() {
        return mSystemFirmwareAgent;
    }

    @Override
    public SystemReportingAgentImpl getSystemReportingAgent() {
        return mSystemReportingAgent;
    }
}
