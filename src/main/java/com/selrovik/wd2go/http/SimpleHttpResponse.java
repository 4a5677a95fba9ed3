/*
 * Wraps one HttpURLConnection to read its status, body and error headers, and to turn failing
 * statuses into exceptions. getStatusCode maps any failure to 0. isSuccess and both
 * getAndCheckStatusCode methods build on getStatusCode, and the check methods throw for 0 or for
 * any status of 400 and above. generateResponseException picks the exception class from the
 * connection-type id and reads the error and component header fields. When no description is
 * given, it uses one derived from the status.
 */
package com.selrovik.wd2go.http;

import com.selrovik.wd2go.Configuration;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.OrionDeviceResponseException;
import com.selrovik.wd2go.OrionServerResponseException;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.apache.http.HttpStatus;

public class SimpleHttpResponse {
    private static final String TAG = Log.getTag(SimpleHttpResponse.class);

    private HttpURLConnection conn;

    private final static String HEADER_COMP_CODE = "Comp code";

    private final static String X_HEADER_COMP_CODE = "X-Comp-Code";

    private final static String HEADER_ERROR_CODE = "Error code";

    private final static String X_HEADER_ERROR_CODE = "X-Error-Code";

    public SimpleHttpResponse(HttpURLConnection conn) {
        this.conn = conn;
    }

    public int getStatusCode() {
        try {
            return conn.getResponseCode();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // 0 means no status could be read, such as after a connection failure; the check methods
        // treat it as an error.
        return 0;
    }

    public boolean isSuccess() {
        int statusCode = getStatusCode();
        if (Log.DEBUG.get()) {
            Log.d(TAG, "statusCode: " + statusCode + "/" + (statusCode == HttpStatus.SC_OK ? "Ok" : Configuration.getStatusDescription(statusCode)));
        }
        // With SC_OK 200 and SC_MULTI_STATUS 207, a 204 counts as success while a 302 or 0 does
        // not.
        return statusCode >= HttpStatus.SC_OK && statusCode <= HttpStatus.SC_MULTI_STATUS;
    }

    public String getSimpleString() throws IOException {
        // Decodes with the platform default charset; each line gets '\n' appended, so "\r\n"
        // endings become '\n' and a body lacking a final newline gains one.
        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        StringBuilder result = new StringBuilder();

        try {
            String line;
            while ((line = in.readLine()) != null) {
                result.append(line);
                result.append('\n');
            }
        } finally {
            in.close();
        }

        return result.toString();
    }

    public void release() {
        try {
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ResponseException generateResponseException(String description) {
        return generateResponseException(0, description);
    }

    public ResponseException generateResponseException(int appErrorId, String description) {
        ResponseException exception;

        int statusCode = getStatusCode();
        // getHeaderField returns null for an absent header, so the exception can carry null codes.
        String errCode = conn.getHeaderField(HEADER_ERROR_CODE);
        String compCode = conn.getHeaderField(HEADER_COMP_CODE);

        // A caller-supplied description is used as is; otherwise each exception class describes
        // the status itself.
        switch (appErrorId) {
            case GlobalConstant.CONNECTION_TYPE_DEVICE:
                String orionDeviceMsg = description != null ?
                        description : OrionDeviceResponseException.getDescription(statusCode);
                exception = new OrionDeviceResponseException(statusCode, errCode, compCode, orionDeviceMsg);
                break;
            case GlobalConstant.CONNECTION_TYPE_SERVER:
                String orionServerMsg = description != null ?
                        description : OrionServerResponseException.getDescription(statusCode);
                exception = new OrionServerResponseException(statusCode, errCode, compCode, orionServerMsg);
                break;
            default:
                String defaultMsg = description != null ?
                        description : ResponseException.getDescription(statusCode);
                exception = new ResponseException(statusCode, errCode, compCode, defaultMsg);
        }

        return exception;
    }

    public int getAndCheckStatusCode(DeviceType deviceType) throws ResponseException {
        int statusCode = getStatusCode();
        // Informational, success and redirect statuses pass, e.g. 304 is returned, while 0 or 404
        // throws.
        if (statusCode == 0 || statusCode >= HttpStatus.SC_BAD_REQUEST) {
            throw generateResponseException(null);
        }
        return statusCode;
    }

    public int getAndCheckStatusCode(int appErrorId, DeviceType deviceType) throws ResponseException {
        int statusCode = getStatusCode();

        // Same bounds as the overload above, but the exception type follows appErrorId.
        if (statusCode == 0 || statusCode >= HttpStatus.SC_BAD_REQUEST) {
            throw generateResponseException(appErrorId, null);
        }
        return statusCode;
    }

    public InputStream getResponseStream() {
        try {
            // HttpURLConnection throws here for error statuses; the exception is logged and null
            // is returned.
            return conn.getInputStream();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }
}
