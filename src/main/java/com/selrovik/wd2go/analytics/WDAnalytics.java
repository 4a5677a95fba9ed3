/*
 * Forwards named analytics events, with optional string parameters, to Localytics only while the
 * static isEnabled flag is true. The event key is written to the debug log whether or not tagging
 * happened, and so is every parameter in the map overload.
 */
package com.selrovik.wd2go.analytics;

import com.localytics.android.Localytics;
import com.selrovik.wd2go.util.Log;

import java.util.Map;

public class WDAnalytics {

    private static final String TAG = Log.getTag(WDAnalytics.class);

    //enable report
    public static boolean isEnabled = false;

    public static void logEvent(String eventKey, Map<String, String> map) {
        // A null key or null map skips tagging silently, but the log lines below still run, so
        // disabled or rejected events stay visible in debug output.
        if (isEnabled) {
            if (eventKey != null && map != null)
                Localytics.tagEvent(eventKey, map);
        }
        Log.d(TAG, "WDAnalytics logEvent " + eventKey);
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                Log.d(TAG, "Key = " + entry.getKey() + ", Value = " + entry.getValue());
            }
        }
    }

    //the event has no details, so only log the event without details
    public static void logEvent(String eventKey) {
        // Same gate as the map overload: tagging needs isEnabled and a non-null key.
        if (isEnabled) {
            if (eventKey != null)
                Localytics.tagEvent(eventKey);
        }
        Log.d(TAG, "WDAnalytics logEvent " + eventKey);

    }
}
