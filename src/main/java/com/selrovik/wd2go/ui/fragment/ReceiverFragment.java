/*
 * Shows the shares that sharing-capable devices offer, drilling from a device list to a share list
 * and then to files, all in one pull-to-refresh list whose adapter and pull mode change with
 * ListType. loadData keeps only devices where isSharingSupported is true. With one such device it
 * loads that device's shares at once; with several it shows the device list first. loadShares runs
 * a GetSharesLoader for mCurrentDevice, and onSharesLoaded sorts the results, installs them and
 * switches to SHARE_LIST. mCurrentDevice must be set before loadShares, and mDeviceClickLoading
 * controls both the loading indicator and what Back does.
 */
package com.selrovik.wd2go.ui.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selrovik.ui.progresscloud.ProgressCloud;
import com.selrovik.ui.pulltorefresh.PullToRefreshBase;
import com.selrovik.ui.pulltorefresh.PullToRefreshListView;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.activity.share.ShareInfoActivity;
import com.selrovik.wd2go.ui.adapter.CloudAdapter;
import com.selrovik.wd2go.ui.adapter.DeviceFolderListAdapter;
import com.selrovik.wd2go.ui.adapter.WdActivityAdapter;
import com.selrovik.wd2go.ui.loader.share.GetSharesLoader;
import com.selrovik.wd2go.ui.loader.share.ShareInfoLoader;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ReceiverFragment extends ActivityFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, PullToRefreshBase.OnRefreshListener<ListView>,
        GetSharesLoader.OnSharesLoadedCallBack {

    private static String TAG = Log.getTag(ReceiverFragment.class);
    
    
	/**
	 * Which of three contents the shared list view shows; setCurrentListType maps each value to an
	 * adapter and a pull mode.
	 */
	public enum ListType {
        DEVICE_LIST, SHARE_LIST, FILE_LIST
    }

    /**
     * True from a device tap until its shares arrive or Back cancels the load; while true the
     * loader shows its own progress instead of this fragment's animation.
     */
    private boolean mDeviceClickLoading = false;
    /**
     * Null until the first setCurrentListType call, so onResume reloads nothing before a list has
     * been shown.
     */
    private ListType mCurrentListType;
    private WdActivity mCurrentActivity;
    private Device mCurrentDevice;
    private GetSharesLoader mSharesLoader;
    private DeviceFolderListAdapter mDeviceListAdapter;
    private List<Device> mShareDevices;

    public ReceiverFragment (MyDeviceActivity mActivity, PullToRefreshListView mListView, FolderListFragment mFolderFragment) {
        super(mActivity, mListView, mFolderFragment);
    }

    @Override
    public void onResume() {
        // mCurrentActivity is re-read on every resume, and the next share load passes it to
        // setDrawerTitle.
        String activityId = mWdFileManager.getCurrentActivityId(false);
        mCurrentActivity = mWdFileManager.getClippedById(activityId);
        // Only the share list is reloaded on resume; device and file lists stay as they are.
        if (mCurrentListType == ListType.SHARE_LIST) {
            loadShares();
        }
    }

    @Override
    public void initListView() {
        super.initListView();
        pullToRefreshListView.setPullToRefreshEnabled(true);
        pullToRefreshListView.setOnRefreshListener(this);
    }

    @Override
    public void setDrawerTitle(WdActivity mCurrent) {
        mActivity.setDrawerTitle( R.string.receiver);
    }

    @Override
    public void onSharesLoaded(List<WdActivity> results) {
        // Cleared before the refresh so later Back presses no longer treat a load as pending.
        mDeviceClickLoading = false;
        refreshSharesAfterLoad(results, this.mCurrentActivity);
    }

    @Override
    public void onSlideDrawerChange(boolean isSlide) {
        // Passes null when no activity adapter exists; setDrawerTitle here ignores its argument
        // and always uses the receiver title.
        WdActivity activity = (mWdActivityAdapter == null) ? null : mWdActivityAdapter.getCurrentActivity();
        setDrawerTitle(activity);
    }
    
    private void openWdFile(WdFile file) {
    	Log.e(TAG, "###### wdFile = " + file);
    	
		if (file == null) {
			return;
		}
		try {
			// Folders open in place; other files first record the EDIT_OPEN action, then open,
			// then give this class's name to the media fragment manager as the playing page.
			if (file.isFolder) { 
				Log.e(TAG, "###### 111 ######");
				mActivity.openFolder(file);
				Log.e(TAG, "###### 222 ######");
			} else {
				mActivity.setCurrentAction(file, GlobalConstant.MDActivity.EDIT_OPEN);
				mActivity.openWdFile(file);
				mActivity.
		    	   getMediaFragmentManager().setMediaPlayingPageName(getClass().getName());	
			}
		} catch (Exception e) {
			Log.e(TAG, "openWdFile exception ", e);
		}
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	
    	Log.e(TAG, "###### mCurrentListType = " + mCurrentListType);
    	
        if (mCurrentListType == ListType.SHARE_LIST || mCurrentListType == ListType.FILE_LIST ){
        	try {
	        	if (mCurrentListType == ListType.SHARE_LIST) {
	        		// A tapped share is resolved asynchronously by ShareInfoLoader; only the first
	        		// WdFile of a non-empty result is opened, once the loader finishes.
	        		final WdActivity activity = mWdActivityAdapter.getItem(position);
					ShareInfoLoader loader = new ShareInfoLoader(mActivity, activity.name, activity.isCollaborativeShare()) {
	                    
	                    @Override
	                    protected void onPostExecute(List<WdFile> result) {
	                        super.onPostExecute(result);
	                        if (result != null && !result.isEmpty()) {
	                            openWdFile (result.get(0));
	                        }
	                    }
	                };
	                loader.execute();
	        	}else {
	        		// In FILE_LIST the rows come from the folder fragment's file system adapter,
	        		// so the position indexes that adapter.
	        		final WdFile wdFile = this.mFolderFragment.getFileSystemAdapter().getItem(position);
	        		openWdFile (wdFile);
	        	}
        	}catch(Exception ex) {
        		Log.e(TAG, "onItemClick exception ", ex);
        	}
        } else if (mCurrentListType == ListType.DEVICE_LIST) {
            // Set before loadShares so the loader shows progress and the cloud animation stays
            // hidden: true gives setShowProgress(true) and showLoadAnimation(false).
            this.mDeviceClickLoading = true;
            mCurrentDevice = mShareDevices.get(position);
            loadShares();
        }        
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    	// A long press acts like a tap and returns true, consuming the event.
    	onItemClick (parent, view, position, id);
        return true;
    }

    @Override
    public void loadData(boolean fromSync) {
        mShareDevices = getShareDevices();

        // With no sharing-capable devices nothing changes, so the previous list type and adapter
        // remain.
        if (mShareDevices != null && !mShareDevices.isEmpty()) {
            if (mShareDevices.size() == 1) {
                mCurrentDevice = mShareDevices.get(0);
                loadShares();
            } else {
                // The device adapter is created once and reused; each load only replaces its
                // device list.
                if (mDeviceListAdapter == null) {
                    mDeviceListAdapter = new DeviceFolderListAdapter(mActivity.getWdApplication());
                }

                mDeviceListAdapter.setDeviceList(mShareDevices,
                        DeviceFolderListAdapter.ListType.SHARE_DEVICE_LIST);

                setCurrentListType(ListType.DEVICE_LIST);
            }
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Sets the application's mLoadShareFromServer flag before reloading the shares of
        // mCurrentDevice.
        mActivity.getWdApplication().mLoadShareFromServer.set(true);
        loadShares();
    }

    @Override
	public void onBackPressed() {
        // An open drawer takes the Back press and nothing else happens.
        if(mActivity.isDrawerOpen()) {
            mActivity.closeDrawer();
            return;
        }
        // Leaving any level but the file list forgets the chosen device.
        if (mCurrentListType != ListType.FILE_LIST) {
            mCurrentDevice = null;
        }
        // While a tapped device's shares are still loading, Back returns to the device list and
        // cancels that loader.
        if (mDeviceClickLoading) {
            setCurrentListType(ListType.DEVICE_LIST);
            mDeviceClickLoading = false;
            if (mSharesLoader != null) {
                mSharesLoader.cancel(true);
            }
        }else if ( mCurrentListType == ListType.FILE_LIST) {
        	 // Moves the file system's current folder up one level; if the parent belongs to a
        	 // share, the share list is reloaded instead of opening the parent as a folder.
        	 WdFileSystem wdFileSystem = mActivity.getWdFileSystem();
             WdFile parentFile = wdFileSystem.getCurrentFolder().getParent();
             wdFileSystem.setCurrentFolder(parentFile);
             if(parentFile.getWdActivity().isShare()){
            	 loadShares();
             }else {
              try {
				mActivity.openFolder(parentFile);
			} catch (Exception e) {
				Log.e(TAG, "openWdFile exception ", e);
			}
             }
        } else {
            // From the share list with two or more devices, Back returns to the device list; with
            // one device, or from the device list, the superclass handles it.
            if (isShareListShowing()) {
                if (mShareDevices != null && mShareDevices.size() > 1) {
                    setCurrentListType(ListType.DEVICE_LIST);
                    return;
                }
            }

            super.onBackPressed();
        }
    }

    private void loadShares() {
        // Without a selected device this does nothing; the loader gets a list holding only
        // mCurrentDevice.
        if (mCurrentDevice != null) {
            List<Device> deviceList = new ArrayList<Device>();
            deviceList.add(mCurrentDevice);

            mSharesLoader = new GetSharesLoader(deviceList, mActivity);
            mSharesLoader.setDataLoadedCallBack(this);
            // A device tap uses the loader's progress; other loads, such as resume or
            // pull-to-refresh, use showLoadAnimation.
            mSharesLoader.setShowProgress(mDeviceClickLoading);
            showLoadAnimation(!mDeviceClickLoading);
            mSharesLoader.execute();
        }
    }

    private void refreshSharesAfterLoad(List<WdActivity> results, WdActivity currentActivity) {

        this.mWdActivityAdapter.setTabChangeLoad(false);

        if (results != null && !results.isEmpty()) {
            // Results are sorted in place before they reach the adapter, so shares appear in the
            // order CLIPPED_NAME_COMPARATOR gives.
            CompareUtils.sort(results, CompareUtils.CLIPPED_NAME_COMPARATOR);

            WdFile file = results.get(0).getWdFile();
            WdFile parentFile = file.getParent();
        }

        // Null results are passed through, and showNoContent then shows the empty state for null
        // or empty results alike.
        mWdActivityAdapter.setActivitys(results);

        setCurrentListType(ListType.SHARE_LIST);
        setDrawerTitle(currentActivity);

        showLoadAnimation(false);

        // Ends any pull-to-refresh gesture that onRefresh started.
        pullToRefreshListView.onRefreshComplete();
        mFolderFragment.showNoContent((results == null) || results.isEmpty());
        
        mActivity.hideBackingUpStatusPanel();
    }

    private void goToShareInfoPage(WdActivity activity) {
        if (activity != null) {
            mActivity.getWdFileManager().setCurrentShareFolder(activity);
            Intent intent = new Intent(mActivity, ShareInfoActivity.class);
            mActivity.startActivity(intent);

            mActivity.overridePendingTransition(R.anim.abc_fade_in, R.anim.fade_out_medium);
        }
    }
    
    private void showLoadAnimation(boolean isShow) {
        ProgressCloud loadingView = mFolderFragment.mProgressBar;
        // When showing, an indicator already running is left alone. A share or file list that has
        // rows uses the pull header so rows stay visible: a share list with 5 rows gets
        // setRefreshing. A device list or an empty list gets the full-screen ProgressCloud.
        if (isShow) {
            if (pullToRefreshListView.isRefreshing()) {
                return;
            }

            int count = 0;
            
            // A missing inner list view counts as 0 rows, which selects the ProgressCloud.
            count = pullToRefreshListView.getRefreshableView() == null ? 0 :
            	pullToRefreshListView.getRefreshableView().getCount();
                   
            if ((count > 0) && (mCurrentListType == ListType.SHARE_LIST || mCurrentListType == ListType.FILE_LIST)) {
            	this.pullToRefreshListView.setRefreshing();
            } else {
                loadingView.setVisibility(View.VISIBLE);
                loadingView.start();
            }
        } else {
            loadingView.reset();
            loadingView.setVisibility(View.GONE);
            pullToRefreshListView.onRefreshComplete();
        }
    }

    /**
     * The adapter is replaced only when the current one is of another class, so calling it again
     * with the same type keeps the installed adapter.
     */
    public void setCurrentListType(ListType type) {
        this.mCurrentListType = type;

        if (pullToRefreshListView.getVisibility() == View.GONE) {
        	pullToRefreshListView.setVisibility(View.VISIBLE);
        }

        ListAdapter currentAdapter = pullToRefreshListView.getRefreshableView().getAdapter();

        if (mCurrentListType == ListType.DEVICE_LIST) {
        	// The device list cannot be pulled, and the empty-state view and loading indicators
        	// are hidden.
        	pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
            mFolderFragment.showNoContent(false);
            showLoadAnimation(false);

            if (!(currentAdapter instanceof DeviceFolderListAdapter)) {
            	pullToRefreshListView.setAdapter(mDeviceListAdapter);
            }
        }else if (mCurrentListType == ListType.SHARE_LIST) {
            pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            if (!(currentAdapter instanceof WdActivityAdapter)) {
            	pullToRefreshListView.setAdapter(mWdActivityAdapter);
            }
        } else if (mCurrentListType == ListType.FILE_LIST){
        	
        	pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            // FILE_LIST installs the folder fragment's file system adapter unless the current
            // adapter is already a CloudAdapter.
            if (!(currentAdapter instanceof CloudAdapter)) {
                pullToRefreshListView.setAdapter(mFolderFragment.getFileSystemAdapter());
            }
        }
    }

    private List<Device> getShareDevices() {
        // Builds a new list in the manager's device order that holds only devices where
        // isSharingSupported is true.
        List<Device> devices = mWdFileManager.getDevices();
        List<Device> shareDeviceList = new ArrayList<Device>();
        for (Device device : devices) {
            if (device.isSharingSupported()) {
                shareDeviceList.add(device);
            }
        }
        return shareDeviceList;
    }

    private boolean isShareListShowing() {
    	return mCurrentListType == ListType.SHARE_LIST;
    }


}
