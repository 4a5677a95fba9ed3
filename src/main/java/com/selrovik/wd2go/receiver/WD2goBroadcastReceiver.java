package com.selrovik.wd2go.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.autobackup.AutoBackupUtil;
import com.selrovik.wd2go.util.Log;

/**
 * Starts, stops and triggers the auto backup job that observes the media store, on the
 * GlobalConstant.AutoBackup broadcasts that WdFilesApplication and the settings screen send.
 */
public class WD2goBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = Log.getTag(WD2goBroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive " + action);
        // The job waits for media store content changes, which JobScheduler offers from API 24.
        if (action == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        try {
            if (GlobalConstant.AutoBackup.ACTION_MEDIA_STORE_OBSERVER_START.equals(action)) {
                AutoBackupUtil.scheduleJob(context, intent);
            } else if (GlobalConstant.AutoBackup.ACTION_MEDIA_STORE_OBSERVER_STOP.equals(action)) {
                AutoBackupUtil.stopJob(context);
            } else if (GlobalConstant.AutoBackup.ACTION_MEDIA_STORE_OBSERVER_TRIGGER.equals(action)) {
                // A pending job keeps its old settings, so it is replaced by one that scans at once.
                AutoBackupUtil.stopJob(context);
                AutoBackupUtil.scheduleJob(context, intent);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
