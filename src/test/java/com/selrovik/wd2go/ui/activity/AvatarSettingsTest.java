/*
 * Exercises the wireless-drive settings and onboarding screens under Robolectric against a local
 * drive server built over a temporary folder. setUp seeds the folder with a 1500-byte photo,
 * starts the server, adds a saved "HomeNet" network and a device user, and stores an admin Device
 * for it, which DeviceManager holds as the host device the screens act on. Tests reach a page
 * through openSettings, which waits for the screen to read the drive, then openPage or importFrom,
 * which click a row and fetch the page's fragment by tag. Results are checked on the server
 * through get and localLogin, which bypass the app, or on the host Device.
 */
package com.selrovik.wd2go.ui.activity;

import static com.selrovik.host.AccountStandIn.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selrovik.host.NasStandIn;
import com.selrovik.stub.NasServer;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.model.WiFiClientAccessPoint;
import com.selrovik.wd2go.ui.fragment.avatar.AbstractAvatarFragment;
import com.selrovik.wd2go.ui.fragment.avatar.AdminFragment;
import com.selrovik.wd2go.ui.widget.CustomToggleView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Opens a wireless drive's settings against the stand-in drive and works its pages; onboards an
 * older drive.
 */
@RunWith(RobolectricTestRunner.class)
public class AvatarSettingsTest {
    /**
     * Each test gets fresh folders, so files written by one test do not reach the next.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private NasServer mServer;
    private WdFileManager mManager;

    @Before
    public void setUp() throws Exception {
        // The drive's files live here; the media test writes more files into this same folder
        // after setUp.
        File drivePath = mFolder.newFolder("drive");
        // 1500 zero bytes, which the storage legend for pictures later shows as "1.5 KB".
        Files.write(new File(drivePath, "beach.jpg").toPath(), new byte[1500]);
        mServer = new NasServer(drivePath);
        mServer.start(0);
        // The one network the Wi-Fi list later shows, and the one the join test connects to with
        // "home-secret".
        mServer.getKorraDevice().addNetwork("HomeNet", "WPA2PSK", "home-secret", 80);
        // Element 0 is copied into the Device below as its user id and element 1 as its auth.
        String[] deviceUser = mServer.addDeviceUser("admin");
        mManager = ((WdFilesApplication) RuntimeEnvironment.getApplication()).getWdFileManager();
        Device drive = new Device();
        drive.id = "korra-1";
        drive.deviceName = "My Passport";
        // Type 19 is the default here; the older-drive tests swap in type 10 on the host Device
        // before building any screen.
        drive.deviceType = mManager.getDeviceType(19);
        drive.deviceTypeId = drive.deviceType.id;
        // The server's base URL serves as the local address, so the app reaches the server
        // directly.
        drive.localAddress = mServer.getBaseUrl();
        drive.deviceOrionVersion = "2.6";
        drive.deviceUserId = deviceUser[0];
        drive.deviceUserAuth = deviceUser[1];
        // The owner's drive: its settings (storage included) are open to it.
        drive.isAdmin = true;
        // The type row is inserted before the device that refers to it.
        mManager.getDatabaseAgent().insert(drive.deviceType);
        mManager.getDatabaseAgent().insert(drive);
        // The screens read their drive from DeviceManager, so this must be set before any activity
        // is built.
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
                // The view may not exist yet, so null is checked before the text.
                return battery != null && battery.getText().length() > 0;
            }
        });
        TextView battery = (TextView) activity.findViewById(R.id.battery_layout_value);
        // The text is passed as the message, so a failure shows what the screen read.
        assertTrue(battery.getText().toString(), battery.getText().toString().startsWith("80%"));
        // The firmware check below reads the field on this reference, so it relies on the screen
        // writing into the host Device object in place.
        final Device drive = DeviceManager.getInstance().getHostDevice();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The pictures legend and the firmware version arrive separately, so both are
                // awaited together.
                return ((TextView) activity.findViewById(R.id.legend_text_pictures)).getText().length() > 0
                        && drive.firmwareVersion != null;
            }
        });
        assertEquals("1.5 KB", ((TextView) activity.findViewById(R.id.legend_text_pictures)).getText().toString());
        assertEquals("2.31.149", drive.firmwareVersion);
    }

    @Test
    public void renamesTheDevice() throws Exception {
        AdminFragment admin = openAdmin();
        // The editor row is clicked before the field is filled, since the name is typed into the
        // editor it opens.
        admin.getView().findViewById(R.id.admin_device_name_layout).performClick();
        ((EditText) admin.getView().findViewById(R.id.avatar_admin_device_name)).setText("Travel-Drive");
        admin.getView().findViewById(R.id.avatar_admin_save_name).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // First the drive must report the new name, then the app's host Device must carry
                // it as well; the two are awaited separately.
                return get("device_description").contains("Travel-Drive");
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Travel-Drive".equals(DeviceManager.getInstance().getHostDevice().deviceName);
            }
        });
    }

    @Test
    public void changesTheAdminPassword() throws Exception {
        final AdminFragment admin = openAdmin();
        admin.getView().findViewById(R.id.admin_password_layout).performClick();
        EditText password = (EditText) admin.getView().findViewById(R.id.admin_pwd);
        EditText confirm = (EditText) admin.getView().findViewById(R.id.admin_pwd_confirm);
        // A password with a trailing space is refused before anything is sent.
        password.setText("secret1 ");
        confirm.setText("secret1 ");
        admin.getView().findViewById(R.id.avatar_admin_save_pwd).performClick();
        assertEquals(admin.getString(R.string.admin_password_start_or_end_space), ShadowToast.getTextOfLatestToast());
        // A 401 from the drive proves the refused password was never set; URLEncoder turns the
        // trailing space into "+", so the space survives the query string.
        assertEquals(401, localLogin("secret1 "));

        password.setText("secret12");
        confirm.setText("secret12");
        admin.getView().findViewById(R.id.avatar_admin_save_pwd).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Polled until a login with the new password returns 200.
                return localLogin("secret12") == 200;
            }
        });
    }

    @Test
    public void listsWiFiNetworksAndJoinsOne() throws Exception {
        // Tag "2" is the network page opened from the menu's network row.
        final Fragment network = openPage(R.id.network_layout, "2");
        final ListView networks = (ListView) network.getView().findViewById(R.id.connect_wifi_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Exactly one entry: the HomeNet network added in setUp.
                return networks.getAdapter().getCount() == 1;
            }
        });
        assertEquals("HomeNet", ((WiFiClientAccessPoint) networks.getAdapter().getItem(0)).getSSID());
        networks.performItemClick(networks.getAdapter().getView(0, null, networks), 0, 0);
        ((EditText) network.getView().findViewById(R.id.connect_wifi_password)).setText("home-secret");
        network.getView().findViewById(R.id.connect_wifi_login).performClick();
        // The drive is asked to join, then polled until it reports the connection.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for the application's connectWiFiIsDoing flag to read false before
                // checking the outcome.
                return !((WdFilesApplication) RuntimeEnvironment.getApplication()).connectWiFiIsDoing.get();
            }
        });
        // After the join the pager is back on its first page.
        assertEquals(0, ((AbstractAvatarFragment) network).getCurrentPage());
        // The drive, not the app, must report HomeNet as its current client connection.
        assertTrue(get("current_wifi_client_connection").contains("\"ssid\":\"HomeNet\""));
    }

    @Test
    public void forgetsASavedNetwork() throws Exception {
        // The drive joined HomeNet earlier and remembers it.
        Map<String, String> join = new HashMap<String, String>();
        // handle is called in-process, not over HTTP, so no screen sees this join;
        // remember_network set to "true" makes it a network the drive keeps.
        join.put("mac_address", "00:90:a9:00:00:01");
        join.put("security_key", "home-secret");
        join.put("remember_network", "true");
        mServer.getKorraDevice().handle("current_wifi_client_connection", "PUT", "/", join, new byte[0]);
        final Fragment network = openPage(R.id.network_layout, "2");
        network.getView().findViewById(R.id.remove_connections_layout).performClick();
        final ListView saved = (ListView) network.getView().findViewById(R.id.rmb_wifi_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // isShown also requires the list to be visible, not merely filled.
                return saved.isShown() && saved.getAdapter().getCount() == 1;
            }
        });
        // "Loading saved networks…" goes with its progress once the list is there.
        assertFalse(network.getView().findViewById(R.id.rmb_wifi_list_title).isShown());
        // Clicking the one saved entry forgets it.
        saved.performItemClick(saved.getAdapter().getView(0, null, saved), 0, 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The drive reports remembered as the string "false" once the network is
                // forgotten.
                return get("wifi_client_access_points").contains("\"remembered\":\"false\"");
            }
        });
    }

    @Test
    public void changesOneBandsKeyOnTheSecureNetworkPage() throws Exception {
        Fragment network = openSecureNetworkPage();
        // The 2.4 GHz and 5 GHz key fields, filled from the access points written in
        // openSecureNetworkPage.
        EditText key24 = (EditText) network.getView().findViewById(R.id.korra_setting_network_2gpwd);
        EditText key5 = (EditText) network.getView().findViewById(R.id.korra_setting_network_5gpwd);
        // The page opens with the drive's keys.
        assertEquals("Heron-Key-24", key24.getText().toString());
        assertEquals("Egret-Key-5", key5.getText().toString());

        // A 3-character key leaves Ok disabled: a tap on it sends nothing.
        key5.setText("Ab3");
        View save = network.getView().findViewById(R.id.korra_network_save_pwd);
        assertFalse(save.isEnabled());
        // Touch events are dispatched instead of performClick, because performClick runs the click
        // listener even on a disabled view, while a disabled view ignores a real tap.
        save.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        save.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Idling lets any click handling run before the drive is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The 5 GHz key on the drive is unchanged, so nothing was sent.
        assertTrue(get("wifi_aps").contains("\"security_key\":\"Egret-Key-5\""));

        // Restoring a valid 5 GHz key re-enables Ok, leaving only the 2.4 GHz key different from
        // what the page loaded.
        key5.setText("Egret-Key-5");
        key24.setText("Cormorant-Key-88");
        assertTrue(save.isEnabled());
        save.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return get("wifi_aps").contains("\"security_key\":\"Cormorant-Key-88\"");
            }
        });
        String aps = get("wifi_aps");
        // After the save the 5 GHz key is still the original and the old 2.4 GHz key is gone, so
        // only the changed band was replaced.
        assertTrue(aps, aps.contains("\"security_key\":\"Egret-Key-5\""));
        assertTrue(aps, !aps.contains("Heron-Key-24"));
    }

    @Test
    public void savesAKeyThatOnlyChangesLetterCase() throws Exception {
        Fragment network = openSecureNetworkPage();
        // Wi-Fi keys are case-sensitive: a new key in other letter case is a change and is sent.
        ((EditText) network.getView().findViewById(R.id.korra_setting_network_2gpwd)).setText("heron-key-24");
        View save = network.getView().findViewById(R.id.korra_network_save_pwd);
        assertTrue(save.isEnabled());
        save.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The drive must hold the lower-case key exactly as typed.
                return get("wifi_aps").contains("\"security_key\":\"heron-key-24\"");
            }
        });
    }

    /** The secure network page, opened on a drive whose two access points carry WPA2 keys. */
    private Fragment openSecureNetworkPage() throws Exception {
        // Both access points carry WPA2 keys, as the page itself saves them.
        mServer.getKorraDevice().handle("wifi_aps", "PUT", "/", new HashMap<String, String>(),
                ("{\"2.4\":{\"ssid\":\"MyPassport-2.4\",\"security_mode\":\"WPA2PSK/TKIPAES\",\"security_key\":\"Heron-Key-24\"},"
                        + "\"5\":{\"ssid\":\"MyPassport-5\",\"security_mode\":\"WPA2PSK/TKIPAES\",\"security_key\":\"Egret-Key-5\"}}")
                        .getBytes(StandardCharsets.UTF_8));
        // The new-firmware prompt's Wi-Fi settings button opens the network page before the drive's
        // access points are read.
        AvatarSettingsActivity activity = openSettings(new Intent(RuntimeEnvironment.getApplication(),
                AvatarSettingsActivity.class).putExtra(AvatarSettingsActivity.EXTRA_WIFI_PAGE, true));
        // Idles so the page the extra asks for is attached before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Tag "2" is the network page, the same one openPage reaches through the menu.
        Fragment network = activity.getSupportFragmentManager().findFragmentByTag("2");
        // Opens the secure network section, which shows the keys loaded from the drive.
        network.getView().findViewById(R.id.secure_network_layout).performClick();
        return network;
    }

    @Test
    public void securesAnOlderDrivesNetwork() throws Exception {
        // My Passport Wireless: its settings screen reads the drive (openPage waits for that).
        Device drive = DeviceManager.getInstance().getHostDevice();
        // The type changes on the host Device object itself, before openPage builds any screen, so
        // the screens see type 10.
        drive.deviceType = mManager.getDeviceType(10);
        drive.deviceTypeId = drive.deviceType.id;
        Fragment network = openPage(R.id.network_layout, "2");
        View secure = network.getView().findViewById(R.id.secure_network_layout);
        // True only if the secure-network row is laid out on screen for this drive type.
        assertTrue(secure.getGlobalVisibleRect(new Rect()));
        secure.performClick();
        // The page opens with the drive's own Wi-Fi name; WPA2 Personal is picked, a key typed twice.
        assertEquals("MyPassport-2.4",
                ((EditText) network.getView().findViewById(R.id.ssid_avatar_wifi_name)).getText().toString());
        // Opens the security-type popup, whose child at index 1 is clicked next.
        network.getView().findViewById(R.id.ssid_security_type).performClick();
        ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
                .getChildAt(1).performClick();
        ((EditText) network.getView().findViewById(R.id.network_pwd)).setText("drive-secret");
        ((EditText) network.getView().findViewById(R.id.network_pwd_confirm)).setText("drive-secret");
        // This drive keeps its single access point under wifi_ap, not wifi_aps.
        network.getView().findViewById(R.id.avatar_network_save_pwd).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return get("wifi_ap").contains("\"security_key\":\"drive-secret\"");
            }
        });
    }

    @Test
    public void onboardsAnOlderDriveToItsEnd() throws Exception {
        Device drive = DeviceManager.getInstance().getHostDevice();
        drive.deviceType = mManager.getDeviceType(10);
        drive.deviceTypeId = drive.deviceType.id;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AvatarOnBoardingActivity.class)
                .putExtra(AvatarOnBoardingActivity.EXTRA_PART_OF_FTNS_DONT_HAVE_ACCOUNT, true);
        final AvatarOnBoardingActivity activity = Robolectric.buildActivity(AvatarOnBoardingActivity.class, intent)
                .setup().get();
        // Welcome: next accepts the drive's EULA, then its own Wi-Fi is read for securing.
        activity.findViewById(R.id.menu_layout).performClick();
        // The Wi-Fi name field is filled once the drive's access point is read; the wait ties that
        // to the EULA being accepted on the server.
        final EditText name = (EditText) activity.findViewById(R.id.avatar_wifi_name);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return get("eula_acceptance").contains("\"yes\"") && "MyPassport-2.4".equals(name.getText().toString());
            }
        });
        ((EditText) activity.findViewById(R.id.network_pwd)).setText("drive-secret");
        ((EditText) activity.findViewById(R.id.network_pwd_confirm)).setText("drive-secret");
        activity.findViewById(R.id.avatar_network_save_change).performClick();
        // Idles so the confirmation dialog is shown before its positive button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Page 5 comes after the drive has taken the new key, which the next line checks
                // on the server.
                return activity.mAvatar.getCurrentPage() == 5;
            }
        });
        assertTrue(get("wifi_ap").contains("\"security_key\":\"drive-secret\""));

        // The phone joins the secured Wi-Fi again, and the drive is opened.
        Context context = RuntimeEnvironment.getApplication();
        // A connected Wi-Fi network with the drive's own SSID is faked and announced with a
        // connectivity broadcast, which moves onboarding on to page 6.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("MyPassport-2.4");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.mAvatar.getCurrentPage() == 6;
            }
        });
        // Opening the drive ends onboarding and finishes the activity.
        activity.findViewById(R.id.activity_avatar_device).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // The drive, activated again through its local login, is the host device.
        Device opened = DeviceManager.getInstance().getHostDevice();
        // A different Device object means the host device was replaced by a fresh activation, not
        // reused.
        assertTrue(opened != drive && opened.isAvatarDevice());
    }

    private AdminFragment openAdmin() throws Exception {
        // Tag "5" is the admin page.
        return (AdminFragment) openPage(R.id.admin_layout, "5");
    }

    /** The settings menu, then one of its rows. */
    private Fragment openPage(int row, String tag) throws Exception {
        // A null intent builds the screen with its default launch.
        AvatarSettingsActivity activity = openSettings(null);
        // menu_more shows the settings list fragment, tagged "4", whose rows open the other pages.
        shadowOf(activity).clickMenuItem(R.id.menu_more);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment settings = activity.getSupportFragmentManager().findFragmentByTag("4");
        settings.getView().findViewById(row).performClick();
        // Idles so the page's fragment transaction commits before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The settings screen, once it has read the drive. */
    private AvatarSettingsActivity openSettings(Intent intent) throws Exception {
        final AvatarSettingsActivity activity = Robolectric.buildActivity(AvatarSettingsActivity.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the screen reports it has read the drive, so later clicks act on
                // loaded data.
                return activity.isInitSuccessful();
            }
        });
        return activity;
    }

    private String get(String resource) throws Exception {
        // Reads the drive directly, so assertions see its state and not the app's; for example
        // get("wifi_aps") fetches the base URL plus /api/2.1/rest/wifi_aps?format=json and returns
        // the body as UTF-8 text.
        HttpURLConnection connection = (HttpURLConnection) new URL(mServer.getBaseUrl()
                + "/api/2.1/rest/" + resource + "?format=json").openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private int localLogin(String password) throws Exception {
        // Uses the 1.0 API path and reads only the status code: the tests expect 200 for the right
        // password and 401 for a wrong one.
        HttpURLConnection connection = (HttpURLConnection) new URL(mServer.getBaseUrl()
                + "/api/1.0/rest/local_login?format=json&username=admin&password="
                + URLEncoder.encode(password, "UTF-8")).openConnection();
        return connection.getResponseCode();
    }

    @Test
    public void mediaPageCountsTheDrivesMediaAndSwitchesStreaming() throws Exception {
        // The same folder setUp served, so these files show up on the drive.
        File drive = new File(mFolder.getRoot(), "drive");
        new File(drive, "Trip").mkdir();
        Files.write(new File(drive, "Trip/dunes.png").toPath(), new byte[10]);
        Files.write(new File(drive, "song.mp3").toPath(), new byte[10]);
        Files.write(new File(drive, "clip.mp4").toPath(), new byte[10]);
        Fragment media = openPage(R.id.media_layout, "1");
        TextView photos = (TextView) media.getView().findViewById(R.id.photos_count);
        waitFor(() -> photos.getText().length() > 0);
        // Two photos: beach.jpg from setUp and Trip/dunes.png, so files in subfolders are counted.
        assertEquals("2", photos.getText().toString());
        // One song and one video, each counted once.
        assertEquals("1", ((TextView) media.getView().findViewById(R.id.music_count)).getText().toString());
        assertEquals("1", ((TextView) media.getView().findViewById(R.id.videos_count)).getText().toString());
        // The drive's media server is on; the toggle turns it off.
        CustomToggleView streaming = (CustomToggleView) media.getView().findViewById(R.id.media_streaming);
        // Streaming starts out enabled on the drive.
        assertTrue(streaming.isChecked());
        streaming.setChecked(false);
        // Here the setting comes back as a JSON boolean, not the quoted strings the other
        // resources use.
        waitFor(() -> get("media_server_configuration").contains("\"enable_media_server\":false"));
    }

    @Test
    public void adminPageSwitchesTheDriveLockAndFtp() throws Exception {
        HashMap<String, String> on = new HashMap<String, String>();
        // One map carries both keys and is sent to both resources.
        on.put("locked", "true");
        on.put("enable_ftp", "true");
        mServer.getKorraDevice().handle("device_security", "PUT", "/", on, null);
        mServer.getKorraDevice().handle("network_services_configuration", "PUT", "/", on, null);
        AdminFragment admin = openAdmin();
        SwitchCompat lock = (SwitchCompat) admin.getView().findViewById(R.id.drive_lock_switch);
        SwitchCompat ftp = (SwitchCompat) admin.getView().findViewById(R.id.ftp_switch);
        // Both switches must first show the drive's on state before they are clicked.
        waitFor(() -> lock.isChecked() && ftp.isChecked());
        // Each click turns its switch from on to off.
        lock.performClick();
        ftp.performClick();
        waitFor(() -> get("device_security").contains("\"locked\":\"false\"")
                && get("network_services_configuration").contains("\"enable_ftp\":\"false\""));
    }

    @Test
    public void restartsTheDrive() throws Exception {
        Fragment hardware = openPage(R.id.hardware_layout, "3");
        hardware.getView().findViewById(R.id.reboot_avatar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server counts restarts; exactly one is expected after confirming the dialog.
        waitFor(() -> mServer.getKorraDevice().getRestarts() == 1);
    }

    @Test
    public void setsTheDrivesClockAndLanguageFromThePhones() throws Exception {
        // The settings screen sets the drive's clock, which runs far behind the phone's.
        openSettings(null);
        // datetime is in seconds since the epoch, compared with the phone's time converted from
        // milliseconds; a gap under 120 s counts as set.
        waitFor(() -> Math.abs(new JSONObject(get("date_time_configuration")).getJSONObject("date_time_configuration")
                .getLong("datetime") - System.currentTimeMillis() / 1000) < 120);
        // The onboarding's first page accepts the EULA, then sets the drive's language.
        Robolectric.buildActivity(AvatarOnBoardingActivity.class).setup().get().findViewById(R.id.menu_layout).performClick();
        // Locale.toString gives a value such as "en_US", the exact text expected in the drive's
        // language field.
        waitFor(() -> get("language_configuration").contains("\"language\":\"" + Locale.getDefault() + "\""));
    }

    @Test
    public void importsAnOlderDrivesCard() throws Exception {
        Device drive = DeviceManager.getInstance().getHostDevice();
        drive.deviceType = mManager.getDeviceType(10);
        drive.deviceTypeId = drive.deviceType.id;
        // A fixed seed gives the same 3000 bytes on every run, so the byte-for-byte compare is
        // repeatable.
        byte[] photo = new byte[3000];
        new Random(7).nextBytes(photo);
        // addStorage returns the folder that backs the card; the photo is written there.
        Files.write(new File(mServer.getKorraDevice().addStorage("SDCARD", "SDCard"), "IMG_0001.JPG").toPath(), photo);
        // Tag "7" is the card page; the import is done once its info text ends with
        // import_located.
        importFrom(R.id.sdcard_layout, "7", R.string.import_located);
        // The import copies the file unchanged into the drive's Public/SD Card Imports folder.
        assertArrayEquals(photo, Files.readAllBytes(new File(mFolder.getRoot(), "drive/Public/SD Card Imports/IMG_0001.JPG").toPath()));
    }

    @Test
    public void importsAKorraDrivesUsbDriveAndEjectsIt() throws Exception {
        byte[] song = new byte[5000];
        new Random(9).nextBytes(song);
        Files.write(new File(mServer.getKorraDevice().addStorage("USB", "USB"), "song.mp3").toPath(), song);
        // Tag "8" is the USB page, and import_located_usb marks its import as done.
        importFrom(R.id.usb_layout, "8", R.string.import_located_usb);
        // USB imports land in Public/USB Imports.
        assertArrayEquals(song, Files.readAllBytes(new File(mFolder.getRoot(), "drive/Public/USB Imports/song.mp3").toPath()));

        // The file browser, opened on the drive from its drawer row: the root lists its storage and
        // the USB drive, whose row ejects it.
        NasStandIn.pastTheFirstScreens();
        // Clearing the host device lets the browser's drawer row pick the drive.
        DeviceManager.getInstance().setHostDevice(null);
        final MyDeviceActivity browser = Robolectric.buildActivity(MyDeviceActivity.class).setup().get();
        final ListView list = browser.getListView();
        ((ViewGroup) browser.findViewById(R.id.device_list_conatiner)).getChildAt(0).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rowOf(list, "USB") >= 0;
            }
        });
        int usb = rowOf(list, "USB");
        // The eject button sits inside the USB row's view, made fresh from the adapter.
        list.getAdapter().getView(usb, null, list).findViewById(R.id.eject_button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // After the eject the listing drops USB but still shows Public, so it has reloaded
                // rather than emptied.
                return rowOf(list, "USB") < 0 && rowOf(list, "Public") >= 0;
            }
        });
        // The drive itself no longer lists the USB drive.
        assertFalse(get("usb_drives").contains("USB"));
    }

    /** The first page's card or USB row, its page's Import, and the page at the import's end. */
    private void importFrom(int row, String tag, final int located) throws Exception {
        final AvatarSettingsActivity activity = openSettings(null);
        // The card and USB rows sit on the settings screen's first page, not in the menu.
        activity.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag(tag);
        page.getView().findViewById(R.id.import_status).performClick();
        final TextView info = (TextView) page.getView().findViewById(R.id.import_info);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The status text ends with the located string only after the import finishes.
                return info.getText().toString().endsWith(activity.getString(located));
            }
        });
    }

    private static int rowOf(ListView list, String name) {
        // A null or empty adapter gives -1, items that are not WdFile are skipped, and the first
        // exact name match wins.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof WdFile && name.equals(((WdFile) item).name)) {
                return i;
            }
        }
        return -1;
    }
}
