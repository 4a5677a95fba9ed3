/*
 * Opens DeviceFirstSetupActivity directly on the e-mail sign-in page, with the introduction marked
 * as already seen, against a NasServer holding user alice and a CatalogServer. The tests cover a
 * sign-in that stores the account's device and leads through the auto backup page to the main
 * screen, a wrong password that shows an error and stores nothing, picking the second of two
 * account devices in DeviceListWindow, and listing a LAN-only device. setUp builds the activity
 * and waits for the sign-in fragment's view, so every test starts on that page. signIn fills in
 * the fields and presses the button without waiting; each caller then polls for its own result.
 */
package com.selrovik.wd2go.ui.activity.setup;

import static com.selrovik.host.AccountStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;

import com.selrovik.host.AccountStandIn;
import com.selrovik.stub.CatalogServer;
import com.selrovik.stub.NasServer;
import com.selrovik.ui.validationedittext.ValidationEditText;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.fragment.setup.AutoBackupFragment;
import com.selrovik.wd2go.ui.widget.DeviceListWindow;
import com.selrovik.wd2go.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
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
 * Signs in with an account on the sign-in page of the device setup screens, against the stand-in
 * account server (NasServer over https) and product catalog.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Fresh directories per test for the NAS roots, removed afterwards.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private NasServer mServer;
    private CatalogServer mCatalog;
    private WdFileManager mManager;
    /**
     * Built in setUp and shared by all tests; it is already on the sign-in page when a test
     * starts.
     */
    private DeviceFirstSetupActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Cleared so that a device left by an earlier test in the same process doesn't change what
        // the setup screens show.
        DeviceManager.getInstance().setHostDevice(null);
        DeviceManager.getInstance().setGuestDevice(null);
        mServer = new NasServer(mFolder.newFolder("nas"));
        mServer.addUser("alice", "secret-1", "Alice", "alice@example.com", true);
        mServer.addDeviceUser("alice");
        mCatalog = AccountStandIn.start(mServer, 0, 0);
        mManager = ((WdFilesApplication) RuntimeEnvironment.getApplication()).getWdFileManager();
        // The app's introduction was seen already: the sign-in page opens directly.
        RuntimeEnvironment.getApplication().getSharedPreferences("APP_ON_BOARDING", 0).edit()
                .putBoolean("APP_ON_BOARDING_ACCEPTED_23", true).commit();
        // EXT_SHOW_EMAIL_SIGNIN selects the e-mail sign-in page as the first page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceFirstSetupActivity.class)
                .putExtra(DeviceFirstSetupActivity.EXT_SHOW_PAGE, DeviceFirstSetupActivity.EXT_SHOW_EMAIL_SIGNIN);
        mActivity = Robolectric.buildActivity(DeviceFirstSetupActivity.class, intent).setup().get();
        // The fragment's view is created after setup() returns, so the test polls before signIn
        // looks up its fields.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mActivity.getSignInFragment().getView() != null;
            }
        });
    }

    @After
    public void tearDown() {
        // Both servers are stopped after every test, whether it passed or failed.
        mServer.stop();
        mCatalog.stop();
    }

    @Test
    public void signsInAndAddsTheAccountsDevice() throws Exception {
        signIn("alice@example.com", "secret-1");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The tag comes from Log.getTag on the fragment class; it must match the tag the
                // activity uses when it adds AutoBackupFragment.
                return mActivity.getSupportFragmentManager().findFragmentByTag(Log.getTag(AutoBackupFragment.class)) != null;
            }
        });
        // The sign-in stored the account's device; its local address is the server's own base URL,
        // so later calls reach this server.
        Device device = mManager.getDatabaseAgent().getDeviceByOrionDeviceId("100001");
        assertEquals("WDMyCloud", device.deviceName);
        assertEquals(mServer.getBaseUrl(), device.localAddress);
        // Skip on the auto backup page opens the main screen on the device just signed in to, at its shares.
        new File(mFolder.getRoot(), "nas/Public").mkdirs();
        // Public is created just before this click so the main screen has a share to list; the
        // button id is spelled as in the layout.
        mActivity.findViewById(R.id.contuine).performClick();
        // The main screen is built from the intent the setup activity started, so it opens on the
        // device just signed in to.
        final MyDeviceActivity main = Robolectric.buildActivity(MyDeviceActivity.class,
                shadowOf(mActivity).getNextStartedActivity()).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Adapter list = main.getListView().getAdapter();
                // Waits until the first item is a WdFile, not just for any row, before its name is
                // read.
                return list != null && list.getCount() > 0 && list.getItem(0) instanceof WdFile;
            }
        });
        assertEquals("Public", ((WdFile) main.getListView().getAdapter().getItem(0)).name);
    }

    @Test
    public void refusesAWrongPassword() throws Exception {
        signIn("alice@example.com", "wrong-password");
        // The password field is a ValidationEditText, which shows its error in a separate text
        // view rather than through setError.
        final ValidationEditText password = (ValidationEditText) mActivity.getSignInFragment().getView()
                .findViewById(R.id.pwd_edittext);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return password.getErrorTextView() != null && password.getErrorTextView().getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(mActivity.getString(R.string.sign_in_err_msg), password.getErrorTextView().getText().toString());
        // A failed sign-in must store no device for the account.
        assertNull(mManager.getDatabaseAgent().getDeviceByOrionDeviceId("100001"));
    }

    @Test
    public void storesTheDevicePickedFromTheAccountsTwo() throws Exception {
        // A second NAS whose device carries the orion id "100002", with the same user, so alice's
        // account lists two devices.
        NasServer second = new NasServer(mFolder.newFolder("nas2"), "100002");
        second.addUser("alice", "secret-1", "Alice", "alice@example.com", true);
        second.addDeviceUser("alice");
        second.start(0);
        // Registers the second NAS under the account on the first server, which answers the device
        // list.
        mServer.addAccountDevice(second);
        // The device list is fetched directly rather than through the sign-in page, so the window
        // can be tested alone.
        List<Device> devices = mManager.getEmailDevices("alice@example.com", "secret-1", false, false);
        DeviceListWindow window = new DeviceListWindow(mActivity);
        // No devices are passed as already stored, so every row counts as new.
        window.showDeviceList(mActivity.getWindow().getDecorView(), devices, new ArrayList<Device>());
        // Runs the posted layout work so the popup's ListView has child views to click.
        shadowOf(Looper.getMainLooper()).idle();
        View content = window.getPopupWindow().getContentView();
        ListView list = (ListView) content.findViewById(R.id.device_list);
        // Picks the second row only; the first stays unselected.
        list.performItemClick(list.getChildAt(1), 1, 0);
        content.findViewById(R.id.device_list_continue).performClick();
        second.stop();
        // Only the picked device is stored; the unpicked first one is not.
        assertNull(mManager.getDatabaseAgent().getDeviceByOrionDeviceId(devices.get(0).orionDeviceId));
        assertNotNull(mManager.getDatabaseAgent().getDeviceByOrionDeviceId(devices.get(1).orionDeviceId));
    }

    @Test
    public void listsADeviceAddedOnTheLanWithoutAnAccountId() throws Exception {
        List<Device> devices = mManager.getEmailDevices("alice@example.com", "secret-1", false, false);
        // A NAS added on the LAN before remote access has no orion device id.
        Device lan = new Device();
        lan.id = "7";
        lan.deviceName = "Lan NAS";
        devices.add(lan);
        // The LAN device is passed as both offered and already stored.
        List<Device> stored = new ArrayList<Device>();
        stored.add(lan);
        DeviceListWindow window = new DeviceListWindow(mActivity);
        window.showDeviceList(mActivity.getWindow().getDecorView(), devices, stored);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) window.getPopupWindow().getContentView().findViewById(R.id.device_list);
        // Two rows: alice's one account device plus the LAN device, which is neither dropped nor
        // merged with it.
        assertEquals(2, list.getChildCount());
    }

    /**
     * Only fills in the fields and clicks; it doesn't wait, so callers poll for the outcome
     * themselves.
     */
    private void signIn(String email, String password) {
        View page = mActivity.getSignInFragment().getView();
        ((EditText) page.findViewById(R.id.username_edittext)).setText(email);
        ((EditText) page.findViewById(R.id.pwd_edittext)).setText(password);
        page.findViewById(R.id.signin_button).performClick();
    }
}
