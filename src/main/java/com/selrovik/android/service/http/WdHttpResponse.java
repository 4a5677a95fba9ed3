package com.selrovik.android.service.http;

import com.selrovik.android.domain.GlobalConstant;
import com.selrovik.android.domain.model.DeviceType;
import com.selrovik.android.domain.util.FileUtils;
import com.selrovik.android.domain.util.Log;
import com.selrovik.android.domain.util.StringUtils;
import com.selrovik.android.service.core.Configuration;
import com.selrovik.android.service.core.OrionDeviceResponseException;
import com.selrovik.android.service.core.OrionServerResponseException;
import com.selrovik.android.service.core.ResponseException;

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
 * Class that describes an HTTP response.
 * Used to abstract the Apache HTTP responses. The underlying response can be retrieved
 * using {@link #getResponse()}
 */
public abstract class WdHttpResponse {

    private static final String TAG = Log.getTag(WdHttpResponse.class);

    /**
     * Error-detail headers read by generateResponseException; toString also falls back to the X-
     * variants below.
     */
    private static final String HEADER_ERROR_CODE = "Error code";
    private static final String HEADER_COMP_CODE = "Comp code";

    private static final String X_HEADER_ERROR_CODE = "X-Error-Code";
    private static final String X_HEADER_COMP_CODE = "X-Comp-Code";

    protected final HttpRequest mRequest;
    /**
     * The request response. Do not forget to implement release() to close unsed resources allocated
     * by the response.
     */
    protected final HttpResponse mResponse;

    /**
     * Creates a new http response object
     * @param request
     * @param response
     */
    public WdHttpResponse(HttpRequest request, HttpResponse response) {
        this.mRequest = request;
        this.mResponse = response;
    }

    /**
     * Release open resources. For example asure the response input stream was closed.
     */
    public void release() {
        // forces a closing of the connection by aborting the request
        abort();
    }

    /**
     * Aborts the request
     */
    public void abort() {
        // mRequest must be an HttpRequestBase or null; any other HttpRequest type fails this cast
        // with ClassCastException.
        HttpRequestBase httpRequestBase = (HttpRequestBase) mRequest;
        // A null request or an already-aborted one is left alone, so abort() and release() can be
        // called more than once.
        if (httpRequestBase != null && !httpRequestBase.isAborted()) {
            httpRequestBase.abort();
        }
    }

    /**
     * Get the {@link StatusLine} status code of the response
     *
     * @return
     */
    public int getStatusCode() {
        return mResponse.getStatusLine().getStatusCode();
    }

    public ResponseException generateResponseException(String message) {
        // Type 0 falls to the default branch and yields a plain ResponseException.
        return generateResponseException(0, message);
    }

    /**
     * responseType 1 builds an OrionServerResponseException, 2 an OrionDeviceResponseException,
     * any other value a plain ResponseException. A null message is replaced by the description for
     * the status code.
     */
    public ResponseException generateResponseException(int responseType, String message) {
        int statusCode = getStatusCode();
        // Only the plain header names are read here. A code is null when its header is absent.
        Header errorCodeHeader = mResponse.getLastHeader(HEADER_ERROR_CODE);
        String errorCode = errorCodeHeader == null ? null : errorCodeHeader.getValue();
        Header compCodeHeader = mResponse.getLastHeader(HEADER_COMP_CODE);
        String compCode = compCodeHeader == null ? null : compCodeHeader.getValue();

        ResponseException responseException;
        switch (responseType) {
            case GlobalConstant.CONNECTION_TYPE_SERVER:
                if (message == null) {
                    message = OrionServerResponseException.getDescription(statusCode);
                }
                responseException = new OrionServerResponseException(statusCode, errorCode, compCode, message);
                break;
            case GlobalConstant.CONNECTION_TYPE_DEVICE:
                if (message == null) {
                    message = OrionDeviceResponseException.getDescription(statusCode);
                }
                responseException = new OrionDeviceResponseException(statusCode, errorCode, compCode, message);
                break;
            default:
                if (message == null) {
                    message = ResponseException.getDescription(statusCode);
                }
                responseException = new ResponseException(statusCode, errorCode, compCode, message);
        }

        return responseException;
    }

    /**
     *
     * @return the status code
     * @throws ResponseException  if &gt;= 400
     */
    public int getAndCheckStatusCode(DeviceType deviceType) throws ResponseException {
        int statusCode = getStatusCode();
        // Codes 208–399 pass through like 200–207; only 400 and above throw. deviceType is not
        // read.
        if (statusCode >= 200 && statusCode <= 207) {
            // do nothing
        } else if (statusCode >= 400) {
            // error throw exception
            throw generateResponseException(null);
        }
        return statusCode;
    }

    /**
     *
     * @param deviceType
     * @return the status code
     * @throws ResponseException  if &gt;= 400
     */
    public int getAndCheckStatusCode(int responseType, DeviceType deviceType) throws ResponseException {
        int statusCode = getStatusCode();
        // Same range rule as above; responseType picks the exception class.
        if (statusCode >= 200 && statusCode <= 207) {
            // do nothing
        } else if (statusCode >= 400) {
            // error throw exception
            throw generateResponseException(responseType, null);
        }
        return statusCode;
    }

    /**
     * Checks the status code and, on an error status, throws the error described
     * in the JSON object of the body stored under the given key
     * @return the status code
     */
    public int getAndCheckStatusWithErrorCode(int responseType, String errorCode) throws ResponseException {
        int statusCode = getStatusCode();
        if (statusCode >= 200 && statusCode <= 207) {
            // do nothing
        } else if (statusCode >= 400) {
            // error throw exception
            try {
                // Reading the body consumes the entity stream. A null result means the read
                // failed.
                String contentLength = getSimpleString();
                if (contentLength == null) {
                    throw generateResponseException(responseType, null);
                }

                // errorCode is the key of the nested error object in the body. A body that is not
                // JSON, or lacks the key, throws JSONException, which gives the plain error.
                JSONObject jsonObject = new JSONObject(contentLength).getJSONObject(errorCode);
                if (jsonObject != null) {
                    String errorCode1 = jsonObject.optString("error_code");
                    String errorCode2 = jsonObject.optString("error_id");
                    String errorMessage3 = jsonObject.optString("error_message");

                    // error_id goes into the comp-code slot. optString gives "" for missing
                    // fields.
                    throw new OrionDeviceResponseException(statusCode, errorCode1, errorCode2, errorMessage3);
                }
            } catch (JSONException e) {
                throw generateResponseException(responseType, null);
            }
        }
        return statusCode;
    }

    /**
     * Checks if a {@link WdHttpResponse} is successful
     * @return
     */
    public boolean isSuccess() {
        int statusCode = getStatusCode();

        if (Log.DEBUG.get()) {
            Log.d(TAG, "statusCode: " + statusCode + "/" + (statusCode == 200 ? "Ok" : Configuration.getStatusDescription(statusCode)));
        }

        // Success is 200–207 inclusive. Redirects and any 2xx code above 207 count as failure.
        return (statusCode >= 200)
            && (statusCode <= 207);
    }

    /**
     * Gets the underlying Apache HTTP response.

     * @return the http response
     */
    public HttpResponse getResponse() {
        return mResponse;
    }

    /**
     * Get the input stream of the response
     * @return
     * @throws IOException
     */
    public InputStream getInputStream() throws IOException {
        return mResponse.getEntity().getContent();
    }

    /**
     * Save the response to a file
     * @param file
     * @throws IOException
     */
    public long saveToFile(File file) throws IOException {
        return FileUtils.saveToFile(getInputStream(), file);
    }

    /**
     * Gets a simple string content
     * @return a simple string content,
     * or NULL if an exception occurred
     */
    public String getSimpleString() {
        BufferedReader in = null;
        String result = null;
        try{
            HttpEntity entity = mResponse.getEntity();
            String encoding = EntityUtils.getContentCharSet(entity);
            // The charset named in the Content-Type header is used; otherwise UTF-8.
            String encodedString = (encoding != null) ? encoding : "UTF-8";
            InputStream is = entity.getContent();
            try {
                in = new BufferedReader(new InputStreamReader(is, encodedString));
            } catch (IOException e) {
                is.close();
                throw e;
            }
            StringBuilder sb = new StringBuilder();
            String line = "";
            // Read the content line by line
            while ((line = in.readLine()) != null) {
                // readLine strips line terminators and '\n' is added back. A non-empty body
                // therefore always ends with a newline, and CRLF becomes LF.
                sb.append(line);
                sb.append('\n');
            }
            // An empty body yields "". Any exception leaves result null.
            result = sb.toString();
        } catch (IllegalStateException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally{
            // Closing the reader also closes the entity content stream.
            if(in != null) {
                try{
                    in.close();
                } catch(IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        // statusLine
        int statusCode = getStatusCode();
        Header errorCodeHeader = mResponse.getLastHeader(HEADER_ERROR_CODE);
        // A missing header yields "". The X- header is tried only when the header exists but its
        // value is null.
        String errorCode = errorCodeHeader == null ? "" : errorCodeHeader.getValue();
        if (errorCode == null) {
            errorCodeHeader = mResponse.getLastHeader(X_HEADER_ERROR_CODE);
            errorCode = errorCodeHeader == null ? "" : errorCodeHeader.getValue();
        }
        Header compCodeHeader = mResponse.getLastHeader(HEADER_COMP_CODE);
        String compCode = compCodeHeader == null ? "" : compCodeHeader.getValue();
        if (compCode == null) {
            compCodeHeader = mResponse.getLastHeader(X_HEADER_COMP_CODE);
            compCode = compCodeHeader == null ? "" : compCodeHeader.getValue();
        }
        // Example: status 404, Error code 5, Comp code 12 and unknown length give "404 5.12
        // length:-1".
        builder.append(statusCode).append(" ")
                .append(errorCode).append(".")
                .append(compCode).append(" length:")
                .append(mResponse.getEntity().getContentLength());

        return builder.toString();
    }

    /**
     * Gets the request that was executed
     * @return the request
     */
    public HttpRequest getRequest() {
        return mRequest;
    }

    /**
     * @param headerName the header name
     * @return headers found or null
     */
    public Header[] getHeaders(String headerName) {
        // A null or empty name returns null without querying the response.
        return StringUtils.isEmpty(headerName) ? null : mResponse.getHeaders(headerName);
    }
}
