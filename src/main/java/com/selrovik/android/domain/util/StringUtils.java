package com.selrovik.android.domain.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers shared by both layers. com.selrovik.wd2go.util.StringUtils extends this class,
 * so the two layers hash, compare and order strings the same way.
 */
public class StringUtils {

    private static final Pattern DIGITS = Pattern.compile("\\d+");

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    protected StringUtils() {
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * Case-sensitive; two nulls are equal.
     */
    public static boolean isEquals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    /**
     * Case-sensitive order with null before any string, so it agrees with String.hashCode for
     * the equals methods that use it.
     */
    public static int nullSafeStringComparator(String str1, String str2) {
        if (str1 == null || str2 == null) {
            return str1 == str2 ? 0 : (str1 == null ? -1 : 1);
        }
        return str1.compareTo(str2);
    }

    /**
     * Lowercase hex MD5 of the UTF-8 bytes, always 32 characters. null hashes as "null".
     */
    public static String md5(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(String.valueOf(str).getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * Compares versions by their runs of digits as numbers, so "1.06.05" is below "1.10" and
     * "2.10" above "2.9". Missing parts count as 0 ("2.1" equals "2.1.0"), and so does a null
     * version. Returns -1, 0 or 1.
     */
    public static int versionCompare(String version1, String version2) {
        List<BigInteger> parts1 = versionParts(version1);
        List<BigInteger> parts2 = versionParts(version2);
        for (int i = 0; i < Math.max(parts1.size(), parts2.size()); i++) {
            BigInteger part1 = i < parts1.size() ? parts1.get(i) : BigInteger.ZERO;
            BigInteger part2 = i < parts2.size() ? parts2.get(i) : BigInteger.ZERO;
            int result = part1.compareTo(part2);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    public static int compareVersions(String version1, String version2) {
        return versionCompare(version1, version2);
    }

    private static List<BigInteger> versionParts(String version) {
        List<BigInteger> parts = new ArrayList<BigInteger>();
        if (version != null) {
            Matcher matcher = DIGITS.matcher(version);
            while (matcher.find()) {
                parts.add(new BigInteger(matcher.group()));
            }
        }
        return parts;
    }

    /**
     * True for a dotted IPv4 address such as "192.168.1.10", false for host names and null.
     */
    public static boolean isIp(String host) {
        return host != null && IPV4.matcher(host).matches();
    }
}
