package com.selrovik.wd2go.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.selrovik.stub.NasServer;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;

import java.time.Duration;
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
 * Opens a wireless drive's settings against the stand-in drive and works its pages.
 */
@RunWith(RobolectricTestRunner.class)
public class AvatarSettingsTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private NasServer mServer;
    private WdFileManager mManager;

    @Before
    public void setUp() throws Exception {
        mServer = new NasServer(mFolder.newFolder("drive"));
        mServer.start(0);
        mServer.getKorraDevice().addNetwork("HomeNet", "WPA2PSK", "home-secret", 80);
        String[] deviceUser = mServer.addDeviceUser("admin");
        mManager = ((WdFilesApplication) RuntimeEnvironment.getApplication()).getWdFileManager();
        Device drive = new Device();
        drive.id = "korra-1";
        drive.deviceName = "My Passport";
        drive.deviceType = mManager.getDeviceType(19);
        drive.deviceTypeId = drive.deviceType.id;
        drive.localAddress = mServer.getBaseUrl();
        drive.deviceOrionVersion = "2.6";
        drive.deviceUserId = deviceUser[0];
        drive.deviceUserAuth = deviceUser[1];
        mManager.getDatabaseAgent().insert(drive.deviceType);
        mManager.getDatabaseAgent().insert(drive);
        DeviceManager.getInstance().setHostDevice(drive);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void readsBatteryStorageAndFirmware() throws Exception {
        final AvatarSettingsActivity activity = Robolectric.buildActivity(AvatarSettingsActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                TextView battery = (TextView) activity.findViewById(R.id.battery_layout_value);
                return battery != null && battery.getText().length() > 0;
            }
        });
        TextView battery = (TextView) activity.findViewById(R.id.battery_layout_value);
        assertTrue(battery.getText().toString(), battery.getText().toString().startsWith("80%"));
        final Device drive = DeviceManager.getInstance().getHostDevice();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) activity.findViewById(R.id.legend_text_pictures)).getText().length() > 0
                        && drive.firmwareVersion != null;
            }
        });
        assertEquals("2.31.149", drive.firmwareVersion);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
