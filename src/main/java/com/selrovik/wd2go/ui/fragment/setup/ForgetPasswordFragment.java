/*
 * Shows a password-recovery web page in an embedded WebView, using a URL built from the configured
 * server. onResume builds and loads that URL while the network is up, and both onResume and
 * onConfigurationChanged reset the page zoom to suit the display. A progress overlay blocks
 * touches until the page reports 100 percent. HTTP auth challenges are answered through a username
 * and password dialog, whose cancel path stops loading and clears the overlay. Back navigation
 * moves back through the WebView history, or returns to sign-in when the current page is the start
 * page.
 */
package com.selrovik.wd2go.ui.fragment.setup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.http.SslError;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.DisplayUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

/**
 * Implements OnCancelListener so that cancelling the auth dialog, by the back key or by touching
 * outside it, runs the same cleanup as its Cancel button.
 */
public class ForgetPasswordFragment extends AbsSetupFragment implements DialogInterface.OnCancelListener {
    
    private static final String TAG = Log.getTag(DeviceCarouselFragment.class);

    private WebView mWebView;
    private ProgressBar mProgress;
    private View mProgressLayout;

    /**
     * Empty until a load is started while the network is connected, so onResume keeps retrying
     * until that happens.
     */
    private String mForgotPasswordUrl;

    /**
     * Kept between auth challenges so that a dialog already on screen is neither replaced nor
     * shown twice.
     */
    private AlertDialog mAuthDialog;

    public static ForgetPasswordFragment newInstance() {
        return new ForgetPasswordFragment();
    }

    @Override
    public View setContentView() {
        return getViewFromLayout(R.layout.forget_password);
    }

    @Override
    public void initView() {
        mProgressLayout = findViewById(R.id.web_view_progress);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        // Layout params are in pixels, so this is a fixed 400 px width that does not scale with
        // screen density.
        mProgress.getLayoutParams().width = 400;

        mViewController.gone(R.id.title);

        mWebView = (WebView) findViewById(R.id.web_view);
        // Must run after mWebView is looked up, because it configures that instance and attaches
        // the clients.
        initWebView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including returns from the background, because the display size or
        // orientation may have changed meanwhile.
        setWebViewScale();

        // The URL is built and loaded only once; later resumes keep the current page. The field is
        // set only when the network is connected, so an offline first attempt is retried on resume.
        if (TextUtils.isEmpty(mForgotPasswordUrl)) {
            final String orionServer = mApplication.getWdFileManager().getConfiguration().orionServer;
            final String url = String.format(UrlConstant.WDMyCloudUrl.FORGOT_PASSWORD_FTNS_MASK, orionServer);
            if (mContext.mNetworkConnected.get()) {
                mForgotPasswordUrl = url;
            }
            loadUrl(url);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setWebViewScale();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        stopLoading();

        mProgressLayout.setVisibility(View.GONE);
        mWebView.setOnTouchListener(mAllowTouchListener);
    }

    /**
     * On the start page this leaves for sign-in. On any later page it steps back one history
     * entry, and it does nothing if there is no history.
     */
    public void onBackClick() {
        if (null != mWebView) {
            if (closeThisWindow()) {
                stopLoading();
                if (null != mEventListener) {
                    mEventListener.goToSignInFragment();
                }
            }
            else {
                goBack();
            }
        }
    }

    /**
     * Rebuilds the URL from the current configuration instead of reading mForgotPasswordUrl, so it
     * still works while that field is empty. It matches by containment, so "<start>?step=2" counts
     * as the start page. A null URL, as before any load, returns false.
     */
    public boolean closeThisWindow() {
        final String orionServer = mApplication.getWdFileManager().getConfiguration().orionServer;
        String forgotPasswordUrl = String.format(UrlConstant.WDMyCloudUrl.FORGOT_PASSWORD_FTNS_MASK, orionServer);

        boolean isFtnsUrl = !StringUtils.isEmpty(mWebView.getUrl())
                && !StringUtils.isEmpty(forgotPasswordUrl) && mWebView.getUrl().contains(forgotPasswordUrl);
        return isFtnsUrl;
    }

    public void stopLoading() {
        if (null != mWebView) {
            mWebView.stopLoading();
        }
    }

    public void goBack() {
        if (null != mWebView && mWebView.canGoBack()) {
            mWebView.goBack();
        }
    }

    private class ForgetPasswordWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Below 100 the overlay is shown and the consuming touch listener is attached. At 100
            // the pass-through listener is restored.
            mProgress.setProgress(newProgress);
            if (newProgress >= 100) {
                mProgressLayout.setVisibility(View.GONE);
                mWebView.setOnTouchListener(mAllowTouchListener);
            }
            else {
                mProgressLayout.setVisibility(View.VISIBLE);
                mWebView.setOnTouchListener(mPauseTouchListener);
            }
        }

    }

    private class ForgetPasswordWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false keeps every link, including redirects, loading inside this WebView
            // rather than handing it to another app.
            return false;

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            // Re-posts the form data without asking the user, so reloading a POSTed page repeats
            // the submission.
            resend.sendToTarget();
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
                String realm) {
            // The dialog is rebuilt from each request's handler, host and realm unless it is
            // already showing.
            if (mAuthDialog == null || !mAuthDialog.isShowing()) {
                mAuthDialog = initAuthDialog(handler, host, realm);
            }

            // Separate from the rebuild check so that a dialog left dismissed but not replaced is
            // shown again.
            if (mAuthDialog != null && !mAuthDialog.isShowing()) {
                mAuthDialog.show();
            }
        }

    }

    /**
     * Returns false so the touch passes on to the WebView as usual.
     */
    private View.OnTouchListener mAllowTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }
    };

    /**
     * Returns true, which consumes every touch so the page cannot be tapped while it is loading.
     */
    private View.OnTouchListener mPauseTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    /**
     * With both fields filled, OK passes the credentials to handler.proceed, which retries the
     * request. If either field is empty, or Cancel is pressed, it calls onCancel(null), which
     * stops loading and removes the overlay, and then dismisses the dialog.
     */
    private AlertDialog initAuthDialog(final HttpAuthHandler handler, String hostName, String realm) {

        View v = LayoutInflater.from(mContext).inflate(R.layout.device_setup_auth_required, null);
        TextView msg = (TextView) v.findViewById(R.id.message);
        msg.setText(mContext.getString(R.string.authorization_required_message, hostName, realm));
        final EditText username = (EditText) v.findViewById(R.id.username);
        final EditText password = (EditText) v.findViewById(R.id.password);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.authorization_required);
        builder.setView(v);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String user = null;
                String pwd = null;

                if (null != username) {
                    user = username.getText().toString();
                }

                if (null != password) {
                    pwd = password.getText().toString();
                }

                // Only one field gets an error hint: the username field when it exists, and the
                // password field only when the username field does not.
                if (null != username) {
                    username
                            .setError(TextUtils.isEmpty(user) ? getString(R.string.error_email)
                                    : null);
                }
                else if (null != password) {
                    password
                            .setError(TextUtils.isEmpty(pwd) ? getString(R.string.error_password)
                                    : null);
                }

                if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pwd)) {
                    onCancel(null);
                    dialog.dismiss();
                }
                else {
                    handler.proceed(user, pwd);
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCancel(null);
                dialog.dismiss();
            }
        });
        // Routes back-key and outside-touch cancellation to onCancel, which stops the load.
        builder.setOnCancelListener(this);

        return builder.create();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        mWebView.setVerticalScrollbarOverlay(true);
        WebSettings webSetting = mWebView.getSettings();
        webSetting.setAllowFileAccess(true);
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);

        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSetting.setDomStorageEnabled(true);
        webSetting.setDatabaseEnabled(true);

        webSetting.setSaveFormData(false);
        webSetting.setSavePassword(false);

        mWebView.setInitialScale(100);
        // Clears cached files, form data and history, so no earlier session's pages load and
        // canGoBack starts out false.
        clearCache(mWebView);

        mWebView.setWebChromeClient(new ForgetPasswordWebChromeClient());
        mWebView.setWebViewClient(new ForgetPasswordWebViewClient());
    }

    private void clearCache(WebView webView) {
        if (null != webView) {
            try {
                webView.clearCache(true);
                webView.clearFormData();
                webView.clearHistory();
            }
            catch (Exception e) {
                // Failures are only logged, so setup goes on even if clearing fails.
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    private void loadUrl(String url) {
        // When offline an alert is shown and nothing is loaded; the caller's URL field stays
        // empty, so the next resume tries again.
        if (mContext.mNetworkConnected.get()) {
            mWebView.loadUrl(url);
            hideSoftInput();
        }
        else {
            DialogUtils.alert(getActivity(), null,
                    getString(R.string.UnableToConnectToInternet), null);
        }
    }

    /**
     * setInitialScale takes a percentage, and the first matching branch wins. A 1080x1920 phone
     * gets 200, because height 1920 meets the limit. A non-phone tablet at 2560x1600 in landscape
     * gets 150 from the second branch. A large pad at 1200x1920 in portrait fails both landscape
     * checks and gets 200 from the fourth. Anything else stays at 100.
     */
    private void setWebViewScale() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();

        // Orientation is read from the resource configuration because the pad branches below check
        // it, while the raw width and height are compared only against the thresholds.
        int current = getResources().getConfiguration().orientation;

        if (DisplayUtils.isPhone(mApplication) && screenHeight >= 1920) {
            mWebView.setInitialScale(200);
        }
        else if (!DisplayUtils.isPhone(mApplication)
                && Configuration.ORIENTATION_LANDSCAPE == current
                && screenWidth >= 2560) {
            mWebView.setInitialScale(150);

        }
        else if (DisplayUtils.isLargePad(mApplication)
                && Configuration.ORIENTATION_LANDSCAPE == current
                && screenWidth >= 1920) {
            mWebView.setInitialScale(150);
        }
        else if (DisplayUtils.isLargePad(mApplication)
                && Configuration.ORIENTATION_PORTRAIT == current
                && screenHeight >= 1800) {
            mWebView.setInitialScale(200);
        }
        else {
            mWebView.setInitialScale(100);
        }
    }

}
