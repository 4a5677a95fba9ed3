/*
 * Fetches the local users of a device in the background without a progress display, using the host
 * device from DeviceManager unless a device is given. Results go to the hosting activity when it
 * implements UsersFragment.UserEventListener and to an optional GetUsersCallBack, and both can
 * receive the same list.
 */
package com.selrovik.wd2go.ui.loader.share;

import android.app.Activity;
import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.LocalUser;
import com.selrovik.wd2go.ui.fragment.UsersFragment;
import com.selrovik.wd2go.util.Log;

import java.util.List;

/**
 * Get users on specified device
 * 
 * 
 */
public class GetUsersLoader extends AsyncLoader<Void, Void, List<LocalUser>> {

	private static final String tag = Log.getTag(GetUsersLoader.class);

	private Device mDevice;

	private GetUsersCallBack mCallBack;

	private String mErrorDescription;

	public interface GetUsersCallBack {
		public void onGetUsers(List<LocalUser> users);
	}

	public GetUsersLoader(Activity activity) {
		this(activity, DeviceManager.getInstance().getHostDevice());
	}

	public GetUsersLoader(Activity activity, Device device) {
		super(activity);
		this.mDevice = device;
		setShowProgress(false);
	}

	@Override
	protected List<LocalUser> doInBackground(Void... params) {
		try {
			return mWdFileManager.getDeviceUsers(mDevice);
		} catch (ResponseException e) {
			// Only ResponseException is caught; its description is saved for the toast in
			// onPostExecute and the method returns null.
			mErrorDescription = e.getDescription();
			Log.e(tag, e.getMessage(), e);
		}

		return null;
	}

	@Override
	protected void onPostExecute(List<LocalUser> users) {
		try {
			if (mErrorDescription != null && !mErrorDescription.isEmpty()) {
				Toast.makeText(mActivity, mErrorDescription, Toast.LENGTH_SHORT).show();
			}

			// Listeners are called even after a failure, so they must accept a null list.
			if (mActivity instanceof UsersFragment.UserEventListener) {
				((UsersFragment.UserEventListener) mActivity).onGetUsers(users);
			}

			if (mCallBack != null) {
				mCallBack.onGetUsers(users);
			}

			super.onPostExecute(users);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	/**
	 * The callback is read only in onPostExecute, so it must be set before the task completes.
	 */
	public void setCallBack(GetUsersCallBack callBack) {
		this.mCallBack = callBack;
	}
}
