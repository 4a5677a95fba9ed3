/*
 * Robolectric tests that reach the device settings screen through the app's real start route: the
 * splash screen, then the main screen, then the NAS row in the drawer, then that row's settings
 * button. setUp serves a temporary folder through NasServer with one 3000-byte picture, a
 * 2,000,000,000-byte capacity and one user, ann, and stores the device as admin before any screen
 * is built. The tests then read the capacity legend, list the users and add a user through the
 * views. Every wait goes through waitFor, which runs the main looper's queue and gives background
 * threads real time to answer. tearDown clears the host and guest devices held by the shared
 * DeviceManager instance and stops the server.
 */
package com.selrovik.wd2go.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selrovik.host.NasStandIn;
import com.selrovik.stub.NasServer;
import com.selrovik.ui.validationedittext.ValidationEditText;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.LocalUser;
import com.selrovik.wd2go.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A NAS's settings (capacity, users, add user), opened from the main screen's drawer against the
 * stand-in NAS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WdFilesApplication.class, qualifiers = "w360dp-h640dp")
public class DeviceSettingTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards, so each test gets its
     * own NAS root.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private NasServer mServer;
    private DeviceSettingActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // The picture's 3000 bytes are the figure behind both the pictures legend and the free
        // legend in showsTheCapacity.
        File root = mFolder.newFolder("nas");
        new File(root, "Public").mkdirs();
        Files.write(new File(root, "Public/beach.jpg").toPath(), new byte[3000]);
        mServer = new NasServer(root);
        // The free space expected later is this capacity minus the picture: 2,000,000,000 − 3000 =
        // 1,999,997,000 bytes.
        mServer.setCapacity(2000000000L);
        // The taken username "ann" is what forces the number suffix in addsAUser.
        mServer.addUser("ann", "", "Ann Lee", "ann@example.com", false);
        Device device = NasStandIn.device(mServer);
        device.deviceOrionVersion = "2.7";
        device.isAdmin = true;
        // The device is stored only after its fields are set, so the screens read these values
        // when they load it.
        NasStandIn.store(device);
        // Without this step the splash would not route on to the main screen.
        NasStandIn.pastTheFirstScreens();
        WdFilesApplication app = (WdFilesApplication) RuntimeEnvironment.getApplication();

        // The start route to the main screen, the NAS opened in the drawer, then its settings button.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The main screen is built from the intent the splash actually started, so it gets the
        // same extras the real route passes.
        final MyDeviceActivity main = Robolectric.buildActivity(MyDeviceActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The drawer's device list fills asynchronously, so the row may not exist right after
        // setup.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return nasRow(main) != null;
            }
        });
        nasRow(main).performClick();
        // The settings button is only waited on after the row click, because the test needs it
        // both present and visible before it taps it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View button = settingsButton(main);
                return button != null && button.getVisibility() == View.VISIBLE;
            }
        });
        settingsButton(main).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        // Checking the started intent's target here makes a wrong route fail in setUp rather than
        // in a later assertion.
        assertEquals(DeviceSettingActivity.class.getName(), next.getComponent().getClassName());
        mActivity = Robolectric.buildActivity(DeviceSettingActivity.class, next).setup().get();
    }

    @After
    public void tearDown() {
        // The devices are reset here because DeviceManager is reached through getInstance, so its
        // state would otherwise carry into the next test.
        DeviceManager.getInstance().setHostDevice(null);
        DeviceManager.getInstance().setGuestDevice(null);
        mServer.stop();
    }

    @Test
    public void showsTheCapacity() throws Exception {
        final TextView free = (TextView) mActivity.findViewById(R.id.legend_text_free);
        // The legend is filled once the capacity reply arrives, so the test polls until it is
        // non-empty.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return free.getText().length() > 0;
            }
        });
        // The expected text comes from the same FileUtils formatter, so the test checks the
        // numbers and not one particular format. Videos is 0 because the NAS holds no video.
        assertEquals(FileUtils.BytesToSizeBase10(2000000000L - 3000), free.getText().toString());
        assertEquals(FileUtils.BytesToSizeBase10(3000), text(R.id.legend_text_pictures));
        assertEquals(FileUtils.BytesToSizeBase10(0), text(R.id.legend_text_videos));
    }

    @Test
    public void listsTheUsers() throws Exception {
        openUsers();
        assertTrue(listed("Ann Lee").call());
        assertTrue(listed("Administrator").call());
    }

    @Test
    public void addsAUser() throws Exception {
        openUsers();
        // This opens the add-user page within the same activity, which is why the fields are
        // looked up on mActivity.
        mActivity.findViewById(R.id.usersfragment_adduser_parent_other).performClick();
        idle();
        EditText name = (EditText) mActivity.findViewById(R.id.et_firstname);
        ValidationEditText email = (ValidationEditText) mActivity.findViewById(R.id.email);
        name.setText("Bob");
        // This address has no "@", so it fails the e-mail check.
        email.setText("bob-at-example");
        mActivity.findViewById(R.id.invite).performClick();
        idle();
        // An address that is not an e-mail is refused with an error and the page stays.
        assertEquals(View.VISIBLE, email.getErrorTextView().getVisibility());
        assertTrue(mActivity.findViewById(R.id.invite).isShown());

        // The account is the address's name, with a number added while that name is taken.
        name.setText("Ann Park");
        email.setText("Ann@Example.org");
        mActivity.findViewById(R.id.invite).performClick();
        waitFor(listed("Ann Park"));
        assertTrue(userNames().contains("ann_1"));
        // The screen takes no password: the e-mail is not made the new user's password.
        ListView list = (ListView) mActivity.findViewById(R.id.usersfragment_listview);
        // userNames reads the same adapter in the same order, so its index picks the matching
        // LocalUser.
        assertFalse(((LocalUser) list.getAdapter().getItem(userNames().indexOf("ann_1"))).is_password);
    }

    private void openUsers() throws Exception {
        mActivity.findViewById(R.id.users_layout).performClick();
        waitFor(listed("Administrator"));
    }

    /**
     * Rows are built through the adapter rather than taken from the list's children, so a user
     * counts whether or not its row is laid out. A missing list or adapter returns false, which
     * keeps waitFor polling.
     */
    private Callable<Boolean> listed(final String name) {
        return new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) mActivity.findViewById(R.id.usersfragment_listview);
                for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    View row = list.getAdapter().getView(i, null, list);
                    if (name.equals(((TextView) row.findViewById(R.id.full_name)).getText().toString())) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * There are no null checks here, so call it only after the users list has loaded.
     */
    private List<String> userNames() {
        List<String> names = new ArrayList<String>();
        ListView list = (ListView) mActivity.findViewById(R.id.usersfragment_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((LocalUser) list.getAdapter().getItem(i)).username);
        }
        return names;
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /** The NAS's row in the drawer. */
    private static View nasRow(MyDeviceActivity main) {
        ViewGroup devices = (ViewGroup) main.findViewById(R.id.device_list_conatiner);
        for (int i = 0; devices != null && i < devices.getChildCount(); i++) {
            View row = devices.getChildAt(i);
            if ("NAS".equals(((TextView) row.findViewById(R.id.device_name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private static View settingsButton(MyDeviceActivity main) {
        View row = nasRow(main);
        return row == null ? null : row.findViewById(R.id.avatar_setting);
    }

    private static void idle() {
        // This runs the tasks already queued on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The condition is checked before each round. A round moves the looper clock 50 ms and sleeps
     * 20 ms of real time so background threads can progress. 300 rounds give up to 15 s of looper
     * time and about 6 s of real sleep, then a last check fails with "timed out".
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }
}
