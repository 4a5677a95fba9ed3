/*
 * Shows and edits the auto-backup settings: which device receives backups, whether backup is on,
 * the destination folder, and whether mobile data may be used. onAttach records the hosting
 * settings activity, and onCreateView builds the device picker, chooses the current device, sets
 * checked states and summaries, and wires the click and change listeners. Device choice and on/off
 * state are written to each Device's autoUpload flag and saved through the database agent, while
 * the network choice is stored through AutoBackupManager. onDestroy saves the picker's summary in
 * shared preferences, and a later onCreateView compares it with device names when no device has
 * autoUpload set.
 */
package com.selrovik.wd2go.ui.fragment.preference;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.autobackup.AutoBackupManager;
import com.selrovik.wd2go.autobackup.AutoBackupUtil;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.activity.SettingPreferenceActivity;
import com.selrovik.wd2go.ui.widget.MoveFileWindow;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.PhoneInfoUtils;

import java.util.List;

public class BackupOptionsPreferenceFragment extends PreferenceFragment implements
        SettingPreferenceActivity.BackupClickedListener,
        SettingPreferenceActivity.NavigationListener {
    private static final String TAG = Log.getTag(BackupOptionsPreferenceFragment.class);

    /**
     * Context for the backup settings, permission checks, job-service check and folder window; set
     * by newInstance or, for a re-created instance, from the application.
     */
    private MyDeviceActivity mMyDeviceActivity;

    /**
     * Devices offered in the picker; a device's list position is also its entry value string, so
     * position 2 is stored as "2".
     */
    private List<Device> mDevices;

    /**
     * Device shown as selected in the picker, whose autoUpload flag the on/off toggle changes;
     * stays null when the device list is empty.
     */
    private Device mEnabledDevice;

    private WdFileManager mWdFileManager;

    private DatabaseAgent mDatabaseAgent;

    /**
     * Assigned in onCreateView; onAutobackupEnabled writes its summary, so that method must not
     * run before the view has been created.
     */
    public CheckBoxPreference backupTurnOnOffPreference;

    private Preference locationPreference;
    private CheckBoxPreference mBackupNetworkStatusPref;

    // Constants
    private final int LOCATION_CLICK_TAP_FREQUENCE_THRESHOLD_MILLIS = 2 * 1000;
    /**
     * Time of the last accepted tap on the location preference, compared with the two-second
     * threshold to ignore repeated taps.
     */
    private long mLocationLastClickTime;
    /**
     * Folder picker kept in a field so onBackPressed and onConfigurationChanged can reach it while
     * it is showing.
     */
    private MoveFileWindow mMoveFileWindow;
    /**
     * Padding as left, top, right, bottom; onCreateView applies it only when the array holds
     * exactly four values.
     */
    private int[] mListViewPadding;

    /**
     * Set in _onAttach only when the host is a SettingPreferenceActivity; onCreateView needs it to
     * get the devices for a re-created instance, and the permission request goes through it.
     */
    private SettingPreferenceActivity mSettingPrefActivity;

    /**
     * Inputs are stored only in fields, not in an arguments Bundle. An instance the system makes
     * again through the empty constructor has mDevices null; onCreateView then takes the devices
     * from the settings screen and the managers from the app.
     */
    public static BackupOptionsPreferenceFragment newInstance(List<Device> devices, MyDeviceActivity activity, int[] paddings) {
        BackupOptionsPreferenceFragment backupOptionsPreferenceFragment = new BackupOptionsPreferenceFragment();
        if (devices != null) {
            backupOptionsPreferenceFragment.mDevices = devices;
        }
        if (activity != null) {
            backupOptionsPreferenceFragment.mMyDeviceActivity = activity;
            WdFileManager wdFileManager = activity.getWdFileManager();
            if (wdFileManager != null) {
                backupOptionsPreferenceFragment.mWdFileManager = activity.getWdFileManager();
                backupOptionsPreferenceFragment.mDatabaseAgent = wdFileManager.getDatabaseAgent();
            }
        }
        // A null array leaves the list view's own padding unchanged.
        backupOptionsPreferenceFragment.mListViewPadding = paddings;
        return backupOptionsPreferenceFragment;
    }

    /**
     * Used by the framework when it re-creates the fragment; every field then starts unset until
     * onAttach and onCreateView fill them.
     */
    public BackupOptionsPreferenceFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference keys looked up in onCreateView and onDestroy must exist in this screen.
        addPreferencesFromResource(R.xml.preference_screen_backup);
    }

    /**
     * Only a visible folder window is laid out again for the new configuration; otherwise nothing
     * extra happens.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mMoveFileWindow != null && mMoveFileWindow.getPopupWindow() != null
                && mMoveFileWindow.getPopupWindow().isShowing()) {
            mMoveFileWindow.updateWindow();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        ListView listView = (ListView) v.findViewById(android.R.id.list);
        // The header ImageView acts as a thin top divider above the first preference.
        ImageView divider = new ImageView(getActivity());
        divider.setBackgroundResource(R.color.listview_divider_color);
        listView.addHeaderView(divider);
        listView.setBackgroundResource(R.color.listview_background);
        listView.setSelector(android.R.color.transparent);
        listView.setDivider(getResources().getDrawable(R.drawable.setting_list_divider));
        if(mListViewPadding != null && mListViewPadding.length == 4) {
            listView.setPadding(mListViewPadding[0],mListViewPadding[1],mListViewPadding[2],mListViewPadding[3]);
        }
        getActivity().setTitle(" " + getString(R.string.backup_options));

        final ListPreference devicePreference = (ListPreference) findPreference(getString(R.string.pref_auto_backup_device_key));
        locationPreference = findPreference(getString(R.string.pref_auto_backup_location_key));
        backupTurnOnOffPreference = (CheckBoxPreference) findPreference(getString(R.string.pref_auto_backup_check_box_key));
        mBackupNetworkStatusPref = (CheckBoxPreference) findPreference(getString(R.string.pref_auto_backup_network_status_key));
        int index = -1;
        // A re-created instance has no devices from newInstance, so they come from the settings
        // activity and the managers come from the application; this needs mSettingPrefActivity set
        // by onAttach.
        if (mDevices == null) {
            WdFilesApplication app = (WdFilesApplication) getActivity().getApplication();
            mDevices = mSettingPrefActivity.getAutoUploadDevices();
            mMyDeviceActivity = app.getMyDeviceActivity();
            mWdFileManager = app.getWdFileManager();
            mDatabaseAgent = mWdFileManager.getDatabaseAgent();
        }
        // Entries hold the names shown to the user; entry values hold "0", "1", ..., which the
        // change listener parses back into list positions.
        CharSequence[] entries = new CharSequence[mDevices.size()];
        CharSequence[] entryValues = new CharSequence[mDevices.size()];

        mEnabledDevice = null;
        // If more than one device has autoUpload set, the last one in the list becomes the
        // selection.
        for (int i = 0; i < mDevices.size(); i++) {
            Device device = mDevices.get(i);
            entryValues[i] = String.valueOf(i);
            entries[i] = device.deviceName;
            if (device.autoUpload) {
                mEnabledDevice = device;
                index = i;
            }
        }

        // With no flagged device, a missing saved name picks the first device; otherwise the saved
        // name is compared with each deviceName and the last match wins, so a saved "Home" with
        // devices ["Work", "Home"] gives index 1.
        if(index == -1   /** We didn't find enabled device let us check fom the sharedpreferences */) {
            SharedPreferences backuppref = getActivity().getSharedPreferences("BACKUP_OPTION", Context.MODE_PRIVATE);
            String previousDeviceName = backuppref.getString("AUTO_BACKUP_DEVICE_NAME", null);
            if(previousDeviceName == null && mDevices.size() > 0){
                mEnabledDevice = mDevices.get(0);
                index = 0;
            }
            else{
                for(int i=0; i < mDevices.size(); i++){
                    Device device = mDevices.get(i);
                    if(previousDeviceName.equals(device.deviceName)){
                        mEnabledDevice =  device;
                        index = i;
                    }
                }
            }
        }
        // If nothing matched, the first device is shown as selected even though its autoUpload
        // flag is false, so the toggle still starts unchecked.
        if (index == -1 && mDevices.size() > 0 )  {
            mEnabledDevice = mDevices.get(0);   //Set the first device
            index = 0;                          //Set the first index
        }
        // Backup counts as on only when the chosen device really has autoUpload set. The network
        // preference is enabled only when backup is on and the device's isKorraDevice() returns
        // false.
        boolean isAutoUploadEnabled = mEnabledDevice != null && mEnabledDevice.autoUpload;
        boolean isKorraDevice = isAutoUploadEnabled && !mEnabledDevice.isKorraDevice();
        backupTurnOnOffPreference.setChecked(isAutoUploadEnabled);
        locationPreference.setEnabled(isAutoUploadEnabled);
        mBackupNetworkStatusPref.setEnabled(isKorraDevice);
        if (isAutoUploadEnabled) {
            backupTurnOnOffPreference.setSummary(R.string.setting_willbe_backup);
        } else {
            backupTurnOnOffPreference.setSummary(R.string.setting_willnot_backup);
        }

        // The network checkbox starts checked only when the stored setting is MOBILE_DATA; any
        // other stored value shows it unchecked.
        boolean backupStatus = AutoBackupManager.getBackupNetWorkSetting(mMyDeviceActivity) == AutoBackupManager.MOBILE_DATA;
        mBackupNetworkStatusPref.setChecked(backupStatus);
        if (backupStatus) {
            mBackupNetworkStatusPref.setSummary(R.string.setting_will_backup_plan);
        } else {
            mBackupNetworkStatusPref.setSummary(R.string.setting_willnot_backup_plan);
        }

        devicePreference.setEntries(entries);
        devicePreference.setEntryValues(entryValues);
        // With an empty device list the picker gets no value and the summaries keep their resource
        // defaults.
        if(mEnabledDevice != null) {
            updateDevicePreferenceSummary(devicePreference, mEnabledDevice);
            updateLocationPreferenceSummary(locationPreference, mEnabledDevice);
            devicePreference.setValueIndex(index);
        }

        locationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {

                // Each path of this listener returns false.
                if (mWdFileManager == null || mWdFileManager.getNetworkManager() == null)
                    return false;
                // Check for network
                if (!mWdFileManager.getNetworkManager().hasConnectivity()) {
                    DialogUtils.error(getActivity(), null,
                            getString(R.string.alert_no_network_msg), null);
                    return false;
                } else if (mEnabledDevice == null) {
                    DialogUtils.showDialog(getActivity(), null , getString(R.string.generic_location) ,
                            getString(R.string.auto_upload_no_selected_device_description), null);
                    return false;
                }
                // Taps within 2000 ms of the last accepted tap are ignored: after a tap accepted
                // at 10000, a tap at 11500 is dropped and one at 12000 opens the window. The time
                // is recorded only after the network and device checks pass.
                long now = System.currentTimeMillis();
                if (now < mLocationLastClickTime + LOCATION_CLICK_TAP_FREQUENCE_THRESHOLD_MILLIS) {
                    return false;
                }
                mLocationLastClickTime = now;

                // A new window is made for each accepted tap and marked for auto-backup before
                // anything else is set on it.
                mMoveFileWindow = new MoveFileWindow(mMyDeviceActivity);
                mMoveFileWindow.setIsForAutobackup(true);
                mMoveFileWindow.updateWindow();

                // The guest device, cache, start folder and move type are all set before the
                // window is shown, so it opens at the device's root upload folder in
                // folder-selection mode, anchored to this fragment's view.
                DeviceManager.getInstance().setGuestDevice(mEnabledDevice);
                WdFile rootUploadFolder = mEnabledDevice.getRootUploadFolder();
                mMyDeviceActivity.getMoveFileSystem().clearLruCache();
                mWdFileManager.getMoveFileSystem(mEnabledDevice).setCurrentFolder(rootUploadFolder);
                mWdFileManager.getMoveType().set(GlobalConstant.MoveType.SELECT_FOLDER);
                mWdFileManager.getCurrentList().set(GlobalConstant.MoveType.SELECT_FOLDER);
                mMoveFileWindow.showMoveWindow(v,GlobalConstant.MoveType.FILE_LIST,true);
                mMoveFileWindow.updateTitle();
                mMoveFileWindow.setActivityToShowDialogOn(getActivity());
                mMoveFileWindow.setOnMoveFileWindowListener(new MoveFileWindow.OnMoveFileWindowListener() {
                    @Override
                    public void onShowing() {
                    }

                    @Override
                    public void onDismiss() {
                        // When the window closes, the location summary is rebuilt from the
                        // device's autoUploadPath.
                        updateLocationPreferenceSummary(preference, mEnabledDevice);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                return false;
            }

        });

        // The checkbox has already toggled when this runs, so isChecked is the new state. If it is
        // checked but storage permission is missing, the permission is requested and the else
        // branch records backup as off.
        backupTurnOnOffPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                if(Boolean.valueOf(((CheckBoxPreference)preference).isChecked())
                   && isPermissionsCheckDone()) {
                    onAutobackupEnabled(true);
                }else {
                    Log.d(TAG, "Autobackup turned off so stopping JobScheduler");
                    // A running backup job is sent the local broadcast "actionDownloadFinished"
                    // before the device flag is cleared.
                    if(AutoBackupUtil.isJobServiceOn(mMyDeviceActivity)) {
                        LocalBroadcastManager.getInstance(mMyDeviceActivity)
                                .sendBroadcast(new Intent("actionDownloadFinished"));
                    }
                    onAutobackupEnabled(false);
                }
                return false;
            }
        });

        mBackupNetworkStatusPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Checking opens the confirm dialog, which decides the stored setting; unchecking
                // stores WIFI_ONLY at once.
                if (mBackupNetworkStatusPref.isChecked()) {
                    showConfirmDialog(mBackupNetworkStatusPref);
                } else {
                    mBackupNetworkStatusPref.setChecked(false);
                    AutoBackupManager.setBackupNetworkSetting(mMyDeviceActivity, AutoBackupManager.WIFI_ONLY);
                    mBackupNetworkStatusPref.setSummary(R.string.setting_willnot_backup_plan);
                }

                return false;
            }
        });

        // Values are the position strings from entryValues. Switching clears and saves the old
        // device's flag, then sets and saves the new one, enables location, and enables the
        // network preference unless isKorraDevice() is true. The on/off checkbox and its summary
        // are not changed here.
        devicePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String oldValue = devicePreference.getValue();
                String value = (String) newValue;
                int oldIndex = Integer.valueOf(oldValue);
                int newIndex = Integer.valueOf(value);
                if (oldIndex != newIndex) {
                    if (mEnabledDevice != null) {
                        mEnabledDevice.autoUpload = false;
                        mDatabaseAgent.update(mEnabledDevice);
                    }
                    mEnabledDevice = mDevices.get(newIndex);
                    if (mEnabledDevice == null)
                        return false;

                    mEnabledDevice.autoUpload = true;
                    mDatabaseAgent.update(mEnabledDevice);
                    updateDevicePreferenceSummary(devicePreference, mEnabledDevice);
                    updateLocationPreferenceSummary(locationPreference, mEnabledDevice);
                    locationPreference.setEnabled(true);
                    if (mEnabledDevice.isKorraDevice()) {
                        mBackupNetworkStatusPref.setEnabled(false);
                    } else {
                        mBackupNetworkStatusPref.setEnabled(true);
                    }
                    // Returning true lets the ListPreference keep the new value; choosing the same
                    // position returns false and changes nothing.
                    return true;
                }
                return false;
            }
        });

        // Setup the toolbar with back button to go back to setttings fragment
        SettingPreferenceActivity.setupToolbar(getActivity(), v.findViewById(android.R.id.list), 1,
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });


        return v;
    }

    /**
     * From Android M on, READ_EXTERNAL_STORAGE must be granted at run time; if it is missing, a
     * request with the auto-backup request code goes through the settings activity and the result
     * is false. Below M this is always true.
     */
    private boolean isPermissionsCheckDone() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(ContextCompat.checkSelfPermission(mMyDeviceActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                mSettingPrefActivity.checkAndRequestPermission(GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_AUTOBACKUP);
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * The positive button stores MOBILE_DATA and the negative button stores WIFI_ONLY. The dismiss
     * listener then reads the stored value back into the checkbox and summary, so a dialog closed
     * any other way shows whatever setting was stored before.
     */
    private void showConfirmDialog(final CheckBoxPreference backupNetworkStatus) {
        try {
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    AutoBackupManager.setBackupNetworkSetting(getActivity(), AutoBackupManager.MOBILE_DATA);
                    dialogInterface.dismiss();
                }
            };

            DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    AutoBackupManager.setBackupNetworkSetting(getActivity(), AutoBackupManager.WIFI_ONLY);
                    dialogInterface.dismiss();
                }
            };

            String syncAlertMsg = this.getString(R.string.auto_sync_alert_dialog_info);
            Dialog dialog = DialogUtils.makeConfirmDialogExt(getActivity(),
                    getString(R.string.new_app_name), syncAlertMsg, positiveListener,
                    negativeListener);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    boolean checked = AutoBackupManager.getBackupNetWorkSetting(getActivity()) == AutoBackupManager.MOBILE_DATA;
                    backupNetworkStatus.setChecked(checked);
                    if (checked) {
                        backupNetworkStatus.setSummary(R.string.setting_will_backup_plan);
                    } else {
                        backupNetworkStatus.setSummary(R.string.setting_willnot_backup_plan);
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * An empty autoUploadPath gives the device type's upload root, a slash and the phone's name
     * from PhoneInfoUtils; otherwise the stored path is shown. enabledDevice must not be null.
     */
    private void updateLocationPreferenceSummary(Preference preference, Device enabledDevice) {
        if (TextUtils.isEmpty(enabledDevice.autoUploadPath)) {
            preference.setSummary(enabledDevice.deviceType.getUploadRootPath() + "/"
                    + PhoneInfoUtils.getDeviceName(((WdFilesApplication) getActivity().getApplication()).getWdFileManager()));
        } else {
            preference.setSummary(enabledDevice.autoUploadPath);
        }
    }


    /**
     * The summary uses getDeviceName with a context rather than the raw deviceName field.
     */
    private void updateDevicePreferenceSummary(Preference preference, Device enabledDevice) {
        if (enabledDevice != null) {
            preference.setSummary(enabledDevice.getDeviceName(preference.getContext()));
        }
    }

    /**
     * The picker's summary is written before super.onDestroy(), and commit writes it
     * synchronously; onCreateView compares this text with deviceName values when no device has
     * autoUpload set.
     */
    @Override
    public void onDestroy() {
        ListPreference devicePreference = (ListPreference) findPreference(getString(R.string.pref_auto_backup_device_key));
        String deviceName  = devicePreference.getSummary().toString();
        SharedPreferences backuppref = getActivity().getSharedPreferences("BACKUP_OPTION", Context.MODE_PRIVATE);
        backuppref.edit().putString("AUTO_BACKUP_DEVICE_NAME", deviceName).commit();
        super.onDestroy();
    }

    /**
     * onAttach(Context) is called only from Android M on, and there it also reaches
     * onAttach(Activity).
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The version check keeps _onAttach from running twice on M and later, while older
        // releases, which call only this method, still record the activity.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            _onAttach(activity);
        }
    }

    /**
     * Any other host leaves mSettingPrefActivity null.
     */
    private void _onAttach(Context context) {
        if(context instanceof SettingPreferenceActivity) {
            mSettingPrefActivity = (SettingPreferenceActivity) context;
        }
    }

    // Check if the popup window(only when shown) is visible
    @Override
    public boolean onBackPressed() {
        // Back first closes a visible folder window and returns true so the host does not navigate
        // away; otherwise false lets the host handle it.
        if (mMoveFileWindow != null && mMoveFileWindow.getPopupWindow() != null
                && mMoveFileWindow.getPopupWindow().isShowing()) {
            mMoveFileWindow.onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Called from the toggle and also through SettingPreferenceActivity.BackupClickedListener.
     * With a selected device, the DeviceManager status, the device flag, the database row and the
     * location preference all follow the new state. mWdFileManager and mDatabaseAgent must already
     * be set.
     */
    @Override
    public void onAutobackupEnabled(boolean enabled) {
        backupTurnOnOffPreference.setSummary(enabled ? R.string.setting_willbe_backup : R.string.setting_willnot_backup);
        if (mEnabledDevice != null) {
            DeviceManager.getInstance().setAutoUploadStatus(enabled);
            mEnabledDevice.autoUpload = enabled;
            mDatabaseAgent.update(mEnabledDevice);
            locationPreference.setEnabled(enabled);
        }
        // The network preference is enabled by the same rule as in onCreateView: backup on, a
        // device selected, and isKorraDevice() false.
        boolean isKorraDevice = enabled && mEnabledDevice != null && !mEnabledDevice.isKorraDevice();
        mBackupNetworkStatusPref.setEnabled(isKorraDevice);

        com.selrovik.wd2go.Configuration config = mWdFileManager.getConfiguration();
        if (config != null) {
            // The information dialog is shown the first time backup is turned on and the
            // configuration then records it as shown, so later enables skip it; without a
            // configuration no dialog appears.
            if (enabled && !config.isBackupInfoDialogShown()) {
                DialogUtils.showDialog(mSettingPrefActivity,
                        null,
                        getString(R.string.auto_backup),
                        getString(R.string.backup_default_folder_info_msg),
                        null);
                mWdFileManager.getConfiguration().setBackupDialogShown(true);
            }
        }
    }


}
