package com.selrovik.wd2go.util;

import java.util.Comparator;

/**
 * Orders strings as people read them: runs of digits compare by their numeric value, so "item 2"
 * comes before "item 10", and other characters compare without regard to case. Strings that
 * only differ in case or leading zeros fall back to plain String order.
 */
public class NaturalOrderComparator implements Comparator<String> {

    @Override
    public int compare(String lhs, String rhs) {
        int i = 0, j = 0;
        while (i < lhs.length() && j < rhs.length()) {
            char c1 = lhs.charAt(i), c2 = rhs.charAt(j);
            if (Character.isDigit(c1) && Character.isDigit(c2)) {
                int end1 = digitsEnd(lhs, i), end2 = digitsEnd(rhs, j);
                int result = compareNumbers(lhs.substring(i, end1), rhs.substring(j, end2));
                if (result != 0) {
                    return result;
                }
                i = end1;
                j = end2;
            } else {
                int result = Character.compare(Character.toLowerCase(c1), Character.toLowerCase(c2));
                if (result != 0) {
                    return result;
                }
                i++;
                j++;
            }
        }
        if (i < lhs.length() || j < rhs.length()) {
            return i < lhs.length() ? 1 : -1;
        }
        return lhs.compareTo(rhs);
    }

    private static int digitsEnd(String str, int start) {
        while (start < str.length() && Character.isDigit(str.charAt(start))) {
            start++;
        }
        return start;
    }

    /**
     * Compares two digit runs of any length by value: without leading zeros, the longer is larger.
     */
    private static int compareNumbers(String digits1, String digits2) {
        String n1 = digits1.replaceFirst("^0+", ""), n2 = digits2.replaceFirst("^0+", "");
        return n1.length() != n2.length() ? (n1.length() < n2.length() ? -1 : 1) : n1.compareTo(n2);
    }
}
