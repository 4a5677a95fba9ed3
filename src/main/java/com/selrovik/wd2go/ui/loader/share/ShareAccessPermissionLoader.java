/*
 * Sets one share permission for a list of device user names in the background. doInBackground
 * takes the manager from the activity when needed, then calls updateShareAccess for each name in
 * order and stops at the first false reply, leaving later names untouched. On an exception it
 * keeps the component code of a ResponseException in compErrorCode and records a ResponseException
 * with code 0. onPostExecute and onCancelled both turn off the activity's edit mode.
 */
package com.selrovik.wd2go.ui.loader.share;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.ShareLinkingAgent;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.Log;

import java.util.List;

/**
 * <code>ShareAccessPermissionLoader</code> Loader class for set Share permission.
 */
public class ShareAccessPermissionLoader extends AsyncLoader<Void, Integer, Boolean> {

	private static final String tag = Log.getTag(ShareAccessPermissionLoader.class);
	private String mShareName;
	private MyDeviceActivity mActivity;
	List<String> mUserNameList;
	private String mSharePermission;
	private String compErrorCode;
	protected String linkURL;
	
	public ShareAccessPermissionLoader(MyDeviceActivity activity, String shareName, List<String> userNameList,
			String sharePermission) {
		super(activity, true);
		mActivity = activity;
		mShareName = shareName;
		mUserNameList = userNameList;
		mSharePermission = sharePermission;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Stays false for an empty name list, since the loop never runs; with names a, b and c
		// where b is refused, c is never updated and false is returned.
		boolean result = false;
		try {
			isContinue.set(true);
			if (mWdFileManager == null) {
				mWdFileManager = mActivity.getWdFileManager();
			}
			if (mWdFileManager == null) {
				return false;
			}
			Device mDevice = mWdFileManager.getCurrentDevice();
			ShareLinkingAgent agent = mWdFileManager.getShareLinkAgent();
			for (String userName : mUserNameList) {
				result = agent.updateShareAccess(mDevice, mShareName, userName,
						mSharePermission);
				if (!result) {
					return result;
				}
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
			result = false;
			if(e instanceof ResponseException){
				compErrorCode = ((ResponseException) e).getCompCode();
			}
			addException(null, new ResponseException(0));
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		try {
			super.onPostExecute(result);
			mActivity.setEditEnable(false);
		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
		}
	}
	
	@Override
	protected void onCancelled() {
		isContinue.set(false);
		mActivity.setEditEnable(false);
		super.onCancelled();
	}
}
