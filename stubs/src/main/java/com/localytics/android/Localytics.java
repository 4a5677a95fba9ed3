package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.Map;

/**
 * Stand-in for the Localytics analytics SDK (com.localytics.android.Localytics), which no
 * registry serves. A plain stand-in: it records nothing and sends nothing.
 */
public final class Localytics {

    private Localytics() {
    }

    public static void autoIntegrate(Application application) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static void tagEvent(String eventName) {
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
    }
}
