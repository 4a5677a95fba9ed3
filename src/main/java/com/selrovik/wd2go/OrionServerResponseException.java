/*
 * Response exception for server replies that keeps its own code-to-description map, filled from a
 * string array resource by loadData. It resolves a description by checking that map before
 * deferring to the base class lookup. Unlike the device variant, it does no connectivity check of
 * its own, although the base lookup still may.
 */
package com.selrovik.wd2go;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class OrionServerResponseException extends ResponseException {

	private static final long serialVersionUID = -46936246743822839L;

	private static final Map<String, String> mHttpStatusCodeMap = new HashMap<String, String>();

	public OrionServerResponseException(int statusCode, String errorCode, String compCode,
			String description) {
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

	static synchronized void loadData(Context context) {
		loadData(context, R.array.status_codes_orion_server, mHttpStatusCodeMap);
	}

	/**
	 * Map entries win over the base table; an unmapped code gets the base result, including its
	 * no-network and default-entry handling.
	 */
	public static synchronized String getDescription(int statusCode) {
		String str = String.valueOf(statusCode);
		if (mHttpStatusCodeMap.containsKey(str)) {
			return mHttpStatusCodeMap.get(str);
		}

		return ResponseException.getDescription(statusCode);
	}
}
