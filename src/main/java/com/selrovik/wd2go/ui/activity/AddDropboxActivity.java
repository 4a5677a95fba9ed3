/*
 * Adds a cloud storage account through an OAuth sign-in page in a WebView whose start address
 * comes from an intent extra. The WebViewClient sends redirects to startAuthorize from
 * onPageStarted and onPageFinished. Redirects with an error, or the service's home page, go back
 * to the add-device screen. startAuthorize cuts the code from the URL and checks the host and
 * redirect prefix. It then sets the code on the cloud device in memory and runs authentication in
 * a background loader. The mIsStartAuth flag limits this to one loader. Success saves the login
 * device id and opens the device list, failure with a message returns to the add-device screen,
 * and the activity finishes in both cases.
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
import com.selrovik.wd2go.util.StringUtils;

public class AddDropboxActivity extends AbstractAddCloudDeviceActivity {
    private static final String tag = Log.getTag(AddDropboxActivity.class);

    /**
     * Extra key read by getUrl for the sign-in page address.
     */
    public static final String ADD_DROPBOX_URL = "add dropbox url";

    public void onCreate(Bundle savedInstanceState) {
        mDeviceType = "Dropbox";
        super.onCreate(savedInstanceState);
    }

    @Override
    public void startAuthorize(String url) {

        if (url == null) {
            return;
        }

        // The token is the value after the first "code=", up to the next "&". For example
        // "...?code=abc&state=1" gives "abc". Because of index > 0, a missing "code=" or one at
        // position 0 leaves the token null.
        String token = null;
        try {
            if (!StringUtils.isEmpty(url)) {
                int index = url.indexOf("code=");
                if (index > 0) {
                    token = url.substring(index + "code=".length());
                    int end = token.indexOf('&');
                    if (end >= 0) {
                        token = token.substring(0, end);
                    }

                }
            }
        } catch (Exception e) {
            // Any exception while cutting the code is logged and ends the method with no
            // authentication.
            Log.e(tag, "get parser AuthCode exception: " + e);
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
        // Both an exact host match and the full redirect prefix are required, so a URL on the
        // right host with another path is ignored.
        if (!schemeStr.equals(endStr) || !url.startsWith("https://www.vendor.example/oauth_redirect")) {
            return;
        }

        if (Log.DEBUG.get()) {
            Log.i(tag, "host = " + schemeStr);
        }

        // The code is set on the device before the flag check, so a repeated call overwrites
        // localUUID with the code from its own URL even though no second loader starts. No
        // database update is made here.
        final Device dropBoxDevice = getCloudDevice();
        dropBoxDevice.localUUID = token;

        if (mIsStartAuth) {
            return;
        }
        // The flag is set before the loader starts, so the page-finished call that follows the
        // page-started call returns at the check above.
        mIsStartAuth = true;

        new AsyncLoader<String, Integer, Boolean>(this, false) {

            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    // A missing file manager ends with false and no error message, which gives no
                    // toast and no return to the add-device screen.
                    if (mWdFileManager == null) {
                        return false;
                    }

                    return mWdFileManager.startAuthentication(dropBoxDevice);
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
                    // The login device id is saved only when the hosting activity is a fragment
                    // activity.
                    if (mActivity instanceof AbstractFragmentActivity) {
                        ((AbstractFragmentActivity) mActivity)
                                .saveLoginDeviceId("Dropbox");
                    }
                    Intent intent = new Intent(AddDropboxActivity.this, MyDeviceActivity.class);
                    // CLEAR_TOP reuses an existing device list activity in the task and removes
                    // any activities above it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    if (mErrorMessage != null) {
                        Toast.makeText(mApplication,
                                mResources.getString(R.string.add_device_failed), Toast.LENGTH_LONG)
                                .show();
                        mErrorMessage = null;
                        // Only a failure that left an error message goes back to the add-device
                        // screen. The activity finishes either way, and the WebView cache is not
                        // cleared here.
                        gotoAddDeviceActivity();
                    }
                }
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

                // If the finished page is not the redirect itself, the redirect saved earlier is
                // used instead.
                if (url.startsWith("https://www.vendor.example/oauth_redirect")) {
                    startAuthorize(url);
                } else if (mRedirectUrl != null
                        && mRedirectUrl.startsWith("https://www.vendor.example/oauth_redirect")) {
                    startAuthorize(mRedirectUrl);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (Log.DEBUG.get()) {
                    Log.i(tag, "onPageStarted->url = " + url);
                }
                if (url.startsWith("https://www.vendor.example/oauth_redirect")) {
                    mRedirectUrl = url;
                }
                // Authorization can start as the redirect page starts loading. Any URL containing
                // "error" anywhere is treated as a failure, and a URL with neither "error" nor
                // "code=" waits for onPageFinished.
                if (url.startsWith("https://www.vendor.example/oauth_redirect")) {
                    if (url.contains("error")) {
                        gotoAddDeviceActivity();
                    } else if (url.contains("code=")) {
                        startAuthorize(url);
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (Log.DEBUG.get()) {
                    Log.i(tag, "onReceivedSslError->error = " + error);
                }
                AddDropboxActivity.this.onReceivedSslError(handler, "Dropbox");
            };

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (Log.DEBUG.get()) {
                    Log.i(tag, "shouldOverrideUrlLoading->url = " + url);
                }

                // Redirect addresses are never loaded. Only the first one is kept for
                // onPageFinished.
                if (url.startsWith("https://www.vendor.example/oauth_redirect")) {
                    if (mRedirectUrl == null) {
                        mRedirectUrl = url;
                    }
                    return true;
                }

                // URLs on the app-key custom scheme are swallowed and not loaded in the WebView.
                if (url.startsWith(getString(R.string.dropbox_app_key_db) + "://vendor.example?")) {
                    return true;
                }
                // Reaching the service's home page instead of a redirect sends the user back to
                // the add-device screen.
                if (url.endsWith("www.dropbox.com/home")) {
                    gotoAddDeviceActivity();
                    return true;
                }
                return false;
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                resend.sendToTarget();
            }
        };
    }

    @Override
    public String getUrl() {
        // Returns the sign-in address from the intent extra, or null when there are no extras or
        // the key is missing.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(ADD_DROPBOX_URL)) {
            return bundle.getString(ADD_DROPBOX_URL);
        }
        return null;
    }
}
