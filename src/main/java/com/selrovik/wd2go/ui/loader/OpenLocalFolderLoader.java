/*
 * Loads the downloaded items under one local folder on a background thread and passes them, with
 * the folder and an optional selected child, to the download fragment or the activity.
 * doInBackground resolves the folder from its first argument, from the last saved folder id when
 * reloading, or from root. It then drops entries whose files are gone from disk and sorts the
 * rest. The fields clipped and childClipped are written there and read by onPostExecute, which
 * also saves the folder id so a later reload can reopen it.
 */
package com.selrovik.wd2go.ui.loader;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.fragment.DownloadFragment;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fetch local files and folders that to be displayed in
 * {@link MyDeviceActivity} or Fragment
 */
public class OpenLocalFolderLoader extends AsyncLoader<WdActivity, Integer, List<WdActivity>> {

    private static final String tag = Log.getTag(OpenLocalFolderLoader.class);
    private MyDeviceActivity mActivity;
    private DownloadFragment mDownloadFragment;
    /**
     * Set on the calling thread through setReload and read on the worker thread. When true, a call
     * with no folder reopens the saved folder instead of root.
     */
    private AtomicBoolean mReload = new AtomicBoolean(false);
    private WdActivity clipped;
    private WdActivity childClipped;

    /**
     * Constructor of OpenLocalFolderLoader
     * 
     * @param context
     *            {@link MyDeviceActivity}
     */
    public OpenLocalFolderLoader(MyDeviceActivity context) {
        super(context);
        mActivity = context;
        setShowProgress(false);
    }

    public OpenLocalFolderLoader(MyDeviceActivity context, boolean isReload) {
        this(context);
        setReload(isReload);
    }

    public OpenLocalFolderLoader(MyDeviceActivity context, DownloadFragment fragment, boolean isReload) {
        this(context, isReload);
        mDownloadFragment = fragment;
    }

    @Override
    protected List<WdActivity> doInBackground(WdActivity... params) {
        List<WdActivity> folderItemList = null;
        childClipped = null;
        try {
            // params[0] is the folder to list and params[1], if present, the child to select. With
            // no arguments the folder is resolved below.
            if (params == null || params.length == 0) {
                this.clipped = null;
            } else {
                this.clipped = params[0];
                if (params.length > 1) {
                    childClipped = params[1];
                }
            }
            String parentId = null;
            if (this.clipped == null) {
                if (mReload.get()) {
                    // Reads the id that onPostExecute stored through setLocalFolderId(..., false).
                    // If that id is null, clipped stays null and the listing runs with a null
                    // parent id.
                    parentId = mWdFileManager.getLocalFolderId(false);
                } else {
                    parentId = "root";
                }
                if (parentId != null) {
                    WdActivity parentClipped = mWdFileManager.getClippedById(parentId);
                    // A saved id whose record no longer exists falls back to the root record.
                    if (parentClipped == null) {
                        parentId = "root";
                        parentClipped = mWdFileManager.getClippedById(parentId);
                    }
                    this.clipped = parentClipped;
                }
            } else {
                parentId = this.clipped.id;
            }
            Log.d(tag, "ClippedLoader >> parentId=" + parentId);
            folderItemList = mWdFileManager.getDownloadsList(parentId);
            // Removes from folderItemList while walking the result of a second getDownloadsList
            // call. Any item whose downloaded file no longer exists on disk is dropped.
            for (WdActivity item : mWdFileManager.getDownloadsList(parentId)){
            	if(!item.getDownloadedFile().exists()){
            		folderItemList.remove(item);
            	}
            }
            CompareUtils.sort(folderItemList, CompareUtils.currentLocalComparator);
            // Only landscape tablets keep a selected child. Its id comes from the argument or from
            // the value saved under the true key. It is replaced by the matching list item, or set
            // to null when no listed item has that id.
            if (mActivity.isLandscapePad()) {
                String selectedFileId = null;
                if (childClipped != null) {
                    selectedFileId = childClipped.id;
                } else {
                    selectedFileId = mWdFileManager.getLocalFolderId(true);
                }
                if (selectedFileId != null) {
                    boolean fileExists = false;
                    for (WdActivity item : folderItemList) {
                        if (item.id.equals(selectedFileId)) {
                            childClipped = item;
                            fileExists = true;
                            break;
                        }
                    }
                    if (!fileExists) {
                        childClipped = null;
                    }
                }
            } else {
                childClipped = null;
            }
        } catch (Exception e) {
            // On any failure a generic error with status 0 is shown, and whatever list was built
            // so far is returned, possibly null.
            Log.e(tag, e.getMessage(), e);
            mActivity.showResponseError(new ResponseException(0));
        }
        return folderItemList;
    }

    @Override
    protected void onPostExecute(List<WdActivity> result) {
        // The saved id, or root when no folder was resolved, is what a later reload in
        // doInBackground reads back.
        if (mWdFileManager != null) {
            if (clipped != null) {
                mWdFileManager.setLocalFolderId(clipped.id, false);
            } else {
                mWdFileManager.setLocalFolderId("root", false);
            }
        } else {
            Log.w(tag, "Threre is not instance of WdFileManager! Or It is root folder!");
        }
        // A fragment, when given, receives the reload flag; otherwise the activity receives the
        // selected child.
        if (mDownloadFragment != null) {
            mDownloadFragment.refreshLocalAfterLoad(result, clipped, mReload.get());
        } else {
            mActivity.refreshLocalAfterLoad(result, clipped, childClipped);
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
