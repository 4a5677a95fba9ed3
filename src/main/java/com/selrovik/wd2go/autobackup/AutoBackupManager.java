/*
 * Keeps the automatic-backup network preference in the app's default shared preferences and holds
 * static per-device upload tallies keyed by a device serial string. AutoBackupUtil reads the
 * preference when it builds its job, and requires an unmetered network only for WIFI_ONLY.
 */
package com.selrovik.wd2go.autobackup;

import android.content.Context;
import android.preference.PreferenceManager;

import com.selrovik.wd2go.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AutoBackupManager {
    public static final int WIFI_ONLY = 0;
    public static final int MOBILE_DATA = 1;
    public static final int BACKING_UP = 2;
    public static final int BACKING_COMPLETE = 3;
    private static final String TAG = Log.getTag(AutoBackupManager.class);

    public static final String AUTO_UPLOAD_NETWORK_SETTING = "AUTO_UPLOAD_NETWORK_SETTING";

    /**
     * The three maps share their keys; clearBackupDevice drops one serial from all three at once.
     */
    public static Map<String, Integer> deviceUploadCountMap = new HashMap<>();
    public static Map<String, Integer> deviceUploadSuccessCountMap = new HashMap<>();
    public static Map<String, Integer> deviceUploadFailCountMap = new HashMap<>();

    public static int getBackupNetWorkSetting(Context _context) {
        int setting = WIFI_ONLY; // Only Wi-Fi by default.

        if (_context != null) {
            // Falls back to WIFI_ONLY both for a null context and when nothing has been stored
            // under the key yet.
            setting = PreferenceManager.getDefaultSharedPreferences(_context).getInt(AUTO_UPLOAD_NETWORK_SETTING, setting);
        }
        return setting;
    }

    public static void setBackupNetworkSetting(Context _context, int setting) {
        if (_context != null) {
            // apply() writes asynchronously; with a null context the call does nothing and the
            // stored setting stays as it was.
            PreferenceManager.getDefaultSharedPreferences(_context).edit()
                    .putInt(AUTO_UPLOAD_NETWORK_SETTING, setting)
                    .apply();
        }
    }

    public static boolean hasAutoUploadEnabled(Context _context) {
        return true;
    }

    public static boolean canBackupInCurrentNetWork(Context _context) {
        return true;
    }

    public static void clearBackupDevice(String deviceSn) {
        deviceUploadCountMap.remove(deviceSn);
        deviceUploadSuccessCountMap.remove(deviceSn);
        deviceUploadFailCountMap.remove(deviceSn);
    }
}
