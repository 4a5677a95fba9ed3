/*
 * Shows the setup step that offers a firmware update for a device and then tracks that update's
 * progress. The host supplies the device with setDevice before the view is created, so the update
 * button can name it, and a listener with setStateListener; the update and skip buttons forward to
 * that listener. As a WdProgressBarListener, the fragment takes progress values, moves them onto
 * the UI thread to update the bar and counter, and at 100 schedules the completion callback. Text
 * and icon sizes are reloaded from dimension resources whenever the configuration changes.
 */
package com.selrovik.wd2go.ui.fragment.setup;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.activity.setup.DeviceFirstSetupActivity;
import com.selrovik.wd2go.ui.widget.font.RobotoLightTextView;
import com.selrovik.wd2go.ui.widget.font.RobotoRegularTextView;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class SharingNewFeaturesFragment extends Fragment implements View.OnClickListener, WdProgressBarListener {

    /* Constants */
    private static final String TAG = Log.getTag(SharingNewFeaturesFragment.class);

    /* Instance variants */
    private Handler mHandler;
    /**
     * Cast from getActivity() without a check, so only a DeviceFirstSetupActivity can host this
     * fragment; onProgress uses it to reach the UI thread.
     */
    private DeviceFirstSetupActivity mActivity;
    /**
     * The device being updated; it is passed back to the listener when the user continues and when
     * the update completes.
     */
    private Device mDevice;
    private SharingNewFeaturesFragmentListener mStateListener;
    private Button mUpdateButton;
    private View mProgressLayout;
    private ProgressBar mProgress;
    private TextView mCount;
    /**
     * Null until onCreateView succeeds; onConfigurationChanged skips all resizing while it is
     * null.
     */
    private View mRootView = null;

    /**
     * Get the instance of {@link SharingNewFeaturesFragment}
     *
     * @return {@link SharingNewFeaturesFragment}
     */
    public static final SharingNewFeaturesFragment newInstance() {
        return new SharingNewFeaturesFragment();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = (DeviceFirstSetupActivity) getActivity();
        // Created here on the main thread and used by onCompleted to post its delayed runnable, so
        // completion must not arrive before this step.
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            mRootView = inflater.inflate(R.layout.device_1st_setup_sharing_new_features, null);
            mUpdateButton = (Button) mRootView.findViewById(R.id.update_firmware);
            mUpdateButton.setOnClickListener(this);
            // The button names the device only when the device and its name are already set at
            // this point; otherwise the layout's own text stays.
            if (mDevice != null && !StringUtils.isEmpty(mDevice.deviceName)) {
                mUpdateButton.setText(getString(R.string.update_device, mDevice.deviceName));
            }
            mRootView.findViewById(R.id.no_skip).setOnClickListener(this);
            mProgressLayout = mRootView.findViewById(R.id.progress_layout);
            mProgress = (ProgressBar) mRootView.findViewById(R.id.progress);
            mCount = (TextView) mRootView.findViewById(R.id.move_title);
            return mRootView;

        } catch (Exception e) {
            Log.e(TAG, "onCreateView()", e);
            // Returns no view if inflation or any view lookup throws.
            return null;
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons call the listener without a null check, so setStateListener must be called
        // before either can be clicked.
        switch (v.getId()) {
            case R.id.update_firmware:
                mStateListener.onClickContinueFirmwareUpgrade(mDevice);
                break;

            case R.id.no_skip:
                mStateListener.onClickSkipFirmwareUpgrade();
                break;
        }
    }

    @Override
    public boolean onProgress(final WdActivity activity, final long progress) {
        // View updates go through runOnUiThread, so they run on the main thread whatever thread
        // reports progress.
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The long progress is narrowed to int for the bar but shown as the full value
                    // in the counter text; the progress layout becomes visible on the first
                    // update.
                    mProgress.setProgress((int) progress);

                    if (mProgressLayout.getVisibility() != View.VISIBLE) {
                        mProgressLayout.setVisibility(View.VISIBLE);
                    }

                    if (mCount != null) {
                        mCount.setText(getString(R.string.fw_upgrade_progress_mask, progress));
                    }

                    // Only a value of exactly 100 triggers onCompleted; 99, for example, only
                    // moves the bar.
                    if (progress == 100) {
                        onCompleted(activity);
                    }

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });
        return false;
    }

    /**
     * Hides the progress layout and reports completion to the listener once the delay has passed,
     * running on the handler's thread; onProgress reaches this at 100.
     */
    @Override
    public boolean onCompleted(WdActivity activity) {
        // delay 500ms
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mProgressLayout.setVisibility(View.GONE);
                mStateListener.onFirmwareUpgradeComplete(mDevice);
            }
        }, 500);
        return false;
    }

    /**
     * Failure, preparation and warning events are not handled here, and each returns false.
     */
    @Override
    public boolean onFailed(WdActivity activity) {
        return false;
    }

    @Override
    public boolean onPrepare(WdActivity activity) {
        return false;
    }

    @Override
    public boolean onWarning(WdActivity activity) {
        return false;
    }

    /**
     * Task count updates are not shown.
     */
    @Override
    public void onTaskCountUpdate(int count, WdActivity activity) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != mRootView) {
            // The sizes are pixel values read from dimension resources, so they follow the
            // qualifiers of the new configuration.
            int sharingTitleSize = getResources().getDimensionPixelSize(R.dimen.sharing_title_size);
            int sharingDescribeSize = getResources().getDimensionPixelSize(R.dimen.sharing_describe_size);
            setTextSize((RobotoRegularTextView) mRootView.findViewById(android.R.id.title), sharingTitleSize);
            setTextSize((RobotoLightTextView) mRootView.findViewById(R.id.sharing_describe), sharingDescribeSize);

            // A single LayoutParams object, made square from sharing_icon_size, is assigned to all
            // three icons, so they share the same width and height.
            ViewGroup.LayoutParams layoutParams = mRootView.findViewById(android.R.id.icon).getLayoutParams();
            layoutParams.width = getResources().getDimensionPixelOffset(R.dimen.sharing_icon_size);
            layoutParams.height = layoutParams.width;

            mRootView.findViewById(android.R.id.icon).setLayoutParams(layoutParams);
            mRootView.findViewById(android.R.id.icon1).setLayoutParams(layoutParams);
            mRootView.findViewById(android.R.id.icon2).setLayoutParams(layoutParams);

            int sharingFeatureSize = getResources().getDimensionPixelSize(R.dimen.sharing_feature_size);
            int sharingFeatureDescribeSize = getResources().getDimensionPixelSize(R.dimen.sharing_feature_describe_size);
            setTextSize((RobotoRegularTextView) mRootView.findViewById(R.id.sharing_feature), sharingFeatureSize);
            setTextSize((RobotoLightTextView) mRootView.findViewById(R.id.sharing_feature_describe),
                    sharingFeatureDescribeSize);
            setTextSize((RobotoRegularTextView) mRootView.findViewById(R.id.sharing_feature1), sharingFeatureSize);
            setTextSize((RobotoLightTextView) mRootView.findViewById(R.id.sharing_feature_describe1),
                    sharingFeatureDescribeSize);
            setTextSize((RobotoRegularTextView) mRootView.findViewById(R.id.sharing_feature2), sharingFeatureSize);
            setTextSize((RobotoLightTextView) mRootView.findViewById(R.id.sharing_feature_describe2),
                    sharingFeatureDescribeSize);

            int sharingDependSize = getResources().getDimensionPixelSize(R.dimen.sharing_depend_size);
            setTextSize((RobotoLightTextView) mRootView.findViewById(R.id.access_new_features), sharingDependSize);
        }
    }

    /**
     * Set state listener
     *
     * @param listener
     */
    public void setStateListener(SharingNewFeaturesFragmentListener listener) {
        mStateListener = listener;
    }

    public void setDevice(Device device) {
        mDevice = device;
    }

    /**
     * Uniform set text size
     *
     * @param target
     * @param textSize
     */
    private void setTextSize(TextView target, int textSize) {
        // Uses pixel units because callers pass getDimensionPixelSize values; the default sp unit
        // would scale them a second time.
        target.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * This interface will work when the {@link SharingNewFeaturesFragment} click
     * the "continue firmware upgrade" or "Skip this firmware upgrade" buttons
     *
     */
    public interface SharingNewFeaturesFragmentListener {

        /**
         *  Click the "continue firmware upgrade" button
         *
         * @param device
         *            {@link Device}
         */
        public void onClickContinueFirmwareUpgrade(Device device);

        /**
         * Click the "Skip this firmware upgrade" button
         */
        public void onClickSkipFirmwareUpgrade();

        /**
         * Firmware upgrade completed? (upgrade by {@link SharingNewFeaturesFragment})
         *
         * @param result
         *            {@link Device}
         */
        public void onFirmwareUpgradeComplete(Device result);
    }
}
