/*
 * Checked exception carrying a status code, optional error and component codes, a readable
 * description and an accumulated list of file names. Descriptions come from a static code-to-text
 * map filled from a string array resource by loadData, which also caches the no-network message
 * shared with subclasses. Wrapping another exception maps its type to a status code and reuses its
 * description when it is itself a ResponseException. getMessage joins the description and codes
 * into one line.
 */
package com.selrovik.wd2go;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.selrovik.wd2go.core.impl.NetworkManagerImpl;
import com.selrovik.wd2go.util.Log;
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

public class ResponseException extends Exception {
	private static final long serialVersionUID = 1L;
	
	private static final String tag = Log.getTag(ResponseException.class);

	/**
	 * Set by loadData(Context) and read by this class's and subclasses' getDescription for the
	 * offline case.
	 */
	protected static String noNetworkAlert;

	private static final Map<String, String> mHttpStatusCodeMap = new HashMap<String, String>();

	private final int statusCode;
	private String errorCode;
	private String compCode;
	private String description;
	private String fileName; 
	public ResponseException(int statusCode, String errorCode, String compCode,
			String description) {
		super();
		this.statusCode = statusCode;
		this.errorCode = errorCode;
		this.compCode = compCode;
		this.description = description;
	}
	
	public String getFileName() {
		return fileName;
	}
	/**
	 * Appends rather than replaces: calls with "a" then "b" leave "a, b"; a null argument is
	 * ignored, so this never clears the list.
	 */
	public void setFileName(String fileName) {
		if(fileName == null) {
			return;
		}
		if(this.fileName != null) {
			this.fileName = this.fileName + ", " +fileName; 
		} else {
			this.fileName = fileName;
		}
		
	}
	
	public ResponseException(int statusCode, String errorCode, String compCode) {
		this(statusCode, errorCode, compCode, getDescription(statusCode));
	}

	public ResponseException(int statusCode) {
		this(statusCode, null, null, getDescription(statusCode));
	}

	public ResponseException(int statusCode, String description) {
		this(statusCode, null, null, description);
	}

	/**
	 * The status comes from the wrapped exception's type, the description is copied from a wrapped
	 * ResponseException, and an empty result falls back to the table lookup for that status.
	 */
	public ResponseException(Exception e) {
		super(e);
		this.statusCode = exceptionToStatusCode(e);
		if (e instanceof ResponseException) {
			ResponseException ze = (ResponseException) e;
			this.description = ze.getDescription();
		}

		if (StringUtils.isEmpty(this.description)) {
			this.description = getDescription(this.statusCode);
		}
	}

	/**
	 * The order of checks matters: UnknownHostException, the timeout types, SocketException and
	 * UnsupportedEncodingException are all IOExceptions, so they must be tested before the general
	 * IOException branch or they would map to IO_EXCEPTION.
	 */
	protected static int exceptionToStatusCode(Exception e) {
		if (e instanceof UnknownHostException) {
			return GlobalConstant.StatusCodeConstant.UNKNOWN_HOST;
		} else if (e instanceof IllegalStateException) {
			return GlobalConstant.StatusCodeConstant.ILLEGAL_STATE;
		} else if (e instanceof SocketTimeoutException) {
			return GlobalConstant.StatusCodeConstant.SOCKET_TIMEOUT_EXCEPTION;
		} else if (e instanceof ConnectTimeoutException) {
			return GlobalConstant.StatusCodeConstant.SOCKET_TIMEOUT_EXCEPTION;
		} else if (e instanceof SocketException) {
			return GlobalConstant.StatusCodeConstant.SOCKET_EXCEPTION;
		} else if (e instanceof JSONException) {
			return GlobalConstant.StatusCodeConstant.PARSE_ERROR;
		} else if (e instanceof XmlPullParserException) {
			return GlobalConstant.StatusCodeConstant.PARSE_ERROR;
		} else if (e instanceof UnsupportedEncodingException) {
			return GlobalConstant.StatusCodeConstant.PARSE_ERROR;
		} else if (e instanceof IOException) {
			return GlobalConstant.StatusCodeConstant.IO_EXCEPTION;
		} else if (e instanceof ResponseException) {
			final ResponseException ze = (ResponseException) e;
			return ze.getStatusCode();
		}

		return GlobalConstant.StatusCodeConstant.UNKNOWN_EXCEPTION;
	}

	@Override
	public String getMessage() {
		return toMessage(statusCode, errorCode, compCode, description);
	}

	/**
	 * Example: description "Not found" and status 404 with no codes give "Not found (404)"; adding
	 * errorCode E1 with a null compCode gives "Not found (404 E1.)".
	 */
	protected static String toMessage(int statusCode, String errorCode, String compCode,
			String description) {
		if (description == null) {
			description = getDescription(statusCode);
		}
		if (TextUtils.isEmpty(errorCode) && TextUtils.isEmpty(compCode)) {
			return String.format(Locale.getDefault(), "%s (%d)", description, statusCode);
		} else {
			return String.format(Locale.getDefault(), "%s (%d %s.%s)", description, statusCode,
					errorCode == null ? "" : errorCode, compCode == null ? "" : compCode);
		}
	}

	/**
	 * @return the statusCode
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the errorCode
	 */
	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * @return the compCode
	 */
	public String getCompCode() {
		return compCode;
	}

	// Reads "code=description" entries from a string array resource into the map
	protected static void loadData(Context context, int id, Map<String, String> httpStatusCodeMap) {
		Resources res = context.getResources();
		String[] json = res.getStringArray(id);

		for (String str : json) {
			String[] ss = TextUtils.split(str, "=");
			if (ss == null) {
				continue;
			}

			if (ss.length == 2) {
				httpStatusCodeMap.put(ss[0], ss[1]);
			}
		}
	}

	static void loadData(Context context) {
		loadData(context, R.array.status_codes, mHttpStatusCodeMap);
		noNetworkAlert = context.getString(R.string.alert_no_network_msg);
	}

	/**
	 * Codes 668 to 1000 first get a live connectivity check that can replace their text with the
	 * no-network alert. An unmapped code falls back to the entry keyed "0", which acts as the
	 * generic message.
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
		return mHttpStatusCodeMap.get(String.valueOf(0));
	}

	public void setDescription(String str) {
		this.description = str;
	}

	/**
	 * @return the isNetworkError
	 */
	public boolean isNetworkError() {
		// Any code at or above 668 counts here, with no upper bound, unlike the 668-1000 window
		// that getDescription checks.
		if (this.statusCode >= 668) {
			return true;
		}

		return false;
	}
}
