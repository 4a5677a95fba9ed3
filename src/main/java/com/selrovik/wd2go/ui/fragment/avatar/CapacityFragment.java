/*
 * Shows how the avatar device's storage is split across videos, music, photos, other files and
 * free space, along with battery, connection and transfer-mode rows. onCreateView starts a
 * GetStorageUsageLoader for this fragment. show() fills in the storage rows, or, when it gets
 * null, falls back to values cached in a per-device SharedPreferences file. show and init write
 * what they display back to that cache through save2Pref. The cache is opened in onActivityCreated
 * and only for a device that supports media; until then the cache methods return without doing
 * anything. Clicks open child screens of AvatarSettingsActivity or start a manual storage
 * transfer, and only after the activity reports that init succeeded.
 */
package com.selrovik.wd2go.ui.fragment.avatar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovik.wd2go.OrionDeviceResponseException;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.StorageUsage;
import com.selrovik.wd2go.ui.activity.AvatarSettingsActivity;
import com.selrovik.wd2go.ui.loader.avatar.GetStorageUsageLoader;
import com.selrovik.wd2go.ui.loader.avatar.SetManualStorageTransferLoader;
import com.selrovik.wd2go.ui.widget.BarChartView;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class CapacityFragment extends AbstractAvatarFragment implements View.OnClickListener{
    final static String tag = Log.getTag(CapacityFragment.class);
    public static final CapacityFragment newInstance() {
        return new CapacityFragment();
    }
    
    /**
     * Per-device cache named after the device id. It stays null until onActivityCreated finds a
     * media-capable device, and initFromPref and save2Pref return early while it is null.
     */
    SharedPreferences mPreferences;
    /**
     * Each *Progress view is a placeholder shown until its value arrives; the show and init
     * methods hide it and reveal the matching value view.
     */
    View mPhotosProgress;
    ImageView mPieChart;
    View   mOthersProgress;
    TextView mFreeSpace;
    View mVideosProgress;
    TextView mBattery;
    View   mMusicProgress;
    TextView mVideosText;
    View   mFreeSpaceProgress;
    TextView mOthersText;
    View   mBatteryProgress;
    TextView mMusicText;
    View   mConnectionProgress;
    TextView mPhotosText;
    View   mUsbLayout;
    View   mSDcardLayoutProgress;
    View   mUSBLayoutProgress;
    View   mCopyMove;
    TextView mCopyMoveTitle;
    TextView mConnection;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.avatar_setting_capacity, null);
            // mMain comes from the superclass; show() makes it visible once there is data or a
            // cache fallback.
            mMain = (ViewGroup)view.findViewById(R.id.avatar_capacity_layout);
            mMain.findViewById(R.id.battery_layout).setOnClickListener(this);
            mMain.findViewById(R.id.network_layout).setOnClickListener(this);

            mPieChart = (ImageView)view.findViewById(R.id.image_placeholder);
            mVideosText = (TextView)view.findViewById(R.id.legend_text_videos);
            mMusicText = (TextView)view.findViewById(R.id.legend_text_music);
            mPhotosText = (TextView)view.findViewById(R.id.legend_text_pictures);
            mOthersText = (TextView)view.findViewById(R.id.legend_text_other);
            mFreeSpace = (TextView)view.findViewById(R.id.legend_text_free);

            mVideosProgress = view.findViewById(R.id.legend_text_videos_progress);
            mMusicProgress = view.findViewById(R.id.legend_text_music_progress);
            mPhotosProgress = view.findViewById(R.id.legend_text_pictures_progress);
            mOthersProgress = view.findViewById(R.id.legend_text_other_progress);
            mFreeSpaceProgress = view.findViewById(R.id.legend_text_free_progress);

            mBattery = (TextView)view.findViewById(R.id.battery_layout_value);
            mConnection = (TextView)view.findViewById(R.id.network_layout_value);

            mBatteryProgress = view.findViewById(R.id.battery_layout_progress);
            mConnectionProgress = view.findViewById(R.id.network_layout_progress);
            
            mSDcardLayoutProgress = view.findViewById(R.id.sdcard_layout_progress);
            mUSBLayoutProgress = view.findViewById(R.id.usb_layout_progress);
            
            mCopyMove = view.findViewById(R.id.copy_move_layout);
            mUsbLayout = view.findViewById(R.id.usb_transfer_layout);
            mCopyMoveTitle = (TextView)view.findViewById(R.id.copy_move_title_capacity);
            mCopyMoveTitle.setOnClickListener(this);
            
            view.findViewById(R.id.sdcard_layout).setOnClickListener(this);
            view.findViewById(R.id.usb_layout).setOnClickListener(this);
            
            if (mBattery != null) {
                mBattery.setSelected(true);
            }
            
            // The loader starts as soon as the view is built, before onActivityCreated has opened
            // the preferences cache.
            GetStorageUsageLoader loader = new GetStorageUsageLoader(this);
            loader.execute();
            
            return view;
        } catch(Exception e) {
            Log.e(tag, "onCreateView()", e);  
            // If setup fails, the error is logged and the superclass's view is used instead.
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        if (mActivity == null) {
            return;
        }

        String deviceId = null;
        Device device = mActivity.getWdFileManager().getAvatarDevice();
        if (device != null && device.isMediaSupported()) {
            deviceId = device.id;
        }
        
        // The USB transfer row is made visible only for Korra devices; otherwise it keeps its
        // layout default.
        if (device != null && device.isKorraDevice()) {
            if (mUsbLayout != null) {
                mUsbLayout.setVisibility(View.VISIBLE);
            }
        }

        // Without a media-capable device no cache is opened, so initFromPref and save2Pref stay
        // no-ops.
        if (deviceId == null) {
            return;
        }
        
        // Using the device id as the file name gives each device its own cache, private to this
        // app.
        mPreferences =  mActivity.getSharedPreferences(deviceId, Context.MODE_PRIVATE );
    }
    
    /**
     * Restores the last cached values and then shows an alert built from error code 1004. Values
     * are stored as strings and parsed back with Long.valueOf, with "0" for any missing key. With
     * an empty cache, this passes StorageUsage(0, 0, 0, 0, 0, 0) to show. A non-numeric value
     * throws here; when this is called from show(null), that exception is caught and logged there.
     */
    public void initFromPref() {
        if (mPreferences == null) {
            return;
        }
        
        long videos = Long.valueOf(mPreferences.getString("VIDEOS", "0"));
        long music = Long.valueOf(mPreferences.getString("MUSIC", "0"));
        long pics = Long.valueOf(mPreferences.getString("PHOTOS", "0"));
        long others = Long.valueOf(mPreferences.getString("OTHER", "0"));
        long total = Long.valueOf(mPreferences.getString("TOTAL", "0"));
        long usage = Long.valueOf(mPreferences.getString("USAGE", "0"));
        
        // The StorageUsage constructor takes total, usage, pictures, music, videos, others, which
        // is not the order the keys are read in, so keep the argument order when editing.
        show(new StorageUsage(total, usage, pics, music, videos, others));
        
        // The default battery value "100-charging" matches the "<percent>-<status>" format that
        // initPower splits on.
        init(mPreferences.getString("BATTERY", "100-charging"), 
             mPreferences.getString("WIFI", "Direct Connect"),
             mPreferences.getString("AUTO_TRANSFER", "true"),
             mPreferences.getString("TRANSFER_MODE", "copy"));
        
        String message = OrionDeviceResponseException.getDescription(1004);
        // getString needs the fragment to be attached, so the alert is skipped when it is not
        // added.
        if (isAdded()) {
            DialogUtils.alert(mActivity, getString(R.string.app_name), message, null);
        }
    }
    /**
     * Writes only the arguments that are non-null and leaves the other keys unchanged, so callers
     * pass null for the groups they are not updating. commit writes on the calling thread, and its
     * result is ignored.
     */
    public void    save2Pref(StorageUsage usage, String battery, String wifi, String autotransfer,String transferselect) {
        if (mPreferences == null) {
            return;
        }
        
        SharedPreferences.Editor editor = mPreferences.edit();
        if ( editor == null ) {
            return;
        }
        
        if (usage != null) {
            editor.putString("VIDEOS", String.valueOf(usage.getVideoSize()));
            editor.putString("MUSIC", String.valueOf(usage.getMusicSize()));
            editor.putString("PHOTOS", String.valueOf(usage.getPhotosSize()));
            editor.putString("OTHER", String.valueOf(usage.getOtherSize()));
            editor.putString("TOTAL", String.valueOf(usage.getTotalSize()));
            editor.putString("USAGE", String.valueOf(usage.getUsageSize()));
        }
        
        if (battery != null) {
            editor.putString("BATTERY", battery);
        }
        
        if (wifi != null) {
            editor.putString("WIFI", wifi);
        }
        
        if (autotransfer != null) {
            editor.putString("AUTO_TRANSFER", autotransfer);
        }
        
        if (transferselect != null) {
            editor.putString("TRANSFER_MODE", transferselect);
        }
        
        editor.commit();
    }
    /**
     * Updates the battery, connection and transfer rows, then caches all four values. The transfer
     * row is updated only when both transfer strings are non-empty. initPower also caches the
     * battery value on its own.
     */
    public void init(String battery, String wifi, String auto_transfer,String transfer_mode) {
        initPower(battery);
        initConnection(wifi);
        
        if (!StringUtils.isEmpty(auto_transfer) && !StringUtils.isEmpty(transfer_mode)) {
            initTransfer(auto_transfer, transfer_mode);
        }
        
        save2Pref(null, battery, wifi, auto_transfer,transfer_mode);
    }
    
    public void initPower(String battery) {
        if (mActivity == null) {
            return;
        }
        
        if (mBattery == null) {
            return;
        }
        
        if (StringUtils.isEmpty(battery)) {
            return;
        }

        // The value is split at "-": "85-discharging" gives percentage 85 and the discharging
        // label, so the text is "85% (…)". A percentage that cannot be parsed is logged and shown
        // as 0. Any status other than "discharging" (in any case) shows the charging label.
        String [] per = battery.split("-");
        int percentage = 0;
        try{
            percentage = Integer.parseInt(per[0]);
        } catch (NumberFormatException e) {
            Log.e(tag, e.getMessage(),e);
        }
        
        String chargeStatus = "";
        
        if (per[1] != null && !per[1].equalsIgnoreCase("discharging")) {
            chargeStatus = mActivity.getString(R.string.charging);
        } else {
            chargeStatus = mActivity.getString(R.string.dis_charging);
        }
        mBattery.setText(percentage + "% (" + chargeStatus + ")");
        mActivity.setVisibility(mBattery, View.VISIBLE);
        // The SD card and USB spinners are also hidden here, so those rows stop showing as loading
        // once the battery value arrives.
        mActivity.setVisibility(mBatteryProgress, View.GONE);
        mActivity.setVisibility(mSDcardLayoutProgress, View.GONE);
        mActivity.setVisibility(mUSBLayoutProgress, View.GONE);
        
        save2Pref(null,battery,null, null,null);
    }
    
    public void initConnection(String wifi) {
        if (mActivity == null) {
            return;
        }
        
        if (mConnection == null) {
            return;
        }
        
        // Reveals the connection value view and hides its spinner; the text is not changed here.
        mActivity.setVisibility(mConnection, View.VISIBLE);
        mActivity.setVisibility(mConnectionProgress, View.GONE);
    }
    
    public void initTransfer(String autotransfer,String transferselect) {
        if (mCopyMoveTitle != null) {
            // A transfer mode of "copy", in any case, shows the copy-now label; every other value
            // shows move-now, which onClick later reads back.
            if ("copy".equalsIgnoreCase(transferselect)) {
                mCopyMoveTitle.setText(R.string.copy_now);
            } else {
                mCopyMoveTitle.setText(R.string.move_now);
            }
        }
    }
    
    /**
     * Null means the load failed: the main layout is shown and the cached values are used instead.
     * Otherwise the sizes are formatted with FileUtils.BytesToSizeBase10, the legend spinners are
     * swapped for their texts, and the usage is cached. Any exception is logged, which can leave
     * the screen partly updated.
     */
    public void show(StorageUsage storage) {
        try {
            
            if (storage == null) {
                mActivity.setVisibility(mMain, View.VISIBLE);
                initFromPref();
                return;
            }

            long videos = storage.getVideoSize();
            long music = storage.getMusicSize();
            long pics = storage.getPhotosSize();
            long others = storage.getOtherSize();
            long free = storage.getFreeSize();
            
            // The placeholder image view draws a BarChartView built from this usage.
            mPieChart.setImageDrawable(new BarChartView(mPieChart, storage));

            mVideosText.setText(FileUtils.BytesToSizeBase10(videos));
            mMusicText.setText(FileUtils.BytesToSizeBase10(music));
            mPhotosText.setText(FileUtils.BytesToSizeBase10(pics));
            mOthersText.setText(FileUtils.BytesToSizeBase10(others));
            mFreeSpace.setText(FileUtils.BytesToSizeBase10(free));
            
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
            mActivity.setVisibility(mMain, View.VISIBLE);
            
            // Caching happens after display, so a later failed load can restore these numbers
            // through initFromPref.
            save2Pref(storage, null, null, null,null);
            
        } catch(Exception e) {
            Log.e(tag, "onCreateView()", e);  
        }
    }

    @Override
    public void onClick(View view) {
        // The host must be an AvatarSettingsActivity. Every handled click returns without doing
        // anything until its init has succeeded.
        boolean initSuccessful = ((AvatarSettingsActivity)mActivity).isInitSuccessful();
        switch(view.getId()) {
        case R.id.battery_layout:
            if (!initSuccessful) {
                return;
            }    
            ((AvatarSettingsActivity)mActivity).showChild(3);
            break;
        case R.id.copy_move_title_capacity:
            if (!initSuccessful) {
                return;
            }
            // An info dialog is shown first, then the transfer starts. The mode comes from the
            // current title text: if it equals the move-now string (ignoring case) the mode is
            // "move", otherwise "copy". For example, after initTransfer(x, "move"), a click sends
            // "move".
            String messgeSD=mActivity.getString(R.string.sd_card_msg);
            DialogUtils.info(mActivity, mActivity.getString(R.string.import_file_titile), messgeSD, null);
            String userSelectedString=mCopyMoveTitle.getText().toString();
            String transferMode="copy";
                if(userSelectedString.equalsIgnoreCase(getString(R.string.move_now))){
                    transferMode="move";
                }else {
                    transferMode="copy";
                }
                // Runs with the host activity as context and the chosen mode string.
                new SetManualStorageTransferLoader(mActivity, transferMode).execute();
            break;
        case R.id.network_layout:
            if (!initSuccessful) {
                return;
            }
            ((AvatarSettingsActivity)mActivity).showChild(2);
            break;
            
        case R.id.sdcard_layout:
            if (!initSuccessful) {
                return;
            }
            ((AvatarSettingsActivity)mActivity).showChild(7);
            break;
        case R.id.usb_layout:
            if (!initSuccessful) {
                return;
            }
            ((AvatarSettingsActivity)mActivity).showChild(8);
            break;
        default:
            break;
        }
    }
}
