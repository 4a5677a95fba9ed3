package com.selrovik.wd2go.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selrovik.host.NasStandIn;
import com.selrovik.stub.CloudServer;
import com.selrovik.stub.NasServer;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.impl.CloudStandIn;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The main screen's jobs, driven through its views from the start route, against the stand-in NAS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WdFilesApplication.class, qualifiers = "w360dp-h640dp")
public class MainScreenTest {
    /**
     * JUnit deletes this folder after each test, taking the NAS files and any cloud folder with
     * it.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * This is the folder the NAS serves. exists, gone, read and write resolve their paths against
     * it, so the tests see the NAS side of an operation directly on disk.
     */
    private File mRoot;
    private NasServer mServer;
    private WdFilesApplication mApp;
    private MyDeviceActivity mActivity;
    /**
     * The controller is kept so aTurnKeepsTheOpenFolderAndARebuildRestores can apply a
     * configuration change and a recreate to the same activity.
     */
    private ActivityController<MyDeviceActivity> mController;

    @Before
    public void setUp() throws Exception {
        mRoot = mFolder.newFolder("nas");
        new File(mRoot, "Public/Photos").mkdirs();
        new File(mRoot, "Documents").mkdirs();
        // "quarterly report" is 16 bytes, the size showsThePropertiesOfAFile expects as "16 B".
        write("Public/report.txt", "quarterly report");
        mServer = new NasServer(mRoot);
        Device device = NasStandIn.device(mServer);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A phone with free storage for the files it downloads.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        mApp = (WdFilesApplication) RuntimeEnvironment.getApplication();
        device.deviceOrionVersion = "2.7";
        NasStandIn.store(device);

        // A signed-in user past the EULA and the first screens: the start routes to the main screen.
        NasStandIn.pastTheFirstScreens();
        // Code that checks WRITE_EXTERNAL_STORAGE finds it granted, so download and upload paths
        // that write to the phone proceed.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(MyDeviceActivity.class.getName(), next.getComponent().getClassName());
        // The main screen is built from the splash's intent rather than a bare intent, so it
        // starts as the route starts it.
        mController = Robolectric.buildActivity(MyDeviceActivity.class, next).setup();
        mActivity = mController.get();
        // The device list loads asynchronously, so setUp returns only once the NAS is in the
        // adapter.
        waitFor(listed("NAS"));
    }

    @After
    public void tearDown() {
        DeviceManager.getInstance().setHostDevice(null);
        DeviceManager.getInstance().setGuestDevice(null);
        mServer.stop();
    }

    @Test
    public void listsTheDevicesAndOpensOne() throws Exception {
        // The phone's own storage is a device too, so the start shows the device list.
        assertTrue(names().contains("NAS"));
        // Opening the device replaces the device list with the NAS's shares, and Documents is one
        // of them.
        openDevice();
        assertTrue(names().contains("Documents"));
    }

    @Test
    public void browsesIntoAFolderAndBack() throws Exception {
        openDevice();
        click("Public");
        waitFor(listed("report.txt"));
        assertTrue(names().contains("Photos"));

        // Back from inside Public returns to the share level, where Documents is listed.
        mActivity.onBackPressed();
        waitFor(listed("Documents"));
    }

    @Test
    public void opensAFileInAViewer() throws Exception {
        // An activity with an ACTION_VIEW filter for text/plain is registered so that opening a
        // .txt file resolves to it.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.TextViewer");
        ShadowPackageManager packages = shadowOf(mApp.getPackageManager());
        packages.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        packages.addIntentFilterForActivity(viewer, filter);
        openDevice();
        click("Public");
        waitFor(listed("report.txt"));

        click("report.txt");
        // A one-slot array lets the anonymous Callable hand back the intent. Each poll takes the
        // next started intent off Robolectric's queue.
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(mApp).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(viewer, started[0].getComponent());
        assertEquals("text/plain", started[0].getType());
        // The file is handed over through the app's provider authority. Its last path segment is
        // then searched for under the app's external files folder, and the copy's contents are
        // compared with the NAS file.
        assertEquals("com.selrovik.wd2go.provider", started[0].getData().getAuthority());
        File copy = find(mApp.getExternalFilesDir(null), started[0].getData().getLastPathSegment());
        assertEquals("quarterly report", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void deletesTheSelectedFile() throws Exception {
        openDevice();
        click("Public");
        waitFor(listed("report.txt"));
        // A long press selects the row and turns on edit mode, which the delete menu item acts on.
        longClick("report.txt");
        assertTrue(mActivity.getEditEnable());

        menu(R.string.edit_delete_tab);
        // The file is first awaited gone on the NAS disk, then gone from the list. The edit mode
        // must also end once the delete finishes.
        waitFor(gone("Public/report.txt"));
        waitFor(not(listed("report.txt")));
        assertFalse(mActivity.getEditEnable());
    }

    @Test
    public void renamesTheSelectedFile() throws Exception {
        openDevice();
        click("Public");
        waitFor(listed("report.txt"));
        longClick("report.txt");
        menu(R.string.edit_rename_tab);
        // This types the new name into the rename dialog and presses its positive button.
        answerDialog("summary.txt");
        waitFor(exists("Public/summary.txt"));
        waitFor(listed("summary.txt"));
        assertFalse(new File(mRoot, "Public/report.txt").exists());
    }

    @Test
    public void makesANewFolder() throws Exception {
        openDevice();
        click("Public");
        waitFor(listed("report.txt"));
        menu(R.string.new_folder);
        answerDialog("Trips");
        waitFor(exists("Public/Trips"));
        waitFor(listed("Trips"));
    }

    @Test
    public void keepsTheNewFolderDialogOpenOnARejectedName() throws Exception {
        openDevice();
        click("Public");
        waitFor(listed("report.txt"));
        menu(R.string.new_folder);
        // A name starting with a dot is refused, so the dialog must still be showing after the
        // confirm.
        answerDialog(".trips");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void keepsTheRenameDialogOpenOnAnUnchangedName() throws Exception {
        openDevice();
        click("Public");
        waitFor(listed("report.txt"));
        longClick("report.txt");
        menu(R.string.edit_rename_tab);
        // Confirming the unchanged name keeps the dialog up. Back then closes it, which shows the
        // dialog was still live and not just left on screen.
        answerDialog("report.txt");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void copiesTheSelectedFileToAnotherFolder() throws Exception {
        openDevice();
        click("Public");
        waitFor(listed("report.txt"));
        longClick("report.txt");
        menu(R.string.edit_copy_tab);
        pasteInto("Documents");
        waitFor(exists("Documents/report.txt"));
        // Copy leaves the source in place, unlike the cut in the next test.
        assertTrue(new File(mRoot, "Public/report.txt").exists());
    }

    @Test
    public void movesTheSelectedFileToAnotherFolder() throws Exception {
        openDevice();
        click("Public");
        waitFor(listed("report.txt"));
        longClick("report.txt");
        menu(R.string.edit_cut_tab);
        pasteInto("Documents");
        waitFor(exists("Documents/report.txt"));
        // Cut is checked on both sides: the copy appears in Documents and the source disappears
        // from Public.
        waitFor(gone("Public/report.txt"));
    }

    @Test
    public void uploadsAFileOfThePhone() throws Exception {
        tickAPhoneFileToUploadIntoPublic();
        moveWindow().findViewById(R.id.upload_continue).performClick();
        waitFor(exists("Public/holiday.txt"));
        // The content is compared as well as the name, so an empty or partial upload fails.
        assertEquals("by the sea", read("Public/holiday.txt"));
    }

    @Test
    public void anUploadWhoseFileIsGoneEndsFailed() throws Exception {
        // The phone file is deleted after it is ticked but before Continue, so the upload starts
        // on a path that no longer exists.
        assertTrue(tickAPhoneFileToUploadIntoPublic().delete());
        moveWindow().findViewById(R.id.upload_continue).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // This polls the file manager's failed activities for an entry named holiday.txt
                // whose status is FAILED.
                for (WdActivity failed : mApp.getWdFileManager().getFailedWdActivities()) {
                    if ("holiday.txt".equals(failed.name) && failed.status == GlobalConstant.WdActivityStatus.FAILED) {
                        return true;
                    }
                }
                return false;
            }
        });
        // A failed upload must leave nothing behind in Public on the NAS.
        assertFalse(exists("Public/holiday.txt").call());
    }

    /** Writes holiday.txt to the phone, opens Upload in Public and ticks it in the phone's file list. */
    private File tickAPhoneFileToUploadIntoPublic() throws Exception {
        File phoneFile = new File(Environment.getExternalStorageDirectory(), "holiday.txt");
        Files.write(phoneFile.toPath(), "by the sea".getBytes(StandardCharsets.UTF_8));
        openDevice();
        click("Public");
        waitFor(listed("report.txt"));
        menu(R.string.upload);
        ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.add_file_list);
        // Upload opens a chooser dialog, and the phone's storage option is picked from its
        // add_file_list.
        clickRow(choices, mActivity.getString(R.string.upload_sdcard));

        // The move window then lists the phone's files, which appear only after their listing
        // finishes.
        final ListView files = (ListView) moveWindow().findViewById(R.id.move_window_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rowWithText(files, "holiday.txt") != null;
            }
        });
        // The tick is applied to the check box of a row built by the adapter, the same way
        // rowWithText finds it.
        rowWithText(files, "holiday.txt").findViewById(R.id.sdcard_check_box).performClick();
        return phoneFile;
    }

    @Test
    public void downloadsTheSelectedFileIntoDownloads() throws Exception {
        openDevice();
        click("Public");
        waitFor(listed("report.txt"));
        longClick("report.txt");
        mActivity.findViewById(R.id.download_layout).performClick();
        // After the download, the drawer's local tab shows the downloaded file and the screen's
        // tab index must be the downloads tab.
        drawerItem(R.id.navigation_local_tab);
        waitFor(listed("report.txt"));
        assertEquals(GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS, mActivity.getTabIndex());
    }

    @Test
    public void savesAFolderIntoThePickedPhoneFolder() throws Exception {
        // The two files hold 4 and 6 bytes, the lengths the wait below checks.
        write("Public/Photos/oats-1998.txt", "oats");
        write("Public/Photos/barley-2001.txt", "barley");
        openDevice();
        click("Public");
        waitFor(listed("Photos"));
        longClick("Photos");
        menu(R.string.save_as);
        // The move window's title switching to the save-to-phone text shows that it has opened in
        // save mode before paste is pressed.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mActivity.getString(R.string.save_to_sdcard).equals(((TextView) moveWindow().findViewById(R.id.move_title)).getText().toString());
            }
        });
        moveWindow().findViewById(R.id.move_paste).performClick();
        final File saved = new File(Environment.getExternalStorageDirectory(), "Photos");
        // The wait is on the exact lengths, 4 and 6, so a file still being written does not end it
        // early. The bytes are then compared with the NAS copies.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new File(saved, "oats-1998.txt").length() == 4 && new File(saved, "barley-2001.txt").length() == 6;
            }
        });
        for (String name : new String[] {"oats-1998.txt", "barley-2001.txt"}) {
            assertArrayEquals(Files.readAllBytes(new File(mRoot, "Public/Photos/" + name).toPath()), Files.readAllBytes(new File(saved, name).toPath()));
        }
    }

    @Test
    public void showsThePropertiesOfAFile() throws Exception {
        openDevice();
        click("Public");
        waitFor(listed("report.txt"));
        longClick("report.txt");
        menu(R.string.property);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // "16 B" is the byte length of "quarterly report" as written in setUp.
                return dialog != null && dialog.isShowing() && hasText(dialog.getWindow().getDecorView(), "report.txt")
                        && hasText(dialog.getWindow().getDecorView(), "16 B");
            }
        });
    }

    @Test
    public void listsTheActivityOfATask() throws Exception {
        openDevice();
        click("Public");
        waitFor(listed("report.txt"));
        longClick("report.txt");
        menu(R.string.edit_copy_tab);
        pasteInto("Documents");
        waitFor(exists("Documents/report.txt"));
        // The copy leaves an entry in the Activity tab, listed under the file's name.
        drawerItem(R.id.navigation_activity_tab);
        waitFor(listed("report.txt"));
        assertEquals(GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY, mActivity.getTabIndex());
    }

    @Test
    public void searchesTheDevice() throws Exception {
        openDevice();
        mActivity.findViewById(R.id.search_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText query = (EditText) mActivity.findViewById(R.id.search_title);
        query.setText("report");
        // The search is started through the editor action, as the keyboard's search key would
        // start it.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final ListView results = (ListView) mActivity.findViewById(R.id.search_listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return results.getAdapter() != null && results.getAdapter().getCount() > 0;
            }
        });
        assertEquals("report.txt", ((WdFile) results.getAdapter().getItem(0)).name);
    }

    @Test
    public void switchesToTheMediaTabs() throws Exception {
        openDevice();
        click("Public");
        waitFor(listed("report.txt"));
        // Inside a folder the tab cursor is visible. Photos is page 1 and All is page 0.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.tab_cursor_layout).getVisibility());
        mActivity.findViewById(R.id.tab_photos).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mActivity.getCurrentPageIndex());
        mActivity.findViewById(R.id.tab_all).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, mActivity.getCurrentPageIndex());
    }

    @Test
    public void aFailedDownloadPostsTheNotificationThatOpensTheFailedMessages() throws Exception {
        downloadAFileGoneFromTheNas();
        // Robolectric's notification manager shadow is read to see what the failed download
        // posted.
        final ShadowNotificationManager notifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return notifications.size() > 0;
            }
        });
        // The notification's content PendingIntent keeps the intent it would send, and that intent
        // is used to build the failed-messages screen, which must list exactly one entry.
        Intent open = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        FailedMessagesActivity failed = Robolectric.buildActivity(FailedMessagesActivity.class, open).setup().get();
        assertEquals(1, ((ListView) failed.findViewById(R.id.failed_info_list)).getAdapter().getCount());
    }

    @Test
    public void theErrorOfAFailedRowOpensWithoutATryAgainButton() throws Exception {
        downloadAFileGoneFromTheNas();
        drawerItem(R.id.navigation_activity_tab);
        final ListView list = mActivity.getListView();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Besides the file being listed, the wait requires the first activity row's status
                // field to equal -3 before the row is tapped.
                return names().contains("report.txt") && ((WdActivity) list.getAdapter().getItem(0)).status == -3;
            }
        });
        // The row's image view is tapped to open the error, using a view the adapter builds for
        // position 0.
        list.getAdapter().getView(0, null, list).findViewById(R.id.share_type_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message names the missing path, and the dialog offers no positive (try again)
        // button.
        assertEquals(mActivity.getString(R.string.given_file_not_exists, "/Public/report.txt"), message(dialog));
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void aLargeDownloadOverMobileDataStartsOnceConfirmed() throws Exception {
        // Robolectric's phone is on mobile data: two files together over 10 MB wait for the user.
        try (RandomAccessFile film = new RandomAccessFile(new File(mRoot, "Public/film.mp4"), "rw");
                RandomAccessFile clip = new RandomAccessFile(new File(mRoot, "Public/clip.mp4"), "rw")) {
            // 6300 KiB is 6,451,200 bytes and 5200 KiB is 5,324,800 bytes. Each alone is under 10
            // MB, but together they make 11,776,000 bytes, over 10 MB, so the confirm appears.
            film.setLength(6300 * 1024);
            clip.setLength(5200 * 1024);
        }
        openDevice();
        click("Public");
        waitFor(listed("clip.mp4"));
        AlertDialog confirm = askToDownload("film.mp4", "clip.mp4");
        // While the confirm is up, both files wait as tasks in the assign list.
        assertEquals(2, mApp.getWdFileManager().getAssignTaskList().size());
        // For three seconds the app runs with the confirm unanswered, and neither file may appear
        // on the phone.
        notOnThePhone(3, "film.mp4", "clip.mp4");
        // The negative button cancels. Afterwards the assign list must be empty and neither listed
        // file may carry a download activity.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mApp.getWdFileManager().getAssignTaskList().isEmpty());
        // Cancel leaves no stored row, so the start's resume of stored tasks brings nothing either.
        assertNull(listedFile("film.mp4").getWdActivityDownload());
        assertNull(listedFile("clip.mp4").getWdActivityDownload());
        // Running the resume of stored tasks and then waiting ten seconds shows the cancel left
        // nothing that could start later.
        mApp.getWdFileManager().continueWdActivityTask(false);
        notOnThePhone(10, "film.mp4", "clip.mp4");

        // The same selection is asked again, and this time the positive button is pressed.
        askToDownload("film.mp4", "clip.mp4").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mApp.getWdFileManager().getAssignTaskList().isEmpty());
        // Both files must arrive with their full lengths.
        waitFor(downloaded("film.mp4", 6300 * 1024));
        waitFor(downloaded("clip.mp4", 5200 * 1024));
    }

    @Test
    public void downloadsADropboxFileToThePhone() throws Exception {
        File cloud = mFolder.newFolder("cloud");
        CloudStandIn.files(new File(cloud, "dropbox"));
        CloudServer dropbox = CloudStandIn.start(cloud);
        try {
            CloudStandIn.signIn(mApp.getWdFileManager(), "Dropbox", null);
            // as on the way back from the add screen
            mActivity.getDeviceListLoader().execute(false);
            waitFor(listed("Dropbox"));
            // The Dropbox device is opened and the wait is for its report.txt, not the NAS's
            // Public.
            openDevice("Dropbox", "report.txt");
            longClick("report.txt");
            mActivity.findViewById(R.id.download_layout).performClick();
            // Success here is a file of that name with the 16-byte length anywhere under the
            // phone's external storage.
            waitFor(downloaded("report.txt", "quarterly report".length()));
        } finally {
            dropbox.stop();
        }
    }

    @Test
    public void aTurnKeepsTheOpenFolderAndARebuildRestores() throws Exception {
        openDevice();
        click("Public");
        waitFor(listed("report.txt"));
        // The landscape qualifier, together with configurationChange, delivers a turn to the live
        // activity. Its list must still show the open folder.
        RuntimeEnvironment.setQualifiers("+land");
        mActivity = mController.configurationChange().get();
        assertTrue(names().contains("report.txt"));
        // as after a language change or the system ending the app in the background
        assertFalse(mController.recreate().get().isFinishing());
    }

    @Test
    public void opensHelp() throws Exception {
        drawerItem(R.id.navigation_help_tab);
        assertEquals(GuideMeActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openingTheMainScreenSchedulesTheBackupJob() throws Exception {
        // Backup on for the NAS, and the job stopped as signing out stops it.
        Device nas = mApp.getWdFileManager().getDeviceById("nas");
        // autoUpload is saved through the database agent, so code that reads devices from the
        // database sees backup on.
        nas.autoUpload = true;
        mApp.getWdFileManager().getDatabaseAgent().update(nas);
        mApp.stopMediaStoreObserverService();
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler jobs = mApp.getSystemService(JobScheduler.class);
        // After stopping the service and running the queue, no backup job is pending, so any job
        // seen later comes from opening the screen.
        assertNull(jobs.getPendingJob(GlobalConstant.AutoBackup.AUTO_BACK_UP_ID));

        // A fresh main screen is built with a plain intent. After its queued work runs, the
        // pending job's extras must carry the start action.
        Robolectric.buildActivity(MyDeviceActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GlobalConstant.AutoBackup.ACTION_MEDIA_STORE_OBSERVER_START, jobs.getPendingJob(
                GlobalConstant.AutoBackup.AUTO_BACK_UP_ID).getExtras().getString(GlobalConstant.AutoBackup.ACTION_JOB_SCHEDULER));
    }

    /** Opens Public and downloads report.txt, which is gone from the NAS by then. */
    private void downloadAFileGoneFromTheNas() throws Exception {
        openDevice();
        click("Public");
        waitFor(listed("report.txt"));
        // The NAS file is deleted while it is still listed, so the row can be selected but its
        // download must fail.
        assertTrue(new File(mRoot, "Public/report.txt").delete());
        longClick("report.txt");
        mActivity.findViewById(R.id.download_layout).performClick();
    }

    /** Selects the rows, taps Download and waits for the mobile-data confirm. */
    private AlertDialog askToDownload(String... names) throws Exception {
        // Each name is long-pressed in turn, so all of them are selected before Download is
        // tapped.
        for (String name : names) {
            longClick(name);
        }
        mActivity.findViewById(R.id.download_layout).performClick();
        // The wait ends only when the latest dialog is showing with the size-limit message, not on
        // any dialog.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && mActivity.getString(R.string.error_file_size_limit).equals(message(dialog));
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Lets the app run for the given seconds, with no file of the names on the phone all along. */
    private void notOnThePhone(int seconds, String... names) throws Exception {
        // The deadline uses real time, and the multiplication is done in long. Every 50 ms looper
        // step is followed by a full check, so a file showing up at any moment fails the test.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            for (String name : names) {
                assertNull(find(Environment.getExternalStorageDirectory(), name));
            }
        }
    }

    private static String message(Dialog dialog) {
        // A null dialog or a dialog without a message view gives null rather than throwing, so it
        // can be used inside polls.
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** A file of the name and length among the phone's downloads. */
    private Callable<Boolean> downloaded(final String name, final long length) {
        // The whole external storage is searched, so the test does not depend on which subfolder
        // the download lands in. The length check rejects a file still being written.
        return new Callable<Boolean>() {
            public Boolean call() {
                File file = find(Environment.getExternalStorageDirectory(), name);
                return file != null && file.length() == length;
            }
        };
    }

    /** Taps the NAS in the drawer's device list and waits for its shares. */
    private void openDevice() throws Exception {
        openDevice("NAS", "Public");
    }

    /** Taps the device in the drawer's device list and waits for the item listed. */
    private void openDevice(String name, String item) throws Exception {
        // The row is matched by its device_name text. If no row matches, an AssertionError names
        // the device.
        ViewGroup devices = (ViewGroup) mActivity.findViewById(R.id.device_list_conatiner);
        for (int i = 0; i < devices.getChildCount(); i++) {
            View row = devices.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.device_name)).getText().toString())) {
                row.performClick();
                waitFor(listed(item));
                return;
            }
        }
        throw new AssertionError("no " + name + " row in the drawer");
    }

    private void drawerItem(int id) {
        // The queue is run after the tap so the drawer's action has happened before the caller
        // checks the result.
        mActivity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the row of the given name, which selects it. */
    private void longClick(String name) {
        // The activity's long-click listener is called directly with a row the adapter builds, and
        // the position is passed as the id too.
        ListView list = mActivity.getListView();
        int i = position(list, name);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** In the move window: the NAS, then the folder, then paste. */
    private void pasteInto(final String folder) throws Exception {
        final ListView list = (ListView) moveWindow().findViewById(R.id.move_window_list);
        // The device's display name is taken from the app itself, because the move window lists
        // devices by that name. Each row is awaited, then clicked in turn.
        for (final String name : new String[] {mApp.getWdFileManager().getDeviceById("nas").getDeviceName(mActivity), folder}) {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return rowWithText(list, name) != null;
                }
            });
            clickRow(list, name);
        }
        // The title switching to the folder's name shows the window has entered it, so paste
        // targets that folder.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return folder.equals(((TextView) moveWindow().findViewById(R.id.move_title)).getText().toString());
            }
        });
        moveWindow().findViewById(R.id.move_paste).performClick();
    }

    private View moveWindow() {
        // The move window's views live in a popup, so they are found under its content view and
        // not the activity's.
        return mActivity.getMoveFileWindow().getPopupWindow().getContentView();
    }

    /** Types the text into the open dialog's field and confirms. */
    private void answerDialog(String text) {
        // android.R.id.button1 is the dialog's positive button. The first EditText found under the
        // decor view takes the text.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        findEditText(dialog).setText(text);
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * This is a depth-first search that returns the first EditText under the view, or null if
     * there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        // The text must match exactly, so "report.txt" does not match "summary.txt" or any longer
        // string.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static View rowWithText(ListView list, String text) {
        // A missing adapter ends the loop with null, which keeps the polls that use this method
        // waiting.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (hasText(row, text)) {
                return row;
            }
        }
        return null;
    }

    private static void clickRow(ListView list, String text) {
        // Rows are built through the adapter and the matching one is clicked at its position. If
        // no row matches, an AssertionError is thrown.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (hasText(row, text)) {
                list.performItemClick(row, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(text + " not in the list");
    }

    private Callable<Boolean> exists(final String path) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return new File(mRoot, path).exists();
            }
        };
    }

    private Callable<Boolean> gone(final String path) {
        // gone is just the negation of exists on the same NAS path.
        return not(exists(path));
    }

    /**
     * not passes through any exception the wrapped condition throws.
     */
    private static Callable<Boolean> not(final Callable<Boolean> condition) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !condition.call();
            }
        };
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(mRoot, path).toPath()), StandardCharsets.UTF_8);
    }

    private static File find(File folder, String name) {
        // listFiles returns null for a missing or unreadable folder, which ends the loop. Folders
        // are only searched into and are never returned themselves.
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File found = files[i].isDirectory() ? find(files[i], name) : name.equals(files[i].getName()) ? files[i] : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private File write(String path, String text) throws Exception {
        // The parent folders must already exist. setUp creates Public/Photos and Documents for
        // this reason.
        File file = new File(mRoot, path);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * The three item kinds the screen lists (files, activity rows and devices) are reduced to
     * names, and any other item is skipped. A missing adapter gives an empty list.
     */
    private List<String> names() {
        List<String> names = new ArrayList<String>();
        Adapter adapter = mActivity.getListView().getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof WdFile) {
                names.add(((WdFile) item).name);
            } else if (item instanceof WdActivity) {
                names.add(((WdActivity) item).name);
            } else if (item instanceof Device) {
                names.add(((Device) item).deviceName);
            }
        }
        return names;
    }

    private Callable<Boolean> listed(final String name) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return names().contains(name);
            }
        };
    }

    /** Taps the row of the given name. */
    private void click(String name) {
        ListView list = mActivity.getListView();
        int i = position(list, name);
        // This taps the row as the list would, then runs the queue so the folder or file begins to
        // open.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WdFile listedFile(String name) {
        ListView list = mActivity.getListView();
        // This is only for file rows, since the result is cast to WdFile.
        return (WdFile) list.getAdapter().getItem(position(list, name));
    }

    /**
     * Only WdFile rows match, so devices and activity rows cannot be selected this way. A failure
     * lists what was there.
     */
    private int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof WdFile && name.equals(((WdFile) item).name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed in " + names());
    }

    /** Opens the title bar's menu and picks the item with the given text. */
    private void menu(int textId) {
        // The title bar's menu is opened and the latest list popup is read. The loop matches rows
        // that are themselves TextViews and carry the exact text, and no queue run follows, so
        // callers wait afterwards.
        mActivity.getTitleBar().mMenuLayout.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        String text = mActivity.getString(textId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row instanceof TextView && text.equals(((TextView) row).getText().toString())) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError(text + " not in the menu");
    }

    /**
     * Unlike the check-first wait in the settings test, each round moves the looper 50 ms before
     * checking and sleeps 20 ms only after a miss. The timeout message includes the current list
     * to show where the screen stopped.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out; listed: " + names());
    }
}
