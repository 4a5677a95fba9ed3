/*
 * Drives CastManager against CastReceiver devices that record each message they get. The tests
 * cover picking and disconnecting a device through CastDeviceDialog, recovery after a failed
 * connect, photo, audio and video loads, the end of playback, and pause, seek, volume and play
 * from the cast screen. setUp gets the CastManager singleton for the app's cast id, initialises it
 * and starts scanning before it adds the living-room receiver; tearDown removes the receiver and
 * shuts the manager down. After each action the main looper is idled so callbacks run, and sent
 * messages are compared as strings read back from the receiver. The class runs on a plain
 * Application, and only the two screen tests configure WdFilesApplication.
 */
package com.selrovik.wd2go.chromecast;

import static com.selrovik.host.NasStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaStatus;
import com.selrovik.host.NasStandIn;
import com.selrovik.stub.NasServer;
import com.selrovik.stub.cast.CastReceiver;
import com.selrovik.ui.pulltorefresh.PullToRefreshGridView;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.media.LocalMediaBrowser;
import com.selrovik.wd2go.media.LocalMediaController;
import com.selrovik.wd2go.media.fragment.AbstractFragment;
import com.selrovik.wd2go.ui.activity.CastVideoActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Casting to the stand-in receiver device: through CastManager, and a NAS video through the screens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CastTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    /**
     * Base URL for the photo and song loads; the receiver echoes it back in its load message.
     */
    private static final String URL = "http://mycloud.local/api/2.1/rest/file_contents/Public/";
    private CastManager mCast;
    private CastReceiver mReceiver;
    /**
     * The cast id from resources; the receiver reports it in its launch message.
     */
    private String mAppId;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mAppId = app.getString(R.string.chrome_cast_id);
        // init and startScan run before the receiver is added, so discovery sees it arrive.
        mCast = CastManager.getInstance(app, mAppId);
        mCast.init();
        mCast.startScan();
        mReceiver = new CastReceiver("tv-1", "Living room TV",
                InetAddress.getByAddress(new byte[] {10, 0, 0, 9}));
        mReceiver.add();
    }

    @After
    public void tearDown() {
        // Removes the receiver, shuts down the shared manager, and idles so pending callbacks
        // finish before the next test.
        mReceiver.remove();
        mCast.shutdown();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the newest message; throws IndexOutOfBoundsException if the receiver got none.
     */
    private String last() {
        List<String> received = mReceiver.getReceived();
        return received.get(received.size() - 1);
    }

    private void connect() {
        // Connects to the first discovered device, which is the living-room receiver when it is
        // the only one.
        mCast.connectToCast(mCast.getCastDevice().get(0));
        idle();
        assertTrue(mCast.isReady());
    }

    private void clickDevice(CastDeviceDialog dialog) {
        dialog.show();
        // mDialog is the dialog that show() put up; row 0 is the first device.
        ListView list = (ListView) dialog.mDialog.findViewById(R.id.cast_list);
        // performItemClick needs a row view, so the adapter builds one for position 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
    }

    @Test
    public void pickingADeviceInTheDialogConnects() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        View layout = new FrameLayout(activity);
        ImageView button = new ImageView(activity);
        CastDeviceDialog dialog = new CastDeviceDialog(activity, layout, button);
        // The layout is visible right after the dialog is built, before any click.
        assertEquals(View.VISIBLE, layout.getVisibility());

        clickDevice(dialog);

        assertTrue(mCast.isConnected(mCast.getCastDevice().get(0)));
        // Only connect and then launch reached the receiver, in that order.
        assertEquals(Arrays.asList("connect", "launch " + mAppId), mReceiver.getReceived());
        assertEquals(R.drawable.ic_cast_connected, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void afterADeviceFailsToConnectAnotherOneConnects() throws Exception {
        CastReceiver gone = new CastReceiver("tv-2", "Bedroom TV", InetAddress.getByAddress(new byte[] {10, 0, 0, 8}));
        gone.add();
        idle();
        // Index 1 is the second device once discovery has run; it is kept before its receiver is
        // removed.
        CastDevice bedroom = mCast.getCastDevice().get(1);
        gone.remove();
        idle();
        // Connecting to the removed receiver fails, and the manager is left unconnected.
        mCast.connectToCast(bedroom);
        idle();
        assertFalse(mCast.isConnect());

        CastDevice living = mCast.getCastDevice().get(0);
        mCast.connectToCast(living);
        idle();
        assertTrue(mCast.isConnected(living));
        // The living-room receiver saw only the second attempt's connect and launch, nothing from
        // the failed one.
        assertEquals(Arrays.asList("connect", "launch " + mAppId), mReceiver.getReceived());
    }

    @Test
    public void tappingTheConnectedDeviceDisconnects() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ImageView button = new ImageView(activity);
        CastDeviceDialog dialog = new CastDeviceDialog(activity, new FrameLayout(activity), button);
        connect();

        // Clicking the row of the device that is already connected disconnects it.
        clickDevice(dialog);

        assertFalse(mCast.isConnect());
        assertEquals("disconnect", last());
        // stopApplication is sent before the final disconnect.
        assertTrue(mReceiver.getReceived().contains("stopApplication"));
        assertEquals(R.drawable.ic_cast_disconnected, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    @Config(application = WdFilesApplication.class)
    public void aClosedScreenNoLongerHearsOfTheConnection() {
        idle();
        ActivityController<MyDeviceActivity> screen = Robolectric.buildActivity(MyDeviceActivity.class).setup();
        // The main screen's title bar shows the cast button through its cast dialog.
        ImageView button = (ImageView) screen.get().findViewById(R.id.cast_button);
        // Destroys the screen before any connection exists; the icon staying disconnected shows
        // the closed screen no longer reacts.
        screen.pause().stop().destroy();
        connect();
        assertEquals(R.drawable.ic_cast_disconnected, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void castsAPhoto() {
        connect();
        mCast.sendImage("beach.jpg", URL + "beach.jpg");
        idle();
        // The load message is "load", the MIME pattern, the URL and the title, separated by
        // spaces.
        assertEquals("load image/* " + URL + "beach.jpg beach.jpg", last());
    }

    @Test
    public void castsASongAndHearsItEnd() {
        final boolean[] completed = {false};
        mCast.setCompleteListener(new CastManager.OnPlayCompleteListener() {
            @Override
            public void OnPlayComplete() {
                completed[0] = true;
            }
        });
        // 180000 ms, so the song ends after 180 s of looper time.
        mReceiver.setMediaDuration(180000);
        connect();
        mCast.sendAudio("Song", URL + "song.mp3");
        idle();
        assertEquals("load audio/* " + URL + "song.mp3 Song", last());
        assertTrue(mCast.isRemotePlayerPlaying());

        // Advances the main looper clock by the full 180 s, so the receiver reports the end and
        // the listener runs.
        shadowOf(Looper.getMainLooper()).idleFor(180, TimeUnit.SECONDS);
        assertTrue(completed[0]);
        // Clears the listener, since the manager singleton outlives the test.
        mCast.setCompleteListener(null);
    }

    /** Taps the seek bar at the given share of its track, the way a finger does. */
    private static void touch(SeekBar bar, float share) {
        // x is measured from the left padding across the track: for width 200, paddings of 10 and
        // share 0.25, x = 10 + 0.25 × 180 = 55.
        float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // A down and then an up at the same point, which the seek bar takes as a tap at x.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
    }

    @Test
    @Config(application = WdFilesApplication.class)
    public void castsAVideoFromTheChooserAndControlsItFromItsScreen() throws Exception {
        // Clears the media singletons so they start from this test's application.
        ReflectionHelpers.setStaticField(LocalMediaBrowser.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalMediaController.class, "instance", null);
        File root = mFolder.newFolder("nas");
        new File(root, "Public").mkdirs();
        // One one-byte clip in Public, so the videos tab lists exactly one file.
        Files.write(new File(root, "Public/clip.mp4").toPath(), new byte[] {1});
        NasServer server = new NasServer(root);
        try {
            NasStandIn.logIn(NasStandIn.device(server));
            WdFilesApplication app = (WdFilesApplication) RuntimeEnvironment.getApplication();
            // Two outside players, so the chooser lists them with the cast row above.
            for (String name : new String[] {"org.example.movies", "org.example.clips"}) {
                ComponentName player = new ComponentName(name, name + ".PlayerActivity");
                shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
                IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                filter.addDataScheme("http");
                filter.addDataType("video/*");
                shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, filter);
            }
            // 200000 ms, so a seek at a quarter of the track gives 50000.
            mReceiver.setMediaDuration(200000);
            connect();

            MyDeviceActivity screen = Robolectric.buildActivity(MyDeviceActivity.class).setup().get();
            screen.enableViewPageScroll(true);
            screen.findViewById(R.id.tab_videos).performClick();
            // Index 3 is the videos fragment that the tab opened.
            AbstractFragment videos = screen.getMediaFragmentManager().getMediaFragment(3);
            waitFor(() -> videos.getWdFiles() != null && videos.getWdFiles().size() == 1);
            // The grid is read from the fragment's private gridview field.
            GridView grid = ((PullToRefreshGridView) ReflectionHelpers.getField(videos, "gridview")).getRefreshableView();
            grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
            // Waits until the chooser dialog with the cast row is showing.
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.video_cast_layout) != null);
            ShadowDialog.getLatestDialog().findViewById(R.id.video_cast_layout).performClick();
            idle();
            // The video goes out through a loopback URL on some port, not the URL constant, with
            // clip.mp4 as its title.
            assertTrue(last(), last().matches("load video/\\* http://127\\.0\\.0\\.1:\\d+/\\S*clip\\.mp4\\S* clip\\.mp4"));

            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(CastVideoActivity.class.getName(), started.getComponent().getClassName());
            // Opens the cast screen from the intent the chooser started, so its controls act on
            // the loaded video.
            CastVideoActivity cast = Robolectric.buildActivity(CastVideoActivity.class, started).setup().get();
            idle();
            cast.findViewById(R.id.pause).performClick();
            idle();
            assertEquals(MediaStatus.PLAYER_STATE_PAUSED, mReceiver.getPlayerState());
            touch((SeekBar) cast.findViewById(R.id.skbProgress), 0.25f);
            // 0.25 × 200000 ms = 50000.
            assertEquals("seek 50000", last());
            touch((SeekBar) cast.findViewById(R.id.seekbar_volume), 0.35f);
            // A tap at 0.35 of the volume bar is expected to set the volume to 35.
            assertEquals(35, mCast.getVolume());
            cast.findViewById(R.id.play).performClick();
            idle();
            assertEquals(MediaStatus.PLAYER_STATE_PLAYING, mReceiver.getPlayerState());
        } finally {
            // Clears the host device so no later test sees this NAS, and stops the server even
            // when an assertion fails.
            DeviceManager.getInstance().setHostDevice(null);
            server.stop();
        }
    }
}
