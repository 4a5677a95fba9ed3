/*
 * Watches the shared image and video media store while a scheduled job runs, and turns new media
 * into auto-backup upload tasks for each device that has auto-upload enabled. Each media change or
 * new connection restarts a 10-second delay, after which a scan runs on a pool thread. The scan
 * finds files newer than each device's stored scan time, drops ones already recorded, groups them
 * when there are enough, saves them and queues the uploads. Per-device upload, success and failure
 * counts kept in static maps on AutoBackupManager drive the notifications and the "backing up" or
 * "complete" screen state. The job ends when a local ACTION_JOB_FINISHED broadcast arrives.
 */
package com.selrovik.wd2go.autobackup.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.autobackup.AutoBackupManager;
import com.selrovik.wd2go.autobackup.AutoBackupScanner;
import com.selrovik.wd2go.core.AbstractProgressBarListener;
import com.selrovik.wd2go.core.ConnectionListener;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.NotificationUtils;
import com.selrovik.wd2go.util.StringUtils;
import com.selrovik.wd2go.util.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Requires API level N. A job runs from onStartJob until backupFinishedReceiver or onStopJob
 * removes the observers, listeners and pending scan that onStartJob and initWdFileManager set up.
 */
@TargetApi(Build.VERSION_CODES.N)
public class AutoBackupJobSchedulerService extends JobService implements ConnectionListener {

    /**
     * Preference key for a timestamp that gates scans: -1 means closed, and any other value opens
     * scanning once the current time passes it.
     */
    public static final String MANUALLY_UPLOAD_STATUS = "MANUALLY_UPLOAD_STATUS";
    private static final String TAG = Log.getTag(AutoBackupJobSchedulerService.class);
    /**
     * Delay in milliseconds before a scan runs after the last media or connection event.
     */
    public static final long UPLOAD_INTERVAL = 10 * 1000;

    /**
     * Local broadcast action that ends the running job.
     */
    public static final String ACTION_JOB_FINISHED = "actionDownloadFinished";
    /**
     * Minimum number of new files in one device's batch before they are shown under a single group
     * entry.
     */
    public static final int GROUP_NUM = 5;

    /**
     * Writes -1 under the key, so getManuallyUploadStatus returns false until one of the open
     * methods runs.
     */
    public static void closeManuallyUpload(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong(MANUALLY_UPLOAD_STATUS, -1)
                .apply();
    }

    /**
     * Opens scanning 15 seconds from now. For example, if this is called at t=1000 it stores
     * 16000, and a scan at t=5000 returns early.
     */
    public static void openManuallyUpload(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong(MANUALLY_UPLOAD_STATUS, System.currentTimeMillis() + 15 * 1000)
                .apply();
    }

    /**
     * Stores the current time. Because the check is a strict "greater than", scans are allowed
     * from the next millisecond on.
     */
    public static void openManuallyUploadImmediately(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong(MANUALLY_UPLOAD_STATUS, System.currentTimeMillis())
                .apply();
    }

    private WdFilesApplication mApplication;

    private WdFileManager mWdFileManager;

    /**
     * Ends the job. It unregisters itself and the observers, resets all three counter maps,
     * interrupts any scan that is running, and detaches this service from the file manager. The
     * true argument to jobFinished asks the scheduler to reschedule the job.
     */
    private BroadcastReceiver backupFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "AutobackupJobScheduler onReceive finishing Job");
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            jobFinished(parameters, true);
            getContentResolver().unregisterContentObserver(mImageObserver);
            getContentResolver().unregisterContentObserver(mVideoObserver);
            AutoBackupManager.deviceUploadSuccessCountMap.clear();
            AutoBackupManager.deviceUploadCountMap.clear();
            AutoBackupManager.deviceUploadFailCountMap.clear();

            if (mScheduledFuture != null) {
                mScheduledFuture.cancel(true);
            }

            mWdFileManager.removeCacheListener(mProgressBarListener);
            mWdFileManager.removeConnectionListener(AutoBackupJobSchedulerService.this);
            // Clearing the field lets a later initWdFileManager attach the listeners again instead
            // of skipping them. It also stops onTaskCountUpdate from writing to the database.
            mWdFileManager = null;
        }
    };

    @Override
    public void onCreate() {

        try {
            super.onCreate();
            Log.d(TAG, "AutobackupJobScheduler onCreate");
            mApplication = (WdFilesApplication) getApplication();
            initWdFileManager();
            //如果不是手工上传就直接打开
            if (!getManuallyUploadStatus(this)) {
                AutoBackupJobSchedulerService.openManuallyUploadImmediately(this);
            }
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        Log.d(TAG, "onStartJob");
        try {
            // Kept so that the broadcast receiver can pass these parameters to jobFinished.
            this.parameters = parameters;
            initWdFileManager();
            String action = parameters.getExtras().getString("JobSchedulerAction");

            ContentResolver resolver = getContentResolver();
            // Unregistering first keeps each observer registered only once when the job starts
            // again.
            resolver.unregisterContentObserver(mImageObserver);
            resolver.unregisterContentObserver(mVideoObserver);

            resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mImageObserver);
            resolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mVideoObserver);

            // Only this trigger action scans at once, on a short-task thread. Any other start
            // waits for a media or connection event and its 10-second delay.
            if (action != null && TextUtils.equals("com.selrovik.wd2go.action.MEDIA_STORE_OBSERVER_TRIGGER", action)) {
                ThreadPool.excuteShortTask(new MediaStoreTask());
            }

            IntentFilter filter2 = new IntentFilter(ACTION_JOB_FINISHED);
            LocalBroadcastManager.getInstance(this).registerReceiver(backupFinishedReceiver, filter2);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "onStopJob");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(backupFinishedReceiver);
        getContentResolver().unregisterContentObserver(mImageObserver);
        getContentResolver().unregisterContentObserver(mVideoObserver);
        if (mScheduledFuture != null) {
            mScheduledFuture.cancel(true);
        }
        // Null-checked because the finish receiver may already have detached the manager.
        if (mWdFileManager != null) {
            mWdFileManager.removeCacheListener(mProgressBarListener);
            mWdFileManager.removeConnectionListener(AutoBackupJobSchedulerService.this);
            mWdFileManager = null;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            Log.d(TAG, "onDestroyService called :: ");
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }

    }

    private JobParameters parameters;


    /**
     * The Handler is built when the field is set up, so change callbacks are posted to the thread
     * that creates the service. Both onChange overloads end in onEventChange, and the changed Uri
     * is ignored.
     */
    private ContentObserver mImageObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, final Uri uri) {
            onEventChange();
        }
    };
    private ContentObserver mVideoObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, final Uri uri) {
            onEventChange();
        }
    };

    /**
     * The pending or running delayed scan. It is replaced on every event and cancelled when the
     * job ends or stops.
     */
    private ScheduledFuture mScheduledFuture;

    @Override
    public void onConnectionChanged(Boolean isConnected, String connectionInfo) {
        // Reacts only to a definite connect that carries connection info; a disconnect or a null
        // value is ignored.
        if (isConnected != null && isConnected && connectionInfo != null) {
            onEventChange();
        }
    }

    /**
     * Returns true only if a timestamp is stored and the current time is strictly after it. A
     * value of -1 or a time in the future returns false.
     */
    public boolean getManuallyUploadStatus(Context context) {
        boolean status = false;
        long statusLong = PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(MANUALLY_UPLOAD_STATUS, -1);
        if (statusLong == -1) {
            status = false;
        } else {
            status = System.currentTimeMillis() > statusLong;
        }

        return status;
    }

    /**
     * Debounces events: each call cancels a scan that has not started yet and schedules a new one.
     * For example, events at 0 s, 3 s and 8 s lead to one scan at 18 s.
     */
    public void onEventChange() {
        Log.d(TAG, "[" + Thread.currentThread().getId() + "] onEventChange");

        if (mScheduledFuture != null && !mScheduledFuture.isDone()) {
            Log.i(TAG, "cancel task-->");
            // With false, a scan that has already started keeps running to the end, so a second
            // scan can start after it.
            mScheduledFuture.cancel(false);
        }
        mScheduledFuture = ThreadPool.schedule(new MediaStoreTask(), UPLOAD_INTERVAL, TimeUnit.MILLISECONDS);
    }

    private class MediaStoreTask implements Runnable {
        @Override
        public void run() {
            Log.i(TAG, "MediaStoreTask run-->");
            scanningMediaFile();
        }
    }

    /**
     * The isInterrupted checks between steps let cancel(true), from the receiver or onStopJob,
     * stop a scan that is running before it reaches the network and the database.
     */
    public void scanningMediaFile() {
        try {
            Log.d(TAG, "[" + Thread.currentThread().getId() + "] scanningMediaFile run");


            // Scans never run in demo mode, or when the demo flag is missing.
            if (mApplication == null || mApplication.mIsDemo == null || mApplication.mIsDemo.get()) {
                return;
            }

            if (!getManuallyUploadStatus(this)) {
                return;
            }

            initWdFileManager();

            if (mWdFileManager == null || Thread.currentThread().isInterrupted()) {
                return;
            }
            if (!mWdFileManager.canBackupInCurrentNetwork()) {
                return;
            }
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            List<Device> deviceList = mWdFileManager.getDevices();

            if (deviceList == null || deviceList.isEmpty() || Thread.currentThread().isInterrupted()) {
                return;
            }

            // Devices are processed in the order set by CompareUtils.sortDeviceList, and the
            // combined task list keeps that order.
            CompareUtils.sortDeviceList(deviceList);

            List<WdActivity> tasks = new ArrayList<>();
            for (Device device : deviceList) {
                if (!device.isAutoUploadEnabled()) {
                    continue;
                }
                AutoBackupScanner autoBackupScanner = new AutoBackupScanner(this, device);
                // The scan starts at the device's last saved scan time, so only files newer than
                // that are returned.
                long scanTime = device.autoUploadDate;

                Log.i(TAG, "scanning--time=" + scanTime);
                List<WdActivity> deviceTaskList = autoBackupScanner.scanning(scanTime);
                Log.i(TAG, "deviceTaskList " + deviceTaskList.size());

                if (deviceTaskList == null || deviceTaskList.size() <= 0) {
                    continue;
                }
                // Moves the device's scan time forward to the newest createdDate found and saves
                // it before filtering. Files that are filtered out are therefore not scanned
                // again. For example, a scan time of 1000 with files created at 1200 and 1500
                // gives 1500.
                long activityDate = scanTime;
                for (WdActivity activity : deviceTaskList) {
                    if (activity.createdDate > activityDate) {
                        activityDate = activity.createdDate;
                    }
                }
                device.autoUploadDate = activityDate;
                mWdFileManager.getDatabaseAgent().update(device);


                deviceTaskList = filterWdActivity(deviceTaskList);

                if (deviceTaskList.isEmpty()) {
                    // An empty filtered list skips only this device.
                    continue;
                }

                // Grouping runs before the insert so that each task is saved with its groupId
                // already set.
                groupUploadWdActivity(deviceTaskList);
                insertWdActivityToDB(deviceTaskList);

                // These counts are read before this batch is counted in startUploadFile. When
                // every earlier upload has succeeded or failed, the device's backup state is
                // cleared so the new batch starts fresh.
                String deviceId = device.id;
                Integer successCount = AutoBackupManager.deviceUploadSuccessCountMap.get(deviceId);
                Integer uploadCount = AutoBackupManager.deviceUploadCountMap.get(deviceId);
                Integer failCount = AutoBackupManager.deviceUploadFailCountMap.get(deviceId);
                if (failCount == null) {
                    failCount = 0;
                }

                if (successCount != null && uploadCount.intValue() == (successCount.intValue() + failCount)) {
                    AutoBackupManager.clearBackupDevice(deviceId);
                }
                tasks.addAll(deviceTaskList);
            }

            // All devices' tasks are queued together after the loop, and the "backing up" layout
            // is shown only if there is at least one task.
            if (tasks.size() > 0) {
                startUploadFile(tasks, this);
                showBackingUpLayout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "[" + Thread.currentThread().getId() + "] scanningMediaFile exit");
    }

    //如果待备份的数量不少于五个，只显示一个layout
    private void groupUploadWdActivity(List<WdActivity> pictureTasks) {

        WdActivity groupActivity = null;
        if (pictureTasks.size() >= GROUP_NUM) {
            int itemCount = 0;

            long size = 0;
            for (WdActivity activity : pictureTasks) {
                itemCount++;
                size += activity.size;
            }


            groupActivity = new WdActivity(pictureTasks.get(0).getDevice(), "Upload");
            groupActivity.fileCount = itemCount;
            groupActivity.folderCount = 0;
            groupActivity.isFolder = true;
            groupActivity.size = size;
            groupActivity.uploadDeviceId = pictureTasks.get(0).getUploadDevice().id;
            // folderCount is 0, so the count used for the plural name equals the number of files.
            itemCount += groupActivity.folderCount;
            groupActivity.name = String.format(mApplication.getResources().getQuantityString(R.plurals.items_count, itemCount), itemCount);
            mWdFileManager.getDatabaseAgent().insertOrUpdateWdActivity(groupActivity);
        }

        for (WdActivity activity : pictureTasks) {
            if (groupActivity != null) {
                activity.groupId = groupActivity.id;
            }
        }
    }

    /**
     * The null check makes sure the cache and connection listeners are added only once for each
     * manager reference. The finish receiver and onStopJob clear the field so the listeners can be
     * added again.
     */
    private void initWdFileManager() {
        if (mWdFileManager == null) {
            mWdFileManager = mApplication.getWdFileManager();
            mWdFileManager.addCacheListener(mProgressBarListener);
            mWdFileManager.addConnectionListener(AutoBackupJobSchedulerService.this);
        }
    }

    /**
     * Builds a new list of the tasks that have no matching activity yet, matched on device, upload
     * device, type and path. The input list is not changed.
     */
    private List<WdActivity> filterWdActivity(List<WdActivity> tasks) {
        List<WdActivity> wdActivityList = new ArrayList<WdActivity>();

        for (WdActivity activity : tasks) {
            //如果该文件已经同步过了或者正在同步，就跳过
            if (mWdFileManager.isWdActivityExist(activity.deviceId, activity.uploadDeviceId, activity.activityType, activity.fullPath)) {
                continue;
            }
            wdActivityList.add(activity);
        }

        Log.i(TAG, "filterWdactivity  size-->" + wdActivityList.size());
        return wdActivityList;
    }

    /**
     * For each upload task, it saves the task and then records a matching "Download" entry for the
     * same file, marked as cancelled with its transfers complete. Each save is wrapped on its own,
     * so one failure is logged and the loop goes on.
     */
    private void insertWdActivityToDB(List<WdActivity> tasks) {
        for (WdActivity activity : tasks) {
            try {
                mWdFileManager.getDatabaseAgent().insertOrUpdateWdActivity(activity);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }

            WdActivity downloadActivity = new WdActivity();
            downloadActivity.deviceId = activity.getDevice().id;
            downloadActivity.uploadDeviceId = activity.uploadDeviceId;
            downloadActivity.fullPath = activity.fullPath;
            downloadActivity.downloadPath = activity.downloadPath;
            downloadActivity.uploadPath = activity.uploadPath;
            downloadActivity.name = activity.name;
            downloadActivity.size = activity.size;
            downloadActivity.downloadSize = activity.size;
            downloadActivity.uploadSize = activity.size;
            downloadActivity.createdDate = activity.createdDate;
            downloadActivity.modifiedDate = activity.modifiedDate;
            downloadActivity.isFolder = activity.isFolder;
            downloadActivity.status = GlobalConstant.WdActivityStatus.CANCELED;
            downloadActivity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
            downloadActivity.uploadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
            downloadActivity.activityType = "Download";
            downloadActivity.activityDate = activity.activityDate;
            downloadActivity.mDatabaseAgent = mWdFileManager.getDatabaseAgent();
            downloadActivity.setDevice(activity.getDevice());
            // The id comes from the device, path and "Download" type, so it matches any existing
            // download record for the same file.
            downloadActivity.id = WdActivity.generateWdActivityId(downloadActivity.deviceId, downloadActivity.fullPath, downloadActivity.activityType);

            WdActivity localWdActivity = mWdFileManager.getClippedById(downloadActivity.id);
            // If a download record with the same id and path exists, its status is kept instead of
            // CANCELED.
            if (localWdActivity != null && StringUtils.isEquals(localWdActivity.fullPath, downloadActivity.fullPath)) {
                downloadActivity.status = localWdActivity.status;
            }
            try {
                mWdFileManager.getWdFileSystem(null).addToWdActivity(downloadActivity);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }
    }

    AbstractProgressBarListener mProgressBarListener = new AbstractProgressBarListener() {
        @Override
        public void onTaskCountUpdate(int count, final WdActivity downloadActivity) {
            try {
                Log.d(TAG, ">>> JobScheduler onTaskCountUpdate called " + downloadActivity);
                if (downloadActivity == null) return;
                if ("Upload".equals(downloadActivity.activityType)
                        && downloadActivity.uploadStatus == GlobalConstant.WdActivityStatus.COMPLETED
                        && downloadActivity.autoUpload) {

                    String uploadDeviceId = downloadActivity.uploadDeviceId;
                    Integer uploadCount = AutoBackupManager.deviceUploadCountMap.get(uploadDeviceId);
                    if (uploadCount == null) {
                        uploadCount = 0;
                    }
                    Integer successCount = AutoBackupManager.deviceUploadSuccessCountMap.get(uploadDeviceId);
                    if (successCount == null) {
                        successCount = 0;
                    }

                    if (successCount >= uploadCount) {
                        return;
                    }
                    downloadActivity.activityDate = System.currentTimeMillis();

                    if (mWdFileManager != null) {
                        mWdFileManager.getDatabaseAgent().update(downloadActivity);
                    }

                    // Raises the success count before the complete layout check, so the last
                    // success can switch the screen to complete.
                    showSuccessNotification(AutoBackupJobSchedulerService.this, downloadActivity);

                    showBackingCompleteLayout();
                }
            } catch (Exception e) {
                Log.w(TAG, e.getMessage(), e);

            }

        }

        @Override
        public boolean onFailed(WdActivity wdActivity) {
            Log.d(TAG, ">>> JobScheduler onFailed called " + wdActivity);
            if (wdActivity == null) return false;
            if ("Upload".equals(wdActivity.activityType)
                    && wdActivity.uploadStatus == GlobalConstant.WdActivityStatus.FAILED
                    && wdActivity.autoUpload) {

                Device device = wdActivity.getUploadDevice();
                Integer failCount = AutoBackupManager.deviceUploadFailCountMap.get(device.id);
                if (failCount == null) {
                    failCount = 0;
                }

                AutoBackupManager.deviceUploadFailCountMap.put(device.id, failCount + 1);

                showBackingCompleteLayout();
            }
            return false;
        }

    };

    private void showBackingUpLayout() {
        final MyDeviceActivity activity = mApplication.getMyDeviceActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.showBackingUpLayout();
                }
            });
        }
    }

    /**
     * Checks the host device, because a null device is passed to isDeviceBackingComplete.
     */
    private void showBackingCompleteLayout() {
        final MyDeviceActivity activity = mApplication.getMyDeviceActivity();
        if (activity != null && isDeviceBackingComplete(activity, null)) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.showBackingCompleteLayout();
                }
            });
        }
    }

    /**
     * Uses the application's file manager, not the field, so it still works after the job has
     * cleared the field. Each task adds one to its upload device's queued count before it is
     * handed to addTask.
     */
    public void startUploadFile(List<WdActivity> tasks, Context context) {
        if (tasks != null && tasks.size() > 0) {
            WdFilesApplication mWdFilesApplication = (WdFilesApplication) context.getApplicationContext();
            WdFileManager mWdFileManager = mWdFilesApplication.getWdFileManager();
            for (WdActivity activity : tasks) {
                try {
                    Log.d(TAG, "StartUploadFile :: " + activity.fullPath);
                    String deviceId = activity.uploadDeviceId;
                    Integer uploadCount = AutoBackupManager.deviceUploadCountMap.get(deviceId);
                    if (uploadCount == null) {
                        uploadCount = 0;
                    }
                    AutoBackupManager.deviceUploadCountMap.put(deviceId, uploadCount + 1);
                    mWdFileManager.addTask(activity);

                } catch (ResponseException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Synchronized so that the read-increment-write of the success count is done by one thread at
     * a time on this service. The new total is shown in the notification.
     */
    public synchronized void showSuccessNotification(Context context, WdActivity activity) {
        Integer count = AutoBackupManager.deviceUploadSuccessCountMap.get(activity.uploadDeviceId);
        if (count == null) {
            count = 0;
        }
        count++;
        AutoBackupManager.deviceUploadSuccessCountMap.put(activity.uploadDeviceId, count);
        NotificationUtils.showAutoUploadNotification(context, activity, count);
    }

    public static boolean isDeviceBackingUp(Context context, Device device) {
        return AutoBackupManager.BACKING_UP == getDeviceBackingStatus(context, device);
    }

    public static boolean isDeviceBackingComplete(Context context, Device device) {
        return AutoBackupManager.BACKING_COMPLETE == getDeviceBackingStatus(context, device);
    }

    /**
     * @return -1: nothing (default), 2: backing up, 3: backing complete
     */
    private static int getDeviceBackingStatus(Context context, Device device) {
        try {
            if (device == null) {
                // A null device means the host device.
                device = DeviceManager.getInstance().getHostDevice();
            }

            if (device == null || TextUtils.isEmpty(device.id)) {
                return -1;
            }

            if (context != null) {
                WdFilesApplication mWdFilesApplication = (WdFilesApplication) context.getApplicationContext();
                WdFileManager mWdFileManager = mWdFilesApplication.getWdFileManager();
                Device databaseDevice = mWdFileManager.getDeviceById(device.id);
                if (databaseDevice != null) {
                    // Takes the auto-upload setting from the stored device, so a device object
                    // that is out of date does not decide the result.
                    device.autoUpload = databaseDevice.autoUpload;
                }
            }

            if (!device.isAutoUploadEnabled()) {
                return -1;
            }

            int uploadCount = 0;
            if (!AutoBackupManager.deviceUploadCountMap.isEmpty()) {
                uploadCount = AutoBackupManager.deviceUploadCountMap.get(device.id);
            }

            // No queued uploads means there is no backup state to report.
            if (uploadCount <= 0) {
                return -1;
            }

            int finishCount = 0;
            if (!AutoBackupManager.deviceUploadSuccessCountMap.isEmpty()
                    && AutoBackupManager.deviceUploadSuccessCountMap.get(device.id) != null) {
                finishCount = AutoBackupManager.deviceUploadSuccessCountMap.get(device.id);
            }

            int failCount = 0;
            if (!AutoBackupManager.deviceUploadFailCountMap.isEmpty()
                    && AutoBackupManager.deviceUploadFailCountMap.get(device.id) != null) {
                failCount = AutoBackupManager.deviceUploadFailCountMap.get(device.id);
            }
            finishCount += failCount;

            if (uploadCount > finishCount) {
                return AutoBackupManager.BACKING_UP;
            } else if (uploadCount == finishCount) {
                return AutoBackupManager.BACKING_COMPLETE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

}
