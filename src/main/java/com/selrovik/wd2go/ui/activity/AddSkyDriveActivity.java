/*
 * Adds a SkyDrive device by watching the web view for the Live desktop redirect URL. That redirect
 * is caught both in onPageStarted and in shouldOverrideUrlLoading: an "error=" returns to the
 * add-device screen, while a "code=" goes to startAuthorize. startAuthorize cuts out the code,
 * stores it in the cloud device's localUUID and, guarded by mIsStartAuth, runs the file manager's
 * authentication on a background loader. Success saves the login device id and opens
 * MyDeviceActivity, failure with a message shows a toast, and the activity finishes in both cases.
 */
package com.selrovik.wd2go.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.widget.ProgressDialog;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class AddSkyDriveActivity extends AbstractAddCloudDeviceActivity {

    private static final String tag = Log.getTag(AddSkyDriveActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the type is set during the parent's creation steps.
        mDeviceType = "SkyDrive";
        super.onCreate(savedInstanceState);
    }

    /**
     * The code runs from just after "code=" to the first '&' anywhere in the URL. For
     * "...oauth20_desktop.srf?code=M123&lc=1033" this gives "M123". If an '&' comes before
     * "code=", the substring call throws, the catch logs it and authCode stays null. Unlike the
     * Google Drive flow, the URL is not decoded.
     */
    @Override
    public void startAuthorize(String url) {
        String authCode = null;
        try {
            if (!StringUtils.isEmpty(url)) {
                int index = url.indexOf("code=");
                int indexOfAnd = url.indexOf("&");
                if (index > 0) {
                    if (indexOfAnd >= 0) {
                        authCode = url.substring(index + "code=".length(), indexOfAnd);
                    } else {
                        authCode = url.substring(index + "code=".length());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(tag, "get parser AuthCode exception: " + e);
        }

        final ProgressDialog authDialog = new ProgressDialog(this);
        final Device skyDriveDevice = getCloudDevice();
        // localUUID is overwritten on each call, including calls that the mIsStartAuth guard stops
        // from starting a task.
        skyDriveDevice.localUUID = authCode;

        // Both onPageStarted and shouldOverrideUrlLoading can call this for the same redirect, and
        // this flag keeps it to one authentication task.
        if (!mIsStartAuth) {
            mIsStartAuth = true;
            new AsyncLoader<String, Integer, Boolean>(this, false) {

                @Override
                protected void onPreExecute() {
                    authDialog.show();
                }

                @Override
                protected Boolean doInBackground(String... params) {
                    try {
                        // The manager's boolean is returned directly. Exceptions record their
                        // message in mErrorMessage and fall through to false.
                        return mWdFileManager.startAuthentication(skyDriveDevice);
                    } catch (ResponseException re) {
                        mErrorMessage = re.getMessage();
                        Log.e(tag, "startAuth exception", re);
                    } catch (Exception e) {
                        mErrorMessage = e.getMessage();
                        Log.e(tag, "startAuth exception", e);
                    }
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    authDialog.dismiss();
                    // The web view cache is cleared after every attempt, whether it succeeded or
                    // not.
                    clearCache(mWebView);
                    if (result) {
                        if (mActivity instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) mActivity).saveLoginDeviceId("SkyDrive");
                        }
                        Intent myDeviceIntent = new Intent(AddSkyDriveActivity.this, MyDeviceActivity.class);
                        myDeviceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        AddSkyDriveActivity.this.startActivity(myDeviceIntent);
                    } else {
                        // A toast appears only when an exception message was recorded. A false
                        // result without one finishes the activity silently.
                        if (null != mErrorMessage) {
                            Toast.makeText(mApplication,
                                    mResources.getString(R.string.add_device_failed),
                                    Toast.LENGTH_LONG).show();
                            mErrorMessage = null;
                        }
                    }
                    finish();
                }
            }.execute();

            // Unlike the Google Drive flow, the parent receives the full redirect URL, not the
            // extracted code.
            super.startAuthorize(url);
        }
    }

    @Override
    public WebViewClient getWebViewClient() {
        return new WebViewClient() {

            @Override
            public void onReceivedError(WebView webView, int errorCode,
                                        String description, String failingUrl) {
                if (Log.DEBUG.get()) {
                    Log.e(tag, "onReceivedError->errorCode = " + errorCode
                            + ", description = " + description + "\n" + " failingUrl = " + failingUrl);
                }
                // Connection errors on the desktop redirect page are ignored, since that URL is
                // only used to read the result.
                if (WebViewClient.ERROR_CONNECT == errorCode && !failingUrl.startsWith(
                        "https://login.live.com/oauth20_desktop.srf")) {
                    Toast.makeText(AddSkyDriveActivity.this, description, Toast.LENGTH_SHORT).show();
                    gotoAddDeviceActivity();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (Log.DEBUG.get()) {
                    Log.i(tag, "onPageFinished->url = " + url);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (Log.DEBUG.get()) {
                    Log.i(tag, "onPageStarted->url = " + url);
                }
                // "error=" takes priority over "code=" when a redirect URL contains both.
                if (url.startsWith("https://login.live.com/oauth20_desktop.srf")) {
                    if (url.contains("error=")) {
                        gotoAddDeviceActivity();
                    } else if (url.contains("code=")) {
                        startAuthorize(url);
                    }

                }
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                if (Log.DEBUG.get()) {
                    Log.i(tag, "onReceivedSslError->error = " + error);
                }
                // The label comes from the one_drive string resource, not from the device type
                // string.
                AddSkyDriveActivity.this.onReceivedSslError(handler, getString(R.string.one_drive));
            }

            // Returning true for the desktop redirect URL stops the web view from loading it, and
            // any other URL returns false and loads normally.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (Log.DEBUG.get()) {
                    Log.i(tag, "shouldOverrideUrlLoading->url = " + url);
                }
                boolean flag = false;
                if (url.startsWith("https://login.live.com/oauth20_desktop.srf")) {
                    if (url.contains("error=")) {
                        gotoAddDeviceActivity();
                    } else if (url.contains("code=")) {
                        startAuthorize(url);
                    }
                    flag = true;
                }

                return flag;
            }

        };
    }

}
