/*
 * Describes one kind of storage device or cloud service: its type and model strings, version, help
 * and tips text, and where its icon comes from. Instances round-trip through a database row
 * (toContentValues going out, the Cursor constructor coming back, with the table named by
 * getTableName) and through an Android Parcel, using the same fields in the same order both ways.
 * The icon is resolved in one of three ways: a built-in drawable picked from typeName, a cached
 * file under the external-storage icon directory, or a download from iconLink. The decoded Bitmap
 * is kept in image, and imageState notes which source applied. The icon directory prefix is a
 * static value shared by all instances, and checks on model and type names decide the upload root
 * path.
 */
package com.selrovik.wd2go.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesThumbnailUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DeviceType extends DatabaseBean implements Parcelable{
	public String type;
	public String version;
	public String typeName;
	public String helpLink;
	public String tips;
	public String iconPath;
	public String iconLink;
	public String modelName;
	public String modelNumber;
	public long typeId;
	public long modifiedDate;

	/**
	 * Returned by getTableName; the keys written in toContentValues and read in the Cursor
	 * constructor are this table's column names.
	 */
	private static final String TABLE_NAME = "DeviceType";

	public static final String TYPE_DEMO_DEVICE = "Demo Device";
	public static final String TYPE_LOCAL = "Local";

	public static final String TYPE_ORION = "orion";
	public static final String TYPE_CLOUD = "Cloud";
	public static final String TYPE_MYBOOKLIVE = "My Book Live";
	public static final String TYPE_MYBOOKLIVE_DUO = "My Book Live Duo";
    public static final String TYPE_AVATAR = "My Passport Wireless";
    /**
     * Same string as TYPE_AVATAR, so getIconDrawable and isAvatar treat the lite model exactly
     * like an Avatar.
     */
    public static final String TYPE_KORRA_LITE = TYPE_AVATAR;
    public static final String TYPE_KORRA = "My Passport Wireless_2.7";
    public static final String TYPE_KORRA_PLUS = "My Passport Wireless SSD_2.7";
	public static final String TYPE_WDMYCLOUD = "jp".equals("defaultFlavor") ? "WDCloud.jp" : "MyCloud.com";
	public static final String TYPE_MYCLOUD = "WD My Cloud";
	public static final String TYPE_MYCLOUD_EX2 = "WD My Cloud EX2";
	public static final String TYPE_MYCLOUD_EX4 = "WD My Cloud EX4";
    public static final String TYPE_MYCLOUD_DL2100 = "WD My Cloud DL2100";
    public static final String TYPE_MYCLOUD_DL4100 = "WD My Cloud DL4100";
    public static final String TYPE_MYCLOUD_EX2100 = "WD My Cloud EX2100";
    public static final String TYPE_MYCLOUD_EX4100 = "WD My Cloud EX4100";
    public static final String TYPE_MYCLOUD_MIRROR = "WD My Cloud Mirror";
    public static final String TYPE_MYCLOUD_MIRROR_GEN2 = "WD My Cloud Mirror Gen2";
	public static final String TYPE_WDCLOUD = "WD Cloud";
	public static final String TYPE_BALI = "WD Venue";


	public static final String ORION_VERION_UNKNOWN = "*.*";
	public static final String ORION_VERION_BALI = "2.0";
	public static final String ORION_VERION_RV = "1.0";
	public static final String ORION_VERION_35G = "1.1";
    public static final String ORION_VERION_AVATAR = "2.4.1";
    public static final String ORION_VERION_SEQUOIA = "2.4";
    public static final String ORION_VERSION_WDCLOUD = "2.5";
    public static final String ORION_VERSION_SHARING = "2.6";
    public static final String ORION_VERSION_KORRA = "2.7";
    /**
     * Same value as ORION_VERSION_KORRA, so a version comparison cannot tell these two apart.
     */
    public static final String ORION_VERSION_MYCLOUDOS_21 = "2.7";
    public static final String ORION_VERION_MYCLOUD = "2.1";
	public static final String TYPE_ORION_AGENT = "Orion35G";
	public static final String TYPE_GOOGLE_DRIVE = "GoogleDrive";
	public static final String TYPE_DROPBOX = "Dropbox";
	public static final String TYPE_SKYDRIVE = "SkyDrive";
	public static final String TYPE_BOX = "Box";
	public static final String TYPE_BAIDU_NETDISK = "BaiduNetdisk";
	public static final String TYPE_SDCARD = "SDCard";
	
	public static final String TYPE_WD_ROUTER = "My Net N900 Central";
	public static final String TYPE_MIONET = "mionet";

    public static final String AVATAR_FW_HVM = "1.01.09";
    public static final String AVATAR_FW_BATTERY_ISSUE_FIXED = "1.06.05";

	/**
	 * Decoded icon used by getBitmap, generateBitmap and generateImage; once it is non-null,
	 * getBitmap and generateBitmap return or keep it without loading again.
	 */
	public Bitmap image;

	/**
	 * Values of imageState: NORMAL is set once a cached local icon file decodes, and INSERT is set
	 * when isLocalPath finds no iconPath; UPDATE is only the starting value.
	 */
	public static final int IMAGE_DATA_NORMAL = 1;
	public static final int IMAGE_DATA_INSERT = 2;
	public static final int IMAGE_DATA_UPDATE = 3;

	/**
	 * Starting at UPDATE means generateBitmap downloads from iconLink unless a local file decodes
	 * first.
	 */
	private int imageState = IMAGE_DATA_UPDATE;
	
	public static final String GOOGLE_DRIVE_NAME = "Google Drive";
	
	/**
	 * The seven agent type strings; all but TYPE_ORION_AGENT have their own branch in
	 * getIconDrawable, so that one falls back to ic_unknown.
	 */
	public static final String[] TYPE_DEVICE_AGENTS = {
		DeviceType.TYPE_ORION_AGENT,
		DeviceType.TYPE_GOOGLE_DRIVE,
		DeviceType.TYPE_DROPBOX,
		DeviceType.TYPE_SKYDRIVE,
		DeviceType.TYPE_BOX,
		DeviceType.TYPE_BAIDU_NETDISK,
		DeviceType.TYPE_SDCARD
	};

	private static final String tag = Log.getTag(DeviceType.class);
	
	public String fileName;
	/**
	 * Static and shared by every instance; the no-arg and Cursor constructors rewrite it through
	 * initDir, and isLocalPath fills it lazily while it is still null.
	 */
	private static String CACHE_ICON_PATH_PRE_STR;
	private static final String CACHE_ICON_DIR_STR = "/Android/data/com.selrovik.wd2go/files/icons/";

    /**
     * Package-private roots chosen by getUploadRootPath.
     */
    static final String KORRA_UPLOAD_ROOT_PATH = "/Storage";
    static final String ORION_1_1_UPLOAD_ROOT_PATH = "/Public";
	
	public DeviceType() {
		super();
		initDir();
	}
	
	/**
	 * Without external storage the prefix falls back to the bare relative directory. Example:
	 * "/sdcard" gives "/sdcard/Android/data/com.selrovik.wd2go/files/icons/".
	 */
	private void initDir() {
		File extenalDir = Environment.getExternalStorageDirectory();
		if (extenalDir != null) {
			CACHE_ICON_PATH_PRE_STR = extenalDir.getAbsolutePath() + CACHE_ICON_DIR_STR;
		} else {
			CACHE_ICON_PATH_PRE_STR = CACHE_ICON_DIR_STR;
		}
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public ContentValues toContentValues() {
		// Keys must match the column names read back in DeviceType(Cursor); image, fileName and
		// imageState are not stored, so a reloaded row carries no decoded icon.
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("type", type);
		cv.put("version", version);
		cv.put("typeName", typeName);
		cv.put("helpLink", helpLink);
		cv.put("tips", tips);
		cv.put("iconPath", iconPath);
		cv.put("modifiedDate", modifiedDate);
		cv.put("iconLink", iconLink);
		cv.put("modelName", modelName);
		cv.put("modelNumber", modelNumber);
		cv.put("typeId", typeId);
		return cv;
	}

	@Override
	public String toString() {
		return "DeviceType [id=" + id + ", type=" + type + ", version="
				+ version + ", typeName=" + typeName + ", helpLink=" + helpLink
				+ ", tips=" + tips + ", iconPath=" + iconPath + ", modifiedDate=="
				+ modifiedDate + "]";
	}

	/**
	 * Zero because no file descriptors are written to the parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match DeviceType(Parcel) read for read. image and fileName are not
		// written, so they come back null.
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
	 * Android's Parcelable contract needs this static CREATOR to rebuild instances; each one is
	 * built through DeviceType(Parcel).
	 */
	public static final Parcelable.Creator<DeviceType> CREATOR  = new Parcelable.Creator<DeviceType>() {
		
		@Override
		public DeviceType[] newArray(int size) {
			return new DeviceType[size];
		}
		
		@Override
		public DeviceType createFromParcel(Parcel source) {
			return new DeviceType(source);
		}
	
	};

	/**
	 * Reads the row at the cursor's current position, so the caller must first move the cursor
	 * onto a row; it also resets the shared icon prefix.
	 */
	public DeviceType(Cursor cursor) {

		id = cursor.getString(cursor.getColumnIndex("id"));
		type = cursor.getString(cursor.getColumnIndex("type"));
		version = cursor.getString(cursor.getColumnIndex("version"));
		typeName = cursor.getString(cursor.getColumnIndex("typeName"));
		helpLink = cursor.getString(cursor.getColumnIndex("helpLink"));
		tips = cursor.getString(cursor.getColumnIndex("tips"));
		iconPath = cursor.getString(cursor.getColumnIndex("iconPath"));
		modifiedDate = cursor.getLong(cursor.getColumnIndex("modifiedDate"));
		iconLink = cursor.getString(cursor.getColumnIndex("iconLink"));
		modelName = cursor.getString(cursor.getColumnIndex("modelName"));
		modelNumber = cursor.getString(cursor.getColumnIndex("modelNumber"));
		typeId = cursor.getLong(cursor.getColumnIndex("typeId"));
		initDir();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; it skips initDir, and
	 * isLocalPath makes up for that when the prefix is still null.
	 */
	public DeviceType(Parcel in) {
		id = in.readString();
		type = in.readString();
		version = in.readString();
		typeName = in.readString();
		helpLink = in.readString();
		tips = in.readString();
		iconPath = in.readString();
		modifiedDate = in.readLong();
		iconLink = in.readString();
		modelName = in.readString();
		modelNumber = in.readString();
		typeId = in.readLong();
	}


	/**
	 * connect to internet to get image bitmap ...
	 * 
	 * @return Bitmap
	 */
	public Bitmap generateImage() {
		return generateImage(iconLink);
	}

	/**
	 * Blocks on an HTTP fetch and decodes the body, so it must run off the Android main thread,
	 * where network access throws NetworkOnMainThreadException. Any IOException, including the
	 * MalformedURLException from a null or bad URL, is printed and yields null.
	 */
	public Bitmap generateImage(final String imgUrl) {
		Bitmap bitmap = null;
		InputStream inputStream = null;
		try {
			URL url = new URL(imgUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			
			inputStream = connection.getInputStream();
			// decodeStream returns null when the bytes are not an image, so a non-image reply also
			// gives null without an exception.
			bitmap = BitmapFactory.decodeStream(inputStream);
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
			
		// Assigned even when null, so a failed fetch drops any bitmap held before.
		image = bitmap;
		
		return bitmap;
	}
	
	/**
	 * get image bitmap from file path
	 * 
	 */
	public Bitmap getBitmap() {
		// Loads only from the local file, never from the network, and caches the result in image.
		// A null iconPath, or a missing or empty file, returns null, and later calls try the file
		// again while image stays null.
		if (image == null && iconPath != null) {
			File file = new File(iconPath);
			if (file.exists() && file.length() > 0) {
				image = WdFilesThumbnailUtils.getOriginalBitmap(file);
			}
		}
		return image;
	}
	
	/**
	 * Tries the cached icon file first when needLocal is true, then falls back to downloading
	 * iconLink; an image already held ends the call at once.
	 */
	public void generateBitmap(boolean needLocal) {
		if (image != null) {
			return;
		}
		// isLocalPath runs before needLocal is checked, so for a null iconPath it sets imageState
		// to INSERT even when needLocal is false.
		if (isLocalPath() && needLocal) {
			File file = new File(iconPath);
			if (file.exists() && file.length() > 0) {
				image = WdFilesThumbnailUtils.getOriginalBitmap(file);
				if (image != null) {
					imageState = IMAGE_DATA_NORMAL;
				}
			}
		}
		// Example: with needLocal true and a file that decodes, the state becomes NORMAL and
		// nothing is downloaded. With needLocal false and iconLink set, the state stays UPDATE or
		// INSERT and generateImage runs.
		if (imageState != IMAGE_DATA_NORMAL && iconLink != null) {
			generateImage(iconLink);
		}
	}

	public int getImageState() {
		return imageState;
	}
	
	/**
	 * True only when iconPath starts with the prefix built by initDir, that is, a file inside the
	 * cached icon directory. A null iconPath also marks imageState as INSERT.
	 */
	public boolean isLocalPath() {
		if (iconPath == null) {
			imageState = IMAGE_DATA_INSERT;
			return false;
		}
		// Covers instances made from a Parcel, whose constructor does not call initDir.
		if (CACHE_ICON_PATH_PRE_STR == null) {
			initDir();
		}
		if (CACHE_ICON_PATH_PRE_STR == null) return false;
		
		return iconPath.startsWith(CACHE_ICON_PATH_PRE_STR);
	}
	
	public int getIconDrawable() {
		return getIconDrawable(false);
	}
	
	/**
	 * Maps typeName to a built-in drawable by comparing names, and the first match wins; unmatched
	 * names and any exception give ic_unknown. hasSelector changes the result only for Google
	 * Drive, Dropbox, SkyDrive and Baidu.
	 */
	public int getIconDrawable(boolean hasSelector) {
		int iconDrawable = R.drawable.ic_unknown;
		try {
			if (StringUtils.isEquals(typeName, TYPE_MIONET)) {
				iconDrawable = R.drawable.ic_unknown;
			} else if (StringUtils.isEquals(typeName, TYPE_ORION)) {
				iconDrawable = R.drawable.ic_unknown;
			} else if (StringUtils.isEquals(typeName, TYPE_MYBOOKLIVE)) {
				iconDrawable = R.drawable.ic_my_book_live;
			} else if (StringUtils.isEquals(typeName, TYPE_MYBOOKLIVE_DUO)) {
				iconDrawable = R.drawable.ic_my_book_live_duo;
            } else if (StringUtils.isEquals(typeName, TYPE_MYCLOUD_MIRROR) ||
                    StringUtils.isEquals(typeName, TYPE_MYCLOUD_MIRROR_GEN2)) {
                iconDrawable = R.drawable.ic_wd_my_cloudmirror;
            }else if (StringUtils.isEquals(typeName, TYPE_MYCLOUD_EX2)) {
				iconDrawable = R.drawable.ic_wd_my_cloudex2;
			} else if (StringUtils.isEquals(typeName, TYPE_MYCLOUD_EX4)) {
				iconDrawable = R.drawable.ic_wd_my_cloudex4;
            } else if (StringUtils.isEquals(typeName, TYPE_MYCLOUD_DL2100)) {
                iconDrawable = R.drawable.ic_device_aurora;
            } else if (StringUtils.isEquals(typeName, TYPE_MYCLOUD_DL4100)) {
                iconDrawable = R.drawable.ic_device_sprite;
            } else if (StringUtils.isEquals(typeName, TYPE_MYCLOUD_EX2100)) {
                iconDrawable = R.drawable.ic_device_yosemite;
            } else if (StringUtils.isEquals(typeName, TYPE_MYCLOUD_EX4100)) {
                iconDrawable = R.drawable.ic_device_yellowstone;
			} else if (StringUtils.isEquals(typeName, TYPE_AVATAR)) {
				iconDrawable = R.drawable.ic_avatar;
            } else if (StringUtils.isEquals(typeName, TYPE_KORRA)) {
                iconDrawable = R.drawable.ic_korra;
            } else if (StringUtils.isEquals(typeName, TYPE_KORRA_PLUS)) {
                iconDrawable = R.drawable.ic_korra_plus;
			} else if (StringUtils.isEquals(typeName, TYPE_MYCLOUD)) {
				iconDrawable = R.drawable.ic_wd_my_cloud;
			} else if (StringUtils.isEquals(typeName, TYPE_WDCLOUD)) {
				iconDrawable = R.drawable.ic_wd_my_cloud;
			} else if (StringUtils.isEquals(typeName, TYPE_GOOGLE_DRIVE)) {
				iconDrawable = hasSelector ? R.drawable.ic_drawer_googledrive_selector : R.drawable.ic_google_drive;
			} else if (StringUtils.isEquals(typeName, TYPE_DROPBOX)) {
				iconDrawable = hasSelector ? R.drawable.ic_drawer_dropbox_selector : R.drawable.ic_dropbox;
			} else if (StringUtils.isEquals(typeName, TYPE_SKYDRIVE)) {
				iconDrawable = hasSelector ? R.drawable.ic_drawer_onedrive_selector : R.drawable.ic_skydrive;
			} else if (StringUtils.isEquals(typeName, TYPE_BOX)) {
				iconDrawable = R.drawable.ic_box;
			} else if (StringUtils.isEquals(typeName, TYPE_BAIDU_NETDISK)) {
				iconDrawable = hasSelector ? R.drawable.ic_nav_baidu_selector : R.drawable.ic_baidu_netdisk;
			} else if (StringUtils.isEquals(typeName, TYPE_WD_ROUTER)) {
				iconDrawable = R.drawable.ic_wd_router;
			} else if (StringUtils.isEquals(typeName, TYPE_BALI)) {
				iconDrawable = R.drawable.ic_wd_venue;
			} else if (StringUtils.isEquals(typeName, TYPE_SDCARD)) {
				iconDrawable = hasSelector ? R.drawable.ic_mobiledevice_selector : R.drawable.ic_mobiledevice_selector;
			}
			
		} catch (Exception e) {
			Log.e(tag, "getIconDrawable", e);
		}
		return iconDrawable;
	}
	
	/**
	 * id, type, typeName and iconPath all take the given id, and version is ORION_VERION_RV.
	 * Example: "Dropbox" yields typeName "Dropbox", so getIconDrawable returns ic_dropbox;
	 * iconPath "Dropbox" lacks the cache prefix, so isLocalPath is false.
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

    /**
     * Sets modelName "My Passport" and typeName TYPE_AVATAR, so isAvatar matches on either check;
     * isKorra and isKorraPlus stay false, and getUploadRootPath gives "/Public".
     */
    public static DeviceType generateAvatarDeviceType() {
        DeviceType deviceType = new DeviceType();
        deviceType.id = TYPE_AVATAR;
        deviceType.type = TYPE_ORION;
        deviceType.version = ORION_VERION_MYCLOUD;
        deviceType.typeName = TYPE_AVATAR;
        deviceType.iconPath = TYPE_AVATAR;
        deviceType.modelName = "My Passport";
        deviceType.helpLink = TYPE_AVATAR;
        deviceType.tips = TYPE_AVATAR;

        return deviceType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((typeName == null) ? 0 : typeName.hashCode());
        result = prime * result + ((modelName == null) ? 0 : modelName.hashCode());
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
        // A null id on either side makes two objects unequal, even when all their fields match;
        // only the same reference still counts as equal then.
        if (id == null || other.id == null) {
            return false;
        }
        if (!id.equals(other.id)) {
            return false;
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
        if (typeId != other.typeId) {
            return false;
        }
        return true;
    }

    /**
     * Returns ipAddress unchanged, whatever nodeId is.
     */
    public static String generateDeviceTypeId(String ipAddress, String nodeId) {
        return ipAddress;
    }

    /**
     * Example: modelName "My Passport Wireless Pro" makes isKorra true and gives "/Storage"; an
     * Avatar gives "/Public".
     */
    public String getUploadRootPath() {
        if (isKorra() || isKorraPlus()) {
            return KORRA_UPLOAD_ROOT_PATH;
        } else {
            return ORION_1_1_UPLOAD_ROOT_PATH;
        }
    }


    /**
     * Each model check matches modelName or typeName, ignoring case, but needs the whole string.
     * So typeName "My Passport Wireless_2.7" is Korra, not Avatar.
     */
    public boolean isAvatar() {
        if ("My Passport".equalsIgnoreCase(modelName) ||
                TYPE_AVATAR.equalsIgnoreCase(typeName)) {
            return true;
        }
        return false;
    }

    public boolean isKorra() {
        if ("My Passport Wireless Pro".equalsIgnoreCase(modelName) ||
                TYPE_KORRA.equalsIgnoreCase(typeName)) {
            return true;
        }
        return false;
    }

    public boolean isKorraPlus() {
        if ("My Passport Wireless SSD".equalsIgnoreCase(modelName) ||
                TYPE_KORRA_PLUS.equalsIgnoreCase(typeName)) {
            return true;
        }
        return false;
    }
}
