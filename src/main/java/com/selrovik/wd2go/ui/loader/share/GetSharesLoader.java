/*
 * Loads the root-level shares of a list of devices as WdActivity entries and hands them to an
 * OnSharesLoadedCallBack. Without prefetching, it asks the server when there is connectivity and
 * reads the database only when offline. With prefetching, it first posts the cached entries to the
 * callback through the main-thread handler, then refreshes from the server and decides whether
 * onPostExecute should deliver the list again. Server results replace the cached rows and are
 * added to the WdFileSystem.
 */
package com.selrovik.wd2go.ui.loader.share;

import android.app.Activity;
import android.os.Handler;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.AbstractAvatarActivity;
import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GetSharesLoader extends AsyncLoader<Void, Void, Boolean> {

	private static final String TAG = Log.getTag(GetSharesLoader.class);

	private List<WdActivity> mShareActivities = new ArrayList<WdActivity>();

	private List<Device> mDeviceList;

	private String mPath;

	private Activity mActivity;

	private OnSharesLoadedCallBack mCallBack;

	private WdFileSystem wdFileSystem;

	private Handler mMainThreadHandler;

	/**
	 * Stays true unless a prefetch refresh found nothing new, in which case onPostExecute skips
	 * the second delivery.
	 */
	private boolean mCallbackNeeded;

	private boolean mPrefetchFromDb;

	public GetSharesLoader(List<Device> deviceList, Activity activity) {
	    this(deviceList, activity, false);
    }
	
	public GetSharesLoader(List<Device> deviceList, Activity activity, boolean shouldPrefetchFromDb) {
		super(activity);
        setShowProgress(false);
		this.mActivity = activity;
		this.mPath = "/";
		this.mDeviceList = deviceList;
		// The no-argument Handler binds to the looper of the thread running the constructor, so
		// the posted cache delivery runs on that thread.
		mMainThreadHandler = new Handler();
		mCallbackNeeded = true;
		this.mPrefetchFromDb = shouldPrefetchFromDb;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			boolean isNetworkAvailable = mApplication.getWdFileManager().getNetworkManager().hasConnectivity();
			if (mPrefetchFromDb) {
				List<WdActivity> wdfiles = loadSharesFromDB();
				if (wdfiles != null && !wdfiles.isEmpty()) {
					mShareActivities.addAll(wdfiles);
					//To avoid Concurrent Modification Exception , made a copy of mShareActivities
					final List<WdActivity> sharesToBePosted = new ArrayList<WdActivity>(mShareActivities);
					if (mCallBack != null) {
						mMainThreadHandler.post(new Runnable() {
							
							@Override
							public void run() {
								if (mCallBack != null) {
									mCallBack.onSharesLoaded(sharesToBePosted);
								}
							}
						});
					}
				}
				// When prefetching offline, the server step is skipped and mCallbackNeeded stays
				// true, so the callback receives the cached list twice: once posted here and once
				// from onPostExecute.
				if (isNetworkAvailable) {
					loadSharesFromServer();
				}
			} else {
				if (isNetworkAvailable) {
					loadSharesFromServer();
				} else {
					List<WdActivity> wdfiles = loadSharesFromDB();
					if (wdfiles != null && !wdfiles.isEmpty()) {
						mShareActivities.addAll(wdfiles);
					}
				}
			}

			return true;
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
			addException(null, new ResponseException(0));
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		if (mCallBack != null && mCallbackNeeded) {
			mCallBack.onSharesLoaded(mShareActivities);
		}
	}

	public void setDataLoadedCallBack(OnSharesLoadedCallBack callback) {
		this.mCallBack = callback;
	}

	private void loadSharesFromServer() throws ResponseException {
		if (mWdFileManager == null) {
			mWdFileManager = ((AbstractAvatarActivity) mActivity).getWdFileManager();
		}
		List<WdActivity> previousShares = null;
		// mShareActivities is never null, so when prefetching, previousShares is always a copy
		// (possibly empty), and the live list is cleared for the server results.
		if (mPrefetchFromDb && mShareActivities != null) {
			previousShares = new ArrayList<WdActivity>(mShareActivities);
			mShareActivities.clear();
		}
		boolean anyDeviceLoaded = false;
		for (Device device : mDeviceList) {
			try {
				wdFileSystem = ((WdFilesApplication) mActivity.getApplication()).getWdFileManager().getWdFileSystem(null);
				List<WdFile> sharesList = mWdFileManager.getShareLinkAgent().getShares(device, mPath);
				
				if(sharesList != null && sharesList.size() > 0) {
					// Cached rows are deleted only when the server returned at least one share, so
					// an empty answer leaves the database untouched.
					mWdFileManager.deleteSharedList("root", device.getId());
				}
				
				List<WdActivity> listWdactivity = new ArrayList<WdActivity>();
				if (sharesList != null && !sharesList.isEmpty()) {
					for (WdFile file : sharesList) {
						WdActivity activity = file.getWdActivity();
						listWdactivity.add(activity);
						wdFileSystem.addToWdActivity(activity);
					}
				}
				if (!listWdactivity.isEmpty()) {
					mShareActivities.addAll(listWdactivity);
				}
				anyDeviceLoaded = true;
			} catch (Exception ex) {
				// A failing device is logged and skipped, so the remaining devices are still asked
				// and anyDeviceLoaded stays false only when every device failed.
				Log.e(TAG, ex.getMessage());
			}
		}

		if (!anyDeviceLoaded && previousShares != null) {
			// No device answered, so the cached entries are kept.
			mShareActivities.addAll(previousShares);
		}

		if (mPrefetchFromDb && mShareActivities != null && previousShares != null) {
			boolean isListSizeDifferent = mShareActivities.size() != previousShares.size() ? true : false;
			boolean isListContentChanged = isListSizeDifferent;
			if (!isListSizeDifferent) {
				previousShares.removeAll(mShareActivities);
				isListContentChanged = previousShares.isEmpty() ? false : true;
			}

			// Delivery repeats only when the content changed or both lists are empty. Example: the
			// cache held A and B and the server returns A and B, so the sizes match, removeAll
			// empties the copy, nothing changed, the list is non-empty, and the value is false. If
			// the server returns A, B and C, isListContentChanged is true. Matching relies on
			// WdActivity equality.
			mCallbackNeeded = isListContentChanged ? true : isListSizeDifferent ? false : mShareActivities.isEmpty() ? true : false;
		}
	}

	public interface OnSharesLoadedCallBack {
		public void onSharesLoaded(List<WdActivity> sharedWdFiles);
	}

	private List<WdActivity> loadSharesFromDB() {
		// Only the first device's cached shares are read, and an empty device list throws here,
		// which makes the loader return false.
		return mWdFileManager.getSharedList("root", mDeviceList.get(0).getId());
	}
}
