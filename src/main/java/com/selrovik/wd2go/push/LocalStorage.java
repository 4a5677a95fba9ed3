/*
 * Keeps the push registration token and the launcher badge count in the app's default
 * SharedPreferences, which the registration service and PushNotificationHandler read and update.
 */
package com.selrovik.wd2go.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selrovik.wd2go.util.Log;

public class LocalStorage {

    private static final String STORAGE_KEY = "Push_Reg_Key";

    private static final String APP_BADGER_KEY = "config_key_app_badger";

    public static String getRegistrationKey(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent token reads as an empty string, which the registration service treats as first
        // registration.
        return prefs.getString(STORAGE_KEY, new String());
    }

    public static void setRegistrationKey(String registrationKey, Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // apply() writes asynchronously; failures are only logged, with the key name as tag.
            prefs.edit().putString(STORAGE_KEY, registrationKey).apply();
        }catch (Exception e){
            Log.e(STORAGE_KEY, "setRegistrationKey Exception: " + e.getMessage());
        }
    }

    public static void setAppBadgerCount(Context context, int count) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt(APP_BADGER_KEY, count).apply();
    }

    public static int getAppBadgerCount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no badge count has been stored.
        return prefs.getInt(APP_BADGER_KEY, 0);
    }

}
