/*
 * Adds a cloud storage account through its OAuth sign-in page in a WebView. Both
 * shouldOverrideUrlLoading and onPageFinished pass the redirect address to startAuthorize.
 * startAuthorize checks the host, then handles two outcomes. A denial clears the cache and returns
 * to the add-device screen. A code is stored on the cloud device record and authenticated in a
 * background loader. The mIsStartAuth flag keeps a second redirect callback from starting another
 * loader. Whatever the result, the loader clears the WebView cache and finishes the activity,
 * opening the device list only on success.
 */
package com.selrovik.wd2go.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.util.Log;

public class AddBoxActivity extends AbstractAddCloudDeviceActivity {
    private static final String tag = Log.getTag(AddBoxActivity.class);

    public void onCreate(Bundle savedInstanceState) {
        mDeviceType = "Box";
        // The device type is set before super.onCreate, so it already holds during the base class
        // setup.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void startAuthorize(String url) {

        // Each guard below returns silently, with no message to the user.
        if (url == null) {
            return;
        }

        Uri bUri = Uri.parse(url);
        if (bUri == null) {
            return;
        }

        String schemeStr = bUri.getHost();
        if (schemeStr == null) {
            return;
        }

        String endStr = "www.vendor.example";
        // The host must match exactly; a URL with another host or with no host is ignored.
        if (!schemeStr.equals(endStr)) {
            return;
        }

        // The "error" query parameter is checked for a denial. For example
        // "?error=access_denied&state=1" gives "access_denied", which matches.
        String error = null;
        if (url.contains("https://www.vendor.example/oauth_redirect")) {
            error = bUri.getQueryParameter("error");
        }

        if (error != null && error.startsWith("access_denied")) {
            // A denial skips authentication. It clears the sign-in state, opens the add-device
            // screen and ends this one.
            clearCache(mWebView);
            Intent intent = new Intent(this, AddDeviceActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        final String token;
        if (url.contains("https://www.vendor.example/oauth_redirect")) {
            // The token uses the "code" query parameter. For example
            // "?state=x&code=abc" gives "abc".
            token = bUri.getQueryParameter("code");
        } else {
            token = null;
        }

        // A redirect with no "code" parameter, or no file manager, ends here without any message.
        if (token == null || mWdFileManager == null) {
            return;
        }

        if (mIsStartAuth) {
            return;
        }
        // The flag is set before the loader starts, so the second call for the same redirect, from
        // onPageFinished, returns at the check above.
        mIsStartAuth = true;

        new AsyncLoader<String, Integer, Boolean>(this, false) {

            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    Device boxDevice = getCloudDevice();
                    if (boxDevice == null) {
                        return false;
                    }
                    // The code is saved to the database on the device record before
                    // authentication, so the stored record already carries it.
                    boxDevice.localUUID = token;
                    mWdFileManager.getDatabaseAgent().update(boxDevice);
                    return mWdFileManager.startAuthentication(boxDevice);
                } catch (ResponseException e) {
                    mErrorMessage = e.getMessage();
                } catch (Exception e) {
                    mErrorMessage = e.getMessage();
                    Log.e(tag, e.getMessage(), e);
                }
                return false;
            }

            protected void onPostExecute(Boolean result) {
                if (result) {

                    Intent intent = new Intent(AddBoxActivity.this, MyDeviceActivity.class);
                    // CLEAR_TOP reuses an existing device list activity in the task and removes
                    // any activities above it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    // A false result with no error message, such as a null device, gives no toast.
                    if (mErrorMessage != null) {
                        Toast.makeText(mApplication,
                                mResources.getString(R.string.add_device_failed), Toast.LENGTH_LONG)
                                .show();
                        mErrorMessage = null;
                    }
                }
                // Clear webview cache once the login is done
                clearCache(mWebView);
                finish();
            }

        }.execute();
        // This runs right after the loader is started, without waiting for its result.
        super.startAuthorize(url);
    }

    public WebViewClient getWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                if (Log.DEBUG.get()) {
                    Log.e(tag, "onReceivedError->errorCode = " + errorCode
                            + ", description = " + description + "\n" + "failingUrl = " + failingUrl);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (Log.DEBUG.get()) {
                    Log.i(tag, "onPageFinished->url = " + url);
                }

                // The redirect usually reaches startAuthorize first from shouldOverrideUrlLoading,
                // and then this call returns at the flag check.
                if (url.startsWith("https://www.vendor.example/oauth_redirect")) {
                    startAuthorize(url);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Page starts are only logged; no redirect address is recorded here.
                if (Log.DEBUG.get()) {
                    Log.i(tag, "onPageStarted->url = " + url);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (Log.DEBUG.get()) {
                    Log.i(tag, "onReceivedSslError->error = " + error);
                }
                // Whether to go on past the certificate error is left to the activity's handler,
                // which is told the device type.
                AddBoxActivity.this.onReceivedSslError(handler, "Box");
            };

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (Log.DEBUG.get()) {
                    Log.i(tag, "shouldOverrideUrlLoading->url = " + url);
                }
                if (url.startsWith("https://www.vendor.example/oauth_redirect")) {
                    // Keeps the WebView from loading the redirect address and handles it here.
                    startAuthorize(url);
                    return true;
                }
                return false;
            };

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                // Form data is sent again without asking the user.
                resend.sendToTarget();
            }
        };
    }
}
