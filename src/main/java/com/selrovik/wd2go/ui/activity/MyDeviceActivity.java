/*
 * Coordinates the main screen's parts around state held by mWdFileManager: the selection lists,
 * the current device and folder, the current action, and the move type and list. Menu items, the
 * share button and some activity results end in doOperation, which reads the merged selection and
 * starts a loader or opens a dialog or window. Methods such as refreshCloudAfterLoad take loaded
 * results and hand them to FolderListFragment. Operations that need a permission are parked in
 * mPendingOperation and run again from onRequestPermissionsResult. Opening a file records it and
 * sets mFileOpened, so the next onResume can verify it. Task progress reaches the lists through
 * mTaskListener, which is registered in onCreate and removed in onDestroy.
 */
package com.selrovik.wd2go.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.analytics.WDAnalytics;
import com.selrovik.wd2go.autobackup.service.AutoBackupJobSchedulerService;
import com.selrovik.wd2go.chromecast.CastManager;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.media.MediaFragmentManager;
import com.selrovik.wd2go.media.fragment.AbstractFragment;
import com.selrovik.wd2go.media.fragment.MusicPlayerFragment;
import com.selrovik.wd2go.media.model.WdFileMedia;
import com.selrovik.wd2go.model.ActionDoingSet;
import com.selrovik.wd2go.model.CloudMediaData;
import com.selrovik.wd2go.model.DatabaseBean;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.MediaData;
import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.notification.NotificationManager;
import com.selrovik.wd2go.photoviewer.app.PhotoViewerActivity;
import com.selrovik.wd2go.ui.activity.share.SharePrivateActivity;
import com.selrovik.wd2go.ui.adapter.BreadcrumbListAdapter;
import com.selrovik.wd2go.ui.adapter.DeviceListAdapter;
import com.selrovik.wd2go.ui.adapter.MediaBreadcrumbListAdapter;
import com.selrovik.wd2go.ui.fragment.AbstractTitleFragment;
import com.selrovik.wd2go.ui.fragment.FolderListFragment;
import com.selrovik.wd2go.ui.fragment.SearchBarFragment;
import com.selrovik.wd2go.ui.fragment.SharePrivateFragment;
import com.selrovik.wd2go.ui.fragment.TitleEditFragment;
import com.selrovik.wd2go.ui.fragment.TitleNormalFragment;
import com.selrovik.wd2go.ui.helper.MyDeviceActivityHelper;
import com.selrovik.wd2go.ui.loader.ClearAllWdActivitiesLoader;
import com.selrovik.wd2go.ui.loader.CopyFilesLoader;
import com.selrovik.wd2go.ui.loader.DeleteDownloadsLoader;
import com.selrovik.wd2go.ui.loader.DeleteFilesLoader;
import com.selrovik.wd2go.ui.loader.DeleteWdActivitiesLoader;
import com.selrovik.wd2go.ui.loader.DeviceListLoader;
import com.selrovik.wd2go.ui.loader.DeviceLoginLoader;
import com.selrovik.wd2go.ui.loader.DownLoadFilesLoader;
import com.selrovik.wd2go.ui.loader.EMailFilesLoader;
import com.selrovik.wd2go.ui.loader.GetDeviceInfoLoader;
import com.selrovik.wd2go.ui.loader.MoveAcrossDevicesLoader;
import com.selrovik.wd2go.ui.loader.MoveFilesLoader;
import com.selrovik.wd2go.ui.loader.OpenCloudFolderFromCacheLoader;
import com.selrovik.wd2go.ui.loader.OpenCloudFolderLoader;
import com.selrovik.wd2go.ui.loader.OpenFileLoader;
import com.selrovik.wd2go.ui.loader.OpenLocalFolderLoader;
import com.selrovik.wd2go.ui.loader.OpenWdActivityLoader;
import com.selrovik.wd2go.ui.loader.SaveAsLoader;
import com.selrovik.wd2go.ui.loader.SearchFileLoader;
import com.selrovik.wd2go.ui.loader.SelectAllFilesLoader;
import com.selrovik.wd2go.ui.loader.ShareFileLoader;
import com.selrovik.wd2go.ui.loader.UploadFilesLoader;
import com.selrovik.wd2go.ui.loader.VerifyOpenedFileLoader;
import com.selrovik.wd2go.ui.loader.WdActivityFolderLoader;
import com.selrovik.wd2go.ui.loader.WdFileLoader;
import com.selrovik.wd2go.ui.loader.avatar.GetCurrentWiFiConnectionLoader;
import com.selrovik.wd2go.ui.widget.AddItemDialog;
import com.selrovik.wd2go.ui.widget.CustomAppChooser;
import com.selrovik.wd2go.ui.widget.FilePropertyDialog;
import com.selrovik.wd2go.ui.widget.MoveFileDialog;
import com.selrovik.wd2go.ui.widget.MoveFileWindow;
import com.selrovik.wd2go.ui.widget.NewFolderDialog;
import com.selrovik.wd2go.ui.widget.RenameDialog;
import com.selrovik.wd2go.ui.widget.SearchView;
import com.selrovik.wd2go.ui.widget.ShareDialog;
import com.selrovik.wd2go.ui.widget.SlideDrawer;
import com.selrovik.wd2go.ui.widget.UploadItemDialog;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.NotificationUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The main screen. Page 0 of the pager is the FolderListFragment (device list, folders, Downloads,
 * Activity and share lists), pages 1 to 3 are the photo, music and video tabs of the
 * MediaFragmentManager. The drawer lists the devices and the other tabs, and the title bar swaps
 * between the normal, edit and search bars. Edit codes and tab indexes are those of
 * GlobalConstant.MDActivity.
 */
public class MyDeviceActivity extends AbstractActivity {
    private static final String tag = Log.getTag(MyDeviceActivity.class);

    /**
     * Set in onCreate and null before it. FONT1 comes from a selector resource, while FONT2 is
     * plain gray for every state.
     */
    public ColorStateList COLORSTATELIST_FONT1;
    public ColorStateList COLORSTATELIST_FONT2;
    public final int WHITE_COLOR = Color.WHITE;

    /**
     * Set when another app handed files to this screen; FolderListFragment then starts on the
     * Downloads tab. Any touch on a list clears it.
     */
    public final AtomicBoolean mFromOtherApp = new AtomicBoolean(false);

    /**
     * Set by the open loaders once a downloaded file went to a viewer, so onResume checks whether
     * the viewer changed it.
     */
    public boolean mFileOpened;

    /**
     * Page 0 of the pager. onCreate creates it, but setFileFragment can replace it, and most list
     * calls here go to whichever instance is held.
     */
    private FolderListFragment mFolderListFragment;
    private MediaFragmentManager mMediaFragmentManager;
    private SlideDrawer mSlideDrawer;
    private ViewPager mViewPager;
    private View mTabCursorLayout;
    /**
     * The four tab views in pager order, so tab i selects page i and the page change listener
     * marks tab i when page i shows.
     */
    private View[] mTabs;
    private View mTitleBarLine;
    private View mBackingUpLayout;
    private TextView mBackingUpText;
    private View mGodzillaBadge;
    private Spinner mNavigationSpinner;
    private View mSearchLayout;

    private TitleNormalFragment mTitleNormalFragment;
    private TitleEditFragment mTitleEditFragment;
    private SearchBarFragment mSearchBarFragment;
    private SearchView mSearchView;

    private BreadcrumbListAdapter mBreadcrumbListAdapter;
    private MediaBreadcrumbListAdapter mMediaBreadcrumbListAdapter;
    private MoveFileWindow mMoveFileWindow;
    private final MyDeviceActivityHelper mHelper = new MyDeviceActivityHelper();

    /**
     * Changed only inside setEditEnable, which keeps the title bar and the selection lists in step
     * with it.
     */
    private boolean mEditEnable;
    private boolean mListBusy;
    private boolean mSDCardEjecting;
    private boolean mUSBEjecting;
    /**
     * Starts false, and while it is false tab clicks do nothing. enableViewPageScroll turns it on.
     */
    private boolean mViewPageScrollEnabled;
    /**
     * The page last reported by the page change listener, 0 until the first change.
     * replaceViewFlow hands it to the view flow.
     */
    private int mCurrentPageIndex;
    /**
     * The operation waiting for a permission answer, or -1 for none. It holds at most one
     * operation, so a second request before the answer replaces the first.
     */
    private int mPendingOperation = -1;
    /**
     * When set, the new-folder dialog and the move window's dialogs open on this activity instead
     * of on this screen.
     */
    private Activity mActivityToShowDialogOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Any exception from here to the end of setup is caught below and only logged, so a
            // failure leaves the screen partly built.
            setContentView(R.layout.my_device, R.string.new_app_name, true, true);
            // Registers this screen with the application. onDestroy clears the registration only
            // if it still points here.
            mApplication.setMyDeviceActivity(this);
            mApplication.launchMediaStoreObserverService();
            NotificationManager.getInstance(this).setMyDeviceActivity(this);
            // Drops any open or share action left from an earlier screen, so a loader finishing
            // late does not act on it.
            mWdFileManager.setCurrentAction(null);

            COLORSTATELIST_FONT1 = mResources.getColorStateList(R.drawable.text_selector_font1);
            COLORSTATELIST_FONT2 = ColorStateList.valueOf(Color.GRAY);

            mSearchLayout = findViewById(R.id.search_view);
            mTitleBarLine = findViewById(R.id.title_bar_line);
            mBackingUpLayout = findViewById(R.id.backing_up_layout);
            mBackingUpText = (TextView) findViewById(R.id.backing_up_text);
            mGodzillaBadge = findViewById(R.id.godzilla_badge);
            mGodzillaBadge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NotificationManager.getInstance(MyDeviceActivity.this).displayBadge(getCurrentDevice());
                }
            });

            mTitleNormalFragment = new TitleNormalFragment();
            mTitleEditFragment = new TitleEditFragment();
            mSearchBarFragment = new SearchBarFragment();
            // The normal and edit bars both go into the title bar container with the edit bar
            // hidden. The search bar is added later, by showTitleBar, on the first search.
            // commitAllowingStateLoss avoids an exception if the state was already saved.
            getSupportFragmentManager().beginTransaction().add(R.id.title_bar, mTitleNormalFragment)
                    .add(R.id.title_bar, mTitleEditFragment).hide(mTitleEditFragment).commitAllowingStateLoss();
            // mTitleBar tracks the normal or edit bar in use, and showTitleBar keeps it current.
            mTitleBar = mTitleNormalFragment;

            mMediaFragmentManager = new MediaFragmentManager(this);
            mFolderListFragment = new FolderListFragment();
            mSlideDrawer = new SlideDrawer(this, (DrawerLayout) findViewById(R.id.drawer_layout), findViewById(R.id.title_bar));

            mBreadcrumbListAdapter = new BreadcrumbListAdapter(this, mTitleBarLine);
            mMediaBreadcrumbListAdapter = new MediaBreadcrumbListAdapter(this, mTitleBarLine, null);
            mNavigationSpinner = (Spinner) findViewById(R.id.navigation_spinner);
            // The spinner starts on the file breadcrumbs. The page change listener swaps in the
            // media breadcrumbs on pages 1 to 3.
            mNavigationSpinner.setAdapter(mBreadcrumbListAdapter);
            mNavigationSpinner.setOnItemSelectedListener(mNavigationListener);

            // The tabs must exist before the pager's listener is added, since onPageSelected walks
            // mTabs.
            initTabs();
            mViewPager = (ViewPager) findViewById(R.id.view_pager);
            // A limit of 3 with four pages keeps every page's fragment alive, so switching tabs
            // never recreates a list.
            mViewPager.setOffscreenPageLimit(3);
            mViewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
            mViewPager.addOnPageChangeListener(mPageChangeListener);

            // Removed again in onDestroy. Until then every task count, progress and warning
            // callback reaches this screen.
            mWdFileManager.addCacheListener(mTaskListener);
            handleIntent(getIntent());
        } catch (Exception e) {
            Log.e(tag, "onCreate", e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent calls see the intent that brought the screen back, not
        // the one that created it.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * A push opens the shares made with the user; the music notification brings the player back.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Any non-null push message, whatever its text, opens the share-with-me tab.
        if (intent.getStringExtra("push_message") != null) {
            jumpTo(GlobalConstant.MDActivity.TAB_INDEX_SHARE_WITH_ME);
        } else if (intent.getBooleanExtra(GlobalConstant.MUSIC_PLAYER_INTENT, false)
                && MusicPlayerFragment.player != null) {
            // Phones open the player as its own screen, while tablets show it in the right panel.
            if (isPhone()) {
                mMediaFragmentManager.showMusicActivity(this, mMediaFragmentManager.getSelectionKey());
            } else {
                mMediaFragmentManager.showRightMusic(this, mMediaFragmentManager.getSelectionKey());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on each resume, so the application points at the screen the user is on.
        mApplication.setMyDeviceActivity(this);
        // The flag is cleared before checking, so only the first resume after a file went to a
        // viewer verifies it.
        if (mFileOpened) {
            mFileOpened = false;
            // Verification runs only when the manager reports that the opened file changed since
            // it was handed out.
            if (mWdFileManager.getFileOpening() != null && mWdFileManager.isOpenedFileChanged()) {
                new VerifyOpenedFileLoader(this).execute(mWdFileManager.getFileOpening());
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops task callbacks from reaching a destroyed screen and its views.
        mWdFileManager.removeCacheListener(mTaskListener);
        if (mMoveFileWindow != null) {
            mMoveFileWindow.dismiss();
        }
        // A newer instance may already have registered itself, so the registration is cleared only
        // if it is still this one.
        if (mApplication.getMyDeviceActivity() == this) {
            mApplication.setMyDeviceActivity(null);
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the base class adjust full screen for the new orientation before the drawer width,
        // move window and media panels are resized.
        onConfigurationChangedFullScreen(newConfig.orientation);
        if (mSlideDrawer != null) {
            mSlideDrawer.updateDrawerWidth();
        }
        if (mMoveFileWindow != null) {
            mMoveFileWindow.updateWindow();
        }
        if (mMediaFragmentManager != null) {
            mMediaFragmentManager.onConfigChange();
        }
    }

    // ------------------------------------------------------------------ pager and tabs

    private class MainPagerAdapter extends FragmentPagerAdapter {
        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Page 0 is the file list, and pages 1 to 3 come from the media manager, which owns
            // those fragments.
            return position == 0 ? mFolderListFragment : mMediaFragmentManager.getMediaFragment(position);
        }

        @Override
        public int getCount() {
            // Fixed at four to match the four tab views.
            return 4;
        }
    }

    private void initTabs() {
        mTabCursorLayout = findViewById(R.id.tab_cursor_layout);
        mTabs = new View[] {findViewById(R.id.tab_all), findViewById(R.id.tab_photos),
                findViewById(R.id.tab_music), findViewById(R.id.tab_videos)};
        for (int i = 0; i < mTabs.length; i++) {
            // Copied into a final local so each click listener keeps its own page.
            final int page = i;
            mTabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tab clicks are ignored in edit mode so a selection cannot be left behind on
                    // a hidden page.
                    if (mViewPageScrollEnabled && !mEditEnable) {
                        mViewPager.setCurrentItem(page);
                    }
                }
            });
        }
        // Marks the first tab to match the pager's start on page 0, before any page change
        // arrives.
        mTabs[0].setSelected(true);
    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Kept for replaceViewFlow and getCurrentPageIndex.
            mCurrentPageIndex = position;
            for (int i = 0; i < mTabs.length; i++) {
                mTabs[i].setSelected(i == position);
            }
            // Any page change leaves edit mode, which also clears every selection list.
            setEditEnable(false);
            // Each page has its own breadcrumb trail, so the spinner's adapter follows the page.
            mNavigationSpinner.setAdapter(position == 0 ? mBreadcrumbListAdapter : mMediaBreadcrumbListAdapter);
            if (position == 0) {
                mFolderListFragment.onPageChange();
                showMenuIcon(mFolderListFragment.showMenuIcon());
            } else {
                mMediaFragmentManager.onPageChanged(position);
                mMediaFragmentManager.resetMenuIconAndTitle();
            }
            // On tablets the view flow panel follows the page shown.
            if (mViewFlowFragment != null) {
                mViewFlowFragment.showViewFlow(position, isPortraitPad());
            }
        }
    };

    /**
     * The page of the pager: 0 the file list, 1 photos, 2 music, 3 videos.
     */
    public int getCurrentTabIndex() {
        // Returns 0 before onCreate has found the pager, matching the pager's start page.
        return mViewPager == null ? 0 : mViewPager.getCurrentItem();
    }

    public int getCurrentPageIndex() {
        return mCurrentPageIndex;
    }

    /**
     * The tab of the FolderListFragment (MDActivity.TAB_INDEX_*), 0 before it exists.
     */
    public int getTabIndex() {
        // This index is the FolderListFragment's own tab (cloud, downloads, activity, shares), not
        // the pager page that getCurrentTabIndex returns.
        return mFolderListFragment == null ? 0 : mFolderListFragment.getTabIndex();
    }

    public void enableViewPageScroll(boolean enable) {
        mViewPageScrollEnabled = enable;
    }

    public void showTabCursorLayout(boolean show) {
        setVisibility(mTabCursorLayout, show ? View.VISIBLE : View.GONE);
    }

    public boolean isTabCursorLayoutShow() {
        return mTabCursorLayout != null && mTabCursorLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * The shorter overloads default back2Default to false, and selectDrawerItem and closeDrawer to
     * true.
     */
    public void jumpTo(int tabIndex) {
        jumpTo(tabIndex, false);
    }

    public void jumpTo(int tabIndex, boolean back2Default) {
        jumpTo(tabIndex, back2Default, true);
    }

    public void jumpTo(int tabIndex, boolean back2Default, boolean selectDrawerItem) {
        jumpTo(tabIndex, back2Default, selectDrawerItem, true);
    }

    /**
     * Shows the given FolderListFragment tab on page 0. back2Default also resets the right panel,
     * selectDrawerItem marks the tab in the drawer and closeDrawer closes the drawer.
     */
    public void jumpTo(int tabIndex, boolean back2Default, boolean selectDrawerItem, boolean closeDrawer) {
        // An open search is closed first so the list, not the search results, shows the new tab.
        back2Default4Search();
        if (back2Default) {
            back2Default();
        }
        if (mViewPager != null && mViewPager.getCurrentItem() != 0) {
            // Jumps to the file list without animation, because every FolderListFragment tab lives
            // on page 0.
            mViewPager.setCurrentItem(0, false);
        }
        if (selectDrawerItem && mSlideDrawer != null) {
            mSlideDrawer.setDefaultSelect(tabIndex);
        }
        if (mFolderListFragment != null) {
            mFolderListFragment.switchTab(tabIndex);
        }
        if (closeDrawer) {
            closeDrawer();
        }
    }

    /**
     * Gets the right panel of a tablet back to the view flow; phones have no right panel.
     */
    public void back2Default() {
        // Drops the fragment shown for a media item. Only tablets then put the view flow back into
        // the right panel.
        mMediaFragmentManager.clearFragment();
        if (!isPhone()) {
            replaceViewFlow();
        }
    }

    public void back2Default4Search() {
        if (mSearchView != null && mSearchView.isSearchViewShow()) {
            closeSearchView();
        }
    }

    @Override
    public void replaceViewFlow() {
        // The base class creates the view flow fragment, and the arguments added here tell it
        // which page to show and whether the tablet is in portrait.
        super.replaceViewFlow();
        Bundle args = new Bundle();
        args.putInt("tabIndex", getCurrentPageIndex());
        args.putBoolean("isPortraitPad", isPortraitPad());
        mViewFlowFragment.setArguments(args);
    }

    // ------------------------------------------------------------------ fragments and helpers

    public void setFileFragment(FolderListFragment fragment) {
        // The drawer is passed on only once it exists. A fragment set before onCreate made the
        // drawer gets it later or not at all.
        mFolderListFragment = fragment;
        if (mSlideDrawer != null) {
            fragment.setSlideDrawer(mSlideDrawer);
        }
    }

    public FolderListFragment getFolderListFragment() {
        return mFolderListFragment;
    }

    public MediaFragmentManager getMediaFragmentManager() {
        return mMediaFragmentManager;
    }

    public SlideDrawer getSliderDrawer() {
        return mSlideDrawer;
    }

    public View getTitleBarLine() {
        return mTitleBarLine;
    }

    public ListView getListView() {
        return mFolderListFragment.getListView();
    }

    public View getItemView(String tag) {
        return mFolderListFragment.getItemView(tag);
    }

    public DeviceListAdapter getDeviceListAdapter() {
        return mFolderListFragment.getDeviceListAdapter();
    }

    public MoveFileWindow getMoveFileWindow() {
        return mMoveFileWindow;
    }

    public boolean isMoveFileWindowShowing() {
        // The window object survives dismissal, so showing is true only when its popup exists and
        // is currently showing.
        return mMoveFileWindow != null && mMoveFileWindow.getPopupWindow() != null
                && mMoveFileWindow.getPopupWindow().isShowing();
    }

    public void onDismissMoveFileWindow() {
        mFolderListFragment.notifyDataSetChange();
    }

    public void setActivityToShowDialogOn(Activity activity) {
        mActivityToShowDialogOn = activity;
        if (mMoveFileWindow != null) {
            // A null activity sends the move window's dialogs back to this screen.
            mMoveFileWindow.setActivityToShowDialogOn(activity != null ? activity : this);
        }
    }

    // ------------------------------------------------------------------ devices

    public Device getCurrentDevice() {
        return mWdFileManager.getCurrentDevice();
    }

    public void setCurrentDevice(Device device) {
        // Sets the host device on DeviceManager, while getCurrentDevice reads the device from
        // mWdFileManager.
        com.selrovik.wd2go.core.impl.DeviceManager.getInstance().setHostDevice(device);
    }

    public Device[] getCurrentMediaDevice() {
        return mMediaFragmentManager.getMediaDevice();
    }

    public WdFileSystem getWdFileSystem() {
        return mWdFileManager.getWdFileSystem(null);
    }

    public WdFileSystem getMoveFileSystem() {
        return mWdFileManager.getMoveFileSystem(null);
    }

    public boolean isDemo() {
        return mApplication.mIsDemo.get();
    }

    public boolean isNexus7() {
        return "Nexus 7".equals(android.os.Build.MODEL);
    }

    public boolean isDeviceList() {
        return mFolderListFragment.isDeviceListShow();
    }

    public boolean isDeviceSelected(Device device) {
        return mFolderListFragment.isDeviceSelect(device);
    }

    /**
     * Offline the lists come from what is stored on the phone.
     */
    public boolean isAccessLocalResource() {
        // Without a network connection the lists are built from what is stored on the phone.
        return !mNetworkConnected.get();
    }

    public DeviceListLoader getDeviceListLoader() {
        // A new loader on each call, since a loader instance is executed once.
        return new DeviceListLoader(this);
    }

    public DeviceLoginLoader getDeviceLoginLoader() {
        return new DeviceLoginLoader(this, mLoginListener);
    }

    /**
     * The current device, which the setup screens set before they open this screen, is logged in.
     * With none, the login loader picks the only device, or shows the device list.
     */
    public void loginDeviceIfNeed() {
        getDeviceLoginLoader().execute(getCurrentDevice());
    }

    private DeviceLoginLoader.OnLoginResultListener mLoginListener = new DeviceLoginLoader.OnLoginResultListener() {
        @Override
        public void onLoginSuccess(int loginCode, String firmwareVersion, List<Device> devices,
                ReleasableList<WdFile> openedFolderContents) {
            // The adapter receives the device list first, so the fragment already sees the new
            // devices when it handles the result.
            getDeviceListAdapter().setDeviceList(devices);
            // Login code 0 reaches the fragment as 0, and any other code reaches it as 1.
            mFolderListFragment.onLoginFinished(loginCode == 0 ? 0 : 1, devices, openedFolderContents);
            // The cast button is offered only for a current device that is not an SD card.
            showCastLayout(getCurrentDevice() != null && !getCurrentDevice().isSDCard());
        }

        @Override
        public void on401Exception(ResponseException exception, final boolean hasLeftDevice) {
            // The chosen follow-up runs after the error is shown. With another device left the
            // user goes to the device list; otherwise the add-device screen opens and this screen
            // finishes.
            showResponseError(exception, new Runnable() {
                @Override
                public void run() {
                    if (hasLeftDevice) {
                        gotoDeviceList();
                    } else {
                        startActivity(new Intent(MyDeviceActivity.this, AddDeviceActivity.class));
                        finish();
                    }
                }
            });
        }
    };

    public void refreshAfterDeviceListLoad(List<Device> devices, boolean isDeviceList) {
        getDeviceListAdapter().setDeviceList(devices);
        mFolderListFragment.refreshAfterDeviceListLoad(devices, isDeviceList);
    }

    public void gotoDeviceList() {
        // Switches to the cloud tab without marking the drawer or closing it; the fragment then
        // shows its device list.
        jumpTo(GlobalConstant.MDActivity.TAB_INDEX_CLOUD, false, false, false);
        mFolderListFragment.gotoDeviceList();
    }

    public void onDeleteDeviceSuccessful(List<Device> devices, Device deletedDevice, boolean isLoginDevice) {
        mFolderListFragment.onDeviceDelete(devices, deletedDevice, isLoginDevice);
    }

    public void showDeviceInfo(Device device) {
        new GetDeviceInfoLoader(this).execute(device);
    }

    public void onGetDeviceInfo(String info, String deviceType) {
        DialogUtils.info(this, deviceType, info, null);
    }

    public void fireAnalyticsForCloudProvidersClicked(Device device) {
        if (device != null && device.isCloudStorage() && device.deviceType != null) {
            // The event name is the type name followed by Clicked, so a typeName of Box would log
            // BoxClicked. Devices that are not cloud storage, or that have no type, log nothing.
            WDAnalytics.logEvent(device.deviceType.typeName + "Clicked");
        }
    }

    public void reloadAfterEjectStorage() {
        reload();
    }

    public void setSDCardEjecting(boolean ejecting) {
        mSDCardEjecting = ejecting;
    }

    public boolean isSDCardEjecting() {
        return mSDCardEjecting;
    }

    public void setUSBEjecting(boolean ejecting) {
        mUSBEjecting = ejecting;
    }

    public boolean isUSBEjecting() {
        return mUSBEjecting;
    }

    @Override
    public void upgradeFirmware(WdActivity wdActivity, long currentProgressWithinTask) {
        mSlideDrawer.upgradeFirmware(wdActivity, currentProgressWithinTask);
    }

    // ------------------------------------------------------------------ drawer

    public boolean isDrawerOpen() {
        return mSlideDrawer != null && mSlideDrawer.isDrawerOpen();
    }

    public void openDrawer() {
        mSlideDrawer.openDrawer();
    }

    public void closeDrawer() {
        if (mSlideDrawer != null) {
            mSlideDrawer.closeDrawer();
        }
    }

    public void onSlideDrawerChange(boolean isOpen) {
        // The pager page decides the receiver: the file list on the cloud page, the media manager
        // on any other.
        if (getCurrentTabIndex() == GlobalConstant.MDActivity.TAB_INDEX_CLOUD) {
            mFolderListFragment.onSlideDrawerChange(isOpen);
        } else {
            mMediaFragmentManager.onSildeDrawerChanged(isOpen);
        }
    }

    public void resetLastSelectedMediaIndex() {
        // Pages 1 to 3 are the photo, music and video fragments. A page whose fragment is not made
        // yet is skipped.
        for (int i = 1; i <= 3; i++) {
            AbstractFragment fragment = mMediaFragmentManager.getMediaFragment(i);
            if (fragment != null) {
                fragment.resetSelection();
            }
        }
    }

    // ------------------------------------------------------------------ title bar

    public void setDrawerTitle(String title) {
        mTitleNormalFragment.setDrawerTitle(title);
    }

    public void setDrawerTitle(int resId) {
        setDrawerTitle(getString(resId));
    }

    public void setBreadscrumb(String title) {
        mTitleNormalFragment.setBreadscrumb(title);
    }

    public void setBreadscrumb() {
        mFolderListFragment.setBreadscrumb();
    }

    public void showMenuIcon(boolean show) {
        mTitleNormalFragment.showMenu(show);
    }

    public void showSearch(boolean show) {
        mTitleNormalFragment.showSearch(show);
    }

    public void showShare(boolean show) {
        mTitleNormalFragment.showShare(show);
    }

    public void showCastLayout(boolean show) {
        mTitleNormalFragment.showCastLayout(show);
    }

    public void showOverflowMenuItem(boolean show) {
        if (!show && mFolderListFragment != null) {
            // Hiding the overflow item closes the file list's popup menu. Showing it changes
            // nothing here.
            mFolderListFragment.hidePopupMenu();
        }
    }

    public void enableBreadcrumbButton(boolean enable) {
        mNavigationSpinner.setEnabled(enable);
    }

    /**
     * The breadcrumb spinner replaces the title inside folders.
     */
    public void toggleNavigationSpinner(boolean show) {
        setVisibility(mNavigationSpinner, show ? View.VISIBLE : View.GONE);
        // The title and the spinner take the same place, so exactly one of them shows.
        mTitleNormalFragment.showTitle(!show);
    }

    public void checkAndUpdateClickabilityOfSpinner() {
        // With one row or none there is nothing further up to pick, so the spinner is not
        // clickable.
        mNavigationSpinner.setClickable(mNavigationSpinner.getAdapter() != null
                && mNavigationSpinner.getAdapter().getCount() > 1);
    }

    public void updateBreadcrumbAdapterData() {
        mBreadcrumbListAdapter.notifyDataSetChanged();
        checkAndUpdateClickabilityOfSpinner();
    }

    public void updateMediaBreadcrumbAdapterData(List<WdFileMedia> breadcrumbs,
            AbstractFragment.OnMediaBreadcrumbItemClickListener listener) {
        // Listener and data are set before the refresh, so the spinner draws the new trail and
        // clicks reach the new listener.
        mMediaBreadcrumbListAdapter.setMediaListener(listener);
        mMediaBreadcrumbListAdapter.setBreadcrumbData(breadcrumbs);
        mMediaBreadcrumbListAdapter.notifyDataSetChanged();
        checkAndUpdateClickabilityOfSpinner();
    }

    /**
     * Row 0 is the folder shown, so only a pick further up the trail moves; the spinner then goes
     * back to row 0 for the next pick.
     */
    private AdapterView.OnItemSelectedListener mNavigationListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position <= 0) {
                return;
            }
            // Picks are routed by the adapter the spinner holds, which the page change listener
            // sets.
            if (parent.getAdapter() == mBreadcrumbListAdapter) {
                mBreadcrumbListAdapter.onItemSelected(parent, view, position, id);
            } else {
                mMediaBreadcrumbListAdapter.onItemSelected(parent, view, position, id);
            }
            // Setting row 0 calls onItemSelected again with position 0, which returns at once
            // above.
            mNavigationSpinner.setSelection(0);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    public void showGodzillaBadge(boolean show) {
        Device device = getCurrentDevice();
        // The badge shows only when asked for, with a current device, and when NotificationManager
        // returns a non-empty string for that device.
        boolean visible = show && device != null
                && !StringUtils.isEmpty(NotificationManager.getInstance(this).isBadgeUpdateAvailable(device));
        setVisibility(mGodzillaBadge, visible ? View.VISIBLE : View.GONE);
    }

    public void hideGodzillaBadge() {
        setVisibility(mGodzillaBadge, View.GONE);
    }

    public void showBackingUpLayout() {
        // Three states: a backup running shows the auto backup text, a finished one shows the
        // completion text, and otherwise the panel hides.
        if (AutoBackupJobSchedulerService.isDeviceBackingUp(this, null)) {
            mBackingUpText.setText(R.string.auto_backup);
            setVisibility(mBackingUpLayout, View.VISIBLE);
        } else if (AutoBackupJobSchedulerService.isDeviceBackingComplete(this, null)) {
            showBackingCompleteLayout();
        } else {
            hideBackingUpStatusPanel();
        }
    }

    public void showBackingCompleteLayout() {
        mBackingUpText.setText(R.string.setting_willbe_backup);
        setVisibility(mBackingUpLayout, View.VISIBLE);
    }

    public void hideBackingUpStatusPanel() {
        setVisibility(mBackingUpLayout, View.GONE);
    }

    @Override
    public void onBackClick() {
        // The title bar's back icon toggles the drawer rather than going back.
        mSlideDrawer.openOrCloseDrawer();
    }

    @Override
    public void onMenuClick() {
        // In edit mode the file list's popup menu serves every page, since the edit actions go
        // through doOperation.
        if (getCurrentTabIndex() == GlobalConstant.MDActivity.TAB_INDEX_CLOUD || mEditEnable) {
            mFolderListFragment.showPopupMenu(true);
        } else {
            mMediaFragmentManager.showPopupMenu(true);
        }
    }

    @Override
    public void onShareClick() {
        doOperation(GlobalConstant.MDActivity.EDIT_SHARE);
    }

    // ------------------------------------------------------------------ search

    /**
     * The search bar takes the place of the title bar, over the lists.
     */
    @Override
    public boolean onSearchRequested() {
        // Asking again while the search shows changes nothing. The method returns true in every
        // case, reporting the request as handled.
        if (mSearchView == null || !mSearchView.isSearchViewShow()) {
            setVisibility(mSearchLayout, View.VISIBLE);
            showTitleBar(mSearchBarFragment);
            // mSearchView is null on the first request. The search bar then creates it through
            // initSearchView once it is shown.
            if (mSearchView != null) {
                mSearchView.showSearchView(getSearchFilter());
            }
        }
        return true;
    }

    /**
     * The search bar calls this once it is first shown.
     */
    public void initSearchView() {
        if (mSearchView == null) {
            // Built once and kept. Later searches reuse it with a fresh filter.
            mSearchView = new SearchView(mSearchLayout, this, mSearchBarFragment);
            mSearchView.showSearchView(getSearchFilter());
        }
    }

    /**
     * The normal, edit and search bars share the title bar; only the given one shows.
     */
    private void showTitleBar(Fragment bar) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Shows the given bar, adding it to the container the first time, and hides every other
        // bar already added. A bar never added is left alone.
        for (Fragment fragment : new Fragment[] {mTitleNormalFragment, mTitleEditFragment, mSearchBarFragment}) {
            if (fragment == bar) {
                if (fragment.isAdded()) {
                    transaction.show(fragment);
                } else {
                    transaction.add(R.id.title_bar, fragment);
                }
            } else if (fragment.isAdded()) {
                transaction.hide(fragment);
            }
        }
        transaction.commitAllowingStateLoss();
        // The search bar never becomes mTitleBar, so mTitleBar keeps pointing at the normal or
        // edit bar that returns when the search closes.
        if (bar != mSearchBarFragment) {
            mTitleBar = (AbstractTitleFragment) bar;
        }
    }

    private SearchView.SearchFilter getSearchFilter() {
        AbstractFragment fragment = mMediaFragmentManager.getCurrentFragment();
        // A media page with a fragment supplies its own filter. Otherwise the search runs in the
        // current folder, with a null path when no folder is open.
        if (getCurrentTabIndex() != GlobalConstant.MDActivity.TAB_INDEX_CLOUD && fragment != null) {
            return fragment.getSearchFilter();
        }
        SearchView.SearchFilter filter = new SearchView.SearchFilter();
        WdFile folder = getWdFileSystem().getCurrentFolder();
        filter.path = folder != null ? folder.fullPath : null;
        filter.title = getString(R.string.search);
        return filter;
    }

    public void startQuery(String query) {
        if (mSearchView != null) {
            mSearchView.search(query);
        }
    }

    public void closeSearchView() {
        if (mSearchView != null) {
            mSearchView.closeSearchView();
        }
        setVisibility(mSearchLayout, View.GONE);
        // The bar put back follows edit mode, since setEditEnable leaves the search bar in place
        // while it shows.
        showTitleBar(mEditEnable ? mTitleEditFragment : mTitleNormalFragment);
    }

    public void showMainLayout(boolean show) {
        setVisibility(mViewPager, show ? View.VISIBLE : View.GONE);
    }

    public EditText getSearchView() {
        return (EditText) findViewById(R.id.search_title);
    }

    // ------------------------------------------------------------------ lists

    public void setListBusy(boolean busy) {
        mListBusy = busy;
    }

    public boolean isListBusy() {
        return mListBusy;
    }

    /**
     * True while the screen is started; the list adapters skip redraws while it is not.
     */
    public boolean getActived() {
        // STARTED or RESUMED counts as active, so the screen counts as active from onStart until
        // onStop.
        return getLifecycle().getCurrentState().isAtLeast(android.arch.lifecycle.Lifecycle.State.STARTED);
    }

    public boolean isDownLoadWorking() {
        return mWdFileManager.isDownLoading();
    }

    /**
     * Tablets mark the item opened in the right panel.
     */
    public boolean needShowSelection() {
        return !isPhone();
    }

    public boolean isFileDownloadSuccessful(WdFile wdFile) {
        return wdFile.isFileDownLoaded();
    }

    public void stopRefresh() {
        mFolderListFragment.stopRefresh();
        mMediaFragmentManager.stopRefresh();
    }

    /**
     * A media tab reloads its content, so the selection made in it goes.
     */
    public void doRefresh() {
        // Leaving edit mode is all this does. It clears the selections and redraws the media
        // adapters.
        setEditEnable(false);
    }

    public void refresh() {
        // Reloads the current folder without a progress dialog and not as a step back.
        loadCloudFileSystem(false, true, false);
    }

    /**
     * Loads the list of the tab shown again.
     */
    public void reload() {
        // An open move window reloads its own list first, since the task that triggered this may
        // have changed the folder it shows.
        if (isMoveFileWindowShowing()) {
            mMoveFileWindow.loadFileList(true, 0, getMoveFileSystem().getCurrentFolder());
        }
        mFolderListFragment.reload();
    }

    /**
     * The shorter overloads pass isGoingBack false and null for any folder not given.
     */
    public void loadCloudFileSystem(boolean showProgress, boolean reload, WdFile folder) {
        loadCloudFileSystem(showProgress, reload, false, folder, null);
    }

    public void loadCloudFileSystem(boolean showProgress, boolean reload, boolean isGoingBack) {
        loadCloudFileSystem(showProgress, reload, isGoingBack, null, null);
    }

    public void loadCloudFileSystem(boolean showProgress, boolean reload, boolean isGoingBack, WdFile folder) {
        loadCloudFileSystem(showProgress, reload, isGoingBack, folder, null);
    }

    /**
     * Lists a folder of the current device, the current folder when none is given. childFolder is
     * the folder left when going back, so the list returns to it.
     */
    public void loadCloudFileSystem(boolean showProgress, boolean reload, boolean isGoingBack, WdFile folder,
            WdFile childFolder) {
        // The folder becomes current before the loader runs, so
        // getWdFileSystem().getCurrentFolder() already names it while loading.
        if (folder != null) {
            getWdFileSystem().setCurrentFolder(folder);
        }
        // The fragment is told first so it can show its loading state before results arrive.
        mFolderListFragment.startLoading(reload, isGoingBack);
        OpenCloudFolderLoader loader = new OpenCloudFolderLoader(showProgress, this, reload);
        // Loader arguments: none for the current folder, the folder alone, or the folder followed
        // by the child folder being left.
        if (folder == null) {
            loader.execute();
        } else if (childFolder == null) {
            loader.execute(folder);
        } else {
            loader.execute(folder, childFolder);
        }
    }

    public void loadCloudFileSystemFromCache(boolean isGoingBack, WdFile folder, WdFile childFolder) {
        mFolderListFragment.startLoading(true, isGoingBack);
        // Loads from the cache without a progress dialog. The fragment is told to treat the load
        // as a reload.
        new OpenCloudFolderFromCacheLoader(false, this).execute(folder, childFolder);
    }

    public void refreshCloudAfterLoad(ReleasableList<WdFile> wdFiles, WdFile folder, int position,
            boolean hasCachedData, boolean isGoingBack) {
        mFolderListFragment.refreshAfterCloudLoad(wdFiles, folder, position, hasCachedData, isGoingBack);
    }

    public void gotoParent() {
        mFolderListFragment.gotoParent(false);
    }

    public void openFolder(WdFile folder) {
        try {
            back2Default4Search();
            // Any media page switches back to the file list without animation before the folder
            // opens.
            if (getCurrentTabIndex() != GlobalConstant.MDActivity.TAB_INDEX_CLOUD) {
                mViewPager.setCurrentItem(0, false);
            }
            mFolderListFragment.openFolder(folder);
        } catch (ResponseException e) {
            // A ResponseException from opening is shown to the user as an error dialog.
            showResponseError(e);
        }
    }

    public void loadLocalFileSystem() {
        // Loads the Downloads list for the stored entry whose id the manager keeps as the local
        // folder.
        new OpenLocalFolderLoader(this, true).execute(
                mWdFileManager.getClippedById(mWdFileManager.getLocalFolderId(false)));
    }

    public void refreshLocalAfterLoad(List<WdActivity> activities, WdActivity clipped, WdActivity childClipped) {
        mFolderListFragment.refreshLocalAfterLoad(activities, clipped);
    }

    public void loadWdActivity() {
        new WdActivityFolderLoader(this, true).execute(
                mWdFileManager.getClippedById(mWdFileManager.getCurrentActivityId(false)));
    }

    public void refreshActivityAfterLoad(List<WdActivity> activities, WdActivity clipped, WdActivity childClipped) {
        mFolderListFragment.refreshActivityAfterLoad(activities, clipped);
    }

    public void refreshActivityTab() {
        // Reloads only while the Activity tab shows, so background task updates do not load a list
        // no one sees.
        if (getTabIndex() == GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY) {
            loadWdActivity();
        }
    }

    public void updateWdFile(WdFile wdFile) {
        mFolderListFragment.getFileSystemAdapter().notifyDataSetChanged();
    }

    public void onFileIconClick(View view, WdFile wdFile, WdActivity wdActivity) {
        if (getCurrentTabIndex() == GlobalConstant.MDActivity.TAB_INDEX_CLOUD) {
            mFolderListFragment.onFileIconClick(view, wdFile, wdActivity);
        } else if (wdFile instanceof WdFileMedia) {
            mMediaFragmentManager.onFileIconClick(view, (WdFileMedia) wdFile);
        }
    }

    // ------------------------------------------------------------------ selection

    public boolean getEditEnable() {
        return mEditEnable;
    }

    /**
     * Edit mode swaps in the edit title bar. Leaving it clears every selection.
     */
    public void setEditEnable(boolean enable) {
        // Unchanged state returns at once, so repeated calls neither redo the title bar
        // transaction nor clear the selection again.
        if (mEditEnable == enable) {
            return;
        }
        mEditEnable = enable;
        // While the search shows, the search bar stays, and closeSearchView later picks the edit
        // or normal bar from mEditEnable.
        if (mSearchView == null || !mSearchView.isSearchViewShow()) {
            showTitleBar(enable ? mTitleEditFragment : mTitleNormalFragment);
        }
        // Leaving edit mode resets both lists, redraws the media adapters, empties all five
        // selection lists and refreshes the drawer's device list state.
        if (!enable) {
            if (mFolderListFragment != null) {
                mFolderListFragment.reset();
            }
            mMediaFragmentManager.reset();
            mMediaFragmentManager.notifyAdapter();
            clearCheckList();
            mSlideDrawer.updateDeviceListStatus();
        }
    }

    public void changeEditTitleButtons(int count, boolean showDelete, boolean showShares) {
        changeEditTitleButtons(count, showDelete, showShares, false);
    }

    public void changeEditTitleButtons(int count, boolean showDelete, boolean showShares, boolean showEmailLink) {
        // The title comes from the items_count plural chosen by count, with count as its argument;
        // a count of 0 gives the resource's zero-or-other form.
        mTitleEditFragment.setTitle(mResources.getQuantityString(R.plurals.items_count, count, count));
        // Download is offered only on the cloud tab and only with at least one item selected.
        mTitleEditFragment.showDownload(getTabIndex() == GlobalConstant.MDActivity.TAB_INDEX_CLOUD && count > 0);
        mTitleEditFragment.showShare(showShares);
        mTitleEditFragment.showEmail(showEmailLink);
        // The edit menu shows once anything is selected.
        mTitleEditFragment.showMenu(count > 0);
    }

    /**
     * Links go by email only from an Orion device that is not a demo.
     */
    public boolean showEmailLink(Device device) {
        return device != null && device.isOrionDevice() && !isDemo();
    }

    /**
     * New folders, uploads and selection are offered inside a folder that can change: not on a
     * demo, not offline and not in the share list at the root of a NAS.
     */
    public boolean showNewFileFolder() {
        Device device = getCurrentDevice();
        WdFile folder = getWdFileSystem().getCurrentFolder();
        // Example: an Orion device that is not an Avatar, at its root folder, gives false. An
        // Avatar device at its root, or any device inside a subfolder, passes this last test.
        return device != null && folder != null && !isDemo() && !isAccessLocalResource()
                && !(device.isOrionDevice() && folder.isRoot() && !device.isAvatarDevice());
    }

    public void checkAndRefreshShareFragment() {
        // Only the shares tab needs the redraw. On other tabs the share list is not shown.
        if (getTabIndex() == GlobalConstant.MDActivity.TAB_INDEX_SHARE) {
            mFolderListFragment.getShareFragment().notifyDataSetChange();
        }
    }

    public void doSelect(WdFile wdFile, View view) {
        mFolderListFragment.doSelect(wdFile, view);
    }

    public boolean isWdFileSelect(WdFile wdFile) {
        // Uses the list's contains, so the match depends on WdFile's equals.
        return getSelectedWdFiles().contains(wdFile);
    }

    public boolean isLocalSelect(WdActivity wdActivity) {
        return getSelectedLocals().contains(wdActivity);
    }

    public boolean isSDCardFileSelected(WdActivity wdActivity) {
        return getSelectedSDCardFiles().contains(wdActivity);
    }

    public boolean isAllSelect() {
        return mFolderListFragment.isAllSelect();
    }

    public List<WdFile> getSelectedWdFiles() {
        return mWdFileManager.getSelectedWdFiles();
    }

    public List<WdActivity> getSelectedLocals() {
        return mWdFileManager.getSelectedLocals();
    }

    public List<WdActivity> getSelectedWdActivities() {
        return mWdFileManager.getSelectedWdActivities();
    }

    public List<WdActivity> getSelectedSDCardFiles() {
        return mWdFileManager.getSelectedSDCardFiles();
    }

    public void clearCheckList() {
        // Empties all five selection lists held by the file manager, including the selected
        // devices, so no tab keeps a selection.
        getSelectedWdFiles().clear();
        getSelectedLocals().clear();
        getSelectedWdActivities().clear();
        getSelectedSDCardFiles().clear();
        mWdFileManager.getSelectedDevices().clear();
    }

    /**
     * The selected files without those inside a selected folder, which go along with it.
     */
    public List<WdFile> mergerSelectedWdFiles() {
        // Example: with folder /a and file /a/b.jpg selected, only /a is kept, because the folder
        // carries its contents along. This checks each file against every selected entry.
        List<WdFile> merged = new ArrayList<WdFile>();
        for (WdFile file : getSelectedWdFiles()) {
            if (!isInSelectedFolder(file.fullPath, getSelectedWdFiles())) {
                merged.add(file);
            }
        }
        return merged;
    }

    /**
     * As mergerSelectedWdFiles for the Downloads tab; on other tabs the selected files of an SD
     * card go as their activities.
     */
    public List<WdActivity> mergeSelectedLocals() {
        List<WdActivity> merged = new ArrayList<WdActivity>();
        // The Downloads tab compares paths of the selected locals with each other, using their
        // WdFiles as the folders.
        if (getTabIndex() == GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS) {
            List<WdFile> folders = new ArrayList<WdFile>();
            for (WdActivity local : getSelectedLocals()) {
                folders.add(local.getWdFile());
            }
            for (WdActivity local : getSelectedLocals()) {
                if (!isInSelectedFolder(local.fullPath, folders)) {
                    merged.add(local);
                }
            }
        } else {
            // On other tabs the files are merged first and then turned into their activities.
            for (WdFile file : mergerSelectedWdFiles()) {
                merged.add(file.getWdActivity());
            }
        }
        return merged;
    }

    private boolean isInSelectedFolder(String fullPath, List<WdFile> selected) {
        for (WdFile folder : selected) {
            // Example: for folder /a, the path /a/c.jpg is inside it, but /ab/c.jpg is not, since
            // /ab/c.jpg does not start with /a/. A path equal to the folder's own path is never
            // counted.
            if (folder.isFolder && fullPath != null && !StringUtils.isEquals(folder.fullPath, fullPath)
                    && fullPath.startsWith(folder.fullPath + "/")) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ operations

    /**
     * Runs an action or edit code of GlobalConstant.MDActivity.
     */
    public void doOperation(int operation) {
        try {
            // The list tab and the merged selection are read once and shared by the cases below.
            // Email on Downloads replaces files with its own list.
            int tab = getTabIndex();
            List<WdFile> files = mergerSelectedWdFiles();
            switch (operation) {
                case GlobalConstant.MDActivity.ACTION_ADD_DEVICE:
                    startActivity(new Intent(this, AddDeviceActivity.class));
                    break;
                case GlobalConstant.MDActivity.ACTION_HELP:
                    showHelp();
                    break;
                case GlobalConstant.MDActivity.ACTION_CAMERA:
                    // If the camera permission is missing, the operation is parked and this case
                    // runs again once the permission is granted.
                    if (checkAndRequestPermission(GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_CAMERA, operation)) {
                        new AddItemDialog(this).show();
                    }
                    break;
                case GlobalConstant.MDActivity.ACTION_UPLOAD:
                    new UploadItemDialog(this).show();
                    break;
                case GlobalConstant.MDActivity.ACTION_NEW_FOLDER:
                    newFolder(null);
                    break;
                case GlobalConstant.MDActivity.ACTION_PREFERENCES:
                    startActivityForResult(new Intent(this, SettingPreferenceActivity.class),
                            GlobalConstant.MDActivity.REQUEST_SETTINGS);
                    break;
                case GlobalConstant.MDActivity.ACTION_TIPS:
                    new GetCurrentWiFiConnectionLoader(this).execute();
                    break;
                case GlobalConstant.MDActivity.ACTION_DEVICE_SETTINGS:
                case GlobalConstant.MDActivity.ACTION_DEVICE_SETTINGS_WIFI_PAGE:
                    showDeviceSettings(operation == GlobalConstant.MDActivity.ACTION_DEVICE_SETTINGS_WIFI_PAGE);
                    break;
                case GlobalConstant.MDActivity.ACTION_SELECT_ITEM:
                    // Enters edit mode with nothing selected yet, so the title shows a count of 0.
                    setEditEnable(true);
                    changeEditTitleButtons(0, false, false);
                    break;
                case GlobalConstant.MDActivity.ACTION_CLEAR_ALL:
                    new ClearAllWdActivitiesLoader(this).execute();
                    break;
                case GlobalConstant.MDActivity.ACTION_SORT_NAME_DES:
                case GlobalConstant.MDActivity.ACTION_SORT_NAME_AS:
                case GlobalConstant.MDActivity.ACTION_SORT_DATE_DES:
                case GlobalConstant.MDActivity.ACTION_SORT_DATE_AS:
                    // The sort code goes to the list unchanged.
                    mFolderListFragment.reSort(operation);
                    break;
                case GlobalConstant.MDActivity.EDIT_SHARE:
                    shareFiles(files);
                    break;
                case GlobalConstant.MDActivity.EDIT_DOWNLOAD:
                    if (checkAndRequestPermission(GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_DOWNLOAD, operation)) {
                        new DownLoadFilesLoader(this, files).execute();
                    }
                    break;
                case GlobalConstant.MDActivity.EDIT_OPEN:
                case GlobalConstant.MDActivity.EDIT_OPEN_WITH:
                    openSelected(operation, files);
                    break;
                case GlobalConstant.MDActivity.EDIT_RENAME:
                    // On Downloads the first selected local is renamed; elsewhere, the activity of
                    // the first merged file. With nothing selected nothing opens.
                    WdActivity renamed = tab == GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS
                            ? first(getSelectedLocals()) : (files.isEmpty() ? null : files.get(0).getWdActivity());
                    if (renamed != null) {
                        doRename(renamed, null);
                    }
                    break;
                case GlobalConstant.MDActivity.EDIT_SAVE_AS:
                    if (checkAndRequestPermission(GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_SAVE_TO_SDCARD, operation)) {
                        showMoveFileWindow(GlobalConstant.MoveType.SAVE_TO_SDCARD, GlobalConstant.MoveType.SDCARD_LIST);
                    }
                    break;
                case GlobalConstant.MDActivity.EDIT_INFO:
                    // On Downloads the first selected local's file is shown; elsewhere, the first
                    // merged file. With nothing selected no dialog opens.
                    WdFile info = tab == GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS && !getSelectedLocals().isEmpty()
                            ? getSelectedLocals().get(0).getWdFile() : (files.isEmpty() ? null : files.get(0));
                    if (info != null) {
                        new FilePropertyDialog(this, info);
                    }
                    break;
                case GlobalConstant.MDActivity.EDIT_DELETE:
                    deleteSelected(tab, files);
                    break;
                case GlobalConstant.MDActivity.EDIT_MOVE:
                case GlobalConstant.MDActivity.EDIT_COPY:
                    // Move and copy share one window. The move type stored here tells the window
                    // which action it is doing.
                    mWdFileManager.getMoveType().set(operation == GlobalConstant.MDActivity.EDIT_MOVE
                            ? GlobalConstant.MoveType.MOVE : GlobalConstant.MoveType.COPY);
                    showMoveFileWindow(mWdFileManager.getMoveType().get(), GlobalConstant.MoveType.DEVICE_LIST);
                    break;
                case GlobalConstant.MDActivity.EDIT_SELECT_ALL:
                    selectAll();
                    break;
                case GlobalConstant.MDActivity.EDIT_UPLOAD_GALLERY:
                case GlobalConstant.MDActivity.EDIT_UPLOAD_MUSIC:
                case GlobalConstant.MDActivity.EDIT_UPLOAD_SDCARD:
                    if (checkAndRequestPermission(GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_UPLOAD, operation)) {
                        // Gallery uploads use a grid of the gallery, music uploads a list of music
                        // files, and SD card uploads the SD card list.
                        int moveType = operation == GlobalConstant.MDActivity.EDIT_UPLOAD_GALLERY ? GlobalConstant.MoveType.UPLOAD_GALLERY
                                : operation == GlobalConstant.MDActivity.EDIT_UPLOAD_MUSIC ? GlobalConstant.MoveType.UPLOAD_MUSIC_FILES
                                : GlobalConstant.MoveType.UPLOAD_SDCARD;
                        int list = operation == GlobalConstant.MDActivity.EDIT_UPLOAD_GALLERY ? GlobalConstant.MoveType.GALLERY_GRID_VIEW
                                : operation == GlobalConstant.MDActivity.EDIT_UPLOAD_MUSIC ? GlobalConstant.MoveType.MUSIC_FILES_LIST
                                : GlobalConstant.MoveType.SDCARD_LIST;
                        showMoveFileWindow(moveType, list);
                    }
                    break;
                case GlobalConstant.MDActivity.EDIT_EMAIL:
                    // Email on Downloads builds its list from every selected local as it is,
                    // without dropping files inside selected folders.
                    if (tab == GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS) {
                        files = new ArrayList<WdFile>();
                        for (WdActivity local : getSelectedLocals()) {
                            files.add(local.getWdFile());
                        }
                    }
                    getEMailFilesLoader(files).execute();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any exception from an operation, including a ResponseException from opening a file,
            // ends here and is only logged.
            Log.e(tag, "doOperation " + operation, e);
        }
    }

    private static <T> T first(List<T> list) {
        // Null for a null or empty list, which the callers treat as nothing selected.
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    private void showHelp() {
        Device device = getCurrentDevice();
        // The help page uses the device type's help link, formatted with the configured server.
        // Without such a link the guide screen opens instead.
        if (device != null && device.deviceType != null && !StringUtils.isEmpty(device.deviceType.helpLink)) {
            Intent intent = new Intent(this, HelpActivity.class);
            intent.putExtra(HelpActivity.INTENT_PARAM_LINK,
                    com.selrovik.wd2go.UrlConstant.format(device.deviceType.helpLink,
                            mWdFileManager.getConfiguration().mionetServer));
            startActivity(intent);
        } else {
            startActivity(new Intent(this, GuideMeActivity.class));
        }
    }

    public void loadTipsInBrowser() {
        startActivity(new Intent(this, TipsActivity.class));
    }

    private void showDeviceSettings(boolean wifiPage) {
        Device device = getCurrentDevice();
        // Without a current device there is no settings screen to open.
        if (device == null) {
            return;
        }
        // Avatar and Korra devices use their own settings screen, opened on its Wi-Fi page when
        // asked. Other devices use the generic device settings screen.
        if (device.isAvatarDevice() || device.isKorraDevice()) {
            Intent intent = new Intent(this, AvatarSettingsActivity.class);
            intent.putExtra(AvatarSettingsActivity.EXTRA_WIFI_PAGE, wifiPage);
            startActivityForResult(intent, wifiPage ? GlobalConstant.MDActivity.REQUEST_AVATAR_WIFI_SETTING
                    : GlobalConstant.MDActivity.REQUEST_AVATAR_SETTING);
        } else {
            startActivityForResult(new Intent(this, DeviceSettingActivity.class),
                    GlobalConstant.MDActivity.REQUEST_DEVICENAME_CHANGEED);
        }
    }

    private void shareFiles(List<WdFile> files) {
        if (mEditEnable) {
            // In edit mode the merged selection is shared. Otherwise the current folder alone is
            // shared, with the last argument set to true.
            new ShareDialog(this, this, files, false).showDialog();
        } else {
            WdFile folder = getWdFileSystem().getCurrentFolder();
            List<WdFile> list = new ArrayList<WdFile>();
            list.add(folder);
            new ShareDialog(this, this, list, true).showDialog();
        }
    }

    private void openSelected(int operation, List<WdFile> files) throws ResponseException {
        // On the cloud tab the first merged file opens. On other tabs it is the first selected
        // local on Downloads, or else the first selected activity.
        if (getTabIndex() == GlobalConstant.MDActivity.TAB_INDEX_CLOUD) {
            if (!files.isEmpty()) {
                setCurrentAction(files.get(0), operation);
                openWdFile(files.get(0));
            }
        } else {
            WdActivity activity = first(getTabIndex() == GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS
                    ? getSelectedLocals() : getSelectedWdActivities());
            if (activity != null) {
                setCurrentAction(activity, operation);
                openWdActivity(activity);
            }
        }
        // Edit mode ends even when nothing was opened.
        setEditEnable(false);
    }

    private void deleteSelected(int tab, List<WdFile> files) {
        if (tab == GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS) {
            // The selection is copied, so the loader keeps its own list when edit mode later
            // clears the selection.
            new DeleteDownloadsLoader(this, new ArrayList<WdActivity>(getSelectedLocals())).execute();
        } else if (tab == GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY) {
            new DeleteWdActivitiesLoader(this, new ArrayList<WdActivity>(getSelectedWdActivities())).execute();
        } else {
            new DeleteFilesLoader(this, files).execute();
        }
    }

    private void selectAll() {
        // Activities are selected at once and the title counts them. Other tabs select through a
        // loader, whose callback updates the title and both sets of adapters.
        if (getTabIndex() == GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY) {
            mFolderListFragment.selectAllActivities();
            changeEditTitleButtons(getSelectedWdActivities().size(), true, false);
            mFolderListFragment.notifyDataSetChange();
            return;
        }
        new SelectAllFilesLoader(this, new SelectAllFilesLoader.LoaderListener() {
            @Override
            public int getOptions() {
                return 0;
            }

            @Override
            public void onCompleted(byte results) {
                mFolderListFragment.changeEditTitleButtons();
                mFolderListFragment.notifyDataSetChange();
                mMediaFragmentManager.notifyAdapter();
            }
        }).execute();
    }

    /**
     * Opens the move window on the given list for the given move type (GlobalConstant.MoveType).
     */
    private void showMoveFileWindow(int moveType, int list) {
        // The file manager holds the move type and the list shown, which the window reads.
        mWdFileManager.getMoveType().set(moveType);
        mWdFileManager.getCurrentList().set(list);
        if (mMoveFileWindow == null) {
            // Created once and reused for later moves, copies and uploads.
            mMoveFileWindow = new MoveFileWindow(this);
        }
        mMoveFileWindow.setActivityToShowDialogOn(mActivityToShowDialogOn != null ? mActivityToShowDialogOn : this);
        mMoveFileWindow.setLayout(list);
        // The window is anchored to the drawer layout. The last argument is true only for a move.
        mMoveFileWindow.showMoveWindow(findViewById(R.id.drawer_layout), list,
                moveType == GlobalConstant.MoveType.MOVE);
    }

    public void loadMoveFileWindow(WdFile folder) {
        if (mMoveFileWindow != null) {
            mMoveFileWindow.loadFileList(true, 0, folder);
        }
    }

    public void showMoveFileDialog() {
        new MoveFileDialog(this).show();
    }

    /**
     * Names a new folder in the current folder; existName is a name already taken there.
     */
    public void newFolder(String existName) {
        // Opens on the activity set by setActivityToShowDialogOn when there is one.
        new NewFolderDialog(mActivityToShowDialogOn != null ? mActivityToShowDialogOn : this, existName)
                .getDialog().show();
    }

    /**
     * destFileName is a name already taken, shown for a new try.
     */
    public void doRename(WdActivity wdActivity, String destFileName) {
        new RenameDialog(this, wdActivity, destFileName).getDialog().show();
    }

    /**
     * Saves the selected files to a folder on the phone.
     */
    public void doSaveAs(String path) {
        List<WdActivity> downloaded = new ArrayList<WdActivity>();
        List<WdFile> files = new ArrayList<WdFile>();
        if (getTabIndex() == GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS) {
            // On Downloads the merged locals are copied from what is already stored on the phone.
            downloaded.addAll(mergeSelectedLocals());
        } else {
            for (WdFile file : mergerSelectedWdFiles()) {
                WdActivity clipped = file.getWdActivityDownload();
                // Elsewhere, a file already downloaded is copied from its stored copy, and any
                // other file goes to the loader to be fetched.
                if (clipped != null && clipped.isFileDownloaded()) {
                    downloaded.add(clipped);
                } else {
                    files.add(file);
                }
            }
        }
        new SaveAsLoader(this, downloaded, files).execute(path);
    }

    /**
     * Uploads the files picked on the phone into the folder shown.
     */
    public void uploadToCurrentFolder(int moveType, boolean showProgress) {
        WdFile folder = getWdFileSystem().getCurrentFolder();
        if (folder != null) {
            // Uploads into the current folder by path, object id and googleNameLength. Without a
            // current folder nothing starts.
            getUploadFilesLoader(moveType).execute(folder.fullPath, folder.objectId, folder.googleNameLength);
        }
    }

    public MoveFilesLoader getMoveFilesLoader() {
        return new MoveFilesLoader(this, mergerSelectedWdFiles());
    }

    public CopyFilesLoader getCopyFilesLoader() {
        return new CopyFilesLoader(this, mergerSelectedWdFiles());
    }

    public MoveAcrossDevicesLoader getMoveAcrossDevicesLoader() {
        // The third argument names the action, Cut for a move here and Copy for a copy.
        return new MoveAcrossDevicesLoader(this, mergerSelectedWdFiles(), "Cut");
    }

    public MoveAcrossDevicesLoader getCopyAcrossDevicesLoader() {
        return new MoveAcrossDevicesLoader(this, mergerSelectedWdFiles(), "Copy");
    }

    /**
     * Phone files (gallery, music, SD card) are taken by the loader from the picks of the move
     * window; any other move type uploads the selected downloads.
     */
    public UploadFilesLoader getUploadFilesLoader(int moveType) {
        // Only a moveType of -1 passes the merged selected downloads. Any other type starts with
        // an empty list.
        List<WdActivity> list = moveType == -1 ? mergeSelectedLocals() : new ArrayList<WdActivity>();
        return new UploadFilesLoader(this, list, moveType);
    }

    public EMailFilesLoader getEMailFilesLoader(List<WdFile> files) {
        return new EMailFilesLoader(this, files);
    }

    public void addWdActivityTask(WdActivity wdActivity) {
        try {
            mWdFileManager.addTask(wdActivity);
        } catch (ResponseException e) {
            // A failure to queue the task is shown to the user as an error dialog.
            showResponseError(e);
        }
    }

    /**
     * A folder on the phone as an activity of the local device; null gives the storage root.
     */
    public WdActivity getSDCardFolder(String path) {
        // Example: a null path gives the storage root from FileUtils.getSdcardRootPath(). The
        // entry is marked as a folder and tied to the Local device of the database.
        String fullPath = path != null ? path : FileUtils.getSdcardRootPath();
        WdActivity activity = new WdActivity(fullPath, new File(fullPath), "Upload", 0);
        activity.isFolder = true;
        activity.mDatabaseAgent = mWdFileManager.getDatabaseAgent();
        activity.setDevice(mWdFileManager.getDatabaseAgent().getDeviceById("Local"));
        return activity;
    }

    public void showPrivateShareFragment(SharePrivateActivity.ShareIntentData data) {
        // The view flow is released before the share fragment takes its panel.
        releaseViewFlow();
        replaceFragment(R.id.view_flow_panel, SharePrivateFragment.getInstance(data));
    }

    // ------------------------------------------------------------------ opening files

    public ActionDoingSet getCurrentAction() {
        return mWdFileManager.getCurrentAction();
    }

    public void setCurrentAction(DatabaseBean bean, int action) {
        // The action records the item, the action code and the list tab it came from.
        mWdFileManager.setCurrentAction(new ActionDoingSet(bean, action, getTabIndex()));
    }

    public void clearCurrentAction() {
        mWdFileManager.setCurrentAction(null);
    }

    /**
     * Opens a file of a device; the loader decides between the stored copy, a download and a
     * stream.
     */
    public void openWdFile(WdFile wdFile) throws ResponseException {
        // The action is cleared before the warning, so a later result does not act on a file that
        // was never opened.
        if (mHelper.shouldShowTurnOffCellularWarn(this, wdFile)) {
            clearCurrentAction();
            mHelper.showTurnOffCellularWarn(this);
            return;
        }
        new WdFileLoader(this, getString(R.string.opening), getTabIndex()).execute(wdFile);
    }

    public void openWdActivity(WdActivity wdActivity) {
        // The cast selects the helper's DatabaseBean overload, the same one used for files.
        if (mHelper.shouldShowTurnOffCellularWarn(this, (DatabaseBean) wdActivity)) {
            clearCurrentAction();
            mHelper.showTurnOffCellularWarn(this);
            return;
        }
        new OpenWdActivityLoader(this, getTabIndex()).execute(wdActivity);
    }

    public OpenFileLoader getOpenFileLoader(String message, int tabIndex) {
        return new OpenFileLoader(this, message, tabIndex);
    }

    public OpenFileLoader getOpenFileLoader(int messageId) {
        return new OpenFileLoader(this, getString(messageId), getTabIndex());
    }

    /**
     * Photos open in the photo viewer and mp3 in the music player, both with the play list made
     * for the folder; anything else goes to an app of the phone.
     */
    public void doOpenFile(WdActivity clipped) {
        // The action ends here. The opened file and mFileOpened are recorded so that the next
        // onResume can check whether the viewer changed the file.
        clearCurrentAction();
        mWdFileManager.setFileOpening(clipped);
        mFileOpened = true;
        String mimeType = MimeTypeUtils.getMimeType(clipped.fullPath);
        MediaList photos = mApplication.getPlayList(true);
        // The selection key is taken for kind 1 for images and kind 2 for everything else.
        String key = mFolderListFragment.getCurrentKeyForSelectionVerfiy(MimeTypeUtils.isImage(mimeType) ? 1 : 2);
        // An image opens in the viewer only when a photo play list with at least one entry exists.
        // Otherwise it falls through to the other branches.
        if (MimeTypeUtils.isImage(mimeType) && photos != null && photos.getSize() > 0) {
            Uri uri = Uri.fromFile(clipped.getDownloadedFile());
            // Landscape tablets show the photo in the right panel. Elsewhere the viewer opens as
            // its own screen, with the file URI, type and viewer uid.
            if (isLandscapePad()) {
                mMediaFragmentManager.showRightPhoto(this, uri, mimeType, PhotoViewerActivity.UID, key);
            } else {
                Intent intent = new Intent(this, PhotoViewerActivity.class);
                intent.setDataAndType(uri, mimeType);
                intent.putExtra("PhotoBrowserActivity.uid", PhotoViewerActivity.UID);
                startActivityForResult(intent, GlobalConstant.MDActivity.REQUEST_AVATAR_OPENING);
            }
        } else if (MimeTypeUtils.isAudio(mimeType) && mApplication.getPlayList() != null
                && (MimeTypeUtils.isMP3(clipped.fullPath) || MimeTypeUtils.isJellyBeanOrAboveSupportAudioType(clipped.fullPath))) {
            if (isLandscapePad()) {
                mMediaFragmentManager.showRightMusic(this, key);
            } else {
                mMediaFragmentManager.showMusicActivity(this, key);
            }
        } else {
            // Anything left goes to the app chooser.
            new CustomAppChooser(this).showChooseAppList(clipped, false);
        }
    }

    public void doOpenWith(WdActivity clipped) {
        clearCurrentAction();
        mWdFileManager.setFileOpening(clipped);
        mFileOpened = true;
        new CustomAppChooser(this).showChooseAppList(clipped, false);
    }

    /**
     * A stream, or a file of another tab, goes to an app of the phone.
     */
    public void openWithIntent(WdActivity wdActivity) {
        new CustomAppChooser(this).showChooseAppList(wdActivity, false);
    }

    public void doShareFile(WdActivity clipped) {
        clearCurrentAction();
        new ShareFileLoader(this).execute(clipped);
    }

    public void castVideo(WdActivity wdActivity) {
        mWdFileManager.setCastVideoActivity(wdActivity);
        // The receiver is given the file's stream with the scheme forced to http, as for music.
        String url = wdActivity.streamUrl;
        // A null stream URL is passed on as null.
        CastManager.getInstance().sendVideo(url == null ? null : url.replaceFirst("https://", "http://"), wdActivity.getName());
        if (isLandscapePad()) {
            mMediaFragmentManager.showRightCastVideo(this);
        } else {
            startActivity(new Intent(this, CastVideoActivity.class));
        }
    }

    public void clearPlayList() {
        // Both the photo list and the music list are cleared.
        mApplication.setMediaList(null, true);
        mApplication.setMediaList(null, false);
    }

    /**
     * Photo lists and music lists are kept apart.
     */
    public void setMediaList(MediaList mediaList) {
        // Only an OPEN_IMAGE list is stored as photos. A null list, or any other type, goes to the
        // music slot, so setMediaList(null) clears the music list.
        boolean isPhoto = mediaList != null && mediaList.getCurrentMediaType() == MimeTypeUtils.OPEN_IMAGE;
        mApplication.setMediaList(mediaList, isPhoto);
    }

    /**
     * The play list of the folder holding fullPath, from the list of the tab shown.
     */
    public void generatePlayList(String fullPath, String objectId, int openType, int tabIndex) {
        // The list comes from the file list of the tab shown, using the mime type worked out from
        // the path.
        mFolderListFragment.generatePlayList(fullPath, MimeTypeUtils.getMimeType(fullPath), openType);
    }

    public void generateSinglePlayList(List<WdActivity> files, String fullPath, String mimeType) {
        // Each file is wrapped with the same mime type, and the list path is the parent of
        // fullPath. Storing it through setMediaList puts it in the photo or music slot by its open
        // type.
        MediaList mediaList = new MediaList(mWdFileManager, MimeTypeUtils.getOpenType(mimeType), this);
        List<MediaData> list = new ArrayList<MediaData>();
        for (WdActivity file : files) {
            list.add(new CloudMediaData(file, mimeType));
        }
        mediaList.setList(list);
        mediaList.setListPath(FileUtils.getParent(fullPath));
        setMediaList(mediaList);
    }

    // ------------------------------------------------------------------ permissions, results, keys

    /**
     * True when the permission of the request code is granted; otherwise it is asked for.
     */
    public boolean checkAndRequestPermission(int requestCode) {
        String permission;
        // Camera, contacts and phone state codes each map to their permission. Every other code,
        // such as download, save or upload, asks for WRITE_EXTERNAL_STORAGE.
        switch (requestCode) {
            case GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_CAMERA:
                permission = Manifest.permission.CAMERA;
                break;
            case GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_READ_CONTACTS:
                permission = Manifest.permission.READ_CONTACTS;
                break;
            case GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_READ_PHONE_STATE:
                permission = Manifest.permission.READ_PHONE_STATE;
                break;
            default:
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
        }
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The answer comes later, in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[] {permission}, requestCode);
        return false;
    }

    /**
     * As checkAndRequestPermission; the operation runs again once the permission is granted.
     */
    private boolean checkAndRequestPermission(int requestCode, int operation) {
        // Parked before the check, so the operation is already waiting when the answer arrives. It
        // is dropped at once when the permission is already granted.
        mPendingOperation = operation;
        boolean granted = checkAndRequestPermission(requestCode);
        if (granted) {
            mPendingOperation = -1;
        }
        return granted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The parked operation is read and cleared first, so a denial drops it. Only the first
        // grant result decides whether it runs.
        int operation = mPendingOperation;
        mPendingOperation = -1;
        if (operation != -1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            doOperation(operation);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A photo or video taken successfully opens the gallery upload. Settings and device-name
        // results reload the device list. Any other result redraws the file list.
        switch (requestCode) {
            case GlobalConstant.MDActivity.REQUEST_CREATE_PHOTO:
            case GlobalConstant.MDActivity.REQUEST_CREATE_VIDEO:
                if (resultCode == RESULT_OK) {
                    doOperation(GlobalConstant.MDActivity.EDIT_UPLOAD_GALLERY);
                }
                break;
            case GlobalConstant.MDActivity.REQUEST_SETTINGS:
            case GlobalConstant.MDActivity.REQUEST_DEVICENAME_CHANGEED:
            case GlobalConstant.MDActivity.REQUEST_AVATAR_SETTING:
                getDeviceListLoader().execute(false);
                break;
            default:
                mFolderListFragment.notifyDataSetChange();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Media pages outside edit mode handle their own menu. Otherwise the item id is used
        // directly as the doOperation code.
        if (!mEditEnable && getCurrentTabIndex() != GlobalConstant.MDActivity.TAB_INDEX_CLOUD) {
            mMediaFragmentManager.setMediaMenuSelected(item);
        } else {
            doOperation(item.getItemId());
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here, so it always goes through onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back closes, in this order: the drawer, the search, edit mode, a media folder, then the
     * folder or tab of the file list.
     */
    @Override
    public void onBackPressed() {
        if (isDrawerOpen()) {
            closeDrawer();
        } else if (mSearchView != null && mSearchView.isSearchViewShow()) {
            mSearchView.onBackClick();
        } else if (mEditEnable) {
            setEditEnable(false);
        } else if (getCurrentTabIndex() != GlobalConstant.MDActivity.TAB_INDEX_CLOUD) {
            // When the media tab is at its top folder, back returns to the file list page.
            if (!onMediaBackPressed()) {
                mViewPager.setCurrentItem(0);
            }
        } else {
            mFolderListFragment.onBackPressed();
        }
    }

    /**
     * True when the media tab went up a folder.
     */
    public boolean onMediaBackPressed() {
        AbstractFragment fragment = mMediaFragmentManager.getCurrentFragment();
        // Without a current media fragment there is nothing to go up from.
        return fragment != null && mMediaFragmentManager.onBackPressed();
    }

    @Override
    protected void onHandleMessage(Message msg) {
        // Every message, whatever its content, only redraws the file list.
        mFolderListFragment.notifyDataSetChange();
    }

    /**
     * Errors of several files, keyed by status code, in one dialog.
     */
    public void showResponseError(Device device, Map<Integer, String> errors) {
        StringBuilder message = new StringBuilder();
        // Example: two errors, e1 and e2, give a message of e1 and e2 on two lines, in the map's
        // order. The title is the device name, or the app name without a device.
        for (String error : errors.values()) {
            if (message.length() > 0) {
                message.append('\n');
            }
            message.append(error);
        }
        String title = device != null ? device.getDeviceName(this) : getString(R.string.app_name);
        DialogUtils.error(this, title, message.toString(), null);
    }

    /**
     * Task progress: the lists follow each finished copy, move, delete, upload or download. The
     * task manager reports the count of tasks after each task it ran.
     */
    private WdProgressBarListener mTaskListener = new WdProgressBarListener() {
        @Override
        public void onTaskCountUpdate(int taskCount, WdActivity wdActivity) {
            // Only updates that carry a finished task reload the list.
            if (wdActivity == null) {
                return;
            }
            // The change is posted with postUiThread because it touches lists and views.
            postUiThread(new Runnable() {
                @Override
                public void run() {
                    // Every tab reloads except the cloud tab's device list.
                    if (mFolderListFragment.getTabIndex() != GlobalConstant.MDActivity.TAB_INDEX_CLOUD
                            || !mFolderListFragment.isDeviceListShow()) {
                        reload();
                    }
                }
            });
        }

        @Override
        public boolean onPrepare(WdActivity wdActivity) {
            // Every callback of this listener returns true.
            return true;
        }

        @Override
        public boolean onProgress(final WdActivity wdActivity, long currentProgressWithinTask) {
            postUiThread(new Runnable() {
                @Override
                public void run() {
                    // Progress is drawn only while the Activity tab shows the task list.
                    if (getTabIndex() == GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY) {
                        mFolderListFragment.updateActivityStatus(wdActivity);
                    }
                }
            });
            return true;
        }

        @Override
        public boolean onCompleted(WdActivity wdActivity) {
            return true;
        }

        @Override
        public boolean onFailed(WdActivity wdActivity) {
            NotificationUtils.showFailedNotification(MyDeviceActivity.this);
            return true;
        }

        /**
         * 1: the new name is taken, the rename dialog opens again; 701: tasks over 10 MB on mobile
         * data wait in the assign list until the user agrees, Cancel deletes their stored rows
         * and empties the list; 703 to 705 and 715: the transfer
         * can't be made. 702 and 706 only report that tasks were queued or a file was saved.
         */
        @Override
        public boolean onWarning(final WdActivity wdActivity) {
            // The code is read before posting, so the dialog uses the value the task had at the
            // time of the warning.
            final int code = wdActivity.errorCode;
            postUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (code) {
                        case GlobalConstant.StatusCodeConstant.DEST_FILE_EXIST_EXCEPTION:
                            // The rename dialog opens again, showing the name already taken.
                            doRename(wdActivity, wdActivity.name);
                            break;
                        case GlobalConstant.StatusCodeConstant.CHECK_TOTAL_SIZE:
                            DialogUtils.confirm(MyDeviceActivity.this, android.R.drawable.ic_dialog_alert,
                                    getString(R.string.warn), getString(R.string.error_file_size_limit),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // OK stores each held task, queues it and then empties
                                            // the held list.
                                            List<WdActivity> held = mWdFileManager.getAssignTaskList();
                                            for (WdActivity task : held) {
                                                mWdFileManager.getDatabaseAgent().insertOrUpdateWdActivity(task);
                                                addWdActivityTask(task);
                                            }
                                            held.clear();
                                        }
                                    }, new Runnable() {
                                        @Override
                                        public void run() {
                                            List<WdActivity> held = mWdFileManager.getAssignTaskList();
                                            for (WdActivity task : held) {
                                                mWdFileManager.getDatabaseAgent().delete(task);
                                            }
                                            held.clear();
                                        }
                                    }, R.string.ok, R.string.cancel);
                            break;
                        case GlobalConstant.StatusCodeConstant.CHECK_UPLOAD_LIMIT_SIZE:
                        case GlobalConstant.StatusCodeConstant.CHECK_NO_ENOUGH_SPACE:
                        case GlobalConstant.StatusCodeConstant.CHECK_COPY_IN_ONE_LIMIT_SIZE:
                        case GlobalConstant.StatusCodeConstant.CHECK_LARGER_UPLOAD:
                            // The warning text comes from ResponseException for the code. Codes
                            // without a case here show nothing.
                            DialogUtils.warn(MyDeviceActivity.this, getString(R.string.warn),
                                    ResponseException.getDescription(code), null);
                            break;
                    }
                }
            });
            return true;
        }
    };
}
