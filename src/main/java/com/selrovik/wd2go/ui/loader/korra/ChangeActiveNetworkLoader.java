/*
 * Switches a device's 2.4 GHz and 5 GHz Wi-Fi access points on or off in the background, with a
 * progress indicator shown. The caller gives the wanted state of each band. In battery-save mode
 * the loader instead reads the device's current access points and keeps only the band that the
 * phone's current SSID belongs to, skipping the write when nothing would change. The result is the
 * agent's answer to the write, or true when no write is needed. It is null for a non-Korra device,
 * a missing prerequisite or any exception.
 */
package com.selrovik.wd2go.ui.loader.korra;

import android.app.Activity;

import com.selrovik.android.service.core.WiFiAP;
import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.core.impl.KorraUtilAgent;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.AbstractAvatarActivity;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class ChangeActiveNetworkLoader extends AsyncLoader<Void, Void, Boolean> {
    /**
     * The tag is built from GetWiFiApsLoader, so this loader's log lines appear under that class's
     * tag.
     */
    static final String TAG = Log.getTag(GetWiFiApsLoader.class);

    private Device mDevice;
    protected boolean mEnable24GHzNetwork;
    protected boolean mEnable5GHzNetwork;
    private boolean mBatterySaveMode;


    public ChangeActiveNetworkLoader(Activity activity, Device device, boolean enable24GHzNetwork, boolean enable5GHzNetwork) {
        this(activity, device, enable24GHzNetwork, enable5GHzNetwork, false);
    }

    public ChangeActiveNetworkLoader(Activity activity, Device device, boolean enable24GHzNetwork,
                                     boolean enable5GHzNetwork,
                                     boolean batterySaveMode) {
        super(activity);
        super.setShowProgress(true);
        mDevice = device;
        this.mEnable24GHzNetwork = enable24GHzNetwork;
        this.mEnable5GHzNetwork = enable5GHzNetwork;
        this.mBatterySaveMode = batterySaveMode;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean ret = null;
        try {
            // Falls back to the hosting activity's manager when the inherited one is null; this
            // cast requires the activity to be an AbstractAvatarActivity.
            if (mWdFileManager == null) {
                mWdFileManager = ((AbstractAvatarActivity) mActivity).getWdFileManager();
            }

            if (mWdFileManager != null && mDevice != null) {
                if (mDevice.isKorraDevice()) {
                    String currentSsid;
                    KorraUtilAgent agent = mWdFileManager.getKorraDeviceAgent();
                    if (mBatterySaveMode) {
                        // Keep only the band the phone is currently connected to
                        boolean connected24GHz = false;
                        boolean connected5GHz = false;
                        boolean enabled24GHz = false;
                        boolean enabled5GHz = false;
                        currentSsid = mApplication.getCurrentSsid();
                        WiFiAP[] aps = agent.getWifiAps(mDevice);
                        for (WiFiAP ap : aps) {
                            if ("2.4".equals(ap.getIsmBand())) {
                                if (StringUtils.isEquals(ap.getSsid(), currentSsid)) {
                                    connected24GHz = true;
                                }
                                if (ap.isEnabled()) {
                                    enabled24GHz = true;
                                }
                            } else if ("5".equals(ap.getIsmBand())) {
                                if (StringUtils.isEquals(ap.getSsid(), currentSsid)) {
                                    connected5GHz = true;
                                }
                                if (ap.isEnabled()) {
                                    enabled5GHz = true;
                                }
                            }
                        }
                        // Example: a phone on the 5 GHz SSID only gives 2.4 off and 5 on; a phone
                        // on both SSIDs or on neither gives 2.4 on and 5 off.
                        if (connected24GHz || !connected5GHz) {
                            mEnable24GHzNetwork = true;
                            mEnable5GHzNetwork = false;
                        } else if (connected5GHz) {
                            mEnable24GHzNetwork = false;
                            mEnable5GHzNetwork = true;
                        }
                        // When the device's enabled bands already match the chosen state, true is
                        // returned with no write.
                        if (enabled24GHz == mEnable24GHzNetwork && enabled5GHz == mEnable5GHzNetwork) {
                            return true;
                        }
                    }
                    // Both bands are always sent, each built from its band label with the other
                    // two constructor arguments null, carrying only the enabled flag.
                    WiFiAP ap24GHz = new WiFiAP("2.4", null, null);
                    ap24GHz.setEnabled(mEnable24GHzNetwork);
                    WiFiAP ap5GHz = new WiFiAP("5", null, null);
                    ap5GHz.setEnabled(mEnable5GHzNetwork);
                    ret = agent.setKorraWiFiInfo(mDevice, new WiFiAP[]{ap24GHz, ap5GHz});
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return ret;
    }

}
