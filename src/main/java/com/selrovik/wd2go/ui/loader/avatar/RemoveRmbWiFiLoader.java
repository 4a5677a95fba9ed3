/*
 * Forgets a remembered Wi-Fi access point on the avatar device by its MAC address, then reports
 * back to the fragment. doInBackground reads mWiFiClientAccessPoint, so the access point must be
 * supplied through the three-argument constructor. After a local-login-failure ResponseException
 * the activity is sent to localLogin. Otherwise a failure toast appears and a NetworkFragment
 * receives the access point, the raw result and the home-network flag.
 */
package com.selrovik.wd2go.ui.loader.avatar;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WiFiClientAccessPoint;
import com.selrovik.wd2go.ui.activity.AbstractAvatarActivity;
import com.selrovik.wd2go.ui.activity.AvatarSettingsActivity;
import com.selrovik.wd2go.ui.fragment.avatar.NetworkFragment;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class RemoveRmbWiFiLoader extends AsyncLoader<String, Integer, Boolean> {	
	
	final static String tag = Log.getTag(RemoveRmbWiFiLoader.class);	
	
	String error;
	/**
	 * Passed back unchanged to the NetworkFragment so it can tell which list the entry came from.
	 */
	boolean mHomeNetwork = false;
	
	boolean force2Login = false;
	
	WiFiClientAccessPoint mWiFiClientAccessPoint;
	Fragment mFragment;
	
	public RemoveRmbWiFiLoader(Fragment fragment) {
		super(fragment.getActivity());
		mFragment = fragment;
	}

	public RemoveRmbWiFiLoader(Fragment fragment, WiFiClientAccessPoint wiFiClientAccessPoint, boolean homeNetwork) {
		this(fragment);
		mWiFiClientAccessPoint = wiFiClientAccessPoint;
		mHomeNetwork = homeNetwork;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		
		Boolean forgetwifi = null;
		
		try {		
			if(mWdFileManager == null)
				mWdFileManager = ((AvatarSettingsActivity)mActivity).getWdFileManager();
			// An empty MAC skips the request and leaves the result null, which onPostExecute
			// treats as failure.
			if(mWdFileManager != null && !StringUtils.isEmpty(mWiFiClientAccessPoint.getMAC())){
				Device device = mWdFileManager.getAvatarDevice();				
				if(device != null && device.isMediaSupported()){					
					
					forgetwifi = mWdFileManager.getAvatarDeviceAgent()
							.removeRmbWiFiAccessPoint(device, mWiFiClientAccessPoint.getMAC());
																						
				}					
			}
		} catch (Exception e) {
			force2Login = (e instanceof ResponseException && ((ResponseException)e).getStatusCode() == GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL);
			error = e.getMessage();
		}
		
		return forgetwifi;
	}
	
	@Override
	protected void onPostExecute(Boolean success) {
		
		try {
			
			if (force2Login) {				
				((AbstractAvatarActivity)mActivity).localLogin();
			}else{

					// Starts from the resource message and uses the exception text instead when
					// one was recorded.
					String errorMessage = mActivity.getString(R.string.remove_wifi_failed);
					if(!StringUtils.isEmpty(error)) 
						errorMessage = error;
					
					// The fragment is still notified after a failure, and success may be null
					// there.
					if(success == null || !success) Toast.makeText(mActivity, errorMessage, Toast.LENGTH_LONG).show();
				if(mFragment instanceof NetworkFragment){
					((NetworkFragment)mFragment).removeRmbWiFiAccessPoint(mWiFiClientAccessPoint, success, mHomeNetwork);
				}
			}

			super.onPostExecute(success);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}
}
