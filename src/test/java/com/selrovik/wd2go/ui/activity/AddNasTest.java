package com.selrovik.wd2go.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.selrovik.stub.CatalogServer;
import com.selrovik.stub.NasServer;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.impl.WdFileManagerImpl;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.setup.DeviceFirstSetupActivity;

import java.io.File;
import java.net.InetAddress;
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
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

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
        mServer.start(80);
        mServer.startHttps(443, new File("stubs/cloud/stand-in.p12"));
        mServer.addUser("admin", "nas-pass", "Administrator", null, true);
        mCatalog = new CatalogServer(new File("stubs/cloud/stand-in.p12"));
        mCatalog.addProduct("WD My Cloud", "4.0", 1, "WDMyCloud");
        mCatalog.start(0);
        // The phone is on the home Wi-Fi, in a loopback subnet the port scan covers.
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.127"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(1), wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        mManager = ((WdFilesApplication) context).getWdFileManager();
        mManager.getConfiguration().setOrionStagingConfiguration("127.0.0.1:443");
        mManager.getConfiguration().mionetServer = mCatalog.getAddress();
        ((WdFileManagerImpl) mManager).initAgents();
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
                return activity.mLocalDeviceAdapter.getCount() > 0;
            }
        });
        activity.mLocalDeviceGridView.performItemClick(
                activity.mLocalDeviceAdapter.getView(0, null, activity.mLocalDeviceGridView), 0, 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        // The admin has a password: the device asks for it on its login page.
        final DeviceFirstSetupActivity setup = Robolectric.buildActivity(DeviceFirstSetupActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return setup.findViewById(R.id.login_password) != null;
            }
        });
        View page = setup.findViewById(R.id.layout_root);
        assertEquals("admin", ((Spinner) page.findViewById(R.id.user_list)).getSelectedItem());
        ((EditText) page.findViewById(R.id.login_password)).setText("nas-pass");
        page.findViewById(R.id.login_btn_login).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mManager.getDatabaseAgent().getDeviceByOrionDeviceId("100001") != null;
            }
        });
        Device device = mManager.getDatabaseAgent().getDeviceByOrionDeviceId("100001");
        assertEquals("admin", device.deviceUserName);
        assertEquals("127.0.0.1", device.localAddress);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
