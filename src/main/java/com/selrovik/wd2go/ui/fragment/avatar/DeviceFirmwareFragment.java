/*
 * Shows the host device's firmware version and last update time, and drives a firmware upgrade.
 * onCreateView starts a GetFirmwareInfoLoader for this fragment, and show() fills in the version,
 * the date and the update status. When an update is available, the status text becomes clickable
 * and reveals the install row. Tapping install asks AvatarSettingsActivity to upgrade the avatar
 * device, with this fragment as the progress listener. Progress callbacks are posted to the UI
 * thread and rewrite the install text with a percentage. mActivity is assigned in
 * onActivityCreated, and show, onClick and the callbacks all use it.
 */
package com.selrovik.wd2go.ui.fragment.avatar;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.FirmwareInfo;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.activity.AbstractFragmentActivity;
import com.selrovik.wd2go.ui.activity.AvatarSettingsActivity;
import com.selrovik.wd2go.ui.loader.avatar.GetFirmwareInfoLoader;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DeviceFirmwareFragment extends Fragment implements View.OnClickListener, WdProgressBarListener {

    private static final String tag = Log.getTag(DeviceFirmwareFragment.class);

    private TextView currentVersion;
    private View currentVersionProgress;
    private TextView lastUpdate;
    private View lastUpdateProgress;
    private TextView status;
    private View progress;
    private View divider;
    private TextView install;
    private TextView versionInfo;
    private AbstractFragmentActivity mActivity;
    private ImageView deviceIcon;
    private TextView deviceName;
    private RelativeLayout mInstallLayout;


    public static final DeviceFirmwareFragment newInstance() {
        return new DeviceFirmwareFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.avatar_setting_firmware, null);
            currentVersion = (TextView) view.findViewById(R.id.current_version);
            currentVersionProgress = view.findViewById(R.id.current_version_progress);
            lastUpdate = (TextView) view.findViewById(R.id.last_update);
            lastUpdateProgress = view.findViewById(R.id.last_update_progress);
            status = (TextView) view.findViewById(R.id.update_status);
            progress = view.findViewById(R.id.update_progress);
            divider = view.findViewById(R.id.install_divider);
            mInstallLayout = (RelativeLayout) view.findViewById(R.id.install_layout);
            install = (TextView) view.findViewById(R.id.install_update);
            install.setOnClickListener(this);
            versionInfo = (TextView) view.findViewById(R.id.version_info);
            deviceIcon = (ImageView) view.findViewById(R.id.device_icon);
            // Avatar devices keep the icon from the layout; other host devices get the icon for
            // their device type.
            Device device = DeviceManager.getInstance().getHostDevice();
            if(device != null && !device.isAvatarDevice()) {
                deviceIcon.setImageResource(device.deviceType.getIconDrawable());
            }
            deviceName = (TextView) view.findViewById(R.id.device_name);
            if (device != null) {
                deviceName.setText(device.deviceName);
            }

            // show() uses mActivity, which is assigned later in onActivityCreated.
            new GetFirmwareInfoLoader(this).execute();

            return view;
        } catch (Exception e) {
            Log.e(tag, "onCreateView()", e);
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle bundle) {
        super.onActivityCreated(bundle);
        mActivity = (AbstractFragmentActivity) getActivity();
        // This text is a placeholder until show() replaces it with the update status.
        status.setText(R.string.downloading_update);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            // The status view gets this listener only from show() when an update is available.
            // Tapping it hides the spinner and reveals the install row.
            case R.id.update_status:
                mActivity.setVisibility(progress, View.GONE);
                mActivity.setVisibility(divider, View.VISIBLE);
                mActivity.setVisibility(mInstallLayout, View.VISIBLE);
                status.setText(R.string.update_ready);
                break;
            case R.id.install_update:
                Device device = mActivity.getWdFileManager().getAvatarDevice();
                if (device != null && device.isAvatarDevice()) {
                    ((AvatarSettingsActivity)mActivity).upgradeFirmware(device, this);
                    // Shows "0%" right away, before the first progress callback arrives.
                    upgradeFirmware(null, 0);
                }
                break;
        }

    }

    @Override
    public boolean onCompleted(WdActivity wdActivity) {
        return false;
    }

    @Override
    public boolean onFailed(WdActivity wdActivity) {
        return false;
    }

    @Override
    public boolean onPrepare(WdActivity wdActivity) {
        // Shows the spinner when the upgrade task reaches its prepare step.
        mActivity.setVisibility(progress, View.VISIBLE);
        return false;
    }

    @Override
    public boolean onProgress(final WdActivity wdActivity, final long progress) {
        // Progress can be reported off the UI thread, so the text update is posted with
        // runOnUiThread. Exceptions inside the runnable are logged rather than thrown.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    upgradeFirmware(wdActivity, progress);
                }catch(Exception e) {
                    Log.e(tag, e.getMessage(), e);
                }
            }
        });

        return false;
    }


    @Override
    public boolean onWarning(WdActivity wdActivity) {
        return false;
    }

    @Override
    public void onTaskCountUpdate(int i, WdActivity wdActivity) {

    }

    public void show(FirmwareInfo firmware) {
        // A null result leaves the placeholders and spinners as they are.
        if (firmware == null) {
            return;
        }

        currentVersion.setText(firmware.getVersion());
        mActivity.setVisibility(currentVersion, View.VISIBLE);
        mActivity.setVisibility(currentVersionProgress, View.GONE);


        // The upgrade time is multiplied by 1000 before it is passed to Date, so a value of 60
        // becomes 60000 ms.
        long currentTime = firmware.getUpgradeTime() * 1000l;
        String dateString = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT,
                                                                    SimpleDateFormat.SHORT).format(new Date(currentTime));
        Locale currentLocale = Locale.getDefault();
        boolean changeFormat = false;
        // Only the exact US locale uses StringUtils.getDateString; every other locale keeps the
        // SHORT date-time format.
        if (currentLocale != null && currentLocale.equals(Locale.US)) {
            changeFormat = true;
        }

        if (changeFormat) {
            dateString = StringUtils.getDateString(mActivity, currentTime);
        }

        lastUpdate.setText(dateString);

        mActivity.setVisibility(lastUpdate, View.VISIBLE);
        mActivity.setVisibility(lastUpdateProgress, View.GONE);

        // Both branches hide the spinner; only an available update makes the status text
        // clickable.
        if (!firmware.getUpdateAvailable()) {
            status.setText(R.string.no_new_update);
            mActivity.setVisibility(progress, View.GONE);
        } else {
            status.setText(R.string.update_available);
            mActivity.setVisibility(progress, View.GONE);

            status.setOnClickListener(this);
        }

        versionInfo.setText(firmware.getVersion());
    }

    /**
     * Sets the install text to the upgrading label, a space, the progress and "%", so 42 gives
     * "<upgrading> 42%". At 100 or more this is replaced by the rebooting label. Nothing happens
     * until both the install view and mActivity are set.
     */
    public void upgradeFirmware(WdActivity wdActivity, long progress) {
        if (install == null || mActivity == null) {
            return;
        }

        StringBuilder msg = new StringBuilder();
        msg.append(mActivity.getString(R.string.upgrading)).append(" ").append(progress).append("%");

        install.setText(msg);

        if(progress >= 100L) {
            install.setText(R.string.rebooting);
        }
    }
}
