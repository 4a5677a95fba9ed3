/*
 * Music browser screen with three swipeable lists (songs, albums, artists) and a cursor that
 * slides under the tab titles. On creation it prepares an ongoing notification, then loads a play
 * list into the shared static NewPlayer and starts it. The list comes either from the
 * application's play list, when launched with the matching uid extra, or from the MP3 files in the
 * folder of a file named by the intent URI; Gmail attachments are first copied to local storage.
 * Album and artist data are reloaded through loaders whenever their page is shown. Tapping an
 * entry opens NewMusicPlayerActivity and plays that index.
 */
package com.selrovik.musicplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.model.MusicInfo;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.AbstractActivity;
import com.selrovik.wd2go.ui.adapter.AlbumsAdapter;
import com.selrovik.wd2go.ui.adapter.ArtistsAdapter;
import com.selrovik.wd2go.ui.adapter.SongsAdapter;
import com.selrovik.wd2go.ui.loader.GetAlbumsLoader;
import com.selrovik.wd2go.ui.loader.GetArtistsLoader;
import com.selrovik.wd2go.ui.widget.MusicTextView;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class MusicPlayerTabActivity extends AbstractActivity implements
		AdapterView.OnItemClickListener, ExpandableListView.OnChildClickListener {
	private static final String TAG = Log.getTag(MusicPlayerTabActivity.class);

	/**
	 * The same ID is used by notify and cancel, so showing replaces the earlier notification and
	 * dismissing removes it.
	 */
	private static final int NOTIFICATION_ID = 48195151;

	/**
	 * Static so the static dismissNotification can cancel without an activity instance.
	 */
	private static NotificationManager mNotificationManager;
	private Notification mNotification;

	private int mOffset = 0; // 动画图片偏移量
	private int mCurrentIndex = 0;
	/**
	 * Assumed pixel width of the cursor image, used to centre it within one third of the screen.
	 */
	private int mCursorWidth = 200;

	private Context mContext;

	/**
	 * Shared with the other screens; assigned in play() and cleared in onBackPressed once the
	 * player is idle.
	 */
	public static NewPlayer player;

	private ViewPager mViewPager; // 页卡内容

	private ImageView mCursor; // 动画图片
	private MusicTextView mSongsTitle, mAlbumsTitle, mArtistsTitle;// 页卡头标

	private ListView mSongs;
	private ExpandableListView mAlbums;
	private ExpandableListView mArtists;

	private SongsAdapter mSongsAdapter;
	private AlbumsAdapter mAlbumsAdapter;
	private ArtistsAdapter mArtistsAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.music_player_tab);
	

		mContext = getBaseContext();
		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification = new Notification(R.drawable.ic_launcher_lite,
				getResources().getString(R.string.app_name),
				System.currentTimeMillis());
		mNotification.contentView = new RemoteViews(
				mContext.getPackageName(),
				R.layout.music_player_notification);
		// Auto-cancel removes the notification when it is tapped; the ongoing flag keeps it out of
		// the user's clear-all.
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		Intent mIntent = new Intent(this, NewMusicPlayerActivity.class);
		mNotification.contentIntent = PendingIntent.getActivity(this, 0, mIntent, 0);

		initTitle();
		initCursor();
		initViewPager();
		// Loads the play list and starts playback once the views are built.
		play();
	}

	/** 初始化头标 */
	private void initTitle() {
		mSongsTitle = (MusicTextView) findViewById(R.id.songs);
		mAlbumsTitle = (MusicTextView) findViewById(R.id.albums);
		mArtistsTitle = (MusicTextView) findViewById(R.id.artists);

		mSongsTitle.setOnClickListener(new OnTitleClickListener(0));
		mAlbumsTitle.setOnClickListener(new OnTitleClickListener(1));
		mArtistsTitle.setOnClickListener(new OnTitleClickListener(2));
	}

	/** 初始化动画 */
	private void initCursor() {
		mCursor = (ImageView) findViewById(R.id.cursor);
		int screenW = mApplication.getDisplayMetrics().widthPixels;// 获取分辨率宽度

		// the cursor spans one third of the screen width
		mCursor.getLayoutParams().width = screenW / 3;

		// Centres the cursor image in its third, e.g. screen 1080: third 360, offset (360-200)/2 =
		// 80. A third narrower than 200 gives a negative offset.
		mOffset = (screenW / 3 - mCursorWidth) / 2;
		Matrix matrix = new Matrix();
		matrix.postTranslate(mOffset, 0); // 将位置移动偏移量
		mCursor.setImageMatrix(matrix);
	}

	/** 初始化ViewPager */
	private void initViewPager() {
		mViewPager = (ViewPager) findViewById(R.id.view_pager);

		LayoutInflater mInflater = getLayoutInflater();

		mSongs = (ListView) mInflater.inflate(R.layout.music_player_songs, null);
		mAlbums = (ExpandableListView) mInflater.inflate(R.layout.music_player_albums, null);
		mArtists = (ExpandableListView) mInflater.inflate(R.layout.music_player_artists, null);

		final List<View> listViews = new ArrayList<View>();
		listViews.add(mSongs);
		listViews.add(mAlbums);
		listViews.add(mArtists);
		
		mAlbums.setChildDivider(getBaseContext().getResources().getDrawable(R.color.cursor_color));
		mArtists.setChildDivider(getBaseContext().getResources().getDrawable(R.color.cursor_color));
		
		mSongs.setOnItemClickListener(this);
		mAlbums.setOnChildClickListener(this);
		mArtists.setOnChildClickListener(this);

		mSongsAdapter = new SongsAdapter(this);
		mAlbumsAdapter = new AlbumsAdapter(this);
		mArtistsAdapter = new ArtistsAdapter(this);

		mSongs.setAdapter(mSongsAdapter);
		mAlbums.setAdapter(mAlbumsAdapter);
		mArtists.setAdapter(mArtistsAdapter);

		// The pager must be set up after initCursor, because the page-change listener's offsets
		// are computed from mOffset when it is constructed.
		mViewPager.setAdapter(new ViewPagerAdapter(listViews));
		mViewPager.setCurrentItem(0);
		mViewPager.setOnPageChangeListener(new OnViewPageChangeListener());
	}

	/**
	 * 头标点击监听
	 */
	public class OnTitleClickListener implements View.OnClickListener {
		private int index = 0;

		public OnTitleClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			mViewPager.setCurrentItem(index);

			// ViewPager calls onPageSelected only when the page changes, so this path also reloads
			// when the title of the page already shown is clicked.
			if (index == 1) {
				new GetAlbumsLoader(MusicPlayerTabActivity.this)
						.execute(mAlbumsAdapter);
			} else if (index == 2) {
				new GetArtistsLoader(MusicPlayerTabActivity.this)
						.execute(mArtistsAdapter);
			}
		}
	}

	/**
	 * 页卡切换监听
	 */
	public class OnViewPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * For a 1080 screen: one = 80*2+200 = 360, a third of the width; two = 720, two thirds.
		 */
		int one = mOffset * 2 + mCursorWidth;// 页卡1 -> 页卡2 偏移量
		int two = one * 2;// 页卡1 -> 页卡3 偏移量

		@Override
		public void onPageSelected(int position) {
			Animation animation = null;

			// Each case animates from the cursor position of the previous page (mCurrentIndex) to
			// that of the new one; positions are pixel X deltas passed to TranslateAnimation.
			switch (position) {
			case 0:
				if (mCurrentIndex == 1) {
					animation = new TranslateAnimation(one, 0, 0, 0);
				} else if (mCurrentIndex == 2) {
					animation = new TranslateAnimation(two, 0, 0, 0);
				}
				break;
			case 1:
				if (mCurrentIndex == 0) {
					animation = new TranslateAnimation(mOffset, one, 0, 0);
				} else if (mCurrentIndex == 2) {
					animation = new TranslateAnimation(two, one, 0, 0);
				}
				break;
			case 2:
				if (mCurrentIndex == 0) {
					animation = new TranslateAnimation(mOffset, two, 0, 0);
				} else if (mCurrentIndex == 1) {
					animation = new TranslateAnimation(one, two, 0, 0);
				}
				break;
			default:
				break;
			}
			
			if (position == 1) {
				new GetAlbumsLoader(MusicPlayerTabActivity.this)
						.execute(mAlbumsAdapter);
			} else if (position == 2) {
				new GetArtistsLoader(MusicPlayerTabActivity.this)
						.execute(mArtistsAdapter);
			}

			// Updated only after the switch, because the cases read the previous page index.
			mCurrentIndex = position;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			mCursor.startAnimation(animation);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

	}

	/**
	 * Serves a fixed list of prebuilt page views; pages are added and removed, never recreated,
	 * and each view object is also its page key.
	 */
	public class ViewPagerAdapter extends PagerAdapter {
		public List<View> mListViews;

		public ViewPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View container, int position, Object arg2) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (object);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View av, int arg2, long arg3) {
		// Finds the tapped song's index by comparing the row tag's WdFile with the adapter list
		// using equals; the first match wins, and no match plays nothing.
		for (int i = 0; i < mSongsAdapter.getWdFiles().size(); i++) {
			if(((WdFile)av.getTag()).equals(mSongsAdapter.getWdFiles().get(i))) {
				play(i);
				break;
			}
		}
	}
	@Override
	public boolean onChildClick(ExpandableListView arg0, View view, int arg2, int arg3, long arg4) {
		// The row tag's MusicInfo holds the song index in the player's list; returning true
		// consumes the click.
		play(((MusicInfo) view.getTag()).getIndex());
		return true;
	}

	/**
	 * Needs player to be set by play() first; startActivity returns at once, so playback begins
	 * while the new screen is still opening.
	 */
	void play(int i) {
		Intent intent = new Intent(this, NewMusicPlayerActivity.class);
		startActivity(intent);
		
		player.setCurrentIndex(i);
		
		player.playCurrentAudio(true);
	}

	void play() {

		try {
			// If getInstance throws, player keeps its previous value.
			player = NewPlayer.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}

		String udidStr = getIntent().getStringExtra(
				"MusicPlayerActivity.uid");
		Uri data = getIntent().getData();
		Log.d(TAG, "play url: "+ data);

		if (StringUtils.isEquals(udidStr, NewMusicPlayerActivity.UID)) {
			MediaList musicListNew = mApplication.getPlayList();
			if (musicListNew != null) {

				// Only audio play lists are taken; the list is replaced and playback stopped only
				// when its creation time differs from the loaded one, so reopening the same list
				// keeps the current song going.
				if (musicListNew.getCurrentMediaType() == MimeTypeUtils.OPEN_AUDIO) {
					player.setIsLocalList(false);
					if(player.getMediaList() == null) {
						player.stop();
						player.setMediaList(musicListNew);
					} else {
						if(player.getMediaList().getCurrentMediaListCreateTime()!=musicListNew.getCurrentMediaListCreateTime()) {
							player.stop();
							player.setMediaList(musicListNew);
						}
					}
				}
			}
			
		} else {		
			if (data != null) {
				File[] files = null;
				
				String uriPath = data.toString();
				File fl = null;
				// Gmail content URIs are copied to a local file; other URIs are treated as
				// percent-encoded file paths, e.g. %20 becomes a space.
				if(uriPath != null && uriPath.contains("content://gmail-ls/")) {
					fl = getMailAttachedFile(data);
				} else {
					try {
						fl = new File(URLDecoder.decode(data.getEncodedPath(),"UTF-8"));
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
				}
				// Plays the MP3 files in the same folder as the opened file.
				files = getAudioFileList(fl);
			
				if (files != null && files.length > 0) {
					player.setIsLocalList(true);
					if(player.getFileList() == null) {
						player.stop();
						player.setFileList(files);
					} else {
						File newMusicFile = player.getFileList()[0];
						File oldMusicFile = files[0];
						
						
						// A new list is installed only when its folder differs from that of the
						// loaded list's first file; the same folder keeps the current playback.
						if(!newMusicFile.getParentFile().equals(oldMusicFile.getParentFile())) {
							player.stop();
							player.setFileList(files);
						}
						
					}
					
				} 
			} else {
				Log.e(TAG, "no media data to play ");
			}
		}
		
		// Runs on every path, including when no new list was loaded.
		player.play();

	}
	
	private File[] getAudioFileList(File file) {
		File[] files = null;
		if (file != null && file.exists()) {
	        
			// Accepts a file only if MimeTypeUtils treats it as audio and its path as MP3.
			FileFilter myfilter = new FileFilter() {
		            public boolean accept(File f) {
		            	if (MimeTypeUtils.isAudio(f)) {
		    				return MimeTypeUtils.isMP3(f.getAbsolutePath());
		    			}
		    			return false;
		            }
			};
			
			// listFiles returns null if the folder cannot be read.
			files = file.getParentFile().listFiles(myfilter);
			
		} else {
			// A missing file shows an error dialog and finishes the activity; null is returned.
			DialogUtils.alert(MusicPlayerTabActivity.this,
	    	MusicPlayerTabActivity.this.getString(R.string.error),
	    	MusicPlayerTabActivity.this.getString(R.string.OpenImageFail),
	    	null);
	        
	        finish();   
		}
		
		return files;
	}
	
	/**
	 * Copies the attachment behind uri into a per-URI folder under the app's external files
	 * directory and returns that copy. A copy already present is reused. Returns null on any
	 * failure.
	 */
	public File getMailAttachedFile(Uri uri) {
	
		Cursor cursor = null;
		try {
			File file = null;
			String name = getBaseContext().getString(R.string.mail_attached_name);
			
			String uriPath = uri.toString();
			
			// Asks the provider for a display name, except for the email attachment provider,
			// where the default name is kept.
			if(uriPath != null && !uriPath.contains("content://com.android.email.attachmentprovider")) {	
				
	        	cursor = getContentResolver()
		               .query(uri, null, null, null, null);
				cursor.moveToFirst();
			
				int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (nameIndex >= 0) {
					name = cursor.getString(nameIndex);
				}
			}

			if (name != null) {
				// Keeps only the last path element, e.g. a/b/song.mp3 becomes song.mp3.
				name = new File(name).getName();
			}
			if (name == null || name.length() == 0 || name.equals(".") || name.equals("..")) {
				name = getBaseContext().getString(R.string.mail_attached_name);
			}			
			File dir = Environment.getExternalStorageDirectory();
			
			if (dir == null) {
				Log.w(TAG, "ExternalStorageDirectory is NOT exists!!!");
			} else {						
				File localLoadFile = new File(dir, "Android/data/" + getBaseContext().getPackageName()	+ "/files/Local");
				if (!localLoadFile.exists())
					localLoadFile.mkdir();
				// The folder name is the MD5 of the URI string, so each attachment gets its own
				// folder and the same URI maps to the same file.
				File tmpLocalLoadFile = new File(localLoadFile, StringUtils.getMD5HashCode(uriPath));
				if (!tmpLocalLoadFile.exists())
					tmpLocalLoadFile.mkdir();
				file = new File(tmpLocalLoadFile.getAbsolutePath(), name);
				if (file.exists()) {					
					return file;
				} else {
					
					InputStream in = getContentResolver().openInputStream(getIntent().getData());
					
					FileOutputStream ostream = null;
					boolean copied = false;
					try {
						ostream = new FileOutputStream(file, true);
						
						// Copies the stream in chunks of up to 1024 bytes until read returns -1.
						byte[] content = new byte[1024];
						int read;
						while ((read = in.read(content)) != -1) {
							ostream.write(content, 0, read);
						}
						ostream.close();
						ostream = null;
						copied = true;
					} finally {
						try {
							if (ostream != null) {
								ostream.close();
							}
						} finally {
							// A partial file is deleted on failure, so it is not reused later as a
							// finished copy; the input stream is closed either way.
							if (!copied) {
								file.delete();
							}
							in.close();
						}
					}

				}
				return file.exists() ? file : null;
			}
		} catch (Exception e) {
			// Any exception is logged and the method returns null.
			Log.i(TAG, e.getMessage(), e);
		} finally {
	        if(cursor != null) {
	        	cursor.close();
	        }
		}
		return null;
	}
	
	@Override
	protected void onPause() {
		
		if(player != null) {
		}
		super.onPause();
	}
	
	
	@Override
	public void onBackPressed() {
		
		// When the player is idle, tears everything down: notification, player state, stored music
		// info and the static reference. While music plays, a notification is shown instead so
		// playback carries on in the background.
		try {
			if(player != null) {
				if(!player.isPlaying()) {
					dismissNotification(mContext);
					player.clearPlayer();

					mApplication.getWdFileManager().getDatabaseAgent().clearMusicInfo();
					player = null;
					
					finish();
				} else {
					showNotification(player.getCurrentMusicName());			
				}
			}
			
			super.onBackPressed();
		} catch (Exception e) {
			Log.e(TAG, "onBackPressed", e);
		}
		
	}
	
	/**
	 * Reuses the one notification object: updates its song name and icon, then re-posts it under
	 * the same ID.
	 */
	public void showNotification(String musicName) {
	   try {
			if (mNotificationManager != null && mNotification != null) {
				mNotification.contentView.setTextViewText(R.id.music_name_notification, musicName);
				if(player.isPlaying()) {
				}
	
				int drawable = R.drawable.ic_launcher_lite;
				mNotification.contentView.setImageViewResource(R.id.music_status_notification, drawable);
				
				mNotificationManager.notify(NOTIFICATION_ID, mNotification);
			}
	   } catch (Exception e) {
			Log.e(TAG, "showNotification --> notify ",e);
	   }
	}
	
	/**
	 * Falls back to looking up the NotificationManager from the given context when the static
	 * field is unset, for example when this activity was never created in the process.
	 */
	public static void dismissNotification(Context context) {
		   try {
				if (mNotificationManager != null)
					mNotificationManager.cancel(NOTIFICATION_ID);
				else {
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(NOTIFICATION_ID);
				}
		   } catch (Exception e) {
				Log.e(TAG, "dismissNotification --> cancel ",e);
		   }
	}
	
	

}
