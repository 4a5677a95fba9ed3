/*
 * Checks two screens with the real application: a passcode dialog and a device-type picker fed by
 * a local catalog server. The passcode test types codes into a LoginDialogBuild hosted by
 * DemoActivity and reads which activity, if any, gets started next and whether the application's
 * loginFlag was raised. The picker test starts the catalog server, points the file manager at it,
 * re-initialises its agents and waits for the grid to fill. The server address has to be set
 * before initAgents and before the picker is built.
 */
package com.selrovik.wd2go.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.selrovik.stub.CatalogServer;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.impl.WdFileManagerImpl;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.ui.widget.LoginDialogBuild;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

/** Screens of older versions: the passcode dialog's routes and the device-type picker. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionsTest {

    private final WdFilesApplication mApp = (WdFilesApplication) RuntimeEnvironment.getApplication();

    /**
     * Types a code, runs the main looper's work for up to one second of clock time, and returns
     * the next started activity, or null if nothing was started.
     */
    private Intent enter(LoginDialogBuild dialog, String code) {
        dialog.setText(code);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(mApp).getNextStartedActivity();
    }

    @Test
    public void passcodeDialogOpensTheDeviceListOrTheDeviceTypes() {
        DemoActivity host = Robolectric.buildActivity(DemoActivity.class).setup().get();
        LoginDialogBuild known = new LoginDialogBuild(host, "1234", mApp,
                Collections.singletonList(new Device()), "title", host);
        // A code other than the dialog's "1234" starts nothing and leaves the login flag down.
        assertNull(enter(known, "9999"));
        assertFalse(mApp.loginFlag.get());
        // The device list is the main screen's.
        assertEquals(MyDeviceActivity.class.getName(), enter(known, "1234").getComponent().getClassName());
        assertTrue(mApp.loginFlag.get());

        // With no devices known, the right code leads to the device-type picker instead.
        LoginDialogBuild none = new LoginDialogBuild(host, "1234", mApp, new ArrayList<Device>(), "title", host);
        assertEquals(SelectDeviceTypeActivity.class.getName(), enter(none, "1234").getComponent().getClassName());
    }

    @Test
    public void deviceTypesComeFromTheCatalogAndOpenTheActivation() throws Exception {
        CatalogServer catalog = new CatalogServer(new File("stubs/cloud/stand-in.p12"));
        catalog.addProduct("WD My Cloud", "4.0", 1, "WDMyCloud");
        // The port is read back through getAddress rather than fixed here.
        catalog.start(0);
        try {
            // The address is written before initAgents runs, so whatever the agents read from the
            // configuration then already names the local server.
            mApp.getWdFileManager().getConfiguration().mionetServer = catalog.getAddress();
            ((WdFileManagerImpl) mApp.getWdFileManager()).initAgents();
            SelectDeviceTypeActivity select = Robolectric.buildActivity(SelectDeviceTypeActivity.class).setup().get();
            GridView grid = (GridView) select.findViewById(R.id.device_type_grid);
            // The grid fills from a background load, so this polls at most 500 times with 20 ms
            // sleeps (about 10 s), idling the main looper each time so posted results reach the
            // adapter.
            for (int i = 0; i < 500 && grid.getAdapter().getCount() == 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(1, grid.getAdapter().getCount());
            // Clicks position 0, the single product added above.
            grid.performItemClick(null, 0, 0);
            Intent next = shadowOf(mApp).getNextStartedActivity();
            assertEquals(DacActivity.class.getName(), next.getComponent().getClassName());
            // The chosen type travels as the "deviceType" parcelable and keeps the catalog's
            // product name.
            assertEquals("WD My Cloud", ((DeviceType) next.getParcelableExtra("deviceType")).typeName);
        } finally {
            // Stops the server even when an assertion fails.
            catalog.stop();
        }
    }
}
