/*
 * Stand-in for a cast receiver device on the LAN that runs the app's receiver application, in place
 * of the Google Play services cast stack, which no registry here serves. A test or the start puts
 * one on the network with add(); the MediaRouter stand-in then finds it, the GoogleApiClient
 * stand-in connects to it, and the Cast/RemoteMediaPlayer stand-ins send it their calls. It records
 * every call in getReceived(), plays what it is given (a loaded item runs for the media duration
 * set here, then ends) and reports its player state to the sender as media status messages.
 */
package com.selrovik.stub.cast;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays nothing: position is derived from the elapsed-realtime clock, and an item ends after the
 * duration set here unless its stream type is none. Status goes to the sender as a flat JSON
 * object holding an integer player state, the current time and a media object. The Cast media
 * protocol instead sends MEDIA_STATUS messages that carry a status array, string player states and
 * the volume. Volume here is only clamped to 0–1 and stored.
 */
public class CastReceiver {
    private static final List<CastReceiver> sOnNetwork = new ArrayList<CastReceiver>();
    private static final Status SUCCESS = new Status(0);
    private static final Status FAILED = new Status(RemoteMediaPlayer.STATUS_FAILED);

    private final CastDevice mDevice;
    private final MediaRouter.RouteInfo mRoute;
    private final List<String> mReceived = new ArrayList<String>();
    private final List<Cast.Listener> mSenders = new ArrayList<Cast.Listener>();
    private final Map<String, Cast.MessageReceivedCallback> mCallbacks =
            new HashMap<String, Cast.MessageReceivedCallback>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAppId;
    private MediaInfo mMedia;
    private int mPlayerState = MediaStatus.PLAYER_STATE_IDLE;
    private long mPosition;
    private long mPositionTime;
    private long mMediaDuration;
    private double mVolume = 1.0;

    private final Runnable mEnd = new Runnable() {
        @Override
        public void run() {
            mPosition = duration();
            mPlayerState = MediaStatus.PLAYER_STATE_IDLE;
            sendStatus();
        }
    };

    public CastReceiver(String deviceId, String friendlyName, InetAddress ipAddress) {
        mDevice = new CastDevice(deviceId, friendlyName, ipAddress);
        Bundle extras = new Bundle();
        mDevice.putInBundle(extras);
        mRoute = new MediaRouter.RouteInfo(extras);
    }

    /** How long the audio and video it loads play, in milliseconds (0: they never end). */
    public void setMediaDuration(long duration) {
        mMediaDuration = duration;
    }

    public List<String> getReceived() {
        return mReceived;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    /** Comes onto the network, where a media router's discovery finds it. */
    public void add() {
        sOnNetwork.add(this);
        MediaRouter.getInstance(null).addRoute(mRoute);
    }

    /** Leaves the network; a sender whose application was running hears that it went away. */
    public void remove() {
        sOnNetwork.remove(this);
        MediaRouter.getInstance(null).removeRoute(mRoute);
        if (mAppId != null) {
            endApplication();
            for (final Cast.Listener sender : mSenders) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sender.onApplicationDisconnected(ConnectionResult.NETWORK_ERROR);
                    }
                });
            }
        }
    }

    public static CastReceiver find(CastDevice device) {
        for (CastReceiver receiver : sOnNetwork) {
            if (receiver.mDevice.getDeviceId().equals(device.getDeviceId())) {
                return receiver;
            }
        }
        return null;
    }

    public boolean connect(Cast.Listener sender) {
        mReceived.add("connect");
        if (!sOnNetwork.contains(this)) {
            return false;
        }
        mSenders.add(sender);
        return true;
    }

    public void disconnect(Cast.Listener sender) {
        mReceived.add("disconnect");
        mSenders.remove(sender);
    }

    public Status launchApplication(String appId) {
        mReceived.add("launch " + appId);
        mAppId = appId;
        return SUCCESS;
    }

    public Status stopApplication() {
        mReceived.add("stopApplication");
        if (mAppId == null) {
            return FAILED;
        }
        endApplication();
        return SUCCESS;
    }

    private void endApplication() {
        mHandler.removeCallbacks(mEnd);
        mAppId = null;
        mMedia = null;
        mPlayerState = MediaStatus.PLAYER_STATE_IDLE;
        mCallbacks.clear();
    }

    public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback) {
        mCallbacks.put(namespace, callback);
    }

    public Status onMessage(String namespace, String message) {
        mReceived.add("message " + namespace + " " + message);
        return mAppId == null ? FAILED : SUCCESS;
    }

    public void setVolume(double volume) {
        mReceived.add("volume " + volume);
        mVolume = Math.max(0, Math.min(1, volume));
    }

    public double getVolume() {
        return mVolume;
    }

    public Status load(MediaInfo media, boolean autoplay, long position) {
        MediaMetadata metadata = media.getMetadata();
        mReceived.add("load " + media.getContentType() + " " + media.getContentId() + " "
                + (metadata == null ? null : metadata.getString(MediaMetadata.KEY_TITLE)));
        if (mAppId == null) {
            return FAILED;
        }
        mMedia = media;
        moveTo(position);
        return setPlayerState(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED);
    }

    public Status play() {
        mReceived.add("play");
        return setPlayerState(MediaStatus.PLAYER_STATE_PLAYING);
    }

    public Status pause() {
        mReceived.add("pause");
        return setPlayerState(MediaStatus.PLAYER_STATE_PAUSED);
    }

    public Status stop() {
        mReceived.add("stop");
        Status status = setPlayerState(MediaStatus.PLAYER_STATE_IDLE);
        mMedia = null;
        return status;
    }

    public Status seek(long position) {
        mReceived.add("seek " + position);
        if (mMedia == null) {
            return FAILED;
        }
        moveTo(Math.max(0, duration() > 0 ? Math.min(position, duration()) : position));
        return setPlayerState(mPlayerState);
    }

    public Status requestMediaStatus() {
        if (mAppId == null) {
            return FAILED;
        }
        // with nothing loaded there is no media status to report
        if (mMedia != null) {
            sendStatus();
        }
        return SUCCESS;
    }

    private Status setPlayerState(int playerState) {
        if (mMedia == null) {
            return FAILED;
        }
        mPosition = position();
        mPositionTime = SystemClock.elapsedRealtime();
        mPlayerState = playerState;
        mHandler.removeCallbacks(mEnd);
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING && duration() > 0) {
            mHandler.postDelayed(mEnd, duration() - mPosition);
        }
        sendStatus();
        return SUCCESS;
    }

    private void moveTo(long position) {
        mPosition = position;
        mPositionTime = SystemClock.elapsedRealtime();
    }

    private long duration() {
        return mMedia == null || mMedia.getStreamType() == MediaInfo.STREAM_TYPE_NONE ? 0 : mMediaDuration;
    }

    private long position() {
        if (mPlayerState != MediaStatus.PLAYER_STATE_PLAYING) {
            return mPosition;
        }
        long position = mPosition + SystemClock.elapsedRealtime() - mPositionTime;
        return duration() > 0 ? Math.min(position, duration()) : position;
    }

    private void sendStatus() {
        final Cast.MessageReceivedCallback player = mCallbacks.get(RemoteMediaPlayer.NAMESPACE);
        if (player == null) {
            return;
        }
        try {
            JSONObject status = new JSONObject();
            status.put("playerState", mPlayerState);
            status.put("currentTime", position());
            if (mMedia != null) {
                status.put("media", new JSONObject()
                        .put("contentId", mMedia.getContentId())
                        .put("contentType", mMedia.getContentType())
                        .put("streamType", mMedia.getStreamType())
                        .put("duration", duration()));
            }
            final String message = status.toString();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    player.onMessageReceived(mDevice, RemoteMediaPlayer.NAMESPACE, message);
                }
            });
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
