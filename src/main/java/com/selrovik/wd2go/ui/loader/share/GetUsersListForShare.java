/*
 * Fetches in the background the list of user names with access to one share, asking the device of
 * the current share folder or, failing that, the current device.
 */
package com.selrovik.wd2go.ui.loader.share;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.Log;

import java.util.List;

public class GetUsersListForShare extends AsyncLoader<Void, Void, List<String>>{
	private static final String tag = Log.getTag(GetUsersListForShare.class);
	
	private MyDeviceActivity mActivity;
	
	private String mShareName;
	
	public GetUsersListForShare(MyDeviceActivity activity, String shareName) {
		super(activity);
		
		this.mActivity = activity;
		this.mShareName = shareName;
	}
	
	
	
	@Override
	protected List<String> doInBackground(Void... params) {
		try{
			isContinue.set(true);
			
			if (mWdFileManager == null) {
				mWdFileManager = mActivity.getWdFileManager();
			}
			
			// Returns null both when no file manager is available and after a ResponseException,
			// which is also recorded with code 0; other exception types are not caught here.
			if(mWdFileManager == null)
				return null;
			
			Device device = null;
			if(mWdFileManager.getCurrentShareFolder() != null){
				device = mWdFileManager.getCurrentShareFolder().getDevice();
			}
			
			// A share folder without a device also falls back to the current device.
			if (device == null) {
				device = mWdFileManager.getCurrentDevice();
			}
			
			List<String> listOfUsersName = mWdFileManager.getShareLinkAgent().getShareAccessList(device, mShareName);
			
			return listOfUsersName;
			
		}catch(ResponseException e){
			Log.e(tag, e.getMessage(), e);
			addException(null, new ResponseException(0));
		}
		return null;
	}

	@Override
	protected void onPostExecute(List<String> result) {
		try {
			super.onPostExecute(result);
			
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}
	
	
}
