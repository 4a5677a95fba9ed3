/*
 * Answers three startup questions for an activity. Two of them read boolean flags from private
 * shared-preferences files, and the third compares the app's maximum heap with the screen's pixel
 * count. All three methods return false rather than throwing when preferences cannot be read or
 * screen data is missing.
 */
package com.selrovik.android.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;

public class FileSystemService {

    /**
     * Name of the private preferences file; PREFERENCE_EULA_ACCEPTED is the boolean key read from
     * it.
     */
    private static final String PREFERENCES_EULA = "eula";

    private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted.A08_1";

    /**
     * Returns false when the flag was never written or when any exception is raised, such as a
     * null activity.
     */
    public boolean isAppEulaAccepted(Activity activity) {
        boolean accepted = false;

        try {
            SharedPreferences sharedPreferences = activity.getSharedPreferences(PREFERENCES_EULA,
                    Context.MODE_PRIVATE);
            accepted = sharedPreferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false);

        } catch (Exception ex) {
        }

        return accepted;
    }

    /**
     * Reads a boolean from a separate preferences file, defaulting to false; exceptions and a null
     * preferences object also give false.
     */
    public boolean isAppOnBoardingShown(Activity activity) {
        boolean showed = false;
        try {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("APP_ON_BOARDING",
                    Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                showed = sharedPreferences.getBoolean("APP_ON_BOARDING_ACCEPTED", false);
            }

        } catch (Exception ex) {
        }

        return showed;
    }

    public boolean canDisplayOnBoarding(boolean isLargePad, Activity activity) {
        // Required bytes of app memory per screen pixel
        byte factor = (isLargePad) ? (byte) 91 : (byte) 45;
        //  Getting maximum memory of app
        if (Runtime.getRuntime() != null) {
            // Upper bound in bytes that the runtime will let the heap grow to.
            long maxMemory = Runtime.getRuntime().maxMemory();
            //  Get Screen info
            if (activity.getWindowManager() != null) {
                Display display = activity.getWindowManager().getDefaultDisplay();
                if (display != null) {
                    int screenWeight = 0;
                    int screenHeight = 0;
                    Point point = new Point();
                    // Display.getSize exists from API 13 on; older devices fall back to getWidth
                    // and getHeight.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                        display.getSize(point);
                        screenWeight = point.x;
                        screenHeight = point.y;
                    } else {
                        screenWeight = display.getWidth();
                        screenHeight = display.getHeight();
                    }
                    // Integer division truncates before the cast. For example, a 268435456-byte
                    // heap on a 1080x1920 screen gives 268435456 / 2073600 = 129, which passes
                    // both thresholds, while a 134217728-byte heap gives 64, which passes 45 but
                    // not 91.
                    if ((double) (maxMemory / (screenWeight * screenHeight)) > (double) factor) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
