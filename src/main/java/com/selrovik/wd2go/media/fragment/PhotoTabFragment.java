/*
 * Shows the NAS photo collection in one of two widgets: a grid for photos, and a list for folder
 * or date navigation levels. BrowserTask loads the first page through fetchData and fills
 * whichever adapter isInFolderView picks. A full grid page triggers loadMoreData, and
 * GetDataUpTask keeps appending pages until one comes back shorter than mBrowseSize. fetchMoreData
 * serves later pages to the photo viewer and shares a lock with fetchData so both read the grid
 * adapter consistently. Tapping a grid cell either shows the photo in a right-hand pane on some
 * tablet layouts or starts PhotoViewerActivity.
 */
package com.selrovik.wd2go.media.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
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
import com.selrovik.wd2go.photoviewer.app.PhotoViewerActivity;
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

public class PhotoTabFragment extends AbstractFragment {
    
    private static final String tag = Log.getTag(PhotoTabFragment.class);  
    
    // most recently created instance, reachable as "PhotoTabFragment.instance"
    public static PhotoTabFragment instance;
    
    /**
     * Held by fetchData for its whole run and by fetchMoreData while it reads the grid count, so
     * the count is not read in the middle of a fetch.
     */
    private ReentrantLock lock = new ReentrantLock();
    
    public PhotoTabFragment() {
        super();
        instance = this;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        calculateBulkCount();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {

            setupContentView(inflater);

            GridView gridView = gridview.getRefreshableView();

            // Runs before the grid adapter below is built, because that adapter takes
            // gridItemWidth.
            initWidth(gridView);

            gridview.setOnRefreshListener(refreshListener);

            gridview.setPullToRefreshOverScrollEnabled(false);

            gridView.setOnItemClickListener(itemClick);

            // The grid adapter shares selectItem, the highlighted grid position that itemClick
            // reads and updates.
            mMediaAdapter = new MediaGridAdapter(this, inflater, 0, bitmapCache, gridItemWidth, selectItem);

            gridView.setAdapter(mMediaAdapter);

            // The list adapter serves the folder and date levels, where entries are mostly
            // directories.
            mMediaListAdapter = new MediaListAdapter(this, inflater, WdFileMedia.MEDIA_TYPE_PHOTO);

            listview.getRefreshableView().setAdapter(mMediaListAdapter);

            listview.setOnRefreshListener(folderRefreshListener);

            listview.getRefreshableView().setOnItemClickListener(folderItemClick);

            listview.getRefreshableView().setOnItemLongClickListener(onItemLongClickListener);

            ViewCompat.setNestedScrollingEnabled(gridView, true);

            ViewCompat.setNestedScrollingEnabled(listview.getRefreshableView(), true);
            
            setListAnimationAdapter();
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }

        return mainLayout;
    }

    /**
     * List taps select the row in edit mode and otherwise open folders. Taps on non-folder rows
     * outside edit mode do nothing.
     */
    private AdapterView.OnItemClickListener folderItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The adapters store a ViewHolder as each row's tag, and it carries the media item
                // shown there.
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                WdFileMedia mediaItem = viewHolder.mediaItem;
                if (activity.getEditEnable()) {
                    doSelect(mediaItem, view);
                } else if (mediaItem.isFolder) {
                    loadData(true, mediaItem, false, false);
                }
            } catch (Exception e) {
                Log.e(tag, e.getMessage(), e);
            }

        }
    };

    private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                ViewHolder holder = (ViewHolder) view.getTag();
                WdFileMedia mediaItem = holder.mediaItem;
                // The viewer receives a file Uri for the item's downloaded copy and a MIME type
                // derived from its full path.
                Uri uri = Uri.fromFile(mediaItem.getWdActivity().getDownloadedFile());
                String mimeType = MimeTypeUtils.getMimeType(mediaItem.fullPath);

                if (mediaItem != null) {
                    if (activity.getEditEnable()) {
                        doSelect(mediaItem, view);
                    } else if (mediaItem.isFolder) {
                        loadData(true, mediaItem, false, false);
                    } else if (isInternalSupportedMedia(mediaItem)) {
                        // Landscape tablets, and portrait tablets that are not large, show the
                        // photo in a right-hand pane. Every other layout opens the full-screen
                        // viewer.
                        if (isLandscapePad() || (isPortraitPad() && !isLargePad())) {
                            // The highlight moves only when a different cell is tapped. The old
                            // cell's view can be null once it has scrolled off screen, and then
                            // only the new cell is marked.
                            if (selectItem.get() != position) {
                                //cancel previous selection
                                if (selectItem.get() > -1) {
                                    View v = getViewByIndex(selectItem.get());
                                    if (v != null) {
                                        ((ViewHolder)v.getTag()).setGridViewSelection(false);
                                    }
                                }

                                holder.setGridViewSelection(true);
                            }
                            mediaFragmentManager.clearMediaSelection();
                            setSelectItemId(position);
                            // Tapping the photo that is already open does nothing.
                            if(isOpen(mediaItem.fullPath)){
                                return;
                            }else{
                                // Grid positions are used as playlist indexes. If the playlist is
                                // shorter, for example position 30 with 25 entries, the current
                                // index is left unchanged.
                                MediaList playlist = activity.getWdApplication().getPlayList(true);
                                if (playlist != null && playlist.getSize() > 0) {
                                    
                                    // Set current item to the start item.
                                    if (position < playlist.getSize())
                                        playlist.setCurrentIndex(position);
                                    
                                    // The selection key lets the right pane check that the view
                                    // mode and folder have not changed since this click.
                                    mediaFragmentManager.showRightPhoto(activity, uri, mimeType, PhotoViewerActivity.UID, getKeyForSelectionVerify());
                                }
                            }
                        } else {
                            // A large portrait tablet returns the main activity to its default
                            // layout before the full-screen viewer starts.
                            if (isPortraitPad() && isLargePad()) {
                                getMainActivity().back2Default();
                            }
                         
                            Intent intent = new Intent();
                            intent.setClass(activity, PhotoViewerActivity.class);
                            intent.setDataAndType(uri, mimeType);
                            intent.putExtra("PhotoBrowserActivity.uid", PhotoViewerActivity.UID);
                            if(isOpen(mediaItem.fullPath)){
                                return;
                            }else{
                                // Recording the path makes isOpen reject repeat taps until
                                // onResume clears the opened state.
                                mOpenedPhotoFullPath = mediaItem.fullPath;
                                MediaList playlist = activity.getWdApplication().getPlayList(true);
                                if (playlist != null && playlist.getSize() > 0) {
                                    
                                    // Set current item to the start item.
                                    if (position < playlist.getSize())
                                        playlist.setCurrentIndex(position);

                                    // The viewer scales up from the tapped thumbnail when the cell
                                    // has grid_item_1. Otherwise it starts without the animation.
                                    View view1 = view.findViewById(R.id.grid_item_1);
                                    ActivityOptionsCompat options = null;
                                    if (view1 != null) {
                                        options = ActivityOptionsCompat.makeScaleUpAnimation(
                                                view1, 0, 0, view1.getWidth(), view1.getHeight());
                                    }
                                    if (options != null) {
                                        ActivityCompat.startActivityForResult(activity, intent,
                                                GlobalConstant.MDActivity.REQUEST_AVATAR_OPENING, options.toBundle());
                                    } else {
                                        activity.startActivityForResult(intent,
                                                GlobalConstant.MDActivity.REQUEST_AVATAR_OPENING);
                                    }


                                }
                            }
                        }
                    } else
                    // external file type
                    {
                        // Types that isInternalSupportedMedia rejects are handed to another app
                        // through the activity.
                        activity.openWithIntent(mediaItem.getWdActivity());
                    }
                }
            } catch (Exception e) {
                Log.e(tag, e.getMessage(), e);
            }
        }
    };

    private PullToRefreshBase.OnRefreshListener2<GridView> refreshListener = new PullToRefreshBase.OnRefreshListener2<GridView>() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
            // A pull-down reloads from offset 0 and skips the progress bar, because the pull
            // widget shows its own indicator.
            executeTask(new BrowserTask(true, false, false), 0);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
            loadMoreData();
        }

    };

    private PullToRefreshBase.OnRefreshListener2<ListView> folderRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            executeTask(new BrowserTask(true, false, false), 0);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            // The 0 passed here is ignored, because GetDataUpTask takes its offset from the list
            // adapter's count.
            executeTask(new GetDataUpTask(0, false), new Integer[] {});
        }

    };

    @Override
    public int getViewType() {

        int selectId = mMenuHelper.getSelectId();

        // A select id of 0 is not a valid menu id, use 'All photos' instead.
        int viewType = selectId == 0 ? R.id.menu_media_all_photos : selectId;
        return viewType;
    }

    @Override
    public void initMenu() {
        // The index 2 passed to getDefaultFilter below is the position of "All photos" in this
        // array.
        menuItems = new DummyMenuItem[3];

        menuItems[0] = new DummyMenuItem(R.id.menu_media_date, getResources()
                .getString(R.string.media_Date));

        menuItems[1] = new DummyMenuItem(R.id.menu_media_folder, getResources()
                .getString(R.string.media_folder));

        menuItems[2] = new DummyMenuItem(R.id.menu_media_all_photos, getResources()
                .getString(R.string.media_all_photos));

        mMenuHelper = new MenuPopupHelper(activity, activity.getTitleBarLine(), menuItems, true,
                getDefaultFilter("photo_pre", 2));

    }

    @Override
    public boolean isInFolderView() {
        // "All photos" is never a folder view. Other modes use the list until the folder stack
        // reaches its leaf depth.
        if (getViewType() == R.id.menu_media_all_photos) {
            return false;
        }
        return this.isInRootFolder() || currentFolders.isEmpty() || !isStackEnd();
    }


    @Override
    public void loadDataWhenBack() {
        // Pending thumbnail requests for the folder being left are dropped before the stack is
        // adjusted and the new top folder reloads.
        mediaController.clearThumbnailQueue();
        adjustStack();
        loadData(true, getCurrentFolder(), false, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // All three entries run the same clear, reload and analytics steps. The active mode comes
        // from the menu helper's selection through getViewType.
        try {
            int temp = item.getItemId();
            if (temp == R.id.menu_media_all_photos) {
                clearData();
                loadData(true);
                fireAnalyticEvent(item.getItemId());
            } else {
                switch (item.getItemId()) {
                    case R.id.menu_media_date: {
                        clearData();
                        loadData(true);
                        fireAnalyticEvent(item.getItemId());
                    }
                        break;
                    case R.id.menu_media_folder: {
                        clearData();
                        loadData(true);
                        fireAnalyticEvent(item.getItemId());
                    }
                        break;
                    default:
                        break;
                }
            }
            // The chosen entry is saved under "photo_pre" even when the id is unknown, and the
            // method still returns true.
            putDefaultFilter("photo_pre", item);
            return true;

        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Fetches nothing; its only effect is ending the grid's refresh indicator.
     */
    private class GetDataDownTask extends AsyncTask<WdFileMedia, Integer, List<WdFileMedia>> {
        @Override
        protected void onPostExecute(List<WdFileMedia> result) {
            gridview.onRefreshComplete();
        }

        @Override
        protected List<WdFileMedia> doInBackground(WdFileMedia... params) {
            return null;
        }
    }

    @Override
    public void loadMoreData() {
        executeTask(new GetDataUpTask(0, true), new Integer[] {});
    }

    /**
     * Appends the next page to the grid or the list. The offset given to the constructor is not
     * stored.
     */
    private class GetDataUpTask extends AsyncTask<Integer, Integer, List<WdFileMedia>> {
        private boolean isGridView;
        ResponseException exception;

        public GetDataUpTask(int offset, boolean isGridView) {
            this.isGridView = isGridView;
        }

        @Override
        protected List<WdFileMedia> doInBackground(Integer... args) {
            List<WdFileMedia> list = null;
            try {
                // The offset is the number of items already shown, so with 50 grid items the
                // request starts at 50.
                int offset = isGridView ? mMediaAdapter.getCount() : mMediaListAdapter.getCount();
                mediaController.clearThumbnailQueue();
                list = fetchData(offset, false);

                if (list != null && !list.isEmpty()) {
                    // Each new page is added to the application playlist, which the viewer walks
                    // by index.
                    activity.setMediaList(generatePlayList(activity.getWdApplication().getPlayList(true), MimeTypeUtils.OPEN_IMAGE, list,
                            null, PhotoTabFragment.this));
                }
            } catch (ResponseException e) {
                Log.e(tag, e.getMessage(), e);
                exception = e;
            } catch (Exception e) {
                Log.e(tag, e.getMessage(), e);
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<WdFileMedia> result) {

            try {

                // A ResponseException is shown to the user. Other failures are only logged,
                // leaving a null result that changes no adapter content.
                if (exception != null) {
                    showException(exception);
                } else {
                    if (result != null && !result.isEmpty()) {
                        if (isGridView) {
                            mMediaAdapter.getCurrentAdapterItems().addAll(result);
                            // A page shorter than mBrowseSize ends paging: with a size of 100, a
                            // page of 40 freezes the adapter. In the grid a full page starts the
                            // next fetch at once, so pages chain until a short one arrives.
                            if (result.size() < mBrowseSize)// no more data
                            {
                                mMediaAdapter.freezeRefresh();
                            } else {
                                loadMoreData();
                            }
                        } else {
                            mMediaListAdapter.getCurrentAdapterItems().addAll(result);
                            // The list is sorted again after each append, so the new rows fall
                            // into their sorted positions.
                            sort(mMediaListAdapter.getCurrentAdapterItems());
                            if (result.size() < mBrowseSize)// no more data
                            {
                                mMediaListAdapter.freezeRefresh();
                            }
                        }
                    } else if (result != null && result.isEmpty()) {
                        if (isGridView) {
                            mMediaAdapter.freezeRefresh();
                        } else {
                            mMediaListAdapter.freezeRefresh();
                        }
                    }
                }

                // The refresh indicator finishes on every path, including errors.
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
     * Sends the sort choice as "SortPhotos". An unknown id is reported as "All".
     */
    private void fireAnalyticEvent(int id) {
        Map<String,String> map = new HashMap<String,String>();
        
        String value = "All";
        switch (id) {
            case R.id.menu_media_date:
                value = "Date";
                break;
            case R.id.menu_media_folder:
                value = "Album";
                break;
            case R.id.menu_media_all_photos:
                value = "All";  
                break;
        }
        
        map.put("Photo", value);
        WDAnalytics.logEvent("SortPhotos", map);
    }
    
    /**
     * Returns the playlist extended from currentIndex, or null when there is nothing to add. For
     * example, with 100 grid items and currentIndex 60, items 60 to 99 are copied from the grid.
     * When currentIndex equals the grid count, the next page is fetched and also pushed into the
     * grid. When the viewer is ahead of the grid, data is fetched without updating the grid.
     */
    @Override
    public MediaList fetchMoreData(int currentIndex) {
        MediaList list = null;
        try {
            int adapterCount = 0;
            try {
                lock.lock(); // shared with fetchData
                adapterCount = mMediaAdapter.getCount();
            } finally {
                lock.unlock();
            }
            List<WdFileMedia> mediaList = null;
            if (adapterCount > currentIndex) {
                // Copying keeps the viewer's list independent of later appends to the adapter's
                // list.
                mediaList = new ArrayList<WdFileMedia>(
                        mMediaAdapter.getCurrentAdapterItems().subList(currentIndex, adapterCount));
            } else if (adapterCount == currentIndex) {
                final List<WdFileMedia> result = fetchData(adapterCount, false);
                if (result != null) {
                    if (result.size() > 0) {
                        activity.runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() {
                                 // Calling onPostExecute directly on the UI thread reuses the
                                 // task's append, freeze and chaining logic without running the
                                 // task.
                                 new GetDataUpTask(currentIndex, true).onPostExecute(result);
                                 notifyDataSetChanged(true);
                            }
                        });
                    }
                }
                mediaList = result;
            } else {
                mediaList = fetchData(currentIndex, false);
                Log.w(tag, String.format("right(%d) has more data than left(%d), do not sync with left.", currentIndex,
                        adapterCount));
            }
            if (mediaList != null && mediaList.size() > 0) {
                generatePlayList(playlist, MimeTypeUtils.OPEN_IMAGE, mediaList, null, this);
                list = playlist;
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
        return list;
    }

    /**
     * The lock is held for the whole fetch, including the remote call. At the leaf level, and when
     * not reloading, an offset inside the loaded items returns them from the adapter without a
     * request: a count of 80 and an offset of 30 return items 30 to 79, as a List.subList view of
     * the adapter's list.
     */
    public List<WdFileMedia> fetchData(int offset, boolean reload) throws ResponseException {
        List<WdFileMedia> mediaList = null;
        try {

            lock.lock();

            // only retrieve the remain data in gridview if the data is in stack
            // top.
            if (isStackEnd() && !reload) {
                int count = mMediaAdapter.getCount();
                if (offset < count) {
                    return mMediaAdapter.getCurrentAdapterItems().subList(offset, count);
                }
            }

            // An unrecognised view type falls through every branch and returns null.
            if (this.getViewType() == R.id.menu_media_all_photos) {
                mediaList = browser.getAllPhotos(offset, mBrowseSize, reload);
            } else if (this.getViewType() == R.id.menu_media_folder) {
                mediaList = browser.getPhotoByFolder(getCurrentPath(), offset, mBrowseSize, reload);
            } else if (this.getViewType() == R.id.menu_media_date) {
                String curretName = getCurrentName();
                WdFileMedia updir = getCurrentFolder();

                // In date mode the root lists date groups. One level down, the "@NULL" group lists
                // that group's photos and a year lists its months. Deeper levels list photos by
                // the parent year and the current month.
                if (updir.isRoot()) {
                    // get all date directory
                    mediaList = browser.getPhotoByDateMonth(null, null, offset, mBrowseSize, reload);
                } else {
                    // get files by date.
                    if (StringUtils.isEmpty(updir.getParentFilter())) {
                        // NULL filter item
                        if (curretName.equals("@NULL")) {
                            // get Null filter year files
                            mediaList = browser.getPhotoByYear(curretName, offset, mBrowseSize, reload);
                        } else {
                            // get month files by year
                            mediaList = browser.getPhotoByDateMonth(curretName, null, offset, mBrowseSize, reload);
                        }
                    } else {
                        // get files by year,month
                        mediaList = browser.getPhotoByDateMonth(updir.getParentFilter(), curretName, offset, mBrowseSize,
                                reload);
                    }

                }

            }

        } finally {
            lock.unlock();
        }

        return mediaList;
    }

    @Override
    protected boolean isStackEnd() {

        boolean b = false;
        int size = currentFolders.size();
        switch (getViewType()) {
            case R.id.menu_media_folder:
                b = (size == 2);
                break;
            case R.id.menu_media_date:
                String currentName = getCurrentName();
                b = size == 3 || (currentName != null && currentName.equals("@NULL"));
                break;
            case R.id.menu_media_all_photos:
                b = true;
                break;
            default:
                break;
        }
        return b;
    }

    @Override
    public void onResume() {
        super.onResume();
        // back from the full-screen viewer, the photo it showed may be opened again
        cleanPhotoTabOpened();
    }

    @Override
    protected String getNoMediaString() {
        return getString(R.string.no_photo_found);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void updateMusicPlayState(LoadMoreDataListener.PlayState state) {
        //not used by photo fragment
    }
    
    /**
     * MD5 of the menu title plus the top folder's full path, so two equal keys mean the same mode
     * and folder.
     */
    @Override
    protected String getKeyForSelectionVerify() {
        StringBuilder sb = new StringBuilder();
        sb.append(mMenuHelper.getCurrentMenuTitle());
        if (!currentFolders.isEmpty())
            sb.append(currentFolders.peek().folder.fullPath);
        return StringUtils.md5(sb.toString());
    }
    
    @Override
    public AsyncTask<Integer, Integer,List<WdFileMedia>> getBrowserTaskInstance(boolean isBack) {
        // A full reload is forced when the browser reports a changed share folder or needReload
        // asks for one.
        boolean refresh = browser.isShareFolderChanged() || needReload();
        return new BrowserTask(refresh, isBack);
    }

    /**
     * Tapping an icon opens a folder. For a file it calls doSelect whether or not edit mode is on.
     */
    @Override
    public void onFileIconClick(View view, WdFileMedia media) {
        if(view == null || media == null)
            return;
        if (media.isFolder) {
            loadData(true, media, false, false);
        } else {
            doSelect(media, view); 
        }
        
    }
    
    /**
     * Loads the first page of the current level and picks the grid or the list to show it.
     * showProgressBar defaults to true and is only cleared by the three-argument constructor.
     */
    private class BrowserTask extends AsyncTask<Integer, Integer, List<WdFileMedia>> {

        ResponseException exception;

        boolean reload, isBack;
        
        boolean showProgressBar = true;


        public BrowserTask(boolean refresh, boolean isBack) {
            this.reload = refresh;
            this.isBack = isBack;
        }

        public BrowserTask(boolean refresh, boolean isBack, boolean progressBar) {
            this(refresh, isBack);
            this.showProgressBar = progressBar;
        }

        @Override
        protected void onPreExecute() {
            try {
                super.onPreExecute();
                // A reload keeps the current content on screen under the refresh indicator. A
                // normal load empties both adapters and shows the loading state instead.
                noMediaText.setVisibility(View.INVISIBLE);
                if (reload) {
                    activity.doRefresh();
                    showProgressBar(showProgressBar);
                } else {
                    startLoading(reload, isBack);
                    mMediaListAdapter.clearContent(true);
                    mMediaAdapter.clearContent(true);
                }
            } catch (Exception e) {
                Log.e(tag, e.getMessage(), e);
            }
        }

        @Override
        protected List<WdFileMedia> doInBackground(Integer... params) {

            long start = System.currentTimeMillis();
            List<WdFileMedia> li = null;
            try {
                int offset = 0;
                // Callers pass the start offset as the first argument. Without it, the failure is
                // caught below and the task returns null.
                offset = params[0];

                li = fetchData(offset, reload);

                if (li != null && !li.isEmpty()) {
                    // Passing null builds a new playlist from this first page, and that playlist
                    // replaces the activity's media list.
                    activity.setMediaList(generatePlayList(null, MimeTypeUtils.OPEN_IMAGE, li, null, PhotoTabFragment.this));
                }

            } catch (ResponseException e) {
                Log.e(tag, e.getMessage(), e);
                exception = e;
            } catch (Exception e) {
                Log.e(tag, e.getMessage(), e);
            }
            try {
                // Pads the background work to at least 250 ms: a 100 ms fetch sleeps 150 ms. An
                // interrupt simply ends the wait.
                long interval = 250 - (System.currentTimeMillis() - start);
                if(interval > 0) Thread.sleep(interval);
            } catch (InterruptedException e) {
            }
            return li;
        }

        @Override
        protected void onPostExecute(List<WdFileMedia> result) {
            super.onPostExecute(result);
            
            try {
                
                restLoadingState();
                
                progressBar.setVisibility(View.GONE);
                
                // The list or the grid is made visible first, then the results fill it.
                setFolderViewVisible(isInFolderView());

                if (exception == null && result != null && !result.isEmpty()) {

                    // Folder levels are sorted into the list. Photo pages go to the grid, where a
                    // full page starts loadMoreData.
                    if (isInFolderView()) {

                        sort(result);

                        mMediaListAdapter.updateCarouselAdapter(result);

                        if (result.size() < mBrowseSize)// no more data
                        {
                            mMediaListAdapter.freezeRefresh();
                        }
                        // Going back restores the list view through showListViewWhenBack. A
                        // forward load just hides the progress bar.
                        if (isBack) {
                            showListViewWhenBack();
                        } else {
                            showProgressBar(false);
                        }
                        
                        setListAnimationAdapter();

                    } else {

                        mMediaAdapter.updateCarouselAdapter(result);

                        if (result.size() < mBrowseSize)// no more data
                        {
                            mMediaAdapter.freezeRefresh();
                        } else {
                            loadMoreData();
                        }

                    }

                } else {
                    // Errors, null results and empty results go to showErrorInfo.
                    showErrorInfo(exception, result);
                }

                // After a reload, RELOAD_PHOTO is cleared so a recreated activity does not fetch
                // again. apply() writes it asynchronously.
                if (reload) {
                    activity.stopRefresh();
                    // set RELOAD_PHOTO to false, so the photos don't need to refresh when activity recreated
                    SharedPreferences sp  =
                            activity.getSharedPreferences("RELOAD_MEDIA_AFTER_DELETE", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("RELOAD_PHOTO", false);
                    editor.apply();
                }
            } catch (Exception e) {
                Log.e(tag, e.getMessage(), e);
            }
        }

    }


    
}
