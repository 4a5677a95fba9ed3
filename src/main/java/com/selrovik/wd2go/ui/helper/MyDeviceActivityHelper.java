/*
 * Decides whether to warn that Wi-Fi and cellular are both connected before a not-yet-downloaded
 * item from a Korra or Avatar device is used, when that device has no stored home SSID. It also
 * shows that warning as a dialog that leads to system settings. The two check overloads apply the
 * same test, and callers run a check before calling showTurnOffCellularWarn themselves.
 */
package com.selrovik.wd2go.ui.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.selrovik.android.domain.util.ConnectivityUtils;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.DatabaseBean;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class MyDeviceActivityHelper {

    private static final String TAG = "MyDeviceActivityHelper";

    /**
     * Accepts any DatabaseBean, but only WdFile and WdActivity supply the downloaded flag and the
     * device. Every other type, and null (instanceof is false for null), yields false. An argument
     * whose static type is WdFile binds at compile time to the overload below instead, which gives
     * the same answer.
     */
    public boolean shouldShowTurnOffCellularWarn(Context context, DatabaseBean bean) {
        boolean isFileDownloaded;
        Device device;

        if (bean instanceof WdFile) {
            WdFile file = ((WdFile) bean);
            isFileDownloaded = file.isFileDownLoaded();
            device = file.getDevice();
        } else if (bean instanceof WdActivity) {
            WdActivity activity = ((WdActivity) bean);
            isFileDownloaded = activity.isFileDownloaded();
            device = activity.getDevice();
        } else {
            return false;
        }

        // All four conditions must hold. For example, a Korra device with an empty mHomeSsid, an
        // item not yet downloaded and both networks up gives true. A stored home SSID alone turns
        // the result to false.
        if (!isFileDownloaded && device != null
                && (device.isKorraDevice() || device.isAvatarDevice())
                && ConnectivityUtils.isConnectedToBothWiFiAndCellular(context)
                && StringUtils.isEmpty(device.mHomeSsid)) {
            return true;
        }

        return false;
    }

    /**
     * Same test without the type dispatch; file is dereferenced directly, so it must not be null.
     */
    public boolean shouldShowTurnOffCellularWarn(Context context, WdFile file) {
        boolean isFileDownloaded = file.isFileDownLoaded();

        return !isFileDownloaded && file.getDevice() != null
                && (file.getDevice().isKorraDevice() || file.getDevice().isAvatarDevice())
                && ConnectivityUtils.isConnectedToBothWiFiAndCellular(context)
                && StringUtils.isEmpty(file.getDevice().mHomeSsid);
    }

    public void showTurnOffCellularWarn(final Activity activity) {
        Dialog dialog = DialogUtils.getBuilder(activity)
                .setTitle(R.string.warn)
                .setMessage(R.string.passport_wireless_warn_both_wifi_and_cell_connections_message)
                .setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean started = false;
                        Intent intent = new Intent();
                        // Explicit component for the data usage screen. If that activity is
                        // missing or fails to start, the exception is only logged and started
                        // stays false.
                        intent.setComponent(new ComponentName("com.android.settings",
                                "com.android.settings.Settings$DataUsageSummaryActivity"));
                        try {
                            activity.startActivity(intent);
                            started = true;
                        } catch (Exception ex) {
                            Log.d(TAG, ex.getMessage(), ex);
                        }

                        // Fall back to the general settings screen
                        if (!started) {
                            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        // Outside taps don't dismiss the dialog; the negative button's null listener just closes
        // it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
