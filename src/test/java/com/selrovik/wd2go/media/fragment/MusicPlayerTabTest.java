package com.selrovik.wd2go.media.fragment;

import static com.selrovik.host.NasStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selrovik.host.NasStandIn;
import com.selrovik.musicplayer.MusicPlayerTabActivity;
import com.selrovik.musicplayer.NewMusicPlayerActivity;
import com.selrovik.musicplayer.NewPlayer;
import com.selrovik.stub.NasServer;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.media.LocalMediaBrowser;
import com.selrovik.wd2go.media.LocalMediaController;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.adapter.SongsAdapter;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The older music screens: the songs tab lists the NAS songs of the play list and plays the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTabTest {
    /**
     * A fresh folder for each test holds the NAS root, so files from one test never show up in the
     * next.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private NasServer mServer;

    @After
    public void tearDown() throws Exception {
        // NewPlayer and DeviceManager are reached through getInstance, so anything this test left
        // in them would otherwise carry into the next test.
        NewPlayer.getInstance().clearPlayer();
        DeviceManager.getInstance().setHostDevice(null);
        mServer.stop();
    }

    /** A NAS holding three songs, signed in as the main screen's device. */
    private WdFilesApplication nasWithSongs() throws Exception {
        // Clearing the static instance fields drops any browser or controller that an earlier test
        // left behind.
        ReflectionHelpers.setStaticField(LocalMediaBrowser.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalMediaController.class, "instance", null);
        File root = mFolder.newFolder("nas");
        new File(root, "Public").mkdirs();
        for (String name : new String[] {"one.mp3", "two.mp3", "three.mp3"}) {
            // Each file's bytes are just its own name; playback is shadowed, so no real audio is
            // needed.
            Files.write(new File(root, "Public/" + name).toPath(), name.getBytes(StandardCharsets.UTF_8));
        }
        mServer = new NasServer(root);
        NasStandIn.logIn(NasStandIn.device(mServer));
        WdFilesApplication app = (WdFilesApplication) RuntimeEnvironment.getApplication();
        // Every data source reports a duration of 180000 ms (three minutes) and a preparation
        // delay of 0, so the shadowed player can prepare and start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // The permission is granted on the shadow application, so the screens find it already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return app;
    }

    @Test
    public void theSongsTabListsTheNasSongsAndPlaysTheOneTapped() throws Exception {
        final WdFilesApplication app = nasWithSongs();
        // The Music tab of the main screen makes the play list of the NAS songs (all songs, first one tapped).
        MyDeviceActivity screen = Robolectric.buildActivity(MyDeviceActivity.class).setup().get();
        screen.enableViewPageScroll(true);
        screen.findViewById(R.id.tab_music).performClick();
        // Fragment index 2 is the one the Music tab shows; the wait below polls until its first
        // load brings in at least one file.
        final AbstractFragment music = screen.getMediaFragmentManager().getMediaFragment(2);
        waitFor(() -> music.getWdFiles() != null && !music.getWdFiles().isEmpty());
        screen.getMediaFragmentManager().showPopupMenu(true);
        // Picks row 3 of the popup menu; the next wait expects the fragment to list exactly the
        // three songs after that.
        music.mMenuHelper.onItemClick(null, null, 3, 3);
        waitFor(() -> music.getWdFiles().size() == 3);
        ListView nasList = music.listview.getRefreshableView();
        // The click passes the view the adapter builds for row 0, so the first song is the one
        // tapped.
        nasList.performItemClick(nasList.getAdapter().getView(0, null, nasList), 0, 0);
        // Waits until the tap has both set the app's play list and recorded an activity start.
        waitFor(() -> app.getPlayList() != null && shadowOf(app).getNextStartedActivity() != null);

        Intent open = new Intent(app, MusicPlayerTabActivity.class)
                .putExtra(NewMusicPlayerActivity.INTENT_EXTRA_KEY_UID, NewMusicPlayerActivity.UID);
        MusicPlayerTabActivity tab = Robolectric.buildActivity(MusicPlayerTabActivity.class, open).setup().get();
        ListView songs = ReflectionHelpers.getField(tab, "mSongs");
        // The songs list is read through the private mSongs field; its three rows are the songs of
        // the play list made above.
        assertEquals(3, songs.getAdapter().getCount());
        // Row 1 is the second song; its name is read before the click so it can be compared with
        // the player's title.
        View row = songs.getAdapter().getView(1, null, songs);
        String name = ((TextView) row.findViewById(R.id.song_name)).getText().toString();
        songs.performItemClick(row, 1, 0);

        // getNextStartedActivity returns the start that the row click made, which the test then
        // builds as a real activity.
        Intent started = shadowOf(tab).getNextStartedActivity();
        assertEquals(NewMusicPlayerActivity.class.getName(), started.getComponent().getClassName());
        final NewPlayer player = NewPlayer.getInstance();
        // Index 1 matches the row tapped; playback starts asynchronously, so this polls instead of
        // asserting.
        waitFor(() -> player.getMusicIndex() == 1 && player.isPlaying());
        NewMusicPlayerActivity playing = Robolectric.buildActivity(NewMusicPlayerActivity.class, started).setup().get();
        assertEquals(name, ((TextView) playing.findViewById(R.id.music_title)).getText().toString());
        // Pause and play are checked with no wait, so each button must change NewPlayer's state
        // before performClick returns.
        playing.findViewById(R.id.pause).performClick();
        assertFalse(player.isPlaying());
        playing.findViewById(R.id.play).performClick();
        assertTrue(player.isPlaying());
    }

    @Test
    public void theSongsListHoldsTheListItShowsAndReleasesTheOneBefore() throws Exception {
        nasWithSongs();
        // The tab is opened with no intent extras; only its adapter is used.
        MusicPlayerTabActivity tab = Robolectric.buildActivity(MusicPlayerTabActivity.class).setup().get();
        SongsAdapter adapter = ReflectionHelpers.getField(tab, "mSongsAdapter");
        // Both lists hold one blank WdFile under "/Public", so they differ only by identity.
        ReleasableList<WdFile> first = new OrionDeviceAgent.ArrayReleasableList<WdFile>("/Public");
        first.add(new WdFile());
        ReleasableList<WdFile> second = new OrionDeviceAgent.ArrayReleasableList<WdFile>("/Public");
        second.add(new WdFile());
        adapter.setWdFiles(first);
        adapter.setWdFiles(second);
        // After the second setWdFiles, the adapter holds one count on the list it shows and the
        // first list is back at 0, so replacing a list gives back its hold.
        assertEquals(1, second.getSemaphore());
        assertEquals(0, first.getSemaphore());
    }
}
