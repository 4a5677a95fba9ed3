/*
 * Tests password encryption and the two LRU caches under Robolectric with a plain Application.
 * Before each test the crypto utilities are initialised with the application context. The first
 * test encrypts with this package's AesCryptoUtils and decrypts with the class of the same name in
 * com.selrovik.android.domain.util, so the two must agree on the stored form. The second test
 * checks the eviction order, and that the bitmap cache recycles the bitmap it evicts.
 */
package com.selrovik.wd2go.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CryptoAndCacheTest {

    /** What WdFilesApplication does at start: the install's key file in the app's files. */
    @Before
    public void setUp() {
        CryptoUtils.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void storedPasswordDecryptsInBothLayers() {
        String stored = AesCryptoUtils.encrypt("pa55 wörd");
        assertNotEquals("pa55 wörd", stored);
        assertEquals("pa55 wörd", com.selrovik.android.domain.util.AesCryptoUtils.decrypt(stored));
        // An empty string decrypts to an empty string, while text that was never encrypted gives
        // null.
        assertEquals("", AesCryptoUtils.decrypt(""));
        assertNull(AesCryptoUtils.decrypt("plain"));
    }

    @Test
    public void cachesDropTheLeastRecentlyUsed() {
        LRUCache<String, Integer> cache = new LRUCache<String, Integer>(2);
        cache.put("a", 1);
        cache.put("b", 2);
        // Reading "a" makes it the most recent, so putting "c" at capacity 2 evicts "b".
        cache.get("a");
        cache.put("c", 3);
        assertEquals(new HashSet<String>(Arrays.asList("a", "c")), cache.keySet());

        RecycleBitmapLRUCache<Integer, Bitmap> bitmaps = new RecycleBitmapLRUCache<Integer, Bitmap>(1);
        Bitmap first = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Bitmap second = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmaps.put(0, first);
        // With capacity 1, this put evicts the first bitmap, which must also be recycled.
        bitmaps.put(1, second);
        assertTrue(first.isRecycled());
        assertFalse(second.isRecycled());
    }
}
