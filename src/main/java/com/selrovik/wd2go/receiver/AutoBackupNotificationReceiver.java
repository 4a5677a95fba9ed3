/*
 * Posts one reminder notification each time the alarm fires. Tapping it launches SplashActivity in
 * a new task and removes the notification. On Android O and later the channel is created first,
 * because a notification posted to a channel that does not exist is not shown. Any failure while
 * building or posting is logged, and the broadcast ends normally.
 */
package com.selrovik.wd2go.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ui.activity.SplashActivity;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.NotificationUtils;

/**
 * Receives the daily alarm that NotificationUtils.registerAutobackupLocalNotification sets when the
 * app goes to the background while a backup runs, and reminds the user to open the app so that the
 * backup can go on.
 */
public class AutoBackupNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = Log.getTag(AutoBackupNotificationReceiver.class);
    /**
     * A fixed id, so a reminder posted by a later alarm replaces one still showing rather than
     * adding a second.
     */
    public static final int REMINDER_NOTIFICATION_ID = 65960661;
    private static final String CHANNEL_ID = "112";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Intent launch = new Intent(context, SplashActivity.class);
            // A broadcast receiver has no activity task of its own, so launching an activity from
            // here needs FLAG_ACTIVITY_NEW_TASK.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across alarms and
            // refreshes it each time. FLAG_IMMUTABLE keeps the launch intent from being filled in
            // by the sender.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The same channel as the backup progress notifications.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists leaves its importance as it is, so doing
                // this on every alarm changes nothing after the first time.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.backup_notification_channel_name), NotificationManager.IMPORTANCE_LOW));
            }
            String text = context.getString(R.string.autobackup_reminder);
            Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(NotificationUtils.getNotificationSmallIconRes())
                    .setContentTitle(context.getString(R.string.auto_backup))
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .build();
            manager.notify(REMINDER_NOTIFICATION_ID, notification);
        } catch (Exception e) {
            // The error is only logged; the user gets no reminder for this alarm.
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
