/*
 * Stand-in for com.google.android.gms.cast.RemoteMediaPlayer of Google Play services' cast library,
 * which no registry here serves. Commands go to the stand-in receiver the client is connected to;
 * the player's state comes back as status messages on the media namespace, for which the sender
 * registers this player with Cast.CastApi.setMessageReceivedCallbacks.
 */
package com.google.android.gms.cast;

import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every command goes straight to the connected receiver and wraps the status that call returns, so
 * the outcome is settled before the method returns, whereas in the library the PendingResult waits
 * for the receiver's reply.
 */
public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
    public static final String NAMESPACE = "urn:x-cast:com.google.cast.media";
    public static final int STATUS_FAILED = 2100;

    private MediaStatus mMediaStatus;
    private long mStatusTime;
    private OnStatusUpdatedListener mStatusListener;

    public String getNamespace() {
        return NAMESPACE;
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        mStatusListener = listener;
    }

    public MediaStatus getMediaStatus() {
        return mMediaStatus;
    }

    public MediaInfo getMediaInfo() {
        return mMediaStatus == null ? null : mMediaStatus.getMediaInfo();
    }

    public long getStreamDuration() {
        MediaInfo info = getMediaInfo();
        return info == null ? 0 : info.getStreamDuration();
    }

    /** The last reported position, moved on by the time since while playing. */
    public long getApproximateStreamPosition() {
        MediaStatus status = mMediaStatus;
        if (status == null) {
            return 0;
        }
        long position = status.getStreamPosition();
        if (status.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
            // Elapsed time is added one to one, whereas the library multiplies it by the reported
            // playback rate.
            position += SystemClock.elapsedRealtime() - mStatusTime;
            long duration = getStreamDuration();
            if (duration > 0 && position > duration) {
                position = duration;
            }
        }
        return position;
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo,
            boolean autoplay, long playPosition, JSONObject customData) {
        // customData is dropped here, whereas the library sends it to the receiver with the load
        // request.
        return result(client.getCastReceiver().load(mediaInfo, autoplay, playPosition));
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        return result(client.getCastReceiver().play());
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        return result(client.getCastReceiver().pause());
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        return result(client.getCastReceiver().stop());
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position) {
        return result(client.getCastReceiver().seek(position));
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        return result(client.getCastReceiver().requestMediaStatus());
    }

    private static PendingResult<MediaChannelResult> result(final Status status) {
        return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    /**
     * Reads a status message of the form {"playerState":2,"currentTime":ms,"media":{"contentId":..,
     * "contentType":..,"streamType":..,"duration":ms}}; "media" is absent when nothing is loaded.
     */
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        try {
            JSONObject status = new JSONObject(message);
            JSONObject media = status.optJSONObject("media");
            MediaInfo mediaInfo = media == null ? null
                    : new MediaInfo.Builder(media.getString("contentId"))
                            .setContentType(media.getString("contentType"))
                            .setStreamType(media.getInt("streamType"))
                            .setStreamDuration(media.getLong("duration"))
                            .build();
            mMediaStatus = new MediaStatus(status.getInt("playerState"),
                    status.getLong("currentTime"), mediaInfo);
            mStatusTime = SystemClock.elapsedRealtime();
        } catch (JSONException e) {
            return;
        }
        if (mStatusListener != null) {
            mStatusListener.onStatusUpdated();
        }
    }

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface MediaChannelResult extends Result {
    }
}
