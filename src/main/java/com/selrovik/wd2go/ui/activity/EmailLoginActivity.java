/*
 * Signs a user in with an email address and password. login checks connectivity and input, then an
 * AsyncLoader fetches the account's devices in the background; if any are found it stores the
 * encrypted credentials in default shared preferences and opens MyDeviceActivity. Two text links
 * swap the login form for an in-app WebView with slide animations. The back key or toolbar back
 * either returns from that page to the form or leaves for AddDeviceActivity, depending on which
 * panel is visible. While a page loads, touches on the WebView are swallowed by swapping between
 * two touch listeners according to the load progress.
 */
package com.selrovik.wd2go.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.notification.NotificationManager;
import com.selrovik.wd2go.util.AesCryptoUtils;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.List;

/**
 * The JavaScriptInterface instance is registered on the WebView under the name "Methods", and only
 * on API 17 and later.
 */
@SuppressLint("JavascriptInterface")
public class EmailLoginActivity extends AbstractActivity implements
        View.OnClickListener {

    private static final String TAG = Log.getTag(EmailLoginActivity.class);

    private EditText mEmailAddress;

    private EditText mPassword;

    private Button mLogin;

    /**
     * Both links are handled by onClick, which opens their pages inside the WebView.
     */
    private TextView mWhatsThis, mForgotPassword;

    private ViewGroup mLoginLayout;

    private View mWebViewLayout;

    private WebView mWebView;

    /**
     * The left pair animates from the form to the web panel, and the right pair animates back.
     */
    private Animation mSlideLeftIn, mSlideLeftOut, mSlideRightIn,
            mSlideRightOut;

    /**
     * Overlay holding the page-load progress bar; the WebChromeClient shows it below 100 percent
     * and hides it at 100.
     */
    private View mProgressLayout = null;

    private ProgressBar mProgress = null;

    /**
     * Written by the loader's background thread and read, then cleared, in onPostExecute.
     */
    private String mErrorMessage;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A failure anywhere in setup is only logged at info level, and the steps after it are
        // skipped.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.email_login_pad, R.string.new_app_name);

            mSlideLeftIn = AnimationUtils.loadAnimation(this,
                    R.anim.slide_left_in);
            mSlideLeftOut = AnimationUtils.loadAnimation(this,
                    R.anim.slide_left_out);
            mSlideRightIn = AnimationUtils.loadAnimation(this,
                    R.anim.slide_right_in);
            mSlideRightOut = AnimationUtils.loadAnimation(this,
                    R.anim.slide_right_out);

            initLoginLayout();
            initWebViewLayout();
            // mOrientation is an inherited field; this applies the full-screen layout for the
            // orientation at creation.
            onConfigurationChangedFullScreen(mOrientation);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage(), e);
        }
    }

    /**
     * Shows the form, focuses the email field and opens the keyboard. The password field's Enter
     * key is routed to loginOnKeyListener, so pressing Enter there starts a login.
     */
    private void initLoginLayout() {
        mLoginLayout = (ViewGroup) findViewById(R.id.email_login_layout);
        setVisibility(mLoginLayout, View.VISIBLE);
        initWhatsThis();
        initForgotPassword();
        mEmailAddress = (EditText) findViewById(R.id.login_username);
        mEmailAddress.requestFocus();
        mPassword = (EditText) findViewById(R.id.login_password);
        mPassword.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mPassword.setOnKeyListener(loginOnKeyListener);
        mLogin = (Button) findViewById(R.id.login_btn_login);
        mLogin.setTextColor(getResources().getColor(R.color.dac_button_text));
        mLogin.setOnClickListener(this);
        showSoftInput();
    }

    /**
     * The web panel starts hidden. Touches are blocked with mPauseTouch until the first page
     * reports 100 percent progress.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebViewLayout() {
        try {
            mWebViewLayout = findViewById(R.id.email_login_web_view);
            setVisibility(mWebViewLayout, View.GONE);

            mProgressLayout = findViewById(R.id.web_view_progress);
            mProgress = (ProgressBar) mProgressLayout
                    .findViewById(R.id.progress);
            setVisibility(mProgressLayout.findViewById(R.id.title), View.GONE);

            ViewGroup.LayoutParams lp = mProgress.getLayoutParams();
            // Sets the progress bar's width to 400 pixels on its existing layout params object.
            lp.width = 400;

            mWebView = (WebView) findViewById(R.id.web_view);
            mWebView.setVerticalScrollbarOverlay(true);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setSupportZoom(true);
            mWebView.getSettings().setBuiltInZoomControls(true);
            // No cache, saved form data or saved passwords are kept. Together with clearCache,
            // this means each visit to a help page loads fresh.
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setSaveFormData(false);
            mWebView.getSettings().setSavePassword(false);
            mWebView.setInitialScale(100);
            mWebView.setOnTouchListener(mPauseTouch);
            clearCache(mWebView);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mWebView.addJavascriptInterface(new JavaScriptInterface(),"Methods");
            }
            mWebView.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    if (Log.DEBUG.get()) {
                        Log.i(TAG, "progress = " + newProgress);
                    }
                    mProgress.setProgress(newProgress);
                    if (newProgress >= 100) {
                        setVisibility(mProgressLayout, View.GONE);
                        mWebView.setOnTouchListener(mAllowTouch);
                    } else {
                        setVisibility(mProgressLayout, View.VISIBLE);
                        mWebView.setOnTouchListener(mPauseTouch);
                    }
                }

            });

            mWebView.setWebViewClient(new WebViewClient() {

                // Load errors are logged only when debug logging is on; nothing is shown to the
                // user.
                @Override
                public void onReceivedError(WebView view, int errorCode,
                        String description, String failingUrl) {
                    if (Log.DEBUG.get()) {
                        Log.e(TAG, "onReceivedError->errorCode = " + errorCode
                                + ", description = " + description
                                + "\nfailingUrl = " + failingUrl);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (Log.DEBUG.get()) {
                        Log.i(TAG, "onPageFinished->url = " + url);
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url,
                        Bitmap favicon) {
                    if (Log.DEBUG.get()) {
                        Log.i(TAG, "onPageStarted->url = " + url);
                    }
                }

                @Override
                public void onReceivedSslError(WebView view,
                        SslErrorHandler handler, SslError error) {
                    if (Log.DEBUG.get()) {
                        Log.i(TAG, "onReceivedSslError->error = " + error);
                    }
                    // Defers to WebViewClient's default handling, which cancels the load.
                    super.onReceivedSslError(view, handler, error);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (Log.DEBUG.get()) {
                        Log.i(TAG, "shouldOverrideUrlLoading->url = " + url);
                    }
                    // Returning false lets the WebView load every link itself instead of handing
                    // it to another app.
                    return false;
                }

                @Override
                public void onFormResubmission(WebView view, Message dontResend,
                        Message resend) {
                    // Resends the form data without asking the user.
                    resend.sendToTarget();
                }
            });

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void initWhatsThis() {
        String whatisthis = getString(R.string.what_is_this);
        SpannableString spannableString = new SpannableString(whatisthis);
        // The whole string becomes one link span. Clicks also reach onClick, which opens the same
        // address in the WebView.
        spannableString.setSpan(new URLSpan(
                "http://support.vendor.example/product/kb.asp?groupid=809"), 0,
                whatisthis.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mWhatsThis = (TextView) findViewById(R.id.what_is_this);
        mWhatsThis.setText(spannableString);
        mWhatsThis.setOnClickListener(this);
    }

    private void initForgotPassword() {
        mForgotPassword = (TextView) findViewById(R.id.forgot_password);
        mForgotPassword.setText(
                Html.fromHtml(getString(R.string.forgot_password_line)));
        mForgotPassword.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Returns early with an alert when offline, or with a toast when either field is empty. The
     * email is trimmed, but the password is used exactly as typed.
     */
    private void login() {
        try {
            if (!mNetworkConnected.get()) {
                DialogUtils.alert(this, null,
                        getString(R.string.UnableToConnectToInternet), null);
                return;
            }
            final String emailAddress = mEmailAddress.getText().toString()
                    .trim();
            final String password = mPassword.getText().toString();
            if (TextUtils.isEmpty(emailAddress)
                    || TextUtils.isEmpty(password)) {
                Toast.makeText(this, R.string.InvalidUsernameOrPassword,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // The String parameter type is unused; the credentials come from the final locals
            // captured by the closure.
            new AsyncLoader<String, Integer, List<Device>>(this, false) {

                private ResponseException ex;

                @Override
                protected List<Device> doInBackground(String... params) {
                    Activity activity = mActivity;
                    List<Device> devices = null;
                    try {
                        // When mWdFileManager is null, devices stays null; onPostExecute then
                        // shows nothing if no exception was recorded.
                        if (mWdFileManager != null) {
                            devices = mWdFileManager.getEmailDevices(emailAddress,
                                    password, true, false);
                        }
                        // A non-empty account list is handed to NotificationManager, which checks
                        // and removes EOS devices. The result is then replaced by the list
                        // mWdFileManager holds.
                        if (devices != null && devices.size() > 0) {
                            //设置device列表
                            NotificationManager.getInstance(EmailLoginActivity.this).setDeviceList(devices);
                            NotificationManager.getInstance(EmailLoginActivity.this).checkAndRemoveEOSDevices();
                            devices = mWdFileManager.getDevices();
                        }
                        // Credentials are saved for any non-null result, including an empty list.
                        // commit writes synchronously, which is acceptable on this background
                        // thread.
                        if (devices != null) {
                            SharedPreferences.Editor edit = PreferenceManager
                                    .getDefaultSharedPreferences(activity)
                                    .edit();
                            if (!StringUtils.isEmpty(emailAddress)
                                    && !StringUtils.isEmpty(password)) {
                                edit.putString("wdmycloud.input1",
                                        AesCryptoUtils.encrypt(emailAddress));
                                edit.putString("wdmycloud.input2",
                                        AesCryptoUtils.encrypt(password));
                                edit.commit();
                            }
                        }
                    } catch (ResponseException e) {
                        mErrorMessage = e.getMessage();
                        ex = e;
                    } catch (Exception e) {
                        mErrorMessage = e.getMessage();
                        Log.e(EmailLoginActivity.TAG, e.getMessage(), e);
                        ex = new ResponseException(e);
                    }

                    return devices;
                }

                @Override
                protected void onPostExecute(List<Device> devices) {
                    if (devices != null) {
                        if (devices.size() > 0) {
                            Intent intent = new Intent(EmailLoginActivity.this, MyDeviceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            EmailLoginActivity.this.startActivity(intent);
                            EmailLoginActivity.this.releaseViewFlow();
                            EmailLoginActivity.this.finish();
                        } else {
                            Toast.makeText(mApplication,
                                    R.string.no_device_account,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else if (!mNetworkConnected.get()) {
                        DialogUtils.alert(EmailLoginActivity.this, null,
                                getString(R.string.UnableToConnectToInternet), null);
                    } else {
                        if (ex != null) {
                            if (ex.getStatusCode() == 401) {
                                Toast.makeText(mApplication,
                                        R.string.login_error, Toast.LENGTH_LONG).show();
                            } else {
                                if (!StringUtils.isEmpty(mErrorMessage)) {
                                    Toast.makeText(mApplication,
                                            mErrorMessage, Toast.LENGTH_LONG).show();
                                    // Cleared after being shown, so a later failure without a
                                    // message falls back to the generic text.
                                    mErrorMessage=null;
                                } else {
                                    Toast.makeText(mApplication,
                                            R.string.LoginFailed, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }.execute(new String[0]);
        } catch (Exception e) {
            Log.w(TAG, "get email account device list", e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Reapplies the full-screen layout only while the form is visible, not while the web
            // panel is shown.
            if (mLoginLayout != null
                    && mLoginLayout.getVisibility() == View.VISIBLE) {
                onConfigurationChangedFullScreen(newConfig.orientation);
            }
        } catch (Exception e) {
            Log.e(TAG, "onConfigurationChanged", e);
        }
    }

    @Override
    public void onClick(View v) {
        // When offline, every click only shows a toast and no link or login runs.
        if (!mNetworkConnected.get()) {
            Toast.makeText(this, R.string.alert_no_network_msg, 2000).show();
            return;
        }
        switch (v.getId()) {
            case R.id.what_is_this:
                loadUrl("http://support.vendor.example/product/kb.asp?groupid=809");
                break;
            case R.id.forgot_password:
                loadUrl("https://www.cloudaccess.example/forgotPasswordRequest.do");
                break;
            case R.id.login_btn_login:
                login();
                break;
        }
    }

    class JavaScriptInterface {
        /**
         * Only logs the string it receives.
         */
        public void getHTML(String html) {
            Log.i(EmailLoginActivity.class.getCanonicalName(), html);
        }
    }

    /**
     * Connectivity is checked again here. The keyboard is hidden and the form slides out left as
     * the web panel slides in, then the page starts loading.
     */
    private void loadUrl(String url) {
        if (mNetworkConnected.get()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            mLoginLayout.startAnimation(mSlideLeftOut);
            setVisibility(mLoginLayout, View.GONE);
            mWebViewLayout.startAnimation(mSlideLeftIn);
            setVisibility(mWebViewLayout, View.VISIBLE);
            mWebView.loadUrl(url);
        } else {
            DialogUtils.alert(EmailLoginActivity.this, null,
                    getString(R.string.UnableToConnectToInternet), null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. From either link's start page it animates back to the form;
        // deeper in the web history it steps back a page; on the form it leaves for
        // AddDeviceActivity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebViewLayout != null
                    && mWebViewLayout.getVisibility() == View.VISIBLE) {
                if (mWebView != null) {
                    // Only an exact match with one of the two link addresses counts as a start
                    // page, so any redirected or followed page goes through canGoBack instead.
                    if (StringUtils.isEquals(mWebView.getUrl(),
                            "http://support.vendor.example/product/kb.asp?groupid=809")
                            || StringUtils
                                    .isEquals(mWebView.getUrl(),
                                            "https://www.cloudaccess.example/forgotPasswordRequest.do")) {
                        mWebView.stopLoading();
                        clearCache(mWebView);
                        setVisibility(mProgressLayout, View.GONE);
                        mWebViewLayout.startAnimation(mSlideRightOut);
                        setVisibility(mWebViewLayout, View.GONE);
                        mLoginLayout.startAnimation(mSlideRightIn);
                        setVisibility(mLoginLayout, View.VISIBLE);
                        showSoftInput();
                    } else if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    }
                }
            } else if (mLoginLayout != null
                    && mLoginLayout.getVisibility() == View.VISIBLE) {
                gotoAddDeviceActivity();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops any page still loading in the visible web panel before starting AddDeviceActivity with
     * CLEAR_TOP, then releases the view flow and finishes this screen.
     */
    private void gotoAddDeviceActivity() {
        if (mWebViewLayout != null
                && mWebViewLayout.getVisibility() == View.VISIBLE) {
            if (mWebView != null) {
                mWebView.stopLoading();
            }
            clearCache(mWebView);
            setVisibility(mProgressLayout, View.GONE);
        }

        Intent intent = new Intent(this, AddDeviceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        releaseViewFlow();
        finish();
    }

    @Override
    public void onBackClick() {
        // The toolbar's back action always leaves for AddDeviceActivity, even while the web panel
        // is showing.
        gotoAddDeviceActivity();
    }

    @Override
    public void onMenuClick() {

    }

    View.OnKeyListener loginOnKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Keys other than Enter are passed through to the field.
            if (keyCode != KeyEvent.KEYCODE_ENTER) {
                return false;
            }
            try {
                // Login starts only on key-up, but both the down and up events are consumed, so
                // Enter never reaches the EditText.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    login();
                }
                return true;
            } catch (Exception e) {
                Log.i(TAG, e.getMessage(), e);
                return false;
            }
        }
    };

    View.OnTouchListener mPauseTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Consuming every event keeps the WebView from receiving touches while a page is
            // loading.
            return true;
        }
    };

    View.OnTouchListener mAllowTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false passes touches through to the WebView.
            return false;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, and onOptionsItemSelected consumes every selection.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false blocks the search key's search UI on this screen.
        return false;
    }

}
