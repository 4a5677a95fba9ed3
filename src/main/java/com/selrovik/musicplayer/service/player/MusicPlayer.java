/*
 * Plays audio through one shared Android MediaPlayer, from either a list of local files or a
 * MediaList (a cached path, else a stream URL), as chosen by the isLocal flag. Callers load a list
 * with refreshLocalMusicList or refreshMediaListMusicList, which prepares the current index
 * asynchronously; onPrepared then starts it through replay. Completion and error callbacks move
 * the index according to the play mode, and playback stops once failures reach the track count.
 * Most state changes post a Message to the optional Handler with state, index, buffer percent and
 * track name.
 */
package com.selrovik.musicplayer.service.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selrovik.wd2go.model.MediaList;

import java.io.File;
import java.util.List;
import java.util.Random;

/**
 * Acts as the listener for its own MediaPlayer, so the prepare, completion, buffering and error
 * callbacks all update the state kept here.
 */
public class MusicPlayer implements
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnErrorListener {
	private final static String TAG = "MusicPlayer";
	/**
	 * Created lazily by the synchronized getInstance, so every caller shares one player, list and
	 * state.
	 */
	private static MusicPlayer instance = null;

	private MediaPlayer mMediaPlayer = null;
	/**
	 * Index into whichever list isLocal selects; -1 while no list is loaded.
	 */
	private int mCurPlayIndex;
	private int mPlayState;
	private int mPLayMode;
	private Handler mHandler;
	private int mBufferProgress;
	/**
	 * Selects localFiles or musicList for the name, path, size and index wrapping; the refresh
	 * methods don't set it, so setLocal must match the list that was loaded.
	 */
	private boolean isLocal = false;
	private List<File> localFiles = null;
	private long createLocalMusicFileTime = 0;
	private MediaList musicList = null;
	/**
	 * Counts failed tracks since the last successful start; replay and stop reset it to 0.
	 */
	private int mErrorMusicCount = 0;
	private Random mRandom;
	
	public interface MusicPlayState {
		final static String MUSIC_PREPARE = "MUSIC_PREPARE";
		final static String MUSIC_PLAY = "MUSIC_PLAY";
		final static String MUSIC_PAUSE = "MUSIC_PAUSE";
		final static String MUSIC_STOP = "MUSIC_STOP";
		final static String MUSIC_INVALID = "MUSIC_INVALID";

		final static int MPS_NOFILE = -1;
		final static int MPS_INVALID = 0;
		final static int MPS_PREPARE = 1;
		final static int MPS_PLAYING = 2;
		final static int MPS_PAUSE = 3;
		final static int MPS_STOP = 4;

		/**
		 * Bundle keys used by sendPlayStateBrocast, which puts the buffer percent under the
		 * literal key "BUFFER" instead.
		 */
		final static String PLAY_STATE_NAME = "PLAY_STATE_NAME";
		final static String PLAY_MUSIC_NAME = "PLAY_MUSIC_NAME";
		final static String PLAY_MUSIC_INDEX = "PLAY_MUSIC_INDEX";
		final static String PALY_MUSIC_BUFFERING = "PALY_MUSIC_BUFFERING";
	}

	/**
	 * Read by onCompletion for every mode, but by playNext and playPre only to test for random
	 * play.
	 */
	public interface MusicPlayMode {
		final static int MPM_SINGLE_LOOP_PLAY = 0;
		final static int MPM_ORDER_PLAY = 1;
		final static int MPM_LIST_LOOP_PLAY = 2;
		final static int MPM_RANDOM_PLAY = 3;
	}

	
	private MusicPlayer() {
		Log.e(TAG, "new  player");
		defaultParam();
		mRandom = new Random();
		mRandom.setSeed(System.currentTimeMillis());
	}

	public static synchronized MusicPlayer getInstance() {
		if (instance == null)
			instance = new MusicPlayer();

		return instance;
	}

	/**
	 * The completion and error listeners are attached in prepare, not here, because stop detaches
	 * the completion listener.
	 */
	private void defaultParam() {
		mMediaPlayer = new MediaPlayer();

		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setOnPreparedListener(this);
		mCurPlayIndex = -1;
		mPlayState = MusicPlayState.MPS_NOFILE;
		mPLayMode = MusicPlayMode.MPM_LIST_LOOP_PLAY;

	}

	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}

	public MediaPlayer getPlayer() {
		return mMediaPlayer;
	}

	/**
	 * Resets the same MediaPlayer rather than releasing it, so a later refresh can still use it;
	 * isLocal is left as it was, and messages stop until setHandler is called again.
	 */
	public void exit() {
		try {
			mMediaPlayer.reset();
		} catch (Exception e) {
			Log.e(TAG, "exit exception, ", e);
		}
		if (localFiles != null) {
			localFiles = null;
		}

		if (musicList != null) {
			musicList = null;
		}
		
		mCurPlayIndex = -1;
		mBufferProgress = 0;
		mErrorMusicCount = 0;
		mPlayState = MusicPlayState.MPS_NOFILE;
		mPLayMode = MusicPlayMode.MPM_LIST_LOOP_PLAY;
		
		mHandler = null;
	}

	/**
	 * The start index comes from the list's own current index; a null or empty list sets NOFILE
	 * without sending a message.
	 */
	public void refreshMediaListMusicList(MediaList mediaList) {
		if (mediaList == null) {
			mPlayState = MusicPlayState.MPS_NOFILE;
			mCurPlayIndex = -1;

		} else {
			musicList = mediaList;

			if (musicList.getSize() == 0) {
				mPlayState = MusicPlayState.MPS_NOFILE;
				mCurPlayIndex = -1;
			} else {
				mCurPlayIndex = musicList.getCurrentIndex();
				ready2Play();
			}

		}

	}

	public void refreshLocalMusicList(List<File> FileList, int index) {
		if (FileList == null) {
			mPlayState = MusicPlayState.MPS_NOFILE;
			mCurPlayIndex = -1;

		} else {
			localFiles = FileList;

			if (localFiles.size() == 0) {
				mPlayState = MusicPlayState.MPS_NOFILE;
				mCurPlayIndex = -1;
			} else {
				// Out-of-range indexes fall back to the first track: with 5 files, 7 or -2 both
				// become 0.
				mCurPlayIndex = index < 0 ? 0 : index >= localFiles.size() ? 0
						: index;
				ready2Play();
			}

		}
	}

	/**
	 * All six known states lead to the same prepare call, so any current track is dropped and the
	 * player restarts from mCurPlayIndex.
	 */
	private void ready2Play() {
		try {
			switch (mPlayState) {
			case MusicPlayState.MPS_NOFILE:
				prepare(mCurPlayIndex);
				break;
			case MusicPlayState.MPS_PREPARE:
				prepare(mCurPlayIndex);
				break;
			case MusicPlayState.MPS_PLAYING:
				prepare(mCurPlayIndex);
				break;
			case MusicPlayState.MPS_STOP:
				prepare(mCurPlayIndex);
				break;
			case MusicPlayState.MPS_PAUSE:
				prepare(mCurPlayIndex);
				break;
			case MusicPlayState.MPS_INVALID:
				prepare(mCurPlayIndex);
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, "read2play exception ", e);
		}
	}

	public int getPlayState() {
		return mPlayState;
	}

	/**
	 * A stopped player has been reset and cannot simply start, so STOP prepares again; otherwise
	 * the player is started, which is how onPrepared begins playback.
	 */
	public boolean replay() {
		try {
			if (mPlayState == MusicPlayState.MPS_NOFILE
					|| mPlayState == MusicPlayState.MPS_INVALID) {
				return false;
			} else if (mPlayState == MusicPlayState.MPS_STOP) {
				return prepare(mCurPlayIndex);
			} else {
				mMediaPlayer.start();
				mPlayState = MusicPlayState.MPS_PLAYING;
				mErrorMusicCount = 0;
				sendPlayStateBrocast();
				return true;
			}
		} catch (Exception e) {
			Log.e(TAG, "replay exception ", e);
			return false;
		}
	}

	/**
	 * Asking for the current index only resumes it, and returns true without starting while it is
	 * still preparing; any other index is prepared afresh.
	 */
	public boolean play(int index) {
		try {
			if (mPlayState == MusicPlayState.MPS_NOFILE
					|| mPlayState == MusicPlayState.MPS_INVALID) {
				return false;
			} else if (mPlayState == MusicPlayState.MPS_STOP) {
				mCurPlayIndex = index;
				if (prepare(mCurPlayIndex)) {
					return true;
				} else {
					return false;
				}
			} else if (mCurPlayIndex == index) {
				if (mPlayState != MusicPlayState.MPS_PREPARE && !mMediaPlayer.isPlaying()) {
					mMediaPlayer.start();
					mPlayState = MusicPlayState.MPS_PLAYING;
					sendPlayStateBrocast();
				}
				return true;
			} else {
				mCurPlayIndex = index;
				if (prepare(mCurPlayIndex)) {
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "play " + index + " exception ", e);
		}
		return false;
	}

	public boolean pause() {
		if (mPlayState != MusicPlayState.MPS_PLAYING)
			return false;

		mMediaPlayer.pause();
		mPlayState = MusicPlayState.MPS_PAUSE;
		sendPlayStateBrocast();
		return true;
	}

	/**
	 * Only NOFILE blocks this. Random mode may pick the current index again; otherwise the index
	 * moves up one and wraps, e.g. 3 of 4 tracks becomes 4, then 0.
	 */
	public boolean playNext() {
		if (mPlayState == MusicPlayState.MPS_NOFILE) {
			return false;
		}
		
		if (mPLayMode == MusicPlayMode.MPM_RANDOM_PLAY) {

			int randomIndex = getRandomIndex();
			if (randomIndex != -1)
				mCurPlayIndex = randomIndex;
			else
				mCurPlayIndex++;
			
			mCurPlayIndex = reviceIndex(mCurPlayIndex);
			if (!prepare(mCurPlayIndex)) {
				return false;
			}

		} else {
			mCurPlayIndex++;
			mCurPlayIndex = reviceIndex(mCurPlayIndex);
			if (!prepare(mCurPlayIndex)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * In random mode this behaves exactly like playNext; otherwise 0 steps back to -1, which wraps
	 * to the last track.
	 */
	public boolean playPre() {
		if (mPlayState == MusicPlayState.MPS_NOFILE) {
			return false;
		}
		
		if (mPLayMode == MusicPlayMode.MPM_RANDOM_PLAY) {

			int randomIndex = getRandomIndex();
			if (randomIndex != -1)
				mCurPlayIndex = randomIndex;
			else
				mCurPlayIndex++;
			
			mCurPlayIndex = reviceIndex(mCurPlayIndex);
			if (!prepare(mCurPlayIndex)) {
				return false;
			}

		} else {
			mCurPlayIndex--;
			mCurPlayIndex = reviceIndex(mCurPlayIndex);
			if (!prepare(mCurPlayIndex)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The value goes straight to MediaPlayer.seekTo, which takes milliseconds.
	 */
	public boolean seekTo(int progress) {
		if (mPlayState == MusicPlayState.MPS_NOFILE
				|| mPlayState == MusicPlayState.MPS_INVALID
				|| mPlayState == MusicPlayState.MPS_STOP
				|| mPlayState == MusicPlayState.MPS_PREPARE) {
			return false;
		}
		Log.e(TAG, "seek to " + progress);
		mMediaPlayer.seekTo(progress);

		return true;
	}

	/**
	 * The MediaPlayer position is only read while playing or paused; other states report 0.
	 */
	private int getCurPosition() {
		if (mPlayState == MusicPlayState.MPS_PLAYING
				|| mPlayState == MusicPlayState.MPS_PAUSE) {
			return mMediaPlayer.getCurrentPosition();
		} else {
			return 0;
		}
	}

	public int getDuration() {
		if (mPlayState == MusicPlayState.MPS_NOFILE
				|| mPlayState == MusicPlayState.MPS_INVALID) {
			return 0;
		}

		if (mPlayState == MusicPlayState.MPS_PLAYING
				|| mPlayState == MusicPlayState.MPS_PAUSE) {
			return mMediaPlayer.getDuration();
		} else {
			return 0;
		}
	}

	/**
	 * Still returns the last reported percent while stopped or preparing.
	 */
	public int getBufferProgress() {
		if (mPlayState == MusicPlayState.MPS_NOFILE
				|| mPlayState == MusicPlayState.MPS_INVALID) {
			return 0;
		}
		
		return mBufferProgress;
	}

	public int getCurrentPalyIndex() {
		return mCurPlayIndex;
	}

	public String getCurrentMusicName() {
		String musicName = null;
		if (isLocal) {
			if (localFiles == null || localFiles.size() <= 0) {
				return null;
			}
			musicName = localFiles.get(mCurPlayIndex).getName();
		} else {
			if (musicList == null || musicList.getSize() <= 0) {
				return null;
			}
			musicName = musicList.getData(mCurPlayIndex).getName();
		}
		return musicName;
	}

	public void setPlayMode(int mode) {
		switch (mode) {
		case MusicPlayMode.MPM_SINGLE_LOOP_PLAY:
		case MusicPlayMode.MPM_ORDER_PLAY:
		case MusicPlayMode.MPM_LIST_LOOP_PLAY:
		case MusicPlayMode.MPM_RANDOM_PLAY:
			mPLayMode = mode;
			break;
		default:
			break;
		}
	}

	public int getPlayMode() {
		return mPLayMode;
	}

	public int getMusicSize() {

		return isLocal ? localFiles.size() : musicList.getSize();
	}

	/**
	 * Position times 100 over duration: 45000 ms of 180000 ms gives 4500000 / 180000 = 25.
	 */
	public int getCaculateProgress() {
		int curPosition = getCurPosition();
		int duration = getDuration();

		return duration > 0 ? (int) (((long) (curPosition * 100)) / duration)
				: 0;
	}

	public boolean isLocal() {
		return isLocal;
	}

	public void setLocal(boolean isLocal) {
		this.isLocal = isLocal;
	}

	public List<File> getLocalFiles() {
		return localFiles;
	}

	public MediaList getMediaList() {
		return musicList;
	}

	/**
	 * The track name is added only when a track exists, so receivers must handle its absence in
	 * NOFILE.
	 */
	public void sendPlayStateBrocast() {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt(MusicPlayState.PLAY_STATE_NAME, mPlayState);
			b.putInt(MusicPlayState.PLAY_MUSIC_INDEX, mCurPlayIndex);
			b.putInt("BUFFER", mBufferProgress);
			if (mPlayState != MusicPlayState.MPS_NOFILE) {
				String musicName = getCurrentMusicName();
				
				b.putString(MusicPlayState.PLAY_MUSIC_NAME, musicName);
			}
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

	}
	

	public long getCreateLocalMusicFileTime() {
		return createLocalMusicFileTime;
	}

	public void setCreateLocalMusicFileTime(long createLocalMusicFileTime) {
		this.createLocalMusicFileTime = createLocalMusicFileTime;
	}

	/**
	 * Wraps only one step past either end: -1 becomes the last index and size becomes 0.
	 */
	private int reviceIndex(int index) {

		if (isLocal) {
			if (index < 0) {
				index = localFiles.size() - 1;
			}
			if (index >= localFiles.size()) {
				index = 0;
			}
		} else {
			if (index < 0) {
				index = musicList.getSize() - 1;
			}
			if (index >= musicList.getSize()) {
				index = 0;
			}
		}
		return index;
	}

	private int getRandomIndex() {
		int size = getMusicSize();
		// The remainder lies between -(size-1) and size-1, so abs maps it into range: nextInt -7
		// with size 5 gives -2, then 2.
		return size == 0 ? -1 : Math.abs(mRandom.nextInt()%size);
	}

	private String getMusicPath() {
		String path = null;
		try {
			if (isLocal) {
				if (localFiles == null || localFiles.size() <= 0) {
					return null;
				}
				File file = localFiles.get(mCurPlayIndex);
				path = file.getAbsolutePath();
			} else {
				if (null == musicList) {
					return null;
				} else {
					// A cached copy is preferred; a failed stream URL lookup is logged and leaves
					// path null.
					path = musicList.getCachedPath(mCurPlayIndex);
					if (path == null) {
						try {
							path = musicList.getSteamUrl(mCurPlayIndex);
						} catch (Exception e) {
							Log.e(TAG, "getSteamUrl", e);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getMusicPath", e);
		}
		return path;
	}

	/**
	 * Synchronized because it runs both from callers and from MediaPlayer callbacks; success only
	 * sets PREPARE, and onPrepared starts playback later.
	 */
	private synchronized boolean prepare(int index) {
		Log.d(TAG, "prepare index = "+index);
		mCurPlayIndex = index;
		try {
			mMediaPlayer.reset();
		} catch (Exception e) {
		}
		String path = getMusicPath();
		Log.d(TAG, "play path: " + path);
		try {
			mMediaPlayer.reset();
			mBufferProgress = 0;
			// Attached on every prepare because stop sets the completion listener to null.
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.prepareAsync();
			mPlayState = MusicPlayState.MPS_PREPARE;
			Log.d(TAG, "mMediaPlayer.prepare path = "+path);
			sendPlayStateBrocast();
		} catch (Exception e) {
			// On failure it moves on through playNext, which calls prepare again, so a list whose
			// tracks all fail stops after one failure per track, e.g. three tracks give three
			// attempts and then stop.
			Log.e(TAG, "prepare exception ", e);
			mPlayState = MusicPlayState.MPS_STOP;
			sendPlayStateBrocast();
			mErrorMusicCount++;
			try {
				if (mErrorMusicCount >= getMusicSize()) {
					stop();
				} else {
					playNext();
				}
			} catch (Exception e1) {
				Log.e(TAG, "play next exception ", e1);
				stop();
			}
			return false;
		}

		return true;
	}

	/**
	 * Removing the completion listener before the reset keeps a stopped player from advancing to
	 * another track.
	 */
	private void stop() {
		Log.e(TAG, "STOP");
		try {
			mPlayState = MusicPlayState.MPS_STOP;
			mErrorMusicCount = 0;
			mMediaPlayer.setOnCompletionListener(null);
			mMediaPlayer.reset();
			sendPlayStateBrocast();
		} catch (Exception e1) {
			Log.e(TAG, "stop exception ", e1);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
        try {
    		Log.d(TAG, "onPrepared");
    		replay();
        } catch (Exception e) {
			Log.e(TAG, "onPrepared exception ", e);
		}    	
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.e(TAG, "onCompletion ");
		switch (mPLayMode) {
		case MusicPlayMode.MPM_SINGLE_LOOP_PLAY:
			// The same index is prepared again, which also recovers a player left in its error
			// state; onPrepared() then starts it.
			prepare(mCurPlayIndex);
			break;
		case MusicPlayMode.MPM_ORDER_PLAY:
			// In order mode playback stops after the last track instead of wrapping to the first.
			if (mCurPlayIndex != getMusicSize() - 1) {
				playNext();
			} else {
				stop();
			}
			break;
		case MusicPlayMode.MPM_LIST_LOOP_PLAY:
			playNext();
			break;
		case MusicPlayMode.MPM_RANDOM_PLAY:
			// Chooses like random-mode playNext but prepares directly, so there is no NOFILE
			// check.
			int randomIndex = getRandomIndex();
			if (randomIndex != -1)
				mCurPlayIndex = randomIndex;
			else
				mCurPlayIndex++;
			mCurPlayIndex = reviceIndex(mCurPlayIndex);
			prepare(mCurPlayIndex);
			break;
		default:
			prepare(mCurPlayIndex);
			break;
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Percent from 0 to 100 of the stream buffered so far.
		this.mBufferProgress = percent;

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "MusicPlayer\t\tonError (" + what + ",," + extra + ")");
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
		case MediaPlayer.MEDIA_ERROR_IO:
			mErrorMusicCount++;
			if (mErrorMusicCount >= getMusicSize()) {
				stop();
			}
			break;
		default:
			break;
		}

		// true if the method handled the error,
		// false if it didn't. Returning false, or not having an
		// OnErrorListener at all, will cause the OnCompletionListener to be
		// called.
		return false;
	}

}
