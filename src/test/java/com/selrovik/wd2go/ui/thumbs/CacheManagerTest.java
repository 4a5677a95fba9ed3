package com.selrovik.wd2go.ui.thumbs;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The thumbnail cache: a miss before a thumbnail is stored, a hit in memory and on disk after, and
 * a hit from disk for a new cache of the same folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CacheManagerTest {

    @Test
    public void storedThumbnailIsFoundAndOthersAreNot() {
        Context context = RuntimeEnvironment.getApplication();
        CacheManager cache = new CacheManager(context, "thumbs", "nas/Public/Photos");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);

        assertNull(cache.getCacheFileFromDisk("beach.jpg"));
        cache.addBitmapToCache("beach.jpg", bitmap);
        assertSame(bitmap, cache.getBitmapFromMemCache("beach.jpg"));
        assertTrue(cache.getCacheFileFromDisk("beach.jpg").isFile());
        assertNull(cache.getBitmapFromMemCache("other.jpg"));

        CacheManager later = new CacheManager(context, "thumbs", "nas/Public/Photos");
        assertNull(later.getBitmapFromMemCache("beach.jpg"));
        assertTrue(later.getCacheFileFromDisk("beach.jpg").isFile());
        assertNull(new CacheManager(context, "thumbs", "nas/Documents").getCacheFileFromDisk("beach.jpg"));
    }
}
