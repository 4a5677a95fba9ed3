/*
 * Keeps music playback in the foreground and manages its notification through a bound interface. A
 * client binds, receives the shared NotificationBinder, and normally calls initService first to
 * create the music channel and enter the foreground with a placeholder. It then calls
 * showNotification to replace that placeholder, and cancelNotification to leave the foreground.
 * Teardown paths cancel notifications through the system NotificationManager, which is cached in
 * mNotificationManager. Removing the app's task stops the player.
 */
package com.selrovik.musicplayer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.media.fragment.MusicPlayerFragment;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.NotificationUtils;

/**
 * Acts as a foreground service for the music player and shows its notification.
 */
public class MusicNotificationService extends Service {

    private static final String TAG = Log.getTag(MusicNotificationService.class);
    private NotificationManager mNotificationManager;
    private Context context;
    /**
     * onBind hands every client this one instance, so all clients drive the same service.
     */
    private NotificationBinder mBinder = new NotificationBinder();

    public class NotificationBinder extends Binder {

        /**
         * Puts the service in the foreground with a placeholder notification on the music channel.
         */
        public void initService() {
            try {
                if (Log.DEBUG.get()) {
                    Log.d(TAG, "initService");
                }
                String channelId = GlobalConstant.NotificationChannelConstant.MUSIC_NOTIFICATION_CHANNEL_ID;
                // Notification channels exist only from Android O on; below that the channel id
                // passed to the builder is not used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                            channelId, getString(R.string.music_notification_channel_name), NotificationManager.IMPORTANCE_HIGH));
                }
                Notification notification = new NotificationCompat.Builder(MusicNotificationService.this, channelId)
                        .setSmallIcon(NotificationUtils.getNotificationSmallIconRes()).build();
                // FLAG_NO_CLEAR keeps the placeholder from being removed when the user clears all
                // notifications.
                notification.flags |= Notification.FLAG_NO_CLEAR;
                // This id is the one showNotification also uses, so a later call replaces this
                // placeholder in place.
                startForeground(MusicPlayerFragment.NOTIFICATION_ID, notification);
            } catch (Exception e) {
                // Failures are only logged, so a caller cannot tell whether the service actually
                // reached the foreground.
                Log.e(TAG, "initEmptyNotification exception ", e);
            }

        }

        public void showNotification(final int notificationID, final Notification notification) {
            try {

                // The manager is looked up lazily here and again in dissmissNotification.
                if (mNotificationManager == null) {
                    mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                }
                if (Log.DEBUG.get()) {
                    Log.e(TAG, "show notification service");
                }
                // The notification is always posted under MusicPlayerFragment.NOTIFICATION_ID,
                // whatever notificationID is passed.
                startForeground(MusicPlayerFragment.NOTIFICATION_ID, notification);

            } catch (Exception e) {
                Log.e(TAG, "showNotification exception ", e);
            }
        }

        public void cancelNotification(final int notificationID) {

            // Passing true also removes the foreground notification, and the cancel below then
            // clears the given id as well.
            stopForeground(true);
            dissmissNotification(notificationID);

        }
    }

    @Override
    public void onCreate() {
        if (Log.DEBUG.get()) {
            Log.d(TAG, "MusicNotificationService onCreate");
        }
        context = this;
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Log.DEBUG.get()) {
            Log.d(TAG, "MusicNotificationService onDestroy");
        }
        // Id 1 is cancelled directly rather than through MusicPlayerFragment.NOTIFICATION_ID.
        dissmissNotification(1);

    }

    /**
     * Return the communication channel to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;

    }

    private void dissmissNotification(final int notificationID) {
        try {
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.cancel(notificationID);
        } catch (Exception e) {
            Log.e(TAG, "MusicNotificationService  onDestroy notification exception ", e);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // onTaskRemoved exists on the base class only from Ice Cream Sandwich on, so older
        // versions skip the super call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            super.onTaskRemoved(rootIntent);
        }
        MusicPlayerFragment.stopPlayer();
    }

}
