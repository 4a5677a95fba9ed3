/*
 * Shows a cloud provider's sign-in page in a WebView so that a cloud device can be added. onCreate
 * checks connectivity and configures the WebView. It installs a chrome client that ties the
 * progress overlay and touch handling to the load progress. It takes the WebViewClient from the
 * subclass through getWebViewClient, then loads the URL from getUrl. getUrl asks mWdFileManager
 * for the sign-in URL of the device that getCloudDevice builds lazily from mDeviceType. Back
 * navigation first walks the WebView history and then returns to AddDeviceActivity.
 */
package com.selrovik.wd2go.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;

public abstract class AbstractAddCloudDeviceActivity extends AbstractActivity {
	protected static final String tag = Log.getTag(AbstractAddCloudDeviceActivity.class);
	protected static final String WDC = "www.selrovik.com";
	
	protected WebView mWebView = null;
	protected View mProgressLayout = null;
	protected ProgressBar mProgress = null;
	protected String mErrorMessage = null;
	
	protected boolean mIsStartAuth = false; 
	protected String mDeviceType = null;
	/**
	 * Built on the first getCloudDevice call and reused after that, so later changes to
	 * mDeviceType have no effect on it.
	 */
	private Device mDevice = null;
	protected String mRedirectUrl = null;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is logged and swallowed, and the toolbar setup after the
		// catch still runs.
		try {
			super.onCreate(savedInstanceState);
			if (isLargePad()) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			setContentView(R.layout.add_cloud_device, R.string.new_app_name);

			// When offline, only the alert is shown and mWebView stays null, which is why
			// onBackClick and gotoAddDeviceActivity test it for null.
			if (!mNetworkConnected.get()) {
				DialogUtils.alert(this, null, getString(R.string.UnableToConnectToInternet), null);
			}
			else {
				mProgressLayout = findViewById(R.id.web_view_progress);
				mProgress = (ProgressBar)mProgressLayout.findViewById(R.id.progress);

				View title = mProgressLayout.findViewById(R.id.title);
				title.setVisibility(View.GONE);

				mProgress.getLayoutParams().width = 400;
				
				mWebView = (WebView) findViewById(R.id.web_view);

				mWebView.setVerticalScrollbarOverlay(true);

				mWebView.getSettings().setJavaScriptEnabled(true);	
				mWebView.getSettings().setSupportZoom(true);
				mWebView.getSettings().setBuiltInZoomControls(true);				
				if (!isAsusTransformerTF700T()) {
					mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				}

				mWebView.getSettings().setUseWideViewPort(true);
				mWebView.getSettings().setLoadWithOverviewMode(true);
				mWebView.getSettings().setSaveFormData(false);
				mWebView.getSettings().setSavePassword(false);
				mWebView.setInitialScale(100);
				// The touch listener switches between mPauseTouch while a page loads and
				// mAllowTouch once progress reaches 100.
				mWebView.setOnTouchListener(mPauseTouch);
								
				if (getCloudDevice().isGoogleDrive()) {
					mWebView.getSettings().setUserAgentString("Android");
				}
				
				// The cache is also cleared when leaving through gotoAddDeviceActivity.
				clearCache(mWebView);
				// On API 17 and later, exposed to page scripts under the name "Methods".
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
					mWebView.addJavascriptInterface(new JavaScriptInterface(), "Methods");
				}
				mWebView.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onProgressChanged(WebView view, int progress) {
						if(Log.DEBUG.get()) {
							Log.i(tag, "progress = " + progress);
						}
						mProgress.setProgress(progress);
						// A value of 100 hides the overlay and enables touch, while a value such
						// as 60 keeps the overlay shown and touch paused.
						if(progress >= 100) {
							setVisibility(mProgressLayout, View.GONE);
							mWebView.setOnTouchListener(mAllowTouch);
						} else {
							setVisibility(mProgressLayout, View.VISIBLE);
							mWebView.setOnTouchListener(mPauseTouch);
						}
					}
				});
				
				mWebView.setWebViewClient(getWebViewClient());
				// null here means getAuthUrl threw a ResponseException, and the user sees the same
				// message as when there is no network.
				String url = getUrl();
				if (url == null) {
					setVisibility(mProgressLayout, View.GONE);
					DialogUtils.alert(this, null, getString(R.string.UnableToConnectToInternet), null);
				}
				else {
					mWebView.loadUrl(url);
				}
			}
		}
		catch(Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
		// This runs whether or not setup failed, so the up button is wired in every case.
		mToolBar = (Toolbar) findViewById(R.id.title_bar);
		setSupportActionBar(mToolBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
	}

	/**
	 * getHTML only writes a log line and returns nothing to the calling script.
	 */
	class JavaScriptInterface {
		public void getHTML(String html) {
			//just need the hook
			Log.i(AbstractAddCloudDeviceActivity.class.getCanonicalName(), "getHTML");
		}
	}
	
	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
			DialogUtils.clearDialogs();
		} 
		catch (Exception e) {
			Log.e(tag, "onDestroy", e);
		}
	}
	
    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here and handled by onBackClick instead of finishing the
        // activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	onBackClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void onResume() {
        super.onResume();
    }
	
	@Override
	public void onBackClick() {
		// Pages in the WebView history are revisited first, and the screen is left only when no
		// history remains.
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		}
		else {
			gotoAddDeviceActivity();
		}
	}
		
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing AddDeviceActivity forward and closes the
	 * activities above it, then this activity finishes.
	 */
	public void gotoAddDeviceActivity() {
		if (mWebView != null) {
			mWebView.stopLoading();
		}
		
		setVisibility(mProgressLayout, View.GONE);		
		clearCache(mWebView);
		
		Intent i = new Intent(this, AddDeviceActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
	
	/**
	 * Stops any page load in progress and makes the WebView invisible; the visibility check skips
	 * a redundant set.
	 */
	public void startAuthorize(String url) {
		if (mWebView != null) {
			mWebView.stopLoading();
			if (mWebView.getVisibility() != View.INVISIBLE) {
    			mWebView.setVisibility(View.INVISIBLE);
    		} 
		}
	}
	
	abstract public WebViewClient getWebViewClient();
	
	/**
	 * Returns null instead of throwing when the manager raises ResponseException, and onCreate
	 * checks for that null.
	 */
	public String getUrl() {
		try {
			return mWdFileManager.getAuthUrl(getCloudDevice());
		} 
		catch (ResponseException e) {
			Log.e(tag, e.getMessage(), e);
		}
		return null;
	}
	
	public Device getCloudDevice() {
		if (mDevice == null) {
			mDevice = mWdFileManager.generateCloudDevice(mDeviceType);
		}
		return mDevice;
	}
	
	/**
	 * Whether this is an Asus Transformer TF700T pad, for which the cache mode is left unchanged.
	 */
	private boolean isAsusTransformerTF700T() {
		return "asus".equals(android.os.Build.MANUFACTURER) && "TF700T".equals(android.os.Build.DEVICE);
	}
	
	/**
	 * Only the second Runnable given to DialogUtils.confirm has work: it cancels the SSL handler
	 * so the page is not loaded, then returns to the add-device screen on the UI thread.
	 */
	protected void onReceivedSslError(final SslErrorHandler handler, String host) {
		String msg = getString(R.string.ssl_error_warning, host);
		DialogUtils.confirm(this, Integer.valueOf(android.R.color.transparent), getString(R.string.warn), msg, (Runnable) null, new Runnable() {
			@Override
			public void run() {
				handler.cancel();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {					
						gotoAddDeviceActivity();
					}
				});
			}
		}, -1, R.string.cancel, false);
	}
	
	@Override
	public void onMenuClick() {
		//do nothing
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up button takes the same path as the hardware back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackClick();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
