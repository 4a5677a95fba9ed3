/*
 * Scans the local network for devices while the screen is visible, and registers itself with the
 * application on create and start, then clears that registration on stop and destroy.
 * foundPassportDevice collects each device into the application's shared mLocalDevices list. For
 * the first unactivated Avatar or Korra device it builds a Device record and starts an EULA
 * loader. If the scan ends with no devices and no onboarding under way, or there is no network at
 * start, it opens the manual Korra help screen for a result. onActivityResult then either cancels
 * the whole flow or, for a stored Korra device, goes on to the first-setup screen.
 */
package com.selrovik.wd2go.ui.activity.setup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.selrovik.discovery.threading.events.EventTask;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.service.ScanDeviceService;
import com.selrovik.wd2go.service.ScanDeviceService_multiScan;
import com.selrovik.wd2go.ui.activity.AbstractActivity;
import com.selrovik.wd2go.ui.activity.AddKorraManualActivity;
import com.selrovik.wd2go.ui.loader.avatar.IsAcceptedEulaLoader;
import com.selrovik.wd2go.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class PassportScanActivity extends AbstractActivity {
    private static String TAG = "PassportScanActivity";
    protected WdFilesApplication mApplication;
    protected WdFileManager mWdFileManager;
    /**
     * Set true by startScan and false by stopScan; while false, foundPassportDevice ignores every
     * device.
     */
    private AtomicBoolean isScanning = new AtomicBoolean(false);
    /**
     * Becomes true once onboarding starts; it then blocks further devices and stops the help
     * screen from opening when the scan finishes. Only startScan resets it.
     */
    private boolean isOnboardingDevice = false; //false - default value
    /**
     * Each path that ends a scan closes the service and sets this to null, so a later startScan
     * gets a fresh instance.
     */
    private ScanDeviceService mService;
    /**
     * onActivityResult does not check this code; it acts only on the result code.
     */
    public static int PASSPORT_TIMEOUT_REQUEST_CODE = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passport_search);
        if (mApplication == null) {
            mApplication = (WdFilesApplication) getApplication();
        }
        mApplication.setPassportScanActivity(this);
        if (mWdFileManager == null) {
            mApplication = (WdFilesApplication) getApplication();
            mWdFileManager = mApplication.getWdFileManager();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This is set again on every start because onStop clears it.
        mApplication.setPassportScanActivity(this);
        // mNetworkConnected is inherited; without a network the help screen opens at once and no
        // scan runs.
        if (mNetworkConnected.get()) {
            startScan();
        } else {
            showKorraHelpActivity();
            Log.d(TAG, "Showing Korra help since WIFI is off on Mobile device");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mApplication.setPassportScanActivity(null);
        stopScan();
    }

    private void stopScan() {
        Log.d(TAG, "Stopping background Scan");
        if (mService != null) {
            mService.closeDmc();
            mService = null;
        }
        isScanning.set(false);
    }

    private void startScan() {
        Log.d(TAG, "Starting background scan");
        isOnboardingDevice = false;
        // Clearing the shared list keeps devices from an earlier scan out of the empty-list check
        // at the end of this one.
        mApplication.mLocalDevices.clear();
        // Any service left open is closed first, so the null check below always takes a new
        // instance.
        if (mService != null) {
            mService.closeDmc();
            mService = null;
        }
        isScanning.set(true);
        if (mService == null) {
            mService = ScanDeviceService.getInstance();
        }
        final AbstractActivity act = this;
        mService.FinishedEvent.AddListener(new EventTask<ScanDeviceService_multiScan.DiscoveryFinishedArgs>() {
            @Override
            public void run(ScanDeviceService_multiScan.DiscoveryFinishedArgs args) {
                // The finish event's work moves to the UI thread, because it may start an
                // activity.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Background scan finished");
                        if (mService != null) {
                            mService.closeDmc();
                            mService = null;
                        }
                        // Help opens only when the scan found nothing and no onboarding has begun.
                        if (isLocalDeviceNotAvailable() && isOnboardingDevice == false) {
                            showKorraHelpActivity();
                        }
                    }
                });
            }
        });
        // The finish listener is attached before openDmc starts discovery.
        mService.openDmc(mApplication);
    }

    private boolean isLocalDeviceNotAvailable() {
        // A null list and an empty list both count as no device.
        if (mApplication.mLocalDevices == null || mApplication.mLocalDevices.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }


    private void showKorraHelpActivity() {
        try {
            Intent intent = new Intent(PassportScanActivity.this,
                    AddKorraManualActivity.class);
            // The result comes back in onActivityResult.
            startActivityForResult(intent, PASSPORT_TIMEOUT_REQUEST_CODE);
        } catch (Exception ex) {
            Log.e(TAG, "Exception while Showing Korra help", ex);
        }
    }

    public void foundPassportDevice(LocalDevice device) {
        Log.d(TAG, "Found Passport Device during Background scan");
        if (isScanning.get() && isOnboardingDevice == false) {
            // Duplicates, judged by contains, and devices already activated are not added. An
            // activated first device leaves the list empty and returns below.
            if (!mApplication.mLocalDevices.contains(device) && !device.isActivedDevice) {
                Log.d(TAG, "Adding Local Passport Device to Application");
                mApplication.mLocalDevices.add(device);
            }
            try {
                if (mApplication.mLocalDevices == null || mApplication.mLocalDevices.size() == 0) {
                    return;
                }

                if (device != null && !device.isActivedDevice) {

                    Log.d(TAG, "local device is not null");

                    // If onboarding has not been accepted yet, a flag is recorded that a passport
                    // device was onboarded; apply writes it in the background.
                    final SharedPreferences appPrefs = getSharedPreferences("APP_ON_BOARDING", MODE_PRIVATE);
                    if (appPrefs != null && !appPrefs.getBoolean("APP_ON_BOARDING_ACCEPTED_23", false)) {
                        final SharedPreferences.Editor editor = appPrefs.edit();
                        editor.putBoolean("APP_ON_BOARDED_PASSPORT_DEVICE", true).apply();
                    }
                    // Other device types stay in the list but start no onboarding.
                    if (device.isAvatarDevice() || device.isKorraDevice()) {
                        isOnboardingDevice = true;
                        final Device onboardDevice = new Device();
                        onboardDevice.deviceName = device.getName();
                        if (device.isAvatarDevice()) {
                            onboardDevice.deviceType = mWdFileManager.getDeviceType(LocalDevice.DEVICE_TYPE_AVATAR);
                        } else {
                            // Only the exact Korra type maps to the Korra device type; every other
                            // Korra-family device maps to Korra Plus. The device is also stored
                            // for onActivityResult to read back.
                            if (device.getDeviceType() == LocalDevice.DEVICE_TYPE_KORRA){
                                onboardDevice.deviceType = mWdFileManager
                                        .getDeviceType(LocalDevice.DEVICE_TYPE_KORRA);
                            }else{
                                onboardDevice.deviceType = mWdFileManager
                                        .getDeviceType(LocalDevice.DEVICE_TYPE_KORRA_PLUS);
                            }
                            mWdFileManager.setKorraDevice(device);
                        }
                        onboardDevice.orionDeviceId = device.orionDeviceId;
                        // A null deviceType throws here, and the catch below logs it after
                        // isOnboardingDevice is already true.
                        onboardDevice.deviceTypeId = onboardDevice.deviceType.id;
                        onboardDevice.localAddress = device.getHost();
                        onboardDevice.localUUID = device.getUuid();
                        // The same userName fills both the user id and the user name.
                        onboardDevice.deviceUserId = device.userName;
                        onboardDevice.deviceUserName = device.userName;
                        onboardDevice.deviceUserAuth = device.password;
                        Log.d(TAG, "Onboarding Passport Device:" + device.getDeviceType());

                        IsAcceptedEulaLoader loader;
                        loader = new IsAcceptedEulaLoader(
                                this, device, onboardDevice,
                                new IsAcceptedEulaLoader.IsAcceptedEulaLoaderListener() {

                                    @Override
                                    public void onLoadFinished() {
                                        Log.e(TAG, "IsAcceptedEulaLoader onLoadFinished");
                                    }
                                });
                        // The loader runs on its own and its listener only logs, so nothing here
                        // waits for it.
                        loader.execute();

                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception during onboarding local device", e);
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        mApplication.setPassportScanActivity(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult req. code:" + requestCode + " result code:" + resultCode);
        // Cancellation goes back to the caller and this screen closes.
        if (resultCode == RESULT_CANCELED) {
            setResult(RESULT_CANCELED);
            mApplication.setPassportScanActivity(null);
            finish();
        } else {
            try {
                LocalDevice device = mWdFileManager.getKorraDevice();
                // Any other result continues only when a stored Korra device and result data both
                // exist; otherwise the screen stays open.
                if (device != null && device.isKorraDevice() && data != null) {
                    String uuid = data.getStringExtra("com.selrovik.android.extra.KORRA_DEVICE_UUID");
                    // Host and guest are set only when the uuid resolves to a Korra record, but
                    // the setup screen is launched in either case.
                    Device deviceinfo = getWdFileManager().getDatabaseAgent().getDeviceById(uuid);
                    if (deviceinfo != null && deviceinfo.isKorraDevice()) {
                        DeviceManager.getInstance().setHostDevice(deviceinfo);
                        DeviceManager.getInstance().setGuestDevice(deviceinfo);
                    }


                    Intent intent = new Intent(PassportScanActivity.this, DeviceFirstSetupActivity.class);
                    // CLEAR_TOP removes activities stacked above an existing
                    // DeviceFirstSetupActivity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_PAGE",
                            "com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_AUTO_BACKUP_FOR_KORRA");
                    startActivity(intent);
                    setResult(RESULT_OK);
                    mApplication.setPassportScanActivity(null);
                    finish();
                    // The slide transition is applied right after finish so that it animates this
                    // exit.
                    overridePendingTransition(R.anim.slide_left_in_medium, R.anim.slide_left_out_medium);
                }
            } catch (Exception ex) {
                Log.e(TAG, "onActivityResult", ex);
            }
        }
    }

    /**
     * Menu and back click callbacks are left empty here.
     */
    @Override
    public void onMenuClick() {
    }

    @Override
    public void onBackClick() {
    }
}
