package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics crash reporting kit (com.crashlytics.android.Crashlytics), which no
 * registry serves. A plain stand-in: it records nothing and sends nothing.
 */
public class Crashlytics extends Kit {
}
