/*
 * Keeps one shared cast controller that finds Cast devices through MediaRouter, connects a
 * GoogleApiClient to a chosen device, launches the receiver app on it, and then loads media or
 * sends rotate and cover messages on a custom namespace. The usual order is init, then startScan
 * (RouterCallback fills mDeviceList and tells consumers), then connectToCast. That leads to
 * onConnected and launchCastApp, which builds the RemoteMediaPlayer and reports the launch result
 * to consumers. After that, isReady lets play, pause, seek and send calls through. A Timer started
 * in init ticks every second and, while status updates set mIsCallBacking, posts playback progress
 * to the position listener. disConnected undoes the connection and notifies consumers.
 */
package com.selrovik.wd2go.chromecast;

import com.selrovik.wd2go.R;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Cast Manager API
 */
public class CastManager implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {


    private static final String TAG = "CastManager";
    /**
     * Shared instance created by the two-argument getInstance; the no-argument getInstance returns
     * null until that has run.
     */
    private static CastManager mCastManager = null;

    private Context mApp;
    private String mCastAppId;
    private MediaRouter mRouter;
    private MediaRouteSelector mRouteSelector;
    private RouterCallback mRouterCallback;
    private GoogleApiClient mApiClient;
    /**
     * Listeners told about app connection, launch failure, disconnection and device list changes;
     * entries may repeat.
     */
    private List<CastStaConsumer> mConsumers = new ArrayList<CastStaConsumer>();
    /**
     * Devices found by discovery, kept unique by device ID in onRouteAdded.
     */
    private List<CastDevice> mDeviceList = new ArrayList<CastDevice>();
    private RemoteMediaPlayer mRoutePlayer;
    /**
     * MIME wildcard of the most recent send, music by default; onStatusUpdated reads it to decide
     * whether PLAYING turns progress polling on.
     */
    private String mMediaType = MediaType.MUSIC;
    private CastDevice mConnectedDevice;
    /**
     * True while music or video is playing. The status callback writes it and the Timer thread
     * reads it to decide whether to report progress.
     */
    private boolean mIsCallBacking = false;
    /**
     * Result of the last launch attempt; isReady requires it.
     */
    private boolean mIsCastAppLaunched;
    private OnPositionChangeListener mPositionListener;
    private OnPlayCompleteListener mCompleteListener;
    private static final String NAME_SPACE = "urn:x-cast:com.selrovik.wd2go";
    /**
     * Current image rotation in degrees, moved in 90 degree steps and kept between -270 and 270.
     */
    private int ROTATE_DEG = 0;
    /**
     * Failed launch attempts since the last successful launch or new connection.
     */
    private int mRetryCount = 0;

    /**
     * Runs RemindTask on the Timer's own background thread.
     */
    private Timer mTimer = new Timer();
    /**
     * Bound to the Looper of the thread that builds this object, so progress posted through it is
     * delivered on that thread.
     */
    private Handler mHandler = new Handler();

    public CastManager(Context context, String castAppId) {
        this.mApp = context;
        this.mCastAppId = castAppId;
    }

    /**
     * Arguments are used only by the first call; later calls return the existing instance
     * unchanged.
     */
    public static CastManager getInstance(Context context, String castAppId) {
        if (mCastManager == null) {
            mCastManager = new CastManager(context, castAppId);
        }

        return mCastManager;
    }

    public String getMediaType() {
        return mMediaType;
    }

    public static CastManager getInstance() {
        return mCastManager;
    }

    /**
     * Must run before startScan, stopScan or any connection, because mRouter and mRouteSelector
     * stay null until then. It also schedules the progress task to start after 100 ms and repeat
     * every 1000 ms.
     */
    public void init() {
        mRouter = MediaRouter.getInstance(mApp);
        mRouterCallback = new RouterCallback();
        // Limits discovered routes to devices that can run the receiver app named by mCastAppId.
        mRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(mCastAppId))
                .build();
        mTimer.scheduleAtFixedRate(new RemindTask(), 100, 1000);
    }

    /**
     * Start scan cast device.
     */

    public void startScan() {
        // The discovery flag makes the router scan actively; RouterCallback then adds and removes
        // entries in mDeviceList.
        mRouter.addCallback(mRouteSelector, mRouterCallback,
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    /**
     * Stop scan cast device.
     */
    public void stopScan() {
        // After this, route changes no longer reach mDeviceList, so the list keeps whatever was
        // last found.
        mRouter.removeCallback(mRouterCallback);
    }

    /**
     * Connect to Cast device
     */
    public void connectToCast(CastDevice castDevice) {
        // An already connected client is left alone. An unconnected client is dropped and
        // rebuilt, so its Cast.Listener is bound to the device passed here.
        if (!isConnect()) {
            if (mApiClient != null) {
                mApiClient.disconnect();
                mApiClient = null;
            }
            if (mApiClient == null) {
                Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions
                        .builder(castDevice, new Cast.Listener() {
                            @Override public void onApplicationDisconnected(int errorCode) {
                                super.onApplicationDisconnected(errorCode);
                                disConnected();
                            }
                        });

                // Registering this object as the connection callback means a successful connect
                // goes on to onConnected and then launchCastApp.
                mApiClient = new GoogleApiClient.Builder(mApp)
                        .addApi(Cast.API, apiOptionsBuilder.build())
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
            mApiClient.connect();
            // The device is recorded before the connection finishes; onConnectionFailed clears it
            // again if connecting fails.
            mConnectedDevice = castDevice;
        }
    }

    /**
     * Launch Cast APP
     */
    public void launchCastApp() {
        try {
            // The player is created before the launch so mRoutePlayer exists when the result
            // callback uses it. A retry runs this again and replaces the player.
            attachCustomMediaChannel();
            Cast.CastApi.launchApplication(mApiClient, mCastAppId)
                    .setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
                        @Override public void onResult(Cast.ApplicationConnectionResult result) {
                            // On failure the launch is retried once. With a count of 0, the first
                            // failure makes it 1, and 1 < 2 relaunches; a second failure makes it
                            // 2, which shows the error toast and notifies consumers.
                            mIsCastAppLaunched = result.getStatus().isSuccess();
                            if (mIsCastAppLaunched) {
                                mRetryCount = 0;
                                // Asking for status right away fills the player's media status, so
                                // the status listener and isRemotePlayerPlaying have data.
                                mRoutePlayer.requestStatus(mApiClient);
                                onApplicationConnected();
                            } else {
                                mRetryCount++;
                                if (mRetryCount < 2) {
                                    launchCastApp();
                                } else {
                                    onApplicationConnectionFailed();
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "launchCastApp", e);
        }
    }

    /**
     * Send video to Cast deivce for playback.
     */

    public void sendVideo(String url, String title) {
        // mMediaType is set even when sendMedias only showed the disconnected toast.
        sendMedias(MediaType.VIDEO, MediaMetadata.MEDIA_TYPE_MOVIE, url, title);
        mMediaType = MediaType.VIDEO;
    }

    /**
     * Send image to Cast deivce for shown.
     */
    public void sendImage(String title, String url) {
        // Parameters arrive as title then url, but sendMedias takes url then title.
        sendMedias(MediaType.IMAGE, MediaMetadata.MEDIA_TYPE_PHOTO, url, title);
        mMediaType = MediaType.IMAGE;
    }

    /**
     * Send music to Cast device for playback.
     */
    public void sendAudio(String title, String url) {
        sendMedias(MediaType.MUSIC, MediaMetadata.MEDIA_TYPE_MUSIC_TRACK, url, title);
        mMediaType = MediaType.MUSIC;
    }

    /**
     * Send music to Cast device for playback.
     */
    public void sendAudio(String url, String title, String coverAddress) {
        // This overload takes url first, unlike the two-argument sendAudio, and attaches the
        // parsed cover address as the track image.
        sendMedias(MediaType.MUSIC, MediaMetadata.MEDIA_TYPE_MUSIC_TRACK, url, title,
                new WebImage(Uri.parse(coverAddress)));
        mMediaType = MediaType.MUSIC;
    }

    public void sendMedias(final String mediaType, final int metaMediaType,
                           final String url, String title) {
        sendMedias(mediaType, metaMediaType, url, title, null);
    }

    public void sendMedias(final String mediaType, final int metaMediaType,
                           final String url, String title, WebImage coverImage) {
        // Each new item resets rotation to 0, which also sends a rotate message, so the receiver
        // starts it unrotated. Without a ready connection only a toast is shown.
        if (isReady()) {
            rotateReset();
            sendMedia(mediaType, metaMediaType, url, title, coverImage);
        } else {
            Toast.makeText(mApp, mApp.getText(R.string.chrome_cast_disconnect), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    public void sendMedia(final String mediaType, final int metaMediaType,
                          final String url, String title, WebImage coverImage) {
        try {
            MediaMetadata mediaMetadata = new MediaMetadata(metaMediaType);
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, title);
            if (coverImage != null)
                mediaMetadata.addImage(coverImage);

            // Images are sent with no stream type and audio or video as buffered streams; the
            // content type is the wildcard MIME string itself.
            int streamType = mediaType.equalsIgnoreCase(MediaType.IMAGE) ?
                    MediaInfo.STREAM_TYPE_NONE :
                    MediaInfo.STREAM_TYPE_BUFFERED;

            MediaInfo mediaInfo = new MediaInfo.Builder(url)
                    .setStreamType(streamType)
                    .setContentType(mediaType)
                    .setMetadata(mediaMetadata)
                    .build();

            // Loads with autoplay on from position 0. A failed load result becomes a toast and
            // maybe a completion callback through showErrorToast, while exceptions are only
            // logged.
            mRoutePlayer.load(mApiClient, mediaInfo, true, 0, null)
                    .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                        @Override public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                            final int statCode = result.getStatus().getStatusCode();
                            if (!result.getStatus().isSuccess()) {
                                showErrorToast(statCode);
                            }
                        }
                    });

        } catch (Exception e) {
            Log.e(TAG, "sendMedia", e);
        }
    }

    /**
     * Creates the remote media player and tracks its playback state.
     */
    private void attachCustomMediaChannel() {
        try {
            // Asks the receiver for its application status on the connected client.
            Cast.CastApi.requestStatus(mApiClient);
            mRoutePlayer = new RemoteMediaPlayer();
            // Registers the player as the message receiver for its own namespace, so media status
            // replies reach it and trigger the listener below.
            Cast.CastApi
                    .setMessageReceivedCallbacks(mApiClient, mRoutePlayer.getNamespace(),
                            mRoutePlayer);

            mRoutePlayer.setOnStatusUpdatedListener(
                    new RemoteMediaPlayer.OnStatusUpdatedListener() {

                        // PLAYING turns polling on only for music or video, so images never report
                        // progress. Any other state turns polling off, and every IDLE status also
                        // calls the completion listener.
                        @Override public void onStatusUpdated() {
                            try {
                                MediaStatus mediaStatus = mRoutePlayer.getMediaStatus();
                                if (mediaStatus != null) {
                                    if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
                                        if (MediaType.MUSIC.equals(mMediaType)
                                                || MediaType.VIDEO.equals(mMediaType)) {
                                            mIsCallBacking = true;
                                        }
                                    } else {
                                        mIsCallBacking = false;
                                        if (mediaStatus.getPlayerState()
                                                == MediaStatus.PLAYER_STATE_IDLE
                                                && mCompleteListener != null) {
                                            mCompleteListener.OnPlayComplete();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "attachCustomMediaChannel", e);
                            }
                        }
                    });

        } catch (Exception e) {
            Log.e(TAG, "attachCustomMediaChannel", e);
        }

    }

    /**
     * Fetches fresh status before sending play. The return value says the request was sent, not
     * that playback started.
     */
    public boolean play() {
        if (isReady()) {
            mRoutePlayer.requestStatus(mApiClient)
                    .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                        @Override public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                            try {
                                mRoutePlayer.play(mApiClient);
                            } catch (Exception e) {
                                Log.e(TAG, "play", e);
                            }
                        }
                    });
            Log.i(TAG, "play");
            return true;
        }
        return false;
    }

    /**
     * Same status-then-command order as play; true only means the pause request was sent.
     */
    public boolean pause() {
        if (isReady()) {
            mRoutePlayer.requestStatus(mApiClient)
                    .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                        @Override public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                            try {
                                mRoutePlayer.pause(mApiClient);
                            } catch (Exception e) {
                                Log.e(TAG, "pause", e);
                            }

                        }
                    });
            Log.i(TAG, "pause");
            return true;
        }
        return false;
    }

    /**
     * Stop play
     */
    public boolean stopPlay() {
        // Stop is sent only when the remote player reports PLAYING; true means the stop request
        // was issued.
        try {
            if (isReady() && isRemotePlayerPlaying()) {
                mRoutePlayer.stop(mApiClient);
                return true;
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "stopPlay", e);
        }
        return false;
    }

    /**
     * Seek to the given percentage of the stream duration.
     */

    public boolean changePlayPosition(int position) {
        try {
            if (!isReady()) {
                return false;
            }
            // The position is a percentage of the stream duration in milliseconds, for example 25
            // of 200000 ms gives a seek to 50000 ms. If media info is missing, the outer catch
            // returns false.
            long duration = mRoutePlayer.getMediaInfo().getStreamDuration();
            double seekSec = (double) duration * position / 100.0;

            try {
                Log.i(TAG, "changePlayPosition is %s" + seekSec);
                mRoutePlayer.seek(mApiClient, (long) seekSec);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "changePlayPosition", e);
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "changePlayPosition", e);
            return false;
        }
    }

    /**
     * Failures while the device or app is not connected are logged.
     */
    public void setVolume(double currentValue) {
        try {
            // The value goes straight to the Cast device volume, which that API treats as a level
            // from 0.0 to 1.0.
            Cast.CastApi.setVolume(mApiClient, currentValue);
            Log.i(TAG, "setVolume is %s" + currentValue);
        } catch (Exception e) {
            Log.e(TAG, "setVolume", e);
        }
    }

    /**
     * Scales the device level to a whole percentage, for example 0.42 becomes 42; any failure,
     * such as no client, reads as 0.
     */
    public int getVolume() {
        try {
            double currentValue = Cast.CastApi.getVolume(mApiClient);
            // Only for UI set value.
            return (int) (100 * currentValue);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Steps anticlockwise: 0 becomes -90, and -270 becomes -360, which wraps to 0.
     */
    public void rotateLeft() {
        ROTATE_DEG = ROTATE_DEG - 90;
        if (ROTATE_DEG <= -360) {
            ROTATE_DEG = ROTATE_DEG + 360;
        }
        rotate();
    }

    /**
     * Steps clockwise: 270 becomes 360, which wraps to 0.
     */
    public void rotateRight() {
        ROTATE_DEG = ROTATE_DEG + 90;
        if (ROTATE_DEG >= 360) {
            ROTATE_DEG = ROTATE_DEG - 360;
        }
        rotate();
    }

    public void rotateReset() {
        ROTATE_DEG = 0;
        rotate();
    }

    /**
     * Sends {"type":"rotate","value":"<deg>"} on the custom namespace with the angle as a string.
     * Nothing is sent unless ready, and the send result is only logged.
     */
    public void rotate() {
        try {
            if (isReady()) {
                JSONObject jsonmain = new JSONObject();
                jsonmain.put("type", "rotate");
                jsonmain.put("value", String.valueOf(ROTATE_DEG));
                final String returnString = jsonmain.toString();
                Cast.CastApi.sendMessage(mApiClient, NAME_SPACE, returnString)
                        .setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status result) {
                                Log.i(TAG,
                                        String.format("sendMessage %s result is %s", returnString,
                                                result.isSuccess() ? "success" : "fail"));
                            }
                        });
            }
        } catch (Exception e) {
            Log.e(TAG, "rotate", e);
        }
    }

    /**
     * Sends {"type":"cover","value":<address>} on the same namespace under the same readiness
     * rule; the result is only logged.
     */
    public void setMusicCover(String coverAddress) {
        try {
            if (isReady()) {
                JSONObject jsonmain = new JSONObject();
                jsonmain.put("type", "cover");
                jsonmain.put("value", coverAddress);
                final String returnString = jsonmain.toString();
                Cast.CastApi.sendMessage(mApiClient, NAME_SPACE, returnString)
                        .setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status result) {
                                Log.i(TAG,
                                        String.format("sendMessage %s result is %s", returnString,
                                                result.isSuccess() ? "success" : "fail"));
                            }
                        });
            }
        } catch (Exception e) {
            Log.e(TAG, "musicCover", e);
        }
    }

    /**
     * Needs a player, a connected client and a launched app; dropping any of these blocks every
     * media command.
     */
    public boolean isReady() {
        return mRoutePlayer != null && isConnect() && mIsCastAppLaunched;
    }

    /**
     * Media status can be null before the first status reply; the resulting exception reads as not
     * playing.
     */
    public boolean isRemotePlayerPlaying() {
        try {
            return isReady()
                    && mRoutePlayer.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean hasCastDevice() {
        return mDeviceList != null && mDeviceList.size() > 0;
    }

    public List<CastDevice> getCastDevice() {
        return mDeviceList;
    }

    /**
     * Devices are matched by device ID, not by object identity.
     */
    private boolean existCast(CastDevice castDevice) {
        for (CastDevice castDevices : mDeviceList) {
            if (castDevices.getDeviceId().equals(castDevice.getDeviceId())) {
                return true;
            }
        }
        return false;
    }

    public boolean isConnect() {
        return mApiClient != null && mApiClient.isConnected();
    }

    private void onApplicationConnected() {
        // Each non-null consumer is told that the receiver app launched.
        if (mConsumers != null) {
            for (CastStaConsumer consumer : mConsumers) {
                if (consumer != null) {
                    consumer.onApplicationConnected();
                }
            }
        }
    }

    /**
     * Shows the connection error toast, then tells each consumer the launch failed.
     */
    private void onApplicationConnectionFailed() {
        Toast.makeText(mApp, mApp.getText(R.string.chrome_cast_connect_err),
                Toast.LENGTH_SHORT).show();
        if (mConsumers != null) {
            for (CastStaConsumer consumer : mConsumers) {
                if (consumer != null) {
                    consumer.onApplicationConnectionFailed();
                }
            }
        }
    }

    /**
     * Only the recorded device is cleared; consumers are not told about a failed connection.
     */
    @Override public void onConnectionFailed(ConnectionResult result) {
        mConnectedDevice = null;
    }

    /**
     * Callback set for screens that follow cast state: app launch success or failure,
     * disconnection, and changes in the discovered device list.
     */
    public interface CastStaConsumer {
        void onApplicationConnected();

        void onApplicationConnectionFailed();

        void onDisConnection();

        void OnDeviceChange();
    }

    /**
     * Resets the retry count so each new connection gets a fresh first try and one retry.
     */
    @Override public void onConnected(Bundle bundle) {
        if (isConnect()) {
            try {
                mRetryCount = 0;
                launchCastApp();
            } catch (Exception e) {
                Log.e(TAG, "onConnected", e);
            }
        }
    }

    @Override public void onConnectionSuspended(int code) {
    }

    /**
     * Keeps mDeviceList in step with MediaRouter discovery and notifies consumers of each change.
     */
    class RouterCallback extends MediaRouter.Callback {

        @Override public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteAdded(router, route);
            // Routes that are not Cast devices give no CastDevice and are ignored, as are devices
            // already in the list.
            CastDevice device = CastDevice.getFromBundle(route.getExtras());
            if (device != null && !existCast(device)) {
                mDeviceList.add(device);
                onDeviceChange();
            }
        }

        @Override public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteSelected(router, route);
        }

        @Override public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteRemoved(router, route);
            CastDevice device = CastDevice.getFromBundle(route.getExtras());
            if (device != null) {
                // Returns right after removing the first match, so the loop never continues over a
                // list it just changed.
                for (CastDevice castDevice : mDeviceList) {
                    if (castDevice.getDeviceId().equals(device.getDeviceId())) {
                        mDeviceList.remove(castDevice);
                        onDeviceChange();
                        return;
                    }
                }
            }
        }

        @Override public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteUnselected(router, route);
        }
    }

    /**
     * Only one position listener is held; setting a new one replaces the old.
     */
    public void setOnPositionChangeListener(OnPositionChangeListener pl) {
        this.mPositionListener = pl;
    }

    /**
     * Only one completion listener is held; showErrorToast and IDLE status updates call it.
     */
    public void setCompleteListener(OnPlayCompleteListener completeListener) {
        this.mCompleteListener = completeListener;
    }

    /**
     * Consumers are appended without a duplicate check, so one registered twice is notified twice.
     * Each screen removes what it registered when it is destroyed.
     */
    public void setConsumer(CastStaConsumer consumer) {
        this.mConsumers.add(consumer);
    }

    public void removeConsumer(CastStaConsumer consumer) {
        this.mConsumers.remove(consumer);
    }

    private void onDeviceChange() {
        if (mConsumers != null) {
            for (CastStaConsumer consumer : mConsumers) {
                if (consumer != null) {
                    consumer.OnDeviceChange();
                }
            }
        }
    }

    private void onDisConnection() {
        if (mConsumers != null) {
            for (CastStaConsumer consumer : mConsumers) {
                if (consumer != null) {
                    consumer.onDisConnection();
                }
            }
        }
    }

    /**
     * Disconnect cast
     */
    public void disConnected() {
        // Does nothing unless connected. The steps run in order: stop progress polling, stop
        // playback, stop the receiver app, disconnect, clear the client and device, then notify
        // consumers. Once the client is null, isReady is false.
        try {
            if (isConnect()) {
                mIsCallBacking = false;
                stopPlay();
                Cast.CastApi.stopApplication(mApiClient);
                mApiClient.disconnect();
                mApiClient = null;
                mConnectedDevice = null;
                onDisConnection();
            }
        } catch (Exception e) {
            Log.e(TAG, "disConnected", e);
        }
    }

    /**
     * Disconnects first, then stops discovery; init must have run or stopScan has no router.
     */
    public void shutdown() {
        disConnected();
        stopScan();
    }

    /**
     * Compares devices by IP address and also requires full readiness.
     */
    public boolean isConnected(CastDevice castDevice) {
        return mConnectedDevice != null
                && castDevice.getIpAddress().equals(mConnectedDevice.getIpAddress())
                && isReady();
    }

    /**
     * Show relative error message
     */

    private void showErrorToast(final int error) {
        // Code 4 only shows a toast. The other listed codes show their own message and then report
        // completion, and unlisted codes report completion without a toast.
        switch (error) {
            case 4:
                Toast.makeText(mApp, mApp.getText(R.string.chrome_cast_loading_previous),
                        Toast.LENGTH_SHORT).show();
                break;
            case 1:
                Toast.makeText(mApp, mApp.getText(R.string.chrome_cast_load_err), Toast.LENGTH_SHORT)
                        .show();
                OnPlayCompleteCallBack();
                break;
            case 3:
            case 7:
            case 9:
                Toast.makeText(mApp, mApp.getText(R.string.chrome_cast_net_err), Toast.LENGTH_SHORT)
                        .show();
                OnPlayCompleteCallBack();
                break;
            case 13:
                Toast.makeText(mApp, mApp.getText(R.string.chrome_cast_nunknown_err),
                        Toast.LENGTH_SHORT).show();
                OnPlayCompleteCallBack();
                break;

            default:
                OnPlayCompleteCallBack();
                break;
        }
    }

    private void OnPlayCompleteCallBack() {
        if (mCompleteListener != null) {
            mCompleteListener.OnPlayComplete();
        }
    }


    /**
     * Runs on the Timer thread about once a second. For example, position 30000 and duration
     * 120000 give progress 25. A zero duration makes the division not a number or infinite, so the
     * int becomes 0 or Integer.MAX_VALUE.
     */
    class RemindTask extends TimerTask {
        @Override public void run() {

            if (mIsCallBacking) {

                final long duration = mRoutePlayer.getStreamDuration();
                final long position = mRoutePlayer.getApproximateStreamPosition();

                final int progress = (int) (position * 100.0 / (double) duration);

                // The listener is called through the Handler, so it runs on the Handler's thread
                // rather than the Timer thread.
                mHandler.post(new Runnable() {
                    @Override public void run() {
                        if (mPositionListener != null) {
                            mPositionListener
                                    .OnPositionChange(progress, position, duration);
                            Log.i(TAG, String
                                    .format("duration is %s position is %s ", duration, position));
                            Log.i(TAG, "mIsCallBacking is doing  " + progress);
                        }
                    }
                });
            }
        }
    }

    public interface OnPositionChangeListener {
        void OnPositionChange(int progress, long position, long duration);
    }

    public interface OnPlayCompleteListener {
        void OnPlayComplete();
    }

    /**
     * Wildcard MIME strings used both as the loaded content type and as mMediaType values in
     * comparisons.
     */
    private interface MediaType {
        String MUSIC = "audio/*";
        String VIDEO = "video/*";
        String IMAGE = "image/*";
    }
}
