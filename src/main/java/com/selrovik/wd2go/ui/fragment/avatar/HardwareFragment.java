/*
 * Shows battery level and charging state, lets the user choose between a battery-life and a
 * performance power profile, and offers a confirmed device reboot. newInstance stores an initial
 * power string and a Korra flag in the arguments. onCreateView uses the flag to change labels and
 * starts a battery status load, and onActivityCreated draws the initial power string. For Korra
 * devices a profile change also reconfigures the active networks and reports the result to the
 * host activity. The mChangeUsage flag lets showProfile set the switch without sending the profile
 * back to the device.
 */
package com.selrovik.wd2go.ui.fragment.avatar;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.loader.avatar.GetBatteryStatusLoader;
import com.selrovik.wd2go.ui.loader.avatar.RebootAvatarLoader;
import com.selrovik.wd2go.ui.loader.avatar.SetPowerProfileLoader;
import com.selrovik.wd2go.ui.loader.korra.ChangeActiveNetworkLoader;
import com.selrovik.wd2go.ui.widget.CustomToggleView;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class HardwareFragment extends AbstractAvatarFragment implements View.OnClickListener, CustomToggleView.CustomToggleOnCheckedChangeListener {
    final static String tag = Log.getTag(HardwareFragment.class);

    /**
     * Profile values sent by SetPowerProfileLoader and compared in showProfile.
     */
    final static String BATTERY_LIFE = "max_life";
    final static String PERFORMANCE = "max_system_performance";

    TextView mBattery;
    ImageView batteryIcon;
    CustomToggleView mUsage;
    View mReboot;
    private boolean mKorraDevice;

    ImageView batteryValue;
    View mProgress;

    /**
     * True only while showProfile sets the switch, so onCheckedChanged ignores that change.
     */
    boolean mChangeUsage = false;

    private OnPowerProfileChangeListener mOnPowerProfileChangeListener;

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Reloads battery status each time the fragment becomes visible again.
        if (!hidden)
            // refresh battery status
            new GetBatteryStatusLoader(HardwareFragment.this).execute();
        super.onHiddenChanged(hidden);
    }

    public final static HardwareFragment newInstance(String power, boolean korraDevice) {
        HardwareFragment f = new HardwareFragment();
        Bundle b = new Bundle();
        // An empty power string is not stored, so getString returns null and showPower returns
        // without drawing.
        if (!StringUtils.isEmpty(power))
            b.putString("Power", power);
        b.putBoolean("Korra Device", korraDevice);
        f.setArguments(b);
        return f;
    }

    public interface OnPowerProfileChangeListener {
        void onActiveNetworkChange(boolean enable24GHz, boolean enable5GHz);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity does not implement the interface, the listener stays null and
            // network-change results are not reported.
            mOnPowerProfileChangeListener = (OnPowerProfileChangeListener) activity;
        } catch (ClassCastException e) {
            Log.w(tag, activity.toString() + " do not implement OnHeadlineSelectedListener");
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // showPower does not read mKorraDevice, so reading the flag afterwards here is
            // harmless.
            showPower(args.getString("Power"));
            mKorraDevice = args.getBoolean("Korra Device");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The Korra flag is read here as well because the labels below depend on it before
        // onActivityCreated runs.
        Bundle args = getArguments();
        if (args != null) {
            mKorraDevice = args.getBoolean("Korra Device");
        }
        try {
            mMain = (ViewGroup) inflater.inflate(R.layout.avatar_setting_battery, null);
            mBattery = (TextView) mMain.findViewById(R.id.battery_hardware);
            batteryIcon = (ImageView) mMain.findViewById(R.id.battery_charging_icon);
            batteryValue = (ImageView) mMain.findViewById(R.id.battery_value);
            mProgress = mMain.findViewById(R.id.battery_progress);
            mUsage = (CustomToggleView) mMain.findViewById(R.id.usage_switch);
            mUsage.setOnCheckedChangeListener(this);
            mReboot = mMain.findViewById(R.id.reboot_avatar);
            mReboot.setOnClickListener(this);

            TextView usageRightText = (TextView) mMain.findViewById(R.id.usage_left_title);
            if (usageRightText != null) {
                usageRightText.setSelected(true);
                if (mKorraDevice) {
                    usageRightText.setText(R.string.battery_optimization);
                }
            }

            if (mKorraDevice) {
                TextView powerSectionHeader = (TextView) mMain.findViewById(R.id.status_section_header);
                if (powerSectionHeader != null) {
                    powerSectionHeader.setVisibility(View.GONE);
                }
                TextView optimalSectionHeader = (TextView) mMain.findViewById(R.id.media_performance_description);
                if (optimalSectionHeader != null) {
                    optimalSectionHeader.setText(R.string.battery_description);
                }

            }

            new GetBatteryStatusLoader(this).execute();
            return mMain;
        } catch (Exception e) {
            Log.e(tag, "onCreateView()", e);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCheckedChanged(View view, boolean isChecked) {
        switch (view.getId()) {
        case R.id.usage_switch:
            if (!mChangeUsage) {
                // The switch means the opposite for Korra. Korra and checked gives max_life, Korra
                // and unchecked gives max_system_performance. A non-Korra device gives
                // max_system_performance when checked and max_life when unchecked.
                boolean useBattery = (mKorraDevice == isChecked);
                new SetPowerProfileLoader(HardwareFragment.this, useBattery ? BATTERY_LIFE : PERFORMANCE).execute();
                if (mKorraDevice) {
                    Device device = mActivity.getWdFileManager().getAvatarDevice();
                    // After a Korra profile change, the loader's 2.4 GHz and 5 GHz flags are
                    // passed to the host only if it reports success.
                    new ChangeActiveNetworkLoader(mActivity, device, false, false, true) {
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            if (result != null && result.booleanValue()) {
                                if (mOnPowerProfileChangeListener != null) {
                                    mOnPowerProfileChangeListener.onActiveNetworkChange(mEnable24GHzNetwork, mEnable5GHzNetwork);
                                }
                            }
                        };
                    }.execute();
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.reboot_avatar:
            // The positive button is replaced, so only a confirmed OK starts the reboot.
            DialogUtils.confirm(mActivity, null, mActivity.getString(R.string.restart_avatar), mActivity.getString(R.string.reboot_avatar_info), null, null,
                    R.string.ok, R.string.nevermind).setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new RebootAvatarLoader(HardwareFragment.this).execute();
                }
            });
            break;
        default:
            break;
        }

    }

    /**
     * Expects "percent-state", for example "15-discharging". A percent that cannot be parsed
     * counts as 0, and a negative one is clamped to 0.
     */
    public void showPower(String res) {
        if (mActivity == null || res == null)
            return;
        String[] sa = res.split("-");
        int val = 0;
        try {
            val = Integer.parseInt(sa[0]);
        } catch (NumberFormatException e) {
            Log.e(tag, e.getMessage(), e);
        }
        Drawable batteryEmptyDr = mActivity.getResources().getDrawable(R.drawable.ic_battery_empty);
        // The bar's full width is the empty-battery drawable's width in dp minus 18 dp, converted
        // back to pixels.
        int width = mActivity.dip2px(mActivity.px2dip(batteryEmptyDr.getIntrinsicWidth()) - 18);
        android.view.ViewGroup.LayoutParams lp = batteryValue.getLayoutParams();
        // The normal colour is set first. Values from 0 to 20 then switch to the low-battery
        // colour.
        batteryValue.setBackgroundResource(R.color.main_color);
        if (val < 0)
            val = 0;
        else if (val <= 20) {
            batteryValue.setBackgroundResource(R.color.battery);
        }
        // The fill width scales linearly. For a full width of 100 px, 15 gives 15 px.
        lp.width = (width * val) / 100;
        batteryValue.setLayoutParams(lp);
        int batteryIconRes = android.R.color.transparent;
        String append = getString(R.string.dis_charging);
        if (sa[1] != null) {
            // Any state other than "discharging", in any letter case, counts as charging and shows
            // the charging icon.
            if (!sa[1].equalsIgnoreCase("discharging")) {
                batteryIconRes = R.drawable.ic_charging;
                append = getString(R.string.charging);
            }
        }
        batteryIcon.setImageResource(batteryIconRes);
        // lowercase first character of charging or discharging string
        append = StringUtils.lowercaseFirstChar(append);
        mBattery.setText(String.valueOf(val) + "% " + append);
    }

    public void showProfile(String profile) {
        mActivity.setVisibility(mProgress, View.GONE);
        mActivity.setVisibility(mBattery, View.VISIBLE);
        mChangeUsage = true;
        // Uses the same mapping as onCheckedChanged: the switch is checked when the Korra flag
        // equals whether the profile is max_life. For example, a Korra device with max_life shows
        // checked.
        boolean usage = (mKorraDevice == StringUtils.isEquals(BATTERY_LIFE, profile));
        mUsage.setChecked(usage);
        mChangeUsage = false;

    }
}
