/*
 * Describes one network device found on the local network: its name, host, uuid, vendor and model
 * data, its connection state, and public fields holding login and status details. A device is
 * built either from a discovered nflcDevice, whose properties toLocalDevice copies and normalizes,
 * or from values passed in directly. getDeviceType maps the model name, and for one model also the
 * model number, to an integer type code. getDeviceModelName maps the model name to a display
 * label. Equality and hashing use only the host, the model name and the name.
 */
package com.selrovik.wd2go.model;

import com.selrovik.wd2go.service.nflcDevice;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.Locale;

public class LocalDevice {
	private static final String TAG=Log.getTag(LocalDevice.class);
	
	/**
	 * Type codes returned by getDeviceType. The code depends only on mModelName, plus mModelNumber
	 * for the mirror model.
	 */
	public static final int DEVICE_TYPE_WD_TV_LIVE = 1;
	public static final int DEVICE_TYPE_MY_BOOK_LIVE = 2;
	public static final int DEVICE_TYPE_MY_BOOK_LIVE_DUO = 3;
	public static final int DEVICE_TYPE_BALI = 4;
	public static final int DEVICE_TYPE_WD_TV_LIVE_HUB = 6;
	public static final int DEVICE_TYPE_WDROUTER = 5;
	public static final int DEVICE_TYPE_MYCLOUD = 6;
	public static final int DEVICE_TYPE_MYCLOUD_EX2 = 9;
	public static final int DEVICE_TYPE_MYCLOUD_EX4 = 8;
	public static final int DEVICE_TYPE_AVATAR = 10;
	public static final int DEVICE_TYPE_KORRA = 19;
	public static final int DEVICE_TYPE_KORRA_PLUS = 25;
	public static final int DEVICE_TYPE_MYCLOUD_MIRROR = 11;
	public static final int DEVICE_TYPE_MYCLOUD_MIRROR_GEN2 = 20;
	public static final int DEVICE_TYPE_MYCLOUD_DL4100 = 13;
	public static final int DEVICE_TYPE_MYCLOUD_DL2100 = 14;
	public static final int DEVICE_TYPE_MYCLOUD_EX4100 = 15;
	public static final int DEVICE_TYPE_MYCLOUD_EX2100 = 16;
	public static final int DEVICE_TYPE_WDCLOUD = 17;
	
	/**
	 * Returned by getDeviceType when the model name is not null and matches no known name.
	 */
	public static final int DEVICE_TYPE_UNKNOWN = 9999;
	
	/**
	 * Values kept in mConnectState and read and written through getConnectState and
	 * setConnectState.
	 */
	public static final int DEVICE_NO_CONNECT = 11;
	public static final int DEVICE_CONNECTING = 12;
	public static final int DEVICE_CONNECTED = 13;
	
	/**
	 * Name suffixes that checkDeviceNameInUse cuts off. They are checked only when the name holds
	 * brackets with nothing between them.
	 */
	public static final String DEVICE_IN_USE = "- twonky";
	public static final String DEVICE_IN_USE_TWO = "TwonkyMedia";
	
    /**
     * Model names that getDeviceType compares against, all case-insensitively except
     * MY_BOOK_LIVE_NEW.
     */
    public static final String MY_BOOK_LIVE = "TwonkyMedia Server";
    public static final String MY_BOOK_LIVE_NEW = "MyBookLive";
    public static final String MY_BOOK_LIVE_DUO = "MyBookLiveDuo";
    public static final String WD_MYCLOUD = "WDMyCloud";
    public static final String WD_BALI = "wdvenue";
    public static final String WD_CLOUD = "WDCloud";
    public static final String WD_MYCLOUD_EX2 = "WDMyCloudEX2";
    public static final String WD_MYCLOUD_WIFI = "WDMyCloudWiFi";
    public static final String WD_STINGRAY = "MyNetN900C";
    public static final String WD_MYCLOUD_EX4 = "WDMyCloudEX4";
    public static final String WD_MYCLOUD_MIRROR = "WDMyCloudMirror";
    public static final String WD_MYCLOUD_DL2100 = "WDMyCloudDL2100";
    public static final String WD_MYCLOUD_EX2100 = "WDMyCloudEX2100";
    public static final String WD_MYCLOUD_DL4100 = "WDMyCloudDL4100";
    public static final String WD_MYCLOUD_EX4100 = "WDMyCloudEX4100";
    public static final String WD_AVATAR = "My Passport";
    public static final String WD_KORRA = "My Passport Wireless Pro";
    public static final String WD_KORRA_PLUS = "My Passport Wireless SSD";
    public static final String WD_KORRA_ALT = "My Passport Wireless";

    /**
     * A model number that makes getDeviceType and getDeviceModelName choose the Gen2 mirror result
     * over the plain mirror result for the same model name.
     */
    public static final String DEVICE_MODEL_NUMBER_WD_MYCLOUD_MIRROR_GEN2 = "BWVZ";
    
    public static final String[] mKorraModelNumbers = {
        "WDBVPL", "WDBP2P", "WDBSMT"
    };

    public static final String[] mKorraPlusModelNumbers = {
        "WDBAMJ0"
    };

	// local device's info
	private String mName;
	/**
	 * When set through getDeviceUuid, this holds the raw uuid minus its first five characters, or
	 * "" if the raw value is too short.
	 */
	private String mUuid;
	/**
	 * Holds the scheme and host cut from the device icon URL by getDeviceHost, or the raw host
	 * string when a constructor takes it directly.
	 */
	private String mHost;
	private String mVendor;
	private String mModelName;
	private String mModelURL;
    private String mManufactureURL;
	private String mModelDesc;
	private String mTXTVersion;
	private String mModelNumber;
	private String mSerialNumber;
	private String mSsid;
	/**
	 * Only the nflcDevice constructor sets this to DEVICE_NO_CONNECT. The other constructors leave
	 * it at 0 until setConnectState is called.
	 */
	private int mConnectState;
	private nflcDevice mDevice;
	

	public String orionDeviceId = null;

	public int deviceType = -1;
	public boolean isActivedDevice = false;
    public boolean isAdmin = false;
	
	public String userName;
	public String password;
	public String local_ip;
	public String communication_status;
	public boolean remoteAccess;
	
	/**
	 * If toLocalDevice fails partway, the device keeps whatever fields were set before the
	 * failure.
	 */
	public LocalDevice(nflcDevice device, String ssid) {
		mSsid = ssid;
		mDevice = device;
		mConnectState = DEVICE_NO_CONNECT;
		

		toLocalDevice(mDevice);

	}
	
	/**
	 * Normalizes the name and the uuid the same way toLocalDevice does, so this path and the
	 * discovery path produce comparable values.
	 */
	public LocalDevice(String host, String vendor, String name, String modelName, String modelNumber, String serialNumber, String uuid, String ssid){
		mName = checkDeviceNameInUse(name);
		mUuid = getDeviceUuid(uuid);
		mHost = host;
		mVendor = vendor;
		mModelName = modelName;
		mModelNumber = modelNumber;
		mSerialNumber = serialNumber;
		mSsid = ssid;
	}

    /**
     * Stores the name and uuid exactly as given, with no bracket extraction and no prefix
     * stripping, unlike the constructor that takes a host and vendor.
     */
    public LocalDevice(String name, String modelName, String host, String deviceUUID) {
        mName = name;
        mModelName = modelName;
        mHost = host;
        mUuid = deviceUUID;
    }
    
    public LocalDevice(String name, String modelName, String host, String deviceUUID, String modelNumber) {
        mName = name;
        mModelName = modelName;
        mHost = host;
        mUuid = deviceUUID;
        mModelNumber = modelNumber;
    }

	/**
	 * On any exception the error is logged and fields not yet assigned keep their previous values.
	 * For example, a null icon URL makes getDeviceHost throw before the vendor is set.
	 */
	public void toLocalDevice(nflcDevice device) {
		// A null device leaves every field unchanged and logs nothing.
		if (device == null)
			return;
		
		try {
			mName = checkDeviceNameInUse(device);
			mUuid = getDeviceUuid(device.deviceUUID());
			// The host is taken from the icon URL, so a device with no icon URL has no host, and
			// every field assigned after this line stays as it was.
			mHost = getDeviceHost(device.deviceIconURL());
			mVendor = device.propManufacturerName();
			mModelName = device.propModelName();
			mManufactureURL = device.propManufacturerURL();
			mModelURL = device.propModelURL();
			mModelDesc = device.propModelDecsription();
			mTXTVersion = device.propTXTVersion();
			mModelNumber = device.propModelNumber();
			mSerialNumber = device.propSerialNumber();
			
		} catch (Exception e) {
			Log.e(TAG, "toLocalDevice", e);
		}
		
	}
	
	public int getDeviceType() {
		// A missing model name is treated as DEVICE_TYPE_MY_BOOK_LIVE rather than
		// DEVICE_TYPE_UNKNOWN.
		if (mModelName == null) 
			return DEVICE_TYPE_MY_BOOK_LIVE;
		
		// Every branch compares the whole model name, so a name with extra text falls through to
		// DEVICE_TYPE_UNKNOWN. getDeviceModelName, by contrast, matches substrings.
		if (mModelName.equalsIgnoreCase(MY_BOOK_LIVE_DUO))
			return DEVICE_TYPE_MY_BOOK_LIVE_DUO;
		
		else if (mModelName.equalsIgnoreCase(MY_BOOK_LIVE) || (mModelName.equals(MY_BOOK_LIVE_NEW)))
			return DEVICE_TYPE_MY_BOOK_LIVE;
		
		else if(mModelName.equalsIgnoreCase(WD_MYCLOUD_EX4))
            return DEVICE_TYPE_MYCLOUD_EX4;

		else if(mModelName.equalsIgnoreCase(WD_MYCLOUD_EX2))
            return DEVICE_TYPE_MYCLOUD_EX2;

		else if(mModelName.equalsIgnoreCase(WD_MYCLOUD))
            return DEVICE_TYPE_MYCLOUD;
		
		else if(mModelName.equalsIgnoreCase(WD_KORRA))
            return DEVICE_TYPE_KORRA;

		else if(mModelName.equalsIgnoreCase(WD_KORRA_PLUS))
            return DEVICE_TYPE_KORRA_PLUS;
		
		else if(mModelName.equalsIgnoreCase(WD_AVATAR) || mModelName.equalsIgnoreCase(WD_KORRA_ALT)){
            return DEVICE_TYPE_AVATAR;
		} else if(mModelName.equalsIgnoreCase(WD_STINGRAY)){
            return DEVICE_TYPE_WDROUTER;
		} else if (mModelName.equalsIgnoreCase(WD_MYCLOUD_MIRROR)) {
			// The mirror model name covers two types, and the model number decides between them. A
			// null model number gives the plain mirror type.
			if (DEVICE_MODEL_NUMBER_WD_MYCLOUD_MIRROR_GEN2.equalsIgnoreCase(mModelNumber)) {
				return DEVICE_TYPE_MYCLOUD_MIRROR_GEN2;
			}
			return DEVICE_TYPE_MYCLOUD_MIRROR;
		} else if(mModelName.equalsIgnoreCase(WD_MYCLOUD_DL4100)){
            return DEVICE_TYPE_MYCLOUD_DL4100;
		} else if(mModelName.equalsIgnoreCase(WD_MYCLOUD_DL2100)){
            return DEVICE_TYPE_MYCLOUD_DL2100;
		} else if(mModelName.equalsIgnoreCase(WD_MYCLOUD_EX2100)){
            return DEVICE_TYPE_MYCLOUD_EX2100;
		} else if(mModelName.equalsIgnoreCase(WD_MYCLOUD_EX2100)){
            return DEVICE_TYPE_MYCLOUD_EX2100;
		} else if(mModelName.equalsIgnoreCase(WD_MYCLOUD_EX4100)){
            return DEVICE_TYPE_MYCLOUD_EX4100;
        } else if(mModelName.equalsIgnoreCase(WD_CLOUD)){
            return DEVICE_TYPE_WDCLOUD;
        }
		
		return DEVICE_TYPE_UNKNOWN;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getSsid() {
		return mSsid;
	}
	
	public String getUuid() {
		return mUuid;
	}
	
	public String getHost() {
		return mHost;
	}
	
	public String getVendor() {
		return mVendor;
	}
	
	public String getModelName() {
		return mModelName;
	}
	
	public String getManufactureURL() {
		return mManufactureURL;
	}
	
	public String getModelURL() {
		return mModelURL;
	}
	
	public String getModelDesc() {
		return mModelDesc;
	}
	
	public String getTXTVersion() {
		return mTXTVersion;
	}
	
	public String getModelNumber() {
		return mModelNumber;
	}
	
	public String getSerialNumber() {
		return mSerialNumber;
	}
	
	public int getConnectState() {
		return mConnectState;
	}
	
	public void setConnectState(int state) {
		// Setting the state it already holds returns without any change.
		if (mConnectState == state) {
			return;
		}
		
		mConnectState = state;
	}

	// Check and confirm the device name in use.
	private String checkDeviceNameInUse(nflcDevice device)
	{
		// A null device or a null deviceName gives a null name.
		if (device == null) {
			return null;
		}
		
		String name = null;
		
		try {
			if (device.deviceName() == null) {
				return null;
			}
			
			name = device.deviceName();
			
			if (name != null) {
				// Example: "Living Room [Box]" has start 12 and end 16, so the method returns
				// "Box". A name with no bracket pair is returned unchanged.
				int start = name.indexOf("[");
				int end = name.lastIndexOf("]");
				
				if ((start == -1) || (end == -1)) {
                    return name;
				} else {
					String temp = name.substring(start + 1, end);
		
					// The suffix checks run only when the brackets are empty. For example, "Box
					// []" followed by DEVICE_IN_USE is cut at its last hyphen, which leaves "Box
					// [] ".
					if (!StringUtils.isEmpty(temp)) {
						return temp;
					} else if (name.endsWith(DEVICE_IN_USE)) {
						int idx = name.lastIndexOf("-");
						return  name.substring(0, idx);
						
					} else if (name.endsWith(DEVICE_IN_USE_TWO)) {
						int idx = name.lastIndexOf("TwonkyMedia");
						return name.substring(0, idx);
					}
				}
			}
		} catch (Exception e) {
			// Any exception from the device calls or from substring is logged, and the raw name
			// read so far is returned, which may be null.
			Log.e(TAG, "checkDeviceNameInUse", e);
		}
		
		return name;
	}
	// Check and confirm the device name in use.
	private String checkDeviceNameInUse(String name)
	{
		try {

			// Both null and empty names become null, so an empty string passed to the constructor
			// is stored as null.
			if (StringUtils.isEmpty(name)) {
				return null;
			}

			if (name != null) {
				int start = name.indexOf("[");
				int end = name.lastIndexOf("]");

				if ((start == -1) || (end == -1)) {
					return name;
				} else {
					String temp = name.substring(start + 1, end);

					if (!StringUtils.isEmpty(temp)) {
						return temp;
					} else if (name.endsWith(DEVICE_IN_USE)) {
						int idx = name.lastIndexOf("-");
						return  name.substring(0, idx);

					} else if (name.endsWith(DEVICE_IN_USE_TWO)) {
						int idx = name.lastIndexOf("TwonkyMedia");
						return name.substring(0, idx);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "checkDeviceNameInUse", e);
		}

		return name;
	}
	
	@Override
	public String toString() {
		// Prints the connect state as a number with %d, such as 11 for DEVICE_NO_CONNECT.
		return String.format(Locale.getDefault(), "Host:%s, UUId:%s, Name:%s, selected:%d", 
				getHost(), getUuid(), getName(), getConnectState());
	}

	// Returns the scheme and host part of the device icon URL.
	public static String getDeviceHost(String deviceIcon)
	{
		int start = deviceIcon.indexOf("//");
		int end = deviceIcon.indexOf(":", start);
		if (end == -1) {
			// With no port, the host ends at the next slash after the "//". With neither a colon
			// nor a slash, the whole string is kept.
			end = deviceIcon.indexOf("/", start + 2);
		}
		if (end == -1) {
			end = deviceIcon.length();
		}
		
		return  deviceIcon.substring(0, end);
	}
	
	/**
	 * Drops a fixed five-character prefix. For example, "uuid:1234" becomes "1234". A null value,
	 * or one of five characters or fewer, gives "".
	 */
	public static String getDeviceUuid(String deviceUUID)
	{
		if (deviceUUID != null && deviceUUID.length() > 5) {
			return deviceUUID.substring(5);
		}
		return "";
	}
	
	/**
	 * Builds a display label by substring matches on the model name, checked in order, with a
	 * fixed label when the model name is null and the raw model name when nothing matches.
	 */
	public String getDeviceModelName()
	{
		/*Put this code to avoid empty name*/
		if(mModelName == null)
			return "My Book Live";
		
		// Longer names must be tested before the names they contain. If "MyBookLive" came first it
		// would also catch "MyBookLiveDuo", and "MyCloud" would catch every EX, DL and Mirror
		// variant.
		if (mModelName.indexOf("WDTVLiveHub") >= 0) {
			return "WDTVLiveHub";
		} else if (mModelName.indexOf("MyBookLiveDuo") >= 0) {
			return "My Book Live Duo";
		} else if (mModelName.indexOf("MyBookLive") >= 0) {
			return "My Book Live";
		}else if (mModelName.indexOf("MyCloudMirror") >= 0) {
			if (DEVICE_MODEL_NUMBER_WD_MYCLOUD_MIRROR_GEN2.equalsIgnoreCase(mModelNumber)) {
				return "WD My Cloud Mirror Gen2";
			}
			return "WD My Cloud Mirror";
		}else if (mModelName.indexOf("MyCloudDL2100") >= 0) {
			return "WD My Cloud DL2100";
		}else if (mModelName.indexOf("MyCloudDL4100") >= 0) {
			return "WD My Cloud DL4100";
		}else if (mModelName.indexOf("MyCloudEX2100") >= 0) {
			return "WD My Cloud EX2100";
		}else if (mModelName.indexOf("MyCloudEX4100") >= 0) {
			// "MyCloudEX4100" is tested before "MyCloudEX4", which is a prefix of it.
			return "WD My Cloud EX4100";
		}else if (mModelName.indexOf("MyCloudEX4") >= 0) {
			return "WD My Cloud EX4";
		}else if (mModelName.indexOf("MyCloudEX2") >= 0) {
			return "WD My Cloud EX2";
		}else if (mModelName.indexOf("MyCloud") >= 0) {
			// This catch-all for any remaining "MyCloud" name must stay after all its more
			// specific variants.
			return "WD My Cloud";
		}else if (mModelName.indexOf("My Net N900") >= 0 ) {
			return "My Net N900 Central";
		} else if (mModelName.indexOf("My Cloud Mirror") >= 0) {
			if (DEVICE_MODEL_NUMBER_WD_MYCLOUD_MIRROR_GEN2.equalsIgnoreCase(mModelNumber)) {
				return "WD My Cloud Mirror Gen2";
			}
			return "WD My Cloud Mirror";
		} else if (mModelName.indexOf("WD My Cloud DL2100") >= 0) {
			return "WD My Cloud DL2100";
		} else if (mModelName.indexOf("WD My Cloud DL4100") >= 0) {
			return "WD My Cloud DL4100";
		} else if (mModelName.indexOf("WD My Cloud EX2100") >= 0) {
			return "WD My Cloud EX2100";
		} else if (mModelName.indexOf("WD My Cloud EX4100") >= 0) {
			return "WD My Cloud EX4100";
		} else if (mModelName.indexOf("WD Cloud") >= 0) {
			return "WD Cloud";
		}
		// An unrecognised model name is shown as it is.
		return mModelName;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mHost == null) ? 0 : mHost.hashCode());
		result = prime * result
				+ ((mModelName == null) ? 0 : mModelName.hashCode());
		result = prime * result + ((mName == null) ? 0 : mName.hashCode());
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
		LocalDevice other = (LocalDevice) obj;
		if (mHost == null) {
			if (other.mHost != null)
				return false;
		} else if (!mHost.equals(other.mHost))
			return false;
		if (mModelName == null) {
			if (other.mModelName != null)
				return false;
		} else if (!mModelName.equals(other.mModelName))
			return false;
		if (mName == null) {
			if (other.mName != null)
				return false;
		} else if (!mName.equals(other.mName))
			return false;
		return true;
	}

	public void setUuid(String mUuid) {
		this.mUuid = mUuid;
	}

	public boolean isAvatarDevice(){
	    // Recomputed from the current model name on every call, so it follows later changes to the
	    // fields.
	    return getDeviceType() == DEVICE_TYPE_AVATAR;
	}

	public boolean isKorraDevice(){
	    // Both the base type and the plus type count, and getDeviceType runs up to twice.
	    return getDeviceType() == DEVICE_TYPE_KORRA || getDeviceType() == DEVICE_TYPE_KORRA_PLUS;
	}

}
