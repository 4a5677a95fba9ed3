/*
 * Mutable holder for what the onboarding screens collect and show about one device: its UUID, the
 * Freq24 and Freq5 SSID and password pairs, home network credentials, local device URL, settings
 * flags, EULA state and owner details. Apart from accessors, its only logic is an emptiness check
 * on the Freq24 SSID. No constructor assigns anything, so unset strings are null and unset flags
 * false. DeviceModelToDeviceDataMapper reads and writes the network, URL, UUID and flag fields.
 * The auto-backup, internet-access, lite, name, email and device name fields are never touched by
 * that mapper.
 */
package com.selrovik.android.korraonboarding.model;

import android.text.TextUtils;

import com.selrovik.android.domain.model.UUID;

public class DeviceModel {

    /**
     * Stays null until set; DeviceModelToDeviceDataMapper skips a null id in both directions.
     */
    private UUID mUuid;
    private String mSsidFreq24;
    private String mSsidFreq5;
    private String mPasswordFreq24;
    private String mPasswordFreq5;
    private String mHomeNetworkSsid;
    private String mHomeNetworkPassword;
    private boolean mAutoBackup;
    private boolean mAutoUpdate;
    private boolean mEulaAccepted;
    private boolean mHomeNetworkHaveInternetAccess;
    private String mLocalDeviceUrl;

    /**
     * These two flags and mAutoUpdate travel to and from Device through
     * DeviceModelToDeviceDataMapper, whereas mAutoBackup does not.
     */
    private boolean mUsbSlurpEnabled;
    private boolean mSDCardSlurpEnabled;

    /**
     * Owner details that DeviceModelToDeviceDataMapper neither reads nor writes.
     */
    private String mFirstName;
    private String mLastName;
    private String mEmail;
    private String mDeviceName;

    private boolean mLite;

    public boolean getLite() {
        return mLite;
    }

    public void setLite(boolean lite) {
        this.mLite = lite;
    }

    /**
     * Returns a non-null empty string when mSsidFreq24 is null or zero-length, as
     * TextUtils.isEmpty decides, and null otherwise, so callers test for non-null to detect a
     * missing name. For example, an SSID of "" yields "", and "home" yields null.
     */
    public String validateSsidFreq24() {
        return TextUtils.isEmpty(mSsidFreq24) ? "" : null;
    }

    public String getSsidFreq24() {
        return mSsidFreq24;
    }

    public void setSsidFreq24(String mSsidFreq24) {
        this.mSsidFreq24 = mSsidFreq24;
    }

    public String getSsidFreq5() {
        return mSsidFreq5;
    }

    public void setSsidFreq5(String mSsidFreq5) {
        this.mSsidFreq5 = mSsidFreq5;
    }

    public String getPasswordFreq24() {
        return mPasswordFreq24;
    }

    public void setPasswordFreq24(String mPasswordFreq24) {
        this.mPasswordFreq24 = mPasswordFreq24;
    }

    public String getPasswordFreq5() {
        return mPasswordFreq5;
    }

    public void setPasswordFreq5(String mPasswordFreq5) {
        this.mPasswordFreq5 = mPasswordFreq5;
    }

    public boolean getAutoBackup() {
        return mAutoBackup;
    }

    public void setAutoBackup(boolean mAutoBackup) {
        this.mAutoBackup = mAutoBackup;
    }

    public boolean getAutoUpdate() {
        return mAutoUpdate;
    }

    public void setAutoUpdate(boolean mAutoUpdate) {
        this.mAutoUpdate = mAutoUpdate;
    }

    public boolean isEulaAccepted() {
        return mEulaAccepted;
    }

    public void setEulaAccepted(boolean eulaAccepted) {
        mEulaAccepted = eulaAccepted;
    }

    public String getHomeNetworkSsid() {
        return mHomeNetworkSsid;
    }

    public void setHomeNetworkSsid(String mHomeNetworkSsid) {
        this.mHomeNetworkSsid = mHomeNetworkSsid;
    }

    public String getHomeNetworkPassword() {
        return mHomeNetworkPassword;
    }

    public void setHomeNetworkPassword(String mHomeNetworkPassword) {
        this.mHomeNetworkPassword = mHomeNetworkPassword;
    }


    public UUID getUuid() {
        return mUuid;
    }

    public void setUuid(UUID uuid) {
        this.mUuid = uuid;
    }

    public String getLocalDeviceUrl() {
        return mLocalDeviceUrl;
    }

    public void setLocalDeviceUrl(String localDeviceUrl) {
        this.mLocalDeviceUrl = localDeviceUrl;
    }

    public boolean isSDCardSlurpEnabled() {
        return mSDCardSlurpEnabled;
    }

    public void setSDCardSlurpEnabled(boolean SDCardSlurpEnabled) {
        mSDCardSlurpEnabled = SDCardSlurpEnabled;
    }

    public boolean isUsbSlurpEnabled() {
        return mUsbSlurpEnabled;
    }

    public void setUsbSlurpEnabled(boolean usbSlurpEnabled) {
        mUsbSlurpEnabled = usbSlurpEnabled;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public boolean isHomeNetworkHaveInternetAccess() {
        return mHomeNetworkHaveInternetAccess;
    }

    public void setHomeNetworkHaveInternetAccess(boolean homeNetworkHaveInternetAccess) {
        mHomeNetworkHaveInternetAccess = homeNetworkHaveInternetAccess;
    }
}
