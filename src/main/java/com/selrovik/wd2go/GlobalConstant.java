/*
 * Gathers the app's shared constants (sizes, limits, timeouts, preference and intent keys,
 * request, handler and status codes) into one top-level class plus nested interfaces and static
 * classes that group them by area. Nearly every value is a compile-time constant, which javac
 * copies into each class that uses it, so a changed value only takes effect once those users are
 * recompiled. The arrays and the three SD-card labels read from string resources are not
 * constants; they are built when their enclosing type is initialized. NetworkConstant.FORCE_HTTP
 * is the single non-final field, shared by every reader in the process.
 */
package com.selrovik.wd2go;

/**
 * Carries only static members; each nested interface or static class is initialized on its own, so
 * using one group's non-constant members does not run this outer class's resource lookups.
 */
public class GlobalConstant {
    public static final int LIST_MIN_COUNT = 14;

    /**
     * NetworkConstant.PROXY_SERVER_PORT holds the same 9999 as a separate literal, so changing
     * this one leaves that one at 9999.
     */
    public static final int STREAM_PROXY_SERVER_PORT = 9999;
    public static final String STREAM_PROXY_SERVER_URL = "http://127.0.0.1:" + STREAM_PROXY_SERVER_PORT;

    /**
     * Evaluated left to right in int arithmetic: 104857600 * 2 = 209715200, then / 10 = 20971520
     * bytes, which is 20 * 1048576; the intermediate product stays below Integer.MAX_VALUE.
     */
    public static final int MOVE_LIMIT_AFTER_UPLOADED = 104857600 * 2 / 10; // 20MB
    /**
     * 1024 * 1024 * 500 = 524288000 bytes, still within int range; in this form a multiplier of
     * 2048 or more would overflow int silently, since 2048 * 1048576 = 2^31.
     */
    public static final int LARGE_FILE_UPLOAD_THRESHOLD = 1024 * 1024 * 500;

    // firmware version limits and file upload limits
    public static final String MY_BOOK_LIVE_VERSION_LIMIT = "02.11.09";
    /**
     * 2147483647 is Integer.MAX_VALUE, the largest value an int can hold, so no int byte count
     * exceeds it.
     */
    public static final int ORION_UPLOAD_LIMIT = 2147483647; // NO LIMIT
    /**
     * Zero-padded two-digit fields with no build suffix, unlike
     * MY_BOOK_LIVE_DUO_VERSION_COPY_LIMIT ("02.31.08-068"), which shares this prefix and adds one.
     */
    public static final String MY_BOOK_LIVE_DUO_VERSION_LIMIT = "02.31.08";
    /**
     * 2^30 = 1073741824 bytes, the same number as ORION_COPY_SIZE_LIMIT, which is written there as
     * 1024 * 1024 * 1024.
     */
    public static final int DROPBOX_UPLOAD_LIMIT = 1073741824; // 1G: 1024*1024*1024
    /**
     * 1024 * 1024 * 100 = 104857600 bytes, the same number MOVE_LIMIT_AFTER_UPLOADED is computed
     * from.
     */
    public static final int SKY_DRIVE_UPLOAD_LIMIT = 1024 * 1024 * 100; // 100MB
    /**
     * 1024 * 1024 * 30 = 31457280 bytes.
     */
    public static final int BAIDU_NETDISK_SIZE_LIMIT = 1024 * 1024 * 30; // 30MB: 1024*1024*30

    /**
     * 10485760 bytes, half of MOVE_LIMIT_AFTER_UPLOADED (20971520).
     */
    public static final int FILE_SIZE_LIMIT = 1024 * 1024 * 10; // 10MB: 1024*1024*10

    // constants for normal chunk size
    public static final int CHUNK_SIZE_LAN = 1024 * 1024 * 3; // 3MB
    /**
     * 256000 bytes, since it is 250 * 1024 and not 250000; the LAN chunk above is 3145728 bytes,
     * about twelve times larger.
     */
    public static final int CHUNK_SIZE_WAN = 1024 * 250; // 250KB

    // constants for large upload
    public static final int CHUNK_SIZE_LARGE_LAN = 1024 * 1024 * 8; // 8MB
    /**
     * Equal to CHUNK_SIZE_LAN at 3145728 bytes, while the large LAN chunk just above is 8388608
     * bytes.
     */
    public static final int CHUNK_SIZE_LARGE_WAN = 1024 * 1024 * 3; // 3MB

    /**
     * 1024 * 1024 * 5 = 5242880 bytes.
     */
    public static final int CHUNK_SIZE_CONNECT = 1024 * 1024 * 5; // 5MB

    /**
     * Same 3145728 bytes as CHUNK_SIZE_LAN and CHUNK_SIZE_LARGE_WAN, but kept as its own constant,
     * so it can change without moving the others.
     */
    public static final int CHUNK_SIZE_BAIDU_NETDISK = 1024 * 1024 * 3; // 3MB

    /**
     * Integer division that is exact here (1024 / 2 = 512, and 1024 / 4 = 256 below); a divisor
     * that does not divide 1024 would truncate, e.g. 1024 / 3 = 341.
     */
    public static final int LAN_PAGE_SIZE = 1024 / 2; // 512
    public static final int WAN_PAGE_SIZE = 1024 / 4; // 256

    /**
     * Codes 0, 1 and 2 overlap with many other int codes in this class (CACHE_ON is also 0), so
     * the number alone does not tell which group a value came from.
     */
    public static final int CONNECTION_TYPE_NETWORK = 0;
    public static final int CONNECTION_TYPE_SERVER = 1;
    public static final int CONNECTION_TYPE_DEVICE = 2;
    /**
     * 24 * 60 * 60 * 1000 = 86400000 is computed in int and only then widened to long; it fits,
     * but multiplying by a further factor of 25 or more in int would overflow before the widening.
     */
    public static final long RELEASE_EXPIRED_TIME = 24 * 60 * 60 * 1000; // 24 hours
    public static final String EMAIL_ATTACHMENT_HEADER = "content://com.android.email.attachmentprovider";

    public static final String DEMO_CACHE_DB_NAME = "wd-files-demo-cache.db";
    /**
     * Distinct from DEMO_CACHE_DB_NAME, so a database opened under each name is a separate file.
     */
    public static final String CACHE_DB_NAME = "wd-files-cache.db";
    public static final int CACHE_DB_VERSION = 14; // Update DB version when app update

    /**
     * CACHE_ON is 0 and CACHE_OFF is 1, the reverse of reading 1 as on, so a stored int has to be
     * compared against these names rather than treated as a boolean flag.
     */
    public static final int CACHE_ON = 0;
    public static final int CACHE_OFF = 1;

    public static final String RESULT_STATUS_KEY = "status";
    public static final String RESULT_STATUS_SUCCESS = "success";

    /**
     * The factor 1000 between milliseconds and seconds, e.g. 5000 / TO_SECOND = 5.
     */
    public static final int TO_SECOND = 1000;

    /**
     * As with the cache flags, 1 means hide and 0 means show.
     */
    public static final int HIDE_SOFT_INPUT = 1;
    public static final int SHOW_SOFT_INPUT = 0;
    public static final int PULL_START = -0x3a9; // custom pull event

    public static final String BACK2WELCOME = "back2welcome";
    public static final String MUSIC_PLAYER_INTENT = "music_player_intent";
    public static final String TAB_INDEX = "tabIndex";


    public static final String ROOT_PARENT_ID = "root"; // root parentId
    public static final String ROOT_FOLDER_SHARES = "Shares";

    public static final String WD_ROUTER_VERSION_COPY_LIMIT = "1.05.12";
    public static final String MY_BOOK_LIVE_VERSION_COPY_LIMIT = "02.32.05-044";
    public static final String MY_BOOK_LIVE_DUO_VERSION_COPY_LIMIT = "02.31.08-068";
    /**
     * 1024 * 1024 * 1024 = 1073741824, exactly 2^30 and below Integer.MAX_VALUE; one more factor
     * of 2 in int would overflow to a negative value.
     */
    public static final int ORION_COPY_SIZE_LIMIT = 1024 * 1024 * 1024;
    /**
     * Three dot-separated fields without zero padding, the same shape as
     * WD_ROUTER_VERSION_COPY_LIMIT, whereas the two copy limits between them are zero-padded and
     * carry a "-NNN" suffix; each string is stored exactly as written.
     */
    public static final String COPY_ALL_SUPPORTED_VERSION = "1.04.10";
    public static final String FILE_UPLOAD_KEY = "file";
    public static final String BUILD_FLAVOR_NAME_JP = "jp";

    public static final String ORION_SIZE_VERSION_FIX = "1.3";
    /**
     * Holds "2.1", the same string as the constant on the next line, but the two are independent,
     * so moving one threshold leaves the other where it is.
     */
    public static final String ORION_COVER_ART_WORK = "2.1";
    public static final String ORION_2GB_LIMIT_FIX = "2.1";

    public static final String HTTP_RANGE = "http_range";
    /**
     * A charset name accepted by String.getBytes(String) and similar APIs; StandardCharsets.UTF_8
     * names the same charset.
     */
    public static final String DEFAULT_CHARSET = "UTF-8";

    public static final int LOGIN_SUCC = 0;
    public static final int LOGIN_FAIL = -1;

    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_LANDSCAPE = 0;

    public static final int LOGIN_ACCESS_LOCAL = 1;

    /**
     * A file named .nomedia in a folder tells the Android media scanner to skip that folder.
     */
    public static final String NO_MEDIA = ".nomedia";
    /**
     * Held as a String rather than an int, so it has to be parsed before it can be used as a
     * number.
     */
    public static final String NOTIFICATION_TIME_PERIOD = "100";

    /**
     * Format mask with two %s slots: String.format(USER_AGENT_HEADER_MASK, "A", "B") yields
     * "Android WD My Cloud: A, B", and passing fewer than two arguments throws
     * MissingFormatArgumentException.
     */
    public static final String USER_AGENT_HEADER_MASK = "Android WD My Cloud: %s, %s";

    public static final int WIFY_ONLY = 0;
    public static final int ALWAYS_ON = 1;
    public static final int ALWAYS_OFF = 2;
    /**
     * An array, so not a compile-time constant: reading it initializes GlobalConstant, which also
     * runs the resource lookups below. final fixes only the reference, and each element can still
     * be reassigned by any code. The entry includes its leading dot.
     */
    public static final String[] NEED_DOWNLOAD_TYPES = new String[]{".m4v"};

    /**
     * Looked up once through the application context when GlobalConstant initializes, so a locale
     * change afterwards does not alter it. If getAppContext() returned null here, the getString
     * call would throw, class initialization would fail, and every later access to this class
     * would throw NoClassDefFoundError.
     */
    public static final String SDCARD_DEVICE_NAME = WdFilesApplication.getAppContext().getString(R.string.sdcard_device_name);
    public static final String SDCARD_INTERNAL = WdFilesApplication.getAppContext().getString(R.string.sdcard_internal);
    public static final String SDCARD_EXTERNAL = WdFilesApplication.getAppContext().getString(R.string.sdcard_external);
    /**
     * A standard algorithm name accepted by java.security.MessageDigest.getInstance.
     */
    public static final String ALGORITHM = "MD5";

    public static final String AVD_MODEL = "sdk";

    /**
     * Boolean compile-time constants: javac resolves an if on them when the using class is
     * compiled, so code guarded by a false value is left out, and flipping the value needs those
     * classes recompiled.
     */
    public static final boolean SELECT_ALL_ENABLED = false;
    public static final boolean SELECT_ALBUM_ENABLED = true;

    public static final boolean SHOW_EXTENDED_FTNS = false;

    public static final String NOTIFICATION_ENVIRONMENT_PROD = "prod";

    public static final String REMEMBERD_NETWORK = "remembered_network";

    public static final String IS_PORTRAIT_PAD = "isPortraitPad";
    public static final String REST_METHOD = "rest_method";
    public static final String MTIME = "mtime";

    public static final String LAST_LOGIN_DEVICE_PREFERENCE = "last_logind_evice_preference";
    public static final String LAST_LOGIN_DEVICE_ID = "last_login_device_id";
    /**
     * Three labels, matching in count the three entries of SECURITY_VALUE; any code that reads
     * both arrays with one index depends on their order staying aligned, and adding to one but not
     * the other makes the lengths differ.
     */
    public static final String[] SECURITY_TYPE = new String[] {
            "Disabled",
            "WPA2 Personal",
            "WPA/WPA2 Personal Mixed"
    };
    public static final String[] SECURITY_VALUE = new String[] {
            "NONE",
            "WPA2PSK/TKIPAES",
            "WPAPSK1WPAPSK2/TKIPAES"
    };
    /**
     * Holds the same two strings as WiFiConnectionType.HOTSPOT and HOME_NETWORK, but as separate
     * literals that do not follow changes to those constants.
     */
    public static final String[] NETWORK_TYPE = new String[] {
            "Hotspot",
            "Home Network"
    };

    public static final boolean DISABLE_BAIDU_FLURRYLOG = true;

    /**
     * Every field of an interface is implicitly public static final, so these ints are
     * compile-time constants. The groups share one number space: FRAGMENT_MUSIC_PLAYER and
     * ACTION_TIPS both equal 7, and HANDLE_UPDATE_PROGRESS restarts at 0 like ACTION_ADD_DEVICE,
     * so two names with one value cannot both be case labels in the same switch.
     */
    public interface MDActivity {
        int ACTION_ADD_DEVICE = 0;
        int ACTION_HELP = 1;
        int ACTION_SORT = 2;

        // Fragment
        int FRAGMENT_MUSIC_PLAYER = 7;

        // Selection mode
        int ACTION_CAMERA = 3;
        int ACTION_UPLOAD = 4;
        int ACTION_NEW_FOLDER = 5;
        int ACTION_PREFERENCES = 6;
        int ACTION_TIPS = 7;
        int ACTION_DEVICE_SETTINGS = 8;

        // Menu
        int ACTION_SELECT_ITEM = 9;
        int ACTION_CLEAR_ALL = 10;
        int ACTION_DEVICE_SETTINGS_WIFI_PAGE = 11;

        /**
         * Sort choices 20 to 23 alternate descending and ascending, name first and then date.
         */
        int ACTION_SORT_NAME_DES = 20;
        int ACTION_SORT_NAME_AS = 21;
        int ACTION_SORT_DATE_DES = 22;
        int ACTION_SORT_DATE_AS = 23;

        /**
         * EDIT_* values run from 30 to 45 with no gaps and no repeats.
         */
        int EDIT_SHARE = 30;
        int EDIT_DOWNLOAD = 31;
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

        // Handle
        int HANDLE_UPDATE_PROGRESS = 0;
        int HANDLE_HIDE_WDACTIVITY_PROGRESS = 1;

        /**
         * Refresh keys run 10 to 13, while HANDLE_KEY_FILL_VIEW at 711 lies well outside that run.
         */
        int HANDLE_REFRESH_KEY_PATH = 10;
        int HANDLE_REFRESH_KEY_ROOT = 11;
        int HANDLE_REFRESH_KEY_RELOAD = 12;
        int HANDLE_REFRESH_KEY_GRID = 13;
        int HANDLE_KEY_FILL_VIEW = 711;

        int HANDLE_SHOW_WDACTIVITY_PROGRESS = 23;
        int HANDLE_UPDATE_BADGE = 70;

        /**
         * Within the handler codes every value is distinct: 0, 1, 10 to 13, 23, 70, 659, 666 and
         * 711.
         */
        int HANDLE_SHOW_NOTIFICATIONS = 659;
        int HANDLE_SHOW_WARNING = 666;

        // Checking Request Code
        int REQUEST_SETTINGS = 0;
        /**
         * Each of the thirteen request codes has its own value (0 to 5, 11 to 16, and 21),
         * although REQUEST_DEVICENAME_CHANGEED is 11 despite following 12 and
         * REQUEST_SHARE_PRIVATE (15) is listed last.
         */
        int REQUEST_OPENING = 1;
        int REQUEST_EMAIL = 2;
        int REQUEST_SHARE = 3;
        int REQUEST_CREATE_PHOTO = 4;
        int REQUEST_CREATE_VIDEO = 5;
        int REQUEST_AVATAR_SETTING = 12;
        int REQUEST_DEVICENAME_CHANGEED = 11;
        int REQUEST_AVATAR_OPENING = 13;
        int REQUEST_VOICE_SEARCH = 14;
        int REQUEST_AVATAR_WIFI_SETTING = 16;
        int REQUEST_SHOW_MUSIC = 21;

        int REQUEST_SHARE_PRIVATE = 15;

        // Tab indexes
        int TAB_INDEX_CLOUD = 0;
        int TAB_INDEX_PHOTOS = 1;
        int TAB_INDEX_MUSIC = 2;
        int TAB_INDEX_VIDEO = 3;
        int TAB_INDEX_SEARCH = 4;
        int TAB_INDEX_DOWNLOADS = 5;
        int TAB_INDEX_ACTIVITY = 6;
        /**
         * Tab numbers jump from 6 to 8 here; no tab in this group uses 7, so tab indexes cannot be
         * assumed contiguous.
         */
        int TAB_INDEX_SHARE = 8;
        int TAB_INDEX_RECEIVER = 9;
        int TAB_INDEX_SHARE_WITH_ME = 10;

        // Handler messaging
        String UPDATE_PROGRESS = "update_progress";
    }

    public interface Preference {
        String IS_POPUP_MENU_SHOWING = "is_popup_menu_showing";
        String IS_POPUP_MENU_SHOWING_AT_BOTTOM = "is_popup_menu_showing_at_bottom";
    }

    /**
     * All thirteen codes in this interface are distinct; MOVE (717) and COPY (664) share the same
     * number space as the source and destination codes.
     */
    public interface MoveType {

        // Moving files from Gallery grid view
        int GALLERY_GRID_VIEW = 939;
        // Moving files from File list adapter
        int FILE_LIST = 929;
        // Moving files from Music list
        int MUSIC_FILES_LIST = 949;
        // Moving files from SD CARD list
        int SDCARD_LIST = 959;

        // Moving files from Main menu
        // Move to device
        int DEVICE_LIST = 919;
        // Move to GALLERY
        int UPLOAD_GALLERY = 447;
        // Move to Music
        int UPLOAD_MUSIC_FILES = 448;
        // Move to SDCARD
        int UPLOAD_SDCARD = 449;
        // Move to MOBILE DEVICE
        int SAVE_TO_SDCARD = 539;
        // Adding File upload in new folder popup window
        int ADD_FILE = 969;

        // Selecting Folder before Move, Copy, Upload, Save As
        int SELECT_FOLDER = 979;

        // Operation Types: Move, Copy
        int MOVE = 717;
        int COPY = 664;
    }

    /**
     * Each field's name is identical to its string value.
     */
    public interface AvatarDateTimeType {
        String datetime = "datetime";
        String ntpservice = "ntpservice";
        String ntpsrv0 = "ntpsrv0";
        String ntpsrv1 = "ntpsrv1";
        // this is type for setting customized NTP server Address.
        String ntpsrv_user = "ntpsrv_user";
        String time_zone_name = "time_zone_name";
    }

    /**
     * As in AvatarDateTimeType, each field's name is identical to its string value.
     */
    public interface MediaServerType {
        String version = "version";
        String pictures = "pictures";
        String time_db_update = "time_db_update";
        String videos = "videos";
        String scan_in_progress = "scan_in_progress";
    }

    public interface WiFiConnectionType {
        String DIRECT_CONNECT = "Direct Connect";
        String HOME_NETWORK = "Home Network";
        String HOTSPOT = "Hotspot";
    }

    public interface ThumbnailTranscode {
        String TRANSCODE_THUMBNAIL = "tn96s1";
        String TRANSCODE_1024_1 = "i1024s1";

        /**
         * Refers to the same string as TRANSCODE_THUMBNAIL, so changing that constant changes both
         * names at once.
         */
        String TRANSCODE_96_1 = TRANSCODE_THUMBNAIL;
    }

    public interface AvatarCategoryType{
        String Photos = "photos";
        String Music = "music";
        String Video = "video";
        String Other = "other";
        /**
         * TotalSize holds "size" and UsageSize holds "usage", while the other four names match
         * their values in lower case.
         */
        String TotalSize = "size";
        String UsageSize = "usage";
    }

    public interface AutoBackup {
        int AUTO_BACK_UP_ID = 111;
        int MIN_LATENCY = 2 * 1000; // 2 sec
        int MAX_OVERIDE_DEADLINE_LIMIT = 10 * 1000; // 10 sec
        /**
         * A relative path with no leading slash, so it only becomes a full location once joined to
         * a base directory.
         */
        String DEFAULT_AUTO_BACKUP_PATH = "DCIM/Camera";
        /**
         * The two literals are joined at compile time into
         * "com.selrovik.wd2go.action.MEDIA_STORE_OBSERVER_START". The leading dot of the second part is
         * what separates "action" from the action name.
         */
        String ACTION_MEDIA_STORE_OBSERVER_START = "com.selrovik.wd2go.action"
                + ".MEDIA_STORE_OBSERVER_START";
        String ACTION_MEDIA_STORE_OBSERVER_STOP = "com.selrovik.wd2go.action"
                + ".MEDIA_STORE_OBSERVER_STOP";
        String ACTION_MEDIA_STORE_OBSERVER_TRIGGER = "com.selrovik.wd2go.action"
                + ".MEDIA_STORE_OBSERVER_TRIGGER";
        /**
         * Unlike the three actions above, this value carries no package prefix.
         */
        String ACTION_JOB_SCHEDULER = "JobSchedulerAction";

        String SHARED_VIDEOS = "Shared Videos";
        String SHARED_PICTURES = "Shared Pictures";
    }

    public interface User {
        // Common
        int USER_NAME_MAX_LENGTH = 32;
    }

    public interface Dir {
        /**
         * In source, \\\\ yields the regex \\, which matches one backslash, so the class covers :
         * < > ? * ' | and a backslash. The leading and trailing .* let String.matches, which needs
         * the whole input to match, succeed when such a character appears anywhere: "a:b" matches,
         * "ab" does not. Because . does not match line terminators by default, input containing a
         * newline gets no whole-string match.
         */
        String DIR_SHARE_NAME_ILLEGAL_CHARACTERS = ".*[:<>?*'|\\\\].*";
    }

    public interface UserGroupType {
        String GROUP_ADMIN = "administrators";
        String GROUP_CLOUDHOLDER = "cloudholders";
    }

    public interface Share {
        /**
         * The regex [^\[\]/]+ matches each run of one or more characters other than [, ] and /; a
         * find loop over "a[b]/c" yields "a", "b" and "c".
         */
        String SHARE_NAME_SANITATION_REGEX_WORDS = "[^\\[\\]/]+";
        /**
         * Matches one character outside ASCII letters, digits, underscore and hyphen (the trailing
         * - is literal). Replacing every match with SANITATION_REPLACEMENT_CHAR turns "j.doe!"
         * into "j_doe_", and non-ASCII letters such as "é" are replaced as well.
         */
        String USER_NAME_SANITATION_REGEX_WORDS = "[^A-Za-z0-9_-]";
        /**
         * Matches the characters [, ] and / in share names.
         */
        String SHARE_NAME_SANITATION_REGEX = "[\\[\\]/]";
        String[] PUBLIC_SHARE_APPS_WHITE_LIST = {"com.google.android.gm", "mail", "com.facebook.katana"};

        String HAS_SHARED_WITH_ME_DEVICES = "SharedWithMeDevices";

        String SANITATION_REPLACEMENT_CHAR = "_";

        /**
         * Joins two values with one space: String.format(FULL_NAME_COMPOSITION_MASK, "A", "B")
         * gives "A B", and a null argument is printed as "null".
         */
        String FULL_NAME_COMPOSITION_MASK = "%s %s";
        /**
         * The regex [^\p{L}0-9\-_.\'; $] matches one character that is not a Unicode letter, ASCII
         * digit, hyphen, underscore, dot, apostrophe, semicolon, space or dollar sign; inside the
         * class . and $ are literal and \' is an escaped apostrophe. With replaceAll and "_", "X
         * (Y)" becomes "X _Y_".
         */
        String FULL_NAME_SANITATION_REGEX = "[^\\p{L}0-9\\-_.\\'; $]";

        /**
         * Same 32-character cap as User.USER_NAME_MAX_LENGTH, but held separately.
         */
        int SHARE_NAME_MAX_LENGTH = 32;
    }

    /**
     * Values do not always follow the field names: DEVICE_LIST is "Device_List",
     * MY_NET_N900_ROUTER is all upper case, and BAIDU_NETDISK holds "Baidu myCloud" with a space,
     * so comparisons have to use these exact strings.
     */
    public interface BreadcrumbType {
        // breadcrumb type
        String DEVICE_LIST = "Device_List";
        String FOLDER = "Folder";
        String GOOGLE_DRIVE = "Google Drive";
        String SKYDRIVE = "SkyDrive";
        String DROPBOX = "Dropbox";
        String BOX = "Box";
        String SDCARD = "SDCard";
        String MYCLOUD = "MyCloud";
        String MYCLOUDMIRROR = "MyCloudMIRROR";
        String MYCLOUDMIRRORGEN2 = "MyCloudMIRRORGen2";
        String HERE = "Here";
        String MY_BOOK_LIVE = "My_Book_Live";
        String MY_BOOK_LIVE_DUO = "My_Book_Live_Duo";
        String MY_NET_N900_ROUTER = "MY_NET_N900_ROUTER";
        String AVATAR = "Avatar";
        String KORRA = "Korra";
        String KORRA_STORAGE = "KorraStorage";
        String KORRA_SDCARD = "KorraSDCard";
        String KORRA_USB = "KorraUSB";
        String KORRA_PLUS = "Korra_plus";
        String GLACIER = "Glacier";
        String WDCLOUD = "WDCloud";

        // BaiduDrive
        String BAIDU_NETDISK = "Baidu myCloud";

        String MYCLOUDDL2100 = "MyCloudDL2100";
        String MYCLOUDDL4100 = "MyCloudDL4100";
        String MYCLOUDEX2100 = "MyCloudEX2100";
        String MYCLOUDEX4100 = "MyCloudEX4100";

        String MYCLOUDEX2 = "MyCloudEX2";
        String MYCLOUDEX4 = "MyCloudEX4";
    }

    /**
     * Several values contain spaces ("New folder", "Save as", "Cloud to Cloud Transfer") and EMAIL
     * is "EMail", so String.equals against them has to keep the exact spacing and case.
     */
    public interface WdActivityType {
        // Activity Type
        String DELETE = "Delete";
        String DOWNLOAD = "Download";
        String EMAIL = "EMail";
        String NEW_FOLDER = "New folder";
        String RENAME = "Rename";
        String COPY = "Copy";
        String SAVE_AS = "Save as";
        String VIEW = "View";
        String CUT = "Cut";
        String UPLOAD = "Upload";
        String SYNC = "Sync";
        String ACROSS_DEVICES = "Cloud to Cloud Transfer";
        String SHARE = "Share";
        String SHARE_PRIVATE = "Share_Private";
        String SHARE_PUBLIC = "Share_Public";
        String SHARE_COLLABORATIVE = "Share_Collaborative";
        String LOCAL = "Local";
    }

    /**
     * COMPLETED is 0, the statuses from CANCELED to AUTO_UPLOAD_CANCELED are -1 to -7, and
     * ASSIGNED, CHECK_TOTAL_SIZE and SAVE_AS_DOWNLOADED are large positives. CHECK_TOTAL_SIZE here
     * is 911, while StatusCodeConstant.CHECK_TOTAL_SIZE is 701, so the two are not
     * interchangeable.
     */
    public interface WdActivityStatus {
        int COMPLETED = 0;
        int CANCELED = -1;
        int IN_PROGRESS = -2;
        int FAILED = -3;
        int LINK_BREAK_LOCAL = -4;
        int DELETE_WDACTIVITY = -5;
        int DELETE_DOWNLOADS = -6;
        int AUTO_UPLOAD_CANCELED = -7;
        int ASSIGNED = 999;
        int CHECK_TOTAL_SIZE = 911;
        int SAVE_AS_DOWNLOADED = 919;
    }

    /**
     * Mixes model-name strings with int codes. SDK_VERSION_* values are plain API-level numbers,
     * so SDK_VERSION_21 equals 21 and compares directly with Build.VERSION.SDK_INT; there is no
     * constant for 10, 18 or 20.
     */
    public interface DeviceModel {
        String ASUS_TF101 = "Transformer TF101";
        String XOOM = "Xoom";
        String SAMSUNG_GTP7300 = "GT-P7300";
        int ORION_CLIENT_TYPE_ANDROID_PHONE = 4;
        int ORION_CLIENT_TYPE_ANDROID_TABLET = 5;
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
    }

    /**
     * Strings here are not unique: KEY_CATEGORY_SIGNIN_TYPE and KEY_SUB_CATEGORY_SIGNIN_TYPE are
     * both "SignInType", and KEY_SUB_CATEGORY_FILE_SIZE_UPLOAD and
     * KEY_SUB_CATEGORY_STREAMING_FILE_SIZE are both "FileSize", so a logged string alone does not
     * reveal which constant produced it.
     */
    public interface Analytics {
        // Categories
        String KEY_CATEGORY_ADD_DEVICE = "AddCloudDevice";
        String KEY_CATEGORY_SIGNIN_TYPE = "SignInType";
        String KEY_CATEGORY_FILE_UPLOAD = "FileUpload";
        String KEY_CATEGORY_PRIVATE_SHARING = "PrivateShare";
        String KEY_CATEGORY_PUBLIC_SHARING = "PublicShare";
        String KEY_CATEGORY_SHARED_WITH_ME = "SharedWithMeClicked";
        String KEY_CATEGORY_SHARED_WITH_OTHERS = "SharedWithOthersClicked";
        String KEY_CATEGORY_FOLDER_DOWNLOAD = "FolderDownload";
        String KEY_CATEGORY_CLOUD_PROVIDERS_CLICKED = "Provider";
        String KEY_CATEGORY_SAVE_TO_MOBILE = "SaveToMobileClicked";
        String KEY_CATEGORY_STREAMING = "Streaming";
        String KEY_CATEGORY_MEDIA_SORT = "MediaItemsSort";
        String KEY_CATEGORY_MEDIA_MUSIC = "SortMusic";
        String KEY_CATEGORY_MEDIA_VIDEOS = "SortVideos";
        String KEY_CATEGORY_MEDIA_PHOTOS = "SortPhotos";
        String KEY_CATEGORY_SOMETHING_WENT_WRONG = "ConnectionErrorPopup";
        String KEY_CATEGORY_SEARCH_RESULT = "SearchResult";

        String KEY_CATEGORY_APP_UPGRADED = "AppUpgrade";
        String KEY_CATEGORY_FULL_SUPPORT_NOTIFICATION = "FullSupportNotification";
        String KEY_CATEGORY_PARTIAL_SUPPORT_NOTIFICATION = "PartialSupportNotification";
        String KEY_CATEGORY_HYPER_LINK_CLICKED_BADGE = "HyperlinkClickedBadge";
        String KEY_CATEGORY_EOL_BADGE_CLICKED = "EOLBadgeClicked";
        String KEY_CATEGORY_UPDATE_NOW_BADGE_CLICKED = "UpdateNowBadgeClicked";
        String KEY_CATEGORY_HYPER_LINK_FIRST_POPUP = "HyperlinkClickedFirstPopup";
        String KEY_CATEGORY_EOL_NOTIFICATION = "EOLNotification";

        // Sub Categories
        String KEY_SUB_CATEGORY_ADD_DEVICE = "TypeOfNonNASDevice";
        String KEY_SUB_CATEGORY_SIGNIN_TYPE = "SignInType";
        String KEY_SUB_CATEGORY_PHOTO = "Photo";
        String KEY_SUB_CATEGORY_VIDEO = "Video";
        String KEY_SUB_CATEGORY_MUSIC = "Music";
        String KEY_SUB_CATEGORY_ALL = "All";
        String KEY_SUB_CATEGORY_DEVICE_TYPE = "DeviceType";
        String KEY_SUB_CATEGORY_COMMUNICATION = "ConnectionMode";
        String KEY_SUB_CATEGORY_CLIENT_COMMUNICATION = "ClientConnectionMode";
        String KEY_SUB_CATEGORY_DEVICE_MODEL_NUMBER = "DeviceModelNumber";
        String KEY_SUB_CATEGORY_FIRMWARE_VERSION = "FirmwareVersion";
        String KEY_SUB_CATEGORY_DEVICE_COUNT = "DeviceCount";
        String KEY_SUB_CATEGORY_DEVICES_PER_USER = "DevicesPerUser";
        String KEY_SUB_CATEGORY_APPLICABLE_DEVICE_TYPES = "ApplicableDeviceTypes";
        String KEY_SUB_CATEGORY_NETWORK = "Network";
        String KEY_SUB_CATEGORY_SHARING_RECIPIENTS = "SharingRecipients";
        String KEY_SUB_CATEGORY_SHARING_TIME_TO_CREATE_LINK = "TimeTaken";
        String KEY_SUB_CATEGORY_SHARING_FOLDER_COUNT = "FolderCount";
        String KEY_SUB_CATEGORY_SHARING_FILE_COUNT = "FileCount";
        String KEY_SUB_CATEGORY_FILE_SIZE_UPLOAD = "FileSize";
        String KEY_SUB_CATEGORY_STREAMING_TYPE = "Type";
        String KEY_SUB_CATEGORY_STREAMING_FILE_SIZE = "FileSize";
        String KEY_SUB_CATEGORY_CLOUD_PROVIDERS_CLICKED = "ProviderType";
        String KEY_SUB_CATEGORY_CLICKED_EVENT = "ClickedEvent";
        String KEY_SUB_CATEGORY_SEARCH_RESULT_RESPONSE = "SearchResultsResponseCode";
        String KEY_SUB_CATEGORY_SEARCH_RESULT_FAILURE = "SearchResultFailure";
        String KEY_SUB_CATEGORY_SHARING_FAILED = "SharingFailed";
        String KEY_USER_ID_PASSPORT = "PASSPORT";
        String KEY_SUB_CATEGORY_HASHED_EMAIL = "UserID";

        // Values for SignInType
        String VALUE_SUB_CATEGORY_SIGNIN_TYPE_MYCLOUD = "MyCloud";
        String VALUE_SUB_CATEGORY_SIGNIN_TYPE_DAC = "DAC";
        String VALUE_SUB_CATEGORY_SIGNIN_TYPE_GDRIVE = "GoogleDrive";
        String VALUE_SUB_CATEGORY_SIGNIN_TYPE_SKYDRIVE = "SkyDrive";
        String VALUE_SUB_CATEGORY_SIGNIN_TYPE_BAIDU = "BaiduNetdisk";
        String VALUE_SUB_CATEGORY_SIGNIN_TYPE_DROPBOX = "DropBox";
        String VALUE_SUB_CATEGORY_SIGNIN_TYPE_BOX = "Box";
        String VALUE_SUB_CATEGORY_SIGNIN_TYPE_LOCAL = "Local";

        // Values for Device Type's associated with DAC
        String VALUE_SUB_CATEGORY_DAC_DEVICE_COUNT = "1";

        // Values for Photos
        String VALUE_SUB_CATEGORY_PHOTO_ALL = "All";
        String VALUE_SUB_CATEGORY_PHOTO_ALBUM = "Album";
        String VALUE_SUB_CATEGORY_PHOTO_DATE = "Date";

        // Values for Music
        String VALUE_SUB_CATEGORY_MUSIC_ALL = "Tracks";
        /**
         * The music "all" value above is "Tracks", while the photo and video "all" values are
         * "All".
         */
        String VALUE_SUB_CATEGORY_MUSIC_ARTIST = "Artist";
        String VALUE_SUB_CATEGORY_MUSIC_ALBUM = "Album";
        String VALUE_SUB_CATEGORY_MUSIC_GENRE = "Genre";

        // Values for Sort
        String VALUE_SUB_CATEGORY_SORT_NAME_ASC = "NameAsc";
        String VALUE_SUB_CATEGORY_SORT_NAME_DSC = "NameDsc";
        String VALUE_SUB_CATEGORY_SORT_DATE_ASC = "DateAsc";
        String VALUE_SUB_CATEGORY_SORT_DATE_DSC = "DateDsc";

        // Values for Video
        String VALUE_SUB_CATEGORY_VIDEO_ALL = "All";
        String VALUE_SUB_CATEGORY_VIDEO_DATE = "Date";
        String VALUE_SUB_CATEGORY_VIDEO_ALBUM = "Album";
        String VALUE_SUB_CATEGORY_VIDEO_GENRE = "Genre";

        // Values for Streaming
        String VALUE_SUB_CATEGORY_STREAMING_VIDEO = "Video";
        String VALUE_SUB_CATEGORY_STREAMING_AUDIO = "Audio";

        String VALUE_SUB_CATEGORY_CONNECTION_MODE_DISABLED = "disabled";

        String KEY_CONNECTION_MODE_PORT_FORWARD = "PortForward";
        String KEY_CONNECTION_MODE_LAN = "Lan";
        String KEY_CONNECTION_MODE_RELAY = "Relay";

    }

    /**
     * The twelve permission request codes cover 771 through 782, each number used exactly once,
     * although they are listed out of order.
     */
    public interface PermissionConstant {
        int REQUEST_CODE_PERMISSION_READ_CONTACTS = 777;
        int REQUEST_CODE_PERMISSION_READ_PHONE_STATE = 778;
        int REQUEST_CODE_PERMISSION_AUTOBACKUP = 779;
        int REQUEST_CODE_PERMISSION_DOWNLOAD_HD = 780;
        int REQUEST_CODE_PERMISSION_CAMERA = 781;
        int REQUEST_CODE_PERMISSION_DOWNLOAD = 772;
        int REQUEST_CODE_PERMISSION_SAVE_TO_SDCARD = 773;
        int REQUEST_CODE_PERMISSION_MOBILE_DEVICE = 774;
        int REQUEST_CODE_PERMISSION_MOBILE_DEVICE_SLIDER = 776;
        int REQUEST_CODE_PERMISSION_MOVE = 775;
        int REQUEST_CODE_PERMISSION_UPLOAD = 771;
        int REQUEST_CODE_PERMISSION_ALL_FILES = 782;
    }

    /**
     * Channel ids are strings, so "111" here and the int AutoBackup.AUTO_BACK_UP_ID (111) are
     * different types even though they read alike.
     */
    public interface NotificationChannelConstant {
        String MUSIC_NOTIFICATION_CHANNEL_ID = "111";
        String BACKUP_NOTIFICATION_CHANNEL_ID = "112";
    }

    public interface OrionServerCode {
        int ACTIVATION_401 = 401;
        int ACTIVATION_403 = 403;
    }

    public interface EOLNotification {
        String IS_INITIAL_EOL_NOTIFICATION_SHOWN = "isInitialEOLNotificationShown";
        String IS_MID_EOL_NOTIFICATION_SHOWN = "isMidEOLNotificationShown";
        String IS_FINAL_EOL_NOTIFICATION_SHOWN  = "isFinalEOLNotificationShown";
    }

    /**
     * Interface fields are implicitly public static final, so the explicit modifiers change
     * nothing. USER_NAME_EXISTS and USER_NOT_AUTHORIZED are both 57, so a switch cannot hold case
     * labels for both and a code of 57 cannot tell them apart. SKYDRIVER_NOT_SUPPORT_COPY_FOLDER
     * (-10) is the only negative code, and values above 599 lie outside the standard HTTP status
     * range.
     */
    public interface StatusCodeConstant {
        public static final int SUCCESS = 200;
        public static final int SUCCESS_WITH_WARNING = 201;
        public static final int SUCCESS_NO_CONTENT = 204;
        public static final int OPERATION_FORBIDDEN = 100;
        public static final int DEST_FILE_EXIST_EXCEPTION = 1;
        public static final int FORBIDDEN_COPY_OR_MOVE_FOLDER_INSIDE_SELF = 2;
        public static final int FILE_SIZE_EXCEEDED_LIMIT = 3;
        public static final int UNKNOWN_EXCEPTION = 0;
        public static final int SHARE_FUNCTION_FAILED = 99;
        public static final int USER_NAME_EXISTS = 57;
        public static final int USER_NOT_FOUND = 90;
        public static final int SHARE_NOT_FOUND = 75;
        public static final int SHARE_ALREADY_EXISTS = 107;
        public static final int SHARE_ACCESS_EXISTS = 106;
        public static final int USER_NOT_AUTHORIZED = 57;
        public static final int USER_CREATE_FAILED = 48;
        /**
         * The local check codes 701 to 706 and 712 to 715 collide with no other value in this
         * interface.
         */
        public static final int CHECK_TOTAL_SIZE = 701;
        public static final int REFRESH_LIST = 702;
        public static final int CHECK_UPLOAD_LIMIT_SIZE = 703;
        public static final int CHECK_NO_ENOUGH_SPACE = 704;
        public static final int CHECK_COPY_IN_ONE_LIMIT_SIZE = 705;
        public static final int SAVE_FILE_EXSIT = 706;
        public static final int ILLEGAL_PARAMETER = 712;
        public static final int CHECK_LARGER_UPLOAD = 715;
        public static final int AVATAR_LOCAL_LOGIN_FAIL = 714;
        public static final int NO_EMAIL_PERMISSION = 713;
        public static final int NOT_FOUND = 404;
        public static final int BEING_UPGRADED = 444;

        public static final int BAD_REQUEST = 400;
        public static final int UNAUTHORIZED = 401;
        public static final int CONFLIC = 409;
        // Avatar connection related status code
        public static final int DEVICE_OFFLINE = 668;

        public static final int NO_SDCARD = 667;
        public static final int NO_SPACE = 662;
        public static final int SIZE_GREATER = 1002;

        // offline just define in local
        public static final int OFFLINE = 1000;

        /**
         * The 9xx codes for I/O, certificate, socket, host, parse and token problems fill 900 and
         * 903 to 912 except 911, while CAN_NOT_ACCESS_FILE (950), CLOUD_ACCESS_DISABLED (970) and
         * STORAGE_DEVICE_OFFLINE (971) sit apart from that run.
         */
        public static final int IO_EXCEPTION = 906;
        public static final int CERTIFICATE_INVALID = 909;
        public static final int SOCKET_EXCEPTION = 904;
        public static final int SOCKET_TIMEOUT_EXCEPTION = 905;
        public static final int NETWORK_NOT_ACCESS = 900;
        public static final int CLOUD_ACCESS_DISABLED = 970;
        public static final int SKYDRIVER_NOT_SUPPORT_COPY_FOLDER = -10;

        public static final int PARSE_ERROR = 903;
        public static final int CAN_NOT_ACCESS_FILE = 950;

        public static final int INVALID_PASSWORD = 306;
        public static final int INVALID_PARAMETER = 33;
        public static final int AVATAR_EXCEPTION = 1004;
        public static final int ILLEGAL_STATE = 908;
        public static final int RESOURCE_ALREADY_EXIST = 912;
        public static final int ACCESS_TOKEN_EXPIRED = 910;
        public static final int UNKNOWN_HOST = 907;
        public static final int LOCAL_IO_EXCEPTION = 1003;
        public static final int STORAGE_DEVICE_OFFLINE = 971;

    }

    public interface EOS {
        /**
         * A boolean compile-time constant, so any branch on it is fixed when the using class is
         * compiled.
         */
        public static final boolean HARD_SHUT_DOWN = true;
        // key for saving eos preference.
        public static final String KEY_EOS = "eos_enabled";
    }

    public static class Settings {
        public static final String KEY_SECURITY_CODE_ENABLE = "security_code_enable";
        public static final String KEY_SYNC_INTERVAL = "sync_interval";
        public static final String KEY_DATA_PLAN_WARN = "data_plan_warn";
        public static final String KEY_CACHE = "cache";
        public static final String KEY_DIGIT_SECURITY_CODE = "digit_security_code";
        public static final String KEY_CHANGE_PASSCODE = "change_passcode";
        public static final String KEY_CACHE_SIZE = "cache_size";
        public static final String KEY_CLEAR_CACHE = "clear_cache";
        public static final String KEY_CLEAR_DEFAULT_APP = "clear_default_app";
        public static final String KEY_CATALOG_KEY_CODE = "catalog_keycode";
        public static final String KEY_APP_VERSION = "app_version";
        public static final String KEY_SHOW_ONBOARDING = "show.onboarding";
        public static final String KEY_SHOW_ALL_CLOUDS = "show.allclouds";
        public static final String KEY_DEBUG_ENABLE = "debug.enable";
        public static final String KEY_DEBUG_FORCE_HTTP = "debug.force.http";
        public static final String KEY_GZA_TIME = "gza_time_period";
        // USE this append the modelnumber
        public static final String DEVICE_DESCRIPTION_LAST_UPDATE_MS_MASK = "device.description.last.update.ms.";
        public static final String RATE_APP = "com.selrovik.wd2go.RATE_APP";
        public static final String SHOW_SIGN_IN = "SHOW_SIGN_IN";
        public static final String SIGN_IN_ALREADY_SHOWN = "SIGN_IN_ALREADY_SHOWN";
        /**
         * This value and SHARING_DEVICE_USERAUTH both begin with an underscore; concatenated after
         * another string, e.g. "dev" + "_USERID", they give "dev_USERID".
         */
        public static final String SHARING_DEVICE_USERID = "_USERID";
        public static final String SHARING_DEVICE_USERAUTH = "_AUTHCODE";
        public static final String SHARED_WITH_ME_DEVICES_LAST_UPDATED_NANO = "sharedwithme.devices.last.updated.nano";
        public static final String SHARING_USER_FULL_NAME = "SHARING_USER_FULL_NAME";
        public static final String APP_CURRENT_VERSION_CODE = "com.selrovik.wd2go.APP_CURRENT_VERSION_CODE";
        public static final String APP_ON_BOARDING = "APP_ON_BOARDING";
        /**
         * The stored key ends in "_23", so values saved under a key with any other ending are not
         * found through this one, and changing the suffix leaves earlier saved values behind.
         */
        public static final String APP_ON_BOARDING_ACCEPTED = "APP_ON_BOARDING_ACCEPTED_23";
        public static final String APP_ONBOARDED_PASSPORT_DEVICE = "APP_ON_BOARDED_PASSPORT_DEVICE";
        public static final String APP_ONBOARDED_MY_CLOUD_DEVICE = "APP_ON_BOARDED_MY_CLOUD_DEVICE";
        public static final String AUTO_BACKUP_DEVICE_NAME = "AUTO_BACKUP_DEVICE_NAME";
        public static final String RELOAD_MEDIA_AFTER_DELETE = "RELOAD_MEDIA_AFTER_DELETE";
        public static final String RELOAD_PHOTO = "RELOAD_PHOTO";
        public static final String RELOAD_VIDEO = "RELOAD_VIDEO";
        public static final String RELOAD_MUSIC = "RELOAD_MUSIC";
        public static final String INITIAL_SHARING_SETUP_DONE = "INITIAL_SHARING_SETUP_DONE";
        public static final String BACKUP_OPTION = "BACKUP_OPTION";
        public static final String IS_FRESH_INSTALL = "fresh.install.modelnumber";
        public static final String EXTERNAL_VIDEO_PLAYER_WARNING = "VIDEO_PLAYER_WARNING";
        public static final String EXTERNAL_VIDEO_PLAYER_WARNING_DISPLAYED = "DISPLAYED";
        public static final String EMAIL_DEVICE_COUNT = "email_device_count";
        public static final String WDMYCLOUD_EMAIL = "wdmycloud.input1";
        public static final String WDMYCLOUD_PASSWORD = "wdmycloud.input2";

        public static final String UNLINK_WDMYCLOUD_ACCOUNT = "unlink_wdmycloud_acct";
        public static final String PERFORMANCE_CHECKER = "com.selrovik.wd2go.PERFORMANCE_CHECKER";

        public static final String KEY_SCREEN_ORIENTATION = "screen_orientation";
        public static final String KEY_GZA_SERVER = "gza_server";
        public static final String KEY_ORION_SERVER_INDEX = "orion_server_index";
        public static final String KEY_MIONET_SERVER = "mionet_server";

        // Upgrade
        public static final String UPGRADE_FIRMWARE = "upgrade_firmware";
    }

    public static class AvatarSettings {
        public static final String KEY_USAGE = "USAGE";
        public static final String KEY_TOTAL = "TOTAL";
        public static final String KEY_PHOTOS = "PHOTOS";
        public static final String KEY_MUSIC = "MUSIC";
        public static final String KEY_VIDEOS = "VIDEOS";
        public static final String KEY_OTHER = "OTHER";
        public static final String KEY_TRANSFER_MODE = "TRANSFER_MODE";
        public static final String KEY_WIFI = "WIFI";
        public static final String KEY_BATTERY = "BATTERY";
        public static final String KEY_AUTO_TRANSFER = "AUTO_TRANSFER";
    }

    /**
     * Timeouts are int milliseconds: 3000 for the short LAN pair, 60000 for one minute, and 900000
     * for LONG_TIME_OUT.
     */
    public static class NetworkConstant {
        public static final int LAN_SOCKET_TIMEOUT_SHORT = 3000;
        public static final int LAN_CONNECT_TIMEOUT_SHORT = 3000;
        public static final int LAN_SOCKET_TIMEOUT = 1000 * 60; // one minute
        public static final int LAN_CONNECT_TIMEOUT = 1000 * 15; // 15 seconds.
        public static final int WAN_SOCKET_TIMEOUT = 1000 * 60; // one minute
        public static final int WAN_CONNECT_TIMEOUT = 1000 * 60; // one minute
        public static final int LONG_TIME_OUT = 1000 * 60 * 15; // 15 min
        public static final int AVATAR_LAN_SOCKET_TIMEOUT = 1000 * 15; // 15 seconds.
        public static final int AVATAR_LAN_CONNECT_TIMEOUT = 1000 * 15; // 15 seconds.
        public static final int AVATAR_MEDIA_SOCKET_TIMEOUT = 1000 * 30; // 30 seconds
        public static final int AVATAR_MEDIA_CONNECT_TIMEOUT = 1000 * 30; // 30 seconds
        /**
         * Same 9999 as GlobalConstant.STREAM_PROXY_SERVER_PORT but a separate literal; the two
         * stay equal only if changed together.
         */
        public static final int PROXY_SERVER_PORT = 9999;
        public static final int FW_UPDATE_SOCKET_TIMEOUT = 1000 * 10; // 10 seconds
        public static final int FW_UPDATE_CONNECT_TIMEOUT = 1000 * 10; // 10 seconds
        /**
         * The only non-final field in this file: it starts false and, not being a constant, is
         * read from the field each time rather than copied into callers. Reading or writing it
         * initializes only NetworkConstant, not GlobalConstant.
         */
        public static boolean FORCE_HTTP;
    }

    public static class CacheConstant {
        public static final String DIR_FILES = "files";
        public static final String DIR_ICON = "icons";
        public static final String DIR_DOWNLOAD = "download";
        public static final String DIR_THUMBNAIL_CACHE = "cache";
    }

    public static class KorraStorageType {
        public static final String SDCARD = "SDCARD";
        public static final String USB = "USB";
    }

    public static class KorraWiFiAPFrequencyType {
        /**
         * String values, so "5.0" does not equal FREQUENCY_5_GHZ under String.equals.
         */
        public static final String FREQUENCY_24_GHZ = "2.4";
        public static final String FREQUENCY_5_GHZ = "5";
    }

    public interface EULA {
        /**
         * The URL prefix Android WebView uses for files bundled in the app's assets folder;
         * appending a file name, e.g. EULA_PATH + "a.html", addresses that asset.
         */
        String EULA_PATH = "file:///android_asset/";
    }

    /**
     * CALLING_ACTIVITY is a String key, while the activity tags are the ints 11 through 18, each
     * distinct and consecutive.
     */
    public interface ActivityConstants {
        // Activity Tags
        public static final String CALLING_ACTIVITY = "callingActivity";
        public static final int EULA_ACTIVITY = 11;
        public static final int SPLASH_ALL_DEVICES_SETUP_ACTIVITY = 12;
        public static final int SPLASH_DEVICE_FIRST_SETUP_ACTIVITY = 13;
        public static final int SPLASH_DEVICE_FIRST_ACTIVITY_SIGN_IN = 14;
        public static final int SPLASH_MYDEVICE_ACTIVITY = 15;
        public static final int ALL_DEVICES_SETUP_ACTIVITY = 16;
        public static final int DEVICE_FIRST_SETUP_ACTIVITY = 17;
        public static final int MYDEVICE_ACTIVITY = 18;
    }
}
