/*
 * Tests the app's own ProgressDialog widget. The first test sets the horizontal percent style, a
 * max of 200 and a progress of 50, shows the dialog, then checks that a progress above the max is
 * capped both by getProgress and on the ProgressBar found in the dialog's view tree. The second
 * shows the default style and checks that cancel() reaches the cancel listener once the main
 * looper has run.
 */
package com.selrovik.wd2go.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProgressDialogTest {

    @Test
    public void horizontalDialogShowsTheProgressWithinItsMax() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL_PERCENT);
        dialog.setMax(200);
        dialog.setProgress(50);
        // The values are set before show(), so the shown bar must pick them up.
        dialog.show();
        assertTrue(dialog.isHorizontalStyle());
        assertEquals(50, dialog.getProgress());

        dialog.setProgress(500);
        // 500 is above the max of 200, so both the dialog and its bar hold 200.
        assertEquals(200, dialog.getProgress());
        // The bar is found by searching the whole decor view, with no view id needed.
        android.widget.ProgressBar bar = findProgressBar(dialog.getWindow().getDecorView());
        assertEquals(200, bar.getProgress());
        assertFalse(bar.isIndeterminate());
    }

    @Test
    public void cancellingTellsTheCancelListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressDialog dialog = new ProgressDialog(activity);
        final boolean[] cancelled = {false};
        dialog.setCancelListener(new ProgressDialog.CancelListener() {
            @Override
            public void onCancelled() {
                cancelled[0] = true;
            }
        });
        dialog.show();
        // Without setProgressStyle the dialog is not horizontal.
        assertFalse(dialog.isHorizontalStyle());
        dialog.cancel();
        // The main looper is idled before the check, so a listener call posted to it has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);
    }

    /**
     * Depth-first search in child order that returns the first ProgressBar, or null if there is
     * none.
     */
    private static android.widget.ProgressBar findProgressBar(android.view.View view) {
        if (view instanceof android.widget.ProgressBar) {
            return (android.widget.ProgressBar) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.ProgressBar bar = findProgressBar(group.getChildAt(i));
                if (bar != null) {
                    return bar;
                }
            }
        }
        return null;
    }
}
