/*
 * Shows the analytics consent screen and sends the user onward once they choose. Allow turns on
 * third-party analytics in the shared configuration, starts analytics and opens the screen that
 * getNextScreen picks from the callingActivity extra. Don't allow only opens a confirmation dialog
 * and stays here. A tappable part of the message text opens a diagnostic information dialog.
 */
package com.selrovik.wd2go.ui.activity;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selrovik.wd2go.Configuration;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.ui.activity.setup.AllDevicesSetupActivity;
import com.selrovik.wd2go.ui.activity.setup.DeviceFirstSetupActivity;
import com.selrovik.wd2go.ui.widget.ShowConfirmAnalyticsDialog;
import com.selrovik.wd2go.ui.widget.ShowDiagnosticDialog;

/**
 * This is the screen where user can opt out or in of the analytics.
 */
public class ShowAnalyticsActivity extends AbstractFragmentActivity implements View.OnClickListener {

    private Button mBtnAllow;
    private Button mBtnDontAllow;
    /**
     * Code of the screen that opened this one; it defaults to the EULA code when the extra is
     * missing and decides the next screen in getNextScreen.
     */
    public int callingActivity;
    private TextView mTVmessage;
    private WdFileManager mWdFileManager;
    private Configuration mConfiguration;
    private WdFilesApplication wdFilesApplication;
    Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Phones are locked to portrait; other devices follow the sensor in every orientation.
        if (isPhone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        setContentView(R.layout.analytics_main_screen);
        callingActivity = getIntent().getIntExtra("callingActivity", GlobalConstant.ActivityConstants.EULA_ACTIVITY);
        mBtnAllow = (Button) findViewById(R.id.btnAllow);
        mBtnDontAllow = (Button) findViewById(R.id.btnDontAllow);
        mTVmessage = (TextView) findViewById(R.id.tvMessage);
        bundle = getIntent().getExtras();

        mWdFileManager = ((WdFilesApplication) getApplication()).getWdFileManager();
        mConfiguration = mWdFileManager.getConfiguration();
        // make the "here" part of the message open the diagnostic info dialog
        SpannableString spannableString = new SpannableString(getText(R.string.analytics_info_2));
        // Precondition: the analytics message must contain the here text, otherwise indexOf
        // returns -1 and setSpan receives an invalid range.
        int startSpanIndext = spannableString.toString().indexOf(getString(R.string.here));
        int endSpanIndex = startSpanIndext + getString(R.string.here).length();
        spannableString.setSpan(clickableSpan, startSpanIndext, endSpanIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mTVmessage.setText(spannableString);
        // LinkMovementMethod is what passes taps to the clickable span; without it the span would
        // not react.
        mTVmessage.setMovementMethod(LinkMovementMethod.getInstance());
        mBtnAllow.setOnClickListener(this);
        mBtnDontAllow.setOnClickListener(this);

    }

    @Override
    public void onBackClick() {

    }

    @Override
    public void onMenuClick() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnAllow:
            // Both settings are written before analytics is started and before the screen is left.
            mConfiguration.setThirdPartyAnalyticsEnabled(true);
            mConfiguration.setAnalyticsDialogShown(true);
            wdFilesApplication = getWdApplication();
            if (wdFilesApplication != null) {
                wdFilesApplication.initAnalytics();
            }
            startActivity(getNextScreen());
            // Finishing removes this screen so going back does not return to it.
            finish();
            break;
        case R.id.btnDontAllow:
            // Stays on this screen without changing the setting; the decision is left to the
            // confirmation dialog.
            showConfirmDialog(mConfiguration);
            break;

        }
        // Runs for both buttons, including Don't allow, where no activity was started.
        overridePendingTransition(R.anim.slide_left_in_medium, R.anim.slide_left_out_medium);
    }

    /**
     * Returns next screen as per the callingActivity .
     * 
     * @return
     */
    public Intent getNextScreen() {
        Intent topLevelActivityIntent = new Intent();
        // The EULA and all-devices splash codes go to AllDevicesSetupActivity. The two
        // device-first codes open DeviceFirstSetupActivity with a page extra for onboarding or for
        // sign-in. The my-device code and any unknown code go to MyDeviceActivity.
        switch (callingActivity) {
        case GlobalConstant.ActivityConstants.EULA_ACTIVITY:
            topLevelActivityIntent.setClass(this, AllDevicesSetupActivity.class);
            break;
        case GlobalConstant.ActivityConstants.SPLASH_ALL_DEVICES_SETUP_ACTIVITY:
            topLevelActivityIntent.setClass(this, AllDevicesSetupActivity.class);
            break;
        case GlobalConstant.ActivityConstants.SPLASH_DEVICE_FIRST_SETUP_ACTIVITY:
            topLevelActivityIntent.putExtra("com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_PAGE",
                    "com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_APP_ONBOARDING");
            topLevelActivityIntent.setClass(this, DeviceFirstSetupActivity.class);
            break;
        case GlobalConstant.ActivityConstants.SPLASH_DEVICE_FIRST_ACTIVITY_SIGN_IN:
            topLevelActivityIntent.putExtra("com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_PAGE",
                    "com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_SIGN_IN");
            topLevelActivityIntent.setClass(this, DeviceFirstSetupActivity.class);
            break;
        case GlobalConstant.ActivityConstants.SPLASH_MYDEVICE_ACTIVITY:
            topLevelActivityIntent.setClass(this, MyDeviceActivity.class);
            break;
        default:
            topLevelActivityIntent.setClass(this, MyDeviceActivity.class);
            break;
        }
        return topLevelActivityIntent;
    }


    /**
     * Shows the Analytics Dialog asking the user to opt out or not.
     */
    private void showConfirmDialog(Configuration mConfiguration) {

        android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
        android.app.DialogFragment mServerErrorDialog = ShowConfirmAnalyticsDialog.newInstance(mConfiguration, false);
        mServerErrorDialog.show(ft, "AnalyticsDialog");
    }

    private void showMoreInfoDialog() {
        android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
        android.app.DialogFragment mInfoDialog = new ShowDiagnosticDialog();
        mInfoDialog.show(ft, "Diagnostic");
    }

    /**
     * Span placed over the here text in onCreate; a tap opens the diagnostic dialog.
     */
    private ClickableSpan clickableSpan = new ClickableSpan() {
        @Override
        public void onClick(@NonNull View widget) {
            showMoreInfoDialog();
        }
        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            // Keeps the link styling from the base span but removes the underline.
            ds.setUnderlineText(false);
        }
    };
}
