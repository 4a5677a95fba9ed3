/*
 * Carries an HTTP-style status code, optional error and component codes, a description and a list
 * of file names for a failed request. Descriptions come from a static table that loadData(Context)
 * fills from a string array resource; until it runs, lookups return null. Wrapping any exception
 * maps its type to a status code, and getMessage combines all parts into one line.
 */
package com.selrovik.android.service.core;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.selrovik.android.domain.GlobalConstant;
import com.selrovik.android.domain.util.Log;
import com.selrovik.android.domain.util.StringUtils;
import com.selrovik.android.service.R;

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

public class ResponseException extends Exception {
	private static final long serialVersionUID = 1L;
	private static final String tag = Log.getTag(ResponseException.class);
	/**
	 * Shared by every constructor and subclass that calls this class's getDescription; keys are
	 * status codes as decimal strings.
	 */
	private static final Map<String, String> mHttpStatusCodeMap = new HashMap<String, String>();

	private final int statusCode;
	private String errorCode, compCode, description,fileName;
	
	/**
	 * Loaded by loadData(Context) along with the table; null before that.
	 */
	protected static String noNetworkAlert;
	
	public ResponseException(int statusCode, String errorCode, String compCode, String description) {
		this.statusCode = statusCode;
		this.errorCode = errorCode;
		this.compCode = compCode;
		this.description = description;
	}

	public ResponseException(int statusCode, String errorCode, String compCode) {
		this(statusCode, errorCode, compCode, getDescription(statusCode));
	}

	public ResponseException(int statusCode) {
		this(statusCode, null, null, getDescription(statusCode));
	}

	/**
	 * The status code comes from the wrapped exception's type; a wrapped ResponseException also
	 * gives its description, but not its error or component code. An empty description is replaced
	 * by the table entry.
	 */
	public ResponseException(Exception e) {
		super(e);
		this.statusCode = exceptionToStatusCode(e);
		
		if(e instanceof ResponseException){
			this.description = ((ResponseException)e).getDescription();
		}
		
		if(StringUtils.isEmpty(description)){
			this.description = getDescription(statusCode);
		}
	}
	
	public String getFileName() {
		return this.fileName;
	}
	
	public void setFileName(String fileName) {
		if(fileName==null){
			return;
		}
		
		// Appends rather than replaces: setting "a.jpg" then "b.jpg" leaves "a.jpg, b.jpg"; null
		// is ignored.
		if(this.fileName!=null){
			this.fileName+=", "+fileName;
		}else{
			this.fileName = fileName;
		}
	}
	
	public ResponseException(int statusCode, String description) {
		this(statusCode, null, null, description);
	}

	/**
	 * Checks run top down and the first match wins, so the unknown-host, socket timeout, socket
	 * and encoding cases must stay above the general IOException branch, of which they are
	 * subtypes. Types not listed give 0.
	 */
	protected static int exceptionToStatusCode(Exception e) {
		int statusCode = 0;

		if (e instanceof UnknownHostException) {
			return GlobalConstant.StatusCodeConstant.UNKNOWN_HOST; // unknown host
		} else if (e instanceof IllegalStateException) {
			return GlobalConstant.StatusCodeConstant.ILLEGAL_STATE; // illegal state
		} else if (e instanceof SocketTimeoutException
				|| e instanceof ConnectTimeoutException) {
			return GlobalConstant.StatusCodeConstant.SOCKET_TIMEOUT_EXCEPTION; // response or connection timeout
		} else if (e instanceof SocketException) {
			return GlobalConstant.StatusCodeConstant.SOCKET_EXCEPTION; // socket problem
		} else if (e instanceof JSONException) {
			return GlobalConstant.StatusCodeConstant.PARSE_ERROR; // body parse error
		} else if (e instanceof XmlPullParserException) {
			return GlobalConstant.StatusCodeConstant.PARSE_ERROR; // body parse error
		} else if (e instanceof UnsupportedEncodingException) {
			return GlobalConstant.StatusCodeConstant.PARSE_ERROR; // body parse error
		} else if (e instanceof IOException) {
			return GlobalConstant.StatusCodeConstant.IO_EXCEPTION; // other I/O error
		} else if (e instanceof ResponseException) {
			return ((ResponseException) e).getStatusCode();
		}

		return statusCode;
	}

	@Override
	public String getMessage() {
		return toMessage(statusCode, errorCode, compCode, description);
	}

	/**
	 * A null description is looked up by code. With no codes, "Not found" and 404 give "Not found
	 * (404)"; with only errorCode "E1" the dot stays: "Not found (404 E1.)". Uses the default
	 * locale.
	 */
	protected static String toMessage(int statusCode, String errorCode, String compCode, String description) {
		if(description == null){
			description = getDescription(statusCode);
		}
		
		if (TextUtils.isEmpty(errorCode) && TextUtils.isEmpty(compCode)) {
			return String.format(Locale.getDefault(), "%s (%d)", description, statusCode);
		}
		
		return String.format(Locale.getDefault(), "%s (%d %s.%s)", description, statusCode,
				errorCode == null ? "" : errorCode, compCode == null ? "" : compCode);
	}

	public int getStatusCode() {
		return statusCode;
	}
	
	public String getDescription() {
		return description;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getCompCode() {
		return compCode;
	}

	/**
	 * Load "key=value" pairs from a string array resource into the map
	 */
	protected static void loadData(Context context, int resourceId, final Map<String, String> map) {
		Resources res = context.getResources();
		String[] strings = res.getStringArray(resourceId);
		String[] kv = null;

		if (strings != null) {
			for (String string : strings) {
				// Each entry must split on '=' into exactly two parts: "404=Not found" maps "404",
				// while text with no '=' or a second '=' is skipped. A repeated key keeps the
				// later value.
				kv = TextUtils.split(string, "=");
				if (kv != null && kv.length == 2)
					map.put(kv[0], kv[1]);
			}
		}
	}

	/**
	 * Load data for the class
	 */
	static void loadData(Context context) {
		loadData(context, R.array.status_codes, mHttpStatusCodeMap);
		noNetworkAlert = context.getString(R.string.alert_no_network_msg);
	}

	/**
	 * Get description from hashmap using status code
	 */
	public synchronized static String getDescription(int statusCode) {
		String key = String.valueOf(statusCode);
		if (mHttpStatusCodeMap.containsKey(key)) {
			return mHttpStatusCodeMap.get(key);
		} else {
			// Unknown codes fall back to the entry for "0"; if that is also missing, or the table
			// is not loaded, null is returned.
			return mHttpStatusCodeMap.get(String.valueOf(0));
		}
	}
	
	public void setDescription(String message){
		this.description = message;
	}
	
	/**
	 * Plain threshold: 668 and above give true, 404 gives false.
	 */
	public boolean isNetworkError() {
		return statusCode >= 668;
	}
}
