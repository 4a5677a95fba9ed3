package com.selrovik.android.service.config;

import java.net.URI;

/**
 * Plain holder for one device's access settings; public fields, nothing is checked.
 */
public class DeviceConfig {
	
	public String mTypeName; 			// device type name
	public URI mUri; 					// external uri to device
	public boolean mNeedLogin; 			// whether external uri requires login
	public String mUserAuth;
	public String mUserId; 				// id of the current user
	public long createdDate;
	
}
