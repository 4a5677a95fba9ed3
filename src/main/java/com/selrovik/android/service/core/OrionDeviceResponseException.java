/*
 * Response error whose constructors pass the status, error and component codes to
 * ResponseException, taking the description from ResponseException's shared table when none is
 * given, since this class defines no lookup of its own. getStatusErrorCompCode formats the codes
 * without the description.
 */
package com.selrovik.android.service.core;

import android.text.TextUtils;

import com.selrovik.android.domain.util.Log;

import java.util.HashMap;
import java.util.Map;

public class OrionDeviceResponseException extends ResponseException {
	private static final long serialVersionUID = -7353542271475323358L;

	private static final String tag = Log.getTag(OrionDeviceResponseException.class);
	
	private static final Map<String, String> mHttpStatusCodeMap = new HashMap<String, String>();
	
	public OrionDeviceResponseException(int statusCode, String errorCode, String compCode, String description) {
		super(statusCode, errorCode, compCode, description);
	}

	public OrionDeviceResponseException(int statusCode, String errorCode, String compCode) {
		super(statusCode, errorCode, compCode, getDescription(statusCode));
	}
	
	public OrionDeviceResponseException(int statusCode, String description) {
		super(statusCode, null, null, description);
	}
	
	public OrionDeviceResponseException(int statusCode) {
		super(statusCode, null, null, getDescription(statusCode));
	}

	public OrionDeviceResponseException(Exception e) {
		super(e);
	}
	
	/**
	 * Builds a bracketed code string: 500 with "E1" and "C2" gives "(500 E1.C2)", 500 alone gives
	 * "(500)", only compCode gives "(500 .C2)", and only errorCode gives "(500 E1)".
	 */
	public String getStatusErrorCompCode() {
		int statusCode = getStatusCode();
		String errorCode = getErrorCode();
		String compCode = getCompCode();
		StringBuilder statusMessage = new StringBuilder();
		statusMessage.append("(").append(statusCode);
		if (!(TextUtils.isEmpty(errorCode) && TextUtils.isEmpty(compCode))) {
			statusMessage.append(" ");
			if (!TextUtils.isEmpty(errorCode)) {
				statusMessage.append(errorCode);
			}
			if (!TextUtils.isEmpty(compCode)) {
				statusMessage.append(".").append(compCode);
			}
		}
		statusMessage.append(")");
		return statusMessage.toString();
	}
}
