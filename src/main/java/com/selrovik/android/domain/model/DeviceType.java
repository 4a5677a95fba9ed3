/*
 * Describes one kind of storage device as a row of the DeviceType table, and converts it between a
 * database Cursor, ContentValues and an Android Parcel, each carrying the same twelve fields.
 * Alongside the row it keeps a static icon cache prefix, set by initDir, that isLocalPath uses to
 * tell whether iconPath points into local storage. It also keeps a Bitmap that generateImage fills
 * by downloading iconLink. The static factories build placeholder instances, and the is-methods
 * classify a row by comparing modelName and typeName, ignoring case, with model constants from
 * LocalDevice.
 */
package com.selrovik.android.domain.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.selrovik.android.domain.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 
 * Device type info, stored in the DeviceType table.
 * 
 *
 */
public class DeviceType extends DatabaseBean implements Parcelable{
	private static final String tag = Log.getTag(DeviceType.class);
	
    /**
     * Returned unchanged by getUploadRootPath for every instance.
     */
    final static String ORION_1_1_UPLOAD_ROOT_PATH = "/Public";

    /**
     * Column names shared by the Cursor constructor and toContentValues, so renaming one here
     * changes both the read key and the write key.
     */
    public interface DeviceTypeTable {
        String TABLE_NAME = "DeviceType";

        String COLUME_ID = "id";
        String COLUME_TYPE = "type";
        String COLUME_VERSION = "version";
        String COLUME_TYPE_NAME = "typeName";
        String COLUME_HELP_LINK = "helpLink";
        String COLUME_TIPS = "tips";
        String COLUME_ICON_PATH = "iconPath";
        String COLUME_MODIFIED_DATE = "modifiedDate";
        String COLUME_ICON_LINK = "iconLink";
        String COLUME_MODEL_NAME = "modelName";
        String COLUME_MODEL_NUMBER = "modelNumber";
        String COLUME_TYPE_ID = "typeId";

        /**
         * Lists the twelve columns in field order; the Cursor constructor looks each column up by
         * name rather than by its position in this array.
         */
        public static final String[] COLUMES = {
            COLUME_ID, COLUME_TYPE, COLUME_VERSION, COLUME_TYPE_NAME,
                COLUME_HELP_LINK, COLUME_TIPS, COLUME_ICON_PATH,
                COLUME_MODIFIED_DATE, COLUME_ICON_LINK, COLUME_MODEL_NAME, COLUME_MODEL_NUMBER, COLUME_TYPE_ID
        };
    }
    
    /**
     * Holds the same string as DeviceTypeTable.TABLE_NAME; getTableName returns this copy, so the
     * two must change together.
     */
    private static final String TABLE_NAME = "DeviceType";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
    
    public static final String ORION_VERION_RV = "1.0";

    public static final String ORION_VERION_AVATAR = "2.4.1";
    
    public static final String ORION_VERION_35G = "1.1";

    public static final String ORION_VERION_BALI = "2.0";

    public static final String ORION_VERION_MYCLOUD = "2.1";

    public static final String ORION_VERION_SEQUOIA = "2.4";

    public static final String ORION_VERION_UNKNOWN = "*.*";
    
    public static final String ORION_VERSION_SHARING = "2.6";
    
    public static final String ORION_VERSION_WDCLOUD = "2.5";

    public static final String ORION_VERSION_KORRA = "2.7";
    
    public static final String ORION_VERSION_MYCLOUDOS_21 = "2.7";
    
    public static final String TYPE_LOCAL = "Local";

    public static final String TYPE_CLOUD = "Cloud";

    public static final String TYPE_ORION = "orion";

    public static final String TYPE_ORION_AGENT = "Orion35G";

    public static final String TYPE_WDCLOUD = "WD Cloud";

    public static final String TYPE_BALI = "WD Venue";

    public static final String TYPE_AVATAR = "My Passport Wireless";

    public static final String TYPE_KORRA_LITE = "My Passport Wireless";

    public static final String TYPE_KORRA = "My Passport Wireless_2.7";

    public static final String TYPE_KORRA_PLUS = "My Passport Wireless SSD_2.7";

    public static final String TYPE_DEMO_DEVICE = "Demo Device";

    public static final String TYPE_MYCLOUD = "WD My Cloud";
    
    public static final String TYPE_MYCLOUD_MIRROR = "WD My Cloud Mirror";
    
    public static final String TYPE_MIONET = "mionet";

    /** The device type is MyCloud EX2 */
    public static final String TYPE_MYCLOUD_EX2 = "WD My Cloud EX2";

    /** The device type is MyCloud EX2 100 */
    public static final String TYPE_MYCLOUD_EX2100 = "WD My Cloud EX2100";

    /** The device type is MyCloud EX4 */
    public static final String TYPE_MYCLOUD_EX4 = "WD My Cloud EX4";

    /** The device type is MyCloud EX4 100 */
    public static final String TYPE_MYCLOUD_EX4100 = "WD My Cloud EX4100";

    /** The device type is MyCloud DL2100 */
    public static final String TYPE_MYCLOUD_DL2100 = "WD My Cloud DL2100";

    /** The device type is MyCloud DL4100 */
    public static final String TYPE_MYCLOUD_DL4100 = "WD My Cloud DL4100";
    
    public static final String TYPE_MYBOOKLIVE = "My Book Live";

    public static final String TYPE_MYBOOKLIVE_DUO = "My Book Live Duo";

    public static final String TYPE_WD_ROUTER = "My Net N900 Central";

    public static final String TYPE_SDCARD = "SDCard";

    public static final String TYPE_DROPBOX = "Dropbox";

    public static final String TYPE_BOX = "Box";

    public static final String TYPE_SKYDRIVE = "SkyDrive";

    public static final String TYPE_GOOGLE_DRIVE = "GoogleDrive";
    
    public static final String GOOGLE_DRIVE_NAME = "Google Drive";

    public static final String TYPE_BAIDU_NETDISK = "BaiduNetdisk";

    public static final String[] TYPE_DEVICE_AGENTS = {
            DeviceType.TYPE_ORION_AGENT, DeviceType.TYPE_GOOGLE_DRIVE, DeviceType.TYPE_DROPBOX,
            DeviceType.TYPE_SKYDRIVE, DeviceType.TYPE_BOX, DeviceType.TYPE_BAIDU_NETDISK,
            DeviceType.TYPE_SDCARD
    };
    
    public static final String AVATAR_FW_HVM ="1.01.09";

    /**
     * Values reported by getImageState; within this class only isLocalPath changes the state,
     * setting IMAGE_DATA_INSERT, and IMAGE_DATA_NORMAL is never assigned here.
     */
    public static final int IMAGE_DATA_NORMAL = 1;

    public static final int IMAGE_DATA_INSERT = 2;

    public static final int IMAGE_DATA_UPDATE = 3;

    /**
     * Not written to the table or the Parcel, so it is lost across both round trips.
     */
    public String fileName;

    /**
     * Starts as IMAGE_DATA_UPDATE; it is neither stored nor parceled, so each rebuilt instance
     * starts over from this value.
     */
    private int imageState = IMAGE_DATA_UPDATE;

    public String type;

    public String version;

    public String typeName;

    public String helpLink;

    public String tips;

    public String iconPath;

    public long modifiedDate;

    public String iconLink;

    public String modelName;

    public String modelNumber;

    public long typeId;

    /**
     * Calls initDir, so building any instance this way also resets the icon prefix that all
     * instances share.
     */
    public DeviceType() {
        initDir();
    }

    /**
     * Reads the row the cursor is currently positioned on, finding each column by name through
     * DeviceTypeTable, so the projection order does not matter; it ends with initDir like the
     * no-arg constructor.
     */
    public DeviceType(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex(DeviceTypeTable.COLUME_ID));
        type = cursor.getString(cursor.getColumnIndex(DeviceTypeTable.COLUME_TYPE));
        version = cursor.getString(cursor.getColumnIndex(DeviceTypeTable.COLUME_VERSION));
        typeName = cursor.getString(cursor.getColumnIndex(DeviceTypeTable.COLUME_TYPE_NAME));
        helpLink = cursor.getString(cursor.getColumnIndex(DeviceTypeTable.COLUME_HELP_LINK));
        tips = cursor.getString(cursor.getColumnIndex(DeviceTypeTable.COLUME_TIPS));
        iconPath = cursor.getString(cursor.getColumnIndex(DeviceTypeTable.COLUME_ICON_PATH));
        modifiedDate = cursor
                .getLong(cursor.getColumnIndex(DeviceTypeTable.COLUME_MODIFIED_DATE));
        iconLink = cursor.getString(cursor.getColumnIndex(DeviceTypeTable.COLUME_ICON_LINK));
        modelName = cursor
                .getString(cursor.getColumnIndex(DeviceTypeTable.COLUME_MODEL_NAME));
        modelNumber = cursor
                .getString(cursor.getColumnIndex(DeviceTypeTable.COLUME_MODEL_NUMBER));
        typeId = cursor.getLong(cursor.getColumnIndex(DeviceTypeTable.COLUME_TYPE_ID));
        initDir();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later field. This constructor does not call initDir.
     */
    public DeviceType(Parcel parcel) {
        id = parcel.readString();
        type = parcel.readString();
        version = parcel.readString();
        typeName = parcel.readString();
        helpLink = parcel.readString();
        tips = parcel.readString();
        iconPath = parcel.readString();
        modifiedDate = parcel.readLong();
        iconLink = parcel.readString();
        modelName = parcel.readString();
        modelNumber = parcel.readString();
        typeId = parcel.readLong();
    }

    /**
     * Sets a static prefix shared by all instances, rewritten by every instance built through the
     * other constructors. For example, a storage root of /sdcard gives
     * /sdcard/Android/data/com.selrovik.wd2go/icons/. With no directory returned, it falls back to the
     * bare relative path.
     */
    private void initDir() {
        // The storage directory is fetched on every call, so the prefix follows the current
        // storage root.
        File cache = Environment.getExternalStorageDirectory();
        if (cache != null) {
            CACHE_ICON_PATH_PRE_STR = cache.getAbsolutePath() + CACHE_ICON_DIR_STR;
        } else {
            CACHE_ICON_PATH_PRE_STR = CACHE_ICON_DIR_STR;
        }
    }

    @Override
    public ContentValues toContentValues() {
        // Writes all twelve columns, including id; a null string field is stored as a null value
        // under its column.
        ContentValues values = new ContentValues();
        values.put(DeviceTypeTable.COLUME_ID, id);
        values.put(DeviceTypeTable.COLUME_TYPE, type);
        values.put(DeviceTypeTable.COLUME_VERSION, version);
        values.put(DeviceTypeTable.COLUME_TYPE_NAME, typeName);
        values.put(DeviceTypeTable.COLUME_HELP_LINK, helpLink);
        values.put(DeviceTypeTable.COLUME_TIPS, tips);
        values.put(DeviceTypeTable.COLUME_ICON_PATH, iconPath);
        values.put(DeviceTypeTable.COLUME_MODIFIED_DATE, modifiedDate);
        values.put(DeviceTypeTable.COLUME_ICON_LINK, iconLink);
        values.put(DeviceTypeTable.COLUME_MODEL_NAME, modelName);
        values.put(DeviceTypeTable.COLUME_MODEL_NUMBER, modelNumber);
        values.put(DeviceTypeTable.COLUME_TYPE_ID, typeId);
        return values;
    }

    @Override
    public String toString() {
        // Leaves out iconLink, modelName, modelNumber and typeId, so two instances that differ
        // only in those fields print the same text.
        return "DeviceType [id=" + id + ", type=" + type + ", version=" + version + ", typeName="
                + typeName + ", helpLink=" + helpLink + ", tips=" + tips + ", iconPath="
                + iconPath + ", modifiedDate==" + modifiedDate + "]";
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must mirror the Parcel constructor; image, fileName and imageState are not
        // written, so the receiving side gets a null image and the default image state.
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(version);
        dest.writeString(typeName);
        dest.writeString(helpLink);
        dest.writeString(tips);
        dest.writeString(iconPath);
        dest.writeLong(modifiedDate);
        dest.writeString(iconLink);
        dest.writeString(modelName);
        dest.writeString(modelNumber);
        dest.writeLong(typeId);
    }

    /**
     * Rebuilds instances through the Parcel constructor, which skips initDir, so on the receiving
     * side the shared icon prefix can stay null until isLocalPath sets it.
     */
    public static final Creator<DeviceType> CREATOR = new Creator<DeviceType>() {
        @Override
        public DeviceType createFromParcel(Parcel source) {
            return new DeviceType(source);
        }

        @Override
        public DeviceType[] newArray(int size) {
            return new DeviceType[size];
        }
    };

    /**
     * Set only by generateImage, and not stored in the table or the Parcel.
     */
    public Bitmap image;

    /**
     * Downloads the icon from the stored iconLink, keeps it in image and returns it.
     */
    public Bitmap generateImage() {
        return generateImage(iconLink);
    }

    /**
     * Does blocking network I/O on the calling thread. When connecting or reading throws an
     * IOException, or BitmapFactory cannot decode the stream, it returns null and also sets image
     * to null, so a previous image is replaced either way.
     */
    public Bitmap generateImage(final String strURL) {
        Bitmap bitmap = null;

        InputStream inputstream = null;
        try {
            URL myFileUrl = new URL(strURL);
            // The cast needs an http or https URL; another scheme yields a connection of a
            // different class and fails the cast with a ClassCastException, which the catch below
            // does not handle.
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            inputstream = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(inputstream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the stream is released whether or not decoding succeeded.
            if (inputstream != null) {
                try {
                    inputstream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        image = bitmap;
        return image;
    }

    /**
     * A compile-time constant, so initDir can use it even though it is declared below the
     * constructors.
     */
    private final static String CACHE_ICON_DIR_STR = "/Android/data/com.selrovik.wd2go/icons/";

    /**
     * Null until the first call to initDir.
     */
    private static String CACHE_ICON_PATH_PRE_STR;

    public int getImageState() {
        return imageState;
    }

    /**
     * Tells whether iconPath lies under the icon cache prefix: with a prefix of /root/icons/, the
     * path /root/icons/a.png gives true and an http link gives false. A null iconPath returns
     * false and also sets imageState to IMAGE_DATA_INSERT, so calling this method changes what
     * getImageState reports afterward.
     */
    public boolean isLocalPath() {
        if (iconPath == null) {
            imageState = IMAGE_DATA_INSERT;
            return false;
        }
        // Instances built from a Parcel never ran initDir, so the prefix can still be unset at
        // this point.
        if (CACHE_ICON_PATH_PRE_STR == null) {
            initDir();
        }
        String pathHead = CACHE_ICON_PATH_PRE_STR;
        if (pathHead == null)
            return false;
        return iconPath.startsWith(pathHead);
    }

    /**
     * Builds a placeholder that copies the id into type, typeName and iconPath, with version
     * ORION_VERION_RV. Because iconPath is the bare id, isLocalPath returns true only if the id
     * itself starts with the icon prefix.
     */
    public static DeviceType generateDeviceType(String id) {
        DeviceType deviceType = new DeviceType();
        deviceType.id = id;
        deviceType.type = id;
        deviceType.version = ORION_VERION_RV;
        deviceType.typeName = id;
        deviceType.iconPath = id;
        return deviceType;
    }
    
    public String getUploadRootPath() {
        return ORION_1_1_UPLOAD_ROOT_PATH;
    }
    
    /**
     * Fills the text fields with TYPE_AVATAR, sets type to TYPE_ORION and version to
     * ORION_VERION_MYCLOUD, and sets modelName to LocalDevice.WD_AVATAR, so isAvatar returns true
     * through its first check; typeId stays 0.
     */
    public static DeviceType generateAvatarDeviceType() {
        DeviceType deviceType = new DeviceType();
        deviceType.id = TYPE_AVATAR;
        deviceType.type = TYPE_ORION;
        deviceType.version = ORION_VERION_MYCLOUD;
        deviceType.typeName = TYPE_AVATAR;
        deviceType.iconPath = TYPE_AVATAR;
        deviceType.modelName = LocalDevice.WD_AVATAR;
        deviceType.helpLink = TYPE_AVATAR;
        deviceType.tips = TYPE_AVATAR;
        return deviceType;
    }

    /**
     * Ignores model and returns name unchanged; for example, ("A", "B") gives "A".
     */
    public static String generateDeviceTypeId(String name, String model) {
        return name;
    }

    /**
     * Hashes type, typeName and modelName, a subset of the fields equals compares, so any two
     * instances equal under equals share a hash code. With all three null the result is
     * 31*(31*(31*1+0)+0)+0 = 29791.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (type == null ? 0 : type.hashCode());
        result = prime * result + (typeName == null ? 0 : typeName.hashCode());
        result = prime * result + (modelName == null ? 0 : modelName.hashCode());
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
        DeviceType other = (DeviceType) obj;
        if ( id == null || other.id == null ) {
        	return false;
        } else {
        	if (!id.equals(other.id)) {
            	return false;
            }
        }
        
        if (type == null) {
            if (other.type != null)
                return false;
        } else if (!type.equals(other.type))
            return false;
        if (typeName == null) {
            if (other.typeName != null)
                return false;
        } else if (!typeName.equals(other.typeName))
            return false;
        if (modelName == null) {
            if (other.modelName != null)
                return false;
        } else if (!modelName.equals(other.modelName))
            return false;
        if (typeId != other.typeId)
            return false;
        return true;
    }

    /**
     * Matches modelName against LocalDevice.WD_AVATAR, or typeName against TYPE_AVATAR, each
     * ignoring case; either match is enough.
     */
    public boolean isAvatar() {
        if (modelName != null && LocalDevice.WD_AVATAR.equalsIgnoreCase(modelName)) {
            return true;
        }
        else if( typeName != null && TYPE_AVATAR.equalsIgnoreCase(typeName)) {
            return true;
        }
        return false;
    }
    
    /**
     * Compares whole strings, ignoring case: a modelName equal to LocalDevice.WD_KORRA_PLUS begins
     * with WD_KORRA_ALT but fails every check here, and it makes isKorraPlus return true instead.
     */
    public boolean isKorra() {
        if (modelName != null && LocalDevice.WD_KORRA.equalsIgnoreCase(modelName)) {
            return true;
        }
        else if( modelName != null && LocalDevice.WD_KORRA_ALT.equalsIgnoreCase(modelName)) {
            return true;
        }
        else if( typeName != null && TYPE_KORRA.equalsIgnoreCase(typeName)) {
            return true;
        }
        return false;
    }
    
    /**
     * Checks modelName against LocalDevice.WD_KORRA_PLUS, then typeName against TYPE_KORRA_PLUS,
     * each ignoring case.
     */
    public boolean isKorraPlus() {
        if (modelName != null && LocalDevice.WD_KORRA_PLUS.equalsIgnoreCase(modelName)) {
            return true;
        }
        else if( typeName != null && TYPE_KORRA_PLUS.equalsIgnoreCase(typeName)) {
            return true;
        }
        return false;
    }
}
