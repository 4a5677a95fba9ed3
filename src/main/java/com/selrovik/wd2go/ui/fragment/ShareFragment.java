/*
 * Shows the user's shares on sharing-capable devices in one pull-to-refresh list, which either
 * picks a device or lists that device's shares. loadData filters the devices. With exactly one
 * device it loads that device's shares at once; with several it shows a device list and waits for
 * a tap. A tap sets mCurrentDevice and starts GetSharesLoader, whose callback onSharesLoaded sorts
 * the results into the activity adapter and switches to the share list. mCurrentListType decides
 * the attached adapter, click handling and back navigation, and mDeviceClickLoading marks a
 * tap-started load so back can cancel it.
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
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.activity.share.ShareInfoActivity;
import com.selrovik.wd2go.ui.adapter.DeviceFolderListAdapter;
import com.selrovik.wd2go.ui.adapter.WdActivityAdapter;
import com.selrovik.wd2go.ui.loader.share.GetSharesLoader;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ShareFragment extends ActivityFragment
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		PullToRefreshBase.OnRefreshListener<ListView>, GetSharesLoader.OnSharesLoadedCallBack {

	private static String TAG = Log.getTag(ShareFragment.class);

	/**
	 * The two states of the single list view; setCurrentListType swaps the adapter and pull mode
	 * to match.
	 */
	enum ListType {
		DEVICE_LIST,
		SHARE_LIST,
	};

	private DeviceFolderListAdapter mDeviceListAdapter;

	private GetSharesLoader mSharesLoader;
	private ListType mCurrentListType;
	private List<Device> mShareDevices;
	private Device mCurrentDevice;
	private WdActivity mCurrentActivity;
	/**
	 * True while a share load started by tapping a device is running; onSharesLoaded and
	 * onBackPressed clear it.
	 */
	private boolean mDeviceClickLoading = false;
	/**
	 * When set, loadData returns at once and loads nothing.
	 */
	private boolean isSharedWithMe;

	public ShareFragment(MyDeviceActivity activity,
						 PullToRefreshListView pullToRefreshListView, FolderListFragment folderFragment) {
		super(activity, pullToRefreshListView, folderFragment);
	}

	@Override
	public void onResume() {
		// The current activity is re-read on each resume and passed to refreshSharesAfterLoad
		// after the next load. Shares reload only if the share list was already showing, so a
		// device list stays untouched.
		String id = mWdFileManager.getCurrentActivityId(false);
		mCurrentActivity = mWdFileManager.getClippedById(id);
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
	public void setDrawerTitle(WdActivity wdActivity) {
		mActivity.setDrawerTitle(R.string.shared_with_others);
	}

	@Override
	public void onSharesLoaded(List<WdActivity> sharedList) {
		// Cleared before refreshing so a later back press is not treated as cancelling a running
		// load.
		mDeviceClickLoading = false;
		refreshSharesAfterLoad(sharedList, mCurrentActivity);
	}

	@Override
	public void onSlideDrawerChange(boolean drawerChanged) {
		WdActivity wdActivity = null;
		if (mWdActivityAdapter != null) {
			wdActivity = mWdActivityAdapter.getCurrentActivity();
		}
		setDrawerTitle(wdActivity);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
		// Position indexes the list for the current type: the activity adapter for shares,
		// mShareDevices for devices, which is the order set into mDeviceListAdapter.
		if (mCurrentListType == ListType.SHARE_LIST) {
			WdActivity activity = mWdActivityAdapter.getItem(position);
			goToShareInfoPage(activity);
		} else if (mCurrentListType == ListType.DEVICE_LIST) {
			mDeviceClickLoading = true;
			mCurrentDevice = mShareDevices.get(position);
			loadShares();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
		// A long press acts as a plain click; returning true consumes it so no separate click also
		// fires.
		onItemClick(adapterView, view, position, l);
		return true;
	}

	@Override
	public void loadData(boolean fromLocal) {
		if(isSharedWithMe){
			return;
		}
		// Example: of three devices, if two support sharing the device list is shown; if one, its
		// shares load directly; if none, nothing changes.
		mShareDevices = getShareDevices();
		if (mShareDevices != null && !mShareDevices.isEmpty()) {
			if (mShareDevices.size() == 1) {
				mCurrentDevice = mShareDevices.get(0);
				loadShares();
			} else {
				if (mDeviceListAdapter == null) {
					mDeviceListAdapter = new DeviceFolderListAdapter(mActivity.getWdApplication());
				}
				mDeviceListAdapter.setDeviceList(mShareDevices, DeviceFolderListAdapter.ListType.SHARE_DEVICE_LIST);
				setCurrentListType(ListType.DEVICE_LIST);
			}
		}
	}

	@Override
	public void setSharedWithMe(boolean isSharedWithMe) {
		this.isSharedWithMe = isSharedWithMe;
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		mActivity.getWdApplication().mLoadShareFromServer.set(true);
		loadShares();
	}

	@Override
	public void onBackPressed() {
		if (mActivity.isDrawerOpen()) {
			mActivity.closeDrawer();
		} else {
			// The device is forgotten before any branch, including the one that defers to the
			// parent. A load still running from a tap is cancelled and the device list comes back.
			mCurrentDevice = null;
			if (mDeviceClickLoading) {
				setCurrentListType(ListType.DEVICE_LIST);
				mDeviceClickLoading = false;
				if (mSharesLoader != null) {
					mSharesLoader.cancel(true);
				}
			} else {
				if (isShareListShowing()) {

					// With a single device the share list was opened directly, so there is no
					// device list to go back to.
					if (mShareDevices != null && mShareDevices.size() > 1) {
						setCurrentListType(ListType.DEVICE_LIST);
						return;
					}
				}
				super.onBackPressed();
			}
		}
	}

	private void loadShares() {
		if (mCurrentDevice != null) {
			// The loader takes a list, so the one current device is wrapped in a new list.
			List<Device> shareDevices = new ArrayList<Device>();
			shareDevices.add(mCurrentDevice);
			mSharesLoader = new GetSharesLoader(shareDevices, mActivity);
			mSharesLoader.setDataLoadedCallBack(this);
			// Tap-started loads show the loader's own progress. Other loads, from resume, refresh
			// or a single device, use showLoadAnimation instead.
			mSharesLoader.setShowProgress(mDeviceClickLoading);
			boolean showAnimation = !mDeviceClickLoading;
			showLoadAnimation(showAnimation);
			mSharesLoader.execute();
		}
	}

	private void refreshSharesAfterLoad(List<WdActivity> wdActivitys, WdActivity currentActivity) {
		mWdActivityAdapter.setTabChangeLoad(false);
		if (wdActivitys != null && !wdActivitys.isEmpty()) {
			// Sorted in place by clipped name before the list is handed to the adapter.
			CompareUtils.sort(wdActivitys, CompareUtils.CLIPPED_NAME_COMPARATOR);
			wdActivitys.get(0).getWdFile().getParent();
		}
		mWdActivityAdapter.setActivitys(wdActivitys);

		setCurrentListType(ListType.SHARE_LIST);
		setDrawerTitle(currentActivity);
		showLoadAnimation(false);
		pullToRefreshListView.onRefreshComplete();
		// A null or empty result shows the folder fragment's no-content view.
		mFolderFragment.showNoContent(wdActivitys == null || wdActivitys.isEmpty());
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

	private void showLoadAnimation(boolean show) {
		ProgressCloud progressBar = mFolderFragment.mProgressBar;
		if (show) {
			// A pull refresh already running shows its own indicator, so nothing more is started.
			if (pullToRefreshListView.isRefreshing()) {
				return;
			}
			int count = pullToRefreshListView.getRefreshableView() == null ? 0 : pullToRefreshListView.getRefreshableView().getCount();
			// A non-empty share list uses the pull header as the spinner so rows stay visible.
			// Otherwise the ProgressCloud overlay is used; for example, a count of 0 starts the
			// cloud.
			if (count > 0 && mCurrentListType == ListType.SHARE_LIST) {
				pullToRefreshListView.setRefreshing();
			} else {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.start();
			}

		} else {
			progressBar.reset();
			progressBar.setVisibility(View.GONE);
			pullToRefreshListView.onRefreshComplete();
		}
	}

	private void setCurrentListType(ListType currentListType) {
		this.mCurrentListType = currentListType;
		// The list may have been hidden elsewhere, so switching type makes it visible again.
		if (pullToRefreshListView.getVisibility() == View.GONE) {
			pullToRefreshListView.setVisibility(View.VISIBLE);
		}
		ListAdapter listAdapter = pullToRefreshListView.getRefreshableView().getAdapter();
		if (mCurrentListType == ListType.DEVICE_LIST) {
			pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
			mFolderFragment.showNoContent(false);
			showLoadAnimation(false);
			// The adapter is replaced only when the attached one is of another class, so an
			// already attached adapter is not reset. The device list also disables pulling.
			if (!(listAdapter instanceof DeviceFolderListAdapter)) {
				pullToRefreshListView.setAdapter(mDeviceListAdapter);
			}
		} else if (mCurrentListType == ListType.SHARE_LIST) {
			pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			if (!(listAdapter instanceof WdActivityAdapter)) {
				pullToRefreshListView.setAdapter(mWdActivityAdapter);
			}
		}
	}

	private List<Device> getShareDevices() {
		List<Device> allDevices = mWdFileManager.getDevices();
		List<Device> filteredDevices = new ArrayList<Device>();
		for (Device device : allDevices) {
			// Only devices reporting sharing support are kept; the result is empty, never null,
			// when none match.
			if (device.isSharingSupported()) {
				filteredDevices.add(device);
			}
		}
		return filteredDevices;
	}

	private boolean isShareListShowing() {
		return mCurrentListType == ListType.SHARE_LIST;
	}

	private List<Device> getSharedDevicesWithMe() {
		return null;
	}
}
