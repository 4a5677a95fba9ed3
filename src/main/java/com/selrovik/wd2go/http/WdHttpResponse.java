/*
 * Wraps one Apache request/response pair and turns the response into what callers need: status
 * checks, body text or streams, and ResponseException subclasses built from the status and the
 * "Error code"/"Comp code" headers. The request is kept so release and abort can cancel it, while
 * the response supplies status, headers and entity. The getAndCheck methods return the status or,
 * at 400 and above, throw an exception picked by a responseType constant.
 * getAndCheckStatusWithErrorCode first reads the body through getSimpleString and tries to parse a
 * JSON error from it.
 */
package com.selrovik.wd2go.http;

import android.text.TextUtils;

import com.selrovik.wd2go.Configuration;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.OrionDeviceResponseException;
import com.selrovik.wd2go.OrionServerResponseException;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http Response Abstract class
 *
 */
public abstract class WdHttpResponse {

    private static final String TAG = Log.getTag(WdHttpResponse.class);

    protected final HttpRequest mRequest;

    protected final HttpResponse mResponse;

    private static final String HEADER_COMP_CODE = "Comp code";

    private static final String HEADER_ERROR_CODE = "Error code";

    private static final String X_HEADER_COMP_CODE = "X-Comp-Code";

    private static final String X_HEADER_ERROR_CODE = "X-Error-Code";

    public WdHttpResponse(HttpRequest request, HttpResponse response) {
        this.mRequest = request;
        this.mResponse = response;

    }

    public void release() {
        abort();
    }

    public void abort() {
        // mRequest must be an HttpRequestBase or this cast throws ClassCastException; a request
        // already aborted is left alone, so repeated calls are harmless.
        HttpRequestBase abortRequest = (HttpRequestBase) mRequest;

        if (null != abortRequest && !abortRequest.isAborted()) {
            abortRequest.abort();
        }
    }

    public int getStatusCode() {
        return mResponse.getStatusLine().getStatusCode();
    }

    /**
     * Passes 0 as the type, so the exception class is whichever switch branch 0 selects.
     */
    public ResponseException generateResponseException(String msg) {
        return generateResponseException(0, msg);
    }

    /**
     * Generate responseException
     *
     * @param responseType Type of responseException type
     * @param msg          {@link String} Exception info
     * @return responseException instance
     */
    public ResponseException generateResponseException(int responseType, String msg) {
        int statusCode = getStatusCode();
        // Only the plain "Error code" and "Comp code" headers are read here, not the X- forms that
        // toString falls back to; a missing header gives null.
        Header errorHeader = mResponse.getLastHeader(HEADER_ERROR_CODE);
        String errorCode = (errorHeader == null) ? null : errorHeader.getValue();
        Header compHeader = mResponse.getLastHeader(HEADER_COMP_CODE);
        String compCode = (compHeader == null) ? null : compHeader.getValue();

        ResponseException exception = null;
        switch (responseType) {
            case GlobalConstant.CONNECTION_TYPE_SERVER:
                // A null msg is replaced by a description derived from the status code, using the
                // lookup of the exception class being built.
                if (null == msg) {
                    msg = OrionServerResponseException.getDescription(statusCode);

                }
                exception = new OrionServerResponseException(statusCode, errorCode, compCode, msg);

                break;
            case GlobalConstant.CONNECTION_TYPE_DEVICE:
                if (null == msg) {
                    msg = OrionDeviceResponseException.getDescription(statusCode);

                }
                exception = new OrionDeviceResponseException(statusCode, errorCode, compCode, msg);
                break;
            default:
                if (null == msg) {
                    msg = ResponseException.getDescription(statusCode);

                }
                exception = new ResponseException(statusCode, errorCode, compCode, msg);

                break;
        }

        return exception;
    }

    public int getAndCheckStatusCode(DeviceType deviceType) throws ResponseException {
        int deviceResStatus = getStatusCode();
        if (deviceResStatus >= 400) {
            // Throws for any status of 400 or more, using type 0 through the one-argument
            // generateResponseException; below 400 the status is returned unchanged.
            throw generateResponseException(null);
        }
        return deviceResStatus;
    }

    /**
     * Get and check status code
     *
     * @param responseType Type of responseException type
     * @param deviceType   {@link DeviceType} Type of Device
     * @return Http response status code
     * @throws ResponseException if the status code is 400 or above.
     */
    public int getAndCheckStatusCode(int responseType, DeviceType deviceType) throws ResponseException {
        int deviceResStatus = getStatusCode();
        if (deviceResStatus >= 400) {
            throw generateResponseException(responseType, null);
        }
        return deviceResStatus;
    }

    /**
     * In the case of codes >= 400, the response body may be JSON containing
     * a wrapper around 'error_code','error_id','error_message'.
     * Throw an OrionDeviceResponseException with those properties if found, else the plain error.
     *
     * @param responseType Type of responseException type
     * @param wrapper      name of the JSON object wrapping the error fields
     * @return the http response status code.
     * @throws ResponseException
     */
    public int getAndCheckStatusWithErrorCode(int responseType, String wrapper) throws ResponseException {
        int statusCode = getStatusCode();
        // Statuses below 400 skip the body entirely and are returned as they are.
        if (statusCode >= 400) {
            try {
                String entity = getSimpleString();
                // getSimpleString returns null when reading the body fails, and that case falls
                // back to the header-based exception.
                if (null == entity) {
                    throw generateResponseException(responseType, null);
                }

                JSONObject obj = new JSONObject(entity);
                // A body that is not JSON, or has no object under wrapper, raises JSONException,
                // which the catch turns into the plain exception. With wrapper "error" and body
                // {"error":{"error_code":"E","error_id":"7","error_message":"m"}}, a 404 throws
                // OrionDeviceResponseException(404, "E", "7", "m").
                JSONObject errorInfo = obj.getJSONObject(wrapper);
                if (errorInfo != null) {
                    // optString yields an empty string for a missing field, so a partial error
                    // object still produces the device exception.
                    String errorType = errorInfo.optString("error_code");
                    String errorId = errorInfo.optString("error_id");
                    String errorMsg = errorInfo.optString("error_message");

                    // This device exception is thrown whatever responseType was passed, with
                    // error_id in the position the header path fills with the comp code.
                    throw new OrionDeviceResponseException(statusCode, errorType, errorId, errorMsg);

                }

            } catch (JSONException ignore) {
                throw generateResponseException(responseType, null);
            }
        }
        return statusCode;
    }

    public boolean isSuccess() {
        int res = getStatusCode();
        if (Log.DEBUG.get()) {
            Log.d(TAG, "statusCode: " + res + "/" + ((res == 200) ? "Ok" : Configuration.getStatusDescription(res)));

        }

        // Success is 200 to 207 inclusive: 204 is true, while 208 and 304 are false.
        return ((res >= 200) && (res <= 207));
    }

    public HttpResponse getResponse() {
        return mResponse;
    }

    public InputStream getInputStream() throws IOException {
        // Requires an entity; a response without one makes getEntity return null and this call
        // fail.
        return mResponse.getEntity().getContent();
    }

    public long saveToFile(File file) throws IOException {
        return FileUtils.saveToFile(getInputStream(), file);
    }

    /**
     * Reads the whole entity as text in its declared charset, or UTF-8 when none is given. Each
     * line gets a '\n' appended, so "a\r\nb" becomes "a\nb\n" and an empty body becomes "". Any
     * exception is logged and yields null, and the reader is closed in every case.
     */
    public String getSimpleString() {
        String strRet = null;
        BufferedReader reader = null;
        try {
            HttpEntity entity = mResponse.getEntity();
            String charset = EntityUtils.getContentCharSet(entity);
            charset = (charset != null) ? charset : "UTF-8";
            reader = new BufferedReader(
                    new InputStreamReader(entity.getContent(), charset));
            String line;
            StringBuilder output = new StringBuilder();
            while (null != (line = reader.readLine())) {
                output.append(line);
                output.append('\n');
            }

            strRet = output.toString();
        } catch (IllegalStateException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

            }

        }

        return strRet;
    }

    @Override
    public String toString() {
        // Each code prefers the plain header and falls back to the X- header when that is absent
        // or empty. With status 404, error E1 and comp code C2 the result is "404 E1.C2
        // length:15". The length is 0 with no entity and -1 when Apache does not know it.
        int status = getStatusCode();
        Header header_error = mResponse.getLastHeader(HEADER_ERROR_CODE);
        String error = (header_error == null) ? "" : header_error.getValue();
        if (TextUtils.isEmpty(error)) {
            header_error = mResponse.getLastHeader(X_HEADER_ERROR_CODE);
            error = (header_error == null) ? "" : header_error.getValue();
        }

        Header header_compcode = mResponse.getLastHeader(HEADER_COMP_CODE);
        String compCode = (header_compcode == null) ? "" : header_compcode.getValue();
        if (TextUtils.isEmpty(compCode)) {
            header_compcode = mResponse.getLastHeader(X_HEADER_COMP_CODE);
            compCode = (header_compcode == null) ? "" : header_compcode.getValue();
        }

        return status + " " + error + "." + compCode + " length:"
                + ((mResponse.getEntity() == null) ? 0 : mResponse.getEntity().getContentLength());
    }

    public HttpRequest getRequest() {
        return mRequest;
    }

    public Header[] getHeaders(String name) {
        // An empty name returns null rather than an empty array, so callers must check for null.
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        return mResponse.getHeaders(name);
    }
}
