/*
 * Supplies this app's side of account sharing. As provider it exports each stored device together
 * with the app's server URL. As receiver it imports entries that name that same server. Both
 * directions read and write through the WdFileManager held by the application object.
 */
package com.selrovik.share;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.util.DialogUtils;

import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class WDFilesSharingActivity extends SharingBaseActivity {
	
	private static final String tag=WDFilesSharingActivity.class.getName();
	
	@Override
	public void setSendAccount() throws JSONException {
		WdFilesApplication mApplication = (WdFilesApplication)getApplication();
		WdFileManager mWdFilesManager = mApplication.getWdFileManager();
		String orionServer = mWdFilesManager.getOrionServerUrl();
		List<Device> devicesOrion = mWdFilesManager.getDevices();
		for (int i=0; i<devicesOrion.size(); i++) {
			Device device = devicesOrion.get(i);
			// The id is the label right after ".device" in the lower-cased address. For
			// "x.deviceab12.y" it starts at 1+7=8 and ends at the next dot, index 12, giving
			// "ab12". A match at index 0, or no match, leaves it empty. A match with no later dot
			// makes substring throw, which onCreate turns into RESULT_CANCELED.
			String subDomain = device.domainAddress.toLowerCase();
			// the device id is the label following ".device" in the domain address
			String findStr = ".device";
			int startIndex = subDomain.indexOf(findStr);
			String deviceId = "";
			if (startIndex > 0) {
				startIndex = startIndex + findStr.length();
				int endIndex = subDomain.indexOf(".", startIndex);
				deviceId  = subDomain.substring(startIndex, endIndex);
			}
		// Exports the original domain address, not the lower-cased copy.
		putOrionAccount(orionServer,
							device.deviceType.version,
							device.deviceName,
							deviceId, //deviceId
							device.deviceUserId,  //deviceUserId
							device.deviceUserAuth,//deviceUserAuth
							device.domainAddress,//domainAddress
							device.deviceType.helpLink);
		}

	}
	

	@Override
	public boolean onReceiveOrionAccount(Activity ct, String orionServer,
									String technologyVersion,
									String deviceName,
									String deviceID,
									String deviceUserID,
									String deviceUserAuth,
									String subdomain,
									String helpLink) 
	{
		// Logs every field except deviceUserAuth.
		Log.d(tag, 
				"orionServer=" + orionServer + "; " +
				"technologyVersion=" + technologyVersion + "; " +
				"deviceName=" + deviceName + "; " +
				"deviceID=" + deviceID + "; " +
				"deviceUserID=" + deviceUserID + "; " +
				"subdomain=" + subdomain + "; " +
				"helpLink=" + helpLink + "; "
				);
		WdFilesApplication mApplication = (WdFilesApplication)ct.getApplication();
		WdFileManager mWdFilesManager = mApplication.getWdFileManager();
		String orionServerUrl = mWdFilesManager.getOrionServerUrl();
		//Check Orion server
		if (!TextUtils.equals(orionServer, orionServerUrl)) {
			return false;
		}
		if (TextUtils.isEmpty(deviceID)) {
			return false;
		} else {
		// accounts of technology version 1.0 are not imported
		if(!"1.0".equals(technologyVersion)) {
			// Imported devices get a fixed type id and icon, and the current time as creation
			// date.
			Device device = new Device();
			device.orionDeviceId = deviceID;
			device.deviceUserId = deviceUserID;
			device.deviceUserAuth = deviceUserAuth;
			device.domainAddress = subdomain;
			device.deviceName = deviceName;
			device.createdDate = new Date().getTime();
			device.deviceTypeId = "my_book_live";
			device.iconPath = "ic_type_mybook_live";
			List<Device> existDevices = mWdFilesManager.getDevices();
			boolean isExist = false;
			for(int i=0; i<existDevices.size();i++){
				// Duplicates are judged by Device.equals against every stored device; a match
				// returns false, so it is not counted as imported.
				if (existDevices.get(i).equals(device)) {
					isExist = true;
					break;
					}
				}
				if (!isExist ) {
					mWdFilesManager.importDeviceAccount(device);
					return true;
				} else {
					return false;
				}
			} 
		}
		return false;
	}
	
	@Override
	public void showNoAccountDialog(Activity ct) {
		String title = ct.getString(R.string.app_name);
		DialogUtils.alert(ct, title, ct.getString(R.string.no_account_import), null);
	}

	@Override
	public void showImportFailureDialog(Activity ct) {
		String title = ct.getString(R.string.app_name);
		DialogUtils.alert(ct, title, ct.getString(R.string.import_fail), null);
	}

}
