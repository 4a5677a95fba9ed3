/*
 * Drives the app's Photos, Music and Videos screens against a NasServer that serves a temporary
 * Public folder holding one photo, three songs and one video. setUp clears the media singletons
 * and the player's static song list, logs in, gives every stream a three-minute duration and
 * grants the phone-state permission; tearDown stops the static player, clears the host device and
 * stops the server. Tests open tabs on MyDeviceActivity and use waitFor until the lists fill,
 * start the first song, then drive MusicPlayerFragment's static player through buttons, broadcasts
 * and an error callback, and check how a video is handed to an installed outside player.
 */
package com.selrovik.wd2go.media.fragment;

import static com.selrovik.host.NasStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.selrovik.host.NasStandIn;
import com.selrovik.musicplayer.MusicPlayerActivity;
import com.selrovik.musicplayer.Player;
import com.selrovik.stub.NasServer;
import com.selrovik.stub.cast.CastReceiver;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.chromecast.CastManager;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.media.LocalMediaBrowser;
import com.selrovik.wd2go.media.LocalMediaController;
import com.selrovik.wd2go.media.model.WdFileMedia;
import com.selrovik.wd2go.receiver.MusicActionReceiver;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Photos, Music and Videos tabs of a NAS (the stand-in NAS server), the music player with its
 * notification actions, and a video handed to an outside player.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private NasServer mServer;
    private WdFilesApplication mApp;

    @Before
    public void setUp() throws Exception {
        // The media singletons and the player's list outlive an earlier test's application.
        ReflectionHelpers.setStaticField(LocalMediaBrowser.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalMediaController.class, "instance", null);
        Player.musicList = null;
        File root = mFolder.newFolder("nas");
        new File(root, "Public").mkdirs();
        // Each file holds its own name as bytes; the tests check only names, never content.
        for (String name : new String[] {"beach.jpg", "one.mp3", "two.mp3", "three.mp3", "clip.mp4"}) {
            Files.write(new File(root, "Public/" + name).toPath(), name.getBytes(StandardCharsets.UTF_8));
        }
        mServer = new NasServer(root);
        NasStandIn.logIn(NasStandIn.device(mServer));
        mApp = (WdFilesApplication) RuntimeEnvironment.getApplication();

        // A stream takes a second (of the main looper's clock) to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 1000));
        // Granted by default so the player screen can build its player; one test denies it again.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        // The player is static, so it is stopped here so that no song keeps playing into the next
        // test.
        MusicPlayerFragment.stopPlayer();
        DeviceManager.getInstance().setHostDevice(null);
        mServer.stop();
    }

    /** Opens a tab of the main screen and waits until it lists the given NAS files. */
    private AbstractFragment openTab(MyDeviceActivity screen, int tabId, int page, String... files) throws Exception {
        // page is the fragment index the tests pass for each tab: 1 for photos, 2 for music, 3 for
        // videos.
        screen.enableViewPageScroll(true);
        screen.findViewById(tabId).performClick();
        final AbstractFragment tab = screen.getMediaFragmentManager().getMediaFragment(page);
        // Only the music tab needs the extra menu step before its song list appears.
        if (page == 2) {
            // The music tab starts on artists; once they show, the filter menu's last item lists all songs.
            waitFor(() -> !names(tab).isEmpty());
            screen.getMediaFragmentManager().showPopupMenu(true);
            tab.mMenuHelper.onItemClick(null, null, 3, 3);
        }
        // Every tab then waits until its sorted names equal the given files exactly.
        shows(tab, files);
        return tab;
    }

    /**
     * files must be given in sorted order because names() sorts, e.g. "one.mp3", "three.mp3",
     * "two.mp3".
     */
    private static void shows(final AbstractFragment tab, String... files) throws Exception {
        final List<String> expected = Arrays.asList(files);
        waitFor(() -> expected.equals(names(tab)));
    }

    private static List<String> names(AbstractFragment tab) {
        List<String> names = new ArrayList<String>();
        // A list that is still null counts as empty, so waitFor keeps polling instead of throwing.
        for (WdFileMedia media : tab.getWdFiles() != null ? tab.getWdFiles() : new ArrayList<WdFileMedia>()) {
            names.add(media.name);
        }
        Collections.sort(names);
        return names;
    }

    /** Taps the row or cell at position the way the list hands a tap on. */
    private static void tap(AdapterView<?> list, int position) {
        // A fresh row view comes from the adapter, and performItemClick gets the position as both
        // position and id.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
    }

    private ActivityController<MusicPlayerActivity> playFirstSong() throws Exception {
        MyDeviceActivity screen = Robolectric.buildActivity(MyDeviceActivity.class).setup().get();
        AbstractFragment music = openTab(screen, R.id.tab_music, 2, "one.mp3", "three.mp3", "two.mp3");
        tap(music.listview.getRefreshableView(), 0);
        // The intent is kept in a one-slot array because the lambda can only capture effectively
        // final locals.
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(mApp).getNextStartedActivity()) != null);
        assertEquals(MusicPlayerActivity.class.getName(), started[0].getComponent().getClassName());
        // Robolectric records the start but does not launch the screen, so it is built from the
        // captured intent.
        ActivityController<MusicPlayerActivity> player = Robolectric.buildActivity(MusicPlayerActivity.class, started[0]).setup();
        // Returns only once the static player exists and is playing, so callers can read its music
        // index right away.
        waitFor(() -> MusicPlayerFragment.player != null && MusicPlayerFragment.player.isPlaying());
        return player;
    }

    private static void waitForSong(final int index) throws Exception {
        // Both conditions must hold, so the wait ends only once the chosen song is actually
        // playing, not merely selected.
        waitFor(() -> MusicPlayerFragment.player.getMusicIndex() == index && MusicPlayerFragment.player.isPlaying());
    }

    @Test
    public void theMediaTabsShowTheNasMedia() throws Exception {
        MyDeviceActivity screen = Robolectric.buildActivity(MyDeviceActivity.class).setup().get();
        openTab(screen, R.id.tab_photos, 1, "beach.jpg");
        openTab(screen, R.id.tab_music, 2, "one.mp3", "three.mp3", "two.mp3");
        openTab(screen, R.id.tab_videos, 3, "clip.mp4");
    }

    @Test
    public void aSongPlaysPausesSkipsAndChangesItsPlayMode() throws Exception {
        MusicPlayerActivity screen = playFirstSong().get();
        Player player = MusicPlayerFragment.player;
        // Indices are compared with the starting index rather than fixed numbers.
        int first = player.getMusicIndex();
        screen.findViewById(R.id.pause_music).performClick();
        assertFalse(player.isPlaying());
        screen.findViewById(R.id.play_music).performClick();
        assertTrue(player.isPlaying());
        screen.findViewById(R.id.next_music).performClick();
        waitForSong(first + 1);
        screen.findViewById(R.id.prev_music).performClick();
        waitForSong(first);
        screen.findViewById(R.id.order).performClick();
        // Each tap on order and then on shuffle sets the static play mode, to ListCycle and then
        // ListShuffleCycle.
        assertEquals(Player.PlayMode.ListCycle, Player.playMode);
        screen.findViewById(R.id.shuffle).performClick();
        assertEquals(Player.PlayMode.ListShuffleCycle, Player.playMode);
    }

    @Test
    public void aServerErrorRetriesTheSongLaterWithoutHoldingUpTheScreen() throws Exception {
        playFirstSong();
        Player player = MusicPlayerFragment.player;
        int first = player.getMusicIndex();
        long start = System.nanoTime();
        // The error comes on the main thread, which hands the retry to its looper for three seconds.
        shadowOf(player.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        // The error call must return within one second (1,000,000,000 ns), which shows the
        // three-second retry was posted and not waited out on the calling thread.
        assertTrue(System.nanoTime() - start < 1000000000L);
        assertFalse(player.isPlaying());
        // The retry plays the same song again.
        waitForSong(first);
    }

    @Test
    public void theVolumeBarSetsTheVolumeOfTheCastDevice() throws Exception {
        MusicPlayerActivity screen = playFirstSong().get();
        CastManager cast = CastManager.getInstance();
        CastReceiver tv = new CastReceiver("tv-1", "Living room TV", InetAddress.getByAddress(new byte[] {10, 0, 0, 9}));
        // The receiver is added before the looper idles, so it is found and can be connected to as
        // the first cast device.
        tv.add();
        try {
            shadowOf(Looper.getMainLooper()).idle();
            cast.connectToCast(cast.getCastDevice().get(0));
            // Idling the looper again lets the connection finish before isReady is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(cast.isReady());
            // 5 of the phone's 15 music volume steps
            ((SeekBar) screen.findViewById(R.id.seekbar_volume)).setProgress(5);
            // 5 of 15 steps is 33.3 percent, and the cast device reports 33.
            assertEquals(33, cast.getVolume());
        } finally {
            tv.remove();
            // Removing the receiver and shutting down the CastManager singleton in finally keeps
            // them out of later tests even when an assertion fails.
            cast.shutdown();
        }
    }

    @Test
    public void thePlayerScreenTakesKeysBeforeThePhonePermissionIsGranted() throws Exception {
        // Until the phone-state permission is granted the screen has no player to hand keys to.
        shadowOf(mApp).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // The screen is built without an intent, and the volume keys and back press must still go
        // through without a player.
        MusicPlayerActivity screen = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
        KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume);
        screen.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.changeAction(volume, KeyEvent.ACTION_UP));
        screen.onBackPressed();
        // Back still finishes the screen.
        assertTrue(screen.isFinishing());
    }

    private void notificationAction(String action) {
        // An explicit intent delivers the action to MusicActionReceiver, and idling the main
        // looper runs the receiver and anything it posts before the checks.
        mApp.sendBroadcast(new Intent(mApp, MusicActionReceiver.class).setAction(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theNotificationActionsControlThePlayer() throws Exception {
        // Leaving the player screen while a song plays hands control to the notification.
        playFirstSong().pause();
        NotificationManager notifications = mApp.getSystemService(NotificationManager.class);
        // Pausing the player screen while the song plays leaves a notification under
        // NOTIFICATION_ID.
        assertNotNull(shadowOf(notifications).getNotification(MusicPlayerFragment.NOTIFICATION_ID));
        Player player = MusicPlayerFragment.player;
        int first = player.getMusicIndex();
        notificationAction("action_pause_play");
        assertFalse(player.isPlaying());
        // The same action toggles the player both ways.
        notificationAction("action_pause_play");
        assertTrue(player.isPlaying());
        // The headset's play/pause button goes the same way.
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        shadowOf(Looper.getMainLooper()).idle();
        // The headset hook arrives as an implicit ACTION_MEDIA_BUTTON broadcast and pauses the
        // player like the toggle does.
        assertFalse(player.isPlaying());
        // Playback resumes before skipping, so the playing check inside waitForSong can pass.
        notificationAction("action_pause_play");
        notificationAction("action_next");
        waitForSong(first + 1);
        notificationAction("action_prev");
        waitForSong(first);
        notificationAction("action_close");
        assertFalse(player.isPlaying());
        // Close stops playback and removes the notification.
        assertNull(shadowOf(notifications).getNotification(MusicPlayerFragment.NOTIFICATION_ID));
    }

    /** Installs an outside app whose activity views streamed videos. */
    private void installVideoPlayer(String packageName) throws Exception {
        ComponentName player = new ComponentName(packageName, packageName + ".PlayerActivity");
        ShadowPackageManager packages = shadowOf(mApp.getPackageManager());
        packages.addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataType("video/*");
        packages.addIntentFilterForActivity(player, filter);
    }

    @Test
    public void aVideoPlaysInTheChosenOutsidePlayer() throws Exception {
        // Two matching players fill the choose-app list with two rows.
        installVideoPlayer("org.example.movies");
        installVideoPlayer("org.example.clips");
        MyDeviceActivity screen = Robolectric.buildActivity(MyDeviceActivity.class).setup().get();
        AbstractFragment videos = openTab(screen, R.id.tab_videos, 3, "clip.mp4");
        tap(videos.gridview.getRefreshableView(), 0);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.choose_app_list) != null);
        // Both outside players are offered; the second row is taken.
        ListView apps = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.choose_app_list);
        assertEquals(2, apps.getAdapter().getCount());
        // The chosen row's activity name is read before the tap, so it can be compared with the
        // activity that gets started.
        String chosen = ((ResolveInfo) apps.getAdapter().getItem(1)).activityInfo.name;
        tap(apps, 1);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(chosen, started.getComponent().getClassName());
        // The started intent carries the video's address and the type video/mp4.
        assertTrue(started.getDataString().contains("clip.mp4"));
        assertEquals("video/mp4", started.getType());
    }
}
