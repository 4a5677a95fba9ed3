/*
 * Drives one pull-to-refresh list that shows either the device list or the current cloud folder,
 * and hands the other tabs (downloads, activity, share, receiver, shared with me) to helper
 * objects that draw into that same list or a child panel. The tabIndex field selects the branch in
 * most lifecycle, reload, sort, back, click and menu methods. Whether the device list is showing
 * is not stored; it is read back from the adapter currently installed on the list. Cloud loads
 * enter through startLoading and finish in refreshAfterCloudLoad, which drops results for a folder
 * that is no longer current, swaps in the files, restores a per-folder scroll position and toggles
 * the progress wheel and empty panel. Cloud selection lives in the file manager's selected list,
 * with counters that doSelect keeps in step and changeEditTitleButtons reads, and most methods
 * assume onActivityCreated has already run.
 */
package com.selrovik.wd2go.ui.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selrovik.ui.progresscloud.ProgressCloud;
import com.selrovik.ui.pulltorefresh.PullToRefreshBase;
import com.selrovik.ui.pulltorefresh.PullToRefreshListView;
import com.selrovik.ui.pulltorefresh.animations.AlphaInAnimationAdapter;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.media.MediaFragmentManager;
import com.selrovik.wd2go.media.fragment.AbstractFragment;
import com.selrovik.wd2go.media.fragment.MusicPlayerFragment;
import com.selrovik.wd2go.media.listener.LoadMoreDataListener;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.adapter.CloudAdapter;
import com.selrovik.wd2go.ui.adapter.DeviceListAdapter;
import com.selrovik.wd2go.ui.widget.DummyMenuItem;
import com.selrovik.wd2go.ui.widget.FileItemView;
import com.selrovik.wd2go.ui.widget.ListViewHelper;
import com.selrovik.wd2go.ui.widget.MenuPopupHelper;
import com.selrovik.wd2go.ui.widget.SlideDrawer;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cloud file list fragment that also hosts the device list and the download, activity and share tabs.
 */
public class FolderListFragment extends Fragment {

    private static final String TAG = Log.getTag(FolderListFragment.class);

    /**
     * The one list shared by every tab. Its adapter is swapped between the device list adapter and
     * a fade-in wrapper around the cloud adapter, and the tab helpers receive it in their
     * constructors, so whatever adapter it holds decides what the user sees.
     */
    private PullToRefreshListView pullToRefreshListView;
    /**
     * Installed directly on the list whenever devices are shown; isDeviceInListView detects the
     * device list by finding this adapter type on the list.
     */
    private DeviceListAdapter mDeviceListAdapter;
    private CloudAdapter mFileSystemAdapter;

    /**
     * Loaded once in onActivityCreated. startLoading plays slide_left_out and uses its end
     * callback to bring up the progress wheel.
     */
    private Animation slide_left_out;
    private Animation slide_right_in;

    private MyDeviceActivity mActivity;
    private SlideDrawer mSlideDrawer;
    private WdFileManager mWdFileManager;

    /**
     * Tab helpers created in onActivityCreated; they stay null until then, and most tab-specific
     * branches below call them without a null check.
     */
    private DownloadFragment mDownloadFragment;
    private ActivityFragment mActivityFragment;
    private ShareFragment mShareFragment;
    private ReceiverFragment mReceiverFragment;
    private ShareWithMeFragment mShareWithMeFragment;


    // Tab ids: 0 cloud, 5 download, 6 activity, 8 share, 9 receiver, 10 shared with me
    private int tabIndex = GlobalConstant.MDActivity.TAB_INDEX_CLOUD;

    /**
     * Number of folders in the current cloud selection. doSelect raises and lowers it, and reset
     * and loginDevice zero it. changeEditTitleButtons hides delete on raw-file devices while it is
     * above zero.
     */
    private int mHasFolders = 0;
    /**
     * Number of selected cloud files that are already downloaded. When it equals the selection
     * size, that is, when every selected item is downloaded, changeEditTitleButtons hides delete.
     */
    private int mSelectedDownloadedItems = 0;

    /**
     * Saved list scroll state keyed by folder full path. onLoginFinished creates or clears it, the
     * scroll listener fills it when a scroll comes to rest, openFolder removes the opened folder's
     * entry, and refreshAfterCloudLoad reads it. It stays null until the first login finishes.
     */
    private Map<String, Parcelable> positionStatus;

    /**
     * my device list view loading animation
     */
    public ProgressCloud mProgressBar;

    /**
     * Empty-state panel; showNoContent picks its image and text by tab.
     */
    private View mNoContentView;

    private View mDivider;

    /**
     * Popup items built once by initMenu. Other methods address their slots by fixed index
     * (changeEditTitleButtons for the edit items, showPopupMenu for the action and sort items), so
     * the order in initMenu must match those indexes.
     */
    protected DummyMenuItem mActionMenu[];
    protected MenuPopupHelper mActionMenuHelper;
    protected DummyMenuItem mSortMenu[];
    protected MenuPopupHelper mSortMenuHelper;
    protected DummyMenuItem mEditMenu[];
    protected MenuPopupHelper mEditMenuHelper;

    /**
     * First visible row recorded when a cloud scroll comes to rest. onConfigurationChanged and
     * switchTab scroll back to it, and loginDevice and gotoDeviceList zero it.
     */
    private int mCurrentListPosition = 0;

    /**
     * Set by startLoading and cleared at the end of refreshAfterCloudLoad. showProgressBar shows
     * the wheel only while it is true, and the slide-out end callback checks it so a load that has
     * already finished does not bring the wheel back.
     */
    public boolean mIsLoading;

    /**
     * Remembers that the device list was the last cloud view. switchTab shows the device list
     * again while it is set, gotoDeviceList and refreshAfterDeviceListLoad set it, and
     * refreshAfterCloudLoad clears it.
     */
    private boolean isLastDeviceListShow = false;

    /**
     * Created on first use by getKorraImportActivities. As a HashSet it ignores duplicates
     * according to WdActivity's equals and hashCode.
     */
    private Set<WdActivity> mKorraImportActivities;

    // Whether the avatar Public folder is among the selected items.
    private boolean isSelectedAvatarPublicDir;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the layout's root parameters are not resolved against the
        // container. Adapters and listeners are attached later, in onActivityCreated, because they
        // need the hosting activity.
        View rootView = inflater.inflate(R.layout.cloud_list_view, null);
        pullToRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.my_device_list);

        //Disable overscroll glow effect
        pullToRefreshListView.getRefreshableView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        pullToRefreshListView.getRefreshableView().setVerticalFadingEdgeEnabled(false);
        // Nested scrolling lets the inner ListView pass its scroll to a coordinating parent.
        ViewCompat.setNestedScrollingEnabled(pullToRefreshListView.getRefreshableView(), true);
        mProgressBar = (ProgressCloud) rootView.findViewById(R.id.spinning_wheel);
        mNoContentView = rootView.findViewById(R.id.no_content_view);
        mDivider = rootView.findViewById(R.id.my_device_list_divider);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a MyDeviceActivity, or the cast throws. The activity is given this
        // fragment before anything else so that its callbacks can reach it.
        mActivity = (MyDeviceActivity) getActivity();
        mActivity.setFileFragment(this);
        mWdFileManager = mActivity.getWdFileManager();
        mDeviceListAdapter = new DeviceListAdapter(mActivity);
        mFileSystemAdapter = new CloudAdapter(mActivity, this);

        // The device adapter goes in first, so isDeviceListShow reports true on the cloud tab
        // until a cloud load installs the file adapter.
        pullToRefreshListView.setAdapter(mDeviceListAdapter);

        // Every helper gets the same list view and a back reference, so each tab draws into this
        // fragment's list rather than into a list of its own.
        mDownloadFragment = new DownloadFragment(mActivity, pullToRefreshListView, this);
        mActivityFragment = new ActivityFragment(mActivity, pullToRefreshListView, this);
        mShareFragment = new ShareFragment(mActivity, pullToRefreshListView, this);
        mShareWithMeFragment = ShareWithMeFragment.newInstance();
        mReceiverFragment = new ReceiverFragment(mActivity, pullToRefreshListView, this);

        slide_left_out = AnimationUtils.loadAnimation(mActivity, R.anim.slide_left_out);
        slide_right_in = AnimationUtils.loadAnimation(mActivity, R.anim.slide_right_in);

        // When opened from another app, the downloads tab is shown first. The current device-list
        // state is remembered, the device list is emptied, the local folder is set to root, the
        // tab is switched, and only then is the device list reloaded.
        if (mActivity.mFromOtherApp.get()) {
            isLastDeviceListShow = isDeviceInListView();
            mDeviceListAdapter.setDeviceList(null);
            tabIndex = GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS;
            mWdFileManager.setLocalFolderId("root", false);
            switchTab(tabIndex);

            mActivity.getDeviceListLoader().execute(false);
        } else {
            // Otherwise, an empty device list triggers the activity's login step.
            if (mDeviceListAdapter.isEmpty()) {
                mActivity.loginDeviceIfNeed();
            }
        }

        // Restores the music play marker when the stored playing page is this class. Any exception
        // is logged and ignored, so setup still goes on to initMenu.
        try{
            String playingPageName = mActivity.getWdApplication().getPlayingPageName();
            //update selection status
            if (!TextUtils.isEmpty(playingPageName)) {
                // The stored page name is compared with this class's name, the same value the item
                // click listener gives the media fragment manager when it opens a file.
                if (playingPageName.equals(getClass().getName())) {
                    String selectionKey = mActivity.getWdApplication().getPlayingSelectionKey();
                    mActivity.getMediaFragmentManager().setSelectionKey(selectionKey);
                    if (mFileSystemAdapter != null) {
                        mFileSystemAdapter.setLastSelectFullPath(MusicPlayerFragment.player.getMusicIndex());
                        mFileSystemAdapter.updateMusicPlayState(MusicPlayerFragment.player.isPlaying() ?
                                LoadMoreDataListener.PlayState.PLAY : LoadMoreDataListener.PlayState.CLOSE);
                    }
                }
            }
        }catch (Exception e){
            Log.e(TAG,  e.toString());
        }
        // Menus are built last and anchored on the activity's title bar; initMenu returns at once
        // if that anchor is null.
        initMenu(mActivity.getTitleBarLine());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes whichever view the current tab shows. On the cloud tab, an empty file list
        // without local resource access starts a new load; otherwise the existing rows are only
        // redrawn.
        switch (tabIndex) {
            case GlobalConstant.MDActivity.TAB_INDEX_CLOUD:
                if (isDeviceListShow()) {
                    mActivity.setDrawerTitle(R.string.new_app_name);
                    mDeviceListAdapter.notifyDataSetChanged();
                } else {
                    if (mFileSystemAdapter.isEmpty() && !mActivity.isAccessLocalResource()) {
                        mActivity.loadCloudFileSystem(true, false, false);
                    } else {
                        mFileSystemAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY:
                mActivityFragment.onResume();
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS:
                mDownloadFragment.onResume();
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_SHARE:
                mShareFragment.onResume();
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_RECEIVER:
                mReceiverFragment.onResume();
                break;
        }
    }

    public void setListAnimationAdapter() {
        // Wraps the cloud adapter in a fade-in adapter and installs it on the list. Every call
        // builds a new wrapper, and installing it replaces the device adapter, which is how
        // callers move the list from devices to files.
        if (this.pullToRefreshListView != null && this.getListView() != null && mFileSystemAdapter != null) {
            AlphaInAnimationAdapter alphaInAnimationAdapter =
                    com.selrovik.wd2go.util.AnimationUtils.createAlphaInAnimationAdapter(mFileSystemAdapter, this.getListView());
            this.pullToRefreshListView.setAdapter(alphaInAnimationAdapter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change the adapter is installed again: the device adapter as it
        // is, or the cloud list rewrapped and scrolled back to the last recorded first visible
        // row.
        switch (tabIndex) {
            case GlobalConstant.MDActivity.TAB_INDEX_CLOUD:
                if (isDeviceListShow()) {
                    pullToRefreshListView.setAdapter(mDeviceListAdapter);
                } else {
                    setListAnimationAdapter();
                    pullToRefreshListView.getRefreshableView().setSelection(mCurrentListPosition);
                }
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY:
                mActivityFragment.onConfigurationChanged(newConfig);
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS:
                mDownloadFragment.onConfigurationChanged(newConfig);
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_SHARE:
                mShareFragment.onConfigurationChanged(newConfig);
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_RECEIVER:
                mReceiverFragment.onConfigurationChanged(newConfig);
                break;
        }
    }

    /**
     * Handles the end of a device login. Status 0 takes the cloud path: the drawer marks the
     * device selected, pull-to-refresh is enabled, the file list is installed, and either the
     * files passed in are shown under a rebuilt breadcrumb or, with no files, a full cloud load
     * starts. Status 1 empties the device list and toggles the drawer. Every status updates the
     * drawer's device list and resets saved scroll positions.
     */
    public void onLoginFinished(int status, List<Device> mDeviceList, ReleasableList<WdFile> wdFiles) {
        if (mSlideDrawer != null) {
            mSlideDrawer.onDeviceListLoad(mDeviceList);
        }
        //clear the position status
        if (positionStatus != null) {
            positionStatus.clear();
        } else {
            positionStatus = new HashMap<String, Parcelable>();
        }
        if (status == 0) {
            if (mSlideDrawer != null) {
                mSlideDrawer.setSelectedStatus4Device(true);
            }
            mSlideDrawer.updateShareFeatures();
            if (pullToRefreshListView != null) {
                pullToRefreshListView.setPullToRefreshEnabled(true);
            }
            // The file adapter is installed before tabIndex is forced to cloud, so later checks in
            // this method see a file list, not the device list.
            setListAnimationAdapter();
            tabIndex = GlobalConstant.MDActivity.TAB_INDEX_CLOUD;
            WdFile currentFolder = null;
            if (wdFiles != null && null != mActivity) {
                try {
                    WdFileSystem wdFileSystem = mActivity.getWdFileSystem();
                    if (wdFileSystem != null) {
                        // The cloud breadcrumb is rebuilt from scratch for the new current folder.
                        wdFileSystem.getBreadcrumDataForCloudTab().clear();
                        currentFolder = wdFileSystem.getCurrentFolder();
                        // avatar devices use /Public as the root folder path
                        if (currentFolder.getDevice() != null && currentFolder.getDevice().isAvatarDevice()) {
                            currentFolder.fullPath = "/Public";
                        }
                        wdFileSystem.buildOrUpdateBreadcrumbForCloudTab(currentFolder, mActivity);
                        mActivity.updateBreadcrumbAdapterData();
                        setBreadscrumb();
                    }
                } catch (ResponseException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                // Passed as cached data and not going back, so refreshAfterCloudLoad skips the
                // demo-root edit lock and reveals the list through showProgressBar(false).
                refreshAfterCloudLoad(wdFiles, currentFolder, 0, true, false);
            } else {
                if (mActivity != null) {
                    mActivity.loadCloudFileSystem(true, true, false);
                }
            }
        } else if (status == 1) {
            mDeviceListAdapter.setDeviceList(null);
            mSlideDrawer.openOrCloseDrawer();
        }

        if (pullToRefreshListView != null && pullToRefreshListView.getHeaderSize() <= 0) {
            Configuration configuration = getResources().getConfiguration();
            mActivity.onConfigurationChanged(configuration);
        }
    }

    /**
     * switch tab
     *
     * @param index
     */
    public void switchTab(int index) {
        // tabIndex is stored before the null check, so a switch requested before onActivityCreated
        // is still seen later by onResume and the other methods that read the tab.
        tabIndex = index;
        if (mActivity == null) {
            //mActivity isn't created yet.
            return;
        }
        // The shared-with-me list shows over the list on tab 10 only.
        if (tabIndex != GlobalConstant.MDActivity.TAB_INDEX_SHARE_WITH_ME && mShareWithMeFragment.isAdded()) {
            // commitNowAllowingStateLoss removes the child synchronously and does not throw if the
            // state has already been saved.
            getChildFragmentManager().beginTransaction().remove(mShareWithMeFragment).commitNowAllowingStateLoss();
        }
        mActivity.setEditEnable(false);
        mActivity.showSearch(false);
        if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_CLOUD) {
            // Menu icon: on the cloud tab it follows showMenuIcon(); other tabs show it except
            // share and receiver, and the share, receiver and shared-with-me cases below hide it
            // again.
            mActivity.showMenuIcon(showMenuIcon());
        } else {
            mActivity.showMenuIcon(!((tabIndex == GlobalConstant.MDActivity.TAB_INDEX_SHARE) || (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_RECEIVER)));
        }
        mNoContentView.setVisibility(View.GONE);
        switch (tabIndex) {
            case GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS:
                if (null != mDownloadFragment) {
                    showProgressBar(false);
                    mActivity.showShare(false);
                    mDownloadFragment.initStatus();
                }
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_CLOUD:
                // The device list is shown when it was the last cloud view, is already installed,
                // or local resources are being accessed. Otherwise the cloud folder comes back
                // with its media tabs, scroll row, breadcrumb and empty panel.
                if (isLastDeviceListShow || isDeviceListShow() || mActivity.isAccessLocalResource()) {
                    mActivity.setDrawerTitle(R.string.new_app_name);
                    mActivity.showTabCursorLayout(false);
                    pullToRefreshListView.setAdapter(mDeviceListAdapter);
                    mActivity.showMenuIcon(false);
                } else {
                    if (showMediaTab(mActivity.getWdFileSystem().getCurrentFolder())) {
                        mActivity.showTabCursorLayout(true);
                        mActivity.enableViewPageScroll(true);
                    } else {
                        mActivity.showTabCursorLayout(false);
                        mActivity.enableViewPageScroll(false);
                    }

                    setListAnimationAdapter();
                    pullToRefreshListView.getRefreshableView().setSelection(mCurrentListPosition);
                    setBreadscrumb();
                    showProgressBar(false);
                    // The empty panel follows the adapter count, so an empty folder shows the
                    // cloud empty message as soon as the tab is switched.
                    showNoContent(mFileSystemAdapter.getCount() == 0 ? true : false);
                    mActivity.showBackingUpLayout();
                }
                // Listeners are set after the adapter choice because setListViewListener decides
                // from the installed adapter.
                setListViewListener();
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY:
                if (null != mActivityFragment) {
                    showProgressBar(false);
                    mActivity.showShare(false);
                    mActivityFragment.initStatus(false);
                }
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_SHARE:
                mActivity.showMenuIcon(false);
                if (null != mShareFragment) {
                    showProgressBar(false);
                    mActivity.showShare(false);
                    mShareFragment.initStatus(false);
                }
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_RECEIVER:
                mActivity.showMenuIcon(false);
                if (null != mReceiverFragment) {
                    showProgressBar(false);
                    mActivity.showShare(false);
                    mReceiverFragment.initStatus(false);
                }
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_SHARE_WITH_ME:
                mActivity.showMenuIcon(false);
                if (null != mShareFragment) {
                    showProgressBar(false);
                    mActivity.showShare(false);
                    // Shared with me reuses the share helper with flag true, puts
                    // ShareWithMeFragment into its panel synchronously, and then asks it to load
                    // with a null argument.
                    mShareFragment.initStatus(true);
                    getChildFragmentManager().beginTransaction().replace(R.id.share_with_me_panel, mShareWithMeFragment)
                            .commitNowAllowingStateLoss();
                    mShareWithMeFragment.setUserVisibleHint(true);
                    mShareWithMeFragment.loadData(null);
                }
                break;
            default:
                break;
        }
    }

    private void showListViewWhenBack() {
        // Used when going back to a parent folder: hides and resets the wheel without checking
        // mIsLoading, shows the list and rewraps the adapter.
        mActivity.setVisibility(mProgressBar, View.GONE);
        mProgressBar.reset();
        mActivity.setVisibility(pullToRefreshListView, View.VISIBLE);
        setListAnimationAdapter();
    }

    private void showProgressBar(boolean show) {
        // The wheel is shown only while a load is running; e.g. show true with mIsLoading false
        // hides the wheel and shows the list. In this method the list and the wheel always get
        // opposite visibility, and hiding the wheel also rewraps the cloud adapter.
        show = show && mIsLoading;
        mActivity.setVisibility(mProgressBar, show ? View.VISIBLE : View.GONE);
        if (show) {
            mProgressBar.start();
        } else {
            mProgressBar.reset();
        }
        mActivity.setVisibility(pullToRefreshListView, show ? View.GONE : View.VISIBLE);
        if(!show) {
            setListAnimationAdapter();
        }
    }

    /**
     * Start loading folder
     *
     * @param hasCachedData
     * @param isGoingBack
     */
    public void startLoading(boolean hasCachedData, final boolean isGoingBack) {
        // Marks a load as running. Without cached data the adapter is emptied at once, so files
        // from the previous folder are not left on screen during the load.
        mIsLoading = true;
        if (!hasCachedData) {
            mFileSystemAdapter.setWdFiles(null);
        }
        // The wheel is wanted only for a fresh, forward load: hasCachedData false and isGoingBack
        // false give true; cached data or going back give false, and then no slide-out runs
        // either.
        final boolean showProgressBar = !hasCachedData && !isGoingBack;
        showNoContent(false);
        if (!hasCachedData && !isGoingBack) {
            // The list slides out first. When the animation ends, the wheel appears only if the
            // load is still running, because refreshAfterCloudLoad may have finished and cleared
            // mIsLoading in the meantime.
            pullToRefreshListView.startAnimation(slide_left_out);

            // The same Animation object is reused for every load, so each call replaces its
            // listener with one that holds this call's flag.
            slide_left_out.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (mIsLoading) {
                        showProgressBar(showProgressBar);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * called when tab page is changed
     */
    public void onPageChange() {
        // On a page change the search is reset, the current tab's selection is cleared through
        // reset, and the title is recomputed.
        mActivity.back2Default4Search();
        reset();
        setBreadscrumb();
    }

    private void resetPage2DeviceList() {
        // If onActivityCreated has not stored the activity yet, it is fetched here; without one
        // nothing happens.
        if (mActivity == null) {
            mActivity = (MyDeviceActivity) getActivity();
        }
        if (mActivity == null) return;
        mActivity.setCurrentDevice(null);
        mActivity.setEditEnable(false);
        mActivity.showSearch(false);
        mActivity.showMenuIcon(false);
        mActivity.setDrawerTitle(R.string.new_app_name);
        mActivity.showTabCursorLayout(false);
        mActivity.enableViewPageScroll(false);

        // Only on the cloud tab is the device adapter installed; the activity then jumps to
        // whatever tab is current.
        if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_CLOUD) {
            pullToRefreshListView.setAdapter(mDeviceListAdapter);
        }
        mActivity.jumpTo(tabIndex);
    }

    /**
     * login device
     *
     * @param device
     */
    public void loginDevice(Device device) {
        // Resets to the device list before tabIndex is forced to cloud, then zeroes the selection
        // counters and scroll row so the login result lands on a clean cloud state; the login
        // itself runs in the activity's device login loader.
        resetPage2DeviceList();
        tabIndex = GlobalConstant.MDActivity.TAB_INDEX_CLOUD;

        if (null != mActivity) {
            mActivity.resetLastSelectedMediaIndex();
        }

        mHasFolders = 0;
        mSelectedDownloadedItems = 0;

        isSelectedAvatarPublicDir = false;
        mCurrentListPosition = 0;

        if (null != mActivity) {
            mActivity.getDeviceLoginLoader().execute(device);
        }
    }

    /**
     * handle a deleted device
     *
     * @param deviceList
     * @param goDeviceList
     */
    public void onDeviceDelete(List<Device> deviceList, Device deletedDevice, boolean goDeviceList) {
        // The device array from getCurrentMediaDevice is read slot by slot below. With a non-empty
        // list and goDeviceList, the page returns to the device list and reloads it, also clearing
        // media state when there is no device array at all. Without goDeviceList only the drawer's
        // list is updated, and a null or empty list skips this step.
        Device[] deviceSet = mActivity.getCurrentMediaDevice();
        if (null != deviceList && deviceList.size() > 0) {
            if (goDeviceList) {
                resetPage2DeviceList();
                refreshAfterDeviceListLoad(deviceList, goDeviceList);
                if (null == deviceSet) {
                    //clean the media info
                    mActivity.getMediaFragmentManager().clearMediaStuff();
                    mActivity.back2Default();
                }
            } else {
                if (mSlideDrawer != null)
                    mSlideDrawer.onDeviceListLoad(deviceList);
            }
        }

        // Three cases for the deleted device: it matches slot 0, so media is cleared; slot 0 is
        // empty and it matches slot 1, so media is cleared and music stopped; both slots are set
        // and it matches slot 1, so only music stops. E.g. array [null, X] with X deleted takes
        // the second case.
        if (null != deletedDevice && null != deviceSet) {
            // current media device deleted
            if (null != deviceSet[0] &&
                    deletedDevice.equals(deviceSet[0])) {
                mActivity.getMediaFragmentManager().clearMediaStuff();
                mActivity.back2Default();
            }
            //deleted device is the current device, but it is not a cloud media device
            if (null == deviceSet[0] && null != deviceSet[1] &&
                    deletedDevice.equals(deviceSet[1])) {
                mActivity.getMediaFragmentManager().clearMediaStuff();
                mActivity.back2Default();
                MusicPlayerFragment.stopPlayer();
                mDownloadFragment.cleanMusicState();
            }
            // the current device is a cloud media device, the deleted device is a media device too
            if (null != deviceSet[0] && null != deviceSet[1] &&
                    deletedDevice.equals(deviceSet[1])) {
                MusicPlayerFragment.stopPlayer();
                mDownloadFragment.cleanMusicState();
            }
        }
    }

    /**
     * device list was loaded
     *
     * @param deviceList
     * @param isDeviceList
     */
    public void refreshAfterDeviceListLoad(List<Device> deviceList, boolean isDeviceList) {
        // With isDeviceList, the device adapter is installed and recorded as the last cloud view,
        // listeners are reset (on the cloud tab this turns pull-to-refresh and item clicks off)
        // and the drawer opens. Otherwise only the drawer's device list changes.
        if (isDeviceList) {
            pullToRefreshListView.setAdapter(mDeviceListAdapter);
            isLastDeviceListShow = true;
            setListViewListener();
            if (isDeviceListShow()) {
                mActivity.showMenuIcon(false);
            }
            if (mSlideDrawer != null) {
                mSlideDrawer.onDeviceListLoad(deviceList);
                mSlideDrawer.openDrawer();
            }
        } else {
            if (mSlideDrawer != null) {
                mSlideDrawer.onDeviceListLoad(deviceList);
            }
        }
    }

    /**
     * after processing of load a cloud folder
     *
     * @param wdFiles
     * @param currentFolder
     * @param errorCode
     * @param hasCachedData
     * @param isGoingBack
     */
    public void refreshAfterCloudLoad(ReleasableList<? extends WdFile> wdFiles,
                                      WdFile currentFolder, int errorCode, boolean hasCachedData, boolean isGoingBack) {
        // Applies a finished cloud load. The order matters: a result for a folder that is no
        // longer current is dropped before the adapter is touched; the adapter is then updated
        // even if the tab has changed, but view changes stop there; and a device list shown
        // meanwhile also stops them.
        isLastDeviceListShow = false;
        mActivity.stopRefresh();

        // The folder compared is the file system's current folder when the result arrives. E.g. a
        // slow load of /A arriving after /B was opened is logged and discarded. A null folder on
        // either side lets the result through.
        WdFile requestFolder = mWdFileManager.getWdFileSystem(null).getCurrentFolder();
        if (requestFolder != null && currentFolder != null && !requestFolder.equals(currentFolder)) {
            Log.e(TAG, "result is not belong current folder " + requestFolder.fullPath +
                    " result belongs  " + currentFolder.fullPath);
            return;
        }
        mFileSystemAdapter.setWdFiles(wdFiles);
        if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_RECEIVER) {
            mReceiverFragment.setCurrentListType(ReceiverFragment.ListType.FILE_LIST);
        }
        // && binds tighter than ||, so this returns when the fragment is on neither the cloud nor
        // the receiver tab, or when the activity's own tab index is not cloud.
        if ((tabIndex != GlobalConstant.MDActivity.TAB_INDEX_CLOUD) && (tabIndex != GlobalConstant.MDActivity.TAB_INDEX_RECEIVER) ||
                mActivity.getCurrentTabIndex() != GlobalConstant.MDActivity.TAB_INDEX_CLOUD) {
            //tab is changed
            return;
        }

        if (isDeviceListShow()) {
            // Under special cases, the request comes later than jumping to device list.
            return;
        }
        if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_CLOUD) {
            mActivity.showMenuIcon(showMenuIcon());
        } else {
            mActivity.showMenuIcon(true);
        }
        if (showMediaTab(requestFolder)) {
            mActivity.showTabCursorLayout(true);
            mActivity.enableViewPageScroll(true);
        } else {
            mActivity.showTabCursorLayout(false);
            mActivity.enableViewPageScroll(false);
        }

        setListViewListener();
        // A fresh load of a demo or Orion root turns editing off; a cached load on a Korra device
        // only refreshes the breadcrumb.
        if (!hasCachedData) {
            if (requestFolder != null && requestFolder.getDevice() != null && (requestFolder.getDevice().isDemoDevice(mActivity.getWdApplication()) ||
                    requestFolder.getDevice().isOrionDevice()) && requestFolder.isRoot()) {
                mActivity.setEditEnable(false);
            }
        } else {
            if (requestFolder != null && requestFolder.getDevice() != null) {
                if (requestFolder.getDevice().isKorraDevice()) {
                    setBreadscrumb();
                }
            }
        }
        // Going back reveals the list without consulting mIsLoading; a forward load goes through
        // showProgressBar(false), which also shows the list.
        if (isGoingBack) {
            showListViewWhenBack();
        } else {
            //the method shows the list view
            showProgressBar(false);
        }
        //restore the saved scroll position
        if (positionStatus != null) {
            // The exact folder path is tried first, then the '/' entry for a root folder, and
            // otherwise the list goes to the top. Nothing is restored while positionStatus is
            // null, which is the case before the first login finishes.
            Parcelable position = positionStatus.get(requestFolder.fullPath);
            if (null != position) {
                pullToRefreshListView.getRefreshableView().onRestoreInstanceState(position);
            } else if (requestFolder.isRoot()) {
                position = positionStatus.get("/");
                if (null != position) {
                    pullToRefreshListView.getRefreshableView().onRestoreInstanceState(position);
                } else {
                    pullToRefreshListView.getRefreshableView().setSelection(0);
                }
            } else {
                pullToRefreshListView.getRefreshableView().setSelection(0);
            }
        }
        // Cleared only after the list is visible, so a slide-out end callback that fires later
        // will not bring the wheel back.
        mIsLoading = false;

        // A null or empty result shows the empty panel with the cloud message.
        showNoContent(null == wdFiles || wdFiles.isEmpty() ? true : false);
        mActivity.showBackingUpLayout();
    }

    public void setBreadscrumb() {
        // Title handling: on the device list the app name is shown and search hidden. On the cloud
        // tab, a folder below root shows its name with the breadcrumb button, and a root shows the
        // device name, or "Shares" when the folder has no device. Other tabs, or no current
        // folder, leave the title alone.
        if (isDeviceListShow()) {
            mActivity.setDrawerTitle(R.string.new_app_name);
            mActivity.showSearch(false);
        } else {
            WdFile currentFolder = mWdFileManager.getWdFileSystem(null).getCurrentFolder();
            if (currentFolder != null && tabIndex == GlobalConstant.MDActivity.TAB_INDEX_CLOUD) {
                boolean isMyderice = currentFolder.isRoot();
                if (!isMyderice) {
                    mActivity.setBreadscrumb(currentFolder.name);
                    mActivity.setDrawerTitle(null);
                    mActivity.enableBreadcrumbButton(true);
                } else {
                    if (null != currentFolder.getDevice()) {
                        mActivity.setDrawerTitle(currentFolder.getDevice().getDeviceName(mActivity));
                    } else {
                        mActivity.setDrawerTitle("Shares");
                    }
                    if (null != currentFolder.getDevice() && (!currentFolder.getDevice().isKorraDevice() || !currentFolder.getDevice().isAvatarDevice())) {
                        mActivity.showGodzillaBadge(true);
                    }
                }
                // The navigation spinner is enabled only below root.
                mActivity.toggleNavigationSpinner(!isMyderice);
                mActivity.checkAndUpdateClickabilityOfSpinner();
                // Search follows media availability and share follows showShareButton, so both are
                // recomputed whenever the title is.
                mActivity.showSearch(showMediaTab(currentFolder));
                mActivity.showShare(showShareButton());
            }
        }

    }

    public boolean showMediaTab(WdFile wdFile) {
        // Media tabs are available for any folder on an Avatar device, root included, and on other
        // media-capable devices only below root; e.g. the root of a media-capable non-Avatar
        // device gives false. No folder or no device also gives false.
        if (null == wdFile) return false;
        Device device = wdFile.getDevice();
        if (null == device) return false;

        if (device.isAvatarDevice()) {
            return true;
        }
        return device.isMediaSupported() && !wdFile.isRoot();
    }

    /**
     * refresh the download list
     *
     * @param activityList
     * @param currentActivity
     */
    public void refreshLocalAfterLoad(List<WdActivity> activityList, WdActivity currentActivity) {
        // Always routed to the download helper, whatever tab is current.
        mDownloadFragment.refreshLocalAfterLoad(activityList, currentActivity, false);
    }

    public void refreshActivityAfterLoad(List<WdActivity> activityList, WdActivity currentActivity) {
        // The activity helper gets the list when its tab is current; on any other tab both the
        // share and receiver helpers receive it.
        if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY) {
            mActivityFragment.refreshActivityAfterLoad(activityList, currentActivity, false);
        } else {
            mShareFragment.refreshActivityAfterLoad(activityList, currentActivity, false);
            mReceiverFragment.refreshActivityAfterLoad(activityList, currentActivity, false);
        }
    }

    public DeviceListAdapter getDeviceListAdapter() {
        return mDeviceListAdapter;
    }

    /**
     * @return true = the back operation is over, false = the action will be continuous to app
     */
    public boolean onBackPressed() {
        // ret stays true, meaning the press was handled here, except where the activity is asked
        // to sign in or finish, which returns false.
        boolean ret = true;
        switch (tabIndex) {
            case GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY:
                if (mActivityFragment != null) {
                    mActivityFragment.onBackPressed();
                }
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_CLOUD:
                // On the cloud tab: from the device list, leave; below root, close an open drawer
                // first or else go up; at root, close the drawer or leave; without a file system,
                // return to the device list.
                if (isDeviceListShow()) {
                    mActivity.goToSignInOrFinish();
                    ret = false;
                } else {
                    if (null == mActivity) return true;

                    boolean readonly = mActivity.isAccessLocalResource();
                    WdFileSystem wdFileSystem = mActivity.getWdFileSystem();
                    if (null != wdFileSystem) {
                        WdFile currentFolder = wdFileSystem.getCurrentFolder();
                        if (null != currentFolder && !currentFolder.isRoot()) {
                            if (isDrawerOpening()) {
                                closeDrawer();
                            } else {
                                Device currentDevice = currentFolder.getDevice();
                                // A regular user one level below root goes to the shared-with-me
                                // tab instead of the root folder.
                                if (null != currentDevice && currentDevice.isRegularUser
                                        && currentFolder.getParent().isRoot()) {
                                    mActivity.jumpTo(GlobalConstant.MDActivity.TAB_INDEX_SHARE_WITH_ME, false, false);
                                } else {
                                    // The cache path (isGoingBack true) is used only when local
                                    // resources are being accessed and the device is missing or
                                    // not an SD card; e.g. local access on an SD card gives false
                                    // and a full load.
                                    gotoParent(readonly && (null == currentDevice || !currentDevice.isSDCard()));
                                }
                            }
                        } else {
                            if (isDrawerOpening()) {
                                closeDrawer();
                            } else {
                                mActivity.goToSignInOrFinish();
                                ret = false;
                            }
                        }
                    } else {
                        gotoDeviceList();
                    }
                }
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS:
                mDownloadFragment.onBackPressed();
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_SHARE:
                if (mShareFragment != null) {
                    mShareFragment.onBackPressed();
                }
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_RECEIVER:
                if (mReceiverFragment != null) {
                    mReceiverFragment.onBackPressed();
                }
                break;
        }

        return ret;
    }

    public void notifyDataSetChange() {
        // Redraws only the current tab's list; on the cloud tab, whichever adapter is installed.
        switch (tabIndex) {
            case GlobalConstant.MDActivity.TAB_INDEX_CLOUD:
                if (isDeviceListShow()) {
                    mDeviceListAdapter.notifyDataSetChanged();
                } else {
                    if (null != mFileSystemAdapter) {
                        mFileSystemAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY:
                mActivityFragment.notifyDataSetChange();
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS:
                mDownloadFragment.notifyDataSetChange();
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_SHARE:
                mShareFragment.notifyDataSetChange();
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_RECEIVER:
                mReceiverFragment.notifyDataSetChange();
                break;
        }
    }

    public void onSlideDrawerChange(boolean isOpen) {
        // Opening the drawer hides the title-bar actions and shows the app name; closing it
        // restores them for the current tab. Both do nothing while editing, and any exception is
        // caught and logged.
        try {
            if (isOpen) {
                if (!mActivity.getEditEnable()) {
                    mActivity.showOverflowMenuItem(false);
                    mActivity.showCastLayout(false);
                    mActivity.showSearch(false);
                    mActivity.showGodzillaBadge(false);
                    mActivity.showShare(false);
                    mActivity.setDrawerTitle(R.string.new_app_name);
                    mActivity.toggleNavigationSpinner(false);
                }
            } else {
                if (!mActivity.getEditEnable()) {
                    if (isDeviceListShow()) {
                        mActivity.setDrawerTitle(R.string.new_app_name);
                    } else {
                        // The icon is set first for every non-share tab and then overridden per
                        // tab below: cloud by showMenuIcon(), share and receiver off.
                        mActivity.showMenuIcon((tabIndex == GlobalConstant.MDActivity.TAB_INDEX_SHARE)
                                || (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_RECEIVER)
                                || (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_SHARE_WITH_ME)
                                ? false : true);
                        // Cast controls appear only with a current device that is not an SD card.
                        mActivity.showCastLayout(null != mActivity.getCurrentDevice() &&
                                !mActivity.getCurrentDevice().isSDCard());
                        if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_CLOUD) {
                            mActivity.showMenuIcon(showMenuIcon());
                            setBreadscrumb();
                        } else if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS) {
                            mDownloadFragment.onSlideDrawerChange(isOpen);
                            mActivity.showShare(false);
                        } else if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY) {
                            mActivityFragment.onSlideDrawerChange(isOpen);
                            mActivity.showShare(false);
                        } else if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_SHARE) {
                            mShareFragment.onSlideDrawerChange(isOpen);
                            mActivity.showShare(false);
                            mActivity.showMenuIcon(false);
                        } else if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_RECEIVER) {
                            mReceiverFragment.onSlideDrawerChange(isOpen);
                            mActivity.showShare(false);
                            mActivity.showMenuIcon(false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onSlideDrawerChange exception " + e.getMessage());
        }
    }

    /**
     * reset file list status
     */
    public void reset() {
        // On the cloud tab, the shared selection list and the three selection trackers are cleared
        // together; they must stay in step because doSelect adds to and subtracts from them per
        // item. Other tabs reset their own helper.
        switch (tabIndex) {
            case GlobalConstant.MDActivity.TAB_INDEX_CLOUD:
                mHasFolders = 0;
                mSelectedDownloadedItems = 0;
                isSelectedAvatarPublicDir = false;
                getSelectedWdFiles().clear();
                if (!isDeviceListShow()) {
                    mActivity.enableBreadcrumbButton(true);
                    mFileSystemAdapter.notifyDataSetChanged();
                } else {
                    mSlideDrawer.updateDeviceListStatus();
                }
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY:
                mActivityFragment.reset();
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS:
                mDownloadFragment.reset();
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_SHARE:
                mShareFragment.reset();
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_RECEIVER:
                mReceiverFragment.reset();
                break;
        }

    }

    public ShareFragment getShareFragment() {
        return mShareFragment;
    }

    public ReceiverFragment getReceiverFragment() {
        return mReceiverFragment;
    }

    public void reload() {
        // Reloads the current tab; on the cloud tab only when a folder, not the device list, is
        // showing.
        switch (tabIndex) {
            case GlobalConstant.MDActivity.TAB_INDEX_CLOUD:
                reloadCloudTab();
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY:
                mActivityFragment.loadData(true);
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS:
                mDownloadFragment.loadData(true);
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_SHARE:
                mShareFragment.loadData(true);
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_RECEIVER:
                mReceiverFragment.loadData(true);
                break;
        }
    }

    public void reloadCloudTab() {
        if (!isDeviceListShow() && null != mActivity) {
            mActivity.refresh();
        }
    }

    /**
     * generate play list
     *
     * @param fileName
     * @param mimeType
     */
    public void generatePlayList(String fileName, String mimeType, int action) {
        // The play list path is the opened file's parent folder. The existing play list is cleared
        // first, so a tab with no case here, an empty cloud list or an empty result leaves nothing
        // queued.
        String listPath = FileUtils.getParent(fileName);
        mActivity.clearPlayList();
        // Audio streams through the file manager's proxy, which is started before the list is
        // built.
        if (action == MimeTypeUtils.OPEN_AUDIO) {
            mWdFileManager.startStreamProxyServer();
        }
        MediaList playlist = null;
        try {
            switch (tabIndex) {
                case GlobalConstant.MDActivity.TAB_INDEX_CLOUD:
                    if (null == mFileSystemAdapter || mFileSystemAdapter.getCount() == 0) return;
                    playlist = mFileSystemAdapter.getOpenUriList(mWdFileManager, action, fileName);
                    break;
                case GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS:
                    playlist = mDownloadFragment.generatePlayList(action, fileName);
                    break;
                case GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY:
                    playlist = mActivityFragment.generatePlayList(action, fileName);
                    break;
            }
        } catch (ResponseException e) {
            // The error is shown and playlist stays null, so the method returns below.
            mActivity.showResponseError(e);
        }

        if (playlist == null || playlist.getSize() == 0) {
            // Nothing to play back.
            Log.d(TAG, "~~~~~~~~~~~~~>>> Generate null Playlist");
            return;
        }

        //Clean music metadata info before update.
        mWdFileManager.getDatabaseAgent().clearMusicInfo();

        // The list is tagged with its folder and source tab before it is shown and handed to the
        // activity.
        playlist.setListPath(listPath);
        playlist.setTabIndex(tabIndex);
        playlist.showList();
        mActivity.setMediaList(playlist);
    }

    /**
     * Clean device list adapter
     */
    public void cleanDeviceListAdapter() {
        mDeviceListAdapter.setDeviceList(null);
    }

    /**
     * Clean activity tab adapter
     */
    public void cleanActivityTab() {
        mActivityFragment.cleanAdapter();
    }

    public ListView getListView() {
        // Valid once onCreateView has set the pull-to-refresh view.
        return pullToRefreshListView.getRefreshableView();
    }

    public WdActivity getCurrentClipped() {
        return mDownloadFragment.getCurrentClipped();
    }

    public void removeItem(String fullPath) {
        mFileSystemAdapter.removeItem(fullPath);
    }

    public void updateActivityStatus(WdActivity wdActivity) {
        mActivityFragment.updateActivityStatus(wdActivity);
    }

    public void updateActivityData(WdActivity wdActivity) {
        mActivityFragment.updateActivityData(wdActivity);
    }

    public int getTabIndex() {
        return tabIndex;
    }

    public void gotoDeviceList() {
        // Returns the cloud tab to device-list mode: editing, media tabs, search and refresh are
        // stopped, the rotate cache is cleared and the drawer opens. The list adapter is not
        // swapped here; isLastDeviceListShow makes switchTab show the device list next time.
        tabIndex = GlobalConstant.MDActivity.TAB_INDEX_CLOUD;
        mActivity.enableBreadcrumbButton(false);
        mActivity.setEditEnable(false);
        mActivity.showTabCursorLayout(false);
        mActivity.enableViewPageScroll(false);
        mActivity.stopRefresh();
        mActivity.showSearch(false);
        // The device list is reloaded only when the drawer reports it empty.
        if (pullToRefreshListView != null && mSlideDrawer.isDeviceListEmpty()) {
            mActivity.getDeviceListLoader().execute();
        }
        if (mWdFileManager != null) {
            mWdFileManager.clearSystemRotateCache();
        }

        mActivity.setDrawerTitle(R.string.new_app_name);
        isLastDeviceListShow = true;
        mCurrentListPosition = 0;

        isSelectedAvatarPublicDir = false;
        mActivity.showMenuIcon(false);
        mActivity.setCurrentDevice(null);
        if (mSlideDrawer != null) {
            mSlideDrawer.updateDeviceListStatus();
            mSlideDrawer.setDefaultSelect(GlobalConstant.MDActivity.TAB_INDEX_CLOUD);
            mSlideDrawer.openDrawer();
        }
    }

    public boolean reSort(int itemId) {
        // Maps a sort menu id to a comparator for the current tab. On the cloud tab it returns
        // false without sorting while local resources are accessed; in every other case, including
        // unknown ids and tabs without sorting, it returns true. On the activity tab the date
        // sorts use access-date comparators.
        switch (itemId) {
            case GlobalConstant.MDActivity.ACTION_SORT_NAME_DES:
                if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_CLOUD) {
                    if (mActivity.isAccessLocalResource()) {
                        return false;
                    }
                    sort(CompareUtils.WDFILE_NAME_COMPARATOR_REV);
                } else if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS) {
                    mDownloadFragment.sort(CompareUtils.CLIPPED_NAME_COMPARATOR_REV);
                } else if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY) {
                    mActivityFragment.sort(CompareUtils.CLIPPED_NAME_COMPARATOR_REV);
                }
                break;
            case GlobalConstant.MDActivity.ACTION_SORT_NAME_AS:
                if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_CLOUD) {
                    if (mActivity.isAccessLocalResource()) {
                        return false;
                    }
                    sort(CompareUtils.WDFILE_NAME_COMPARATOR);
                } else if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS) {
                    mDownloadFragment.sort(CompareUtils.CLIPPED_NAME_COMPARATOR);
                } else if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY) {
                    mActivityFragment.sort(CompareUtils.CLIPPED_NAME_COMPARATOR);
                }
                break;
            case GlobalConstant.MDActivity.ACTION_SORT_DATE_DES:
                if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_CLOUD) {
                    if (mActivity.isAccessLocalResource()) {
                        return false;
                    }
                    sort(CompareUtils.WDFILE_DATE_COMPARATOR_REV);
                } else if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS) {
                    mDownloadFragment.sort(CompareUtils.CLIPPED_DATE_COMPARATOR_REV);
                } else if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY) {
                    mActivityFragment.sort(CompareUtils.RECENT_ACCESSDATE_COMPARATOR_REV);
                }
                break;
            case GlobalConstant.MDActivity.ACTION_SORT_DATE_AS:
                if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_CLOUD) {
                    if (mActivity.isAccessLocalResource()) {
                        return false;
                    }
                    sort(CompareUtils.WDFILE_DATE_COMPARATOR);
                } else if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS) {
                    mDownloadFragment.sort(CompareUtils.CLIPPED_DATE_COMPARATOR);
                } else if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY) {
                    mActivityFragment.sort(CompareUtils.RECENT_ACCESSDATE_COMPARATOR);
                }
                break;
        }

        return true;
    }

    public boolean isAllSelect() {
        // On the cloud tab, everything counts as selected when the selection size equals the
        // adapter count; e.g. 0 selected of 0 files gives true. Tabs without a case give false.
        boolean isAll = false;

        switch (tabIndex) {
            case GlobalConstant.MDActivity.TAB_INDEX_CLOUD:
                if (isDeviceListShow()) {
                    isAll = false;
                } else {
                    if (getSelectedWdFiles().size() == mFileSystemAdapter.getCount()) {
                        isAll = true;
                    }
                }
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY:
                isAll = mActivityFragment.isAllSelect();
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS:
                isAll = mDownloadFragment.isAllSelect();
                break;
            default:
                break;
        }

        return isAll;
    }


    public void selectAllActivities() {
        mActivityFragment.selectAll();
    }

    public View getItemView(String tag) {
        // Finds a row by its view tag; only rows currently laid out in the list can be found, so
        // an item scrolled out of view gives null.
        if (null != pullToRefreshListView && null != pullToRefreshListView.getRefreshableView()) {
            return pullToRefreshListView.getRefreshableView().findViewWithTag(tag);
        }

        return null;
    }

    /**
     * Sort the cloud file list with the given comparator.
     */
    private void sort(Comparator<WdFile> comparator) {
        // The comparator is recorded in CompareUtils even when there is nothing to sort. The list
        // is sorted in place and set on the adapter again so that it shows the new order.
        CompareUtils.currentCloudComparator = comparator;
        ReleasableList wdFiles = mFileSystemAdapter.getWdFiles();
        if (wdFiles != null && !wdFiles.isEmpty()) {
            CompareUtils.sort(wdFiles, comparator);
            //Refresh the list
            mFileSystemAdapter.setWdFiles(wdFiles);
        }
    }

    private void setListViewListener() {
        // On the device list, pull-to-refresh and item clicks are turned off; on the cloud file
        // list, the scroll, click, long-click and refresh listeners are attached. Other tabs leave
        // the listeners unchanged.
        if (isDeviceListShow()) {
            pullToRefreshListView.setPullToRefreshEnabled(false);
            pullToRefreshListView.getRefreshableView().setOnItemClickListener(null);
            pullToRefreshListView.getRefreshableView().setOnItemLongClickListener(null);
        } else if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_CLOUD) {
            pullToRefreshListView.setPullToRefreshEnabled(true);
            pullToRefreshListView.getRefreshableView().setOnScrollListener(onScrollListener);
            pullToRefreshListView.getRefreshableView().setOnItemClickListener(onCloudItemClickListener);
            pullToRefreshListView.getRefreshableView().setOnItemLongClickListener(onItemLongClickListener);
            pullToRefreshListView.setOnRefreshListener(refreshListener1);
        }
    }

    /**
     * check is device list show
     *
     * @return
     */
    public boolean isDeviceListShow() {
        // The device list only counts as showing on the cloud tab; on other tabs this is false
        // even if the device adapter is installed.
        boolean ret = false;
        if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_CLOUD) {
            ret = isDeviceInListView();
        }

        return ret;
    }

    private boolean isDeviceInListView() {
        // True when the installed adapter is the device adapter, either directly or inside a
        // HeaderViewListAdapter, which ListView uses when header or footer views are present.
        if (null != pullToRefreshListView && pullToRefreshListView.getRefreshableView().getAdapter() != null) {
            ListAdapter adapter = pullToRefreshListView.getRefreshableView().getAdapter();
            if (adapter != null) {
                if (adapter instanceof DeviceListAdapter) {
                    return true;
                } else if (adapter instanceof HeaderViewListAdapter) {
                    HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) pullToRefreshListView.getRefreshableView().getAdapter();
                    if (headerViewListAdapter.getWrappedAdapter() instanceof DeviceListAdapter) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * check whether the file was selected
     *
     * @param wdFile
     * @return
     */
    private boolean isWdFileSelect(WdFile wdFile) {
        // Uses List.contains, so a file is matched through WdFile.equals.
        List<WdFile> selectedWdFiles = getSelectedWdFiles();
        if (selectedWdFiles == null || selectedWdFiles.isEmpty()) return false;
        return selectedWdFiles.contains(wdFile);
    }

    /**
     * get selected wdfiles list
     *
     * @return
     */
    private List<WdFile> getSelectedWdFiles() {
        return mWdFileManager.getSelectedWdFiles();
    }

    /**
     * check whether the device was selected
     *
     * @param device
     * @return
     */
    public boolean isDeviceSelect(Device device) {
        // Local devices are never reported as selected.
        if (device == null || device.isLocalDevice()) return false;
        List<Device> selectDevices = getSelectDevices();
        if (selectDevices == null || selectDevices.isEmpty()) return false;

        return selectDevices.contains(device);
    }

    /**
     * get selected Devices list
     *
     * @return
     */
    public List<Device> getSelectDevices() {
        return mWdFileManager.getSelectedDevices();
    }

    /**
     * check show sort menu item
     *
     * @return
     */
    public boolean showSort() {
        // On the cloud file list, sort is offered only with more than one file; e.g. a folder with
        // one file gives false. Activity and downloads ask their helpers, and other tabs give
        // false.
        boolean ret = false;

        switch (tabIndex) {
            case GlobalConstant.MDActivity.TAB_INDEX_CLOUD: {
                if (isDeviceListShow()) {
                    ret = false;
                } else {
                    if (mFileSystemAdapter.getCount() > 1) {
                        ret = true;
                    }
                }
            }
            break;
            case GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY: {
                ret = mActivityFragment.showSort();
            }
            break;
            case GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS: {
                ret = mDownloadFragment.showSort();
            }
            break;
            default:
                break;
        }
        return ret;
    }

    public void gotoBreadscrumParent(WdFileSystem wdFileSystem) {
        // Going up removes entry 0 of the breadcrumb data, and the activity redraws the breadcrumb
        // even when the list was already empty.
        List<WdFile> breadcrumbData = wdFileSystem.getBreadcrumDataForCloudTab();
        if (breadcrumbData != null && breadcrumbData.size() > 0) {
            breadcrumbData.remove(0);
        }
        mActivity.updateBreadcrumbAdapterData();
    }

    /**
     * go back to parent folder
     */
    public void gotoParent(boolean isGoingBack) {
        // Moves to the parent folder, updates breadcrumb and title, then loads the parent from the
        // cache when isGoingBack is true or by a full load otherwise, passing both the parent and
        // the folder being left.
        WdFileSystem wdFileSystem = mActivity.getWdFileSystem();
        if (wdFileSystem != null) {
            WdFile currentFolder = wdFileSystem.getCurrentFolder();
            if (currentFolder != null) {
                // Google Drive folders get their parent from the file system
                WdFile parentFolder = currentFolder.getDevice() != null && currentFolder.getDevice().isGoogleDrive() ?
                        wdFileSystem.getCloudTabParent(currentFolder) :
                        currentFolder.getParent();

                // The current folder changes before the load starts, so refreshAfterCloudLoad
                // accepts the parent's result and rejects any late result for the folder just
                // left.
                wdFileSystem.setCurrentFolder(parentFolder);
                gotoBreadscrumParent(wdFileSystem);
                setBreadscrumb();
                if (isGoingBack) {
                    mActivity.loadCloudFileSystemFromCache(true, parentFolder, currentFolder);
                } else {
                    mActivity.loadCloudFileSystem(false, false, true, parentFolder, currentFolder);
                }
            }
        }
    }


    /**
     * change title buttons
     */
    public void changeEditTitleButtons() {
        try {
            // Recomputes edit-mode buttons from the current device, folder and selection. It
            // returns quietly without an activity or device, turns editing off when nothing is
            // selected, and logs any exception.
            if (mActivity == null) return;
            Device device = mActivity.getCurrentDevice();
            if (device == null) return;

            boolean regularUser = device.isRegularUser;
            boolean isShared = regularUser;
            boolean isSDCard = device.isSDCard();
            boolean isOrion = device.isOrionDevice();
            device.isDropbox();
            boolean demoDevice = mActivity.isDemo();
            // Raw-file devices are those that are not Orion, not demo and not SD card; on them,
            // delete requires that no folder is selected.
            boolean isRawFile = !device.isOrionDevice() && !demoDevice && !isSDCard;
            WdFile currentFolder = mWdFileManager.getWdFileSystem(null).getCurrentFolder();
            boolean isRootFolder = currentFolder != null && currentFolder.isRoot();

            //The regular user doesn't have right to create/rename/cut/paste on "All Files"
            boolean defaultAllFilesFolder = TextUtils.equals("Share_Collaborative", currentFolder.activityType);

            boolean avatarDevice = device.isAvatarDevice();
            // E.g. a regular user in the folder whose activityType is Share_Collaborative is not
            // read-only through the first clause, while the same user anywhere else is.
            boolean readonly = (isShared && !defaultAllFilesFolder)
                    || (isOrion && isRootFolder && !avatarDevice)
                    || (!regularUser && (currentFolder.isReadOnly || mWdFileManager.getWdFileSystem(null).isReadOnly(currentFolder.fullPath)));

            boolean showShares = !demoDevice && device.isSharingSupported() && !readonly && isOrion && !regularUser && !isRootFolder;

            //email link is offered only where the share button is not
            boolean showEmailLink = isOrion && !isRootFolder && !showShares && !regularUser && mActivity.showEmailLink(mActivity.getCurrentDevice());

            int selectSize = getSelectedWdFiles().size();
            // Delete is hidden when every selected item is downloaded. Otherwise, on raw-file
            // devices it is shown only with no folders selected, and elsewhere unless the device
            // is an SD card. E.g. 3 selected, 1 downloaded and 1 folder on a raw-file device gives
            // false.
            boolean showDelete = selectSize != mSelectedDownloadedItems ?
                    (isRawFile ? mHasFolders <= 0 : !(isSDCard)) :
                    false;
            if (selectSize <= 0) {
                mActivity.setEditEnable(false);
                return;
            }
            mActivity.changeEditTitleButtons(selectSize, showDelete, showShares, showEmailLink);
            // the following part updates the visibility of the edit popup menu items

            boolean singleSelect = false;
            boolean showEdit = false;
            // if select more than 1 item, rename is invisible
            if (selectSize == 1) {
                singleSelect = true;
            }
            // Rename needs exactly one item and write access; open-with and the delete, copy and
            // move items share the showOpenWith condition.
            showEdit = singleSelect && !demoDevice && !readonly;
            boolean showOpenWith = !demoDevice && !readonly;
            boolean isFile = singleSelect && !getSelectedWdFiles().get(0).isFolder;
            switch (mActivity.getCurrentPageIndex()) {
                case GlobalConstant.MDActivity.TAB_INDEX_CLOUD:
                    mFileSystemAdapter.getCount();
                    break;

                case GlobalConstant.MDActivity.TAB_INDEX_PHOTOS:
                case GlobalConstant.MDActivity.TAB_INDEX_MUSIC:
                case GlobalConstant.MDActivity.TAB_INDEX_VIDEO:

                    MediaFragmentManager mediaFragmentManager = mActivity.getMediaFragmentManager();
                    if (mediaFragmentManager != null) {
                        AbstractFragment fragment = mediaFragmentManager.getCurrentFragment();
                        if (fragment != null) {
                            fragment.getWdFiles().size();
                        }
                    }
                    break;
                default:
                    break;
            }
            if (mEditMenu != null) {
                // Indexes follow initMenu: 0 open-with only for a single file, 1 rename, 2 to 4
                // delete, copy and move, 5 save-as unless SD card, 6 info for a single item, 7
                // select-all.
                mEditMenu[0].setVisible(isFile);
                mEditMenu[1].setVisible(showEdit);
                mEditMenu[2].setVisible(showOpenWith);
                mEditMenu[3].setVisible(showOpenWith);
                mEditMenu[4].setVisible(showOpenWith);
                mEditMenu[5].setVisible(!isSDCard);
                mEditMenu[6].setVisible(singleSelect);
                mEditMenu[7].setVisible(false);

            }

            // The breadcrumb button is disabled while edit buttons are in use; reset enables it
            // again.
            mActivity.enableBreadcrumbButton(false);
        } catch (Exception e) {
            Log.e(TAG, "changeEditTitleButtons", e);
        }
    }

    public synchronized void doSelect(WdFile wdFile, View view) {
        // Toggles one file in the shared selection and adjusts the folder, downloaded and Avatar
        // Public trackers in the same direction, so the counters follow the selection. The method
        // is synchronized on this fragment.
        boolean isDownloadedFile = mActivity.isFileDownloadSuccessful(wdFile);
        boolean select = !isWdFileSelect(wdFile);
        if (select) {
            getSelectedWdFiles().add(wdFile);
            if (wdFile.isFolder) {
                mHasFolders++;
            }
            if (isDownloadedFile) {
                mSelectedDownloadedItems++;
            }
            if (isAvatarPublicDir(wdFile)) {
                isSelectedAvatarPublicDir = true;
            }
        } else {
            getSelectedWdFiles().remove(wdFile);
            if (wdFile.isFolder) {
                mHasFolders--;
            }
            if (isDownloadedFile) {
                mSelectedDownloadedItems--;
            }
            if (isAvatarPublicDir(wdFile)) {
                isSelectedAvatarPublicDir = false;
            }
        }

        // Edit mode is only switched on here; changeEditTitleButtons turns it off once the
        // selection is empty.
        if (!mActivity.getEditEnable() && getSelectedWdFiles().size() != 0) {
            // editable, and some item is selected
            mActivity.setEditEnable(true);
        }

        // The row animates its check state when it is a FileItemView and this fragment's tab is
        // not the music tab index.
        if (view instanceof FileItemView && getTabIndex() != GlobalConstant.MDActivity.TAB_INDEX_MUSIC) {
            FileItemView fileItemView = (FileItemView) view;
            fileItemView.updateEditingSelectStatus(select);
            fileItemView.invalidate();
            fileItemView.doRotate(select);
        }
        changeEditTitleButtons();
        // Refresh share fragment
        mActivity.checkAndRefreshShareFragment();
    }

    public void openFolder(WdFile wdFile) throws ResponseException {
        // On the cloud and receiver tabs, the file system moves into the folder, the breadcrumb
        // and title update, and any saved scroll position for that path is dropped, so
        // refreshAfterCloudLoad opens it at the top. On other tabs only the load runs, with its
        // first flag true.
        boolean isCloudOrReceiverTab = tabIndex == GlobalConstant.MDActivity.TAB_INDEX_CLOUD || tabIndex == GlobalConstant.MDActivity.TAB_INDEX_RECEIVER;
        if (isCloudOrReceiverTab) {
            WdFileSystem wdFileSystem = mActivity.getWdFileSystem();
            wdFileSystem.setCurrentFolder(wdFile);
            wdFileSystem.buildOrUpdateBreadcrumbForCloudTab(wdFile, mActivity);
            mActivity.updateBreadcrumbAdapterData();
            setBreadscrumb();
            if (positionStatus != null) {
                positionStatus.remove(wdFile.fullPath);
            }
        }

        mActivity.stopRefresh();
        mActivity.loadCloudFileSystem(!isCloudOrReceiverTab, false, false, wdFile);
        if (null != wdFile && wdFile.isFolder && wdFile.isShare(mActivity.getWdApplication())) {
            if (null != wdFile.getDevice() && !wdFile.getDevice().isOrionDevice()) {
                wdFile.getDevice().isDemoDevice(mActivity.getWdApplication());
            }
        }
    }

    public void onFileIconClick(View convertView, WdFile wdFile, WdActivity wdActivity) {
        // On the cloud tab the icon toggles selection for items that are not shared, and opens
        // shared folders; tapping a shared plain file does nothing.
        switch (tabIndex) {
            case GlobalConstant.MDActivity.TAB_INDEX_CLOUD:
                if (null != wdFile) {
                    try {
                        if (!wdFile.isShare(mActivity.getWdApplication())) {
                            doSelect(wdFile, convertView);
                        } else if (wdFile.isFolder) {
                            // a shared folder icon opens the folder
                            convertView.setPressed(true);
                            openFolder(wdFile);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onFileIconClick exception ", e);
                    }
                }
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS:
                mDownloadFragment.onFileIconClick(convertView, wdActivity);
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY:
                mActivityFragment.onFileIconClick(convertView, wdActivity);
                break;
        }
    }

    public void onFileClick(View convertView, WdFile wdFile, WdActivity wdActivity) {
        // Only the cloud tab handles taps here: in edit mode they toggle selection, otherwise the
        // open action is recorded and the file opened. Other tabs ignore the call.
        if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_CLOUD) {
            if (wdFile == null) return;
            try {
                if (mActivity.getEditEnable()) {
                    doSelect(wdFile, convertView);
                } else {
                    mActivity.setCurrentAction(wdFile, GlobalConstant.MDActivity.EDIT_OPEN);
                    mActivity.openWdFile(wdFile);
                }
            } catch (Exception e) {
                Log.e(TAG, "onItemClick exception ", e);
            }
        }
    }

    public void onFileLongClick(View convertView, WdFile wdFile, WdActivity wdActivity) {
        // A long press selects on the cloud tab except for shared items, as the list's long-click
        // listener does.
        if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_CLOUD && null != wdFile && !wdFile.isShare(mActivity.getWdApplication())) {
            doSelect(wdFile, convertView);
        }
    }

    /**
     * check select status
     *
     * @return
     */
    public boolean verifySelection(WdFile wdFile) {
        // Chooses the photos or music tab from the file's MIME type and asks the media manager
        // whether that tab's selection key matches. Other types, or a null path, give false.
        if (wdFile.fullPath != null) {
            String mimeType = MimeTypeUtils.getMimeType(wdFile.fullPath);
            if (MimeTypeUtils.isImage(mimeType)) {
                return  mActivity.getMediaFragmentManager().checkSelection(getCurrentKeyForSelectionVerfiy(GlobalConstant.MDActivity.TAB_INDEX_PHOTOS), GlobalConstant.MDActivity.TAB_INDEX_PHOTOS);
            } else if (MimeTypeUtils.isAudio(mimeType)) {
                return  mActivity.getMediaFragmentManager().checkSelection(getCurrentKeyForSelectionVerfiy(GlobalConstant.MDActivity.TAB_INDEX_MUSIC), GlobalConstant.MDActivity.TAB_INDEX_MUSIC);
            }
        }
        return false;
    }

    /**
     * The key is 0, the given tab index and the current folder path, hashed with md5,
     * so the same folder always yields the same key.
     *
     * @return
     */
    public String getKeyForSelectionVerify(int tabIndex) {
        // E.g. tab index 7 in folder /Public hashes the string "07/Public"; without a file system
        // or current folder only "0" and the index are hashed.
        WdFile currentFolder = null;
        StringBuilder key = new StringBuilder();
        key.append(0);
        key.append(tabIndex);
        if (mActivity.getWdFileSystem() != null) {
            currentFolder = mActivity.getWdFileSystem().getCurrentFolder();
        }
        if (null != currentFolder) {
            key.append(currentFolder.fullPath);
        }
        return StringUtils.md5(key.toString());
    }

    public String getCurrentKeyForSelectionVerfiy(int tabIndex) {
        // The parameter shadows the field, so this switch reads this.tabIndex: the key source
        // follows the fragment's tab, while the parameter names the media tab. Other tabs give
        // null.
        switch (this.tabIndex) {
            case GlobalConstant.MDActivity.TAB_INDEX_CLOUD:
                return getKeyForSelectionVerify(tabIndex);
            case GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS:
                return mDownloadFragment.getKeyForSelectionVerify(tabIndex);
            case GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY:
                return mActivityFragment.getKeyForSelectionVerify(tabIndex);
        }
        return null;
    }

    public String getCurrentFolderName() {
        String currentFolderName = "";
        // Returns the current folder's path below root and "/Public" at root; the result stays
        // empty without a file system, and any exception is logged with the empty string returned.
        try {
            WdFileSystem wdFileSystem = mActivity.getWdFileSystem();
            if (wdFileSystem != null) {
                WdFile currentFolder = wdFileSystem.getCurrentFolder();
                if (currentFolder == null || currentFolder.isRoot()) {
                    // default root folder is public folder for the device that is support playback media
                    Device device = currentFolder.getDevice();
                    if (device.isMediaSupported()) {
                        String name = StringUtils.isEquals("admin", device.deviceUserName) ?
                                "/Public" : "/Public";
                        return currentFolderName = name;
                    } else {
                        currentFolderName = "/Public";
                    }
                } else {
                    currentFolderName = currentFolder.fullPath;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getCurrentFolderName exception ", e);
        }
        return  currentFolderName;
    }

    private boolean isAvatarPublicDir(WdFile wdFile) {
        // True for a folder selected at the root of a media-capable current device when its name
        // is Public or its path's last segment is Public; e.g. fullPath /Media/Public at root
        // matches through the segment check.
        Device device = mActivity.getCurrentDevice();
        if (device != null && device.isMediaSupported() && wdFile.isFolder) {
            //Check current root folder
            WdFile currentFolder = mActivity.getWdFileSystem().getCurrentFolder();
            if (currentFolder != null && currentFolder.isRoot()) {
                String name = "Public";
                if (StringUtils.isEquals(wdFile.name, name)) {
                    return true;
                } else {
                    //Check the last path segment of the sub folder under root
                    Uri uriPath = Uri.parse(wdFile.fullPath);
                    String lastPathSeg = uriPath.getLastPathSegment();
                    return StringUtils.isEquals(lastPathSeg, name);
                }
            }
        }
        return false;
    }

    public boolean isDrawerOpening() {
        return mSlideDrawer != null ? mSlideDrawer.isDrawerOpen() : false;
    }

    public void closeDrawer() {
        if (mSlideDrawer != null) {
            mSlideDrawer.closeDrawer();
        }
    }

    public void setSlideDrawer(SlideDrawer slideDrawer) {
        this.mSlideDrawer = slideDrawer;
    }

    /**
     * When a scroll comes to rest, the first visible row and the list's saved state are stored
     * under the current folder path for refreshAfterCloudLoad, and rows are redrawn. A touch
     * scroll clears the busy flag, and a fling sets it except near either end of the list.
     */
    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    mActivity.setListBusy(false);
                    mFileSystemAdapter.notifyDataSetChanged();
                    mCurrentListPosition = pullToRefreshListView.getRefreshableView().getFirstVisiblePosition();
                    try {
                        Parcelable parcelable = pullToRefreshListView.getRefreshableView().onSaveInstanceState();
                        WdFileSystem wdFileSystem = mActivity.getWdFileSystem();
                        if (parcelable != null && wdFileSystem != null) {
                            WdFile wldFile = wdFileSystem.getCurrentFolder();
                            if (wldFile != null) {
                                String key = wldFile.fullPath;
                                positionStatus.put(key, parcelable);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Log listView scroll position exception ", e);
                    }

                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    mActivity.setListBusy(false);
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    try {
                        // E.g. with 40 rows, a fling showing rows 10 to 20 marks the list busy,
                        // while one that starts at row 0 or reaches row 39 (count minus 1) does
                        // not.
                        if (view.getFirstVisiblePosition() == 0 || view.getLastVisiblePosition() >= (view.getAdapter().getCount() - 1)) {
                            mActivity.setListBusy(false);
                        } else {
                            mActivity.setListBusy(true);
                        }

                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        mActivity.setListBusy(false);
                    }
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        // Every long press stops a running refresh and clears the from-other-app flag before any
        // check. It always returns true, so the press is consumed and no click follows; helper
        // rows, the device list, missing items and shared files are ignored.
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            try {

                mActivity.stopRefresh();
                mActivity.mFromOtherApp.set(false);

                if (view == null || view instanceof ListViewHelper) {
                    return true;
                }
                if (isDeviceListShow()) {
                    return true;
                }
                WdFile wdFile = mFileSystemAdapter.getItem(position);

                if (wdFile == null || wdFile.isShare(mActivity.getWdApplication())) {
                    return true;
                }
                doSelect(wdFile, view);
            } catch (Exception e) {
                Log.e(TAG, "onItemLongClick exception ", e);
            }
            return true;
        }
    };

    private AdapterView.OnItemClickListener onCloudItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                WdFile wdFile = mFileSystemAdapter.getItem(position);
                if (null == wdFile) return;
                if (mActivity.getEditEnable()) {
                    doSelect(wdFile, view);
                } else if (wdFile.isFolder) {
                    mActivity.hideGodzillaBadge();
                    openFolder(wdFile);
                } else {
                    mActivity.setCurrentAction(wdFile, GlobalConstant.MDActivity.EDIT_OPEN);
                    mActivity.openWdFile(wdFile);
                    mActivity.getMediaFragmentManager().setMediaPlayingPageName(getClass().getName());
                }
            } catch (Exception e) {
                Log.e(TAG, "onItemClick exception ", e);
            }
        }
    };

    /**
     * refresh list listener
     */
    private PullToRefreshBase.OnRefreshListener<ListView> refreshListener1 = new PullToRefreshBase.OnRefreshListener<ListView>() {

        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            mActivity.refresh();
        }
    };

    /**
     * check whether need go to device list
     *
     * @return
     */
    public boolean needGo2DeviceList() {
        // True when setup has not created the file adapter or no device is current.
        return null == mFileSystemAdapter || null == mActivity.getCurrentDevice();
    }

    public void stopRefresh() {
        pullToRefreshListView.onRefreshComplete();
    }

    public void showNoContent(boolean show) {
        // Image and text are set only when showing. On tabs without a case only the text changes,
        // so the last image set stays in place.
        if (null != mNoContentView) {
            mNoContentView.setVisibility(
                    show ? View.VISIBLE : View.GONE);
            if (show) {
                ImageView imageView = (ImageView) mNoContentView.findViewById(R.id.no_content_image);
                TextView textView = (TextView) mNoContentView.findViewById(R.id.no_content_text);

                switch (tabIndex) {
                    case GlobalConstant.MDActivity.TAB_INDEX_CLOUD:
                        imageView.setImageResource(R.drawable.empty_generic);
                        textView.setText(R.string.no_generic_file);
                        break;
                    case GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS:
                        imageView.setImageResource(R.drawable.empty_download);
                        textView.setText(R.string.no_download_file);
                        break;
                    case GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY:
                        imageView.setImageResource(R.drawable.empty_activity);
                        textView.setText(R.string.no_activity_file);
                        break;
                    case GlobalConstant.MDActivity.TAB_INDEX_SHARE:
                        imageView.setImageResource(R.drawable.empty_shared);
                        textView.setText(R.string.no_shared_file);
                        break;
                    case GlobalConstant.MDActivity.TAB_INDEX_RECEIVER:
                        imageView.setImageResource(R.drawable.empty_shared);
                        textView.setText(R.string.no_shared_file);
                        break;
                    default:
                        textView.setText(R.string.no_file_found);
                        break;
                }
            }
        }
    }

    public void showDivider(boolean show) {
        // Ignored until the activity has been stored.
        if (mActivity != null) {
            mActivity.setVisibility(mDivider, show ? View.VISIBLE : View.GONE);
        }
    }

    public void cleanSelection() {
        // Each target is checked for null, so this can run before onActivityCreated.
        if (null != mFileSystemAdapter) mFileSystemAdapter.cleanSelection();
        if (null != mDownloadFragment) mDownloadFragment.cleanSelection();
        if (null != mActivityFragment) mActivityFragment.cleanSelection();
    }

    public CloudAdapter getFileSystemAdapter() {
        return mFileSystemAdapter;
    }

    public DownloadFragment getDownloadFragment() {
        return mDownloadFragment;
    }

    private boolean showShareButton() {
        // Share is shown only for a non-regular Orion device that supports sharing, outside demo,
        // in a writable folder at least two levels below root; Korra and Avatar devices never show
        // it. E.g. /A/B qualifies, while /A, whose parent is root, does not.
        if (null == mActivity) return false;
        Device currentDevice = mActivity.getCurrentDevice();
        if (null == currentDevice || currentDevice.isKorraDevice() || currentDevice.isAvatarDevice()) {
            return false;
        }

        if (currentDevice.isRegularUser) {
            return false;
        }

        if (currentDevice.isOrionDevice() && currentDevice.isSharingSupported() &&
                !mActivity.isDemo()) {
            WdFile currentFolder = mWdFileManager.getWdFileSystem(null).getCurrentFolder();
            if (null == currentFolder || currentFolder.isRoot()) {
                return false;
            }
            boolean isReadOnly = mWdFileManager.getWdFileSystem(null).isReadOnly(currentFolder.fullPath);
            if (isReadOnly) return false;
            WdFile par = currentFolder.getParent();
            if (null != par && !par.isRoot()) {
                return true;
            }
        }
        return false;
    }

    private boolean showSharesInfoButton() {
        // True only at the root of an Orion device that is neither Avatar nor Korra, outside demo.
        if (null == mActivity) return false;
        Device currentDevice = mActivity.getCurrentDevice();
        if (null == currentDevice) return false;
        if (currentDevice.isOrionDevice() && !currentDevice.isAvatarDevice()
                && !currentDevice.isKorraDevice() && !mActivity.isDemo()) {
            WdFile currentFolder = mWdFileManager.getWdFileSystem(null).getCurrentFolder();
            if (null != currentFolder && currentFolder.isRoot()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Initialize the popup menus
     */
    public void initMenu(View anchor) {
        // Needs both an anchor and the activity. The item arrays are built once, but the popup
        // helpers are rebuilt on every call so they attach to the current anchor.
        if (anchor == null) return;

        if (mActivity == null) return;

        if (mActionMenu == null) {
            mActionMenu = new DummyMenuItem[6];
            mActionMenu[0] = new DummyMenuItem(GlobalConstant.MDActivity.ACTION_SORT, mActivity.getString(R.string.sort));
            mActionMenu[1] = new DummyMenuItem(GlobalConstant.MDActivity.ACTION_CAMERA, mActivity.getString(R.string.camera));
            mActionMenu[2] = new DummyMenuItem(GlobalConstant.MDActivity.ACTION_UPLOAD, mActivity.getString(R.string.upload));
            mActionMenu[3] = new DummyMenuItem(GlobalConstant.MDActivity.ACTION_NEW_FOLDER, mActivity.getString(R.string.new_folder));
            mActionMenu[4] = new DummyMenuItem(GlobalConstant.MDActivity.ACTION_DEVICE_SETTINGS, mActivity.getString(R.string.device_settings));
            mActionMenu[5] = new DummyMenuItem(GlobalConstant.MDActivity.ACTION_SELECT_ITEM, mActivity.getString(R.string.select_item));
        }

        if (mEditMenu == null) {
            mEditMenu = new DummyMenuItem[8];
            mEditMenu[0] = new DummyMenuItem(GlobalConstant.MDActivity.EDIT_OPEN_WITH, getResources().getString(R.string.Open_with));
            mEditMenu[1] = new DummyMenuItem(GlobalConstant.MDActivity.EDIT_RENAME, getResources().getString(R.string.edit_rename_tab));
            mEditMenu[2] = new DummyMenuItem(GlobalConstant.MDActivity.EDIT_DELETE, getResources().getString(R.string.edit_delete_tab));
            mEditMenu[3] = new DummyMenuItem(GlobalConstant.MDActivity.EDIT_COPY, getResources().getString(R.string.edit_copy_tab));
            mEditMenu[4] = new DummyMenuItem(GlobalConstant.MDActivity.EDIT_MOVE, getResources().getString(R.string.edit_cut_tab));
            mEditMenu[5] = new DummyMenuItem(GlobalConstant.MDActivity.EDIT_SAVE_AS, getResources().getString(R.string.save_as));
            mEditMenu[6] = new DummyMenuItem(GlobalConstant.MDActivity.EDIT_INFO, getResources().getString(R.string.property));
            mEditMenu[7] = new DummyMenuItem(GlobalConstant.MDActivity.EDIT_SELECT_ALL, getResources().getString(R.string.select_all));
        }

        if (mSortMenu == null) {
            mSortMenu = new DummyMenuItem[4];
            mSortMenu[0] = new DummyMenuItem(GlobalConstant.MDActivity.ACTION_SORT_NAME_AS, mActivity.getString(R.string.sort_by_filename));
            mSortMenu[1] = new DummyMenuItem(GlobalConstant.MDActivity.ACTION_SORT_NAME_DES, mActivity.getString(R.string.sort_by_filename_rev));
            mSortMenu[2] = new DummyMenuItem(GlobalConstant.MDActivity.ACTION_SORT_DATE_AS, mActivity.getString(R.string.sort_by_date));
            mSortMenu[3] = new DummyMenuItem(GlobalConstant.MDActivity.ACTION_SORT_DATE_DES, mActivity.getString(R.string.sort_by_date_rev));
            // The sort items become sub-items of the first action item; showPopupMenu reaches
            // slots 2 and 3, the date sorts, by index.
            mActionMenu[0].setSubItems(mSortMenu);
        }

        mActionMenuHelper = new MenuPopupHelper(mActivity, anchor, mActionMenu, 0);
        mSortMenuHelper = new MenuPopupHelper(mActivity, anchor, mSortMenu, 0);
        mActionMenuHelper.setSortMenu(mSortMenuHelper);
        mEditMenuHelper = new MenuPopupHelper(mActivity, anchor, mEditMenu, 0);

        // The download and activity helpers build their own menus against the same anchor.
        mDownloadFragment.initMenu(anchor);
        mActivityFragment.initMenu(anchor);
    }

    /**
     * Show the popup menu
     */
    public void showPopupMenu(boolean show) {
        try {
            if (mActivity == null) return;

            // Activity and downloads tabs show their own menus. Otherwise, with a current device,
            // edit mode shows the edit menu and normal mode the action menu, with items filtered
            // by device type, folder and read-only state.
            if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY) {
                mActivityFragment.showPopupMenu(show);
                return;
            } else if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS) {
                mDownloadFragment.showPopupMenu(show);
                return;
            }

            Device device = mActivity.getCurrentDevice();
            if (device == null) return;

            boolean avatarDevice = device.isAvatarDevice();
            boolean korraDevice = device.isKorraDevice();
            boolean isSDCard = device.isSDCard();
            boolean isOrion = device.isOrionDevice();
            boolean demoDevice = mActivity.isDemo();

            boolean dropboxDevice = device.isDropbox();
            boolean showNewFileFolder = false;
            boolean showUploadCamera = false;

            WdFile currentFolder = mWdFileManager.getWdFileSystem(null).getCurrentFolder();
            boolean isRootFolder = currentFolder != null && currentFolder.isRoot();

            boolean regularUser = device.isRegularUser;
            boolean defaultAllFilesFolder = regularUser && TextUtils.equals("Share_Collaborative", currentFolder.activityType);

            // find the topmost folder below the root
            WdFile topFolder = null;
            // Walks parent links up to the folder just below root, stopping after 52 steps; if
            // root is not reached, the current folder is used. E.g. for /A/B/C the walk ends with
            // topFolder /A.
            if (null != currentFolder && !currentFolder.isRoot()) {
                topFolder = currentFolder;
                WdFile pftf = currentFolder;
                int i = 0;
                while (!pftf.isRoot()) {
                    WdFile parent = pftf.getParent();
                    topFolder = pftf;
                    pftf = parent;
                    if (i++ > 50) break;
                }
                //root folder was not reached
                if (!pftf.isRoot()) {
                    topFolder = currentFolder;
                }
            } else {
                topFolder = currentFolder;
            }
            boolean isReadOnly = currentFolder.isReadOnly;
            // For non-regular users whose current folder is not flagged read-only, the read-only
            // state comes from the top folder below root.
            if (null != topFolder && !regularUser && !isReadOnly) {
                isReadOnly = mWdFileManager.getWdFileSystem(null).isReadOnly(topFolder.fullPath);
            }
            if (mActivity.getEditEnable()) {
                mEditMenuHelper.show(show);
            } else {
                boolean isKorraRootFolder = korraDevice && isRootFolder;
                // Sort needs at least two files and is hidden at a Korra root; e.g. a count of 1
                // hides it.
                boolean showSort = !(mFileSystemAdapter.getCount() <= 1 || isKorraRootFolder);

                showNewFileFolder = mActivity.showNewFileFolder();
                showUploadCamera = showNewFileFolder;
                mActionMenu[0].setVisible(showSort);

                //Camera item, visible condition is the same as new file/folder
                mActionMenu[1].setVisible(showUploadCamera && !isSDCard && !isReadOnly && !regularUser);

                // Upload and new folder are offered to regular users only in the collaborative
                // folder and to other users in any writable folder; camera, on the line above, is
                // never offered to regular users.
                mActionMenu[2].setVisible(showUploadCamera && !isSDCard && !isReadOnly && (regularUser && defaultAllFilesFolder || !regularUser));

                mActionMenu[3]
                        .setVisible(showNewFileFolder && !isReadOnly && (regularUser && defaultAllFilesFolder || !regularUser));
                mActionMenu[4].setVisible(false);
                mActionMenu[5].setVisible(showNewFileFolder);
                if (showSort) {
                    boolean showname = true;
                    // The date sort items are hidden at an Orion non-Avatar, demo or SD card root,
                    // and anywhere on devices where isDropbox is true.
                    if (isRootFolder && (isOrion && !avatarDevice || demoDevice || isSDCard)) {
                        showname = false;
                    }
                    if (dropboxDevice) {
                        showname = false;
                    }

                    mActionMenu[0].subItems[2].setVisible(showname);
                    mActionMenu[0].subItems[3].setVisible(showname);
                }

                mActionMenuHelper.show(show);
            }

        } catch (Exception e) {
            Log.i(TAG, e.getMessage(), e);
        }
    }

    public void hidePopupMenu() {
        // Dismisses the cloud edit and action menus, or hands off to the activity or download
        // helper on those tabs.
        if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY) {
            mActivityFragment.hidePopupMenu();
            return;
        } else if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS) {
            mDownloadFragment.hidePopupMenu();
            return;
        }

        if (mEditMenuHelper != null) mEditMenuHelper.dismiss();

        if (mActionMenuHelper != null) mActionMenuHelper.dismiss();
    }

    /**
     * Check whether the menu is showing
     *
     * @return
     */
    public boolean isMenuShowing() {
        // On cloud and other tabs only the action menu is checked, so an open edit menu reports
        // false here.
        if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY) {
            return mActivityFragment.isMenuShowing();
        } else if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS) {

            return mDownloadFragment.isMenuShowing();
        } else if (mActionMenuHelper != null) {
            return mActionMenuHelper.isShowing();
        }
        return false;
    }

    public boolean showMenuIcon() {
        boolean showIcon;

        // The icon is hidden at a root with at most one item and at a Korra root, and shown
        // otherwise; e.g. a non-root folder with no files still shows it. No current folder hides
        // it.
        boolean isEmptyFolder = (mFileSystemAdapter.getCount() <= 1);
        WdFile currentFolder = mWdFileManager.getWdFileSystem(null).getCurrentFolder();
        if (currentFolder != null) {
            Device device = currentFolder.getDevice();
            boolean isKorraRootFolder = false;
            if (null != device) {
                isKorraRootFolder = (device.isKorraDevice() && currentFolder.isRoot());
            }
            showIcon = !((currentFolder.isRoot() && isEmptyFolder) || isKorraRootFolder);
        } else {
            showIcon = false;
        }

        return showIcon;
    }

    public void setIsLastDeviceListShow(boolean isLastDeviceListShow) {
        this.isLastDeviceListShow = isLastDeviceListShow;
    }

    public Set<WdActivity> getKorraImportActivities() {
        if (mKorraImportActivities == null) {
            mKorraImportActivities = new HashSet<WdActivity>();
        }
        return mKorraImportActivities;
    }

    public void removeKorraImportActivity(WdActivity activity) {
        if (activity == null) {
            return;
        }
        getKorraImportActivities().remove(activity);
    }

    public void removeAllKorraImportActivities() {
        getKorraImportActivities().clear();
    }

    public boolean addKorraImportActivity(WdActivity activity) {
        // Returns false for null or for an activity already in the set.
        if (activity == null) {
            return false;
        }
        return getKorraImportActivities().add(activity);
    }
}
