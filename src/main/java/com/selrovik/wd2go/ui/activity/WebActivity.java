/*
 * Base screen that shows one web page in a WebView with a progress bar, either from an HTML string
 * a subclass returns or from a URL it supplies. onCreate sets the layout, whose title depends on
 * isTipFile, calls initWebView and wires the toolbar. initWebView checks mNetworkConnected first:
 * offline, it posts a message to the handler, which shows an alert and returns to
 * MyDeviceActivity; online, it configures the WebView and loads the content. Back presses, from
 * the toolbar or the key, walk the WebView history before closing the screen.
 */
package com.selrovik.wd2go.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public abstract class WebActivity extends AbstractActivity {
    private static final String CONTENT_TYPE = "text/html";

    /** The tag to be used in the logging. */
    private static final String tag = Log.getTag(WebActivity.class);

    private static final String ENCODING = "utf-8";

    /**
     * Value put in Message.arg1 so the handler can recognise the offline case.
     */
    private static final int NETWORK_ERROR = 1;

    protected WebView webview = null;

    protected View mProgressLayout = null;

    protected ProgressBar mProgress = null;

    protected TextView title;

    /**
     * Views are looked up only in the connected branch, so webview, mProgress and mProgressLayout
     * stay null when offline; onPause and onBackClick both handle a null webview.
     */
    private void initWebView() {
        try {
            if (mNetworkConnected.get()) {
                /* Now if we are connected */

                mProgressLayout = findViewById(R.id.web_view_progress);
                mProgress = (ProgressBar) mProgressLayout.findViewById(R.id.progress);
                mProgressLayout.findViewById(R.id.title).setVisibility(View.GONE);

                mProgress.getLayoutParams().width = 400;

                webview = (WebView) findViewById(R.id.web_view);

                webview.getSettings().setJavaScriptEnabled(true);
                webview.setVerticalScrollbarOverlay(true);

                webview.getSettings().setSupportZoom(true);
                webview.getSettings().setBuiltInZoomControls(true);
                // LOAD_NO_CACHE makes each load go to the network instead of the WebView cache.
                webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

                // Initial scale is a percentage: 150 shows the page at one and a half times its
                // natural size, 100 at natural size.
                if (isEnableScale()) {
                    webview.setInitialScale(150);
                } else {
                    webview.setInitialScale(100);
                }

                // Local content is loaded straight from getHtmlString as UTF-8 HTML, and neither
                // the progress callbacks nor the error page below are installed for it.
                if (isLocalFile()) {
                    webview.loadData(getHtmlString(), CONTENT_TYPE, ENCODING);

                } else {
                    // Progress runs from 0 to 100; below 100 the progress layout is shown and
                    // mPauseTouch is attached, at 100 the layout is hidden and mAllowTouch is
                    // attached. For example, progress 40 sets the bar to 40 and keeps touch
                    // paused.
                    webview.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public void onProgressChanged(WebView view, int progress) {
                            if (Log.DEBUG.get()) {
                                Log.i(tag, "progress = " + progress);
                            }

                            mProgress.setProgress(progress);
                            if (progress >= 100) {
                                /* Now if finished */
                                setVisibility(mProgressLayout, View.GONE);
                                webview.setOnTouchListener(mAllowTouch);
                            } else {
                                setVisibility(mProgressLayout, View.VISIBLE);
                                webview.setOnTouchListener(mPauseTouch);
                            }
                        }
                    });

                    webview.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description,
                                String failingUrl) {
                            // An empty description leaves the WebView's own error page in place;
                            // otherwise the text is shown in a small page centred vertically by
                            // placing a 10em block at 50% with a -5em margin, half its height.
                            if (!StringUtils.isEmpty(description)) {
                                // show the error text centered in the page
                                String html = "<html><head><style type=\"text/css\">"
                                        + "#innerContainer { position:absolute; top:50%; height:10em; margin-top:-5em; width: 100%; text-align: center }"
                                        + "</style></head><body>" + "<div id=\"innerContainer\">" + "<p>" + "ERROR: "
                                        + description + "</p></div></body></html>";
                                view.loadDataWithBaseURL(null, html, "text/html", ENCODING, null);
                            }
                        }

                    });

                    String url = getUrl();
                    Log.d(tag, "loadUrl:" + url);
                    webview.loadUrl(url);
                }
            } else {
                // Sending through the handler queues the alert, so it is shown after onCreate has
                // returned rather than from inside it.
                Message message = new Message();
                message.arg1 = NETWORK_ERROR;
                handler.sendMessage(message);
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    /**
     * Called when the activity is first created.
     * 
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            /* Call AbstractActivity onCreate */
            super.onCreate(savedInstanceState);

            /* Set the proper view for this activity */
            setContentView(R.layout.add_cloud_device, isTipFile() ? R.string.wdfilehelptitle : R.string.dac_demo);

            initWebView();

            mToolBar = (Toolbar) findViewById(R.id.title_bar);
            if (mToolBar != null) {
                setSupportActionBar(mToolBar);
                mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WebActivity.this.onBackClick();
                    }
                });
            }
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the activity; messages whose arg1 is not NETWORK_ERROR are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.arg1 == NETWORK_ERROR) {
                    try {
                        DialogUtils.alert(WebActivity.this, null, getString(R.string.UnableToConnectToInternet), new Runnable() {
                            @Override
                            public void run() {
                                // The runnable given to the alert opens MyDeviceActivity with
                                // CLEAR_TOP, which clears any screens above an existing instance,
                                // then finishes this screen.
                                Intent intent = new Intent(WebActivity.this, MyDeviceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            }
                        });
                    } catch (Exception e) {
                        Log.w(tag, e.getMessage(), e);
                    }
                }
            } catch (Exception e) {
                Log.e(tag, e.getMessage(), e);
            }
        }
    };

    @Override
    protected void onPause() {
        try {
            if (webview != null) {
                // Stopping the load before super.onPause keeps the page from loading on while the
                // screen is not in the foreground.
                webview.stopLoading();
            }
            super.onPause();
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    @Override
    public void onBackClick() {
        // Pages reached through links are left one step at a time through the WebView history;
        // only with no history, or no WebView because the device was offline, does the screen
        // close.
        if (webview == null || !webview.canGoBack()) {
            finish();
        } else {
            webview.goBack();
        }
    }

    @Override
    public void onMenuClick() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the default handling, which would close the
        // activity regardless of WebView history, does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected boolean isTipFile() {
        return false;
    }

    /**
     * When a subclass returns true here it should also override getHtmlString, because the null
     * default is what loadData would receive.
     */
    protected boolean isLocalFile() {
        return false;
    }

    protected String getHtmlString() {
        return null;
    }

    /**
     * Called only in the remote branch of initWebView, when the network is connected and
     * isLocalFile is false.
     */
    protected abstract String getUrl();

    /**
     * True selects a 150 percent initial zoom in initWebView, false selects 100 percent.
     */
    protected abstract boolean isEnableScale();
}
