/*
 * Coordinates the media screens of a MyDeviceActivity: three tab fragments (photos, music, video)
 * and the right-hand panel, which holds a music player, a photo viewer or a cast video fragment.
 * The constructor wires in the shared file manager, media agent, controller, browser and thumbnail
 * cache, then builds or adopts each tab fragment. After that, mCurrentIndex routes menu, back,
 * selection, adapter and click calls to the one tab fragment that matches it. The showRight*
 * methods swap fragments into R.id.view_flow_panel and clear the references to panels they
 * replaced. checkSelection compares item keys against the open photo or the stored music key.
 */
package com.selrovik.wd2go.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;

import com.selrovik.musicplayer.MusicPlayerActivity;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.chromecast.CastManager;
import com.selrovik.wd2go.core.MediaAgent;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.media.fragment.AbstractFragment;
import com.selrovik.wd2go.media.fragment.CastVideoFragment;
import com.selrovik.wd2go.media.fragment.MusicPlayerFragment;
import com.selrovik.wd2go.media.fragment.MusicTabFragment;
import com.selrovik.wd2go.media.fragment.PhotoTabFragment;
import com.selrovik.wd2go.media.fragment.PhotoViewerFragment;
import com.selrovik.wd2go.media.fragment.VideoTabFragment;
import com.selrovik.wd2go.media.model.WdFileMedia;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.BitmapLRUCache;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class MediaFragmentManager {
	private static final String TAG = Log.getTag(MediaFragmentManager.class);
	/**
	 * Compared against the TAB_INDEX_* constants; for any other value the switch-based methods do
	 * nothing and getMediaFragment returns null.
	 */
	private int mCurrentIndex = 0;// updated when switching media pages, to tell the pages apart

	private PhotoTabFragment photoFragment;
	private MusicTabFragment musicFragment;
	private VideoTabFragment videoFragment;

	/**
	 * These three fields point to whatever the right panel currently shows; null means no fragment
	 * of that kind is in use.
	 */
	private MusicPlayerFragment mMusicPlayFragment;
	private PhotoViewerFragment mPhotoViewerFragment;
	private CastVideoFragment mCastVideoFragment;

	private MyDeviceActivity activity;
	private LocalMediaBrowser mediaBrowser;
	private LocalMediaController mediaController;
	private WdFileManager fileManager;
	private MediaAgent mediaAgent;

	/**
	 * Only written by setMediaPlayingPageName and read back by getMusicPlayingTabIndex.
	 */
	private String mediaPalyingPageName;

	/**
	 * Read by checkSelection for the music tab, so list rows can match the track being played.
	 */
	private String selectionKey;// key of the selected music

	public MediaFragmentManager(Context context) {
		init(context);
	}

	/**
	 * If context is not a MyDeviceActivity, or its application is not a WdFilesApplication, the
	 * cast fails and is only logged, leaving later fields null; later calls on them would then
	 * throw.
	 */
	private void init(Context context) {
		try {
			activity = (MyDeviceActivity) context;
			fileManager = ((WdFilesApplication) context.getApplicationContext())
					.getWdFileManager();
			mediaAgent = fileManager.getMediaAgent();
			mediaController = LocalMediaController.getInstance(context);
			mediaBrowser = LocalMediaBrowser.getInstance(context);
			// One cache is handed to all three tab fragments, so their thumbnails share a single
			// LRU pool.
			BitmapLRUCache<String, Bitmap> cacheManager = mediaController
					.getCacheManager();

			// Adopts a static instance if the tab fragment class left one set, otherwise creates a
			// new fragment; the static is cleared after init so a later manager does not pick up
			// the same object unless it is set again.
			if (PhotoTabFragment.instance != null) {
				photoFragment = PhotoTabFragment.instance;
			} else {
				photoFragment = new PhotoTabFragment();

			}
			photoFragment.init(this, cacheManager);
			PhotoTabFragment.instance = null;
		
			if (MusicTabFragment.instacne != null) {
				musicFragment = MusicTabFragment.instacne;
			} else {
				musicFragment = new MusicTabFragment();
			}
			musicFragment.init(this, cacheManager);
			MusicTabFragment.instacne = null;
	
			if (VideoTabFragment.instance != null) {
				videoFragment = VideoTabFragment.instance;
			} else {
				videoFragment = new VideoTabFragment();
			}
			videoFragment.init(this, cacheManager);
			VideoTabFragment.instance = null;
			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

	}

	public MyDeviceActivity getActivity() {
		return activity;
	}

	public int getCurrentTabIndex() {
		return mCurrentIndex;
	}

	/**
	 * The index is stored before getCurrentFragment is called, so the newly selected page is the
	 * one notified; for an unknown index the fragment is null and the resulting exception is
	 * logged.
	 */
	public void onPageChanged(int index) {
		try {
			mCurrentIndex = index;
			getCurrentFragment().onPageChanged();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

	}

	/**
	 * The item's title becomes the activity title before the item is forwarded to the current tab
	 * only.
	 */
	public void setMediaMenuSelected(MenuItem item) {
		switch (mCurrentIndex) {
		case GlobalConstant.MDActivity.TAB_INDEX_PHOTOS:
			setTitle(item);
			photoFragment.onOptionsItemSelected(item);
			break;
		case GlobalConstant.MDActivity.TAB_INDEX_MUSIC:
			setTitle(item);
			musicFragment.onOptionsItemSelected(item);
			break;

		case GlobalConstant.MDActivity.TAB_INDEX_VIDEO:
			setTitle(item);
			videoFragment.onOptionsItemSelected(item);
			break;
		}

	}

	/**
	 * Resets selection on the two tabs that are not current and keeps the current tab's selection;
	 * the music tab uses resetListSelection instead of resetSelection.
	 */
	public void clearMediaSelection() {
		switch (mCurrentIndex) {
		case GlobalConstant.MDActivity.TAB_INDEX_PHOTOS:
			musicFragment.resetListSelection();
			videoFragment.resetSelection();
			break;
		case GlobalConstant.MDActivity.TAB_INDEX_MUSIC:
			photoFragment.resetSelection();
			videoFragment.resetSelection();
			break;

		case GlobalConstant.MDActivity.TAB_INDEX_VIDEO:
			photoFragment.resetSelection();
			musicFragment.resetListSelection();
			break;
		}

	}

	/**
	 * A null title leaves the activity title unchanged.
	 */
	private void setTitle(MenuItem item) {
		CharSequence title = item.getTitle();
		if (title != null) {
			activity.setTitle(title);
		}
	}

	/**
	 * @param show
	 *            true to show the popup menu, false to hide it
	 */
	public void showPopupMenu(boolean show) {
		try {
			// When showing, initMenu is called before showPopupMenu so the menu exists first;
			// false is passed on every branch.
			switch (getCurrentTabIndex()) {
			case GlobalConstant.MDActivity.TAB_INDEX_PHOTOS:
				if (show) {
					photoFragment.initMenu();
					photoFragment.showPopupMenu(false);
				} else {
					photoFragment.hidePopupMenu();
				}
				break;
			case GlobalConstant.MDActivity.TAB_INDEX_MUSIC:
				if (show) {
					musicFragment.initMenu();
					musicFragment.showPopupMenu(false);
				} else {
					musicFragment.hidePopupMenu();
				}
				break;

			case GlobalConstant.MDActivity.TAB_INDEX_VIDEO:
				if (show) {
					videoFragment.initMenu();
					videoFragment.showPopupMenu(false);
				} else {
					videoFragment.hidePopupMenu();
				}

				break;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public AbstractFragment getCurrentFragment() {
		return getMediaFragment(getCurrentTabIndex());
	}

	/**
	 * No null check here: an index outside the three tabs makes getCurrentFragment return null and
	 * this throws.
	 */
	public boolean onBackPressed() {
		AbstractFragment fragment = getCurrentFragment();
		return fragment.onBackPressed();
	}

	public AbstractFragment getMediaFragment(int index) {
		AbstractFragment fragment = null;
		switch (index) {
		case GlobalConstant.MDActivity.TAB_INDEX_PHOTOS:
			fragment = photoFragment;
			break;
		case GlobalConstant.MDActivity.TAB_INDEX_MUSIC:
			fragment = musicFragment;
			break;

		case GlobalConstant.MDActivity.TAB_INDEX_VIDEO:
			fragment = videoFragment;
			break;
		}
		return fragment;
	}

	public void reSetMediaData(boolean clearCache) {
		try {
			// The index returns to 0 before the resets; if one reset throws, the tabs after it are
			// skipped and the error is logged at info level.
			mCurrentIndex = 0;
			photoFragment.reset(clearCache);
			musicFragment.reset(clearCache);
			videoFragment.reset(clearCache);
		} catch (Exception e) {
			Log.i(TAG, e.getMessage(), e);
		}
	}

	public void onConfigChange() {
		try {
			// Same order as reSetMediaData; a failure stops the remaining tabs.
			photoFragment.changeGridWhenConfigChanged();
			musicFragment.changeGridWhenConfigChanged();
			videoFragment.changeGridWhenConfigChanged();
		} catch (Exception e) {
			Log.i(TAG, e.getMessage(), e);
		}
	}

	public LocalMediaController getMediaController() {
		return mediaController;
	}

	public LocalMediaBrowser getMediaBrowser() {
		return mediaBrowser;
	}

	public WdFileManager getWdFileManager() {
		return fileManager;
	}

	public MediaAgent getMediaAgent() {
		return mediaAgent;
	}

	public MusicPlayerFragment getMusicPlayFragment() {
		return mMusicPlayFragment;
	}

	/**
	 * update clean Screen button
	 * 
	 * @param action
	 *            1 hides, any other value shows
	 */
	public void updateCleanScreenButton(int action) {
		// Does nothing while no photo viewer is shown.
		if (mPhotoViewerFragment != null) {
			if (action == 1) {
				mPhotoViewerFragment.hideCleanScreenButton();
			} else {
				mPhotoViewerFragment.showCleanScreenButton();

			}
		}
	}

	public void clearMediaStuff() {
		// Order is selection, thumbnail queue, browsing, then panel references; an exception skips
		// the rest and logs only the message.
		try {
			clearMediaSelection();
			mediaController.clearThumbnailQueue();
			mediaBrowser.clearMediaBrowsing();
			clearFragment();
		} catch (Exception e) {
			Log.e(TAG, "clearMediaStuff() " + e.getMessage());
		}

	}

	/**
	 * The music fragment is told to stop showing its notification before its reference is dropped;
	 * the fragments are not removed from the FragmentManager here.
	 */
	public void clearFragment() {
		if (mMusicPlayFragment != null) {
			mMusicPlayFragment.needShowNotification(false);
		}
		mMusicPlayFragment = null;
		mPhotoViewerFragment = null;
	}

	/**
	 * The first call creates the player and replaces the panel; later calls only update the
	 * existing player. The photo viewer reference is cleared because the panel no longer holds it,
	 * and the key is stored on both paths.
	 */
	public void showRightMusic(MyDeviceActivity dActivity, String key) {
		if (photoFragment != null) {
			photoFragment.cleanPhotoTabOpened();
		}
		if (mMusicPlayFragment == null) {
			FragmentManager fragmentManager = dActivity
					.getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			mMusicPlayFragment = MusicPlayerFragment
					.newInstance(MusicPlayerFragment.UID);
			// commitAllowingStateLoss lets the swap go through after the activity has saved its
			// state, at the cost of the change not surviving a restore.
			fragmentTransaction.replace(R.id.view_flow_panel,
					mMusicPlayFragment).commitAllowingStateLoss();
			mPhotoViewerFragment = null;
			activity.releaseViewFlow();
		} else {
			mMusicPlayFragment.updateStatus(MusicPlayerFragment.UID);
		}
		setSelectionKey(key);
	}

	/**
	 * Unlike the music and photo paths, this always replaces the panel, with no reuse check, and
	 * then drops both other panel references.
	 */
	public void showRightCastVideo(final MyDeviceActivity dActivity) {
		if (photoFragment != null) {
			photoFragment.cleanPhotoTabOpened();
		}

		if (mMusicPlayFragment != null) {
			// The music player is switched to full-screen notification before its reference is
			// discarded.
			mMusicPlayFragment.notificationFullScreen(true);
		}
		FragmentManager fragmentManager = dActivity.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		mCastVideoFragment = CastVideoFragment.getInstance();
		fragmentTransaction
				.replace(R.id.view_flow_panel, mCastVideoFragment)
				.commitAllowingStateLoss();
		mCastVideoFragment
				.setOnPlayCompleteListener(new CastManager.OnPlayCompleteListener() {

					@Override
					public void OnPlayComplete() {
						// Playback completion returns the activity to its default view only if the
						// video tab is still current at that moment.
						if (mCurrentIndex == GlobalConstant.MDActivity.TAB_INDEX_VIDEO) {
							dActivity.back2Default();
						}

					}
				});

		mMusicPlayFragment = null;
		mPhotoViewerFragment = null;
	}

	/**
	 * Opens the player as a separate activity whose result arrives under REQUEST_SHOW_MUSIC. The
	 * intent is built with dActivity but started from the stored activity.
	 */
	public void showMusicActivity(MyDeviceActivity dActivity, String key) {
		Intent intent = new Intent();
		intent.setClass(dActivity, MusicPlayerActivity.class);
		intent.putExtra("MusicPlayFragment.uid",
				MusicPlayerFragment.UID);
		activity.startActivityForResult(intent, GlobalConstant.MDActivity.REQUEST_SHOW_MUSIC);

		setSelectionKey(key);
	}

	public String getSelectionKey() {
		return selectionKey;
	}

	public void setSelectionKey(String selectionKey) {
		this.selectionKey = selectionKey;
	}

	public PhotoViewerFragment getPhotoViewerFragment() {
		return mPhotoViewerFragment;
	}

	public boolean isPhotosShowing() {
		// Reflects the stored reference only; clearPhotoViewerInstance or another showRight* call
		// makes this false.
		return mPhotoViewerFragment != null;
	}

	public void checkAndToggleImageInfo() {
		if (mPhotoViewerFragment != null) {
			mPhotoViewerFragment.toggleInfo();
		}
	}

	public void clearPhotoViewerInstance() {
		mPhotoViewerFragment = null;
	}

	/**
	 * Same create-or-update pattern as showRightMusic. On creation the tab index is put into the
	 * fragment's argument bundle before the commit. The key is set on both paths, so
	 * checkSelection matches the shown photo.
	 */
	public void showRightPhoto(MyDeviceActivity dActivity, Uri uri,
			String imageName, String imageSize, String key) {
		if (mPhotoViewerFragment == null) {
			if (mMusicPlayFragment != null) {
				mMusicPlayFragment.notificationFullScreen(true);
			}
			FragmentManager fragmentManager = dActivity
					.getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			mPhotoViewerFragment = PhotoViewerFragment.newInstance(uri,
					imageName, imageSize);
			mPhotoViewerFragment.setMediaFragmentManager(this);
			Bundle bundle = mPhotoViewerFragment.getArguments();
			if (bundle != null) {
				bundle.putInt("tabIndex",
						activity.getCurrentPageIndex());

			}
			fragmentTransaction.replace(R.id.view_flow_panel,
					mPhotoViewerFragment).commitAllowingStateLoss();

			mMusicPlayFragment = null;
			activity.releaseViewFlow();
		} else {
			mPhotoViewerFragment.updateStatus(uri, imageName, imageSize,
					activity.getCurrentPageIndex());
		}
		mPhotoViewerFragment.setDataSourceKey(key);
	}

	/**
	 * Photos compare against the open viewer's key, or give false when none is open; music
	 * compares against selectionKey; video and any other index give false. Example: on the music
	 * tab with selectionKey "a", checkSelection("a") returns true and checkSelection("b") returns
	 * false.
	 */
	public boolean checkSelection(String key, int tabIndex) {
		switch (tabIndex) {
		case GlobalConstant.MDActivity.TAB_INDEX_PHOTOS:
			if (mPhotoViewerFragment == null) {
				return false;
			}
			return StringUtils.isEquals(key,
					mPhotoViewerFragment.getDataSourceKey());
		case GlobalConstant.MDActivity.TAB_INDEX_MUSIC:
			return StringUtils.isEquals(key, getSelectionKey());
		default:
			return false;
		}
	}

	/**
	 * Check whether the given key is the selected item of the current tab, so
	 * used in a List
	 * 
	 * @param key
	 *            music key
	 */
	public boolean checkSelection(String key) {
		return checkSelection(key, getCurrentTabIndex());
	}

	/**
	 * change action bar
	 */
	public void onSildeDrawerChanged(boolean open) {
		// An open drawer hides the menu icon, search and cast layout; closing restores them, but
		// cast only when a device is set and it is not the SD card.
		if (open) {
			activity.setDrawerTitle(R.string.new_app_name);
			activity.showMenuIcon(false);
			activity.showSearch(false);
			activity.showCastLayout(false);
		} else {
			activity.showMenuIcon(true);
			activity.showSearch(true);
			activity.showCastLayout(activity.getCurrentDevice() != null
					&& !activity.getCurrentDevice().isSDCard());
			switch (mCurrentIndex) {
			case GlobalConstant.MDActivity.TAB_INDEX_PHOTOS:// photo
				photoFragment.reSetMenuIconAndTitleWhenPageChanged();
				break;
			case GlobalConstant.MDActivity.TAB_INDEX_MUSIC:// playlist
				musicFragment.reSetMenuIconAndTitleWhenPageChanged();
				break;
			case GlobalConstant.MDActivity.TAB_INDEX_VIDEO:// video
				videoFragment.reSetMenuIconAndTitleWhenPageChanged();
				break;
			}
		}
		// On the three tab pages, closing clears the drawer title so the tab's own title shows,
		// and the navigation spinner is visible only while the drawer is closed.
		if (mCurrentIndex == GlobalConstant.MDActivity.TAB_INDEX_PHOTOS
				|| mCurrentIndex == GlobalConstant.MDActivity.TAB_INDEX_MUSIC
				|| mCurrentIndex == GlobalConstant.MDActivity.TAB_INDEX_VIDEO) {
			if (!open) {
				activity.setDrawerTitle(null);
			}
			activity.toggleNavigationSpinner(!open);
		}

	}

	public void resetMenuIconAndTitle() {
		// update action bar
		switch (mCurrentIndex) {
		case GlobalConstant.MDActivity.TAB_INDEX_PHOTOS:// photo
			photoFragment.reSetMenuIconAndTitleWhenPageChanged();
			break;
		case GlobalConstant.MDActivity.TAB_INDEX_MUSIC:// playlist
			musicFragment.reSetMenuIconAndTitleWhenPageChanged();
			break;
		case GlobalConstant.MDActivity.TAB_INDEX_VIDEO:// video
			videoFragment.reSetMenuIconAndTitleWhenPageChanged();
			break;
		}

	}

	/**
	 * Unlike reSetMediaData, this keeps mCurrentIndex, passes no cache flag and does not catch
	 * exceptions.
	 */
	public void reset() {
		photoFragment.reset();
		musicFragment.reset();
		videoFragment.reset();
	}

	public void notifyAdapter() {
		switch (mCurrentIndex) {
		case GlobalConstant.MDActivity.TAB_INDEX_PHOTOS:
			photoFragment.notifyAdapter();
			break;
		case GlobalConstant.MDActivity.TAB_INDEX_MUSIC:
			musicFragment.notifyAdapter();
			break;
		case GlobalConstant.MDActivity.TAB_INDEX_VIDEO:
			videoFragment.notifyAdapter();
			break;

		}

	}

	/**
	 * Any index that matches no tab drops the click.
	 */
	public void onFileIconClick(View view, WdFileMedia file) {
		if (mCurrentIndex == GlobalConstant.MDActivity.TAB_INDEX_PHOTOS) {
			photoFragment.onFileIconClick(view, file);
		} else if (mCurrentIndex == GlobalConstant.MDActivity.TAB_INDEX_MUSIC) {
			musicFragment.onFileIconClick(view, file);
		}else if (mCurrentIndex == GlobalConstant.MDActivity.TAB_INDEX_VIDEO) {
			videoFragment.onFileIconClick(view, file);
		}
	}
	
	
	/**
	 * A no-op unless the music tab is current.
	 */
	public void refreshMusicFragment(){
		if (mCurrentIndex == GlobalConstant.MDActivity.TAB_INDEX_MUSIC) {
			musicFragment.notifyAdapter();
		}
	}
	
	/**
	 * Slot 0 holds the photo viewer's device, or null when no viewer is open; slot 1 holds the
	 * music player's device, read through a static method.
	 */
	public Device[] getMediaDevice(){
		Device[] drives = new Device[2];
		if(mPhotoViewerFragment!=null){
			drives[0] = mPhotoViewerFragment.getCurrentMediaDevice();
		}
		drives[1] = MusicPlayerFragment.getCurrentMediaDevice();
		return drives;
	}

	public void stopRefresh() {
		// The null check covers an index that matches no tab.
		if(getCurrentFragment()!=null){
			getCurrentFragment().stopRefresh();
		}
		
	}

	public void showDivider(boolean show) {
		// Each tab is null-checked, so a failed init does not stop the others.
		if(photoFragment!=null){
			photoFragment.showDivider(show);
		}
		if(musicFragment!=null){
			musicFragment.showDivider(show);
		}
		if(videoFragment!=null){
			videoFragment.showDivider(show);
		}
		
	}
	public Bitmap getVideoItemBitmap(WdActivity activity){
		return null;
	}

	public void setMediaPlayingPageName(String playingPageName) {
		mediaPalyingPageName = playingPageName;
	}
	public String getMusicPlayingTabIndex() {
		return mediaPalyingPageName;
	}
}
