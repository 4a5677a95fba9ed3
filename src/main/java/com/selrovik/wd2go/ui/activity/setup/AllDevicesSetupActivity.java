/*
 * Shows a picker of storage device kinds and sends each pick to its own setup screen. onStart
 * wires the images and captions to the shared onClick dispatcher, stores the application's
 * WdFileManager and asks EOLNotification to show its dialog. onResume then re-checks the EULA flag
 * through that stored manager. Only the passport scan is started for a result, and
 * onActivityResult closes this screen once that scan returns a non-cancelled result or either
 * onboarding flag is set in the APP_ON_BOARDING preferences.
 */
package com.selrovik.wd2go.ui.activity.setup;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.notification.EOLNotification;
import com.selrovik.wd2go.ui.activity.UpdatedEulaActivity;
import com.selrovik.wd2go.ui.widget.font.CeraProModernRegular;
import com.selrovik.wd2go.util.DialogUtils;

public class AllDevicesSetupActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code that onActivityResult matches to tell a returning passport scan apart from
     * other results.
     */
    public static int PASSPORT_DEVICE_SCAN_REQUEST_CODE = 1;
    private WdFileManager wdFileManager;
    private boolean isEOSEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_devices_setup);
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        ImageView myCloudImg = (ImageView) findViewById(R.id.mycloud);
        myCloudImg.setOnClickListener(this);
        TextView myCloudText = (TextView) findViewById(R.id.devices_cloud);
        ImageView passportImg = (ImageView) findViewById(R.id.my_passport);
        passportImg.setOnClickListener(this);
        ImageView cloudHomeImg = (ImageView) findViewById(R.id.my_cloud_home);
        cloudHomeImg.setOnClickListener(this);
        CeraProModernRegular passportText = (CeraProModernRegular) findViewById(R.id.devices_my_passport);
        passportText.setOnClickListener(this);
        CeraProModernRegular cloudText = (CeraProModernRegular) findViewById(R.id.devices_cloud);
        cloudText.setOnClickListener(this);
        CeraProModernRegular homeText = (CeraProModernRegular) findViewById(R.id.devices_home);
        homeText.setOnClickListener(this);
        CeraProModernRegular noDriveBtn = (CeraProModernRegular) findViewById(R.id.no_drive);
        noDriveBtn.setOnClickListener(this);

        // Kept in a field because checkIfEula10Accepted, run from onResume after onStart, reads
        // the configuration through it.
        wdFileManager = ((WdFilesApplication) getApplication()).getWdFileManager();
        isEOSEnabled = wdFileManager.getConfiguration().getEOSEnabledFlag();
        // onStart runs each time the activity becomes visible, so the end-of-life dialog is
        // requested on every return, not only on first creation.
        EOLNotification eolNotif = EOLNotification.getInstance(this);
        eolNotif.showEOLNotificationDialog(this);

        // The My Cloud entry is always hidden
        myCloudImg.setVisibility(View.GONE);
        myCloudText.setVisibility(View.GONE);
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkIfEula10Accepted();
    }

    /**
     * Runs on every resume, so the prompt reappears each time the user comes back while the
     * configuration still reports the EULA as not accepted.
     */
    private void checkIfEula10Accepted() {
        if (!wdFileManager.getConfiguration().getEulaAccepted()) {
            DialogUtils.showAcceptEulaDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    Intent intent = new Intent(AllDevicesSetupActivity.this, UpdatedEulaActivity.class);
                    intent.putExtra("callingActivity", 16);
                    // If UpdatedEulaActivity is already in the task, CLEAR_TOP closes the
                    // activities above it rather than stacking another copy on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    AllDevicesSetupActivity.this.startActivity(intent);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SharedPreferences prefs = getSharedPreferences("APP_ON_BOARDING", MODE_PRIVATE);
        // Example: requestCode 1 with RESULT_OK (-1) differs from RESULT_CANCELED (0), so the
        // screen finishes; a cancelled scan still finishes it if either onboarded flag was already
        // saved, such as the one onMyCloudClick writes.
        if ((requestCode == PASSPORT_DEVICE_SCAN_REQUEST_CODE && resultCode != RESULT_CANCELED)
                || prefs.getBoolean("APP_ON_BOARDED_PASSPORT_DEVICE", false)
                || prefs.getBoolean("APP_ON_BOARDED_MY_CLOUD_DEVICE", false)) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Each image and its caption share a case, so tapping either opens the same flow; unknown
        // ids fall through and are ignored.
        switch (v.getId()) {
            case R.id.mycloud:
            case R.id.devices_cloud:
                onMyCloudClick();
                break;
            case R.id.my_cloud_home:
            case R.id.devices_home:
                onMyCloudHomeClick();
                break;
            case R.id.my_passport:
            case R.id.devices_my_passport:
                onMyPassportClick();
                break;
            case R.id.no_drive:
                onNoDeviceClick();
                break;
            default:
                break;
        }
    }

    private void onMyPassportClick() {
        startActivityForResult(new Intent(this, PassportScanActivity.class), PASSPORT_DEVICE_SCAN_REQUEST_CODE);
    }

    private void onMyCloudClick() {
        SharedPreferences prefs = getSharedPreferences("APP_ON_BOARDING", MODE_PRIVATE);
        // The onboarded flag is written only while APP_ON_BOARDING_ACCEPTED_23 is still false;
        // onActivityResult later checks it.
        if (prefs != null && !prefs.getBoolean("APP_ON_BOARDING_ACCEPTED_23", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("APP_ON_BOARDED_MY_CLOUD_DEVICE", true);
            editor.apply();
        }

        Intent intent = new Intent(AllDevicesSetupActivity.this, DeviceFirstSetupActivity.class);
        intent.putExtra("com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_PAGE",
                "com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_APP_ONBOARDING");
        startActivity(intent);
        // Unlike the other choices, this one finishes the picker, so back does not return here.
        finish();
    }

    private void onMyCloudHomeClick() {
        startActivity(new Intent(this, MyCloudHomeActivity.class));
    }

    private void onNoDeviceClick() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/c/nas-and-cloud-storage"));
        // Hands the page to whatever app handles ACTION_VIEW; this screen stays open underneath.
        startActivity(intent);
    }
}
