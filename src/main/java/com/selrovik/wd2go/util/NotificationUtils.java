/*
 * Posts, replaces and cancels the app's status-bar notifications: a missing or full SD card,
 * failed transfers, finished auto-backup uploads, and firmware-upgrade states for each device. It
 * also schedules a daily broadcast alarm for auto-backup. Most messages go through
 * getNotificationBuilder, which sets the small icon, big-text style and tap intent; flags are
 * added before notify. Notification ids decide replacement: fixed constants for the SD-card, space
 * and failure notices, and ids taken from the device for uploads and firmware, so posting again
 * for the same case overwrites the earlier entry. Shared static state is a lazily cached
 * NotificationManager, the activity passed to setActivity, and a map of firmware notification ids.
 */
package com.selrovik.wd2go.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.autobackup.AutoBackupManager;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.receiver.AutoBackupNotificationReceiver;
import com.selrovik.wd2go.ui.activity.AbstractActivity;
import com.selrovik.wd2go.ui.activity.FailedMessagesActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.activity.SplashActivity;
import com.selrovik.wd2go.ui.fragment.FolderListFragment;
import com.selrovik.wd2go.ui.widget.MoveFileWindow;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationUtils {
    private static final String tag = Log.getTag(NotificationUtils.class);
    /**
     * Filled on first use from whatever context is passed then; later calls reuse it and never
     * look up their own context's manager.
     */
    private static NotificationManager manager;
    /**
     * Shared by the no-SD-card post and both of its cancel paths; posting again with this id
     * replaces the existing notice.
     */
    private static final int NOSDCARD_ID = 1;

    /**
     * Fixed id, so a new failure summary replaces the previous one rather than stacking beside it.
     */
    private static final int FAIL_NOTIFICATION_ID = 65960659;
    private static final int AUTO_UPLOAD_NOTIFICATION_ID = 65960660;
    /**
     * Maps device.id to the int id taken from orionDeviceId. Entries are added only by
     * showUpgradeFirwmareNotification and removed by the two cancel methods; ConcurrentHashMap
     * lets cancelAll iterate while other threads add or remove entries.
     */
    private static Map<String, Integer> UPGRADE_FIRWMARE_NOTIFICATION_IDS = new ConcurrentHashMap<String, Integer>();
    /**
     * Set by setActivity and read by cancelNotification to close the no-SD-card dialog when that
     * notice is withdrawn.
     */
    private static Activity mActivity;

    private static NotificationManager getNotificationManager(Context context) {
        if (manager == null) {
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    /**
     * Separate from NOSDCARD_ID, so the low-space notice and the no-card notice can show at the
     * same time.
     */
    private static final int NOSPACE_ID = 2;

    /**
     * Posts a notice whose tap reopens the app through SplashActivity, taking string resource ids
     * for ticker, title and text. Any failure, including a missing resource, is logged and
     * swallowed, so callers never see it.
     */
    private static void sendNotification(Context context, int Id, int tickerStringId, int contentTitleId, int smallIconId, int contentTextId) {
        try {
            Intent notificationIntent = new Intent(context, SplashActivity.class);
            // MAIN action plus LAUNCHER category with RESET_TASK_IF_NEEDED makes the tap behave
            // like a launcher tap, bringing an existing task forward.
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            // Create the notification bar
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder builder = getNotificationBuilder(context, context.getString(contentTitleId), context.getString(contentTextId), context.getString(tickerStringId), contentIntent, smallIconId, null);
            Notification notification = builder.build();
            // Assigning defaults replaces whatever the builder set with sound only;
            // ONLY_ALERT_ONCE keeps a repost under the same id from sounding again while the
            // notice is still shown.
            notification.defaults = Notification.DEFAULT_SOUND;
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
            // Send the notification
            getNotificationManager(context).notify(Id, notification);
        } catch (Exception e) {
            Log.w(tag, "sendNotificaiton", e);
        }
    }

    /**
     * Cancels the given id and, when the stored activity is an AbstractActivity, also dismisses
     * its no-SD-card dialog; it does this for any id, though this file only passes NOSDCARD_ID.
     */
    private static void cancelNotification(Context context, int id) {
        try {
            getNotificationManager(context).cancel(id);
            if (mActivity != null && mActivity instanceof AbstractActivity) {
                AbstractActivity aa = (AbstractActivity) mActivity;
                aa.removeNoSdCardDialog();
            }
        } catch (Exception e) {
            Log.w(tag, "cancelNotification", e);
        }
    }

    /**
     * Posts the no-SD-card notice, then pulls any browsing that was on an SD card back to a root
     * folder. The notice is sent before the try block, so an error while resetting views is logged
     * but does not stop the notification.
     */
    public static void sendNoSdCardNotification(Context context) {
        sendNotification(context, NOSDCARD_ID, R.string.alert_no_sdcard,
                R.string.alert_no_sdcard, getNotificationSmallIconRes(),
                R.string.alert_no_sdcard_ongoing);
        try {
            Device localDevice = DeviceManager.getInstance().getHostDevice();
            Device removeDevice = DeviceManager.getInstance().getGuestDevice();
            WdFilesApplication app = (WdFilesApplication) context.getApplicationContext();
            MyDeviceActivity h = app.getMyDeviceActivity();
            WdFileManager wdm = app.getWdFileManager();
            WdFileSystem wdFileSystem = wdm.getMoveFileSystem(removeDevice);
            WdFileSystem wdFile = wdm.getWdFileSystem(null);

            // Only when the host device is an SD card: the current folder is set before reload so
            // that the reload lists the root, then the fragment's breadcrumb is rebuilt and the
            // cloud file system view reloaded.
            if (localDevice != null && localDevice.isSDCard()) {
                WdFile rootFile = localDevice.getRootFile();

                //go back to LocalDevice
                if (wdFile != null) {
                    wdFile.setCurrentFolder(rootFile);
                    wdFile.reload(rootFile);
                }
                if (h != null) {
                    FolderListFragment f = h.getFolderListFragment();
                    if (f != null) {
                        f.setBreadscrumb();
                        f.gotoBreadscrumParent(wdFile);
                    }
                    h.loadCloudFileSystem(true, true, false);
                }
            }

            // The same reset for the guest device, which feeds the move-file window; its SD-card
            // list is reloaded only when the window's move type is one of the three SD-card types,
            // and other move targets are left alone.
            if (removeDevice != null && removeDevice.isSDCard()) {
                WdFile rootFile = removeDevice.getRootFile();

                // move window to GuestDevice rootFolder
                if (wdFileSystem != null) {
                    wdFileSystem.setCurrentFolder(rootFile);
                    wdFileSystem.reload(rootFile);
                }

                if (h != null) {
                    MoveFileWindow movWindow = h.getMoveFileWindow();
                    if (movWindow != null && movWindow.getMoveType() != null) {
                        int moveType = movWindow.getMoveType().get();
                        if (moveType == GlobalConstant.MoveType.SDCARD_LIST || moveType == GlobalConstant.MoveType.UPLOAD_SDCARD || moveType == GlobalConstant.MoveType.SAVE_TO_SDCARD) {
                            movWindow.loadSDCardList(0);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(tag, "sendNoSdCardNotification", e);
        }
    }

    public static void sendNoSpaceOnSdCardNotification(Context context) {
        sendNotification(context, NOSPACE_ID, R.string.NoEnoughSpace_Title,
                R.string.NoEnoughSpace_Title, getNotificationSmallIconRes(),
                R.string.NoEnoughSpace);
    }

    /**
     * Unlike clearSdNotification, this also closes the activity's no-SD-card dialog and catches
     * errors.
     */
    public static void cancelNoSdCardNotification(Context context) {
        cancelNotification(context, NOSDCARD_ID);
    }

    /**
     * Cancels the notice only; the dialog stays open and an exception reaches the caller.
     */
    public static void clearSdNotification(Context context) {
        NotificationManager nm = getNotificationManager(context);
        nm.cancel(NOSDCARD_ID);
    }

    public static void cancelFailedNotication(Context context) {
        getNotificationManager(context).cancel(FAIL_NOTIFICATION_ID);
    }

    /* Notify the Failed Messages for Upload / Download */
    public static void showFailedNotification(Activity context) {
        // Only an AbstractActivity supplies a file manager; any other activity leaves failedSize
        // at 0 and nothing is posted. With zero failures an existing failure notice is left as it
        // is, not cancelled.
        try {
            WdFileManager fm = null;
            if (context instanceof AbstractActivity) {
                AbstractActivity aa = (AbstractActivity) context;
                fm = aa.getWdFileManager();
            }
            int failedSize = 0;
            if (fm != null && fm.getFailedWdActivities() != null && !fm.getFailedWdActivities().isEmpty()) {
                List<WdActivity> failedTask = fm.getFailedWdActivities();
                failedSize = failedTask.size();
            }
            if (failedSize > 0) {
                // The count comes first, then the resource string: 3 failed tasks gives "3 "
                // followed by the tasks_failed text.
                String text = failedSize + " " + context.getResources().getString(R.string.tasks_failed);
                Intent intent = new Intent(context, FailedMessagesActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Tapping opens FailedMessagesActivity in a new task, and AUTO_CANCEL below
                // removes the notice once it is tapped.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = getNotificationBuilder(context, context.getResources().getString(R.string.app_name), text, context.getResources().getString(R.string.app_name), pendingIntent, null, null);
                Notification notification = builder.build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                getNotificationManager(context).notify(FAIL_NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            Log.e(tag, "showNotification --> notify ", e);
        }
    }

    /* Show Auto Upload Success notification */
    public static void showAutoUploadNotification(Context context, WdActivity wdActivity, int numberOfFilesUploaded) {
        int smallIcon = getNotificationSmallIconRes();
        // The random id is used only when the activity has no upload device, and then the text
        // stays empty. With a device, the id is device.hashCode(), so each later upload to the
        // same device replaces that device's previous notice.
        int deviceNotificationId = new Random().nextInt();

        String text = "";
        Device device = wdActivity.getUploadDevice();
        if (device != null) {
            deviceNotificationId = device.hashCode();
            // Reads the per-device count by uploadDeviceId. A count of 1 selects the single-item
            // string, formatted with the count and device name; any other count selects the plural
            // string, which also takes numberOfFilesUploaded.
            int deviceUploadCount = AutoBackupManager.deviceUploadCountMap.get(wdActivity.uploadDeviceId).intValue();
            if (deviceUploadCount == 1) {
                text = String.format(context.getResources().getString(R.string.AutoUploadNotificationSingle),
                        deviceUploadCount, device.deviceName);
            } else {
                text = String.format(context.getResources().getString(R.string.AutoUploadNotification), numberOfFilesUploaded, deviceUploadCount, device.deviceName);
            }
        }
        // Show the notification with number of files uploaded to this device
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MyDeviceActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification;
        // Android O and later need a channel, so channel "112" is created with low importance
        // before the build; recreating a channel that already exists does not reset its
        // importance, so repeat calls are harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(context, "112")
                    .setSmallIcon(smallIcon)
                    .setContentText(text)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentIntent(contentIntent);
            NotificationChannel channel = new NotificationChannel("112", context.getString(R.string.backup_notification_channel_name), NotificationManager.IMPORTANCE_LOW);

            getNotificationManager(context).createNotificationChannel(channel);
            notification = builder.build();
        } else {
            // Older versions have no channels, so the compat builder is used without one; because
            // this path skips getNotificationBuilder, these notices get no ticker or big-text
            // style.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(smallIcon)
                    .setContentText(text)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentIntent(contentIntent);
            notification = builder.build();
        }
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        getNotificationManager(context).notify(deviceNotificationId, notification);

    }

    /**
     * Schedules a repeating RTC_WAKEUP broadcast to AutoBackupNotificationReceiver, first about a
     * day from now and then roughly daily, since setInexactRepeating lets the system shift
     * delivery. The PendingIntent uses the same intent and request code each time, so registering
     * again replaces the earlier alarm rather than adding one. Failures are logged without the
     * exception.
     */
    public static void registerAutobackupLocalNotification(Context context) {
        try {
            Calendar calendar = Calendar.getInstance();

            Intent intent = new Intent(context, AutoBackupNotificationReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // First time recurring alarm happens tomorrow
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY,
                    pendingIntent);

        } catch (Exception e) {
            Log.e(tag, "Exception while registering Local Notification for AutoBackup");
        }

    }


    /**
     * Posts a firmware-upgrade message for one device and records its id for the bulk cancel. The
     * id is orionDeviceId parsed as a long and cast to int, keeping the low 32 bits, so
     * "4294967297" gives 1. If it does not parse, the outer catch logs it and nothing is posted or
     * recorded.
     */
    public static void showUpgradeFirwmareNotification(Context context, Device device, String text) {
        if (device == null) {
            return;
        }

        try {
            int deviceId = (int) Long.parseLong(device.orionDeviceId);
            // The completed and in-progress notices use the same id, so cancelling first removes
            // whichever firmware notice was showing before this one is posted.
            if (context != null) getNotificationManager(context).cancel(deviceId);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MyDeviceActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = getNotificationBuilder(context, context.getResources().getString(R.string.app_name), text, context.getResources().getString(R.string.app_name), pendingIntent, R.drawable.ic_menu_mycloud, null).build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            getNotificationManager(context).notify(deviceId, notification);
            UPGRADE_FIRWMARE_NOTIFICATION_IDS.put(device.id, deviceId);

        } catch (Exception e) {
            Log.e(tag, "showNotification --> notify ", e);
        }
    }

    /**
     * Unlike showUpgradeFirwmareNotification, a parse failure is caught locally, so the notice
     * still posts, under id 0, and the id is not added to the map.
     */
    public static void showUpgradeFirmwareCompletedNotification(Context context, Device device) {
        if (device == null) {
            return;
        }

        try {

            int deviceId = 0;

            try {
                deviceId = (int) Long.parseLong(device.orionDeviceId);
            } catch (NumberFormatException e) {
                Log.e(tag, e.getMessage(), e);
            }


            if (context != null) {
                getNotificationManager(context).cancel(deviceId);
            }

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MyDeviceActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = getNotificationBuilder(context, context.getResources().getString(R.string.app_name), context.getResources().getString(R.string.upgrade_firmware_completed, device.deviceName), context.getResources().getString(R.string.app_name), pendingIntent, null, null);
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            getNotificationManager(context).notify(deviceId, notification);

        } catch (Exception e) {
            Log.e(tag, "showNotification --> notify ", e);
        }
    }

    /**
     * Same flow as the completed notice but with the in-progress string; both use the same id for
     * each device, so each new state replaces the last.
     */
    public static void showUpgradeFirmwareInProgress(Context context, Device device) {
        if (device == null) {
            return;
        }

        try {

            int deviceId = 0;

            try {
                deviceId = (int) Long.parseLong(device.orionDeviceId);
            } catch (NumberFormatException e) {
                Log.e(tag, e.getMessage(), e);
            }

            if (context != null) {
                getNotificationManager(context).cancel(deviceId);
            }

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MyDeviceActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = getNotificationBuilder(context, context.getResources().getString(R.string.app_name), context.getResources().getString(R.string.firmware_update_in_progress, device.deviceName), context.getResources().getString(R.string.app_name), pendingIntent, null, null);
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            getNotificationManager(context).notify(deviceId, notification);


        } catch (Exception e) {
            Log.e(tag, "showUpgradeFirmwareProgress --> notify ", e);
        }
    }

    /**
     * Cancels every id recorded by showUpgradeFirwmareNotification, then empties the map so those
     * ids are not cancelled again later.
     */
    public static void cancelAllDeviceUpgradeFirmwareNotication(Context context) {
        if (UPGRADE_FIRWMARE_NOTIFICATION_IDS != null && !UPGRADE_FIRWMARE_NOTIFICATION_IDS.isEmpty()) {
            for (Map.Entry<String, Integer> deviceEntry : UPGRADE_FIRWMARE_NOTIFICATION_IDS.entrySet()) {
                getNotificationManager(context).cancel(deviceEntry.getValue());
            }
        }
        UPGRADE_FIRWMARE_NOTIFICATION_IDS.clear();
    }

    public static void cancelDevieUpgradeFirmwardNotication(Context context, Device device) {
        try {

            // Only Orion devices get these ids; other devices are skipped. A parse failure lands
            // in the catch, so nothing is cancelled or removed; otherwise the map entry is removed
            // by device.id even when context is null.
            if (device != null && device.isOrionDevice()) {
                String deviceId = device.id;
                int notificationId = (int) Long.parseLong(device.orionDeviceId);

                if (context != null) getNotificationManager(context).cancel(notificationId);

                // UPGRADE_FIRWMARE_NOTIFICATION_IDS must not be null
                if (UPGRADE_FIRWMARE_NOTIFICATION_IDS != null) UPGRADE_FIRWMARE_NOTIFICATION_IDS.remove(deviceId);
            }

        } catch (Exception e) {
            Log.e(tag, "cancelDevieUpgradeFirmwardNotication exception ", e);
        }
    }

    public static void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Lollipop (API 21) and later get the silhouette drawable; older versions keep the launcher
     * mipmap.
     */
    public static int getNotificationSmallIconRes() {
        boolean useSilhouetteSmallIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        return useSilhouetteSmallIcon ? R.drawable.ic_cloud_silhouette : R.mipmap.ic_launcher_mycloud;
    }

    /**
     * A null smallIcon falls back to getNotificationSmallIconRes, and the content text is also the
     * BigTextStyle body, so long messages expand. when is applied only if non-null; every caller
     * here passes null, which leaves the builder's own timestamp.
     */
    private static NotificationCompat.Builder getNotificationBuilder(Context context, String contentTitle, String contentText, String tickertext, PendingIntent contentIntent, Integer smallIcon, Long when) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(smallIcon == null ? getNotificationSmallIconRes() : smallIcon)
                .setContentText(contentText)
                .setTicker(tickertext)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setContentIntent(contentIntent)
                .setContentTitle(contentTitle);

        if (when != null) builder.setWhen(when);
        return builder;

    }
}
