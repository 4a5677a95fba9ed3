package com.selrovik.wd2go.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * String helpers of the wd2go layer. isEmpty, isEquals, md5, toHex, versionCompare,
 * compareVersions, nullSafeStringComparator and isIp come from the android layer's StringUtils,
 * so both layers share one implementation.
 */
public class StringUtils extends com.selrovik.android.domain.util.StringUtils {

    private static final String TAG = Log.getTag(StringUtils.class);

    /**
     * Characters a file or share name may not hold (the Windows set).
     */
    private static final String INVALID_CHARACTERS = "\\/:*?\"<>|";

    private static final String[] SIZE_UNITS = {"KB", "MB", "GB", "TB", "PB"};

    private StringUtils() {
    }

    public static String getMD5HashCode(String str) {
        return md5(str);
    }

    public static byte[] toBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Size text in binary units: 512 gives "512 B", 1536 gives "1.5 KB", 1572864 gives "1.5 MB".
     */
    public static String toFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        double value = size;
        int unit = -1;
        // 1023.95 and above would show as "1024", so they move up a unit as well.
        while (value >= 1023.95 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("0.#").format(value) + " " + SIZE_UNITS[unit];
    }

    /**
     * The app's own date and time text for a time in milliseconds, e.g. "Jan 5, 2024, 3:04 PM",
     * following the device's 12/24-hour setting.
     */
    public static String getDateString(Context context, long time) {
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /**
     * Seconds since the epoch of an ISO 8601 time as the cloud drives send it:
     * "2011-04-21T23:21:28+0000", "2012-04-19T12:33:24.331Z" or "2012-12-12T10:55:30-08:00".
     * Unreadable text gives 0.
     */
    public static long getDateLongForSkyDriver(String date) {
        try {
            String normalized = date.replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000")
                    .replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(normalized).getTime() / 1000;
        } catch (ParseException | RuntimeException e) {
            Log.e(TAG, "getDateLongForSkyDriver " + date, e);
            return 0;
        }
    }

    public static String getEmailWithoutDomain(String email) {
        int at = email.indexOf('@');
        return at < 0 ? email : email.substring(0, at);
    }

    public static String coalesce(String str, String defaultStr) {
        return str != null ? str : defaultStr;
    }

    /**
     * Like coalesce, but an empty string also falls back.
     */
    public static String coalesceStrict(String str, String defaultStr) {
        return isEmpty(str) ? defaultStr : str;
    }

    /**
     * Splits at every literal occurrence of separator, keeping empty fields.
     */
    public static String[] split(String str, String separator) {
        return str.split(Pattern.quote(separator), -1);
    }

    public static String merge(List<String> strings) {
        return TextUtils.join(", ", strings);
    }

    /**
     * 0 for text that is not a whole number.
     */
    public static int parseInt(String str) {
        try {
            return Integer.parseInt(str.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static String capitalize(String str) {
        return isEmpty(str) ? str : Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }

    public static String lowercaseFirstChar(String str) {
        return isEmpty(str) ? str : Character.toLowerCase(str.charAt(0)) + str.substring(1);
    }

    public static boolean containsInvalidCharacters(String name) {
        for (int i = 0; i < name.length(); i++) {
            if (INVALID_CHARACTERS.indexOf(name.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces every invalid character, '/' included, with '_'.
     */
    public static String replaceInvalidCharacter(String name) {
        return replaceCharacters(name, INVALID_CHARACTERS);
    }

    /**
     * Replaces the invalid characters other than '/' with '_', so a path keeps its folders.
     */
    public static String replaceWithoutSlash(String path) {
        return replaceCharacters(path, INVALID_CHARACTERS.replace("/", ""));
    }

    private static String replaceCharacters(String str, String characters) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str);
        for (int i = 0; i < sb.length(); i++) {
            if (characters.indexOf(sb.charAt(i)) >= 0) {
                sb.setCharAt(i, '_');
            }
        }
        return sb.toString();
    }

    public static boolean containsSpaceChar(String str) {
        return str != null && str.indexOf(' ') >= 0;
    }

    /**
     * True when the first or last character is whitespace.
     */
    public static boolean startsOrEndsWithSpaceChar2(String str) {
        return !isEmpty(str)
                && (Character.isWhitespace(str.charAt(0)) || Character.isWhitespace(str.charAt(str.length() - 1)));
    }

    public static boolean startsOrEndsWithDashChar(String str) {
        return !isEmpty(str) && (str.startsWith("-") || str.endsWith("-"));
    }

    /**
     * A device name: 1 to 15 letters, digits or dashes.
     */
    public static boolean isAdminName(String name) {
        return name != null && name.matches("[A-Za-z0-9-]{1,15}");
    }

    /**
     * An admin password: up to 32 printable ASCII characters.
     */
    public static boolean isAdminPassword(String password) {
        return password != null && password.matches("[\\x20-\\x7E]{0,32}");
    }

    /**
     * A WPA passphrase: 8 to 63 printable ASCII characters.
     */
    public static boolean isWifiPassword(String password) {
        return password != null && password.matches("[\\x20-\\x7E]{8,63}");
    }

    /**
     * Analytics bucket of a count: "0", "1", "2-5", "6-10", "11-50", "51-100" or "> 100".
     */
    public static String groupCount(int count) {
        return group(count, new long[] {1, 2, 6, 11, 51, 101},
                new String[] {"0", "1", "2-5", "6-10", "11-50", "51-100"}, "> 100");
    }

    /**
     * Analytics bucket of a duration in whole seconds, from "< 1 s" to "> 5 min".
     */
    public static String groupTime(long seconds) {
        return group(seconds, new long[] {1, 5, 10, 30, 60, 300},
                new String[] {"< 1 s", "< 5 s", "< 10 s", "< 30 s", "< 1 min", "< 5 min"}, "> 5 min");
    }

    /**
     * Analytics bucket of a file size in whole MiB, the ranges of FileUtils.getFileRange: 0 gives
     * "< 1 MB", 5 gives "< 10 MB", 10240 gives "> 10 GB".
     */
    public static String groupUploadFile(long megabytes) {
        return group(megabytes, new long[] {1, 10, 100, 2048, 4096, 10240},
                new String[] {"< 1 MB", "< 10 MB", "< 100 MB", "< 2 GB", "< 4 GB", "< 10 GB"}, "> 10 GB");
    }

    /**
     * The label of the first limit that value is below, else the label for larger values.
     */
    private static String group(long value, long[] limits, String[] labels, String above) {
        for (int i = 0; i < limits.length; i++) {
            if (value < limits[i]) {
                return labels[i];
            }
        }
        return above;
    }
}
