/*
 * Runs the wireless drive's onboarding activity end to end under Robolectric, against a NasServer
 * built on a temporary folder whose wireless device is given two networks before each test. The
 * main test moves through the pager by clicking each page's button and polling with waitFor until
 * the activity's current item reaches the expected PageType. It then checks what the server
 * recorded, fakes the phone rejoining the home network, and expects the activity to finish with
 * the drive's id. page and waitForPage both read mController, so a test must build the activity
 * before calling them.
 */
package com.selrovik.android.korraonboarding;

import static com.selrovik.host.AccountStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.selrovik.android.domain.model.WiFiClientAccessPoint;
import com.selrovik.android.korraonboarding.view.activity.KorraOnBoardingActivity;
import com.selrovik.android.korraonboarding.view.fragment.KorraOnBoardingFragment.PageType;
import com.selrovik.stub.NasServer;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.model.Device;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Onboards a wireless drive through the Korra screens against the stand-in device: Wi-Fi list,
 * home network password, registration, import settings, complete.
 */
@RunWith(RobolectricTestRunner.class)
public class KorraOnboardingTest {
    /**
     * TemporaryFolder gives each test a fresh directory, removed afterwards, which backs the
     * server's drive.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private NasServer mServer;
    private ActivityController<KorraOnBoardingActivity> mController;

    @Before
    public void setUp() throws Exception {
        // The server's address is never fixed: every later use reads it back through getBaseUrl.
        mServer = new NasServer(mFolder.newFolder("drive"));
        mServer.start(0);
        // Two networks make the list step pick the right one, and only the key given to HomeNet
        // matches the password typed on the password page.
        mServer.getKorraDevice().addNetwork("Neighbour", "WPA2PSK", "unknown-key", 40);
        mServer.getKorraDevice().addNetwork("HomeNet", "WPA2PSK", "home-secret", 80);
    }

    @After
    public void tearDown() {
        // Stopping the server after each test lets the next setUp start a new one on a new folder.
        mServer.stop();
        // A component installed through setComponent would serve every later activity.
        KorraOnBoardingActivity.setComponent(null);
    }

    @Test
    public void onboardsTheDriveOntoTheHomeNetworkAndRegistersIt() throws Exception {
        // The returned pair is the device user's id then its auth, stored on the Device below.
        String[] deviceUser = mServer.addDeviceUser("admin");
        WdFileManager manager = ((WdFilesApplication) RuntimeEnvironment.getApplication()).getWdFileManager();
        Device drive = new Device();
        drive.id = "korra-1";
        drive.deviceName = "My Passport";
        // The type comes from the manager, and its id is copied into deviceTypeId so the drive row
        // and its type agree.
        drive.deviceType = manager.getDeviceType(19);
        drive.deviceTypeId = drive.deviceType.id;
        drive.localAddress = mServer.getBaseUrl();
        drive.deviceUserId = deviceUser[0];
        drive.deviceUserAuth = deviceUser[1];
        // Both rows go into the app's database before the activity starts, since the intent
        // carries only the drive's id and URL.
        manager.getDatabaseAgent().insert(drive.deviceType);
        manager.getDatabaseAgent().insert(drive);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KorraOnBoardingActivity.class)
                .putExtra(KorraOnBoardingActivity.KORRA_DEVICE_UUID, drive.id)
                .putExtra(KorraOnBoardingActivity.KORRA_DEVICE_URL, mServer.getBaseUrl());
        // setup() takes the activity through its lifecycle up to resumed, so the pager and its
        // first page exist before any click.
        mController = Robolectric.buildActivity(KorraOnBoardingActivity.class, intent).setup();
        final KorraOnBoardingActivity activity = mController.get();

        // The Wi-Fi list fills in after the page appears, so the test polls until both networks
        // seeded in setUp are listed.
        page(PageType.INTRO).findViewById(R.id.intro_next).performClick();
        final ListView networks = (ListView) page(PageType.WIFI_LIST).findViewById(R.id.connect_wifi_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return networks.getAdapter().getCount() == 2;
            }
        });
        // The adapter's order is not assumed: if item 0 is not HomeNet, then with exactly two
        // items HomeNet is at 1.
        int home = "HomeNet".equals(((WiFiClientAccessPoint) networks.getAdapter().getItem(0)).getSSID()) ? 0 : 1;
        // performItemClick needs a row view, so one is built through getView, and the index is
        // passed as both position and id.
        networks.performItemClick(networks.getAdapter().getView(home, null, networks), home, home);
        waitForPage(activity, PageType.WIFI_PASSWORD);

        View password = page(PageType.WIFI_PASSWORD);
        ((EditText) password.findViewById(R.id.korra_wifi_password)).setText("home-secret");
        password.findViewById(R.id.wifi_connect).performClick();
        waitForPage(activity, PageType.REGISTER_DEVICE);

        View register = page(PageType.REGISTER_DEVICE);
        ((EditText) register.findViewById(R.id.first_name_edit_text)).setText("Ada");
        ((EditText) register.findViewById(R.id.last_name_edit_text)).setText("Lovelace");
        ((EditText) register.findViewById(R.id.email_edit_text)).setText("ada@example.com");
        register.findViewById(R.id.register_next).performClick();
        waitForPage(activity, PageType.IMPORT_CONFIG);

        page(PageType.IMPORT_CONFIG).findViewById(R.id.backup_next).performClick();
        waitForPage(activity, PageType.SETUP_COMPLETE);
        // The registration is polled on the server separately, as it may arrive after the final
        // page is already showing.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mServer.getKorraDevice().getRegistration() != null;
            }
        });
        assertEquals("ada@example.com", mServer.getKorraDevice().getRegistration().getString("email"));
        assertTrue(mServer.getKorraDevice().hasInternet());

        // The phone rejoins the home network: onboarding ends with the drive's id.
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marking Wi-Fi as connected to HomeNet and then sending CONNECTIVITY_ACTION lets
        // receivers registered for that action see the phone back on the home network.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("HomeNet");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(drive.id, shadowOf(activity).getResultIntent().getStringExtra(KorraOnBoardingActivity.KORRA_DEVICE_UUID));
    }

    @Test
    public void keepsItsPagesWhenTheScreenIsRecreated() throws Exception {
        // Only the URL extra is given, because this test needs the pages and not a stored drive.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KorraOnBoardingActivity.class)
                .putExtra(KorraOnBoardingActivity.KORRA_DEVICE_URL, mServer.getBaseUrl());
        mController = Robolectric.buildActivity(KorraOnBoardingActivity.class, intent).setup();
        // A rotation: the pager's pages come back through the fragment manager.
        mController.recreate();
        // The intro button is looked up inside the pager after recreate, so it must belong to a
        // page restored by the fragment manager.
        assertNotNull(mController.get().findViewById(R.id.main_content).findViewById(R.id.intro_next));
    }

    /**
     * Relies on the adapter's getItem returning the fragment the pager shows at the PageType's
     * ordinal; its view is null until that fragment has created it.
     */
    private View page(PageType type) {
        ViewPager pager = (ViewPager) mController.get().findViewById(R.id.main_content);
        return ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(type.ordinal()).getView();
    }

    /**
     * Pages are matched by ordinal, so the PageType order must match the order of pages in the
     * pager.
     */
    private void waitForPage(final KorraOnBoardingActivity activity, final PageType type) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getCurrentItem() == type.ordinal();
            }
        });
    }
}
