/*
 * Makes the avatar device forget a Wi-Fi access point given by MAC address and reports the result
 * to the user and, for a NetworkFragment, to that fragment. doInBackground first resets auto-join
 * for the MAC, waits three seconds and only then asks the agent to disconnect; a failed reset
 * returns false without disconnecting. Exceptions set error and, for a login-failure status,
 * force2Login, which onPostExecute checks first.
 */
package com.selrovik.wd2go.ui.loader.avatar;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.AbstractAvatarActivity;
import com.selrovik.wd2go.ui.activity.AvatarSettingsActivity;
import com.selrovik.wd2go.ui.fragment.avatar.NetworkFragment;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class DisconnectWiFiAccessPointLoader extends AsyncLoader<Integer, Integer, Boolean> {

	static final String tag = Log.getTag(DisconnectWiFiAccessPointLoader.class);
	
	boolean force2Login = false;

	Fragment mFragment;

	String mMacAddress;

	boolean mHomeNetwork = false;
	
	private String mSSID;

	public DisconnectWiFiAccessPointLoader( Fragment fragment) {
		super(fragment.getActivity());
		this.mFragment = fragment;
		setShowProgress(false);
	}
	
	public DisconnectWiFiAccessPointLoader( Fragment fragment, String macAddress, String ssidName, boolean homeNetwork ) {
		this(fragment);
		this.mMacAddress = macAddress;
		this.mHomeNetwork = homeNetwork;
		this.mSSID = ssidName;
	}

	@Override
	protected Boolean doInBackground(Integer... params) {
		try {
			if (mWdFileManager == null) {
				// Needs an AvatarSettingsActivity host when no file manager was set; a failed cast
				// is caught and null is returned.
				mWdFileManager = ((AvatarSettingsActivity) mActivity).getWdFileManager();
			}
			if (mWdFileManager != null && !StringUtils.isEmpty(mMacAddress)){
				Device device = mWdFileManager.getAvatarDevice();
                if (device != null && device.isMediaSupported()) {
                    
                    boolean res = mWdFileManager.getAvatarDeviceAgent().resetWiFiAutoJoin(device, mMacAddress);
                    if(res){
                        Thread.sleep(3000);
                        res = mWdFileManager.getAvatarDeviceAgent().disconnectWiFiAccessPoint(device, mMacAddress);
                        return res;                        
                    }
                    return false;
				}
			}
		} catch (Exception e) {
			force2Login = e instanceof ResponseException && ((ResponseException) e).getStatusCode() == GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL;
			error = e.getMessage();
		}			
		// Null means nothing was attempted or an exception occurred; false means the reset or
		// disconnect call reported failure.
		return null;
	}
	
	String error;

	@Override
	protected void onPostExecute(Boolean result) {
		try {
			if (force2Login) {
				((AbstractAvatarActivity)mActivity).localLogin();
			} else {
				String successMessage = mActivity.getString(R.string.network_forget_success, mSSID);
			    // Any null or false result overrides the message with wifi_forget_failed, so an
			    // exception's error text is never shown; success shows network_forget_success with
			    // the SSID filled in.
			    String msg = StringUtils.isEmpty(error) ? successMessage : error;
				if(result == null || !result.booleanValue()){
				    msg = mActivity.getString(R.string.wifi_forget_failed);
				}

				Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
					if(mFragment instanceof NetworkFragment){
						// On success the fragment gets directWiFiAccessPoint with mHomeNetwork,
						// plus changeNetwork on newer device versions; on failure it is reset with
						// resetWhenFailed.
						if(result != null && result.booleanValue()){
							((NetworkFragment)mFragment).directWiFiAccessPoint(mHomeNetwork, true);
							if (((AbstractAvatarActivity)mActivity).isNewerAvatarVersion()) {
								((NetworkFragment)mFragment).changeNetwork(mHomeNetwork);
							}
						} else {
							((NetworkFragment)mFragment).resetWhenFailed();
						}						
					}

			}
			super.onPostExecute(result);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

}
