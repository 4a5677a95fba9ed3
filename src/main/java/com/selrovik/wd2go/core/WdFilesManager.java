package com.selrovik.wd2go.core;

import com.selrovik.wd2go.Configuration;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.http.WdHttpConnectionListener;
import com.selrovik.wd2go.model.Clipped;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.Recent;
import com.selrovik.wd2go.model.WdFile;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public interface WdFilesManager {

    void abortAllRequest();

    /**
     * Activate the device.
     *
     * @param deviceType
     * @param code
     * @return
     */
    Device active(DeviceType deviceType, String code) throws ResponseException;

    void addCacheListener(CacheListener listener);

    void addHttpConnectionListener(WdHttpConnectionListener listener);

    /**
     * @param clipped
     */
    void addTask(Clipped clipped) throws ResponseException;

    void clearCache();

    /**
     * @param deviceId
     */
    boolean clearClippedByDeviceId(String deviceId);

    void clearDb();

    void clearProxyClient();

    void clearRecent();

    /**
     * Delete device from manager.
     *
     * @param device
     */
    boolean deleteDevice(Device device);

    /**
     * add a job to download the wdfile, listener to listen to the progress, and download result.
     */
    Clipped directlyDownload(WdFile wdFile, CacheListener listener) throws ResponseException;

    Clipped getClippedById(String id);

    List<Clipped> getClippedByKey(String key) throws ResponseException;

    Clipped getClippedByPath(String path);

    /**
     * @param user
     * @return
     */
    List<Clipped> getClippedList(String user);

    Configuration getConfiguration();

    Device getCurrentDevice();

    Device getDeviceById(String id);

    Device getDeviceByOrionDeviceId(String orionDeviceId);

    /**
     * Get all the device type
     *
     * @return
     */
    List<DeviceType> getDeviceTypes() throws ResponseException;

    /**
     * Get all the devices.
     *
     * @return
     */
    List<Device> getDevices();

    List<Clipped> getDownLoading() throws ResponseException;

    long getGlobalCacheSize();

    int getLoginStatus();

    NetworkManager getNetworkManager();

    String getOrionServerUrl();

    long getRealCacheSize();

    /**
     * Get the recent files that current user opened.
     *
     * @return
     */
    List<Recent> getRecents() throws ResponseException;

    long getSdcardFreeSize();

    /**
     * Get the streaming url for the file.
     *
     * @param wdFilePath
     * @return
     */
    String getStreamingUrl(String wdFilePath) throws ResponseException;

    /**
     * @param wdFilePath
     */
    WdFile getWdFileFromDevice(String wdFilePath) throws ResponseException;

    WdFileSystem getWdFileSystem();

    void importDeviceAccount(Device device);

    void initTestDb();

    void initialize();

    boolean isExternalStorageWriteable();

    boolean isInLan();

    boolean isMobileNetwork();

    /**
     * @param device
     * @return
     */
    int login(Device device) throws ResponseException;

    /**
     * @return
     */
    boolean logout() throws ResponseException;

    void opennedFile(WdFile wdFile);

    /**
     * Register the device.
     *
     * @param device
     */
    void registDevice(Device device) throws ResponseException;

    /**
     * @param wdFile
     */
    WdFile reloadWdFileFromDevice(WdFile wdFile) throws ResponseException;

    /**
     * @param device
     */
    void relogin(Device device) throws ResponseException;

    void removeCacheListener(CacheListener listener);

    void removeClipped(String id);

    void removeHttpConnectionListener(WdHttpConnectionListener listener);

    /**
     * @param clipped
     */
    void removeTask(Clipped clipped);

    /**
     * Remove the recent files that have been opened
     *
     * @param wdFile
     */
    void removeWdFile(WdFile wdFile);

    void setConnectionListener(ConnectionListener listener);

    void setScreenRefreshListener(ScreenRefreshListener listener);

    void updateOpennedFile(WdFile wdFile);

    Clipped verifyAndGenerateClip(WdFile wdFile, AtomicBoolean isCancelled) throws ResponseException;

    void verifyConnection();

}
