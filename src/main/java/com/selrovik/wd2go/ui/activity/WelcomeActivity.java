/*
 * Shows the welcome screen, and when a security code is configured it asks for that passcode
 * before the user can go on to the device list or the sign-in page. The launch extra, the stored
 * security code and the application-wide login flag decide in onCreate and onResume whether the
 * passcode field is shown. Static helpers let other activities handle "connect now" and demo taps:
 * connectNow picks the add-device or device-list screen from the stored devices, and a single
 * static loader prepares the demo device in the background. Five quick taps near the top or bottom
 * edge open debug preferences.
 */
package com.selrovik.wd2go.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.setup.DeviceFirstSetupActivity;
import com.selrovik.wd2go.ui.widget.EditTextView;
import com.selrovik.wd2go.ui.widget.ResizeLayout;
import com.selrovik.wd2go.util.AesCryptoUtils;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.DisplayUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class WelcomeActivity extends AbstractActivity implements ResizeLayout.OnResizeListener {

    private static final String tag = Log.getTag(WelcomeActivity.class);
    public static final String INTENT_PARAM_KEY_IS_BACKED = "isBack";

    /**
     * Set from the launch extra; when true, the passcode gate is skipped and any existing login
     * state is left untouched.
     */
    private boolean mIsBacked = false;
    private Handler mHandler = new Handler();

    private EditTextView mEditTextView;
    private TextView mErrorMessageTextView;
    private ResizeLayout mResizeLayout;
    private TextView mInputFormTitleTextView;
    private String mSecurityCode;
    /**
     * Counts quick successive taps in the edge zones; it works with lastUpTime, which holds the
     * time of the previous such tap in milliseconds.
     */
    private int times;
    private long lastUpTime;
    /**
     * Static, so there is at most one demo loader across all callers; it is read and cleared
     * inside blocks synchronized on the calling activity.
     */
    private static AsyncLoader<String, Integer, Device> mLoadTask;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {            
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.welcome, -66, false);
            // Chooses how the keyboard affects the layout for the current orientation;
            // onConfigurationChanged repeats this when the orientation changes.
            setSoftInputModel(mApplication.getResources().getConfiguration().orientation);
            
            mResizeLayout = (ResizeLayout)findViewById(R.id.resize_layout);
            mResizeLayout.addOnResizeListener(this);

            View view = findViewById(R.id.title_bar);
            if (view != null) {
                setVisibility(view, View.GONE);
            }

            mEditTextView = (EditTextView)findViewById(R.id.edit_text);
            mEditTextView.addEditTextViewListener(listener);
            mErrorMessageTextView=(TextView)findViewById(R.id.message);
            // Hide the message by default for first invoke
            mErrorMessageTextView.setVisibility(View.INVISIBLE );
            mInputFormTitleTextView=(TextView)findViewById(R.id.input_form_title);            

            setVisibility(mEditTextView, View.VISIBLE);
            onConfigurationChangedHideRight(mOrientation);

            Intent intent = getIntent();
            mIsBacked = intent.getBooleanExtra(INTENT_PARAM_KEY_IS_BACKED, false);
            mSecurityCode = mWdFileManager.getConfiguration().getSecurityCode();
            // On a fresh launch with a code set, the login flag is cleared, so the passcode must
            // be entered again even if it was accepted earlier in this process.
            if (!mIsBacked && !StringUtils.isEmpty(mSecurityCode)) {
                mApplication.loginFlag.set(false);
            }

            //for app on boarding process
            SharedPreferences sharedPref = getSharedPreferences("APP_ON_BOARDING", Context.MODE_PRIVATE);
            // Records once that onboarding was accepted; apply() writes in the background, and
            // later launches skip the write because the flag is already true.
            if(sharedPref != null){
                if(!sharedPref.getBoolean("APP_ON_BOARDING_ACCEPTED_23", false)){
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("APP_ON_BOARDING_ACCEPTED_23", true);
                    editor.apply();
                }
            }
        } catch (Exception ex){
            Log.e(tag, ex.getMessage(), ex);
        }
    }
    
    @Override
    protected void onResume() {
        try {
            super.onResume();
            // The passcode field stays only when a code exists, the user has not logged in and the
            // screen was not reached via back; otherwise the field and title are hidden and the
            // storage and network checks run.
            if (!TextUtils.isEmpty(mSecurityCode) && !mApplication.loginFlag.get() && !mIsBacked) {
                mEditTextView.setValueEmpty();
            } else {
            	setVisibility(mEditTextView, View.GONE);
                setVisibility(mInputFormTitleTextView, View.GONE);
                initialize();
            }
        } catch (Exception ex) {
            Log.e(tag, ex.getMessage(), ex);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onConfigurationChangedHideRight(newConfig.orientation);
        setSoftInputModel(newConfig.orientation);
    }

    /**
     * Builds one alert from two checks: no SD card gives one line, no network gives another, and
     * both together are joined with a newline. When neither fails the message is empty and no
     * dialog is shown; mRunnable is passed to the dialog.
     */
    public void initialize()
    {
        Resources r = this.getResources();
        StringBuilder sb = new StringBuilder();
        if (!FileUtils.existSdcard()) {
            sb.append(r.getString(R.string.alert_no_sdcard_msg));
        }
        if (!mNetworkConnected.get()) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(r.getString(R.string.alert_no_network_msg));
        }
        
        String message = sb.toString();
        if (!TextUtils.isEmpty(message)) {
            DialogUtils.alert(this, null, message, mRunnable);
        }
    }
    
    /**
     * Compares the finished entry with the stored code using an exact string match. On success it
     * hides the keyboard, marks the app as logged in, fades out the field and title with
     * fill-after so they stay hidden, then routes after a delay. On failure the field is cleared
     * and the warning text is shown.
     */
    EditTextView.EditTextViewListener listener = new EditTextView.EditTextViewListener() {
        public void onFinished(final EditTextView textView, String valueString) {
            if (valueString.equals(mSecurityCode)) {
                hideSoftInput(textView);
                mApplication.loginFlag.set(true);
                Animation anim_fade_out_fast = AnimationUtils.loadAnimation(textView.getContext(), R.anim.fade_out_fast);
                anim_fade_out_fast.setFillAfter(true);
                if (textView != null) {
                    textView.startAnimation(anim_fade_out_fast);
                }
                if (mInputFormTitleTextView != null) {
                    mInputFormTitleTextView.startAnimation(anim_fade_out_fast);
                }
                // The 400 ms delay gives the fade-out time to run before this activity is replaced
                // and finished.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        SharedPreferences sharedpreferences=PreferenceManager.getDefaultSharedPreferences(WelcomeActivity.this);
                        String email=sharedpreferences.getString("wdmycloud.input1", "");
                        // A stored preference value that decrypts to a non-empty string sends the
                        // user to the device list; otherwise they go to the sign-in page.
                        if (!(StringUtils.isEmpty(AesCryptoUtils.decrypt(email)))) {
                            goToMyDeviceActivity();
                        } else {
                            goToSignInPage();
                        }                       
                    }
                }, 400);
            } else {
                setVisibility(textView, View.VISIBLE);
                textView.setValueEmpty();
                textView.addEditTextViewListener(listener);
                mErrorMessageTextView.setVisibility(View.VISIBLE);
                mErrorMessageTextView.setText(R.string.passcode_warning_incorrect);
            }
        }
        
        public void onTextChanged (CharSequence s, int start, int before, int count) {
            // the warning message will disappear automatically when the value changed
            if (mErrorMessageTextView != null && mErrorMessageTextView.getVisibility() != View.INVISIBLE) {
                mErrorMessageTextView.setVisibility(View.INVISIBLE);
            }
        }        
    };

    /**
     * Hides the passcode field and closes the keyboard for its window.
     */
    private Runnable mRunnable = new Runnable()
    {
        @Override
        public void run() {
            setVisibility(mEditTextView, View.GONE);
            mInputMgr.hideSoftInputFromWindow(mEditTextView.getWindowToken(), 0);
        }
    };

    /**
     * Only ACTION_UP events in the top or bottom 20 percent of the application height count. With
     * a height of 1000 that means y < 200 or y > 800. A tap in the middle resets the count.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            final float screenHeight = mApplication.getHeight();
            float y = event.getY();
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (y > screenHeight-screenHeight*0.2f || y < screenHeight*0.2f) {
                    long currentUpTime = System.currentTimeMillis();
                    // A gap under 800 ms continues the sequence; a longer gap, including the first
                    // tap when lastUpTime is still 0, resets times to 0. So taps 1 to 5 give times
                    // 0, 1, 2, 3, 4, and the fifth quick tap opens debug settings.
                    if (currentUpTime - lastUpTime < 800) {
                        times++;
                    } else {
                        times = 0;
                    }
                    if (times >= 4) {
                        times = 0;
                        debugSet();
                    }
                    lastUpTime = currentUpTime;
                } else {
                    times = 0;
                }
            }
        } catch (Exception ex) {
            Log.e(tag, ex.getMessage(), ex);
        }
        // Always returns false, so the touch is never reported as consumed.
        return false;
    }
    
    /**
     * Picks the next screen from the stored devices and finishes the caller when it navigates. The
     * add-device screen opens when the network is up and there are no devices or only one SD-card
     * device that is not shared. Otherwise the device list opens, unless the single SD-card case
     * holds while offline, in which case the caller stays where it is.
     */
    public static void connectNow(Activity from, WdFileManager wdFileManager, AtomicBoolean networkConnected) {
        try {
            List<Device> deviceList = wdFileManager.getDevices();
            SharedPreferences sharedpreferences=PreferenceManager.getDefaultSharedPreferences(from);
            boolean isShared = sharedpreferences.getBoolean("SharedWithMeDevices", false);
            // True only for exactly one device that is an SD card while the "SharedWithMeDevices"
            // preference is false.
            boolean isSingleSDCard = deviceList != null && deviceList.size() == 1
                    && deviceList.get(0).isSDCard() && !isShared;
            
            if (networkConnected.get() && (deviceList == null || deviceList.isEmpty() || isSingleSDCard)) {
                Intent intent = new Intent(from,AddDeviceActivity.class);
                from.startActivity(intent);
                from.finish();
            } else if(!isSingleSDCard){
                Intent intent = new Intent(from, MyDeviceActivity.class);
                from.startActivity(intent);
                from.finish();
            }
        } catch (Exception ex) {
            Log.e(tag, ex.getMessage(), ex);
        }
    }

    public void debugSet(){
        try{
            Intent i = new Intent(this,DebugPreferenceActivity.class);
            // Opens the debug preference screen with request code 0.
            startActivityForResult(i,0);
        } catch(Exception ex) {
            Log.e(tag, ex.getMessage(), ex);
        }
        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            if (!TextUtils.isEmpty(mSecurityCode) && !mApplication.loginFlag.get() && !mIsBacked) {
                return true;
            }
        } catch (Exception ex) {
            Log.e(tag, ex.getMessage(), ex);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        try {
            // Leaves through the app home, finishes this screen and also finishes the device list
            // activity registered on the application, so neither is left on the back stack; if any
            // of this throws, the default back handling runs.
            goToAppHome();
            finish();
            WdFilesApplication wdApplication=getWdApplication();
            if(wdApplication!=null){
            	MyDeviceActivity myDeviceActivity=wdApplication.getMyDeviceActivity();
            	if(myDeviceActivity!=null){            		
            		myDeviceActivity.finish();
            	}            	
            }
        } catch (Exception ex) {
            Log.e(tag, ex.getMessage(), ex);
            super.onBackPressed();
        }
    }
    
    @Override
    public void onMenuClick() {
        if (!TextUtils.isEmpty(mSecurityCode) && !mApplication.loginFlag.get() && !mIsBacked) {
            return;
        }
    }
    
    @Override
    public void onBackClick() {
        //Do nothing
    }
    
    /**
     * Turns demo mode off and switches the database helper back to normal before routing. An
     * offline state only produces a toast, and connectNow still runs, so routing continues without
     * a network.
     */
    public static void processConnectNowTap(WdFilesApplication wdFilesApplication, Activity from, 
            WdFileManager wdFileManager, AtomicBoolean networkConnected) {
        wdFilesApplication.mIsDemo.set(false);
        wdFileManager.getDatabaseAgent().setDBHelper(false);
        if (!networkConnected.get()) {
            Toast.makeText(wdFilesApplication.getBaseContext(), R.string.alert_no_network, Toast.LENGTH_SHORT).show();
        }
        connectNow(from,wdFileManager,networkConnected);
    }
    
    /**
     * Offline, it only shows a toast. Online, it switches the application and database helper to
     * demo mode, creates the loader under a lock on the calling activity if none is held, and
     * executes it.
     */
    public static void processDemoDriveTap(final WdFilesApplication wdFilesApplication, final AbstractActivity from, 
            final WdFileManager wdFileManager, final AtomicBoolean networkConnected) {
        if (!networkConnected.get()) {
            Toast.makeText(from.getBaseContext(), R.string.alert_no_network, Toast.LENGTH_SHORT).show();
        } else {
            wdFilesApplication.mIsDemo.set(true);
            wdFileManager.getDatabaseAgent().setDBHelper(true);
            synchronized (from) {
                if (mLoadTask == null) {
                    mLoadTask = new AsyncLoader<String, Integer, Device>(from) {
                        private ResponseException responseException;

                        // On cancel, demo mode and the demo database helper are switched off
                        // again, and the static reference is cleared so the next tap builds a new
                        // loader.
                        @Override
                        protected void onCancelled() {
                            super.onCancelled();
                            synchronized (from) 
                            {
                                mApplication.mIsDemo.set(false);
                                mWdFileManager.getDatabaseAgent().setDBHelper(false);
                                WelcomeActivity.mLoadTask = null;
                            }
                        }                        

                        @Override
                        protected void onPreExecute() {
                        }
                        
                        // Prepares the demo device on the caller's manager and fetches it only
                        // while demo mode is still on, so switching it off meanwhile yields null.
                        // Any exception is logged, stored as an IO_EXCEPTION response error, and
                        // the result is null.
                        @Override
                        protected Device doInBackground(String... params) {
                            Device device = null;
                            try {
                                wdFileManager.initDemoDevice();
                                if (mApplication.mIsDemo.get()) {
                                    device = mWdFileManager.getDemoDevice();
                                }               
                            } catch (Exception ex) {
                                Log.e(tag, ex.getMessage(), ex);
                                responseException = new ResponseException(GlobalConstant.StatusCodeConstant.IO_EXCEPTION);
                            }
                            return device;
                        }

                        @Override
                        protected void onPostExecute(Device device) {
                            try {
                                if (responseException != null) {
                                    from.showResponseError(responseException);
                                } else {                                                    
                                	 if (device == null) {
                                          Toast.makeText(from, R.string.unable_connect_Server,
                                                  Toast.LENGTH_LONG).show();
                                	}else{	                                	               		
	                                    Intent intent = new Intent(from, MyDeviceActivity.class);
	                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                                    from.startActivity(intent);
	                                    from.releaseViewFlow();
	                                    from.finish();
                                	}
                                }

                                synchronized (from) {                                    
                                    WelcomeActivity.mLoadTask = null;
                                }
                            } catch (Exception ex) {
                            	// Exceptions here are only logged at info level, and the
                            	// superclass callback still runs afterwards.
                            	Log.i(tag, ex.getMessage());
                            }
                            super.onPostExecute(device);
                        }
                    };
                }
                mLoadTask.execute();
            }           
        }    
    }

    /**
     * The extra names the page that DeviceFirstSetupActivity should show; the key and value
     * strings must match what that activity reads.
     */
    private void goToSignInPage() {
        Intent intent = new Intent();        
    	intent.putExtra("com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_PAGE",
    	        "com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_SIGN_IN_BACK_TRANSITION");
    	intent.setClass(this, DeviceFirstSetupActivity.class);
        startActivity(intent);
        finish();
    }

    public void goToMyDeviceActivity() {
        Intent intent = new Intent(this,MyDeviceActivity.class);
        // CLEAR_TOP removes activities above an existing device list instance instead of stacking
        // a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Checks internet access by connecting to a public site and, on success, fades in the view
     * passed as the first parameter. The view is kept in a field so onPostExecute can reach it
     * after the background step.
     */
    public static class InternetCheckTask extends AsyncTask<View, Void, Boolean> {
        private View view;
 
        protected Boolean doInBackground(View... param) {
        	
            view = param[0];

            HttpURLConnection urlc = null;
            try {
                String url = "http://www.google.com";

                Locale locale = Locale.getDefault();
                // Only exact Simplified or Traditional Chinese locales switch to the alternate
                // site; other Chinese variants keep the default URL.
                if (locale != null && (locale.equals(Locale.SIMPLIFIED_CHINESE) || locale.equals(Locale.TRADITIONAL_CHINESE))) {
                    url = "http://www.baidu.com";
                }
                urlc = (HttpURLConnection) new URL(url).openConnection();
                urlc.connect();

                int responseCode = urlc.getResponseCode();
                // Status codes 200 to 207, 300 to 302, 307 and 308 count as connected. For
                // example, 301 gives true, while 304 or 404 give false. Any exception, such as a
                // timeout, also gives false, and the connection is always closed in finally.
                boolean connected = ((responseCode >= 200 && responseCode <= 207)
                        || (responseCode >= 300 && responseCode <= 302)
                        || responseCode == 307 || responseCode == 308);
                return connected;
            } catch (Exception e) {
                return false;
            } finally {
                if (urlc != null) {
                    urlc.disconnect();
                }

            }
        }

        protected void onPostExecute(Boolean connected) {
            // Only a successful check shows the view, fading it in from fully transparent to
            // opaque over 500 ms; on failure the view is left as it is.
            if (connected) {
                AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
                a.setDuration(500);
                view.setVisibility(View.VISIBLE);
                view.startAnimation(a);

            }
        }
    }

    @Override
    public void onSoftInputChange(boolean isHidden) {
        // On any keyboard change, scrolls to the bottom of the resizing layout so the input area
        // is not left under the keyboard.
        ScrollView scrollView = (ScrollView) mResizeLayout.findViewById(R.id.scroll_view);
        scrollView.smoothScrollTo((int) mResizeLayout.getX(), mResizeLayout.getBottom());
    }
    
    /**
     * Avoid keyboard hiding & cover the contents
     */
    public void setSoftInputModel(int orientation) {
        // Phones, large tablets and any device in landscape get ADJUST_RESIZE; other cases,
        // including a missing application object, get ADJUST_PAN. In every case the keyboard is
        // requested visible.
        int mode;
        if (mApplication != null) {
            boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
            // on phone & for landscape
            if (DisplayUtils.isPhone(mApplication) || DisplayUtils.isLargePad(mApplication) || isLandscape) {
                mode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | 
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;

            } else {
                mode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
            }
        } else {
            mode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
        }
        getWindow().setSoftInputMode(mode);
    }
}
