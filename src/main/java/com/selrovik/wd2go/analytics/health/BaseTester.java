/*
 * Shared HTTP and JSON plumbing for the health testers. The constructor builds a
 * ThreadSafeClientHttpClient and a no-authentication client with the same two timeout values, and
 * subclasses use them to GET JSON endpoints. executeGet and executeGetAndCompare both parse the
 * body through getJsonObjectFromResponse, and executeGetAndCompare then walks a key path with
 * findValueInJson. Failures such as I/O errors, non-success status, empty bodies, bad JSON or
 * missing keys are logged and turned into null or false rather than thrown.
 */
package com.selrovik.wd2go.analytics.health;

import android.text.TextUtils;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.http.ThreadSafeClientHttpClient;
import com.selrovik.wd2go.http.WdHttpClient;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.network.NoAuthenticationOpenHttpClient;
import com.selrovik.wd2go.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseTester {

    private static final String TAG = Log.getTag(BaseTester.class);
    protected WdHttpClient mHttpClient;
    protected NoAuthenticationOpenHttpClient mNoAuthHttpClient;

    public BaseTester() {
        mHttpClient = new ThreadSafeClientHttpClient(15000, 60000);
        mNoAuthHttpClient = new NoAuthenticationOpenHttpClient(15000, 60000);
    }

    /**
     * Returns true only when the GET succeeds, the body parses as a JSON object, the key path
     * resolves to a String, and that String equals value ignoring case. value must not be null.
     */
    protected boolean executeGetAndCompare(String url, String value, String[] property) {
        WdHttpResponse response = null;
        final boolean trySsl = true;
        try {
            response = mHttpClient.executeGet(url, trySsl);
        } catch (IOException e) {
            Log.w(TAG, e.getMessage(), e);
        }

        if (response == null || !response.isSuccess()) {
            return false;
        }

        JSONObject json = null;
        try {
            json = getJsonObjectFromResponse(response);
        } catch (ResponseException e) {
            Log.w(TAG, e.getMessage(), e);
        }

        if (json == null) {
            return false;
        }

        Object actualValue = findValueInJson(json, property);
        // A numeric or boolean leaf fails this instanceof test, so such a property never matches
        // even when its text equals value.
        if (actualValue != null && actualValue instanceof String) {
            return value.equalsIgnoreCase((String) actualValue);
        }

        return false;
    }

    protected JSONObject getJsonObjectFromResponse(WdHttpResponse response) throws ResponseException {
        JSONObject json = null;
        String responseContent = response.getSimpleString();
        // A null or empty body yields null without a parse attempt; malformed JSON is logged and
        // also yields null.
        if (TextUtils.isEmpty(responseContent)) {
            return null;
        }

        try {
            json = new JSONObject(responseContent);
        } catch (JSONException e) {
            Log.w(TAG, e.getMessage(), e);
        }
        return json;
    }

    /**
     * Walks property as a path of keys: a key whose value is a JSONObject descends into it, and
     * the last key's non-object value is the result. For example,
     * ["device_user","device","http_port"] over {device_user:{device:{http_port:80}}} yields 80. A
     * missing key is skipped rather than ending the walk, and if the last key names an object the
     * result stays null.
     */
    protected Object findValueInJson(JSONObject json, String[] property) {
        Object object = null;
        if (json != null && property != null && property.length > 0) {
            try {
                for (int i = 0; i < property.length; i++) {
                    String key = property[i];
                    final boolean hasKey = json.has(key);
                    if (hasKey) {
                        Object obj = json.get(key);
                        if (obj instanceof JSONObject) {
                            json = (JSONObject) obj;
                        } else {
                            if (i + 1 == property.length) {
                                object = obj;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, e.getMessage(), e);
            }
        }
        return object;
    }

    /**
     * Unlike executeGetAndCompare, this catches any Exception from the client and returns the
     * parsed body itself, or null on failure.
     */
    protected JSONObject executeGet(String url) {
        final boolean checkSsl = true;

        WdHttpResponse response = null;
        try {
            response = mHttpClient.executeGet(url, checkSsl);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }

        JSONObject json = null;
        if (response != null && response.isSuccess()) {
            try {
                json = getJsonObjectFromResponse(response);
            } catch (ResponseException e) {
                Log.w(TAG, e.getMessage(), e);
            }
        }

        return json;
    }

}
