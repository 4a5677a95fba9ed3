package com.selrovik.wd2go;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.AbstractActivity;
import com.selrovik.wd2go.ui.activity.AvatarOnBoardingActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.activity.setup.DeviceFirstSetupActivity;
import com.selrovik.wd2go.ui.widget.ProgressDialog;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AsyncLoader encapsulates AsyncTask. It fits for this purpose: showing loading dialog, and show error messages if any.
 * 
 * Classes inherits to this class basically should adapt these details: 
 *     1. Execute operation in doInBackground(Params... params). 
 *     2. Pass one or more resultExceptions to AsyncLoader for processing exceptions, see addException. 
 *     3. Message of loading dialog via setMessage(int). 
 *     
 * NOTE: For most time, it need to show error message on UI thread, onPostExecute is a good place for that.
 */
public abstract class AsyncLoader<Params, Progress, Result> {
    private static final String tag = Log.getTag(AsyncLoader.class);
    
	protected Activity mActivity;
	protected volatile MyAsyncTask mLoadTask;
	protected String mMessage;
	protected ProgressDialog.CancelListener mCancelListener;
	protected WdFilesApplication mApplication;
	protected WdFileManager mWdFileManager;
	protected volatile ProgressDialog mDialog;
	protected boolean mCancelable = true;
	protected boolean mInterrupt = false;
	protected boolean neverShowException = true;
	protected List<ResponseException> mExceptions = new ArrayList<ResponseException>();
	
	private boolean showProgress = true;
	
	// use this to notify the thread loop if it should continue
	protected AtomicBoolean isContinue = new AtomicBoolean(true);

	public AsyncLoader(Activity activity) {
		super();
		this.mActivity = activity;
		this.mApplication = (WdFilesApplication)activity.getApplication();
		this.mWdFileManager = this.mApplication.getWdFileManager();
        // Registered with the activity so it can reach its running loaders.
        if (activity instanceof AbstractActivity) {
            AbstractActivity aActivity = (AbstractActivity) activity;
            aActivity.addAsyncLoader(this);
        }
	}

	public AsyncLoader(Activity activity, boolean cancelable) {
		this(activity);
		this.mCancelable = cancelable;
	}

	public AsyncLoader(Activity activity, int resourceId) {
		this(activity);
		mMessage = activity.getString(resourceId);
	}

	/**
	 * resourceId: message ID, which will be shown as loading or progress dialog.
	 */
	public AsyncLoader(Activity activity, int resourceId, boolean cancelable) {
		this(activity, cancelable);
		mMessage = activity.getString(resourceId);
	}

	public AsyncLoader(Activity activity, String message) {
		this(activity);
		mMessage = message;
	}
	
	/**
	 * Cancels this task. Call with params false will not interrupt current
	 * thread.
	 * WARN: May called from multiple sources while some of which clearing mLoadTask reference, synchronized is needed.
	 */
	public final synchronized void cancel(boolean mayInterruptIfRunning) {
        AsyncLoader<Params, Progress, Result>.MyAsyncTask task = mLoadTask;
		if (task != null) { // avoid NPE
			Log.d(tag, String.format("mLoadTask.cancel(%s)", mayInterruptIfRunning));
			task.cancel(mayInterruptIfRunning);
			// Dismisses the dialog right away. The AsyncTask's own onCancelled dismisses it again
			// later, which is harmless because dismissDialog returns early once mDialog is null.
			onCancelled();
		}
	}

    protected void showExceptions() {
        if (!mExceptions.isEmpty()) {
            // A null activity makes the overload show a dialog.
            showExceptions(null, null);
        }
    }
	
	/**
	 * Call it to show errors against different devices
	 * 
	 * @param device
	 *            The device which response errors
	 * @param activity
	 *            If it is a MyDeviceActivity, it shows the errors itself;
	 *            otherwise a dialog is shown
	 * @return true if contains unauthorized error
	 */
	protected boolean showExceptions(Device device, Activity activity) {
		final Map<Integer, String> responseErrors = new LinkedHashMap<Integer, String>();
		boolean unauthorized = false;
		if (!mExceptions.isEmpty()) {
			for (int i = 0; i < mExceptions.size(); i++) {
				ResponseException re = mExceptions.get(i);
				String errorReasion = "";

				if (re.getStatusCode() == 404) {
					if (re.getFileName() == null) {
						String error = mActivity.getString(R.string.given_file_not_exists);
						errorReasion = error;
					} else {
						String error = mActivity.getString(R.string.given_file_not_exists, re.getFileName());
						errorReasion = error;
					}
				} else if (re.getStatusCode() == 403) {
					errorReasion = OrionDeviceResponseException.getDescription(403);
				} else {
					errorReasion = re.getMessage();
				}
				if (mExceptions.size() > 1) {
					errorReasion = String.valueOf(i + 1) + ". " + errorReasion;
				}

				// Entries are keyed by position, so errors that share a status code are all kept,
				// in list order.
				responseErrors.put(i, errorReasion);
				// 401: unauthorized
				if (re.getStatusCode() == 401) {
					unauthorized = true;
				}
			}
			// Anything other than a MyDeviceActivity gets a plain dialog. A MyDeviceActivity
			// receives the map of the errors in order.
			if (activity == null || !(activity instanceof MyDeviceActivity)) {
				List<String> values = new ArrayList<String>(responseErrors.values());
	            String[] items = new String[values.size()];
	            items = values.toArray(items);
	            DialogUtils.makeExceptionsDialog(mActivity, null, items, null).show();
			} else {
				MyDeviceActivity mdaActivity = (MyDeviceActivity) activity;
				mdaActivity.showResponseError(device, responseErrors);
			}
			// Emptied after display so the same errors are not shown twice.
			mExceptions.clear();
		}
		// This is cleared even when there was nothing to show.
		neverShowException = false;
		return unauthorized;
	}
	
	protected void setMessage(int id) {
		mMessage = mActivity.getString(id);
	}
	
	/**
	 * Add exceptions which generated after operations on resource file.
	 */
	protected void addException(String fileName, ResponseException re) {
		if (!mExceptions.isEmpty()) {
			boolean sameStatus = false;
			for (ResponseException exception : mExceptions) {
				// Only one entry is kept per status code. The existing entry takes the newest file
				// name, so for two 404s on "a" and "b" only "b" is reported.
				if (re.getStatusCode() == exception.getStatusCode()) {
					exception.setFileName(fileName);
					sameStatus = true;
					break;
				}
			}
			if (sameStatus) {
				return;
			}
		}

		re.setFileName(fileName);
		mExceptions.add(re);
	}

    /**
     * Add the <code>ResponseException</code> caused by network error to the list which are to be shown in dialog.
     *
     * @param re
     */
    protected void addNetworkErrorException(ResponseException re) {
        // A network error replaces everything queued so far, so it is shown alone.
        mExceptions.clear();
        mExceptions.add(re);
    }

	/**
	 * Add 'Forbidden move or copy a folder to its child' exception which
	 * generated when to do move or copy folder to child
	 */
	protected void addForbiddenMoveOrCopyFolderToChildException(String fileName,
			boolean isFolder) {
		String error;
		if (isFolder) {
			error = mActivity.getString(R.string.can_not_move_or_copy_folder_to_child,
					fileName);
		} else {
			error = mActivity.getString(R.string.can_not_move_or_copy_file_to_child,
					fileName);
		}
		// Custom codes (1, 2, 3, -10) are used for local errors.
		mExceptions.add(new ResponseException(GlobalConstant.StatusCodeConstant.FORBIDDEN_COPY_OR_MOVE_FOLDER_INSIDE_SELF, error));
	}

	/**
	 * Add 'Forbidden copy a folder on Sky Driver' exception
	 */
	protected void addForbiddenCopyFolderOnSkyDrive(String fileName) {
		String error;
			error = mActivity.getString(R.string.skydriver_not_support_folder_copy);
		mExceptions.add(new ResponseException(GlobalConstant.StatusCodeConstant.SKYDRIVER_NOT_SUPPORT_COPY_FOLDER, error));
	}
	
	/**
	 * Add 'copy or move destination file is exist' exception which generated
	 * when check destination file exist or not
	 */
	protected void addFileExistException(String fileName) {
		String error = mActivity.getString(R.string.dest_file_exist, fileName);
		mExceptions.add(new ResponseException(GlobalConstant.StatusCodeConstant.DEST_FILE_EXIST_EXCEPTION, error));
	}
	
	/**
	 * Add 'file size exceeded limit' exception.
	 */
	protected void addFileSizeLimitException(String fileName, String docFormat) {
		String error = mActivity.getString(R.string.file_size_exceeded_limit, fileName, docFormat);
		mExceptions.add(new ResponseException(GlobalConstant.StatusCodeConstant.FILE_SIZE_EXCEEDED_LIMIT, error));
	}

	protected abstract Result doInBackground(Params... params);

	/**
	 * Waits for the computation to complete, and then retrieves its result.
	 */
	public final synchronized Result get() throws InterruptedException,
			ExecutionException {
        MyAsyncTask task = mLoadTask;
		// Returns null when no task exists, and also after a run has finished, because mLoadTask
		// is cleared in onPostExecute.
		return task != null ? task.get() : null;
	}

	/**
	 * Indicates if this task has been cancelled; true when there is no task.
	 * 
	 * @see AsyncTask#isCancelled()
	 */
	public final synchronized boolean isCancelled() {
        MyAsyncTask task = mLoadTask;
		return task != null ? task.isCancelled() : true;
	}


	/**
	 * Gets or creates loading, progress dialog.
	 */
	public ProgressDialog getProgressDialog() {
		
		if (!isShowProgress()) {
			return null;
		}
		
		// The dialog is created once, so message and cancelable are read only at creation. A
		// setMessage call after that does not change a dialog that already exists.
		if (mDialog == null) {
			mDialog = new ProgressDialog(mActivity);
			mDialog.setTitle(null);
			if (mMessage != null) {
				mDialog.setMessage(mMessage);
			}
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(mCancelable);
			if (mCancelable) {
				mDialog.setCancelListener(new ProgressDialog.CancelListener() {
					
					@Override
					public void onCancelled() {
						// Cancelling the dialog interrupts the background thread.
						AsyncLoader.this.cancel(true);
					}
				});
			}
		}
		return mDialog;
	}

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled() {
		try {
			dismissDialog();
		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
		}
	}
	protected void onProgressUpdate(Progress... progresses) {
	}

	protected void dismissDialog() {
		ProgressDialog progressDialog = mDialog;
		if (progressDialog == null) {
			return;
		}
        // A horizontal dialog closed before reaching 100 counts as interrupted. In that case its
        // tag is left in place.
        mInterrupt = progressDialog.getProgress() != 100 && progressDialog.isHorizontalStyle();
        if (progressDialog != null && progressDialog.isShowing()) {
            if (!mInterrupt) {
                mDialog.setTag(null);
            }
            progressDialog.dismiss();
        }
        // Cleared so that the next getProgressDialog builds a fresh dialog with the current
        // message.
        mDialog = null;
	}
	
	
	/**
	 * Executes the task with the specified parameters.
	 */
	public final synchronized void execute(Params... params) {
		// Ignored while a task is running. mLoadTask is cleared on completion or cancel, which
		// allows a new run.
		if (mLoadTask == null) {
			mLoadTask = new MyAsyncTask();
			try {
				// From API 11 plain AsyncTask.execute runs tasks one at a time, so the thread pool
				// executor is used to let loaders run in parallel.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					mLoadTask.execute(params);
				} else {
					mLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
				}
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
				mLoadTask = null;
			}
		}
	}
	
    protected final void publishProgress(Progress... progresses) {
        // This is a no-op when no task is running or after it has finished.
        MyAsyncTask loadTask = mLoadTask;
        if (loadTask != null) {
            loadTask.doPublishProgress(progresses);
        }
    }
    
	public class MyAsyncTask extends AsyncTask<Params, Progress, Result> {

		protected MyAsyncTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			AsyncLoader.this.onPreExecute();
			try {
				ProgressDialog dialog = AsyncLoader.this.getProgressDialog();
				if (dialog != null) {
					dialog.show();
				}
			} catch (Exception e) {
				Log.w(tag, e.getMessage(), e);
			}
		}

		@Override
		protected Result doInBackground(Params... params) {
			try {
				return AsyncLoader.this.doInBackground(params);
			} catch (Exception e) {
				// Exceptions from the subclass are only logged, so onPostExecute receives null on
				// failure.
				Log.w(tag, e.getMessage(), e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Result result) {
			try {
			    Log.d(tag, ">> onPostExecute(result) <<");
				AsyncLoader.this.onPostExecute(result);
				AsyncLoader.this.dismissDialog();
				synchronized (this) {
					mLoadTask = null;
				}
			} catch (Exception e) {
				Log.w(tag, e.getMessage(), e);
			}
		}

		@Override
		protected void onCancelled() {
			try {
                Log.d(tag, ">> onCancelled() <<");
				AsyncLoader.this.dismissDialog();
				
				synchronized (this) {
					mLoadTask = null;
				}
				
			} catch (Exception e) {
				Log.w(tag, e.getMessage(), e);
			}
		}
		
		@Override
		protected void onProgressUpdate(Progress... progresses) {
			// Only the first value drives the dialog, and only when it is an Integer. The subclass
			// callback still gets every value.
			if (progresses != null && progresses.length > 0) {
				Progress progress = progresses[0];
				if (progress instanceof Integer) {
					ProgressDialog dialog = AsyncLoader.this.getProgressDialog();
					if (dialog != null) {
						int p = ((Integer)progress).intValue();
						// Skips redundant updates when the same percentage is published
						// repeatedly.
						if (p != dialog.getProgress()) {
							dialog.setProgress(p);
						}
					}
				}
					
			}
			
			AsyncLoader.this.onProgressUpdate(progresses);
		}
		
		protected void doPublishProgress(Progress... progresses) {
	        super.publishProgress(progresses);
		}
	}

	public boolean isShowProgress() {
		return showProgress;
	}

	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}
	
    /**
     * Checks the given devices for firmware upgrades on a background thread.
     */
    protected void checkForUpgradeDeviceFirmware(final List<Device> upgradeDevices) {
        // The flag is set before the check runs, not after it completes.
        mWdFileManager.setCheckedDeviceUpgrad(true);

        // upgrade firmware task runs at lowest priority
        Runnable command = new Runnable() {
            public void run() {
                // Lowers the priority of this background thread so the check competes less with
                // other work.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                // need upgrade?
                if (mActivity instanceof MyDeviceActivity && mWdFileManager != null && upgradeDevices != null
                        && !upgradeDevices.isEmpty() && !mWdFileManager.showDialogForUpgradeDevices(upgradeDevices, false).isEmpty()) {
                    MyDeviceActivity activity = (MyDeviceActivity) mActivity;
                    // Only shown while the first tab is selected.
                    if (activity.getCurrentTabIndex() == GlobalConstant.MDActivity.TAB_INDEX_CLOUD) {
                        List<Device> upgradeDevices = new ArrayList<Device>();
                        // Passes a copy so the dialog does not share the manager's list.
                        upgradeDevices.addAll(mWdFileManager.getUpgradeDevices());
                        activity.showDeviceUpgradeDialog(upgradeDevices);
                    }
                }
            }
        };
        new Thread(command).start();
    }

    /**
     * This devices are shown in device list and does not have autoUpload enabled need to
     * go to setup screen with auto-backup enabled prompt show
     *
     * @param activateDevice
     */
    
    public void activateDeviceUpload(Device activateDevice){
        //When device is auto-backup enable device or avatar sphere we need to activate it
        Log.d(tag, "IS EOS Enabled "+mWdFileManager.getConfiguration().getEOSEnabledFlag());
        // Avatar devices, or any device when the EOS flag is set, go straight to the device list.
        if((activateDevice.isAvatarDevice())||(mWdFileManager.getConfiguration().getEOSEnabledFlag())){
            goToMyDeviceActivity();
        } else if (activateDevice.isOrionDevice() && !activateDevice.isAvatarDevice() && !hasAutoUploadEnabled()) {
            // The host device is set before the setup screen is opened, even when setup is already
            // showing.
            DeviceManager.getInstance().setHostDevice(activateDevice);
            //If the current activity not DeviceFirstSetupActivity goto DeviceFirstSetupActivity
            if(!(mActivity instanceof DeviceFirstSetupActivity)){
                goToSetupActivityWithUpload(activateDevice);
            }
        } else {
            // If the current activity is AvatarOnboarding activity/ DeviceFirstSetupActivity
            // need to finish, the device has been activated at this point
            if((mActivity instanceof AvatarOnBoardingActivity)){
                AvatarOnBoardingActivity avatarActivity = (AvatarOnBoardingActivity) mActivity;
                // An onboarding screen that is part of the first-setup flow only finishes,
                // returning to that flow instead of opening the device list.
                if(avatarActivity.isPartOfDeviceFirstSetupMainFlow()){
                    mActivity.finish();
                    return;
                }
            } else if (mActivity instanceof DeviceFirstSetupActivity) {
                // The setup screen finishes activation itself, so nothing else is done here.
                if (((DeviceFirstSetupActivity)mActivity).isActivating()) {
                    return;
                }
            }
            goToMyDeviceActivity();
        }
    }
    public void goToMyDeviceActivity(){
        Intent i = new Intent(mActivity, MyDeviceActivity.class);
        // Clears activities above an existing MyDeviceActivity instead of stacking a new one.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mActivity.startActivity(i);
        if (mActivity instanceof AbstractActivity) {
            ((AbstractActivity)mActivity).releaseViewFlow();
        }
        mActivity.finish();
        // Must follow finish() so the slide animation applies to this transition.
        mActivity.overridePendingTransition(R.anim.slide_left_in_medium,
                R.anim.slide_left_out_medium);
    }

    private void goToSetupActivityWithUpload(Device activateDevice) {
        Intent i = new Intent(mActivity, DeviceFirstSetupActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_LOGIN_DEVICE_UUID", activateDevice.getId());
        // Korra devices get their own auto-backup page.
        i.putExtra("com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_PAGE", activateDevice.isKorraDevice()?
                    "com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_AUTO_BACKUP_FOR_KORRA"
                    : "com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_AUTO_BACKUP");
        mActivity.startActivity(i);
        if (mActivity instanceof AbstractActivity) {
            ((AbstractActivity)mActivity).releaseViewFlow();
        }
        mActivity.finish();
        mActivity.overridePendingTransition(R.anim.slide_left_in_medium,
                R.anim.slide_left_out_medium);
    }
    
    public boolean hasAutoUploadEnabled() {
        List<Device> devices = mWdFileManager.getDevices();
        // True if any known device has auto-upload enabled, not just the one being activated.
        for (Device device : devices) {
            if (device.isAutoUploadEnabled()) { return true; }
        }
        return false;
    }

}
