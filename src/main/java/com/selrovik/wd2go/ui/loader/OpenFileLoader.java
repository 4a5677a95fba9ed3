/*
 * Downloads one file in the background behind a horizontal progress dialog, then hands the result
 * to the activity's share, open or open-with action. doInBackground takes the file from its
 * argument or from the activity's current action. It reuses the cached download record when that
 * record is already downloaded or local, and otherwise downloads the file with this loader as the
 * progress listener. The listener callbacks publish progress and return false once the task is
 * cancelled or the activity's network flag is false. The current action's direct-download flag is
 * raised in onPreExecute and lowered on completion, on success, or when Back closes the dialog.
 */
package com.selrovik.wd2go.ui.loader;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.model.ActionDoingSet;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.widget.ProgressDialog;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;

public class OpenFileLoader extends AsyncLoader<WdFile, Integer, WdActivity> implements WdProgressBarListener {
	private static final String tag = Log.getTag(OpenFileLoader.class);
	/**
	 * Error caught in doInBackground; onPostExecute clears the current action and shows it.
	 */
	private ResponseException re;
	private MyDeviceActivity mActivity ;
	private int tabIndex;
	
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	public OpenFileLoader(MyDeviceActivity context) {
		super(context, R.string.opening);
		mActivity = context;
	}
	
	public OpenFileLoader(MyDeviceActivity context, String message,int index) {
		this(context);
		mMessage = message;
		tabIndex = index;
	}
	
	public void setTitle(String message){
		mMessage = message;
	}

	@Override
	public ProgressDialog getProgressDialog() {
		// The dialog and its listeners are created once; later calls only refresh title and
		// message from mMessage, so setTitle takes effect on the next call.
		if(mDialog == null) {
			mDialog = new ProgressDialog(mActivity);
			mDialog.setTitle(mMessage); 
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL_PERCENT);
			mDialog.setMax(100);
			if(mMessage != null) {
				mDialog.setMessage(mMessage);
			}
			
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					if(mActivity.isPhone() == false){
						Log.i(tag, "************ DirectlyDownload END *****************");
					}
					// Any dismissal, including the Back handler below, cancels the task, and the
					// progress callbacks then see isCancelled as true.
					OpenFileLoader.this.cancel(true);
				}
			});
			
			mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Back is consumed here. Besides dismissing, it clears the activity's pending
					// action and resets the direct-download flag, which a plain dismissal does not
					// do.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
						mActivity.clearCurrentAction();
						setDownloadState(false);
						return true;
					}
					return false;
				}
			});
		} else {
			mDialog.setTitle(mMessage); 
			if(mMessage != null) {
				mDialog.setMessage(mMessage);
			}
		}
		return mDialog; 
	}
	
	@Override
	protected WdActivity doInBackground(WdFile... params) {
		WdActivity clipped = null;
		try {
			WdFile file = null;
			if ( params == null || params.length == 0 || params[0] == null) {
				file = mActivity.getCurrentAction().getWdFile();
			} else {
				file = params[0];
			}
			if ( file == null )
				return null;
			// mDialog is created only by getProgressDialog, which onPreExecute calls, so this line
			// depends on onPreExecute having run first.
			mDialog.setTag(file);  
			clipped = file.getWdActivityDownload();
			Log.format(tag, 
					"clipped.isFileCached(): %b, isCancelled(): %b, clipped: %s", 
					clipped == null ? false : clipped.isFileDownloaded(), isCancelled(), clipped);
			// Reads as null, or neither downloaded nor local. A record with isFileDownloaded true
			// skips the download and is returned as it is.
			if(clipped == null || !clipped.isFileDownloaded() && !clipped.isLocalFile()) {
				clipped = mWdFileManager.directlyDownload(file, this);
			}
			if(clipped == null) {
				return null;
			} 
			// An undownloaded or cancelled result is dropped unless it is a folder. A folder
			// passes through but still fails the isFileDownloaded test in onPostExecute, so
			// nothing is opened.
			if(clipped.isFileDownloaded() == false || isCancelled() == true) {
				if(clipped.isFolder == false) {
					return null;	
				}
			}
			return clipped;
		} catch(ResponseException e) {
			Log.e(tag, e.getMessage(), e);
			re = e;
		}
		return clipped;
	}

	@Override
	protected void onPreExecute() {
		getProgressDialog().setProgress(0);
		setDownloadState(true);
	}
	
	@Override
	protected void onPostExecute(WdActivity clipped) {
		if(clipped != null && clipped.isFileDownloaded() == true && isCancelled() == false) {
			ActionDoingSet todo = mActivity.getCurrentAction();
			int  action = todo.getAction();
			// The action to run is read from the activity's current action when the task finishes,
			// not from the file.
			switch(action) {
				case GlobalConstant.MDActivity.EDIT_SHARE : 
					mActivity.doShareFile(clipped);
					break;
				case GlobalConstant.MDActivity.EDIT_OPEN :
					mActivity.doOpenFile(clipped);
					break;
				case GlobalConstant.MDActivity.EDIT_OPEN_WITH :
					mActivity.doOpenWith(clipped);
					break;
				default:
					break;	
			}
			setDownloadState(false);
		} else {
			// A null result without an error, such as after a cancel, shows nothing and leaves the
			// current action set.
			if(re != null) {
				mActivity.clearCurrentAction();
				mActivity.showResponseError(re);	
			}
		}
	}

	public void setDownloadState(boolean isDownloading){
		ActionDoingSet currentAction = mActivity.getCurrentAction();
		if(currentAction != null){
			currentAction.setDirectDownloading(isDownloading);
		}
	}
	
	public boolean onPrepare(WdActivity clipped) {
		// Publishes the progress of a record that is already partly downloaded (downloadSize
		// against size) before the transfer starts.
		publishProgress(FileUtils.toProgress(clipped.downloadSize, clipped.size));
		return isCancelled() == false && mActivity.mNetworkConnected.get();
	}

	public boolean onProgress(WdActivity clipped, long processed) {
		publishProgress(FileUtils.toProgress(processed, clipped.size));
		return isCancelled() == false && mActivity.mNetworkConnected.get();
	}

	public boolean onCompleted(WdActivity clipped) {
		// Passes size against itself to publish full progress, and lowers the download flag before
		// onPostExecute runs.
		publishProgress(FileUtils.toProgress(clipped.size, clipped.size));
		setDownloadState(false);
		return isCancelled() == false;
	}

	public boolean onFailed(WdActivity clipped) {
		// Failure and warning both answer false, the same answer the other callbacks give once
		// cancelled.
		return false;
	}

	public boolean onWarning(WdActivity clipped) {
		return false;
	}

	@Override
	public void onTaskCountUpdate(int taskCount, WdActivity clipped) {}
}
