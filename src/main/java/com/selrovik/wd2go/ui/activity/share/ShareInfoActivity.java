/*
 * Shows the sharing details of the application's current share folder in a side drawer, and lets
 * the user invite recipients, revoke invitations or stop sharing. The activity reads the folder
 * from the application's file manager, asks Controller to load data, and Controller passes each
 * request to Manager, which starts a loader and returns its result through ManagerStateListener.
 * Controller then updates the info fragment, shows a toast and hides the progress dialog.
 * mStopSharing chooses between the info fragment and the stop-confirm fragment, and back presses
 * and the stop button flip it. finish() only closes the drawer, and the drawer listener ends the
 * activity once the drawer has closed.
 */
package com.selrovik.wd2go.ui.activity.share;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selrovik.ui.chips.recipientchip.DrawableRecipientChip;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.ShareLinkingAgent;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.AbstractFragmentActivity;
import com.selrovik.wd2go.ui.fragment.ShareInfoFragment;
import com.selrovik.wd2go.ui.fragment.StopConfirmFragment;
import com.selrovik.wd2go.ui.loader.share.DeleteShareAccessLoader;
import com.selrovik.wd2go.ui.loader.share.DeleteSharesLoader;
import com.selrovik.wd2go.ui.loader.share.GetUsersListForShare;
import com.selrovik.wd2go.ui.loader.share.ShareAccessLoader;
import com.selrovik.wd2go.ui.loader.share.ShareInfoLoader;
import com.selrovik.wd2go.ui.widget.ContactsChooser;
import com.selrovik.wd2go.ui.widget.StopSharingDialog;
import com.selrovik.wd2go.util.DisplayUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShareInfoActivity extends AbstractFragmentActivity implements View.OnKeyListener,
		ShareInfoFragment.ShareInfoFragmentListener, ContactsChooser.SharingListChangeListener, StopSharingDialog.StopSharingDialogListener{
	private static final String TAG = Log.getTag(ShareInfoActivity.class);
	/**
	 * initView checks this extra against the literal "show_stop", which is also this key's value,
	 * so that value opens the page on the stop-confirm fragment.
	 */
	public static final String SHOW_STOP_FRAGMENT = "show_stop";
	/**
	 * onActivityResult reacts to this request only when the result code equals
	 * SIGN_IN_SUCCESS_RESULT_CODE.
	 */
	public static final int SIGN_IN_REQUEST_CODE = 20;
    public static final int SIGN_IN_SUCCESS_RESULT_CODE = 10;
	
	/**
	 * Points at either mInfoFragment or mStopFragment and is set only by switchFragment;
	 * sharingListChanged acts only while it holds the info fragment.
	 */
	private Fragment mCurrentFragment;
	private ShareInfoFragment mInfoFragment;
	private StopConfirmFragment mStopFragment;
	/**
	 * These two flags are computed once in initView, and resetLayoutParams uses them to pick the
	 * drawer width and lock mode.
	 */
	private boolean mIsPhone;
	private boolean mIsLargePad;
	private DrawerLayout mDrawerLayout;
	private RelativeLayout mInfoLayout;
	/**
	 * Created on the first changeProgressBar call and reused afterwards.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * True while the stop-confirm fragment is, or should be, shown; it is set from the intent
	 * extra, by the stop button and by back presses.
	 */
	private AtomicBoolean mStopSharing = new AtomicBoolean(false);
	private Controller mInternalController;
	private Manager mInternalManager;
	private DrawerLayout.SimpleDrawerListener mDrawerListener = new DrawerLayout.SimpleDrawerListener() {
		
		@Override
		public void onDrawerClosed(View drawerView) {
			super.onDrawerClosed(drawerView);
			// Calls the superclass finish directly, because this class's finish only closes the
			// drawer and would never end the activity.
			ShareInfoActivity.super.finish();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_info_page);
		
		// initView must run first: it finds the views and reads the intent flag that
		// switchFragment uses to choose a fragment.
		initView();
		switchFragment();

		// Controller is built before Manager because Manager keeps it as its listener, and
		// Controller reaches Manager through mInternalManager, so both must be set before loading
		// starts.
		mInternalController = new Controller();
		mInternalManager = new Manager(mInternalController);

		WdFileManager fileManager = ((WdFilesApplication) getApplication()).getWdFileManager();
		WdActivity folder = fileManager.getCurrentShareFolder();

		// Both loads start together, and their results arrive independently through Controller
		// callbacks.
		mInternalController.loadRecipientsForShare(folder.name);
		mInternalController.loadShareInfo(folder.name);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// open drawer after 300ms
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mDrawerLayout.openDrawer(mInfoLayout);
			}
		}, 300);
	}
	
	@Override
	public void onConnectionChanged(final Boolean connected, String message) {
		super.onConnectionChanged(connected, message);
		// The fragment updates are posted with runOnUiThread, and each fragment is told only if it
		// is attached.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mInfoFragment != null && mInfoFragment.isAdded()) {
					mInfoFragment.onConnectionChanged(connected);
				}
				if (mStopFragment != null && mStopFragment.isAdded()) {
					mStopFragment.onConnectionChanged(connected);
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// A back press on the stop-confirm fragment returns to the info fragment; otherwise finish
		// closes the drawer, which then ends the activity.
		if (mStopSharing.get()) {
			mStopSharing.set(false);
			switchFragment();
		} else {
			finish();
		}
	}
	
	@Override
	public void sharingListChanged(List<DrawableRecipientChip> chips) {
		if (mCurrentFragment instanceof ShareInfoFragment) {
			// Builds one CreateUser per chip; chips with an empty value are skipped entirely.
			List<ShareLinkingAgent.CreateUser> users = new ArrayList<ShareLinkingAgent.CreateUser>(chips.size());
			
			for (DrawableRecipientChip chip : chips) {
				CharSequence emailSeq = chip.getValue();
				
				if (!TextUtils.isEmpty(emailSeq)) {
					ShareLinkingAgent.CreateUser user = new ShareLinkingAgent.CreateUser();

					String email = String.valueOf(emailSeq);

					if (!StringUtils.isEmpty(email)) {
						user.setEmails(Collections.singletonList(email));

						// user name is only derived from a valid e-mail address
						String userName = null;
						// The user name stays null unless the whole value matches the e-mail
						// pattern, and that null is still set on the user.
						if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
							userName = StringUtils.getEmailWithoutDomain(email);
						}

						if (!StringUtils.isEmpty(userName)) {
							// Any character other than an ASCII letter, digit, underscore or
							// hyphen becomes an underscore; for example, a kept part "jane.doe+x"
							// becomes "jane_doe_x".
							userName = userName.replaceAll("[^A-Za-z0-9_-]", "_");
						}
						user.setUserName(userName);
					}

					// A display name that is itself an e-mail address is shortened the same way as
					// the address.
					CharSequence nameSeq = chip.getEntry().getDisplayName();
					if (nameSeq != null) {
						String fullName = nameSeq.toString();
						if (!StringUtils.isEmpty(fullName)
								&& Patterns.EMAIL_ADDRESS.matcher(fullName).matches()) {
							fullName = StringUtils.getEmailWithoutDomain(fullName);
						}

						if (!StringUtils.isEmpty(fullName)) {
							// Removes every character except Unicode letters, digits, hyphen,
							// underscore, dot, apostrophe, semicolon, space and dollar; for
							// example, "Zoë (Work)" becomes "Zoë Work". The full name is set only
							// if something remains.
							fullName = fullName.replaceAll("[^\\p{L}0-9\\-_.\\'; $]", "");
						}

						if (!StringUtils.isEmpty(fullName)) {
							user.setFullName(fullName);
						}
					}

					users.add(user);
					
				}
			}
			WdActivity currentFolder = ((WdFilesApplication) getApplication()).getWdFileManager().getCurrentShareFolder();
			// The share name is null when there is no current share folder, and it is passed on as
			// null.
			String shareName = currentFolder != null ? currentFolder.name : null;
			mInternalController.addInvitation(shareName, users);
		}
	}	
	
	@Override
	public void finish() {
		// Every finish call, including the one after a successful share delete, goes through the
		// drawer close animation before the activity actually ends.
		mDrawerLayout.closeDrawers();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful sign-in reopens the contacts chooser, but every result then refreshes
		// the info fragment's connectivity state.
		if (requestCode == SIGN_IN_REQUEST_CODE) {
			// user has logged in
			if (resultCode == SIGN_IN_SUCCESS_RESULT_CODE) {
				// show the contacts chooser
				if (mInfoFragment != null && mInfoFragment.isAdded()) {
					mInfoFragment.showContactsChooser();
				}
			}
		}
		mInfoFragment.onConnectionChanged(getWdFileManager().getNetworkManager().hasConnectivity());
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The width is recomputed because the display width and the orientation change with
		// rotation.
		resetLayoutParams(newConfig.orientation);
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Both the down and the up events of the back key are consumed, and onBackPressed runs
		// only on the down event, so each press acts once.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				onBackPressed();
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void onStopSharing() {
		// The stop-confirm dialog callback deletes the share straight away without asking again.
		mInternalManager.deleteShare();
	}
	
	@Override
	public void onRevokeInvitationClicked(String email) {
		// The revoke request is sent only when a current share folder exists, and the e-mail
		// address is sent as the user name.
		WdFileManager fileManager = ((WdFilesApplication) getApplication()).getWdFileManager();
		WdActivity folder = fileManager.getCurrentShareFolder();

		if (folder != null) {
			mInternalController.revokeInvitation(folder.name, email);
		}
	}
	
	@Override
	public void changeProgressBar(boolean show) {
		// show and dismiss are guarded by isShowing, so repeated show or hide calls have no
		// further effect.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}
		if (mProgressDialog == null)
			return;
		if (show) {
			if (!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		} else {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}
	
	/**
	 * The first click switches to the stop-confirm fragment, and a click while that fragment is
	 * shown deletes the share.
	 */
	public void clickStopShareButton() {
		if (mStopSharing.get()) {
			onStopSharing();
		} else {
			mStopSharing.set(true);
			switchFragment();
		}
	}
	
	public List<ShareInfoFragment.InviteeEntity> getShareAccess(){
		return mInfoFragment.getShareAccess();
	}
	
	private void resetLayoutParams(int orientation) {
		ViewGroup.LayoutParams params = mInfoLayout.getLayoutParams();
		// For example, on a small tablet 1000 pixels wide the drawer becomes 333 pixels (integer
		// division) and unlocked, while a phone gets the full 1000 pixels, locked open.
		if (mIsPhone || (mIsLargePad && orientation == Configuration.ORIENTATION_PORTRAIT)) {
			// show at full screen in phone or large tablet at portrait orientation
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
			params.width = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
		} else {
			// show at 1/3 screen in small tablet or large tablet at landscape orientation
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			params.width = getApplicationContext().getResources().getDisplayMetrics().widthPixels / 3;
		}
		mInfoLayout.setLayoutParams(params);
	}
	
	private void initView() {
		mIsPhone = DisplayUtils.isPhone(this);
		mIsLargePad = DisplayUtils.isLargePad(this);
		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		mInfoLayout = (RelativeLayout)findViewById(R.id.share_info_layout);
		resetLayoutParams(getResources().getConfiguration().orientation);
		mDrawerLayout.setDrawerListener(mDrawerListener);
		mDrawerLayout.setOnKeyListener(this);
		if ("show_stop".equals(getIntent().getStringExtra(SHOW_STOP_FRAGMENT))) {
			mStopSharing.set(true);
		}
	}
	
	private void switchFragment() {
		// Each fragment is added only once and is afterwards just hidden or shown, so its state
		// survives switching. commitAllowingStateLoss avoids the exception thrown when committing
		// after the state has been saved.
		FragmentTransaction trants = getFragmentManager().beginTransaction();
		if (mStopSharing.get()) {
			// show stop sharing fragment
			if (mStopFragment == null) {
				mStopFragment = new StopConfirmFragment();
				trants.add(R.id.fragment_container, mStopFragment);
			}
			trants.setCustomAnimations(R.anim.slide_in_left_obj, R.anim.slide_out_right_obj);
			trants.hide(mInfoFragment);
			// The share access e-mail is copied into the stop fragment each time it is shown.
			mStopFragment.setEmail(mInfoFragment.getShareAccessEmail());
			mCurrentFragment = mStopFragment;
		} else {
			// show share detail fragment
			if (mInfoFragment == null) {
				mInfoFragment = new ShareInfoFragment();
				mInfoFragment.setListener(this);
				trants.add(R.id.fragment_container, mInfoFragment);
			} else {
				// The slide animation is used only when returning to an existing info fragment;
				// the first add has none.
				trants.setCustomAnimations(R.anim.slide_in_right_obj, R.anim.slide_out_left_obj);
			}
			if (mStopFragment != null)
				trants.hide(mStopFragment);
			mCurrentFragment = mInfoFragment;
		}
		trants.show(mCurrentFragment);
		trants.commitAllowingStateLoss();
	}
	
	@Override
	public void onBackClick() {
		
	}



	@Override
	public void onMenuClick() {
		
	}
	
	/**
	 * An untitled, centered dialog with a transparent background that does not close when touched
	 * outside. It swallows the back key, so only changeProgressBar(false) closes it.
	 */
	private class ProgressDialog extends Dialog {

		protected ProgressDialog(Context context) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.progress_dialog);
			ShareInfoActivity.this.setTheme(R.style.move_file_dialog);
			setCanceledOnTouchOutside(false);
			getWindow().setBackgroundDrawableResource(R.drawable.transparent);
			getWindow().getAttributes().gravity = Gravity.CENTER;

		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}

	}
	
	/**
	 * Starts one loader per request; each loader overrides onPostExecute to pass its result to
	 * mStateListener.
	 */
	private class Manager {

		private ManagerStateListener mStateListener;

		private Manager(ManagerStateListener stateListener) {
			mStateListener = stateListener;
		};

		private void deleteShare() {
			WdFilesApplication app = (WdFilesApplication) getApplication();
			final WdFileManager fileManager = app.getWdFileManager();
			// folder is dereferenced here, so a current share folder must exist when the share is
			// deleted.
			final WdActivity folder = fileManager.getCurrentShareFolder();
			// When the loader reports success, it removes the local database record for the
			// folder and then closes the page.
			new DeleteSharesLoader(ShareInfoActivity.this, folder.name, folder.getDevice()) {
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					// A false or null result counts as failure and keeps the local record.
					if (Boolean.TRUE.equals(result)) {
						fileManager.getDatabaseAgent().delete(folder);
						ShareInfoActivity.this.finish();
					} else {
						Toast.makeText(ShareInfoActivity.this, getString(R.string.failure),
								Toast.LENGTH_LONG).show();
					}
				}
			}.execute();
		}

		private void requestRecipientsForShare(final String shareName) {
			WdFilesApplication app = (WdFilesApplication) getApplication();
			new GetUsersListForShare(app.getMyDeviceActivity(), shareName) {
				@Override
				protected void onPostExecute(List<String> result) {
					super.onPostExecute(result);
					mStateListener.onRecipientsForShareResponse(shareName, result);
				}
			}.execute();
		}

		private void requestRevokeInvitation(final String shareName, final String username) {
			WdFilesApplication app = (WdFilesApplication) getApplication();
			new DeleteShareAccessLoader(app.getMyDeviceActivity(), shareName) {
				@Override
				protected void onPostExecute(Boolean result) {
					mStateListener.onRevokeInvitationResponse(result, shareName, username);
				}
			}.execute(Arrays.asList(username));
		}

		private void requestAddInvitation(final String shareName,
				final List<ShareLinkingAgent.CreateUser> users) {
			WdFilesApplication app = (WdFilesApplication) getApplication();
			WdActivity folder = app.getWdFileManager().getCurrentShareFolder();
			
			// True only when the folder has zero files and a folder count of exactly 1; for
			// example, 0 files and 1 folder gives true, 0 files and 2 folders gives false, and no
			// folder gives false.
			boolean emptyShare = folder != null ? folder.fileCount == 0 && folder.folderCount == 1
					: false; 
			
			new ShareAccessLoader(app.getMyDeviceActivity(), shareName, emptyShare) {
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					mStateListener.onAddInvitationResponse(result, shareName, users);
				}
			}.execute(users);
		}
		
		/**
		 * Returns false when there is no current share folder.
		 */
		private boolean checkIsCollaborative() {
			WdFilesApplication app = (WdFilesApplication) getApplication();
			WdFileManager fileManager = app.getWdFileManager();
			WdActivity share = fileManager.getCurrentShareFolder();
			if(share != null){
				return share.isCollaborativeShare();
			} else {
				return false;
			}
		}

		public void requestShareInfo(String shareName) {
			boolean isCollaborative = checkIsCollaborative();
			new ShareInfoLoader(ShareInfoActivity.this, shareName, isCollaborative) {

				@Override
				protected void onPostExecute(List<WdFile> result) {
					super.onPostExecute(result);
					mStateListener.onShareInfoResponse(result);
				}

			}.execute();

		}

	}

	/**
	 * The revoke and add entry points show the progress dialog before sending a request, and the
	 * matching responses hide it after updating the fragment; the two load methods show nothing,
	 * but onShareInfoResponse still hides the dialog.
	 */
	private class Controller implements ManagerStateListener {

		public void loadRecipientsForShare(String shareName) {
			mInternalManager.requestRecipientsForShare(shareName);
		}

		public void loadShareInfo(String shareName) {
			mInternalManager.requestShareInfo(shareName);
		}

		public void revokeInvitation(String shareName, String username) {
			changeProgressBar(true);
			mInternalManager.requestRevokeInvitation(shareName, username);
		}

		public void addInvitation(String shareName, List<ShareLinkingAgent.CreateUser> users) {
			changeProgressBar(true);
			mInternalManager.requestAddInvitation(shareName, users);
		}

		@Override
		public void onRecipientsForShareResponse(final String shareName,
				List<String> users) {
			mInfoFragment.updateRecipients(users);
		}

		@Override
		public void onRevokeInvitationResponse(boolean success, String shareName,
				String username) {
			if (success) {
				mInfoFragment.removeFromShareList(Arrays.asList(username));
				Toast.makeText(ShareInfoActivity.this,
						getString(R.string.toast_share_invitation_removed, username),
						Toast.LENGTH_LONG)
						.show();
			} else {
				Toast.makeText(ShareInfoActivity.this, getString(R.string.failure),
						Toast.LENGTH_LONG).show();
			}
			changeProgressBar(false);
		}

		@Override
		public void onAddInvitationResponse(boolean success,
				String shareName, List<ShareLinkingAgent.CreateUser> users) {
			if (success) {
				// A user whose e-mail failed the pattern has a null user name, and that null is
				// added here as it is.
				List<String> addUsers = new ArrayList<String>(users.size());
				for (ShareLinkingAgent.CreateUser user : users) {
					addUsers.add(user.getUserName());
				}
				
				((ShareInfoFragment) mCurrentFragment).addToShareList(addUsers);
				Toast.makeText(
						ShareInfoActivity.this,
						getString(R.string.toast_share_invitation_added,
								StringUtils.merge(addUsers)), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(ShareInfoActivity.this, getString(R.string.failure),
						Toast.LENGTH_LONG).show();
			}
			changeProgressBar(false);
		}

		@Override
		public void onChangeShareTypeResponse(String error, String permission) {
			changeProgressBar(false);
			// An empty or null error means success, and the new permission is shown in the toast.
			if (StringUtils.isEmpty(error)) {
				Toast.makeText(ShareInfoActivity.this,
						getString(R.string.toast_share_permission_changed, permission),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(ShareInfoActivity.this, error, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onShareInfoResponse(List<WdFile> result) {
			changeProgressBar(false);
			mInfoFragment.updateShareContents(result);
		}
	}

	/**
	 * The callbacks Manager uses to return loader results; Controller implements them and updates
	 * the UI.
	 */
	public interface ManagerStateListener {

		void onRecipientsForShareResponse(String shareName,
				List<String> users);

		void onRevokeInvitationResponse(boolean success, String shareName,
				String username);

		void onAddInvitationResponse(boolean success, String shareName,
				List<ShareLinkingAgent.CreateUser> user);

		void onChangeShareTypeResponse(String error, String permission);

		void onShareInfoResponse(List<WdFile> result);
		
	}

}
