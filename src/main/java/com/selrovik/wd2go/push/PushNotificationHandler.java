/*
 * Shows push notifications and keeps the launcher badge count in step with them. A single
 * instance, created by getInstance with the first caller's context, posts every push under one
 * fixed notification ID, so a new push replaces the one shown. When the app's process is not in
 * the foreground, handleMassage also queues a message whose handler raises the stored badge count
 * by one. clearPushMessage resets the badge to 0 and removes the notification.
 */
package com.selrovik.wd2go.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.NotificationUtils;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class PushNotificationHandler {

    private static final String TAG = PushNotificationHandler.class.getName();

    private static final int HANDLER_NOTIFY_APP_BADGER = 1;

    private static final int ID_NOTIFICATION_PUSH = 48195162;

    private Context context;

    private static PushNotificationHandler instance;

    private NotificationManager mNotificationManager;

    /**
     * Created with the instance, so it runs on the looper of the thread that first calls
     * getInstance.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);

                if (msg.what == HANDLER_NOTIFY_APP_BADGER) {
                    // Messages run one at a time on the handler's thread, so the count steps by
                    // one: a stored 3 becomes 4 on the badge and in storage.
                    int badgeCount = LocalStorage.getAppBadgerCount(context);
                    Log.e(TAG, "badgeCount: " + badgeCount);
                    badgeCount++;
                    ShortcutBadger.applyCount(context, badgeCount);
                    LocalStorage.setAppBadgerCount(context, badgeCount);
                }

            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    };

    /**
     * Later calls get the first instance; their context is ignored.
     */
    public static PushNotificationHandler getInstance(Context context) {
        if (null == instance) {
            synchronized (PushNotificationHandler.class) {
                if (null == instance)
                    instance = new PushNotificationHandler(context);
            }
        }
        return instance;
    }

    private PushNotificationHandler(Context context) {
        this.context = context;
    }

    /**
     * The badge update is queued and runs later, while the notification is posted right away.
     */
    public void handleMassage(String title, String content, String message) {
        if (this.isAppBackground()) handler.sendEmptyMessage(HANDLER_NOTIFY_APP_BADGER);
        this.sendNotificationWithBuilder(title, content, message);
    }

    private void sendNotificationWithBuilder(String title, String content, String message) {
        if (mNotificationManager == null)
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = this.getNotificationBuilder(context, title, content, message);
        Notification notification = builder.build();
        // Auto-cancel removes the notification when tapped; DEFAULT_ALL adds the default sound,
        // vibration and lights.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_ALL;
        mNotificationManager.notify(ID_NOTIFICATION_PUSH, notification);
    }

    /**
     * Returns false only when the process named after the package has foreground importance; any
     * other importance, or no matching process, counts as background.
     */
    private boolean isAppBackground() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                /*
                 * BACKGROUND=400 EMPTY=500 FOREGROUND=100
                 * GONE=1000 PERCEPTIBLE=130 SERVICE=300 VISIBLE=200
                 */
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    public static void clearPushMessage(Context context) {
        try {
            // The badger is only called when a count is stored, then both the badge and the stored
            // count go back to 0.
            if (LocalStorage.getAppBadgerCount(context) != 0) {
                ShortcutBadger.applyCount(context, 0);
                LocalStorage.setAppBadgerCount(context, 0);
            }
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels by the same fixed ID used when posting.
            notificationManager.cancel(ID_NOTIFICATION_PUSH);
        } catch (Exception e) {
            Log.w(TAG, "clearPushMessage exception " + e.getMessage());
        }
    }

    private NotificationCompat.Builder getNotificationBuilder(Context context,
                                                              final String title, final String content, final String message) {
        // The ticker and title both show the title, and the content appears as both the collapsed
        // text and the big-text body.
        int smallIconRes = NotificationUtils.getNotificationSmallIconRes();
        return new NotificationCompat.Builder(context)
                .setSmallIcon(smallIconRes)
                .setContentText(content)
                .setTicker(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setContentIntent(getPendingIntent(context, message))
                .setContentTitle(title);

    }

    private PendingIntent getPendingIntent(Context context, final String message) {
        final Intent intent = new Intent(context, MyDeviceActivity.class);
        // Tapping opens MyDeviceActivity with the raw push JSON under the push_message extra.
        intent.putExtra("push_message", message);
        PendingIntent pending = PendingIntent.getActivity(context, 0,
                intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        return pending;
    }

}
