/*
 * Base activity that the app's screens extend. It ties each screen's lifecycle to the shared file
 * manager, notification utilities and dialogs, and provides navigation back to the welcome,
 * device, sign-in and setup screens. Server errors reach the user through mHandler:
 * showResponseError packs the exception and callback into a message, and the handler shows an
 * alert and starts a connectivity check. onResume registers the activity as an HTTP connection
 * listener and notification target, and onDestroy removes both, releases the view-flow fragment
 * and drops dialogs. Layout helpers find the left and right panels after setContentView and adapt
 * them to phone, tablet and orientation. Most methods catch any exception and only log it.
 */
package com.selrovik.wd2go.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selrovik.musicplayer.MusicPlayerActivity;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.analytics.health.HealthChecker;
import com.selrovik.wd2go.chromecast.CastManager;
import com.selrovik.wd2go.http.WdHttpConnectionListener;
import com.selrovik.wd2go.media.fragment.MusicPlayerFragment;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.notification.NotificationManager;
import com.selrovik.wd2go.push.PushNotificationHandler;
import com.selrovik.wd2go.ui.activity.setup.AllDevicesSetupActivity;
import com.selrovik.wd2go.ui.activity.setup.DeviceFirstSetupActivity;
import com.selrovik.wd2go.ui.activity.setup.PassportScanActivity;
import com.selrovik.wd2go.ui.activity.share.ShareCollaborativeActivity;
import com.selrovik.wd2go.ui.activity.share.ShareContactActivity;
import com.selrovik.wd2go.ui.activity.share.SharePrivateActivity;
import com.selrovik.wd2go.ui.fragment.ViewFlowFragment;
import com.selrovik.wd2go.ui.widget.DummyMenuItem;
import com.selrovik.wd2go.ui.widget.MenuPopupHelper;
import com.selrovik.wd2go.util.AesCryptoUtils;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.DownloadApk;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.NotificationUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;

public abstract class AbstractActivity extends AbstractFragmentActivity implements WdHttpConnectionListener {
	private static final String tag = Log.getTag(AbstractActivity.class);

	/**
	 * Cached build number shared by every instance; getBuildNumber fills it lazily.
	 */
	protected static String sBuildNumber;

	protected LinearLayout mLeftPanel;
	protected LinearLayout mRightPanel;

	/**
	 * Fragment placed in view_flow_panel on non-phone layouts; replaceViewFlow creates it and
	 * releaseViewFlow releases it.
	 */
	protected ViewFlowFragment mViewFlowFragment;

	/**
	 * Replaced for each response error that mHandler shows, and dropped in onDestroy.
	 */
	private HealthChecker mHealthChecker;
	/**
	 * Created in onCreate only in the Chinese-locale APK-download case; onDestroy closes its
	 * dialog.
	 */
	private DownloadApk mDownloadApk;

	/**
	 * Popup menu and its items; showPopupMenu does nothing unless a subclass sets both.
	 */
	protected MenuPopupHelper mMenuPopupHelper;
	protected DummyMenuItem[] mActionMenu;

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that builds the activity, and messages posted from any thread are handled there.
	 * MSG_RESPONSE_EXCEPTION shows an alert, every other what code goes to onHandleMessage, and
	 * any exception is logged rather than escaping the looper.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
					case MSG_RESPONSE_EXCEPTION:
						// The callback travels with its own message, so each alert gets the
						// callback passed with its error.
						ResponseException exception = (ResponseException) ((Object[]) msg.obj)[0];
						Runnable callback = (Runnable) ((Object[]) msg.obj)[1];
						String title = getString(R.string.app_name);
						String message = exception.getMessage();
						DialogUtils.alert(AbstractActivity.this, title, message, callback);
						// Each error starts a fresh HealthChecker; init runs before
						// checkConnectivity, and the previous instance is simply replaced.
						mHealthChecker = new HealthChecker((WdFilesApplication) getApplication(), exception);
						mHealthChecker.init();
						mHealthChecker.checkConnectivity();
						break;
					default:
						onHandleMessage(msg);
						break;
				}
			} catch (Exception e) {
				Log.e(tag, "handleMessage()", e);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Log.DEBUG.get()) {
			Log.d(tag, "--------- " + getClass().getSimpleName() + ".onCreate() ---------");
		}

		try {

			super.onCreate(savedInstanceState);

			// Storage state is checked on each create: writable storage clears the no-SD
			// notification, otherwise that notification is posted. The check is skipped when the
			// file manager is null.
			if (mWdFileManager != null) {
				if (mWdFileManager.isExternalStorageWriteable()) {
					NotificationUtils.clearSdNotification(AbstractActivity.this);
				} else {
					NotificationUtils.sendNoSdCardNotification(AbstractActivity.this);
				}
			}

			getWindow().setBackgroundDrawableResource(R.color.lightgray);

			// The download helper exists only when the is_apkDownload resource reads exactly
			// "true" and the default locale equals SIMPLIFIED_CHINESE or TRADITIONAL_CHINESE; any
			// other locale leaves mDownloadApk null.
			if (StringUtils.isEquals(mResources.getString(R.string.is_apkDownload), "true")) {
				Locale locale = Locale.getDefault();
				final boolean isChinese = locale != null
						&& (locale.equals(Locale.SIMPLIFIED_CHINESE) || locale.equals(Locale.TRADITIONAL_CHINESE));
				if (isChinese) {
					mDownloadApk = new DownloadApk(this);
				}
			}

		} catch (Exception e) {
			// Failures during creation are only logged; the activity keeps whatever was set up
			// before the exception.
			Log.e(tag, e.getMessage(), e);
		}

	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		if (Log.DEBUG.get()) {
			Log.d(tag, "--------- " + getClass().getSimpleName() + ".onConfigurationChanged() ---------");
		}
		super.onConfigurationChanged(newConfig);
		// Keeps mOrientation in step with the new configuration.
		mOrientation = newConfig.orientation;
		// On non-phones an open popup menu is shown again after the configuration change; phones
		// leave it as it is.
		if (!isPhone() && mMenuPopupHelper != null && mMenuPopupHelper.isShowing()) {			
			mMenuPopupHelper.show();
		}
	}

	@Override
	protected void onResume() {

		try {

			if (Log.DEBUG.get()) {
				Log.d(tag, "--------- " + getClass().getSimpleName() + ".onResume() ---------");
			}

			super.onResume();

			// Registers this activity as an HTTP connection listener and as the notification
			// target; onDestroy removes both registrations.
			mWdFileManager.addHttpConnectionListener(this);
			NotificationUtils.setActivity(this);
			// Pending push messages are cleared whenever a screen comes to the front.
			PushNotificationHandler.clearPushMessage(this);

		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}

	}

	@Override
	protected void onPause() {

		try {

			if (Log.DEBUG.get()) {
				Log.d(tag, "--------- " + getClass().getSimpleName() + ".onPause() ---------");
			}

			super.onPause();
			// The pause is forwarded to the file manager after the framework's own onPause.
			mWdFileManager.onAppPause(this);

		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}

	}

	@Override
	protected void onStop() {

		try {

			if (Log.DEBUG.get()) {
				Log.d(tag, "--------- " + getClass().getSimpleName() + ".onStop() ---------");
			}

			super.onStop();

		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}

	}

	@Override
	protected void onDestroy() {

		try {

			if (Log.DEBUG.get()) {
				Log.d(tag, "--------- " + getClass().getSimpleName() + ".onDestroy() ---------");
			}

			// The popup is dismissed before the listener and notification registrations are
			// removed and the view flow is released.
			if (mMenuPopupHelper != null && mMenuPopupHelper.isShowing()) {
				mMenuPopupHelper.dismiss();
			}
			mWdFileManager.removeHttpConnectionListener(this);
			NotificationUtils.setActivity(null);
			releaseViewFlow();

			if (mDownloadApk != null) {
				mDownloadApk.closeDialog();
			}
			if (mHealthChecker != null) {
				mHealthChecker = null;
			}
			super.onDestroy();

		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		} finally {
			// Runs even when a step above throws, so this activity's dialogs are always removed
			// from DialogUtils.
			DialogUtils.removeDialog(this);
		}

	}

	
	/**
	 * Releases and forgets the view-flow fragment; repeated calls do nothing more, because a null
	 * fragment is skipped.
	 */
	public void releaseViewFlow() {
		if (mViewFlowFragment != null) {
			mViewFlowFragment.release();
		}
		mViewFlowFragment = null;
	}
	/**
	 * Clears the dialogs held by DialogUtils and this screen's no-SD dialog.
	 */
	public void clearDialog(){
		DialogUtils.clearDialogs();
		removeNoSdCardDialog();
	}
	/**
	 * Hook for subclasses: it receives every mHandler message whose what is not
	 * MSG_RESPONSE_EXCEPTION. The default only logs in debug mode.
	 */
	protected void onHandleMessage(Message msg) {
		if (Log.DEBUG.get()) {
			Log.d(tag, "--------- " + getClass().getSimpleName() + ".onHandleMessage(Message) ---------");
		}
	}

	/**
	 * The current fragment is released before a new one is created, so this field holds at most
	 * one ViewFlowFragment.
	 */
	public void replaceViewFlow() {
		releaseViewFlow();
		mViewFlowFragment = new ViewFlowFragment();
		replaceFragment(R.id.view_flow_panel, mViewFlowFragment);
	}

	/**
	 * When the notification manager reports an error message, it displays a keyed error chosen by
	 * isGodzillaDevice and no alert is posted; otherwise the alert path runs with no callback.
	 */
	public void showResponseError(final ResponseException exception) {

		notificationManager = NotificationManager.getInstance(this);
		if (notificationManager.isErrorMessage()) {
			if (notificationManager.isGodzillaDevice()) {
				notificationManager.displayError("error_message_gza");
			} else {
				notificationManager.getInstance(this).displayError("error_message_non_gza");
			}
		} else {
			showResponseError(exception, null);
		}
	}
    private NotificationManager notificationManager;
    /**
     * Only posts a message; mHandler shows the alert later on its looper thread, so this can be
     * called off the UI thread. The exception and callback travel in a two-element Object array
     * whose order handleMessage relies on.
     */
    public void showResponseError(final ResponseException exception, final Runnable callback) {
        final Message msg = Message.obtain(mHandler, MSG_RESPONSE_EXCEPTION);
        msg.obj = new Object[] { exception, callback };
        msg.sendToTarget();
    }
	@SuppressLint("InflateParams")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		try {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.general, menu);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);

		}

		// Returns true even when inflation fails, so the menu is still displayed.
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		try {

			// Selecting any option closes the popup menu first; the superclass then handles the
			// item.
			if (mMenuPopupHelper != null && mMenuPopupHelper.isShowing()) {
				mMenuPopupHelper.dismiss();
			}

		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}

		return super.onOptionsItemSelected(item);
	}

	public void gotoWelcomeActivity() {
		try {
			// The running class's tag is compared with MyDeviceActivity's simple name before the
			// casts below.
			String className = Log.getTag(this.getClass());
			if (className.equals(MyDeviceActivity.class.getSimpleName())) {

				String playingIndex = ((MyDeviceActivity) this).getMediaFragmentManager().getMusicPlayingTabIndex();
				String selection = ((MyDeviceActivity) this).getMediaFragmentManager().getSelectionKey();
				// The playing tab is recorded on the application only when a tab index exists, a
				// player is playing and a selection key is set.
				if (!TextUtils.isEmpty(playingIndex) && MusicPlayerFragment.player != null
						&& MusicPlayerFragment.player.isPlaying() && selection != null) {
					((WdFilesApplication) getApplication()).setPlayingTabFragmentIndex(playingIndex, selection);
				}
			}

			if (mWdFileManager != null) {
				mWdFileManager.setCurrentAction(null);
				final Intent intent = new Intent(this, WelcomeActivity.class);
    			intent.putExtra("isBack", true);
				// CLEAR_TOP returns to an existing WelcomeActivity in the task and closes the
				// screens above it; the isBack extra goes with it, and this activity then
				// finishes.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				releaseViewFlow();
				finish();
			} else {
				Log.e(tag, "mWdFileManager is null, we can do nothing, relaunch the App");
				// Without a file manager the process is killed outright instead of navigating.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);

		}
	}

    /**
     * Passes back=false: when the setup screen is not opened, this activity just finishes.
     */
    public void goToSignInOrFinish() {
        goToSignIn(false);
    }

    public void goToSignIn(boolean back) {
    	
		// A non-empty decrypted username stops here: the activity finishes and nothing else is
		// opened.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String username = sp.getString("wdmycloud.input1", "");
		username = AesCryptoUtils.decrypt(username);
		if(!StringUtils.isEmpty(username)){
				finish();
				return;					
		}
   		
        boolean isEnabledOrionDevice = false;
       
        List<Device> devices = ((WdFilesApplication)getApplication()).getWdFileManager().getDevices();
    	// Devices are scanned only when more than one is known; with zero or one device
    	// isEnabledOrionDevice stays false and the setup screen opens.
    	if(devices.size() > 1){
    		for (Device device : devices) {
    			if (device.isOrionDevice()) {
    				isEnabledOrionDevice = true;
    				break;
    			}
    		}
    	}

        if(isEnabledOrionDevice){
        	if(back)
        		gotoDeviceActivity();
        	else
        		finish();
        } else {
        	// Opens the first-setup screen in a new, cleared task on its sign-in page.
        	// overridePendingTransition follows startActivity so the right-slide animation applies
        	// to that launch.
        	Intent intent = new Intent();
          	intent.putExtra("com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_PAGE",
          			"com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_SIGN_IN_BACK_TRANSITION");
  			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
  			intent.setClass(this, DeviceFirstSetupActivity.class);
  			startActivity(intent);
  			
  			overridePendingTransition(R.anim.push_right_in_setup, R.anim.push_right_out_setup);
  			finish();
        }
		
    }
    
	public void gotoDeviceActivity() {

		try {
			// Opens MyDeviceActivity without CLEAR_TOP and finishes this one; a null file manager
			// kills the process, as in gotoWelcomeActivity.
			if (mWdFileManager != null) {
				mWdFileManager.setCurrentAction(null);
				final Intent intent = new Intent(this, MyDeviceActivity.class);
				startActivity(intent);
				finish();

			} else {
				Log.e(tag, "mWdFileManager is null, we can do nothing, relaunch the App");
				android.os.Process.killProcess(android.os.Process.myPid());
			}

		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}

	}

	/**
	 * Ends the session state without navigating or finishing: services, login and demo flags, the
	 * database helper, media playback, the task queue, the stream proxy, notifications and casting
	 * are shut down, and the file manager is reset. The Android cache is cleared only when caching
	 * is off. An exception stops all the remaining steps.
	 */
	public void goToAppHome() {

		try {
			mApplication.stopMediaStoreObserverService();
			mApplication.loginFlag.set(false);
			mApplication.mIsDemo.set(false);
			mWdFileManager.getDatabaseAgent().setDBHelper(false);
			mApplication.setCurrentActivity(null);
			mApplication.removeAvatarWifiChangedListener();
			mApplication.cleanNeedConnectWifi();
			mApplication.cleanMediaPlayingInfo();

			Log.DEBUG.get();
			MusicPlayerFragment.exitMusicPlayer(getBaseContext());

			mWdFileManager.clearTaskQueue();
			mWdFileManager.closeStreamProxyServer();
			mWdFileManager.setCheckedDeviceUpgrad(false);
			if (!mWdFileManager.getConfiguration().isCacheOn()) {
				mWdFileManager.clearAndroidCache();
			}	

			mWdFileManager.reset();
			releaseViewFlow();

			NotificationUtils.cancelFailedNotication(this);
			NotificationUtils.cancelAllDeviceUpgradeFirmwareNotication(this);
			NotificationUtils.cancelNoSdCardNotification(this);

			CompareUtils.reset2Default();

			mApplication.stopNotificationService();
			CastManager.getInstance().shutdown();
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}

	}

	public boolean isIntentAvailable(final String action, final String uri) {
		final PackageManager packageManager = getPackageManager();
		final Intent intent = new Intent(action);
		String mimeType = MimeTypeUtils.getMimeType(uri);
		if ("text/html".equals(mimeType)) {
			final Uri htmlUri = Uri.parse(uri);
			final Uri html = htmlUri.buildUpon().encodedAuthority("com.android.htmlfileprovider").scheme("content")
					.encodedPath(uri).build();
			intent.setDataAndType(html, mimeType);
			List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			return list.size() > 0;
		}

		if (MimeTypeUtils.isGoogleAppType(mimeType)) {
			return true;
		}

		final File file = new File(uri);
		Uri duri = Uri.fromFile(file);

		intent.setDataAndType(duri, mimeType);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		return list.size() > 0;
	}

	/**
	 * The MIME type comes from fullPath, or from the downloaded file when fullPath maps to a
	 * Google app type. A "virtual" download path gets a file Uri and any other path gets a
	 * FileProvider content Uri.
	 */
	public boolean isIntentAvailable(final WdActivity wdActivity) {
		final PackageManager packageManager = getPackageManager();

		List<ResolveInfo> list = null;

		String mimeType = MimeTypeUtils.getMimeType(wdActivity.fullPath);
		if (MimeTypeUtils.isGoogleAppType(mimeType)) {
			mimeType = MimeTypeUtils.getMimeType(wdActivity.getDownloadedFile().getPath());
		}

		Uri uri = null;
		if ("virtual".equals(wdActivity.downloadPath)) {
			uri = Uri.fromFile(wdActivity.getDownloadedFile());
		} else {
			uri = FileProvider.getUriForFile(this, "com.selrovik.wd2go.provider", wdActivity.getDownloadedFile());
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, mimeType);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		list = packageManager.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
		if (list == null || list.isEmpty()) {
			// Fall back to a plain file Uri of the original path
			Intent intent2 = new Intent(Intent.ACTION_VIEW);
			intent2.setDataAndType(Uri.fromFile(new File(wdActivity.fullPath)), mimeType);
			list = packageManager.queryIntentActivities(intent2, PackageManager.MATCH_DEFAULT_ONLY);
		}

		return list.size() > 0;
	}

	/**
	 * The lowercased file extension becomes the store search term; an empty extension falls back
	 * to "file viewer".
	 */
	public void openWithMarketApp(String path) {
		
		String extStr = FileUtils.getExtName(path);
		String keyword = extStr.toLowerCase(Locale.getDefault());
		
		if(keyword == null || StringUtils.isEquals(keyword, "" )){
			keyword = "file viewer";
		}
		
		final String keywordUri = keyword;
		
		Dialog dialog = DialogUtils.makeConfirmDialogExt(this, getString(R.string.toast_no_viewer_available),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW)
									.setData(Uri.parse("market://search?q=" + keywordUri)));
						} catch (Exception e) {
							Log.e(tag, "open mark exception " , e);
						}					
					}
				}, null);
		
		dialog.show();
	
		
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back key: shows a warning when offline, then routes by the running class's tag. Welcome
		// and security-code screens run goToAppHome, the listed screens get default back handling,
		// and all others go to goToSignInOrFinish. Every branch returns true; only an exception
		// falls through to super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			try {
				if (!mNetworkConnected.get()) {
					Toast toast = Toast.makeText(this, R.string.alert_no_network, Toast.LENGTH_SHORT);
					toast.show();
				}

				final String className = Log.getTag(this.getClass());
				if (className.equals(WelcomeActivity.class.getSimpleName())
						|| className.equals(EnterSecurityCodeActivity.class.getSimpleName())) {
					// goToAppHome tears down session state but does not finish, and returning true
					// stops any further back handling.
					goToAppHome();
					
				} else if (className.equals(FailedMessagesActivity.class.getSimpleName())
						|| className.equals(LocalLoginActivity.class.getSimpleName())
						|| className.equals(TipsActivity.class.getSimpleName())
						|| className.equals(MyDeviceActivity.class.getSimpleName())
						|| className.equals(SetSecurityCodeActivity.class.getSimpleName())
						|| className.equals(HelpActivity.class.getSimpleName())
						|| className.equals(AddAvatarManualActivity.class.getSimpleName())
						|| className.equals(MusicPlayerActivity.class.getSimpleName())
						||className.equals(ShareCollaborativeActivity.class.getSimpleName())
						||className.equals(SharePrivateActivity.class.getSimpleName())
						||className.equals(ShareContactActivity.class.getSimpleName())
						||className.equals(CastVideoActivity.class.getSimpleName())
						||className.equals(AllDevicesSetupActivity.class.getSimpleName())
						||className.equals(PassportScanActivity.class.getSimpleName())
						||className.equals(AddKorraManualActivity.class.getSimpleName())
						
						) {
					// The default handling's return value is ignored; true is returned below.
					super.onKeyDown(keyCode, event);
				} else {
					goToSignInOrFinish();
				}

				return true;
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}

		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {

		try {

			if (Log.DEBUG.get()) {
				Log.d(tag, "--------- " + getClass().getSimpleName() + ".onSaveInstanceState() ---------");
			}

			super.onSaveInstanceState(outState);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {

		try {

			if (Log.DEBUG.get()) {
				Log.d(tag, "--------- " + getClass().getSimpleName() + ".onRestoreInstanceState() ---------");
			}

			super.onRestoreInstanceState(savedInstanceState);
			// After the framework restores state, the file manager's checkNeekLoadLocalData runs.
			mWdFileManager.checkNeekLoadLocalData();

		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}

	}

	/**
	 * Empty listener callback; subclasses override it to react to connection progress or timeouts.
	 */
	public void onHttpConnecting(final boolean isConnecting, final boolean isTimeout) {	
	}

	/**
	 * The title bar's back button acts as the back key; screens with their own title override it.
	 */
	@Override
	public void onBackClick() {
		onBackPressed();
	}

	/**
	 * The title bar menu button opens the popup menu without refreshing it.
	 */
	@Override
	public void onMenuClick() {
		showPopupMenu(false);
	}
	
	/**
	 * At most one no-SD alert is referenced here: showNoSdCardDialog dismisses a showing one
	 * before creating another.
	 */
	private Dialog mNoSDCardDialog;

	public void showNoSdCardDialog() {

		try {

			if (mNoSDCardDialog != null && mNoSDCardDialog.isShowing()) {
				mNoSDCardDialog.dismiss();
				mNoSDCardDialog = null;
			}

			// DialogUtils.alert returns the dialog, so removeNoSdCardDialog can dismiss it later.
			mNoSDCardDialog = DialogUtils.alert(this, getString(R.string.alert_no_sdcard),
					getString(R.string.alert_no_sdcard_msg), null);

		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}

	}

	public void removeNoSdCardDialog() {
		try {
			if (mNoSDCardDialog != null) {
				// A dialog that is no longer showing is dropped as well.
				if (mNoSDCardDialog.isShowing())
					mNoSDCardDialog.dismiss();
				mNoSDCardDialog = null;
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	public void showPopupMenu(final boolean isRefresh) {

		try {
			if (mActionMenu != null && mMenuPopupHelper != null) {
				mMenuPopupHelper.show(isRefresh);
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}

	}

	public void clearCache(final WebView webView) {

		try {

			if (webView != null) {
				webView.clearCache(true);
				webView.clearFormData();
				webView.clearHistory();

			}

			// CookieSyncManager.createInstance has to run before getInstance, which otherwise
			// throws; session cookies are then removed. Cookies are cleared even when webView is
			// null.
			CookieSyncManager.createInstance(AbstractActivity.this);
			CookieSyncManager.getInstance().startSync();
			CookieManager.getInstance().removeSessionCookie();

		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}

	}

	/**
	 * What code for the response-error alert; mHandler handles it directly and never passes it to
	 * onHandleMessage.
	 */
	protected static final int MSG_RESPONSE_EXCEPTION = -10;

	public void onConfigurationChangedHideRight(final int orientation) {
		if (!isPhone()) {
			// Portrait hides the right panel; landscape or any other orientation shows it.
			setVisibility(mRightPanel, orientation == Configuration.ORIENTATION_PORTRAIT ? View.GONE : View.VISIBLE);
		}
	}

	public void onConfigurationChangedFullScreen(int orientation) {

		try {

			// Large pads hide or show the right panel, other non-phones set the left panel's
			// weight to 2.0 in landscape and 1.5 otherwise, and phones are left unchanged.
			if (isLargePad()) {
				onConfigurationChangedHideRight(orientation);
			} else if (!isPhone()) {
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					layoutParams.weight = 2.0f;
				} else {
					layoutParams.weight = 1.5f;
				}
				if (mLeftPanel != null) {
					mLeftPanel.setLayoutParams(layoutParams);
				}
			}

		} catch (Exception e) {
			Log.e(tag, "screenOrientationChanged", e);
		}

	}

	public void setContentViewX(int id) {
		// Passing none keeps the title unchanged, because setContentView skips setTitle for this
		// value.
		final int none = -66;
		setContentView(id, none, true, true);
	}

	public void setContentView(int layoutId, int stringId) {
		setContentView(layoutId, stringId, true, false);
	}

	public void setContentView(int layoutId, int stringId, boolean leftPanel) {
		setContentView(layoutId, stringId, leftPanel, true);
	}

	public void setContentView(int layoutId, int stringId, boolean leftPanel, boolean rightPanel) {

		// Sentinel shared with setContentViewX: a stringId equal to it leaves the title unchanged.
		final int none = -66;

		setContentView(layoutId);

		if (stringId != none) {
			setTitle(stringId);
		}

		// The panels are looked up after inflation; a layout without right_panel gets no view flow
		// at all.
		mLeftPanel = (LinearLayout) findViewById(R.id.left_panel);
		mRightPanel = (LinearLayout) findViewById(R.id.right_panel);

		if (mRightPanel != null) {
			// Phones hide the right panel; larger screens get a fresh ViewFlowFragment in
			// view_flow_panel.
			if (isPhone()) {
				mRightPanel.setVisibility(View.GONE);
			} else {
				replaceViewFlow();
			}
		}

	}

	public String getBuildNumber() {
		// Loaded from resources on first use, or again while the cached value is empty; the static
		// cache is shared by every activity.
		if (StringUtils.isEmpty(sBuildNumber)) {
			sBuildNumber = getString(R.string.build_number);
		}
		return sBuildNumber;
	}
}
