/*
 * Response exception whose status descriptions come first from its own code-to-text map, filled
 * from a string array resource, and otherwise from the base class lookup. For codes 668 through
 * 1000 it first returns the shared no-network text when the network manager instance exists and
 * reports no connectivity. It also formats the status, error and component codes as a short
 * bracketed tag for display.
 */
package com.selrovik.wd2go;

import android.content.Context;
import android.text.TextUtils;

import com.selrovik.wd2go.core.impl.NetworkManagerImpl;
import com.selrovik.wd2go.util.Log;

import java.util.HashMap;
import java.util.Map;

public class OrionDeviceResponseException extends ResponseException {

	private static final long serialVersionUID = -7353542271475323358L;

	private static final String tag = Log.getTag(OrionDeviceResponseException.class);

	private static final Map<String, String> mHttpStatusCodeMap = new HashMap<String, String>();

	public OrionDeviceResponseException(int statusCode, String errorCode, String compCode,
			String description) {
		super(statusCode, errorCode, compCode, description);
	}

	/**
	 * The description is looked up at construction time, so it reflects the connectivity state at
	 * that moment.
	 */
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
	 * Until this runs the map is empty, and every code falls through to the base class lookup.
	 */
	static synchronized void loadData(Context context) {
		loadData(context, R.array.status_codes_orion_device, mHttpStatusCodeMap);
	}

	/**
	 * The network check runs before the map, so within 668-1000 a lost connection overrides any
	 * mapped text; a failure during the check is logged and the lookup continues.
	 */
	public static synchronized String getDescription(int statusCode) {
		try {
			if (statusCode >= 668 && statusCode <= 1000) {
				if (NetworkManagerImpl.getInstance() != null) {
					// check the network again - if the network flag is wrong
					if (!NetworkManagerImpl.getInstance().hasConnectivity()) {
						return noNetworkAlert;
					}
				}
			}
		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
		}

		String str = String.valueOf(statusCode);
		if (mHttpStatusCodeMap.containsKey(str)) {
			return mHttpStatusCodeMap.get(str);
		}

		return ResponseException.getDescription(statusCode);
	}

	/**
	 * Example: status 404, errorCode E1 and compCode C2 give "(404 E1.C2)"; only compCode C2 gives
	 * "(404 .C2)"; neither code gives "(404)".
	 */
	public String getStatusErrorCompCode() {

		int statusCode = getStatusCode();
		String errorCode = getErrorCode();
		String compCode = getCompCode();
		StringBuilder builder = new StringBuilder();
		builder.append("(");
		builder.append(statusCode);

		if (!TextUtils.isEmpty(errorCode) || !TextUtils.isEmpty(compCode)) {
			builder.append(" ");
			if (!TextUtils.isEmpty(errorCode)) {
				builder.append(errorCode);
			}
			if (!TextUtils.isEmpty(compCode)) {
				builder.append(".");
				builder.append(compCode);
			}
		}

		builder.append(")");

		return builder.toString();
	}
}
