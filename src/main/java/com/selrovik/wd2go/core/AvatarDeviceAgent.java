/*
 * Declares the device operations available beyond those inherited from OrionDeviceAgent, grouped
 * as configuration, management, media server and WiFi bridge calls. Every method takes the target
 * Device as its first argument, and all except haveInternetAccess declare ResponseException, so
 * callers must handle that exception on every other call. Progress for import and SD card work is
 * pushed through a WdProgressBarListener that the caller supplies. A connection attempt can be
 * cancelled through a shared AtomicBoolean the caller keeps.
 */
package com.selrovik.wd2go.core;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.AvatarDateTime;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.FirmwareInfo;
import com.selrovik.wd2go.model.MediaServerDatabase;
import com.selrovik.wd2go.model.StorageUsage;
import com.selrovik.wd2go.model.WiFiClientAccessPoint;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public interface AvatarDeviceAgent extends OrionDeviceAgent {
    //Configuration
    void checkOngoingImportJobInfo(Device device, WdProgressBarListener progressListener, String chipId) throws ResponseException;

    /**
     * Takes the caller's hasOngoingJobs flag and listener, and reports its result both as the
     * boolean return and through that listener.
     */
    boolean getSDCardProgress(Device device, WdProgressBarListener progressListener, boolean hasOngoingJobs) throws ResponseException;

    boolean getFTPAccessStatus(Device device) throws ResponseException;

    boolean getDriveLockStatus(Device device) throws ResponseException;

    boolean getWiFiUpLinkStatus(Device device) throws ResponseException;

    StorageUsage getStorageUsage(Device device) throws ResponseException;

    /**
     * Returns plain strings; the matching setter, setStorageTransfer, takes a source drive and a
     * destination drive.
     */
    List<String> getStorageTransfer(Device device) throws ResponseException;

    String getPowerProfile(Device device) throws ResponseException;

    String getBatteryStatus(Device device) throws ResponseException;

    FirmwareInfo getFirmwareInfo(Device device) throws ResponseException;

    String getAvatarLanguage(Device device) throws ResponseException;

    boolean setAvatarLanguage(Device device, String language) throws ResponseException;

    String getAvatarName(Device device) throws ResponseException;

    boolean setAvatarName(Device device, String avatarName, String ingroupId) throws ResponseException;

    AvatarDateTime getAvatarDateTime(Device device) throws ResponseException;

    /**
     * The synchronizeTime flag travels with the new AvatarDateTime in the same call.
     */
    boolean setAvatarDateTime(Device device, AvatarDateTime dateTime, boolean synchronizeTime) throws ResponseException;

    List<String> getAvatarSSIDInfo(Device device, boolean nameFlag) throws ResponseException;

    boolean setSecurityInfo(Device device, String ssid, String psk, String security) throws ResponseException;

    boolean disconnectWiFiAccessPoint(Device device, String interfaceType) throws ResponseException;

    boolean setAvatarUserPassword(Device device, String username, String password) throws ResponseException;

    boolean acceptEula(Device device) throws ResponseException;

    boolean isAvatarEulaAccepted(Device device) throws ResponseException;

    boolean rebootAvatar(Device device) throws ResponseException;

    //Management
    boolean setDriveLockState(Device device, boolean isOn) throws ResponseException;

    /**
     * Like setDriveLockState, this toggle takes a boolean isOn and pairs with the getter of the
     * same name in the configuration group.
     */
    boolean setFTPAccessState(Device device, boolean isOn) throws ResponseException;

    boolean setWiFiUpLinkStatus(Device device, String bridgeType) throws ResponseException;

    boolean setPowerProfile(Device device, String state) throws ResponseException;

    boolean setStorageTransfer(Device device, String srcDrive, String destDrive) throws ResponseException;

    boolean startManualStorageTransfer(Device device, String recipeId) throws ResponseException;

    //Media Server
    boolean getMediaServerConfiguration(Device device) throws ResponseException;

    boolean setMediaServerConfiguration(Device device, boolean onOrOff) throws ResponseException;

    MediaServerDatabase getMediaServerDatabase(Device device) throws ResponseException;

    //WiFi Bridge
    List<WiFiClientAccessPoint> getWiFiClientList(Device device) throws ResponseException;

    /**
     * A second client list query, separate from getWiFiClientList, that returns the same
     * WiFiClientAccessPoint type.
     */
    List<WiFiClientAccessPoint> getRmbWiFiClientList(Device device) throws ResponseException;

    /**
     * cancelTask is an AtomicBoolean, so the caller can set it from another thread while this call
     * is still running.
     */
    boolean connectWiFiAccessPoint(Device device, String ssid, String password, String interfaceType, boolean isAutoReconnect, AtomicBoolean cancelTask) throws ResponseException;

    WiFiClientAccessPoint getCurrentWiFiConnection(Device device) throws ResponseException;

    boolean resetWiFiAutoJoin(Device device, String ssid) throws ResponseException;

    boolean forgetWiFiAccessPoint(Device device, String ssid) throws ResponseException;

    boolean removeRmbWiFiAccessPoint(Device device, String ssid) throws ResponseException;

    /**
     * The only method here that declares no ResponseException, so it must handle request failures
     * itself and answer with a plain boolean.
     */
    boolean haveInternetAccess(Device device);
}
