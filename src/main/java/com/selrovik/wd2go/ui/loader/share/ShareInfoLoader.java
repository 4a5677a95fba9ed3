/*
 * Fetches the file list describing one share, either collaborative or not, as a background loader.
 * The result is null when no manager can be got from the application, or when the request throws,
 * in which case a ResponseException with code 0 is recorded through addException for the base
 * class to report. onCancelled clears the continue flag before cancelling.
 */
package com.selrovik.wd2go.ui.loader.share;

import android.app.Activity;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.ShareLinkingAgent;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.Log;

import java.util.List;

/**
 * <code>ShareInfoLoader</code> Loader class for getting share information from share link.
 */
public class ShareInfoLoader extends AsyncLoader<List, Integer, List<WdFile>> {

	private static final String tag = Log.getTag(ShareInfoLoader.class);
	private Activity mActivity;
	private String mShareName;
	private boolean mIsCollaborative;
	
	public ShareInfoLoader(Activity activity, String shareName, boolean isCollaborative) {
		super(activity, true);
		mActivity = activity;
		mShareName = shareName;
		mIsCollaborative = isCollaborative;
	}

	@Override
	protected List<WdFile> doInBackground(List... params) {
		List<WdFile> shares = null;
		try {
			isContinue.set(true);
			if (mWdFileManager == null) {
				mWdFileManager = ((WdFilesApplication) mActivity.getApplication()).getWdFileManager();
			}
			if (mWdFileManager == null) {
				return null;
			}
			Device mDevice = null;
			// The device of the share folder now open takes priority over the current device, so
			// share info is asked from the device that owns that folder.
			if(mWdFileManager.getCurrentShareFolder() != null){
				mDevice = mWdFileManager.getCurrentShareFolder().getDevice();
			}
			if (mDevice == null) {
				// fall back to the current device
				mDevice = mWdFileManager.getCurrentDevice();
			}
			ShareLinkingAgent agent = mWdFileManager.getShareLinkAgent();
			shares = agent.getShareInfo(mDevice, mShareName, mIsCollaborative);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
			addException(null, new ResponseException(0));
		}
		return shares;
	}
	
	@Override
	protected void onPostExecute(List<WdFile> result) {
		try {
			super.onPostExecute(result);
		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
		}
	}
	
	@Override
	protected void onCancelled() {
		isContinue.set(false);
		super.onCancelled();
	}
}
