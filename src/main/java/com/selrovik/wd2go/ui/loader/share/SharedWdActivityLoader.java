/*
 * Loads the shared activity list below one parent and hands it to a fragment or the activity for
 * display. doInBackground picks the parent from the passed item, from the stored current activity
 * id on reload, or falls back to root, then sorts the list. onPostExecute stores the parent as the
 * current activity id and then refreshes the fragment when one was given, else the activity. The
 * fields clipped, childClipped and parentId carry state from doInBackground to onPostExecute, and
 * each run overwrites them.
 */
package com.selrovik.wd2go.ui.loader.share;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.fragment.ShareFragment;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Async loader used to fetch clipped data object
 *
 */
public class SharedWdActivityLoader extends AsyncLoader<WdActivity, Integer, List<WdActivity>> {
	
	private static final String tag = Log.getTag(SharedWdActivityLoader.class);
	/** Flag to indication reload */
	private AtomicBoolean mReload = new AtomicBoolean(false);
	/*Parent ID of clipped*/
	private String parentId;
	/** Clips to hold temp clipped object **/
	private WdActivity clipped, childClipped;
	private MyDeviceActivity mActivity;
	private ShareFragment mFragment;
	
	public SharedWdActivityLoader(MyDeviceActivity activity, boolean reload) {
		super(activity);
		this.mActivity = activity;
		setReload(reload);
		setShowProgress(false);
	}

	public SharedWdActivityLoader(MyDeviceActivity activity, ShareFragment fra, boolean reload) {
		this(activity, reload);
		this.mFragment = fra;
	}

	@Override
	protected List<WdActivity> doInBackground(WdActivity... params) {
		List<WdActivity> activityList = null;
		// Cleared each run so a child from an earlier run is not passed on when only one item is
		// given.
		childClipped = null;
		try {
			if(params == null || params.length == 0)
				clipped = null;
			else {
				clipped = params[0];
				if(params.length > 1)
					childClipped = params[1];
			}

			parentId = null;
			
			// Without an item: on reload the stored id is reused and its item looked up, otherwise
			// the list starts at root.
			if(clipped == null) {
				
				if(mReload.get()) {
					parentId = mWdFileManager.getCurrentActivityId(false);
					clipped = mWdFileManager.getClippedById(parentId);
				} else {
					parentId = "root";
				}
			} else {
				parentId= clipped.id;
			}
			
			Log.d(tag, "ClippedLoader >> parentId=" + parentId);
			
			activityList = mWdFileManager.getSharedList(parentId, "");
			CompareUtils.sort(activityList, CompareUtils.currentActiviyComparator);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
			mActivity.showResponseError(new ResponseException(0));
		}
		return activityList;
	}
	
	@Override
	protected void onPostExecute(List<WdActivity> result) {
		// Root is stored whenever clipped is null, including on a reload whose stored id found no
		// item; in that case parentId was used for the fetch but root is saved.
		if(clipped != null)
		mWdFileManager.setCurrentActivityId(parentId, false);
		else
			mWdFileManager.setCurrentActivityId("root", false);
		if (mFragment != null) {
			mFragment.refreshActivityAfterLoad(result, clipped, mReload.get());
		} else {
			mActivity.refreshActivityAfterLoad(result, clipped, childClipped);
		}
		
		super.onPostExecute(result);
	}
	
	public void setReload(boolean reload) {
		mReload.set(reload);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	
}
