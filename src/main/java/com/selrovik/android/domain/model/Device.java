/*
 * Holds the connection, account and feature data of one storage target, kept mostly in public
 * mutable fields that callers set directly. Type predicates read deviceType.type and steer root
 * selection in getRoot and getRootFile, while version comparisons on deviceType.version or
 * deviceOrionVersion decide which features apply. The URL builders join localAddress or
 * domainAddress with a scheme and port for LAN, streaming and WAN access. Equality needs matching
 * non-null ids plus matching type id, auth and user id, and the hash covers those last three.
 */
package com.selrovik.android.domain.model;

import com.selrovik.android.domain.GlobalConstant;
import com.selrovik.android.domain.util.FileUtils;
import com.selrovik.android.domain.util.Log;
import com.selrovik.android.domain.util.StringUtils;

import java.io.File;

public class Device {
    private static final String tag = Log.getTag(Device.class);
    public static final String BOX_ROOT_ID = "0";
    public static final String SYK_DRIVE_ROOT_ID = "me/skydrive";
    public static final String ROOT_35G = "/";
    public static final String DEVICE_ADMIN_NAME = "admin";
    private static final String CACHE_ICON_PATH_PRE_STR = "/mnt/sdcard/Android/data/com.selrovik.wd2go/icons/";

    public static final String MY_NET_CENTRAL = "my_net_n900_central";
    public static final String MY_NET_CENTRAL_LAN_HTTPPORT = "1280";
    public static final String MY_NET_CENTRAL_LAN_HTTPSPORT = "1643";
    public static final String MY_PASSPORT_WIRELESS = "my_passport_wireless";
    public static final String AVATAR_NORMAL_ROOT_PATH = "/Public";
    public static final String AVATAR_ADMIN_ROOT_PATH = "/Public";
    public static final String AVATAR_SDCARD_PATH = "/Public/SD Card Imports";
    public static final String AVATAR_PUBLIC_DIR_NAME = "Public";

    public static final int DEFAULT_HTTP_PORT = 80;
    public static final int DEFAULT_HTTPS_PORT = 443;

    public String id;

    public String deviceTypeId;

    public String orionDeviceId;

    public String deviceName;

    public String deviceUserId;

    public String deviceUserName;

    public String deviceUserAuth;

    public String domainAddress;

    public String localAddress;

    public String iconPath;

    public String deviceCSUserId;
    public String deviceCSUserAuth;
    public long autoUploadDate;

    public int type;

    public String deviceOrionVersion;
    public String localUUID;
    /**
     * These ports feed only getWanUrl; the LAN builders never read them.
     */
    public int httpPort = DEFAULT_HTTP_PORT;
    public int httpsPort = DEFAULT_HTTPS_PORT;

    public boolean registed = false;
    public String autoUploadPath;
    public long createdDate;
    public boolean autoUpload;
    public DeviceType deviceType;
    public String mHomeSsid;
    public boolean mAutoUpdateEnabled;
    public boolean mEulaAccepted;
    public boolean mSdcardSlurpEnabled;
    public String mHomePassword;
    public boolean isCheckedReadOnly = false;
    public boolean mUsbSlurpEnabled;
    public String dac;
    public boolean mLite;
    public String firmwareVersion;
    public boolean haveInternetAccess;
    public String serial_no;

    public boolean emailAccount = false;

    public boolean isAdmin = false;

    public String ssidFreq24;
    public String passwordFreq24;
    public String ssidFreq5;
    public String passwordFreq5;

    /**
     * volatile makes a write from one thread visible to reads on other threads without locking.
     */
    public volatile boolean needGetNewIp;

    public Device() {
    }

    /**
     * Builds a placeholder whose identity, address and icon fields are all the text "Local",
     * marked as registered and stamped with the current time.
     */
    public Device(boolean local) {
        deviceTypeId = "Local";
        orionDeviceId = "Local";
        deviceName = "Local";
        deviceUserId = "Local";
        deviceUserName = "Local";
        deviceUserAuth = "Local";
        domainAddress = "Local";
        localAddress = "Local";
        iconPath = "Local";
        registed = true;

        createdDate = System.currentTimeMillis();
        emailAccount = false;

    }

    public Device(String deviceTypeId, String orionDeviceId, String deviceName, String deviceUserId, String deviceUserName,
                  String deviceUserAuth, String domainAddress, String localAddress, String iconPath,
                  String registed, String createdDate, String emailAccount) {
        this.deviceTypeId = deviceTypeId;
        this.orionDeviceId = orionDeviceId;
        this.deviceName = deviceName;
        this.deviceUserId = deviceUserId;
        this.deviceUserName = deviceUserName;
        this.deviceUserAuth = deviceUserAuth;
        this.domainAddress = domainAddress;
        this.localAddress = localAddress;
        this.iconPath = iconPath;
        // Boolean.parseBoolean yields true only for "true" in any letter case and false for
        // anything else, null included, while Long.parseLong throws NumberFormatException when
        // createdDate is null or not a whole number.
        this.registed = Boolean.parseBoolean(registed);
        this.createdDate = Long.parseLong(createdDate);
        this.emailAccount = Boolean.parseBoolean(emailAccount);
        // autoUpload starts off and autoUploadDate takes the construction time rather than a
        // passed value.
        autoUpload = false;
        autoUploadDate = System.currentTimeMillis();
    }

    public String getRoot() {

        // For an SD-card device the root comes from FileUtils.getSdcards: a single entry is
        // returned as is, otherwise the parent of the second entry, so a second entry of
        // /storage/ABCD-1234 gives /storage; an empty array throws at list[1]. Every other type
        // uses /.
        if (isSDCard()) {
            String[] list = FileUtils.getSdcards(true, false);
            if (list.length == 1) {
                return list[0];
            } else {
                return new File(list[1]).getParentFile().getAbsolutePath();
            }

        } else {
            return ROOT_35G;
        }
    }

    public WdFile getSDCardFolder() {
        // The folder is named by FileUtils.getName on the fixed path, dated with this device's
        // createdDate and bound back to this device.
        WdFile folder = new WdFile();
        folder.fullPath = AVATAR_SDCARD_PATH;
        folder.name = FileUtils.getName(folder.fullPath);
        folder.isFolder = true;
        folder.modifiedDate = createdDate;
        folder.setDevice(this);
        return folder;
    }

    public WdFile getRootFile() {

        String rootPath = getRoot();

        WdFile folder = new WdFile();
        folder.fullPath = rootPath;
        folder.name = FileUtils.getName(rootPath);
        folder.isFolder = true;
        // SkyDrive gets me/skydrive, GoogleDrive gets root, and every other type, local and SD
        // card included, falls back to BOX_ROOT_ID "0".
        if (isSkyDrive()) {
            folder.objectId = SYK_DRIVE_ROOT_ID;
        } else if (isGoogleDrive()) {
            folder.objectId = "root";
        } else {
            folder.objectId = BOX_ROOT_ID;
        }
        folder.modifiedDate = createdDate;
        folder.setDevice(this);

        return folder;
    }

    @Override
    public int hashCode() {
        // Mixes deviceTypeId, deviceUserAuth and deviceUserId with the usual 31 multiplier, nulls
        // counting as 0; leaving id out still agrees with equals, since equal devices share these
        // three fields.
        final int prime = 31;
        int hash = 1;
        hash = prime * hash + ((deviceTypeId == null) ? 0 : deviceTypeId.hashCode());
        hash = prime * hash + ((deviceUserAuth == null) ? 0 : deviceUserAuth.hashCode());
        hash = prime * hash + ((deviceUserId == null) ? 0 : deviceUserId.hashCode());
        return hash;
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

        // Distinct objects are equal only when both ids are non-null and match, so a device with a
        // null id equals nothing but itself through the identity check above.
        if (id == null || other.id == null || !id.equals(other.id)) {
            return false;
        }

        // Once the ids match, deviceTypeId, deviceUserAuth and deviceUserId must each be equal,
        // two nulls counting as a match.
        if (this.deviceTypeId == null) {
            if (other.deviceTypeId != null)
                return false;
        } else if (!this.deviceTypeId.equals(other.deviceTypeId))
            return false;
        if (this.deviceUserAuth == null) {
            if (other.deviceUserAuth != null)
                return false;
        } else if (!this.deviceUserAuth.equals(other.deviceUserAuth))
            return false;
        if (this.deviceUserId == null) {
            if (other.deviceUserId != null)
                return false;
        } else if (!this.deviceUserId.equals(other.deviceUserId))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "Device [" +
                "deviceName=" + deviceName +
                ", deviceUserId=" + deviceUserId +
                ", deviceUserName=" + deviceUserName +
                ", deviceUserAuth=" + deviceUserAuth +
                ", domainAddress=" + domainAddress +
                ", localAddress=" + localAddress +
                ", registed=" + registed +
                ", orionDeviceId=" + orionDeviceId +
                ", localUUID=" + localUUID +
                ", httpPort=" + httpPort +
                ", httpsPort=" + httpsPort +
                ", emailAccount=" + emailAccount +
                "]";

    }

    public String getLanUrl() {
        String url = null;
        if (deviceTypeId != null &&
                deviceTypeId.equalsIgnoreCase(MY_NET_CENTRAL)) {
            url = "https://" + localAddress + ":" + MY_NET_CENTRAL_LAN_HTTPSPORT;
        } else if (localAddress != null && localAddress.startsWith("http:")) {
            url = localAddress;
        } else {
            url = "https://" + localAddress;
        }

        return url;
    }

    public String getStreamingLanUrl() {
        String url = null;
        if (deviceTypeId != null &&
                deviceTypeId.equalsIgnoreCase(MY_NET_CENTRAL)) {
            url = "http://" + localAddress + ":" + MY_NET_CENTRAL_LAN_HTTPPORT;
        } else if (localAddress != null && localAddress.startsWith("http:")) {
            url = localAddress;
        } else {
            url = "http://" + localAddress;
        }

        return url;
    }

    public String getWanUrl(boolean bHttpConnection) {
        String url = null;
        if (bHttpConnection) {
            url = "http://" + domainAddress + ":" + httpPort;
        } else {
            url = "https://" + domainAddress + ":" + httpsPort;
        }
        return url;
    }

    public String getWanUrl() {
        // GlobalConstant.NetworkConstant.FORCE_HTTP picks the scheme: true selects HTTP with
        // httpPort, false HTTPS with httpsPort.
        return getWanUrl(GlobalConstant.NetworkConstant.FORCE_HTTP);
    }

    public boolean isLocalPath() {
        // iconPath must be non-null here, since startsWith on null throws NullPointerException.
        return iconPath.startsWith(CACHE_ICON_PATH_PRE_STR);
    }

    /**
     * Each type predicate compares deviceType.type case-insensitively to one fixed name and
     * returns false when deviceType or its type is null, so at most one of them is true for a
     * device.
     */
    public boolean isLocalDevice() {
        if (deviceType != null && deviceType.type != null) {
            return deviceType.type.equalsIgnoreCase("Local");
        } else {
            return false;
        }
    }

    public boolean isOrionDevice() {
        if (deviceType != null && deviceType.type != null) {
            return deviceType.type.equalsIgnoreCase("orion");
        } else {
            return false;
        }
    }

    public boolean isGoogleDrive() {
        if (deviceType != null && deviceType.type != null) {
            return deviceType.type.equalsIgnoreCase("GoogleDrive");
        } else {
            return false;
        }
    }

    public boolean isDropbox() {
        if (deviceType != null && deviceType.type != null) {
            return deviceType.type.equalsIgnoreCase("Dropbox");
        } else {
            return false;
        }
    }

    public boolean isSkyDrive() {
        if (deviceType != null && deviceType.type != null) {
            return deviceType.type.equalsIgnoreCase("SkyDrive");
        } else {
            return false;
        }
    }

    public boolean isBox() {
        if (deviceType != null && deviceType.type != null) {
            return deviceType.type.equalsIgnoreCase("Box");
        } else {
            return false;
        }
    }

    public boolean isSDCard() {
        if (deviceType != null && deviceType.type != null) {
            return deviceType.type.equalsIgnoreCase("SDCard");
        } else {
            return false;
        }
    }

    public boolean isBaiduNetdisk() {
        if (deviceType != null && deviceType.type != null) {
            return deviceType.type.equalsIgnoreCase("BaiduNetdisk");
        } else {
            return false;
        }
    }

    public boolean checkNewFirmwareNeeded() {
        try {
            // True only for an orion device whose non-empty deviceType.version gives zero or more
            // from StringUtils.compareVersions against 2.1; any exception there is logged at debug
            // level and the result is false.
            if (isOrionDevice() && deviceType != null
                    && !StringUtils.isEmpty(deviceType.version)
                    && StringUtils.compareVersions(deviceType.version, "2.1") >= 0) {
                return true;
            }
        } catch (Exception e) {
            Log.d(tag, e.getMessage());
        }
        return false;
    }

    public boolean isStorageUsageSupported() {
        // Media support implies storage-usage support; otherwise deviceType.typeName must exactly
        // match one of four fixed model names through StringUtils.isEquals.
        if (isMediaSupported()) {
            return true;
        } else {
            if (deviceType != null) {
                if (StringUtils.isEquals("WD My Cloud", deviceType.typeName)
                        || StringUtils.isEquals("WD My Cloud EX2", deviceType.typeName)
                        || StringUtils.isEquals("WD My Cloud Mirror", deviceType.typeName)
                        || StringUtils.isEquals("WD My Cloud EX4", deviceType.typeName)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    public boolean isMediaSupported() {
        // Avatar devices always qualify; others need a non-null deviceOrionVersion that
        // StringUtils.versionCompare puts at zero or more against 2.4, and deviceType.version
        // plays no part.
        if (isAvatarDevice()) {
            return true;
        } else {
            if (deviceOrionVersion != null) {
                return StringUtils.versionCompare(deviceOrionVersion, "2.4") >= 0;
            } else {
                return false;
            }
        }
    }

    public boolean isNewerAvatarVersion() {
        // Only avatar devices with a non-null deviceType.version are compared, against 2.4.1.
        if (isAvatarDevice() && deviceType != null && deviceType.version != null) {
            return StringUtils.versionCompare(deviceType.version, "2.4.1") >= 0;
        } else {
            return false;
        }
    }

    public boolean isAvatarDevice() {
        if (deviceType != null) {
            return deviceType.isAvatar();
        } else {
            return false;
        }
    }

    public boolean isKorraDevice() {
        if (deviceType != null) {
            // Counts both the Korra and the Korra Plus checks of DeviceType.
            return deviceType.isKorra() || deviceType.isKorraPlus();
        } else {
            return false;
        }
    }

    public boolean isSharingSupported() {
        // Avatar devices never share; an orion device shares when deviceOrionVersion compares at
        // zero or more against 2.6, and any other type or a null version gives false.
        if (isAvatarDevice()) {
            return false;
        } else {
            if (isOrionDevice()) {
                if (deviceOrionVersion != null) {
                    return StringUtils.versionCompare(deviceOrionVersion, "2.6") >= 0;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

}
