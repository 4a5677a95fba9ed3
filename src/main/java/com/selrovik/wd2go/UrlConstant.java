/*
 * Builds request URLs for device and cloud REST APIs out of format-string templates kept as
 * constants in nested interfaces. Many templates begin with a %s slot for the base address and
 * carry a ${FORMAT} marker for the response format. A caller passes a template and its arguments
 * to format, formatWithAuth or one of the orionDevice helpers, and each of these ends in
 * formatWithSelfPattern, which swaps the marker for json or xml and then fills the %s slots with
 * String.format. appendAuth and appendRequestAuth add credential parameters to a URL that is
 * already built, and encodePath and encodeName percent-encode file paths and names for the slots
 * that take them. Key names and URLs for cloud storage services sit alongside.
 */
package com.selrovik.wd2go;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlConstant {
    public static final String HTTP_PREFIX = "http://";
    public static final String HTTPS_PREFIX = "https://";
    /**
     * Not final, like the next three fields, so any code can reassign it at run time and every
     * later reader in the process sees the new value; both WD_API fields start out equal.
     */
    public static String WD_API_URL_MASK = HTTP_PREFIX + "%s/api/1.0/rest";
    public static String WD_API_URL = HTTP_PREFIX + "%s/api/1.0/rest";
    /**
     * A bare %s template: String.format puts its single argument back out unchanged, so
     * format(HT_API_URL_MASK, "host") gives "host".
     */
    public static String HT_API_URL_MASK = "%s";
    public static String HT_API_URL = "";
    public static String fixedKeyCode = "keycode=test1234";
    public static final String MY_CLOUD_HOME_PLAYSTORE_URL = "https://play.google.com/store/apps/details?id=com.selrovik.mycloud";
    public static final String PROXY_URL = "http://127.0.0.1:9999";

    /**
     * formatWithSelfPattern only swaps this exact text, so the literal "${FORMAT}" in every
     * template below has to match it character for character, or the marker stays in the finished
     * URL.
     */
    private static final String FORMAT_MARK = "${FORMAT}";
    public static final String FORMAT_JSON = "json";
    public static final String FORMAT_XML = "xml";
    /**
     * Equals FORMAT_JSON; the helpers in this class pass FORMAT_JSON or FORMAT_XML directly and do
     * not read this field.
     */
    public static final String FORMAT = FORMAT_JSON;

    /**
     * Private so the class cannot be instantiated; all of its members are static.
     */
    private UrlConstant() {
    }

    public static String formatWithSelfPattern(String format, String pattern, Object... args) {
        if (!TextUtils.isEmpty(pattern)) {
            if (pattern.contains(FORMAT_MARK)) {
                pattern = pattern.replace(FORMAT_MARK, format);
            }
            pattern = String.format(pattern,args);
        }
        return pattern;
    }

    /**
     * Shorthand that always asks for JSON output.
     */
    public static String format(String pattern, Object... args) {
        return formatWithSelfPattern(FORMAT_JSON, pattern, args);
    }

    /**
     * If the pattern has no device_user_auth_code= parameter, two slots for the user id and auth
     * code are appended after everything else, so the caller adds those two values as the last
     * arguments. A pattern that already holds the parameter, such as NASStateUrl.SYSTEM_STATE, is
     * left alone and its own slots decide the arguments. Example: User.PUT_USER takes 5 values of
     * its own and 7 once the tail is added. A null pattern throws NullPointerException at the
     * indexOf call.
     */
    public static String formatWithAuth(String pattern, Object... args) {
        if (pattern.indexOf("device_user_auth_code=") < 0) {
            pattern += "&device_user_id=%s&device_user_auth_code=%s";
        }

        return formatWithSelfPattern(FORMAT_JSON, pattern, args);
    }

    /**
     * Gives the same result as format; both fill ${FORMAT} with json.
     */
    public static String orionDeviceFormat(String pattern, Object... args) {
        return formatWithSelfPattern(FORMAT_JSON, pattern, args);
    }

    /**
     * The one helper that asks for XML: ${FORMAT} becomes xml before the slots are filled.
     */
    public static String orionDeviceXmlFormat(String pattern, Object... args) {
        return formatWithSelfPattern(FORMAT_XML, pattern, args);
    }

    /**
     * Adds the two credential parameters only when both the id and the code are non-empty; if
     * either is null or empty the URL is returned as it was. The added text starts with &, so the
     * URL must already hold a query string. Example: "h/x?format=json" with "u1" and "c9" gives
     * "h/x?format=json&device_user_id=u1&device_user_auth_code=c9".
     */
    public static String appendAuth(String url, String userId, String authCode) {
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(authCode)) {
            url += String.format("&device_user_id=%s&device_user_auth_code=%s", userId, authCode);
        }

        return url;
    }

    /**
     * Appends device_user_id and request_auth_code with no empty check; String.format writes a
     * null value as the text "null".
     */
    public static String appendRequestAuth(String url, String userId, String authCode) {
            url += String.format("&device_user_id=%s&request_auth_code=%s", userId, authCode);

        return url;
    }

    /**
     * When encode file path using URLEncoder, the '/' will also be encoded which needs to keep
     * raw.
     * 
     * @param fileName
     * @return encoded file name path;
     * @throws java.io.UnsupportedEncodingException
     */
    public static String encodePath(String fileName) throws UnsupportedEncodingException {
        // Null or empty input comes back as is, before any splitting.
        if (TextUtils.isEmpty(fileName)) {
            return fileName;
        }

        StringBuilder sb = new StringBuilder();
        // split drops trailing empty strings, so a path made only of slashes, such as "/", yields
        // an empty array and takes the else branch, which returns it unchanged.
        String[] strList = fileName.split("/");
        if (strList != null && strList.length > 0) {
            for (String tempStr : strList) {
                // Empty pieces come from a leading slash, doubled slashes or a trailing slash and
                // are skipped, so "/a//b/" becomes "/a/b". The result always begins with a slash,
                // which lets it be glued straight after a resource name such as file or dir in the
                // templates.
                if (!TextUtils.isEmpty(tempStr)) {
                    // Each piece is encoded on its own so the separators survive. URLEncoder turns
                    // a literal plus sign into %2B, so every + left in its output stands for a
                    // space.
                    tempStr = URLEncoder.encode(tempStr, "UTF-8");
                    sb.append("/");
                    for (int i = 0; i < tempStr.length(); i++) {
                        char c = tempStr.charAt(i);
                        // Form encoding writes spaces as +, but in a path + is a literal
                        // character, so it is rewritten as %20. Example: "My Docs/a b.txt" becomes
                        // "/My%20Docs/a%20b.txt".
                        if (c == '+') {
                            sb.append("%20");
                        } else {
                            sb.append(c);
                        }
                    }
                }
            }
        }else{
            sb.append(fileName);
        }

        return sb.toString();
    }

    /**
     * Encodes the whole string as one piece, so unlike encodePath any slash becomes %2F: "a/b c"
     * gives "a%2Fb%20c". Null or empty input is returned unchanged.
     */
    public static String encodeName(String fileName) throws UnsupportedEncodingException {
        if (TextUtils.isEmpty(fileName)) {
            return fileName;
        }

        StringBuilder sb = new StringBuilder();
        String tempStr = URLEncoder.encode(fileName, "UTF-8");
            for (int i = 0; i < tempStr.length(); i++) {
                char c = tempStr.charAt(i);
                // Same space fix as in encodePath: a + here can only come from a space, because
                // URLEncoder writes a literal plus as %2B.
                if (c == '+') {
                    sb.append("%20");
                } else {
                    sb.append(c);
                }

            }

        return sb.toString();
    }

    /**
     * wdphoto
     */
    public interface WdPhotoServerUrl {
        /**
         * Besides the host, the locale parameter is fixed in the text; only the host slot and
         * ${FORMAT} are filled.
         */
        String URL_DEVICE_LIST = HTTPS_PREFIX + "%s/deviceList?format=${FORMAT}&local=en";
        /**
         * Both slots are filled in order: host first, then the icon path after the slash.
         */
        String URL_DEVICE_ICON = HTTPS_PREFIX + "%s/%s";
        String URL_WDMYCLOUD_TIPS = HTTPS_PREFIX + "%s/wd2go/faq.jsp";
    }

    /**
     * Every template here adds HTTPS_PREFIX itself, so the first argument is a host without a
     * scheme.
     */
    public interface OrionServerUrl {
        String EMAIL_EVENT = HTTPS_PREFIX + "%s/api/1.0/rest/email";
        /**
         * Has no ${FORMAT} marker, so the json or xml choice in the helpers has no effect on it;
         * the three values are host, seuuid and name.
         */
        String PUBLIC_LINK_EVENT = HTTPS_PREFIX + "%s/home.php?seuuid=%s&name=%s"; 
        String SHARE_EVENT = HTTPS_PREFIX + "%s/api/1.0/rest/share_event";
        /**
         * Arguments in order: host, device user id in the path, then the device_user_auth value
         * after the marker.
         */
        String DEVICEUSER = HTTPS_PREFIX + "%s/api/1.0/rest/device_user/%s?format=${FORMAT}&device_user_auth=%s";
        String ACTIVATE = HTTPS_PREFIX + "%s/api/1.0/rest/device_user_activation/%s?format=${FORMAT}";
        String EMAIL_LINK = HTTPS_PREFIX + "%s/api/1.0/rest/device_redirect?device_user_id=%s&device_uri=%s";
        String DEVICE_REDIRECT = HTTPS_PREFIX + "%s/device?device_user_id=%s&device_user_auth=%s";
    }

    /**
     * push server
     */
    public interface PushServerUrl {
        String NOTIFICATION = HTTPS_PREFIX + "%s/api/1.0/rest/notification";
        String NOTIFICATION_RECIPIENT = HTTPS_PREFIX + "%s/api/1.0/rest/notification_recipient";
    }

    /**
     * Templates whose first slot takes a full base such as scheme plus host, unlike the interfaces
     * above that add the scheme.
     */
    public interface Orion35GUrl {
        /**
         * Same text as the tail that formatWithAuth and appendAuth add, while the next one matches
         * appendRequestAuth; they can be appended to a pattern by hand before formatting.
         */
        String AUTH_TAIL = "&device_user_id=%s&device_user_auth_code=%s";
        String REQUEST_AUTH_TAIL = "&device_user_id=%s&request_auth_code=%s";
        String LOGIN = "%s/api/1.0/rest/login?format=${FORMAT}&device_user_id=%s&device_user_auth_code=%s";
        /**
         * Holds no credentials, so formatWithAuth will add the two auth slots to it.
         */
        String LOGOUT = "%s/api/1.0/rest/logout?format=${FORMAT}";
        String PORT_TEST = "%s/api/1.0/rest/port_test?format=${FORMAT}";
        String FW_VERSION = "%s/api/1.0/rest/version?format=${FORMAT}&device_user_id=%s&device_user_auth_code=%s";
        /**
         * Copy of FW_VERSION without credentials, for use before a device user exists.
         */
        String FW_VERSION_ON_BOARDING = "%s/api/1.0/rest/version?format=${FORMAT}";
        String FW_INFO = "%s/api/1.0/rest/firmware_info?format=${FORMAT}&device_user_id=%s&device_user_auth_code=%s";
        String UPGRADE_FW = "%s/api/1.0/rest/firmware_update?format=${FORMAT}&device_user_id=%s&device_user_auth_code=%s";

        String DEVICE_DESCRIPTION = "%s/api/2.1/rest/device_description?format=${FORMAT}";

        String FILE = "%s/api/1.0/rest/file%s?format=${FORMAT}";
        /**
         * The NOFORMAT variants end at the path, with no query, so appendAuth's & tail would have
         * no ? before it.
         */
        String FILE_NOFORMAT = "%s/api/1.0/rest/file%s";
        String FILE_CONTENT = "%s/api/1.0/rest/file_contents%s?format=${FORMAT}";
        String DIR = "%s/api/1.0/rest/dir%s?format=${FORMAT}";
        String DIR_NOFORMAT = "%s/api/1.0/rest/dir%s";
        String DIR_CONTENT = "%s/api/1.0/rest/dir_contents%s?format=${FORMAT}";
        /**
         * Same path slot as DIR, plus recursive=true in the fixed query.
         */
        String DIR_DELETE = "%s/api/1.0/rest/dir%s?recursive=true&format=${FORMAT}";

        /**
         * The path slot again follows the resource name directly, as with FILE.
         */
        String METADB_INFO = "%s/api/1.0/rest/metadb_info%s?format=${FORMAT}";
        String METADB_SUMMARY = "%s/api/1.0/rest/metadb_summary%s?format=${FORMAT}";

        String EULA_ACCEPTED = "%s/api/2.1/rest/eula_acceptance?format=${FORMAT}";
        /**
         * Uses the same endpoint as EULA_ACCEPTED; only the fixed accepted=yes parameter is added.
         */
        String POST_EULA_ACCEPTED = "%s/api/2.1/rest/eula_acceptance?accepted=yes&format=${FORMAT}";

        String DEVICE_USER = "%s/api/1.0/rest/device_user/%s?format=${FORMAT}";

        /**
         * Four values: base, user id, username and password, with remote_access and rest_method
         * fixed in the text.
         */
        String ENABLE_REMOTE_ACCESS = "%s/api/1.0/rest/device?user_id=%s&auth_username=%s&auth_password=%s&remote_access=true&rest_method=put&format=${FORMAT}";
        /**
         * The path slot sits right after shares; show_all=false is fixed after the format.
         */
        String SHARES = "%s/api/1.0/rest/shares%s?format=${FORMAT}&show_all=false";
    }
    
    /**
     * WD my cloud server url
     */
    public interface WDMyCloudUrl {
        /**
         * The format is fixed as json in the text, so even the XML helper leaves it as json; the
         * values are host, email and password. The next constant is the same call on the 2.0 API.
         */
        String EMAIL_DEIVE_LIST = "https://%s/api/1.0/rest/device_users?format=json&email=%s&password=%s";
        String EMAIL_DEVICE_LIST_2 = "https://%s/api/2.0/rest/device_users?format=json&email=%s&password=%s";
        String WD_STORE = "https://shop.vendor-storage.example/c/nas-and-cloud-storage";
        String PRIVACY_STATEMENT_URL = "https://www.vendor-storage.example/legal/privacy-statement.%s";
        /**
         * Holds a literal %20 escape and is meant to be opened as is; passed through String.format
         * or the helpers, %20c would be read as a conversion and fail or consume an argument.
         */
        String HELP_PAGE_URL = "https://support-en.vendor-help.example/app/answers/detail/a_id/4094/kw/my%20cloud%20mobile%20app";
        String FORGOT_PASSWORD = "https://www.vendor-cloud.example/forgotPasswordRequest.do";
        /**
         * The brand value is chosen once, when the interface is initialised, from the Android
         * Gradle BuildConfig.FLAVOR: wdcloud-jp for the jp flavor, otherwise webfiles. The literal
         * wdcloud-jp is typed again in JpUrl.BRAND_PARAMETER_VALUE, so changing one does not
         * change the other.
         */
        String FORGOT_PASSWORD_FTNS_MASK = HTTPS_PREFIX + "%s/forgotPwdSendSso.do?brand=" +  (BuildConfig.FLAVOR.equals("jp")? "wdcloud-jp" : "webfiles");
        String KBA_ARTICLE = "https://support-en.vendor-help.example/app/answers/detail/a_id/29238";
        String WHAT_IS_THIS = "http://support.vendor.example/product/kb.asp?groupid=809";
        String EOL_NOTIFICATION_KBA_URL = "https://support-en.vendor-help.example/app/answers/detailweb/a_id/49937";
    }

    /**
     * Wd Jp
     */
    public interface JpUrl {
        String BRAND_CATALOG_PARAMETER_KEY = "wd_brand";
        String BRAND_PARAMETER_KEY = "brand";
        String BRAND_PARAMETER_VALUE = "wdcloud-jp";
        /**
         * Gives "&brand=wdcloud-jp" in the jp flavor and an empty string otherwise, so it can be
         * appended to any query without a check; User.UPDATE_USER_WITH_EMAIL does this.
         */
        String BRAND_PARAMETER_WITH_AMP = BuildConfig.FLAVOR.equals("jp")? "&" + BRAND_PARAMETER_KEY + "=" + BRAND_PARAMETER_VALUE: "";
        /**
         * Same pair without the leading &, for a fragment that starts a query or follows one that
         * ends in &.
         */
        String BRAND_PARAMETER_WITHOUT_AMP = BuildConfig.FLAVOR.equals("jp")? BRAND_PARAMETER_KEY + "=" + BRAND_PARAMETER_VALUE : "";
        /**
         * Uses the wd_brand key instead of brand, again only in the jp flavor.
         */
        String BRAND_PARAMETER_FOR_CATALOG_WITH_AMP = BuildConfig.FLAVOR.equals("jp")? "&" + BRAND_CATALOG_PARAMETER_KEY + "=" + BRAND_PARAMETER_VALUE: "";

        String CS_PRODUCTION = "apia.vendor-cloud.example";
    }

    /**
     * Avatar device url
     */
    public interface AvatarUrl {
        /**register avatar part*/
        String EULA_ACCEPTED = "%s/api/2.1/rest/eula_acceptance?format=${FORMAT}";
        /**
         * Unlike the Orion35GUrl version, the POST is stated in the query through
         * rest_method=POST.
         */
        String POST_EULA_ACCEPTED = "%s/api/2.1/rest/eula_acceptance?accepted=yes&rest_method=POST&format=${FORMAT}";
        String FIRMWARE_INFO = "%s/api/2.1/rest/firmware_info?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        /**
         * Six values in order: base, new password, username, user id, device user id and auth
         * code; is_admin=true is fixed.
         */
        String SET_USER_PWD = "%s/api/2.1/rest/users?new_password=%s&is_admin=true&username=%s&user_id=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String DEVICE_NAME = "%s/api/2.1/rest/device_description?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String SET_DEVICE_NAME = "%s/api/2.1/rest/device_description?machine_name=%s&machine_desc=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        /**
         * Setting the SSID also fixes enabled and broadcast to true; the values are base, ssid and
         * the two credentials.
         */
        String SET_SSID_NAME = "%s/api/2.1/rest/wifi_ap?ssid=%s&enabled=true&broadcast=true&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String SSID_NAME = "%s/api/2.1/rest/wifi_ap?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        /**
         * Credential-free read of the same resource as SSID_NAME, for a local login.
         */
        String SSID_NAME_LOCAL_LOGIN = "%s/api/2.1/rest/wifi_ap?format=${FORMAT}";
        /**
         * Seven values: base, security key, ssid, security mode and the two credentials. The
         * ON_BOARDING variant below drops the credentials and takes five.
         */
        String SET_SSID_INFO = "%s/api/2.1/rest/wifi_ap?security_key=%s&ssid=%s&enabled=true&broadcast=true&security_mode=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String SET_SSID_INFO_ON_BOARDING = "%s/api/2.1/rest/wifi_ap?security_key=%s&ssid=%s&enabled=true&broadcast=true&security_mode=%s&format=${FORMAT}";



        /**status*/
        String REBOOT = "%s/api/2.1/rest/shutdown?state=reboot&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        /**
         * Status reads that take base, device user id and auth code; each may add slots of its
         * own, given in its query.
         */
        String MEDIA_CRAWLER_STATUS = "%s/api/2.1/rest/mediacrawler_status?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String SD_CARD_IMPORT_START = "%s/api/2.1/rest/storage_active_transfer?device_user_id=%s&device_user_auth_code=%s&rest_method=POST&async=true&format=${FORMAT}";
        /**
         * No ${FORMAT} marker, so the chosen output format does not reach this request.
         */
        String BATTERY_STATUS = "%s/api/1.0/rest/battery_status?device_user_id=%s&device_user_auth_code=%s";
        String JOBS_RUNNING = "%s/api/2.1/rest/jobs?status=running&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        /**
         * The slot after jobs/ takes a job id, placed before the credentials.
         */
        String SD_CARD_PERCENTAGE = "%s/api/2.1/rest/jobs/%s?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String GET_FTP_ACCESS_STATE = "%s/api/2.6/rest/network_services_configuration?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        /**
         * The enable_ftp value comes first after the base, then the two credentials.
         */
        String SET_FTP_ACCESS_STATE = "%s/api/2.6/rest/network_services_configuration?enable_ftp=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String GET_DRIVE_LOCK_STATE = "%s/api/2.6/rest/device_security?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        /**
         * The locked value comes first after the base, then the two credentials.
         */
        String SET_DRIVE_LOCK_STATE = "%s/api/2.6/rest/device_security?locked=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

        /**wifi*/
        String GET_LANGUAGE = "%s/api/2.1/rest/language_configuration?format=${FORMAT}";
        String SET_LANGUAGE = "%s/api/2.1/rest/language_configuration?language=%s&format=${FORMAT}";
        String GET_WIFI_ACCESS_POINTS = "%s/api/2.1/rest/wifi_client_access_points?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        /**
         * Same call as DELETE_WIFI_CONNECTION_LEGACY but on API 2.4.1; both take base, MAC address
         * and the two credentials.
         */
        String DELETE_WIFI_CONNECTION = "%s/api/2.4.1/rest/current_wifi_client_connection?mac_address=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String DELETE_WIFI_CONNECTION_LEGACY = "%s/api/2.1/rest/current_wifi_client_connection?mac_address=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String CURRENT_WIFI_CLIENT_CONNECTION = "%s/api/2.1/rest/current_wifi_client_connection?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

        String GET_POWER_PROFILE = "%s/api/2.1/rest/power_profile?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String SET_POWER_PROFILE = "%s/api/2.1/rest/power_profile?profile=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String DATE_TIME_CONFIGURATION = "%s/api/2.1/rest/date_time_configuration?format=${FORMAT}";
        /**
         * Ten values: base, two credentials, datetime, ntpservice, two NTP servers, a user NTP
         * server, time zone name and time zone offset. SET_DATE_TIME_CONFIGURATION_AVATAR below is
         * the same without time_zone_offset, so it takes nine.
         */
        String SET_DATE_TIME_CONFIGURATION = "%s/api/2.6/rest/date_time_configuration?rest_method=PUT&device_user_id=%s&device_user_auth_code=%s&datetime=%s&ntpservice=%s&ntpsrv0=%s&ntpsrv1=%s&ntpsrv_user=%s&time_zone_name=%s&time_zone_offset=%s&format=${FORMAT}";
        /**
         * Starts a transfer in the given mode; compare SD_CARD_IMPORT_START, which fixes POST and
         * async in its query instead.
         */
        String START_MANUAL_TRANSFER = "%s/api/2.1/rest/storage_active_transfer?transfer_mode=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String SET_DATE_TIME_CONFIGURATION_AVATAR = "%s/api/2.6/rest/date_time_configuration?rest_method=PUT&device_user_id=%s&device_user_auth_code=%s&datetime=%s&ntpservice=%s&ntpsrv0=%s&ntpsrv1=%s&ntpsrv_user=%s&time_zone_name=%s&format=${FORMAT}";
        String INTERNET_ACCESS = "%s/api/2.1/rest/internet_access?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String SET_MEDIA_SERVER_CONFIGURATION = "%s/api/2.1/rest/media_server_configuration?enable_media_server=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String MEDIA_SERVER_DATABASE = "%s/api/2.1/rest/media_server_database?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        /**
         * Credential-free reads of the Wi-Fi scan and the current connection, for onboarding.
         */
        String GET_WIFI_ACCESS_POINTS_ON_BOARDING = "%s/api/2.1/rest/wifi_client_access_points?format=${FORMAT}";
        String CURRENT_WIFI_CLIENT_CONNECTION_ON_BOARDING = "%s/api/2.1/rest/current_wifi_client_connection?format=${FORMAT}";
        String STORAGE_USAGE = "%s/api/2.0/rest/storage_usage?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String MEDIA_SERVER_CONFIGURATION = "%s/api/2.1/rest/media_server_configuration?&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

        /**
         * Read and write the transfer settings; the setter takes auto_transfer and transfer_mode
         * before the credentials. KorraUrl has its own versions with a path slot.
         */
        String GET_STORAGE_TRANSFER = "%s/api/2.6/rest/storage_transfer?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

        String SET_STORAGE_TRANSFER = "%s/api/2.6/rest/storage_transfer?auto_transfer=%s&transfer_mode=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        /**
         * Same string as FirmwareUrl.PUT_UPGRADE_FW; the image value is the last argument, after
         * the credentials.
         */
        String UPGRADE_FW = "%s/api/2.1/rest/firmware_update?format=${FORMAT}&device_user_id=%s&device_user_auth_code=%s&image=%s";

        /*wifi network status*/
        String SET_WIFI_NETWORK_STATUS = "%s/api/2.4.1/rest/wifi_client_configuration?enable=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String GET_WIFI_NETWORK_STATUS = "%s/api/2.4.1/rest/wifi_client_configuration?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String GET_WIFI_NETWORK_STATUS_ON_BOARDING = "%s/api/2.4.1/rest/wifi_client_configuration?format=${FORMAT}";
        String SET_WIFI_NETWORK_STATUS_ON_BOARDING = "%s/api/2.4.1/rest/wifi_client_configuration?enable=%s&format=${FORMAT}";
        /*wifi network status*/
        /*wifi network forget, connect wifi*/
        String CONNECT_WIFI_ACCESS_POINT = "%s/api/2.1/rest/current_wifi_client_connection?security_key=%s&security_mode=%s&mac_address=%s&trusted=%s&rest_method=POST&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String CONNECT_WIFI_ACCESS_POINT_ON_BOARDING = "%s/api/2.1/rest/current_wifi_client_connection?security_key=%s&security_mode=%s&mac_address=%s&trusted=%s&rest_method=POST&format=${FORMAT}";
        /**
         * Joins a saved network by MAC address alone, with no security key slot.
         */
        String CONNECT_REMEMBERED_WIFI_ACCESS_POINT = "%s/api/2.1/rest/current_wifi_client_connection?mac_address=%s&trusted=%s&rest_method=POST&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        /**
         * Both use the access-point list with a fixed flag, remember_network or auto_join set to
         * false, and take base, MAC address and the two credentials.
         */
        String FORGET_WIFI_CONNECTION = "%s/api/2.1/rest/wifi_client_access_points?mac_address=%s&remember_network=false&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String RESET_WIFI_AUTO_JOIN = "%s/api/2.1/rest/wifi_client_access_points?mac_address=%s&auto_join=false&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        /*wifi network forget, connect wifi*/

        //API Version 2.4.1
        String CONNECT_WIFI_ACCESS_POINT_API_241 = "%s/api/2.4.1/rest/current_wifi_client_connection?security_key=%s&security_mode=%s&mac_address=%s&trusted=%s&rest_method=POST&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String CURRENT_WIFI_CLIENT_CONNECTION_API_241 = "%s/api/2.4.1/rest/current_wifi_client_connection?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
    }


    /**
     * Templates on API 2.6 where a credential-free form and an _AUTH form often sit side by side.
     */
    public interface KorraUrl {

        String GET_VOLUMES = "%s/api/2.6/rest/volumes?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String GET_USB_DRIVES = "%s/api/2.6/rest/usb_drives?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        /**
         * The slot after usb_drive/ takes a drive id, then the two credentials.
         */
        String EJECT_USB_DRIVES = "%s/api/2.6/rest/usb_drive/%s?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

        String GET_STORAGE_TRANSFER = "%s/api/2.6/rest/storage_transfer?format=${FORMAT}";
        String GET_STORAGE_TRANSFER_AUTH = "%s/api/2.6/rest/storage_transfer?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

        /**
         * Unlike AvatarUrl.SET_STORAGE_TRANSFER, the resource has a path slot after
         * storage_transfer/, so the values are base, id, auto_transfer and transfer_mode, plus the
         * two credentials in the _AUTH form.
         */
        String SET_STORAGE_TRANSFER = "%s/api/2.6/rest/storage_transfer/%s?auto_transfer=%s&transfer_mode=%s&format=${FORMAT}";
        String SET_STORAGE_TRANSFER_AUTH = "%s/api/2.6/rest/storage_transfer/%s?auto_transfer=%s&transfer_mode=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

        String GET_AUTO_FW_UPDATE = "%s/api/2.6/rest/firmware_update_configuration?format=${FORMAT}&auth_username=admin&auth_password=";
        String GET_AUTO_FW_UPDATE_AUTH = "%s/api/2.6/rest/firmware_update_configuration?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        /**
         * Only auto_install is a slot; the day and hour are fixed at 0 in the text.
         */
        String SET_AUTO_FW_UPDATE = "%s/api/2.6/rest/firmware_update_configuration?auto_install=%s&auto_install_day=0&auto_install_hour=0&format=${FORMAT}";
        String SET_AUTO_FW_UPDATE_AUTH = "%s/api/2.6/rest/firmware_update_configuration?auto_install=%s&auto_install_day=0&auto_install_hour=0&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

        String SSID_INFO = "%s/api/2.6/rest/wifi_aps?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String SSID_INFO_LOCAL_LOGIN = "%s/api/2.6/rest/wifi_aps?format=${FORMAT}&auth_username=admin&auth_password=";
        /**
         * Same string as GET_WIFI_APS and SSID_INFO; which request is made depends on the HTTP
         * method the caller uses.
         */
        String PUT_WIFI_APS = "%s/api/2.6/rest/wifi_aps?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String GET_WIFI_APS = "%s/api/2.6/rest/wifi_aps?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String INTERNET_ACCESS = "%s/api/2.1/rest/internet_access?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        /**
         * The storage_active_transfer path takes an id before the credentials, and POST and async
         * are fixed in the query.
         */
        String ACTIVE_IMPORT_START = "%s/api/2.6/rest/storage_active_transfer/%s?device_user_id=%s&device_user_auth_code=%s&rest_method=POST&async=true&format=${FORMAT}";
        /**
         * Cancels through the jobs resource with action=cancel; the slot after jobs/ takes the job
         * id.
         */
        String ACTIVE_IMPORT_CANCEL = "%s/api/2.6/rest/jobs/%s?action=cancel&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
    }


    /**
     * EOS
     */
    public interface EOSUrl {
        public static final String LEARN_MORE = "https://www.vendor-storage.example/mycloudupdates";
        public static final String EOS_HELP_PAGE_URL = "https://support-en.vendor-help.example/app/answers/detail/a_id/29376";
    }

    /**
     * SharingServerUrl
     */
    public interface SharingUrl {
        /**
         * User and sharing templates; each takes the base first and the two credentials near the
         * end, except GET_SHARES.
         */
        String POST_LINUX_USER = "%s/api/2.1/rest/users?username=%s&fullname=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        /**
         * Same as POST_LINUX_USER with a group_names slot inserted before the credentials.
         */
        String POST_LINUX_USER_GROUPNAME = "%s/api/2.1/rest/users?username=%s&fullname=%s&group_names=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

        String POST_USER_EMAIL = "%s/api/2.1/rest/users?email=%s&username=%s&fullname=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        /**
         * API 2.7 form with no user fields in the query, so only base and credentials are filled.
         */
        String POST_USERS_MYCLOUDOS_21 = "%s/api/2.7/rest/users?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String POST_USER_EMAIL_GROUPNAME = "%s/api/2.1/rest/users?email=%s&username=%s&fullname=%s&group_names=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String POST_DEVICE_USER = "%s/api/2.1/rest/device_user?email=%s&username=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String GET_FULLNAME = "%s/api/2.1/rest/users?email=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

        /**
         * Looks up a device user by username and takes base, username and the two credentials.
         */
        String GET_NAME_USER = "%s/api/2.1/rest/device_user?username=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

        String GET_DEVICE_USER_EMAILS = "%s/api/2.1/rest/device_user/%s?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        /**
         * The 1.0 and 2.7 forms of the user list; only 2.7 asks for show_emails.
         */
        String GET_ALL_USERS_API_10 = "%s/api/1.0/rest/users/?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String GET_ALL_USERS_API_27 = "%s/api/2.7/rest/users/?show_emails=true&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String GET_ALL_DEVICE_USERS = "%s/api/2.1/rest/device_user?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String GET_USER_GROUP = "%s/api/2.6/rest/users?email=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String GET_DEVICE_SERIAL = "%s/api/2.1/rest/device?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

        String POST_MULTI_USER = "%s/api/2.1/rest/users?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        /**
         * The slot after dir/ is already preceded by a slash, so unlike the dir templates in
         * Orion35GUrl it wants a path without one.
         */
        String GET_DIR = "%s/api/2.1/rest/dir/%s?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

        //sharing
        String GET_SHARES = "%s/api/2.6/rest/shares%s?public_access=false&format=${FORMAT}";
        /**
         * As with GET_LINKS below, the path slot follows the resource name with no slash between
         * them.
         */
        String GET_HMAC = "%s/api/2.1/rest/hmac%s?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String LINKS = "%s/api/2.1/rest/links?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String GET_LINKS = "%s/api/2.1/rest/links%s?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        /**
         * Values in order: base, share name, username, access level and the two credentials.
         * DELETE_SHARE_ACCESS below is the same without access.
         */
        String POST_SHARE_ACCESS = "%s/api/2.1/rest/share_access/%s?username=%s&access=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String DELETE_SHARE_ACCESS = "%s/api/2.1/rest/share_access/%s?username=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String DELETE_LINK = "%s/api/2.1/rest/links/%s?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        /**
         * Nine values: base, share name, samba_available, target_path, share_access_locked,
         * grant_share_access and the two credentials; public_access=false is fixed.
         */
        String POST_SHARES = "%s/api/2.1/rest/shares?rest_method=POST&share_name=%s&public_access=false&samba_available=%s&target_path=%s&share_access_locked=%s&grant_share_access=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String DELETE_SHARE = "%s/api/2.1/rest/shares/%s?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String GET_SHARE = "%s/api/2.6/rest/shares/%s?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        /**
         * Same as GET_SHARE plus include_mtime=true.
         */
        String GET_SHARES_WITH_DATE = "%s/api/2.6/rest/shares/%s?include_mtime=true&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String GET_SHARE_ACCESS = "%s/api/2.1/rest/share_access/%s?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
    }

    /**
     * MediaServerUrl
     */
    public interface MediaUrl {
        /**
         * Eight values: base, path, recursive, category, order_by, order, file_row_offset and
         * file_row_count.
         */
        public static final String DB_INFO_BASE_URL = "%s/api/1.0/rest/metadb_info%s?dirs=false&files=true&recursive=%s&category=%s&order_by=%s&order=%s&file_row_offset=%s&file_row_count=%s&format=${FORMAT}";
        /**
         * The &%s=%s pair takes a parameter name and its value as two separate arguments, nine
         * values in all; the subgroup form below has two such pairs and takes eleven.
         */
        public static final String DB_INFO_FOR_GROUP_BASE_URL = "%s/api/1.0/rest/metadb_info%s?category=%s&%s=%s&dirs=false&files=true&order_by=%s&order=%s&file_row_offset=%s&file_row_count=%s&format=${FORMAT}";
        public static final String DB_INFO_FOR_SUBGROUP_BASE_URL = "%s/api/1.0/rest/metadb_info%s?category=%s&%s=%s&%s=%s&dirs=false&files=true&order_by=%s&order=%s&file_row_offset=%s&file_row_count=%s&format=${FORMAT}";
        /**
         * Group listing: base, path, category, group_by, order, row_offset and row_count.
         */
        public static final String GROUP_BROWSING = "%s/api/1.0/rest/metadb_group%s?category=%s&group_by=%s&order=%s&row_offset=%s&row_count=%s&format=${FORMAT}";
        /**
         * Adds subgroup_by and group_name after group_by. The next template has subgroup_by but no
         * group_name.
         */
        public static final String GROUP_BROWSING_SUBGROUP = "%s/api/1.0/rest/metadb_group%s?category=%s&group_by=%s&subgroup_by=%s&group_name=%s&order=%s&row_offset=%s&row_count=%s&format=${FORMAT}";
        public static final String GROUP_BROWSING_GROUP_SUBGROUP = "%s/api/1.0/rest/metadb_group%s?category=%s&group_by=%s&subgroup_by=%s&order=%s&row_offset=%s&row_count=%s&format=${FORMAT}";
    }

    /**
     * BaiduNetdisk
     */
    public interface BaiduNetdiskUrl {
        public static final String API_URL = "https://openapi.baidu.com/";
        public static final String OAUTH_URL = "https://openapi.baidu.com/oauth/2.0/";
        /**
         * Four values in order: client id, redirect URI, scope and display; AUTHORIZATION_SCOPE
         * and the DISPLAY_ constants below fit the last two.
         */
        public static final String AUTHORIZATION_URL = "https://openapi.baidu.com/oauth/2.0/authorize?response_type=code&client_id=%s&redirect_uri=%s&scope=%s&display=%s";
        public static final String REDIRECT_URL = "https://www.vendor.example/oauth_redirect";
        public static final String AUTHORIZATION_SCOPE = "basic netdisk";
        /**
         * Exchanges a code: code, client id, client secret and redirect URI. REFRESH_TOKEN_URL
         * takes refresh token, client id, client secret and scope.
         */
        public static final String ACCESS_TOKEN_URL = "https://openapi.baidu.com/oauth/2.0/token?grant_type=authorization_code&code=%s&client_id=%s&client_secret=%s&redirect_uri=%s";
        public static final String REFRESH_TOKEN_URL = "https://openapi.baidu.com/oauth/2.0/token?grant_type=refresh_token&refresh_token=%s&client_id=%s&client_secret=%s&scope=%s";

        /**
         * Base for file-service requests; the upload and download variants below differ only in
         * the host.
         */
        public static final String PCS_REQUEST_URL = "https://pcs.baidu.com/rest/2.0/pcs/";
        public static final String NEW_PCS_REQUEST_UPLOAD_URL = "https://c.pcs.baidu.com/rest/2.0/pcs/";
        public static final String NEW_PCS_REQUEST_DOWNLOAD_URL = "https://d.pcs.baidu.com/rest/2.0/pcs/";

        public static final String APP_ROOT = "/";

        public static final String DISPLAY_MOBILE = "mobile";
        public static final String DISPLAY_TOUCH = "pad";

        /**
         * Each command ends with ?, so it is appended to a request base and followed directly by
         * query parameters.
         */
        public static final String COMMOND_THUMBNAIL = "thumbnail?";
        public static final String COMMOND_QUOTA = "quota?";
        public static final String COMMOND_FILE = "file?";
        public static final String COMMOND_STREAM = "stream?";

        public static final String KEY_REQUEST_ID = "request_id";
        public static final String KEY_QUOTA = "quota";
        public static final String KEY_USED = "used";
        public static final String KEY_METHOD = "method";
        public static final String KEY_PATH = "path";
        public static final String KEY_FROM = "from";
        public static final String KEY_TO = "to";
        public static final String KEY_ONDUP = "ondup";
        public static final String KEY_OVERWRITE = "overwrite";
        public static final String KEY_LIMIT = "limit";
        public static final String KEY_RECURSIVE = "re";
        public static final String KEY_FILTER_PATH = "filter_path";
        public static final String KEY_ORDER = "order";
        public static final String KEY_BY = "by";
        public static final String KEY_ASC = "asc";
        public static final String KEY_DESC = "desc";
        public static final String KEY_QUALITY = "quality";
        public static final String KEY_SCOPE = "scope";
        public static final String KEY_KEYWORD = "wd";
        public static final String KEY_PARAM = "param";
        public static final String KEY_DIR = "dir";

        public static final String KEY_LIST = "list";
        public static final String KEY_CTIME = "ctime";
        public static final String KEY_MTIME = "mtime";
        public static final String KEY_IS_DIR = "isdir";
        public static final String KEY_SIZE = "size";
        public static final String KEY_IFHASSUBDIR = "ifhassubdir";
        public static final String KEY_FILENAME = "filename";
        public static final String KEY_MD5 = "md5";
        public static final String KEY_FS_ID = "fs_id";
        public static final String KEY_NAME = "name";

        public static final String KEY_BLOCK_LIST = "block_list";

        public static final String KEY_ERROR_CODE = "error_code";
        public static final String KEY_ERROR_MSG = "error_msg";
        public static final String KEY_ERROR = "error";
        public static final String KEY_ERROR_DES = "error_description";
        public static final String KEY_ACCESS_TOKEN = "access_token";
        public static final String KEY_REFRESH_TOKEN = "refresh_token";
        public static final String KEY_SESSION_KEY = "session_key";
        public static final String KEY_SESSION_SECRET = "session_secret";
        public static final String KEY_EXPIRES_IN = "expires_in";
        public static final String KEY_ACCESS_DENIED = "access_denied";

        public static final String ERROR_UNSIGN_IN = "The request was denied because one or more scopes requested are unauthorized or expired. The user must first sign in and grant the client application access to the requested scope.";
        public static final String ERROR_INVALID_GRANT = "invalid_grant";
        public static final String ERROR_NO_PERMISSION = "No permission to access user data";

        public static final int ERROR_CODE_INVALID_TOKEN = 110;
        public static final int ERROR_CODE_NO_PERMISSION = 6;
        public static final int ERROR_CODE_NOT_FOUND = 31066;

        public static final String METHOD_INFO = "info";
        public static final String METHOD_META = "meta";
        public static final String METHOD_LIST = "list";
        public static final String METHOD_SEARCH = "search";
        public static final String METHOD_DOWNLOAD = "download";
        public static final String METHOD_DELETE = "delete";
        public static final String METHOD_CREATE_SUPER_FILE = "createsuperfile";
        public static final String METHOD_MKDIR = "mkdir";
        public static final String METHOD_GENERATE = "generate";
        public static final String METHOD_UPLOAD = "upload";
        public static final String METHOD_COPY = "copy";
        public static final String METHOD_MOVE = "move";

        public static final String KEY_TYPE_DOC = "doc";
        public static final String KEY_TYPE_IMAGE = "image";
        public static final String KEY_TYPE_AUDIO = "audio";
        public static final String KEY_TYPE_VIDEO = "video";

        public static final String KEY_TYPE = "type";
        public static final String KEY_TIME = "time";
        public static final String KEY_WIDTH = "width";
        public static final String KEY_HEIGHT = "height";
        public static final String KEY_TYPE_TMP_FILE = "tmpfile";
        public static final String KEY_TYPE_UPLOADED_FILE = "uploadedfile";
    }

    /**
     * Box
     */
    public interface BoxUrl {
        /**
         * Box API URLs, some built by joining to the ones above, so changing API_URL or a
         * FILE_INFO or FOLDER_INFO base changes everything built from it.
         */
        public static final String API_URL = "https://api.box.com/";
        public static final String API_URL_OAUTH = API_URL + "oauth2/";
        public static final String API_URL_OAUTH_CODE = API_URL_OAUTH + "authorize?response_type=code&state=authenticated&client_id=%s&redirect_uri=%s";
        public static final String API_URL_OAUTH_TOKEN = API_URL_OAUTH + "token";
        public static final String API_URL_USER_INFO = API_URL + "2.0/users/me";
        public static final String API_URL_FOLDERS = API_URL + "2.0/folders";
        public static final String API_URL_FOLDER_INFO = API_URL + "2.0/folders/%s";
        public static final String API_URL_FOLDER_COPY = API_URL + "2.0/folders/%s/copy";
        /**
         * Works out to the folder-info URL plus ?recursive=true, so the one slot is still the
         * folder id.
         */
        public static final String API_URL_FOLDER_DELETE = API_URL_FOLDER_INFO + "?recursive=true";
        public static final String API_URL_FILES = API_URL + "2.0/files";
        public static final String API_URL_FILE_INFO = API_URL + "2.0/files/%s";
        public static final String API_URL_FILE_COPY = API_URL + "2.0/files/%s/copy";
        public static final String API_URL_UPLOAD = API_URL + "2.0/files/content";
        /**
         * Two values: folder id, then the fields list; KEY_FIELD below is a comma-separated list
         * of that shape.
         */
        public static final String API_URL_FOLDER_LIST = API_URL_FOLDER_INFO + "/items?fields=%s";
        /**
         * Download and thumbnail URLs build on API_URL_FILE_INFO and take only the file id.
         */
        public static final String API_URL_DOWNLOAD = API_URL_FILE_INFO + "/content";
        public static final String API_URL_THUMBNAIL = API_URL_FILE_INFO + "/thumbnail.png";
        /**
         * Only the query is a slot; limit and offset are fixed at 100 and 0.
         */
        public static final String API_URL_SEARCH = API_URL + "2.0/search?query=%s&limit=100&offset=0";


        public static final String ACCESS_OPEN = "open";
        public static final String ITEM_STATUS_ACTIVE = "active";
        public static final String TYPE_FOLDER = "folder";
        public static final String ITEM_NAME_IN_USE = "item_name_in_use";


        /**
         * Filled with a token to make an Authorization header value in bearer form;
         * KEY_AUTHORIZATION is that header's name.
         */
        public static final String KEY_BEARER = "Bearer %s";
        public static final String KEY_CLIENT_ID = "client_id";
        public static final String KEY_CLIENT_SECRET = "client_secret";
        public static final String KEY_GRANT_TYPE = "grant_type";
        public static final String KEY_CODE = "code";
        public static final String KEY_REFRESH_TOKEN = "refresh_token";
        public static final String KEY_ACCESS = "access";
        public static final String KEY_FIELD = "name,created_at,modified_at,size,path_collection,shared_link,parent,item_status,item_collection";
        public static final String KEY_ITEM_STATUS = "item_status";
        public static final String KEY_MODIFIED_AT = "modified_at";
        public static final String KEY_PARENT = "parent";
        public static final String KEY_FOLDER_ID = "folder_id";
        public static final String KEY_STATUS = "status";
        public static final String KEY_TOKEN_TYPE = "token_type";
        public static final String KEY_ID = "id";
        public static final String KEY_AUTHORIZATION = "Authorization";
        public static final String KEY_AUTHORIZATION_CODE = "authorization_code";
        public static final String KEY_SPACE_USED = "space_used";
        public static final String KEY_SPACE_AMOUNT = "space_amount";
        public static final String KEY_MAX_UPLOAD_SIZE = "max_upload_size";
        public static final String KEY_DOWNLOAD_URL = "download_url";
        public static final String KEY_ENTRIES = "entries";
        public static final String KEY_SHARED_LINK = "shared_link";
        public static final String KEY_SHARED_URL = "url";

    }


    /**
     * Dropbox
     */
    public interface DropboxUrl {
        public static final String API_URL = "https://api.dropboxapi.com/";
        public static final String TOKEN_URL = API_URL + "oauth2/token";

        public static final String AUTHORIZATION_URL = "https://www.dropbox.com/oauth2/authorize";
        public static final String HOST = "www.dropbox.com";
        public static final String ROOT = "dropbox";
        public static final String ACCESS_TOKEN = "access_token";
        public static final String CODE_PARAM = "code=";
        public static final String NO_PEER_CERTIFICATE = "No peer certificate";
        public static final String DEVICE_TIME = "This device's system time is more than";
        public static final String OUT_OT_DATE = "out of date.";
    }

    /**
     * Device user url
     */
    public interface User {
        /**
         * JpUrl.BRAND_PARAMETER_WITH_AMP is joined on when the interface is initialised, after the
         * format marker, so in the jp flavor the brand parameter ends the query and in others
         * nothing is added.
         */
        String UPDATE_USER_WITH_EMAIL = "%s/api/2.1/rest/device_user/?username=%s&email=%s&send_email=true&group_names=cloudholders&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}" + UrlConstant.JpUrl.BRAND_PARAMETER_WITH_AMP;
        String UPDATE_USER_WITH_SHARE = "%s/api/2.1/rest/shares/%s?device_user_id=%s&group_names=cloudholders&device_user_auth_code=%s&media_serving=none&format=${FORMAT}";

        /**
         * The plain list has no credentials, and formatWithAuth would add them; the next template
         * has them built in.
         */
        String GET_USER_LIST = "%s/api/2.1/rest/users?format=${FORMAT}";
        String GET_USER_LIST_WITH_AUTH = "%s/api/2.1/rest/users?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String ADD_USER = "%s/api/2.1/rest/users/?username=%s&fullname=%s&group_names=cloudholders&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        /**
         * Seven values: base, username, password, fullname and the two credentials; is_admin=false
         * and the group are fixed.
         */
        String ADD_USER_WITH_PASSWORD = "%s/api/2.1/rest/users/?username=%s&password=%s&fullname=%s&is_admin=false&group_names=cloudholders&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String DELETE_USER = "%s/api/2.1/rest/users/%s?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        /**
         * Five values with no credentials: base, user id, fullname, username and is_admin. Passed
         * through formatWithAuth it takes two more.
         */
        String PUT_USER = "%s/api/2.1/rest/users/%s?fullname=%s&username=%s&is_admin=%s&format=${FORMAT}";
    }
    public interface NASStateUrl {
        /**
         * The credentials follow the format marker, so formatWithAuth sees the parameter and adds
         * nothing.
         */
        String SYSTEM_STATE = "%s/api/2.1/rest/system_state?format=${FORMAT}&device_user_id=%s&device_user_auth_code=%s";
    }

    /**
     * firmware url
     */
    public interface FirmwareUrl {
        /**
         * API 2.1 forms of Orion35GUrl.FW_INFO and UPGRADE_FW. PUT_UPGRADE_FW adds an image slot
         * as the last argument.
         */
        String FW_INFO = "%s/api/2.1/rest/firmware_info?format=${FORMAT}&device_user_id=%s&device_user_auth_code=%s";
        String UPGRADE_FW = "%s/api/2.1/rest/firmware_update?format=${FORMAT}&device_user_id=%s&device_user_auth_code=%s";
        String PUT_UPGRADE_FW = "%s/api/2.1/rest/firmware_update?format=${FORMAT}&device_user_id=%s&device_user_auth_code=%s&image=%s";
    }

    /**
     * Legacy Device Service Apis
     */
    public interface LegacyDeviceUrl {
        //Register User and add shares API
        String EULA_ACCEPTED = "%s/api/1.0/rest/eula_acceptance?format=${FORMAT}";
        /**
         * API 1.0 forms of user and share calls; each takes the base first and the two credentials
         * last.
         */
        String GET_USERS = "%s/api/1.0/rest/users?username=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String GET_FULLNAME = "%s/api/1.0/rest/users?email=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String POST_DEVICE_USER = "%s/api/1.0/rest/device_user?user_id=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String POST_USER = "%s/api/1.0/rest/users?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        /**
         * Seven values: base, user id, fullname, username, is_admin and the two credentials.
         */
        String PUT_USER = "%s/api/1.0/rest/users/%s?fullname=%s&username=%s&is_admin=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String POST_SHARE = "%s/api/1.0/rest/shares/%s?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        String POST_SHARE_ACCESS = "%s/api/1.0/rest/share_access/%s?&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
        /**
         * The same string as EULA_ACCEPTED here, so the query text does not tell a post from a
         * read; unlike AvatarUrl, no rest_method is given.
         */
        String POST_EULA_ACCEPTED = "%s/api/1.0/rest/eula_acceptance?format=${FORMAT}";
    }
}
