/*
 * Adds a cloud storage account by showing its OAuth sign-in page in a WebView. The WebViewClient
 * records the redirect address when a page starts or when a load is intercepted. When a page
 * finishes, it passes that address to startAuthorize. startAuthorize checks the host, cuts the
 * token from the URL, saves it on the cloud device record and runs authentication in a background
 * loader. The shared mIsStartAuth flag lets only the first accepted redirect start a loader. On
 * success the device list opens. On failure with an error message a toast is shown. Either way the
 * WebView cache is cleared and the activity finishes.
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

public class AddBaiduNetdiskActivity extends AbstractAddCloudDeviceActivity {
    private static final String tag = Log.getTag(AddBaiduNetdiskActivity.class);

    public void onCreate(Bundle savedInstanceState) {
        // The device type is set before super.onCreate, so it already holds during the base class
        // setup.
        mDeviceType = "BaiduNetdisk";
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

        final String token;
        if (url.contains("https://www.vendor.example/oauth_redirect")) {
            // The token is everything after the first "="; for example
            // ".../oauth_redirect?code=abc" gives "abc". A URL without the redirect address leaves
            // the token null, and the method returns below.
            int index = url.indexOf("=");
            token = url.substring(index + 1);
        } else {
            token = null;
        }

        if (token == null || mWdFileManager == null) {
            return;
        }

        if (mIsStartAuth) {
            return;
        }
        // The flag is set before the loader starts, so later calls from repeated page-finished
        // callbacks return at the check above.
        mIsStartAuth = true;

        new AsyncLoader<String, Integer, Boolean>(this, false) {

            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    Device baiduDevice = getCloudDevice();
                    if (baiduDevice == null) {
                        return false;
                    }

                    // The token is saved to the database on the device record before
                    // authentication, so the stored record already carries it.
                    baiduDevice.localUUID = token;
                    mWdFileManager.getDatabaseAgent().update(baiduDevice);
                    return mWdFileManager.startAuthentication(baiduDevice);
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
                                .saveLoginDeviceId("BaiduNetdisk");
                    }
                    Intent intent = new Intent(AddBaiduNetdiskActivity.this,
                            MyDeviceActivity.class);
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

                // If the finished page is not the redirect itself, the redirect saved earlier by
                // onPageStarted or shouldOverrideUrlLoading is used instead.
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
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (Log.DEBUG.get()) {
                    Log.i(tag, "onReceivedSslError->error = " + error);
                }
                // Whether to go on past the certificate error is left to the activity's handler,
                // which is told the device type.
                AddBaiduNetdiskActivity.this.onReceivedSslError(handler, "BaiduNetdisk");
            };

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (Log.DEBUG.get()) {
                    Log.i(tag, "shouldOverrideUrlLoading->url = " + url);
                }
                // Redirect addresses are never loaded. Only the first one is kept, so
                // onPageFinished can pass it to startAuthorize.
                if (url.startsWith("https://www.vendor.example/oauth_redirect")) {
                    if (mRedirectUrl == null) {
                        mRedirectUrl = url;
                    }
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
