/*
 * Response error with its own status-code description table, filled from a separate string array
 * by loadData. Constructors that take no description look it up here first; codes missing from
 * this table fall back to ResponseException's shared table and, failing that, to its entry for 0.
 */
package com.selrovik.android.service.core;

import android.content.Context;

import com.selrovik.android.service.R;

import java.util.HashMap;
import java.util.Map;

public class OrionServerResponseException extends ResponseException {

	private static final long serialVersionUID = -46936246743822839L;
	
	private static final Map<String, String> mHttpStatusCodeMap = new HashMap<String, String>();
	
	public OrionServerResponseException(int statusCode, String errorCode, String compCode, String description) {
		super(statusCode, errorCode, compCode, description);
	}

	public OrionServerResponseException(int statusCode, String errorCode, String compCode) {
		super(statusCode, errorCode, compCode, getDescription(statusCode));
	}
	
	public OrionServerResponseException(int statusCode, String description) {
		super(statusCode, null, null, description);
	}
	
	public OrionServerResponseException(int statusCode) {
		super(statusCode, null, null, getDescription(statusCode));
	}

	public OrionServerResponseException(Exception e) {
		super(e);
	}
	
	/**
	 * Synchronized on this class, as getDescription is, so a lookup never runs while the table is
	 * being filled.
	 */
	static synchronized void loadData(Context context) {
		loadData(context, R.array.status_codes_orion_server, mHttpStatusCodeMap);
	}
	
	/**
	 * Get description from hashmap using status code
	 */
	public synchronized static String getDescription(int statusCode) {
		String key = String.valueOf(statusCode);
		if (mHttpStatusCodeMap.containsKey(key)) {
			return mHttpStatusCodeMap.get(key);
		} else {
			return ResponseException.getDescription(statusCode);
		}
	}
}
