/*
 * Declares constants for the rest of the app to use: string keys, byte sizes and chunk sizes,
 * timeouts in milliseconds, firmware version thresholds, UI request and handler codes, and numeric
 * status codes. Nested interfaces and static classes group related values. Fields declared in an
 * interface are implicitly public static final, so every member except NetworkConstant.FORCE_HTTP
 * is a constant. FORCE_HTTP is the one mutable field, and all code in the process shares it. The
 * primitive and String constants are compile-time constants that javac copies into each class that
 * uses them, so a changed value takes effect there only after those classes are recompiled.
 */
package com.selrovik.android.domain;

/**
 * Holds only static members and declares no constructor, so Java supplies a public no-argument
 * one; related values are grouped by nested type rather than held by instances.
 */
public class GlobalConstant {

    public static final String BUILD_FLAVOR_NAME_JP = "jp";
    public static final boolean SELECT_ALBUM_ENABLED = true;
    public static final boolean SHOW_EXTENDED_FTNS = false;
    public static final boolean SELECT_ALL_ENABLED = false;
    public static final boolean DISABLE_BAIDU_FLURRYLOG = true;
    public static final String MUSIC_PLAYER_INTENT = "music_player_intent";
    public static final String REST_METHOD = "rest_method";
    public static final String HTTP_RANGE = "http_range";
    /**
     * The LAN value, 512, is twice the WAN value, 256; both are plain counts with no unit
     * attached.
     */
    public static final int LAN_PAGE_SIZE = 512;
    public static final int WAN_PAGE_SIZE = 256;
    public static final String MTIME = "mtime";
    public static final String IS_PORTRAIT_PAD = "isPortraitPad";
    public static final String TAB_INDEX = "tabIndex";
    public static final String REMEMBERD_NETWORK = "remembered_network";
    public static final String BACK2WELCOME = "back2welcome";

    /**
     * A key lookup matches the literal text, not the field name, so keep the literal exactly as
     * written when refactoring.
     */
    public static final String LAST_LOGIN_DEVICE_PREFERENCE = "last_logind_evice_preference";
    public static final String LAST_LOGIN_DEVICE_ID = "last_login_device_id";
    public static final String NO_MEDIA = ".nomedia";

    public static final int LOGIN_SUCC = 0;
    public static final int LOGIN_FAIL = -1;
    public static final int LOGIN_ACCESS_LOCAL = 1;

    /**
     * The product is computed in int and then widened to long, giving 86,400,000 ms, one day; it
     * fits, but 25 days would reach 2,160,000,000 and wrap past Integer.MAX_VALUE unless the first
     * factor were a long literal such as 24L.
     */
    public static final long RELEASE_EXPIRED_TIME = 24 * 60 * 60 * 1000;

    /**
     * The final modifier fixes only the array reference, and any caller can still reassign its
     * entry at runtime, so treat it as read-only; the same holds for every array constant below.
     */
    public static final String[] NEED_DOWNLOAD_TYPES = {".m4v"};

    public static final int CONNECTION_TYPE_NETWORK = 0;
    public static final int CONNECTION_TYPE_SERVER = 1;
    public static final int CONNECTION_TYPE_DEVICE = 2;

    public static final String EMAIL_ATTACHMENT_HEADER = "content://com.android.email.attachmentprovider";

    /**
     * 30 × 1024 × 1024 = 31,457,280 bytes, computed in int and well below Integer.MAX_VALUE.
     */
    public static final int BAIDU_NETDISK_SIZE_LIMIT = 30 * 1024 * 1024;// 30MB

    public interface WiFiConnectionType {
        String HOTSPOT = "Hotspot";
        String HOME_NETWORK = "Home Network";
        String DIRECT_CONNECT = "Direct Connect";
    }

    /**
     * Built from two of the three WiFiConnectionType values; DIRECT_CONNECT is left out, so the
     * array has two entries.
     */
    public static final String[] NETWORK_TYPE = {WiFiConnectionType.HOTSPOT,
            WiFiConnectionType.HOME_NETWORK};
    /**
     * SECURITY_TYPE and SECURITY_VALUE each hold three entries in matching order, so an index
     * valid for one is valid for the other; add or remove entries in both together.
     */
    public static final String[] SECURITY_TYPE = {"Disabled",
            "WPA2 Personal", "WPA/WPA2 Personal Mixed"};
    public static final String[] SECURITY_VALUE = {"NONE",
            "WPA2PSK/TKIPAES", "WPAPSK1WPAPSK2/TKIPAES"};

    /**
     * All chunk sizes are byte counts: 256,000 here, while the 3M, 5M and 8M entries are multiples
     * of 1,048,576, for example 3 × 1,048,576 = 3,145,728.
     */
    public static final int CHUNK_SIZE_WAN = 256000;// 256K
    public static final int CHUNK_SIZE_LAN = 3145728;// 3M
    public static final int CHUNK_SIZE_LARGE_LAN = 8388608;// 8M
    public static final int CHUNK_SIZE_LARGE_WAN = 3145728;// 3M
    public static final int CHUNK_SIZE_CONNECT = 5242880; // 5M
    public static final int CHUNK_SIZE_BAIDU_NETDISK = 3145728;// 3M

    /**
     * 10 × 1,048,576 = 10,485,760 bytes.
     */
    public static final int FILE_SIZE_LIMIT = 10 * 1048576;

    /**
     * Integer.MAX_VALUE, 2,147,483,647, is the largest int, so no int-sized length can exceed this
     * limit; the next two limits work out to 314,572,800 and 104,857,600 bytes.
     */
    public static final int ORION_UPLOAD_LIMIT = Integer.MAX_VALUE;
    public static final int DROPBOX_UPLOAD_LIMIT = 300 * 1024 * 1024;// 300M
    public static final int SKY_DRIVE_UPLOAD_LIMIT = 100 * 1024 * 1024;// 100M
    /**
     * 20 × 1024 × 1024 = 20,971,520 bytes.
     */
    public static final int MOVE_LIMIT_AFTER_UPLOADED = 20 * 1024 * 1024;
    public static final int PULL_START = -937;

    public static final int LIST_MIN_COUNT = 14;

    public static final String CACHE_DB_NAME = "wd-files-cache.db";
    public static final String DEMO_CACHE_DB_NAME = "wd-files-demo-cache.db";

    public static final int CACHE_DB_VERSION = 13;

    public static final int CACHE_ON = 0;
    public static final int CACHE_OFF = 1;

    /**
     * MD5 is one of the standard algorithm names accepted by java.security.MessageDigest.
     */
    public static final String ALGORITHM = "MD5";

    /**
     * The port inside this URL literal, STREAM_PROXY_SERVER_PORT and
     * NetworkConstant.PROXY_SERVER_PORT all hold 9999; the URL is not built from the int, so
     * changing the port means editing all three.
     */
    public static final String STREAM_PROXY_SERVER_URL = "http://127.0.0.1:9999";
    public static final int STREAM_PROXY_SERVER_PORT = 9999;

    public static final int HIDE_SOFT_INPUT = 1;
    public static final int SHOW_SOFT_INPUT = 0;

    public static final String ROOT_FOLDER_SHARES = "Shares";
    public static final String ROOT_PARENT_ID = "root";

    public static final String RESULT_STATUS_SUCCESS = "success";
    public static final String RESULT_STATUS_KEY = "status";
    public static final String FILE_UPLOAD_KEY = "file";

    // in ANDROID - UTF8 = UTF-8
    public static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Portrait is 1 and landscape 0; ALWAYS_OFF, ALWAYS_ON and WIFY_ONLY below take the distinct
     * values 2, 1 and 0.
     */
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_LANDSCAPE = 0;

    public static final int ALWAYS_OFF = 2;
    public static final int ALWAYS_ON = 1;
    public static final int WIFY_ONLY = 0;

    /**
     * Versions are held as dotted strings, not numbers; String.compareTo would order "1.10" before
     * "1.3", so ordering needs a numeric comparison segment by segment. The duo limit "02.31.08"
     * is a prefix of its copy limit "02.31.08-068", and ORION_2GB_LIMIT_FIX and
     * ORION_COVER_ART_WORK share "2.1".
     */
    public static final String WD_ROUTER_VERSION_COPY_LIMIT = "1.05.12";
    public static final String MY_BOOK_LIVE_VERSION_COPY_LIMIT = "02.32.05-044";
    public static final String MY_BOOK_LIVE_VERSION_LIMIT = "02.11.09";
    public static final String MY_BOOK_LIVE_DUO_VERSION_LIMIT = "02.31.08";
    public static final String MY_BOOK_LIVE_DUO_VERSION_COPY_LIMIT = "02.31.08-068";
    public static final String ORION_SIZE_VERSION_FIX = "1.3";
    public static final String ORION_2GB_LIMIT_FIX = "2.1";
    public static final String ORION_COVER_ART_WORK = "2.1";
    /**
     * 1 × 1024 × 1024 × 1024 = 1,073,741,824 bytes, which fits in an int; doubling it would give
     * 2,147,483,648 and overflow to Integer.MIN_VALUE, so a larger limit needs a long field.
     */
    public static final int ORION_COPY_SIZE_LIMIT = 1 * 1024 * 1024 * 1024; // 1G
    public static final String AVD_MODEL = "sdk";

    // Cache directory names
    public static class CacheConstant {

        public static final String DIR_THUMBNAIL_CACHE = "cache";
        public static final String DIR_ICON = "icons";
        public static final String DIR_FILES = "files";
        public static final String DIR_DOWNLOAD = "download";
    }

    /**
     * Every field here is a String key; a lookup matches the literal text, so renaming a field is
     * harmless, but editing a literal changes the key itself.
     */
    public static class Settings {

        public static final String KEY_AUTO_SYNC = "auto_sync";
        public static final String KEY_CHANGE_PASSCODE = "change_passcode";
        public static final String KEY_DATA_PLAN_WARN = "data_plan_warn";
        public static final String KEY_APP_VERSION = "app_version";
        public static final String KEY_SYNC_INTERVAL = "sync_interval";
        public static final String KEY_CLEAR_DEFAULT_APP = "clear_default_app";
        public static final String KEY_CLEAR_CACHE = "clear_cache";
        public static final String KEY_CACHE_SIZE = "cache_size";
        public static final String KEY_CATALOG_KEY_CODE = "catalog_keycode";
        public static final String KEY_CACHE = "cache";
        public static final String KEY_DIGIT_SECURITY_CODE = "digit_security_code";
        /**
         * These two keys use dots where most keys here use underscores; only the literal text
         * counts when matching.
         */
        public static final String KEY_SHOW_ALL_CLOUDS = "show.allclouds";
        public static final String KEY_SHOW_ONBOARDING = "show.onboarding";
        public static final String KEY_SCREEN_ORIENTATION = "screen_orientation";
        public static final String KEY_SECURITY_CODE_ENABLE = "security_code_enable";
        public static final String KEY_ORION_SERVER_INDEX = "orion_server_index";
        public static final String KEY_MIONET_SERVER = "mionet_server";
        public static final String KEY_DEBUG_FORCE_HTTP = "debug.force.http";
        public static final String KEY_DEBUG_ENABLE = "debug.enable";
        public static final String APP_CURRENT_VERSION_CODE = "com.selrovik.wd2go.APP_CURRENT_VERSION_CODE";
        public static final String SHOW_SIGN_IN = "SHOW_SIGN_IN";
        public static final String INITIAL_SHARING_SETUP_DONE = "INITIAL_SHARING_SETUP_DONE";
        public static final String APP_ON_BOARDING = "APP_ON_BOARDING";
        public static final String APP_ON_BOARDING_ACCEPTED = "APP_ON_BOARDING_ACCEPTED";
        public static final String WDMYCLOUD_EMAIL = "wdmycloud.email";
        public static final String WDMYCLOUD_PASSWORD = "wdmycloud.password";
        public static final String UNLINK_WDMYCLOUD_ACCOUNT = "unlink_wdmycloud_acct";
        public static final String BACKUP_OPTION = "BACKUP_OPTION";
        public static final String RELOAD_PHOTO = "RELOAD_PHOTO";
        public static final String RELOAD_MUSIC = "RELOAD_MUSIC";
        public static final String RELOAD_VIDEO = "RELOAD_VIDEO";
        public static final String RELOAD_MEDIA_AFTER_DELETE = "RELOAD_MEDIA_AFTER_DELETE";
        public static final String AUTO_BACKUP_DEVICE_NAME = "AUTO_BACKUP_DEVICE_NAME";
        public static final String EXTERNAL_VIDEO_PLAYER_WARNING = "VIDEO_PLAYER_WARNING";
        public static final String EXTERNAL_VIDEO_PLAYER_WARNING_DISPLAYED = "DISPLAYED";

        public static final String UPGRADE_FIRMWARE = "upgrade_firmware";

        public static final String SHARING_USER_FULL_NAME = "SHARING_USER_FULL_NAME";
        public static final String EMAIL_DEVICE_COUNT = "email_device_count";

        /**
         * These two values begin with an underscore, unlike the other keys in this class.
         */
        public static final String SHARING_DEVICE_USERID = "_USERID";
        public static final String SHARING_DEVICE_USERAUTH = "_AUTHCODE";

    }

    /**
     * TRANSCODE_THUMBNAIL and TRANSCODE_96_1 hold the same string, so comparing a value against
     * them cannot tell them apart.
     */
    public interface ThumbnailTranscode {
        String TRANSCODE_THUMBNAIL = "tn96s1";
        String TRANSCODE_96_1 = "tn96s1";
        String TRANSCODE_1024_1 = "i1024s1";
    }

    public interface BreadcrumbType {
        String DEVICE_LIST = "Device_List";
        String MYCLOUD = "MyCloud";
        String WDCLOUD = "WDCloud";
        String MYCLOUDEX2 = "MyCloudEX2";
        String MYCLOUDEX4 = "MyCloudEX4";
        String MYCLOUDMIRROR = "MyCloudMIRROR";
        String MYCLOUDEX2100 = "MyCloudEX2100";
        String MYCLOUDEX4100 = "MyCloudEX4100";
        String MYCLOUDDL4100 = "MyCloudDL4100";
        String MYCLOUDDL2100 = "MyCloudDL2100";
        String FOLDER = "Folder";
        String MY_BOOK_LIVE = "My_Book_Live";
        String MY_BOOK_LIVE_DUO = "My_Book_Live_Duo";
        String MY_NET_N900_ROUTER = "MY_NET_N900_ROUTER";
        String AVATAR = "Avatar";
        String SDCARD = "SDCard";
        String GOOGLE_DRIVE = "Google Drive";
        String DROPBOX = "Dropbox";
        String BOX = "Box";
        String SKYDRIVE = "SkyDrive";
        String BAIDU_NETDISK = "Baidu myCloud";
        String HERE = "Here";
        String GLACIER = "Glacier";
    }

    public interface AvatarCategoryType {
        String UsageSize = "usage";
        String Music = "music";
        String Video = "video";
        String Photos = "photos";
        String TotalSize = "size";
        // special category for other size
        String Other = "other";
    }

    public interface AvatarDateTimeType {
        String datetime = "datetime";
        String ntpservice = "ntpservice";
        String ntpsrv0 = "ntpsrv0";
        String ntpsrv1 = "ntpsrv1";
        String ntpsrv_user = "ntpsrv_user";
        String time_zone_name = "time_zone_name";
    }

    public interface MediaServerType {

        String version = "version";
        String pictures = "pictures";
        String videos = "videos";
        String scan_in_progress = "scan_in_progress";
        String time_db_update = "time_db_update";
    }

    /**
     * Values are display-style strings with spaces and mixed case, such as "Save as" and "EMail",
     * and String.equals compares them case-sensitively.
     */
    public interface WdActivityType {
        String UPLOAD = "Upload";
        String DOWNLOAD = "Download";
        String VIEW = "View";
        String RENAME = "Rename";
        String DELETE = "Delete";
        String COPY = "Copy";
        String CUT = "Cut";
        String EMAIL = "EMail";
        String SAVE_AS = "Save as";
        String SHARE = "Share";
        String SHARE_PRIVATE = "Share_Private";
        String SHARE_COLLABORATIVE = "Share_Collaborative";
        String SHARE_PUBLIC = "Share_Public";
        String NEW_FOLDER = "New folder";
        String LOCAL = "Local";
        String SYNC = "Sync";
        String ACROSS_DEVICES = "Cloud to Cloud Transfer";
    }

    /**
     * COMPLETED is 0, seven values run from -1 to -7, and ASSIGNED, CHECK_TOTAL_SIZE and
     * SAVE_AS_DOWNLOADED lie in the 900s; all eleven values differ, so one switch can name every
     * one.
     */
    public interface WdActivityStatus {
        int ASSIGNED = 999;
        int COMPLETED = 0;
        int CANCELED = -1;
        int IN_PROGRESS = -2;
        int FAILED = -3;
        int LINK_BREAK_LOCAL = -4;
        int DELETE_WDACTIVITY = -5;
        int DELETE_DOWNLOADS = -6;
        int AUTO_UPLOAD_CANCELED = -7;
        /**
         * This 911 differs from StatusCodeConstant.CHECK_TOTAL_SIZE, which is 701, so the two
         * fields cannot stand in for each other.
         */
        int CHECK_TOTAL_SIZE = 911;
        int SAVE_AS_DOWNLOADED = 919;
    }

    ;

    // Timeouts in milliseconds
    public static class NetworkConstant {

        /**
         * Socket timeouts are 60,000 ms for both LAN and WAN, while connect timeouts are 15,000 ms
         * for LAN and 60,000 ms for WAN.
         */
        public static final int LAN_SOCKET_TIMEOUT = 1 * 60 * 1000;
        public static final int LAN_SOCKET_TIMEOUT_SHORT = 3 * 1000;
        public static final int LAN_CONNECT_TIMEOUT = 15 * 1000;

        public static final int WAN_SOCKET_TIMEOUT = 1 * 60 * 1000;
        public static final int WAN_CONNECT_TIMEOUT = 60 * 1000;

        public static final int LAN_CONNECT_TIMEOUT_SHORT = 3 * 1000;
        public static final int FW_UPDATE_SOCKET_TIMEOUT = 10 * 1000;
        public static final int FW_UPDATE_CONNECT_TIMEOUT = 10 * 1000;
        public static final int AVATAR_LAN_SOCKET_TIMEOUT = 15 * 1000;
        public static final int AVATAR_LAN_CONNECT_TIMEOUT = 15 * 1000;

        public static final int AVATAR_MEDIA_SOCKET_TIMEOUT = 30 * 1000;
        public static final int AVATAR_MEDIA_CONNECT_TIMEOUT = 30 * 1000;

        /**
         * 15 × 60 × 1000 = 900,000 ms, fifteen minutes.
         */
        public static final int LONG_TIME_OUT = 15 * 60 * 1000;

        public static final int PROXY_SERVER_PORT = 9999;

        /**
         * The only non-final field in GlobalConstant: a single static value shared by all code in
         * the process and read at each access rather than inlined. It is neither volatile nor
         * guarded, so Java gives no guarantee that a write on one thread is seen on another.
         */
        public static boolean FORCE_HTTP = false;
    }

    /**
     * DEFAULT_AUTO_BACKUP_PATH is relative, with no leading slash.
     */
    public interface AutoBackup {
        String SHARED_PICTURES = "Shared Pictures";
        String SHARED_VIDEOS = "Shared Videos";
        String DEFAULT_AUTO_BACKUP_PATH = "DCIM/Camera";
    }

    /**
     * These keys are upper case, while AvatarCategoryType uses lower case; KEY_MUSIC is "MUSIC"
     * but AvatarCategoryType.Music is "music", and String.equals treats them as different.
     */
    public static class AvatarSettings {

        public static final String KEY_TOTAL = "TOTAL";
        public static final String KEY_USAGE = "USAGE";
        public static final String KEY_PHOTOS = "PHOTOS";
        public static final String KEY_MUSIC = "MUSIC";
        public static final String KEY_VIDEOS = "VIDEOS";
        public static final String KEY_BATTERY = "BATTERY";
        public static final String KEY_WIFI = "WIFI";
        public static final String KEY_TRANSFER_MODE = "TRANSFER_MODE";
        public static final String KEY_AUTO_TRANSFER = "AUTO_TRANSFER";
        public static final String KEY_OTHER = "OTHER";

    }

    ;

    public interface UserGroupType {
        String GROUP_ADMIN = "administrators";
        String GROUP_CLOUDHOLDER = "cloudholders";
    }

    ;

    public interface Share {
        /**
         * Two %s slots for String.format: the arguments "first" and "last" yield "first last", and
         * fewer than two arguments make format throw MissingFormatArgumentException.
         */
        String FULL_NAME_COMPOSITION_MASK = "%s %s";
        /**
         * A negated class matching one character that is not a Unicode letter, an ASCII digit,
         * underscore or hyphen, so replacing every match with "" turns "My Share!" into "MyShare";
         * the next pattern instead matches whole runs of the allowed characters.
         */
        String SHARE_NAME_SANITATION_REGEX = "[^\\p{L}0-9_-]";
        String SHARE_NAME_SANITATION_REGEX_WORDS = "[\\p{L}0-9_-]+";
        /**
         * Allows letters, digits, hyphen, underscore, dot, apostrophe, semicolon, space and dollar
         * sign; inside the brackets the backslash before the apostrophe only escapes it and $ is
         * literal, so "a$b" matches nothing while the comma in "a,b" matches.
         */
        String FULL_NAME_SANITATION_REGEX = "[^\\p{L}0-9\\-_.\\'; $]";
        /**
         * Unlike the share pattern, this one admits only ASCII letters, so an accented letter such
         * as "é" matches and is treated as disallowed.
         */
        String USER_NAME_SANITATION_REGEX_WORDS = "[^A-Za-z0-9_-]";
        int SHARE_NAME_MAX_LENGTH = 32;
        String[] PUBLIC_SHARE_APPS_WHITE_LIST = {"com.google.android.gm",
                "mail",
                "com.facebook.katana"};
    }

    /**
     * The .* on both ends lets String.matches, which must match the whole input, succeed when an
     * illegal character appears anywhere: "a:b" matches and "ab" does not. The four backslashes in
     * the source become one literal backslash in the character class.
     */
    public interface Dir {
        /**
         * Matches directory and share names that contain any of the
         * characters : &lt; &gt; ? * ' | \
         */
        String DIR_SHARE_NAME_ILLEGAL_CHARACTERS = ".*[:<>?*'|\\\\].*";
    }

    ;

    /**
     * Numbers repeat across the groups here; HANDLE_UPDATE_PROGRESS and ACTION_ADD_DEVICE are both
     * 0, so a value has meaning only with its group. Within the HANDLE_ group all eleven values
     * differ.
     */
    public interface MDActivity {
        // tab index
        int TAB_INDEX_CLOUD = 0;
        int TAB_INDEX_PHOTOS = 1;
        int TAB_INDEX_MUSIC = 2;
        int TAB_INDEX_VIDEO = 3;
        int TAB_INDEX_SEARCH = 4;
        int TAB_INDEX_DOWNLOADS = 5;
        int TAB_INDEX_ACTIVITY = 6;
        /**
         * Tab indexes run from 0 to 6 and then jump to 8; 7 is the value of FRAGMENT_MUSIC_PLAYER
         * in this interface.
         */
        int TAB_INDEX_SHARE = 8;

        int REQUEST_SETTINGS = 0;
        int REQUEST_OPENING = 1;
        int REQUEST_EMAIL = 2;
        int REQUEST_SHARE = 3;
        int REQUEST_CREATE_PHOTO = 4;
        int REQUEST_CREATE_VIDEO = 5;
        int REQUEST_DEVICENAME_CHANGEED = 11;
        int REQUEST_AVATAR_SETTING = 12;
        int REQUEST_AVATAR_OPENING = 13;
        int REQUEST_VOICE_SEARCH = 14;
        int REQUEST_SHARE_PRIVATE = 15;
        int REQUEST_SHOW_MUSIC = 21;

        int ACTION_ADD_DEVICE = 0;
        int ACTION_HELP = 1;
        int ACTION_SORT = 2;
        int ACTION_CAMERA = 3;
        int ACTION_UPLOAD = 4;
        int ACTION_NEW_FOLDER = 5;
        int ACTION_PREFERENCES = 6;
        int ACTION_TIPS = 7;
        int ACTION_DEVICE_SETTINGS = 8;
        int ACTION_SELECT_ITEM = 9;
        int ACTION_CLEAR_ALL = 10;

        int EDIT_DOWNLOAD = 31;
        int EDIT_SHARE = 30;
        int EDIT_OPEN = 32;
        int EDIT_OPEN_WITH = 33;
        int EDIT_RENAME = 34;
        int EDIT_SAVE_AS = 35;
        int EDIT_INFO = 36;
        int EDIT_DELETE = 37;
        int EDIT_MOVE = 38;
        int EDIT_COPY = 39;
        int EDIT_SELECT_ALL = 40;
        int EDIT_UPLOAD_GALLERY = 41;
        int EDIT_UPLOAD_MUSIC = 42;
        int EDIT_UPLOAD_SDCARD = 43;
        int EDIT_EXPORT = 44;
        int EDIT_EMAIL = 45;

        /**
         * The four sort actions, 20 to 23, lie outside 0 to 10, so they do not collide with the
         * other ACTION_ values.
         */
        int ACTION_SORT_NAME_DES = 20;
        int ACTION_SORT_NAME_AS = 21;
        int ACTION_SORT_DATE_DES = 22;
        int ACTION_SORT_DATE_AS = 23;
        int FRAGMENT_MUSIC_PLAYER = 7;
        int HANDLE_UPDATE_PROGRESS = 0;
        int HANDLE_HIDE_WDACTIVITY_PROGRESS = 1;
        int HANDLE_KEY_FILL_VIEW = 711;
        int HANDLE_REFRESH_KEY_PATH = 10;
        int HANDLE_REFRESH_KEY_ROOT = 11;
        int HANDLE_REFRESH_KEY_RELOAD = 12;
        int HANDLE_REFRESH_KEY_GRID = 13;
        int HANDLE_SHOW_NOTIFICATIONS = 659;
        int HANDLE_SHOW_WDACTIVITY_PROGRESS = 23;
        int HANDLE_UPDATE_BADGE = 70;
        int HANDLE_SHOW_WARNING = 666;

        String UPDATE_PROGRESS = "update_progress";
    }

    ;

    /**
     * All thirteen values differ, so all can be case labels in one switch.
     */
    public interface MoveType {
        int COPY = 664;
        int MOVE = 717;
        int SAVE_TO_SDCARD = 539;
        int UPLOAD_GALLERY = 447;
        int UPLOAD_MUSIC_FILES = 448;
        int UPLOAD_SDCARD = 449;
        int MUSIC_FILES_LIST = 949;
        int SDCARD_LIST = 959;
        int GALLERY_GRID_VIEW = 939;
        int FILE_LIST = 929;
        int DEVICE_LIST = 919;
        int ADD_FILE = 969;
        int SELECT_FOLDER = 979;
    }

    public interface Preference {
        String IS_POPUP_MENU_SHOWING = "is_popup_menu_showing";
        String IS_POPUP_MENU_SHOWING_AT_BOTTOM = "is_popup_menu_showing_at_bottom";
    }

    public interface DeviceModel {

        String XOOM = "Xoom";
        String ASUS_TF101 = "Transformer TF101";
        String SAMSUNG_GTP7300 = "GT-P7300";
        /**
         * Each SDK_VERSION_n holds the number n; 10, 18 and 20 have no entry.
         */
        int SDK_VERSION_09 = 9;
        int SDK_VERSION_11 = 11;
        int SDK_VERSION_12 = 12;
        int SDK_VERSION_13 = 13;
        int SDK_VERSION_14 = 14;
        int SDK_VERSION_15 = 15;
        int SDK_VERSION_16 = 16;
        int SDK_VERSION_17 = 17;
        int SDK_VERSION_19 = 19;
        int SDK_VERSION_21 = 21;
        int ORION_CLIENT_TYPE_ANDROID_PHONE = 4;
        int ORION_CLIENT_TYPE_ANDROID_TABLET = 5;

    }

    ;

    /**
     * Both values equal their HTTP status numbers, and ACTIVATION_401 equals
     * StatusCodeConstant.UNAUTHORIZED.
     */
    public interface OrionServerCode {
        int ACTIVATION_401 = 401;
        int ACTIVATION_403 = 403;

    }

    ;

    /**
     * Several codes reuse HTTP status numbers (200, 201, 204, 400, 401, 404, 409), the 900s and
     * 1000s fall outside the 100 to 599 HTTP range, and the rest are small positive numbers, zero
     * or negative.
     */
    public interface StatusCodeConstant {

        int ILLEGAL_STATE = 908;

        int IO_EXCEPTION = 906;

        int PARSE_ERROR = 903;

        int UNKNOWN_HOST = 907;

        int SOCKET_EXCEPTION = 904;

        int SOCKET_TIMEOUT_EXCEPTION = 905;

        int NETWORK_NOT_ACCESS = 900;

        int CERTIFICATE_INVALID = 909;

        int SUCCESS_NO_CONTENT = 204;

        int SUCCESS_WITH_WARNING = 201;

        int SUCCESS = 200;

        /**
         * Zero is the default value of an int field, so an int field that is never assigned reads
         * as this code.
         */
        int UNKNOWN_EXCEPTION = 0;

        int KORRA_SERVICE_CONNECT_TIMEOUT = 2000;

        int DEST_FILE_EXIST_EXCEPTION = 1;
        int FILE_SIZE_EXCEEDED_LIMIT = 3;
        int SAVE_FILE_EXSIT = 706;
        int INVALID_PARAMETER = 33;
        int INVALID_PASSWORD = 306;
        int SHARE_ALREADY_EXISTS = 107;
        int SHARE_ACCESS_EXISTS = 106;
        /**
         * USER_NOT_AUTHORIZED and USER_NAME_EXISTS are both 57; Java rejects duplicate case
         * labels, so a switch can name only one of them, and the value 57 alone cannot tell them
         * apart.
         */
        int USER_NOT_AUTHORIZED = 57;
        int USER_NAME_EXISTS = 57;
        int SHARE_FUNCTION_FAILED = 99;
        int FORBIDDEN_COPY_OR_MOVE_FOLDER_INSIDE_SELF = 2;
        int CONFLIC = 409;
        int BAD_REQUEST = 400;

        int SHARE_NOT_FOUND = 75;
        int OPERATION_FORBIDDEN = 100;
        int USER_NOT_FOUND = 90;

        int ACCESS_TOKEN_EXPIRED = 910;
        int RESOURCE_ALREADY_EXIST = 912;
        int NOT_FOUND = 404;
        int UNAUTHORIZED = 401;
        int USER_CREATE_FAILED = 48;

        int CHECK_TOTAL_SIZE = 701;
        int CHECK_COPY_IN_ONE_LIMIT_SIZE = 705;
        int REFRESH_LIST = 702;
        int CHECK_UPLOAD_LIMIT_SIZE = 703;
        int CHECK_NO_ENOUGH_SPACE = 704;
        int NO_SPACE = 662;
        int DEVICE_OFFLINE = 668;
        int AVATAR_LOCAL_LOGIN_FAIL = 714;

        int ILLEGAL_PARAMETER = 712;
        int NO_EMAIL_PERMISSION = 713;
        int BEING_UPGRADED = 444;

        int LOCAL_IO_EXCEPTION = 1003;
        int AVATAR_EXCEPTION = 1004;
        int SIZE_GREATER = 1002;
        int OFFLINE = 1000;

        int NO_SDCARD = 667;
        int CAN_NOT_ACCESS_FILE = 950;
        /**
         * The only negative code in this interface.
         */
        int SKYDRIVER_NOT_SUPPORT_COPY_FOLDER = -10;
    }

}
