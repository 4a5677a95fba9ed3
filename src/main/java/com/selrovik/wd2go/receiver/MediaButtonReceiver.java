/*
 * Maps headset and media keys to the music player shared through MusicPlayerFragment.player.
 * Play/pause and the headset hook toggle playback, next and previous change the track, and every
 * other key is ignored.
 */
package com.selrovik.wd2go.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.selrovik.musicplayer.Player;
import com.selrovik.wd2go.media.fragment.MusicPlayerFragment;

/**
 * Takes the headset's media buttons, registered by WdFilesApplication, to the running music player.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        Player player = MusicPlayerFragment.player;
        // A key press arrives as a DOWN and an UP event, and acting only on DOWN makes each press
        // count once. Without a player or a key event the broadcast is dropped.
        if (player == null || event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_HEADSETHOOK:
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            player.pauseOrPlay();
            break;
        case KeyEvent.KEYCODE_MEDIA_NEXT:
            player.playNextAudio(true);
            break;
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            player.playPrevAudio();
            break;
        }
    }
}
