/*
 * Walks the whole add-a-NAS path under Robolectric. setUp gives a local NAS server over a
 * temporary folder an admin user with a password, puts the phone on home Wi-Fi and starts a
 * catalog server beside the NAS, then fetches the app's file manager for database checks. The test
 * clicks the first device the LAN scan lists, builds the setup screen that click started, logs in
 * with the password and waits until the database holds the device. Each step waits through waitFor
 * for the previous step's result, so the order of the waits matters.
 */
package com.selrovik.wd2go.ui.activity;

import static com.selrovik.host.AccountStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.selrovik.host.AccountStandIn;
import com.selrovik.stub.CatalogServer;
import com.selrovik.stub.NasServer;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.setup.DeviceFirstSetupActivity;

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
 * Adds a NAS that the app's LAN scan finds by its address, and logs in to it with its admin
 * password, through the add-device and login screens against the stand-in NAS.
 */
@RunWith(RobolectricTestRunner.class)
public class AddNasTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private NasServer mServer;
    private CatalogServer mCatalog;
    private WdFileManager mManager;

    @Before
    public void setUp() throws Exception {
        mServer = new NasServer(mFolder.newFolder("nas"));
        // Registers "admin" with the password "nas-pass", the pair the login step later relies on.
        mServer.addUser("admin", "nas-pass", "Administrator", null, true);
        // Set before any screen is built, so the add-device screen starts under it.
        AccountStandIn.onHomeWifi();
        mCatalog = AccountStandIn.start(mServer, 80, 443);
        mManager = ((WdFilesApplication) RuntimeEnvironment.getApplication()).getWdFileManager();
    }

    @After
    public void tearDown() {
        mServer.stop();
        mCatalog.stop();
    }

    @Test
    public void addsTheNasFoundOnTheLan() throws Exception {
        final AddDeviceActivity activity = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for the LAN scan to list at least one device; the first entry is then
                // clicked.
                return activity.mLocalDeviceAdapter.getCount() > 0;
            }
        });
        activity.mLocalDeviceGridView.performItemClick(
                activity.mLocalDeviceAdapter.getView(0, null, activity.mLocalDeviceGridView), 0, 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the intent in place, so getNextStartedActivity below can still
                // consume it.
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        // The admin has a password: the device asks for it on its login page.
        final DeviceFirstSetupActivity setup = Robolectric.buildActivity(DeviceFirstSetupActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The password field only exists once the setup screen has reached its login page.
                return setup.findViewById(R.id.login_password) != null;
            }
        });
        View page = setup.findViewById(R.id.layout_root);
        // The user spinner must already select admin, so only the password is typed.
        assertEquals("admin", ((Spinner) page.findViewById(R.id.user_list)).getSelectedItem());
        ((EditText) page.findViewById(R.id.login_password)).setText("nas-pass");
        page.findViewById(R.id.login_btn_login).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Polls the database until a device appears under Orion device id "100001", which
                // the assertions then read.
                return mManager.getDatabaseAgent().getDeviceByOrionDeviceId("100001") != null;
            }
        });
        Device device = mManager.getDatabaseAgent().getDeviceByOrionDeviceId("100001");
        assertEquals("admin", device.deviceUserName);
        // The LAN scan found the NAS on the loopback address, where the local server answers.
        assertEquals("127.0.0.1", device.localAddress);
    }
}
