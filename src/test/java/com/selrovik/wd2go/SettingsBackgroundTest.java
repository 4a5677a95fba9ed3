/*
 * Runs the app's settings screen, cache clearing, auto backup scheduling and scanning, reminder
 * alarms, in-app and push notifications, push registration and the health report under
 * Robolectric, against a NasServer rooted in a per-test temporary folder. Before each test, setUp
 * stores a device bound to that server with model WDMC and makes it the host device, so each test
 * starts from one known NAS. Background work is awaited by idling the main looper inside bounded
 * polling loops. Process-wide singletons are cleared by reflection, and static flags are reset in
 * tearDown, so one test's state does not carry into the next.
 */
package com.selrovik.wd2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PersistableBundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.TextView;

import com.selrovik.host.NasStandIn;
import com.selrovik.stub.CloudServer;
import com.selrovik.stub.NasServer;
import com.selrovik.wd2go.analytics.WDAnalytics;
import com.selrovik.wd2go.analytics.health.HealthChecker;
import com.selrovik.wd2go.analytics.health.NasTester;
import com.selrovik.wd2go.autobackup.AutoBackupManager;
import com.selrovik.wd2go.autobackup.service.AutoBackupJobSchedulerService;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.impl.CloudStandIn;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.core.impl.WdActivityManagerImpl;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.notification.NotificationDisplayActivity;
import com.selrovik.wd2go.push.LocalStorage;
import com.selrovik.wd2go.push.MyCloudPushReceiver;
import com.selrovik.wd2go.push.MyCloudRegistrationIntentService;
import com.selrovik.wd2go.push.PushNotificationHandler;
import com.selrovik.wd2go.receiver.WD2goBroadcastReceiver;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.activity.SettingPreferenceActivity;
import com.selrovik.wd2go.util.AesCryptoUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.NotificationUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The settings, auto backup, notification, push and health report jobs, through the app's own
 * classes and the NAS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsBackgroundTest {
    /**
     * Gives each test fresh folders for the NAS root and the cloud files, and removes them after
     * the test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final WdFilesApplication mApp = (WdFilesApplication) RuntimeEnvironment.getApplication();
    private File mRoot;
    private NasServer mServer;
    private WdFileManager mManager;
    private Device mDevice;

    @Before
    public void setUp() throws Exception {
        // Creates the NAS root with a Public share; the download and upload tests read and write
        // their files under Public.
        mRoot = mFolder.newFolder("nas");
        new File(mRoot, "Public").mkdirs();
        mServer = new NasServer(mRoot);
        mManager = mApp.getWdFileManager();
        mDevice = NasStandIn.device(mServer);
        // WDMC is the model the in-app notification tests match against the devices_info lists.
        mDevice.deviceType.modelNumber = "WDMC";
        mDevice.deviceOrionVersion = "2.7";
        NasStandIn.store(mDevice);
        // From here on the screens and services under test work on this NAS.
        DeviceManager.getInstance().setHostDevice(mDevice);
    }

    @After
    public void tearDown() {
        // These static flags outlive the test, and anErrorStartsTheHealthReportAndSubmitsIt turns
        // both on, so they are reset here for the tests that follow.
        WDAnalytics.isEnabled = false;
        Log.DEBUG.set(false);
        // Stops the NasServer started in setUp, also when the test failed.
        mServer.stop();
    }

    @Test
    public void aChangedSettingIsKept() {
        // setup() takes the activity through create, start and resume, so its preferences exist
        // and can be looked up by key.
        SettingPreferenceActivity settings = Robolectric.buildActivity(SettingPreferenceActivity.class).setup().get();
        ListPreference warn = (ListPreference) settings.findPreference("data_plan_warn");
        // What the list dialog does when "Don't warn" is picked.
        assertTrue(warn.getOnPreferenceChangeListener().onPreferenceChange(warn, "1"));
        // The listener only approves the change; setValue is what stores "1" in the shared
        // preferences.
        warn.setValue("1");
        settings.finish();

        // A second activity reads the stored value afresh, so the summary shows the value was
        // persisted rather than only held by the first screen.
        settings = Robolectric.buildActivity(SettingPreferenceActivity.class).setup().get();
        assertEquals("Don't warn", settings.findPreference("data_plan_warn").getSummary().toString());
        // The same stored setting has to reach the file manager's configuration as well.
        assertFalse(mManager.getConfiguration().showDataPlanWarn());
    }

    @Test
    public void theBackupOptionsAreBuiltAgainWhenTheSettingsAreRecreated() {
        ActivityController<SettingPreferenceActivity> controller = Robolectric.buildActivity(SettingPreferenceActivity.class).setup();
        Preference backup = controller.get().findPreference(mApp.getString(R.string.pref_auto_backup_list_pref_key));
        // Opens the backup options fragment; idling the main looper lets the fragment transaction
        // commit before the activity is recreated.
        backup.getOnPreferenceClickListener().onPreferenceClick(backup);
        shadowOf(Looper.getMainLooper()).idle();
        // As after process death: the system builds the open fragment again through its empty constructor.
        controller.recreate();
        PreferenceFragment options = (PreferenceFragment) controller.get().getFragmentManager().findFragmentByTag("EnableBackupFragment");
        ListPreference device = (ListPreference) options.findPreference(mApp.getString(R.string.pref_auto_backup_device_key));
        // The device list is rebuilt from the stored devices, and its first entry is expected to
        // be the NAS stored in setUp.
        assertEquals("NAS", device.getEntries()[0].toString());
    }

    @Test
    public void clearingTheCacheRemovesTheDownloadedFiles() throws Exception {
        // Sixteen bytes: "quarterly" (9), a space (1) and "report" (6), which matches report.size
        // below.
        Files.write(new File(mRoot, "Public/report.txt").toPath(), "quarterly report".getBytes("UTF-8"));
        WdFile report = new WdFile(mDevice, "/Public/report.txt", null, null);
        report.name = "report.txt";
        report.size = 16;
        // Opened for viewing: downloaded into the app's cache.
        WdActivity download = new WdActivity(report);
        // Points the download at the cache directory, which clear_cache empties later.
        download.setDownloadedFile(WdActivityManagerImpl.getInstance().generateDownloadPathToCacheDir(download));
        mManager.getWdFileSystem(mDevice).addToWdActivity(download);
        // addTask starts the download in the background, and the loop below waits for it.
        mManager.addTask(download);
        File cached = download.getDownloadedFile();
        // Polls up to 100 times with 100 ms pauses (about 10 s at most) until the cached file
        // exists with all 16 bytes, so a partly written file does not pass.
        for (int i = 0; i < 100 && !(cached.exists() && cached.length() == 16); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(cached.exists());

        SettingPreferenceActivity settings = Robolectric.buildActivity(SettingPreferenceActivity.class).setup().get();
        Preference clear = settings.findPreference("clear_cache");
        // The click shows a confirmation dialog, and its positive button starts the clearing.
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A result code of 0 is Activity.RESULT_CANCELED, which means no result was set yet; the
        // loop polls for about 5 s (100 × 50 ms).
        for (int i = 0; i < 100 && shadowOf(settings).getResultCode() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(SettingPreferenceActivity.RESULT_CLEAR_CACHE, shadowOf(settings).getResultCode());
        assertFalse(cached.exists());
        // The download's entry under "root" goes away with the cache, not only the file on disk.
        assertTrue(mManager.getWdActivityList("root").isEmpty());
    }

    /** The photo the camera took, as the media store lists it. */
    public static class CameraRoll extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; newPhotoWithBackupOn sets it
         * before registering the provider.
         */
        static File sPhoto;

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // The cursor takes exactly the columns the caller asked for, in the caller's order.
            MatrixCursor cursor = new MatrixCursor(columns);
            long taken = sPhoto.lastModified();
            // A row is added only for image URIs and only when the photo's last-modified time in
            // ms is later than args[0]. For example, with args[0] at "4000" and a photo modified
            // at 5000 ms, the row is added; args must hold a number in its first element, or
            // parsing throws.
            if (uri.toString().contains("images") && taken > Long.parseLong(args[0])) {
                // Nine values in the caller's column order, so the scan must ask for exactly nine
                // columns or MatrixCursor.addRow throws IllegalArgumentException. The time goes in
                // twice as seconds (5000 ms gives 5) and once in ms.
                cursor.addRow(new Object[]{1, sPhoto.getAbsolutePath(), sPhoto.length(), sPhoto.getName(),
                        "image/jpeg", sPhoto.getName(), taken / 1000, taken / 1000, taken});
            }
            return cursor;
        }

        /**
         * The remaining operations do nothing; only query is used, to list the photo.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void aNewPhotoIsUploadedOnceAutoBackupIsOn() throws Exception {
        // Writes a 5-byte photo and turns backup on before any scan runs.
        File photo = newPhotoWithBackupOn("IMG_0001.jpg");
        // Leaving the backup options screen asks the receiver for a scan.
        mApp.sendBroadcast(new Intent(mApp, WD2goBroadcastReceiver.class)
                .setAction(GlobalConstant.AutoBackup.ACTION_MEDIA_STORE_OBSERVER_TRIGGER));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver schedules the job under AUTO_BACK_UP_ID, and the job's extras carry the
        // action that triggered it.
        JobInfo job = mApp.getSystemService(JobScheduler.class).getPendingJob(GlobalConstant.AutoBackup.AUTO_BACK_UP_ID);
        assertEquals(GlobalConstant.AutoBackup.ACTION_MEDIA_STORE_OBSERVER_TRIGGER,
                job.getExtras().getString(GlobalConstant.AutoBackup.ACTION_JOB_SCHEDULER));

        // The job's scan (what it runs on the trigger) queues the upload.
        AutoBackupJobSchedulerService service = Robolectric.setupService(AutoBackupJobSchedulerService.class);
        Thread.sleep(5);
        // Runs the scan that the job runs on the trigger, here on the test thread.
        service.scanningMediaFile();
        File uploaded = null;
        // Polls for about 10 s. find searches Public recursively, so the photo is found in
        // whatever folder the backup puts it.
        for (int i = 0; i < 100 && uploaded == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            uploaded = find(new File(mRoot, "Public"), photo.getName());
            Thread.sleep(100);
        }
        assertNotNull("the photo is on the NAS", uploaded);
        // Equal lengths (5 bytes) show the whole file arrived.
        assertEquals(photo.length(), uploaded.length());
    }

    @Test
    public void aLaterBackupJobStillCountsItsUploads() throws Exception {
        newPhotoWithBackupOn("IMG_0002.jpg");

        // A first job ends, then the next one starts in the same service and scans.
        AutoBackupJobSchedulerService service = Robolectric.setupService(AutoBackupJobSchedulerService.class);
        // Parameters with AUTO_BACK_UP_ID and empty extras, so no trigger action is set; the same
        // object serves both starts.
        JobParameters job = new JobParameters(null, null, GlobalConstant.AutoBackup.AUTO_BACK_UP_ID,
                new PersistableBundle(), null, null, 0, false, false, false, null, null, null);
        service.onStartJob(job);
        // The finished broadcast goes through LocalBroadcastManager and is handled on the main
        // looper, so the idle must come before the second start.
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent(AutoBackupJobSchedulerService.ACTION_JOB_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        service.onStartJob(job);
        Thread.sleep(5);
        service.scanningMediaFile();
        // Waits, for about 10 s at most, until the device's entry appears in the static upload
        // count map.
        for (int i = 0; i < 100 && AutoBackupManager.deviceUploadSuccessCountMap.get(mDevice.id) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // The second job's upload is counted once for the device, even though an earlier job
        // already ended in the same service.
        assertEquals(Integer.valueOf(1), AutoBackupManager.deviceUploadSuccessCountMap.get(mDevice.id));
    }

    @Test
    public void turningAutoBackupOffCancelsAJobScheduledByAnEarlierProcess() {
        // Scheduled before the app restarted: JobScheduler still holds it, this process never scheduled it.
        JobScheduler jobs = mApp.getSystemService(JobScheduler.class);
        // JobInfo.Builder.build rejects a job with no constraints, so a 10 s override deadline is
        // set; the id is the one the app schedules its backup job under.
        jobs.schedule(new JobInfo.Builder(GlobalConstant.AutoBackup.AUTO_BACK_UP_ID,
                new ComponentName(mApp, AutoBackupJobSchedulerService.class)).setOverrideDeadline(10000).build());
        mApp.sendBroadcast(new Intent(mApp, WD2goBroadcastReceiver.class)
                .setAction(GlobalConstant.AutoBackup.ACTION_MEDIA_STORE_OBSERVER_STOP));
        shadowOf(Looper.getMainLooper()).idle();
        // Passes only if the stop action removes the job that JobScheduler already holds.
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    /** A new photo in the camera roll, with backup on for the NAS over any network (the backup options). */
    private File newPhotoWithBackupOn(String name) throws Exception {
        // The file lies under DCIM/Camera in Robolectric's external storage directory, and
        // CameraRoll reports this absolute path as the photo's.
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        CameraRoll.sPhoto = photo;
        // Registers CameraRoll under the media store authority, so MediaStore queries reach it.
        Robolectric.setupContentProvider(CameraRoll.class, MediaStore.AUTHORITY);
        mDevice.autoUpload = true;
        // Writes autoUpload through the database agent, so code that reads the device back from
        // the database sees backup on.
        mManager.getDatabaseAgent().update(mDevice);
        // Sets the network rule before any scan reads it.
        AutoBackupManager.setBackupNetworkSetting(mApp, AutoBackupManager.MOBILE_DATA);
        return photo;
    }

    /**
     * Depth-first search of dir for a file named name; returns the first match or null. listFiles
     * gives null for a missing or unreadable directory, and that case is treated as empty.
     */
    private static File find(File dir, String name) {
        File[] children = dir.listFiles();
        for (File child : children != null ? children : new File[0]) {
            // A subdirectory is searched fully before its later siblings are checked, so a match
            // deep in an earlier folder wins.
            File found = child.isDirectory() ? find(child, name) : (child.getName().equals(name) ? child : null);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theDailyReminderShowsANotification() throws Exception {
        // Schedules the reminder alarm; the test then fires the alarm's PendingIntent itself
        // instead of waiting for the alarm time.
        NotificationUtils.registerAutobackupLocalNotification(mApp);
        AlarmManager alarms = mApp.getSystemService(AlarmManager.class);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        // Delivers what the PendingIntent sent, which posts the notification.
        shadowOf(Looper.getMainLooper()).idle();

        // get(0) needs at least one posted notification; with none, this throws
        // IndexOutOfBoundsException.
        Notification reminder = shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(mApp.getString(R.string.autobackup_reminder), shadowOf(reminder).getContentText().toString());
    }

    @Test
    public void anInAppNotificationIsShownFromFetchedJson() throws Exception {
        // What the notification server serves: its info file and the English message file it names.
        File folder = mFolder.newFolder("cloud");
        new File(folder, "notifications/msgs/en-us").mkdirs();
        // devices_info lists WDMC, the model set in setUp, under group P3. message_base_URL is a
        // pattern with two %@ placeholders, and the message file sits under msgs/en-us to match
        // it.
        Files.write(new File(folder, "notifications/notifications_info.json").toPath(), ("{\"version\":1,"
                + "\"show_forced_notification\":0,\"message_base_URL\":\"%@/msgs/%@/messages.json\","
                + "\"devices_info\":[{\"id\":\"P3\",\"badge_id\":\"badge_p3\",\"devices\":[\"WDMC\"]}]}").getBytes("UTF-8"));
        // Holds the full_support_notification message, whose title and description the popup must
        // show.
        Files.write(new File(folder, "notifications/msgs/en-us/messages.json").toPath(), ("{\"notification\":[{\"id\":"
                + "\"full_support_notification\",\"notification\":"
                + "{\"title\":\"Update ready\",\"description\":\"The new firmware is ready.\"}}]}").getBytes("UTF-8"));
        // Serves the folder's files; it is stopped in finally even if the wait fails.
        CloudServer server = CloudStandIn.start(folder);
        try {
            // Drops the instance an earlier test built with its own application context.
            forgetSingleton(com.selrovik.wd2go.notification.NotificationManager.class, "inappNotificationManager");
            com.selrovik.wd2go.notification.NotificationManager notifications =
                    com.selrovik.wd2go.notification.NotificationManager.getInstance(mApp);
            notifications.setDeviceList(Collections.singletonList(mDevice));
            // Fetches the JSON in the background; the wait lasts until an activity start is
            // recorded.
            notifications.doRestApiCall();
            NasStandIn.waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        } finally {
            server.stop();
        }

        // The shadow keeps the started intent, so it can still be read after the server has
        // stopped.
        Intent shown = shadowOf(mApp).getNextStartedActivity();
        assertEquals(NotificationDisplayActivity.class.getName(), shown.getComponent().getClassName());
        // Building the activity from that intent shows the popup dialog that the asserts read.
        Robolectric.buildActivity(NotificationDisplayActivity.class, shown).setup();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Update ready", ((TextView) popup.findViewById(R.id.title)).getText().toString());
        assertEquals("The new firmware is ready.", ((TextView) popup.findViewById(R.id.description)).getText().toString());
        // The first child of l_lyt holds the device's name, which is expected to be "NAS".
        assertEquals("NAS", ((TextView) ((android.view.ViewGroup) popup.findViewById(R.id.l_lyt)).getChildAt(0)).getText().toString());
    }

    @Test
    public void aDeviceWhoseModelIsPartOfAnEndOfSupportModelIsKept() throws Exception {
        forgetSingleton(com.selrovik.wd2go.notification.NotificationManager.class, "inappNotificationManager");
        com.selrovik.wd2go.notification.NotificationManager notifications =
                com.selrovik.wd2go.notification.NotificationManager.getInstance(mApp);
        notifications.setDeviceList(Collections.singletonList(mDevice));
        // The device count before the check, compared again after it.
        int devices = mManager.getDevices().size();
        // the fifth group holds the models whose support ended; the NAS's "WDMC" is not among them
        notifications.setInfoJson("{\"devices_info\":[{\"id\":\"P1\",\"devices\":[]},{\"id\":\"P2\",\"devices\":[]},"
                + "{\"id\":\"P3\",\"devices\":[]},{\"id\":\"P4\",\"devices\":[]},{\"id\":\"EOL\",\"devices\":[\"WDMCEX2\"]}]}");
        // WDMCEX2 begins with WDMC, so only an exact model match keeps the NAS off the
        // end-of-support list and in the device list.
        notifications.checkForEOSDevices();

        assertEquals(devices, mManager.getDevices().size());
        assertFalse(notifications.isEOSDevice("WDMC"));
    }

    @Test
    public void aPushMessageIsShownAsANotification() throws Exception {
        // Clears the handler instance so it is built again with this test's application.
        forgetSingleton(PushNotificationHandler.class, "instance");
        Intent push = new Intent(mApp, MyCloudPushReceiver.class)
                .putExtra("from", "sender").putExtra("message", "{\"sender\":\"Ann\"}");
        // create then startCommand hands the intent to the service as its first start (flags 0,
        // start id 1).
        Robolectric.buildService(MyCloudPushReceiver.class, push).create().startCommand(0, 1);

        Notification shown = shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The text is the JSON message's sender field, a space, and the
        // email_subject_description_content string.
        assertEquals("Ann " + mApp.getString(R.string.email_subject_description_content),
                shadowOf(shown).getContentText().toString());
    }

    @Test
    public void aPushTokenThePushServerMissedIsSentAgainOnTheNextRun() throws Exception {
        // Stores the account email, encrypted with AesCryptoUtils, under the preference key the
        // registration run is expected to read.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("wdmycloud.input1", AesCryptoUtils.encrypt("ada@example.com")).commit();
        // The push server is down on the first run.
        Robolectric.buildIntentService(MyCloudRegistrationIntentService.class).handleIntent();
        // With no CloudServer running, the registration fails and no key is stored.
        assertTrue(TextUtils.isEmpty(LocalStorage.getRegistrationKey(mApp)));

        // A fresh cloud folder; the CloudServer now answers, so the second run can register.
        CloudServer server = CloudStandIn.start(mFolder.newFolder("cloud"));
        try {
            Robolectric.buildIntentService(MyCloudRegistrationIntentService.class).handleIntent();
            // The push server records the recipient under id "1", with the email taken from the
            // preferences.
            assertEquals("ada@example.com", server.getPushServer().getRecipients().get("1").getString("email"));
        } finally {
            server.stop();
        }
        // The key is stored only after the run that reached the server.
        assertFalse(TextUtils.isEmpty(LocalStorage.getRegistrationKey(mApp)));
    }

    @Test
    public void tappingTheFirmwareUpdatedNotificationOpensMyDevices() throws Exception {
        // Clears the cached NotificationManager so the one belonging to this test's application is
        // used.
        forgetSingleton(NotificationUtils.class, "manager");
        mDevice.orionDeviceId = "42";
        NotificationUtils.showUpgradeFirmwareCompletedNotification(mApp, mDevice);

        // The notification is looked up under 42, the device's orionDeviceId.
        Notification shown = shadowOf(mApp.getSystemService(NotificationManager.class)).getNotification(42);
        // The tap's PendingIntent wraps an intent for MyDeviceActivity.
        assertEquals(MyDeviceActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anErrorStartsTheHealthReportAndSubmitsIt() throws Exception {
        // Reporting on, and debug logging on so the analytics call's log can be read.
        WDAnalytics.isEnabled = true;
        // Needed so the analytics call writes the log line that the last assert reads.
        Log.DEBUG.set(true);
        // setup() gives the screen its health checker, which is read below through the
        // mHealthChecker field.
        MyDeviceActivity screen = Robolectric.buildActivity(MyDeviceActivity.class).setup().get();
        screen.showResponseError(new ResponseException(500, "connection refused"));
        shadowOf(Looper.getMainLooper()).idle();
        // The checker runs on mHealthCheckerThread, and the test joins that thread for up to 60 s
        // before it reads the report.
        HealthChecker checker = (HealthChecker) field(screen, "mHealthChecker");
        ((Thread) field(checker, "mHealthCheckerThread")).join(60000);

        // The reporter sits behind the connectivity report manager; field walks up the
        // superclasses, so inherited fields are found too.
        Object reporter = field(field(checker, "mConnReportMgr"), "mReporter");
        Map<String, String> report = (Map<String, String>) field(reporter, "mAccumulatedParams");
        // cause holds the message, then the status code in parentheses, then the stack trace.
        assertTrue(report.get("cause").startsWith("msg=connection refused (500);trace="));
        // basic_info ends with nas_internet=1 for the NAS under test.
        assertTrue(report.get("basic_info").endsWith("nas_internet=1"));
        assertTrue(report.get("lan_access").startsWith("n_version="));
        assertTrue(report.containsKey("nas_device"));
        // Submitted: the analytics call logs the event it hands to the analytics library.
        assertTrue(ShadowLog.getLogsForTag("WDAnalytics").stream()
                .anyMatch(item -> item.msg.equals("WDAnalytics logEvent Connectivity Report")));
    }

    @Test
    public void theHealthReportTakesTheDeviceTypeFromTheDeviceUser() {
        // With the device's own type id at 0, the tester is expected to give "1".
        mDevice.orionDeviceTypeId = 0;
        assertEquals("1", new NasTester(mDevice).getDeviceTypeId());
    }

    /** The app keeps these for the life of its process, with the first context; each test has a new app. */
    private static void forgetSingleton(Class<?> owner, String name) throws Exception {
        // getDeclaredField finds only fields that owner itself declares, so name must not be
        // inherited.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        // A null target sets the static field; the next getInstance then builds a new instance.
        f.set(null, null);
    }

    /**
     * Reads a field by name from owner's class, or from the nearest superclass that declares it,
     * whatever its access. Throws NoSuchFieldException when no class in the chain has it.
     */
    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }
}
