/*
 * Plain public holder of a device's URI, login flag, user id and auth strings, type name and
 * creation time.
 */
package com.selrovik.wd2go.model;

import java.net.URI;

public class DeviceConfig {

	public URI mUri;
	public boolean mNeedLogin;
	public String mUserId;
	public String mUserAuth;
	public String mTypeName;
	public long createdDate;
	
}
