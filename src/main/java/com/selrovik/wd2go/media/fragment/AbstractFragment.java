/*
 * Base class for the media tabs: it builds a grid view, a list view and an expandable list view,
 * keeps folder navigation as a stack of MediaCache entries with a synthetic root at the bottom,
 * and starts the subclass's browse task when data is missing, stale or explicitly requested. init
 * must run first, because it creates the folder stack and the selection counter that the
 * navigation and selection methods read. setupContentView must run before any method that touches
 * the views. onActivityCreated then loads the preferences, the menu and the slide animations.
 * loadData decides whether to fetch, blocks re-entry through isLoading until restLoadingState
 * clears it, and refreshes adapters on the UI thread. Breadcrumbs, search filters, selection
 * highlighting and playlist building all read the top of the folder stack.
 */
package com.selrovik.wd2go.media.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovik.ui.progresscloud.ProgressCloud;
import com.selrovik.ui.pulltorefresh.PullToRefreshExpandableListView;
import com.selrovik.ui.pulltorefresh.PullToRefreshGridView;
import com.selrovik.ui.pulltorefresh.PullToRefreshListView;
import com.selrovik.ui.pulltorefresh.animations.AlphaInAnimationAdapter;
import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.MediaAgent;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.impl.WdActivityManagerImpl;
import com.selrovik.wd2go.media.LocalMediaBrowser;
import com.selrovik.wd2go.media.LocalMediaController;
import com.selrovik.wd2go.media.MediaFragmentManager;
import com.selrovik.wd2go.media.adapter.AbstractMediaAdapter;
import com.selrovik.wd2go.media.adapter.ExpandListViewAdapter;
import com.selrovik.wd2go.media.adapter.MediaGridAdapter;
import com.selrovik.wd2go.media.adapter.MediaListAdapter;
import com.selrovik.wd2go.media.listener.LoadMoreDataListener;
import com.selrovik.wd2go.media.listener.MediaLoadMoreDataListener;
import com.selrovik.wd2go.media.model.WdFileMedia;
import com.selrovik.wd2go.media.view.ViewHolder;
import com.selrovik.wd2go.model.CloudMediaData;
import com.selrovik.wd2go.model.MediaData;
import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.widget.DummyMenuItem;
import com.selrovik.wd2go.ui.widget.MenuPopupHelper;
import com.selrovik.wd2go.ui.widget.SearchView;
import com.selrovik.wd2go.util.BitmapLRUCache;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractFragment extends Fragment implements MediaLoadMoreDataListener {

    /**
     * 180000 ms is three minutes. canLoadData compares the time since mLastUpdateTime against this
     * value, so a tab that already shows data refetches on a non-forced loadData only once more
     * than three minutes have passed.
     */
    private static final int FORCE_LOAD_DATA_INTERVAL_MILLIS = 180000;
    /**
     * Private preference file holding chosen filter menu titles. putDefaultFilter writes a title
     * under a key, and getDefaultFilter maps the stored title back to an index into menuItems.
     */
    protected static final String MEDIA_CONFIG = "media_config_pre";
    protected static final String PREFERENCE_MUSIC_KEY = "music_pre";
    protected static final String PREFERENCE_PHOTO_KEY = "photo_pre";
    protected static final String PREFERENCE_VIDEO_KEY = "video_pre";
    private static final String tag = Log.getTag(AbstractFragment.class);
    /**
     * 每个页面数量 一个页面大约108个
     */
    public int mBrowseSize = 108;
    /**
     * 艺术家列表大小
     */
    public int mArtistBrowseSize = 200;
    /**
     * 每行网格视图数量
     */
    public int columnCount = 3;
    /**
     * Pixel width of one grid cell. The starting 120 only holds until initWidth recomputes it from
     * the screen width. changeGridWhenConfigChanged passes it on to the grid adapter.
     */
    public int gridItemWidth = 120;
    /**
     * Set to true when a list or grid is flung, and back to false when scrolling stops, a touch
     * drag starts, or navigation goes back or to the root.
     */
    public AtomicBoolean pauseWork = new AtomicBoolean(false);
    protected MyDeviceActivity activity;
    protected LocalMediaBrowser browser;
    protected RelativeLayout mainLayout;
    protected ImageView mTypeIcon;
    protected PullToRefreshGridView gridview;
    protected PullToRefreshListView listview;
    protected PullToRefreshExpandableListView expandableListview;
    protected MediaGridAdapter mMediaAdapter;
    protected MediaListAdapter mMediaListAdapter;
    protected SharedPreferences mediaPreference;
    protected LocalMediaController mediaController;
    /**
     * Navigation stack. setCurrentFolder puts a synthetic root named "ROOT" at the bottom when the
     * stack is empty, and the top entry is the folder on screen. isInRootFolder is true only when
     * that root is the sole entry.
     */
    protected Stack<MediaCache> currentFolders;
    protected View gridviewLayout;
    protected View gridviewDivider;
    protected View listviewDivider;
    protected View listviewLayout;
    protected View expandableListviewDivider;
    protected View expandableListviewLayout;
    protected Animation slide_left_in;
    protected Animation slide_left_out;
    protected Animation slide_right_in;
    protected Animation slide_right_out;
    protected TextView noMediaText;
    protected View progressBar;
    protected ProgressCloud mSpinningWheel;
    protected BitmapLRUCache<String, Bitmap> bitmapCache;
    protected int border_padding;
    /**
     * 筛选菜单项
     */
    protected DummyMenuItem[] menuItems;
    /**
     * Adapter position of the highlighted item, where -1 means none. It is created in init, so
     * selection methods must not run before init.
     */
    protected AtomicInteger selectItem;
    /**
     * 按文件夹保存列表滚动状态
     */
    protected Map<String, Parcelable> positionStatus;
    protected int mHasFolders = 0;
    protected int mSelectedDownloadedItems = 0;
    /**
     * 记住当前列表滚动的位置
     */
    protected int mCurrentListPosition = 0;
    /**
     * First visible grid position, recorded when the grid goes idle. loadData zeroes this field
     * and mCurrentListPosition before each new fetch.
     */
    protected int mCurrentGridPosition = 0;
    /**
     * Save last location
     */
    protected WdFileMedia mNeedLocateFolder = null;
    protected MenuPopupHelper mMenuHelper;
    /**
     * fullPath of the item last marked as open. setSelection and isOpen write it, and
     * cleanPhotoTabOpened clears it.
     */
    protected String mOpenedPhotoFullPath = null;
    protected MediaFragmentManager mediaFragmentManager;
    protected MediaList playlist;
    protected ExpandListViewAdapter mMediaExpandListAdapter;
    private int grid_padding;
    /**
     * 当前标签页：1 照片，2 音乐，3 视频
     */
    private int mCurrentPage = 0;
    /**
     * Re-entry guard: loadData sets it just before starting the browse task, and only
     * restLoadingState clears it. Until then, later loadData calls start no second task. The
     * slide-out animation end also reads it to decide whether to show the progress bar.
     */
    private Boolean isLoading = false;
    /**
     * 上次加载数据的时间
     */
    private long mLastUpdateTime;
    /**
     * Shared by the grid and the list, this listener throttles thumbnail work. A fling pauses it
     * and drops queued thumbnail requests. Going idle resumes it, saves the per-folder scroll
     * state, loads images for the visible rows, and on the grid asks for more data once the last
     * item is in view.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Do Nothing
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    // 当手指拖着listview高速快滚的时候，我们的图片就不去加载了。
                    try {
                        pauseWork.set(true);
                        // Dropping the queue discards requests for rows that flew past, so loading
                        // resumes with whatever is visible when the fling ends.
                        getMediaController().clearThumbnailQueue();
                    } catch (Exception e) {
                        Log.e(tag, e.getMessage(), e);
                    }

                    break;

                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    // 当停止滚动时我们才去加载图片
                    try {

                        pauseWork.set(false);
                        // Visible children map to adapter positions start + i. For example, with
                        // first visible position 20 and 6 children, images load for positions 20
                        // to 25.
                        int start = view.getFirstVisiblePosition();
                        int count = view.getChildCount();
                        if (view instanceof ListView) {
                            if (mMediaListAdapter != null) {
                                // The first-visible list position is remembered only when the
                                // list's first adapter item is a folder.
                                WdFileMedia item = mMediaListAdapter.getItem(0);
                                if (item != null && item.isFolder) {
                                    mCurrentListPosition = view
                                            .getFirstVisiblePosition();
                                }

                                WdFileMedia currenFolder = getCurrentFolder();
                                if (currenFolder != null) {
                                    Parcelable state = view.onSaveInstanceState();
                                    if (state != null) {
                                        // The root entry is stored under its name and other
                                        // folders under their unique key, matching the lookup in
                                        // showListViewWhenBack.
                                        if (isInRootFolder()) {
                                            positionStatus.put(
                                                    currenFolder.name, state);
                                        } else {
                                            positionStatus.put(
                                                    currenFolder.getUniquekey(),
                                                    state);
                                        }
                                    }
                                }

                                for (int i = 0; i < count; i++) {
                                    if (mMediaListAdapter != null) {
                                        mMediaListAdapter.loadImageWhenIdle(
                                                view.getChildAt(i), start + i);
                                    }
                                }
                            }
                        } else if (view instanceof GridView) {
                            mCurrentGridPosition = view.getFirstVisiblePosition();
                            for (int i = 0; i < count; i++) {
                                if (mMediaAdapter != null) {
                                    mMediaAdapter.loadImageWhenIdle(
                                            view.getChildAt(i), start + i);
                                }
                            }
                            // Paging trigger for the grid only. With 108 items, the grid calls
                            // loadMoreData once position 107 is the last visible one.
                            if (gridview != null && mMediaAdapter != null
                                    && view.getLastVisiblePosition() == mMediaAdapter
                                    .getCount() - 1) {
                                loadMoreData();
                            }
                        }
                    } catch (Exception e) {
                        Log.e(tag, e.getMessage(), e);
                    }

                    break;

                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    try {
                        // A slow finger drag counts as readable scrolling, so thumbnail loading is
                        // allowed during it.
                        pauseWork.set(false);
                    } catch (Exception e) {
                        Log.e(tag, e.getMessage(), e);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Breadcrumb handler: it unwinds the folder stack down to the tapped crumb and reloads it, or
     * returns to the root level.
     */
    private OnMediaBreadcrumbItemClickListener breadscrumb_click = new OnMediaBreadcrumbItemClickListener() {

        @Override
        public void onMediaFolderClick(WdFileMedia media) {
            // buildMediaBreadcrumbData marks the folder on screen as "Here", so tapping that crumb
            // changes nothing.
            if (StringUtils.isEquals(media.breadcrumbType, "Here")) {
                return;
            }
            // Pops entries until it has popped the tapped folder itself, matched by fullPath (or
            // by isRoot for the root). For example, [ROOT, A, B, C] with A tapped ends as [ROOT],
            // and the forced loadData below pushes A back, giving [ROOT, A].
            while (!currentFolders.isEmpty()) {
                MediaCache cache = currentFolders.pop();
                if (media.isRoot()) {
                    if (cache.folder.isRoot()) {
                        break;
                    }
                } else if (cache.folder.fullPath.equals(media.fullPath)) {
                    break;
                }
            }
            logStack("onMediaFolderClick");
            // The music flag is true only when the concrete class is exactly MusicTabFragment.
            // isBack is true.
            loadData(true, media,
                    MusicTabFragment.class.equals(AbstractFragment.this.getClass()), true);
        }

        @Override
        public void gotoRoot() {
            if (currentFolders.isEmpty() || isInRootFolder()) {
                return;
            }
            pauseWork.set(false);
            // Keeps only the bottom entry of the stack, then leaves the reload to the subclass
            // through loadDataWhenBack.
            while (currentFolders.size() > 1) {
                currentFolders.pop();
            }
            loadDataWhenBack();
        }
    };

    /**
     * 获取浏览列表任务
     */
    public abstract AsyncTask<Integer, Integer, List<WdFileMedia>> getBrowserTaskInstance(boolean isBack);

    /**
     * Returns a menu id. setCurrentFolder stores it with each stack entry, getSearchFilter
     * switches on it, and sort only orders lists for the folder view.
     */
    public abstract int getViewType();

    protected abstract void initMenu();

    protected abstract boolean isStackEnd();

    /**
     * Decides whether the list adapter or the grid adapter is the current one, in
     * checkHasDataBeforeload and notifyDataSetChanged.
     */
    protected abstract boolean isInFolderView();

    /**
     * 返回用于校验选择的键
     */
    protected abstract String getKeyForSelectionVerify();

    public abstract void onFileIconClick(View view, WdFileMedia wf);

    /**
     * Subclass reload after moving up a level. gotoRoot and onBackPressed call it after trimming
     * the stack or when they are not at the root.
     */
    protected abstract void loadDataWhenBack();

    /**
     * Long press selects files only and ignores folders. Returning true consumes the event, so no
     * normal click follows the long press.
     */
    protected AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Object item = parent.getItemAtPosition(position);

            if (item != null && item instanceof WdFileMedia) {
                WdFileMedia wf = (WdFileMedia) item;
                if (!wf.isFolder) {
                    doSelect(wf, view);
                }
            }

            return true;
        }
    };

    /**
     * Must be called before the fragment is used, since currentFolders and selectItem exist only
     * after this call. The manager's activity set here takes precedence over the one passed to
     * onAttach.
     */
    public void init(MediaFragmentManager manager,
                     BitmapLRUCache<String, Bitmap> bitmapCache) {
        this.mediaFragmentManager = manager;
        this.activity = manager.getActivity();
        this.browser = manager.getMediaBrowser();
        this.mediaController = manager.getMediaController();
        this.bitmapCache = bitmapCache;
        this.currentFolders = new Stack<MediaCache>();
        this.selectItem = new AtomicInteger(-1);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This fallback applies only when init supplied no activity, and it requires the host to
        // be a MyDeviceActivity.
        if (this.activity == null) {
            this.activity = (MyDeviceActivity) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A failure in the base onCreate is logged and swallowed, so fragment creation goes on.
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mediaPreference = activity.getSharedPreferences(MEDIA_CONFIG,
                Context.MODE_PRIVATE);
        initMenu();

        // 初始化过渡动画
        slide_left_in = AnimationUtils.loadAnimation(activity,
                R.anim.slide_left_in);
        slide_left_out = AnimationUtils.loadAnimation(activity,
                R.anim.slide_left_out);
        slide_right_in = AnimationUtils.loadAnimation(activity,
                R.anim.slide_right_in);
        slide_right_out = AnimationUtils.loadAnimation(activity,
                R.anim.slide_right_out);

        // Maps the concrete subclass to its tab index. Any other subclass keeps the initial 0.
        if (this instanceof PhotoTabFragment) {
            mCurrentPage = GlobalConstant.MDActivity.TAB_INDEX_PHOTOS;
        } else if (this instanceof MusicTabFragment) {
            mCurrentPage = GlobalConstant.MDActivity.TAB_INDEX_MUSIC;
        } else if (this instanceof VideoTabFragment) {
            mCurrentPage = GlobalConstant.MDActivity.TAB_INDEX_VIDEO;
        }

    }

    public ImageView getTypeIcon() {
        return mTypeIcon;
    }

    /**
     * Inflates the shared media layout, configures the three pull-to-refresh views, and creates
     * positionStatus. It must run before any method that touches these views.
     */
    protected void setupContentView(LayoutInflater mInflater) {
        grid_padding = getResources().getDimensionPixelOffset(
                R.dimen.media_item_padding);
        border_padding = getResources().getDimensionPixelOffset(
                R.dimen.media_item_border_padding);
        mainLayout = (RelativeLayout) mInflater.inflate(
                R.layout.abstract_media, null);

        // Clock-derived id, so each inflated copy of the shared layout gets its own view ids
        // rather than the layout's fixed ones. The grid, list and expandable list take id, id + 1
        // and id + 2.
        int id = (int) System.currentTimeMillis();

        gridviewLayout = mainLayout.findViewById(R.id.media_refresh_grid_layout);

        gridviewDivider = mainLayout
                .findViewById(R.id.media_refresh_grid_divider);

        gridview = (PullToRefreshGridView) mainLayout
                .findViewById(R.id.media_refresh_grid);
        gridview.setId(id);
        gridview.getRefreshableView().setSelector(
                R.drawable.listview_item_selector);
        gridview.setBackgroundResource(R.color.listview_background);
        // A cache color hint of 0 is transparent, which keeps the list background from flashing a
        // solid color while scrolling.
        gridview.getRefreshableView().setCacheColorHint(0);
        gridview.getRefreshableView().setVerticalFadingEdgeEnabled(false);
        gridview.getRefreshableView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        gridview.getRefreshableView().setOnScrollListener(scrollListener);
        gridview.getRefreshableView().setOnItemLongClickListener(
                onItemLongClickListener);

        listviewLayout = mainLayout
                .findViewById(R.id.media_refresh_list_layout);

        listviewDivider = mainLayout
                .findViewById(R.id.media_refresh_list_divider);

        listview = (PullToRefreshListView) mainLayout
                .findViewById(R.id.media_refresh_list);
        listview.setId(id + 1);
        listview.getRefreshableView().setSelector(
                R.drawable.listview_item_selector);
        listview.getRefreshableView().setCacheColorHint(0);
        listview.getRefreshableView().setVerticalFadingEdgeEnabled(false);
        listview.getRefreshableView().setOverScrollMode(
                View.OVER_SCROLL_NEVER);
        listview.getRefreshableView().setHeaderDividersEnabled(false);
        listview.getRefreshableView().setFooterDividersEnabled(false);
        listview.getRefreshableView().setOnScrollListener(scrollListener);

        expandableListviewLayout = mainLayout
                .findViewById(R.id.media_refresh_expandablelist_layout);

        expandableListviewDivider = mainLayout
                .findViewById(R.id.media_refresh_expandablelist_divider);

        expandableListview = (PullToRefreshExpandableListView) mainLayout
                .findViewById(R.id.media_refresh_expandablelist);
        expandableListview.setId(id + 2);

        expandableListview.getRefreshableView().setSelector(
                R.drawable.listview_item_selector);
        expandableListview.getRefreshableView().setCacheColorHint(0);
        expandableListview.getRefreshableView().setVerticalFadingEdgeEnabled(
                false);
        expandableListview.getRefreshableView().setOverScrollMode(
                View.OVER_SCROLL_NEVER);

        // With no group indicator and a group click handler that returns true, tapping a group
        // header neither expands nor collapses it.
        expandableListview.getRefreshableView().setGroupIndicator(null);

        expandableListview.getRefreshableView().setOnGroupClickListener(
                new ExpandableListView.OnGroupClickListener() {

                    @Override
                    public boolean onGroupClick(ExpandableListView parent,
                                                View v, int groupPosition, long id) {
                        return true;
                    }
                });

        // Starts on the grid (or, for music, the expandable list), with the folder list hidden.
        setFolderViewVisible(false);

        noMediaText = (TextView) mainLayout
                .findViewById(R.id.no_media_text);
        // Tapping the empty-state text forces a full refetch. Any exception it raises is ignored.
        noMediaText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    loadData(true);
                } catch (Exception e) {
                }
            }
        });

        progressBar = mainLayout
                .findViewById(R.id.media_progressbar);

        mSpinningWheel = (ProgressCloud) mainLayout.findViewById(R.id.media_spinning_wheel);

        positionStatus = new HashMap<String, Parcelable>();
    }

    /**
     * On the music tab, the folder list and the expandable list swap visibility. On the other
     * tabs, the expandable list is always hidden, and the folder list and grid swap only when the
     * list's visibility actually changes. For example, flag true on the photo tab gives a visible
     * list and an invisible grid.
     */
    public void setFolderViewVisible(boolean flag) {
        int parent_visible = 0;
        if (flag) {
            parent_visible = View.VISIBLE;
        } else {
            parent_visible = View.INVISIBLE;
        }

        if (this instanceof MusicTabFragment) {
            if (parent_visible != listviewLayout.getVisibility()) {
                listviewLayout.setVisibility(parent_visible);
                expandableListviewLayout
                        .setVisibility(flag ? View.INVISIBLE : View.VISIBLE);
            } else {
                expandableListviewLayout
                        .setVisibility(!flag ? View.VISIBLE : View.INVISIBLE);
            }
        } else {
            expandableListviewLayout.setVisibility(View.INVISIBLE);
            if (parent_visible != listviewLayout.getVisibility()) {
                listviewLayout.setVisibility(parent_visible);
                gridviewLayout
                        .setVisibility(flag ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /**
     * Picks the adapter for the current view mode. Both adapters must already exist, since a null
     * one would throw here.
     */
    public boolean checkHasDataBeforeload() {
        if (isInFolderView()) {
            return mMediaListAdapter.getCount() > 0;
        } else {
            return mMediaAdapter.getCount() > 0;
        }
    }

    public boolean verifySelection() {
        return mediaFragmentManager.checkSelection(
                getKeyForSelectionVerify(), mCurrentPage);
    }

    public MyDeviceActivity getMainActivity() {
        return activity;
    }

    /**
     * Keeps the synthetic root at the bottom, then pushes currentFile only if an equal folder is
     * not already somewhere in the stack, so re-entering a folder adds no duplicate. Only media
     * tabs refresh the title and breadcrumbs.
     */
    protected void setCurrentFolder(WdFileMedia currentFile, int viewType) {
        if (currentFolders.isEmpty()) {
            WdFileMedia root = new WdFileMedia(true);
            root.name = "ROOT";
            currentFolders.push(new MediaCache(root, viewType));
        }
        if (currentFile != null && !checkCurrentForder(currentFile)) {
            this.currentFolders.push(new MediaCache(currentFile, viewType));
        }
        logStack("setCurrentFolder");
        if (isMediaTab()) {
            setTitle();
        }
    }

    /**
     * Empty hook that receives a label at each stack access; subclasses may override it.
     */
    protected void logStack(String tag) {
    }

    public boolean isMediaTab(){
        return true;
    }

    public boolean needShowSelection() {
        return true;
    }

    /**
     * Eager loading is simply the inverse of isMediaTab.
     */
    public boolean isEagerLoading() {
        return !isMediaTab();
    }

    /**
     * Linear scan using WdFileMedia.equals over every stack entry, not just the top.
     */
    private boolean checkCurrentForder(WdFileMedia file) {
        if (!currentFolders.isEmpty()) {
            for (MediaCache cache : currentFolders) {
                if (cache.folder.equals(file)) {
                    return true;
                }
            }
        }

        return false;
    }

    protected boolean isInRootFolder() {
        return currentFolders.size() == 1
                && currentFolders.get(0).folder.isRoot();
    }

    protected String getNoMediaString() {
        return this.getString(R.string.no_media_found);
    }

    public String getCurrentPath() {
        WdFileMedia mWdFileMedia = getCurrentFolder();
        return mWdFileMedia != null ? mWdFileMedia.fullPath : null;
    }

    public String getCurrentName() {
        WdFileMedia mWdFileMedia = getCurrentFolder();
        // Returns null both for an empty stack and when the current folder is the root.
        return mWdFileMedia != null ? (!mWdFileMedia.isRoot() ? mWdFileMedia.name
                : null) : null;
    }

    public WdFileMedia getCurrentFolder() {
        if (!currentFolders.isEmpty()) {
            logStack("getCurrentFolder");
            return currentFolders.peek().folder;
        }

        return null;
    }

    public MediaCache getCurrentCache() {
        if (!currentFolders.isEmpty()) {
            logStack("getCurrentCache");
            return currentFolders.peek();
        }

        return null;
    }

    /**
     * Pops the current folder and keeps it in mNeedLocateFolder. On an empty stack, it clears that
     * field instead.
     */
    protected void adjustStack() {
        if (!currentFolders.isEmpty()) {
            mNeedLocateFolder = currentFolders.pop().folder;
        } else {
            mNeedLocateFolder = null;
        }
    }

    public void showPopupMenu(boolean execute) {
        if (mMenuHelper != null) {
            mMenuHelper.show(execute);
        }
    }

    public void hidePopupMenu() {
        if (mMenuHelper != null) {
            mMenuHelper.dismiss();
        }
    }

    public MediaFragmentManager getMediaFragmentManager() {
        return mediaFragmentManager;
    }

    public LocalMediaBrowser getMediaBrowser() {
        return browser;
    }

    public LocalMediaController getMediaController() {
        return mediaController;
    }

    public MediaAgent getMediaAgent() {
        return mediaFragmentManager.getMediaAgent();
    }

    public void changeGridWhenConfigChanged() {
        if (gridview != null) {
            initWidth(gridview.getRefreshableView());
        }

        if (mMediaAdapter != null) {
            mMediaAdapter.resetParamsWhenConfigChanged(gridItemWidth);
        }
    }

    /**
     * Clears all three adapters, the menu's selected id and the folder stack. This differs from
     * the no-argument reset, which only zeroes two counters.
     */
    public void reset(boolean resetPath) {
        if (mMediaAdapter != null) {
            mMediaAdapter.clearContent(resetPath);
        }

        if (mMediaListAdapter != null) {
            mMediaListAdapter.clearContent(resetPath);
        }

        if (mMediaExpandListAdapter != null) {
            mMediaExpandListAdapter.clearContent(resetPath);
        }

        if (mMenuHelper != null) {
            mMenuHelper.resetSelectId();
        }

        currentFolders.clear();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuinflater) {
        try {
            // The media menu is inflated only when the activity has no action bar.
            if (activity.noActionBar()) {
                menuinflater.inflate(R.menu.media, menu);
            }
            super.onCreateOptionsMenu(menu, menuinflater);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    /**
     * Computes the cell width from the application's screen width. Every branch sets columnCount
     * to 3. For example, a phone 1080 px wide with 8 px padding gives (1080 - 4 * 8) / 3 = 349. A
     * landscape pad 1920 px wide first divides by 3 to 640, giving (640 - 32) / 3 = 202. A small
     * portrait pad uses 40 percent of the width.
     */
    protected void initWidth(GridView gridview) {
        int size = activity.getWdApplication().getWidth();
        if (isLandscapePad()) {
            columnCount = 3;
            size = size / 3;
        }

        if (isPortraitPad()) {
            if (isLargePad()) {
                columnCount = 3;

            } else {
                columnCount = 3;
                size = (int) (size * 0.4);
            }

        }
        gridItemWidth = (size - (columnCount + 1) * grid_padding) / columnCount;
        gridview.setNumColumns(columnCount);
        gridview.setVerticalSpacing(grid_padding);
        gridview.setHorizontalSpacing(grid_padding);
    }

    /**
     * Converts an adapter position to a child of the grid, or returns null when that item is off
     * screen. For example, index 25 with first visible position 20 gives child 5, if at least 6
     * children are attached.
     */
    protected View getViewByIndex(int index) // gridview
    {
        int listPostion = index
                - gridview.getRefreshableView()
                .getFirstVisiblePosition();

        if (listPostion >= 0
                && listPostion < gridview.getRefreshableView().getChildCount()) {
            View selectedItem = gridview.getRefreshableView()
                    .getChildAt(listPostion);

            return selectedItem;
        } else {
            return null;
        }
    }

    protected View getListViewByIndex(int index) {

        // The plain list uses the same offset math as the grid. The expandable list asks its
        // adapter, because child indices there do not map directly to list positions.
        if (!useExpandadbleListView()) {
            int listPostion = index
                    - listview.getRefreshableView()
                    .getFirstVisiblePosition();
            if (listPostion >= 0
                    && listPostion < listview.getRefreshableView()
                    .getChildCount()) {
                View selectedItem = listview.getRefreshableView()
                        .getChildAt(listPostion);

                return selectedItem;
            }
        }else{
            if(mMediaExpandListAdapter!=null){
                return mMediaExpandListAdapter.getChildViewByIndex(index);
            }
        }

        return null;
    }

    protected boolean useExpandadbleListView(){
        return false;
    }

    protected boolean isPhone() {
        return activity.isPhone();
    }

    protected boolean isLargePad() {
        return activity.isLargePad();
    }

    protected boolean isLandscapePad() {
        return activity.isLandscapePad();
    }

    protected boolean isPortraitPad() {
        return activity.isPortraitPad();
    }

    /**
     * The old selectItem value is still needed here: getScrollToPostion steps relative to it, and
     * getViewByIndex uses it to clear the previous highlight. The new position is stored last,
     * even when verifySelection fails.
     */
    @Override
    public void setSelection(int position) {
        if (verifySelection()) {
            gridview.getRefreshableView().smoothScrollToPosition(
                    getScrollToPostion(gridview.getRefreshableView(), position,
                            mMediaAdapter.getCount() - 1));
            if (selectItem.get() > -1) {
                View prev = getViewByIndex(selectItem.get());

                if (prev != null) {
                    ViewHolder holder = (ViewHolder) prev.getTag();
                    holder.setGridViewSelection(false);
                }
            }

            View v = getViewByIndex(position);
            if (v != null) {
                ViewHolder holder = (ViewHolder) v.getTag();
                holder.setGridViewSelection(true);
                // Marks the highlighted grid item as the opened photo, which isOpen later compares
                // against.
                mOpenedPhotoFullPath = holder.mediaItem.fullPath;
            }
        }

        setSelectItemId(position);

    }

    public void setSelectItemId(int id) {
        Log.i(tag, String.format("setSelectItemCount=%d", id));
        selectItem.set(id);
    }

    public int getSelectItemId() {
        return selectItem.get();
    }

    @Override
    public void setSelection(WdActivity activity) {
        if (activity != null) {
            WdFile file = activity.getWdFile();
            if (file != null) {

                // Photo-type lists select in the grid. Other types select in the list or the
                // expandable list, found by the item's index, where indexOf returns -1 when the
                // file is absent.
                if (mMediaListAdapter != null
                        && mMediaListAdapter.getMediaType() == WdFileMedia.MEDIA_TYPE_PHOTO) {
                    if (mMediaAdapter != null) {
                        setSelection(mMediaAdapter
                                .getCurrentAdapterItems()
                                .indexOf(file));
                    }

                } else {
                    if(!useExpandadbleListView()){
                        if (mMediaListAdapter != null) {
                            setListSelection(mMediaListAdapter
                                    .getCurrentAdapterItems()
                                    .indexOf(file));
                        }
                    }else{
                        if (mMediaExpandListAdapter != null && file instanceof WdFileMedia) {
                            setListSelection(mMediaExpandListAdapter.getChildIndex((WdFileMedia) file));
                        }
                    }

                }
            }
        }
    }

    private void setListSelection(int position) {
        // Scrolling and highlighting happen only when the position changes, but the position is
        // stored either way.
        if (selectItem.get() != position) {
            if (verifySelection()) {
                listview.getRefreshableView().smoothScrollToPosition(
                        getScrollToPostion(listview.getRefreshableView(),
                                position, mMediaListAdapter.getCount() - 1));
                if (selectItem.get() > -1) {
                    View prev = getListViewByIndex(selectItem.get());

                    if (prev != null) {
                        ViewHolder holder = (ViewHolder) prev.getTag();
                        holder.setListViewSelection(false,false);
                    }
                }

                View v = getListViewByIndex(position);
                if (v != null) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    // Played state is cleared on both list adapters before the new row is
                    // highlighted.
                    mMediaListAdapter.setPlayed(false);
                    if(mMediaExpandListAdapter!=null){
                        mMediaExpandListAdapter.setPlayed(false);
                    }
                    holder.setListViewSelection(true,false);
                }
            }
        }

        setSelectItemId(position);
    }

    /**
     * Scrolls one row past the target so the neighbouring items come into view. With columnCount
     * 3, a previous selection at 10 and a target of 12 that is already visible, the result is
     * min(15, size). A target above the first visible row moves back by 3, but never below 0. With
     * no previous selection, the exact position is used.
     */
    public int getScrollToPostion(AdapterView view, int position, int size) {
        int scrollPostion = position;
        int step = columnCount;
        if (selectItem.get() > -1) {
            if (position > view.getLastVisiblePosition()) {
                scrollPostion = Math.min(scrollPostion + step, size);
            } else if (position < view.getFirstVisiblePosition()) {
                scrollPostion = Math.max(scrollPostion - step, 0);
            } else if (selectItem.get() < position) {
                scrollPostion = Math.min(scrollPostion + step, size);
            } else if (selectItem.get() > position) {
                scrollPostion = Math.max(scrollPostion - step, 0);
            }
        }

        return scrollPostion;
    }

    public void resetSelection() {
        if (selectItem.get() > -1) {
            selectItem.set(-1);
        }
    }

    /**
     * Unlike resetSelection, this also hides the border of the highlighted list row when that row
     * is on screen.
     */
    public void resetListSelection() {
        if (selectItem.get() > -1) {
            View v = getListViewByIndex(selectItem.get());
            if (v != null) {
                ViewHolder holder = (ViewHolder) v.getTag();
                holder.borderContainer.setVisibility(View.INVISIBLE);
            }
            selectItem.set(-1);
        }
    }

    public void reSetMenuIconAndTitleWhenPageChanged() {
        setTitle();
    }

    /**
     * The activity's breadcrumb title is set only below the root; the breadcrumb list is rebuilt
     * every time.
     */
    private void setTitle() {
        if (!currentFolders.isEmpty() && !isInRootFolder()) {
            activity.setBreadscrumb(currentFolders.peek().folder
                    .getDisplayName());
        }
        buildMediaBreadcrumbData();
    }

    /**
     * Builds crumbs from the top of the stack down. The top crumb gets "Here" and the others get
     * "Folder", and the root is replaced by a fresh item that shows the current menu title. For
     * example, [ROOT, A, B] gives B (Here), A, then the menu title. An empty stack yields a single
     * crumb with the menu title.
     */
    private void buildMediaBreadcrumbData() {
        List<WdFileMedia> mediaBreadcrumbs = new ArrayList<WdFileMedia>();
        if (currentFolders.isEmpty()) {
            String photoTitle = mMenuHelper.getCurrentMenuTitle().toString();
            WdFileMedia mRoot = new WdFileMedia();
            mRoot.name = photoTitle;
            mRoot.breadcrumbType = "Folder";
            mediaBreadcrumbs.add(mRoot);
        } else {

            for (int i = currentFolders.size() - 1; i >= 0; i--) {
                WdFileMedia wdFile = currentFolders.get(i).folder;
                if (wdFile.isRoot()) {
                    WdFileMedia mRoot = new WdFileMedia(true);
                    String photoTitle = mMenuHelper.getCurrentMenuTitle().toString();
                    mRoot.setDisplayName(photoTitle);
                    wdFile = mRoot;
                }

                if (i == currentFolders.size() - 1) {
                    // This sets breadcrumbType on the folder objects held in the stack itself, not
                    // on copies.
                    wdFile.breadcrumbType = "Here";
                } else {
                    wdFile.breadcrumbType = "Folder";
                }
                mediaBreadcrumbs.add(wdFile);

            }
        }
        activity.updateMediaBreadcrumbAdapterData(mediaBreadcrumbs,
                this.breadscrumb_click);
    }

    public SearchView.SearchFilter getSearchFilter() {

        SearchView.SearchFilter filter = new SearchView.SearchFilter();
        filter.meida_filter = getViewType();
        filter.name = getCurrentName();
        WdFileMedia folder = getCurrentFolder();
        switch (filter.meida_filter) {
            case R.id.menu_media_folder:
                filter.path = getCurrentPath();
                break;
            case R.id.menu_media_artist:
                // When the folder carries a parent filter, that value becomes the artist.
                // Otherwise the current folder's name is treated as the artist and the name filter
                // is cleared.
                if (folder != null && folder.getParentFilter() != null) {
                    filter.artist = folder.getParentFilter();
                } else {
                    filter.artist = filter.name;
                    filter.name = null;
                }

                break;
            case R.id.menu_media_date:
                if (folder != null && !folder.isRoot()) {
                    // Stack depth encodes the date level. In [ROOT, Y], Y is the year. In [ROOT,
                    // Y, M], M is the month and the year comes from index 1.
                    if (currentFolders.size() == 2) {
                        filter.year = folder.name;
                    } else if (currentFolders.size() == 3) {
                        filter.month = folder.name;
                        filter.year = currentFolders.get(1).folder.name;
                    }
                }

                break;
            default:
                break;
        }

        return filter;
    }

    public void loadData(boolean needCallWebService) {
        loadData(needCallWebService, false);
    }

    protected void loadData(boolean needCallWebService, boolean notifyMediaListOnly) {
        // Drops pending thumbnail requests before loading, then forwards with no target folder and
        // the music flag set only for the exact MusicTabFragment class.
        mediaController.clearThumbnailQueue();
        loadData(needCallWebService, null, getClass().equals(MusicTabFragment.class), notifyMediaListOnly);
    }

    public void onPageChanged() {
        reSetMenuIconAndTitleWhenPageChanged();
        pauseWork.set(false);
        boolean shareFoldersChanged = browser.isShareFolderChanged();
        // A change in share folders marks all three tabs for reload, not just this one, and forces
        // this tab to fetch. This class sets these flags but never clears them.
        if (shareFoldersChanged) { // share hdd changed
            SharedPreferences reloadPreference = activity.getSharedPreferences("RELOAD_MEDIA_AFTER_DELETE", Context.MODE_PRIVATE);
            if (reloadPreference != null) {
                reloadPreference.edit().putBoolean("RELOAD_PHOTO", true).apply();
                reloadPreference.edit().putBoolean("RELOAD_MUSIC", true).apply();
                reloadPreference.edit().putBoolean("RELOAD_VIDEO", true).apply();
            }
        }

        // Without a share change, the tab's own flag from the same preference file decides whether
        // the fetch is forced.
        boolean needReload = shareFoldersChanged ? true : needReload();
        loadData(needReload);
    }

    public boolean needReload() {
        SharedPreferences reloadPreference = activity.getSharedPreferences("RELOAD_MEDIA_AFTER_DELETE", Context.MODE_PRIVATE);
        if (reloadPreference == null) {
            return false;
        }

        switch (mCurrentPage) {
            case GlobalConstant.MDActivity.TAB_INDEX_PHOTOS:
                return reloadPreference.getBoolean("RELOAD_PHOTO", false);
            case GlobalConstant.MDActivity.TAB_INDEX_MUSIC:
                return reloadPreference.getBoolean("RELOAD_MUSIC", false);
            case GlobalConstant.MDActivity.TAB_INDEX_VIDEO:
                return reloadPreference.getBoolean("RELOAD_VIDEO", false);
            default:
                return false;
        }
    }

    /**
     * Rounds mBrowseSize up to a multiple of columnCount so pages fill whole grid rows. For
     * example, 108 stays 108 with 3 columns, and becomes 110 with 5 columns. columnCount must not
     * be 0.
     */
    protected void calculateBulkCount() {
        while (mBrowseSize % columnCount != 0) {
            ++mBrowseSize;
        }
    }

    /**
     * Turns the files matching openType into CloudMediaData entries and appends them to playList,
     * creating the playList when it is null. Supported files are added; unsupported ones of the
     * right type are counted as skipped. The entry whose path equals fullPath becomes the current
     * index. Synchronizing on the fragment makes concurrent builders append one after another.
     */
    public MediaList generatePlayList(MediaList playList, int openType,
                                      List<WdFileMedia> list, String fullPath, LoadMoreDataListener loadMoreDataListener) {
        synchronized (this) {
            WdFileManager wdManager = mediaFragmentManager.getWdFileManager();
            if (playList == null) {
                playList = new MediaList(wdManager, openType,
                        activity.getApplicationContext(), loadMoreDataListener);
            }
            List<MediaData> mediaList = new ArrayList<MediaData>();
            int skipNum = 0;
            WdFilesApplication app = (WdFilesApplication) activity
                    .getApplication();

            boolean isSupport;
            MediaData initInd = null;

            for (WdFileMedia wf : list) {
                String mimeType = MimeTypeUtils.getMimeType(wf.fullPath);
                // Files of a different open type are ignored, and they are not counted in skipNum.
                if (openType == MimeTypeUtils.getOpenType(mimeType)) {

                    if (MimeTypeUtils.isImage(mimeType)) {
                        if (MimeTypeUtils.isAndroidBuildInImageType(wf.fullPath)
                                || MimeTypeUtils.isMediaCrawlerSupportedRawImageType(wf.fullPath)) {
                            isSupport = true;
                        } else {
                            isSupport = false;
                        }
                    } else if (MimeTypeUtils.isAudio(mimeType)) {
                        // Which audio formats count as playable depends on whether the OS is Jelly
                        // Bean or later; older versions accept only MP3.
                        if (activity.isJellyBeanOrAbove()) {
                            isSupport = MimeTypeUtils.isJellyBeanOrAboveSupportAudioType(wf.fullPath);
                        } else {
                            isSupport = MimeTypeUtils.isMP3(wf.fullPath);
                        }
                    } else {
                        isSupport = true;
                    }

                    if (isSupport) {
                        MediaData media = null;
                        // This writes into the caller's WdFileMedia objects, not into copies.
                        if (wf.downloadPath == null) {
                            wf.downloadPath = "virtual";
                        }

                        WdActivity wa = wf.getWdActivityDownload();
                        // A download activity is reused only when the file is already downloaded.
                        // Otherwise a new one is made that points at a generated path in the cache
                        // directory.
                        if (wa == null || !wa.isFileDownloaded()) {
                            wa = new WdActivity(wf);
                            wa.setDownloadedFile(WdActivityManagerImpl.getInstance()
                                    .generateDownloadPathToCacheDir(wa));
                        }
                        media = new CloudMediaData(wa, mimeType, app);
                        if (wf.fullPath.equals(fullPath)) {
                            initInd = media;
                        }

                        String album = wf.getAlbum();
                        if (album != null) {
                            media.musicAlbum = album;
                        }

                        String artist = wf.getArtist();
                        if (artist != null) {
                            media.musicArtist = artist;
                        }

                        String title = wf.getTitle();
                        if (title != null) {
                            media.musicTitle = title;
                        }

                        mediaList.add(media);
                    } else {
                        ++skipNum;
                    }
                }
            }
            playList.appendSkipNum(skipNum);
            playList.appendList(mediaList);
            if (initInd != null) {
                playList.setCurrentIndex(initInd);
            }
        }

        return playList;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On tablets, an open filter popup is shown again so it is laid out for the new
        // configuration.
        if (!isPhone()) {
            if (mMenuHelper != null && mMenuHelper.isShowing()) {
                mMenuHelper.show();
            }
        }

        // Saved grid and list positions are restored only when the corresponding adapter is set
        // and has items. The open-photo selection is then cleared.
        if (gridview.getRefreshableView().getAdapter() != null) {
            int itemCount = gridview.getRefreshableView().getAdapter().getCount();
            if (itemCount > 0 && itemCount > mCurrentListPosition) {
                gridview.getRefreshableView().setSelection(mCurrentGridPosition);
            }
        }

        if (listview.getRefreshableView().getAdapter() != null) {
            int itemCount = listview.getRefreshableView().getAdapter().getCount();
            if (itemCount > 0 && itemCount > mCurrentGridPosition) {
                listview.getRefreshableView().setSelection(mCurrentListPosition);
            }
        }

        cleanPhotoTabOpened();
    }

    public void loadMoreData() {
    }

    /**
     * Returns true when back was handled inside the tab, either by closing the drawer or by moving
     * up a folder. At the root level, it clears the stack and returns false so the host handles
     * back. The music tab also clears its artist folder count in that case.
     */
    public boolean onBackPressed() {
        if (!currentFolders.isEmpty() && !isInRootFolder()) {
            if (activity.isDrawerOpen()) {
                activity.closeDrawer();
            } else {
                pauseWork.set(false);
                loadDataWhenBack();
            }
            return true;
        } else {
            if (isInRootFolder() && this instanceof MusicTabFragment) {
                ((MusicTabFragment) this).clearArtistFolderFromCount();
            }
            currentFolders.clear();
            return false;
        }
    }

    /**
     * This only zeroes the two counters; the overload with a flag clears the adapters and the
     * stack.
     */
    public void reset() {
        mSelectedDownloadedItems = 0;
        mHasFolders = 0;
    }

    public void notifyAdapter() {
        if (mMediaAdapter != null) {
            mMediaAdapter.notifyDataSetChanged();
        }

        if (mMediaListAdapter != null) {
            mMediaListAdapter.notifyDataSetChanged();
        }

        if (mMediaExpandListAdapter != null) {
            mMediaExpandListAdapter.notifyDataSetChanged();
        }
    }

    protected void clearData() {
        if (mMediaListAdapter != null) {
            mMediaListAdapter.clearContent(false);
        }

        if (mMediaAdapter != null) {
            mMediaAdapter.clearContent(false);
        }

        if(mMediaExpandListAdapter!=null){
            mMediaExpandListAdapter.clearContent(false);
        }

        // Clear locate path and folder stack.
        mNeedLocateFolder = null;
        if (!currentFolders.isEmpty()) {
            currentFolders.clear();
        }
    }

    public List<WdFileMedia> getWdFiles() {
        // Priority order: the music tab's expandable list first, then the grid adapter, then the
        // list adapter. The grid adapter wins whenever it exists, even in folder view.
        if(this instanceof MusicTabFragment && useExpandadbleListView()){
            if(mMediaExpandListAdapter!=null){
                return mMediaExpandListAdapter.getCurrentChildAdapterItems();
            }
        }

        if (mMediaAdapter != null) {
            return mMediaAdapter.getCurrentAdapterItems();
        }

        if (mMediaListAdapter != null) {
            return mMediaListAdapter.getCurrentAdapterItems();
        }

        return null;
    }

    protected void doSelect(WdFile wf, View v) {
        try {
            boolean isMusicTab = this instanceof MusicTabFragment;
            activity.doSelect(wf, v);
            activity.isWdFileSelect(wf);
            // The music expandable list is refreshed on its own. Otherwise, both flat adapters are
            // refreshed and the pressed view is redrawn. Any exception is logged and ignored.
            if(isMusicTab && useExpandadbleListView() && mMediaExpandListAdapter != null){
                mMediaExpandListAdapter.notifyDataSetChanged();
            }else{
                if (mMediaAdapter != null) {
                    mMediaAdapter.notifyDataSetChanged();
                }

                if (mMediaListAdapter != null) {
                    mMediaListAdapter.notifyDataSetChanged();
                }
                v.invalidate();
            }
        } catch (Exception e) {
            Log.e(tag, "doSelect exception ", e);
        }
    }

    protected void showException(ResponseException ex) {
        activity.showResponseError(ex);
    }

    public int getBorder_padding() {
        return border_padding;
    }

    public void sort(List<WdFileMedia> fileList) {
        // Sorting happens only in folder view: folders come before files, then names are compared
        // ignoring case. For example, [b.jpg, Z folder, a folder] becomes [a folder, Z folder,
        // b.jpg]. A comparison that throws, such as one on a null name, is logged and treated as
        // equal.
        if (getViewType() == R.id.menu_media_folder) {
            Collections.sort(fileList, new Comparator<WdFileMedia>() {

                @Override
                public int compare(WdFileMedia lf, WdFileMedia rf) {
                    try {
                        if (lf.isFolder == rf.isFolder) {
                            return lf.name.compareToIgnoreCase(rf.name);
                        } else {
                            return lf.isFolder ? -1 : 1;
                        }
                    } catch (Exception e) {
                        Log.e(tag, e.getMessage(), e);
                    }
                    return 0;
                }
            });
        }
    }

    /**
     * Main load entry point. A forced call always fetches and pushes currentFolder. An unforced
     * call fetches when the current adapter is empty, or when the tab has never loaded or its data
     * is more than three minutes old; otherwise it only refreshes the adapters. A fetch starts
     * only if none is in progress.
     */
    public void loadData(boolean needCallWebService,
                         WdFileMedia currentFolder, boolean isMusic,
                         boolean isBack) {
        boolean isNeedLoad;

        // The activity's search state goes back to default before every load, forced or not.
        activity.back2Default4Search();

        if (needCallWebService) {
            isNeedLoad = true;
            setCurrentFolder(currentFolder, getViewType());
        } else {
            isNeedLoad = checkHasDataBeforeload() ? false : true;
            if (isNeedLoad) {
                // Re-passing the top folder adds no duplicate, because setCurrentFolder skips
                // folders already on the stack. It does rebuild the root and breadcrumbs if the
                // stack was empty.
                setCurrentFolder(getCurrentFolder(), getViewType());
            } else if (mLastUpdateTime == 0 || canLoadData()) {
                isNeedLoad = true;
            } else {
                notifyDataSetChanged(isMusic);
            }
        }

        if (isNeedLoad) {
            if (!this.isLoading) {
                mCurrentListPosition = 0;
                mCurrentGridPosition = 0;
                this.isLoading = true;

                // The flag is set before the task starts, so the guard holds from this point on.
                // The timestamp taken right after feeds canLoadData.
                executeTask(getBrowserTaskInstance(isBack), 0);

                Time t = new Time();
                t.setToNow();

                mLastUpdateTime = t.toMillis(false);
                notifyDataSetChanged(isMusic);
                Log.d(tag, "BrowserTask.execute");
            }
        }
    }

    /**
     * 恢复加载状态
     */
    public void restLoadingState() {
        this.isLoading = false;
    }

    /**
     * Returns without doing anything for a null task. From Honeycomb on, execute runs tasks one at
     * a time, so the thread-pool executor is used to let browse tasks run in parallel. Errors such
     * as starting an already-run task are logged.
     */
    protected void executeTask(AsyncTask<Integer, Integer, List<WdFileMedia>> task,
                               Integer... i) {
        if (task == null) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                task.execute(i);
            } else {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, i);
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    /**
     * Same dispatch as the other executeTask overload, for tasks that build playlists from media
     * items.
     */
    protected void executeTask(AsyncTask<WdFileMedia, Integer, MediaList> task,
                               WdFileMedia... i) {
        if (task == null) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                task.execute(i);
            } else {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, i);
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    /**
     * Posts the refresh to the UI thread, because callers such as loadData may run elsewhere. The
     * list adapters are refreshed when the flag is set or folder view is active; otherwise the
     * grid adapter is refreshed, and a missing grid adapter only gets logged.
     */
    protected void notifyDataSetChanged(final boolean notifyMediaListAdapterOnly) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (notifyMediaListAdapterOnly || isInFolderView()) {
                        if (mMediaExpandListAdapter != null) {
                            mMediaExpandListAdapter.notifyDataSetChanged();
                        }
                        if (mMediaListAdapter != null) {
                            mMediaListAdapter.notifyDataSetChanged();
                        }
                    } else {
                        mMediaAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    Log.e(tag, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Applies the same image and audio support rules as generatePlayList. Unlike that method, it
     * returns false for every other type, including video.
     */
    public boolean isInternalSupportedMedia(WdFileMedia wf) {
        String mimeType = MimeTypeUtils.getMimeType(wf.fullPath);
        if (MimeTypeUtils.isImage(mimeType)) { // for photo
            return MimeTypeUtils.isAndroidBuildInImageType(wf.fullPath)
                    || MimeTypeUtils.isMediaCrawlerSupportedRawImageType(wf.fullPath);
        } else if (MimeTypeUtils.isAudio(mimeType)) { // for music
            if (activity.isJellyBeanOrAbove()) {
                return MimeTypeUtils.isJellyBeanOrAboveSupportAudioType(wf.fullPath);
            }
            return MimeTypeUtils.isMP3(wf.fullPath);
        }

        return false;
    }

    /**
     * True once more than 180000 ms have passed since the last task start.
     */
    public boolean canLoadData() {
        Time t = new Time();
        t.setToNow();

        return t.toMillis(false) - mLastUpdateTime > FORCE_LOAD_DATA_INTERVAL_MILLIS;
    }

    protected void showErrorInfo(ResponseException e,
                                 List<WdFileMedia> mediaList) {
        if (noMediaText != null) {
            // The empty-state text replaces the list, grid and progress bar on an error, a null
            // result or an empty result. Nothing changes when results arrived, and nothing happens
            // if the layout was never set up.
            if (e != null || mediaList == null || mediaList.isEmpty()) {
                listviewLayout.setVisibility(android.view.View.GONE);
                gridviewLayout.setVisibility(android.view.View.GONE);
                progressBar.setVisibility(android.view.View.GONE);
                noMediaText.setVisibility(android.view.View.VISIBLE);
                noMediaText.setText(getNoMediaString());
            }
        }
    }

    protected void startLoading(final boolean isMusic, final boolean isBack) {

        // Only forward navigation animates the list out. The listener is attached after the
        // animation starts, and when the animation ends it shows the spinner only if the fetch is
        // still running.
        if (!isBack) {
            listviewLayout.startAnimation(slide_left_out);
            slide_left_out.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    showProgressBar(!isBack && isLoading);
                }
            });
        }
    }

    /**
     * Showing the spinner hides the list, grid and empty text. Hiding it only hides the spinner
     * and leaves the other views alone. Either way, the list jumps to mCurrentListPosition.
     */
    protected void showProgressBar(boolean isShow) {
        int visibility = android.view.View.GONE;
        if (isShow) {
            visibility = android.view.View.VISIBLE;
            listviewLayout.setVisibility(android.view.View.GONE);
            gridviewLayout.setVisibility(android.view.View.GONE);
            noMediaText.setVisibility(android.view.View.GONE);
        }
        progressBar.setVisibility(visibility);
        if (isShow) {
            mSpinningWheel.setVisibility(View.VISIBLE);
            mSpinningWheel.start();
        } else {
            mSpinningWheel.setVisibility(View.GONE);
            mSpinningWheel.reset();
        }
        listview.getRefreshableView().setSelection(mCurrentListPosition);
    }

    protected void showListViewWhenBack() {

        Parcelable state = null;
        // Restores the scroll state saved for the folder now on top, using the same root-name or
        // unique-key rule as the scroll listener. Without a saved state, the list starts at the
        // top. A null top leaves the scroll alone.
        WdFileMedia currenFolder = getCurrentFolder();
        if (currenFolder != null) {
            if (currenFolder.isRoot()) {
                state = positionStatus.get(currenFolder.name);
            } else {
                state = positionStatus.get(currenFolder.getUniquekey());
            }

            if (state != null) {
                listview.getRefreshableView().onRestoreInstanceState(state);
            } else {
                listview.getRefreshableView().setSelection(0);
            }
        }

        progressBar.setVisibility(android.view.View.GONE);
        listviewLayout.setVisibility(android.view.View.VISIBLE);
        listviewLayout.startAnimation(slide_right_in);
    }

    public void putDefaultFilter(String key, MenuItem item) {
        if (mediaPreference == null) {
            mediaPreference = activity.getSharedPreferences(MEDIA_CONFIG,
                    Context.MODE_PRIVATE);
        }
        // Stores the menu item's title text, not its id, so getDefaultFilter must match titles.
        mediaPreference.edit().putString(key, String.valueOf(item.getTitle()))
                .apply();
    }

    public int getDefaultFilter(String key, int defValue) {
        if (mediaPreference == null) {
            mediaPreference = activity.getSharedPreferences(MEDIA_CONFIG,
                    Context.MODE_PRIVATE);
        }

        // Returns the index of the first menu item whose title equals the stored text. For
        // example, with stored text "Date" and menu titles [Folder, Date], it returns 1. An empty
        // or unmatched value returns defValue.
        String value = mediaPreference.getString(key, "");
        if (!StringUtils.isEmpty(value)) {
            for (int i = 0; i < menuItems.length; i++) {
                if (StringUtils.isEquals(menuItems[i].title, value)) {
                    return i;
                }
            }
        }

        return defValue;
    }

    public void stopRefresh() {
        if (listview != null) {
            listview.onRefreshComplete();
        }

        if (gridview != null) {
            gridview.onRefreshComplete();
        }

        if(expandableListview!=null){
            expandableListview.onRefreshComplete();
        }
    }

    /**
     * The same visibility applies to all three dividers, shown only while the music player is
     * ready.
     */
    public void showDivider(boolean isMusicPlayerReady) {
        if (activity != null) {
            activity.setVisibility(listviewDivider, isMusicPlayerReady ? View.VISIBLE : View.GONE);
            activity.setVisibility(expandableListviewDivider, isMusicPlayerReady ? View.VISIBLE : View.GONE);
            activity.setVisibility(gridviewDivider, isMusicPlayerReady ? View.VISIBLE : View.GONE);
        }
    }

    public void cleanPhotoTabOpened() {
        // Clears the list row highlight when that row is on screen, then forgets both the opened
        // path and the selection.
        if (selectItem.get() > -1) {
            View v = getListViewByIndex(selectItem.get());

            if (v != null) {
                ViewHolder holder = (ViewHolder) v.getTag();
                holder.setListViewSelection(false, false);
            }
        }

        mOpenedPhotoFullPath = null;
        selectItem.set(-1);
    }

    /**
     * Acts as a toggle check: the first call with a key records it and returns false, and a second
     * call with the same key returns true. For example, calling with "a" then "a" returns false
     * then true, and a later "b" returns false and replaces the key. A null key always returns
     * false and clears the record.
     */
    protected synchronized boolean isOpen(String selectedItemFullKey) {
        boolean isOpen = selectedItemFullKey != null && selectedItemFullKey.equals(mOpenedPhotoFullPath);
        if (!isOpen) {
            mOpenedPhotoFullPath = selectedItemFullKey;
        }
        return isOpen;
    }

    /**
     * Builds a playlist task whose current index, once the list is built, is overwritten with the
     * music player's current index before the base handling runs. This requires
     * MusicPlayerFragment.player to be non-null at that point.
     */
    public GenerateMediaListTask getGenerateMediaListTask(int openType, final Runnable asyncPlayer, Object mediaAdapter) {
        GenerateMediaListTask generateMediaListTask = new AbstractFragment.GenerateMediaListTask(openType,
                asyncPlayer, mediaAdapter) {

            @Override
            protected void onPostExecute(MediaList mediaList) {
                int initPosition = MusicPlayerFragment.player.getMusicIndex();
                if (mediaList != null) {
                    mediaList.setCurrentIndex(initPosition);
                }

                super.onPostExecute(mediaList);
            }

        };

        return generateMediaListTask;
    }

    /**
     * One stack entry: a folder, plus the view type that was active when it was pushed.
     */
    protected class MediaCache {
        int viewType;
        WdFileMedia folder;

        MediaCache(WdFileMedia folder, int viewType) {
            super();
            this.folder = folder;
            this.viewType = viewType;
        }
    }

    /**
     * Background task that turns the items of a grid or list adapter, or the children of an
     * expandable adapter, into a MediaList. It then installs that list on the application and runs
     * the callback on the UI thread.
     */
    public class GenerateMediaListTask extends
            AsyncLoader<WdFileMedia, Integer, MediaList> {
        private Object mediaAdapter;
        private int openType;
        private Runnable runTask;

        public GenerateMediaListTask(int openType, Runnable runTask, Object mediaAdapter) {
            super(getMainActivity());
            this.openType = openType;
            this.runTask = runTask;
            // Only these two adapter types are stored; doInBackground reads items from whichever
            // one is kept.
            if (mediaAdapter instanceof AbstractMediaAdapter
                    || mediaAdapter instanceof ExpandListViewAdapter) {
                this.mediaAdapter = mediaAdapter;
            } else {
                new IllegalArgumentException("mediaAdapter should be AbstractMediaAdapter or AbstractExpandableListAdapter");
            }
        }

        @Override
        protected MediaList doInBackground(WdFileMedia... wfs) {
            MediaList playList = null;
            try {
                // Only the first argument is used. It is the media item the user started, and its
                // fullPath selects the current index.
                WdFileMedia mPlayedMedia = wfs[0];
                if (mPlayedMedia != null) {
                    List<WdFileMedia> fileList = new ArrayList<WdFileMedia>();
                    if (mediaAdapter instanceof AbstractMediaAdapter) {
                        fileList = ((AbstractMediaAdapter) mediaAdapter).getCurrentAdapterItems();
                    } else if (mediaAdapter instanceof ExpandListViewAdapter) {
                        fileList = ((ExpandListViewAdapter) mediaAdapter).getCurrentChildAdapterItems(mPlayedMedia);
                    }

                    // A copy of the adapter's items is passed, so the adapter can change while the
                    // playlist is being built.
                    playList = generatePlayList(null,
                            openType, new ArrayList<WdFileMedia>(fileList),
                            mPlayedMedia.fullPath, AbstractFragment.this);
                }
            } catch (Exception e) {
                Log.e(tag, e.getMessage(), e);
            }

            return playList;
        }

        @Override
        protected void onPostExecute(MediaList mediaList) {
            super.onPostExecute(mediaList);
            if (mediaList != null) {
                try {
                    playlist = mediaList;
                    // Audio playlists get a fixed tab index. The application is told whether the
                    // list holds images, and only after that does the callback run.
                    if (openType == MimeTypeUtils.OPEN_AUDIO) {
                        playlist.setTabIndex(7);
                    }
                    WdFilesApplication wdApp = ((WdFilesApplication) activity
                            .getApplication());
                    wdApp.setMediaList(playlist,
                            openType == MimeTypeUtils.OPEN_IMAGE);

                    if (runTask != null) {
                        runTask.run();
                    }
                } catch (Exception e) {
                    Log.e(tag, e.getMessage(), e);
                }
            }
        }

    }

    /**
     * Wraps the list adapter in a fade-in adapter and installs it on the list. Nothing happens if
     * the list or adapter is missing.
     */
    protected void setListAnimationAdapter() {
        if (listview != null && listview.getRefreshableView() != null
                && mMediaListAdapter != null) {
            AlphaInAnimationAdapter animAdapter = com.selrovik.wd2go.util.AnimationUtils
                    .createAlphaInAnimationAdapter(mMediaListAdapter,
                            listview.getRefreshableView());
            listview.getRefreshableView().setAdapter(animAdapter);
        }
    }

    /**
     * Callbacks from the breadcrumb bar: a tap on a crumb, or a request to return to the root
     * level.
     */
    public interface OnMediaBreadcrumbItemClickListener {
        public void onMediaFolderClick(WdFileMedia item);

        public void gotoRoot();
    }

}
