/*
 * Acts as a launch router: it reads stored state, picks the next screen, starts it, and finishes
 * itself in every case through the finally block. On the way it moves an email and password saved
 * under old default-preference keys into encrypted keys, marks onboarding done for signed-in users
 * or users with an Orion device, and, with at most one device, may fetch notifications. The routes
 * are checked in order: EULA not accepted, first-run setup, app onboarding, then security code,
 * device list or sign-in. Several routes go first to an analytics screen while third-party
 * analytics is off and its dialog has not been shown.
 */
package com.selrovik.wd2go.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.localytics.android.Localytics;
import com.selrovik.wd2go.Configuration;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.notification.NotificationManager;
import com.selrovik.wd2go.notification.NotificationUtils;
import com.selrovik.wd2go.ui.activity.setup.AllDevicesSetupActivity;
import com.selrovik.wd2go.ui.activity.setup.DeviceFirstSetupActivity;
import com.selrovik.wd2go.util.AesCryptoUtils;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.DisplayUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.List;

public class SplashActivity extends Activity {

    private static final String OLD_PWD_KEY = "wdmycloud.password";
    private static final String OLD_EMAIL_KEY = "wdmycloud.email";
    private final static String tag = Log.getTag(SplashActivity.class);

    private Configuration mConfiguration;
    private List<Device> devices;
    private WdFilesApplication wdFilesApplication;
    private SharedPreferences preferences;
    private WdFileManager manager;
    private String email;
    /**
     * True when the email decrypted from the stored encrypted key is non-empty; it both marks
     * onboarding done and chooses the device list over sign-in.
     */
    private boolean signedIn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Phones are held in portrait, following the sensor between the two portrait
            // directions.
            if(DisplayUtils.isPhone(this)){
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
            preferences = getSharedPreferences("APP_ON_BOARDING", MODE_PRIVATE);

            boolean isLargePad = DisplayUtils.isLargePad(this);
            manager = ((WdFilesApplication) getApplication()).getWdFileManager();
            String securityCode = manager.getConfiguration().getSecurityCode();
            mConfiguration = manager.getConfiguration();
            devices = manager.getDevices();

            wdFilesApplication = (WdFilesApplication) getApplication();

            SharedPreferences eulaPreferences = getSharedPreferences("eula", MODE_PRIVATE);
            boolean havingOrionModel = false;
            // With more than one device it only looks for an Orion device; notifications are
            // fetched only when there are zero devices or one.
            if (devices.size() > 1) {
                for (final Device device : devices) {
                    if (device.isOrionDevice()) {
                        havingOrionModel = true;
                        break;
                    }
                }
            } else {
                fetchNotificationJSON();
            }

            SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);


            // Migration guarded by the configuration flag: when both old values are present they
            // are removed and stored again, encrypted, under wdmycloud.input1 and
            // wdmycloud.input2. The email_encrypted flag is written whether or not any old values
            // were found.
            if (!manager.getConfiguration().isEmailEncryptionCompleted()) {
                Log.d(tag,"--- retrieving email Info after app upgrade");
                String email = defaultPreferences.getString(OLD_EMAIL_KEY, "");
                String password = AesCryptoUtils.decrypt(defaultPreferences.getString(OLD_PWD_KEY, ""));
                SharedPreferences.Editor editor = defaultPreferences.edit();
                if(!StringUtils.isEmpty(email) && !StringUtils.isEmpty(password)){
                    Log.d(tag,"--- retrieved email info successfully after app upgrade");
                    editor.remove(OLD_EMAIL_KEY); editor.remove(OLD_PWD_KEY);
                    editor.putString("wdmycloud.input1", AesCryptoUtils.encrypt(email));
                    editor.putString("wdmycloud.input2",AesCryptoUtils.encrypt(password));
                }
                editor.putBoolean(getString(R.string.email_encrypted),true);
                editor.commit();
            }

            String encryptedEmail = defaultPreferences.getString("wdmycloud.input1", "");
            email = AesCryptoUtils.decrypt(encryptedEmail);
            signedIn = !StringUtils.isEmpty(email);

            // apply writes to disk in the background, but the in-memory preferences show the new
            // flags at once, so the checks below already treat these users as onboarded.
            SharedPreferences.Editor spEditor = preferences.edit();
            if (signedIn) {//for user who directly sign-in
                spEditor.putBoolean("APP_ON_BOARDED_MY_CLOUD_DEVICE", true);
            }
            if (havingOrionModel) {
                spEditor.putBoolean("APP_ON_BOARDED_PASSPORT_DEVICE", true);
            }
            spEditor.apply();


            boolean eulaAccepted = manager.getConfiguration().getEulaAccepted();

            // The EULA comes first: until eula.accepted.A09_1 is true, only EulaActivity is
            // started, because the privacy-policy check below also needs that flag.
            if (eulaPreferences != null && !eulaPreferences.getBoolean("eula.accepted.A09_1", false)) {
                startActivity(new Intent(this, EulaActivity.class));

            } else if(preferences!=null && !preferences.getBoolean("APP_ON_BOARDED_PASSPORT_DEVICE", false)
                    && !preferences.getBoolean("APP_ON_BOARDED_MY_CLOUD_DEVICE",false)
                    && !preferences.getBoolean("APP_ON_BOARDING_ACCEPTED_23",false) && !signedIn && !havingOrionModel){

                // First-run route: no onboarding flag set, not signed in and no Orion device; it
                // opens either the analytics screen or the all-devices setup.
                if(needToShowAnalyticsScreen()){
                    Intent it = new Intent(this, ShowAnalyticsActivity.class);
                    it.putExtra("callingActivity",GlobalConstant.ActivityConstants.SPLASH_ALL_DEVICES_SETUP_ACTIVITY);
                    startActivity(it);
                } else {
                    Intent intent = new Intent(this, AllDevicesSetupActivity.class);
                    startActivity(intent);
                }

            }else if (preferences != null && DisplayUtils.canDisplayOnBoarding(this, isLargePad) && !preferences.getBoolean("APP_ON_BOARDING_ACCEPTED_23", false)) {


                //show EULA first if not yet accepted, then App Onboarding
                if (!eulaAccepted) {
                    // Reached only when onboarding can be shown at this screen size and has not
                    // been accepted; the EULA held in the configuration is offered first, before
                    // any onboarding page.
                    showEula10();
                }else if(needToShowAnalyticsScreen()) {
                        Intent it = new Intent(this,ShowAnalyticsActivity.class);
                        it.putExtra("callingActivity", GlobalConstant.ActivityConstants.SPLASH_DEVICE_FIRST_SETUP_ACTIVITY);
                        startActivity(it);
                } else {
                    Intent it = new Intent(this, DeviceFirstSetupActivity.class);
                    it.putExtra("com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_PAGE",
                            "com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_APP_ONBOARDING");
                    startActivity(it);
                }
            } else {

                // A stored security code leads to WelcomeActivity; otherwise signed-in users and
                // Orion owners go to the device list, and everyone else goes to sign-in.
                if (!TextUtils.isEmpty(securityCode)) {
                    startActivity(new Intent(this, WelcomeActivity.class));
                } else if (TextUtils.isEmpty(securityCode)) {

                    if(signedIn) {
                            goToMyDeviceActivity();
                    }else if(havingOrionModel){
                            goToMyDeviceActivity();
                    } else { // show sign-in page
                            goToSignInPage();
                    }
                } else if (preferences != null && preferences.getBoolean("SHOW_SIGN_IN", true)) {
                    Intent it = new Intent(this, DeviceFirstSetupActivity.class);
                    it.putExtra("com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_PAGE",
                            "com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_SIGN_IN");
                    startActivity(it);
                } else {
                    goToSignInPage();
                }
            }
            // Checked apart from the routing above: once the EULA is accepted but the privacy
            // policy is not, AppUpgradeActivity is also started, in a new task.
            if(eulaPreferences!=null && eulaPreferences.getBoolean("eula.accepted.A09_1",false)
                    && !manager.getConfiguration().isPrivacyPolicyAccepted()){
                Log.d(tag,"posting intent to show Policy dialog");
                Intent privacyIntent = new Intent(SplashActivity.this,AppUpgradeActivity.class);
                privacyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(privacyIntent);
            }
            //finish activity with transition
            overridePendingTransition(R.anim.slide_left_in_medium, R.anim.slide_left_out_medium);
        } catch (Exception e) {
            // Any failure while routing falls back to the sign-in route, and finish still runs
            // afterwards.
            Log.e(tag, e.getMessage(), e);
            goToSignInPage();
        }finally {
            finish();
        }
    }

    /**
     * Registers this activity with the NotificationManager singleton, turns the configured
     * gzaApiTimePeriod into an interval, and makes the REST call only when checkForNotifications
     * allows it for the stored timeStamp. The timestamp is stored as text and parsed, so a
     * non-numeric value throws and ends in onCreate's catch block.
     */
    private void fetchNotificationJSON() {
        NotificationManager notificationManager= NotificationManager.getInstance(this);
        notificationManager.setSplashActivity(SplashActivity.this);
        Long timePeriod = NotificationUtils.getNotificationsTimeInterval(Integer.parseInt(wdFilesApplication.getWdFileManager().getConfiguration().gzaApiTimePeriod));
        Log.d("TimePeriod",String.valueOf(timePeriod));
        long startTimePreference = Long.parseLong(preferences.getString("timeStamp","345600000"));
        if (NotificationUtils.checkForNotifications(startTimePreference, timePeriod))
        {
            notificationManager.doRestApiCall();
        }
    }

    /**
     * True only when a configuration exists, third-party analytics is disabled and the analytics
     * dialog has not been shown yet.
     */
    private boolean needToShowAnalyticsScreen() {
        return mConfiguration != null && !mConfiguration.isThirdPartyAnalyticsEnabled() && !mConfiguration.isAnalyticsDialogShown();
    }

    /**
     * The dialog's listener opens UpdatedEulaActivity with CLEAR_TOP.
     */
    private void showEula10() {

        DialogUtils.showAcceptEulaDialog(SplashActivity.this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(SplashActivity.this, UpdatedEulaActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                SplashActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * Without the analytics screen it opens AllDevicesSetupActivity in a new, cleared task with
     * the sign-in page extra. With it, ShowAnalyticsActivity gets only the calling-activity code
     * and no task flags.
     */
    private void goToSignInPage(){
        Intent intent = new Intent();
        if(needToShowAnalyticsScreen()){
            intent.putExtra("callingActivity", GlobalConstant.ActivityConstants.SPLASH_DEVICE_FIRST_ACTIVITY_SIGN_IN);
            intent.setClass(this, ShowAnalyticsActivity.class);
        }else{
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_PAGE",
                    "com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_SIGN_IN");
            intent.setClass(this, AllDevicesSetupActivity.class);
        }
        startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Passes the new intent on to Localytics.
        Localytics.onNewIntent(this, intent);
    }

    /**
     * Opens the analytics screen or MyDeviceActivity with CLEAR_TOP, then in both cases calls
     * continueWdActivityTask(true) on the file manager.
     */
    private void goToMyDeviceActivity(){
        WdFileManager manager = ((WdFilesApplication) getApplication()).getWdFileManager();
        if(needToShowAnalyticsScreen()){
            Intent it = new Intent(this,ShowAnalyticsActivity.class);
            it.putExtra("callingActivity",GlobalConstant.ActivityConstants.SPLASH_MYDEVICE_ACTIVITY);
            startActivity(it);
        }else {
            Intent intent = new Intent(this,MyDeviceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//remove stacked activities.

            startActivity(intent);
        }
        manager.continueWdActivityTask(true);
    }

}
