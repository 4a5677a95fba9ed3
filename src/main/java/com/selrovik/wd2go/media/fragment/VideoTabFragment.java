/*
 * Fragment that browses videos in one of four views (genre, date, folder or all videos), chosen
 * from a popup menu whose selection getViewType reads. fetchData turns the view type and the
 * folder stack into one browser call for a page of mBrowseSize items. BrowserTask loads the first
 * page into either the list adapter (folder levels) or the grid adapter (media items), as
 * isInFolderView decides. GetDataUpTask appends the next page on pull-up, using the adapter's item
 * count as the offset. A page shorter than mBrowseSize freezes that adapter's refresh.
 */
package com.selrovik.wd2go.media.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.selrovik.ui.pulltorefresh.PullToRefreshBase;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.analytics.WDAnalytics;
import com.selrovik.wd2go.media.adapter.MediaGridAdapter;
import com.selrovik.wd2go.media.adapter.MediaListAdapter;
import com.selrovik.wd2go.media.listener.LoadMoreDataListener;
import com.selrovik.wd2go.media.model.WdFileMedia;
import com.selrovik.wd2go.media.view.ViewHolder;
import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.ui.widget.DummyMenuItem;
import com.selrovik.wd2go.ui.widget.MenuPopupHelper;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoTabFragment extends AbstractFragment {

	/**
	 * Set by the constructor, so it holds the most recently constructed fragment.
	 */
	public static VideoTabFragment instance;

	private static final String tag = Log.getTag(VideoTabFragment.class);

	public VideoTabFragment() {
		super();
		instance = this;
	}

	/**
	 * Requests mBrowseSize items starting at offset, passing reload through to the browser;
	 * returns null when the view type is none of the four handled ids.
	 */
	public List<WdFileMedia> fetchData(int offset, boolean reload) throws ResponseException {
		List<WdFileMedia> mediaList = null;

		if (getViewType() == R.id.menu_media_all_videos) {
			mediaList = browser.getAllVideos(offset, mBrowseSize, reload);
		} else if (getViewType() == R.id.menu_media_genre) {
			mediaList = browser.getVideoByGenre(getCurrentName(), offset, mBrowseSize, reload);
		} else if (getViewType() == R.id.menu_media_date) {
			String currentName = getCurrentName();
			WdFileMedia currentFolder = getCurrentFolder();
			// Date view at its root lists months with both filters null.
			if (currentFolder.isRoot()) {
				mediaList = browser.getVideoByDateMonth(null, null, offset, mBrowseSize, reload);
			} else {
				// One level below the root has no parent filter, so the folder's own name is the
				// first filter; a folder named "@NULL" is fetched by year instead of by month.
				if (StringUtils.isEmpty(currentFolder.getParentFilter())) {
					if(currentName.equals("@NULL")){
						mediaList = browser.getVideoByYear(currentName, offset, mBrowseSize, reload);
					}else{
						mediaList = browser.getVideoByDateMonth(currentName, null, offset, mBrowseSize, reload);
					}
				} else {
					// Two levels down, the parent's filter and this folder's name give both
					// filters, e.g. parent filter "2015" with name "06" asks for that month.
					mediaList = browser.getVideoByDateMonth(currentFolder.getParentFilter(), currentName, offset, mBrowseSize, reload);
				}
			}
		} else if (getViewType() == R.id.menu_media_folder) {
			mediaList = browser.getVideoByFolder(getCurrentPath(), offset, mBrowseSize, reload);
		}

		return mediaList;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Any failure while building the views is only logged, and mainLayout is still returned.
		try {
			setupContentView(inflater);
			// The grid shows media items and the list shows folder levels; each gets its own
			// adapter, refresh listener and click listener.
			GridView gv = gridview.getRefreshableView();
			initWidth(gv);
			gridview.setOnRefreshListener(refreshListener);
			gv.setOnItemClickListener(itemClick);
			mMediaAdapter = new MediaGridAdapter(this, inflater, 0, bitmapCache, gridItemWidth, selectItem);
			gv.setAdapter(mMediaAdapter);
			mMediaListAdapter = new MediaListAdapter(this, inflater, WdFileMedia.MEDIA_TYPE_VIDEO);
			listview.getRefreshableView().setAdapter(mMediaListAdapter);
			listview.setOnRefreshListener(folderRefreshListener);
			listview.getRefreshableView().setOnItemClickListener(folderItemClick);
			listview.getRefreshableView().setOnItemLongClickListener(onItemLongClickListener);
			ViewCompat.setNestedScrollingEnabled(gv, true);
			ViewCompat.setNestedScrollingEnabled(listview.getRefreshableView(), true);
			setListAnimationAdapter();
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}

		return mainLayout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		calculateBulkCount();
	}

	/**
	 * List rows: in edit mode a tap toggles selection; otherwise only folders open, and tapping a
	 * file does nothing.
	 */
	private AdapterView.OnItemClickListener folderItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			try {
				// The row's tag must be a ViewHolder; a bad cast or missing tag is caught by the
				// broad catch below.
				WdFileMedia fi = ((ViewHolder) v.getTag()).mediaItem;
				if (fi != null) {
					if (activity.getEditEnable()) {
						doSelect(fi, v);
					} else {
						if (fi.isFolder) {
							loadData(true, fi, false, false);
						}
					}
				}
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}
		}
	};
	/**
	 * Grid cells: same as the list, but a file is opened through the activity after recording the
	 * EDIT_OPEN action.
	 */
	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Only ResponseException is caught here, so a cast or null error from the tag reaches
			// the caller.
			try {
				WdFileMedia fi = ((ViewHolder) v.getTag()).mediaItem;
				if (fi != null) {
					if (activity.getEditEnable()) {
						doSelect(fi, v);
					} else if (fi.isFolder) {
						loadData(true, fi, false, false);
					} else {
						activity.setCurrentAction(fi, GlobalConstant.MDActivity.EDIT_OPEN);
						activity.openWdFile(fi);
					}
				}
			} catch (ResponseException e) {
				Log.e(tag, e.getMessage(), e);
			}
		}
	};

	/**
	 * Pull-down reloads from offset 0 with reload on and no progress bar; pull-up appends the next
	 * page to the grid.
	 */
	private PullToRefreshBase.OnRefreshListener2<GridView> refreshListener = new PullToRefreshBase.OnRefreshListener2<GridView>() {

		@Override
		public void onPullDownToRefresh(final PullToRefreshBase<GridView> refreshView) {
			executeTask(new BrowserTask(true, false, false), 0);
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
			new GetDataUpTask(0, true).execute();
		}
	};

	/**
	 * Same as the grid listener, except that pull-up appends to the list adapter.
	 */
	private PullToRefreshBase.OnRefreshListener2<ListView> folderRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(final PullToRefreshBase<ListView> refreshView) {
			executeTask(new BrowserTask(true, false, false), 0);
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			new GetDataUpTask(0, false).execute();
		}
	};

	@Override
	protected String getNoMediaString() {
		return getString(R.string.no_video_found);
	}

	@Override
	protected String getKeyForSelectionVerify() {
		// Key is the MD5 of the menu title plus the top folder's name, e.g. title alone when the
		// stack is empty, so it changes with the view or the folder.
		StringBuilder sb = new StringBuilder();
		sb.append(mMenuHelper.getCurrentMenuTitle());
		if (!currentFolders.isEmpty()) {
			sb.append(currentFolders.peek().folder.name);
		}
		return StringUtils.md5(sb.toString());
	}

	protected boolean isStackEnd() {
		int size = currentFolders.size();
		int viewType = getViewType();
		boolean isEnd = false;
		switch (viewType) {
		case R.id.menu_media_all_videos:
			isEnd = true;
			break;
		case R.id.menu_media_date:
			if (size == 3) {
				isEnd = true;
			}
			
			if( !isEnd ) {
				String currentName = getCurrentName();
				// A "@NULL" folder is fetched by year in fetchData and ends the date stack early.
				if( currentName != null && currentName.equals("@NULL") ) {
					isEnd = true;
				}
			}
			
			break;
		case R.id.menu_media_folder:
		case R.id.menu_media_genre:
			if (size == 2) {
				isEnd = true;
			}
			break;

		default:
			break;
		}
		return isEnd;
	}

	@Override
	public int getViewType() {
		// A select id of 0 means no menu choice yet and falls back to all videos.
		int selectId = mMenuHelper.getSelectId();
		if (selectId == 0) {
			return R.id.menu_media_all_videos;
		}
		return selectId;
	}

	@Override
	public boolean isInFolderView() {
		// All videos is never a folder view; other views show the list at the root, on an empty
		// stack or above the stack end, e.g. genre at stack size 2 outside the root is not a
		// folder view.
		if (getViewType() == R.id.menu_media_all_videos) {
			return false;
		}
		return isInRootFolder() || currentFolders.isEmpty() || !isStackEnd();
	}

	/**
	 * Maps the menu id to a label sent under "SortVideos" with key "Video"; any other id keeps
	 * "Date".
	 */
	private void fireAnalyticEvent(int itemId) {

		Map<String, String> analyticsPermsMap = new HashMap<>();
		String sortBy = "Date";
		switch (itemId) {
		case R.id.menu_media_date:
			sortBy = "Date";
			break;
		case R.id.menu_media_folder:
			sortBy = "Album";
			break;
		case R.id.menu_media_genre:
			sortBy = "Genre";
			break;
		case R.id.menu_media_all_videos:
			sortBy = "All";
			break;
		default:
			break;
		}

		analyticsPermsMap.put("Video", sortBy);
		WDAnalytics.logEvent("SortVideos", analyticsPermsMap);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			// Each of the four views clears current data and reloads from scratch before logging
			// the event.
			switch (item.getItemId()) {
			case R.id.menu_media_all_videos:
				clearData();
				loadData(true);
				fireAnalyticEvent(item.getItemId());
				break;
			case R.id.menu_media_date:
				clearData();
				loadData(true);
				fireAnalyticEvent(item.getItemId());
				break;
			case R.id.menu_media_folder:
				clearData();
				loadData(true);
				fireAnalyticEvent(item.getItemId());
				break;
			case R.id.menu_media_genre:
				clearData();
				loadData(true);
				fireAnalyticEvent(item.getItemId());
				break;
			}
			// Runs for every item, including ids not matched above, and returns true unless
			// something throws.
			putDefaultFilter("video_pre", item);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
			return false;
		}
		return true;
	}

	@Override
	public void initMenu() {
		menuItems = new DummyMenuItem[4];
		menuItems[0] = new DummyMenuItem(R.id.menu_media_genre, getResources().getString(R.string.media_Genre));
		menuItems[1] = new DummyMenuItem(R.id.menu_media_date, getResources().getString(R.string.media_Date));
		menuItems[2] = new DummyMenuItem(R.id.menu_media_folder, getResources().getString(R.string.media_folder));
		menuItems[3] = new DummyMenuItem(R.id.menu_media_all_videos, getResources().getString(R.string.media_all_videos));
		// The fallback 3 passed with "video_pre" matches the index of the all-videos entry.
		mMenuHelper = new MenuPopupHelper(activity, activity.getTitleBarLine(), menuItems, true, getDefaultFilter("video_pre", 3));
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
	 * Appends the next page to the grid or the list, chosen by isGridView.
	 */
	private class GetDataUpTask extends AsyncTask<WdFileMedia, Integer, List<WdFileMedia>> {

		ResponseException e;

		private boolean isGridView;

		public GetDataUpTask(int position, boolean isGridView) {
			this.isGridView = isGridView;
		}

		protected List<WdFileMedia> doInBackground(WdFileMedia... params) {
			try {

				// Offset is the number of items already shown, e.g. 40 shown with mBrowseSize 20
				// fetches items from 40; the thumbnail queue is cleared first.
				int count = isGridView ? mMediaAdapter.getCount() : mMediaListAdapter.getCount();
				mediaController.clearThumbnailQueue();
				return fetchData(count, false);

			} catch (ResponseException e) {
				Log.e(tag, e.getMessage(), e);
				// Kept for onPostExecute on the UI thread; other exceptions are only logged and
				// leave a null result.
				this.e = e;
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<WdFileMedia> result) {

			try {
				// An empty page freezes refresh, but a null result from a failure does not, so a
				// later pull can retry.
				if (e != null) {
					showException(e);
				} else {
					if (result == null || result.isEmpty()) {
						Log.i(tag, getString(R.string.no_media_found));
						if (result != null && result.isEmpty()) {
							if (isGridView) {
								mMediaAdapter.freezeRefresh();
							} else {
								mMediaListAdapter.freezeRefresh();
							}
						}
					} else {
						if (isGridView) {
							mMediaAdapter.getCurrentAdapterItems().addAll(result);
							// A short page means no more data, e.g. 7 items when 20 were asked
							// freezes this adapter.
							if (result.size() < mBrowseSize) {
								mMediaAdapter.freezeRefresh();
							}
						} else {
							mMediaListAdapter.getCurrentAdapterItems().addAll(result);
							// The list is re-sorted after appending; the grid keeps arrival order.
							sort(mMediaListAdapter.getCurrentAdapterItems());
							if (result.size() < mBrowseSize) {
								mMediaListAdapter.freezeRefresh();
							}
						}
					}
				}

				// Refresh completion runs on every path, so the pull indicator always ends.
				if (isGridView) {
					mMediaAdapter.notifyDataSetChanged();
					gridview.onRefreshComplete();
				} else {
					if (listview != null) {
						mMediaListAdapter.notifyDataSetChanged();
						listview.onRefreshComplete();
						setListAnimationAdapter();
					}
				}
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}
		}
	}

	/**
	 * Loads the first page of the current view and decides between list and grid.
	 */
	private class BrowserTask extends AsyncTask<Integer, Integer, List<WdFileMedia>> {

		ResponseException e;

		boolean reload;

		boolean isBack;

		/**
		 * The three-argument constructor lets pull-down runs hide the progress bar.
		 */
		private boolean progressBarVisible = true;  

		public BrowserTask(boolean reload, boolean isBack) {
			super();
			this.reload = reload;
			this.isBack = isBack;
		}
		
		public BrowserTask(boolean reload, boolean isBack, boolean progressBarVisible) {            
            this(reload, isBack);      
            this.progressBarVisible = progressBarVisible;    
        }

		@Override
		protected void onPreExecute() {

			try {
				super.onPreExecute();
				noMediaText.setVisibility(View.INVISIBLE);
				// A reload keeps the shown content and signals the activity; a plain load clears
				// both adapters before fetching.
				if (reload) {
					activity.doRefresh();
					showProgressBar(progressBarVisible);
				} else {
					startLoading(reload, isBack);
					mMediaListAdapter.clearContent(true);
					mMediaAdapter.clearContent(true);
				}
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}
		}

		protected List<WdFileMedia> doInBackground(Integer... params) {
			List<WdFileMedia> result = null;
			long start = System.currentTimeMillis();
			try {

				// The offset is the first value given to execute.
				int offset = params[0];
				result = fetchData(offset, reload);

			} catch (ResponseException e) {
				Log.e(tag, e.getMessage(), e);
				this.e = e;
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}

			// keep the loading indicator visible for at least 250 ms
			long duration = System.currentTimeMillis() - start;
			// Sleeps only the remainder, e.g. a 100 ms fetch sleeps 150 ms; an interruption just
			// returns early.
			try {
				if (duration < 250) {
					Thread.sleep(250 - duration);
				}
			} catch (InterruptedException ex) {
			}

			return result;
		}

		@Override
		protected void onPostExecute(List<WdFileMedia> result) {
			try {
				super.onPostExecute(result);
				progressBar.setVisibility(View.GONE);
				restLoadingState();
				// Folder view visibility is decided after the load, from the stack as it is now.
				setFolderViewVisible(isInFolderView());
				// An error, a null result and an empty result all go to showErrorInfo.
				if (e != null || result == null || result.isEmpty()) {
					showErrorInfo(e,result);
				} else {

					// Folder levels are sorted and go to the list adapter; media items go unsorted
					// to the grid.
					if (isInFolderView()) {
						sort(result);
						mMediaListAdapter.updateCarouselAdapter(result);
						if (result.size() < mBrowseSize) {
							mMediaListAdapter.freezeRefresh();
						}

						if (isBack) {
							showListViewWhenBack();
						} else {
							showProgressBar(false);
						}
						setListAnimationAdapter();
					} else {
						mMediaAdapter.updateCarouselAdapter(result);
						if (result.size() < mBrowseSize) {
							mMediaAdapter.freezeRefresh();
						}
					}
				}

				// Only after a reload is the RELOAD_VIDEO flag cleared, written with a synchronous
				// commit.
				if (reload) {
					activity.stopRefresh();
					activity.getSharedPreferences("RELOAD_MEDIA_AFTER_DELETE", Context.MODE_PRIVATE).edit().putBoolean("RELOAD_VIDEO", false).commit();
				}
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}
		}
	}

	@Override
	public AsyncTask<Integer, Integer, List<WdFileMedia>> getBrowserTaskInstance(boolean isBack) {
		// Reloads when the share folder has changed or needReload reports it.
		boolean reload = browser.isShareFolderChanged() || needReload();
		return new BrowserTask(reload, isBack);
	}

	@Override
	public MediaList fetchMoreData(int offset) {
		return null;
	}

	@Override
	public void setSelection(int position) {
		
	}

	@Override
	public void updateMusicPlayState(LoadMoreDataListener.PlayState state) {
		
	}

	/**
	 * Icon taps open folders with the third flag true, unlike row taps, and toggle selection on
	 * files even outside edit mode.
	 */
	@Override
	public void onFileIconClick(View v, WdFileMedia fi) {
		if (v != null && fi != null) {
			if (fi.isFolder) {
				loadData(true, fi, true, false);
			} else {
				doSelect(fi, v);
			}
		}
	}

	@Override
	public void loadDataWhenBack() {
		// adjustStack runs before getCurrentFolder, so the folder loaded is read from the adjusted
		// stack.
		mediaController.clearThumbnailQueue();
		adjustStack();
		loadData(true, getCurrentFolder(), false, true);
	}
}
