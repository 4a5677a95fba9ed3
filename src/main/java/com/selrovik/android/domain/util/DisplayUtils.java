package com.selrovik.android.domain.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;

/**
 * Helpers based on Android screen layout sizes.
 */
public class DisplayUtils {

    private static final String TAG = Log.getTag(DisplayUtils.class);

    /**
     * Safely get screenLayout configuration.
     *
     * @param context context
     * @return Configuration.SCREENLAYOUT_... flags or -1 if context, resources or configuration is null
     */
    private static int screenLayout(final Context context) {
        // -1 has every bit set, so masking it with SCREENLAYOUT_SIZE_MASK gives the full mask
        // value, which matches neither LARGE nor XLARGE. A null context, resources or
        // configuration therefore reads as a phone.
        int layout = -1;
        if (context != null && context.getResources() != null && context.getResources().getConfiguration() != null) {
            final Configuration configuration = context.getResources().getConfiguration();
            layout = configuration.screenLayout;
        }
        return layout;
    }

    /**
     * Determine is this device is a large tablet (SCREENLAYOUT_SIZE_LARGE).
     *
     * @param context context
     * @return true if large tablet
     */
    public static boolean isLargePad(final Context context) {
        return (screenLayout(context) & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Determine if this device is "probably" a phone: neither an xlarge nor a large tablet, or a device without
     * action bar.
     *
     * @param context context
     * @return true if this device is probably a phone
     */
    public static boolean isPhone(final Context context) {
        boolean result = false;
        try {
            boolean xlargeTablet = (screenLayout(context) & Configuration.SCREENLAYOUT_SIZE_MASK)
                    == Configuration.SCREENLAYOUT_SIZE_XLARGE;
            // Below API 11 the device counts as a phone whatever its screen size.
            result = (!xlargeTablet && !isLargePad(context)) || noActionBar();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());

            //-- Assume this is a base line phone...
            result = true;
        }

        return result;
    }

    /**
     * {@link android.app.ActionBar} was introduced in version 11. If this function returns true, it means we assume
     * the device has no action bar to deal with, therefore we should treat this as a phone.
     *
     * @return true - no action bar available based on API
     */
    public static boolean noActionBar() {
        boolean result = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            result = true;
        }
        return result;
    }

    /**
     * Determine if we should display on boarding based on max heap size and display metrics.
     *
     * @param activity activity
     * @param xlargeDevice whether the device is an xlarge device
     * @return true if on-boarding can be displayed, else false
     */
    @SuppressWarnings("deprecation")
    public static boolean canDisplayOnBoarding(final Activity activity, final boolean xlargeDevice) {
        if (activity == null) {
            return false;
        }
        // Minimum bytes of heap per screen pixel. An xlarge device needs roughly double.
        byte limit = 45;
        if (xlargeDevice) {
            limit = 91;
        }
        try {
            if (Runtime.getRuntime() != null) {
                final long allowedMB = Runtime.getRuntime().maxMemory();
                if (activity.getWindowManager() != null) {
                    final Display display = activity.getWindowManager().getDefaultDisplay();
                    if (display != null) {
                        int width = 0;
                        int height = 0;
                        // getSize exists from API 13. Older releases use the deprecated
                        // getWidth/getHeight, hence the suppressed warning.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                            final Point point = new Point();
                            display.getSize(point);
                            width = point.x;
                            height = point.y;
                        } else {
                            width = display.getWidth();
                            height = display.getHeight();
                        }
                        // maxMemory is in bytes despite the name. The long division runs before
                        // the cast, so fractions are dropped: 268435456 bytes over 1080x1920 =
                        // 2073600 pixels gives 129, which passes both limits. A zero width or
                        // height throws ArithmeticException, which is caught below, so the result
                        // is false.
                        final double byteToPixelRatio = (double) (allowedMB / (width * height));
                        return byteToPixelRatio > limit;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return false;
    }
}
