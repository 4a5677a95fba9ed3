package com.selrovik.wd2go.ui.loader.share;

import android.app.Activity;
import android.text.TextUtils;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.ShareLinkingAgent;
import com.selrovik.wd2go.model.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for share loaders that must match requested users against users already on the device
 * before posting.
 */
public abstract class BasePrivateShareLoader<Params, Progress, Result> extends AsyncLoader<Params, Progress, Result> {
	public static final String TAG = "BasePrivateShareLoader";

	public BasePrivateShareLoader(Activity activity, boolean showProgress) {
		super(activity, showProgress);
	}

	public BasePrivateShareLoader(Activity activity, int processResId) {
		super(activity, processResId);
	}

	public BasePrivateShareLoader(Activity activity) {
		super(activity);
	}

	public BasePrivateShareLoader(Activity activity, int processResId, boolean showProgress) {
		super(activity, processResId, showProgress);
	}

	public BasePrivateShareLoader(Activity activity, String title) {
		super(activity, title);
	}

	/**
	 * create users if they don't exist
	 * 
	 * @param shareLinkAgent
	 * @param device
	 * @param usersToCreate
	 * @throws ResponseException
	 */
	protected void createUsers(ShareLinkingAgent shareLinkAgent, Device device, List<ShareLinkingAgent.CreateUser> usersToCreate) throws ResponseException {
		// Requested users whose emails match no device user. Only these are posted as new users.
		List<ShareLinkingAgent.CreateUser> listToPost = new ArrayList<ShareLinkingAgent.CreateUser>();
		List<ShareLinkingAgent.CreateUser> allUsers = shareLinkAgent.getAllUsers(device);
		// Requested users that matched an existing user, plus any further existing users that
		// share an address with the same request. This replaces usersToCreate at the end.
		List<ShareLinkingAgent.CreateUser> listToVerifyForReplace = new ArrayList<ShareLinkingAgent.CreateUser>();
		for (ShareLinkingAgent.CreateUser userToCreate : usersToCreate) {
			boolean userExists = false;

			if (userToCreate.getEmails() != null) {
				for (ShareLinkingAgent.CreateUser user : allUsers) {
					if (user.getEmails() != null) {
						// The copy keeps retainAll from changing the device user's own email list.
						// A non-empty result means at least one shared address.
						List<String> cloneEmailList = new ArrayList<String>(user.getEmails());
						cloneEmailList.retainAll(userToCreate.getEmails());
						if (!cloneEmailList.isEmpty()) {
							// The request takes its name fields only from the first match. Later
							// matches add the existing user itself.
							if (userExists) {
								// this is to avoid replacing a user again
								listToVerifyForReplace.add(user);
							} else {
								if (!TextUtils.isEmpty(user.getUserName())) {
									userToCreate.setUserName(user.getUserName());
								}
								if (!TextUtils.isEmpty(user.getFullName())) {
									userToCreate.setFullName(user.getFullName());
								}
								userExists = true;
								listToVerifyForReplace.add(userToCreate);
							}
						}
					}
				}
			}

			if (!userExists) {
				userToCreate.setUserName(null); // don't set the user name
				userToCreate.setFullName(null);
				listToPost.add(userToCreate);
			}

		}

		// This runs even when listToPost is empty.
		shareLinkAgent.postMultipleDeviceUsers(device, listToPost);
		// replace the original list with the one having 'pre-existing' user
		// names & fullNames
		usersToCreate.clear();
		// Afterwards usersToCreate holds the matched users, then the newly posted ones with the
		// user names the device gave them.
		usersToCreate.addAll(listToVerifyForReplace);
		usersToCreate.addAll(listToPost);
	}
}
