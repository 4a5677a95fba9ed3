/*
 * Holds only constants: integer codes for device types and connection states, plus strings for
 * device and model names. DeviceType compares its modelName, ignoring case, with WD_AVATAR,
 * WD_KORRA, WD_KORRA_ALT and WD_KORRA_PLUS in isAvatar, isKorra and isKorraPlus.
 */
package com.selrovik.android.domain.model;

import com.selrovik.android.domain.util.Log;

/**
 * <p>Local device type, very similar with DeviceType. Provide
 * local device type, search by device name.</p>
 *
 */
public class LocalDevice {
	private static final String TAG = Log.getTag(LocalDevice.class);
	
	public static final String MY_BOOK_LIVE = "TwonkyMedia Server";
	public static final String MY_BOOK_LIVE_NEW = "MyBookLive";
	public static final String MY_BOOK_LIVE_DUO = "MyBookLiveDuo";

	/**
	 * The device type codes are neither contiguous nor all distinct: DEVICE_TYPE_WD_TV_LIVE_HUB
	 * and DEVICE_TYPE_MYCLOUD are both 6, so a switch cannot have separate cases for them.
	 */
	public static final int DEVICE_TYPE_WD_TV_LIVE = 1;
	public static final int DEVICE_TYPE_MY_BOOK_LIVE = 2;
    public static final int DEVICE_TYPE_MY_BOOK_LIVE_DUO = 3;
    public static final int DEVICE_TYPE_BALI = 4;
    public static final int DEVICE_TYPE_WDROUTER = 5;
    public static final int DEVICE_TYPE_WD_TV_LIVE_HUB = 6;
    public static final int DEVICE_TYPE_MYCLOUD =6;
    public static final int DEVICE_TYPE_MYCLOUD_EX2 = 9;
    public static final int DEVICE_TYPE_MYCLOUD_EX4 = 8;
    public static final int DEVICE_TYPE_AVATAR = 10;
    public static final int DEVICE_TYPE_MYCLOUD_MIRROR = 11;
    public static final int DEVICE_TYPE_MYCLOUD_MIRROR_GEN2 = 20;
    public static final int DEVICE_TYPE_MYCLOUD_DL4100 = 13;
    public static final int DEVICE_TYPE_MYCLOUD_DL2100 = 14;
    public static final int DEVICE_TYPE_MYCLOUD_EX4100 = 15;
    public static final int DEVICE_TYPE_MYCLOUD_EX2100 = 16;
    public static final int DEVICE_TYPE_KORRA = 19;
    public static final int DEVICE_TYPE_KORRA_PLUS = 25;
    public static final int DEVICE_TYPE_WDCLOUD = 17;
    /**
     * Lies outside every other code defined here.
     */
    public static final int DEVICE_TYPE_UNKNOWN = 9999;
    
    /**
     * These connection states reuse numbers that device type codes also use (11 is
     * DEVICE_TYPE_MYCLOUD_MIRROR, 13 is DEVICE_TYPE_MYCLOUD_DL4100), so an int means something
     * only together with the set it came from.
     */
    public static final int DEVICE_NO_CONNECT = 11;
	public static final int DEVICE_CONNECTING = 12;
	public static final int DEVICE_CONNECTED = 13;
	
	public static final String WD_BALI = "wdvenue";
	
	public static final String WD_MYCLOUD = "WDMyCloud";
	
    /** The model of MyCloud Mirror */
    public static final String WD_MYCLOUD_MIRROR = "WDMyCloudMirror";
    /** The model of MyCloud DL4100 */
    public static final String WD_MYCLOUD_DL4100 = "WDMyCloudDL4100";
    /** The model of MyCloud DL2100 */
    public static final String WD_MYCLOUD_DL2100 = "WDMyCloudDL2100";
    /** The model of MyCloud EX4100 */
    public static final String WD_MYCLOUD_EX4100 = "WDMyCloudEX4100";
    /** The model of MyCloud EX2100 */
    public static final String WD_MYCLOUD_EX2100 = "WDMyCloudEX2100";
    
    public static final String WD_MYCLOUD_EX4 = "WDMyCloudEX4";
    
    public static final String WD_MYCLOUD_EX2 = "WDMyCloudEX2";
    
    public static final String DEVICE_IN_USE = "- twonky";
    
    public static final String DEVICE_IN_USE_TWO = "TwonkyMedia";
    
    public static final String WD_STINGRAY = "MyNetN900C";
    
    public static final String WD_MYCLOUD_WIFI = "WDMyCloudWiFi";
    
    /**
     * This name is a prefix of the three names below, but DeviceType compares whole strings, so
     * each name matches only the check that lists it.
     */
    public static final String WD_AVATAR = "My Passport";
    
    public static final String WD_KORRA = "My Passport Wireless Pro";
    
    public static final String WD_KORRA_ALT = "My Passport Wireless";
    
    public static final String WD_KORRA_PLUS = "My Passport Wireless SSD";
    
    public static final String WD_CLOUD = "WDCloud";
}
