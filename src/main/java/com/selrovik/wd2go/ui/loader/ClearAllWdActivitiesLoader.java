/*
 * Clears every activity entry through the file system obtained with a null device. When that
 * succeeds, it leaves edit mode, resets the current activity id to "root" and reloads the
 * activity. A failure is logged and yields false, so the post step then does nothing.
 */
package com.selrovik.wd2go.ui.loader;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.Log;

public class ClearAllWdActivitiesLoader extends AsyncLoader<String, Integer, Boolean> {
	protected static final String tag = Log.getTag(ClearAllWdActivitiesLoader.class);
	
	protected MyDeviceActivity mActivity;

	public ClearAllWdActivitiesLoader(MyDeviceActivity activity) {
		super(activity, false);
		mActivity = activity;
		
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// Starts true and turns false only when the delete throws.
		boolean isDeleteSuccess = true;
		try {
			mWdFileManager.getWdFileSystem(null).deleteAllWdActivities(true);
		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
			isDeleteSuccess = false;
		}
		
		return isDeleteSuccess;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		try {
			super.onPostExecute(result);
			if (result != null ) {
				if (result) {
					mActivity.setEditEnable(false);
					mWdFileManager.setCurrentActivityId("root", false);
					mActivity.reload();
					
				}
				
			} 
		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
		} 
	}
}
