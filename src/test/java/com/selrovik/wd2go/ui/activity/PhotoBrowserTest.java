/*
 * Writes two PNG files into a temporary folder, opens the first in PhotoBrowserActivity through an
 * ACTION_VIEW intent, and checks the name and "n of m" title. It then sends a leftward swipe
 * straight to PhotoTouchView and draws frames until the browser's index moves, then expects the
 * second photo.
 */
package com.selrovik.wd2go.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ui.widget.phototouchbrowser.PhotoTouchView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older photo browser: a photo opened from a folder shows, and a fling steps to the next. */
@RunWith(RobolectricTestRunner.class)
public class PhotoBrowserTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void aPhotoShowsAndAFlingStepsToTheNext() throws Exception {
        File dir = mFolder.newFolder("photos");
        for (String name : new String[] {"a.png", "b.png"}) {
            // Two blank 40 by 30 images are enough, since the test only checks which file is
            // current and the position title.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(dir, name));
        }
        // The intent names only a.png; the "1 of 2" title shows that the browser also counts b.png
        // from the same folder.
        PhotoBrowserActivity browser = Robolectric.buildActivity(PhotoBrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, "a.png")))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(browser.isFinishing());
        assertEquals("a.png", browser.getCurrectPhotoName());
        TextView title = (TextView) browser.findViewById(R.id.title);
        assertEquals("1 of 2", title.getText().toString());

        // A quick swipe to the left, then the frames of the page animation.
        PhotoTouchView view = (PhotoTouchView) browser.findViewById(R.id.single_photo_touch);
        // All three events share one down time; moving from x 400 to 100 in 40 ms is a 300 pixel
        // swipe to the left.
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 300, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 300, 0));
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // The page change completes while frames are drawn, so this draws onto a small canvas up
        // to 100 times and stops as soon as the index leaves 0.
        for (int i = 0; i < 100 && browser.getCurrentIndex() == 0; i++) {
            view.draw(canvas);
        }
        // Lets main-thread work posted during the animation, such as the title update, run before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("b.png", browser.getCurrectPhotoName());
        assertEquals("2 of 2", title.getText().toString());
    }
}
