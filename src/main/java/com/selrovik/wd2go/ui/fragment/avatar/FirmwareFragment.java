/*
 * Shows a device's firmware version, last upgrade time and update status, and lets the user
 * install an update and switch automatic updates on or off for Korra devices. onActivityCreated
 * starts the loading: for a Korra device it first asks the device whether auto-update is on, then
 * loads firmware info, and if auto-update is on it also checks the internet connection. Firmware
 * info and the internet check finish in either order. show and the loader callback in
 * queryInternetConnection share the fields info, internetChecked and isConnectedToInternet, and
 * whichever finishes last calls setStatusText. Upgrade progress arrives through the
 * WdProgressBarListener callbacks and is shown on the install button.
 */
package com.selrovik.wd2go.ui.fragment.avatar;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovik.android.domain.util.ThreadPool;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.FirmwareInfo;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.activity.AvatarSettingsActivity;
import com.selrovik.wd2go.ui.loader.avatar.GetFirmwareInfoLoader;
import com.selrovik.wd2go.ui.loader.korra.CheckFirmwareAutoUpdateLoader;
import com.selrovik.wd2go.ui.loader.korra.CheckInternetConnectionLoader;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FirmwareFragment extends AbstractAvatarFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, WdProgressBarListener {

    /**
     * Log tag for this fragment's errors.
     */
    final static String tag = Log.getTag(FirmwareFragment.class);

    TextView currentVersion;
    View currentVersionProgress;

    TextView lastUpdate;
    View lastUpdateProgress;

    TextView status;
    View statusUpdateProgress;

    TextView install;
    View divider;

    RelativeLayout mInstallLayout;

    RelativeLayout statusLayout;

    TextView versionInfo;
    TextView noInternetInfoText;

    SwitchCompat updateToggle;
    View autoUpdateProgress;
    View avatarView;
    LinearLayout korraLayout;

    View mView;
    Device mDevice;

    /**
     * Mirrors the auto-update switch. queryInternetConnection does nothing while it is false.
     */
    private boolean mKorraAutomaticUpdateEnabled;

    /**
     * Set false when an internet check starts and true when it ends. show uses it to know whether
     * setStatusText can run yet.
     */
    boolean internetChecked = false;

    /**
     * Result of the last internet check. It is only meaningful once internetChecked is true.
     */
    boolean isConnectedToInternet = false;

    /**
     * Last firmware info passed to show, read later by setStatusText. It stays null until the info
     * loader delivers.
     */
    FirmwareInfo info = null;

    public final static FirmwareFragment newInstance() {
        return new FirmwareFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Caches every view the other methods change. If inflating or lookup throws, the error is
        // logged and the base class view is returned, so those fields may stay null.
        try {
            mMain = (ViewGroup) inflater.inflate(R.layout.avatar_setting_firmware, null);
            currentVersion = (TextView) mMain.findViewById(R.id.current_version);
            currentVersionProgress = mMain.findViewById(R.id.current_version_progress);

            lastUpdate = (TextView) mMain.findViewById(R.id.last_update);
            lastUpdateProgress = mMain.findViewById(R.id.last_update_progress);

            korraLayout = (LinearLayout) mMain.findViewById(R.id.korra_automatic_update);
            avatarView = mMain.findViewById(R.id.avatar_automatic_update);

            statusLayout = (RelativeLayout) mMain.findViewById(R.id.update_status_layout);
            mView = mMain.findViewById(R.id.korra_automatic_update_layout);
            updateToggle = (SwitchCompat) mMain.findViewById(R.id.korra_automatic_update_custom);
            // The listener is attached before any state is set, so later setChecked calls made by
            // code also reach onCheckedChanged.
            updateToggle.setOnCheckedChangeListener(this);

            autoUpdateProgress = mMain.findViewById(R.id.check_auto_update_progress);

            status = (TextView) mMain.findViewById(R.id.update_status);
            statusUpdateProgress = mMain.findViewById(R.id.update_progress);

            divider = mMain.findViewById(R.id.install_divider);
            mInstallLayout = (RelativeLayout) mMain.findViewById(R.id.install_layout);
            install = (TextView) mMain.findViewById(R.id.install_update);
            install.setOnClickListener(this);
            versionInfo = (TextView) mMain.findViewById(R.id.version_info);

            noInternetInfoText = (TextView) mMain.findViewById(R.id.no_internet_info_text);

            return mMain;
        } catch (Exception e) {
            Log.e(tag, "onCreateView()", e);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mDevice = mActivity.getWdFileManager().getAvatarDevice();
        // Korra devices get the auto-update section and a device icon and name. Other devices only
        // load firmware info.
        if (mDevice != null && mDevice.isKorraDevice()) {
            // Hides the status area and shows a spinner in place of the switch until the
            // auto-update check returns.
            initViews();
            ImageView icon = (ImageView) mMain.findViewById(R.id.device_icon);
            if (icon != null) {
                int resId = getIconResource(mDevice.deviceType);
                icon.setImageResource(resId);
            }

            TextView name = (TextView) mMain.findViewById(R.id.device_name);
            if (name != null && mDevice.deviceType != null && !StringUtils.isEmpty(mDevice.deviceType.modelName)) {
                String nameValue = mDevice.deviceType.modelName;
                name.setText(nameValue);
            }
            new CheckFirmwareAutoUpdateLoader(getActivity(), mDevice) {

                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // A null result is treated as auto-update off.
                    mKorraAutomaticUpdateEnabled = result == null ? false : result.booleanValue();
                    // If the result checks the switch, SwitchCompat reports the change to
                    // onCheckedChanged. That handler also starts an internet check and sends the
                    // setting to the device.
                    showAutoUpdateSwitch(mKorraAutomaticUpdateEnabled);
                    // Firmware info is only requested after the auto-update state is known, so
                    // show and setStatusText see the final value of mKorraAutomaticUpdateEnabled.
                    new GetFirmwareInfoLoader(FirmwareFragment.this).execute();
                    if (mKorraAutomaticUpdateEnabled) {
                        showStatusLayout();
                        queryInternetConnection();
                    }

                };
            }.execute();
        } else {
            new GetFirmwareInfoLoader(FirmwareFragment.this).execute();
        }
    }

    /**
     * Sets the Korra layout to its waiting state: the avatar section is hidden, the Korra section
     * is shown with a spinner, and the status and no-internet text stay hidden.
     */
    private void initViews() {
        mActivity.setVisibility(avatarView, View.GONE);
        mActivity.setVisibility(korraLayout, View.VISIBLE);
        mActivity.setVisibility(statusLayout, View.GONE);
        mActivity.setVisibility(autoUpdateProgress, View.VISIBLE);
        mActivity.setVisibility(noInternetInfoText, View.GONE);
    }

    /**
     * Swaps the spinner for the switch and sets it to the device's current setting.
     */
    public void showAutoUpdateSwitch(boolean result) {
        mActivity.setVisibility(autoUpdateProgress, View.GONE);
        mActivity.setVisibility(updateToggle, View.VISIBLE);
        updateToggle.setChecked(result);
    }

    /**
     * Picks the side-view icon from the device type name. "My Passport Wireless SSD_2.7" gives
     * ic_korra_plus_side. Any other name, including "My Passport Wireless_2.7", keeps
     * ic_korra_side.
     */
    public int getIconResource(DeviceType deviceType) {
        int resourceId = R.drawable.ic_korra_side;
        String name = deviceType.typeName;
        switch (name) {
        case "My Passport Wireless_2.7":
            break;
        case "My Passport Wireless SSD_2.7":
            resourceId = R.drawable.ic_korra_plus_side;
            break;
        default:
            break;
        }
        return resourceId;

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.install_update:
            // The device is read again here instead of using mDevice, and only Avatar and Korra
            // devices can start an upgrade.
            Device device = mActivity.getWdFileManager().getAvatarDevice();
            if (device != null && (device.isAvatarDevice() || device.isKorraDevice())) {
                ((AvatarSettingsActivity) mActivity).upgradeFirmware(device, this);
                // Shows 0% at once, before the first progress report.
                upgradeFirmware(null, 0);
            }
            break;
        // This listener is only attached to the status text when an update is available. Tapping
        // it reveals the install row.
        case R.id.update_status:
            mActivity.setVisibility(statusUpdateProgress, View.GONE);
            mActivity.setVisibility(divider, View.VISIBLE);
            mActivity.setVisibility(mInstallLayout, View.VISIBLE);
            status.setText(R.string.update_ready);
            break;
        default:
            break;
        }
    }

    public void show(FirmwareInfo info, boolean korraAutomaticUpdateEnabled) {
        if (info != null) {
            this.info = info;
            currentVersion.setText(info.getVersion());
            mActivity.setVisibility(currentVersion, View.VISIBLE);
            mActivity.setVisibility(currentVersionProgress, View.GONE);

            // The upgrade time is taken as seconds and converted to milliseconds for Date. For
            // example, 60 becomes 60000.
            long date = info.getUpgradeTime() * 1000L;

            String updatedInfo = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT).format(new Date(date));

            Locale locale = Locale.getDefault();
            // The US locale uses the app's own date string. All other locales use the system short
            // date and time format.
            if (locale != null) {
                if (locale.equals(Locale.US)) {
                    updatedInfo = StringUtils.getDateString(mActivity, date);
                }
            }
            lastUpdate.setText(updatedInfo);
            mActivity.setVisibility(lastUpdate, View.VISIBLE);
            mActivity.setVisibility(lastUpdateProgress, View.GONE);
            // Status text is set here only for Avatar devices. For Korra devices it comes from
            // setStatusText, which runs again here if the internet check finished first.
            if (mDevice.isAvatarDevice()) {
                if (!info.getUpdateAvailable()) {
                    status.setText(R.string.no_new_update);
                    mActivity.setVisibility(statusUpdateProgress, View.GONE);
                } else {
                    status.setText(R.string.update_available);
                    mActivity.setVisibility(statusUpdateProgress, View.GONE);
                    status.setOnClickListener(this);
                }

            } else if (internetChecked && mKorraAutomaticUpdateEnabled) {
                setStatusText();
            }
            // The version is also written to the separate version info text.
            versionInfo.setText(info.getVersion());

        }
    }

    /**
     * The activity argument is not read. The text is the upgrading string, a space, the value and
     * a percent sign: 42 gives the upgrading string followed by " 42%". At 100 or more it is
     * replaced by the rebooting string.
     */
    public void upgradeFirmware(WdActivity activity, long val) {
        if (install != null && mActivity != null) {
            StringBuilder installText = new StringBuilder(mActivity.getString(R.string.upgrading));
            installText.append(" ").append(val).append("%");
            install.setText(installText);
            if (val >= 100) {
                install.setText(R.string.rebooting);
            }
        }
    }

    @Override
    public void onTaskCountUpdate(int taskTotal, WdActivity source) {
    }

    @Override
    public boolean onPrepare(WdActivity source) {
        // Shows the status spinner when the upgrade task starts.
        mActivity.setVisibility(statusUpdateProgress, View.VISIBLE);
        return false;
    }

    @Override
    public boolean onProgress(final WdActivity source, final long val) {
        // Progress is posted to the UI thread because it changes a view. Any exception thrown
        // there is only logged.
        mActivity.runOnUiThread(new Runnable() {

            public void run() {
                try {
                    upgradeFirmware(source, val);

                } catch (Exception e) {
                    Log.e(tag, e.getMessage(), e);
                }
            }
        });
        return false;
    }

    @Override
    public boolean onWarning(WdActivity source) {
        return false;
    }

    @Override
    public boolean onFailed(WdActivity source) {
        return false;
    }

    @Override
    public boolean onCompleted(WdActivity source) {
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        // This handler runs for user taps and also for setChecked calls made by code.
        mKorraAutomaticUpdateEnabled = isChecked;
        // Turning auto-update on starts a new internet check and shows the status area. Turning it
        // off hides the status area, the no-internet text and the install row.
        if (isChecked) {
            queryInternetConnection();
            mActivity.setVisibility(statusLayout, View.VISIBLE);
            mActivity.setVisibility(mView, View.VISIBLE);
        } else {
            mActivity.setVisibility(statusLayout, View.GONE);
            mActivity.setVisibility(mView, View.GONE);
            mActivity.setVisibility(noInternetInfoText, View.GONE);
            mActivity.setVisibility(mInstallLayout, View.GONE);
        }
        // The new setting is sent to the device on a background task, and only for Korra devices.
        // A ResponseException is only logged, so the switch is not reverted if the device rejects
        // it.
        ThreadPool.excuteShortTask(new Runnable() {

            public void run() {
                try {
                    Device device = mActivity.getWdFileManager().getAvatarDevice();
                    if (device != null && device.isKorraDevice()) {
                        mActivity.getWdFileManager().getKorraDeviceAgent().setFirmwareUpdate(device, isChecked);
                    }
                } catch (ResponseException e) {
                    Log.e(tag, e.getMessage(), e);

                }
            }
        });
    }

    /**
     * Chooses the Korra status text. With no internet it shows the no-connection text and an
     * explanation that includes the model name, and hides the install row. With internet it shows
     * update available, which can be tapped, only when info says so. Otherwise, including when
     * info is still null, it shows no new update.
     */
    public void setStatusText() {
        mActivity.setVisibility(statusUpdateProgress, View.GONE);
        if (!isConnectedToInternet) {
            mActivity.setVisibility(status, View.VISIBLE);
            status.setText(R.string.NoInternetConnection);
            mActivity.setVisibility(noInternetInfoText, View.VISIBLE);
            noInternetInfoText.setText(mActivity.getString(R.string.no_internet_info, mDevice.deviceType.modelName));
            mActivity.setVisibility(mInstallLayout, View.GONE);
        } else {
            if (info != null) {
                if (info.getUpdateAvailable()) {

                    mActivity.setVisibility(status, View.VISIBLE);
                    mActivity.setVisibility(noInternetInfoText, View.GONE);

                    status.setText(R.string.update_available);
                    status.setOnClickListener(this);

                } else {
                    mActivity.setVisibility(status, View.VISIBLE);
                    status.setText(R.string.no_new_update);
                    mActivity.setVisibility(noInternetInfoText, View.GONE);
                }
            } else {
                mActivity.setVisibility(status, View.VISIBLE);
                status.setText(R.string.no_new_update);
                mActivity.setVisibility(noInternetInfoText, View.GONE);
            }
        }
    }

    /**
     * Resets internetChecked before starting, so a show call that arrives during the check does
     * not use a stale result. The loader callback stores the outcome and then calls setStatusText.
     */
    public void queryInternetConnection() {
        if (!mKorraAutomaticUpdateEnabled) {
            return;
        }
        mActivity.setVisibility(statusUpdateProgress, View.VISIBLE);
        hideViews();
        internetChecked = false;

        new CheckInternetConnectionLoader(this) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    isConnectedToInternet = true;
                } else {
                    isConnectedToInternet = false;
                }
                internetChecked = true;
                setStatusText();
            }
        }.execute();
    }

    /**
     * Shows the status container but hides its text until the internet check has finished.
     */
    private void showStatusLayout() {
        mActivity.setVisibility(statusLayout, View.VISIBLE);
        mActivity.setVisibility(status, View.GONE);
    }

    private void hideViews() {
        mActivity.setVisibility(status, View.GONE);
        mActivity.setVisibility(noInternetInfoText, View.GONE);
        mActivity.setVisibility(mInstallLayout, View.GONE);
    }

}
