package com.selrovik.wd2go.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.cast.MediaStatus;
import com.selrovik.stub.cast.CastReceiver;
import com.selrovik.wd2go.R;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Casting through CastManager to the stand-in receiver device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CastTest {
    private static final String URL = "http://mycloud.local/api/2.1/rest/file_contents/Public/";
    private CastManager mCast;
    private CastReceiver mReceiver;
    private String mAppId;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mAppId = app.getString(R.string.chrome_cast_id);
        mCast = CastManager.getInstance(app, mAppId);
        mCast.init();
        mCast.startScan();
        mReceiver = new CastReceiver("tv-1", "Living room TV",
                InetAddress.getByAddress(new byte[] {10, 0, 0, 9}));
        mReceiver.add();
    }

    @After
    public void tearDown() {
        mReceiver.remove();
        mCast.shutdown();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last() {
        List<String> received = mReceiver.getReceived();
        return received.get(received.size() - 1);
    }

    private void connect() {
        mCast.connectToCast(mCast.getCastDevice().get(0));
        idle();
        assertTrue(mCast.isReady());
    }

    private void clickDevice(CastDeviceDialog dialog) {
        dialog.show();
        ListView list = (ListView) dialog.mDialog.findViewById(R.id.cast_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
    }

    @Test
    public void pickingADeviceInTheDialogConnects() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        View layout = new FrameLayout(activity);
        ImageView button = new ImageView(activity);
        CastDeviceDialog dialog = new CastDeviceDialog(activity, layout, button);
        assertEquals(View.VISIBLE, layout.getVisibility());

        clickDevice(dialog);

        assertTrue(mCast.isConnected(mCast.getCastDevice().get(0)));
        assertEquals(Arrays.asList("connect", "launch " + mAppId), mReceiver.getReceived());
        assertEquals(R.drawable.ic_cast_connected, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tappingTheConnectedDeviceDisconnects() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ImageView button = new ImageView(activity);
        CastDeviceDialog dialog = new CastDeviceDialog(activity, new FrameLayout(activity), button);
        connect();

        clickDevice(dialog);

        assertFalse(mCast.isConnect());
        assertEquals("disconnect", last());
        assertTrue(mReceiver.getReceived().contains("stopApplication"));
        assertEquals(R.drawable.ic_cast_disconnected, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void castsAPhoto() {
        connect();
        mCast.sendImage("beach.jpg", URL + "beach.jpg");
        idle();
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
        mReceiver.setMediaDuration(180000);
        connect();
        mCast.sendAudio("Song", URL + "song.mp3");
        idle();
        assertEquals("load audio/* " + URL + "song.mp3 Song", last());
        assertTrue(mCast.isRemotePlayerPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(180, TimeUnit.SECONDS);
        assertTrue(completed[0]);
        mCast.setCompleteListener(null);
    }

    @Test
    public void castsAVideoAndControlsIt() {
        mReceiver.setMediaDuration(200000);
        connect();
        mCast.sendVideo(URL + "movie.mp4", "Movie");
        idle();
        assertEquals("load video/* " + URL + "movie.mp4 Movie", last());

        mCast.pause();
        idle();
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, mReceiver.getPlayerState());
        assertTrue(mCast.changePlayPosition(25));
        assertEquals("seek 50000", last());
        mCast.setVolume(0.35);
        assertEquals(35, mCast.getVolume());
        mCast.play();
        idle();
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, mReceiver.getPlayerState());
    }
}
