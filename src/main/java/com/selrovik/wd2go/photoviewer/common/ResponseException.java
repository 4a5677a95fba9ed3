/*
 * Carries a numeric status code, optional error and component codes, an optional file name and a
 * description for failed requests. Descriptions come from a static code-to-text map that
 * loadData(Context) fills from a string-array resource. Until that call, lookups return null. The
 * exception-wrapping constructor turns common network, parse and I/O exception types into status
 * codes. getMessage joins description and codes into one text.
 */
package com.selrovik.wd2go.photoviewer.common;

import android.content.Context;
import android.text.TextUtils;

import com.selrovik.wd2go.photoviewer.R;
import com.selrovik.wd2go.photoviewer.app.NetworkManagerImpl;
import com.selrovik.wd2go.photoviewer.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("serial")
public class ResponseException extends Exception {

	private static final long serialVersionUID = 1L;
	private static final String tag = Log.getTag(ResponseException.class);

	private final int statusCode;
	private String description;

	private String errorCode;
	private String compCode;
	private String fileName;

	public String getFileName() {
		return fileName;
	}

	/**
	 * A null argument is ignored and later names are appended, so "a.jpg" then "b.jpg" gives
	 * "a.jpg, b.jpg".
	 */
	public void setFileName(String filename) {
		if(filename == null){
			return ;
		}
		if(this.fileName != null){
			this.fileName += ", "+filename;
		}else{
			this.fileName = filename;
		}
	}

	/**
	 * Keys are status codes as decimal strings; the "0" entry is the fallback for codes with no
	 * entry of their own.
	 */
	final private static Map<String, String> mHttpStatusCodeMap = new HashMap<String, String>();

	protected static String noNetworkAlert;

	public ResponseException(int statusCode, String eCode, String cCode, String desc) {

		this.statusCode = statusCode;
		this.errorCode = eCode;
		this.compCode = cCode;
		this.description = desc;
	}

	public ResponseException(int statusCode, String eCode, String cCode) {
		// The description is looked up once at construction, so it reflects the map and
		// connectivity state at that moment.
		this(statusCode, eCode, cCode, getDescription(statusCode));
	}

	public ResponseException(int statusCode, String description) {
		this(statusCode, null, null, description);
	}

	public ResponseException(int statusCode) {
		this(statusCode, null, null, getDescription(statusCode));
	}

	/**
	 * The wrapped exception becomes the cause; a wrapped ResponseException passes on its
	 * description, and an empty one is replaced by a lookup.
	 */
	public ResponseException(Exception e) {
		super(e);
		this.statusCode = exceptionToStatusCode(e);
		if (e instanceof ResponseException) {
			this.description = ((ResponseException) e).getDescription();
		}
		if(StringUtils.isEmpty(description)){
			this.description = getDescription(this.statusCode);
		}
	}

	/**
	 * Order matters because UnknownHostException, SocketException, the timeout types and
	 * UnsupportedEncodingException are all IOExceptions; the general IOException check must stay
	 * after them, and unmatched types give 0.
	 */
	protected static int exceptionToStatusCode(Exception e) {
		int statusCode = 0;
		if (e instanceof UnknownHostException) {
			statusCode = GlobalConstant.StatusCodeConstant.UNKNOWN_HOST;
		} else if (e instanceof IllegalStateException) {
			statusCode = GlobalConstant.StatusCodeConstant.ILLEGAL_STATE;
		} else if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
			statusCode = GlobalConstant.StatusCodeConstant.SOCKET_TIMEOUT_EXCEPTION;
		} else if (e instanceof SocketException) {
			statusCode = GlobalConstant.StatusCodeConstant.SOCKET_EXCEPTION;
		} else if (e instanceof JSONException) {
			statusCode = GlobalConstant.StatusCodeConstant.PARSE_ERROR;
		} else if (e instanceof XmlPullParserException) {
			statusCode = GlobalConstant.StatusCodeConstant.PARSE_ERROR;
		} else if (e instanceof UnsupportedEncodingException) {
			statusCode = GlobalConstant.StatusCodeConstant.PARSE_ERROR;
		} else if (e instanceof IOException){
			statusCode = GlobalConstant.StatusCodeConstant.IO_EXCEPTION;
		} else if (e instanceof ResponseException) {
			statusCode = ((ResponseException) e).getStatusCode();
		}

		return statusCode;
	}

	/**
	 * Built from the fields on each call rather than stored, so setDescription changes later
	 * messages.
	 */
	public String getMessage() {
		return toMessage(statusCode, errorCode, compCode, description);
	}

	protected static String toMessage(int statusCode, String eCode, String cCode, String desc) {

		if (desc == null) {
			desc = getDescription(statusCode);
		}

		// Gives e.g. "desc (404 E1.C2)". If only one code is set, the other is left blank.
		if (!TextUtils.isEmpty(eCode) || !TextUtils.isEmpty(cCode)) {
			// with error code
			return String.format(Locale.getDefault(), "%s (%d %s.%s)", desc, statusCode,
					eCode == null ? "" : eCode, cCode == null ? "" : cCode);
		} else {
			// Gives e.g. "Not found (404)" when neither code is set.
			return String.format(Locale.getDefault(), "%s (%d)", desc, statusCode);
		}
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getDescription() {
		return description;
	}
	
	public String getErrorCode(){
		return errorCode;
	}
	public String getCompCode(){
		return compCode;
	}
	
	/**
	 * Each entry must split on "=" into exactly two parts, as in "404=Not found"; any other entry
	 * is skipped, and a repeated key keeps the last value.
	 */
	protected static void loadData(Context context, int resId, Map<String, String> map) {
		String[] status_codes = context.getResources().getStringArray(resId);
		for (String status_code : status_codes) {
			String[] kv = TextUtils.split(status_code, "=");
			if (kv != null && kv.length == 2) {
				map.put(kv[0], kv[1]);
			}
		}
	}

	static void loadData(Context context) {
		
		loadData(context, R.array.status_codes, mHttpStatusCodeMap);
		noNetworkAlert = context.getString(R.string.alert_no_network_msg);
	}

	/**
	 * For codes from 668 to 1000 it returns the no-network text while offline, and errors from the
	 * network check are logged and ignored. Otherwise an unknown code falls back to entry "0".
	 */
	public synchronized static String getDescription(int statusCode) {

		try {
			// network-range codes report the no-network message while offline
			if (statusCode >= 668 && statusCode <= 1000) {
				if (NetworkManagerImpl.getInstance() != null && !NetworkManagerImpl.getInstance().hasConnectivity()) {
					return noNetworkAlert;
				}
			}
		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
		}

		String key = String.valueOf(statusCode);
		if (mHttpStatusCodeMap.containsKey(key)) {
			return mHttpStatusCodeMap.get(key);
		} else {
			key = String.valueOf(0);
			return mHttpStatusCodeMap.get(key);
		}
	}

	public void setDescription(String description){
		this.description = description;
	}

	public boolean isNetworkError() {
		// Unlike getDescription's range check, every code from 668 upward counts, with no upper
		// bound.
		return statusCode >= 668;
	}

}
