package com.selrovik.wd2go.ui.activity.setup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.selrovik.discovery.wd.services.WDPortScanFinderService;
import com.selrovik.stub.CatalogServer;
import com.selrovik.stub.NasServer;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.impl.WdFileManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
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
 * Creates an account on a new NAS found on the LAN, through the create-account pages of the
 * device setup screens, against the stand-in NAS.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private NasServer mServer;
    private CatalogServer mCatalog;
    private File mRoot;

    @Before
    public void setUp() throws Exception {
        // The LAN port scan service lives as long as the process, with the context of its first use:
        // here an earlier test's application. It gets this one's, and a scan left running stops.
        Context context = RuntimeEnvironment.getApplication();
        WDPortScanFinderService scan = WDPortScanFinderService.GetInstance(context);
        Field scanContext = WDPortScanFinderService.class.getDeclaredField("_context");
        scanContext.setAccessible(true);
        scanContext.set(scan, context);
        scan.Stop();
        mRoot = mFolder.newFolder("nas");
        new File(mRoot, "Public").mkdirs();
        mServer = new NasServer(mRoot);
        mServer.start(80);
        mServer.startHttps(443, new File("stubs/cloud/stand-in.p12"));
        mCatalog = new CatalogServer(new File("stubs/cloud/stand-in.p12"));
        mCatalog.addProduct("WD My Cloud", "4.0", 1, "WDMyCloud");
        mCatalog.start(0);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(1), wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.127"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        WdFileManager manager = ((WdFilesApplication) context).getWdFileManager();
        manager.getConfiguration().setOrionStagingConfiguration("127.0.0.1:443");
        manager.getConfiguration().mionetServer = mCatalog.getAddress();
        ((WdFileManagerImpl) manager).initAgents();
    }

    @After
    public void tearDown() {
        mServer.stop();
        mCatalog.stop();
    }

    @Test
    public void createsAnAccountOnTheNewNas() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceFirstSetupActivity.class)
                .putExtra(DeviceFirstSetupActivity.EXT_SHOW_PAGE, DeviceFirstSetupActivity.EXT_SHOW_CREATE_ACCOUNT);
        final DeviceFirstSetupActivity activity = Robolectric.buildActivity(DeviceFirstSetupActivity.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View button = activity.findViewById(R.id.top_btn);
                return button != null && button.isShown()
                        && activity.getString(R.string.create_account).equals(((android.widget.TextView) button).getText().toString());
            }
        });
        activity.findViewById(R.id.top_btn).performClick();
        final View page = activity.getCreateAccountFragment().getView();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return page.findViewById(R.id.email_edittext) != null;
            }
        });
        ((EditText) page.findViewById(R.id.firstName_edittext)).setText("Ada");
        ((EditText) page.findViewById(R.id.lastName_edittext)).setText("Lovelace");
        ((EditText) page.findViewById(R.id.email_edittext)).setText("ada@example.com");
        page.findViewById(R.id.create_account_btn).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // the check-email page (PageType.CHECK_EMAIL_PAGE)
                return ((ViewPager) page).getCurrentItem() == 3;
            }
        });
        // The account is the device's user with that e-mail, with a share of its own.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new File(mRoot, "ada").isDirectory();
            }
        });
        String users = read("/api/2.1/rest/users?format=json");
        assertTrue(users, users.contains("\"username\":\"ada\"") && users.contains("\"fullname\":\"Ada Lovelace\""));
        assertTrue(read("/api/2.1/rest/device_user?format=json").contains("\"email\":\"ada@example.com\""));
    }

    private String read(String path) throws Exception {
        try (java.io.InputStream in = new java.net.URL(mServer.getBaseUrl() + path).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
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
