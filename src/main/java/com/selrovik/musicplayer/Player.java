/*
 * Plays music for a singleton player built around Android's MediaPlayer, from either a remote
 * MediaList or a local File array held in static fields. getInstance stores the list, index and
 * size and attaches the UI listener, SeekBar and Context. playUrl resets the MediaPlayer, sets the
 * source, prepares asynchronously and registers per-track callbacks; onPrepared then starts
 * playback unless the player is marked paused. A one-second Timer posts messages to mHandler,
 * which reads getProgress and updates the SeekBar and time text. Errors and buffering stalls
 * either retry with the LAN and WAN URL swapped or move on through listener.playMusic, and wake
 * and Wi-Fi locks are held only while audio is active.
 */
package com.selrovik.musicplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.widget.SeekBar;
import android.widget.Toast;

import com.selrovik.android.domain.util.ConnectivityUtils;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.analytics.WDAnalytics;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.media.listener.LoadMoreDataListener.PlayState;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.MediaData;
import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class Player implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener
{

	/**
	 * Message codes for mHandler, together with HANDLE_WHAT_SET_PROGRESS. For these two, arg1
	 * carries the musicIndex the message was sent for, so a message meant for an earlier track is
	 * ignored.
	 */
	private static final int HANDLE_WHAT_NEXT_MUSIC = 1;
	private static final int HANDLE_WHAT_ERROR = 2;
	private Context mContext;
	private static final String TAG = Log.getTag(Player.class);

	/**
	 * The wake and Wi-Fi locks are static and created lazily from mContext, so they stay null
	 * until some instance has a Context.
	 */
	private static PowerManager.WakeLock sWakeLock;
	private static WifiManager.WifiLock sWifiNetworkLock;

	/**
	 * Cleared by clearPlayer, so the next getInstance call builds a fresh Player.
	 */
	private static Player instance = null;
	/**
	 * Every lookup here checks musicList first and uses fileList only when musicList is null.
	 */
	public static volatile MediaList musicList = null;
	public static File[] fileList = null;
	public MediaPlayer mediaPlayer;
	private MusicPlayerListener mListener;
	public AtomicBoolean isLocalList = new AtomicBoolean(false);

	public SeekBar skbProgress;
	/**
	 * Started in the constructor and cancelled in clearPlayer. A cancelled java.util.Timer cannot
	 * be rescheduled, so a cleared instance is never reused.
	 */
	private Timer mTimer = new Timer();
	public int bufferingProgress = 0;
	public int progress = 0;
	public int volume = 0;
	/**
	 * Static cache of the list length. It is refreshed by getInstance, getSize and playUrl, and it
	 * bounds failTimes in onException.
	 */
	private static volatile int musicSize = 0;
	private static int musicIndex;
	public volatile boolean isPause = false;
	private boolean isAutoPlay = false;

	/**
	 * retryTimes counts same-track retries in onException and is cleared in onPrepared. failTimes
	 * counts failures and is cleared whenever playback is seen to advance, a seek completes or a
	 * track completes.
	 */
	public int retryTimes = 0;
	public int failTimes = 0;
	private static final int RETRY_INTERVAL = 3000;

	private static final int RETRY_TIMES = 3;
	/**
	 * Slot 0 holds the duration in ms, slot 1 the position in ms and slot 2 the SeekBar progress.
	 * getProgress returns this same array, not a copy.
	 */
	private volatile Integer[] durationAndTimes;

	private static final int HANDLE_WHAT_SET_PROGRESS = 0;

	public enum PlayMode
	{
		order, Shuffle, SingleCycle, ListCycle, ListShuffleCycle;
		/**
		 * True only for the two shuffle modes.
		 */
		public boolean isShuffle()
		{
			switch (this)
			{
			case Shuffle:
			case ListShuffleCycle:
				return true;
			default:
				return false;
			}
		}

		/**
		 * Cycles the repeat setting and keeps shuffle on or off. Without shuffle it goes order to
		 * ListCycle to SingleCycle and back to order; with shuffle it toggles between Shuffle and
		 * ListShuffleCycle.
		 */
		public PlayMode switchOrder()
		{
			switch (this)
			{
			case Shuffle:
				return ListShuffleCycle;
			case ListShuffleCycle:
				return Shuffle;

			case order:
				return ListCycle;
			case SingleCycle:
				return order;
			case ListCycle:
				return SingleCycle;

			default:
				return order;
			}
		}

		/**
		 * Toggles shuffle. order and SingleCycle both go to Shuffle, Shuffle goes to order, and
		 * ListCycle and ListShuffleCycle map to each other.
		 */
		public PlayMode switchShuffle()
		{
			switch (this)
			{
			case Shuffle:
				return order;
			case ListShuffleCycle:
				return ListCycle;

			case order:
				return Shuffle;
			case SingleCycle:
				return Shuffle;
			case ListCycle:
				return ListShuffleCycle;

			default:
				return order;
			}
		}
	};

	/**
	 * Last percent seen by onBufferingUpdate, used to skip repeated identical updates.
	 */
	private int mPreviousBufferingProgress;
	public static PlayMode playMode = PlayMode.order;

	/**
	 * Formats current and total milliseconds as "mm:ss  of  mm:ss" and adds an "h:" prefix only
	 * when the hour count is 1 to 4. Example: total 3725000 gives 62 min 5 s, which becomes 1 h 2
	 * min, so "1:02:05". Current 65000 gives "01:05", and the result is "01:05  of  1:02:05". A
	 * total of zero or less returns an empty string.
	 */
	public static String buildTime(int total, int current)
	{
		if (total <= 0)
		{
			return "";
		}

		int hour1 = 0;
		int hour2 = 0;
		int min1 = 0;
		int sec1 = 0;
		int min2 = 0;
		int sec2 = 0;

		StringBuilder builder = new StringBuilder("");

		try
		{
			sec1 = total / 1000;

			min1 = sec1 / 60;

			sec1 = sec1 % 60;

			if (min1 >= 60)
			{
				hour1 = min1 / 60;
				min1 = min1 % 60;
			}

			sec2 = current / 1000;

			min2 = sec2 / 60;

			sec2 = sec2 % 60;

			if (min2 >= 60)
			{
				hour2 = min2 / 60;
				min2 = min2 % 60;
			}
			String dot = ":";
			String separator = "  of  ";

			if (hour2 > 0 && hour2 < 5)
			{
				builder.append(hour2);
				builder.append(dot);
			}
			if (min2 >= 10)
			{
				builder.append(min2);
				builder.append(dot);
			}
			else
			{
				builder.append("0");
				builder.append(min2);
				builder.append(dot);
			}
			if (sec2 >= 10)
			{
				builder.append(sec2);
			}
			else
			{
				builder.append("0");
				builder.append(sec2);
			}
			builder.append(separator);
			if (hour1 > 0 && hour1 < 5)
			{
				builder.append(hour1);
				builder.append(dot);
			}
			if (min1 >= 10)
			{
				builder.append(min1);
				builder.append(dot);
			}
			else
			{
				builder.append("0");
				builder.append(min1);
				builder.append(dot);
			}
			if (sec1 >= 10)
			{
				builder.append(sec1);
			}
			else
			{
				builder.append("0");
				builder.append(sec1);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "buildTime exceptlion ", e);
		}
		return builder.toString();
	}

	private Player() throws Exception
	{
		try
		{
			// Creates the MediaPlayer on the music stream and registers the buffering and prepared
			// listeners. The completion, error and other listeners are set per track in playUrl.
			// The timer starts at once, so durationAndTimes must be allocated before it runs.
			// isPause starts true so onPrepared does not auto-start.
			random = new Random(System.currentTimeMillis());
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnPreparedListener(this);
			durationAndTimes = new Integer[3];
			bufferingProgress = 0;
			mTimer.schedule(mTimerTask, 0L, 1000L);
			isPause = true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Player", e);
			throw e;
		}

	}

	/**
	 * Runtime exception that carries a track index in a public field.
	 */
	public static class PlayerRuntimeException extends RuntimeException
	{
		public int index;
	}

	/**
	 * Thrown by onException once retries are exhausted. It is an inner class, so creating one
	 * needs a Player instance.
	 */
	public class MusicPlayException extends Exception
	{
		private static final long serialVersionUID = 4819515126794177862L;
	}

	public static synchronized Player getInstance(MediaList musicList,
			File[] fileList, MusicPlayerListener listener, SeekBar skbProgress,
			PlayMode playMode) throws Exception
	{
		// Same as the full overload with a null Context, so lock creation and notification
		// stopping stay inactive until a Context is supplied.
		return getInstance(musicList, fileList, listener, skbProgress,
				playMode, null);
	}

	public static synchronized Player getInstance(MediaList musicList,
			File[] fileList, MusicPlayerListener listener, SeekBar skbProgress,
			PlayMode playMode, Context context) throws Exception
	{
		// The index comes from the remote list's current index, or from the listener for local
		// files (0 without a listener). When both lists are null, musicIndex and musicSize keep
		// their old values. The singleton is created lazily, and its listener, mode, SeekBar and
		// Context are replaced on every call.
		Player.musicList = musicList;
		Player.fileList = fileList;
		if (Player.musicList != null)
		{
			musicIndex = Player.musicList.getCurrentIndex();
			musicSize = Player.musicList.getSize();
		}
		else if (Player.fileList != null)
		{
			if (listener != null)
				musicIndex = listener.getLocalMusicIndex(fileList);
			else
				musicIndex = 0;
			musicSize = Player.fileList.length;
		}
		if (instance == null)
			instance = new Player();
		instance.resetProgress();
		instance.mListener = listener;
		Player.playMode = playMode;
		instance.skbProgress = skbProgress;
		instance.mContext = context;

		return instance;
	}

	public static synchronized Player getInstance(MusicPlayerListener listener,
			SeekBar skbProgress, PlayMode playMode) throws Exception
	{
		// Reuses or creates the singleton without touching the lists, the progress or mContext.
		if (instance == null)
			instance = new Player();
		instance.mListener = listener;
		Player.playMode = playMode;
		instance.skbProgress = skbProgress;

		return instance;
	}

	public static synchronized Player getInstance(MusicPlayerListener listener,
			SeekBar skbProgress, PlayMode playMode, Context context)
			throws Exception
	{
		Player player = Player.getInstance(listener, skbProgress, playMode);
		player.mContext = context;
		return player;
	}

	/**
	 * Returns null before the first creation and after clearPlayer.
	 */
	public static synchronized Player getInstance()
	{
		return instance;
	}

	private void resetProgress()
	{
		bufferingProgress = 0;
		progress = 0;
		durationAndTimes[2] = durationAndTimes[1] = durationAndTimes[0] = 0;
	}

	private Integer[] getProgress()
	{
		try
		{
			// Reports only while the player is playing and not stopped. Example: a SeekBar max of
			// 100, position 30000 and duration 120000 give progress 25. If reading the MediaPlayer
			// throws, the exception is logged and the previous array contents are returned.
			if (mediaPlayer != null && !isStop && mediaPlayer.isPlaying())
			{
				int position = mediaPlayer.getCurrentPosition();
				int duration = mediaPlayer.getDuration();
				if (duration > 0)
				{
					durationAndTimes[0] = duration;
					long pos = skbProgress.getMax() * position / duration;
					progress = (int) pos;
					durationAndTimes[1] = position;
					durationAndTimes[2] = progress;
				}
				else
				{
					durationAndTimes[2] = durationAndTimes[1] = durationAndTimes[0] = 0;
				}
			}
			else
			{
				return null;
			}
		}
		catch (Exception e)
		{
			Log.w(TAG,
					"setProgress --> "
							+ (e.getMessage() == null ? e.getClass().getName()
									: e.getMessage()));
		}
		if (isStop)
			return null;
		else
			return durationAndTimes;
	}

	public void play(boolean autoPlay)
	{
		// A stopped MediaPlayer needs a new prepare before start, so when isStop is set the
		// listener reloads the current track instead of resuming.
		acquireWakeAndWifiNetworkLocks();
		if (isStop)
		{
			playCurrentAudio(autoPlay);
		}
		else
		{
			mediaPlayer.start();
			if (musicList != null)
			{
				musicList.updateMusicPlayState(mediaPlayer.isPlaying() ? PlayState.PLAY
						: PlayState.PAUSE);
			}
			isPause = false;
		}
		if (mListener != null)
		{
			mListener.showPauseOrPlayIcon();
		}
	}

	public void pauseOrPlay()
	{
		try
		{
			// Pauses when the player is flagged as playing or actually playing. Otherwise it
			// resumes, or reloads the track through the listener if it was stopped. After that it
			// publishes the state to the list and refreshes the listener's name and icon.
			if (!isPause || mediaPlayer.isPlaying())
			{
				mediaPlayer.pause();
				isPause = true;
			}
			else
			{
				if (isStop)
				{
					playCurrentAudio(true);
				}
				else
				{
					acquireWakeAndWifiNetworkLocks();
					mediaPlayer.start();
					isPause = false;
				}
			}
			if (musicList != null)
			{
				musicList.updateMusicPlayState(isPause ? PlayState.PAUSE
						: (mediaPlayer.isPlaying() ? PlayState.PLAY
								: PlayState.PAUSE));
			}
			if (mListener != null)
			{
				mListener.setDisplayName(musicIndex, true);
			}
			if (mListener != null)
			{
				mListener.showPauseOrPlayIcon();
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "pauseOrPlay exception ", e);
		}
	}

	public void playUrl(final String song, final int index,
			final boolean isUIThread, boolean playNow)
			throws MusicPlayException
	{
		// fire generic event: music played
		try
		{
			// Analytics fire only for URLs that do not contain the cloud host substring at a
			// position after 0. Any exception here is swallowed so analytics can never block
			// playback.
			boolean isMediaFromCloud = (song.indexOf("baidu.com") > 0);
			if (!isMediaFromCloud)
				fireAnalyticsForMusicPlayed();
		}
		catch (Exception e)
		{

		}

		// Uses the Player monitor, which is the same one held by playCurrentAudio, playNextAudio
		// and playPrevAudio.
		synchronized (this)
		{
			if (Log.DEBUG.get())
			{
				Log.d(TAG, "mediaPlayer --> song --> " + song);
			}
			int size = 0;
			if (musicList != null)
			{
				size = musicList.getSize();
			}
			else if (fileList != null)
			{
				size = fileList.length;
			}
			// The index and size are adopted only when a non-empty list is loaded.
			if (size > 0)
			{
				musicSize = size;
				musicIndex = index;
			}
			try
			{
				try
				{
					// reset returns the MediaPlayer to the idle state, where setDataSource is
					// legal. A failure here is only logged.
					mediaPlayer.reset();
				}
				catch (Exception ee)
				{
					Log.w(TAG,
							"mediaPlayer --> stop -->"
									+ (ee.getMessage() == null ? ee.getClass()
											.getName() : ee.getMessage()));
				}
				if (mListener != null)
				{
					mListener.setMusicTime("", false);
				}
				// isAutoPlay is cleared so failures on a track chosen here are retried, not
				// skipped. isPause stays true until the end of this method, and onPrepared does
				// not call start while it is set.
				this.isAutoPlay = false;
				isPause = true;
				bufferingProgress = 0;
				progress = 0;
				isStop = false;
				durationAndTimes[2] = durationAndTimes[1] = durationAndTimes[0] = 0;
				skbProgress.setProgress(0);
				skbProgress.setSecondaryProgress(0);

				// When playNow is false, this URL is skipped and the listener is asked for the
				// next track. The early return leaves isPause true.
				if (!playNow)
				{
					playNextAudio(true);
					return;
				}
				else
				{
					// Turned on before streaming and turned off again in onPrepared, so the Wi-Fi
					// preference covers only preparation.
					switchPreferringWifiNetworkForPassportWireless(true);
					mediaPlayer.setDataSource(song);
					mediaPlayer.prepareAsync();
					acquireWakeAndWifiNetworkLocks();

					mediaPlayer
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
							{
								// Here "this" is the listener object, not the Player, so the block
								// does not hold the Player's monitor. isAutoPlay is set so that
								// failures on the following track advance instead of retrying.
								public void onCompletion(MediaPlayer mp)
								{
									synchronized (this)
									{
										try
										{
											failTimes = 0;
											isAutoPlay = true;
											isPause = true;
											playNextAudio(false);
											resetProgress();
										}
										catch (Exception e)
										{
											Log.e(TAG, "onCompletion", e);
											stop();
										}
									}
								}
							});
					mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
					{
						// Returning true marks the error as handled, so MediaPlayer does not also
						// call the completion listener.
						public boolean onError(MediaPlayer mp, int what,
								int extra)
						{
							if (Log.DEBUG.get())
							{
								Log.e(TAG, "mediaPlayer --> what --> " + what
										+ " -> extra --> " + extra);
							}
							synchronized (this)
							{
								switch (what)
								{
								case MediaPlayer.MEDIA_ERROR_UNKNOWN:
								case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
									try
									{
										// For a FLAC track reporting extra -1009, the player moves
										// straight to the next track through mHandler. Other
										// errors fall through to the server-died handling.
										if (extra == -1009
												&& isCurrentMediaDataIsFlac())
										{
											Message m = new Message();
											m.what = HANDLE_WHAT_NEXT_MUSIC;
											m.arg1 = musicIndex;
											mHandler.sendMessage(m);
											return true;
										}
									}
									catch (Exception e)
									{
										// An exception while checking the format goes straight to
										// stop-and-notify.
										break;
									}
									// falls through
								case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
									try
									{
										if (isCurrentMediaDataIsFlac())
										{
											Message m = new Message();
											m.what = HANDLE_WHAT_NEXT_MUSIC;
											m.arg1 = musicIndex;
											mHandler.sendMessage(m);
											return true;
										}
										// Retries the same track. If onException throws because
										// retries are used up, control breaks out to
										// stop-and-notify.
										onException(song, index, isUIThread,
												true);
										return true;
									}
									catch (Exception e)
									{
										// handled below
									}
									break;
								default:
									// Other error codes are consumed with no action.
									return true;
								}

								// playback could not be recovered: stop and notify
								stop();
								// Skipped when the list has a single track. In order mode on the
								// last track of musicList, an error is reported instead of
								// advancing.
								if (mListener != null && musicSize != 1)
								{
									failTimes++;
									Message msg = new Message();
									int error_msg = R.string.music_error_play_next;
									msg.what = HANDLE_WHAT_NEXT_MUSIC;
									if (playMode == PlayMode.order
											&& musicList != null
											&& index == (musicList
													.getSize() - 1))
									{
										msg.what = HANDLE_WHAT_ERROR;
										error_msg = R.string.music_play_error;
									}
									Toast.makeText(mContext, error_msg,
											Toast.LENGTH_SHORT).show();
									msg.arg1 = musicIndex;
									mHandler.sendMessage(msg);
								}
								return true;
							}
						}
					});
					mediaPlayer
							.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
							{
								public void onVideoSizeChanged(MediaPlayer mp,
										int width, int height)
								{
									synchronized (this)
									{
										try
										{
											// Updates the SeekBar only while playing. Receiving
											// this callback also counts as progress, so failTimes
											// is cleared.
											if (mediaPlayer == null || isStop
													|| !mediaPlayer
															.isPlaying())
											{
												return;
											}

											failTimes = 0;
											int position = mediaPlayer
													.getCurrentPosition();
											int duration = mediaPlayer
													.getDuration();
											if (duration > 0)
											{
												long pos = skbProgress.getMax()
														* position / duration;
												skbProgress.setProgress((int) pos);
											}
										}
										catch (Exception e)
										{
											Log.e(TAG, "onVideoSizeChanged", e);
										}
									}
								}
							});
					mediaPlayer
							.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
							{

								public void onSeekComplete(MediaPlayer mp)
								{
									failTimes = 0;
								}
							});
					mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener()
					{

						public boolean onInfo(MediaPlayer mp, int what,
								int extra)
						{
							if (Log.DEBUG.get())
							{
								Log.d(TAG, "mediaPlayer --> onInfo --> " + what
										+ " --> " + extra);
							}
							// Returning false leaves the info event unhandled. It is only logged.
							return false;
						}
					});
				}
			}
			catch (IllegalArgumentException e)
			{
				Log.e(TAG, "playUrl", e);
				onException(song, index, isUIThread, true);
			}
			catch (IllegalStateException e)
			{
				Log.e(TAG, "playUrl", e);
				onException(song, index, isUIThread, true);
			}
			catch (IOException e)
			{
				Log.e(TAG, "playUrl", e);
				onException(song, index, isUIThread, true);
			}
			// Set even after error handling, so a later onPrepared for this track will start
			// playback.
			isPause = false;
		}
	}

	/**
	 * 播放出错后进行重试，延时
	 * 
	 * @param song
	 * @param index
	 * @param isUIThread
	 * @throws MusicPlayException
	 */
	private void onException(String song, final int index,
			final boolean isUIThread, boolean needRetry)
			throws MusicPlayException
	{

		// The icon is refreshed first because the play state is about to change.
		if (mListener != null)
			mListener.showPauseOrPlayIcon();
		// Gives up once failures exceed the list size; with musicSize 3, the fourth counted
		// failure stops playback. The failure counter is reset only while a listener is attached.
		if (failTimes > musicSize)
		{
			if (mListener != null)
				failTimes = 0;
			pause();
			stop();

			if (mListener != null)
				mListener.setMusicTime("", false);
		}
		else if (isAutoPlay)// 自动播放，下一首
		{
			// During automatic advance a failure counts toward failTimes and skips to the next
			// track instead of retrying.
			failTimes++;
			playNextAudio(false);
		}
		else
		{
			// With RETRY_TIMES 3, the fourth failure throws MusicPlayException. Each retry swaps the
			// LAN and WAN url and posts playUrl to mHandler 3000 ms later, so the calling thread
			// neither sleeps nor holds this player's lock meanwhile. A retry is dropped if another
			// track was chosen in the meantime.
			retryTimes++;
			if (!needRetry || retryTimes > RETRY_TIMES)
			{
				retryTimes = 0;
				throw new MusicPlayException();
			}
			else
			{
				// The swapped URL is written back to wdActivity.streamUrl so later lookups use it.
				// If the song contains neither URL, it is retried unchanged.
				if (musicList != null && musicList.getData(index) != null)
				{
					WdActivity wdActivity = musicList.getData(index)
							.getWdActivity();
					if (wdActivity != null && wdActivity.getDevice() != null)
					{
						Device device = wdActivity.getDevice();
						String lanUrl = device.getStreamingLanUrl();
						String wanUrl = device.getWanUrl(true);
						if (song != null && lanUrl != null && wanUrl != null)
						{
							if (song.contains(lanUrl))
							{
								wdActivity.streamUrl = song.replace(lanUrl,
										wanUrl);
								song = wdActivity.streamUrl;
							}
							else if (song.contains(wanUrl))
							{
								wdActivity.streamUrl = song.replace(wanUrl,
										lanUrl);
								song = wdActivity.streamUrl;
							}
						}
					}
				}
				// Final copy for the Runnable, because song may have been reassigned above.
				final String retrySong = song;
				mHandler.postDelayed(new Runnable()
				{
					public void run()
					{
						try
						{
							if (index == musicIndex)
								playUrl(retrySong, index, isUIThread, true);
						}
						catch (Exception e)
						{
							Log.e(TAG, "retry", e);
						}
					}
				}, RETRY_INTERVAL);
			}
		}
	}

	public void pause()
	{
		// Android's MediaPlayer.pause throws IllegalStateException outside the started and paused
		// states, and nothing catches it here.
		mediaPlayer.pause();
		isPause = true;
		if (mListener != null)
			mListener.showPauseOrPlayIcon();

	}

	public void stop()
	{
		if (mediaPlayer != null)
		{
			// isStop is set before the MediaPlayer stops so that the timer, the progress reads and
			// play and pauseOrPlay all treat the track as needing a reload.
			isStop = true;
			mediaPlayer.stop();
			releaseWakeAndWifiNetworkLocks();

		}
	}

	private boolean isStop = false;

	public void clearPlayer()
	{
		try
		{
			// Full teardown. It cancels the timer permanently, releases the MediaPlayer on a
			// separate thread and, in finally, drops the listener and the singleton so the next
			// getInstance builds a new Player.
			if (mediaPlayer != null)
			{
				mediaPlayer.stop();
				if (mTimerTask != null)
				{
					mTimerTask.cancel();
					mTimerTask = null;
				}
				mTimer.cancel();

				new Thread(new Runnable()
				{
					public void run()
					{
						mediaPlayer.release();
						mediaPlayer = null;
					}
				}).start();
				isStop = true;
				isPause = true;

				releaseWakeAndWifiNetworkLocks();
				stopNotificationService();

			}
			if (mListener != null)
			{
				mListener.closeNotification();
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage(), e);
		}
		finally
		{
			mListener = null;
			instance = null;
		}
	}

	private void stopNotificationService()
	{
		if (mContext != null)
		{
			// Assumes the application object is a WdFilesApplication.
			WdFilesApplication app = (WdFilesApplication) mContext
					.getApplicationContext();
			if (app != null)
			{
				app.stopNotificationService();
			}
		}
	}

	public void stopPlayer()
	{
		try
		{
			// Like stop, but it also clears progress, tells the listener onReset and stops the
			// notification service, while keeping the instance.
			isStop = true;
			isPause = true;
			mediaPlayer.stop();
			resetProgress();
			if (mListener != null)
			{
				mListener.onReset();
			}
			releaseWakeAndWifiNetworkLocks();
			stopNotificationService();
		}
		catch (Exception e)
		{
			Log.e(TAG, "stopPlayer exception ", e);
		}
	}

	public boolean isPlaying()
	{
		// mediaPlayer becomes null only after the release thread started by clearPlayer runs.
		if (mediaPlayer == null)
			return false;
		return mediaPlayer.isPlaying();
	}

	public synchronized void playCurrentAudio(boolean replayCurrent)
	{
		try
		{
			// With no list loaded this returns at once. A null listener throws, and the exception
			// is caught and logged.
			if (musicList == null && fileList == null)
				return;
			mListener.playMusic("current", replayCurrent);
		}
		catch (Exception e)
		{
			Log.i(TAG, e.getMessage(), e);
		}
	}

	public synchronized void playNextAudio(boolean isRetry)
	{

		try
		{
			if (musicList == null && fileList == null)
				return;
			// Requests are dropped while the listener reports a track still loading, which keeps
			// next requests from overlapping.
			if (mListener == null || !mListener.isLoadingMusic())
			{
				if (mListener != null)
					mListener.playMusic("next", isRetry);
			}
		}
		catch (Exception e)
		{
			Log.i(TAG, e.getMessage(), e);
		}
	}

	public static int getSize()
	{
		// Refreshes the cached size from whichever list is loaded.
		if (musicList != null)
		{
			musicSize = musicList.getSize();
		}
		else if (fileList != null)
		{
			musicSize = fileList.length;
		}
		return musicSize;
	}

	public synchronized void playPrevAudio()
	{
		try
		{
			if (musicList == null && fileList == null)
				return;
			if (mListener == null || !mListener.isLoadingMusic())
			{
				// Previous always passes true for replayCurrent.
				if (mListener != null)
					mListener.playMusic("prev", true);
			}
		}
		catch (Exception e)
		{
			Log.i(TAG, e.getMessage(), e);
		}

	}

	/**
	 * Seeded in the constructor with the current time.
	 */
	private Random random;
	/**
	 * Indices not yet drawn in the current shuffle round. Null marks a finished non-cycling round.
	 */
	List<Integer> suffleIndexList = new ArrayList<Integer>();
	/**
	 * Tells resetSuffleList whether to leave out the current index when refilling.
	 */
	boolean removeIndex = true;
	/**
	 * A Handler built without a Looper binds to the constructing thread's Looper, so getInstance
	 * must run on a Looper thread. That thread then performs every SeekBar and listener update
	 * from here.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(final Message msg)
		{
			try
			{
				switch (msg.what)
				{
				case HANDLE_WHAT_SET_PROGRESS:
					Integer[] progresses = getProgress();
					if (progresses == null)
					{
						skbProgress.setProgress(0);
						if (mListener != null)
							mListener.setMusicTime("", true);
					}

					else
					{
						int duration = progresses[0];
						int position = progresses[1];
						int p = progresses[2];
						// A rising SeekBar value shows that playback is advancing, so the failure
						// count is cleared.
						if (p > skbProgress.getProgress())
							failTimes = 0;
						skbProgress.setProgress(p);
						if (duration == 0)
						{
							mListener.setMusicTime("", true);
						}
						else
						{
							String timeString = buildTime(duration, position);
							mListener.setMusicTime(timeString, true);
						}
					}
					break;
				case HANDLE_WHAT_NEXT_MUSIC:
					// A message for another index is ignored because the user has changed tracks
					// since it was sent.
					if (msg.arg1 == musicIndex)
						playNextAudio(true);
					break;
				case HANDLE_WHAT_ERROR:
					if (msg.arg1 == musicIndex)
					{
						mListener.onError();
					}
					break;
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "mHandler", e);
			}

		}
	};

	TimerTask mTimerTask = new TimerTask()
	{
		@Override
		public void run()
		{
			try
			{
				// Runs on the Timer thread and only checks isPlaying and posts a message, leaving
				// the SeekBar to the handler thread. Nothing is posted while the user presses the
				// SeekBar, so a drag is not overwritten.
				if (mediaPlayer == null)
				{
					return;
				}
				boolean isPlaying = false;
				try
				{
					isPlaying = mediaPlayer.isPlaying();
				}
				catch (IllegalStateException e)
				{
					isPlaying = false;
					Log.w(TAG,
							"mediaPlayer -> isPlaying -->"
									+ (e.getMessage() == null ? e.getClass()
											.getName() : e.getMessage()));
				}

				if (isPlaying)
				{
					if (!skbProgress.isPressed())
					{
						mHandler.sendEmptyMessage(HANDLE_WHAT_SET_PROGRESS);
					}
				}

			}
			catch (Exception e)
			{
				Log.i(TAG, e.getMessage(), e);
			}
		}
	};

	/**
	 * 重置已经播放的歌曲list
	 */
	public void resetSuffleList(int totalSize, int currentIndex,
			boolean removeCurrentIndex)
	{
		// Refills only an empty list. Example: totalSize 4, currentIndex 2 and removeCurrentIndex
		// true give [0, 1, 3].
		if (suffleIndexList == null)
		{
			suffleIndexList = new ArrayList<Integer>();
		}
		if (suffleIndexList.size() <= 0)
		{
			for (int i = 0; i < totalSize; i++)
			{
				suffleIndexList.add(Integer.valueOf(i));
				if (currentIndex == i && removeCurrentIndex)
				{
					suffleIndexList.remove(Integer.valueOf(currentIndex));
				}
			}
		}
	}

	/**
	 * 获取随机对应的index
	 * 
	 * @return -1 代表重复播放
	 */
	public int getSuffleIndex(int totalSize, int currentIndex, boolean cycle,
			boolean isByPass)
	{
		// Both -1 cases are bypassed when isByPass is true. A null list from a finished
		// non-cycling round yields -1 once, and is replaced by an empty list so the next call
		// starts a new round.
		int index = 0;
		if (totalSize == 1 && cycle == false && isByPass == false)
		{
			return -1;
		}
		else if (cycle == false && suffleIndexList == null && isByPass == false)
		{
			suffleIndexList = new ArrayList<Integer>();
			return -1;
		}
		resetSuffleList(totalSize, currentIndex, removeIndex);
		try
		{
			// A random remaining index is drawn and removed. With totalSize 0 the list stays
			// empty, nextInt throws, the exception is logged and 0 is returned.
			int position = random.nextInt(suffleIndexList.size());
			if (position < 0 || position >= suffleIndexList.size())
				position = 0;
			index = suffleIndexList.remove(position);
			// Example without cycling: totalSize 3 and current 0 give [1, 2], and two draws empty
			// the list. The list is then set to null and removeIndex to false, the next call
			// returns -1, and the call after that refills [0, 1, 2] with the current index
			// included.
			if (cycle == false && suffleIndexList.size() <= 0)
			{
				removeIndex = false;
				suffleIndexList = null;
			}
			else
			{
				removeIndex = true;
			}
		}
		catch (Exception e)
		{
			Log.i(TAG, e.getMessage(), e);
		}

		return index;
	}

	public void resetSuffleIndex()
	{
		// Clearing makes the next draw refill the list. A null list is left as it is.
		if (suffleIndexList != null)
		{
			suffleIndexList.clear();
		}
	}

	public String getMusicPath(int index, boolean play, boolean changeDisplay)
	{
		try
		{
			// For local files, the listener's display name is updated and the file path is
			// returned.
			if (musicList == null)
			{

				mListener.setDisplayName(index, changeDisplay);
				return fileList[index].getAbsolutePath();
			}
			else
			{
				// A cached path is used first. On the clipped tab, when the track is not being
				// played, null is returned without fetching a stream URL.
				String steamUrl = musicList.getCachedPath(index);
				if (steamUrl == null)
				{
					if (isClippedTab() && play == false)
					{
						return null;
					}
					try
					{
						steamUrl = musicList.getSteamUrl(index);
					}
					catch (ResponseException e)
					{
						Log.e(TAG, "getSteamUrl", e);
						// The dialog's action stops playback and releases the locks. getMusicPath
						// then returns null.
						mListener.showDialog(e.getMessage(), new Runnable() {
							public void run()
							{
								try
								{
									mediaPlayer.stop();
								}
								catch (IllegalStateException e1)
								{
									Log.e(TAG, "mediaPlayer --> stop", e1);
								}
								releaseWakeAndWifiNetworkLocks();
							}
						});
					}
				}

				return steamUrl;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "getMusicPath", e);
		}

		return null;
	}

	public void onCompletion(MediaPlayer mp)
	{
		// Zero makes onBufferingUpdate recompute the stall threshold.
		this.mTryToPlayThreshold = 0;
	}

	public void onPrepared(MediaPlayer mp)
	{
		// A successful prepare clears the retry count. If the track is marked paused, it stays
		// prepared without starting.
		retryTimes = 0;
		if (isPause)
			return;
		mp.start();
		if (musicList != null)
		{
			musicList.updateMusicPlayState(mp.isPlaying() ? PlayState.PLAY
					: PlayState.PAUSE);
		}
		acquireWakeAndWifiNetworkLocks();
		switchPreferringWifiNetworkForPassportWireless(false);
	}

	/**
	 * Number of buffering updates with unchanged progress tolerated before the URL is swapped. 0
	 * means not yet computed.
	 */
	private byte mTryToPlayThreshold;

	/**
	 * mCurrentProgress is the last rounded playback progress, and mTryCount counts consecutive
	 * updates where it did not change.
	 */
	int mCurrentProgress = 0, mTryCount = 0;

	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{

		// && binds tighter than ||, so a repeated percent is skipped unless it is 100.
		if (mediaPlayer == null || isStop || !mediaPlayer.isPlaying()
				|| mPreviousBufferingProgress == percent
				&& percent != 100)
			return;

		if (mListener != null)
			mListener.showPauseOrPlayIcon();
		mPreviousBufferingProgress = percent;

		int position = mediaPlayer.getCurrentPosition();
		int duration = mediaPlayer.getDuration();

		// Set to 20 on first use, or 50 for FLAC, and kept until something resets it to 0.
		if (mTryToPlayThreshold == 0)
		{
			mTryToPlayThreshold = 20; 

			if (isCurrentMediaDataIsFlac())
				mTryToPlayThreshold = 50;
		}

		// Compared with the value from the previous update to detect a stall.
		int progress = Math.round(FileUtils.toProgress(position, duration));
		if (mCurrentProgress == progress)
		{
			mTryCount++;

			if (Log.DEBUG.get())
			{
				Log.e(TAG, "mediaPlayer --> onBufferingUpdate --> " + percent
						+ " --> " + progress + " --> " + mTryCount);
			}

			// playback stalls: switch the stream between the LAN and WAN url
			if (mTryCount >= mTryToPlayThreshold && mListener != null)
			{
				try
				{
					// The track restarts through playUrl with the swapped URL, with no seek, so
					// the playback position is not carried over.
					int index = getMusicIndex();
					if (musicList != null && musicList.getData(index) != null)
					{
						WdActivity wdActivity = musicList.getData(index)
								.getWdActivity();
						if (wdActivity != null
								&& wdActivity.getDevice() != null)
						{
							Device device = wdActivity.getDevice();
							String lanUrl = device.getStreamingLanUrl();
							String wanUrl = device.getWanUrl();
							String song = wdActivity.streamUrl;
							if (song != null && lanUrl != null && wanUrl != null)
							{
								if (song.contains(lanUrl))
								{
									wdActivity.streamUrl = song.replace(lanUrl,
											wanUrl);
									mTryCount = 0;
									playUrl(wdActivity.streamUrl, index, false,
											true);
									return;
								}
								else if (song.contains(wanUrl))
								{
									wdActivity.streamUrl = song.replace(wanUrl,
											lanUrl);
									mTryCount = 0;
									playUrl(wdActivity.streamUrl, index, false,
											true);
									return;
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					Log.w(TAG, "onBufferingUpdate", e);
				}
			}
		}
		else
		{
			mTryCount = 0;
		}
		mCurrentProgress = progress;

		if (skbProgress != null)
		{
			skbProgress.setSecondaryProgress(percent);
		}
		bufferingProgress = percent;
		// The total length is shown once per track, when the duration is first unknown and
		// buffering has reached 5 percent. Slot 0 is filled so later updates skip this.
		if (mListener != null && durationAndTimes != null
				&& durationAndTimes[0] == 0 && percent >= 5)
		{
			position = mediaPlayer.getCurrentPosition();
			duration = mediaPlayer.getDuration();
			durationAndTimes[0] = duration;
			String length = buildTime(duration, position);
			mListener.setMusicTime(length, true);
		}

	}

	/**
	 * Only remote lists can be on the clipped tab.
	 */
	private boolean isClippedTab()
	{
		if (musicList != null)
			return musicList.getTabIndex() == MediaList.TAB_INDEX_CLIPPED;
		return false;
	}

	public int getTabIndex()
	{
		// -1 when playing local files.
		return (musicList != null ? musicList.getTabIndex() : -1);
	}

	public int getMusicIndex()
	{
		return musicIndex;
	}

	public int getDuration()
	{
		// Milliseconds from the last progress update. It is 0 until the duration is known.
		if (durationAndTimes != null)
			return durationAndTimes[0];
		else
			return 0;
	}

	public static interface MusicPlayerListener
	{
		/**
		 * This class passes the flags "current", "next" and "prev".
		 */
		public void playMusic(String flag, boolean replayCurrent);

		public void showDialog(String message, Runnable stopMobileNetRunnable);

		public void onError();

		public void onReset();

		public void setMusicTime(String length, boolean showDuration);

		public void updateStatus();

		public void setDisplayName(int index, boolean changeDisplay);

		public boolean isLoadingMusic();

		public void showPauseOrPlayIcon();

		public void closeNotification();

		public int getLocalMusicIndex(File[] fileList);

	}

	/**
	 * Returns the enclosing Player to whoever binds to it.
	 */
	public class MusicPlayerBinder extends Binder
	{
		public Player getService()
		{
			return Player.this;
		}
	}

	private PowerManager.WakeLock getWakeLock()
	{
		// A partial wake lock keeps the CPU running with the screen off. It is created once and
		// shared through the static field.
		if (sWakeLock == null && mContext != null)
		{
			final PowerManager pm = (PowerManager) mContext
					.getSystemService(Context.POWER_SERVICE);
			if (pm != null)
			{
				sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			}
			else
			{
				Log.w(TAG, "Unable to get PowerManager");
			}
		}
		return sWakeLock;
	}

	private void acquireWakeAndWifiNetworkLocks()
	{
		acquireWakeLock();
		acquireWifiNetworkLock();
	}

	private void releaseWakeAndWifiNetworkLocks()
	{
		releaseWakeLock();
		releaseWifiNetworkLock();
	}

	private void acquireWakeLock()
	{
		PowerManager.WakeLock wakeLock = getWakeLock();
		// Wake locks are reference-counted by default, so the isHeld check stops repeated calls
		// from stacking acquisitions that a single release would not undo.
		if (wakeLock != null && !wakeLock.isHeld())
		{
			wakeLock.acquire();
		}
	}

	private void releaseWakeLock()
	{
		PowerManager.WakeLock wakeLock = getWakeLock();
		if (wakeLock != null && wakeLock.isHeld())
		{
			wakeLock.release();
		}
	}

	private WifiManager.WifiLock getWifiNetworkLock()
	{
		if (sWifiNetworkLock == null && mContext != null)
		{
			final WifiManager wm = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);
			if (wm != null)
			{
				// WIFI_MODE_FULL keeps the Wi-Fi radio active while held.
				sWifiNetworkLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
			}
		}
		return sWifiNetworkLock;
	}

	private void acquireWifiNetworkLock()
	{
		WifiManager.WifiLock wifiLock = getWifiNetworkLock();
		// The isHeld check keeps one acquire per release, as with the wake lock.
		if (wifiLock != null && !wifiLock.isHeld())
		{
			wifiLock.acquire();
		}
	}

	private void releaseWifiNetworkLock()
	{
		WifiManager.WifiLock wifiLock = getWifiNetworkLock();
		if (wifiLock != null && wifiLock.isHeld())
		{
			wifiLock.release();
		}
	}

	private MediaData getCurrentMediaData()
	{
		if (musicList != null)
		{
			List<MediaData> mediaDataList = musicList.getList();
			if (mediaDataList != null)
			{
				// Indexed by the static musicIndex. List.get throws IndexOutOfBoundsException if
				// that index falls outside the list.
				return mediaDataList.get(musicIndex);
			}
		}

		return null;
	}

	private boolean isCurrentMediaDataIsFlac()
	{
		MediaData mediaData = getCurrentMediaData();
		if (mediaData != null)
		{
			String ext = FileUtils.getExtName(mediaData.getName());
			// The case-insensitive extension check drives the FLAC skip on errors and the larger
			// stall threshold.
			return "flac".equalsIgnoreCase(ext);
		}

		return false;
	}

	/**
	 * Korra、Avatar设备下优先使用WIFI网络传输和播放
	 * 
	 * @param preferring
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void switchPreferringWifiNetworkForPassportWireless(
			boolean preferring)
	{
		// Applies only when the current activity's device matches either device check. The
		// preference uses the application Context, not mContext.
		if (musicList != null)
		{
			WdActivity wdActivity = musicList.getCurrentWdActivity();
			if (wdActivity != null)
			{
				Device device = wdActivity.getDevice();
				if (device != null
						&& (device.isKorraDevice() || device
								.isAvatarDevice()))
				{
					if (preferring)
					{
						ConnectivityUtils
								.preferWifiNetwork(WdFilesApplication
										.getAppContext());
					}
					else
					{
						ConnectivityUtils
								.disablePreferingWifiNetwork(WdFilesApplication
										.getAppContext());
					}
				}
			}
		}
	}

	private void fireAnalyticsForMusicPlayed()
	{
		if (musicList != null)
		{
			WdActivity wdActivity = musicList.getCurrentWdActivity();
			if (wdActivity != null)
			{
				Device device = wdActivity.getDevice();
				// Skipped without a Context or device, and for Passport devices.
				if (mContext == null || device == null
						|| ((device.isPassportDevice())))
					return;

				// mContext must be a MusicPlayerActivity. Any other type throws, and the empty
				// catch in playUrl absorbs it.
				WdFileManager wm = ((WdFilesApplication) ((MusicPlayerActivity) mContext)
						.getApplication()).getWdFileManager();

				Map<String, String> kvMap = new HashMap<String, String>();
				kvMap.put("ClientConnectionMode",
						wm.getClientConnectionMode(device));

				kvMap.put("Type", "Audio");

				// Bytes are converted to whole MiB by integer division, so 5,242,880 bytes give 5.
				// The value is grouped into a label before the "Streaming" event is logged.
				long size = wdActivity.size / 1048576L;
				String label = StringUtils.groupUploadFile(size);
				kvMap.put("FileSize", label);

				WDAnalytics.logEvent("Streaming", kvMap);
			}
		}
	}
}
