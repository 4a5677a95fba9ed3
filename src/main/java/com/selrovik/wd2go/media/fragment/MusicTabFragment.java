/*
 * Shows the music library as either a flat pull-to-refresh list or, for one artist's albums, an
 * expandable list grouped by album. The selected menu item sets the view type (all tracks, genre,
 * album, artist, folder), and fetchData maps that type and the current folder to a browser query.
 * BrowserTask loads a folder's first page when it is entered or refreshed, GetDataUpTask appends
 * the following pages, and loadAlbumItems queues one background load per album to fill in its
 * child rows. A ReentrantLock serializes browser queries from these tasks and the album queue.
 * Tapping a track builds a playlist and opens the player, which later calls fetchMoreData to pull
 * further tracks and keep the list in sync.
 */
package com.selrovik.wd2go.media.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.selrovik.ui.pulltorefresh.PullToRefreshBase;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.analytics.WDAnalytics;
import com.selrovik.wd2go.media.adapter.ExpandListViewAdapter;
import com.selrovik.wd2go.media.adapter.MediaListAdapter;
import com.selrovik.wd2go.media.listener.LoadMoreDataListener;
import com.selrovik.wd2go.media.model.WdFileMedia;
import com.selrovik.wd2go.media.queue.SimpleTaskQueue;
import com.selrovik.wd2go.media.view.ViewHolder;
import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.ui.widget.DummyMenuItem;
import com.selrovik.wd2go.ui.widget.MenuPopupHelper;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class MusicTabFragment extends AbstractFragment {
	
	private static final String tag = Log.getTag(MusicTabFragment.class);
	
	/**
	 * Holds the most recently constructed fragment; each constructor call overwrites it.
	 */
	public static MusicTabFragment instacne;
	/**
	 * Serializes browser queries in fetchData and loadAlbumItems, and the adapter count read in
	 * fetchMoreData, across the AsyncTasks and the album queue thread.
	 */
	private ReentrantLock lock = new ReentrantLock();
	/**
	 * Created in onCreateView, so loadAlbumItems may only run once the view exists. Each call to
	 * onCreateView replaces it with a new queue.
	 */
	private SimpleTaskQueue expandableItemLoadTaskQueue;
	
	public MusicTabFragment() {
		this.columnCount = 1;
		instacne = this;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.calculateBulkCount();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			
			setupContentView(inflater);
			// The queue is built before the adapters, because the pull listeners attached below
			// can start tasks that feed it.
			expandableItemLoadTaskQueue = new SimpleTaskQueue(1, 1, 180, "ExpandableItemLoadTaskQueue");
			this.mMediaListAdapter = new MediaListAdapter(this, inflater, WdFileMedia.MEDIA_TYPE_MUSIC);
			this.listview.getRefreshableView().setAdapter(mMediaListAdapter);
			this.listview.setOnRefreshListener(refreshListListener);
			this.listview.getRefreshableView().setOnItemClickListener(listItemClick);
			
			// Shares the fragment's bitmapCache, so album artwork in the expandable list uses the
			// same cache as the rest of the fragment.
			this.mMediaExpandListAdapter = new ExpandListViewAdapter(this, inflater, WdFileMedia.MEDIA_TYPE_MUSIC, this.bitmapCache);
			this.expandableListview.getRefreshableView().setAdapter(mMediaExpandListAdapter);
			this.expandableListview.setOnRefreshListener(refreshExpandableListener);
			
			ViewCompat.setNestedScrollingEnabled(this.listview.getRefreshableView(), true);
			
			this.setListAnimationAdapter();
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
		
		return mainLayout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Restores the playing state only if the page currently playing is this fragment's class.
		// The stored selection key and the player's track index and play flag are then copied into
		// both adapters.
		String name = ((WdFilesApplication) getActivity().getApplication()).getPlayingPageName();
		if (!TextUtils.isEmpty(name) && name.equals(this.getClass().getName())) {
			String key = ((WdFilesApplication) getActivity().getApplication()).getPlayingSelectionKey();
			this.mediaFragmentManager.setSelectionKey(key);
			if (MusicPlayerFragment.player != null) {
				this.setSelectItemId(MusicPlayerFragment.player.getMusicIndex());
				this.mMediaListAdapter.setPlayed(MusicPlayerFragment.player.isPlaying());
				this.mMediaExpandListAdapter.setPlayed(MusicPlayerFragment.player.isPlaying());
			}
		}
	}
	
	private AdapterView.OnItemClickListener listItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onItemViewClick(view, position);
		}
	};
	
	/**
	 * Passes the row id, not the group or child position, as the position. Returning false leaves
	 * the list's default child-click handling in place.
	 */
	private ExpandableListView.OnChildClickListener expandableItemClick = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			onItemViewClick(v, (int) id);
			return false;
		}
	};
	
	@Override
	public int getViewType() {
		// A selected id of 0 means no menu choice yet, so the view defaults to all tracks.
		int result = mMenuHelper.getSelectId();
		return result == 0 ? R.id.menu_media_all_musics : result;
	}

	@Override
	protected boolean useExpandadbleListView() {
		// The expandable list is used only inside one artist's folder: the artist view, below
		// root, with no parent filter. At the deeper album level a parent filter is set, so the
		// flat list is used again.
		return getViewType() == R.id.menu_media_artist && this.getCurrentFolder() != null && !this.getCurrentFolder().isRoot() && this.getCurrentFolder().getParentFilter() == null;
	}

	@Override
	public void initMenu() {
		// The four entries' order sets their order in the popup. The choice saved under
		// "music_pre" (written by putDefaultFilter in onOptionsItemSelected) picks the initial
		// item.
		menuItems = new DummyMenuItem[4];
		menuItems[0] = new DummyMenuItem(R.id.menu_media_album, getResources().getString(R.string.media_Album));
		menuItems[1] = new DummyMenuItem(R.id.menu_media_artist, getResources().getString(R.string.media_Artist));
		menuItems[2] = new DummyMenuItem(R.id.menu_media_genre, getResources().getString(R.string.media_Genre));
		menuItems[3] = new DummyMenuItem(R.id.menu_media_all_musics, getResources().getString(R.string.media_all_musics));
		mMenuHelper = new MenuPopupHelper(this.activity, this.activity.getTitleBarLine(), menuItems, true, getDefaultFilter("music_pre", 1));
	}

	@Override
	public void loadDataWhenBack() {
		// Pending thumbnail loads are dropped and the folder stack is adjusted before the parent
		// folder reloads.
		mediaController.clearThumbnailQueue();
		adjustStack();
		this.loadData(true, getCurrentFolder(), true, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			// Each view change clears the current rows and reloads. The artist case uses the
			// two-flag loadData form. The folder case logs the default "Album" label, because
			// fireAnalyticEvent has no folder case.
			switch (item.getItemId()) {
			case R.id.menu_media_all_musics: {
				this.clearData();
				this.loadData(true);
				fireAnalyticEvent(item.getItemId());
				break;
			}
			case R.id.menu_media_genre: {
				this.clearData();
				this.loadData(true);
				fireAnalyticEvent(item.getItemId());
				break;
			}
			case R.id.menu_media_album:{
				this.clearData();
				this.loadData(true);
				fireAnalyticEvent(item.getItemId());
				break;
			}
			case R.id.menu_media_artist:
				this.clearData();
				this.loadData(true, true);
				fireAnalyticEvent(item.getItemId());
				break;
			case R.id.menu_media_folder:{
				this.clearData();
				this.loadData(true);
				fireAnalyticEvent(item.getItemId());
				break;
			}
			}
			// Runs for any item id, including ids none of the cases handle, because it sits
			// outside the switch. Any exception in this method returns false.
			putDefaultFilter("music_pre", item);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
			return false;
		}
		return true;
	}
	
	private PullToRefreshBase.OnRefreshListener2<ListView> refreshListListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Pulling down the flat list resets the artist-root page counter first, so the reload
			// starts from the first page. The task reloads from offset 0 without the progress bar.
			clearArtistFolderFromCount();
			executeTask(new BrowserTask(true, false, false), 0);
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// The constructor ignores its argument; the offset comes from the adapter's current
			// count.
			executeTask(new GetDataUpTask(0));
		}
	};
	
	private PullToRefreshBase.OnRefreshListener2<ExpandableListView> refreshExpandableListener = new PullToRefreshBase.OnRefreshListener2<ExpandableListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
			executeTask(new BrowserTask(true, false, false), 0);
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
			executeTask(new GetDataUpTask(0));
		}
	};
	
	/**
	 * For the tapped row, edit mode only toggles selection. A folder opens as the next level. A
	 * supported track is marked selected and played in-app; any other file gets a streaming URL
	 * and opens in an external app.
	 */
	private void onItemViewClick(View v, int position) {
		try {
			ViewHolder holder = (ViewHolder) v.getTag();
			WdFileMedia item = holder.mediaItem;
			if (item != null) {
				if (this.activity.getEditEnable() && this.mMediaListAdapter != null) {
					doSelect(item, v);
					return;
				}
				if (item.isFolder) {
					this.loadData(true, item, true, false);
				} else {
					if (this.isInternalSupportedMedia(item)) {
						// selectItem holds -1 when nothing is selected. The previously highlighted
						// row is cleared only when it differs from the tapped one.
						if (this.selectItem.get() != position && this.selectItem.get() > -1) {
							View tempView = this.getListViewByIndex(this.selectItem.get());
							if (tempView != null) {
								ViewHolder tempHolder = (ViewHolder) tempView.getTag();
								if (tempHolder != null) {
									tempHolder.setListViewSelection(false, false);
								}
							}
						}
						if (!useExpandadbleListView()) {
							mMediaListAdapter.setPlayed(false);
						} else {
							mMediaExpandListAdapter.setPlayed(false);
						}
						
						holder.setListViewSelection(true, false);
						
						// Opens the full-screen player on phones and on large portrait pads, after
						// first resetting the layout on large portrait pads. Landscape pads and
						// smaller portrait pads take the else branch and play in the right pane.
						// Example: on a phone, isLandscapePad and isPortraitPad are both false, so
						// the condition holds.
						if (!this.isLandscapePad() && (!this.isPortraitPad() || this.isLargePad())) {
							if (this.isPortraitPad() && this.isLargePad()) {
								this.getMainActivity().back2Default();
							}
							new GenerateMediaListTask(MimeTypeUtils.OPEN_AUDIO, new Runnable() {
								@Override
								public void run() {
									getMediaFragmentManager().setMediaPlayingPageName(MusicTabFragment.this.getClass().getName());
									getMediaFragmentManager().showMusicActivity(activity, getKeyForSelectionVerify());
								}
							}, !useExpandadbleListView() ? this.mMediaListAdapter : this.mMediaExpandListAdapter).execute(item);
						} else {
							// The right pane keeps the list visible, so the previous selection is
							// cleared and the new position is recorded for highlighting.
							this.mediaFragmentManager.clearMediaSelection();
							this.setSelectItemId(position);
							
							new GenerateMediaListTask(MimeTypeUtils.OPEN_AUDIO, new Runnable() {
								@Override
								public void run() {
									getMediaFragmentManager().setMediaPlayingPageName(MusicTabFragment.this.getClass().getName());
									getMediaFragmentManager().showRightMusic(activity, getKeyForSelectionVerify());
								}
							}, !useExpandadbleListView() ? this.mMediaListAdapter : this.mMediaExpandListAdapter).execute(item);
						}
					} else {
						item.streamUrl = activity.getWdFileManager().getStreamingUrl(item);
						activity.openWithIntent(item.getWdActivity());
					}
				}
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}
	
	/**
	 * Only the artist root pages by the browser's own counter, so other views leave it alone.
	 */
	public void clearArtistFolderFromCount() {
		if (isArtistRootFolder()) {
			this.browser.setArtistFolderFromCount(0);
		}
	}
	
	/**
	 * Returns the page of items starting at offset for the current view type and folder, or null
	 * if the view type matches no branch. It also sets the count label to the folder count by
	 * default, or the album count at the artist root.
	 */
	public List<WdFileMedia> fetchData(int offset, boolean refresh) throws ResponseException {
		List<WdFileMedia> result = null;
		this.mMediaListAdapter.setCountStringId(R.plurals.music_folder_count);
		try {
			lock.lock();
			// At the end of the stack, items already in the adapter are reused
			if (this.isStackEnd() && !refresh) {
				// Example: with 40 rows loaded, offset 20 returns rows 20 to 39 without a query,
				// while offset 40 falls through to the browser. The returned list is a subList
				// view of the adapter's list. The early return still unlocks in finally.
				int endIndex = mMediaListAdapter.getCount();
				if (offset < endIndex) {
					return this.mMediaListAdapter.getCurrentAdapterItems().subList(offset, endIndex);
				}
			}
			if (getViewType() == R.id.menu_media_all_musics) {
				result = this.browser.getAllMusics(offset, this.mBrowseSize, refresh);
			} else if (getViewType() == R.id.menu_media_genre) {
				result = browser.getMusicByGenre(getCurrentName(), offset, this.mBrowseSize, refresh);
			} else if (getViewType() == R.id.menu_media_album) {
				result = browser.getMusicByAlbum(getCurrentName(), offset, this.mBrowseSize, refresh);
			} else if (getViewType() == R.id.menu_media_artist) {
				// Artist levels: root queries with both filters null; an artist folder queries by
				// artist name; an album folder passes its parent filter as the artist and its own
				// name as the album.
				String artistName = getCurrentName();
				WdFileMedia folder = getCurrentFolder();
				if (folder.isRoot()) {
					result = this.browser.getMusicByArtistAndAlbum(null, null, offset, this.mBrowseSize, refresh);
					this.mMediaListAdapter.setCountStringId(R.plurals.music_album_count);
				} else {
					if (folder.getParentFilter() == null) {
						result = this.browser.getMusicByArtistAndAlbum(artistName, null, offset, this.mBrowseSize, refresh);
					} else {
						result = this.browser.getMusicByArtistAndAlbum(folder.getParentFilter(), artistName, offset, this.mBrowseSize, refresh);
					}
				}
			} else if (getViewType() == R.id.menu_media_folder) {
				// Folder view pages by mArtistBrowseSize rather than mBrowseSize.
				result = this.browser.getMusicByFolder(this.getCurrentPath(), offset, this.mArtistBrowseSize, refresh);
			}
		} finally {
			lock.unlock();
		}
		
		return result;
	}
	
	public boolean isArtistRootFolder() {
		return this.getViewType() == R.id.menu_media_artist && this.getCurrentFolder() != null && this.getCurrentFolder().isRoot();
	}
	
	public int getArtistFolderFromCount() {
		return this.browser.getArtistFolderFromCount();
	}
	
	public boolean isArtistFolderFreeze() {
		return this.browser.isArtistFolderFreeze();
	}

	@Override
	protected boolean isStackEnd() {
		// Reports whether the current folder depth is the level that lists tracks. Album, genre
		// and folder views reach it at depth 2, artist at depth 3, and all-tracks at every depth.
		// Other ids give false.
		int currentStack = currentFolders.size();
		boolean result = false;
		switch (getViewType()) {
		case R.id.menu_media_album:
		case R.id.menu_media_genre:
		case R.id.menu_media_folder:
			result = currentStack == 2;
			break;
		case R.id.menu_media_artist:
			result = currentStack == 3;
			break;
		case R.id.menu_media_all_musics:
			result = true;
			break;
		}
		return result;
	}
	
	/**
	 * Fetches the next page after the rows already shown and appends it to whichever adapter is
	 * active.
	 */
	private class GetDataUpTask extends AsyncTask<Integer, Integer, List<WdFileMedia>> {
		ResponseException exception;
		public GetDataUpTask(int rightIndex) {
			
		}
	    @Override
		protected List<WdFileMedia> doInBackground(Integer... startIndex){
	    	try {
	    		// The offset is the number of rows or groups already loaded. At the artist root
	    		// the browser's own counter replaces it.
	    		int offset = !useExpandadbleListView() ? mMediaListAdapter.getCount() : mMediaExpandListAdapter.getGroupCount();
	    		mediaController.clearThumbnailQueue();
	    		if (isArtistRootFolder()) {
	    			offset = getArtistFolderFromCount();
	    		}
	    		return fetchData(offset, false);
	    	} catch (ResponseException e) {
	    		Log.e(tag, e.getMessage(), e);
	    		exception = e;
	    	} catch (Exception e) {
	    		Log.e(tag, e.getMessage(), e);
	    	}
	    	return null;
	    }
	    
	    @Override
	    protected void onPostExecute(List<WdFileMedia> result) {
	    	try {
	    		boolean updateAdapter = false;
	    		if (exception != null) {
	    			showException(exception);
	    			updateAdapter = true;
	    		} else if (result == null || result.isEmpty()) {
	    			Log.i(tag, getString(R.string.no_media_found));
	    			if (result != null && result.isEmpty()) {
	    				if (!useExpandadbleListView()) {
	    					mMediaListAdapter.freezeRefresh();
	    				} else {
	    					mMediaExpandListAdapter.freezeRefresh();
	    				}
	    			}
	    			updateAdapter = true;
	    		} else {
	    			if (!useExpandadbleListView()) {
	    				int oldCount = mMediaListAdapter.getCount();
	    				mMediaListAdapter.getCurrentAdapterItems().addAll(result);
		    			sort(mMediaListAdapter.getCurrentAdapterItems());
	    				mMediaListAdapter.notifyDataSetChanged();
	    				// At the artist root the browser decides when paging stops. Elsewhere a
	    				// short page ends it; for example, 30 rows with a page size of 50 freezes
	    				// refresh.
	    				if (isArtistRootFolder()) {
	    					if (isArtistFolderFreeze()) {
	    						mMediaListAdapter.freezeRefresh();
	    					}
	    				} else if (result.size() < mBrowseSize) {
	    					mMediaListAdapter.freezeRefresh();
	    				}
	    				setListAnimationAdapter();
	    				// Scrolls to the first newly added row so the reader stays at the join
	    				// point; with no earlier rows it stays at the top.
	    				if (oldCount > 0) {
	    					listview.getRefreshableView().setSelection(oldCount);
	    				}
	    			} else {
	    				List<WdFileMedia> media = mMediaExpandListAdapter.getCurrentAdapterItems();
	    				media.addAll(result);
	    				sort(media);
	    				mMediaExpandListAdapter.updateAdapter(true, null, media);
	    				
	    				if(result.size() < mBrowseSize){
							mMediaExpandListAdapter.freezeRefresh();
					     }	    				
	    				// Every group in the list, not only the new ones, is queued for a child
	    				// load.
	    				loadAlbumItems(media);
	    			}
	    		}
	    		// The refresh indicator on the active list is completed whatever the outcome.
	    		if (!useExpandadbleListView()) {
	    			if (updateAdapter) {
	    				mMediaListAdapter.notifyDataSetChanged();
	    			}
	    			listview.onRefreshComplete();
	    		} else {
	    			if (updateAdapter) {
	    				mMediaExpandListAdapter.notifyDataSetChanged();
	    			}
	    			expandableListview.onRefreshComplete();
	    		}
	    	} catch (Exception e) {
	    		Log.e(tag, e.getMessage(), e);
	    	}
	    }
	}
	
	private void fireAnalyticEvent(int menuItem) {
		Map<String,String> params = new HashMap<String, String>();
		// Ids without a case, such as the folder view, are logged as "Album".
		String item = "Album";
		switch(menuItem) {
			case R.id.menu_media_album:{
				item = "Album";
				break;
			}
			case R.id.menu_media_all_musics:{
				item = "Tracks";
				break;
			}
			case R.id.menu_media_artist:{
				item = "Artist";
				break;
			}
			case R.id.menu_media_genre:{
				item = "Genre";
				break;
			}
			default:
				break;
		}
		params.put("Music",item);
		WDAnalytics.logEvent("SortMusic", params);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Loads a folder's first page or reloads it. When going back to the artist root, it refetches
	 * every full page that was shown.
	 */
	private class BrowserTask extends AsyncTask<Integer, Integer, List<WdFileMedia>> {
		
		ResponseException exception;
		private boolean isBack;
	    private boolean reload;
	    private boolean isList;
	    private boolean showProgressBar = true;
	    
	    public BrowserTask(boolean reload, boolean isBack) {
	      this.reload = reload;
	      this.isBack = isBack;
	      // Fixed at construction, so onPostExecute fills the list kind chosen when the task was
	      // created.
	      this.isList = !useExpandadbleListView();
	    }
	    
	    public BrowserTask(boolean reload, boolean isBack, boolean showProgressBar) {
	    	this(reload, isBack);
	    	this.showProgressBar = showProgressBar;
	    }
	    
	    @Override
		protected void onPreExecute() {
	    	try {
		    	super.onPreExecute();
		    	noMediaText.setVisibility(View.INVISIBLE);
		    	// A reload keeps the current rows and only shows refresh progress. Otherwise both
		    	// adapters are cleared and the loading state starts, with the progress bar also
		    	// shown when returning to the artist root.
		    	if (reload) {
		    		activity.doRefresh();
		    		showProgressBar(showProgressBar);
		    	} else {
		    		startLoading(reload, isBack);
		    		mMediaListAdapter.clearContent(true);
		    		mMediaExpandListAdapter.clearContent(true);
		    		if (isBack) {
		    			if (isArtistRootFolder()) {
		    				showProgressBar(true);
		    			}
		    		}
		    	}
	    	} catch (Exception e) {
	    		Log.e(tag, e.getMessage(), e);
	    	}
	    }
	    
	    @Override
		protected List<WdFileMedia> doInBackground(Integer... startIndex){
	    	long start = System.currentTimeMillis();
	    	List<WdFileMedia> result = null;
	    	try {
	    		int offset = startIndex[0];
	    		// At the artist root the browser's counter always replaces the passed offset,
	    		// whether or not the task is going back.
	    		if (isArtistRootFolder()) {
	    			offset = getArtistFolderFromCount();
	    			if (isBack) {
	    				// Reload every page that was shown before going back
		    			result = new ArrayList<WdFileMedia>();
		    			// Example: a counter of 120 with a page size of 50 gives 2 pages, fetched
		    			// at offsets 0 and 50; the trailing 20 rows are not included. If these
		    			// return nothing, a single fetch at the counter runs instead.
		    			int limits = offset / mBrowseSize;
		    			for(int index = 0; index < limits; index++) {
		    				result.addAll(fetchData(mBrowseSize*index, this.reload));
		    			}
		    			if (result.size() > 0) {
		    				return result;
		    			}
		    		}
	    		}
	    		result = fetchData(offset, this.reload);
	    	} catch (ResponseException e) {
	    		Log.e(tag, e.getMessage(), e);
	    		exception = e;
	    	} catch (Exception e) {
	    		Log.e(tag, e.getMessage(), e);
	    	}
	    	long end = System.currentTimeMillis();
	    	// Keep the loading state visible for at least 550 ms
	    	try {
	    		// Example: a 200 ms query sleeps 350 ms. An interrupt ends the wait early without
	    		// an error.
	    		long pass = end - start;
	    		if (pass < 550L) {
	    			Thread.sleep(550L - pass);
	    		}
			} catch (InterruptedException e) {
			}
	    	return result;
	    }
	    
	    @Override
	    protected void onPostExecute(List<WdFileMedia> result) {
	    	try {
	    		super.onPostExecute(result);
	    		// Switches to the flat or expandable container before the rows are filled in.
	    		setFolderViewVisible(this.isList);
	    		restLoadingState();
	    		// Errors, null and empty results all go to showErrorInfo instead of the adapters.
	    		if (exception != null || result == null || result.isEmpty()) {
	    			showErrorInfo(exception, result);
	    		} else {
	    			sort(result);
	    			WdFileMedia carouse = result.get(0);
	    			if (isList) {
	    				mMediaListAdapter.updateCarouselAdapter(result);
	    				// Long-press handling is attached only when the first sorted item is
	    				// non-null.
	    				listview.getRefreshableView().setOnItemLongClickListener(carouse != null ? onItemLongClickListener : null);
	    				if (isArtistRootFolder()) {
	    					if (isArtistFolderFreeze()) {
	    						mMediaListAdapter.freezeRefresh();
	    					}
	    				} else if (result.size() < mBrowseSize) {
	    					mMediaListAdapter.freezeRefresh();
	    				}
	    				setListAnimationAdapter();
	    			} else {
	    				mMediaExpandListAdapter.updateAdapter(true, null, result);
	    				// Every album group is expanded, so its tracks appear as soon as
	    				// loadAlbumItems fills them.
	    				for (int index = 0; index < result.size(); index++) {
	    					expandableListview.getRefreshableView().expandGroup(index);
	    				}
	    				if (result.size() < mBrowseSize) {
	    					mMediaExpandListAdapter.freezeRefresh();
	    				}
	    				
	    				// A copy is queued, so the album loop iterates a list separate from the
	    				// one given to the adapter.
	    				loadAlbumItems(new ArrayList<WdFileMedia>(result));
	    			}
	    			if (reload) {
	    				showProgressBar(false);
	    				// After a reload, the RELOAD_MUSIC flag in the RELOAD_MEDIA_AFTER_DELETE
	    				// preferences is cleared.
	    				activity.getSharedPreferences("RELOAD_MEDIA_AFTER_DELETE", Context.MODE_PRIVATE).edit().putBoolean("RELOAD_MUSIC", false).commit();
	    			} else if (isBack) {
	    				showListViewWhenBack();
	    			} else {
	    				showProgressBar(false);
	    			}
	    		}
	    		// Stops the activity's refresh indicator even after an error result.
	    		activity.stopRefresh();
	    	} catch (Exception e) {
	    		Log.e(tag, e.getMessage(), e);
	    	}
	    }
	}

	/**
	 * Queues one task per album on expandableItemLoadTaskQueue. The artist name is captured once,
	 * at call time. Each task shows the album's spinner on the UI thread, queries the album's
	 * first page under the lock, then clears the spinner and fills the children on the UI thread.
	 */
	private void loadAlbumItems(List<WdFileMedia> albums) {
		final String artistName = getCurrentName();
		for (final WdFileMedia fileMedia : albums) {
	    	expandableItemLoadTaskQueue.addTask(new Runnable() {
				@Override
				public void run() {
		    		final String finalAlbum = fileMedia.name;
		    		 
					final Activity hostActivity = getActivity();
					// If the fragment is detached when the task runs, it stops before touching any
					// UI.
					if (hostActivity == null) {
						return;
					}
					hostActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mMediaExpandListAdapter.updateProgressLoading(true, finalAlbum);
						}
					});
		    		List<WdFileMedia> result = null;
		    		ResponseException exception = null;
		    		try {
		    			lock.lock();
		    			result = browser.getMusicByArtistAndAlbum(artistName, finalAlbum, 0, mBrowseSize, false);
		    		} catch (ResponseException e) {
		    			exception = e;
		    			Log.e(tag, e.getMessage(), e);
		    		} catch (Exception e) {
		    			Log.e(tag, e.getMessage(), e);
		    		} finally {
		    			lock.unlock();
		    		}
		    		// A failure or an empty album only clears that album's spinner and leaves it
		    		// with no children.
		    		if (exception == null && result != null && !result.isEmpty()) {
		    			sort(result);
		    			final ArrayList<WdFileMedia> tempList = new ArrayList<WdFileMedia>(result);
						hostActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
				    			mMediaExpandListAdapter.updateProgressLoading(false, finalAlbum);
								mMediaExpandListAdapter.updateAdapter(false, finalAlbum, tempList);
								// Child click and long-press listeners are attached once an album
								// has children.
								expandableListview.getRefreshableView().setOnChildClickListener(expandableItemClick);
								expandableListview.getRefreshableView().setOnItemLongClickListener(onItemLongClickListener);
							}
						});
				        try {
							// A 100 ms pause follows each filled album before the next queued task
							// runs.
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
		    		} else {
		    			hostActivity.runOnUiThread(new Runnable() {
		    				@Override
		    				public void run() {
		    					mMediaExpandListAdapter.updateProgressLoading(false, finalAlbum);
		    				}
		    			});
		    		}
				}
	    	});
		}
	}
	
	@Override
	public boolean checkHasDataBeforeload() {
		// Checks the adapter that is currently active: rows for the flat list, groups for the
		// expandable one.
		return (!useExpandadbleListView() ? mMediaListAdapter.getCount() > 0 : mMediaExpandListAdapter.getGroupCount() > 0);
	}
	
	@Override
	protected String getNoMediaString() {
		return getString(R.string.no_music_found);
	}

	@Override
	public MediaList fetchMoreData(final int index) {
		MediaList result = null;
		int itemCount = 0;
		try {
			try {
				lock.lock();
				if (!useExpandadbleListView()) {
					itemCount = mMediaListAdapter.getCount();
				} else {
					itemCount = mMediaExpandListAdapter.getGroupCount();
				}
			} finally {
				lock.unlock();
			}
			List<WdFileMedia> list = null;
			// If index is inside the loaded rows, they are taken from the adapter. The flat list
			// copies them; the expandable list uses a subList view.
			if (itemCount > index) {
				if (!useExpandadbleListView()) {
					list = new ArrayList<WdFileMedia>(
							this.mMediaListAdapter.getCurrentAdapterItems().subList(index, itemCount));
				} else {
					list = this.mMediaExpandListAdapter.getCurrentAdapterItems().subList(index, itemCount);
				}
			} else {
				// When index equals the loaded count, the next page is fetched and appended on the
				// UI thread by calling GetDataUpTask's onPostExecute directly, with no exception
				// set. Example: 40 rows loaded and index 40 fetches offset 40.
				if (itemCount == index) {
					final List<WdFileMedia> fetched = this.fetchData(itemCount, false);
					if (fetched != null && fetched.size() > 0) {
						this.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new GetDataUpTask(index).onPostExecute(fetched);
								notifyDataSetChanged(true);
							}
						});
					}
					list = fetched;
				} else {
					// When index is beyond the loaded rows, the page is fetched for the player but
					// not added to the list.
					list = this.fetchData(index, false);
					Log.w(tag, String.format("right(%d) has more data than left(%d), do not sync with left.", index, itemCount));
				}
			}
			if (list != null && list.size() > 0) {
				// The playlist starts at the first returned item's path.
				playlist = generatePlayList(playlist, MimeTypeUtils.OPEN_AUDIO, list, list.get(0).fullPath, this);
				result = playlist;
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
		return result;
	}
	
	@Override
	public void updateMusicPlayState(final LoadMoreDataListener.PlayState state) {
		// Runs only when verifySelection passes. On the UI thread, the flat list scrolls toward
		// the selected row, the adapters' play flag follows the state, and the row's holder is
		// updated.
		if (verifySelection()) {
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (!useExpandadbleListView()) {
							listview.getRefreshableView().smoothScrollToPosition(getScrollToPostion(listview.getRefreshableView(), selectItem.get(), mMediaListAdapter.getCount() - 1));
						}
						if (selectItem.get() > -1) {
							View view = getListViewByIndex(selectItem.get());
							if (!useExpandadbleListView()) {
								mMediaListAdapter.setPlayed(state == LoadMoreDataListener.PlayState.PLAY);
							} else {
								mMediaExpandListAdapter.setPlayed(state == LoadMoreDataListener.PlayState.PLAY);
							}
							if (view != null) {
								ViewHolder holder = (ViewHolder) view.getTag();
								holder.updateMusicPlayState(state);
							}
							
							// Closing the player clears the selection to -1, so the next tap does
							// not try to unhighlight an old row.
							if (state == LoadMoreDataListener.PlayState.CLOSE) {
								setSelectItemId(-1);
							}
						}
					} catch (Exception e) {
						Log.e(tag, e.getMessage(), e);
					}
				}
			});
		}
	}
	
	
	@Override
	public void onFileIconClick(View v, WdFileMedia item) {
		if (v != null && item != null) {
			if (item.isFolder) {
				this.loadData(true, item, true, false);
			} else {
				this.doSelect(item, v);
			}
		}
	}

	@Override
	protected String getKeyForSelectionVerify() {
		// Identifies the current view and folder by an MD5 of the menu title plus the top folder's
		// name. This key is handed to the player when a track starts.
		StringBuilder builder = new StringBuilder();
		builder.append(mMenuHelper.getCurrentMenuTitle());
		if (!this.currentFolders.isEmpty()) {
			builder.append(this.currentFolders.peek().folder.name);
		}
		return StringUtils.md5(builder.toString());
	}
	

	@Override
	public AsyncTask<Integer, Integer, List<WdFileMedia>> getBrowserTaskInstance(boolean isBack) {
		// Reloads when the shared folder has changed or needReload reports it.
		boolean reload = browser.isShareFolderChanged() || needReload();
		return new BrowserTask(reload, isBack);
	}
	
	@Override
	public boolean isInFolderView() {
		return true;
	}
	
	public ExpandListViewAdapter getMediaExpandListAdapter() {
		return mMediaExpandListAdapter;
	}
}
