/*
 * Base for the device setup screens that validate Wi-Fi and admin input and then start background
 * loaders. onCreate installs an AvatarTitleBarFragment, and the title methods then work through
 * it. Each validator shows a toast for the first rule that fails and stops there. The security-key
 * setters also call localLogin on that failure when the activity is an AvatarOnBoardingActivity.
 * Valid input starts SetSecurityKeyLoader or SetUserPasswordLoader. setKorraWiFi pushes
 * access-point settings to a Korra device on a worker thread and then reports back through the
 * abstract goToResetPage and onWifiConnectFinished.
 */
package com.selrovik.wd2go.ui.activity;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovik.android.service.core.WiFiAP;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.fragment.avatar.AdminFragment;
import com.selrovik.wd2go.ui.fragment.avatar.AvatarTitleBarFragment;
import com.selrovik.wd2go.ui.loader.avatar.ConnectWIFILoader;
import com.selrovik.wd2go.ui.loader.avatar.ForgetUserPasswordLoader;
import com.selrovik.wd2go.ui.loader.avatar.SetSecurityKeyLoader;
import com.selrovik.wd2go.ui.loader.avatar.SetUserPasswordLoader;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.List;

public abstract class AbstractAvatarActivity extends AbstractFragmentActivity {
	private static final String tag = Log.getTag(AbstractAvatarActivity.class);
	
	/**
	 * Both are created on the first startAnimation call and shared by every later grid.
	 */
	Animation mAnimation;
	LayoutAnimationController mAnimationController;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar exists only after this runs, so the title methods below depend on onCreate
		// having completed.
		mTitleBar = new AvatarTitleBarFragment();
		mTitleBar.init(this);
	}
	
	/**
	 * Force set visibility of 'Back' and 'Menu' link which is in title bar, and title
	 * 
	 * @param showBackBtn - show 'Back' link
	 * @param showTitle - show title text
	 * @param showMenuBtn - show 'Menu' link
	 */
	public void showTitle(boolean showBackBtn, boolean showTitle, boolean showMenuBtn) {
		getTitleBar().showBack(showBackBtn);
		getTitleBar().showTitle(showTitle);
		getTitleBar().showMenu(showMenuBtn);
		// The menu is rebuilt only when its state changes. If mHideOptionsMenu is true and
		// showMenuBtn is true, the flag becomes false and the menu is invalidated. If
		// mHideOptionsMenu is already false, nothing happens.
		if (mHideOptionsMenu == showMenuBtn) {
			mHideOptionsMenu = !showMenuBtn;
			invalidateOptionsMenu();
		}
	}
	
	public void showInfo() {
		getTitleBar().showInfo();
	}
	
	/**
	 * Update title bar's left link, title and right link
	 */
	public void setTitle(String left, String title, String right) {
		((AvatarTitleBarFragment)getTitleBar()).setLeft(left);
		((AvatarTitleBarFragment)getTitleBar()).setRight(right);
		getTitleBar().setTitle(title);

		// The toolbar is optional, and the title bar fragment is updated either way.
		if (mToolBar != null) {
			mToolBar.setTitle(title);
		}
	}
	
	public void setTitle(@StringRes int title) {
		if (mToolBar != null) {
			mToolBar.setTitle(title);
		}
	}
		
	/**
	 * set SSID name
	 * 
	 * @param password - network password
	 * @param newPasswordEdt - confirm network password
	 * @param ssidView - SSID name
	 * @param securityCode - security code
	 * @param update - update or just check input
	 */
	public void setSecurityKeyOnlyChageSSIDName(EditText password, EditText newPasswordEdt, TextView ssidView, String securityCode, boolean update) {
		// Accepts 1 to 32 characters, so an empty name or a 33-character name is rejected. The
		// password fields are not read, and an empty key is always sent.
		if(ssidView == null || ssidView.getText() == null || ssidView.getText().toString().length() < 1 || ssidView.getText().toString().length() > 32) 
		{
			Toast.makeText(this, R.string.avatar_ssid_name_error, Toast.LENGTH_SHORT).show();
			if (this instanceof AvatarOnBoardingActivity) {
				localLogin();
			}
			return;
		}

		new SetSecurityKeyLoader(this, ssidView.getText().toString(), "", securityCode, update).execute();
		return;
	}
	
	/**
	 * set SSID name, set password
	 * 
	 * @param password - network password
	 * @param newPasswordEdt - confirm network password
	 * @param ssidView - SSID name
	 * @param securityCode - security code
	 * @param update - update or just check input
	 * @param Visibility - send an empty password instead of the entered one
	 */
	public void setSecurityKey(EditText password, EditText newPasswordEdt, 
			TextView ssidView, String securityCode, boolean update, boolean Visibility) 
	{
		try {
			// The checks run in this order: blank, then length 2 to 32, then leading or trailing
			// space. A 1-character name that passes setSecurityKeyOnlyChageSSIDName fails here.
			if(ssidView == null || ssidView.getText() == null
			|| TextUtils.isEmpty(ssidView.getText().toString())) {
			    Toast.makeText(this, R.string.avatar_ssid_blank, Toast.LENGTH_SHORT).show();
				if (this instanceof AvatarOnBoardingActivity) {
					localLogin();
				}
				return;
			}
			else if(ssidView.getText().toString().length() < 2 
				|| ssidView.getText().toString().length() > 32) 
			{
				Toast.makeText(this, R.string.avatar_ssid_name_error, Toast.LENGTH_SHORT).show();
				if (this instanceof AvatarOnBoardingActivity) {
					localLogin();
				}
				return;
			}
			else if(StringUtils.startsOrEndsWithSpaceChar2(ssidView.getText().toString())) {
				Toast.makeText(this, R.string.avatar_ssid_name_start_or_end_space, Toast.LENGTH_SHORT).show();
				if (this instanceof AvatarOnBoardingActivity) {
					localLogin();
				}
				return;
			}
			
			// When securityCode matches the first SECURITY_TYPE entry, ignoring case, no password
			// fields are read and an empty key is sent. A null securityCode throws, and the
			// exception is only logged.
			if(securityCode.equalsIgnoreCase(GlobalConstant.SECURITY_TYPE[0])) {
				new SetSecurityKeyLoader(this, ssidView.getText().toString(), "", securityCode, update).execute();
				return;
			} 
			else {				
				if (password == null  || password.getText() == null) {
				    Toast.makeText(this, R.string.login_password_prompt, Toast.LENGTH_SHORT).show();			
					if (this instanceof AvatarOnBoardingActivity) {
						localLogin();
					}
					return;			
				}
				else if(newPasswordEdt == null  || newPasswordEdt.getText() == null 
						|| !StringUtils.isEquals(newPasswordEdt.getText().toString(), password.getText().toString())) 
				{
					Toast.makeText(this, R.string.set_security_code_error4, Toast.LENGTH_SHORT).show();
					if (this instanceof AvatarOnBoardingActivity) {
						localLogin();
					}
					return;
				}
				else {
					String wifiPasswd = password.getText().toString();
					// The key length must be 8 to 63 characters: 7 characters is rejected and 63
					// is accepted.
					if(securityCode.equalsIgnoreCase(GlobalConstant.SECURITY_TYPE[0]) ||
						(wifiPasswd.length() >= 8 && wifiPasswd.length() <= 63))
					{
						// The key must pass validation even when it is then replaced by an empty
						// string.
						if (Visibility == true) {
							wifiPasswd = "";
						}
						new SetSecurityKeyLoader(this, ssidView.getText().toString(), wifiPasswd, securityCode, update).execute();
					} 
					else {
						Toast.makeText(this, R.string.wpa_password_error, Toast.LENGTH_SHORT).show();
						if (this instanceof AvatarOnBoardingActivity) {
							localLogin();
						}
						return;
					}
				}
			}	
		} 
		catch (Exception e) {
			// Exceptions are logged only, with no toast and no loader started.
			Log.e(tag, e.getMessage(), e);
		}
	}
	
	/**
	 * валидация введенного пароля и его повторного ввода
	 */
	public boolean validateNetworkPassword(EditText password, EditText newPasswordEdt) {
		try {
			// The format check runs first, so a badly formed password reports its own error before
			// any mismatch.
			if(!validateNetworkPassword(password))
				return false;

			if(newPasswordEdt != null  && newPasswordEdt.getText() != null 
					&& !StringUtils.isEquals(newPasswordEdt.getText().toString(), password.getText().toString())) {
					Toast.makeText(this, R.string.set_security_code_error4, Toast.LENGTH_SHORT).show();
					return false;
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
		return true;
	}
	
	/**
	 * валидация пароля
	 */
	public boolean validateNetworkPassword(EditText password) {
		try {
			// A null field or null text counts as valid, and otherwise StringUtils.isWifiPassword
			// decides.
			if (password != null  && password.getText() != null 
				&& !StringUtils.isWifiPassword(password.getText().toString())) {
					Toast.makeText(this, R.string.wpa_password_error, Toast.LENGTH_SHORT).show();
					return false;
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
		return true;
	}	
	
	/**
	 * Checks in this order: surrounding spaces, then the admin password rules, then the
	 * confirmation match. A null editPassword passes.
	 */
	public boolean validateUserPassword(EditText editPassword, EditText confirmPassword) {
		try {
			if (editPassword != null  && editPassword.getText() != null) {			
				if(StringUtils.startsOrEndsWithSpaceChar2(editPassword.getText().toString())) {
					Toast.makeText(this, R.string.admin_password_start_or_end_space, Toast.LENGTH_SHORT).show();
					return false;
				}
	
				if (!StringUtils.isAdminPassword(editPassword.getText().toString())) {
					Toast.makeText(this, R.string.admin_password_error, Toast.LENGTH_SHORT).show();
					return false;
				}
				else {
					if(confirmPassword != null 
						&& confirmPassword.getText() != null
						&& !StringUtils.isEquals(confirmPassword.getText().toString(), editPassword.getText().toString())) 
					{
						Toast.makeText(this, R.string.set_security_code_error4, Toast.LENGTH_SHORT).show();
						return false;
					}
				}
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
		return true;
	}
	
	/**
	 * set user password
	 * 
	 * @param password - user password
	 * @param newPasswordEdt - confirm user password
	 * @param ssidView - SSID name
	 */
	public void setAvatarUserPassword(AdminFragment parent, EditText password, EditText newPasswordEdt, TextView ssidView) {
		try {
			
			// On a mismatch only a toast is shown. With a null ssidView nothing happens at all,
			// and the parent fragment receives the loader's result.
			if(newPasswordEdt == null  || newPasswordEdt.getText() == null 
					|| !StringUtils.isEquals(newPasswordEdt.getText().toString(), password.getText().toString())) {
				Toast.makeText(this, R.string.set_security_code_error4, Toast.LENGTH_SHORT).show();
			}
			else if(ssidView != null && ssidView.getText() != null) {						
				new SetUserPasswordLoader(parent, ssidView.getText().toString(), password.getText().toString()).execute();
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}						
	}
	
	public void forgetAvatarUserPassword() {
		// Always requests the reset for the user named "Admin".
		new ForgetUserPasswordLoader(this, "Admin").execute();		
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // If onBackClick throws, the error is logged and the key falls through to the default
	    // handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	try {
	    		onBackClick();
	    		return true;
	    	}
	    	catch (Exception e) {
	    		Log.e(tag, e.getMessage(), e);
	    	}
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	
	public void startAnimation(ViewGroup grid) {
		// With a delay of 0.2, each child starts a fifth of the animation's duration after the
		// previous one, in ORDER_NORMAL (child order).
		if (mAnimationController == null)
		{				
			if (mAnimation == null) {
				mAnimation = AnimationUtils.loadAnimation(this, R.anim.avatar_setting);
			}
			
			mAnimationController = new LayoutAnimationController(mAnimation);
			mAnimationController.setOrder(LayoutAnimationController.ORDER_NORMAL);
			mAnimationController.setDelay(0.2f);			
		}
		
		grid.setLayoutAnimation(mAnimationController);
	}
	
	/**
	 * The device call runs on a new thread. Only Korra devices are handled, and other devices make
	 * this a no-op.
	 */
	public void setKorraWiFi(final List<WiFiAP> wiFiAPList, final boolean isReset) {
		Runnable runnable = new Runnable() {		
			@Override
			public void run() {
				try {
					if (mWdFileManager != null) {
						Device device = mWdFileManager.getAvatarDevice();
						if (device != null && device.isKorraDevice()) {
							boolean result = mWdFileManager.getKorraDeviceAgent().setKorraWiFiInfo(device, wiFiAPList.toArray(new WiFiAP[wiFiAPList.size()]));
							// Both the device update must succeed and isReset must be true, and
							// only the first access point in the list is used afterwards.
							if (result & isReset) {
								final WiFiAP wiFiAP = wiFiAPList.get(0);
								
								// goToResetPage is posted through handler rather than called from
								// this worker thread.
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										goToResetPage(wiFiAP.getSsid(), wiFiAP.getSecurityKey(), wiFiAP.getSecurityMode(), true);
									}
								});
								
								new ConnectWIFILoader(AbstractAvatarActivity.this) {
									@Override
						        	protected void onPostExecute(Boolean success) {
										// A null or false result both count as failure.
										boolean isSuccess = success != null && Boolean.TRUE.equals(success) ? true : false; 
										AbstractAvatarActivity.this.onWifiConnectFinished(isSuccess, wiFiAP.getSsid());
						        	}
								}.execute(wiFiAP.getSsid(), wiFiAP.getSecurityKey());
							} 
						}						
					}
				}
				catch(Exception e) {
					Log.e(tag, "setKorraWiFi()", e);
				}
			}
		};
		

		new Thread(runnable).start();
	}

	public abstract void changeTitle(int index);
	
	/**
	 * Does nothing here, and subclasses may override it.
	 */
	public void changeSpecifiedTitle(boolean isReset) {
	}
	
	public abstract void goToResetPage(String ssid, String securityKey, String securityCode, boolean isSetWifi);
	
	public abstract void onWifiConnectFinished(boolean isSuccess, String ssid);
	
	/**
	 * Only marks the device so that its IP is fetched again; the arguments are not used in this
	 * base version.
	 */
	public void onConnectWiFiAccessPointSuccessful(boolean isSetWifi, String ssid, String securityCode) {
		Device avatarDevice = getWdFileManager().getAvatarDevice();
		if (avatarDevice != null) {
			avatarDevice.needGetNewIp = true;
		}
	}
	
	/**
	 * True for a newer firmware version or for any Korra device. False when there is no device or
	 * a check throws.
	 */
	public boolean isNewerAvatarVersion() {
		try {
			Device avatarDevice = mWdFileManager.getAvatarDevice();
			return avatarDevice != null && (avatarDevice.isNewerAvatarVersion() || avatarDevice.isKorraDevice());
		}
		catch(Exception e) {
			Log.e(tag, "isNewerAvatarVersion()", e);
		}
		return false;
	}
		
}
