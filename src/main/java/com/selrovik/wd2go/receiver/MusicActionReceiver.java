/*
 * Matches the intent's action against four fixed action strings and calls the matching method of
 * the player shared through MusicPlayerFragment.player. Any other action does nothing.
 */
package com.selrovik.wd2go.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrovik.musicplayer.Player;
import com.selrovik.wd2go.media.fragment.MusicPlayerFragment;
import com.selrovik.wd2go.util.Log;

/**
 * Carries out the buttons of the music player's notification (play/pause, previous, next, close)
 * on the running player.
 */
public class MusicActionReceiver extends BroadcastReceiver {
    private static final String tag = Log.getTag(MusicActionReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        Player player = MusicPlayerFragment.player;
        String action = intent.getAction();
        // Without a running player, or with no action on the intent, there is nothing to act on.
        if (player == null || action == null) {
            return;
        }
        try {
            if ("action_pause_play".equals(action)) {
                player.pauseOrPlay();
            } else if ("action_prev".equals(action)) {
                player.playPrevAudio();
            } else if ("action_next".equals(action)) {
                player.playNextAudio(true);
            } else if ("action_close".equals(action)) {
                player.stopPlayer();
            }
        } catch (Exception e) {
            // A failure inside the player is logged together with the action that caused it, so
            // the broadcast ends without crashing the app.
            Log.e(tag, "onReceive " + action, e);
        }
    }
}
