package com.selrovik.wd2go.photoviewer.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.selrovik.wd2go.R;

/**
 * Screen density for dp sizes, and the loading spinner of the photo screens.
 */
public class GalleryUtils {
    private static float sPixelDensity = 1.0f;

    private GalleryUtils() {
    }

    /**
     * Reads the screen density; until then dpToPixel counts one pixel a dp.
     */
    public static void initialize(Context context) {
        sPixelDensity = context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPixel(int dp) {
        return Math.round(sPixelDensity * dp);
    }

    /**
     * Shows or hides the spinner (single_image_progress) of the photo layout shown in the
     * activity; does nothing when the activity shows none.
     */
    public static void setSpinnerVisibility(Activity activity, boolean visible) {
        View spinner = activity.findViewById(R.id.single_image_progress);
        if (spinner != null) {
            spinner.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
