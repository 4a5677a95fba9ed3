/*
 * Plain JUnit tests, run without Robolectric, of version comparison, file size text, track
 * duration text and natural name ordering.
 */
package com.selrovik.wd2go.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void versionCompareIsNumericPerPart() {
        assertTrue(StringUtils.versionCompare("1.06.04", "1.06.05") < 0);
        // Each part is compared as a number, so 10 beats 9.
        assertTrue(StringUtils.versionCompare("2.10", "2.9") > 0);
        // A missing trailing part counts as zero.
        assertEquals(0, StringUtils.versionCompare("2.1", "2.1.0"));
        assertTrue(StringUtils.compareVersions("2.4.1", "2.4") > 0);
        // null sorts before any version.
        assertTrue(StringUtils.versionCompare(null, "2.1") < 0);
    }

    @Test
    public void toFileSizeUsesBinaryUnits() {
        // Fixes the decimal separator at "." for the expected strings.
        Locale.setDefault(Locale.US);
        assertEquals("512 B", StringUtils.toFileSize(512));
        assertEquals("1.5 KB", StringUtils.toFileSize(1536));
        assertEquals("1.5 MB", StringUtils.toFileSize(1572864));
        // 2L << 30 is 2 GiB exactly, shown without decimals.
        assertEquals("2 GB", StringUtils.toFileSize(2L << 30));
    }

    @Test
    public void trackDurationKeepsHours() {
        // 3900 seconds is 1 hour, 5 minutes and 0 seconds.
        assertEquals("1:05:00", Converter.convertStringTimetoDateFormattedTime("3900"));
    }

    @Test
    public void naturalOrderSortsNumbersByValue() {
        List<String> names = Arrays.asList("item 10", "Item 2", "item 1", "item 02b", "box");
        Collections.sort(names, new NaturalOrderComparator());
        // Case is ignored and digit runs compare by value, so 10 comes last, and "item 02b" sorts
        // after "Item 2" even though its number has the same value.
        assertEquals(Arrays.asList("box", "item 1", "Item 2", "item 02b", "item 10"), names);
    }
}
