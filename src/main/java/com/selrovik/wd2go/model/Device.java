/*
 * Models one storage device or account that the app saves to and loads from a database table. A
 * Device is built from fixed local defaults, from a Cursor row, or from strings. toContentValues
 * writes it back under the same column names the Cursor constructor reads, and the Wi-Fi and home
 * passwords pass through AesCryptoUtils on both paths. Most type and feature checks read
 * deviceType, which no constructor sets, so it must be assigned before those checks mean anything.
 * URL builders combine localAddress, localDns, domainAddress and the ports. isInDB and
 * isDeviceSettingsSupported query mDatabaseAgent, and the second can also change isAdmin and
 * deviceOrionVersion.
 */
package com.selrovik.wd2go.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.WdFilesThumbnailUtils;
import com.selrovik.wd2go.http.WdHttpClient;
import com.selrovik.wd2go.util.AesCryptoUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.util.Locale;

public class Device extends DatabaseBean {
    /**
     * Log tag used by getBitmap and checkNewFirmwareNeeded.
     */
    private static final String tag = Log.getTag(Device.class);
    private static final String TABLE_NAME = "Device";

    /**
     * objectId that createRootWdFile gives the root folder when isSkyDrive() is true.
     */
    public static final String SYK_DRIVE_ROOT_ID = "me/skydrive";
    /**
     * Fallback root objectId, given to every type except SkyDrive and GoogleDrive, including
     * non-cloud devices.
     */
    public static final String BOX_ROOT_ID = "0";
    /**
     * Compared case-insensitively with deviceTypeId in getLanUrl and getStreamingLanUrl, which
     * then append the matching LAN port below.
     */
    public static final String MY_NET_CENTRAL = "my_net_n900_central";
    public static final String MY_NET_CENTRAL_LAN_HTTPPORT = "1280";
    public static final String MY_NET_CENTRAL_LAN_HTTPSPORT = "1643";
    public static final String MY_PASSPORT_WIRELESS = "my_passport_wireless";
    /**
     * User name that makes isDeviceSettingsSupported return true at once for avatar devices.
     */
    public static final String DEVICE_ADMIN_NAME = "admin";
    /**
     * Root path that getRoot returns for every device that is not of type SDCard.
     */
    public static final String ROOT_35G = "/";
    public static final String AVATAR_NORMAL_ROOT_PATH = "/Public";
    public static final String AVATAR_ADMIN_ROOT_PATH = "/Public";

    public static final String AVATAR_PUBLIC_DIR_NAME = "Public";

    public static final String KORRA_STORAGE_DIR_NAME = "Storage";
    public static final String KORRA_STORAGE_PATH = "/"+KORRA_STORAGE_DIR_NAME;

    /**
     * Path of the folder built by getSDCardFolder; its name comes from FileUtils.getName on this
     * path.
     */
    public static final String AVATAR_SDCARD_PATH = "/Public/SD Card Imports";

    /**
     * Port defaults for fields built without a Cursor; the Cursor constructor overwrites both with
     * stored values.
     */
    public static final int DEFAULT_HTTP_PORT = 80;
    public static final int DEFAULT_HTTPS_PORT = 443;

    /**
     * Prefix that isLocalPath uses to decide whether iconPath points into the app's cached icon
     * folder.
     */
    private static final String CACHE_ICON_PATH_PRE_STR = "/mnt/sdcard/Android/data/com.selrovik.wd2go/files/icons/";

    public String deviceTypeId;
    public String deviceName;
    public String orionDeviceId;
    public String deviceUserId;
    public String deviceUserName;
    public String deviceUserAuth;
    public String domainAddress;
    public String localAddress;
    public String localUUID;
    public int httpPort = DEFAULT_HTTP_PORT;
    public int httpsPort = DEFAULT_HTTPS_PORT;
    public String iconPath;
    public boolean registed;
    /**
     * Epoch milliseconds, and also used as the modifiedDate of the root and SD card folders this
     * class builds.
     */
    public long createdDate;
    public boolean emailAccount;
    public boolean autoUpload;
    public long autoUploadDate;
    public String autoUploadPath;
    /**
     * Not stored by toContentValues or set by any constructor; while it is null, every type
     * predicate below returns false.
     */
    public DeviceType deviceType;
    public WdHttpClient httpClient;
    public boolean isAdmin;
    public String deviceCSUserId;
    public String deviceCSUserAuth;
    public String deviceOrionVersion;
    public String serial_no;
    public boolean isRegularUser;
    public String ssidFreq24;
    public String ssidFreq5;
    /**
     * Held as plain text in memory; toContentValues encrypts it and the Cursor constructor
     * decrypts it.
     */
    public String passwordFreq24;
    public String passwordFreq5;
    public String dac;
    /**
     * Skipped by Java serialization and not written by toContentValues, so a device reloaded from
     * the table starts at 0 and isCloudAccessEnabled reports false until this is set.
     */
    public transient int connectionType;
    public boolean mSdcardSlurpEnabled;
    public boolean mUsbSlurpEnabled;
    public boolean mAutoUpdateEnabled;
    public String firmwareVersion;
    public String mHomeSsid;
    public String mHomePassword;
    public boolean mEulaAccepted;
    public int orionDeviceTypeId;
    public String localDns;
    public boolean isCheckedReadOnly;

    public boolean isKorraLite;
    public boolean mLite;

    /**
     * Volatile so a write from one thread is seen by others; not persisted.
     */
    public volatile boolean needGetNewIp;

    /**
     * Leaves id null, so equals treats this object as different from every other Device until an
     * id is assigned.
     */
    public Device() {
        registed = false;
        isCheckedReadOnly = false;
        emailAccount = false;
        isAdmin = false;
    }

    /**
     * The argument is not read; any call builds the same "Local" profile. registed ends up true
     * because the later assignment overrides the reset above it.
     */
    public Device(boolean isLocalDevice) {
        registed = false;
        isCheckedReadOnly = false;
        emailAccount = false;
        isAdmin = false;
        // create default local device profile
        deviceTypeId = "Local";
        orionDeviceId = "Local";
        deviceName =  "Local";
        deviceUserId = "Local";
        deviceUserName = "Local";
        deviceUserAuth = "Local";
        domainAddress =  "Local";
        localAddress =  "Local";
        iconPath = "Local";
        registed = true;
        createdDate = System.currentTimeMillis();
        emailAccount = false;
    }

    /**
     * Restores one table row column by column, with names matching toContentValues. Three flags
     * are stored as text and the rest as integers, so both kinds of read appear here. deviceType,
     * httpClient and the fields that toContentValues leaves out keep their defaults.
     */
    public Device(Cursor cursor) {
        // createFromCursor
        registed = false;
        isCheckedReadOnly = false;
        emailAccount = false;
        isAdmin = false;

        CursorWrap cWrap= new CursorWrap(cursor);

        id = cWrap.getString("id");

        deviceTypeId = cWrap.getString("deviceTypeId");
        deviceName = cWrap.getString("deviceName");
        orionDeviceId = cWrap.getString("orionDeviceId");
        deviceUserId = cWrap.getString("deviceUserId");
        deviceUserName = cWrap.getString("deviceUserName");
        deviceUserAuth = cWrap.getString("deviceUserAuth");
        domainAddress = cWrap.getString("domainAddress");
        localAddress = cWrap.getString("localAddress");
        localUUID = cWrap.getString("localUUID");
        httpPort = cWrap.getInt("httpPort");
        httpsPort = cWrap.getInt("httpsPort");
        iconPath = cWrap.getString("iconPath");
        // Boolean.parseBoolean is true only for "true", in any case, which is what
        // Boolean.toString writes in toContentValues; null or any other text gives false.
        registed = Boolean.parseBoolean(cWrap.getString("registed"));
        createdDate = cWrap.getLong("createdDate");

        emailAccount= Boolean.parseBoolean(cWrap.getString("emailAccount"));
        autoUpload = Boolean.parseBoolean(cWrap.getString("autoUpload"));
        autoUploadDate = cWrap.getLong("autoUploadDate");
        autoUploadPath = cWrap.getString("autoUploadPath");
        // toContentValues puts a Boolean, which SQLite stores as 1 or 0, so any positive value
        // reads back as true.
        isAdmin = cWrap.getInt("isAdmin") > 0;
        deviceCSUserId = cWrap.getString("deviceCSUserId");
        deviceCSUserAuth = cWrap.getString("deviceCSUserAuth");
        deviceOrionVersion = cWrap.getString("deviceOrionVersion");
        // The column is deviceSerialNumber while the field is serial_no; keep both sides the same
        // in toContentValues.
        serial_no = cWrap.getString("deviceSerialNumber");
        isRegularUser = cWrap.getInt("isRegularUser") > 0;
        ssidFreq24 = cWrap.getString("ssidFreq24");
        ssidFreq5 = cWrap.getString("ssidFreq5");
        // Reverses the AesCryptoUtils.encrypt applied to this column in toContentValues.
        passwordFreq24 = AesCryptoUtils.decrypt(cWrap.getString("passwordFreq24"));
        passwordFreq5 = AesCryptoUtils.decrypt(cWrap.getString("passwordFreq5"));
        mSdcardSlurpEnabled = cWrap.getInt("sdcardSlurpEnabled") > 0;
        mUsbSlurpEnabled = cWrap.getInt("usbSlurpEnabled") > 0;
        mAutoUpdateEnabled = cWrap.getInt("autoUpdateEnabled") > 0;
        mHomeSsid = cWrap.getString("homeSsid");
        mHomePassword = AesCryptoUtils.decrypt(cWrap.getString("homePassword"));
        mEulaAccepted = cWrap.getInt("isEulaAccepted") > 0;
        orionDeviceTypeId = cWrap.getInt("orionDeviceTypeId");
        localDns = cWrap.getString("localDns");
    }

    /**
     * Every argument is a string. Long.parseLong throws NumberFormatException when createdDate is
     * null or not numeric. registed and emailAccount become true only for the text "true".
     */
    public Device(String deviceTypeId, String orionDeviceId, String deviceName,
                  String deviceUserId, String deviceUserName, String deviceUserAuth,
                  String domainAddress, String localAddress, String iconPath, String registed,
                  String createdDate, String emailAccount) {
        this.registed = false;
        isCheckedReadOnly = false;
        this.emailAccount = false;
        isAdmin = false;

        this.deviceTypeId = deviceTypeId;
        this.orionDeviceId = orionDeviceId;
        this.deviceName = deviceName;
        this.deviceUserId = deviceUserId;
        this.deviceUserName = deviceUserName;
        this.deviceUserAuth = deviceUserAuth;
        this.domainAddress = domainAddress;
        this.localAddress = localAddress;
        this.iconPath = iconPath;
        this.registed = Boolean.parseBoolean(registed);
        this.createdDate = Long.parseLong(createdDate);
        this.emailAccount= Boolean.parseBoolean(emailAccount);

        this.autoUpload = false;
        // A device created this way stamps its auto-upload date with the time of construction.
        this.autoUploadDate = System.currentTimeMillis();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();

        contentValues.put("id", id);
        contentValues.put("deviceTypeId", deviceTypeId);
        contentValues.put("orionDeviceId", orionDeviceId);
        contentValues.put("deviceName", deviceName);
        contentValues.put("deviceUserId", deviceUserId);
        contentValues.put("deviceUserName", deviceUserName);
        contentValues.put("deviceUserAuth", deviceUserAuth);
        contentValues.put("domainAddress", domainAddress);
        contentValues.put("localAddress", localAddress);
        contentValues.put("localUUID", localUUID);
        contentValues.put("httpPort", httpPort);
        contentValues.put("httpsPort", httpsPort);
        contentValues.put("iconPath", iconPath);
        contentValues.put("registed", Boolean.toString(registed));
        contentValues.put("createdDate", createdDate);
        contentValues.put("emailAccount", Boolean.toString(emailAccount));
        contentValues.put("autoUpload", Boolean.toString(autoUpload));
        contentValues.put("autoUploadDate", autoUploadDate);
        contentValues.put("autoUploadPath", autoUploadPath);
        contentValues.put("isAdmin", isAdmin);
        contentValues.put("deviceCSUserId", deviceCSUserId);
        contentValues.put("deviceCSUserAuth", deviceCSUserAuth);
        contentValues.put("deviceOrionVersion",deviceOrionVersion);
        contentValues.put("deviceSerialNumber",serial_no);
        contentValues.put("isRegularUser", isRegularUser);
        contentValues.put("ssidFreq24", ssidFreq24);
        contentValues.put("ssidFreq5", ssidFreq5);
        contentValues.put("passwordFreq24", AesCryptoUtils.encrypt(passwordFreq24));
        contentValues.put("passwordFreq5", AesCryptoUtils.encrypt(passwordFreq5));
        contentValues.put("sdcardSlurpEnabled", mSdcardSlurpEnabled);
        contentValues.put("usbSlurpEnabled", mUsbSlurpEnabled);
        contentValues.put("autoUpdateEnabled", mAutoUpdateEnabled);
        contentValues.put("homeSsid", mHomeSsid);
        contentValues.put("homePassword", AesCryptoUtils.encrypt(mHomePassword));
        contentValues.put("isEulaAccepted", mEulaAccepted);
        contentValues.put("orionDeviceTypeId", orionDeviceTypeId);
        contentValues.put("localDns", localDns);

        return contentValues;
    }

    /**
     * Picks the file system root for SDCard devices and "/" for the rest. With one storage entry
     * that entry is the root. Otherwise the parent of the second entry is used, so {"/a/int",
     * "/mnt/ext/card"} gives "/mnt/ext".
     */
    public String getRoot() {
        String root;

        if (this.isSDCard()) {
            // The two flags are always opposite: non-Samsung devices ask for SD storage only, and
            // Samsung ones for USB storage only.
            boolean includeSd = !FileUtils.isSamsungDevice();
            // only for Samsung
            boolean includeUsb = FileUtils.isSamsungDevice();
            String[] sdcards = FileUtils.getSdcards(includeSd, includeUsb);
            if (sdcards.length == 1) {
                root = sdcards[0];
            } else {
                root = new File(sdcards[1]).getParentFile().getAbsolutePath();
            }
        } else {
            root = ROOT_35G;
        }

        return root;
    }

    /**
     * Create the SD card imports folder.
     *
     * @return the internal folder of Public/SD Card Imports.
     */
    public WdFile getSDCardFolder() {
        // Needs no lookup: the folder is always the fixed path, marked as a folder and tied to
        // this device.
        WdFile sdCardImport = new WdFile();
        sdCardImport.fullPath = Device.AVATAR_SDCARD_PATH;
        sdCardImport.name = FileUtils.getName(sdCardImport.fullPath);
        sdCardImport.isFolder = true;
        sdCardImport.modifiedDate =  this.createdDate;
        sdCardImport.setDevice(this);
        return sdCardImport;
    }

    /**
     * Download root; see createRootWdFile with false.
     */
    public WdFile getRootFile() {
        return createRootWdFile(false);
    }

    /**
     * Upload root; falls back to the download root when deviceType is null.
     */
    public WdFile getRootUploadFolder() {
        return createRootWdFile(true);
    }

    /**
     * Create the wdFile model that presents as root 
     * 
     * @param useUploadRoot - if true, then get the upload root; otherwise get the download root.
     * @return a WdFile instance represents the root file for this device.
     */
    protected WdFile createRootWdFile( boolean useUploadRoot ) {
        // Computed first so it remains the path when no upload root applies.
        String rootPath = this.getRoot();

        //If use upload root and device type is not null then get the upload root from device type instance.
        if ( useUploadRoot && this.deviceType != null ){
            // The upload root comes from deviceType alone, so getRoot's SDCard logic is skipped in
            // this case.
            rootPath = this.deviceType.getUploadRootPath();
        }

        WdFile root = new WdFile();
        root.fullPath = rootPath;

        root.name = FileUtils.getName(root.fullPath);
        root.isFolder = true;

        // Chooses the cloud-side id of the root: the SkyDrive constant, "root" for GoogleDrive,
        // and "0" for every other type, including local and NAS devices.
        if (isSkyDrive()) {
            root.objectId = SYK_DRIVE_ROOT_ID;
        } else if (isGoogleDrive()) {
            root.objectId = "root";
        } else {
            root.objectId = BOX_ROOT_ID;
        }

        root.modifiedDate = this.createdDate;
        root.setDevice(this);

        return root;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((deviceTypeId == null) ? 0 : deviceTypeId.hashCode());
        result = prime * result
                + ((deviceUserAuth == null) ? 0 : deviceUserAuth.hashCode());
        result = prime * result
                + ((deviceUserId == null) ? 0 : deviceUserId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Device other = (Device) obj;
        if (id == null || other.id == null)
            return false;
        if(!id.equals(other.id))
            return false;
        if (deviceTypeId == null) {
            if (other.deviceTypeId != null)
                return false;
        } else if (!deviceTypeId.equals(other.deviceTypeId))
            return false;
        if (deviceUserAuth == null) {
            if (other.deviceUserAuth != null)
                return false;
        } else if (!deviceUserAuth.equals(other.deviceUserAuth))
            return false;
        if (deviceUserId == null) {
            if (other.deviceUserId != null)
                return false;
        } else if (!deviceUserId.equals(other.deviceUserId))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "Device [deviceName=" + deviceName + ", deviceUserId="
                + deviceUserId + ", deviceUserName=" + deviceUserName
                + ", deviceUserAuth=" + deviceUserAuth + ", domainAddress="
                + domainAddress + ", localAddress=" + localAddress
                + ", registed=" + registed + ", orionDeviceId="
                + orionDeviceId + ", localUUID=" + localUUID + ", httpPort="
                + httpPort + ", httpsPort=" + httpsPort + ", emailAccount="
                + emailAccount + "]";
    }

    public String getLanUrl() {
        String lanUrl = null;

        if (this.deviceTypeId != null
                && this.deviceTypeId.equalsIgnoreCase(MY_NET_CENTRAL)) {
            lanUrl = "https://" + this.localAddress + ":"
                    + MY_NET_CENTRAL_LAN_HTTPSPORT;
        } else if (this.localAddress != null && this.localAddress.startsWith("http:")) {
            lanUrl = this.localAddress;
        } else {
            lanUrl = "https://" + this.localAddress ;
        }

        return lanUrl;
    }

    public String getStreamingLanUrl() {
        String lanUrl = null;

        if (this.deviceTypeId != null
                && this.deviceTypeId.equalsIgnoreCase(MY_NET_CENTRAL)) {
            lanUrl = "http://" + this.localAddress + ":"
                    + MY_NET_CENTRAL_LAN_HTTPPORT;
        } else if (isSharingSupported() && !StringUtils.isEmpty(localDns)) {
            lanUrl = "https://" + localDns;
        } else if (this.localAddress != null && this.localAddress.startsWith("http:")) {
            lanUrl = this.localAddress;
        } else {
            lanUrl = "http://" + this.localAddress ;
        }

        return lanUrl;
    }

    /**
     * Same rule as the localDns case in getStreamingLanUrl: sharing-capable devices with a
     * localDns stream over https, and all others over http.
     */
    public String getStreamingWanUrl() {
        if (isSharingSupported()
          && !StringUtils.isEmpty(localDns)) {
            return getWanUrl(false);
        } else {
            return getWanUrl(true);
        }
    }

    public String getWanUrl(boolean isHttpPort) {
        String wanUrl = null;
        if (isHttpPort) {
            wanUrl = "http://" + this.domainAddress + ":"+httpPort;
        } else {
            wanUrl = "https://" + this.domainAddress + ":"+httpsPort;
        }
        return wanUrl;
    }

    /**
     * https unless the global FORCE_HTTP switch is on.
     */
    public String getWanUrl() {
        if (GlobalConstant.NetworkConstant.FORCE_HTTP) {
            return getWanUrl(true);
        }
        return getWanUrl(false);
    }

    /**
     * Reads nothing from the network. A bitmap is returned only when iconPath is set, lies under
     * the cached icon prefix, the flag is true and the file exists; every other case returns null.
     */
    public Bitmap getBitmap(boolean shouldFetchFromNetwork) {
        Bitmap deviceIconBitmap = null;
        if (this.iconPath != null) {
            // if it's a local path,
            if (isLocalPath() && shouldFetchFromNetwork) {
                File iconFile = new File(this.iconPath);
                if (iconFile.exists()) {
                    Log.d(tag, "Get device icon image from ~~~~~~>>>>>Local");
                    deviceIconBitmap = WdFilesThumbnailUtils
                            .getOriginalBitmap(iconFile);
                }
            }
        }

        return deviceIconBitmap;
    }

    /**
     * Calls startsWith on iconPath, so callers must check it for null first, as getBitmap does.
     */
    public boolean isLocalPath() {
        boolean isLocal = false;
        if (this.iconPath.startsWith(CACHE_ICON_PATH_PRE_STR)) {
            isLocal = true;
        }
        return isLocal;
    }

    /**
     * Clarify if this is a local device.
     * @return
     */
    public boolean isLocalDevice() {
        // Relies on deviceType.type, not on deviceTypeId, which the Local constructor sets.
        return deviceType != null
            && deviceType.type != null
            && deviceType.type.equalsIgnoreCase("Local");
    }

    /**
     * Clarify if this is an orion device.
     * @return
     */
    public boolean isOrionDevice() {
        return deviceType != null
            && deviceType.type != null
            && deviceType.type.equalsIgnoreCase("orion");
    }

    /**
     * check if this is a cloud device.
     *
     * @return
     */
    public boolean isCloudStorage() {
        // True for GoogleDrive, BaiduNetdisk, SkyDrive and Box types; isDropbox is not consulted.
        return isGoogleDrive()
                || isBaiduNetdisk()
                || isSkyDrive()
                || isBaiduNetdisk()
                || isBox();
    }

    public boolean isGoogleDrive() {
        // This and the type checks below share one pattern: a case-insensitive match on
        // deviceType.type, false when deviceType or its type is null.
        return deviceType != null
            && deviceType.type != null
            && deviceType.type.equalsIgnoreCase("GoogleDrive");
    }

    public boolean isDropbox() {
        return deviceType != null
            && deviceType.type != null
            && deviceType.type.equalsIgnoreCase("Dropbox");
    }

    public boolean isSkyDrive() {
        return deviceType != null
            && deviceType.type != null
            && deviceType.type.equalsIgnoreCase("SkyDrive");
    }

    public boolean isBox() {
        return deviceType != null
            && deviceType.type != null
            && deviceType.type.equalsIgnoreCase("Box");
    }

    public boolean isSDCard() {
        return deviceType != null
            && deviceType.type != null
            && deviceType.type.equalsIgnoreCase("SDCard");
    }

    public boolean isBaiduNetdisk() {
        return deviceType != null
            && deviceType.type != null
            && deviceType.type.equalsIgnoreCase("BaiduNetdisk");
    }

    /**
     * When an application is passed, its mIsDemo flag alone decides and the device type is not
     * looked at; only a null application falls back to the type match.
     */
    public boolean isDemoDevice(WdFilesApplication application) {
        if (application != null) {
            return application.mIsDemo.get();
        }
        return deviceType != null
           && deviceType.type != null
           && deviceType.type.equalsIgnoreCase("Demo Device");
    }

    /**
     * Clarify if the media art is supported.
     *
     * Media art is the rendition of edit format "d_185.jpg".
     *
     * Returns true if the mime type is image and the edit format exists.
     *
     * @param mimeType the requesting media file's mime type.
     * @return true if edit format of d_185.jpg is supported for the media art and false otherwise.
     */
    public boolean isOrionMediaCoverArtSupported(String mimeType) {
        // Devices passing isMediaSupported skip the version rules and answer by media type alone.
        if (isMediaSupported()) {
            return MimeTypeUtils.isMediaType(mimeType);
        }
        if(deviceType != null && deviceType.version != null){
            // The N900 type name reports cover art for images whatever its version; other media
            // types go on to the version check.
            if(StringUtils.isEquals("My Net N900 Central", deviceType.typeName)){
                if(MimeTypeUtils.isImage(mimeType)) {
                    return true;
                }
            }
            // Versions comparing below "2.1" get no cover art, e.g. version "2.0" with a video
            // type returns false, while "2.1" defers to isMediaType.
            if (StringUtils.compareVersions(deviceType.version, "2.1") < 0) {
                return false;
            }
            return MimeTypeUtils.isMediaType(mimeType);
        }
        return false;
    }

    /**
     * CHeck if need to check new/latest firmware.
     *
     * @return true if you need to otherwise false.
     */
    public boolean checkNewFirmwareNeeded() {
        // Needs an orion device with a non-empty deviceType.version at least "2.1". Any exception
        // from the comparison is logged and gives false.
        boolean rc = false;
        try {
            if (isOrionDevice()
              && deviceType != null
              && !StringUtils.isEmpty(deviceType.version)
              && StringUtils.compareVersions(deviceType.version, "2.1")>=0){
                rc = true;
            }
        } catch (Exception e) {
            Log.d(tag, e.getMessage());
        }
        return rc;
    }

    /**
     * Check if current device is in db.
     *
     * @return true if device exist in db.
     */
    public boolean isInDB() {
        // Looks the device up by orionDeviceId, not by id, and returns false when no database
        // agent is attached.
        if (mDatabaseAgent == null) {
            return false;
        }
        Device dbDevice = mDatabaseAgent.getDeviceByOrionDeviceId(this.orionDeviceId);


        if (dbDevice != null) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isStorageUsageSupported() {
        // Devices that pass isMediaSupported always report usage. Otherwise only the four listed
        // type names do, and a null deviceType gives false.
        if (isMediaSupported()) return true;
        if (deviceType != null) {
            //We should support only supported devices for Host my cloud
            return StringUtils.isEquals("WD My Cloud", deviceType.typeName)
                    || StringUtils.isEquals("WD My Cloud EX2", deviceType.typeName)
                    || StringUtils.isEquals("WD My Cloud Mirror", deviceType.typeName)
                    || StringUtils.isEquals("WD My Cloud EX4", deviceType.typeName);
        }
        return false;
    }

    public boolean isMediaSupported(){
        // Avatar devices pass with no version; otherwise deviceOrionVersion must be at least
        // "2.4", and null gives false.
        if (isAvatarDevice())   return true;
        if (deviceOrionVersion == null) return false;

        return StringUtils.versionCompare(deviceOrionVersion , "2.4") >= 0;
    }

    public boolean isDeviceSettingsSupported() {
        // Avatar devices pass only when logged in as the admin user name.
        if (isAvatarDevice() && TextUtils.equals(deviceUserName, DEVICE_ADMIN_NAME)) return true;
        boolean isSettingsSupported = false;
        // With no version known, the stored record for the same orionDeviceId decides. If it is an
        // admin, its admin flag and version are copied onto this object, so later calls take the
        // version branch. A non-admin or missing record leaves the version null, and the next call
        // queries again.
        if (deviceOrionVersion == null) {
            if(orionDeviceId == null || mDatabaseAgent == null) return false;
            Device device = mDatabaseAgent.getDeviceByOrionDeviceId(this.orionDeviceId);
            if (device != null && device.isAdmin) {
                isAdmin = true;
                deviceOrionVersion = device.deviceOrionVersion;
                isSettingsSupported = true;
            }
        } else {
            // Requires both a version of at least "2.0" and the admin flag; an admin on "1.9" gets
            // false.
            isSettingsSupported =  StringUtils.versionCompare(deviceOrionVersion, "2.0") >= 0 && isAdmin;
        }
        return isSettingsSupported;
    }

    public boolean isNewerAvatarVersion() {
        if(!isAvatarDevice())return false;
        // deviceType is non-null here because isAvatarDevice returns false when it is null.
        if (deviceType.version == null) {
            return false;
        }
        return StringUtils.versionCompare(deviceType.version, "2.4.1") >= 0;
    }

    public boolean isAvatarDevice() {
        // A type that is Korra or KorraPlus is never treated as avatar, even if isAvatar() would
        // also be true; isPassportDevice groups all three together.
        boolean avatar = false;
        if (deviceType != null) {
            if (this.deviceType.isKorra() || this.deviceType.isKorraPlus()) {
                avatar = false;
            } else {
                avatar = this.deviceType.isAvatar();
            }
        }
        return avatar;
    }

    public boolean isKorraDevice() {
        return deviceType != null && (deviceType.isKorra() || deviceType.isKorraPlus());
    }

    public boolean isLegacyDevice() {
        // Matches deviceType.modelName case-insensitively against three legacy model names; a null
        // modelName gives false.
        return deviceType != null
                && deviceType.modelName != null
                && ("TwonkyMedia Server".equalsIgnoreCase(deviceType.modelName)
                || "MyBookLive".equalsIgnoreCase(deviceType.modelName)
                || "MyBookLiveDuo".equalsIgnoreCase(deviceType.modelName));
    }

    public String getDeviceName(Context context) {
        // Stored names are replaced by localized resource strings for BaiduNetdisk, SkyDrive and
        // SDCard types; other types return deviceName unchanged, which may be null.
        String deviceName1 = this.deviceName;

        if(isBaiduNetdisk()){

            // Default for every locale; only TRADITIONAL_CHINESE switches to the traditional
            // string below, and the simplified branch sets the same value again.
            deviceName1 = context.getResources().getString(R.string.baidu_netdisk_chinese_name);

            // add Baidu zh name for Chinese locale.
            Locale defaultLocale = Locale.getDefault();
            if (defaultLocale != null
                    && (defaultLocale.equals(Locale.SIMPLIFIED_CHINESE) || defaultLocale
                    .equals(Locale.TRADITIONAL_CHINESE))) {
                if (defaultLocale.equals(Locale.SIMPLIFIED_CHINESE)) {
                    deviceName1 = context.getResources().getString(R.string.baidu_netdisk_chinese_name);
                } else if (defaultLocale.equals(Locale.TRADITIONAL_CHINESE)) {
                    deviceName1 = context.getResources().getString(R.string.baidu_netdisk_chinese_traditional_name);
                }
            }

        } else if (isSkyDrive()) {
			deviceName1 = context.getResources().getString(R.string.one_drive);
		} else if (isSDCard()) {
            deviceName1 = context.getResources().getString(R.string.sdcard_device_name);
        }
        return deviceName1;
    }
    
    /**
     * Check if current device support sharing api.
     * Only orion devices (not avatar or korra) with version 2.6 or above.
     *
     * @return  true if supported ,otherwise false.
     */
    public boolean isSharingSupported() {
        // The result also steers getStreamingLanUrl and getStreamingWanUrl toward https through
        // localDns.
        boolean isSupported = false;

        //Check with avatar firstly.
        if (isAvatarDevice() || isKorraDevice()) {
            isSupported = false;
        } else if (isOrionDevice()) {
            // A null version leaves sharing off even for orion devices; "2.6" or above turns it
            // on.
            if (deviceOrionVersion != null ) {
                if (StringUtils.versionCompare(deviceOrionVersion, "2.6") >= 0) {
                    isSupported = true;
                }
            }
        }
        return isSupported;
    }
    
    /**
     * True for non-avatar orion devices with version 2.7 or above.
     */
    public boolean isMyCloudOS21Supported() {
        // Unlike isSharingSupported, only avatar devices are excluded here, so a Korra device of
        // orion type with version "2.7" or above returns true.
        boolean isSupported = false;

        //Check with avatar firstly.
        if (isAvatarDevice()) {
            isSupported = false;
        } else if (isOrionDevice()) {
            if (deviceOrionVersion != null
                    && StringUtils.versionCompare(deviceOrionVersion,
                            "2.7") >= 0) {
                isSupported = true;
            }
        }
        return isSupported;
    }

    public boolean isAutoUploadEnabled() {
        // Requires the orion type, a non-avatar device and the stored autoUpload flag all at once.
        return isOrionDevice() && !isAvatarDevice() && autoUpload;
    }

    //If devices has connection type which is not none for cloudaccess, then return true, otherwise false.
    public boolean isCloudAccessEnabled() {
        // Any non-zero connectionType counts, positive or negative.
        return connectionType != 0;
    }

    public boolean isPassportDevice(){
        // Covers Korra, KorraPlus and Avatar types, so it is true whenever isAvatarDevice or
        // isKorraDevice is true; a null deviceType gives false.
        boolean isPassport = false;
        if(this.deviceType != null){
            isPassport = this.deviceType.isKorra() || this.deviceType.isKorraPlus() || this.deviceType.isAvatar();
        }
        return isPassport;
    }
}
