/*
 * Deletes one share folder on a given device in the background while showing progress.
 */
package com.selrovik.wd2go.ui.loader.share;

import android.app.Activity;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.ShareLinkingAgent;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.AbstractAvatarActivity;
import com.selrovik.wd2go.util.Log;

/**
 * 
 * This loader used to delete share folder.
 *
 */
public class DeleteSharesLoader extends AsyncLoader<Void, Void, Boolean> {

	private static final String tag = Log.getTag(DeleteSharesLoader.class);

	private String mShareName;

	private Device mDevice;

	public DeleteSharesLoader(Activity activity, String shareName, Device device) {
		super(activity);
		setShowProgress(true);
		this.mShareName = shareName;
		this.mDevice = device;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {

			if (mWdFileManager == null) {
				mWdFileManager = ((AbstractAvatarActivity) mActivity).getWdFileManager();
			}

			ShareLinkingAgent linkAgent = mWdFileManager.getShareLinkAgent();
			// The result is whatever deleteShare returns; on an exception a ResponseException with
			// code 0 is recorded and null is returned, so onPostExecute can receive null as well
			// as true or false.
			return linkAgent.deleteShare(mDevice, mShareName);

		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
			addException(null, new ResponseException(0));
		}
		return null;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		try {
			// Exceptions from the base handling are logged at info level and not rethrown.
			super.onPostExecute(success);

		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
		}
	}
}
