/*
 * Stand-in for com.google.android.gms.cast.MediaStatus of Google Play services' cast library, which
 * no registry here serves: a receiver's media player state as last reported.
 */
package com.google.android.gms.cast;

public final class MediaStatus {
    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;

    private final int mPlayerState;
    private final long mStreamPosition;
    private final MediaInfo mMediaInfo;

    MediaStatus(int playerState, long streamPosition, MediaInfo mediaInfo) {
        mPlayerState = playerState;
        mStreamPosition = streamPosition;
        mMediaInfo = mediaInfo;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public long getStreamPosition() {
        return mStreamPosition;
    }

    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }
}
