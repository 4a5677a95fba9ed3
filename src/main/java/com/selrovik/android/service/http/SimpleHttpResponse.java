/*
 * Wraps one HttpURLConnection and reads its status, body and error headers. A status of 0 means
 * the status could not be read. The check methods treat 0, and any status of 400 or more, as
 * errors and throw a ResponseException built by generateResponseException. The subclass of that
 * exception depends on the device version passed in. release() disconnects and only logs failures.
 */
package com.selrovik.android.service.http;

import com.selrovik.android.domain.GlobalConstant;
import com.selrovik.android.domain.model.DeviceType;
import com.selrovik.android.domain.util.Log;
import com.selrovik.android.service.core.Configuration;
import com.selrovik.android.service.core.OrionDeviceResponseException;
import com.selrovik.android.service.core.OrionServerResponseException;
import com.selrovik.android.service.core.ResponseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public class SimpleHttpResponse {

	private static final String TAG = Log.getTag(SimpleHttpResponse.class);
	
	
	private static final String X_HEADER_ERROR_CODE = "X-Error-Code";
	private static final String X_HEADER_COMP_CODE = "X-Comp-Code";
	
	private static final String HEADER_ERROR_CODE = "Error code";
	private static final String HEADER_COMP_CODE = "Comp code";

	private HttpURLConnection conn;

	public SimpleHttpResponse(HttpURLConnection conn) {
		this.conn = conn;
	}

	public int getStatusCode() {

		try {
			return conn.getResponseCode();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		// 0 is the failure value, for example when the response code could not be read;
		// getAndCheckStatusCode treats it as an error.
		return 0;
	}

	public boolean isSuccess() {

		final int statusCode = getStatusCode();
		
		if(Log.DEBUG.get()) {
			Log.d(TAG, "statusCode: " + statusCode + "/" + (statusCode == 200 ? "Ok" : Configuration.getStatusDescription(statusCode)));			
		}
		
		// Accepts 200 through 207 inclusive; 208 or any 3xx redirect counts as failure.
		return statusCode >= 200 && statusCode <= 207;
	}

	public String getSimpleString() throws IOException {
		
		// Uses the platform default charset. readLine drops line endings and each line gets a
		// trailing '\n', so a body "a\r\nb" comes back as "a\nb\n".
		BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

		StringBuilder sb = new StringBuilder();
		
		String line = null;
		
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
		} finally {
			reader.close();
		}

		return sb.toString();
	}

	public void release() {
		
		try {
		
			conn.disconnect();
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

    public ResponseException generateResponseException(final String msg) {
        // Passes 0 as the device version, so the exception type built depends on whether 0 matches
        // either connection-type constant.
        return generateResponseException(0, msg);
    }

	public ResponseException generateResponseException(int deviceVersion, final String msg) {

		final int statusCode = getStatusCode();
		// Reads the headers named by HEADER_ERROR_CODE and HEADER_COMP_CODE; either is null when
		// the header is absent.
		final String errorCode = conn.getHeaderField(HEADER_ERROR_CODE);
		final String compCode = conn.getHeaderField(HEADER_COMP_CODE);
		
		switch(deviceVersion) {
			case GlobalConstant.CONNECTION_TYPE_SERVER:
				// A null msg falls back to the matching class's description for the status code.
				return new OrionServerResponseException(statusCode, errorCode, compCode,msg == null ? OrionServerResponseException.getDescription(statusCode) : msg);
	
			case GlobalConstant.CONNECTION_TYPE_DEVICE:
				return new OrionDeviceResponseException(statusCode, errorCode, compCode, msg == null ? OrionDeviceResponseException.getDescription(statusCode) : msg);

			default:
				return new ResponseException(statusCode, errorCode, compCode, msg == null ? ResponseException.getDescription(statusCode) : msg); 

		}
	}
	
	public int getAndCheckStatusCode(final DeviceType deviceType) throws ResponseException  {
		
		final int statusCode = getStatusCode();
		// Example: 404 throws, 302 is returned as is, and 0 from a failed getStatusCode throws.
		if(statusCode >= 400 || statusCode == 0) {
			
			throw generateResponseException(null);
		}

		return statusCode;
	}

	public int getAndCheckStatusCode(int deviceVersion, final DeviceType deviceType) throws ResponseException {
		
		final int statusCode = getStatusCode();
		if(statusCode >= 400 || statusCode == 0) {
			
			throw generateResponseException(deviceVersion, null);
		}

		return statusCode;
	}

}
