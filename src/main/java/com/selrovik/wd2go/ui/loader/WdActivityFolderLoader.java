/*
 * Loads, off the UI thread, the activity entries under one parent entry, sorted, and hands them to
 * a registered listener or back to the device screen. doInBackground picks the parent id in one of
 * three ways: from the first passed-in entry, from the stored current id when reloading, or as
 * "root" otherwise. It then fetches and sorts that parent's children. onPostExecute saves the
 * chosen id as the current one and delivers the list. The fields clipped, childClipped and
 * parentId carry state from the background step to the post step, so both steps must run on the
 * same instance in that order.
 */
package com.selrovik.wd2go.ui.loader;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class WdActivityFolderLoader extends AsyncLoader<WdActivity, Integer, List<WdActivity>>   {
    private static final String tag = Log.getTag(WdActivityFolderLoader.class);
    private MyDeviceActivity mActivity;
    /**
     * Reload flag, set by the constructor or setReload. It is read in the background step to
     * choose the parent and again when the result is delivered.
     */
    private AtomicBoolean mReload = new AtomicBoolean(false);
    private String parentId;
    /**
     * When set, this listener receives the result in place of the activity's
     * refreshActivityAfterLoad.
     */
    OnResult resultCallBack;
    
    /**
     * Optional second parameter. It is not used for loading and is only passed on to
     * refreshActivityAfterLoad.
     */
    private WdActivity childClipped;

    public interface OnResult {
       void resultCallBack(List<WdActivity> wdActivityList, WdActivity clin, boolean isReload);
    }
    
    private List<WdActivity> mShareds = null;
    private WdActivity clipped;
    
    public WdActivityFolderLoader(MyDeviceActivity activity, boolean reload) {
        super(activity);
        mActivity = activity;
        setReload(reload);
        setShowProgress(false);
    }

    protected List<WdActivity> doInBackground(WdActivity... params) 
    {
        List<WdActivity> currentActivityList = null;
        // Reset so that a child from an earlier run on this instance is not reported with this
        // result.
        childClipped = null;
        
        try {
            //params[0] is parentClipped, params[1] is childClipped
            if (params == null || params.length == 0) {
                clipped = null;
            } else {
                clipped = params[0];
                if (params.length > 1)
                    childClipped = params[1];
            }
            
            parentId = null;
            if (clipped == null) {
            	// With no explicit parent, a reload reuses the last saved current id and looks up
            	// its entry so the caller gets it back; if the lookup yields null, clipped stays
            	// null.
            	if (mReload.get()) {                    
                    parentId = mWdFileManager.getCurrentActivityId(false);
                    clipped = mWdFileManager.getClippedById(parentId);
                } else {
                    parentId = "root";
                }
            } else {
                parentId = clipped.id;
            }
            
            Log.d(tag, "ClippedLoader >> parentId=" + parentId);           
            currentActivityList = mWdFileManager.getWdActivityList(parentId);
            CompareUtils.sort(currentActivityList, CompareUtils.currentActiviyComparator);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
            mActivity.showResponseError(new ResponseException(0));
        }
            
        return currentActivityList;
    }

    /**
     * Removes from wdFileList, in place, each entry whose id equals the id of some entry in
     * fileSharedEntries, and returns the same list. Matches are gathered first and removed
     * afterwards because removing inside the for-each loop would throw
     * ConcurrentModificationException. Example: ids [a, b, c] against shared [b] leave [a, c].
     */
    public List<WdActivity> removeShare(List<WdActivity> wdFileList, List<WdActivity> fileSharedEntries) {
        
        List<WdActivity> removeshareList = new ArrayList<WdActivity>();
        for (WdActivity f : wdFileList) {
            for (WdActivity fs : fileSharedEntries) {
              
                if (f.id.equals(fs.id))
                {
                    removeshareList.add(f);
                }
            }
        }
        
        if (removeshareList.size() > 0) {
            for (WdActivity f : removeshareList) {
                wdFileList.remove(f);
            }
        }
        
        return wdFileList;
    }

    @Override
    protected void onPostExecute(List<WdActivity> wdActivityList) {
        
        // parentId is saved only when a parent entry was resolved. Otherwise the current id goes
        // back to root, including a reload whose lookup found nothing.
        if (clipped != null) {
            mWdFileManager.setCurrentActivityId(parentId, false);
        } else {
            mWdFileManager.setCurrentActivityId("root", false);
        }
        
        if (resultCallBack != null) {
            resultCallBack.resultCallBack(wdActivityList, clipped, mReload.get());
        } else {

            mActivity.refreshActivityAfterLoad(wdActivityList, clipped, childClipped);
        }
        int shareSize = 0;
        if(mShareds!=null){
            shareSize = mShareds.size();
        }
        int listSize = 0;
        if (wdActivityList != null)
        	listSize = wdActivityList.size();
        super.onPostExecute(wdActivityList);
    }

    public void setReload(boolean blnReload) {
        mReload.set(blnReload);
    }
    
    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

	public void addResultListener(OnResult resultCallBack) {
        this.resultCallBack = resultCallBack;

    }
}
