/*
 * Shows how a device's storage splits among videos, music, photos, other files and free space, as
 * a chart image and a legend of sizes. onCreateView binds the legend views and starts a
 * GetStorageUsageLoader. show() draws a StorageUsage, swaps each legend's progress view for its
 * text and caches the figures in preferences named by the host device id. Given null, show() falls
 * back to the cached figures through initFromPref(), which calls show() again with a rebuilt
 * usage. show() and onClick() reach the activity through the field that onActivityCreated sets, so
 * that method must have run first.
 */
package com.selrovik.wd2go.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovik.wd2go.OrionDeviceResponseException;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.StorageUsage;
import com.selrovik.wd2go.ui.activity.DeviceSettingActivity;
import com.selrovik.wd2go.ui.loader.avatar.GetStorageUsageLoader;
import com.selrovik.wd2go.ui.widget.BarChartView;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;

public class DeviceCapacityFragment  extends Fragment implements View.OnClickListener {
    private static final String tag = Log.getTag(DeviceCapacityFragment.class);

    private ViewGroup mMain;
    private TextView mVideosText;
    private TextView mMusicText;
    private TextView mPhotosText;
    private TextView mOthersText;
    private TextView mFreeSpace;
    private ImageView mPieChart;

    private View mVideosProgress;
    private View mMusicProgress;
    private View mPhotosProgress;
    private View mOthersProgress;
    private View mFreeSpaceProgress;

    /**
     * Per-device store opened in onActivityCreated. It stays null when there is no host device or
     * the device lacks media support, which makes initFromPref and save2Pref return without doing
     * anything.
     */
    private SharedPreferences mPreferences;

    /**
     * Host activity, assigned in onActivityCreated. Legend visibility changes and click navigation
     * both go through it.
     */
    private DeviceSettingActivity mActivity;

    public static final DeviceCapacityFragment newInstance() {
        return new DeviceCapacityFragment();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        try {
            View contentView = inflater.inflate(R.layout.device_setting_capacity, container, false);
            mMain = (ViewGroup) contentView
                    .findViewById(R.id.avatar_capacity_layout);
            mPieChart = (ImageView) contentView.findViewById(R.id.image_placeholder);
            mVideosText = (TextView) contentView.findViewById(R.id.legend_text_videos);
            mMusicText = (TextView) contentView.findViewById(R.id.legend_text_music);
            mPhotosText = (TextView) contentView.findViewById(R.id.legend_text_pictures);
            mOthersText = (TextView) contentView.findViewById(R.id.legend_text_other);
            mFreeSpace = (TextView) contentView.findViewById(R.id.legend_text_free);
            mVideosProgress = contentView.findViewById(R.id.legend_text_videos_progress);
            mMusicProgress = contentView.findViewById(R.id.legend_text_music_progress);
            mPhotosProgress = contentView.findViewById(R.id.legend_text_pictures_progress);
            mOthersProgress = contentView.findViewById(R.id.legend_text_other_progress);
            mFreeSpaceProgress = contentView.findViewById(R.id.legend_text_free_progress);

            View layout = contentView.findViewById(R.id.firmware_layout);
            layout.setOnClickListener(this);

            layout = contentView.findViewById(R.id.users_layout);
            layout.setOnClickListener(this);

            // The loader is started as soon as the view is built, before onActivityCreated has
            // run, with an empty argument array.
            GetStorageUsageLoader getstorageusageloader = new GetStorageUsageLoader(this);

            getstorageusageloader.execute(new Integer[0]);

            return contentView;
        } catch (Exception e) {
            Log.e(tag, "onCreateView()", e);
            // If inflating or binding fails, the base Fragment implementation is used, which
            // supplies no view.
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = (DeviceSettingActivity) getActivity();
        DeviceManager deviceManager = DeviceManager.getInstance();
        Device activeHostDevice = deviceManager.getHostDevice();
        String hostDeviceId = null;
        if (activeHostDevice != null) {
            // Only media-capable devices get a preference file. For any other device hostDeviceId
            // stays null and the method returns early.
            if (activeHostDevice.isMediaSupported()) {
                hostDeviceId = activeHostDevice.id;
            }
        }
        if (hostDeviceId == null) {
            return;
        }
        // The device id is the preference file name, so each device keeps its own cached figures.
        mPreferences = mActivity.getSharedPreferences(hostDeviceId, Context.MODE_PRIVATE);
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.firmware_layout:
        	mActivity.jumpTo(DeviceSettingActivity.FragmentIndex.FIRMWARE);
            break;
        case R.id.users_layout:
            mActivity.onUsersLayoutClick();
            break;
        }
    }

    /**
     * Rebuilds a StorageUsage from the cached strings and displays it, then raises an alert.
     */
    public void initFromPref() {
        if (mPreferences == null) return;
        // Values are stored as decimal strings, and a missing key reads as "0". A device that was
        // never saved therefore shows every size as zero bytes.
        long videos = Long.valueOf(mPreferences.getString("VIDEOS", "0"));
        long music = Long.valueOf(mPreferences.getString("MUSIC", "0"));
        long photos = Long.valueOf(mPreferences.getString("PHOTOS", "0"));
        long others = Long.valueOf(mPreferences.getString("OTHER", "0"));
        long tatal = Long.valueOf(mPreferences.getString("TOTAL", "0"));
        long usage = Long.valueOf(mPreferences.getString("USAGE", "0"));

        // The rebuilt usage is non-null, so show() draws it instead of coming back here. It also
        // writes the same values back to the store.
        show(new StorageUsage(tatal, usage, photos, music, videos, others));

        // Every display of cached figures is followed by an alert carrying the description for
        // code 0.
        String error = OrionDeviceResponseException.getDescription(0);

        DialogUtils.alert(mActivity, getString(R.string.new_app_name), error, null);
    }

    /**
     * Any null argument leaves its stored key untouched, so a caller can update only some entries.
     * show() passes only the usage.
     */
    public void save2Pref(StorageUsage usage, String battery,
    		String wifi, String auto_transfer, String transfer_mode) {
        if (mPreferences == null) return;
        SharedPreferences.Editor editor = mPreferences.edit();
        if (editor == null) return;

        if (usage != null) {
            editor.putString("VIDEOS", String.valueOf(usage.getVideoSize()));
            editor.putString("MUSIC", String.valueOf(usage.getMusicSize()));
            editor.putString("PHOTOS", String.valueOf(usage.getPhotosSize()));
            editor.putString("OTHER", String.valueOf(usage.getOtherSize()));
            editor.putString("TOTAL", String.valueOf(usage.getTotalSize()));
            editor.putString("USAGE", String.valueOf(usage.getUsageSize()));
        }

        if (battery != null) editor.putString("BATTERY", battery);
        if (wifi != null) editor.putString("WIFI", wifi);
        if (auto_transfer != null) editor.putString("AUTO_TRANSFER", auto_transfer);
        if (transfer_mode != null) editor.putString("TRANSFER_MODE", transfer_mode);

        // commit writes synchronously before returning.
        editor.commit();
    }

    /**
     * A null sUsage means the cached figures are shown instead of fresh ones.
     */
    public void show(StorageUsage sUsage) {
    	// The main layout becomes visible even when sUsage is null and no preferences exist. In
    	// that case nothing else on screen changes.
    	mActivity.setVisibility(mMain, View.VISIBLE);
        try {
            if (sUsage == null) {
                initFromPref();
                return;
            }

            long videossize = sUsage.getVideoSize();
            long musicsize = sUsage.getMusicSize();
            long photossize = sUsage.getPhotosSize();
            long othersize = sUsage.getOtherSize();
            long freespace = sUsage.getFreeSize();

            // The chart drawable is built from the whole usage, not from the sizes extracted
            // above, and is then set on the placeholder image.
            BarChartView chartView = new BarChartView(mPieChart, sUsage);
            mPieChart.setImageDrawable(chartView);

            // Each legend entry gets its byte count formatted by FileUtils.
            mVideosText.setText(FileUtils.BytesToSizeBase10(videossize));
            mMusicText.setText(FileUtils.BytesToSizeBase10(musicsize));
            mPhotosText.setText(FileUtils.BytesToSizeBase10(photossize));
            mOthersText.setText(FileUtils.BytesToSizeBase10(othersize));
            mFreeSpace.setText(FileUtils.BytesToSizeBase10(freespace));

            // Progress views are hidden before the texts are shown, so each legend slot switches
            // from its loading view to its value.
            mActivity.setVisibility(mVideosProgress, View.GONE);
            mActivity.setVisibility(mMusicProgress, View.GONE);
            mActivity.setVisibility(mPhotosProgress, View.GONE);
            mActivity.setVisibility(mOthersProgress, View.GONE);
            mActivity.setVisibility(mFreeSpaceProgress, View.GONE);

            mActivity.setVisibility(mVideosText, View.VISIBLE);
            mActivity.setVisibility(mMusicText, View.VISIBLE);
            mActivity.setVisibility(mPhotosText, View.VISIBLE);
            mActivity.setVisibility(mOthersText, View.VISIBLE);
            mActivity.setVisibility(mFreeSpace, View.VISIBLE);

            // Caches the figures for the next time show() receives null. The battery, wifi and
            // transfer entries are left as they were.
            save2Pref(sUsage, null, null, null, null);
        } catch (Exception e) {
            Log.e(tag, "onCreateView()", e);
        }
    }
}
