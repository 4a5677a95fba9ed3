/*
 * Holds the app's shared constants: preference and intent keys, numeric codes for actions,
 * requests, activity states, move targets and operation results, byte limits and chunk sizes,
 * network timeouts, firmware version thresholds, name-checking regular expressions and analytics
 * label strings. Nested interfaces and static classes group related values. Interface fields are
 * implicitly public static final, so those groups can hold constants only, while the static class
 * NetworkConstant carries the file's one non-final field, FORCE_HTTP. The static final primitive
 * and String fields are compile-time constants that javac copies into every class using them, so
 * changing a value means recompiling those classes too. Numbers repeat across groups, so a code
 * only has meaning next to the group it came from.
 */
package com.selrovik.wd2go.photoviewer.common;

/**
 * global Constant property
 */
public class GlobalConstant {
    public static final boolean DISABLE_BAIDU_FLURRYLOG = true;
    /**
     * Milliseconds, so two days would be 2 * 86,400,000 = 172,800,000.
     */
    public static final long RELEASE_EXPIRED_TIME = 86400000L;// Expire after 1 day: 24 * 60 * 60 * 1000
    public static final String TAB_INDEX = "tabIndex";
    public static final String IS_PORTRAIT_PAD = "isPortraitPad";
    public static final String HTTP_RANGE = "http_range";
    public static final String REST_METHOD = "rest_method";
    public static final String REMEMBERD_NETWORK = "remembered_network";
    /**
     * A charset name usable with String.getBytes(String) and new String(byte[], String); both
     * declare UnsupportedEncodingException for unknown names, though every Java platform must
     * support UTF-8.
     */
    public static final String DEFAULT_CHARSET = "UTF-8";
    public static final String FILE_UPLOAD_KEY = "file";
    public static final String LAST_LOGIN_DEVICE_ID = "last_login_device_id";
    public static final String LAST_LOGIN_DEVICE_PREFERENCE = "last_logind_evice_preference";
    public static final String BACK2WELCOME = "back2welcome";
    /**
     * On Android, a file with this name inside a folder makes the media scanner skip the media in
     * that folder.
     */
    public static final String NO_MEDIA = ".nomedia";
    public static final String BUILD_FLAVOR_NAME_JP = "jp";
    /**
     * The port appears here as text and again in STREAM_PROXY_SERVER_PORT and
     * NetworkConstant.PROXY_SERVER_PORT, with nothing tying them together, so moving the local
     * proxy means changing all three; the loopback host keeps the proxy reachable from the device
     * itself only.
     */
    public static final String STREAM_PROXY_SERVER_URL = "http://127.0.0.1:9999";
    public static final int STREAM_PROXY_SERVER_PORT = 9999;
    public static final int PULL_START = -937;
    public static final int LIST_MIN_COUNT = 14;
    public static final int HIDE_SOFT_INPUT = 1;
    public static final int SHOW_SOFT_INPUT = 0;
    public static final int CONNECTION_TYPE_NETWORK = 0;
    public static final int CONNECTION_TYPE_SERVER = 1;
    public static final int CONNECTION_TYPE_DEVICE = 2;
    /**
     * The three login outcomes 1, 0 and -1 are distinct; here 0 means success, whereas in
     * StatusCodeConstant success is 200 and 0 is UNKNOWN_EXCEPTION.
     */
    public static final int LOGIN_ACCESS_LOCAL = 1;
    public static final int LOGIN_SUCC = 0;
    public static final int LOGIN_FAIL = -1;
    /**
     * This pair counts from 1 while CACHE_ON/CACHE_OFF below count from 0, so 1 means on here but
     * off for the cache; a stored setting must be read with the same pair it was written with.
     */
    public static final int ALWAYS_ON = 1; // Always on
    public static final int ALWAYS_OFF = 2;// Always off

    public static final int CACHE_ON = 0; // Always on, cache 
    public static final int CACHE_OFF = 1;// Always off
    /**
     * Shares the value 0 with CACHE_ON and SHOW_SOFT_INPUT, so the number alone does not say which
     * setting it belongs to.
     */
    public static final int WIFY_ONLY = 0;
    
    /**
     * A content-scheme URI prefix, not a complete URI; a full attachment URI extends it with a
     * path.
     */
    public static final String EMAIL_ATTACHMENT_HEADER = "content://com.android.email.attachmentprovider";

    /**
     * The filter of the downloaded files. Only these choosed type files will be downloaded, like video.
     */
    public static final String[] NEED_DOWNLOAD_TYPES = { ".m4v" };
    
    /**
     * A standard algorithm name accepted by java.security.MessageDigest.getInstance, which for
     * this algorithm yields 16-byte digests.
     */
    public static final String ALGORITHM = "MD5";
    public static final String MTIME = "mtime";
    /**
     * The demo database name differs from CACHE_DB_NAME, so demo and normal cache data go to
     * separate database files.
     */
    public static final int CACHE_DB_VERSION = 10;
    public static final String CACHE_DB_NAME = "wd-files-cache.db";
    // use for demo db switch
    public static final String DEMO_CACHE_DB_NAME = "wd-files-demo-cache.db";
    
    public static final String AVD_MODEL = "sdk";
    
    /**
     * These 0/1 values differ from android.content.res.Configuration, where ORIENTATION_PORTRAIT
     * is 1 and ORIENTATION_LANDSCAPE is 2, so a platform orientation must be mapped before it is
     * compared with them.
     */
    public static final int ORIENTATION_LANDSCAPE = 0;
    public static final int ORIENTATION_PORTRAIT = 1;
    
    public static final String RESULT_STATUS_SUCCESS = "success";
    public static final String RESULT_STATUS_KEY = "status";
    
    /**
     * A LAN page is twice a WAN page: 1,000 items take four WAN pages of 256 (the last holding
     * 232) but two LAN pages of 512 (the last holding 488).
     */
    public static final int WAN_PAGE_SIZE = 256;

    // Local data transmit limit
    public static final int CHUNK_SIZE_LARGE_WAN = 3 * 1024 * 1024;
    /**
     * 250 * 1024 is 256,000 bytes, so a 10,485,760-byte (10 MiB) payload cut at this size gives 40
     * full chunks and a last chunk of 245,760 bytes.
     */
    public static final int CHUNK_SIZE_WAN = 250 * 1024;
    public static final int LAN_PAGE_SIZE = 512;
    /**
     * 8 * 1024 * 1024 is 8,388,608 bytes, and the regular LAN chunk of 3,145,728 bytes equals
     * CHUNK_SIZE_LARGE_WAN; all four chunk sizes stay far below the int maximum of 2,147,483,647.
     */
    public static final int CHUNK_SIZE_LARGE_LAN = 8 * 1024 * 1024;
    public static final int CHUNK_SIZE_LAN = 3 * 1024 * 1024;
    public static final String MUSIC_PLAYER_INTENT = "music_player_intent";
    
    /**
     * Characters not allowed in share names
     */
    public interface Dir {
        /**
         * Java unescapes the four backslashes to two, which the regex reads as one literal
         * backslash, so the class holds : < > ? * ' | and backslash; with String.matches the
         * surrounding .* let one such character anywhere match, so "docs:old" matches and
         * "docs_old" does not.
         */
        public static final String DIR_SHARE_NAME_ILLEGAL_CHARACTERS = ".*[:<>?*'|\\\\].*";
    }

    /**
     * Define media server type
     */
    public interface MediaServerType {
        public static final String version = "version";
        public static final String videos = "videos";
        public static final String pictures = "pictures";
        public static final String time_db_update = "time_db_update";
        public static final String scan_in_progress = "scan_in_progress";
    }

    /*
     * Define Wifi Location Type
     */
    public interface WiFiConnectionType {
        
        /**
         * Values contain spaces and capitals, so they must be compared exactly; NETWORK_TYPE below
         * includes HOTSPOT and HOME_NETWORK but not DIRECT_CONNECT.
         */
        public static final String HOTSPOT = "Hotspot";
        public static final String HOME_NETWORK = "Home Network";
        public static final String DIRECT_CONNECT = "Direct Connect";

    }

    /**
     * SECURITY_TYPE and SECURITY_VALUE are parallel three-entry arrays paired by index, for
     * example index 1 pairs "WPA2 Personal" with "WPA2PSK/TKIPAES"; adding, removing or reordering
     * an entry in one needs the same change in the other.
     */
    public static final String[] SECURITY_TYPE = { "Disabled", "WPA2 Personal", "WPA/WPA2 Personal Mixed" };
    public static final String[] SECURITY_VALUE = { "NONE", "WPA2PSK/TKIPAES", "WPAPSK1WPAPSK2/TKIPAES" };
    /**
     * Built from the WiFiConnectionType constants, so its two entries follow any change to those
     * strings.
     */
    public static final String[] NETWORK_TYPE = { WiFiConnectionType.HOTSPOT, WiFiConnectionType.HOME_NETWORK };
    
    /*
     * Preference common string
     */
    public interface Preference{
        //used to saved if show popup menu at bottom
        public static final String IS_POPUP_MENU_SHOWING_AT_BOTTOM = "is_popup_menu_showing_at_bottom";
        public static final String IS_POPUP_MENU_SHOWING = "is_popup_menu_showing";
    }
    
    public static final String ROOT_FOLDER_SHARES = "Shares";
    public static final String ROOT_PARENT_ID = "root";
    
    //File size limits
    public static final int FILE_SIZE_LIMIT = 10 * 1024 *1024;//10MB
    /**
     * Same int-product pattern as FILE_SIZE_LIMIT: 20 * 1024 * 1024 = 20,971,520 bytes, twice its
     * 10,485,760, and CHUNK_SIZE_CONNECT below is 5,242,880 bytes.
     */
    public static final int MOVE_LIMIT_AFTER_UPLOADED = 20 * 1024 * 1024;//20MB
    public static final int CHUNK_SIZE_CONNECT = 5 *1024 * 1024;
    /**
     * 512 * 60 * 1024 equals 30 * 1024 * 1024 = 31,457,280 bytes, matching the 30MB in the
     * trailing comment; the 3,145,728-byte chunk below fits into it exactly ten times.
     */
    public static final int BAIDU_NETDISK_SIZE_LIMIT = 512*60*1024;//30MB
    public static final int CHUNK_SIZE_BAIDU_NETDISK = 3 *1024 *1024;//3MB
    
    /**
     * 300 * 1024 * 1024 = 314,572,800 and 100 * 1024 * 1024 = 104,857,600 bytes; these are int
     * products, so a limit of 2 GiB or more written this way would overflow and needs a long
     * literal such as 3L * 1024 * 1024 * 1024.
     */
    public static final int DROPBOX_UPLOAD_LIMIT = 300*1024*1024;//300M
    public static final int SKY_DRIVE_UPLOAD_LIMIT = 100*1024*1024;//100M
    
    /**
     * Version thresholds are stored as text, and String order is not numeric order
     * ("10.0".compareTo("2.1") is negative), so a device version has to be compared part by part
     * as numbers after splitting on the dots.
     */
    public final static String ORION_2GB_LIMIT_FIX = "2.1";
    
    /**
     * Device models and SDK versions
     */
    public interface DeviceModel {
        public static final String XOOM = "Xoom";
        public static final String ASUS_TF101 = "Transformer TF101";
        public static final int ORION_CLIENT_TYPE_ANDROID_PHONE = 4;
        public static final int ORION_CLIENT_TYPE_ANDROID_TABLET = 5;
        
        /**
         * Plain ints comparable with android.os.Build.VERSION.SDK_INT; 10 and 18 have no constant
         * here, so a check at those levels needs a new field or a literal.
         */
        public static final int SDK_VERSION_09 = 9;
        public static final int SDK_VERSION_11 = 11;
        public static final int SDK_VERSION_12 = 12;
        public static final int SDK_VERSION_13 = 13;
        public static final int SDK_VERSION_14 = 14;
        public static final int SDK_VERSION_15 = 15;
        public static final int SDK_VERSION_16 = 16;
        public static final int SDK_VERSION_17 = 17;
        public static final int SDK_VERSION_19 = 19;
    }
    
    /**
     * ORION_COVER_ART_WORK holds the same "2.1" as ORION_2GB_LIMIT_FIX but is a separate constant,
     * so either threshold can change without the other.
     */
    public static final String ORION_SIZE_VERSION_FIX = "1.3";
    public static final String ORION_COVER_ART_WORK = "2.1";
    /**
     * 1 * 1024 * 1024 * 1024 = 1,073,741,824 bytes, half of the int range; doubling it in int
     * arithmetic would wrap to -2,147,483,648.
     */
    public static final int ORION_COPY_SIZE_LIMIT = 1*1024*1024*1024;
    /**
     * Integer.MAX_VALUE is 2,147,483,647 = 2^31 - 1, one byte under 2 GiB as the comment says, and
     * the largest limit an int can hold.
     */
    public final static int ORION_UPLOAD_LIMIT = Integer.MAX_VALUE; //2GB - 1 byte
    /**
     * These thresholds use zero-padded dotted parts, and some carry a dash suffix such as "-044",
     * so a part-by-part comparison also has to rank that suffix.
     */
    public final static String MY_BOOK_LIVE_VERSION_LIMIT = "02.11.09";

    public final static String MY_BOOK_LIVE_VERSION_COPY_LIMIT = "02.32.05-044";

    public final static String MY_BOOK_LIVE_DUO_VERSION_LIMIT = "02.31.08";
    public final static String MY_BOOK_LIVE_DUO_VERSION_COPY_LIMIT = "02.31.08-068";
    public final static String WD_ROUTER_VERSION_COPY_LIMIT = "1.05.12";
    
    //Open for more features
    public static final boolean SHOW_EXTENDED_FTNS = false;
    
    /**
     * Compile-time boolean switches, like SHOW_EXTENDED_FTNS above; javac may drop code guarded by
     * a false constant, so changing one requires rebuilding the classes that read it.
     */
    public static final boolean SELECT_ALL_ENABLED = false;
    public static final boolean SELECT_ALBUM_ENABLED = true;

    public interface UserGroupType{
        public static final String GROUP_ADMIN = "administrators";
        public static final String GROUP_CLOUDHOLDER = "cloudholders";

    }
    
    /**
     * For Activities and in activity manager, the activity type mapping.
     *
     */
    public interface WdActivityType{
        /**
         * Values mix display text with spaces ("Cloud to Cloud Transfer", "New folder") and
         * underscore keys ("Share_Collaborative"), so matching must use the exact string, case and
         * spacing included.
         */
        public static final String LOCAL = "Local";
        public static final String ACROSS_DEVICES = "Cloud to Cloud Transfer";
        public static final String SHARE_COLLABORATIVE = "Share_Collaborative";
        public static final String SHARE_PUBLIC = "Share_Public";
        public static final String RENAME = "Rename";
        public static final String DELETE = "Delete";
        public static final String COPY = "Copy";
        public static final String CUT = "Cut";
        public static final String NEW_FOLDER = "New folder";
        public static final String SHARE = "Share";
        public static final String DOWNLOAD = "Download";
        public static final String SYNC = "Sync";
        public static final String VIEW = "View"; 
        public static final String EMAIL = "EMail";
        public static final String SAVE_AS = "Save as";
        public static final String SHARE_PRIVATE = "Share_Private";  
        public static final String UPLOAD = "Upload";
        
    }
    
    /**
     * For Activities and in activity manager, the activity status mapping.
     *
     */
    public interface WdActivityStatus{
        /**
         * All eleven status values are distinct: seven negatives from -1 to -7, 0 for COMPLETED,
         * and the positives 911, 919 and 999. CHECK_TOTAL_SIZE here is 911 while
         * StatusCodeConstant.CHECK_TOTAL_SIZE is 701, so the two cannot stand in for each other.
         */
        public static final int CANCELED = -1;
        public static final int IN_PROGRESS = -2;
        public static final int COMPLETED = 0;
        public static final int ASSIGNED = 999;
        public static final int FAILED = -3;
        public static final int LINK_BREAK_LOCAL = -4;
        
        public static final int DELETE_WDACTIVITY = -5;
        public static final int DELETE_DOWNLOADS = -6;
        public static final int AUTO_UPLOAD_CANCELED = -7;
        public static final int SAVE_AS_DOWNLOADED = 919;  
        public static final int CHECK_TOTAL_SIZE = 911;
    }
    
    /**
     * Breadcrumb entry types for devices, clouds and folders.
     *
     */
    public interface BreadcrumbType{
        /**
         * All 23 values are distinct, so equals or a String switch identifies one exactly; a
         * startsWith test would not, since "MyCloud" begins many values and "MyCloudEX2" begins
         * "MyCloudEX2100".
         */
        public static final String HERE = "Here";
        public static final String DEVICE_LIST = "Device_List";
        public static final String AVATAR = "Avatar";
        public static final String FOLDER = "Folder";
        public static final String SDCARD = "SDCard";
        public static final String MY_BOOK_LIVE = "My_Book_Live";
        public static final String MY_BOOK_LIVE_DUO = "My_Book_Live_Duo";
        public static final String MY_NET_N900_ROUTER = "MY_NET_N900_ROUTER";
        public static final String WDCLOUD = "WDCloud";
        public static final String MYCLOUD = "MyCloud";
        public static final String MYCLOUDEX2 = "MyCloudEX2";
        public static final String MYCLOUDEX2100 = "MyCloudEX2100";
        public static final String MYCLOUDEX4100 = "MyCloudEX4100";
        public static final String MYCLOUDDL4100 = "MyCloudDL4100";
        public static final String MYCLOUDDL2100 = "MyCloudDL2100";
        public static final String MYCLOUDEX4 = "MyCloudEX4";
        public static final String MYCLOUDMIRROR = "MyCloudMIRROR";
        public static final String SKYDRIVE = "SkyDrive";
        public static final String DROPBOX = "Dropbox";
        public static final String GOOGLE_DRIVE = "Google Drive";
        public static final String BAIDU_NETDISK = "Baidu myCloud";
        public static final String BOX = "Box";
        public static final String GLACIER = "Glacier";
    }
    
    /**
     * For name sanitation in Groups, Shares and their Members
     */
    public interface Share {
        /**
         * Matches one character outside A-Z, a-z, digits, underscore and hyphen (the trailing - is
         * literal); replacing every match with "" turns "My Share!" into "MyShare".
         */
        public static final String SHARE_NAME_SANITATION_REGEX = "[^A-Za-z0-9_-]";
        /**
         * The positive form: a run of one or more allowed characters, so with String.matches
         * "My_Share-1" passes and "My Share" fails on the space.
         */
        public static final String SHARE_NAME_SANITATION_REGEX_WORDS = "[A-Za-z0-9_-]+";
        /**
         * After Java unescaping, the negated class keeps any Unicode letter (\p{L}), digits,
         * hyphen, underscore, dot, apostrophe, semicolon, space and dollar sign, with . and $
         * literal inside the brackets; an accented é is therefore kept as a letter while @
         * matches.
         */
        public static final String FULL_NAME_SANITATION_REGEX = "[^\\p{L}0-9\\-_.\\'; $]";
        /**
         * A String.format pattern with two %s slots and one space, so String.format(mask, "first",
         * "last") yields "first last".
         */
        public static final String FULL_NAME_COMPOSITION_MASK = "%s %s";
        /**
         * Despite the WORDS suffix this is a negated single-character class, matching anything
         * other than a-z, digits, underscore and hyphen; upper-case letters match too, so removing
         * all matches from "Ab_1" leaves "b_1".
         */
        public static final String USER_NAME_SANITATION_REGEX_WORDS = "[^a-z0-9_-]";
        //Max length of Share Name is 32 characters.
        public static final int SHARE_NAME_MAX_LENGTH = 32;
        
        public static final String[] PUBLIC_SHARE_APPS_WHITE_LIST = {"com.google.android.gm", "mail", "com.facebook.katana"};
    }

    /**
     * For AutoBackup Share name and folder name
     */
    public interface AutoBackup {
        public static final String SHARED_PICTURES = "Shared Pictures";
        public static final String SHARED_VIDEOS = "Shared Videos";
        /**
         * Has no leading slash, so it is a path relative to a storage root, not an absolute path.
         */
        public static final String DEFAULT_AUTO_BACKUP_PATH = "DCIM/Camera";
    }

    public interface ThumbnailTranscode{
        /**
         * TRANSCODE_THUMBNAIL and TRANSCODE_96_1 hold the same text, so either selects the same
         * transcode; TRANSCODE_1024_1 is the only different value.
         */
        public static final String TRANSCODE_THUMBNAIL = "tn96s1";
        public static final String TRANSCODE_96_1 = "tn96s1";
        public static final String TRANSCODE_1024_1 = "i1024s1";
    }
    

    public interface AvatarCategoryType{
        /**
         * Lower-case values; TotalSize and UsageSize hold "size" and "usage", not their field
         * names.
         */
        public static final String Photos = "photos";
        public static final String Video = "video";
        public static final String Music = "music";
        public static final String Other = "other";
        
        public static final String TotalSize = "size";
        public static final String UsageSize = "usage";
    }

    public interface AvatarDateTimeType{
        public static final String datetime = "datetime";
        
        public static final String ntpservice = "ntpservice";
        public static final String ntpsrv0 = "ntpsrv0";
        public static final String ntpsrv1 = "ntpsrv1";
        public static final String ntpsrv_user = "ntpsrv_user";
        
        public static final String time_zone_name = "time_zone_name";
    }

    public interface OrionServerCode{
        /**
         * Same numbers as HTTP status codes 401 and 403, so a response status can be compared with
         * them directly.
         */
        public static final int ACTIVATION_401 = 401;         
        public static final int ACTIVATION_403 = 403;          
    }
    
    /**
     * MDActivity Action integers
     */
    public interface MDActivity{
      //common
        public static final int HANDLE_UPDATE_PROGRESS = 0;
        /**
         * Values repeat across MDActivity's subgroups: 0 is HANDLE_UPDATE_PROGRESS,
         * ACTION_ADD_DEVICE, REQUEST_SETTINGS and TAB_INDEX_CLOUD, and 23 is both
         * HANDLE_SHOW_WDACTIVITY_PROGRESS and ACTION_SORT_DATE_AS, so a number means something
         * only within the subgroup that produced it.
         */
        public static final int HANDLE_HIDE_WDACTIVITY_PROGRESS = 1;
        public static final int HANDLE_SHOW_WDACTIVITY_PROGRESS = 23;
        public static final int HANDLE_SHOW_NOTIFICATIONS = 659;
        public static final int HANDLE_SHOW_WARNING = 666;
        public static final int HANDLE_KEY_FILL_VIEW = 711;
        public static final int HANDLE_UPDATE_BADGE = 70;
        
        /**
         * The eleven ACTION_ values cover 0 to 10 without clashing, though not in declaration
         * order (7 is TIPS, 9 SELECT_ITEM, 10 CLEAR_ALL), so a new action needs 11 or more.
         */
        public static final int ACTION_ADD_DEVICE = 0;
        public static final int ACTION_HELP = 1;
        public static final int ACTION_SORT = 2;
        public static final int ACTION_CAMERA = 3;
        public static final int ACTION_UPLOAD = 4;
        public static final int ACTION_NEW_FOLDER = 5;
        public static final int ACTION_PREFERENCES = 6;
        public static final int ACTION_DEVICE_SETTINGS = 8;
        public static final int ACTION_CLEAR_ALL = 10;
        public static final int ACTION_SELECT_ITEM = 9;
        public static final int ACTION_TIPS = 7;
        
        /**
         * Name sorts take 20 and 21 and date sorts 22 and 23; in this numbering even values are
         * descending and odd values ascending.
         */
        public static final int ACTION_SORT_NAME_DES = 20;
        public static final int ACTION_SORT_NAME_AS = 21;
        public static final int ACTION_SORT_DATE_DES = 22;
        public static final int ACTION_SORT_DATE_AS = 23;
        
        /**
         * EDIT_ codes run without gaps from 30 (SHARE) to 45 (EMAIL), sixteen distinct values.
         */
        public static final int EDIT_SHARE = 30;
        public static final int EDIT_DOWNLOAD = 31;
        public static final int EDIT_OPEN = 32;
        public static final int EDIT_OPEN_WITH = 33;
        public static final int EDIT_RENAME = 34;
        public static final int EDIT_SAVE_AS = 35;
        public static final int EDIT_INFO = 36;   
      
        public static final int EDIT_DELETE = 37;
        public static final int EDIT_MOVE = 38;
        public static final int EDIT_COPY = 39;
        public static final int EDIT_SELECT_ALL = 40;
        public static final int EDIT_UPLOAD_GALLERY = 41;
        public static final int EDIT_UPLOAD_MUSIC = 42;
        public static final int EDIT_UPLOAD_SDCARD = 43;
        public static final int EDIT_EXPORT = 44;
        public static final int EDIT_EMAIL = 45;
        
        public static final String UPDATE_PROGRESS = "update_progress";
        /**
         * REQUEST_ codes are distinct within the subgroup: 0 to 5, then 11 to 15, then 21.
         */
        public static final int REQUEST_SETTINGS = 0;
        public static final int REQUEST_OPENING = 1;
        public static final int REQUEST_EMAIL = 2;
        public static final int REQUEST_SHARE = 3;
        
        public static final int REQUEST_CREATE_PHOTO = 4;
        public static final int REQUEST_CREATE_VIDEO = 5;
        
        public static final int REQUEST_AVATAR_SETTING = 12;
        public static final int REQUEST_AVATAR_OPENING = 13;
        
        public static final int REQUEST_VOICE_SEARCH = 14;
        public static final int REQUEST_SHARE_PRIVATE = 15;
        public static final int REQUEST_DEVICENAME_CHANGEED = 11;
        public static final int REQUEST_SHOW_MUSIC = 21;
        
        /**
         * Tab indices run 0 to 6 plus 8; 7 is not a tab index and is held by
         * FRAGMENT_MUSIC_PLAYER.
         */
        public static final int TAB_INDEX_CLOUD = 0;
        public static final int TAB_INDEX_PHOTOS = 1;
        public static final int TAB_INDEX_MUSIC = 2;
        public static final int TAB_INDEX_VIDEO = 3;
        public static final int TAB_INDEX_SEARCH = 4;
        public static final int TAB_INDEX_DOWNLOADS = 5;
        public static final int TAB_INDEX_ACTIVITY = 6;
        public static final int TAB_INDEX_SHARE = 8;
        
        public static final int HANDLE_REFRESH_KEY_PATH = 10;//refresh path
        public static final int HANDLE_REFRESH_KEY_ROOT = 11;//refresh root
        public static final int HANDLE_REFRESH_KEY_RELOAD = 12;//reload the files of the current path
        public static final int HANDLE_REFRESH_KEY_GRID = 13;//accept gridview refresh
        
        public static final int FRAGMENT_MUSIC_PLAYER = 7;
    }
    
    /**
     * Used for "Move/Copy" feature
     *
     */
    public interface MoveType{
        /**
         * All thirteen MoveType values are distinct, so one int names a single move type; 919 is
         * also WdActivityStatus.SAVE_AS_DOWNLOADED, so values from the two groups must not be
         * mixed.
         */
        public static final int UPLOAD_GALLERY = 447;
        public static final int UPLOAD_MUSIC_FILES = 448;
        public static final int UPLOAD_SDCARD = 449;
        public static final int SAVE_TO_SDCARD = 539;
        public static final int MOVE = 717;
        public static final int COPY = 664;
        public static final int DEVICE_LIST = 919;
        public static final int MUSIC_FILES_LIST = 949;
        public static final int FILE_LIST = 929;
        public static final int GALLERY_GRID_VIEW = 939;
        public static final int SDCARD_LIST = 959;
        public static final int ADD_FILE = 969;
        public static final int SELECT_FOLDER = 979;
    }
    
    public interface FlurryLog{
        /**
         * The string value, not the field name, is the text that gets used, and the two often
         * differ, for example opened holds "File View Usage"; renaming a field is harmless, but
         * editing a value changes the label itself.
         */
        public static final String GuideMe = "Selection of Guide Me Button";
        //Onboarding Covers
        public static final String WrongDeviceText = "WrongDevice";
        public static final String WrongDeviceCorrect = "Correct";
        public static final String WrongDeviceWrong = "Wrong";
        public static final String OnboardingType = "Onboarding via autoconnect, or DAC";
        
        public static final String WANUrl = "WAN Url";
        public static final String PhotoCategorySize = "Photo Viewed File Size Range";
        public static final String PhotoCategoryExt = "Photo Viewed extension";
        public static final String MusicCategoryExt = "Music Streamed extension";
        public static final String MusicCategorySize = "Music Streamed File Size Range";
        public static final String VideoCategoryExt = "Video Streamed extension";
        public static final String VideoCategorySize = "Video Streamed File Size Range";
        public static final String DocumentCategorySize = "Document Viewed File Size Range";
        public static final String DocumentCategoryExt = "Document Viewed extension";
        
        public static final String UnknownExtSize = "Unknown File Viewed Size Range";
        public static final String UnknownExt = "Unknown File Viewed extension";
        
        public static final String ActivateError = "Activation Error";
        public static final String AutoLoginError = "Auto Login Error";
        public static final String LoginError = "Login Error";
        public static final String DBError = "Database Errors";
        public static final String MyCloudCom = "MyCloudCom";
        public static final String LocalDevice = "Local Device";
        public static final String Manage = "Manage";
        public static final String SkyDrive = "SkyDrive";
        public static final String DropBox = "DropBox";
        public static final String GoogleDrive = "GoogleDrive";
        public static final String HighTail = "HighTail";
        public static final String Box = "Box";
        public static final String DemoSelected = "Demo Drive Selected";
        public static final String TipsAccessed = "Tips Accessed";
        public static final String Activation = "Add Device";
        public static final String email = "Email";
        public static final String emailLink = "Email as Link";

        public static final String MobileDeviceType = "Mobile Device Type";
        public static final String MobileDeviceTablet = "Tablet";
        public static final String MobileDeviceSmartphone = "Smartphone";
        
        public static final String NASShares = "Number of Shares";
        public static final String NASUsers = "Number of Users";
        
        public static final String Photo = "Photo";
        public static final String Video = "Video";
        public static final String DeviceType = "Type of device or Dropbox";
        
        public static final String Add = "Add";
        public static final String fileSize = "File Size";

        
        //Open
        public static final String opened = "File View Usage";
        public static final String Extensiontype = "Extension type";
        
        public static final String CommMgrError = "Orion CommMgr Failed";
        public static final String OrionError = "Orion Error";
        public static final String DetailedMessage = "Exception Message";
        public static final String OrionErrorCode = "Orion error code:";
        
        //Updates
        public static final String FWUpgraded = "Firmware Upgrade Accepted";
        public static final String FWUpgradeDeclined = "Firmware Upgrade Declined";
    
        //String for Analytics
        public static final String FileAdded = "File Type Added";
        public static final String BaiduNetdisk = "BaiduNetdisk";
        
        //Error REST Code
        public static final String DACCode = "DAC Code";

        public static final String FirmwareVersion = "Device firmware version";
        public static final String OnboardingAuto = "autoconnect";
        public static final String OnboardingDAC = "Manual";
        
        public static final String Loadouts = "Loadouts";
        public static final String Screen_loadouts = "Screen loadouts";
        public static final String Loadouts_Undefined = "Undefined";
        public static final String Loadouts_Normal = "Normal";
        public static final String Loadouts_Small = "Small";
        public static final String Loadouts_Large = "Large";
        public static final String Loadouts_XLarge = "XLarge";
        
        
    }
    
    /**
     * A static class rather than an interface, but every field in it is final, so it holds key
     * constants only.
     */
    public static class Settings{
        public static final String SHARING_DEVICE_USERID = "_USERID";
        public static final String SHARING_DEVICE_USERAUTH = "_AUTHCODE";
        public static final String SHARING_USER_FULL_NAME = "SHARING_USER_FULL_NAME";
        public static final String WDMYCLOUD_EMAIL = "wdmycloud.email";
        public static final String WDMYCLOUD_PASSWORD = "wdmycloud.password";
        
        public static final String INITIAL_SHARING_SETUP_DONE = "INITIAL_SHARING_SETUP_DONE";

        public static final String UPGRADE_FIRMWARE = "upgrade_firmware";
        public static final String KEY_APP_VERSION = "app_version";
        public static final String UNLINK_WDMYCLOUD_ACCOUNT = "unlink_wdmycloud_acct";
        public static final String KEY_SYNC_INTERVAL = "sync_interval";
        public static final String KEY_MIONET_SERVER = "mionet_server";
        public static final String KEY_SCREEN_ORIENTATION = "screen_orientation";
        public static final String KEY_CATALOG_KEY_CODE = "catalog_keycode";
        public static final String KEY_AUTO_SYNC = "auto_sync";
        public static final String KEY_CHANGE_PASSCODE = "change_passcode";
        public static final String KEY_CLEAR_DEFAULT_APP = "clear_default_app";
        public static final String KEY_CLEAR_CACHE = "clear_cache";
        public static final String KEY_CACHE = "cache";
        public static final String KEY_CACHE_SIZE = "cache_size";
        public static final String KEY_SECURITY_CODE_ENABLE = "security_code_enable";
        public static final String KEY_DIGIT_SECURITY_CODE = "digit_security_code";
        public static final String KEY_DATA_PLAN_WARN = "data_plan_warn";
        
        public static final String KEY_ORION_SERVER_INDEX = "orion_server_index";
        
        public static final String KEY_SHOW_ALL_CLOUDS = "show.allclouds";
        public static final String KEY_SHOW_ONBOARDING = "show.onboarding";
        
        public static final String KEY_DEBUG_ENABLE = "debug.enable";
        public static final String KEY_DEBUG_FORCE_HTTP = "debug.force.http";
        
        public static final String BACKUP_OPTION = "BACKUP_OPTION";
        public static final String AUTO_BACKUP_DEVICE_NAME = "AUTO_BACKUP_DEVICE_NAME";
        
        public static final String APP_ON_BOARDING = "APP_ON_BOARDING";
        public static final String APP_ON_BOARDING_ACCEPTED = "APP_ON_BOARDING_ACCEPTED";
        public static final String SHOW_SIGN_IN = "SHOW_SIGN_IN";
        
        public static final String EXTERNAL_VIDEO_PLAYER_WARNING = "VIDEO_PLAYER_WARNING";
        public static final String RELOAD_MUSIC = "RELOAD_MUSIC";
        public static final String RELOAD_PHOTO = "RELOAD_PHOTO";
        public static final String RELOAD_VIDEO = "RELOAD_VIDEO";
        public static final String RELOAD_MEDIA_AFTER_DELETE = "RELOAD_MEDIA_AFTER_DELETE";
        
        public static final String EMAIL_DEVICE_COUNT = "email_device_count";
        public static final String EXTERNAL_VIDEO_PLAYER_WARNING_DISPLAYED = "DISPLAYED";
        
    }
    
    /**
     * Upper-case keys, distinct from the lower-case AvatarCategoryType strings such as "photos",
     * so the two sets are not interchangeable.
     */
    public static class AvatarSettings{
        public static final String KEY_TOTAL = "TOTAL";
        public static final String KEY_USAGE = "USAGE";
        public static final String KEY_BATTERY = "BATTERY";
        public static final String KEY_PHOTOS = "PHOTOS";
        public static final String KEY_VIDEOS = "VIDEOS";
        public static final String KEY_MUSIC = "MUSIC";
        public static final String KEY_OTHER = "OTHER";
        public static final String KEY_TRANSFER_MODE = "TRANSFER_MODE";
        public static final String KEY_AUTO_TRANSFER = "AUTO_TRANSFER";
        public static final String KEY_WIFI = "WIFI";
    }
    
    public static class NetworkConstant{
        /**
         * All timeouts are int milliseconds: 900000 is 15 * 60 * 1000, and the short LAN pair of
         * 3,000 ms is one fifth of the 15,000 ms LAN connect timeout.
         */
        public static final int LONG_TIME_OUT = 900000;//15 minutes
        
        public static final int AVATAR_LAN_CONNECT_TIMEOUT = 15 * 1000;//15secs for http connection
        public static final int AVATAR_LAN_SOCKET_TIMEOUT = 15 * 1000;//15 secs for http connection data read
        public static final int AVATAR_MEDIA_CONNECT_TIMEOUT = 30 * 1000;//30secs for http media connection
        public static final int AVATAR_MEDIA_SOCKET_TIMEOUT = 30 * 1000;//30 secs for http media connection data read
        public final static int FW_UPDATE_CONNECT_TIMEOUT = 10*1000; // 10 seconds
        public final static int FW_UPDATE_SOCKET_TIMEOUT = 10*1000; // 10 seconds
        
        public static final int LAN_CONNECT_TIMEOUT = 15 * 1000;//15secs for http connection
        /**
         * LAN allows 60 s for reads but 15 s for connecting, while WAN allows 60 s for both.
         */
        public static final int LAN_SOCKET_TIMEOUT = 60 * 1000;//60 secs for http connection data read
        public static final int LAN_CONNECT_TIMEOUT_SHORT = 3 * 1000;//3secs for short time consumption
        public static final int LAN_SOCKET_TIMEOUT_SHORT = 3 * 1000;//3 secs for short time consumption
        
        public static final int WAN_CONNECT_TIMEOUT = 60 * 1000;//60 secs for http connection
        public static final int WAN_SOCKET_TIMEOUT = 60 * 1000;//60 secs for http connection data read
        
        /**
         * The only non-final field in the file; it lives in a class because interface fields are
         * always constants, so code can change it at run time and the new value holds for the rest
         * of the process.
         */
        public static boolean FORCE_HTTP = false;
        /**
         * Same 9999 as STREAM_PROXY_SERVER_PORT and the port inside STREAM_PROXY_SERVER_URL, kept
         * in step by hand.
         */
        public static final int PROXY_SERVER_PORT = 9999;
    }
    
    public static class CacheConstant{
        /**
         * Bare directory names with no separators, meant to be joined onto a parent directory.
         */
        public static final String DIR_DOWNLOAD = "download";
        public static final String DIR_FILES = "files";
        public static final String DIR_ICON = "icons";
        public static final String DIR_THUMBNAIL_CACHE = "cache";
    }
    
    /**
     * Status codes of operations
     *
     */
    public interface StatusCodeConstant{
        //Status
        public static final int SUCCESS = 200;
        public static final int ILLEGAL_PARAMETER = 712;
        public static final int NO_EMAIL_PERMISSION = 713;
        
        //Exception status code
        public static final int UNKNOWN_EXCEPTION = 0;
        /**
         * SUCCESS is 200 and UNKNOWN_EXCEPTION above is 0, so here a zero result is an unknown
         * failure, unlike LOGIN_SUCC and WdActivityStatus.COMPLETED, where 0 means success.
         */
        public static final int SHARE_ACCESS_EXISTS = 106;
        public static final int USER_CREATE_FAILED = 48;
        public static final int SHARE_NOT_FOUND = 75;
        public static final int SHARE_ALREADY_EXISTS = 107;
        public static final int USER_NOT_FOUND = 90;
        public static final int USER_NOT_AUTHORIZED = 57;
        public static final int DEST_FILE_EXIST_EXCEPTION = 1;//destination file name has the same name as the source file
        public static final int FORBIDDEN_COPY_OR_MOVE_FOLDER_INSIDE_SELF = 2;//when copy / move the file, forbidden to select the parent folder of the folder being copied / moved
        
        public static final int INVALID_PARAMETER = 33;
        public static final int SHARE_FUNCTION_FAILED = 99;
        public static final int USER_NAME_EXISTS = 57;
        public static final int OPERATION_FORBIDDEN = 100;
        public static final int INVALID_PASSWORD = 306;
        
        /**
         * The CHECK_ codes, REFRESH_LIST and SAVE_FILE_EXSIT take 701 to 706, next to
         * ILLEGAL_PARAMETER 712, NO_EMAIL_PERMISSION 713 and AVATAR_LOCAL_LOGIN_FAIL 714.
         */
        public static final int FILE_SIZE_EXCEEDED_LIMIT = 3;
        public static final int REFRESH_LIST = 702;
        public static final int CHECK_TOTAL_SIZE = 701;
        public static final int CHECK_UPLOAD_LIMIT_SIZE = 703;
        public static final int CHECK_NO_ENOUGH_SPACE = 704;
        public static final int CHECK_COPY_IN_ONE_LIMIT_SIZE = 705;
        
        public static final int SAVE_FILE_EXSIT = 706;
        public static final int ILLEGAL_STATE = 908;
        public static final int AVATAR_EXCEPTION = 1004;
        public static final int AVATAR_LOCAL_LOGIN_FAIL = 714;
        public static final int CERTIFICATE_INVALID = 909;
        public static final int ACCESS_TOKEN_EXPIRED = 910;
        public static final int RESOURCE_ALREADY_EXIST = 912;
        
        public static final int OFFLINE = 1000;
        public static final int SIZE_GREATER = 1002;
        public static final int LOCAL_IO_EXCEPTION = 1003;
        public static final int DEVICE_OFFLINE = 668;
        public static final int NO_SPACE = 662;
        public static final int NO_SDCARD = 667;
        
        public static final int NETWORK_NOT_ACCESS = 900;
        public static final int CAN_NOT_ACCESS_FILE = 950;
        public static final int BEING_UPGRADED = 444;
        
        //Orion Exceptions
        public static final int BAD_REQUEST = 400;
        /**
         * This group uses HTTP status numbers (400, 409, 404, 401, 201, 204), so a response code
         * can be compared with it directly; 201 carries the name SUCCESS_WITH_WARNING here.
         */
        public static final int CONFLIC = 409;
        public static final int NOT_FOUND = 404;
        public static final int UNAUTHORIZED = 401;
        public static final int SUCCESS_WITH_WARNING = 201;
        public static final int SUCCESS_NO_CONTENT = 204;
       
        //Exception message
        public static final int PARSE_ERROR = 903;
        /**
         * PARSE_ERROR through UNKNOWN_HOST take 903 to 907 in order, and ILLEGAL_STATE 908,
         * CERTIFICATE_INVALID 909, ACCESS_TOKEN_EXPIRED 910 and RESOURCE_ALREADY_EXIST 912
         * continue the block; 911 is not used here.
         */
        public static final int SOCKET_EXCEPTION = 904;
        public static final int SOCKET_TIMEOUT_EXCEPTION = 905;
        public static final int IO_EXCEPTION = 906;
        public static final int UNKNOWN_HOST = 907;
        
        //SkyDrive
        public static final int SKYDRIVER_NOT_SUPPORT_COPY_FOLDER = -10;
    }
}
