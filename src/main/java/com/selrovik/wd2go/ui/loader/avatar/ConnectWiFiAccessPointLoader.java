/*
 * Asks the avatar device, through its device agent, to join a Wi-Fi access point chosen by MAC
 * address, then reports the outcome and updates the calling fragment. The SSID comes from the
 * first execute argument; key, mode, MAC and trusted flag come from the constructor. force2Login,
 * error and fromRembShareOn carry the outcome of doInBackground into onCancelled or onPostExecute.
 * Those callbacks start local login, show a toast, or run the success steps on NetworkFragment and
 * the onboarding screen.
 */
package com.selrovik.wd2go.ui.loader.avatar;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WiFiClientAccessPoint;
import com.selrovik.wd2go.ui.activity.AbstractAvatarActivity;
import com.selrovik.wd2go.ui.activity.AvatarOnBoardingActivity;
import com.selrovik.wd2go.ui.activity.AvatarSettingsActivity;
import com.selrovik.wd2go.ui.fragment.avatar.AvatarOnBoardingFragment;
import com.selrovik.wd2go.ui.fragment.avatar.NetworkFragment;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectWiFiAccessPointLoader extends AsyncLoader<String, Integer, Boolean> {

	static final String tag = Log.getTag(ConnectWiFiAccessPointLoader.class);

	boolean force2Login = false;

	String mMacAddress;

	String mSecurityMode;
	
	String mSecurityKey;

	boolean mTrusted = false;
	boolean mReconnect = false;
	
	boolean fromRembShareOn = false;
	
	private String mSSID;
	Fragment mFragment;
	/**
	 * Handed to connectWiFiAccessPoint; onCancelled sets it to false.
	 */
	private AtomicBoolean isContinue ;
	
	private static boolean okClick = true;

	public ConnectWiFiAccessPointLoader(Fragment fragment) {
		super(fragment.getActivity());
		this.mFragment = fragment;
		// NetworkFragment callers run without a progress indicator; others show the
		// try_connect_wifi message.
		if(mFragment instanceof NetworkFragment){
			this.setShowProgress(false);
		} else {
			setMessage(R.string.try_connect_wifi);
		}
		isContinue = new AtomicBoolean(true);
		// Filled from the activity when the base class left it null, because onPreExecute and both
		// result callbacks use it.
		if(mApplication == null){
			mApplication = (WdFilesApplication) mActivity.getApplication();
		}
	}
	
	public ConnectWiFiAccessPointLoader( Fragment fragment, String securityKey, String securityMode, String macAddress, boolean trusted ) {
		this(fragment);
		this.mSecurityKey = securityKey;
		this.mSecurityMode = securityMode;
		this.mMacAddress = macAddress;
		this.mTrusted = trusted;
		this.fromRembShareOn = false;
	}
	
	public ConnectWiFiAccessPointLoader( Fragment fragment, String securityKey, String securityMode, String macAddress,
										 boolean trusted, boolean reconnect ) {
		this(fragment);
		this.mSecurityKey = securityKey;
		this.mSecurityMode = securityMode;
		this.mMacAddress = macAddress;
		this.mTrusted = trusted;
		this.mReconnect = reconnect;
		this.fromRembShareOn = false;
	}

	@Override
	protected void onPreExecute(){
		super.onPreExecute();
		// Application-wide flag, cleared again in onCancelled and onPostExecute.
		mApplication.connectWiFiIsDoing.set(true);
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		try {
			if (params != null && params.length > 0) {
				mSSID = params[0];
			}
			if (mWdFileManager == null) {
				// Needs an AvatarSettingsActivity host when no file manager was set; a failed cast
				// is caught and null is returned.
				mWdFileManager = ((AvatarSettingsActivity) mActivity).getWdFileManager();
			}
			if(mSecurityMode == null){
				mSecurityMode = GlobalConstant.SECURITY_TYPE[0];
			}
			// A null mode becomes the first SECURITY_TYPE entry. If the mode equals the first
			// SECURITY_VALUE entry, the key is cleared unless it is the remembered_network marker;
			// otherwise an empty key returns null before the device is contacted.
			if(GlobalConstant.SECURITY_VALUE[0].equalsIgnoreCase(mSecurityMode) && !"remembered_network".equalsIgnoreCase(mSecurityKey)){
				mSecurityKey = "";
			} else if(StringUtils.isEmpty(mSecurityKey)){
			    return null;
			}
			 if ("remembered_network".equalsIgnoreCase(mSecurityKey) && 
			        !mTrusted && mWdFileManager != null) {
			     // Remembered network: reset auto-join on the device first
			     Device device = mWdFileManager.getAvatarDevice();
			     mWdFileManager.getAvatarDeviceAgent().resetWiFiAutoJoin(device, mMacAddress);
			     // With this set, onPostExecute skips the error toast and, for a NetworkFragment,
			     // only calls directWiFiAccessPoint(true, false).
			     fromRembShareOn = true;
			 }
			
			// An empty MAC, no device or a device without media support returns null.
			if (mWdFileManager != null && !StringUtils.isEmpty(mMacAddress)) {				
				Device device = mWdFileManager.getAvatarDevice();
				if (device != null && device.isMediaSupported()) {
					return mWdFileManager.getAvatarDeviceAgent().connectWiFiAccessPoint(device, mSecurityKey, mSecurityMode,
																							mMacAddress, mTrusted, isContinue);
				}
			}
		} catch (Exception e) {
			// A login-failure status sets force2Login, which both callbacks check before showing
			// any message.
			force2Login = e instanceof ResponseException && ((ResponseException) e).getStatusCode() == GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL;
			error = e.getMessage();
			// An illegal-parameter status replaces the exception text with the password prompt,
			// which onPostExecute then shows.
			if(e instanceof ResponseException && ((ResponseException) e).getStatusCode() == GlobalConstant.StatusCodeConstant.ILLEGAL_PARAMETER){
				error = mFragment.getString(R.string.login_password_prompt);
			}
				
		}			
		return null;
	}

	@Override
	protected void onCancelled() {
	    super.onCancelled();
	    mApplication.connectWiFiIsDoing.set(false);
	    try{
            isContinue.set(false);   
            if(!okClick) {
                return;
            }
            if (force2Login) {
				((AbstractAvatarActivity)mActivity).localLogin();
			} else {
			   // With no stored error, only the second check fires and shows the generic failure
			   // text; a stored error is shown by the first check.
			   String errorMsg =  mFragment.getString(R.string.wifi_connect_failed);
			   if(!StringUtils.isEmpty(error)){
			       errorMsg = error;
			       Toast.makeText(mActivity, errorMsg, Toast.LENGTH_LONG).show();
			   }
              
               if (mFragment.getString(R.string.wifi_connect_failed).equalsIgnoreCase(errorMsg)) {
                   Toast.makeText(mActivity, errorMsg, Toast.LENGTH_LONG).show();
               }
			}
		} catch (Exception e) {
			Log.e(tag, "onCancelled", e);
		}
	}

	protected String error;
	@Override
	protected void onPostExecute(Boolean result) {
		mApplication.connectWiFiIsDoing.set(false);
		// Only a null result gets the generic text. A false result with no error leaves error
		// empty, so connectWiFiCompleted receives true and the success branch below still runs
		// after resetWhenFailed.
		if (result == null && StringUtils.isEmpty(error)) {
			error = mActivity.getString(R.string.wifi_connect_failed);
		}
		try {
			if( mFragment instanceof AvatarOnBoardingFragment){
				((AvatarOnBoardingFragment)mFragment).connectWiFiCompleted(StringUtils.isEmpty(error));
			}
			if (force2Login) {
				((AbstractAvatarActivity)mActivity).localLogin();
			} else {
				if( (result == null || !result) && (mFragment instanceof NetworkFragment)){
					((NetworkFragment)mFragment).resetWhenFailed();
				}
				if(!StringUtils.isEmpty(error) && !fromRembShareOn){
				    Toast.makeText(mActivity, error, Toast.LENGTH_LONG).show();          
                } else {                           
                    // In the success steps, the fragment records the new access point, and the
                    // home SSID is set for a trusted target or cleared for an untrusted one.
                    // Listeners and toasts then learn of the change.
                    WiFiClientAccessPoint newObj =  new WiFiClientAccessPoint(mSSID, mMacAddress, "true", Boolean.valueOf(mTrusted).toString());
                    if(mFragment instanceof NetworkFragment) {
                        if(fromRembShareOn) {
                            ((NetworkFragment)mFragment).directWiFiAccessPoint(true, false);
                            // This early return also skips super.onPostExecute.
                            return;
                        }
                        ((NetworkFragment)mFragment).setWiFiAccessPoint(newObj);
                        if (((AvatarSettingsActivity)mActivity).isNewerAvatarVersion()){
                            ((NetworkFragment)mFragment).changeNetwork(mTrusted);
                        }                        
                        if(mTrusted){
                            ((NetworkFragment)mFragment).setHomeSSID(mSSID);
                        } else{
                            ((NetworkFragment)mFragment).setHomeSSID("");
                            // For an untrusted target, the SSID passed on is replaced by the
                            // fragment's getAvatarSSID value.
                            mSSID = ((NetworkFragment)mFragment).getAvatarSSID();
                        }
                    }
                    if(mTrusted){
                        // A trusted target notifies the registered application listener, if any,
                        // and the fragment with false; the untrusted branch passes true.
                        WdFilesApplication.AvatarWifiConnectChangeListener listener = mApplication.GetAvatarWifiChangedListener();
                        if(listener != null){
                        	listener.onWifiChanged(mSSID, mTrusted);      
                        }
                        if(mFragment instanceof NetworkFragment) {
                            ((NetworkFragment) mFragment).onConnectionChanged(mSSID, false);
                        }
                        if(mActivity instanceof AvatarOnBoardingActivity){
                        	boolean isNew = ((AvatarOnBoardingActivity)mActivity).isNewerAvatarVersion();
                        	String connected = mActivity.getString(isNew ? R.string.avatar_wifi_connect_home_network_successful_new : R.string.avatar_wifi_connect_home_network_successful, mSSID);
                        	Toast.makeText(mActivity,connected, Toast.LENGTH_LONG).show();
                        }
                        
                    } else {
                    	if(mActivity != null && mActivity instanceof AvatarSettingsActivity){
                        	boolean isNew = ((AvatarSettingsActivity)mActivity).isNewerAvatarVersion();
                        	Toast.makeText(mActivity,mActivity.getString(isNew ? R.string.hotspot_connect_success_new : R.string.hotspot_connect_success), Toast.LENGTH_LONG).show();
                        }
                    	if(mFragment instanceof NetworkFragment) {
                    		((NetworkFragment) mFragment).onConnectionChanged(mSSID, true);
                    	}
                    }
                    // On the onboarding screen, the success path ends by starting local login.
                    if(mActivity instanceof AvatarOnBoardingActivity) {
                        ((AvatarOnBoardingActivity)mActivity).localLogin();
                    }
				}											
			}
			super.onPostExecute(result);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

}
