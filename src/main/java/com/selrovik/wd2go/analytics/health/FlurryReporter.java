/*
 * Collects report parameters in a key-to-value map and sends them together as one analytics event
 * through WDAnalytics.logEvent.
 */
package com.selrovik.wd2go.analytics.health;

import android.support.v4.util.ArrayMap;

import com.selrovik.wd2go.analytics.WDAnalytics;

import java.util.Map;

public class FlurryReporter implements Reporter {

    private Map<String, String> mAccumulatedParams;

    public FlurryReporter() {
        mAccumulatedParams = new ArrayMap<String, String>();
    }

    @Override
    public void addParam(String key, String value) {
        // Null keys or values are dropped, and a repeated key overwrites the earlier value.
        if (key == null || value == null) {
            return;
        }

        mAccumulatedParams.put(key, value);
    }

    @Override
    public void reportEvent(String eventName) {
        // With an empty map no event is sent at all; the map is not cleared after sending.
        if (eventName == null || mAccumulatedParams == null || mAccumulatedParams.size() <= 0) {
            return;
        }

        WDAnalytics.logEvent(eventName, mAccumulatedParams);
    }

}
