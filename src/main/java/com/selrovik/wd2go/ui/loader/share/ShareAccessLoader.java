/*
 * Grants a list of users access to one share on the current device and emails each of them an
 * invitation, as a background loader. doInBackground first makes sure each user exists as a device
 * user, then posts share access for every user, with the permission chosen by the collaborative
 * flag, then creates one invitation email event per user. Any exception turns the result to false
 * and records a ResponseException with code 0 through addException. Both onPostExecute and
 * onCancelled switch the activity's edit mode off, so editing ends whether the work finishes or is
 * cancelled.
 */
package com.selrovik.wd2go.ui.loader.share;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.ShareLinkingAgent;
import com.selrovik.wd2go.core.ShareLinkingAgent.CreateUser;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.Log;

import java.util.List;
import java.util.Set;

/**
 * <code>ShareAccessLoader</code> Loader class for set Share permission.
 */
public class ShareAccessLoader extends BasePrivateShareLoader<List, Integer, Boolean> {

	private static final String tag = Log.getTag(ShareAccessLoader.class);
	private String mShareName;
	private MyDeviceActivity mActivity;
	boolean mIsCollaborativeShare = false;
	
	public ShareAccessLoader(MyDeviceActivity activity, String shareName, boolean isCollaborativeShare) {
		super(activity, true);
		mActivity = activity;
		mShareName = shareName;
		mIsCollaborativeShare = isCollaborativeShare;
	}

	@Override
	protected Boolean doInBackground(List... params) {
		boolean result = true;
		try {
			if (params == null || params.length == 0) {
				return false;
			}
			List<CreateUser> usersList = params[0];
			if (usersList == null || usersList.isEmpty()) {
				return false;
			}
			// Marks the task as running; onCancelled sets this back to false.
			isContinue.set(true);
			// Reuses a manager already set on the loader and only asks the activity for one when
			// none is set; with neither, the task ends with false.
			if (mWdFileManager == null) {
				mWdFileManager = mActivity.getWdFileManager();
			}
			if (mWdFileManager == null) {
				return false;
			}
			Device mDevice = mWdFileManager.getCurrentDevice();
			ShareLinkingAgent agent = mWdFileManager.getShareLinkAgent();
			// Emails already registered with the device, used by the older path below to skip
			// users who already have a device account.
			Set<String> emailsOfRegusteredWithDevice = agent.getDeviceUsersEmail(mDevice);
			// Newer devices take the whole list through createUsers; otherwise each unknown email
			// is posted one at a time, so with three users of whom one is registered, two
			// postDeviceUser calls are made, and a null reply only logs while the loop goes on.
			if (mDevice.isMyCloudOS21Supported()) {
				createUsers(agent, mDevice, usersList);
			} else {
				for(CreateUser user : usersList) {
					String email = user.getEmail();
					if(!emailsOfRegusteredWithDevice.contains(email)){
						String userName = user.getUserName();
						String firstName = user.getFullName();
						if (agent.postDeviceUser(mDevice, email, userName, firstName, null) == null) {
							Log.i(tag, "Could not create Device User for email "+email);
						}
					}
				}
			}
			
			String sharePermission = "RO";
			if(mIsCollaborativeShare){
				sharePermission = "RW";
			}
			// Access is posted for every user in the list, including those who were already device
			// users.
			for(CreateUser user : usersList) {
				String userName = user.getUserName();
				agent.postShareAccess(mDevice, mShareName, userName, sharePermission);
			}
			
			String csServerAddress = mWdFileManager.getOrionServerUrl();
			String csUserId = mDevice.deviceCSUserId;
			String csUserAuth = mDevice.deviceCSUserAuth;
			
			// The two credentials fall back together, so the invitation always uses an id and
			// auth code from the same account.
			if (csUserId == null || csUserAuth == null) {
				csUserId = mDevice.deviceUserId;
				csUserAuth = mDevice.deviceUserAuth;
			}
			// One invitation event is created per user, sent through the server address taken from
			// the manager.
			for(CreateUser user : usersList) {
				String email = user.getEmail();
				agent.createEmailEvent(mDevice, csServerAddress, "invitation2", email, mShareName,
						null, null, csUserId, csUserAuth);
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
			result = false;
			addException(null, new ResponseException(0));
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		try {
			super.onPostExecute(result);
			mActivity.setEditEnable(false);
		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
		}
	}
	
	@Override
	protected void onCancelled() {
		isContinue.set(false);
		mActivity.setEditEnable(false);
		super.onCancelled();
	}
}
