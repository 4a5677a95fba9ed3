/*
 * Loads a folder on the selected remote device for the search view. In the background it reloads
 * the current folder or opens the given one, falling back to the current folder, and sorts the
 * result unless it is a paged list. On the UI thread the list goes to the SearchCompleteListener,
 * or the stored error is shown, with extra steps for a missing folder (404) and an authorization
 * failure (401).
 */
package com.selrovik.wd2go.ui.loader;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.pagelist.PageList;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.widget.SearchView;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;

public class SearchFolderLoader extends AsyncLoader<WdFile,Integer,ReleasableList<WdFile>> {
	private static final String tag = Log.getTag(SearchFolderLoader.class);
	/**
	 * When true the parameter is ignored and the current folder is reloaded.
	 */
	private boolean mReload;
	private MyDeviceActivity mActivity;
	/**
	 * mOldFolder is the folder current before the load; mFolder is the one loaded and passed to
	 * the listener.
	 */
	private WdFile mFolder, mOldFolder;
	private WdFileSystem mFileSystem;
	private boolean mIsBack;
	private SearchView.SearchCompleteListener mSearchCompleteListener;
	private ResponseException re;
	public SearchFolderLoader(MyDeviceActivity activity,boolean reload,SearchView.SearchCompleteListener listener, boolean isBack ) {
		super(activity);
		mReload = reload;
		mIsBack = isBack;
		mActivity = activity;
		mSearchCompleteListener = listener;
		// Fetched with a null argument; doInBackground checks that it and its device exist.
		mFileSystem = mWdFileManager.getWdFileSystem(null);
	}

	@Override
	protected ReleasableList<WdFile> doInBackground(WdFile... params) {
		ReleasableList<WdFile> files = null;
		try {
			// No file system, no device, or a Local device type returns null with no error, so
			// onPostExecute only runs the base step.
			if(mFileSystem == null || mFileSystem.getDevice()==null
					|| "Local".equalsIgnoreCase(mFileSystem.getDevice().deviceTypeId)) {
				Log.w(tag,"wdFileSystem is NULL!!! or no device selected");
				return null;
			}
			mOldFolder = mFileSystem.getCurrentFolder();
			if(mReload) {
				mFolder = mOldFolder;
				files = mFileSystem.reload(mFolder);
			} else {
				mFolder = (params != null && params.length != 0 && params[0] != null) ?
						params[0] : mOldFolder;
				files = mFileSystem.openFolder(mFolder, false, false);
			}
			if(isCancelled()) return null;
			// Paged lists keep their order; other lists are sorted with the current cloud
			// comparator.
			if(!(files instanceof PageList)) {
				CompareUtils.sort(files, CompareUtils.currentCloudComparator);
			}
		} catch(ResponseException e) {
			Log.e(tag,e.getMessage(),e);
			re = e;
		} catch(Exception e) {
			Log.e(tag,e.getMessage(),e);
			re = new ResponseException(e);
		}
		return files;
	}
	@Override
	protected void onPostExecute(ReleasableList<WdFile> files) {
		try{
			if(files != null) {
				if(mSearchCompleteListener != null) {
					mSearchCompleteListener.onSearchComplete(files,mFolder,mIsBack);
				}
			} else if(re != null) {
				// After the user closes the missing-folder error, a nested loader asks the file
				// system for a verified current folder; its result is not used here.
				if (re.getStatusCode() == 404){
					Runnable action = new Runnable() {
						@Override
						public void run() {
							new AsyncLoader<Boolean,Integer,WdFile>(mActivity) {
								@Override
								protected WdFile doInBackground(Boolean... params) {
									try {
										if (mFileSystem != null){
											return mFileSystem.getVerifiedCurrentFolder();
										}
									} catch (Exception e){
										Log.i(tag,e.getMessage(),e);
									}
									return null;
								}
								@Override
								protected void onPostExecute(WdFile file) {
								}
							}.execute();
						}
					};
					DialogUtils.error(mActivity, null,mApplication.getString(
						R.string.given_file_not_exists, mFolder.fullPath), action);
				} else if (re.getStatusCode() == 401){
					// With media support on the host the error is replaced by an avatar exception;
					// otherwise the host device is removed locally. The error is shown in both
					// cases.
					if( DeviceManager.getInstance().getHostDevice().isMediaSupported() ){
					  re = new ResponseException(GlobalConstant.StatusCodeConstant.AVATAR_EXCEPTION);
					} else {
					  mWdFileManager.removeLocalDevice(DeviceManager.getInstance().getHostDevice());
					}	
					mActivity.showResponseError(re);
				} else{
				mActivity.showResponseError(re);
				}
			}
			// The base step runs after the listener or the error display.
			super.onPostExecute(files);
		} catch(Exception e) {
			Log.i(tag, e.getMessage(),e);
		}
	}
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	
}
