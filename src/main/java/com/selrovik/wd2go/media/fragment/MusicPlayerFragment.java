/*
 * Runs a music player screen around one static Player that every instance and the static helpers
 * share. onActivityCreated and onResume pick what to play: the application's playlist, the folder
 * beside a file opened by URI, or the lists Player already holds. PlayLoader then moves through
 * that list with getPlayIndex, hands each path to Player.playUrl, and a small thread pool loads
 * cover art. Worker threads mostly post view updates through mHandler or runOnUiThread. While the
 * screen is hidden a notification with its own buttons stands in for it, and while a cast session
 * is ready, play, pause, seek and volume go to the cast manager.
 */
package com.selrovik.wd2go.media.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovik.musicplayer.MusicPlayerActivity;
import com.selrovik.musicplayer.Player;
import com.selrovik.musicplayer.Player.MusicPlayerListener;
import com.selrovik.musicplayer.Player.PlayMode;
import com.selrovik.musicplayer.service.MusicNotificationService;
import com.selrovik.musicplayer.service.MusicNotificationService.NotificationBinder;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.chromecast.CastDeviceDialog;
import com.selrovik.wd2go.chromecast.CastManager;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.media.MediaFragmentManager;
import com.selrovik.wd2go.media.adapter.MediaListAdapter;
import com.selrovik.wd2go.media.listener.LoadMoreDataListener.PlayState;
import com.selrovik.wd2go.media.model.WdFileMedia;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.MediaData;
import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.receiver.MusicActionReceiver;
import com.selrovik.wd2go.ui.activity.AbstractActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.widget.MusicRelativeLayout;
import com.selrovik.wd2go.util.CryptoUtils;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.DisplayUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.URLDecoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.michaelevans.colorart.library.ColorArt;

/**
 * Registers itself with the cast manager as consumer and position listener at the end of
 * onActivityCreated and removes itself in onDestroy. The lint suppression covers mHandler, an
 * anonymous Handler subclass that keeps a reference to this fragment.
 */
@SuppressLint("HandlerLeak")
public class MusicPlayerFragment extends Fragment implements CastManager.CastStaConsumer, CastManager.OnPositionChangeListener{
	private static final String tag = Log.getTag(MusicPlayerFragment.class);
	/**
	 * Key under which the caller's uid travels: an intent extra for a MusicPlayerActivity host, a
	 * fragment argument otherwise. A value equal to UID makes the fragment load the application's
	 * playlist.
	 */
	public static final String INTENT_EXTRA_KEY_UID = "MusicPlayFragment.uid";
	/**
	 * Boolean intent extra that onResume checks in a MusicPlayerActivity host; when set, the local
	 * file list is rebuilt from the intent's data URI and played.
	 */
	public static final String NEW_INTENT = "new_intent";
	/**
	 * Fixed token derived from the class name. Callers pass it as the uid so onActivityCreated and
	 * updateStatus replace the current player with the application's playlist; any other uid
	 * leaves the existing lists in place.
	 */
	public static final String UID = StringUtils.md5(MusicPlayerFragment.class.getName());
	/**
	 * Message codes for mHandler; background work posts one of these instead of touching views
	 * itself.
	 */
	private static final int HANDLE_WHAT_SHOW_TOAST = 0;
	private static final int HANDLE_WHAT_SHOW_NAME = 1;
	private static final int HANDLE_WHAT_PLAY = 2;
	private static final int HANDLE_WHAT_SHOW_DAILOG = 3;
	private static final int HANDLE_UPDATE_SELECT_POSITION = 4;
	private static final int HANDLE_SHOW_MUSIC_TIME = 7;
	/**
	 * Sizing for the cover executor built in initLoadThumbnailQueue: one core thread, at most two
	 * threads, two queued tasks and a 35 second idle timeout. With DiscardOldestPolicy, a burst of
	 * track changes drops the oldest waiting cover request rather than rejecting the newest.
	 */
	private static final int MAX_POOL_SIZE = 2;
	private static final int CORE_POOL_SIZE = 1;
	private static final int BLOCK_QUEUE_CAPACITY = 2;
	private static final long KEEP_ALIVE_TIME = 35L;
	/**
	 * In the tab-7 branch of getPlayIndex, more list data is fetched once the index reaches the
	 * last three entries; with 20 entries that starts at index 17.
	 */
	private static int loadBeforeEnd = 3;
	/**
	 * Static so playback survives this fragment being destroyed and rebuilt, and so the static
	 * helpers can reach it.
	 */
	public static Player player = null;

	private static final String PLAY_MODEL_PREFERENCE = "play_model_pref";
	private static final String PLAY_MODEL_PREFERENCE_KEY = "is_sheffle"; // legacy key, read only when PLAY_MODEL_PREFERENCE_KEY2 is absent.
	private static final String PLAY_MODEL_PREFERENCE_KEY2 = "play_model";

	/**
	 * Set in onPause and cleared in onResume; setDisplayName checks it to keep the notification
	 * text current while the screen is not shown.
	 */
	private boolean isPause = false;
	/**
	 * True while next or prev is held down; the fastPlay thread keeps seeking while it stays set,
	 * and TouchEvent clears it on release.
	 */
	private boolean isFast = false;
	private boolean isJellyBeanOrAbove;
	private boolean isHONEYCOMBAbove;
	/**
	 * Milliseconds moved per fastPlay step: +10000 or -10000, as chosen by ClickLongEvent.
	 */
	private int musicStep;
	private String musicName = "";
	private String mArtistName = "";
	private String mAlbumName = "";
	/**
	 * File opened through the host's intent URI. getLocalMusicIndex compares against it, so it
	 * must be set before a local list is used.
	 */
	private File localAudioFile = null;
	/**
	 * Path of the track to load when the fragment is (re)shown; an empty value means no load
	 * starts.
	 */
	private String musicUrl = null;
	private ViewGroup mContentView;
	/**
	 * Volatile because loadData's thread writes it while PlayLoader's background thread reads it
	 * in getPlayIndex. It starts true and turns false once a fetch brings nothing new.
	 */
	private volatile boolean hasMoreData = true;
	/**
	 * Keeps loadData to one fetch thread at a time: set before the thread starts and cleared in
	 * its finally block.
	 */
	private volatile boolean isLoadingData;

	private MusicRelativeLayout musicLayout;
	private ImageView playMusic;
	private ImageView pauseMusic;
	private ImageView playNextMusic;
	private ImageView shuffle;
	LinearLayout layout;
	private ImageView order;
	private TextView allMusicTime;
	private ImageView playPrevMusic;
	private SeekBar skbProgress;
	private SeekBar controlCast_seekBar;//cast
	private LinearLayout progressbarLayout;
	private AudioManager mAudioManager;
	/**
	 * Counts constructed instances. onDestroy decrements it and releases the shared player only
	 * when this is the last one.
	 */
	private static AtomicInteger instanceCount = new AtomicInteger(0);
	private TextView mSongNameTextView;
	private TextView mArtistNameTextView;
	private TextView mAlbumNameTextView;
	private TextView mMusicTime;
	private SeekBar mVolumeSeekBar;
	private ImageView mCover;
	/**
	 * Bitmap currently shown in mCover; recycled when setThumbnail replaces it or in onDestroy.
	 */
	private Bitmap currentBitmap;
	private ThreadPoolExecutor executor;
	/**
	 * When false, onPause posts no notification, and onDestroy of the last instance releases the
	 * player. Set through needShowNotification.
	 */
	private boolean showNotification = true;
	private Notification mNotification;
	/**
	 * Target size in pixels for covers decoded into the notification, used by
	 * calculateInSampleSize.
	 */
	private int mImageHeight = 200;
	private int mImageWidth = 200;
	/**
	 * True from PlayLoader.onPreExecute until onPostExecute or onCancelled; Player reads it
	 * through isLoadingMusic.
	 */
	private volatile boolean isPlayLoadRunning = false;
	/**
	 * Intent the notification opens. Its target is the host activity type chosen in
	 * onActivityCreated.
	 */
	private Intent pendingIntent = null;
	private View mCloseView;
	/**
	 * Control rows cached per orientation, index 0 landscape and index 1 portrait. The builders
	 * move them between containers instead of inflating them again.
	 */
	private View mFirstViews[] = new View[2];
	private View mSecondViews[] = new View[2];
	private View mThirdViews[] = new View[2];
	LinearLayout mBottomContainerForLarge;
	/**
	 * Text sizes in pixels per orientation, same index; 0 means not yet read from resources.
	 */
	private float[] mArtistTextSizes = new float[2];
	private float[] mSongTextSizes = new float[2];
	private float[] mAlbumTextSizes = new float[2];
	/**
	 * Callback for the next alert dialog, handed from showAlertDialog to the handler and cleared
	 * once used. Volatile because it is set from background threads.
	 */
	private volatile Runnable mExceptionCallback;
	private AbstractActivity mActivity;
    private WdFilesApplication mWdFilesApplication;
    /**
     * Set when onPause shows the notification; onResume then restores the volume bar from
     * flagVolume.
     */
    private boolean needRecoverVolume = false;
    private boolean isFragmentVisible = false;
    /**
     * Last music-stream volume seen, in AudioManager units.
     */
    private int flagVolume = 0;
    
    private CastManager mCastManager; //cast
    View mCastLayout;
    ImageView mCastButton;
   
    CastDeviceDialog mCastDialog;
    
    
    // notification
	public static final int NOTIFICATION_ID = 48195151;
	/**
	 * Static so the notification service binder and the manager stay usable by dismissNotification
	 * and by later instances.
	 */
	private static MusicNotificationService.NotificationBinder mBinder;
	private static NotificationManager mNotificationManager;
	/**
	 * True between a successful showNotification and dismissNotification. changeNotificationAlbum
	 * and stop touch the notification only while it is set.
	 */
	private static volatile boolean isNotificationShowing = false;
	/**
	 * Broadcasts for the notification buttons, built once in initNotificationPendingIntent.
	 */
	private PendingIntent pauseOrPlayPendingIntent;
	private PendingIntent playPrePendingIntent;
	private PendingIntent playNextPendingIntent;
	private PendingIntent closePendingIntent;
	/**
	 * Last stream path with its scheme forced to http. castMusic sends it to the cast device, and
	 * getThumbnailUrl returns it when building a cover URL fails.
	 */
	private String mCurrentCastUrl;

	@Override
	public void OnDeviceChange() {
		
	}
	
	/**
	 * Callbacks Player makes into the fragment. Some arrive off the main thread, which is why time
	 * and name updates go through mHandler unless the caller asks for a direct update.
	 */
	private Player.MusicPlayerListener playListener = new MusicPlayerListener() {

		@Override
		public void setDisplayName(int selectIndex, boolean userOpt) {
			// userOpt acts as justShow: a user action updates the views directly, anything else
			// posts to the handler. The notification text only needs refreshing when the screen is
			// gone, meaning the activity is finishing or the fragment is paused.
			setMusicName(selectIndex, userOpt);

			if (mActivity.isFinishing() || isPause) {
				showNotification(musicName);
			}
		}

		@Override
		public void playMusic(String to, boolean userOpt) {
			// A new track ends any fast seek. getPlayIndex then matches to against current, next
			// and prev.
			isFast = false;
			new PlayLoader(false, userOpt).executeWithParallel(to);
		}

		@Override
		public int getLocalMusicIndex(File[] files) {
			// Linear search by absolute path for the file opened from the intent. It returns 0
			// when no entry matches or the array is empty, so playback then starts at the first
			// file.
			int index = 0;
			for (int i = 0; i < files.length; i++) {
				if (StringUtils.isEquals(files[i].getAbsolutePath(), localAudioFile.getAbsolutePath())) {
					index = i;
					break;
				}
			}
			return index;
		}

		@Override
		public void showDialog(String message, Runnable callback) {
			showAlertDialog(message, callback);
		}

		@Override
		public	void showPauseOrPlayIcon() {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Show the pause button while playing locally or casting.
					if (player != null) {
						if (player.isPlaying() || mCastManager.isReady()) {
							showPauseButton();
						} else {
							showPlayButton();
						}
					}
				}

			});
		}

		@Override
		public boolean isLoadingMusic() {
			return isPlayLoadRunning;
		}

		@Override
		public void closeNotification() {
			// mActivity stays null until onActivityCreated, so a close request arriving before
			// that has nothing to cancel with.
			if (mActivity != null) {
				dismissNotification(mActivity);
			}
		}

		@Override
		public void setMusicTime(String time, boolean justShow) {
			// Before the views exist, the time is dropped.
			if (mMusicTime != null) {
				if (justShow) {
					showMusicTime(time);
				} else {
					// 使用Handler隔离后台线程和UI主线程之间的联系
			        Message msg = mHandler.obtainMessage(HANDLE_SHOW_MUSIC_TIME, time);
			        mHandler.sendMessage(msg);
				}
			}
		}

		// Returns the UI to a stopped state and leaves the player. Inside MyDeviceActivity it goes
		// back to the default pane when a player fragment is registered; a standalone
		// MusicPlayerActivity finishes. Exceptions are logged, so a reset during teardown does not
		// crash.
		@Override
		public void onReset() {
			try {
				showPlayButton();
				showMusicTime("");
				dismissNotification(mActivity);

				if(Player.musicList != null){
					Player.musicList.updateMusicPlayState(PlayState.CLOSE);
				}

				if (mActivity instanceof MyDeviceActivity) {
					MediaFragmentManager mediaFragmentManager = ((MyDeviceActivity) mActivity).getMediaFragmentManager();
					Fragment fragment = mediaFragmentManager.getMusicPlayFragment();
					if (fragment != null) {
						((MyDeviceActivity) mActivity).back2Default();
					}
				} else if (mActivity instanceof MusicPlayerActivity) {
					mActivity.finish();
				}
			} catch (Exception e) {
				Log.e(tag, "onRest exception ", e);
			}
		}

		@Override
		public void onError() {
			// An error from Player is handled like the end of the list: playback stops and the
			// play button shows.
			stop();
		}

		@Override
		public void updateStatus() {
			MusicPlayerFragment.this.updateStatus(UID);
		}
		
	};
	
	/**
	 * Bound to the looper of the thread that constructs the fragment. Every case touches views or
	 * starts work. Exceptions are swallowed, so a message that arrives after the views are gone
	 * does nothing.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case HANDLE_WHAT_SHOW_TOAST:
					String message = (String) msg.obj;
					Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
					break;
				case HANDLE_WHAT_SHOW_NAME:
					int index = msg.arg1;
					// Drops stale name messages: one posted for index 4 is ignored if the player
					// has already moved to 5.
					if (player.getMusicIndex() == index) {
						String[] info = (String[]) msg.obj;

						// info holds title, artist and album in the order setMusicName builds
						// them. An empty field hides its view.
						if (info != null && info.length == 3) {
							String title = info[0];
							boolean isEmpty = StringUtils.isEmpty(title);
							if (!isEmpty) {
								mSongNameTextView.setText(title);
							}
							mSongNameTextView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);

							String artist = info[1];
							isEmpty = StringUtils.isEmpty(artist);
							if (!isEmpty) {
								mArtistNameTextView.setText(artist);
							}
							mArtistNameTextView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);

							String album = info[2];
							if (mAlbumNameTextView != null) {
								isEmpty = StringUtils.isEmpty(album);
								if (!isEmpty) {
									mAlbumNameTextView.setText(album);
								}
								mAlbumNameTextView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
							}

							// Visibility of the sibling text views may have changed, so the parent
							// is asked to measure again.
							ViewParent parent = mArtistNameTextView.getParent();
							if (parent != null) {
								parent.requestLayout();
							}
						}

						// Re-shows artist and album from the fields, which hold the values of the
						// latest setMusicName call.
						setArtistAndAlbumNames();

						if (player != null) {
							skbProgress.setSecondaryProgress(player.bufferingProgress);
							skbProgress.setProgress(player.progress);
						}
					}
					break;
				case HANDLE_WHAT_PLAY:
					String url = (String) msg.obj;
					// Starts a load with default flags: not a first play and not a user action.
					new PlayLoader().executeWithParallel(url);
					break;
				case HANDLE_WHAT_SHOW_DAILOG:
					// The callback is taken and the field cleared, so each dialog runs its own
					// callback once.
					Runnable runnable = mExceptionCallback;
					DialogUtils.alert(mActivity, getResources().getString(R.string.alert), (String) msg.obj, runnable);
					mExceptionCallback = null;
					break;
			 	case HANDLE_UPDATE_SELECT_POSITION:
			 		int musicsIndex = msg.arg1;
			 		// Scrolls the list to the track PlayLoader just selected.
			 		Player.musicList.setSelection(musicsIndex);
				 	break;
			 	case HANDLE_SHOW_MUSIC_TIME:
			 		String musicTime = msg.obj.toString();
			 		showMusicTime(musicTime);
					break;
				}
			} catch (Exception e) {
			}
		}
	};

	public MusicPlayerFragment() {
		instanceCount.incrementAndGet();
	}
	
	/**
	 * onActivityCreated reads the uid back when the host is not MusicPlayerActivity; that host
	 * supplies it as an intent extra instead.
	 */
	public static final MusicPlayerFragment newInstance(String uid) {
		MusicPlayerFragment musicPlayFragment = new MusicPlayerFragment();
		Bundle bundle = new Bundle();
		bundle.putString(INTENT_EXTRA_KEY_UID, uid);
		musicPlayFragment.setArguments(bundle);
		return musicPlayFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Set in onCreateView and used by onConfigurationChangedInternal for the phone and large-pad
	 * checks.
	 */
	WdFilesApplication application;
	/**
	 * Picks the layout for the device. Phones get the phone layout; other devices get the pad
	 * layout with its control rows built by initPlayControler. Inside MyDeviceActivity the large
	 * flag comes from the activity, otherwise from DisplayUtils, and both orientations use the
	 * same layout. If anything throws, the error is logged and the default Fragment view, null, is
	 * returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//cast
		mCastManager = CastManager.getInstance();
		// When the cast device finishes an audio item, a simulated click on next advances the list
		// through the normal button path, and the cast bar returns to 0.
		mCastManager.setCompleteListener(new CastManager.OnPlayCompleteListener() {

			@Override
			public void OnPlayComplete() {
				if(mCastManager.getMediaType().equals("audio/*")){
					if ( playNextMusic != null) {
						playNextMusic.performClick();
					}
					if ( controlCast_seekBar != null) {
						controlCast_seekBar.setProgress(0);
					 }
				}
			}
			
		});

		try {
			application = (WdFilesApplication) getActivity().getApplication();
			if (DisplayUtils.isPhone(application)) {
				mContentView = (ViewGroup) inflater.inflate(R.layout.music_player_fragment, null);
			}
			else if(!(DisplayUtils.isPhone(application)) && !isNeedFillAllScreen()){
				mContentView = (ViewGroup) inflater.inflate(R.layout.music_player_fragment_pad, null);
				if (((MyDeviceActivity) getActivity()).isLargePad()) {
					initPlayControler(true);
                } else {
                	initPlayControler(false);
                }
			}
			else if(!(DisplayUtils.isPhone(application)) && isNeedFillAllScreen()){
				if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					mContentView = (ViewGroup) inflater.inflate(R.layout.music_player_fragment_pad, null);
					initPlayControler(DisplayUtils.isLargePad(application));
				} else {
					mContentView = (ViewGroup) inflater.inflate(R.layout.music_player_fragment_pad, null);
					initPlayControler(DisplayUtils.isLargePad(application));
				
				}
			}

			//cast
			mCastLayout = mContentView.findViewById(R.id.cast_layout);
			mCastButton = (ImageView) mContentView.findViewById(R.id.cast_button);
			// The cast entry stays hidden unless a device is known; its icon shows whether a
			// session is ready.
			if (mCastManager.hasCastDevice()) {
				mCastLayout.setVisibility(View.VISIBLE);
				mCastButton.setImageResource(mCastManager.isReady() ?
						R.drawable.ic_cast_connected : R.drawable.ic_cast_disconnected);
			}
			mCastLayout.setOnClickListener(new View.OnClickListener () {
				@Override
				public void onClick(View v) {
					showCastDevicesDialog(mActivity);
				}
			});
			
			return mContentView;
		} catch (Exception e) {
			Log.e(tag, e.getMessage());
		}
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Created on first use and reused afterwards.
	 */
	public void showCastDevicesDialog(Activity activity) {
	   if (mCastDialog == null){
		   mCastDialog = new CastDeviceDialog(activity,mCastLayout,mCastButton);
	   }
		mCastDialog.show();
	}
	
	/**
	 * Order matters here. The activity reference comes first, and the play mode is loaded before
	 * initViewAndListener so the mode buttons show it. The views must exist before
	 * Player.getInstance receives skbProgress. The source is then chosen: a UID match plays the
	 * application's playlist, an intent URI plays local files, and otherwise the lists Player
	 * already holds are resumed.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		try {
			super.onActivityCreated(savedInstanceState);
			mActivity = (AbstractActivity) getActivity();
			mWdFilesApplication = mActivity.getWdApplication();
			// The binder arrives asynchronously. Once it does, it is kept statically and the
			// notification is posted with the current name.
			mWdFilesApplication.startNotificationService(new OnBinderCreateListener() {
				
				@Override
				public void onBinderCreate(NotificationBinder binder) {
					mBinder = binder;
					showNotification(musicName);
				}
			});
			Uri uri = null;
			String uid = null;
			if (mActivity instanceof MusicPlayerActivity) {
				// In a standalone activity, further data is fetched only when the playlist belongs
				// to tab index 7; other hosts start by assuming more data exists.
				hasMoreData = mWdFilesApplication.getPlayList() != null ? (mWdFilesApplication.getPlayList().getTabIndex() == 7) 
						: false;
				uri = mActivity.getIntent().getData();
				uid = mActivity.getIntent().getStringExtra(INTENT_EXTRA_KEY_UID);
				// The notification returns the user to the same kind of activity that hosts the
				// player now.
				pendingIntent = new Intent(mActivity, MusicPlayerActivity.class);
			} else {
				hasMoreData = true;
				Bundle bundle = getArguments();
				uid = (bundle != null ? bundle.getString(INTENT_EXTRA_KEY_UID) : null);
				pendingIntent = new Intent(mActivity, MyDeviceActivity.class);
			}

			mAudioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
			isJellyBeanOrAbove = mWdFilesApplication.isJellyBeanOrAbove();
			isHONEYCOMBAbove = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
			// Created before any track is loaded, so cover requests and notification posts have
			// somewhere to go.
			initLoadThumbnailQueue();
			initNotification(pendingIntent);
			PlayMode playModel = loadLastPlayModel();
			Player.playMode = playModel;
			initViewAndListener();

			MediaList musicList = null;
			File[] file_list = null;
			boolean isLoadNetWork = false;
			// With neither list set there is nothing to resume, and the source is loaded fresh.
			// Otherwise the existing player is reattached to this fragment's listener and seek
			// bar.
			if (Player.musicList == null && Player.fileList == null) {
				isLoadNetWork = true;
			} else {
				isLoadNetWork = false;
				player = Player.getInstance(playListener, skbProgress, playModel, getActivity());
				musicList = Player.musicList;
				file_list = Player.fileList;
			}

			// The caller asked for the application's playlist. The old player is stopped before it
			// is replaced, and the new list is marked as not local.
			if (StringUtils.isEquals(uid, UID)) {
				MediaList playList = mWdFilesApplication.getPlayList();
				if (playList != null) {
					if (player != null) {
						player.stop();
					}

					player = Player.getInstance(playList, null, playListener, skbProgress, playModel, getActivity());
					player.isLocalList.set(false);
					musicList = playList;
					isLoadNetWork = true;
				}
			} else {
				// Otherwise a URI from the intent opens the files in the chosen file's folder.
				// extractFileListFromUri sets localAudioFile before its name is shown.
				if (uri != null) {
					file_list = extractFileListFromUri(uri);
					if (file_list != null) {
						if (player != null) {
							player.stop();
						}
						player = Player.getInstance(null, file_list, playListener, skbProgress, playModel, getActivity());
						player.isLocalList.set(true);
						mSongNameTextView.setText(localAudioFile.getName());
						setArtistAndAlbumNames();
						isLoadNetWork = true;
					}
				}
			}

			// music list.
			if (musicList != null) {
				// musicUrl is resolved for the player's current index; whether it is empty decides
				// below if a load starts.
				setMusicName(player.getMusicIndex(), true);
				musicUrl = player.getMusicPath(player.getMusicIndex(), true, true);
			} else if (file_list != null) {
				// local file list
				setMusicName(player.getMusicIndex(), true);
				// Local entries play from their file path.
				musicUrl = Uri.fromFile(file_list[player.getMusicIndex()]).getPath();
			}

			// A fresh source starts PlayLoader with current as a first play, which keeps the
			// current index. Without a URL, only the name is shown.
			if (isLoadNetWork) {
				if (!TextUtils.isEmpty(musicUrl)) {
					new PlayLoader(true).executeWithParallel("current");
				}else if (player != null ){
					setMusicName(player.getMusicIndex(), true);
				}
			} else {
				// The player is already running: its progress, cover and play or pause state are
				// restored without restarting playback.
				if (skbProgress != null) {
					 skbProgress.setProgress(player.progress);
					 skbProgress.setSecondaryProgress(player.bufferingProgress);
				}
				if(Player.musicList != null){
					loadMusicThumbnail(Player.musicList.getWdFile(player.getMusicIndex()));
				}else if (Player.fileList != null) {
					loadMusicThumbnail(Player.fileList[player.getMusicIndex()]);
				}
				// Restore the play/pause button for a player that is already running.
				if (player.isPlaying() && !player.isPause) {
					showPauseButton();
					if(Player.musicList != null){
						Player.musicList.updateMusicPlayState(PlayState.PLAY);
					}
				} else if (player.isPause) {
					showPlayButton();
					if(Player.musicList != null){
						Player.musicList.updateMusicPlayState(PlayState.PAUSE);
					}
				}
			}
			
			// Orientation-specific text sizes and the control console are applied now that all
			// views exist.
			onConfigurationChangedInternal(mActivity.getResources().getConfiguration().orientation);
		
            if (mCastDialog == null){
				mCastDialog = new CastDeviceDialog(mActivity,mCastLayout,mCastButton);//cast
		 	}
		}
		catch (Exception e) {
			Log.e(tag, "onCreate", e);
 		}
		
		//cast
		mCastManager.setConsumer(this);
		// Registered outside the try block, so cast callbacks reach this fragment even when the
		// setup above failed.
		mCastManager.setOnPositionChangeListener(this);
	}


	/**
	 * Repeats the UID branch of onActivityCreated for a fragment that is already running. The old
	 * player is stopped, a new one is built from the application's playlist with the saved mode,
	 * and the current index plays at once. Other uids are ignored, and failures are logged.
	 */
	public void updateStatus(String uid){
		try {
			if (StringUtils.isEquals(uid, UID)) {
				MediaList playList = mWdFilesApplication.getPlayList();
				if (playList != null) {
					if (player != null) {
						player.stop();
					}

					player = Player.getInstance(playList, null, playListener, skbProgress, loadLastPlayModel(), getActivity());
					setMusicName(player.getMusicIndex(), true);
					musicUrl = player.getMusicPath(player.getMusicIndex(), true, true);
					if (!TextUtils.isEmpty(musicUrl)) {
						new PlayLoader(true).executeWithParallel("current");
					}else {
						Log.e(tag, "empty url!");
					}
				}
			}
		} catch (Exception e) {
			Log.e(tag, "updateStatus", e);
		}
	}
	
	/**
	 * Builds the base notification once; showNotification later fills its custom views. The
	 * content intent reopens the host activity as single top with a marker extra.
	 * FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request code 0.
	 */
	private void initNotification(Intent pendingIntent) {
		pendingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		pendingIntent.putExtra("music_player_intent", true);
		mNotificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		int messageResId = (isJellyBeanOrAbove) ? R.string.music_player : R.string.mp3_player;

		int iconResId = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) ? R.drawable.ic_cloud_silhouette : R.mipmap.ic_launcher_mycloud;

		// From Android O a channel is required, so the fixed channel id is registered with high
		// importance before the notification is built.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String CHANNEL_ID = "111";// The id of the channel.
			Notification.Builder notificationBuilder = new Notification.Builder(mActivity, CHANNEL_ID)
					.setSmallIcon(iconResId)
					.setContentText(mActivity.getString(messageResId))
					.setContentTitle(mActivity.getString(R.string.app_name))
					.setContentIntent(PendingIntent.getActivity(mActivity, 0, pendingIntent,
							PendingIntent.FLAG_UPDATE_CURRENT));
			String channel_im = mActivity.getString(R.string.music_notification_channel_name);
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channel_im, NotificationManager.IMPORTANCE_HIGH);
			mNotificationManager.createNotificationChannel(channel);
			mNotification = notificationBuilder.build();
		}else {
			mNotification = new NotificationCompat.Builder(mActivity).setSmallIcon(iconResId)
					.setContentText(mActivity.getString(messageResId))
					.setContentTitle(mActivity.getString(R.string.app_name))
					.setContentIntent(PendingIntent.getActivity(mActivity, 0, pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT))
					.build();
		}
		
		// FLAG_ONGOING_EVENT keeps the notification from being swiped away; removal goes through
		// dismissNotification.
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		
		initNotificationPendingIntent();
	}

	/**
	 * Creates the four button broadcasts to MusicActionReceiver. They share request code 0 but
	 * differ by action, and PendingIntent treats intents with different actions as distinct, so
	 * none overwrites another. Below Honeycomb none are built, and showNotification hides the
	 * button panel instead.
	 */
	private void initNotificationPendingIntent() {
		try {
			if (isHONEYCOMBAbove) {
				Intent playPauseIntent = new Intent(mActivity, MusicActionReceiver.class);
				playPauseIntent.setAction("action_pause_play");
				pauseOrPlayPendingIntent   = PendingIntent.getBroadcast(mActivity, 0, playPauseIntent, 0);

				Intent playPreIntent = new Intent(mActivity, MusicActionReceiver.class);
				playPreIntent.setAction("action_prev");
				playPrePendingIntent   = PendingIntent.getBroadcast(mActivity, 0, playPreIntent, 0);

				Intent playNextIntent = new Intent(mActivity, MusicActionReceiver.class);
				playNextIntent.setAction("action_next");
				playNextPendingIntent   = PendingIntent.getBroadcast(mActivity, 0, playNextIntent, 0);

				Intent closeIntent = new Intent(mActivity, MusicActionReceiver.class);
				closeIntent.setAction("action_close");
				closePendingIntent   = PendingIntent.getBroadcast(mActivity, 0, closeIntent, 0);
			}
		} catch (Exception e) {
			Log.e(tag, "initNotification PendingIntent exception ", e);
		}
	}

	/**
	 * Resolves the URI to one file and returns the MP3 files in its folder. Mail attachment URIs
	 * are copied to a local cache, media store URIs are mapped through their data column, and
	 * anything else is URL-decoded as a file path. Returns null when the file cannot be found.
	 */
	private File[] extractFileListFromUri(Uri uri) {
		String path = uri.toString();
		if (path != null && path.contains("content://gmail-ls/")) {
			localAudioFile = getMailAttachedFile(uri);
		} else if (path.contains("content://media")) {
			localAudioFile  = getFileFromMediaStore(uri);
		} else {
			try {
				localAudioFile = new File(URLDecoder.decode(uri.getEncodedPath(), "UTF-8"));
			} catch (Exception e) {
				Log.e(tag, "e = " + e);
			}
		}
		File file_list[] = getAudioFileList(localAudioFile);
		return file_list;
	}

	/**
	 * Returns the files in the given file's parent folder that are audio and have an mp3 name.
	 * When the file is missing it shows an error dialog and returns null. File.listFiles does not
	 * guarantee any order.
	 */
	private File[] getAudioFileList(File localAudioFile) {
		File[] file_list = null;
		if (localAudioFile != null && localAudioFile.exists()) {
			FileFilter fileFilter = new FileFilter() {

				@Override
				public boolean accept(File file) {
					return MimeTypeUtils.isAudio(file) && MimeTypeUtils.isMP3(file.getAbsolutePath());
				}
			};
			File parentDir = localAudioFile.getParentFile();
			file_list = parentDir.listFiles(fileFilter);
		}else {
			DialogUtils.alert(mActivity, getString(R.string.error), getString(R.string.OpenImageFail), null);
		}
		return file_list;
	}

	/**
	 * Copies a mail attachment into external app storage so it can be played as a plain file. The
	 * display name comes from the provider when it offers one, is cut to its last path segment,
	 * and is replaced by a default when empty, . or ... Each URI gets its own folder named by the
	 * URI's hash, so reopening the same attachment reuses the earlier copy. Returns null on any
	 * failure.
	 */
	private File getMailAttachedFile(Uri uri) {
		Cursor cursor = null;
		try {
			String name = mActivity.getString(R.string.mail_attached_name);
			String uriString = uri.toString();
			// Providers other than the email attachment provider are queried for
			// OpenableColumns.DISPLAY_NAME; that provider keeps the default name.
			if (uriString != null && !uriString.contains("content://com.android.email.attachmentprovider")) {
				cursor = mActivity.getContentResolver().query(uri, null, null, null, null);
				cursor.moveToFirst();
				int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

				if (nameIndex >= 0) {
					name = cursor.getString(nameIndex);
				}
			}

			if (name != null) {
				// Only the last path segment is kept, so a name such as music/song.mp3 becomes
				// song.mp3 and the copy stays inside the per-URI folder.
				name = new File(name).getName();
			}

			if (name == null || name.length() == 0 || ".".equals(name) || "..".equals(name)) {
				name = mActivity.getString(R.string.mail_attached_name);
			}

			File sdCardDir = Environment.getExternalStorageDirectory();

			if (sdCardDir == null) {
				Log.w(tag, "ExternalStorageDirectory is NOT exists!!!");
				return sdCardDir;
			}

			File wdCloudDir = mActivity.getExternalFilesDir("/Local");

			if (!wdCloudDir.exists()) {
				wdCloudDir.mkdir();
			}

			File attachedFileCacheDir = new File(wdCloudDir, StringUtils.getMD5HashCode(uriString));

			if (!attachedFileCacheDir.exists()) {
				attachedFileCacheDir.mkdir();
			}

			File attachedFile = new File(attachedFileCacheDir.getAbsolutePath(), name);

			if (!attachedFile.exists()) {
				// The stream comes from the host's intent data, which is the URI both callers
				// passed in.
				InputStream inputStream = mActivity.getContentResolver().openInputStream(mActivity.getIntent().getData());
				FileOutputStream fileOutputStream = null;
				boolean copied = false;
				try {
					// Append mode starts from an empty file here, because the copy is made only
					// when the file does not exist yet.
					fileOutputStream = new FileOutputStream(attachedFile, true);
					byte[] buff = new byte[1024];
					int length;
					while ((length = inputStream.read(buff)) != -1) {
						fileOutputStream.write(buff, 0, length);
					}

					fileOutputStream.close();
					fileOutputStream = null;
					copied = true;
				} finally {
					if (fileOutputStream != null) {
						try {
							fileOutputStream.close();
						} catch (Exception ce) {
						}
					}
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (Exception ce) {
						}
					}
					// A failed copy is deleted, so the next open tries again instead of reusing a
					// truncated file.
					if (!copied) {
						attachedFile.delete();
					}
				}
			}

			if (attachedFile.exists()) {
				return attachedFile;
			} else {
				return null;
			}
		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return null;
	}

	/**
	 * Maps a media store URI to the file named in the data column of its first row. Returns null
	 * when the cursor is empty, the column is empty or the query throws.
	 */
	private File getFileFromMediaStore(Uri uri) {
		Cursor cursor = null;
		File file_list = null;
		try {
			final String MEDIA_PATH = android.provider.MediaStore.Audio.Media.DATA;
			cursor = mActivity.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String musicPath = cursor.getString(cursor.getColumnIndex(MEDIA_PATH));
				if (!StringUtils.isEmpty(musicPath)) {
					file_list = new File(musicPath);
				} else {
					file_list = null;
				}
			}
		} catch (Exception e) {
			Log.e(tag, "getFileFromMediaStore exception ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return file_list;
	}
	
	/**
	 * Coming back to the screen clears the pause flag and removes the notification. A
	 * MusicPlayerActivity started with NEW_INTENT reloads the new URI's folder and plays it.
	 * Otherwise an existing player with a list is reattached, and its progress, cover, name, mode
	 * and buttons are restored. With no list, a player is obtained and musicUrl is loaded if set.
	 * The cast bar is shown or hidden last.
	 */
	@Override
	public void onResume() {
		try {
			isPause = false;
			isFragmentVisible = true;
			dismissNotification(mActivity);
			
			if (mActivity != null && mActivity instanceof MusicPlayerActivity) {
				Intent intent = mActivity.getIntent();
				if(intent!=null){
					if(intent.getBooleanExtra(NEW_INTENT, false)){
						Uri uri = intent.getData();
						if (uri != null) { // load file list.
							File file_list[] = extractFileListFromUri(uri);
							if (file_list != null) {
								if (player != null) {
									player.stop();
								}

								player = Player.getInstance(null, file_list, playListener, skbProgress, Player.playMode, getActivity());
								player.isLocalList.set(true);
								mSongNameTextView.setText(localAudioFile.getName());
								setArtistAndAlbumNames();
								musicUrl = Uri.fromFile(file_list[player.getMusicIndex()]).getPath();
								new PlayLoader(true).executeWithParallel("current");
								if (player.isPlaying()) {
									showPauseButton();
								} else {
									showPlayButton();
								}
							}
						}
					}
					Log.d(tag, "new Intent");
				}
			}else{
				if(player != null && (Player.musicList != null||Player.fileList != null)){
					// The mode is reread from preferences, so a change made while this screen was
					// away shows here.
					Player.playMode = loadLastPlayModel();
					player = Player.getInstance(playListener, skbProgress, Player.playMode, getActivity());
					if (skbProgress != null) {
						 skbProgress.setProgress(player.progress);
						 skbProgress.setSecondaryProgress(player.bufferingProgress);
					}
					if(Player.musicList != null){
						loadMusicThumbnail(Player.musicList.getWdFile(player.getMusicIndex()));
					}else if (Player.fileList != null) {
						loadMusicThumbnail(Player.fileList[player.getMusicIndex()]);
					}
					
					setMusicName(player.getMusicIndex(), true);
					changeButtonSrc(Player.playMode);
					if (player.isPlaying()) {
						showPauseButton();
					} else {
						showPlayButton();
					}
					// The bar is reset to the last recorded volume only after a pause that showed
					// the notification.
					if (needRecoverVolume) {
						if (mVolumeSeekBar != null) {
							mVolumeSeekBar.setProgress(flagVolume);
						}
					}
				}else{
					player = Player.getInstance(playListener, skbProgress, Player.playMode, getActivity());
					if (!StringUtils.isEmpty(musicUrl)) {
						// Not a user action, so getPlayIndex keeps the current index.
						new PlayLoader(true,false).executeWithParallel("current");
					}
					setMusicName(musicName);
					Log.i(tag, "player is null: ");
				}
			}
			
			//cast
			showCastSeekBar(mCastManager.isReady());
			
		} catch (Exception e) {
			Log.e(tag, "onResume --> setMusicName", e);
		}

		super.onResume();
	}

	/**
	 * Tears down per-instance resources: pending toasts, cast registrations, the shown bitmap and
	 * the cover executor. The shared player is released only when notifications are off and no
	 * other instance remains, so with notifications on, playback continues after the screen
	 * closes.
	 */
	@Override
	public void onDestroy() {
		mHandler.removeMessages(HANDLE_WHAT_SHOW_TOAST);
		mCastManager.removeConsumer(this);
		mCastManager.removeConsumer(mCastDialog);

		if (currentBitmap != null && !currentBitmap.isRecycled()) {
			currentBitmap.recycle();
		}
		
		try {
			// shutdownNow interrupts running cover loads and discards queued ones; once executor
			// is null, loadMusicThumbnail stops submitting.
			if (executor != null && (!executor.isShutdown() || !executor.isTerminated())) {
				executor.shutdownNow();
				executor = null;
			}

			// instanceCount still includes this instance, so <= 1 means no other player fragment
			// exists.
			if (!showNotification && player != null && instanceCount.get() <= 1) {
				player.clearPlayer();
				player = null;
			}
		} catch (Exception e) {
		}
	
	   instanceCount.decrementAndGet();
		
		super.onDestroy();
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	/**
	 * Saves the current path and name with the fragment state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("currentPalyUrl", musicUrl);
		outState.putString("musiceName", musicName);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Leaving the screen posts the notification when a track is playing or paused and
	 * notifications are enabled, and flags the volume bar for restoring. If nothing plays, the
	 * list's play state becomes CLOSE instead. isPause is set last, so setDisplayName sees the new
	 * state for later tracks.
	 */
	@Override
	public void onPause() {
		isFragmentVisible = false;
		if (player != null && (player.isPlaying() || player.isPause) && showNotification) {
			showNotification(musicName);
			needRecoverVolume = true;
		}
		else if(!(player != null && player.isPlaying())){
			if(Player.musicList != null){
				Player.musicList.updateMusicPlayState(PlayState.CLOSE);
			}
		}
		isPause = true;
		super.onPause();
	}

	/**
	 * Stops the player and marks it paused. Progress, time and button are reset on the main
	 * thread, because callers include PlayLoader's background thread and Player's error callback.
	 * A visible notification is reposted so it shows the play button.
	 */
	private void stop() {
		player.stop();
		player.isPause = true;
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				skbProgress.setProgress(0);
				skbProgress.setSecondaryProgress(0);
				showMusicTime("");
				showPlayButton();
				
				if (isNotificationShowing) {
					showNotification(musicName);
				}

				if(Player.musicList != null){
					Player.musicList.updateMusicPlayState(PlayState.PAUSE);
				}
			}
		});
	}

	/**
	 * Puts a cover into the current notification. It does nothing unless a notification is showing
	 * with its custom views, and from Jelly Bean the big view as well. Decoding is subsampled and
	 * runs on the calling thread; an out-of-memory error leaves the old cover. The views and the
	 * repost run on the main thread, through the service binder when bound, otherwise through
	 * NotificationManager.
	 */
	@SuppressLint("NewApi")
	private void changeNotificationAlbum(final File cover) {
		try {
			if (!isNotificationShowing){
				return;
			}

			if (mNotification == null || mNotification.contentView == null
					|| (isJellyBeanOrAbove && mNotification.bigContentView == null)) {
				return;
			}

			if (cover != null) {
				Bitmap bitmap = null;

				try {
					bitmap = decodeSampledBitmapFromFile(cover.getAbsolutePath());
				} catch (OutOfMemoryError oe) {
					Log.e(tag, "load bitmap outOfMemory exception");
					// Do nothing, just ignore.
				}

				final Bitmap bt = bitmap;
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							if (bt != null) {
								mNotification.contentView.setImageViewBitmap(R.id.music_album_notification, bt);

								if (isJellyBeanOrAbove) {
									mNotification.bigContentView.setImageViewBitmap(R.id.music_album_notification, bt);
								}

								if (mBinder != null) {
									mBinder.showNotification(NOTIFICATION_ID, mNotification);
								} else {
									mNotificationManager.notify(NOTIFICATION_ID, mNotification);
								}

							}
						} catch (Exception e) {
							Log.e(tag, e.getMessage(), e);
						}
					}
				});
			}
		} catch (Exception e) {
			Log.e(tag, "showNotification decode bitmap exception ", e);
		}
	}

	/**
	 * Synchronous cover lookup for showNotification, for network lists only. It reads the current
	 * track's cached thumbnail from the device cache folder and decodes it at full size. Returns
	 * null when there is no network list, the file is not cached yet or anything fails;
	 * showNotification then falls back to ThumbnailLoader.
	 */
	private Bitmap tryGetThumbnailFile() {
		    Bitmap bitMap = null;
		    try {
				if (Player.musicList == null){
					return null;
				}
				WdFile file = Player.musicList.getWdFile(player.getMusicIndex());
				Device device = file.getDevice();
				String type = file.getDiskKey("i1024s1", 1);
				String deviceThumbnailKey = FileUtils.getParent(file.fullPath);
				File deviceThumbnailDir = mWdFilesApplication.getWdFileManager().getThumbnailCacheDir(device.id, deviceThumbnailKey);
				File thumbnailFile = new File(deviceThumbnailDir, type);
				if (thumbnailFile.exists() && thumbnailFile.isFile()){
					bitMap = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath());
				}
			} catch (Exception e) {
				Log.e(tag, "isThumbnailExit exception ", e);
			}
		 return bitMap;
	}
	/**
	 * Queues an alert with a callback for the handler. The callback passes through a single field,
	 * so a second call before the first message is handled replaces it.
	 */
	public void showAlertDialog(String message, Runnable runnable) {
		Message msg = Message.obtain(mHandler, HANDLE_WHAT_SHOW_DAILOG);
		mExceptionCallback = runnable;
		msg.obj = message;
		msg.sendToTarget();
	}
	
	/**
	 * Loads a network track's cover on the executor. A cached or downloaded thumbnail is shown,
	 * put into the notification and sent to the cast manager as a cover URL; otherwise the
	 * placeholder is shown. Nothing happens once onDestroy has cleared the executor.
	 */
	private void loadMusicThumbnail(final WdFile wdFile) {
		if(wdFile == null){
			return;
		}
		Runnable task = new Runnable() {

			@Override
			public void run() {
				try {
					final File thumbnailFile = getThumbnailFile(wdFile);
					if (thumbnailFile != null && thumbnailFile.isFile() && thumbnailFile.exists()){
						setThumbnail(thumbnailFile);
						changeNotificationAlbum(thumbnailFile);
						mCastManager.setMusicCover(getThumbnailUrl());
					}else {
						setThumbnail(null);
					}
				}catch (Exception e) {
					mActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (mCover != null) {
								try {
									mCover.setImageResource(R.drawable.ic_music_player_thumbnail_placeholder);
								} catch (Exception e) {
									Log.e(tag, "get muisc thumbnail exception ", e);
								}
							}
						}
					});
				}
			}
		};
		
		if (executor != null) {
			executor.submit(task);
		}
	}
	
	/**
	 * Local-file variant with the same flow, except that a missing thumbnail leaves the cover
	 * unchanged and nothing is sent to the cast manager.
	 */
	private void loadMusicThumbnail(final File file) {
		if(file == null){
			return;
		}
		Runnable task = new Runnable() {
    		
			@Override
			public void run() {
				try {
					final File thumbnailFile = getThumbnailFile(file);
					if (thumbnailFile != null && thumbnailFile.isFile() && thumbnailFile.exists()){
						setThumbnail(thumbnailFile);
						changeNotificationAlbum(thumbnailFile);
					}
				}catch (Exception e) {
					mActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							try {
								mCover.setImageResource(R.drawable.ic_music_player_thumbnail_placeholder);
							} catch (Exception e) {
								Log.e(tag, "get muisc thumbnail exception ", e);
							}
						}
					});
				}
			}            
		};
		
		if (executor != null) {
			executor.submit(task);
		}
	}
	
	/**
	 * Builds the URL the cast device fetches the current network track's cover from. On a LAN the
	 * device's streaming URL is used over http, with user credentials appended when a domain
	 * address is set. Over the WAN the request is signed with a SHA digest of the user auth, the
	 * path from /api/ on and the user id parameter. Local lists give null. On any exception, the
	 * last cast stream URL is returned.
	 */
	private String getThumbnailUrl(){
		try {
			String url = null;
			if(Player.musicList != null){
				WdFile file = Player.musicList.getWdFile(player.getMusicIndex());
				Device device = file.getDevice();
				if (device == null){
					return null;
				}
				boolean lanDevice = false;
				WdFilesApplication application = (WdFilesApplication) mActivity
						.getApplication();
				// A device missing from the map is treated as not on the LAN.
				if (application.deviceLanWanMap.get(device.orionDeviceId) != null) {
					lanDevice = (boolean) application.deviceLanWanMap
							.get(device.orionDeviceId);
				}
				 String encodedPath = UrlConstant.encodePath(file.fullPath);
				 if(lanDevice){
						url = UrlConstant.orionDeviceFormat(
								"%s/api/1.0/rest/file_contents%s?format=${FORMAT}",
								device.getStreamingLanUrl(),
								encodedPath).replaceFirst("https://", "http://");
						
						if (!TextUtils.isEmpty(device.domainAddress)) {
							url = UrlConstant.appendAuth(url,device.deviceUserId, device.deviceUserAuth);
						}
				}else {

					String file_cotents = UrlConstant.format(
							"%s/api/1.0/rest/file_contents%s?format=${FORMAT}",
							device.getWanUrl(true), encodedPath);
					// The signed string uses the decoded form of the path and query.
					String decode_file_cotents = URLDecoder.decode(file_cotents, "UTF-8");
					String part_path = decode_file_cotents.substring(decode_file_cotents
							.indexOf("/api/"));
					
					StringBuffer buffer = new StringBuffer();
					String xmlStr = buffer.append(device.deviceUserAuth).append(part_path)
							.append("&").append("device_user_id=")
							.append(device.deviceUserId).toString();

					String auth = CryptoUtils.getSHADigestString(xmlStr);
					url = UrlConstant.appendRequestAuth(file_cotents, device.deviceUserId,
							auth);
					
				}
				// The thumbnail type is appended last, after any auth parameters.
				url = url + String.format("&tn_type=%s", "i1024s1");
			}
			return url;
		} catch (Exception e) {
			Log.e(tag, "getThumbnailUrl", e);
		}
		return mCurrentCastUrl;
	}
	
	/**
	 * Shows a cover file in mCover. Decoding runs on the calling worker thread and the view update
	 * on the main thread. A null file, or one that fails to decode, shows the placeholder.
	 */
	private void setThumbnail(final File thumbnail) {
		if (thumbnail == null) {
			Log.i(tag, "get muisc " + thumbnail + " thumbnail is null ");
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						mCover.setImageResource(R.drawable.ic_music_player_thumbnail_placeholder);
						mCover.bringToFront();
					} catch (Exception e) {
						Log.e(tag, "get muisc thumbnail exception ", e);
					}
				}
			});
		} else {
			final Bitmap	bitmap = BitmapFactory
					.decodeFile(thumbnail.getAbsolutePath());
			
			if (bitmap != null) {
				//获取专辑图片的主调色
				ColorArt colorArt = new ColorArt(bitmap);
				
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try {
							// The new bitmap is set before the old one is recycled, so the view
							// never draws a recycled bitmap.
							Bitmap oldBitmap = currentBitmap;
							currentBitmap = bitmap;
							
							if (currentBitmap != null && !currentBitmap.isRecycled()) {
								mCover.setImageBitmap(currentBitmap);
							}
							
							if (oldBitmap != null && !oldBitmap.isRecycled()) {
								oldBitmap.recycle();
							}
						} catch (Exception e) {
							Log.e(tag, "get muisc thumbnail exception ", e);
						}
					}
				});
			} else {
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try {
							mCover.setImageResource(R.drawable.ic_music_player_thumbnail_placeholder);
						} catch (Exception e) {
							Log.e(tag, "get muisc thumbnail exception ", e);
						}
					}
				});
			}
		}
	}

    
    /**
     * Pauses the local player if it is playing, and the cast session in either case.
     */
    public void pauseRemotePlayer()
    {

		if(player!=null&&player.isPlaying()){
			player.pause();
        }
        mCastManager.pause();

    }
	/**
	 * Finds the views of the freshly inflated layout and attaches listeners. It must run after
	 * mAudioManager is set, because the volume bar is sized from the music stream.
	 */
	private void initViewAndListener() {
		progressbarLayout = (LinearLayout) mContentView.findViewById(R.id.layout_progressbar);
		musicLayout = (MusicRelativeLayout)mContentView.findViewById(R.id.layout_music_player);
		
		// The loading overlay stays hidden until PlayLoader.onPreExecute shows it.
		progressbarLayout.setVisibility(View.INVISIBLE);
		
		playMusic = (ImageView) mContentView.findViewById(R.id.play_music);
		if (playMusic != null) {
			playMusic.setOnClickListener(mButtonListener);
		}

		pauseMusic = (ImageView) mContentView.findViewById(R.id.pause_music);
		if (pauseMusic != null) {
			pauseMusic.setOnClickListener(mButtonListener);
		}

		playNextMusic = (ImageView) mContentView.findViewById(R.id.next_music);
		if (playNextMusic != null) {
			playNextMusic.setOnClickListener(mButtonListener);
			playNextMusic.setOnLongClickListener(new ClickLongEvent());
			playNextMusic.setOnTouchListener(new TouchEvent());
		}

		playPrevMusic = (ImageView) mContentView.findViewById(R.id.prev_music);
		if (playPrevMusic != null) {
			playPrevMusic.setOnClickListener(mButtonListener);
			playPrevMusic.setOnLongClickListener(new ClickLongEvent());
			playPrevMusic.setOnTouchListener(new TouchEvent());
		}

		skbProgress = (SeekBar) mContentView.findViewById(R.id.skbProgress);
		if (skbProgress != null) {
			skbProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());
			// The progress bar works in percent; SeekBarChangeEvent turns it into milliseconds.
			skbProgress.setMax(100);
		}
		
		//cast
		controlCast_seekBar = (SeekBar) mContentView.findViewById(R.id.controlCast_skbProgress);
		if (controlCast_seekBar != null) {
			controlCast_seekBar.setOnSeekBarChangeListener(new ControlCastSeekBarChangeEvent());
			controlCast_seekBar.setProgress(0);
			controlCast_seekBar.setMax(100);
		}
		
		shuffle = (ImageView) mContentView.findViewById(R.id.shuffle);
		if (shuffle != null) {
		   shuffle.setOnClickListener(mButtonListener);
		}
		order = (ImageView) mContentView.findViewById(R.id.order);
		if (order != null && mButtonListener != null) {
		  order.setOnClickListener(mButtonListener);
		}
		changeButtonSrc(Player.playMode);

		mArtistNameTextView = (TextView) mContentView.findViewById(R.id.music_artist);
		
		mSongNameTextView = (TextView) mContentView.findViewById(R.id.music_song);

		mAlbumNameTextView = (TextView) mContentView.findViewById(R.id.music_album);

		mMusicTime = (TextView) mContentView.findViewById(R.id.music_time_played);
		allMusicTime = (TextView)mContentView.findViewById(R.id.music_time_all);

		mVolumeSeekBar = (SeekBar) mContentView.findViewById(R.id.seekbar_volume);
		if (mVolumeSeekBar != null) {
			// The volume bar uses stream units directly: with a stream maximum of 15, the bar runs
			// from 0 to 15 and each step is one volume step.
			mVolumeSeekBar.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		}

		int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (mVolumeSeekBar != null) {
			mVolumeSeekBar.setProgress(currentVolume);
			mVolumeSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		}
		flagVolume = currentVolume;
		mCover = (ImageView) mContentView.findViewById(R.id.music_cover);

		if (mActivity != null && mActivity.isPhone()) {
			// Phone close button: clears the folder selection, stops and releases the shared
			// player, leaves the activity, stops casting and clears the application's media list.
			mCloseView = mContentView.findViewById(R.id.close_container);

			if (mCloseView != null) {
				mCloseView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						MyDeviceActivity myDeviceActivity = mWdFilesApplication.getMyDeviceActivity();
						if (myDeviceActivity != null) {
							myDeviceActivity.getFolderListFragment().cleanSelection();
						}
						// back to list fragment
						MusicPlayerFragment fragment = MusicPlayerFragment.this;
						if (fragment != null) {
							MusicPlayerActivity mMusicPlayerActivity = (MusicPlayerActivity) fragment.getActivity();
							if (mMusicPlayerActivity != null) {
								if (player != null) {
									player.stop();
									player.clearPlayer();
								}

								player = null;
								mMusicPlayerActivity.onBackPressed();
							}
							if (mCastManager != null) {
								mCastManager.stopPlay();
							}

							mWdFilesApplication.setMediaList(null);
						}
					}

				});
			}
		}
	}

	/**
	 * Shows the last path segment without its extension, so /music/a/song.mp3 becomes song.
	 */
	private void setMusicName(String filePath) {
		if (filePath != null) {
			int index = filePath.lastIndexOf("/");
			musicName = filePath.substring(index + 1);

			if (!StringUtils.isEmpty(musicName)) {
				musicName = FileUtils.getNameWithoutExtension(musicName);
			}

			mSongNameTextView.setText(musicName);
			setArtistAndAlbumNames();
		}
	}

	/**
	 * Rebuilds musicName, mArtistName and mAlbumName for an index. For a network list the metadata
	 * title wins, falling back to the file name without extension; a local list uses the file name
	 * as is. Debug builds prefix the position, so index 2 of 10 gives (3/10) Title. justShow
	 * updates the views directly and must come from the main thread; otherwise a message carries
	 * the index so the handler can drop it if the track has changed.
	 */
	private void setMusicName(int selectIndex, boolean justShow) {
		musicName = null;
		mArtistName = null;
		mAlbumName = null;

		if (Player.musicList != null) {
			MediaData musicData = Player.musicList.getData(selectIndex);
			if (musicData != null) {
				String title = musicData.musicTitle;

				if (!StringUtils.isEmpty(title)) {
					musicName = title;
				}
				
				mArtistName = musicData.musicArtist;
				mAlbumName = musicData.musicAlbum;
			}

			if (StringUtils.isEmpty(musicName)) {
				musicName = Player.musicList.getFileName(selectIndex);

				if (musicName != null) {
					musicName = FileUtils.getNameWithoutExtension(musicName);
				}
			}
		} else if (Player.fileList != null) {
			musicName = Player.fileList[selectIndex].getName();
		}

		int listSize = Player.getSize();
		if (Log.DEBUG.get() && !TextUtils.isEmpty(musicName)) {
			musicName = "(" + (selectIndex + 1) + "/" + listSize + ") " + musicName;
		}

		if (justShow || mHandler == null) {
			if (mSongNameTextView != null && musicName != null) {
				mSongNameTextView.setText(musicName);
			}
			setArtistAndAlbumNames();
			
			if (mArtistNameTextView != null) {
				ViewParent parent = mArtistNameTextView.getParent();
				if (parent != null) {
					parent.requestLayout();
				}
			}
		} else {
			Message msg = new Message();
			msg.what = HANDLE_WHAT_SHOW_NAME;
			msg.arg1 = selectIndex;
			msg.obj = new String[] { musicName, mArtistName, mAlbumName };
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Sends the current track to the cast device once a session is ready, pausing local playback
	 * first. Does nothing until PlayLoader has set mCurrentCastUrl.
	 */
	public void castMusic() {
		if (TextUtils.isEmpty(mCurrentCastUrl)) {
			return;
		}
		
		if (mCastManager != null && mCastManager.isReady()) {
			if(player != null){
				if (player.isPlaying()) {
					player.pause();
				}
			}
			mCastManager.sendAudio(musicName,mCurrentCastUrl);
		}
	}
	
	/**
	 * The play and pause buttons swap visibility through the host activity's setVisibility helper.
	 */
	private void showPauseButton() {
		mActivity.setVisibility(pauseMusic, View.VISIBLE);
		mActivity.setVisibility(playMusic, View.GONE);
	}
	
	private void showPlayButton() {
		mActivity.setVisibility(playMusic, View.VISIBLE);
		mActivity.setVisibility(pauseMusic, View.GONE);
	}

	//cast
	private void showCastSeekBar(boolean castMode){
		if (controlCast_seekBar != null) {
			 controlCast_seekBar.setProgress(0);
			 controlCast_seekBar.setVisibility(castMode ? View.VISIBLE : View.GONE);
			 if (castMode) {
				player.pause();
			 }
		}
		if (skbProgress != null) {
			 skbProgress.setVisibility(castMode ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * Handles the control buttons. Next and prev act only when the active list has entries. Play
	 * and pause go to the cast manager when a session is ready, otherwise to the local player, and
	 * the button flips at once. Shuffle and order step the play mode, and changeButtonSrc both
	 * redraws and saves it.
	 */
	private View.OnClickListener mButtonListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			try {
				switch (v.getId()) {
				case R.id.next_music:
					if(player==null){
						return;
					}
					if(Player.musicList == null && Player.fileList != null && Player.fileList.length > 0){
						player.playNextAudio(true);
					}else if (Player.musicList != null && Player.musicList.getSize() > 0) {
						player.playNextAudio(true);
					}
					Player.getSize();
					break;
				case R.id.prev_music:
					if(player==null){
						return;
					}
					if(Player.musicList == null && Player.fileList != null && Player.fileList.length > 0){
						player.playPrevAudio();
					}else if (Player.musicList != null && Player.musicList.getSize() > 0) {
						player.playPrevAudio();
					}
					Player.getSize();
					break;
				case R.id.play_music:
					if (mCastManager != null && mCastManager.isReady()) {
						mCastManager.play();
					}else if(player != null){
						player.play(true);
					}
					showPauseButton();
					break;
				case R.id.pause_music:
					if (mCastManager != null && mCastManager.isReady()) {
                        pauseRemotePlayer();
                    }else if (player != null) {
                    	player.pause();
						if(Player.musicList != null){
							Player.musicList.updateMusicPlayState(PlayState.PAUSE);
						}
					}
					showPlayButton();
					break;
				case R.id.shuffle:
					Player.playMode = Player.playMode.switchShuffle();
					changeButtonSrc(Player.playMode);
					break;
				case R.id.order:
					Player.playMode = Player.playMode.switchOrder();
					changeButtonSrc(Player.playMode);
					break;
				}
			} catch (Exception e) {
				Log.i(tag, e.getMessage(), e);
			}
		}
	};

	/**
	 * Shows the mode by swapping button backgrounds: the down drawables replace the selectors on
	 * the buttons that reflect the mode. Modes not listed, such as ListShuffleCycle, set both.
	 * Each call also saves the mode, so the preference follows every redraw.
	 */
	private void changeButtonSrc(PlayMode model) {
		if (shuffle != null && order != null) {
			if (model == PlayMode.order) {
				shuffle.setBackgroundResource(R.drawable.shuffle_selector);
				order.setBackgroundResource(R.drawable.repeat_selector);
			}else if(model == PlayMode.ListCycle){
				shuffle.setBackgroundResource(R.drawable.shuffle_selector);
				order.setBackgroundResource(R.drawable.ic_repeat_down);
			}else if (model == PlayMode.SingleCycle) {
				shuffle.setBackgroundResource(R.drawable.shuffle_selector);
				order.setBackgroundResource(R.drawable.ic_repeat_1_down);
			}else if (model == PlayMode.Shuffle){
				shuffle.setBackgroundResource(R.drawable.ic_shuffle_down);
				order.setBackgroundResource(R.drawable.repeat_selector);
			}else{
				shuffle.setBackgroundResource(R.drawable.ic_shuffle_down);
				order.setBackgroundResource(R.drawable.ic_repeat_down);
			}
		}
		savePlayerPlayModel();
	}
	
	/**
	 * Tracks whether next or prev is held: a touch down sets fastPlay's loop condition and a touch
	 * up clears it. Returning false lets click and long click still fire.
	 */
	class TouchEvent implements View.OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try {
				if (v == playNextMusic || v == playPrevMusic) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						isFast = true;
					}else if (event.getAction() == MotionEvent.ACTION_UP) {
						isFast = false;
					}
				}
			} catch (Exception e) {
				Log.i(tag, e.getMessage(), e);
			}
				return false;
		}
		
	}
	
	/**
	 * Seeks through the current track on a background thread while a button is held. Every 500 ms
	 * the position moves by musicStep, clamped between 0 and the duration, and the loop ends on
	 * release or when the player stops playing. The bar change is in percent: a 10000 ms step on a
	 * 200000 ms track adds 5, while tracks longer than 1000000 ms round it down to 0.
	 */
	private void fastPlay(final int space) {

		musicStep = space;
		new Thread() {
			public void run() {
				try {
					while (isFast) {
						if (player.mediaPlayer == null || !player.mediaPlayer.isPlaying()) {
							return;
						}
						int position = player.mediaPlayer.getCurrentPosition();
						int fastProgress = skbProgress.getProgress();
						position += musicStep;
						fastProgress += (musicStep * 100) / player.mediaPlayer.getDuration();
						if (position > player.mediaPlayer.getDuration()){
							position = player.mediaPlayer.getDuration();
						}
						if (position < 0){
							position = 0;
						}
						player.mediaPlayer.seekTo(position);
						if (player.isPause){
							skbProgress.setProgress(fastProgress);
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
					}
					
				} catch (Exception e) {
					Log.i(tag, e.getMessage(), e);
				}
			};
		}.start();
	}
	
	/**
	 * A long press on next or prev starts a 10 second fast seek in that direction. Returning true
	 * consumes the long press, so no click follows to skip the track.
	 */
	class ClickLongEvent  implements View.OnLongClickListener{

		@Override
		public boolean onLongClick( View v) {
			try {
				if (v == playNextMusic) {
					if( player!=null){
						fastPlay(10000);
					}
				} else if (v == playPrevMusic) {
					if(player!=null){
						fastPlay(-10000);
					}
				}
			} catch (Exception e) {
				Log.i(tag, e.getMessage(), e);
			}
			return true;
			}
	}
	
	//cast
	 class ControlCastSeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		/**
		 * On release, the percent position goes to the cast device, but only while a session is
		 * ready.
		 */
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			 try {
				 if(mCastManager != null && mCastManager.isReady()){
	        			mCastManager.changePlayPosition(seekBar.getProgress());
	        		}
			} catch (Exception e) {
				Log.i(tag, e.getMessage(), e);
			}
		}

	}
	 
	/**
	 * Maps the percent bar to milliseconds and seeks only when the user lets go. The conversion
	 * also runs for programmatic changes, so the time label follows the player: 25 percent of a
	 * 240000 ms track is 60000 ms. The int product of progress and duration stays in range for
	 * tracks up to about 21474836 ms.
	 */
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener{

		int progress = 0;
		int fastProgress = 0;

		@Override
		public void onProgressChanged(SeekBar seekBar, int c_progress, boolean fromUser) {
			try {
				
					if (player != null) {
						if (player.mediaPlayer != null) {
							fastProgress = progress = (c_progress * player.mediaPlayer.getDuration()) / seekBar.getMax();
							if (player != null) {
								if (player.getDuration() > 0) {
									String time = Player.buildTime(player.getDuration(), progress);
									showMusicTime(time);
								}
							}
						}
					}
			} catch (Exception e) {
				Log.i(tag, e.getMessage(), e);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// fastProgress holds the last position computed in onProgressChanged.
			if (player != null && player.mediaPlayer != null) {
				player.mediaPlayer.seekTo(fastProgress);
			}
		}

	}

	/**
	 * True only for a view that exists, is enabled and is visible.
	 */
	public boolean isViewAvailable(View view) {
		if (view != null) {
			return view.isEnabled() && (view.getVisibility() == View.VISIBLE);
		}
		return false;
	}

	/**
	 * Builds fresh custom views for every post, so name, button state and cover match the player
	 * at that moment. The buttons fire the broadcasts from initNotificationPendingIntent; below
	 * Honeycomb the panel is hidden. From Honeycomb on, a player is required, because its state
	 * picks play or pause. The cover comes from the cached thumbnail when present, else a default
	 * image, and ThumbnailLoader fetches the real one afterwards.
	 */
	@SuppressLint("NewApi")
	public void showNotification(String name) {
		try {
			if (mNotificationManager != null && mNotification != null) {
				mNotification.contentView = new RemoteViews(mActivity.getPackageName(), R.layout.music_player_notification);
				mNotification.contentView.setTextViewText(R.id.music_name_notification, name);

				if (isHONEYCOMBAbove) {
					// The play button shows only when the player is paused and not playing; any
					// other state shows pause.
					if (player.isPause && !player.isPlaying()) {
						mNotification.contentView.setViewVisibility(R.id.play_music_but, View.VISIBLE);
						mNotification.contentView.setViewVisibility(R.id.pause_music_but, View.GONE);
					} else {
						mNotification.contentView.setViewVisibility(R.id.play_music_but, View.GONE);
						mNotification.contentView.setViewVisibility(R.id.pause_music_but, View.VISIBLE);
					}

					mNotification.contentView.setOnClickPendingIntent(R.id.play_music_but, pauseOrPlayPendingIntent);
					mNotification.contentView.setOnClickPendingIntent(R.id.pause_music_but, pauseOrPlayPendingIntent);
					mNotification.contentView.setOnClickPendingIntent(R.id.play_prev_music_but, playPrePendingIntent);
					mNotification.contentView.setOnClickPendingIntent(R.id.play_next_music_but, playNextPendingIntent);
					mNotification.contentView.setOnClickPendingIntent(R.id.close_music_but, closePendingIntent);

					if (isJellyBeanOrAbove) {
						mNotification.bigContentView = new RemoteViews(mActivity.getPackageName(), R.layout.music_player_notification_big);
						mNotification.bigContentView.setTextViewText(R.id.music_name_notification, name);

						if (player.isPause && !player.isPlaying()) {
							mNotification.bigContentView.setViewVisibility(R.id.play_music_but, View.VISIBLE);
							mNotification.bigContentView.setViewVisibility(R.id.pause_music_but, View.GONE);
						} else {
							mNotification.bigContentView.setViewVisibility(R.id.play_music_but, View.GONE);
							mNotification.bigContentView.setViewVisibility(R.id.pause_music_but, View.VISIBLE);
						}

						mNotification.bigContentView.setOnClickPendingIntent(R.id.play_music_but, pauseOrPlayPendingIntent);
						mNotification.bigContentView.setOnClickPendingIntent(R.id.pause_music_but, pauseOrPlayPendingIntent);
						mNotification.bigContentView.setOnClickPendingIntent(R.id.play_prev_music_but, playPrePendingIntent);
						mNotification.bigContentView.setOnClickPendingIntent(R.id.play_next_music_but, playNextPendingIntent);
						mNotification.bigContentView.setOnClickPendingIntent(R.id.close_music_but, closePendingIntent);
					}
				} else {
					mNotification.contentView.setViewVisibility(R.id.music_operation_panel, View.GONE);
				}

				Bitmap cover = tryGetThumbnailFile();
				if (cover != null) {
					mNotification.contentView.setImageViewBitmap(R.id.music_album_notification, cover);
					if (isJellyBeanOrAbove) {
						mNotification.bigContentView.setImageViewBitmap(R.id.music_album_notification, cover);
					}
				}else {
					mNotification.contentView.setImageViewResource(R.id.music_album_notification, R.drawable.ic_music_album_default);
					if (isJellyBeanOrAbove) {
						mNotification.bigContentView.setImageViewResource(R.id.music_album_notification, R.drawable.ic_music_album_default);
					}
				}

				// The bound service posts the notification when available; NotificationManager
				// serves until the binder arrives.
				if (mBinder != null) {
					mBinder.showNotification(NOTIFICATION_ID, mNotification);
				} else {
					mNotificationManager.notify(NOTIFICATION_ID, mNotification);
				}

				isNotificationShowing = true;

				if (cover == null) {
					// Started after isNotificationShowing is set, because changeNotificationAlbum
					// ignores the result otherwise.
					new ThumbnailLoader().execute();
				}

			}
		} catch (Exception e) {
			Log.e(tag, "showNotification --> notify ", e);
		}
	}

	/**
	 * Two-pass decode: the first pass reads only the bounds, and the second decodes with the
	 * sample size derived from them.
	 */
	private Bitmap decodeSampledBitmapFromFile(String mediaUrl) {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mediaUrl, options);
		options.inSampleSize = calculateInSampleSize(options);
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(mediaUrl, options);
	}

	/**
	 * Picks a subsample factor for the 200 by 200 target from the shorter side, then raises it
	 * until the pixel count fits within twice the target area. A 1000 by 800 image gives
	 * round(800/200) = 4, and 800000/16 = 50000 is under the 80000 cap. A 3000 by 400 image starts
	 * at 2 and climbs to 4, since 1200000/16 = 75000. Images within the target keep 1.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options) {
		int inSampleSize = 1;

		final int height = options.outHeight;
		final int width = options.outWidth;

		if (height > mImageHeight || width > mImageWidth) {
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) mImageHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) mImageWidth);
			}

			final float totalPixels = width * height;
			final float totalReqPixelsCap = mImageWidth * mImageHeight * 2;

			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}
		}

		return inSampleSize;
	}

	/**
	 * Cancels the notification through every route that may have posted it: the service binder,
	 * the stored manager and a manager from the given context. Static so it works without an
	 * instance; exceptions are logged.
	 */
	public static void dismissNotification(Context context) {
		try {
			if (mBinder != null) {
				mBinder.cancelNotification(NOTIFICATION_ID);
			}
			Log.e(tag, "dismissNotification --> cancel " + NOTIFICATION_ID);
			if (mNotificationManager != null) {
				mNotificationManager.cancel(NOTIFICATION_ID);
			}
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			notificationManager.cancel(NOTIFICATION_ID);
			
			isNotificationShowing = false;
		} catch (Exception e) {
			Log.e(tag, "dismissNotification --> cancel ", e);
		}
	}
	
	/**
	 * Static exit path: removes the notification and releases the shared player.
	 */
	public static void exitMusicPlayer(Context context) {
		dismissNotification(context);
		if (player != null) {
			player.clearPlayer();
		}
	}
	
	/**
	 * Applies orientation-specific layout on tablets. Phones, and a large pad in portrait inside
	 * MyDeviceActivity, keep what they have. The console rows differ per orientation, so after
	 * rebuilding, the progress bar, time labels, volume bar and buttons are looked up again and
	 * rebound, carrying over their current values.
	 */
	public void onConfigurationChangedInternal(int orientation) {
		if (DisplayUtils.isPhone(application)) {
			return;
		}
		if (DisplayUtils.isLargePad(application) && !isNeedFillAllScreen() && orientation == Configuration.ORIENTATION_PORTRAIT) {
			return;
		}
		initTextSizesIfNeeded();
		// Index 1 for portrait and 0 for landscape, matching the cached rows and text sizes.
		int statusIndex = orientation == Configuration.ORIENTATION_PORTRAIT ? 1 : 0;
		if (mArtistTextSizes != null) {
			mArtistNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mArtistTextSizes[statusIndex]);
		}
		if (mSongNameTextView != null) {
			mSongNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSongTextSizes[statusIndex]);
		}
		if (mAlbumNameTextView != null) {
			mAlbumNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mAlbumTextSizes[statusIndex]);
		}
		if (isNeedFillAllScreen()) {
			buildPlayConsole_fullScreen(DisplayUtils.isLargePad(mWdFilesApplication));
		}else {
			buildPlayConsole_rightPane(DisplayUtils.isLargePad(mWdFilesApplication));
		}

		initMusicProgressBar();
		initTimeTextViews();
		initVolumeProgressBar();
		initControls();
		changeButtonSrc(Player.playMode);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		onConfigurationChangedInternal(newConfig.orientation);
	}

	/**
	 * Returns true when the host should handle back itself: with no player, or with a player
	 * inside MusicPlayerActivity. When the pause button is hidden, the notification is posted. On
	 * a full-screen tablet host showing the music tab, the music list is regenerated and the
	 * right-hand player pane is shown. Errors return false.
	 */
	public boolean onBackPressed() {
		try {
			boolean back2Default = true;
			if (player != null) {
				if (pauseMusic.getVisibility() != View.VISIBLE) {
					showNotification(musicName);
				} else if (isNeedFillAllScreen() && !mActivity.isPhone()) {
					final MyDeviceActivity myDeviceActivity = mWdFilesApplication.getMyDeviceActivity();

					if (myDeviceActivity != null && myDeviceActivity.getCurrentPageIndex() == GlobalConstant.MDActivity.TAB_INDEX_MUSIC) {
						final MediaFragmentManager mediaFragmentManager = myDeviceActivity.getMediaFragmentManager();
						if (mediaFragmentManager != null) {
							MusicTabFragment mediaFragment = (MusicTabFragment) mediaFragmentManager.getMediaFragment(GlobalConstant.MDActivity.TAB_INDEX_MUSIC);
							MediaListAdapter mMediaListAdapter = mediaFragment.mMediaListAdapter;
							WdFileMedia mMusicFileMedia = new WdFileMedia();
							mediaFragment.getGenerateMediaListTask(MimeTypeUtils.OPEN_AUDIO, new Runnable() {
								
								@Override
								public void run() {
									String mediaFragmentName = mediaFragmentManager.getSelectionKey();
									mediaFragmentManager.setMediaPlayingPageName(MusicTabFragment.class.getName());
									mediaFragmentManager.showRightMusic(myDeviceActivity, mediaFragmentName);
									MusicPlayerFragment musicFragment = mediaFragmentManager.getMusicPlayFragment();

									if (musicFragment != null) {
										Bundle bundle = new Bundle();
										// An empty uid makes the re-shown fragment keep the
										// current list instead of loading the application's
										// playlist.
										bundle.putString(INTENT_EXTRA_KEY_UID, "");
										musicFragment.setArguments(bundle);
									}
								}
							}, mMediaListAdapter).execute(new WdFileMedia[] { mMusicFileMedia });
						}
					}
				}

				back2Default = (mActivity != null && mActivity instanceof MusicPlayerActivity);
			}

			return back2Default;
		} catch (Exception e) {
			Log.e(tag, "onBackPressed", e);
		}

		return false;
	}
	/**
	 * Resyncs the volume bar to the music stream after a hardware volume key, if the bar is
	 * usable.
	 */
	public void onKeyUp(int keyCode, KeyEvent event) {
		try {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				if (isViewAvailable(mVolumeSeekBar) && mVolumeSeekBar != null) {
					mVolumeSeekBar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
				}
			}
		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
		}
	}
	/**
	 * The read is delayed by 100 ms, giving the key's change time to reach the stream volume
	 * before it is read.
	 */
	public void onKeyDown(int keyCode, KeyEvent event) {
		try {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				if (isViewAvailable(mVolumeSeekBar) && mVolumeSeekBar != null) {
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							mVolumeSeekBar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
						}
					}, 100);
				}
			}
		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
		}
	}
	

	/**
	 * Saves the mode name under the newer key with a synchronous commit. Skipped while there is no
	 * player.
	 */
	private void savePlayerPlayModel() {
		try {
			if (player != null) {
				SharedPreferences preferences = mActivity.getSharedPreferences(PLAY_MODEL_PREFERENCE, Context.MODE_PRIVATE);
				Player.PlayMode playMode = Player.playMode;
				preferences.edit().putString(PLAY_MODEL_PREFERENCE_KEY2, playMode.name()).commit();
				if (Log.DEBUG.get()) {
					Log.d(tag, "save last play model successful" + " isShuffle: " + playMode);
				}
			}
		} catch (Exception e) {
			Log.e(tag, "save player play model exception ", e);
		}
	}

	// Reads the old PLAY_MODEL_PREFERENCE_KEY when there is no PLAY_MODEL_PREFERENCE_KEY2.
	private Player.PlayMode loadLastPlayModel () {
		// The newer key wins; only without it does the legacy boolean map true to Shuffle and
		// false to order. If reading throws, ret stays empty and valueOf throws
		// IllegalArgumentException to the caller.
		String ret = "";
		try {
			SharedPreferences preferences = mActivity.getSharedPreferences(PLAY_MODEL_PREFERENCE, Context.MODE_PRIVATE);
			if (preferences.contains(PLAY_MODEL_PREFERENCE_KEY2)) {
				ret = preferences.getString(PLAY_MODEL_PREFERENCE_KEY2, Player.PlayMode.ListCycle.name());
			} else {
				boolean isSheffle = preferences.getBoolean(PLAY_MODEL_PREFERENCE_KEY, false);
				if (isSheffle) {
					ret = Player.PlayMode.Shuffle.name();
				} else {
					ret = Player.PlayMode.order.name();
				}
			}
			if (Log.DEBUG.get()) {
				Log.d(tag, "load last play model successful" + " isSheffle: " + ret);
			}
		} catch (Exception e) {
			Log.e(tag, "load last player play model exception ", e);
		}

		return Player.PlayMode.valueOf(ret);
	}

	/**
	 * Built once per fragment from the pool constants; onDestroy shuts it down.
	 */
	private void initLoadThumbnailQueue() {
		try {
			if (executor == null) {
				BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(BLOCK_QUEUE_CAPACITY);
				RejectedExecutionHandler handler = new ThreadPoolExecutor.DiscardOldestPolicy();
				executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, workQueue,
						handler);
			}
		} catch (Exception e) {
			Log.e(tag, "initThumbnailQueue exception ", e);
		}
	}

	/**
	 * Cache path of a local file's thumbnail. The name hashes the path, the modification time and
	 * a fixed suffix, so an edited file gets a new entry. Returns null when mCover's tag names
	 * another file, meaning the user has moved on. Otherwise the path is returned whether or not
	 * it exists, and callers check.
	 */
	private  File getThumbnailFile(File file) {
		if (mCover.getTag() != null && !((File) mCover.getTag()).equals(file)){
			return null;
		}
		
		String type = StringUtils.md5(file.getAbsolutePath() + file.lastModified() + "tn96s1");
		String deviceThumbnailKey = FileUtils.getParent(file.getAbsolutePath());
		File deviceThumbnailDir = mWdFilesApplication.getWdFileManager().getThumbnailCacheDir(
				"Local", deviceThumbnailKey);
		File thumbnailFile = new File(deviceThumbnailDir, type);
		return thumbnailFile;
	}

	private File getThumbnailFile(final WdFile wdFile) {
		// Files on the local device are resolved to a real file, fullPath or else downloadPath,
		// and handled by the File overload.
		if (wdFile!= null && wdFile.getDevice()!=null&&wdFile.getDevice().isLocalDevice()) {
			File file = new File(wdFile.fullPath);
			if(!file.exists()||!file.isFile()){
				file = new File(wdFile.downloadPath);
			}
			if (mCover != null) {
				// The tag is cleared because the File overload casts it to File, and here it may
				// hold a WdFile.
				mCover.setTag(null);
			}
			return getThumbnailFile(file);
		}
		
		// Gives up when the cover now belongs to another track.
		if (mCover.getTag() != null && !((WdFile) mCover.getTag()).equals(wdFile)){
			return null;
		}
		
		Device device = wdFile.getDevice();
		String type = wdFile.getDiskKey("i1024s1", 1);
		String deviceThumbnailKey = FileUtils.getParent(wdFile.fullPath);
		File deviceThumbnailDir = mWdFilesApplication.getWdFileManager().getThumbnailCacheDir(device.id, deviceThumbnailKey);
		File thumbnailFile = new File(deviceThumbnailDir, type);

		// A missing thumbnail is downloaded from the device into the cache folder, which is
		// created first.
		if (!thumbnailFile.exists() || !thumbnailFile.isFile()) {
			OrionDeviceAgent orionDeviceAgent = mWdFilesApplication.getWdFileManager().getDeviceAgent(device);

			if (orionDeviceAgent != null) {
				if (!thumbnailFile.isFile()||!thumbnailFile.exists()) {
					if(!deviceThumbnailDir.exists()){
						deviceThumbnailDir.mkdirs();
					}
					wdFile.setThumbnailTranscode("i1024s1");
					thumbnailFile = orionDeviceAgent.downloadThumbnail(wdFile, thumbnailFile);
				}
				// The download can take a while, so the tag is checked again and the result
				// dropped if the track changed in the meantime.
				if (mCover.getTag() != null) {
					WdFile theFile = (WdFile) mCover.getTag();
					
					if (!theFile.equals(wdFile)) {
						Log.e(tag, "load music for " + theFile + " not for " + wdFile);
						return null;
					}
				}
			}
		}
		
		return thumbnailFile;
	}

	/**
	 * Finds the current track's cover for the notification. The tag is set before the lookup so
	 * getThumbnailFile can detect a track change. The result is applied on the main thread to both
	 * the screen and the notification.
	 */
	private class ThumbnailLoader extends AsyncTask<String, Integer, File> {

		@Override
		protected File doInBackground(String... params) {
			try {
				if (Player.musicList != null) {
					WdFile musicData = Player.musicList.getWdFile(player.getMusicIndex());
					mCover.setTag(musicData);
					return getThumbnailFile(musicData);
				} else if (Player.fileList != null) {
					File file = Player.fileList[player.getMusicIndex()];
					mCover.setTag(file);
					return getThumbnailFile(file);
				}
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(File thumbnail) {
			setThumbnail(thumbnail);
			changeNotificationAlbum(thumbnail);
		}

	}

	/**
	 * Resolves the next index for PlayLoader; -1 means stop. current from a user action keeps the
	 * index and resets the shuffle list. Otherwise, shuffle modes (except on a first play) ask the
	 * player for an index, next and prev move by one with wrap-around, SingleCycle keeps the
	 * index, and any other to keeps it and resets the shuffle index. The tab-7 branch also calls
	 * loadData near either end.
	 */
	private int getPlayIndex(final String to, final boolean isFirstPlay, final boolean isUserOpt) {
		int selectIndex = player.getMusicIndex();
		
		
			if(StringUtils.isEquals(to, "current") && isUserOpt){
				player.resetSuffleList(Player.getSize(), selectIndex, true);
			}else{

				if(player.getTabIndex()==7){
					if (!isFirstPlay && Player.playMode.isShuffle()) {
						selectIndex = player.getSuffleIndex(Player.getSize(), selectIndex, Player.playMode==PlayMode.ListShuffleCycle, isUserOpt);
					} else if (StringUtils.isEquals(to, "next")) {
						if((Player.playMode==PlayMode.SingleCycle)){

						}else if (selectIndex >= Player.getSize() - loadBeforeEnd) {
							// At the last entry, a user tap or ListCycle wraps to 0, order returns
							// -1 so PlayLoader stops, and other modes stay put. With 20 entries,
							// index 17 or 18 simply advances but still calls loadData while
							// hasMoreData is set.
							if (selectIndex == (Player.getSize() - 1)) {
								if(isUserOpt){
									selectIndex = 0;
								}else if ( Player.playMode == PlayMode.ListCycle) {
									selectIndex = 0;
								}else if ( Player.playMode == PlayMode.order) {
									selectIndex = -1;
								}
							} else {
								selectIndex += 1;
							}
							if (hasMoreData) {
								loadData();
							}
						} else {
							selectIndex += 1;
						}
					} else if (StringUtils.isEquals(to, "prev")) {
						
						if((Player.playMode==PlayMode.SingleCycle)){
						
						}else if (selectIndex <= 0) {
							selectIndex = Player.getSize() - 1;
							if (hasMoreData) {
								loadData();
							}
						} else {
							selectIndex -= 1;
						}
					}else     {
						selectIndex = player.getMusicIndex();
						player.resetSuffleIndex();
						if (selectIndex >= Player.getSize() - loadBeforeEnd && hasMoreData) {
							loadData();
						}
					}
				}
				else{
					// The same rules without paging: with 10 entries, index 9 and a mode that is
					// not a shuffle mode, an automatic next gives 0 under ListCycle and -1 under
					// order.
					if (!isFirstPlay && Player.playMode.isShuffle()) {
						selectIndex = player.getSuffleIndex(Player.getSize(), selectIndex, Player.playMode==PlayMode.ListShuffleCycle, isUserOpt);
					} else if (StringUtils.isEquals(to, "next")) {
						if((Player.playMode==PlayMode.SingleCycle)){
							
						}else 
							if (selectIndex >= Player.getSize() - 1) {
								if(isUserOpt){
									selectIndex =0;
								}else  if (Player.playMode == PlayMode.ListCycle) {
									selectIndex = 0;
								}else if (Player.playMode ==PlayMode.order) {
									selectIndex = -1;
								}
						} else {
							selectIndex += 1;
						}
					} else if (StringUtils.isEquals(to, "prev")) {
						if((Player.playMode==PlayMode.SingleCycle)){
							
						}else if (selectIndex <= 0) {
							// prev from the first entry wraps to the last one.
							selectIndex = Player.getSize() - 1;
						} else {
							selectIndex -= 1;
						}
					}else{
						selectIndex = player.getMusicIndex();
						player.resetSuffleIndex();
					}
				}
			}
		
		return selectIndex;

	}
	
	private Thread loadDataThread = null;
	/**
	 * Fetches more list data on a background thread, at most one fetch at a time. It passes skip
	 * plus current size, which is 20 for skip 0 and 20 items. If the returned list is non-empty
	 * and its size plus skip differs from 20, more data is assumed and the name is refreshed
	 * through the handler; otherwise paging stops.
	 */
	private void loadData(){
		if(isLoadingData){
			return;
		}
		isLoadingData = true;
		loadDataThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					int startIndex = Player.musicList.getSkipNum();
					int listSize = Player.getSize()+ startIndex;
					MediaList loadedDataList = Player.musicList.fetchMoreData(listSize);
					Log.d(tag, "loadMusicData finished ");
					if( loadedDataList!= null && loadedDataList.getSize() != 0 && (listSize != loadedDataList.getSize() + startIndex)) {
						hasMoreData = true;
						setMusicName(player.getMusicIndex(), false);
					} else {
						hasMoreData = false;
					} 
				} catch (Exception e) {
					Log.e(tag, "loadDataTask exception ", e);
				} finally {
					isLoadingData = false;
				}
			}
		});
		loadDataThread.start();
	}

	/**
	 * Loads and starts one track off the main thread. The single argument is the direction for
	 * getPlayIndex; the flags say whether this is the first play and whether a user caused it.
	 */
	private class PlayLoader extends AsyncTask<String, Integer, Boolean> {
		private boolean isFirstPaly = false;
		private boolean isUserOpt = false;
		public PlayLoader() {}

		/*
		 * The first parameter is isFirstPaly, the second is isUserOpt.
		 */
		public PlayLoader(boolean... parms) {
			if (parms.length > 0) {
				isFirstPaly = parms[0];
			}
			if (parms.length > 1) {
				isUserOpt = parms[1];
			}

		}
		
		/**
		 * From Honeycomb, plain execute runs AsyncTasks one after another on a shared serial
		 * executor. The thread pool lets a track load run alongside other tasks such as
		 * ThumbnailLoader.
		 */
		public void executeWithParallel(String... params) {
			try {
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
					execute(params);
				} else {
					executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
				}
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}
		}

		/**
		 * Resolves the index, posts its name and stops at -1. It then selects the list row,
		 * decides how to play, sends the track to a ready cast session and to the local player,
		 * and records the play in the activity history. Any exception returns false, which
		 * onPostExecute treats as failure.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			boolean value = true;
			try {
				String to = params[0] != null ? params[0] : null;
				int index = getPlayIndex(to, isFirstPaly, isUserOpt);
				setMusicName(index, false);
				if (index == -1) { // -1 means the end of the list was reached
					stop();
					return false;
				}
				
				String path = player.getMusicPath(index, true, false);
				// Each new track starts with a fresh retry count.
				player.retryTimes = 0;
				boolean playDirectly = true;
				
				if (Player.musicList != null) {
					MediaData musicData = Player.musicList.getData(index);
					if (musicData != null) {
						WdActivity wdActivity = musicData.getWdActivity();
						Message updateSelectPositionMsg = mHandler.obtainMessage(HANDLE_UPDATE_SELECT_POSITION);
						updateSelectPositionMsg.arg1 = index;
						updateSelectPositionMsg.obj = wdActivity;
						mHandler.sendMessage(updateSelectPositionMsg);
					}
					
					// Before Jelly Bean, only MP3 entries, or entries without a file record, play
					// directly.
					if (!isJellyBeanOrAbove && !StringUtils.isEmpty(path)) {
						WdFile wdFile = Player.musicList.getWdFile(index);
						if (wdFile == null || FileUtils.getExtName(wdFile.fullPath).equalsIgnoreCase("mp3")) {
							playDirectly = true;
						} else {
							playDirectly = false;
						}
					}
				}
				//cast
				if(path!=null){
					mCurrentCastUrl = path.replaceFirst("https://", "http://");
				}
				
		        castMusic();//cast
		        player.playUrl(path, index, false, playDirectly);
		        
				playListener.setDisplayName(index, false);
				WdActivity wdActivity = new WdActivity(path, new File(path), "View", 0);
				// Network lists record the list's own activity entry. Local files add a Download
				// entry first and then the View entry built above.
				if (Player.musicList != null) {
					wdActivity = Player.musicList.getCurrentWdActivity(player.getMusicIndex());
				} else {
					mWdFilesApplication.getWdFileManager().getWdFileSystem(null)
							.addToWdActivity(new WdActivity(path, new File(path), "Download", -6));
				}
				mWdFilesApplication.getWdFileManager().getWdFileSystem(null).addToWdActivity(wdActivity);
				if (mActivity instanceof MyDeviceActivity) {
					((MyDeviceActivity) mActivity).refreshActivityTab();
				}
				
				
			} catch (Exception e) {
				Log.e(tag, "PlayLoader --> doInBackground", e);
				value = false;
			}
			return value;
		}
		
		/**
		 * Restores the controls the same way onPostExecute does when the load is cancelled.
		 */
		@Override
		protected void onCancelled() {
			try {
				super.onCancelled();
				musicLayout.bringToFront();
				musicLayout.setEnable(true);
				progressbarLayout.setVisibility(View.INVISIBLE);
				isPlayLoadRunning = false;
			} catch (Exception e) {
				Log.i(tag, e.getMessage(), e);
			}
		}

		/**
		 * Shows the loading overlay and disables the player layout until the load ends.
		 */
		@Override
		protected void onPreExecute() {
			try {
				super.onPreExecute();
				progressbarLayout.bringToFront();
				musicLayout.setEnable(false);
				progressbarLayout.setVisibility(View.VISIBLE);
				isPlayLoadRunning = true;

			} catch (Exception e) {
				Log.i(tag, e.getMessage(), e);
			}
		}

		/**
		 * Restores the controls and shows the placeholder before the real cover loads. The cover's
		 * tag is set before that load so older cover results are ignored. For network tracks the
		 * pause button shows only after success on a downloaded file; in other cases the player's
		 * state decides. The running flag is cleared outside the try, so it resets even if the UI
		 * work throws.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				super.onPostExecute(result);
				musicLayout.bringToFront();
				musicLayout.setEnable(true);
				progressbarLayout.setVisibility(View.GONE);
				mCover.setImageResource(R.drawable.ic_music_player_thumbnail_placeholder);
				if(Player.musicList != null){
					WdFile musicData = Player.musicList.getWdFile(player.getMusicIndex());
					if(result && musicData!=null && musicData.isFileDownLoaded()){
						showPauseButton();
					}else {
						playListener.showPauseOrPlayIcon();
					}
					mCover.setTag(musicData);
					loadMusicThumbnail(musicData);
				}else if (Player.fileList != null) {
					File fileData = Player.fileList[player.getMusicIndex()];
					mCover.setTag(fileData);
					loadMusicThumbnail(fileData);
					if (result) {
						playListener.showPauseOrPlayIcon(); 
					}
				}
			} catch (Exception e) {
				Log.i(tag, e.getMessage(), e);
			}

			isPlayLoadRunning = false;
		}

	}

	/**
	 * onApplicationConnected reads this and casts the current track only while the fragment is
	 * visible.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		isFragmentVisible = isVisibleToUser;
	}
	
	/**
	 * Callback that receives the notification service binder once it is created.
	 */
	public interface OnBinderCreateListener {
		void onBinderCreate(NotificationBinder binder);
	}

	/**
	 * Points the notification at the standalone or the device activity; the change takes effect at
	 * the next post.
	 */
	public void notificationFullScreen(boolean fullScreen) {
		Intent intent = null;
		if (fullScreen) {
			intent = new Intent(mActivity, MusicPlayerActivity.class);
		} else {
			intent = new Intent(mActivity, MyDeviceActivity.class);
		}
		
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("music_player_intent", true);
		mNotification.contentIntent = PendingIntent.getActivity(mActivity, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Turns on or off the notification shown in onPause and the release rule in onDestroy.
	 */
	public void needShowNotification(boolean needNotification) {
		this.showNotification = needNotification;
	}

	/**
	 * Finds the console container, inflates this orientation's rows once, and lays them out full
	 * screen or as the right pane depending on the host.
	 */
	private void initPlayControler(boolean isLargePad) {
		layout = (LinearLayout) mContentView.findViewById(R.id.playerController);
		inflateViewsIfNeeded();
        if(isNeedFillAllScreen()){
        	buildPlayConsole_fullScreen(isLargePad);
        }else {
        	buildPlayConsole_rightPane(isLargePad);
        }
	}
	
	/**
	 * Lays out the three control rows for the right pane of MyDeviceActivity. A row view can have
	 * only one parent, so the container and the large-pad bottom row are emptied before the cached
	 * rows are added again. On a large pad only landscape is built: row one on top, then time and
	 * volume side by side at 2 to 1. Smaller pads stack the rows in portrait and put them side by
	 * side in landscape.
	 */
	private void buildPlayConsole_rightPane(boolean isLargePad) {
		if (layout == null) {
			return;
		}

		inflateViewsIfNeeded();

		if (layout.getChildCount() > 0) {
			layout.removeAllViews();
		}

		int index = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 1
				: 0);
		LayoutParams lp;
		int height = getResources().getDimensionPixelSize(R.dimen.mplayer_title_height);

		if (isLargePad) {
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
				if (mBottomContainerForLarge != null && mBottomContainerForLarge.getChildCount() > 0) {
					mBottomContainerForLarge.removeAllViews();
				}
				layout.setOrientation(LinearLayout.VERTICAL);
				lp = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(
						R.dimen.mplayer_title_height));
				layout.addView(mFirstViews[index], lp);
				mBottomContainerForLarge = new LinearLayout(getActivity());
				mBottomContainerForLarge.setOrientation(LinearLayout.HORIZONTAL);
				lp = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(
						R.dimen.mplayer_title_height));
				mBottomContainerForLarge.setLayoutParams(lp);
				LayoutParams StartTimeLp;
				LayoutParams volumeLp;
				StartTimeLp = new LayoutParams(0, getResources().getDimensionPixelSize(
						R.dimen.mplayer_title_height), 2.0f);
				volumeLp = new LayoutParams(0, getResources().getDimensionPixelSize(
						R.dimen.mplayer_title_height), 1.0f);
				mBottomContainerForLarge.addView(mSecondViews[index], StartTimeLp);
				mBottomContainerForLarge.addView(mThirdViews[index], volumeLp);
				mBottomContainerForLarge.requestLayout();
				lp = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(
						R.dimen.mplayer_title_height));
				layout.addView(mBottomContainerForLarge, lp);
				layout.requestLayout();
			}
		} else {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				layout.setOrientation(LinearLayout.VERTICAL);
				 lp = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.mplayer_title_height));
				lp.weight = 1F;
				LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.mplayer_title_height));
				lp2.weight = 2F;
				layout.addView(mFirstViews[index], lp);
				layout.addView(mSecondViews[index], lp);
				layout.addView(mThirdViews[index], lp2);
			} else {
				lp = new LayoutParams(LayoutParams.MATCH_PARENT, height);
				lp.weight = 1F;
				lp.setMargins(getResources().getDimensionPixelSize(R.dimen.music_play_pad_2), 0,
						getResources().getDimensionPixelSize(R.dimen.music_play_pad_1), 0);
				LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, height);
				lp2.weight = 1F;
				LayoutParams lp3 = new LayoutParams(LayoutParams.MATCH_PARENT, height);
				lp3.weight = 1.2F;
				layout.addView(mFirstViews[index], lp);
				layout.addView(mSecondViews[index], lp2);
				layout.addView(mThirdViews[index], lp3);
				layout.setOrientation(LinearLayout.HORIZONTAL);
			}
		}
	}
	
	/**
	 * Lays out the control rows for full-screen hosts. In portrait, large pads stack row one over
	 * time and volume at 1.7 to 1.3. In landscape they put all three side by side at 1.0, 1.3 and
	 * 0.7 with adjusted right margins. Smaller pads stack row one over time and volume at 2 to 1
	 * in portrait, and use weights 1.2, 0.8 and 1.2 in landscape.
	 */
	private void buildPlayConsole_fullScreen(boolean isLargePad) {
		if (layout == null) {
			return;
		}

		inflateViewsIfNeeded();

		if (layout.getChildCount() > 0) {
			layout.removeAllViews();
		} 

		if(mBottomContainerForLarge!=null&&mBottomContainerForLarge.getChildCount()>0){
			mBottomContainerForLarge.removeAllViews();
		}
		
        layout.setOrientation(LinearLayout.HORIZONTAL);
		int height = getResources().getDimensionPixelSize(R.dimen.mplayer_title_height);
		int index = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 1
				: 0);
		LayoutParams lp;
		if (isLargePad) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				layout.setOrientation(LinearLayout.VERTICAL);
			
				 lp = new LayoutParams(LayoutParams.MATCH_PARENT, height);
				layout.addView(mFirstViews[index], lp);
				mBottomContainerForLarge = new LinearLayout(getActivity());
				mBottomContainerForLarge.setOrientation(LinearLayout.HORIZONTAL);
				lp = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(
						R.dimen.mplayer_title_height));
				mBottomContainerForLarge.setLayoutParams(lp);
				LayoutParams lp2 = new LayoutParams(0, getResources().getDimensionPixelSize(
			            R.dimen.mplayer_title_height), 1.7f);
				LayoutParams lp3 = new LayoutParams(0, getResources().getDimensionPixelSize(
			            R.dimen.mplayer_title_height), 1.3f);
				mBottomContainerForLarge.addView(mSecondViews[index], lp2);
				mBottomContainerForLarge.addView(mThirdViews[index], lp3);
				
				mBottomContainerForLarge.requestLayout();
				
				lp = new LayoutParams(LayoutParams.MATCH_PARENT, height);
				layout.addView(mBottomContainerForLarge, lp);
				layout.requestLayout();
			} else {
				layout.setOrientation(LinearLayout.HORIZONTAL);
				LayoutParams lp2 = new LayoutParams(0, height, 1.0f);
				LayoutParams lp3 = new LayoutParams(0, height, 1.3f);
				LayoutParams lp4 = new LayoutParams(0, height, 0.7f);

				layout.addView(mFirstViews[index], lp2);
				layout.addView(mSecondViews[index], lp3);
				layout.addView(mThirdViews[index], lp4);
				{
					// The margins go on views inside the cached rows, so they persist through
					// later rebuilds for this orientation.
					View playOptionView = mFirstViews[index];
					View repeatOption = playOptionView.findViewById(R.id.order);
					int marginRight = getResources().getDimensionPixelSize(R.dimen.mplayer_repeat_full_screen_margin_right);
					setMargin(repeatOption, 0, 0, marginRight, 0);
					
					View prev = playOptionView.findViewById(R.id.prev_music);
					marginRight = getResources().getDimensionPixelSize(R.dimen.mplayer_prev_full_screen_margin_right);
					setMargin(prev, 0, 0, marginRight, 0);
					
					View playPause = playOptionView.findViewById(R.id.pause_play_container);
					marginRight = getResources().getDimensionPixelSize(R.dimen.mplayer_play_pause_full_screen_margin_right);
					setMargin(playPause, 0, 0, marginRight, 0);
					
					View next = playOptionView.findViewById(R.id.next_music);
					marginRight = getResources().getDimensionPixelSize(R.dimen.mplayer_next_full_screen_margin_right);
					setMargin(next, 0, 0, marginRight, 0);
				}
				{
					View durationView = mSecondViews[index];
					View endTime = durationView.findViewById(R.id.music_time_all);
					setMargin(endTime, 0, 0, 0, 0);
					View startTime = durationView.findViewById(R.id.music_time_played);
					int marginRight = getResources().getDimensionPixelSize(R.dimen.mplayer_start_time_full_screen_margin_right);
					setMargin(startTime, 0, 0, marginRight, 0);
				}
				{
					View volumeView = mThirdViews[index];
					View volumeSeekbarView = volumeView.findViewById(R.id.seekbar_volume);
					int marginRight = getResources().getDimensionPixelSize(R.dimen.mplayer_volume_sb_full_screen_margin_right);
					setMargin(volumeSeekbarView, 0, 0, marginRight, 0);
				}
				layout.requestLayout();
			}
		} else {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				layout.setOrientation(LinearLayout.VERTICAL);
				lp = new LayoutParams(LayoutParams.MATCH_PARENT, height);
				layout.addView(mFirstViews[index], lp);
				mBottomContainerForLarge = new LinearLayout(getActivity());
				mBottomContainerForLarge.setOrientation(LinearLayout.HORIZONTAL);
				lp = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(
						R.dimen.mplayer_title_height));
				mBottomContainerForLarge.setLayoutParams(lp);
				LayoutParams lp2 = new LayoutParams(0, getResources().getDimensionPixelSize(
			            R.dimen.mplayer_title_height), 2.0f);
				LayoutParams lp3 = new LayoutParams(0, getResources().getDimensionPixelSize(
			            R.dimen.mplayer_title_height), 1.0f);
				mBottomContainerForLarge.addView(mSecondViews[index], lp2);
				mBottomContainerForLarge.addView(mThirdViews[index], lp3);
				
				mBottomContainerForLarge.requestLayout();
				
				lp = new LayoutParams(LayoutParams.MATCH_PARENT, height);
				layout.addView(mBottomContainerForLarge, lp);
				{
					View playOptionView = mFirstViews[index];
					View repeatOption = playOptionView.findViewById(R.id.order);
					int marginRight = getResources().getDimensionPixelSize(R.dimen.mplayer_repeat_full_screen_margin_right);
					setMargin(repeatOption, 0, 0, marginRight, 0);
					
					View prev = playOptionView.findViewById(R.id.prev_music);
					marginRight = getResources().getDimensionPixelSize(R.dimen.mplayer_prev_full_screen_margin_right);
					setMargin(prev, 0, 0, marginRight, 0);
					
					View playPause = playOptionView.findViewById(R.id.pause_play_container);
					marginRight = getResources().getDimensionPixelSize(R.dimen.mplayer_play_pause_full_screen_margin_right);
					setMargin(playPause, 0, 0, marginRight, 0);
					
					View next = playOptionView.findViewById(R.id.next_music);
					marginRight = getResources().getDimensionPixelSize(R.dimen.mplayer_next_full_screen_margin_right);
					setMargin(next, 0, 0, marginRight, 0);
				}
				{
					View durationView = mSecondViews[index];
					View endTime = durationView.findViewById(R.id.music_time_all);
					int marginLeft = getResources().getDimensionPixelSize(R.dimen.mplayer_start_time_all_full_screen_margin_left);
					setMargin(endTime, marginLeft, 0, 0, 0);
					View startTime = durationView.findViewById(R.id.music_time_played);
					int marginRight = getResources().getDimensionPixelSize(R.dimen.mplayer_start_time_full_screen_margin_right);
					setMargin(startTime, 0, 0, marginRight, 0);
				}
				{
					View volumeView = mThirdViews[index];
					View volumeButtonView = volumeView.findViewById(R.id.button_volume_mute);
					setMargin(volumeButtonView, 0, 0, 0, 0);
					View volumeSeekbarView = volumeView.findViewById(R.id.seekbar_volume);
					int marginRight = getResources().getDimensionPixelSize(R.dimen.mplayer_volume_sb_full_screen_margin_right);
					setMargin(volumeSeekbarView, 0, 0, marginRight, 0);
				}
				layout.requestLayout();
			} else {
				lp = new LayoutParams(LayoutParams.MATCH_PARENT, height);
				lp.weight = 1.2F;
				lp.setMargins(getResources().getDimensionPixelSize(R.dimen.music_play_pad_2), 0,
						getResources().getDimensionPixelSize(R.dimen.music_play_pad_1), 0);
				LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, height);
				lp2.weight = 0.8F;
				LayoutParams lp3 = new LayoutParams(LayoutParams.MATCH_PARENT, height);
				lp3.weight = 1.2F;
				layout.addView(mFirstViews[index], lp);
				layout.addView(mSecondViews[index], lp2);
				layout.addView(mThirdViews[index], lp3);
			}
		}
	}
	
	/**
	 * Splits the text around "of": the first part goes to the total label and the second to the
	 * played label, so 03:20 of 01:05 shows 01:05 played and 03:20 total. An empty string resets
	 * both labels.
	 */
	private void showMusicTime(String string){
		
		if(mMusicTime!=null){
			
			if(string.equals("")){
				mMusicTime.setText(R.string.start_time);
				allMusicTime.setText(R.string.start_time);

			}
			else{
				String[] split = StringUtils.split(string, "of");
				for(int i=0;i<split.length;i++){
					split[i]=split[i].trim();
			}
			mMusicTime.setText(split[1]);
			allMusicTime.setText(split[0]);
			}
		}
		
	}
	
	/**
	 * Every host other than MyDeviceActivity gets the full-screen console.
	 */
	private boolean isNeedFillAllScreen() {
		return !(getActivity() instanceof MyDeviceActivity);
		
	}

	/**
	 * Device of the first activity entry in the network list, or null when there is no network
	 * list.
	 */
	public static Device getCurrentMediaDevice() {
	    if (Player.musicList!=null) {
	      WdActivity wdActivity = Player.musicList.getCurrentWdActivity(0);
	      if(wdActivity!=null){
	    	  return wdActivity.getDevice();
	      }else{
	       return null;
	      }
		}
	    return null;
	}

	/**
	 * Releases the shared player and drops the reference; failures are logged.
	 */
	public static void stopPlayer() {
		try {
			if (player != null) {
				player.clearPlayer();
				player = null;
			}
		} catch (Exception e) {
			Log.e(tag, "stopPlayer exception ", e);
		}
	}

	/**
	 * Only fills in and shows the views; empty values leave them as they are.
	 */
	private void setArtistAndAlbumNames() {
		if (!StringUtils.isEmpty(mArtistName) && mArtistNameTextView != null) {
			if (mArtistNameTextView.getVisibility() != View.VISIBLE) {
				mArtistNameTextView.setVisibility(View.VISIBLE);
			}
			mArtistNameTextView.setText(mArtistName);
		}
		
		if (!StringUtils.isEmpty(mAlbumName) && mAlbumNameTextView != null) {
			if (mAlbumNameTextView.getVisibility() != View.VISIBLE) {
				mAlbumNameTextView.setVisibility(View.VISIBLE);
			}
			mAlbumNameTextView.setText(mAlbumName);
		}
	}
	
	/**
	 * Rows are inflated once per orientation and reused, so listeners and margins set on them
	 * stay.
	 */
	private void inflateViewsIfNeeded() {
		int index = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 1
				: 0);

		if (mFirstViews[index] == null) {
			mFirstViews[index] = LayoutInflater.from(getActivity()).inflate(R.layout.music_controler_first, null);
		}
		if (mSecondViews[index] == null) {
			mSecondViews[index] = LayoutInflater.from(getActivity()).inflate(R.layout.music_controler_second, null);
		}
		if (mThirdViews[index] == null) {
			mThirdViews[index] = LayoutInflater.from(getActivity()).inflate(R.layout.music_controler_third, null);
		}
	}
	
	/**
	 * Reads each size from resources the first time an orientation is used.
	 */
	private void initTextSizesIfNeeded() {
		int index = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 1 : 0);
		if (mArtistTextSizes[index] == 0) {
			mArtistTextSizes[index] = getResources().getDimension(R.dimen.mplayer_artist_font);
		}
		if (mSongTextSizes[index] == 0) {
			mSongTextSizes[index] = getResources().getDimension(R.dimen.mplayer_song_font);
		}
		if (mAlbumTextSizes[index] == 0) {
			mAlbumTextSizes[index] = getResources().getDimension(R.dimen.mplayer_album_font);
		}
	}

	/**
	 * The rebuilt console holds a different bar. The new one takes over the old one's values, or
	 * the player's values when there was no old bar.
	 */
	private void initMusicProgressBar() {
		// Keep the current progress.
		SeekBar oldProgressBar = skbProgress;
		
		skbProgress = (SeekBar) mContentView.findViewById(R.id.skbProgress);
		if (skbProgress != null) {
			skbProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());
			skbProgress.setMax(100);

			if (player != null) {
				if (null != oldProgressBar) {
					skbProgress.setProgress(oldProgressBar.getProgress());
					skbProgress.setSecondaryProgress(oldProgressBar.getSecondaryProgress());
				} else {
					skbProgress.setProgress(player.progress);
					skbProgress.setSecondaryProgress(player.bufferingProgress);
				}
			}
		}
		
		// Must run after the progress has been restored above.
		try {
			player = Player.getInstance(playListener, skbProgress, Player.playMode, getActivity());
		} catch (Exception e) {
			Log.e(tag, e.getMessage());
		}
	}
	
	/**
	 * Rebinds the volume bar of the rebuilt console, sized in stream units and set to the current
	 * volume.
	 */
	private void initVolumeProgressBar() {
		mVolumeSeekBar = (SeekBar) mContentView.findViewById(R.id.seekbar_volume);
		if (mVolumeSeekBar != null) {
			mVolumeSeekBar.setMax(mAudioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		}

		int currentVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (mVolumeSeekBar != null) {
			mVolumeSeekBar.setProgress(currentVolume);
			if (mOnSeekBarChangeListener != null) {
				mVolumeSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
			}
		}
		flagVolume = currentVolume;
	}

	/**
	 * Carries the time labels over into the rebuilt console. If either label had no predecessor,
	 * the text is computed from the progress bar instead.
	 */
	private void initTimeTextViews() {
		if (mContentView != null) {
			TextView oldMusicTime = mMusicTime;
			mMusicTime = (TextView) mContentView.findViewById(R.id.music_time_played);
			// Keep the old time.
			if (oldMusicTime != null && mMusicTime != null) {
				mMusicTime.setText(oldMusicTime.getText());
			}
			
			TextView oldAllMusicTime = allMusicTime;
			allMusicTime = (TextView)mContentView.findViewById(R.id.music_time_all);
			if (oldAllMusicTime != null) {
				allMusicTime.setText(oldAllMusicTime.getText());
			}
			
			if (oldMusicTime == null || oldAllMusicTime == null) {
				setPlayTime();
			}
		}
	}

	/**
	 * Rebinds every control button of the rebuilt console and shows play or pause from the
	 * player's state.
	 */
	private void initControls() {
		if (mButtonListener == null) {
			return;
		}

		shuffle = (ImageView) mContentView.findViewById(R.id.shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(mButtonListener);
		}
		
		order = (ImageView) mContentView.findViewById(R.id.order);
		if (order != null) {
			order.setOnClickListener(mButtonListener);
		}

		playMusic = (ImageView) mContentView.findViewById(R.id.play_music);
		if (playMusic != null) {
			playMusic.setOnClickListener(mButtonListener);
		}

		pauseMusic = (ImageView) mContentView.findViewById(R.id.pause_music);
		if (pauseMusic != null) {
			pauseMusic.setOnClickListener(mButtonListener);
		}
		
		if (player != null && player.isPlaying()) {
			showPauseButton();
		} else {
			showPlayButton();
		}
		
		playNextMusic = (ImageView) mContentView
				.findViewById(R.id.next_music);
		if (playNextMusic != null) {
			playNextMusic.setOnClickListener(mButtonListener);
			playNextMusic.setOnLongClickListener(new ClickLongEvent());
			playNextMusic.setOnTouchListener(new TouchEvent());
		}

		playPrevMusic = (ImageView) mContentView
				.findViewById(R.id.prev_music);
		if (playPrevMusic != null) {
			playPrevMusic.setOnClickListener(mButtonListener);
			playPrevMusic.setOnLongClickListener(new ClickLongEvent());
			playPrevMusic.setOnTouchListener(new TouchEvent());
		}
	}

	/**
	 * Converts the bar's percent to milliseconds (50 of 100 on a 180000 ms track is 90000 ms),
	 * then formats it with the duration.
	 */
	public void setPlayTime() {
		int duration = player.mediaPlayer.getDuration();
		int time = skbProgress.getProgress();
		int currentPlayerTime = time * duration / skbProgress.getMax();
        if(player != null && player.getDuration() > 0){
		  String timeText = Player.buildTime(player.getDuration(), currentPlayerTime);
		  showMusicTime(timeText);
        }
	}
	
	/**
	 * Applies margins only to MarginLayoutParams, then reassigns the params so the view lays out
	 * again.
	 */
	private void setMargin(View v, int left, int top, int right, int bottom) {
		if (v != null) {
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			if (lp != null) {
				if (lp instanceof ViewGroup.MarginLayoutParams) {
					((ViewGroup.MarginLayoutParams) lp).setMargins(left, top, right, bottom);
				}
				v.setLayoutParams(lp);
			}
		}
	}
	
	/**
	 * Volume bar listener. With a cast session the bar is sent as a fraction, so 7 of 15 gives
	 * about 0.4667. Locally the value is recorded, and only user drags change the stream, so
	 * setProgress calls from the key handlers do not write the volume back.
	 */
	private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Log.d(tag, "onStopTrackingTouch");
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			Log.d(tag, "onStartTrackingTouch");
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			try {
				//cast
				if (mCastManager.isReady()) {
					
					BigDecimal bigDecimal_p= new BigDecimal(progress);
					BigDecimal bigDecimal_max= new BigDecimal(seekBar.getMax());
					double setProgress = bigDecimal_p.divide(bigDecimal_max, MathContext.DECIMAL64).doubleValue();
					mCastManager.setVolume(setProgress);
				}else {
					flagVolume = progress;
					if (fromUser) {
						mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
					}
				}
				
			} catch (Exception e) {
				Log.i(tag, e.getMessage(), e);
			}
		}
	};

	/**
	 * A new cast session switches to the cast bar, which pauses local playback, and shows the time
	 * for that bar's position and the play button. The current track is sent when the screen is
	 * visible.
	 */
	@Override
	public void onApplicationConnected() {//cast
		try {
			showCastSeekBar(true);
			if (player != null) {
				 int duration = player.mediaPlayer.getDuration();
				 int time = controlCast_seekBar.getProgress();
				 // showCastSeekBar has just reset the cast bar to 0, so this gives time 0 unless a
				 // position update arrived in between.
				 int currentPlayerTime = time * duration / controlCast_seekBar.getMax();
				 if(player.getDuration() > 0){
				  String timeText = Player.buildTime(player.getDuration(), currentPlayerTime);
				  showMusicTime(timeText);
				 }
				 showPlayButton();
				 
				 if (isFragmentVisible) {
					castMusic();
				 }
			 }
		} catch (Exception e) {
			Log.e(tag, "onApplicationConnected", e);
		}
	}

	@Override
	public void onApplicationConnectionFailed() {//cast
		
	}
	
	
	
	/**
	 * Back to local playback: the local bar returns, the play button shows, and the time label
	 * follows the local bar.
	 */
	@Override
	public void onDisConnection() {//cast
		try {
			showCastSeekBar(false);
			showPlayButton();
			 
			int duration = player.mediaPlayer.getDuration();
			 int time = skbProgress.getProgress();
			 int currentPlayerTime = time * duration / skbProgress.getMax();
			 
			 if (player != null) {
				 if(player.getDuration() > 0){
					 String timeText = Player.buildTime(player.getDuration(), currentPlayerTime);
					 showMusicTime(timeText);
				 }
			 }
		} catch (Exception e) {
			Log.e(tag, "onDisConnection", e);
		}
	}

	//cast
	@Override
	public void OnPositionChange(int progress, long curPlayedTime, long totalDuration) {
		// Each cast position update keeps the local player paused and shows the cast time; the
		// cast bar takes the percent progress.
		try {
			if (player != null) {
				if(player.getDuration() > 0){
					player.pause();
					showMusicTime(Player.buildTime(player.getDuration(), (int) curPlayedTime));
				}
			}
			if (controlCast_seekBar != null) {
				controlCast_seekBar.setProgress(progress);
			 }
		} catch (Exception e) {
			Log.e(tag, "OnPositionChange", e);
		}
	}

	/**
	 * Always returns false, whatever the argument.
	 */
	public boolean isInMediaList(MediaData mediaData) {
		return false;
	}


}
