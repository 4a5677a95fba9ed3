/*
 * Adds a Google Drive device by watching the sign-in pages shown in the activity's web view. When
 * the page starts loading a localhost URL, an "error=" sends the user back to the add-device
 * screen, while a "code=" is URL-decoded and handed to startAuthorize. startAuthorize takes the
 * code out of the URL, stores it in the cloud device's localUUID and, once per activity through
 * mIsStartAuth, runs the file manager's authentication on a background loader. On success the
 * login device id is saved and MyDeviceActivity is opened; the activity finishes either way.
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

import java.net.URLDecoder;

public class AddGoogleDriveActivity extends AbstractAddCloudDeviceActivity {

    private static final String tag = Log.getTag(AddGoogleDriveActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The device type is set before super.onCreate, so the value is already in place during
        // the parent's creation steps.
        mDeviceType = "GoogleDrive";
        super.onCreate(savedInstanceState);
    }

    @Override
    public void startAuthorize(String url) {
        String authCode = null;
        try {
            if (!StringUtils.isEmpty(url)) {
                int index = url.indexOf("code=");
                if (index > 0) {
                    authCode = url.substring(index + "code=".length());
                    int end = authCode.indexOf('&');
                    if (end >= 0) {
                        authCode = authCode.substring(0, end);
                    }
                    Log.d(tag, "obtain auth code");
                }
            }
        } catch (Exception e) {
            Log.e(tag, "get parser AuthCode exception: " + e);
        }

        // The dialog and device are set up on every call, so a repeated call overwrites localUUID
        // even when no new task starts.
        final ProgressDialog googleDriverAuthDialog = new ProgressDialog(this);
        final Device googleDriveDevice = getCloudDevice();
        googleDriveDevice.localUUID = authCode;

        // Only the first call starts authentication. Nothing here resets the flag, so later
        // redirects in this activity do not start it again.
        if (!mIsStartAuth) {
            mIsStartAuth = true;
            new AsyncLoader<String, Integer, Boolean>(this, false) {

                @Override
                protected void onPreExecute() {
                    googleDriverAuthDialog.show();
                }

                @Override
                protected Boolean doInBackground(String... params) {
                    // Any exception is logged and its message kept in mErrorMessage, and the
                    // loader then returns false.
                    try {
                        return mWdFileManager.startAuthentication(googleDriveDevice);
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
                    googleDriverAuthDialog.dismiss();
                    clearCache(mWebView);
                    if (result) {
                        if (mActivity instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) mActivity).saveLoginDeviceId("GoogleDrive");
                        }
                        Intent myDeviceIntent = new Intent(AddGoogleDriveActivity.this, MyDeviceActivity.class);
                        myDeviceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        AddGoogleDriveActivity.this.startActivity(myDeviceIntent);
                    } else {
                        // The toast appears only when an exception left a non-null message. A
                        // plain false from the manager just finishes the activity.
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

            // The parent receives the extracted code, or null, not the URL. This runs right after
            // the loader is started, not after it completes.
            super.startAuthorize(authCode);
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
                            + ", description = " + description + "\n" + "failingUrl = " + failingUrl);
                }

                // Connection errors on localhost URLs are not reported, because those URLs only
                // carry the result read in onPageStarted.
                if (WebViewClient.ERROR_CONNECT == errorCode && !failingUrl.startsWith(
                        "http://localhost")) {
                    Toast.makeText(AddGoogleDriveActivity.this, description, Toast.LENGTH_SHORT).show();
                    gotoAddDeviceActivity();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (Log.DEBUG.get()) {
                    Log.d(tag, "onPageFinished->url = " + url);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (Log.DEBUG.get()) {
                    Log.d(tag, "onPageStarted->url = " + url);
                }

                // "error=" is checked first, so a URL with both goes back to the add-device
                // screen. Decoding first turns, for example, "4%2Fabc" into "4/abc"; this decode
                // also turns '+' into a space.
                if (url.startsWith("http://localhost")) {
                    if (url.contains("error=")) {
                        gotoAddDeviceActivity();
                    } else if (url.contains("code=")) {
                        url = URLDecoder.decode(url);
                        startAuthorize(url);
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                if (Log.DEBUG.get()) {
                    Log.d(tag, "onReceivedSslError->error = " + error);
                }
                // The SSL decision is passed to the activity's own handler with the "GoogleDrive"
                // label.
                AddGoogleDriveActivity.this.onReceivedSslError(handler, "GoogleDrive");
            }
        };
    }

}
