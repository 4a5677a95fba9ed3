/*
 * Removes a list of users' access to one share on the current device, sending one request per
 * email. It turns editing off in the activity when the task finishes or is cancelled.
 */
package com.selrovik.wd2go.ui.loader.share;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.ShareLinkingAgent;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.List;

/**
 * 
 * This loader used to delete share access for a list of user {share account)
 */
public class DeleteShareAccessLoader extends AsyncLoader<List<String>, Void, Boolean> {

	private static final String tag = Log.getTag(DeleteShareAccessLoader.class);

	private MyDeviceActivity mActivity;

	private String mShareName;

	public DeleteShareAccessLoader(MyDeviceActivity activity, String shareName) {
		super(activity, true);
		this.mActivity = activity;
		this.mShareName = shareName;
	}

	@Override
	protected Boolean doInBackground(List<String>... userEmailMap) {
		// Starts true and turns false only on an exception, which also ends the loop at the first
		// failing request, so accesses removed before it stay removed.
		boolean result = true;
		try {
			if (userEmailMap == null || userEmailMap.length == 0)
				return false;
			List<String> listOfUserEMail = userEmailMap[0];

			isContinue.set(true);

			if (mWdFileManager == null) {
				mWdFileManager = mActivity.getWdFileManager();
			}

			if (mWdFileManager == null) {
				return false;
			}

			Device device = mWdFileManager.getCurrentDevice();

			ShareLinkingAgent linkAgent = mWdFileManager.getShareLinkAgent();

			for (String value : listOfUserEMail) {
				// Null or empty entries are skipped without a request.
				if (StringUtils.isEmpty(value))
					continue;
				linkAgent.deleteShareAccess(device, mShareName, value);
			}

		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
			addException(null, new ResponseException(0));
			result = false;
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
		// Edit mode is turned off on cancel as well as on completion, so the activity leaves it
		// whichever way the task ends.
		mActivity.setEditEnable(false);
		
		super.onCancelled();
	}
	
	
}
