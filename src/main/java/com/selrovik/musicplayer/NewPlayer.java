/*
 * Wraps one Android MediaPlayer in a process-wide music player that plays either an array of local
 * files or a remote media list, keeping a current index into whichever source the isLocalList flag
 * selects. The navigation methods (playCurrentAudio, playNextAudio, playPrevAudio,
 * playSelectAudio) choose an index and turn it into a path or stream URL through getMusicPath.
 * They then either pass that URL to the registered MusicPlayerListener or call playUrl directly.
 * playUrl resets the player, prepares it asynchronously and installs completion and error
 * callbacks: completion moves on to the next track, and errors go through onException, which
 * counts failures and then retries, skips or gives up. A one-second timer reads the position and
 * pushes a scaled progress value to the listener while playback runs.
 */
package com.selrovik.musicplayer;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.selrovik.wd2go.model.MediaData;
import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton built only through getInstance; it also receives the buffering and prepared callbacks
 * of its own MediaPlayer, which the constructor registers.
 */
public class NewPlayer implements
        OnBufferingUpdateListener,OnCompletionListener,OnPreparedListener {

    private static final String tag = "Player";
    /**
     * Created in the constructor and set to null only by clearPlayer; pause, pauseByPhoneCall,
     * play and start use it without a null check, so they must not run after clearPlayer.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Created lazily by getInstance and cleared by clearPlayer, so the next getInstance after
     * clearPlayer builds a fresh MediaPlayer and timer.
     */
    private static NewPlayer instance = null;
    /**
     * True reads fileList, false reads musicList; every size, data and path lookup branches on
     * this flag.
     */
    private AtomicBoolean isLocalList = new AtomicBoolean(false);
    /**
     * Runs mTimerTask once per second from the constructor onward; clearPlayer cancels it, and a
     * cancelled Timer cannot be scheduled again.
     */
    private Timer mTimer = new Timer();

    /**
     * Messages with this code carry a track index in arg1.
     */
    private static final int HANDLE_WHAT_NEXT_MUSIC = 1;

    /**
     * Callbacks into the UI layer. When a listener is set, the navigation methods hand the
     * resolved URL to playMusic instead of calling playUrl themselves, and getMaxValue sets the
     * scale that progress values use.
     */
    public interface MusicPlayerListener {
        void showPausOrPlayIcon();

        int getCurrentProgress();

        void initSeekBar();

        void showDialog(int titleRes, Runnable runnable);

        void showToastMessage(int resId);

        void setDisplayName(String name, boolean bDebugUI);

        void playMusic(String url, boolean useclip);

        boolean isSeekBarPressed();

        void showDialogMessage(int nResourceID);

        void updateProgress(int progress);

        void updateBufferProgress(int bufferProgress);

        int getLocalMusicIndex(File[] list);

        void showDialog(String message, Runnable runnable);

        int getMaxValue();
    }

    /**
     * Handed out from a bound service so that clients can reach this player object directly
     * through getService.
     */
    public class MusicPlayerBinder extends Binder {
        public NewPlayer getService() {
            return NewPlayer.this;
        }
    }

    private static final int HANDLE_WHAT_SET_PROGRESS = 0;
    /**
     * Cached list size, refreshed only inside onException; getSize returns this cached value,
     * while getMediaDataSize computes the live one.
     */
    private int musicSize = 0;
    private Random random;
    private boolean isShuffle = false;
    private MediaList musicList = null;
    private File[] fileList = null;
    private int bufferingProgress = 0;
    /**
     * Index into the active source. It is set from the media list's current index, by
     * setCurrentIndex and by the navigation methods, and it wraps to 0 when it reaches the size.
     */
    private int musicIndex;
    private MusicPlayerListener mListener;
    /**
     * onException allows three retries with a 3000 ms sleep before each, so a URL that keeps
     * failing can hold the calling thread for about nine seconds.
     */
    private static final int RETRY_TIMES = 3;
    private static final int RETRY_INTERVAL = 3000;
    /**
     * Last progress on the listener's getMaxValue scale, returned as the fallback when the player
     * is null or throws.
     */
    public int progress = 0;
    public int volume = 0;
    /**
     * onPrepared starts playback only while isPause is false. When isStop is true, play() reloads
     * the current track through playCurrentAudio instead of resuming.
     */
    private boolean isPause = false;
    private boolean isStop = true;
    private boolean pausedByPhoneCall = false;
    /**
     * When true, a failed track makes onException skip to the next track instead of retrying the
     * same URL; a normal completion turns it on.
     */
    private boolean isCyclePlay = false;
    /**
     * retryTimes counts retries of one URL and is reset to 0 before each direct playUrl call from
     * navigation. failTimes counts failed tracks and is reset on completion, on a video size
     * change and on seek completion.
     */
    public int retryTimes = 0;
    public int failTimes = 0;

    /**
     * The no-argument Handler constructor binds to the creating thread's Looper and throws on a
     * thread without one, so getInstance must first run on a Looper thread.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                case HANDLE_WHAT_SET_PROGRESS:
                    getProgress();
                    break;
                case HANDLE_WHAT_NEXT_MUSIC:
                    // Acts only if arg1 still equals musicIndex, so a message queued for a track
                    // the user has since left does nothing.
                    if (msg.arg1 == musicIndex) {
                        playNextAudio(isShuffle, true);
                    }
                    break;
                }
            } catch (Exception ex) {
                Log.e(tag, "mHandler", ex);
            }
        };
    };

    /**
     * Runs on the Timer's own background thread, so the listener calls made here happen off the UI
     * thread.
     */
    TimerTask mTimerTask = new TimerTask() {
        @Override
        public void run() {
            try {
                if (mediaPlayer != null) {

                    boolean isPlaying = false;

                    // isPlaying throws IllegalStateException in states such as idle or released;
                    // that case is logged and treated as not playing.
                    try {
                        if (mediaPlayer.isPlaying()) {
                            isPlaying = true;
                        }

                    } catch (IllegalStateException ex) {
                        Log.w(tag,
                                "mediaPlayer -> isPlaying -->"
                                        + (ex.getMessage() == null ? ex
                                                .getClass().getName() : ex
                                                .getMessage()));
                    }

                    if (mListener != null && isPlaying) {
                        boolean seekPressed = mListener.isSeekBarPressed();
                        // Progress is not pushed while the seek bar is held, so the bar does not
                        // jump under the user's finger.
                        if (!seekPressed) {
                            final int progress = getProgress();
                            mListener.updateProgress(progress);
                        }
                    }
                }
            } catch (Exception ex) {
                Log.i(tag, ex.getMessage(), ex);
            }

        }
    };

    /**
     * Private so that only getInstance creates it. The timer starts with no delay, and isPause and
     * isStop start true, so the first play() goes through playCurrentAudio.
     */
    private NewPlayer() throws Exception {
        try {
            random = new Random(System.currentTimeMillis());
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnPreparedListener(this);

            bufferingProgress = 0;
            // Zero delay and a 1000 ms period: the first progress poll happens right away.
            mTimer.schedule(mTimerTask, 0, 1000);
            isPause = true;
            isStop = true;

        } catch (Exception e) {
            Log.e(tag, "Player", e);
            throw e;
        }

    }

    /**
     * Synchronized so that two threads calling at once cannot build two players and two timers. An
     * exception from the constructor propagates and leaves instance null, so a later call tries
     * again.
     */
    public static synchronized NewPlayer getInstance() throws Exception {
        if (instance == null) {
            instance = new NewPlayer();
        }

        return instance;
    }

    public void setMusicPlayerListener(MusicPlayerListener listener) {
        this.mListener = listener;
    }

    /**
     * Scales the position into the listener's range. With getMaxValue 100, position 30000 ms and
     * duration 120000 ms, 100*30000/120000 gives 25. Returns 0 when the duration is not positive
     * or no listener is set, and the last progress when the player throws.
     */
    private int getProgress() {
        try {
            if (mediaPlayer == null) {
                return progress;
            }
            int position = mediaPlayer.getCurrentPosition();
            int duration = mediaPlayer.getDuration();

            if (duration > 0) {
                if (mListener != null) {

                    // The product is computed as a long: a max of 100000 times a position of
                    // 3600000 ms is 3.6e11, far past the int range.
                    long pos = (long) mListener.getMaxValue() * position / duration;
                    progress = (int) pos;
                } else {
                    progress = 0;
                }
            } else {
                progress = 0;
            }

            return progress;

        } catch (Exception ex) {
            Log.w(tag,
                    "setProgress --> "
                            + (ex.getMessage() == null ? ex.getClass()
                                    .getName() : ex.getMessage()));
            return progress;
        }
    }

    /**
     * Resumes only when marked paused and not already playing; unlike play() it never reloads the
     * track and does not refresh the icon.
     */
    public void start() {
        try {
            if (isPause && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                isPause = false;
            }
        } catch (Exception ex) {
            Log.e(tag, "start player execption ", ex);
        }
    }

    /**
     * After a stop, the current track is resolved and loaded from the start; otherwise the
     * prepared player resumes in place. In both cases the listener redraws the play/pause icon.
     */
    public void play() {
        if (isStop) {
            playCurrentAudio(true);
        } else {
            mediaPlayer.start();
            isPause = false;
        }
        if (mListener != null) {
            mListener.showPausOrPlayIcon();
        }
    }

    /**
     * Decides what follows a failed track. Once failTimes exceeds the list size (for example 6
     * failures on a 5-item list), playback is paused and stopped. Otherwise, in cycle mode, the
     * failure is counted and the next track is played. Otherwise the same URL is tried again, up
     * to RETRY_TIMES, with a sleep before each attempt. MusicPlayException is thrown when retries
     * run out or doRetry is false.
     */
    private void onException(final String videoUrl, int index, boolean bDebugUI,
            boolean doRetry) throws MusicPlayException {
        musicSize = getMediaDataSize();
        if (failTimes > musicSize) {
            if (mListener != null) {
                failTimes = 0;
            }
            // pause runs before stop, so the listener is also told to redraw the icon.
            pause();
            stop();
        } else if (isCyclePlay) {

            failTimes++;
            playNextAudio(isShuffle, bDebugUI);

        } else {
            // Counted even when doRetry is false, so error-callback failures use up the same
            // budget.
            retryTimes++;
            if (doRetry && retryTimes <= RETRY_TIMES) {
                try {

                    // Blocks the calling thread for the whole interval before the retry.
                    Thread.sleep(RETRY_INTERVAL);
                } catch (InterruptedException e1) {
                    Log.e(tag, "sleep", e1);
                }
                // Recursive: a retry that fails again re-enters onException with the higher
                // retryTimes, which bounds the nesting depth by RETRY_TIMES.
                playUrl(videoUrl, index, bDebugUI);
            } else {
                throw new MusicPlayException();
            }
        }
    }

    /**
     * Loads a URL or file path and starts asynchronous preparation; playback itself begins in
     * onPrepared. The completion, error and other listeners are installed again for each URL, so
     * their closures capture this URL, index and bDebugUI for retries. Failures from reset,
     * setDataSource or prepareAsync go to onException with retrying allowed.
     */
    public void playUrl(final String videoUrl, final int index,
            final boolean bDebugUI) throws MusicPlayException {
        
        try {
            // Records the file extension as an analytics event, except for URLs that contain the
            // given host past the first character. Any failure here is ignored, so it cannot stop
            // playback.
            boolean isBaidu = videoUrl.indexOf("baidu.com") > 0;
            if (!isBaidu) {
                String extName = FileUtils.getExtName(videoUrl).toLowerCase();
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("Music Streamed extension", extName);
                FlurryAgent.logEvent("File View Usage", paramMap);
            }
        } catch (Exception e){
            // analytics errors are ignored
        }
        
        
        // Serialises track loads on this player, so two concurrent calls cannot interleave reset
        // and setDataSource.
        synchronized (this) {
            Log.d(tag, "play the song of " + videoUrl);
            try {

                try {
                    // The first reset is guarded so that a player in an error state does not abort
                    // the load; the second reset below is unguarded and throws into the outer
                    // handlers.
                    mediaPlayer.reset();

                } catch (Exception ex) {
                    Log.w(tag,
                            "mediaPlayer --> stop -->"
                                    + (ex.getMessage() == null ? ex.getClass()
                                            .getName() : ex.getMessage()));
                }
                // Per-track state is cleared before the new source is set; isPause being false
                // here is what lets onPrepared start playback.
                bufferingProgress = 0;
                progress = 0;
                isPause = false;
                isStop = false;

                mediaPlayer.reset();
                mediaPlayer.setDataSource(videoUrl);

                // Returns at once; onPrepared, registered in the constructor, fires when
                // preparation finishes.
                mediaPlayer.prepareAsync();
                if (mListener != null) {
                    mListener.initSeekBar();
                }

                mediaPlayer
                        .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                synchronized (this) {
                                    try {

                                        Log.d(tag,
                                                "mediaPlayer --> onCompletion --> "
                                                        + musicIndex);

                                        // A clean finish clears the failure count and turns on
                                        // cycle mode, so later failures skip forward instead of
                                        // retrying.
                                        failTimes = 0;
                                        isCyclePlay = true;
                                        playNextAudio(isShuffle, false);
                                    } catch (Exception ex) {
                                        Log.e(tag, "onCompletion", ex);
                                        stop();
                                    }
                                }

                            }
                        });
                mediaPlayer
                        .setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what,
                                    int extra) {
                                synchronized (this) {
                                    try {

                                        Log.d(tag, "mediaPlayer --> onError --> "+what);
                                        // Only these three error codes go through onException; any
                                        // other code is still consumed, because true is returned.
                                        switch (what) {
                                        case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                                        case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                                        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                                            // Retrying is off here, so outside cycle mode
                                            // onException throws and control reaches the catch
                                            // below.
                                            onException(videoUrl, index,
                                                    bDebugUI, false);
                                            break;
                                        }

                                    } catch (Exception ex) {
                                        Log.e(tag, "onError", ex);
                                        stop();
                                        
                                        if (mListener != null) {
                                            // When onException gives up, playback stops; if a
                                            // listener is set and the list size last cached by
                                            // onException is not exactly one, the failure is
                                            // counted and the next track is requested.
                                            if (musicSize != 1) {
                                                failTimes++;
                                                playNextAudio(true, true);
                                            }
                                        }
                                    }
                                    // Returning true marks the error as handled, so MediaPlayer
                                    // does not also call the completion listener.
                                    return true;
                                }
                            }
                        });

                mediaPlayer
                        .setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

                            @Override
                            public void onVideoSizeChanged(MediaPlayer mp,
                                    int width, int height) {
                                Log.d(tag, "onVideoSizeChanged");
                                synchronized (this) {
                                    try {
                                        // A size change clears the failure count, and the bar is
                                        // updated with the same scaling as getProgress.
                                        failTimes = 0;
                                        int position = mediaPlayer
                                                .getCurrentPosition();
                                        int duration = mediaPlayer
                                                .getDuration();
                                        if (duration > 0) {
                                            if (mListener != null) {
                                                long pos = (long) mListener.getMaxValue() * position / duration;
                                                mListener.updateProgress((int) pos);
                                            }
                                        }

                                    } catch (Exception ex) {
                                        Log.e(tag, "onVideoSizeChanged", ex);
                                    }
                                }
                            }
                        });

                mediaPlayer
                        .setOnSeekCompleteListener(new OnSeekCompleteListener() {

                            @Override
                            public void onSeekComplete(MediaPlayer mp) {
                                Log.d(tag, "onSeekComplete");
                                // A finished seek clears the failure count.
                                failTimes = 0;
                            }
                        });

                mediaPlayer.setOnInfoListener(new OnInfoListener() {

                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        Log.d(tag, "onInfo >> " + what + " : " + extra);
                        // Returning false leaves the info event unconsumed.
                        return false;
                    }
                });

            } catch (IllegalArgumentException e) {
                Log.e(tag, "playUrl", e);

                onException(videoUrl, index, bDebugUI, true);

            } catch (IllegalStateException e) {
                Log.e(tag, "playUrl", e);
                onException(videoUrl, index, bDebugUI, true);
            } catch (IOException e) {
                Log.e(tag, "playUrl", e);
                onException(videoUrl, index, bDebugUI, true);

            }
            // Reached after normal setup and after any catch branch that returned without
            // throwing.
            isPause = false;
        }

    }

    /**
     * Leaves isStop unchanged, so a later play() resumes instead of reloading.
     */
    public void pause() {

        mediaPlayer.pause();
        isPause = true;
        if (mListener != null) {
            mListener.showPausOrPlayIcon();
        }

    }

    public void pauseByPhoneCall() {

        mediaPlayer.pause();
        isPause = true;
        // The only difference from pause is this flag, which records that a phone call caused the
        // pause.
        pausedByPhoneCall = true;
        if (mListener != null) {
            mListener.showPausOrPlayIcon();
        }

    }

    /**
     * Marks the player stopped so that play() reloads the track. After MediaPlayer.stop the player
     * needs a new prepare, which playUrl's reset and prepareAsync provide.
     */
    public void stop() {
        if (mediaPlayer != null) {
            isStop = true;
            mediaPlayer.stop();

        }
    }

    /**
     * Tears down the singleton: cancels the timer, stops and releases the MediaPlayer, and drops
     * the listener and instance so that getInstance builds a new player. An IllegalStateException
     * from stop is logged so that release still runs.
     */
    public void clearPlayer() {
        try {
            mTimer.cancel();
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.stop();
                } catch (IllegalStateException ex) {
                    Log.w(tag, "clearPlayer --> stop", ex);
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mListener = null;
            instance = null;
        } catch (Exception ex) {
            Log.e(tag, ex.getMessage(), ex);
        }

    }

    public boolean isPlaying() {
        // Null-safe, so it returns false after clearPlayer.
        return mediaPlayer == null ? false : mediaPlayer.isPlaying();
    }

    public void setIsShuffle(boolean isShuffle) {
        this.isShuffle = isShuffle;

    }

    public boolean isShuffle() {

        return isShuffle;

    }

    public void setCyclePlay(boolean isCyclePlay) {
        this.isCyclePlay = isCyclePlay;

    }

    public boolean isCyclePaly() {

        return isCyclePlay;

    }

    /**
     * Finds the given item in the active source and plays it. Remote items match on equal
     * getWdActivity values, and local files match with File.equals. Without a match the index and
     * playback stay as they are. The argument's type must fit the active source, or the cast
     * throws and is logged.
     */
    public void playSelectAudio(Object mediaData) {
        try {
            int find = -1;
            if (mediaData != null) {
                if (!isLocalList()) {
                    MediaData md = (MediaData) mediaData;

                    for (int i = 0; i < musicList.getSize(); i++) {
                        if (md.getWdActivity().equals(
                                musicList.getData(i).getWdActivity())) {
                            find = i;
                            break;
                        }
                    }
                } else {
                    File f = (File) mediaData;
                    if (fileList != null && fileList.length > 0) {
                        for (int i = 0; i < fileList.length; i++) {
                            if (f.equals(fileList[i])) {
                                find = i;
                                break;
                            }
                        }
                    }
                }
                if (find > -1) {
                    musicIndex = find;
                    playCurrentAudio(true);
                } 
            }

        } catch (Exception ex) {
            Log.e(tag, "play selected music exeception", ex);
        }
    }

    // Play current audio
    public synchronized void playCurrentAudio(boolean bDebugUI) {
        // Indexes at or past the size wrap to 0 first, and a null path is only logged. With a
        // listener, the listener gets the URL and starts it; without one, playUrl runs here after
        // retryTimes is reset, always with true for bDebugUI.
        try {
            int size = getMediaDataSize();
            if (size > 0) {

                if (musicIndex >= size) {
                    musicIndex = 0;
                }

                String url = getMusicPath(musicIndex, false, bDebugUI);
                if (url == null) {
                    Log.e(tag, "can't get path of (" + musicIndex
                            + ") song --> ");

                } else {
                    if (mListener != null ) {
                        mListener.playMusic(url, bDebugUI);
                    } else {
                        retryTimes = 0;
                        playUrl(url, getMusicIndex(), true);
                    }
                }
            }
        } catch (Exception ex) {
            Log.i(tag, ex.getMessage(), ex);
        }
    }

    /**
     * Advances the index. When the isShuffle field is true, getSuffleIndex picks a random index;
     * otherwise musicIndex+1 is used, wrapping to 0 at the end, so index 4 of 5 goes to 0. Path
     * lookup and hand-off then follow playCurrentAudio.
     */
    public synchronized void playNextAudio(boolean isShuffle, boolean bDebugUI) {
        try {
            int size = getMediaDataSize();
            if (size > 0) {
                musicIndex = this.isShuffle ? getSuffleIndex(size, musicIndex) : musicIndex + 1;
                if (musicIndex >= size) {
                    musicIndex = 0;
                }

                String url = getMusicPath(musicIndex, false, bDebugUI);
                if (url == null) {
                    Log.e(tag, "can't get path of (" + musicIndex
                            + ") song --> ");

                } else {
                    if (mListener != null ) {
                        mListener.playMusic(url, bDebugUI);
                    } else {
                        retryTimes = 0;
                        playUrl(url, getMusicIndex(), true);
                    }
                }
            }
        } catch (Exception ex) {
            Log.i(tag, ex.getMessage(), ex);
        }
    }

    /**
     * Always steps back one place in list order, whatever the shuffle setting, wrapping from 0 to
     * size-1 (index 0 of 5 becomes 4).
     */
    public synchronized void playPrevAudio(boolean isShuffle, boolean bDebugUI) {
        try {
            int size = getMediaDataSize();
            if (size > 0) {
                musicIndex--;
                if (musicIndex < 0) {
                    musicIndex = size - 1;
                }

                String url = getMusicPath(musicIndex, false, bDebugUI);
                if (url == null) {
                    Log.e(tag, "can't get path of (" + musicIndex
                            + ") song --> ");

                } else {
                    if (mListener != null) {
                        mListener.playMusic(url, bDebugUI);
                    } else {
                        retryTimes = 0;
                        playUrl(url, getMusicIndex(), true);
                    }
                }

            }
        } catch (Exception ex) {
            Log.i(tag, ex.getMessage(), ex);
        }
    }

    /**
     * Cached value from the last onException, not the live size.
     */
    public int getSize() {
        return musicSize;
    }

    /**
     * Live size of the active source; 0 when that source has not been set.
     */
    public int getMediaDataSize() {
        int size = 0;

        if (isLocalList.get()) {
            if (fileList != null) {
                size = fileList.length;
            }
        } else {
            if (musicList != null) {
                size = musicList.getSize();
            }
        }

        return size;
    }

    /**
     * Returns a File or a MediaData, depending on the source, or null when the source is missing
     * or empty.
     */
    Object getMediaData(int musicIndex) {

        Object data = null;
        if (isLocalList.get()) {
            if (fileList != null && fileList.length > 0) {
                data = fileList[musicIndex];
            }
        } else {
            if (musicList != null) {
                MediaData md = musicList.getData(musicIndex);
                if (md == null) {
                    data = null;
                } else {
                    data = md;
                }

            }
        }
        return data;
    }

    /**
     * Indexes visited in shuffle mode; cleared once it holds as many entries as the list size.
     * Each new pick is still drawn from the whole range, not only from unvisited indexes.
     */
    HashSet<Integer> suffleIndexMap = new HashSet<Integer>();

    /**
     * Adds the current index to the set, clears the set when it is full, then draws a uniform
     * index in [0, size). With size 1 the result is always 0. nextInt throws for size 0, but the
     * only caller checks that the size is above 0.
     */
    private int getSuffleIndex(int size, int musicIndex) {

        int nextSongNumber = 0;
        try {
            // suffle logic
            suffleIndexMap.add(musicIndex);
            if (suffleIndexMap.size() == size) {
                suffleIndexMap.clear();
            }
            // generate random song number
            nextSongNumber = random.nextInt((size));
            if (nextSongNumber < 0 || nextSongNumber >= size) {
                nextSongNumber = 0;
            }
            
            Log.d(tag, "random next song --> " + (nextSongNumber+1));
            suffleIndexMap.add(nextSongNumber);

        } catch (Exception ex) {
            Log.i(tag, ex.getMessage(), ex);
        }
        return nextSongNumber;
    }

    /**
     * For local files, returns the absolute path. For the remote list, returns the cached path if
     * there is one and otherwise a stream URL. On the clipped tab, an uncached item gets no stream
     * URL unless backgroundTask is true, so null comes back. When a path is found, the listener's
     * display name is updated. Any exception yields null.
     */
    public String getMusicPath(int index, boolean backgroundTask, final boolean bDebugUI) {

        try {
            if (isLocalList()) {
                String musicUrl = null;
                if (fileList != null) {

                    File mediaData = fileList[index];
                    if (mListener != null) {
                        mListener.setDisplayName(mediaData.getName(), bDebugUI);
                    }
                    musicUrl = mediaData.getAbsolutePath();

                }
                return musicUrl;

            } else {
                String musicUrl = null;
                if(musicList != null){
                    musicUrl = musicList.getCachedPath(index);
                    if (musicUrl == null) {

                        // uncached songs of the clipped tab are only streamed when permitted
                        if (!isClippedTab() || backgroundTask) {

                            try {
                                musicUrl = musicList.getSteamUrl(index);
                            } catch (Exception ex) {

                                Log.e(tag, "getSteamUrl", ex);
                                if (mListener != null) {
                                    // Shows the error text with an action that stops the
                                    // MediaPlayer, catching any error from stop.
                                    mListener.showDialog(ex.getMessage(),
                                            new Runnable() {

                                                @Override
                                                public void run() {
                                                    try {
                                                        mediaPlayer.stop();
                                                    } catch (Exception ex) {
                                                        Log.e(tag,
                                                                "mediaPlayer --> stop",
                                                                ex);
                                                    }
                                                }
                                            });
                                }
                            }
                        }
                    }
    
                    if (musicUrl != null) {
                        if (mListener != null) {
                            MediaData mediaData = musicList.getData(index);
                            // The display name is set only when a URL was found; for local files
                            // it is set before the path is read.
                            mListener.setDisplayName(mediaData.getName(), bDebugUI);
                        }
                    }
                }
                return musicUrl;

            }

        } catch (Exception ex) {
            Log.e(tag, "getMusicPath", ex);
            return null;
        }

    }

    /**
     * Starts playback once preparation ends, unless the player was paused in the meantime; a track
     * paused during preparation waits for start() or play().
     */
    @Override
    public void onPrepared(MediaPlayer mp) {

        if (!isPause) {
            mp.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer arg0) {

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Percent buffered, stored for getBufferingProgress and passed straight to the listener.
        bufferingProgress = percent;
        if (mListener != null) {
            mListener.updateBufferProgress(bufferingProgress);
        }
    }

    private boolean isClippedTab() {
        // False when no remote list is set.
        return musicList != null
                && musicList.getTabIndex() == MediaList.TAB_INDEX_CLIPPED;
    }

    /**
     * Returns an empty string when no item exists at the current index.
     */
    public String getCurrentMusicName() {
        String name = "";
        Object data = getMediaData(getMusicIndex());
        if (data != null) {
            if (data instanceof File) {
                File downloadFile = (File) data;
                name = downloadFile.getName();
            } else {
                MediaData mediaData = (MediaData) data;
                name = mediaData.getName();
            }
        }

        return name;
    }

    public int getMusicIndex() {
        return musicIndex;
    }

    /**
     * Also takes the list's current index. A null list throws NullPointerException here, and
     * isLocalList must be set to false separately for this list to be used.
     */
    public void setMediaList(MediaList musicList) {
        this.musicList = musicList;
        this.musicIndex = musicList.getCurrentIndex();
    }

    public MediaList getMediaList() {
        return musicList;
    }

    /**
     * Changes neither musicIndex nor isLocalList.
     */
    public void setFileList(File[] fileList) {
        this.fileList = fileList;

    }

    public File[] getFileList() {
        return fileList;

    }

    public void setIsLocalList(boolean isLocalList) {
        this.isLocalList.set(isLocalList);

    }

    public boolean isLocalList() {
        return this.isLocalList.get();
    }

    public int getBufferingProgress() {
        return bufferingProgress;
    }

    /**
     * Value from MediaPlayer in milliseconds; 0 once the player has been released.
     */
    public int getDuration() {
        int duration = 0;
        if (mediaPlayer != null) {
            duration = mediaPlayer.getDuration();
        }
        return duration;
    }

    /**
     * Passes the value straight to MediaPlayer.seekTo, which expects milliseconds, so a position
     * on the getMaxValue scale must be converted first.
     */
    public void seekTo(int progress) {

        try {
            if (mediaPlayer != null) {

                mediaPlayer.seekTo(progress);
            }
        } catch (Exception ex) {
            Log.e(tag, "seek player exception ", ex);
        }

    }

    /**
     * Not range-checked here; playCurrentAudio later wraps values at or past the size to 0.
     */
    public void setCurrentIndex(int index){
        musicIndex = index;
    }

    /**
     * The underlying player; null after clearPlayer.
     */
    public MediaPlayer getMediaPlayer(){
        return mediaPlayer;
    }
}
