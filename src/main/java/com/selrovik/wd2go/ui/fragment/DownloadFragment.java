/*
 * Drives the downloads list shown inside the device screen, as a plain controller that the host
 * activity calls into rather than as a platform fragment. Folder contents are loaded
 * asynchronously by OpenLocalFolderLoader, which hands its results back through
 * refreshLocalAfterLoad into the shared LocalAdapter. Selection state lives in the WdFileManager's
 * selected-locals list, so clearing or adding items here affects every other reader of that list.
 * Taps and long presses toggle selection and switch the activity into edit mode, and the edit
 * title and popup menus are then updated. initMenu must run before showPopupMenu, which otherwise
 * fails inside its catch and only logs.
 */
package com.selrovik.wd2go.ui.fragment;

import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.selrovik.ui.pulltorefresh.PullToRefreshListView;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.media.fragment.MusicPlayerFragment;
import com.selrovik.wd2go.media.listener.LoadMoreDataListener;
import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.adapter.LocalAdapter;
import com.selrovik.wd2go.ui.loader.OpenLocalFolderLoader;
import com.selrovik.wd2go.ui.widget.DummyMenuItem;
import com.selrovik.wd2go.ui.widget.FileItemView;
import com.selrovik.wd2go.ui.widget.ListViewHelper;
import com.selrovik.wd2go.ui.widget.MenuPopupHelper;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.util.Comparator;
import java.util.List;

public class DownloadFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private static String TAG = Log.getTag(DownloadFragment.class);
	private PullToRefreshListView pullToRefreshListView;
	private LocalAdapter mLocalAdapter;
	private MyDeviceActivity mActivity;
	private FolderListFragment mFolderFragment;
	private WdFileManager mWdFileManager;
	
	/**
	 * 选中文件夹条目的数量，默认值为0。
	 */
	private int mHasFolder;
	
	// 保存列表当前的position
	private int mCurrentPosition = 0;
	
	// Menus
	protected DummyMenuItem[] mActionMenu;
	/**
	 * Entries are filled by initMenu at fixed positions (0 open with, 1 rename, 2 delete, 3 copy,
	 * 4 save as, 5 info), and changeEditTitleButtons depends on that order.
	 */
	protected DummyMenuItem[] mEditMenu;
	protected DummyMenuItem[] mSortMenu;
	protected MenuPopupHelper mActionMenuHelper;
	protected MenuPopupHelper mEditMenuHelper;
	protected MenuPopupHelper mSortMenuHelper;
    
	/**
	 * If the music player was started from this page, the saved selection key is restored into the
	 * media manager. The adapter is then told which track is playing and whether it is playing, so
	 * the highlight survives re-creation.
	 */
	public DownloadFragment(MyDeviceActivity activity, PullToRefreshListView pullToRefreshListView, FolderListFragment folderFragment) {
		this.mActivity = activity;
		this.mFolderFragment = folderFragment;
		this.pullToRefreshListView = pullToRefreshListView;
		this.mWdFileManager = mActivity.getWdFileManager();
		this.mLocalAdapter = new LocalAdapter(mActivity, this);
		
		String playingPage = ((WdFilesApplication) mActivity.getApplication()).getPlayingPageName();
        if (! TextUtils.isEmpty(playingPage) && playingPage.equals(getClass().getName())) {
        	//Restore music selection.
        	String selectionKey = ((WdFilesApplication) mActivity.getApplication()).getPlayingSelectionKey();
        	mActivity.getMediaFragmentManager().setSelectionKey(selectionKey);
        	mLocalAdapter.setLastSelectFullPath(MusicPlayerFragment.player.getMusicIndex());
        	mLocalAdapter.updateMusicPlayState(MusicPlayerFragment.player.isPlaying() ? LoadMoreDataListener.PlayState.PLAY : LoadMoreDataListener.PlayState.CLOSE);
        }
	}

    /**
     * Forces a reload of the adapter's current folder, or of the top-level downloads list when it
     * has none, so the saved scroll position is reapplied after the load.
     */
    public void onResume() {
        WdActivity clipped = mLocalAdapter.getCurrentClipped();
        if (clipped != null) {
            loadLocalFileSystem(clipped, true);
        } else {
            loadLocalFileSystem(null, true);
        }
    }
    
	public void onPause() {
	}
	
	public void onStop() {
	}
	
    /**
     * Reattaching the adapter rebuilds the rows for the new configuration, and the saved first
     * visible position is then reapplied.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if(this.mLocalAdapter != null) {
            this.pullToRefreshListView.setAdapter(this.mLocalAdapter);
            this.pullToRefreshListView.getRefreshableView().setSelection(mCurrentPosition);
        }
        return;
    }
	
	/**
	 * Hides the tab cursor and locks page swiping, wires the list listeners, then forces a load.
	 */
	public void initStatus() {
		mActivity.showTabCursorLayout(false);
		mActivity.enableViewPageScroll(false);
		initListView();
		loadData(true);
	}

	/**
	 * Clears the manager's shared selection list as well as the local counters, then redraws so no
	 * row still shows as selected.
	 */
	public void reset() {
		mCurrentPosition = 0;
		mHasFolder = 0;
		getSelectedLocals().clear();
		mLocalAdapter.notifyDataSetChanged();
	}
	
	public void onSlideDrawerChange(boolean isOpened) {
		setDrawerTitle(mLocalAdapter != null ? mLocalAdapter.getCurrentClipped() : null);
		mActivity.showMenuIcon(mLocalAdapter != null && mLocalAdapter.getCount() > 1);
	}
	
	void setDrawerTitle(WdActivity currentClipped) {
		if(currentClipped != null) {
			mActivity.setDrawerTitle(currentClipped.name);
		}else{
			mActivity.setDrawerTitle(R.string.downloads);
		}
	}

	public MediaList generatePlayList(int openType, String fullPath) {
		return mLocalAdapter.getOpenUriList(mWdFileManager, openType, fullPath);
	}

    private void initListView() {
		pullToRefreshListView.setPullToRefreshEnabled(false);
        pullToRefreshListView.setAdapter(mLocalAdapter);
        pullToRefreshListView.getRefreshableView().setOnItemClickListener(this);
        pullToRefreshListView.getRefreshableView().setOnItemLongClickListener(this);
        pullToRefreshListView.getRefreshableView().setOnScrollListener(onScrollListener);
    }
    
    public void notifyDataSetChange() {
    	mLocalAdapter.notifyDataSetChanged();
    }
    
	/**
	 * A canceled folder always falls back to the top-level list. An empty adapter loads the
	 * manager's current folder. A filled adapter with forceLoad reloads the top level, and without
	 * it just reattaches the existing data. For example, a non-canceled folder with 8 rows and
	 * forceLoad false reloads nothing and only refreshes the title.
	 */
	public void loadData(boolean forceLoad) {
		WdActivity currentClipped = mWdFileManager.getClippedById(mWdFileManager.getLocalFolderId(false));
		if(currentClipped != null && currentClipped.status == GlobalConstant.WdActivityStatus.CANCELED) {
			loadLocalFileSystem(null, forceLoad);
		}else{
			if(mLocalAdapter.getCount() <= 0) {
				loadLocalFileSystem(currentClipped, forceLoad);
			}else{
				if(forceLoad) {
					loadLocalFileSystem(null, forceLoad);
				}else{
					pullToRefreshListView.setAdapter(mLocalAdapter);
					mLocalAdapter.notifyDataSetChanged();
					setDrawerTitle(currentClipped);
				}
			}
		}
	}
	
    /**
     * The load runs asynchronously, and its results arrive later in refreshLocalAfterLoad with the
     * same forceLoad flag.
     */
    private void loadLocalFileSystem(WdActivity dir, boolean forceLoad) {
        new OpenLocalFolderLoader(mActivity, this, forceLoad).execute(dir);
    }

    /**
     * A null list leaves the adapter's data untouched, but the menu icon, the no-content view
     * (shown for null or empty) and the backup panel are still updated. The title is left alone in
     * edit mode so the selection header is not overwritten. On a forced load a saved position
     * larger than the row count is reset, e.g. position 12 with 5 rows becomes 0.
     */
    public void refreshLocalAfterLoad(List<WdActivity> list, WdActivity curr, boolean forceLoad) {
        mLocalAdapter.setTabChangeLoad(false);
        if(list != null) {
            mLocalAdapter.setCurrentClipped(curr);
            mLocalAdapter.setClippeds(list);
            pullToRefreshListView.setAdapter(this.mLocalAdapter);
            if(curr == null && list.size() > 0) {
                WdFile parentPath = list.get(0).getWdFile().getParent();
                for(WdActivity activity : list) {
                    if(activity.getWdFile().getParent() == null) {
                        parentPath = null;
                        break;
                    }
                }
            }
            if(!mActivity.getEditEnable()) {
                setDrawerTitle(curr);
            }
            if(forceLoad) {
                if(mCurrentPosition > this.mLocalAdapter.getCount()) {
                    mCurrentPosition = 0;
                }
                pullToRefreshListView.getRefreshableView().setSelection(mCurrentPosition);
            }
        }
        mActivity.showMenuIcon(mLocalAdapter != null && mLocalAdapter.getCount() > 1);
        
        mFolderFragment.showNoContent(list == null || list.isEmpty());
        // 当前本地的列表更新后，备份状态栏不需要显示
        mActivity.hideBackingUpStatusPanel();
    }
    
    /**
     * Compares only sizes, so with no rows and nothing selected this returns true.
     */
    public boolean isAllSelect() {//条件：当前文件已全部选中
		return getSelectedLocals().size() == mLocalAdapter.getCount();
	}

    
	/**
	 * Null is ignored, and an item whose id is already selected is not added twice.
	 */
	public void setFileToSelectList(WdActivity wdFile) {
		if ( wdFile == null ) 
			return;
	    if( ! isLocalSelect(wdFile))
	    	getSelectedLocals().add(wdFile);
	}

    /**
     * The drawer is closed first and nothing else happens on that press. At the top level the
     * selection and list are cleared before leaving for either the device list or the cloud tab.
     * Inside a folder it moves up one level.
     */
    public void onBackPressed() {
    	WdActivity currentClipped = mLocalAdapter.getCurrentClipped();
    	if(mActivity.isDrawerOpen()){//先把DrawerMenu关闭
    		mActivity.closeDrawer();
    	}else{
    		if (currentClipped == null) {
    		    reset();
    			mLocalAdapter.setClippeds(null); //可以清空下载页面
    			if (mFolderFragment.needGo2DeviceList()) {
                    mFolderFragment.gotoDeviceList();
                }else{
                    mActivity.jumpTo(GlobalConstant.MDActivity.TAB_INDEX_CLOUD, true);
                }
            } else {
                gotoParent();
            }
    	}
	}
	
	public WdActivity getCurrentClipped() {
		return mLocalAdapter.getCurrentClipped();
	}
    
    /**
     * A parentId of "root" means the parent is the top-level list (null). Otherwise the parent is
     * looked up by id, and it is loaded without forcing.
     */
    private void gotoParent(){
        WdActivity currentClipped = mLocalAdapter.getCurrentClipped();
        WdActivity parent = "root".equals(currentClipped.parentId) ? null : mWdFileManager.getClippedById(currentClipped.parentId);
        mCurrentPosition = 0;//切换文件始终要新建一个ListView,可以设置为零
        loadLocalFileSystem(parent, false);
    }
    
    /**
     * Matches by id with a linear scan, so a different object with the same id counts as selected.
     */
    private boolean isLocalSelect(WdActivity item) {
		if ( getSelectedLocals() == null || getSelectedLocals().isEmpty() ) 
			return false;
		
	    for ( WdActivity file : getSelectedLocals()) {
			if ( file.id.equals(item.id)) {
				return true;
			}
		}
		return false;
	}

	private List<WdActivity> getSelectedLocals() {
		return mWdFileManager.getSelectedLocals();
	}
	

    public boolean showSort() {
        if(mLocalAdapter != null) {
            if(mLocalAdapter.getCount() > 1) {
                return true;
            }
        }
        return false;
    }

	/**
	 * The comparator is stored in the static CompareUtils field before sorting. The adapter's list
	 * is sorted in place and handed back so the view refreshes, and an empty list is left as is.
	 */
	public void sort(Comparator<WdActivity> c) {
	    CompareUtils.currentLocalComparator = c;
		List<WdActivity> datas = mLocalAdapter.getClippeds();
		if(! datas.isEmpty()) {
			CompareUtils.sort(datas, c);
			mLocalAdapter.setClippeds(datas);
		}
	}

	/**
	 * In edit mode a tap toggles selection, otherwise it opens a folder or the file. Opening a
	 * file records this page as the media playing page, which the constructor later checks to
	 * restore music state. Any exception is logged and swallowed.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {	
			WdActivity item = mLocalAdapter.getItem(position);
			if(mActivity.getEditEnable()){
				doSelect(item, view);
			}else if(item.isFolder) {
			    mCurrentPosition = 0;//切换文件始终要新建一个ListView,可以设置为零
				loadLocalFileSystem(item, false); //更新目录
			}else{
				mActivity.setCurrentAction(item, GlobalConstant.MDActivity.EDIT_OPEN);
			    mActivity.openWdActivity(item);  
			    mActivity.getMediaFragmentManager().setMediaPlayingPageName(getClass().getName());
			}
		} catch (Exception e) {
			Log.e(TAG, "onItemClick exception ", e);
		}
	}
	
	/**
	 * Always returns true, so the event is consumed even when nothing is selected. The refresh is
	 * stopped and the other-app flag cleared before any check. Views that are ListViewHelper
	 * instances, null views and an empty adapter are ignored, and any other long press selects the
	 * row, which enters edit mode through doSelect.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			mActivity.stopRefresh();
			mActivity.mFromOtherApp.set(false);
            if (view == null 
                    || (view instanceof ListViewHelper)
                    || (mLocalAdapter.getCount() == 0)) { 
                // when try to long click on empty in listview 
                return true; 
            } 
			WdActivity item =  mLocalAdapter.getItem(position);
			doSelect(item, view);
		} catch (Exception e) {
			Log.e(TAG, "onItemLongClick exception ", e);
		}
		return true;
	}
	
	/**
	 * The view passed in must be a FileItemView. Toggling adds or removes the item and adjusts the
	 * folder counter, and the first selection turns edit mode on. The row's visuals are updated,
	 * and changeEditTitleButtons runs last so it sees the new selection size.
	 */
	private synchronized void doSelect(WdActivity item, View child) {
		FileItemView itemView = (FileItemView)child;
		boolean isSelected = false;
        if(!isLocalSelect(item)) {
			getSelectedLocals().add(item);
			isSelected = true;
		    if(item.isFolder)
                mHasFolder++;
		} else {
		    getSelectedLocals().remove(item);
		    if(item.isFolder)
		        mHasFolder--;
		}
        if(!mActivity.getEditEnable() && getSelectedLocals().size() != 0){
        	mActivity.setEditEnable(true);
        }
		itemView.updateEditingSelectStatus(isSelected);
        itemView.invalidate();
        itemView.doRotate(isSelected);
        changeEditTitleButtons();
	}
	
	
	//更新编辑栏选中个数和相应按钮
	public void changeEditTitleButtons() {
	    try {
    		if (mActivity == null) {
    			return;
    		} 
    		boolean isDemo = mActivity.isDemo();
    		int localSize = getSelectedLocals().size();
    		
    		if (localSize <= 0) {
    			mActivity.setEditEnable(false);
    			return;
    		}	
    		mActivity.changeEditTitleButtons(localSize, false, false);
    		boolean signleOk = (localSize == 1) ? true : false;
    		boolean enableEditMenu = ! isDemo;
    		
    		//当选中多个文件时，“打开方式”只有在选中唯一文件时才显示
    		boolean singleSelectedLocalFile = signleOk && ! getSelectedLocals().get(0).isFolder;
    		
    		if ( mEditMenu != null ) {
    		    mEditMenu[0].setVisible(singleSelectedLocalFile);
    			mEditMenu[1].setVisible(signleOk && enableEditMenu);
    			mEditMenu[2].setVisible(enableEditMenu);
    			mEditMenu[3].setVisible(true);
    			mEditMenu[4].setVisible(signleOk);
    			mEditMenu[5].setVisible(signleOk);
    		}
    		mActivity.enableBreadcrumbButton(false);
	    } catch(Exception e) {
	        Log.e(TAG, "changeEditTitleButtons", e);
	    }
	}


	/*点击文件图标时切换选中状态*/
	public void onFileIconClick(View view, WdActivity file){
		if(view == null || file == null){
			return;
		}
		doSelect(file,view);
	}
		
	/**
	 * Builds the string of the constant 5, the type and the current folder's full path, then
	 * returns its MD5. For example, type 2 at the top level hashes "52", so the key changes with
	 * the folder being shown.
	 */
	public String getKeyForSelectionVerify(int type) {
		StringBuilder builder = new StringBuilder();
		
		builder.append(5);
		builder.append(type);
		
		WdActivity currentClipped = mLocalAdapter.getCurrentClipped();
		if(currentClipped != null) {
			builder.append(currentClipped.fullPath);
		}
		
		return StringUtils.md5(builder.toString());
	}
	
	/**
	 * Only downloaded images and audio are checked, each against the folder fragment's key for the
	 * photos or music tab. Any other file, or one with no downloaded file, returns false.
	 */
	public boolean verifySelection(WdActivity file) {
		if(file.getDownloadedFile() != null) {
			if(MimeTypeUtils.isImage(file.getDownloadedFile())) {
				return mActivity.getMediaFragmentManager().checkSelection(mFolderFragment.getCurrentKeyForSelectionVerfiy(GlobalConstant.MDActivity.TAB_INDEX_PHOTOS), GlobalConstant.MDActivity.TAB_INDEX_PHOTOS);
			}
			if(MimeTypeUtils.isAudio(file.getDownloadedFile())) {
				return mActivity.getMediaFragmentManager().checkSelection(mFolderFragment.getCurrentKeyForSelectionVerfiy(GlobalConstant.MDActivity.TAB_INDEX_MUSIC), GlobalConstant.MDActivity.TAB_INDEX_MUSIC);
			}
		}
		return false;
	}
	
	public void cleanSelection() {
		if(mLocalAdapter != null) {
			mLocalAdapter.cleanSelection();
		}
	}
	
    /**
     * When scrolling settles, the first visible row is saved and the rows are redrawn. A fling
     * marks the list busy only when it is neither at the top nor showing the last row. With 100
     * rows, first 10 and last 20 means busy, while first 0 means not busy. Errors and touch
     * scrolling clear the busy flag.
     */
    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			    if(mLocalAdapter != null) {
			        mActivity.setListBusy(false);
			    	mCurrentPosition = view.getFirstVisiblePosition();
			        mLocalAdapter.notifyDataSetChanged();
			    }
			} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			    // Scrolling due to fling in the screen, or scroll to
                // make the item visible if it is not fully visible.
                try {
                    if(view.getFirstVisiblePosition() != 0 && view.getLastVisiblePosition() < view.getAdapter().getCount() - 1) {
                    	mActivity.setListBusy(true);
					}else{
						mActivity.setListBusy(false);
					}
                } catch(Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    mActivity.setListBusy(false);
                }
			} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			    // Scrolling due to user scrolling the screen.
				mActivity.setListBusy(false);
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

    public LocalAdapter getLocalAdapter() {
        return mLocalAdapter;
    }

    /**
     * The item arrays are built once and reused, but the three popup helpers are recreated on
     * every call, anchored to the given view. The sort items become the sub-items of the single
     * action entry.
     */
    public void initMenu(View view) {
        if (mActionMenu == null) {
            mActionMenu = new DummyMenuItem[1];
            mActionMenu[0] = new DummyMenuItem(GlobalConstant.MDActivity.ACTION_SORT, mActivity.getString(R.string.sort));
        }
        if (mEditMenu == null) {
            mEditMenu = new DummyMenuItem[6];
            mEditMenu[0] = new DummyMenuItem(GlobalConstant.MDActivity.EDIT_OPEN_WITH, mActivity.getResources().getString(R.string.Open_with));
            mEditMenu[1] = new DummyMenuItem(GlobalConstant.MDActivity.EDIT_RENAME, mActivity.getResources().getString(R.string.edit_rename_tab));
            mEditMenu[2] = new DummyMenuItem(GlobalConstant.MDActivity.EDIT_DELETE, mActivity.getResources().getString(R.string.edit_delete_tab));
            mEditMenu[3] = new DummyMenuItem(GlobalConstant.MDActivity.EDIT_COPY, mActivity.getResources().getString(R.string.edit_copy_tab));
            mEditMenu[4] = new DummyMenuItem(GlobalConstant.MDActivity.EDIT_SAVE_AS, mActivity.getResources().getString(R.string.save_as));
            mEditMenu[5] = new DummyMenuItem(GlobalConstant.MDActivity.EDIT_INFO, mActivity.getResources().getString(R.string.property));
        }
        if(mSortMenu == null) {
            mSortMenu = new DummyMenuItem[4];
            mSortMenu[0] = new DummyMenuItem(GlobalConstant.MDActivity.ACTION_SORT_NAME_AS, mActivity.getString(R.string.sort_by_filename));
            mSortMenu[1] = new DummyMenuItem(GlobalConstant.MDActivity.ACTION_SORT_NAME_DES, mActivity.getString(R.string.sort_by_filename_rev));
            mSortMenu[2] = new DummyMenuItem(GlobalConstant.MDActivity.ACTION_SORT_DATE_AS, mActivity.getString(R.string.sort_by_date));
            mSortMenu[3] = new DummyMenuItem(GlobalConstant.MDActivity.ACTION_SORT_DATE_DES, mActivity.getString(R.string.sort_by_date_rev));
            mActionMenu[0].setSubItems(mSortMenu);
        }
        mActionMenuHelper = new MenuPopupHelper(mActivity, view, mActionMenu, 0);
        mSortMenuHelper = new MenuPopupHelper(mActivity, view, mSortMenu, 0);
        mActionMenuHelper.setSortMenu(mSortMenuHelper);
        mEditMenuHelper = new MenuPopupHelper(mActivity, view, mEditMenu, 0);
    }

    /**
     * In edit mode the edit menu is shown. Otherwise the sort entry is visible only with more than
     * one row.
     */
    public void showPopupMenu(boolean showAnimation) {
        try {
            if(mActivity == null) {
                return;
            }
            if(mActivity.getEditEnable()) {
                mEditMenuHelper.show(showAnimation);
            } else {
                boolean sort = mLocalAdapter.getCount() > 1;
                mActionMenu[0].setVisible(sort);
                mActionMenuHelper.show(showAnimation);
            }
        } catch(Exception e) {
            Log.i(TAG, e.getMessage(), e);
        }
    }

    public void hidePopupMenu() {
        if(mEditMenuHelper != null) {
            mEditMenuHelper.dismiss();
        }
        if(mActionMenuHelper != null) {
            mActionMenuHelper.dismiss();
        }
    }

    /**
     * Reports only the action menu, so an open edit menu returns false.
     */
    public boolean isMenuShowing() {
        if(mActionMenuHelper!=null){
            return mActionMenuHelper.isShowing();
        }
        return false;
    }
    
    public void setWithAnimation(boolean needAnimation) {
    }

	/**
	 * Syncs the adapter's play indicator with the player, and a missing player counts as closed.
	 */
	public void cleanMusicState() {
		if (mLocalAdapter != null) {
			mLocalAdapter.updateMusicPlayState((MusicPlayerFragment.player != null
													&& MusicPlayerFragment.player.isPlaying()) ? LoadMoreDataListener.PlayState.PLAY: 
																									LoadMoreDataListener.PlayState.CLOSE);
		}
	}
}
