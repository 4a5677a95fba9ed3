/*
 * Builds request URLs for a storage device's REST API and for several external cloud services from
 * format patterns held as constants. Device patterns take the base address as their first %s and
 * may hold a ${FORMAT} mark. formatWithSelfPattern first swaps that mark for a response format,
 * then fills the %s slots in order with String.format; format, formatWithAuth, orionDeviceFormat
 * and orionDeviceXmlFormat each choose the format value and call it. appendAuth and
 * appendRequestAuth add user credentials to an already built URL, while encodePath and encodeName
 * percent-encode values before they go into a slot. The nested interfaces only group constants,
 * and a few public static fields are not final, so they can be reassigned at run time.
 */
package com.selrovik.android.domain;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * All members are static, so the class is used without an instance. The nested interfaces group
 * the patterns by API area, and their fields are implicitly public, static and final.
 */
public class UrlConstant {

  /**
   * Scheme prefixes. WD_API_URL is built from HTTP_PREFIX when the class is initialised.
   */
  public static final String HTTP_PREFIX = "http://";
  public static final String HTTPS_PREFIX = "https://";
  /**
   * Loopback address with port 9999, stored together with its http scheme so it forms a whole URL
   * on its own.
   */
  public static final String PROXY_URL = "http://127.0.0.1:9999";

  /**
   * The two values the ${FORMAT} mark can be replaced with. orionDeviceFormat always uses
   * FORMAT_JSON and orionDeviceXmlFormat always uses FORMAT_XML, whatever FORMAT holds.
   */
  public static final String FORMAT_JSON = "json";
  public static final String FORMAT_XML = "xml";

  /**
   * Format used by format and formatWithAuth. Because it is a final constant equal to FORMAT_JSON,
   * those two methods give the same result as orionDeviceFormat for the same pattern and args.
   */
  public static final String FORMAT = FORMAT_JSON;
  /**
   * Matched by String.replace, which compares literal text rather than a regular expression, so
   * the dollar sign and braces need no escaping. Every occurrence in a pattern is replaced, not
   * only the first.
   */
  private static final String FORMAT_MARK = "${FORMAT}";

  /**
   * Not final, so other code may assign it. It starts as an empty string.
   */
  public static String HT_API_URL = "";
  /**
   * Computed once during class initialisation from the value HT_API_URL had then, which gives just
   * "%s". Assigning HT_API_URL later does not change this field, so it would have to be reassigned
   * as well.
   */
  public static String HT_API_URL_MASK = HT_API_URL + "%s";

  public static String WD_API_URL = HTTP_PREFIX + "%s/api/1.0/rest";
  /**
   * Starts as the same string as WD_API_URL, but each is a separate static field, so reassigning
   * one leaves the other as it was.
   */
  public static String WD_API_URL_MASK = WD_API_URL;

  /**
   * A fixed name=value query pair, ready to follow an & or ? in a URL. It is public and not final.
   */
  public static String fixedKeyCode = "keycode=test1234";

  /**
   * Private, so the class cannot be instantiated from outside.
   */
  private UrlConstant() {

  }

  public static String formatWithSelfPattern(String format, String pattern, Object... args) {
    String result = pattern;
    if (!TextUtils.isEmpty(pattern)) {
      // The mark is replaced before String.format runs, so only the pattern's own mark is swapped.
      // An argument value that happens to contain ${FORMAT} is inserted as literal text. The
      // format value itself does pass through String.format, so a percent sign in it would be read
      // as a specifier.
      if (pattern.contains(FORMAT_MARK)) {
        result = pattern.replace(FORMAT_MARK, format);
      }
      // Runs even when the pattern had no mark, as with AvatarUrl.BATTERY_STATUS. Fewer args than
      // %s slots throws MissingFormatArgumentException, and extra args are ignored. A null arg is
      // written as the text null. Values are inserted as given, with no URL encoding, and percent
      // escapes already inside an arg survive because String.format does not re-scan argument
      // values.
      result = String.format(result, args);
    }
    return result;
  }

  /**
   * Uses the class-wide FORMAT value, which is json.
   */
  public static String format(String pattern, Object... args) {
    return formatWithSelfPattern(UrlConstant.FORMAT, pattern, args);
  }

  public static String formatWithAuth(String pattern, Object... args) {
    // The tail begins with &, so the pattern must already have a query part. The check looks only
    // for device_user_auth_code=. A pattern with device_user_auth=, such as
    // OrionServerUrl.DEVICEUSER, gets the tail appended as well.
    if (pattern.indexOf("device_user_auth_code=") < 0)
      pattern += "&device_user_id=%s&device_user_auth_code=%s";
    return formatWithSelfPattern(UrlConstant.FORMAT, pattern, args);
  }

  /**
   * Always substitutes json for the mark and ignores FORMAT.
   */
  public static String orionDeviceFormat(String pattern, Object... args) {
    return formatWithSelfPattern(UrlConstant.FORMAT_JSON, pattern, args);
  }

  /**
   * Always substitutes xml for the mark, so the same pattern can request an XML response.
   */
  public static String orionDeviceXmlFormat(String pattern, Object... args) {
    return formatWithSelfPattern(UrlConstant.FORMAT_XML, pattern, args);
  }

  public static String appendAuth(String url, String deviceUserId, String authCode) {
    if (!TextUtils.isEmpty(deviceUserId) && !TextUtils.isEmpty(authCode)) {
      url += String.format("&device_user_id=%s&device_user_auth_code=%s", deviceUserId,
          authCode);
    }
    return url;
  }

  /**
   * Unlike appendAuth, this appends in every case and uses request_auth_code as the second
   * parameter name. A null userId or authCode is written as the text null. The += changes only the
   * local parameter, whose new value is returned; the caller's string stays as it was, because
   * Java strings are immutable.
   */
  public static String appendRequestAuth(String url, String userId, String authCode) {
    return url += String.format("&device_user_id=%s&request_auth_code=%s", userId,
        authCode);
  }

  /**
   * Encodes each slash-separated segment on its own so the slashes stay as path separators. Empty
   * segments from leading, doubled or trailing slashes are dropped, and each kept segment gets a /
   * in front. A non-empty result therefore always starts with a slash and never ends with one,
   * which suits patterns that put %s straight after a resource name, such as Orion35GUrl.DIR.
   * Example: "/My Photos//a+b.jpg" splits into "", "My Photos", "", "a+b.jpg" and yields
   * /My%20Photos/a%2Bb.jpg.
   */
  public static String encodePath(String path) throws UnsupportedEncodingException {
    // Null and empty input are returned as they are.
    if (TextUtils.isEmpty(path)) {
      return path;
    }
    StringBuilder builder = new StringBuilder();
    // String.split drops trailing empty strings. A path made only of slashes, such as "/" or
    // "///", therefore gives a zero-length array and reaches the else branch.
    String[] pathArray = path.split("/");
    if (pathArray != null && pathArray.length > 0) {
      String temp = "";
      for (String itemPath : pathArray) {
        if (!TextUtils.isEmpty(itemPath)) {
          // URLEncoder applies form encoding. Letters, digits and . - * _ stay as they are, a
          // space becomes +, a literal + becomes %2B, and other characters become UTF-8 percent
          // escapes. The checked exception comes from this overload, which names the charset as a
          // string.
          temp = URLEncoder.encode(itemPath, "UTF-8");
          builder.append("/");
          for (int i = 0; i < temp.length(); i++) {
            char c = temp.charAt(i);
            // Path and query parsers do not treat + as a space, so each form-encoded space is
            // rewritten as %20. A real plus sign is already %2B at this point and is not affected.
            if (c == '+') {
              builder.append("%20");
            } else {
              builder.append(c);
            }
          }
        }
      }
    } else {
      // Input made only of slashes is returned unchanged, so "/" comes back as "/" rather than as
      // an empty string.
      builder.append(path);
    }
    return builder.toString();
  }

  /**
   * Encodes the whole value as one unit, so any slash is escaped too. That suits a single path
   * segment or query value rather than a full path. Example: "a b/c" becomes a%20b%2Fc. Null or
   * empty input is returned as is.
   */
  public static String encodeName(String name) throws UnsupportedEncodingException {
    if (TextUtils.isEmpty(name)) {
      return name;
    }
    StringBuilder builder = new StringBuilder();
    String temp = URLEncoder.encode(name, "UTF-8");
    for (int i = 0; i < temp.length(); i++) {
      char c = temp.charAt(i);
      // Example: "Q&A 2" is encoded to Q%26A+2 and leaves this loop as Q%26A%202.
      if (c == '+') {
        builder.append("%20");
      } else {
        builder.append(c);
      }
    }
    return builder.toString();
  }

  /**
   * Patterns for the device's REST endpoints on API versions 1.0 to 2.4.1. Each starts with %s for
   * the base address including its scheme. Slots are filled in the order they appear, so the
   * argument order must follow the text; SET_DEVICE_NAME, for example, takes base, machine name,
   * description, user id and auth code. Patterns named ON_BOARDING or LOCAL_LOGIN carry no
   * device_user_id slot.
   */
  public interface AvatarUrl {
    // getStorageUsage
    public static final String STORAGE_USAGE = "%s/api/2.0/rest/storage_usage?device_user_id=%s"
        + "&device_user_auth_code=%s&format=${FORMAT}";

    // getFirmwareInfo - GET
    public static final String FIRMWARE_INFO = "%s/api/2.1/rest/firmware_info?device_user_id=%s"
        + "&device_user_auth_code=%s&format=${FORMAT}";

    // upgradeFW - PUT
    public static final String UPGRADE_FW = "%s/api/2.1/rest/firmware_update?format"
        + "=${FORMAT}&device_user_id=%s&device_user_auth_code=%s&image=%s";

    // getRunningJobs
    public static final String JOBS_RUNNING = "%s/api/2.1/rest/jobs?status=running&device_user_id=%s"
        + "&device_user_auth_code=%s&format=${FORMAT}";

    // getDeviceName
    public static final String DEVICE_NAME = "%s/api/2.1/rest/device_description?device_user_id"
        + "=%s&device_user_auth_code=%s&format=${FORMAT}";

    // setDeviceName
    public static final String SET_DEVICE_NAME = "%s/api/2.1/rest/device_description?machine_name"
        + "=%s&machine_desc=%s&device_user_id=%s&device_user_auth_code=%s&format" + "=${FORMAT}";

    /**
     * Has no ${FORMAT} mark. formatWithSelfPattern then skips the replace and only fills the three
     * slots, so no format parameter is sent.
     */
    public static final String BATTERY_STATUS = "%s/api/1.0/rest/battery_status?device_user_id=%s"
        + "&device_user_auth_code=%s";

    // getCurrentWiFiClientConnection
    public static final String CURRENT_WIFI_CLIENT_CONNECTION = "%s/api/2.1/rest/current_wifi_client_connection?"
        + "device_user_id=%s&device_user_auth_code=%s" + "&format=${FORMAT}";

    // getCurrentWiFiClientConnection
    public static final String CURRENT_WIFI_CLIENT_CONNECTION_ON_BOARDING = "%s/api/2.1/rest/current_wifi_client_connection?"
        + "format=${FORMAT}";

    // getWiFiClientAccessPoints
    public static final String GET_WIFI_ACCESS_POINTS = "%s/api/2.1/rest/wifi_client_access_points?device_user_id=%s"
        + "&device_user_auth_code=%s&format=${FORMAT}";

    // getWiFiClientAccessPoints
    public static final String GET_WIFI_ACCESS_POINTS_ON_BOARDING = "%s/api/2.1/rest/wifi_client_access_points?"
        + "auth_username=admin&auth_password=&" + "format=${FORMAT}";

    // getWiFiClientAccessPoints - DELETE, used REST Method DELETE
    public static final String DELETE_WIFI_CONNECTION = "%s/api/2.4.1/rest/current_wifi_client_connection?"
        + "mac_address=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
    // getWiFiClientAccessPoints - DELETE, used REST Method DELETE, legacy device supported
    public static final String DELETE_WIFI_CONNECTION_LEGACY = "%s/api/2.1/rest/current_wifi_client_connection?"
        + "mac_address=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

    // getWiFiClientAccessPoints - PUT
    public static final String RESET_WIFI_AUTO_JOIN = "%s/api/2.1/rest/wifi_client_access_points?mac_address="
        + "%s&auto_join=false&device_user_id=%s&device_user_auth_code=%s"
        + "&format=${FORMAT}";

    // setCurrentWiFiClientConnection
    public static final String FORGET_WIFI_CONNECTION = "%s/api/2.1/rest/wifi_client_access_points?mac_address"
        + "=%s&remember_network=false&device_user_id=%s&" + "device_user_auth_code=%s&format=${FORMAT}";

    // setCurrentWiFiClientConnection
    public static final String CONNECT_WIFI_ACCESS_POINT = "%s/api/2.1/rest/current_wifi_client_connection?"
        + "security_key=%s&security_mode=%s&mac_address=%s&trusted=%s&rest_method=POST&device_user_id"
        + "=%s&device_user_auth_code=%s&format=${FORMAT}";

    // setCurrentWiFiClientConnection
    public static final String CONNECT_WIFI_ACCESS_POINT_ON_BOARDING = "%s/api/2.1/rest/current_wifi_client_connection?"
        + "security_key=%s&security_mode=%s&mac_address=%s&trusted=%s&rest_method=POST&format=${FORMAT}";

    // setCurrentWiFiClientConnection
    public static final String CONNECT_REMEMBERED_WIFI_ACCESS_POINT = "%s/api/2.1/rest/current_wifi_client_connection?"
        + "mac_address=%s&trusted=%s&rest_method=POST&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

    // getWiFiClientConfiguration
    public static final String GET_WIFI_NETWORK_STATUS = "%s/api/2.4.1/rest/wifi_client_configuration?device_user_id="
        + "%s&device_user_auth_code=%s&format=${FORMAT}";

    // getWiFiClientConfiguration
    public static final String GET_WIFI_NETWORK_STATUS_ON_BOARDING = "%s/api/2.4.1/rest/wifi_client_configuration?"
        + "format=${FORMAT}";

    // setWiFiClientConfiguration
    public static final String SET_WIFI_NETWORK_STATUS = "%s/api/2.4.1/rest/wifi_client_configuration?enable=%s"
        + "&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

    // setWiFiClientConfiguration
    public static final String SET_WIFI_NETWORK_STATUS_ON_BOARDING = "%s/api/2.4.1/rest/wifi_client_configuration"
        + "?enable=%s&format=${FORMAT}";

    // getWiFiAPConfiguration
    public static final String SSID_NAME = "%s/api/2.1/rest/wifi_ap?device_user_id=%s&device_user_auth_code"
        + "=%s&format=${FORMAT}";

    // getWiFiAPConfiguration
    public static final String SSID_NAME_LOCAL_LOGIN = "%s/api/2.1/rest/wifi_ap?"
        + "format=${FORMAT}";

    // setWiFiAPConfiguration
    public static final String SET_SSID_NAME = "%s/api/2.1/rest/wifi_ap?ssid=%s&enabled=true&broadcast"
        + "=true&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

    // setWiFiAPConfiguration
    public static final String SET_SSID_INFO = "%s/api/2.1/rest/wifi_ap?security_key"
        + "=%s&ssid=%s&enabled=true&broadcast=true&security_mode=%s&device_user_id=%s"
        + "&device_user_auth_code=%s&format=${FORMAT}";

    // setWiFiAPConfiguration
    public static final String SET_SSID_INFO_ON_BOARDING = "%s/api/2.1/rest/wifi_ap?security_key"
        + "=%s&ssid=%s&enabled=true&broadcast=true&security_mode=%s" + "&format=${FORMAT}";

    // getMediaCrawlerStatus
    public static final String MEDIA_CRAWLER_STATUS = "%s/api/2.1/rest/mediacrawler_status?device_user_id"
        + "=%s&device_user_auth_code=%s&format=${FORMAT}";

    // getMediaServerDatabase
    public static final String MEDIA_SERVER_DATABASE = "%s/api/2.1/rest/media_server_database?device_user_id"
        + "=%s&device_user_auth_code=%s&format=${FORMAT}";

    // setMediaServerConfiguration
    public static final String SET_MEDIA_SERVER_CONFIGURATION = "%s/api/2.1/rest/media_server_configuration?"
        + "enable_media_server=%s&device_user_id=%s&device_user_auth_code=%s&format"
        + "=${FORMAT}";

    // setMediaServerConfiguration
    public static final String MEDIA_SERVER_CONFIGURATION = "%s/api/2.1/rest/media_server_configuration?&"
        + "device_user_id=%s&device_user_auth_code=%s&format" + "=${FORMAT}";

    // getLanguageConfiguration
    public static final String GET_LANGUAGE = "%s/api/2.1/rest/language_configuration?"
        + "format=${FORMAT}";

    // setLanguageConfiguration
    public static final String SET_LANGUAGE = "%s/api/2.1/rest/language_configuration?language=%s"
        + "&format=${FORMAT}";

    // getDateTimeConfiguration - On Boarding
    public static final String DATE_TIME_CONFIGURATION = "%s/api/2.1/rest/date_time_configuration?"
        + "format=${FORMAT}";

    // setDateTimeConfiguration - On Boarding
    public static final String SET_DATE_TIME_CONFIGURATION = "%s/api/2.1/rest/date_time_configuration?"
        + "rest_method=PUT&datetime=%s&ntpservice=%s&ntpsrv0=%s&ntpsrv1=%s&ntpsrv_user="
        + "%s&time_zone_name=%s" + "&format=${FORMAT}";

    // SetUserName
    public static final String SET_USER_PWD = "%s/api/2.1/rest/users?new_password=%s&is_admin="
        + "true&username=%s&user_id=%s&device_user_id=%s" + "&device_user_auth_code=%s&format=${FORMAT}";

    // getPowerProfile
    public static final String GET_POWER_PROFILE = "%s/api/2.1/rest/power_profile?device_user_id="
        + "%s&device_user_auth_code=%s&format=${FORMAT}";

    // setPowerProfile
    public static final String SET_POWER_PROFILE = "%s/api/2.1/rest/power_profile?profile=%s&device_user_id"
        + "=%s&device_user_auth_code=%s&format" + "=${FORMAT}";

    // getEulaAccepted - GET
    public static final String EULA_ACCEPTED = "%s/api/2.1/rest/eula_acceptance?format=${FORMAT}";

    // setEulaAccepted - POST
    public static final String POST_EULA_ACCEPTED = "%s/api/2.1/rest/eula_acceptance?accepted=yes"
        + "&rest_method=POST" + "&format=${FORMAT}";

    /**
     * Takes base, user id and auth code. The parameter name is split across two string pieces, but
     * the pieces join at compile time, so formatWithAuth still finds device_user_auth_code= and
     * adds no second tail.
     */
    public static final String REBOOT = "%s/api/2.1/rest/shutdown?state=reboot&device_user_id=%s&device"
        + "_user_auth_code=%s&format=${FORMAT}";

    /**
     * Same three arguments as REBOOT: base, user id and auth code.
     */
    public static final String GET_STORAGE_TRANSFER = "%s/api/2.1/rest/storage_transfer?device_user_"
        + "id=%s&device_user_auth_code" + "=%s&format=${FORMAT}";

    /**
     * Five arguments in order: base, the auto_transfer value, the transfer_mode value, user id and
     * auth code.
     */
    public static final String SET_STORAGE_TRANSFER = "%s/api/2.1/rest/storage_transfer?auto_transfer"
        + "=%s&transfer_mode=%s&device_user_id=%s&device_user_auth_code"
        + "=%s&format=${FORMAT}";

    /**
     * Sends rest_method=POST and async=true as query parameters next to the credentials. Takes
     * three arguments: base, user id and auth code.
     */
    public static final String SD_CARD_IMPORT_START = "%s/api/2.1/rest/storage_active_transfer?"
        + "device_user_id=%s&device_user_auth_code=%s&rest_method=POST"
        + "&async=true&format=${FORMAT}";

    /**
     * The second %s is a path segment after jobs/, so it goes in without a leading slash. Four
     * arguments in all: base, that segment, user id and auth code.
     */
    public static final String SD_CARD_PERCENTAGE = "%s/api/2.1/rest/jobs/%s?device_user_id="
        + "%s&device_user_auth_code=%s&format=${FORMAT}";

    /**
     * Four arguments: base, the transfer_mode value, user id and auth code.
     */
    public static final String START_MANUAL_TRANSFER = "%s/api/2.1/rest/storage_active_transfer?"
        + "transfer_mode=%s&device_user_id=%s&device_user_auth_code"
        + "=%s&format=${FORMAT}";

  }

  /**
   * Patterns for the 2.6 endpoints, except INTERNET_ACCESS, which is on 2.1. Several come in
   * pairs: a plain form with no credentials, and an _AUTH or credentialed form that adds
   * device_user_id and device_user_auth_code slots.
   */
  public interface KorraUrl {
    /**
     * Three arguments: base, user id and auth code.
     */
    public static final String DEVICE_REGISTRATION = "%s/api/2.6/rest/device_registration?"
        + "device_user_id=%s&device_user_auth_code=%s"
        + "&format=${FORMAT}";

    // currentWiFiClientConnection
    public static final String CONNECT_WIFI_ACCESS_POINT = "%s/api/2.6/rest/current_wifi_client_connection?"
        + "device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

    // currentWiFiClientConnection
    public static final String CONNECT_WIFI_ACCESS_POINT_ON_BOARDING = "%s/api/2.6/rest/current_wifi_client_connection?"
        + "format=${FORMAT}";

    // wifi_aps
    public static final String SSID_INFO = "%s/api/2.6/rest/wifi_aps?device_user_id=%s&device_user_auth_code=%s&format="
        + "${FORMAT}";

    // wifi_ap
    public static final String SSID_INFO_LOCAL_LOGIN = "%s/api/2.6/rest/wifi_aps"
    + "?format=${FORMAT}&auth_username=admin&auth_password=";

    // wifi_ap
    public static final String SET_SSID_INFO = "%s/api/2.6/rest/wifi_aps?"
        + "format=${FORMAT}";

    // firmware_update_configuration
    public static final String GET_AUTO_FW_UPDATE = "%s/api/2.6/rest/firmware_update_configuration"
    + "?format=${FORMAT}&auth_username=admin&auth_password=";

    // firmware_update_configuration
    public static final String GET_AUTO_FW_UPDATE_AUTH = "%s/api/2.6/rest/firmware_update_configuration"
    + "?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

    // firmware_update_configuration
    public static final String SET_AUTO_FW_UPDATE = "%s/api/2.6/rest/firmware_update_configuration"
        + "?auto_install=%s&auto_install_day=0&auto_install_hour=0" + "&format=${FORMAT}";

    // firmware_update_configuration
    public static final String SET_AUTO_FW_UPDATE_AUTH = "%s/api/2.6/rest/firmware_update_configuration"
        + "?auto_install=%s&auto_install_day=0&auto_install_hour=0&device_user_id=%s&device_user_auth_code=%s"
        + "&format=${FORMAT}";

    // getInternetAccess - GET
    public static final String INTERNET_ACCESS = "%s/api/2.1/rest/internet_access?device_user_id"
        + "=%s&device_user_auth_code=%s&format=${FORMAT}";

    // storage_transfer - GET
    public static final String GET_STORAGE_TRANSFER = "%s/api/2.6/rest/storage_transfer?"
        + "format=${FORMAT}";

    // storage_transfer - GET
    public static final String GET_STORAGE_TRANSFER_AUTH = "%s/api/2.6/rest/storage_transfer?device_user_id="
        + "%s&device_user_auth_code"
        + "=%s&format=${FORMAT}";

    // set_storage_transfer - PUT
    public static final String SET_STORAGE_TRANSFER = "%s/api/2.6/rest/storage_transfer/%s?auto_transfer"
        + "=%s&transfer_mode=%s&format=${FORMAT}";

    // set_storage_transfer - PUT
    public static final String SET_STORAGE_TRANSFER_AUTH = "%s/api/2.6/rest/storage_transfer/%s?auto_transfer="
        + "%s&transfer_mode=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

  }

  /**
   * Firmware patterns on the 2.1 API that put format before the credentials. The slot order still
   * follows the text: base first, then user id and auth code. PUT_UPGRADE_FW takes a fourth
   * argument for image.
   */
  public interface FirmwareUrl {
    public static final String FW_INFO = "%s/api/2.1/rest/firmware_info?format=${FORMAT}&device_"
        + "user_id=%s&device_user_auth_code=%s";
    /**
     * Same slots as FW_INFO but targets firmware_update. formatWithAuth leaves it unchanged,
     * because the auth parameter is already present.
     */
    public static final String UPGRADE_FW = "%s/api/2.1/rest/firmware_update?format=${FORMAT}"
        + "&device_user_id=%s&device_user_auth_code=%s";
    /**
     * The "${" and "FORMAT}" pieces join at compile time into the full mark, so the replace still
     * finds it.
     */
    public static final String PUT_UPGRADE_FW = "%s/api/2.1/rest/firmware_update?format=${"
        + "FORMAT}&device_user_id=%s&device_user_auth_code=%s&image=%s";

  }

  /**
   * Patterns for users, shares, links and share access. Note whether a path slot follows a slash.
   * GET_SHARES, GET_HMAC and GET_LINKS put %s straight after the resource name, so that argument
   * needs its own leading slash or must be empty, as encodePath output is. GET_SHARE, GET_DIR and
   * the other resource/%s forms take a segment without one.
   */
  public interface SharingUrl {
    // getFullname - GET
    public static final String GET_FULLNAME = "%s/api/2.1/rest/users?email=%s&device_user_id"
        + "=%s&device_user_auth_code=%s&format=${FORMAT}";

    // getDeviceUserEmails - GET
    public static final String GET_DEVICE_USER_EMAILS = "%s/api/2.1/rest/device_user?device_user"
        + "_id=%s&device_user_auth_code=%s&format=${FORMAT}";

    // getAllDeviceUsers - GET
    public static final String GET_ALL_DEVICE_USERS = "%s/api/2.1/rest/device_user?device_user"
        + "_id=%s&device_user_auth_code=%s&format=${FORMAT}";

    // getLinuxUser - GET
    public static final String GET_NAME_USER = "%s/api/2.1/rest/device_user?username=%s&device_user"
        + "_id=%s&device_user_auth_code=%s&format=${FORMAT}";

    // postLinuxUser - POST
    public static final String POST_LINUX_USER_GROUPNAME = "%s/api/2.1/rest/users?username=%s&"
        + "fullname=%s&group_names=%s&device_user_id=%s&device_user_auth_code=%s&format=${"
        + "FORMAT}";

    /**
     * Five arguments: base, username, fullname, user id and auth code. Unlike
     * POST_LINUX_USER_GROUPNAME, it has no group_names slot.
     */
    public static final String POST_LINUX_USER = "%s/api/2.1/rest/users?username=%s&fullname"
        + "=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

    // getShares - GET
    public static final String GET_SHARES = "%s/api/2.6/rest/shares%s?public_acces"
        + "s=false&format=${FORMAT}";

    // postUserEmail - POST
    public static final String POST_USER_EMAIL_GROUPNAME = "%s/api/2.1/rest/"
        + "users?email=%s&username=%s&fullname=%s&group_names=%s&device_user_id=%s"
        + "&device_user_auth_code=%s&format=${FORMAT}";

    /**
     * Six arguments: base, email, username, fullname, user id and auth code. The _GROUPNAME form
     * adds group_names before the credentials.
     */
    public static final String POST_USER_EMAIL = "%s/api/2.1/rest/users?email=%s&"
        + "username=%s&fullname=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

    // getHmac - GET
    public static final String GET_HMAC = "%s/api/2.1/rest/hmac%s?device_user_id=%s&device_user_"
        + "auth_code=%s&format=${FORMAT}";

    // getLinks - GET
    public static final String GET_LINKS = "%s/api/2.1/rest/links%s?device_user_id=%s&device_user"
        + "_auth_code=%s&format=${FORMAT}";

    // links - POST
    public static final String LINKS = "%s/api/2.1/rest/links?device_user_id=%s&device_user_auth_code"
        + "=%s&format=${FORMAT}";

    // getShare - GET
    public static final String GET_SHARE = "%s/api/2.6/rest/shares/%s?device_user_id=%s&"
        + "device_user_auth_code=%s&format=${FORMAT}";

    // getShareWithDate - GET
    public static final String GET_SHARES_WITH_DATE = "%s/api/2.6/rest/shares/%s?include"
        + "_mtime=true&device_user_id=%s&device_user_auth_code=%s&format"
        + "=${FORMAT}";

    // getShareAccess - GET
    public static final String GET_SHARE_ACCESS = "%s/api/2.1/rest/share_access/%s?"
        + "device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

    // getDir - GET
    public static final String GET_DIR = "%s/api/2.1/rest/dir/%s?device_user_id=%s&"
        + "device_user_auth_code=%s&format=${FORMAT}";

    // delete share - DELETE
    public static final String DELETE_SHARE = "%s/api/2.1/rest/shares/%s?device_user_"
        + "id=%s&device_user_auth_code=%s&format=${FORMAT}";

    // links - DELETE
    public static final String DELETE_LINK = "%s/api/2.1/rest/links/%s?device_user_"
        + "id=%s&device_user_auth_code=%s&format=${FORMAT}";

    // POST_SHARE_ACCESS - POST
    public static final String POST_SHARE_ACCESS = "%s/api/2.1/rest/share_access/%s?"
        + "username=%s&access=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

    // DELETE_SHARE_ACCESS - DELETE
    public static final String DELETE_SHARE_ACCESS = "%s/api/2.1/rest/share_access/%s?"
        + "username=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

    // postShare - POST
    public static final String POST_SHARES = "%s/api/2.1/rest/shares?rest_method=POST&share_"
        + "name=%s&public_access=false&samba_available=%s&target_path=%s&share_access_locked="
        + "%s&grant_share_access=%s&device_user_id=%s&device_user_auth_code=%s&format"
        + "=${FORMAT}";
  }

  /**
   * Media database browse patterns on the 1.0 API with no credential slots, so formatWithAuth
   * appends them after the format value. The second %s follows the resource name directly and
   * takes a path with a leading slash or an empty string. Some slots in the group and subgroup
   * info patterns are parameter names: DB_INFO_FOR_GROUP_BASE_URL takes nine arguments, namely
   * base, path, category, a parameter name, its value, order_by, order, file_row_offset and
   * file_row_count.
   */
  public interface MediaUrl {
    // group_browsing - GET
    public static final String GROUP_BROWSING = "%s/api/1.0/rest/metadb_group%s?category=%s"
        + "&group_by=%s&order=%s&row_offset=%s&row_count=%s&format=${FORMAT}";

    // group_browsing - GET
    public static final String GROUP_BROWSING_SUBGROUP = "%s/api/1.0/rest/metadb_group%s?category"
        + "=%s&group_by=%s&subgroup_by=%s&group_name=%s&order=%s&row_offset=%s&row_count=%s&format"
        + "=${FORMAT}";

    // group_browsing - GET
    public static final String GROUP_BROWSING_GROUP_SUBGROUP = "%s/api/1.0/rest/metadb_group%s?category"
        + "=%s&group_by=%s&subgroup_by=%s&order=%s&row_offset=%s&row_count=%s&format"
        + "=${FORMAT}";

    // metadb_info_base - GET
    public static final String DB_INFO_BASE_URL = "%s/api/1.0/rest/metadb_info%s?dirs=false&files=true"
        + "&recursive=%s&category=%s&order_by=%s&order=%s&file_row_offset=%s&file_row_count=%s"
        + "&format=${FORMAT}";

    // metadb_info_base - GET
    public static final String DB_INFO_FOR_GROUP_BASE_URL = "%s/api/1.0/rest/metadb_info%s?category=%s&%s=%s&dirs=false"
        + "&files=true&order_by=%s&order=%s&file_row_offset=%s&file_row_count=%s&format"
        + "=${FORMAT}";

    // metadb_info_base - GET
    public static final String DB_INFO_FOR_SUBGROUP_BASE_URL = "%s/api/1.0/rest/metadb_info%s?category"
        + "=%s&%s=%s&%s=%s&dirs=false&files=true&order_by=%s&order=%s&file_row_offset="
        + "%s&file_row_count=%s&format=${FORMAT}";

  }

  /**
   * User management patterns on the 2.1 API. ADD_USER, ADD_USER_WITH_PASSWORD and both UPDATE_
   * forms fix group_names to cloudholders. GET_USER_LIST and PUT_USER have no credential slots, so
   * formatWithAuth appends them.
   */
  public interface User {
    // addUser - GET
    public static final String ADD_USER = "%s/api/2.1/rest/users/?username=%s&fullname=%s&group_names="
        + "cloudholders&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

    /**
     * Six arguments: base, username, password, fullname, user id and auth code. is_admin is fixed
     * to false.
     */
    public static final String ADD_USER_WITH_PASSWORD = "%s/api/2.1/rest/users/?username=%s&"
        + "password=%s&fullname=%s&is_admin=false&group_names=cloudholders&device"
        + "_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

    // updateWithShare -GET
    public static final String UPDATE_USER_WITH_SHARE = "%s/api/2.1/rest/shares/%s?device_user_id="
        + "%s&group_names=cloudholders&device_user_auth_code="
        + "%s&media_serving=none&format=${FORMAT}";

    // updateWithEmail - GET
    public static final String UPDATE_USER_WITH_EMAIL = "%s/api/2.1/rest/device_user/?username="
        + "%s&email=%s&send_email=true&group_names=cloudholders&device"
        + "_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

    // getUserList
    public static final String GET_USER_LIST = "%s/api/2.1/rest/users?format=${FORMAT}";

    // getUserList
    public static final String GET_USER_LIST_WITH_AUTH = "%s/api/2.1/rest/users?device_user_id"
        + "=%s&device_user_auth_code=%s" + "&format=${FORMAT}";

    // deleteUser
    public static final String DELETE_USER = "%s/api/2.1/rest/users/%s?device_user_id=%s&device"
        + "_user_auth_code=%s&format=${FORMAT}";

    // SetUserName
    public static final String PUT_USER = "%s/api/2.1/rest/users/%s?fullname=%s&username=%s&is_admin=%s&format=${FORMAT}";
  }

  /**
   * Counterparts on the 1.0 API of several SharingUrl and User patterns. EULA_ACCEPTED and
   * POST_EULA_ACCEPTED hold the same text and differ only in name.
   */
  public interface LegacyDeviceUrl {
    // eulaAccepted --GET, for legacy devices.
    public static final String EULA_ACCEPTED = "%s/api/1.0/rest/eula_acceptance?format=${FORMAT}";

    // postEulaAccepted --POST, for legacy devices.
    public static final String POST_EULA_ACCEPTED = "%s/api/1.0/rest/eula_acceptance?format=${FORMAT}";

    // getFullname - GET, for legacy devices.
    public static final String GET_FULLNAME = "%s/api/1.0/rest/users?email=%s&device_user_id=%s&device"
        + "_user_auth_code=%s&format=${FORMAT}";

    // getLinuxUsers - GET, for legacy devices.
    public static final String GET_USERS = "%s/api/1.0/rest/users?username=%s&device_user_id=%s&device"
        + "_user_auth_code=%s&format=${FORMAT}";

    // postLinuxUser --POST, for legacy devices.
    public static final String POST_USER = "%s/api/1.0/rest/users?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

    // putLinuxUser --PUT, for legacy devices.
    public static final String PUT_USER = "%s/api/1.0/rest/users/%s?fullname=%s&username=%s&is_admin=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

    // postShares -POST, for legacy devices.
    public static final String POST_SHARE = "%s/api/1.0/rest/shares/%s?device_user_id=%s&device_user_"
        + "auth_code=%s&format=${FORMAT}";

    // postShareAccess -POST, for legacy devices.
    public static final String POST_SHARE_ACCESS = "%s/api/1.0/rest/share_access/%s?&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

    // postDeviceUser --POST, for legacy devices.
    public static final String POST_DEVICE_USER = "%s/api/1.0/rest/device_user?user_id=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";

  }

  /**
   * Fixed OAuth endpoints with no slots. The format methods would return them unchanged, since
   * they hold no % and no ${FORMAT}.
   */
  public interface SkyDriveUrl {

    public static final String VALIDATEURL = "https://login.live.com/oauth20_authorize.srf";

    public static final String REDIRECT_URL = "https://login.live.com/oauth20_desktop.srf";

  }

  /**
   * Constants for an OAuth flow that redirects to a local address. CODE_PARAM and ERROR_PARAM
   * include the trailing equals sign of a name=value pair, not just the bare name.
   */
  public interface GoogleDriveUrl {

    public static final int WEBVIEW_CONNECTION_ERROR_CODE = -6;

    public static final String VERIFYURL = "https://www.googleapis.com";

    public static final String REDIRECT_URL = "http://localhost";

    public static final String CODE_PARAM = "code=";

    public static final String ERROR_PARAM = "error=";
  }

  /**
   * Constants for Baidu's OAuth and PCS file APIs: endpoint roots, OAuth URL patterns, key names,
   * method names, error values, and sort and display options. The patterns use plain %s slots and
   * no ${FORMAT} mark.
   */
  public interface BaiduNetdiskUrl {
    // Baidu Cloud API Url
    public static final String API_URL = "https://openapi.baidu.com/";
    // Authorize request Url
    public static final String OAUTH_URL = API_URL + "oauth/2.0/";
    /**
     * Four slots in order: client_id, redirect_uri, scope and display. Values are inserted raw.
     * AUTHORIZATION_SCOPE contains a space, which encodeName would turn into basic%20netdisk.
     */
    public static final String AUTHORIZATION_URL = OAUTH_URL + "authorize?response_type=code&client_id"
        + "=%s&redirect_uri=%s&scope=%s&display=%s";
    // Get AccessToken
    public static final String ACCESS_TOKEN_URL = OAUTH_URL + "token?grant_type="
        + "authorization_code&code=%s&client_id=%s&client_secret=%s&redirect_uri=%s";
    // Refresh AccessToken
    public static final String REFRESH_TOKEN_URL = OAUTH_URL
        + "token?grant_type=refresh_token&refresh_token=%s&client_id=%s&client_secret=%s" + "&scope=%s";
    // Pcs Cloud API Url
    public static final String PCS_REQUEST_URL = "https://pcs.baidu.com/rest/2.0/pcs/";
    public static final String REDIRECT_URL = "https://www.vendor.example/oauth_redirect";
    // Pcs Cloud Download or Upload Url
    public static final String NEW_PCS_REQUEST_DOWNLOAD_URL = "https://d" + ".pcs.baidu.com/rest/2.0/pcs/";
    /**
     * Built by concatenating constants, so it is a single compile-time string, just like the
     * download form above.
     */
    public static final String NEW_PCS_REQUEST_UPLOAD_URL = "https://c.pcs.baidu.com" + "/rest/2.0/pcs/";

    public static final String COMMOND_QUOTA = "quota?";
    public static final String COMMOND_STREAM = "stream?";
    // The URL of Get Thumbnail Image
    public static final String COMMOND_THUMBNAIL = "thumbnail?";
    // The URL of Get the Information of Directory or File
    public static final String COMMOND_FILE = "file?";

    // error
    public static final String ERROR_UNSIGN_IN = "The request was denied because one or more scopes requested are unauthorized or "
        + "expired. The user must first sign in and grant the client application access to the requested scope.";
    public static final String ERROR_INVALID_GRANT = "invalid_grant";
    public static final String ERROR_NO_PERMISSION = "No permission to access user data";

    // scope
    public static final String AUTHORIZATION_SCOPE = "basic netdisk";

    public static final int ERROR_CODE_INVALID_TOKEN = 110;

    public static final int ERROR_CODE_NO_PERMISSION = 6;

    public static final int ERROR_CODE_NOT_FOUND = 31066;

    // Key
    public static final String KEY_ACCESS_TOKEN = "access_token";
    /**
     * Several of these key names match the standard OAuth token response fields access_token,
     * expires_in, refresh_token and scope.
     */
    public static final String KEY_EXPIRES_IN = "expires_in";
    public static final String KEY_REFRESH_TOKEN = "refresh_token";
    public static final String KEY_SCOPE = "scope";
    public static final String KEY_SESSION_KEY = "session_key";
    public static final String KEY_SESSION_SECRET = "session_secret";
    public static final String KEY_ERROR = "error";
    public static final String KEY_ERROR_DES = "error_description";
    public static final String KEY_ERROR_CODE = "error_code";
    public static final String KEY_ERROR_MSG = "error_msg";
    public static final String KEY_REQUEST_ID = "request_id";
    public static final String KEY_ACCESS_DENIED = "access_denied";
    public static final String KEY_BLOCK_LIST = "block_list";
    public static final String KEY_LIST = "list";
    public static final String KEY_IFHASSUBDIR = "ifhassubdir";
    public static final String KEY_CTIME = "ctime";
    public static final String KEY_FS_ID = "fs_id";
    public static final String KEY_IS_DIR = "isdir";
    public static final String KEY_TIME = "time";
    public static final String KEY_MD5 = "md5";
    public static final String KEY_FILENAME = "filename";
    public static final String KEY_ONDUP = "ondup";
    public static final String KEY_OVERWRITE = "overwrite";
    public static final String KEY_SIZE = "size";
    public static final String KEY_MTIME = "mtime";
    public static final String KEY_QUOTA = "quota";
    public static final String KEY_USED = "used";
    public static final String KEY_WIDTH = "width";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_FROM = "from";
    public static final String KEY_TO = "to";
    public static final String KEY_BY = "by";
    public static final String KEY_METHOD = "method";

    // Method
    public static final String METHOD_META = "meta";
    public static final String METHOD_MKDIR = "mkdir";
    public static final String METHOD_SEARCH = "search";
    public static final String METHOD_MOVE = "move";
    public static final String METHOD_COPY = "copy";
    public static final String METHOD_CREATE_SUPER_FILE = "createsuperfile";
    public static final String METHOD_DELETE = "delete";
    public static final String METHOD_INFO = "info";
    public static final String METHOD_LIST = "list";
    public static final String METHOD_UPLOAD = "upload";
    public static final String METHOD_DOWNLOAD = "download";
    public static final String METHOD_GENERATE = "generate";

    public static final String KEY_PARAM = "param";
    public static final String KEY_PATH = "path";
    public static final String KEY_NAME = "name";
    public static final String KEY_TYPE = "type";
    public static final String KEY_KEYWORD = "wd";
    public static final String KEY_RECURSIVE = "re";

    /**
     * Root path "/". encodePath returns it unchanged, as its only-slash case shows.
     */
    public static final String APP_ROOT = "/";

    public static final String KEY_DIR = "dir";
    public static final String KEY_QUALITY = "quality";
    public static final String KEY_FILTER_PATH = "filter_path";

    public static final String KEY_TYPE_IMAGE = "image";
    public static final String KEY_TYPE_AUDIO = "audio";
    public static final String KEY_TYPE_VIDEO = "video";
    public static final String KEY_TYPE_DOC = "doc";
    public static final String KEY_TYPE_TMP_FILE = "tmpfile";
    public static final String KEY_TYPE_UPLOADED_FILE = "uploadedfile";

    // Display
    public static final String DISPLAY_MOBILE = "mobile";
    public static final String DISPLAY_TOUCH = "pad";

    // order
    public static final String KEY_ORDER = "order";
    public static final String KEY_ASC = "asc";
    public static final String KEY_DESC = "desc";

    // List record limit
    public static final String KEY_LIMIT = "limit";
  }

  /**
   * Dropbox version 1 endpoint roots and response key names. REQUEST_URL, ACCESS_URL,
   * ACCOUNT_INFO_URL and FILE_OPS_URL are built on API_URL, while AUTHORIZATION_URL is on the www
   * host that HOST names.
   */
  public interface DropboxUrl {

    public static final String API_URL = "https://api.dropbox.com/1/";
    public static final String API_CONTENT_URL = "https://api-content.dropbox.com/1/";

    public static final String REQUEST_URL = API_URL + "oauth/request_token";
    public static final String AUTHORIZATION_URL = "https://www.dropbox.com/1/oauth/authorize";
    public static final String ACCESS_URL = API_URL + "oauth/access_token";
    public static final String ACCOUNT_INFO_URL = API_URL + "account/info";
    public static final String FILE_OPS_URL = API_URL + "fileops/";

    public static final String CONTENTS = "contents";
    public static final String BYTES = "bytes";
    public static final String REFERRAL_LINK = "referral_link";

    public static final String DEVICE_TIME = "This device's system time is more than";
    public static final String OUT_OT_DATE = "out of date.";
    public static final String NO_PEER_CERTIFICATE = "No peer certificate";

    public static final String HOST = "www.dropbox.com";

    public static final String UPLOAD_ID = "upload_id";
    public static final String OFFSET = "offset";

    public static final String ROOT = "dropbox";
    public static final String NORMAL = "normal";

    // key
    public static final String UID = "uid";
    public static final String URL = "url";
    public static final String MODIFIED = "modified";
    public static final String IS_DELETED = "is_deleted";
    public static final String IS_DIR = "is_dir";
    public static final String PATH = "path";
    public static final String QUOTA_INFO = "quota_info";
    public static final String SHARED = "shared";
    public static final String QUOTA = "quota";
  }

  public interface BoxUrl {
    public static final String API_URL = "https://api.box.com/";
    public static final String API_URL_OAUTH = API_URL + "oauth2/";
    /**
     * Two slots, client_id and redirect_uri. response_type and state are fixed in the text.
     */
    public static final String API_URL_OAUTH_CODE = API_URL_OAUTH
        + "authorize?response_type=code&state=authenticated"
        + "&client_id=%s&redirect_uri=%s";
    public static final String API_URL_OAUTH_TOKEN = API_URL_OAUTH + "token";
    public static final String API_URL_FOLDERS = API_URL + "2.0/folders";
    public static final String API_URL_FOLDER_COPY = API_URL_FOLDERS + "/%s/copy";
    public static final String API_URL_FOLDER_INFO = API_URL_FOLDERS + "/%s";
    public static final String API_URL_FOLDER_LIST = API_URL_FOLDERS + "/%s/items?fields=%s";
    public static final String API_URL_FOLDER_DELETE = API_URL_FOLDERS + "/%s?recursive=true";
    public static final String API_URL_FILES = API_URL + "2.0/files";
    public static final String API_URL_FILE_COPY = API_URL_FILES + "/%s/copy";
    public static final String API_URL_FILE_INFO = API_URL_FILES + "/%s";
    public static final String API_URL_DOWNLOAD = API_URL_FILES + "/%s/content";
    /**
     * Fixes limit=100 and offset=0, so each request asks for at most 100 results starting at the
     * first. The query slot is filled raw.
     */
    public static final String API_URL_SEARCH = API_URL + "2.0/search?query=%s&limit=100&offset=0";
    public static final String API_URL_UPLOAD = API_URL + "2.0/files/content";
    public static final String API_URL_THUMBNAIL = API_URL_FILES + "/%s/thumbnail.png";
    public static final String API_URL_USER_INFO = API_URL + "2.0/users/me";

    public static final String KEY_FIELD = "name,created_at,modified_at,size,path_collection,"
        + "shared_link,parent,item_status,item_collection";
    public static final String KEY_CLIENT_ID = "client_id";
    public static final String KEY_CLIENT_SECRET = "client_secret";
    public static final String KEY_AUTHORIZATION_CODE = "authorization_code";
    public static final String KEY_GRANT_TYPE = "grant_type";
    public static final String KEY_CODE = "code";
    public static final String KEY_ACCESS = "access";
    public static final String KEY_SHARED_LINK = "shared_link";
    public static final String KEY_SHARED_URL = "url";
    public static final String KEY_DOWNLOAD_URL = "download_url";
    public static final String KEY_STATUS = "status";
    public static final String KEY_PARENT = "parent";
    public static final String KEY_ID = "id";
    public static final String KEY_MODIFIED_AT = "modified_at";
    public static final String KEY_ITEM_STATUS = "item_status";
    public static final String KEY_AUTHORIZATION = "Authorization";
    public static final String KEY_MAX_UPLOAD_SIZE = "max_upload_size";
    public static final String KEY_SPACE_USED = "space_used";
    public static final String KEY_SPACE_AMOUNT = "space_amount";
    public static final String KEY_FOLDER_ID = "folder_id";
    public static final String KEY_REFRESH_TOKEN = "refresh_token";
    public static final String KEY_ENTRIES = "entries";
    public static final String KEY_TOKEN_TYPE = "token_type";
    /**
     * A format pattern for an Authorization header value. String.format(KEY_BEARER, "t0k") gives
     * Bearer t0k.
     */
    public static final String KEY_BEARER = "Bearer %s";

    public static final String ACCESS_OPEN = "open";
    public static final String TYPE_FOLDER = "folder";
    public static final String ITEM_STATUS_ACTIVE = "active";
    public static final String ITEM_NAME_IN_USE = "item_name_in_use";
  }

  public interface OrionServerUrl {
    // Redirect to device page on the web
    public static final String DEVICE_REDIRECT = "https://%s/device?device_user_id=%s&device_user_auth=%s";
    /**
     * Three arguments: host, the segment after device_user/, and device_user_auth. Its auth
     * parameter name is not device_user_auth_code, so formatWithAuth would append the credential
     * tail as well.
     */
    public static final String DEVICEUSER = "https://%s/api/1.0/rest/device_user/%s?format=${FORMAT}&device_user_auth=%s";
    // Activates a registered device user
    public static final String ACTIVATE = "https://%s/api/1.0/rest/device_user_activation/%s?format=${FORMAT}";
    // This gets a link which is used to redirect the user to on the email
    public static final String EMAIL_LINK = "https://%s/api/1.0/rest/device_redirect?device_user_id=%s&device_uri=%s";
    /**
     * No query string and no ${FORMAT}; only the host slot.
     */
    public static final String EMAIL_EVENT = "https://%s/api/1.0/rest/email";
    public static final String SHARE_EVENT = "https://%s/api/1.0/rest/share_event";
    // This gets a link which is used to redirect the user to on a public link
    public static final String PUBLIC_LINK_EVENT = "http://%s/publicLink.php?seuuid=%s&name=%s";
  }

  public interface Orion35GUrl {

    // Append auth.
    public static final String AUTH_TAIL = "&device_user_id=%s&device_user_auth_code=%s";
    // Append request auth.
    public static final String REQUEST_AUTH_TAIL = "&device_user_id=%s&request_auth_code=%s";

    /**
     * Four arguments: base, user_id, auth_username and auth_password. remote_access and
     * rest_method are fixed in the query.
     */
    public static final String ENABLE_REMOTE_ACCESS = "%s/api/1.0/rest/device?user_id=%s&auth_username="
        + "%s&auth_password=%s&remote_access=true&rest_method=put&format=${FORMAT}";

    /**
     * Two arguments: base and the segment after device_user/. There are no credential slots.
     */
    public static final String DEVICE_USER = "%s/api/1.0/rest/device_user/%s?format=${FORMAT}";

    public static final String FW_INFO = "%s/api/1.0/rest/firmware_info?format=${FORMAT}&device_"
        + "user_id=%s&device_user_auth_code=%s";

    public static final String FW_VERSION = "%s/api/1.0/rest/version?format=${FORMAT}"
        + "&device_user_id=%s&device_user_auth_code=%s";

    /**
     * Same as FW_VERSION without the credentials, so it takes only the base.
     */
    public static final String FW_VERSION_ON_BOARDING = "%s/api/1.0/rest/version?format=${FORMAT}";

    public static final String UPGRADE_FW = "%s/api/1.0/rest/firmware_update?format=${FORMAT}"
        + "&device_user_id=%s&device_user_auth_code=%s";

    /**
     * format comes before the credentials, and the three arguments are base, user id and auth
     * code.
     */
    public static final String LOGIN = "%s/api/1.0/rest/login?format=${FORMAT}&device_user_id"
        + "=%s&device_user_auth_code=%s";

    // Set format for logout.
    public static final String LOGOUT = "%s/api/1.0/rest/logout?format=${FORMAT}";

    // Set format for port test.
    public static final String PORT_TEST = "%s/api/1.0/rest/port_test?format=${FORMAT}";

    // eulaAccepted - GET
    public static final String EULA_ACCEPTED = "%s/api/2.1/rest/eula_acceptance?format=${FORMAT}";

    // postEulaAccepted - POST
    public static final String POST_EULA_ACCEPTED = "%s/api/2.1/rest/eula_acceptance?accepted=yes"
        + "&format=${FORMAT}";

    public static final String DIR = "%s/api/1.0/rest/dir%s?format=${FORMAT}";
    /**
     * No format parameter at all; only base and path slots.
     */
    public static final String DIR_NOFORMAT = "%s/api/1.0/rest/dir%s";
    public static final String DIR_CONTENT = "%s/api/1.0/rest/dir_contents%s?format=${FORMAT}";
    /**
     * Adds recursive=true before the format parameter. It takes base and a path with a leading
     * slash.
     */
    public static final String DIR_DELETE = "%s/api/1.0/rest/dir%s?recursive=true&format=${FORMAT}";
    public static final String FILE = "%s/api/1.0/rest/file%s?format=${FORMAT}";
    public static final String FILE_NOFORMAT = "%s/api/1.0/rest/file%s";
    public static final String FILE_CONTENT = "%s/api/1.0/rest/file_contents%s?format=${FORMAT}";

    // Shares
    public static final String SHARES = "%s/api/1.0/rest/shares%s?format=${FORMAT}&show_all=false";

    // MetaDB
    public static final String METADB_INFO = "%s/api/1.0/rest/metadb_info%s?format=${FORMAT}";
    public static final String METADB_SUMMARY = "%s/api/1.0/rest/metadb_summary%s?format=${FORMAT}";
  }

  public interface WDMyCloudUrl {

    // Forgot password
    public static final String FORGOT_PASSWORD = "https://www.cloudportal.example/forgotPasswordRequest.do";
    public static final String FORGOT_PASSWORD_FTNS_MASK = "https://%s/forgotPwdSendSso.do?brand=";

    //What is this?
    public static final String WHAT_IS_THIS =
        "http://support.vendor.example/product/kb.asp?groupid=809";

    //find devices bounded with email
    public static final String EMAIL_DEIVE_LIST =
        "https://%s/api/1.0/rest/device_users?format=json&email=%s&password=%s";
  }

  /**
   * URL_DEVICE_LIST takes a host and has a ${FORMAT} mark. URL_DEVICE_ICON takes a host and then a
   * path without a leading slash, since the pattern already supplies one.
   */
  public interface WdPhotoServerUrl {

    //get device list
    public static final String URL_DEVICE_LIST = "https://%s/deviceList?format=${FORMAT}&local=en";

    //get tips list
    public static final String URL_WDMYCLOUD_TIPS = "https://%s/wd2go/faq.jsp";

    //device ico
    public static final String URL_DEVICE_ICON = "https://%s/%s";

  }

  public interface JpUrl {
    /** CS's server */
    public static final String CS_PRODUCTION = "apia.cloudportal.example";

    /**
     * Matches the brand= name at the end of WDMyCloudUrl.FORGOT_PASSWORD_FTNS_MASK.
     */
    public static final String BRAND_PARAMETER_KEY = "brand";
    public static final String BRAND_PARAMETER_VALUE = "wdcloud-jp";
    public static final String BRAND_CATALOG_PARAMETER_KEY = "wd_brand";
  }

  /**
   * One pattern that takes base, user id and auth code in that order, with format placed first in
   * the query.
   */
  public interface NASStateUrl {
    // systemState
    public static final String SYSTEM_STATE = "%s/api/2.1/rest/system_state?format="
        + "${FORMAT}&device_user_id=%s&device_user_auth_code=%s";
  }

}
