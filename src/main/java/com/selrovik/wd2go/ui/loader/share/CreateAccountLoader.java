/*
 * Creates a device user account in the background, picking one of four request paths by whether
 * the device is legacy and whether an admin password was supplied. Without an admin password a new
 * user is created and linked to the device; with one, the built-in "admin" account is updated with
 * the given email and password and then linked. The device returned by the linking call is kept,
 * and failures are recorded through addException rather than thrown.
 */
package com.selrovik.wd2go.ui.loader.share;

import android.app.Activity;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.ShareLinkingAgent;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.AbstractActivity;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

/**
 * Create local user account.
 * 
 */
public class CreateAccountLoader extends AsyncLoader<Void, Void, Boolean> {

	private String[] mParams;

	private static final String TAG = Log.getTag(CreateAccountLoader.class);

	/**
	 * The device returned by the linking call, marked as an email account whenever it is non-null.
	 */
	protected Device mDeviceWithCreatedUser;

	private Device mDevice;

	/**
	 * 
	 * @param activity
	 * @param option
	 *            [], 0 is email address, 1 is password, 2 is full name,
	 *            3 is level, 4 (optional) is admin password
	 */
	public CreateAccountLoader(Activity activity, String[] option) {
		super(activity);
		mParams = option;
	}

	/**
	 * 
	 * @param activity
	 * @param option
	 * @param device
	 */
	public CreateAccountLoader(Activity activity, String[] option, Device device) {
		this(activity, option);
		this.mDevice = device;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean result = false;
		try {
			// A null or empty array returns false without recording an error, while an array of
			// one to three entries throws on the index reads below and the generic catch records
			// it.
			if (mParams == null || mParams.length == 0)
				return result;

			String email = mParams[0];
			String password = mParams[1];
			String fullname = mParams[2];
			String level = mParams[3];

			String adminPassword = null;

			if (mParams.length > 4) {
				adminPassword = mParams[4];
			}

			isContinue.set(true);

			if (mWdFileManager == null) {
				mWdFileManager = ((AbstractActivity) mActivity).getWdFileManager();
			}

			if (mWdFileManager == null) {
				return result;
			}

			if (mDevice == null) {
				mDevice = mWdFileManager.getCurrentDevice();
			}

			ShareLinkingAgent linkAgent = mWdFileManager.getShareLinkAgent();

			if (mDevice.isLegacyDevice()) {
				if (StringUtils.isEmpty(adminPassword)) {

					// Legacy creation takes two calls: the first returns the new user id, where
					// null ends the task with false, and the second links that id to the device
					// with the full name.
					String userId = linkAgent.postLegacyCreateUser(mDevice, email, password);
					if (userId == null)
						return result;
					mDeviceWithCreatedUser = linkAgent.postLegacyDeviceUser(mDevice, userId, fullname);
					if (mDeviceWithCreatedUser != null) {
						result = true;
					}
				} else {
					// legacy devices get the password with all whitespace removed
					String passwordWithoutWhitespace = password.replaceAll("\\s+", "");
					// In both admin-password branches the result comes only from updateUser, and
					// the later linking call sets mDeviceWithCreatedUser without changing it.
					// Example: the password "my pass" is sent here as "mypass".
					result = mWdFileManager.updateUser(mDevice, "admin", passwordWithoutWhitespace, email, true);

					mDeviceWithCreatedUser = linkAgent.postLegacyDeviceUser(mDevice, "1", fullname);
				}
			} else {
				if (StringUtils.isEmpty(adminPassword)) {
					mDeviceWithCreatedUser = linkAgent.postDeviceUser(mDevice, fullname, email, password, level);
					if (mDeviceWithCreatedUser != null) {
						result = true;
					}
				} else {
					result = mWdFileManager.updateUser(mDevice, "admin", password, email, true);

					mDeviceWithCreatedUser = linkAgent.postDeviceUser(mDevice, fullname, email, password, level);
				}
			}

			if (mDeviceWithCreatedUser != null) {
				if (!mDeviceWithCreatedUser.emailAccount)
					mDeviceWithCreatedUser.emailAccount = true;
			}
		} catch (ResponseException e) {
			Log.e(TAG, e.getMessage(), e);
			addException(null, e);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
			addException(null, new ResponseException(ex));
		}

		return result;
	}

}
