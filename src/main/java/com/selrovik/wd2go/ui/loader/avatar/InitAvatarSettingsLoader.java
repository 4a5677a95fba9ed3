/*
 * Loads the avatar settings screen's values on a background thread and hands them to the owning
 * activity on the main thread. doInBackground gets the file manager from the activity if it is not
 * already set. It then reads the name, battery, uplink status, current Wi-Fi connection, transfer
 * settings and admin-password state into fields, with separate paths for Korra and other devices.
 * onPostExecute reads those same fields, so the two steps share state only through this instance.
 * A ResponseException carrying the local-login-failure code sets force2Login, and onPostExecute
 * then calls localLogin instead of initialising the screen; any other exception records its
 * message and leaves the fields partly filled.
 */
package com.selrovik.wd2go.ui.loader.avatar;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.selrovik.android.service.core.KorraVolume;
import com.selrovik.android.service.core.StorageTransfer;
import com.selrovik.android.service.core.WiFiAP;
import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WiFiClientAccessPoint;
import com.selrovik.wd2go.ui.activity.AvatarSettingsActivity;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.List;

public class InitAvatarSettingsLoader extends AsyncLoader<Integer, Integer, String> {
	final static String tag = Log.getTag(InitAvatarSettingsLoader.class);
	
	/**
	 * Message of the exception caught in doInBackground; a non-null value stops the Korra branch
	 * of onPostExecute from initialising the screen.
	 */
	String error;
		
	String mAvatarName;
	String mPower;
	String mConnection;
	String mAutoTransfer;
	String mTransferMode;
	List<WiFiAP> mWiFiAPList;
	
	List<KorraVolume> volumes;
	List<StorageTransfer> storageTransferList;
	
	Device device;	
	
	//Admin
	String mSecurityMode;
	boolean mHasAdminPassword = false;
	
	//Network
	boolean mWiFiUpLinkStatus = false;
	WiFiClientAccessPoint mWifiPoint;
	
	boolean force2Login = false;

	public InitAvatarSettingsLoader(AvatarSettingsActivity context) {
		super(context);
		setShowProgress(false);
	}		

	@Override
	protected String doInBackground(Integer... params) {
		// For Korra devices this becomes the phone's current Wi-Fi SSID; for other devices it is
		// the first entry of the device's SSID info. It stays null when neither path runs.
		String avatarName = null;
		try {			
			if(mWdFileManager == null)
				mWdFileManager = ((AvatarSettingsActivity)mActivity).getWdFileManager();
			if(mWdFileManager != null){
				device = mWdFileManager.getAvatarDevice();
				if(device != null && device.isMediaSupported()){
					mAvatarName = mWdFileManager.getAvatarDeviceAgent().getAvatarName(device);										
					mPower = mWdFileManager.getAvatarDeviceAgent().getBatteryStatus(device);
					// The uplink status is fetched only for newer avatar versions or Korra
					// devices; otherwise mWiFiUpLinkStatus keeps its false default.
					if(((AvatarSettingsActivity)mActivity).isNewerAvatarVersion() || device.isKorraDevice()){
						mWiFiUpLinkStatus = mWdFileManager.getAvatarDeviceAgent().getWiFiUpLinkStatus(device);					
					}	
					
					mWifiPoint = mWdFileManager.getAvatarDeviceAgent().getCurrentWiFiConnection(device);					
					mConnection = getCurrentWiFiConnection(mWifiPoint);
					if (device.isKorraDevice()) {
						volumes = mWdFileManager.getKorraDeviceAgent().getVolumes(device);
						storageTransferList = mWdFileManager.getKorraDeviceAgent().getStorageTransfer(device, false);
						// Only the first StorageTransfer entry fills mAutoTransfer and
						// mTransferMode, while the Korra branch of onPostExecute passes the whole
						// list to initConfig.
						if(storageTransferList != null && storageTransferList.size() > 0){
							StorageTransfer mStorageTransfer = storageTransferList.get(0);
							mAutoTransfer = mStorageTransfer.getAutoTransfer();
							mTransferMode = mStorageTransfer.getTransferMode();
						}
					} else {
						List<String> storageTransfer = mWdFileManager.getAvatarDeviceAgent().getStorageTransfer(device);
						// The agent's list is read positionally as auto-transfer then transfer
						// mode; any size other than two leaves both null, which makes
						// onPostExecute report failure for avatar devices.
						if(storageTransfer != null && storageTransfer.size() == 2){
							mAutoTransfer = storageTransfer.get(0);
							mTransferMode = storageTransfer.get(1);
						}
					}
					
					mHasAdminPassword = ((AvatarSettingsActivity)mActivity).hasAdminPassword(device);
	                if(device.isKorraDevice()){

	                    mWiFiAPList = mWdFileManager.getKorraDeviceAgent().getKorraWiFiInfo(device, false);
	                    // The Korra name is read from the phone's own Wi-Fi connection, not from
	                    // the device, so it is null when the phone's Wi-Fi is off or not
	                    // connected.
	                    avatarName = getWifiName(mActivity);
	                }else{
	                	List<String> solutionInfo = mWdFileManager.getAvatarDeviceAgent().getAvatarSSIDInfo(device, false);	                		
	                	// Expected order is SSID then security mode; any other size leaves
	                	// avatarName and mSecurityMode null.
	                	if(solutionInfo != null && solutionInfo.size() == 2){
	                		avatarName = solutionInfo.get(0);
	                		mSecurityMode = solutionInfo.get(1);
	                	}
	                }
				}					
			}
		} catch (Exception e) {
			// Only a ResponseException with AVATAR_LOCAL_LOGIN_FAIL triggers the login redirect;
			// every other failure just keeps its message in error.
			force2Login = (e instanceof ResponseException && ((ResponseException)e).getStatusCode() == GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL);
			error = e.getMessage();
		}
		
		return avatarName;
	}
	
	@Override
	protected void onPostExecute(String avatarName) {
		
		try {
			if (force2Login) {				
				((AvatarSettingsActivity)mActivity).localLogin();
			}else{

				boolean success = true;

				// Avatar devices need all six strings non-empty to count as success; mSecurityMode
				// and mHasAdminPassword are passed on without being checked.
				if(device != null && device.isAvatarDevice())
				{
					if(StringUtils.isEmpty(avatarName) || 
							StringUtils.isEmpty(mAvatarName) || 
							StringUtils.isEmpty(mPower) || 
							StringUtils.isEmpty(mConnection) ||
							StringUtils.isEmpty(mAutoTransfer) ||
							StringUtils.isEmpty(mTransferMode)){
						
						success = false;
					}
					if(success){

						((AvatarSettingsActivity)mActivity).initSSIDName(avatarName, mAvatarName, mSecurityMode, mHasAdminPassword);
						((AvatarSettingsActivity)mActivity).initConfig(mPower, mConnection, mWiFiUpLinkStatus, mWifiPoint, mAutoTransfer, mTransferMode);


					}
				}
				else if (device != null && device.isKorraDevice() && error == null)
				{
					((AvatarSettingsActivity)mActivity).initVolumes(volumes);
					((AvatarSettingsActivity)mActivity).initKorra(avatarName, mAvatarName, mSecurityMode, mHasAdminPassword, mWiFiAPList, device.isKorraLite);
					((AvatarSettingsActivity)mActivity).initConfig(mPower, mConnection, mWiFiUpLinkStatus, mWifiPoint, storageTransferList);
				}
				else
				{
					// Reached when the device is null, is neither kind, or is Korra with an error
					// recorded.
					success = false;
				}


				if(success){
					((AvatarSettingsActivity)mActivity).initFinished(true);
				}else{
					((AvatarSettingsActivity)mActivity).initFinished(false);
				}
				
			}

			// The superclass hook runs after the activity has been notified, including after a
			// localLogin redirect.
			super.onPostExecute(avatarName);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}//onPostExecute
		

	
	/**
	 * Defaults to "Direct Connect" when the point or either flag is null or the point is not
	 * connected. A connected point maps by trust, so isConnected "TRUE" with isTrusted "false"
	 * gives "Hotspot", and with "true" gives "Home Network".
	 */
	String getCurrentWiFiConnection(WiFiClientAccessPoint point) throws ResponseException{		
		String result = "Direct Connect";			
		if(point != null){
			String isConnected = point.getIsConnected();
			String isTrusted = point.getIsTrusted();
			if(isConnected != null && isTrusted != null){
				if("true".equalsIgnoreCase(isConnected)){
					result = "true".equalsIgnoreCase(isTrusted)?"Home Network":"Hotspot";
				}
			}
		}
		return result;
	}

	public String getWifiName(Context context) {
		String ssid = null;
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Returns null when Wi-Fi is disabled, when there is no connection info, or when the
		// supplicant state maps to neither CONNECTED nor OBTAINING_IPADDR.
		if (wifiManager.isWifiEnabled()) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
				if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
					ssid = wifiInfo.getSSID();
					// the system reports the SSID wrapped in quotes
					if (!TextUtils.isEmpty(ssid)) {
						// replace strips every quote character in the string, not only the outer
						// pair; "\"Home\"" becomes "Home".
						if (ssid.startsWith("\"") || ssid.endsWith("\"")) {
							ssid = ssid.replace("\"", "");
						}
					}
				}
			}
		}
		return ssid;
	}
}
