/*
 * Shows the WD activity list inside the host MyDeviceActivity and handles the taps, long presses,
 * selection, sorting and popup menus on it. initStatus wires the list view and calls loadData,
 * which picks an activity from the WdFileManager's current id and starts a WdActivityFolderLoader;
 * refreshActivityAfterLoad then puts a loaded list into the adapter, restores the scroll position
 * and updates the drawer title and empty-state view. Selection lives in the WdFileManager's shared
 * list, and doSelect and changeEditTitleButtons switch the host into and out of edit mode as it
 * fills and empties. initMenu must run before showPopupMenu, which reads the menu arrays it
 * builds.
 */
package com.selrovik.wd2go.ui.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.selrovik.ui.pulltorefresh.PullToRefreshListView;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.activity.share.ShareInfoActivity;
import com.selrovik.wd2go.ui.adapter.WdActivityAdapter;
import com.selrovik.wd2go.ui.loader.WdActivityFolderLoader;
import com.selrovik.wd2go.ui.widget.DummyMenuItem;
import com.selrovik.wd2go.ui.widget.ListViewHelper;
import com.selrovik.wd2go.ui.widget.MenuPopupHelper;
import com.selrovik.wd2go.ui.widget.WdActivityItemView;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.util.Comparator;
import java.util.List;

/**
 * A plain object rather than a framework fragment, so its lifecycle-named methods run only when
 * the host calls them; it registers itself as the list's click and long-click listener in
 * initListView.
 */
public class ActivityFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener  {
    private static final String TAG = Log.getTag(ActivityFragment.class);

    public MyDeviceActivity mActivity;
    public PullToRefreshListView pullToRefreshListView;
    public WdActivityAdapter mWdActivityAdapter;
    
    public WdFileManager mWdFileManager;
    /**
     * First visible row, saved when scrolling goes idle and reapplied after reloads and
     * configuration changes; reset and gotoParent set it back to 0.
     */
    public int mCurrentPosition = 0;
    
    public FolderListFragment mFolderFragment;

    protected DummyMenuItem[] mActionMenu;
    protected MenuPopupHelper mActionMenuHelper;
    protected DummyMenuItem[] mEditMenu;
    protected MenuPopupHelper mEditMenuHelper;

    /**
     * Reads the file manager from the activity here, so the activity must already hold one; the
     * adapter is given this object as well as the activity.
     */
    public ActivityFragment(MyDeviceActivity activity, PullToRefreshListView pullToRefreshListView,FolderListFragment folderFragment) {
        super();
        this.mActivity = activity;
        this.mFolderFragment = folderFragment;
        this.pullToRefreshListView = pullToRefreshListView;
        this.mWdFileManager = mActivity.getWdFileManager();
        mWdActivityAdapter = new WdActivityAdapter(mActivity, this);
    }

    /**
     * Reloads whatever activity id the file manager holds as current, with the loader's blocking
     * message enabled.
     */
    public void onResume(){
    	String activityId = mWdFileManager.getCurrentActivityId(false);
        loadWdActivity(mWdFileManager.getClippedById(activityId), true);
    }
    
    /**
     * Re-attaches the adapter to the inner list and scrolls back to the saved row, so the list
     * keeps its place after a configuration change.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (mWdActivityAdapter != null) {
            pullToRefreshListView.getRefreshableView().setAdapter(mWdActivityAdapter);
            pullToRefreshListView.getRefreshableView().setSelection(mCurrentPosition);
        }
    }

    /**
     * Description：Init status for the fragment
     */
    public void initStatus(boolean isSharedWithMe) {
        // Hides the tab cursor and stops pager swiping while this list is shown.
        mActivity.showTabCursorLayout(false);
        mActivity.enableViewPageScroll(false);

        setSharedWithMe(isSharedWithMe);

        initListView();
        loadData(true);
    }

    /**
     * Hook called by initStatus before the list is set up; it has no effect in this class.
     */
    public void setSharedWithMe(boolean isSharedWithMe) {
    }

    /**
     * Applies a loaded list: with a null list the adapter keeps its old rows, but the title, the
     * empty-state view and the backup panel are still updated.
     */
    public void refreshActivityAfterLoad(List<WdActivity> activitys,
            WdActivity currentActity, boolean isRestorePosition) {
        mWdActivityAdapter.setTabChangeLoad(false);
        if (activitys != null) {
        	mWdActivityAdapter.setCurrentActivity(currentActity);
            mWdActivityAdapter.setActivitys(activitys);
            // Setting the adapter on the pull-to-refresh wrapper puts the list back at the top,
            // which is why the saved position is reapplied just below.
            pullToRefreshListView.setAdapter(mWdActivityAdapter);
            if (isRestorePosition) {
                // A saved position greater than the list size falls back to the top, for example
                // row 12 with only 10 loaded items becomes row 0.
                if (mCurrentPosition > activitys.size()) {
                    mCurrentPosition = 0;
                }
                pullToRefreshListView.getRefreshableView().setSelection(mCurrentPosition);
            }

            if (currentActity == null && activitys.size() > 0) {
                WdFile parentPath = activitys.get(0).getWdFile().getParent();

                for (WdActivity activity : activitys) {
                    WdFile path = activity.getWdFile().getParent();
                    if (path != null) {
                        break;
                    }
                }
           }
        }
        // The title is only replaced outside edit mode, so the title shown while editing stays in
        // place.
        if (!mActivity.getEditEnable()) {
            setDrawerTitle(currentActity);
        }
        // The empty-state view shows for both a null and an empty list.
        mFolderFragment.showNoContent(activitys == null || activitys.isEmpty());
		
        mActivity.hideBackingUpStatusPanel();
    }

    /**
     * A null activity means the top level, which shows the fixed activity-tab title instead of a
     * name.
     */
    void setDrawerTitle(WdActivity activity) {
        if (activity != null) {
            mActivity.setDrawerTitle(activity.name);
        } else {
             mActivity.setDrawerTitle(R.string.activity_tab);
        }
    }

    public void cleanAdapter() {
    	mWdActivityAdapter.setActivitys(null);
    }
    
    /**
     * A new loader is created for each call; null asks it for the top level, and showBlockMessage
     * is passed straight to it.
     */
    private void loadWdActivity(WdActivity activity, boolean showBlockMessage) {
        WdActivityFolderLoader folderLoader = new WdActivityFolderLoader(mActivity,showBlockMessage);
        folderLoader.execute(activity);
    }
    
    /**
     * The selection list belongs to the WdFileManager, so clearing it here also clears it for
     * every other reader of that list.
     */
    public void reset() {
        mCurrentPosition = 0;
        getSelectedWdActivities().clear();
        mWdActivityAdapter.notifyDataSetChanged();
    }
    
    public void onPause(){
    }
    
    public void onStop(){
    }

    /**
     * Called while drawer show /hide
     */
    public void onSlideDrawerChange(boolean isOpen) {
        // Same title rule as setDrawerTitle, but it also copes with a missing adapter; the menu
        // icon appears only when the list has at least one row.
        WdActivity currentActivity = null;
        if (mWdActivityAdapter != null) {
            currentActivity = mWdActivityAdapter.getCurrentActivity();
        }
        if (currentActivity != null) {
            mActivity.setDrawerTitle(currentActivity.name);
        } else {
            mActivity.setDrawerTitle(R.string.activity_tab);
        }
        mActivity.showMenuIcon(mWdActivityAdapter != null && mWdActivityAdapter.getCount() > 0);
    }

    /**
     * Description：Generate play list
     */
    public MediaList generatePlayList(int openType, String fullPath) {
        // Builds the media list from the adapter's rows for the given open type and path.
        return mWdActivityAdapter.getOpenUriList(mWdFileManager, openType, fullPath);
    }

    protected void initListView() {
        // Pull-to-refresh is turned off for this list; the inner list view gets the scroll
        // listener, the adapter and this object as click handlers.
        pullToRefreshListView.setPullToRefreshEnabled(false);
        pullToRefreshListView.getRefreshableView().setOnScrollListener(onScrollListener);
        pullToRefreshListView.getRefreshableView().setAdapter(mWdActivityAdapter);
        pullToRefreshListView.getRefreshableView().setOnItemClickListener(this);
        pullToRefreshListView.getRefreshableView().setOnItemLongClickListener(this);
    }

    public void notifyDataSetChange() {
    	mWdActivityAdapter.notifyDataSetChanged();
    }
    
    /**
     * Chooses what to load: a CANCELED current activity whose errorCode is not -5 loads the top
     * level with no blocking message; a missing activity whose id is not "root" either keeps the
     * rows already shown or resets the id to "root" and loads the top level; a missing "root"
     * loads the top level; otherwise the current activity itself loads.
     */
    public void loadData(boolean needRefresh) {
        String activityId = mWdFileManager.getCurrentActivityId(false);
        WdActivity currentActity = mWdFileManager.getClippedById(activityId);
        boolean currentRootFlag = StringUtils.isEquals(activityId, "root");
        if (currentActity != null && currentActity.status == GlobalConstant.WdActivityStatus.CANCELED && currentActity.errorCode != -5) {
            loadWdActivity(null, false);
        } else if (currentActity == null && !currentRootFlag) {
            Log.d(TAG, "never login , HostDevice = null, so currentActivity = null");

            // When rows are already shown and the first has a path, only the drawer title changes,
            // to that path's parent folder name, and no load starts.
            if (mWdActivityAdapter.getCount() > 0 && mWdActivityAdapter.getItem(0) != null
                    && mWdActivityAdapter.getItem(0).fullPath != null) {
                String title = FileUtils.getParentName(mWdActivityAdapter.getItem(0).fullPath);
                mActivity.setDrawerTitle(title);
            } else {
                mWdFileManager.setCurrentActivityId("root", false);
                loadWdActivity(null, true);
            }
        } else if (currentActity == null && currentRootFlag) {
            loadWdActivity(null, true);
        } else
            loadWdActivity(currentActity, true);
    }

    /**
     * Back closes an open drawer first; at the top level it clears the list and leaves for the
     * device list or the cloud tab; inside an activity it goes up one level.
     */
    public void onBackPressed() {
        WdActivity folder = mWdActivityAdapter.getCurrentActivity();
        if (mActivity.isDrawerOpen()) {
            mActivity.closeDrawer();
        } else if (folder == null) {
            reset();
            mWdActivityAdapter.setActivitys(null);
            if (mFolderFragment.needGo2DeviceList()) {
                mFolderFragment.gotoDeviceList();
            } else {
                mActivity.jumpTo(GlobalConstant.MDActivity.TAB_INDEX_CLOUD, true);
            }
        } else {
            gotoParent();
        }
    }
    
    private void gotoParent() {
        WdActivity currentActivity = mWdActivityAdapter.getCurrentActivity();
        WdActivity parent = null;
        // A parentId of "root" means the parent is the top level, so parent stays null and the
        // loader gets null.
        if (!"root".equals(currentActivity.parentId)) {
        	parent = mWdFileManager.getClippedById(currentActivity.parentId);
        }
        // The parent shows a different list, so the saved scroll row starts again at the top.
        mCurrentPosition = 0;
        loadWdActivity(parent, false);
    }


    /**
     * Sorting is offered only with two or more rows, since one row has nothing to reorder.
     */
    public boolean showSort() {
        return mWdActivityAdapter != null
                ? mWdActivityAdapter.getCount() > 1 ? true : false : false;
    }

    /**
     * Clear all is offered as soon as there is at least one row.
     */
    public boolean showClearAll() {
        return mWdActivityAdapter != null
                ? mWdActivityAdapter.getCount() > 0 ? true : false : false;
    }

    public void sort(Comparator<WdActivity> comparatorAdapter) {
        // The comparator goes into a static field in CompareUtils, so it stays the current
        // activity order after this call.
        CompareUtils.currentActiviyComparator = comparatorAdapter;
        List<WdActivity> all = mWdActivityAdapter.getWdActivityList();

        // With no rows nothing is sorted and the adapter is left as it was.
        if (all.size() > 0) {
            CompareUtils.sort(all,CompareUtils.currentActiviyComparator);
            mWdActivityAdapter.setActivitys(all);
        }
    }

    public void selectAll() {
        // Replaces the shared selection with every row the adapter holds.
        getSelectedWdActivities().clear();
        getSelectedWdActivities().addAll(mWdActivityAdapter.getWdActivityList());
    }

    /**
     * Called while the item in the list has been clicked
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Order of checks: a shared item opens the share info screen, a root item in edit mode
        // toggles its selection, and any other item goes to clickItem; a null row is ignored and
        // any exception is only logged.
        try {
            WdActivity activity = mWdActivityAdapter.getItem(position);
            if (activity == null) {
                return;
            }

            if (activity.isShare()) {
                mActivity.getWdFileManager().setCurrentShareFolder(activity);
                Intent intent = new Intent(mActivity, ShareInfoActivity.class);
                mActivity.startActivity(intent);
                mActivity.overridePendingTransition(R.anim.abc_fade_in, R.anim.fade_out_medium);
            } else if (mActivity.getEditEnable() && activity.isRoot()) {
                doSelect(activity, view);
            } else {
                clickItem(activity);
            }
        } catch (Exception e) {
            Log.e(TAG, "onItemClick exception ", e);
        }
    }

    private void clickItem(WdActivity activity) {
        // Folder rows do nothing on click.
        if (activity.isFolder) {
            // folders are not opened from here
        } else {
            // Share rows only record the current share folder here and open nothing.
            if (activity.isShare()) {
                mActivity.getWdFileManager().setCurrentShareFolder(activity);
                return;
            }
            // Rows whose activityType is "Delete" show a not-found error naming the file instead
            // of opening it.
            if(activity != null && StringUtils.isEquals(activity.activityType, "Delete"))
            {
                DialogUtils.error(mActivity, null,mActivity.getResources().getString(R.string.given_file_not_exists, activity.name), null);
                return;
            }
            // The action is recorded as EDIT_OPEN before openWdActivity runs.
            mActivity.setCurrentAction(activity, GlobalConstant.MDActivity.EDIT_OPEN);
            mActivity.openWdActivity(activity);
        }
    }

    /**
     * Called when the item in listview has been long clicked
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Stops any refresh and clears the mFromOtherApp flag before deciding anything.
            mActivity.stopRefresh();

            mActivity.mFromOtherApp.set(false);
            // A null view, a ListViewHelper row or an empty adapter is consumed without action.
            if (view == null || view instanceof ListViewHelper || mWdActivityAdapter.getCount() == 0) {
                return true;
            }
            WdActivity activity = mWdActivityAdapter.getItem(position);
            // Unlike a plain click, a long press selects root items even outside edit mode, and
            // doSelect then switches edit mode on.
            if (activity.isRoot()) {
                doSelect(activity, view);
            } else {
                clickItem(activity);
            }
        } catch (Exception e) {
            Log.e(TAG, "onItemLongClick exception ", e);
        }
        // Returning true consumes the long press, so the list does not also deliver an item click
        // for it.
        return true;
    }

    /**
     * Description：Select or deselect item status
     */
    private synchronized void doSelect(WdActivity activity, View view) {
        WdActivityItemView iv = (WdActivityItemView) view;

        boolean isAdd;
        // Membership is tested by id through isWdActivitySelect, so an item with the same id as a
        // selected one counts as selected.
        if (!isWdActivitySelect(activity)) {
            getSelectedWdActivities().add(activity);
            isAdd = true;
            if(activity.isFolder){
            }
        } else {
            getSelectedWdActivities().remove(activity);
            isAdd = false;
            if(activity.isFolder){
            }
        }

        //if current is not edit stauts, we need to change the status
        if (!mActivity.getEditEnable()) {
            // The first selection outside edit mode turns edit mode on.
            if (getSelectedWdActivities().size() != 0) {
                mActivity.setEditEnable(true);
            }
        }
        // The row is redrawn with its new checked state and the rotate animation runs toward
        // selected or unselected.
        iv.updateEditingSelectStatus(isAdd);
        iv.showTypeIcon(true);
        iv.invalidate();
        iv.doRotate(isAdd);

        changeEditTitleButtons();
    }

    /**
     * An empty selection turns edit mode off and returns before the breadcrumb is touched;
     * otherwise the host gets the selected count and the breadcrumb button is disabled.
     */
    public void changeEditTitleButtons() {
        try {
            if (mActivity == null) {
                return;
            }            
            int selCount = getSelectedWdActivities().size();
            if (selCount <= 0) {
                mActivity.setEditEnable(false);
                return;
            } else {
                mActivity.changeEditTitleButtons(selCount, false,false);
            }
            mActivity.enableBreadcrumbButton(false);
        } catch (Exception e) {
            Log.e(TAG, "changeEditTitleButtons",e);
        }
    }

    /**
     * Description：Update the status of the given item in the list view
     */
    public void updateActivityStatus(WdActivity activity) {
        mWdActivityAdapter.updateActivityStatus(activity);
    }

    public void updateActivityData(WdActivity activity) {
        mWdActivityAdapter.updateActivityData(activity);
    }

    /**
     * Compares counts only, for example 3 selected with 3 rows gives true.
     */
    public boolean isAllSelect() {
        return getSelectedWdActivities().size() == mWdActivityAdapter.getCount();
    }

    /**
     * Matches on id rather than object identity, so a reloaded copy of a selected item still
     * counts; an empty selection always gives false.
     */
    public boolean isWdActivitySelect(WdActivity activity) {
        if (getSelectedWdActivities() == null || getSelectedWdActivities().isEmpty()) {
            return false;
        }
        for (WdActivity mactivity : getSelectedWdActivities()) {
            if (mactivity.id.equals(activity.id))
                return true;
        }
        return false;
    }

    /**
     * The selection list is owned by the WdFileManager, not by this object.
     */
    private List<WdActivity> getSelectedWdActivities() {
        return mWdFileManager.getSelectedWdActivities();
    }

    /**
     * Marks the host list busy only during a fling away from both ends, and saves the first
     * visible row when scrolling stops.
     */
    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                if(mWdActivityAdapter == null) {
                    return;
                }
                // On idle the busy flag is cleared and the rows are refreshed through the adapter.
                mActivity.setListBusy(false);
                mWdActivityAdapter.notifyDataSetChanged();
                mCurrentPosition = view.getFirstVisiblePosition();
            } else if (scrollState == SCROLL_STATE_FLING) {
                try {
                    // A fling that starts at the top row or already shows the last row is not
                    // busy, for example 50 rows with row 49 visible.
                    if (view.getFirstVisiblePosition() == 0
                            || view.getLastVisiblePosition() >= view.getAdapter().getCount() - 1) {
                        mActivity.setListBusy(false);
                    } else {
                        mActivity.setListBusy(true);
                    }
                } catch (Exception e) {
                    // If reading the positions fails, the list is marked not busy so it cannot
                    // stay busy after the error.
                    Log.e(TAG, e.getMessage(), e);
                    mActivity.setListBusy(false);
                }
            } else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                mActivity.setListBusy(false);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

        }
    };

    /**
     * Called when the file icon of an item has been clicked
     */
    public void onFileIconClick(View view, WdActivity activity) {
        // Acts like a long press on the icon, but a root item is only selected when a view is
        // given; a null activity does nothing.
        if (activity != null) {
            if (activity.isRoot()) {
                if (view != null) {
                    doSelect(activity, view);
                }
            } else {
                clickItem(activity);
            }
        }
    }

    /**
     * Key is the MD5 of the digit 5, the type and the current activity's full path, for example
     * type 2 with path /a hashes "52/a"; with no current activity the path is left out.
     */
    public String getKeyForSelectionVerify(int type) {
        StringBuilder builder = new StringBuilder();
        builder.append(5);
        builder.append(type);
        WdActivity currentActivity = mWdActivityAdapter.getCurrentActivity();
        if (currentActivity != null) {
            builder.append(currentActivity.fullPath);
        }
        return StringUtils.md5(builder.toString());
    }

    public boolean verifySelection(WdActivity activity) {
        // Only items with a downloaded file are checked: images against the photos tab key, audio
        // against the music tab key; anything else gives false.
        if(activity.getDownloadedFile() != null) {
            if (MimeTypeUtils.isImage(activity.getDownloadedFile())) {
                return mActivity.getMediaFragmentManager().checkSelection(mFolderFragment.getCurrentKeyForSelectionVerfiy(GlobalConstant.MDActivity.TAB_INDEX_PHOTOS) , GlobalConstant.MDActivity.TAB_INDEX_PHOTOS);
            } else if (MimeTypeUtils.isAudio(activity.getDownloadedFile())) {
                return mActivity.getMediaFragmentManager().checkSelection(mFolderFragment.getCurrentKeyForSelectionVerfiy(GlobalConstant.MDActivity.TAB_INDEX_MUSIC), GlobalConstant.MDActivity.TAB_INDEX_MUSIC);
            }
        }
        return false;
    }

    public void cleanSelection() {
        if (mWdActivityAdapter != null) {
            mWdActivityAdapter.cleanSelection();
        }
    }

    /**
     * The one-item menu arrays are built once, but both popup helpers are rebuilt on every call so
     * they anchor to the given view.
     */
    public void initMenu(View view) {
        if (mActionMenu == null) {
            mActionMenu = new DummyMenuItem[1];
            mActionMenu[0] = new DummyMenuItem(GlobalConstant.MDActivity.ACTION_CLEAR_ALL, mActivity.getString(R.string.clear_all));
        }

        if (mEditMenu == null) {
            mEditMenu = new DummyMenuItem[1];
            mEditMenu[0] = new DummyMenuItem(GlobalConstant.MDActivity.EDIT_DELETE,
                    mActivity.getString(R.string.edit_delete_tab));
        }

        mActionMenuHelper = new MenuPopupHelper(mActivity, view, mActionMenu, 0);
        mEditMenuHelper = new MenuPopupHelper(mActivity, view, mEditMenu, 0);

    }

    /**
     * Edit mode shows the delete menu; otherwise the clear-all menu shows, with its item visible
     * only when the list has rows. Failures, such as calling before initMenu, are logged and the
     * menu is not shown.
     */
    public void showPopupMenu(boolean delay) {
        try {
            if (mActivity == null) {
                return;
            }
            
            if (mActivity.getEditEnable()) {
                mEditMenuHelper.show(delay);
            } else {
                int count = mWdActivityAdapter.getCount();
                mActionMenu[0].setVisible(count > 0);
                mActionMenuHelper.show(delay);
            }
        } catch (Exception e) {
            Log.i(TAG, e.getMessage(), e);
        }
    }

    /**
     * Dismisses whichever helpers exist, so it can be called before initMenu.
     */
    public void hidePopupMenu() {
        if (mEditMenuHelper != null) {
            mEditMenuHelper.dismiss();
        }
        if (mActionMenuHelper != null) {
            mActionMenuHelper.dismiss();
        }        
    }

    /**
     * Reports the action menu only; the edit menu's state is not checked.
     */
    public boolean isMenuShowing() {
        if (mActionMenuHelper != null) {
            return mActionMenuHelper.isShowing();
        }
        return false;
    }

}
