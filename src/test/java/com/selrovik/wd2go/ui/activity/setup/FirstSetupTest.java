/*
 * Drives DeviceFirstSetupActivity under Robolectric against a NasServer with one account user,
 * alice, and a CatalogServer started by AccountStandIn. The main test walks the whole first-setup
 * flow: introduction, sign-in, the account's device list and the auto backup page, ending on
 * MyDeviceActivity with auto upload on into a folder under Public. setUp clears DeviceManager's
 * host and guest devices and builds the NAS root before any activity starts; tearDown stops both
 * servers. Since the screens load asynchronously, each step polls with waitFor before touching a
 * view. backUpIntoPublic drives the backup page for two of the tests.
 */
package com.selrovik.wd2go.ui.activity.setup;

import static com.selrovik.host.AccountStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.selrovik.host.AccountStandIn;
import com.selrovik.host.NasStandIn;
import com.selrovik.stub.CatalogServer;
import com.selrovik.stub.NasServer;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesDeviceFirstSetupFirmwareHelper;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.PhoneInfoUtils;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The first setup of the account's device through the setup pages: the introduction, sign-in,
 * the account's devices and the automatic backup into a folder of the NAS, ending on the main
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstSetupTest {
    /**
     * Each test gets a fresh directory, deleted afterwards, so files a NAS root leaves behind
     * never reach the next test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private NasServer mServer;
    private CatalogServer mCatalog;
    /**
     * The directory the NAS serves; the tests check backup folders here directly on disk.
     */
    private File mRoot;
    /**
     * The application's file manager, whose database the assertions read after the UI finishes.
     */
    private WdFileManager mManager;

    @Before
    public void setUp() throws Exception {
        // A fresh process has no host or guest device yet (an earlier test may have left one).
        DeviceManager.getInstance().setHostDevice(null);
        DeviceManager.getInstance().setGuestDevice(null);
        // Public is the only folder in the root, so the shares list in backUpIntoPublic shows
        // exactly one row.
        mRoot = mFolder.newFolder("nas");
        new File(mRoot, "Public").mkdirs();
        mServer = new NasServer(mRoot);
        // alice signs in below with this e-mail and password.
        mServer.addUser("alice", "secret-1", "Alice", "alice@example.com", true);
        mServer.addDeviceUser("alice");
        // The returned catalog is kept only so that tearDown can stop it.
        mCatalog = AccountStandIn.start(mServer, 0, 0);
        mManager = ((WdFilesApplication) RuntimeEnvironment.getApplication()).getWdFileManager();
        // Granted before any activity is built, so the backup of the phone's photos can run
        // without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Both servers are stopped even when the test fails, so ports and threads don't leak into
        // later tests.
        mServer.stop();
        mCatalog.stop();
    }

    @Test
    public void setsUpTheAccountsDeviceThroughThePages() throws Exception {
        // EXT_SHOW_APP_ONBOARDING makes the activity open on the introduction rather than on a
        // later page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceFirstSetupActivity.class)
                .putExtra(DeviceFirstSetupActivity.EXT_SHOW_PAGE, DeviceFirstSetupActivity.EXT_SHOW_APP_ONBOARDING);
        final DeviceFirstSetupActivity activity = Robolectric.buildActivity(DeviceFirstSetupActivity.class, intent).setup().get();
        // The onboarding fragment creates its pager after setup() returns, so setting the page
        // before the adapter exists would not take effect.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getAppOnboardingFragment().getViewPager() != null
                        && activity.getAppOnboardingFragment().getViewPager().getAdapter() != null;
            }
        });
        // The introduction, then its last page: sign in.
        activity.getAppOnboardingFragment().getViewPager().setCurrentItem(1);
        // Changing the page creates the sign-in fragment's view later, so the test waits for it
        // before looking up its fields.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getAppOnboardingSignInFragment().getView() != null;
            }
        });
        View signIn = activity.getAppOnboardingSignInFragment().getView();
        ((EditText) signIn.findViewById(R.id.username_edittext)).setText("alice@example.com");
        ((EditText) signIn.findViewById(R.id.pwd_edittext)).setText("secret-1");
        // Sign-in runs asynchronously; the next wait covers the network round trip to the servers.
        signIn.findViewById(R.id.signin_button).performClick();
        // The account's devices, then the automatic backup of the phone's photos.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View ok = activity.findViewById(R.id.menu_ok);
                ListView devices = (ListView) activity.findViewById(R.id.carousel_listView);
                // menu_ok only exists once the device page is shown, and exactly one row matches
                // alice's single registered device.
                return ok != null && devices.getAdapter() != null && devices.getAdapter().getCount() == 1;
            }
        });
        activity.findViewById(R.id.menu_ok).performClick();
        backUpIntoPublic(activity);
        // peek leaves the started intent in place, so getNextStartedActivity below can still read
        // and check it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        assertEquals(MyDeviceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The device that sign-in stored, looked up by the orion id the test expects for alice's
        // device.
        Device device = mManager.getDatabaseAgent().getDeviceByOrionDeviceId("100001");
        assertTrue(device.autoUpload);
        // autoUploadPath starts with "/", and File(parent, child) resolves it under mRoot;
        // "/Public/Phone" gives mRoot/Public/Phone.
        final File backupFolder = new File(mRoot, device.autoUploadPath);
        assertEquals(new File(mRoot, "Public"), backupFolder.getParentFile());
        // The folder is created by the backup work after the activity switch, so the test polls
        // the disk instead of checking it once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return backupFolder.isDirectory();
            }
        });
    }

    @Test
    public void choosingTheSameBackupFolderAgainKeepsAutoBackupOn() throws Exception {
        // A second server over the same root; tearDown doesn't know about it, so it is stopped at
        // the end of this test.
        NasServer nas = new NasServer(mRoot);
        // The device already backs up into the folder that choosing "Public" makes.
        final Device device = NasStandIn.device(nas);
        device.autoUpload = true;
        // For example, if the phone's device name is "Pixel", the stored path is "/Public/Pixel",
        // the same folder backUpIntoPublic then picks.
        device.autoUploadPath = "/Public/" + PhoneInfoUtils.getDeviceName(mManager);
        // setUp cleared the guest device, so the logged-in device is set here for the auto backup
        // page to work on.
        DeviceManager.getInstance().setGuestDevice(NasStandIn.logIn(device));
        // The extras open the activity straight on the auto backup page for this device's id,
        // skipping sign-in.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceFirstSetupActivity.class)
                .putExtra(DeviceFirstSetupActivity.EXT_SHOW_PAGE, DeviceFirstSetupActivity.EXT_SHOW_AUTO_BACKUP)
                .putExtra(DeviceFirstSetupActivity.EXT_LOGIN_DEVICE_UUID, device.id);
        final DeviceFirstSetupActivity activity = Robolectric.buildActivity(DeviceFirstSetupActivity.class, intent).setup().get();
        backUpIntoPublic(activity);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new File(mRoot, device.autoUploadPath).isDirectory();
            }
        });
        nas.stop();
        // Picking the folder that is already the backup target must leave autoUpload true in the
        // stored device.
        assertTrue(mManager.getDatabaseAgent().getDeviceById(device.id).autoUpload);
    }

    @Test
    public void aDeviceThatCannotBeReachedIsNotOfferedAFirmwareUpdate() throws Exception {
        // The device is built while the server runs and the server is then stopped, so its address
        // no longer answers.
        NasServer gone = new NasServer(mFolder.newFolder("gone"));
        Device device = NasStandIn.device(gone);
        gone.stop();
        WdFilesDeviceFirstSetupFirmwareHelper helper = new WdFilesDeviceFirstSetupFirmwareHelper(mManager);
        helper.init();
        // isUpgradePossible returns a string resource id; an unreachable device yields
        // drive_restarting instead of an update offer.
        assertEquals(Integer.valueOf(R.string.drive_restarting), helper.isUpgradePossible(device));
    }

    /** Turns the backup on and presses the backup button in "Public", among the device's shares. */
    private void backUpIntoPublic(final DeviceFirstSetupActivity activity) throws Exception {
        // The backup page loads after the previous step, so the enable switch may not exist yet.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.enable) != null;
            }
        });
        activity.findViewById(R.id.enable).performClick();
        final ListView folders = (ListView) activity.findViewById(R.id.shares_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // One row: Public, the only share in the NAS root.
                return folders.getAdapter().getCount() == 1;
            }
        });
        // The row's view comes from the adapter because the list isn't laid out here and has no
        // child views to click.
        folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Opening Public shows its subfolders, of which there are none, so an empty list
                // means the page has moved into Public.
                return folders.getAdapter().getCount() == 0;
            }
        });
        // Pressed only after Public is open, so the backup is set up in Public rather than at the
        // share list.
        activity.findViewById(R.id.auto_backup_button).performClick();
    }
}
