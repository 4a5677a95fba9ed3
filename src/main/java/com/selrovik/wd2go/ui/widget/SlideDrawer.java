/*
 * Runs the navigation drawer of MyDeviceActivity: the constructor finds the tab rows, device list
 * container and drawer panel inside the DrawerLayout, attaches listeners, sizes the panel and
 * registers a drawer listener. onDeviceListLoad builds one row per non-cloud device and tags each
 * row with its Device. Later passes use that tag to find rows again for selection highlighting,
 * firmware progress and the edit panel. Tapping a tab switches the activity's tab or runs an
 * operation, then closes the drawer. Tapping a device either toggles it in the folder fragment's
 * multi-select list while edit mode is on, or logs into it and shows the cloud tab.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.AnyRes;
import android.support.annotation.MainThread;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.analytics.WDAnalytics;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.notification.NotificationManager;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.fragment.FolderListFragment;
import com.selrovik.wd2go.ui.loader.GetIconTask;
import com.selrovik.wd2go.ui.loader.avatar.GetDateTimeLoader;
import com.selrovik.wd2go.ui.thumbs.Utils;
import com.selrovik.wd2go.ui.widget.font.RobotoLightTextView;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SlideDrawer {

    /**
     * Tag for the Log.e calls in the catch blocks below, which log and swallow exceptions instead
     * of passing them up.
     */
    private static final String TAG = Log.getTag(SlideDrawer.class);

    private MyDeviceActivity mActivity;

    private ViewGroup mAddDeviceView;

    private LinearLayout  mDeviceListContainer;

    private DrawerLayout mDrawerLayout;

    LinearLayout  mLocalTab = null;

    LinearLayout  mActivityTab = null;

    private LinearLayout mShareTab = null;

    LinearLayout  mShareWithMeTab = null;

    LinearLayout  mReceiverTab = null;

    LinearLayout  mSettingsTab = null;

    LinearLayout mHelpTab = null;

    private View mSlideDrawerView;

    private float navIconStartX = 10;

    /**
     * When true, onDrawerOpened calls selectDeviceItem to highlight the current device's row.
     * setDefaultSelect sets it true only for TAB_INDEX_CLOUD, and initializeDrawerClick sets it
     * true after a device is opened.
     */
    boolean setDeviceSelected = false;

    /**
     * True from the first slide callback until the drawer settles open or closed;
     * isDrawerAnimationing exposes it to callers.
     */
    boolean mDrawerAnimationing = false;

    /**
     * Public flag read from the file manager configuration in the constructor and again in
     * updateShareFeatures.
     */
    public boolean isEOSFlagEnabled = false;

    /**
     * The fragment owns the multi-select device list and the device login; the constructor
     * registers this drawer with it.
     */
    private FolderListFragment mFolderListFragment;

    /**
     * Last list passed to onDeviceListLoad, including cloud storage entries that get no row, so
     * findViewWithTag lookups for those entries return null and are skipped.
     */
    private List<Device> mDeviceList;

    private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

        boolean hasGetWith = false;
        @Override
        public void onDrawerStateChanged(int newState) {
            if (!hasGetWith) {
                hasGetWith = true;
            }
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            // Any slide movement marks the drawer as animating; onDrawerOpened and onDrawerClosed
            // clear the mark.
            mDrawerAnimationing = true;
            float newPos = navIconStartX;
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            mDrawerAnimationing = false;
            // Edit mode is switched off on both open and close, and the activity is told the new
            // drawer state.
            mActivity.setEditEnable(false);
            mActivity.onSlideDrawerChange(true);
            mDrawerLayout.setFocusable(false);

            // Highlights the current device only when a device or the cloud tab was the last
            // selection.
            if (setDeviceSelected){
                selectDeviceItem();
            }
        }


        @Override
        public void onDrawerClosed(View drawerView) {
            mDrawerAnimationing = false;
            mActivity.setEditEnable(false);
            mActivity.onSlideDrawerChange(false);
        }
    };

    /**
     * Shared by every tab row and routed by view id: tabs call jumpTo with a tab index, while
     * settings and help call doOperation.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.navigation_activity_tab:
                    mActivity.jumpTo(GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY);
                    break;
                case R.id.navigation_local_tab:
                    mActivity.jumpTo(GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS);
                    break;
                case R.id.navigation_settings_tab:
                    mActivity.doOperation(GlobalConstant.MDActivity.ACTION_PREFERENCES);
                    break;
                case R.id.navigation_shared_with_others_tab:
                    mActivity.jumpTo(GlobalConstant.MDActivity.TAB_INDEX_SHARE);
                    WDAnalytics.logEvent("SharedWithOthersClicked");
                    break;
                case R.id.navigation_shared_with_me_tab:
                    mActivity.jumpTo(GlobalConstant.MDActivity.TAB_INDEX_SHARE_WITH_ME);
                    WDAnalytics.logEvent("SharedWithMeClicked");
                    break;
                case R.id.navigation_receiver_tab:
                    mActivity.jumpTo(GlobalConstant.MDActivity.TAB_INDEX_RECEIVER);
                    break;
                case R.id.navigation_help_tab:
                    mActivity.doOperation(GlobalConstant.MDActivity.ACTION_HELP);
                    break;
                default:
                    break;
            }
            // Runs for every id, including unmatched ones; closeDrawer does nothing if the drawer
            // is already shut.
            closeDrawer();
        }
    };

    /**
     * Each findViewById result is used without a null check, so the drawer layout must contain all
     * of these ids, and the activity must already hold its folder list fragment.
     */
    public SlideDrawer(MyDeviceActivity activity, DrawerLayout drawerLayout, View toolbarView) {
        mActivity = activity;
        mDrawerLayout = drawerLayout;

        mDeviceListContainer = (LinearLayout) mDrawerLayout.findViewById(R.id.device_list_conatiner);

        mAddDeviceView = (ViewGroup) mDrawerLayout.findViewById(R.id.add_device_view);
        mAddDeviceView.setOnClickListener(addDeviceListener);

        mFolderListFragment = mActivity.getFolderListFragment();
        mFolderListFragment.setSlideDrawer(this);

        mLocalTab = (LinearLayout) mDrawerLayout.findViewById(R.id.navigation_local_tab);
        mLocalTab.setOnClickListener(clickListener);

        mActivityTab = (LinearLayout) mDrawerLayout.findViewById(R.id.navigation_activity_tab);
        mActivityTab.setOnClickListener(clickListener);

        mShareTab = (LinearLayout) mDrawerLayout.findViewById(R.id.navigation_shared_with_others_tab);
        mShareWithMeTab = (LinearLayout) mDrawerLayout.findViewById(R.id.navigation_shared_with_me_tab);
        // Reads the configuration flag once at construction; updateShareFeatures refreshes it
        // later.
        isEOSFlagEnabled = activity.getWdFileManager().getConfiguration().getEOSEnabledFlag();
        mShareWithMeTab.setOnClickListener(clickListener);
        mShareTab.setOnClickListener(clickListener);

        mReceiverTab = (LinearLayout) mDrawerLayout.findViewById(R.id.navigation_receiver_tab);
        // The receiver tab starts hidden, and nothing in this class shows it again, although
        // setDefaultSelect can still mark it selected.
        mReceiverTab.setVisibility(View.GONE);
        mReceiverTab.setOnClickListener(clickListener);

        mSettingsTab = (LinearLayout) mDrawerLayout.findViewById(R.id.navigation_settings_tab);
        mSettingsTab.setOnClickListener(clickListener);

        mHelpTab = (LinearLayout) mDrawerLayout.findViewById(R.id.navigation_help_tab);
        mHelpTab.setOnClickListener(clickListener);

        // The drawer panel is the DrawerLayout's second child (index 1). It is the view passed to
        // openDrawer, closeDrawer and isDrawerOpen, so it must be assigned before
        // updateDrawerWidth runs.
        mSlideDrawerView = mDrawerLayout.getChildAt(1);
        updateDrawerWidth();

        mSlideDrawerView.setOnTouchListener(mActivity.mPauseTouch);

        mDrawerLayout.addDrawerListener(drawerListener);

        // Sets the dimming colour drawn over the content while the drawer is open.
        mDrawerLayout.setScrimColor(mActivity.getResources().getColor(R.color.gray_with_transparency));
    }

    /**
     * Called from openDrawer when the configuration flag is set; it refreshes the flag and then
     * hides both share tabs.
     */
    public void updateShareFeatures(){
        isEOSFlagEnabled = mActivity.getWdFileManager().getConfiguration().getEOSEnabledFlag();
        mShareWithMeTab.setVisibility(View.GONE);
        mShareTab.setVisibility(View.GONE);
    }

    /**
     * Sets the panel width in pixels from the screen width. On a phone it is screen minus one
     * seventh, with integer division: 1080 minus 154 gives 926. On a tablet the divisor is 2.5, or
     * 3.0 for a landscape pad (checked first), or 2 for a large pad: 1600/2.5 gives 640, 1600/3
     * gives 533, 1600/2 gives 800.
     */
    public void updateDrawerWidth() {
        DisplayMetrics dm =  mActivity.getResources().getDisplayMetrics();
        int screenwidth = dm.widthPixels;
        if (!mActivity.isPhone()) {

            float width = 2.5f;
            if (mActivity.isLandscapePad()) {
                width = 3.0f;
            } else if (mActivity.isLargePad()) {
                width = 2f;
            }
            mSlideDrawerView.getLayoutParams().width = (int)(screenwidth/width);
        } else {
            mSlideDrawerView.getLayoutParams().width = screenwidth - screenwidth/7;
        }

    }

    public void openOrCloseDrawer() {
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            openDrawer();
        }

    }

    /**
     * Returns the activity tab row's fourth child (index 3); ViewGroup.getChildAt returns null if
     * the row has fewer children.
     */
    public View getActivityView() {
        return mActivityTab.getChildAt(3);
    }

    /**
     * Reads the device list and the configuration afresh on every open; when the configuration
     * flag is set, updateShareFeatures hides the share tabs before the drawer slides in.
     */
    public void openDrawer() {
        List<Device> deviceList = mActivity.getWdFileManager().getDevices();
        boolean ischeck = mActivity.getWdFileManager().getConfiguration()
                .getEOSEnabledFlag();
        if(ischeck)
            updateShareFeatures();
        if (deviceList != null && deviceList.size() > 0) {
            boolean iSharedEnabled = false;
            for (Device d : deviceList) {
                if (d.isSharingSupported()) {
                    iSharedEnabled = true;
                    break;
                }
            }
        }

        mDrawerLayout.openDrawer(mSlideDrawerView);
    }

    public void closeDrawer() {
        // Guarded, so closing an already closed drawer has no effect.
        if (isDrawerOpen()) mDrawerLayout.closeDrawer(mSlideDrawerView);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(mSlideDrawerView);
    }

    /**
     * Clears every tab and the current device row, then highlights only the tab matching id,
     * giving its title the default typeface. TAB_INDEX_CLOUD matches no case, so no tab is lit but
     * setDeviceSelected becomes true. For example, TAB_INDEX_ACTIVITY lights the activity tab and
     * leaves the flag false.
     */
    public void setDefaultSelect(int id){
        unselectAllSlideDrawerItems();

        switch(id) {
            case GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS:
                mLocalTab.setSelected(true);
                findTextViewAndSetStyle(R.id.downloads_title, true, mLocalTab);
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY:
                mActivityTab.setSelected(true);
                findTextViewAndSetStyle(R.id.activity_title, true, mActivityTab);
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_SHARE:
                mShareTab.setSelected(true);
                findTextViewAndSetStyle(R.id.shared_with_others_title, true, mShareTab);
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_SHARE_WITH_ME:
                mShareWithMeTab.setSelected(true);
                findTextViewAndSetStyle(R.id.shared_with_me_title, true, mShareWithMeTab);
                break;
            case GlobalConstant.MDActivity.TAB_INDEX_RECEIVER:
                // Only the receiver tab gets a selected background here;
                // unselectAllSlideDrawerItems puts the default selector back through
                // hideSelectionIndicator.
                mReceiverTab.setBackgroundResource(R.drawable.listview_item_selected_selector);
                mReceiverTab.setSelected(true);
                findTextViewAndSetStyle(R.id.receiver_title, true, mReceiverTab);
                break;
        }
        setSelectedStatus4Device(id == GlobalConstant.MDActivity.TAB_INDEX_CLOUD);
        // Device rows lose their selected state here; the current device is lit again later by
        // selectDeviceItem when the drawer opens.
        cleanAllDeviceItemSelector();
    }

    public boolean isDrawerAnimationing() {
        return mDrawerAnimationing;
    }

    /**
     * Resets only the view selected state of each row; the name typeface and the settings button
     * stay as they were.
     */
    public void cleanAllDeviceItemSelector() {
        if (mDeviceListContainer != null) {
            int count = mDeviceListContainer.getChildCount();
            if (count > 0) {
                View item = null;
                for (int index = 0; index < count; index++) {
                    item = mDeviceListContainer.getChildAt(index);
                    if (item != null) {
                        item.setSelected(false);
                    }
                }
            }

        }
    }

    /**
     * removeAllViewsInLayout does not request a layout pass itself; the addView calls in
     * onDeviceListLoad request one.
     */
    private void cleanAllDeviceItemView() {
        if (mDeviceListContainer != null) {
            mDeviceListContainer.removeAllViewsInLayout();
        }
    }

    /**
     * Only a device whose display name equals the sdcard_device_name string, on API 23 or later,
     * needs the WRITE_EXTERNAL_STORAGE runtime grant. If the grant is missing, this starts a
     * permission request and returns false, so the click is dropped. Every other case returns
     * true.
     */
    private boolean isPermissionsCheckDone(Device currentDevice) {
        if (currentDevice.getDeviceName(mActivity).equals(mActivity.getString(R.string.sdcard_device_name)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mActivity,
                    "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                mActivity.checkAndRequestPermission(GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_MOBILE_DEVICE_SLIDER);
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    // slide drawer menu list logic begin

    public void initializeDrawerClick(Device currentDevice) {
        // In edit mode, a tap toggles the device in the multi-select list and the drawer stays
        // open.
        if (mActivity.getEditEnable()) {
            doSelectDevice(currentDevice);
        } else {
            // Read before jumpTo, so the check below compares against the device that was current
            // when the row was tapped.
            Device mCurrentDevice = mActivity.getCurrentDevice();
            mActivity.jumpTo(GlobalConstant.MDActivity.TAB_INDEX_CLOUD, true);

            // Login, analytics and media index reset run only when a different device is picked.
            // Tapping the current device just shows its tab and closes the drawer.
            if (mCurrentDevice == null || !mCurrentDevice.equals(currentDevice)) {
                mActivity.resetLastSelectedMediaIndex();
                mFolderListFragment.loginDevice(currentDevice);
                mActivity.fireAnalyticsForCloudProvidersClicked(currentDevice);
            }
            // Ensures the next drawer open highlights the current device's row.
            setSelectedStatus4Device(true);

            closeDrawer();
        }
        // load date & time for Korra and Avatar devices
        if (currentDevice != null) {
            // Runs in both branches, so the loader also starts when a Korra or Avatar device is
            // toggled in edit mode.
            if (currentDevice.isKorraDevice() || currentDevice.isAvatarDevice()) {
                new GetDateTimeLoader(mActivity).execute(new Integer[0]);
            }
        }
    }

    /**
     * Devices whose GetIconTask has been started. Entries are only ever added, so each device's
     * icon fetch starts at most once per SlideDrawer, with matching done by Device equality.
     */
    private List<Device> mGetIconList = new ArrayList<Device>();

    /**
     * Adds under a lock on this drawer; null devices and duplicates are ignored.
     */
    private void doGetIcon(Device device) {
        synchronized (this) {
            if (mGetIconList == null) {
                mGetIconList = new ArrayList<Device>();
            }
            if (mGetIconList != null && device != null && !mGetIconList.contains(device)) {
                mGetIconList.add(device);
            }
        }
    }

    /**
     * Reads the list without taking the lock that doGetIcon uses.
     */
    private boolean isGetingIcon(Device device) {
        if (mGetIconList != null && mGetIconList.contains(device)) {
            return true;
        } else {
            return false;
        }
    }

    public void setSelectedStatus4Device(boolean value){
        setDeviceSelected = value;
    }

    /**
     * Walks every row and selects only the one whose tag equals the current device. Rows without a
     * tag are shown unselected with no settings button. Exceptions are logged so a bad tag cannot
     * break the drawer-opened callback.
     */
    private void selectDeviceItem() {
        try {
            Device currentDevice = mActivity.getCurrentDevice();
            if (mDeviceListContainer != null) {
                int count = mDeviceListContainer.getChildCount();
                if (count > 0) {
                    View deviceItem = null;
                    for (int index = 0; index < count; index++) {
                        deviceItem = mDeviceListContainer.getChildAt(index);

                        boolean bSelected = false;
                        boolean isDeviceSettingSupported = false;
                        boolean isAvatar = false;
                        if (deviceItem.getTag() != null) {
                            Device device = (Device) deviceItem.getTag();
                            bSelected = (currentDevice != null && device != null && currentDevice.equals(device));
                            isDeviceSettingSupported = device.isDeviceSettingsSupported();
                            // Taken from the current device rather than the row's device; it only
                            // takes effect on the selected row, which is the current device.
                            isAvatar = currentDevice != null && currentDevice.isAdmin;

                        }
                        changeItemStatus(deviceItem, bSelected, isDeviceSettingSupported, isAvatar);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "selectDeviceItem", e);
        }
    }

    /**
     * Attached to a row's settings button only when that row is selected and isAvatar is true.
     */
    View.OnClickListener mAvatarSettingListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mActivity.doOperation(GlobalConstant.MDActivity.ACTION_DEVICE_SETTINGS);
        }
    };

    /**
     * The settings button is shown when the row is selected and settings are supported, but it
     * only gets a click listener when the row is selected and isAvatar is true. Selected names use
     * the default typeface, and unselected names get the view's own style back.
     */
    private void changeItemStatus(View deviceItem, boolean bSelected, boolean isDeviceSettingsSupported, boolean isAvatar) {
        RobotoLightTextView deviceName = (RobotoLightTextView) deviceItem.findViewById(R.id.device_name);
        deviceItem.setSelected(bSelected);
        setStyleTextView(bSelected, deviceName, deviceItem.getContext());

        ImageView mAvatarButton = (ImageView) deviceItem.findViewById(R.id.avatar_setting);
        if (mAvatarButton != null) {
            mAvatarButton.setOnClickListener((bSelected && isAvatar ? mAvatarSettingListener : null));
            mActivity.setVisibility(mAvatarButton, (bSelected && isDeviceSettingsSupported ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * progress is a percentage. Every row whose device id matches wdAct.deviceId shows the bar and
     * label while progress is below 100 and hides them at 100 or above: 42 shows a bar at 42, and
     * 100 hides both. The loop does not stop at the first match.
     */
    public void upgradeFirmware(WdActivity wdAct, long progress) {
        if (wdAct == null || wdAct.deviceId == null) {
            return;
        }

        if (mDeviceListContainer != null) {
            int count = mDeviceListContainer.getChildCount();
            if (count > 0) {
                View deviceItem = null;
                for (int index = 0; index < count; index++) {
                    deviceItem = mDeviceListContainer.getChildAt(index);

                    if (deviceItem.getTag() != null) {
                        Device device = (Device) deviceItem.getTag();
                        if (device != null && StringUtils.isEquals(device.id, wdAct.deviceId)) {

                            TextView progressTxt = (TextView) deviceItem.findViewById(R.id.progress_title);
                            if (progressTxt != null) {
                                mActivity.setVisibility(progressTxt, (progress < 100 ? View.VISIBLE : View.GONE));
                            }

                            ProgressBar pb = (ProgressBar) deviceItem.findViewById(R.id.upgrade_progress);
                            if (pb != null) {
                                pb.setProgress((int)progress);
                                mActivity.setVisibility(pb, (progress < 100 ? View.VISIBLE : View.GONE));
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Rebuilds all device rows from result; a null result returns early and keeps the old rows.
     */
    public void onDeviceListLoad(List<Device> result) {
        if (result == null) return;
        try {
            // clear all views
            cleanAllDeviceItemView();

            // Resets the tab highlights; the old device rows are already gone, so no device row
            // matches here.
            unselectAllSlideDrawerItems();

            // With no container, the drawer is left cleared and mDeviceList keeps its previous
            // value.
            if (result == null || mDeviceListContainer == null) return;

            mDeviceList = result;

            LayoutInflater inflater = LayoutInflater.from(mActivity);
            for (Device device: mDeviceList) {
                // A demo device hides the add-device entry, and nothing in this class shows it
                // again.
                if (device.isDemoDevice(mActivity.getWdApplication())) {
                    mAddDeviceView.setVisibility(View.GONE);
                }

                // Cloud storage entries stay in mDeviceList but get no row.
                if (device.isCloudStorage()) continue;

                // Inflated without a parent; addView below gives the row the container's default
                // layout params.
                ViewGroup deviceItem = (ViewGroup) inflater.inflate(R.layout.slide_drawer_device_item, null);

                // The tag is how every later pass, and the click handlers, map a row back to its
                // Device.
                deviceItem.setTag(device);
                deviceItem.setOnClickListener(deviceItemClickListener);
                deviceItem.setOnLongClickListener(longClickListener);

                RelativeLayout layout = (RelativeLayout)deviceItem.findViewById(R.id.device_conatiner_layout);

                ImageView iconView = (ImageView) deviceItem.findViewById(R.id.device_icon);
                RobotoLightTextView deviceName = (RobotoLightTextView) deviceItem.findViewById(R.id.device_name);
                if (deviceName != null) {
                    deviceName.style(mActivity);
                }
                // Icon order: use the device type's drawable. If that is unknown, use the device's
                // own bitmap as the background, then the type's bitmap as the image. Failing both,
                // re-read the type drawable, and if it is still unknown, start a GetIconTask once
                // per device. A device with no type shows ic_unknown.
                int deviceIcon = device.deviceType != null ? device.deviceType.getIconDrawable(true) : R.drawable.ic_unknown;
                if (R.drawable.ic_unknown == deviceIcon) {
                    Utils.setupDeviceIconImageViewForCatalogServer(iconView, true);
                    // The device bitmap lookup is told whether external storage is available.
                    Bitmap bitmap = device.getBitmap(mActivity.getWdFileManager().isExternalStorageAvailable());
                    if (bitmap != null) {
                        iconView.setBackgroundDrawable(new BitmapDrawable(mActivity.getResources(),bitmap));
                    } else {
                        if (device.deviceType != null) {
                            bitmap = device.deviceType.getBitmap();
                            if (bitmap != null) {
                                Utils.setupDeviceIconImageViewForCatalogServer(iconView, false);
                                iconView.setImageDrawable(new BitmapDrawable(mActivity.getResources(),bitmap));
                            } else {
                                deviceIcon = device.deviceType.getIconDrawable(true);
                                iconView.setBackgroundResource(deviceIcon);

                                if (deviceIcon == R.drawable.ic_unknown && !isGetingIcon(device)){
                                    doGetIcon(device);
                                    new GetIconTask(mActivity, null, iconView, device.deviceType, null).execute();
                                }
                            }
                        } else {
                            iconView.setBackgroundResource(R.drawable.ic_unknown);
                        }
                    }
                } else {
                    Utils.setupDeviceIconImageViewForCatalogServer(iconView, false);
                    iconView.setBackgroundResource(deviceIcon);
                }
                deviceName.setText(device.getDeviceName(mActivity));

                mDeviceListContainer.addView(deviceItem);
            }

            // Applies the current edit-mode and selection state to the freshly built rows.
            updateDeviceListStatus();
        } catch (Exception e) {
            Log.e(TAG, "onDeviceListLoad exception ", e);
        }
    }

    /**
     * For each device with a row, replaces the touch and click listeners and sets visibility. In
     * edit mode, the edit panel is shown only for devices the activity reports as selected, the
     * info icon only when Log.DEBUG is on, and the settings button is hidden. Outside edit mode,
     * the panel is hidden and changeItemStatus sets selection.
     */
    public void updateDeviceListStatus() {
        if (mDeviceListContainer != null && mDeviceList != null) {
            for (final Device device : mDeviceList) {
                ViewGroup deviceItem = (ViewGroup) mDeviceListContainer.findViewWithTag(device);
                if (deviceItem != null) {
                    View editPanel = deviceItem.findViewById(R.id.device_edit_panel);
                    final ImageView avatarSetting = (ImageView) deviceItem.findViewById(R.id.avatar_setting);
                    ImageView deviceInfo = (ImageView) deviceItem.findViewById(R.id.device_info);
                    // On press, the settings button stops copying its row's pressed state, so only
                    // the button looks pressed; up or cancel restores it. Returning false lets the
                    // normal click handling run.
                    avatarSetting.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                avatarSetting.setDuplicateParentStateEnabled(false);
                            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                                avatarSetting.setDuplicateParentStateEnabled(true);
                            }
                            return false;
                        }
                    });
                    deviceInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mActivity.showDeviceInfo(device);
                        }
                    });
                    if (mActivity.getEditEnable()) {
                        if (mActivity.isDeviceSelected(device)) {
                            editPanel.setVisibility(View.VISIBLE);
                            deviceInfo.setVisibility(Log.DEBUG.get() ? View.VISIBLE : View.GONE);
                        } else {
                            editPanel.setVisibility(View.GONE);
                        }
                        avatarSetting.setVisibility(View.GONE);
                    } else {
                        editPanel.setVisibility(View.GONE);

                        // change status of Setting button for each item
                        boolean isDeviceSettingSupported = device.isDeviceSettingsSupported();
                        Device currentDevice = mActivity.getCurrentDevice();

                        boolean isSelected = (currentDevice != null && currentDevice.equals(device));
                        boolean isAvatar = currentDevice != null && currentDevice.isAdmin;
                        changeItemStatus(deviceItem, isSelected, isDeviceSettingSupported, isAvatar);
                    }
                }
            }
        }
    }

    /**
     * Toggles the device in the fragment's selection list, changing that list in place. An empty
     * result switches edit mode off, otherwise it is switched on: with [A] selected, toggling A
     * leaves [] and ends edit mode. The rows and the edit title buttons are then refreshed.
     */
    private void doSelectDevice(Device device) {
        try {
            List<Device> deviceSelected = mFolderListFragment.getSelectDevices();
            if (mFolderListFragment.isDeviceSelect(device)) {
                deviceSelected.remove(device);
            } else {
                deviceSelected.add(device);
            }

            if (deviceSelected.isEmpty()) {
                mActivity.setEditEnable(false);
            } else {
                if (!mActivity.getEditEnable()) {
                    mActivity.setEditEnable(true);
                }
            }
            updateDeviceListStatus();

            // change button status of menu panel
            mActivity.changeEditTitleButtons(0, false, false);
        } catch(Exception e) {
            Log.e(TAG, "long_press_panel exception ", e);
        }
    }

    public boolean isDeviceListEmpty() {
        return (mDeviceList == null || mDeviceList.isEmpty());
    }

    /**
     * The tab highlight is cleared and the device-selected flag set before the permission check,
     * so both happen even when the tap is dropped for a missing grant.
     */
    private View.OnClickListener deviceItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reset cloud and cast selection
            setDefaultSelect(GlobalConstant.MDActivity.TAB_INDEX_CLOUD);

            mActivity.hideGodzillaBadge();
            try {
                if (v.getTag() != null) {
                    Device device = (Device) v.getTag();
                    if (device != null) {
                        if (isPermissionsCheckDone(device)) {
                            initializeDrawerClick(device);
                            // The notification manager learns of the device only after the
                            // permission check passes and the click has been handled.
                            NotificationManager.getInstance(mActivity).setSelectedDevice(device);
                        }
                    }
                }
            } catch(Exception e) {
                Log.e(TAG, "deviceItemClickListener exception ", e);
            }
        }
    };

    // slide drawer menu list logic end

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        // A long press enters multi-select only when the "debug.enable" preference is true and the
        // device is not the demo device. Returning true in every case consumes the event, so no
        // click follows.
        @Override
        public boolean onLongClick(View v) {
            Device currentDevice = (Device) v.getTag();
            if ((currentDevice != null)&&(!currentDevice.isDemoDevice(mActivity.getWdApplication()))) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
                boolean debugOn = sharedPref.getBoolean("debug.enable", false);
                if (debugOn) {
                    doSelectDevice(currentDevice);
                }
            }

            return true;
        }
    };

    /**
     * Runs the add-device operation on the activity.
     */
    private View.OnClickListener addDeviceListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(mActivity!= null){
                mActivity.doOperation(GlobalConstant.MDActivity.ACTION_ADD_DEVICE);
            }
        }
    };

    /**
     * true sets the default typeface in normal style; false calls the view's style method with the
     * context. A null view or context is ignored.
     */
    @MainThread
    private void setStyleTextView(boolean bSelected, RobotoLightTextView tv, Context context) {
        if(tv != null && context!=null) {
            if (bSelected) {
                tv.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            } else {
                tv.style(context);
            }
        }
    }

    /**
     * The lookup result is cast to RobotoLightTextView; a missing id yields null, which
     * setStyleTextView ignores.
     */
    private void findTextViewAndSetStyle(@AnyRes int id, boolean bSelected, ViewGroup group) {
        if(group != null) {
            setStyleTextView(bSelected,  (RobotoLightTextView) group.findViewById(id),
                    group.getContext());
        }
    }

    /**
     * Settings and help are never marked selected here, so only their background is reset.
     */
    @MainThread
    private void unselectAllSlideDrawerItems() {
        unselectCurrentDevice();

        mLocalTab.setSelected(false);
        findTextViewAndSetStyle(R.id.downloads_title, false, mLocalTab);
        hideSelectionIndicator(mLocalTab);

        mActivityTab.setSelected(false);
        findTextViewAndSetStyle(R.id.activity_title, false, mActivityTab);
        hideSelectionIndicator(mActivityTab);

        mShareTab.setSelected(false);
        findTextViewAndSetStyle(R.id.shared_with_others_title, false, mShareTab);
        hideSelectionIndicator(mShareTab);

        mShareWithMeTab.setSelected(false);
        findTextViewAndSetStyle(R.id.shared_with_me_title, false, mShareWithMeTab);
        hideSelectionIndicator(mShareWithMeTab);

        mReceiverTab.setSelected(false);
        findTextViewAndSetStyle(R.id.receiver_title, false, mReceiverTab);
        hideSelectionIndicator(mReceiverTab);

        hideSelectionIndicator(mSettingsTab);
        hideSelectionIndicator(mHelpTab);
    }

    /**
     * Resets only the first row whose device equals the current device, showing it unselected with
     * the settings button hidden and no listener.
     */
    private void unselectCurrentDevice() {
        if(mDeviceListContainer != null && mDeviceList != null) {
            for (Device device: mDeviceList) {
                ViewGroup deviceItem = (ViewGroup) mDeviceListContainer.findViewWithTag(device);
                if(deviceItem != null) {
                    if(mActivity != null) {
                        Device currentDevice = mActivity.getCurrentDevice();
                        if(currentDevice != null && currentDevice.equals(device)) {
                            changeItemStatus(deviceItem,
                                    false, false, false);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Restores the default selector background, undoing the selected background that
     * setDefaultSelect gives the receiver tab.
     */
    private void hideSelectionIndicator(ViewGroup group) {
        if(group != null) {
            group.setBackgroundResource(R.drawable.rect_layout_selector_slider_drawer);
        }
    }
}
