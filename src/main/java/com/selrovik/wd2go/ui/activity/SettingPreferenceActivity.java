/*
 * Builds and runs the app's settings screen from the preference_setting XML. Each entry is tied to
 * a click or change listener that opens a dialog, starts an activity, pushes a fragment over the
 * list, or runs an AsyncLoader background job. onCreate finds the entries, fills the cache size
 * choices from the storage size, and hides the entries that do not apply; the listeners, the
 * confirm dialogs and onSharedPreferenceChanged then share the cache, cache size and security code
 * state, with earlier values kept in fields so a cancelled or rejected change can be written back.
 * Result flags from clearing the cache, or the unlink code, reach the caller through setResult.
 * Storage permission for auto backup runs from checkAndRequestPermission through
 * onRequestPermissionsResult and onActivityResult, which report to the backup options fragment
 * found by its tag.
 */
package com.selrovik.wd2go.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.Configuration;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.autobackup.AutoBackupManager;
import com.selrovik.wd2go.autobackup.ExternalStorageStateUtil;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.notification.NotificationManager;
import com.selrovik.wd2go.receiver.WD2goBroadcastReceiver;
import com.selrovik.wd2go.ui.fragment.preference.BackupOptionsPreferenceFragment;
import com.selrovik.wd2go.ui.fragment.preference.LicensePreferenceFragment;
import com.selrovik.wd2go.ui.widget.CustomAppChooser;
import com.selrovik.wd2go.ui.widget.DeviceUpgradeDialog;
import com.selrovik.wd2go.ui.widget.ShowConfirmAnalyticsDialog;
import com.selrovik.wd2go.util.AesCryptoUtils;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.PermissionsUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements OnSharedPreferenceChangeListener so that values the preference widgets write to the
 * shared preferences reach onSharedPreferenceChanged, but only between onResume, which registers
 * the listener, and onPause, which removes it.
 */
public class SettingPreferenceActivity extends AbstractPreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String tag = Log.getTag(SettingPreferenceActivity.class);

    /**
     * Result codes passed to setResult. CLEAR_RECENT and CLEAR_CACHE are separate bits and
     * CLEAR_BOTH is their OR (1 | 2 = 3), which matches how mClearResult gathers them with |=.
     * UNLINK_WDMYCLOUD is set on its own after an unlink and replaces whatever result was set
     * before it.
     */
    public static final int RESULT_CLEAR_RECENT = 1;
    public static final int RESULT_CLEAR_CACHE = 2;
    public static final int RESULT_CLEAR_BOTH = 3;
    public static final int RESULT_UNLINK_WDMYCLOUD = 4;

    /**
     * Devices offered by the backup options screen. initAutoUploadView rebuilds this list with
     * each device that isOrionDevice and not isAvatarDevice, and it is rebuilt again after an
     * account unlink.
     */
    List<Device> autoUploadDevices;

    DatabaseAgent dAgent;

    private CheckBoxPreference setSecurityCodePre;

    private Preference changePasscodePre;

    private ListPreference mScreenOrientation;

    private ListPreference mCacheListPre;

    private ListPreference mCacheSizeListPre;

    private Preference mClearCachePre;

    private Preference mAppVersionPref;

    private Preference mClearDefaultApp;

    private Preference mUnlinkWDMyCloudApp;

    private Preference mUpgradeFirmware;

    private Preference mAutoUploadPref;

    private ListPreference mDataPlanWarn;

    /**
     * Built once in onCreate and started from the OK button of the clear cache confirm dialog.
     */
    private AsyncLoader<Integer, Integer, Boolean> mClearCacheLoader;

    private Configuration mConfiguration;

    /**
     * Bit set of RESULT_CLEAR_* flags gathered while this screen is open; 0 means nothing was
     * cleared or the user cancelled.
     */
    private int mClearResult = 0;

    /**
     * Last accepted cache size entry value, a whole number in units of unitName. onResume
     * refreshes it and onSharedPreferenceChanged updates it on each accepted size; when a size
     * does not fit in free space, this value is written back to the list.
     */
    private String oldCacheSizeValue = "1";

    private String oldSyncValue = "1";

    /**
     * Cache on/off value captured before a change is saved, so the cancel button of the cache-off
     * confirm dialog can restore it.
     */
    private String oldCacheValue = "0";

    /**
     * Localized suffix of a gigabyte size, filled in by initLocalUnitName before the cache lists
     * are built. It labels the cache size entries and lets showCacheInfo recognise that an entry
     * is a size.
     */
    private String unitName = "GB";

    /**
     * Permissions still waiting for a grant. Entries are added before a request and removed once
     * granted, and the rationale dialog asks again with this same list.
     */
    private List<String> mRequiredPermissions = new ArrayList<String>();
    
    /**
     * Listener for preference backup options
     */
    private Preference.OnPreferenceClickListener mBackupOptionsClickListener = new Preference.OnPreferenceClickListener() {
        // Opens the backup options fragment only when at least one device qualifies; otherwise a
        // dialog says no devices are added. Returns false in both cases, so the click is reported
        // as not consumed.
        @Override
        public boolean onPreferenceClick(Preference preference) {
            //Open fragment only if there is atleast one Orion non-avatar device
            if (autoUploadDevices != null && autoUploadDevices.size() > 0) {
                // Insets of the list content inside the screen, in the order left, top, right,
                // bottom, so a fragment added over android.R.id.content can line up with the list.
                // Example: list padding left 16 plus parent padding left 8 plus a parent left
                // margin of 4 gives 28.
                int[] listViewPadding = new int[]{
                        0, // Left
                        0, // Top
                        0, // Right
                        0, // Bottom
                };

                // The list view's parent is cast to ViewGroup; its own padding adds to the list's
                // padding on each side.
                ViewGroup parent = (ViewGroup) getListView().getParent();
                listViewPadding[0] += (getListView().getPaddingLeft()  // List view padding
                        + parent.getPaddingLeft()); // Padding of immediate parent (get's relative
                                                    // view dimensions)
                listViewPadding[1] += (getListView().getPaddingTop() + parent.getPaddingTop());
                listViewPadding[2] += (getListView().getPaddingRight() + parent.getPaddingRight());
                listViewPadding[3] += (getListView().getPaddingBottom() + parent.getPaddingBottom());

                // Margins are added only when the parent is a LinearLayout and its layout params
                // are present; other parent types contribute padding alone.
                if (parent instanceof LinearLayout) {

                    // If parent is a linear layout, it might have a margin set to it
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) parent
                            .getLayoutParams();

                    if (layoutParams != null) {
                        listViewPadding[0] += layoutParams.leftMargin;
                        listViewPadding[1] += layoutParams.topMargin;
                        listViewPadding[2] += layoutParams.rightMargin;
                        listViewPadding[3] += layoutParams.bottomMargin;
                    }

                }

                // The fragment gets the sorted device list, the my-device activity held by the
                // application (which may be null) and the computed insets.
                BackupOptionsPreferenceFragment fragment = BackupOptionsPreferenceFragment
                        .newInstance(autoUploadDevices,
                                mApplication.getMyDeviceActivity(),
                                listViewPadding);

                // Held weakly so onKeyDown can offer back presses to this fragment first without
                // keeping it in memory after it is gone.
                mNavigationListenerRef = new WeakReference<NavigationListener>(fragment);

                // The tag EnableBackupFragment is how the permission callbacks find this fragment
                // again, and addToBackStack lets onKeyDown pop it with the back key.
                getFragmentManager().beginTransaction().add(android.R.id.content, fragment,
                        "EnableBackupFragment").addToBackStack(null).commit();

            } else {
                DialogUtils.showDialog(SettingPreferenceActivity.this, null,
                        getString(R.string.devices),
                        getString(R.string.auto_upload_no_added_devices_description), null);
            }
            return false;

        }
    };

    private Preference.OnPreferenceClickListener clearCachePreListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            showConfirmationDialog();
            return false;
        }
    };

    private long lastUpTime;

    private int times;

    /**
     * Opens the debug settings after five taps on the version entry, each coming less than 800 ms
     * after the previous one. Trace: a first tap after a pause sets times to 0, the next four
     * raise it to 1, 2, 3 and 4, and at 4 it resets to 0 and calls debugSet. A slow tap at any
     * point starts the count over.
     */
    private Preference.OnPreferenceClickListener appVersionPreListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {

            long nowTime = System.currentTimeMillis();

            if (nowTime - lastUpTime < 800) {
                times++;
            } else {
                times = 0;
            }

            if (times >= 4) {
                times = 0;
                debugSet();
            }
            // Updated on every tap, so the 800 ms window is measured between consecutive taps, not
            // from the first tap of the series.
            lastUpTime = nowTime;
            return false;
        }
    };

    /**
     * With no stored security code the check box is being turned on, so type 0 opens code entry;
     * with a code, type 2 opens the turn-off flow. The check box state itself is synced again from
     * the stored code in onResume when the code screen returns.
     */
    private Preference.OnPreferenceClickListener setSecurityCodePreListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (TextUtils.isEmpty(mConfiguration.getSecurityCode())) {
                launchActivity(0);
            } else {
                launchActivity(2);
            }
            return false;
        }
    };

    private Preference.OnPreferenceClickListener changePassCodePreListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            launchActivity(1);
            return false;
        }
    };

    /**
     * Shows the confirm dialog only when a default app choice is stored; an exception from the
     * check is logged and swallowed. Returns true, so the click counts as handled.
     */
    private Preference.OnPreferenceClickListener clearDefaultAppListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            try {
                boolean hasDefSet = CustomAppChooser.haveDefaultSettingStored(SettingPreferenceActivity.this);
                if (hasDefSet) {
                    showClearDefaultAppConfirmDialog();
                }
            } catch (Exception e) {
                Log.d(tag, "clearDefaultApp exception ", e);
            }
            return true;
        }
    };

    /**
     * Reads the encrypted user name stored under wdmycloud.input1, with an empty string when
     * absent, and decrypts it. The unlink dialog opens only when the decrypted name is not empty,
     * the same test initForProfessional uses to hide this entry.
     */
    private  Preference.OnPreferenceClickListener unlinkWDMyCloudApp = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            SharedPreferences preferences = mConfiguration.getDefaultSharedPreferences();
            String encrypedUserName = preferences.getString("wdmycloud.input1", "");
            String userName = AesCryptoUtils.decrypt(encrypedUserName);
            if (!StringUtils.isEmpty(userName)) {
                showUnlinkWDMyCloudAccount();
            }
            return true;
        }
    };
    
    /**
     * Without connectivity an error dialog is shown and nothing else happens. Otherwise a loader
     * collects the devices that need an upgrade on a background thread and, on the UI thread,
     * shows the upgrade dialog for the ones this user administers. Any exception while building or
     * starting the loader is logged.
     */
    private Preference.OnPreferenceClickListener upgradeFirmware = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            try {
                if (!mWdFileManager.getNetworkManager().hasConnectivity()) {
                    DialogUtils.error(SettingPreferenceActivity.this, null,
                            getString(R.string.alert_no_network_msg), null);
                    return false;
                }
                AsyncLoader<Integer, Integer, List<Device>> getFw = new AsyncLoader<Integer, Integer, List<Device>>(
                        SettingPreferenceActivity.this, R.string.upgrade_firmware) {

                    @Override
                    protected List<Device> doInBackground(Integer... params) {
                        // Starts empty and stays empty when the file manager is null or the lookup
                        // throws, which onPostExecute then reports as no newer firmware.
                        List<Device> upDevices = new ArrayList<Device>();
                        try {
                            if (mWdFileManager != null) {
                                upDevices.addAll(
                                        mWdFileManager.showDialogForUpgradeDevices(
                                                mWdFileManager.getDevices(), true));
                            }
                        } catch (Exception e) {
                            Log.e(tag, "get device firmware exception ", e);
                        }
                        return upDevices;
                    }

                    @Override
                    protected void onPostExecute(List<Device> upDevices) {
                        try {
                            if (upDevices == null || upDevices.isEmpty()) {
                                Toast.makeText(mActivity,
                                        R.string.no_newer_firmware,
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Nothing is shown while deviceUpgradeDialog is null. The file
                            // manager's selected upgrade list is cleared and refilled with admin
                            // devices only, so a device needing an upgrade that is not
                            // administered here is dropped.
                            if (deviceUpgradeDialog != null) {
                                mWdFileManager.getSelectedUpgradeDevices().clear();
                                for (Device device : upDevices) {
                                    if (device.isAdmin) {
                                        mWdFileManager.getSelectedUpgradeDevices().add(device);
                                    }
                                }
                                // The progress listener comes from the application's my-device
                                // activity when there is one; otherwise null is passed to the
                                // dialog.
                                WdProgressBarListener upgradeListener = null;
                                if (mApplication.getMyDeviceActivity() != null) {
                                    upgradeListener =
                                            mApplication.getMyDeviceActivity().mUpgradeListener;
                                }
                                List<Device> upList = mWdFileManager.getSelectedUpgradeDevices();
                                // Reached with a non-empty upDevices, so an empty admin list means
                                // upgrades exist only on devices this user does not administer,
                                // and a toast says so instead of opening the dialog.
                                if (upList.isEmpty()) {
                                    //we have found upgrade device but local may not admin
                                    Toast.makeText(mActivity,
                                            R.string.firmware_not_admin,
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    deviceUpgradeDialog.showDeviceUpgradeDialog(upList,
                                            upgradeListener);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(tag, "show device upgrade dialog exception ", e);
                        }
                    }
                };
                getFw.execute();
            } catch (Exception e) {
                Log.w(tag, "showConfirm->ok", e);
            }
            return false;
        }
    };

    /**
     * Returns true on every path, so the chosen value is saved by the preference itself. Turning
     * the cache off opens a confirm dialog whose buttons later keep or roll back that value;
     * turning it on shows the size and clear entries again.
     */
    private Preference.OnPreferenceChangeListener cacheChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            Log.i(tag, "onPreferenceChange.cache :" + newValue);

            // Captured before the new value is saved, so it is the value the cancel button of the
            // cache-off dialog puts back.
            oldCacheValue = mCacheListPre.getValue();

            int newCacheValue = Integer.parseInt(newValue.toString());

            // Choosing the value already set does nothing further.
            if (Integer.parseInt(oldCacheValue) == newCacheValue) {
                return true;
            }

            try {

                if (Integer.parseInt(newValue.toString()) == GlobalConstant.CACHE_OFF) {

                    showCacheConfirmDialog();

                } else if (Integer.parseInt(newValue.toString()) == GlobalConstant.CACHE_ON) {

                    // The on case selects entry index 0 and shows that entry's label as the
                    // summary, then adds the size and clear entries back to the screen.
                    mCacheListPre.setValueIndex(0);
                    String newText = (String) mCacheListPre.getEntry();
                    mCacheListPre.setSummary(newText);
                    SettingPreferenceActivity.this.getPreferenceScreen().addPreference(
                            mCacheSizeListPre);
                    SettingPreferenceActivity.this.getPreferenceScreen().addPreference(
                            mClearCachePre);
                }

            } catch (Exception e) {

                Log.i(tag, e.getMessage(), e);

            }

            return true;
        }
    };

    // Add AlertDialog Flag,It will prevent repeated occurrence of dialog
    private AlertDialog alertDialog;
    /**
     * Warns when the chosen size is below the cache already in effect, but still returns true so
     * the value is saved; the free-space check comes afterwards in onSharedPreferenceChanged once
     * the value is written.
     */
    private Preference.OnPreferenceChangeListener cacheSizeChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            Log.i(tag, "onPreferenceChange.cache size:" + newValue);
            try {
                // Entry values are whole gigabytes: 2 becomes 2 * 1024 * 1024 * 1024 = 2147483648
                // bytes. The 1024L factors move the product into long arithmetic so sizes of 2 or
                // more do not overflow int.
                long newCacheSize = Integer.parseInt(newValue.toString()) * 1024L * 1024L * 1024L;
                long effectiveCacheSize = mWdFileManager.getGlobalEffectiveCacheSize();
                if ( newCacheSize < effectiveCacheSize) {
                    // Kept in alertDialog so onSharedPreferenceChanged can see that a warning is
                    // already showing and not open a second one.
                    alertDialog = DialogUtils.warnExt(SettingPreferenceActivity.this,
                            getString(R.string.warn) , getString(R.string.CachedFileLargeThanSetting), null);
                }
            } catch (Exception e) {

                Log.i(tag, e.getMessage(), e);

            }

            return true;
        }
    };

    /**
     * Takes the new value as an entry index: setValueIndex(n) selects the n-th entry value and the
     * summary shows its label, which matches the choice only while each entry value equals its
     * index, such as values 0, 1, 2.
     */
    private Preference.OnPreferenceChangeListener dataPlanWarnChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // A number outside the entry range makes setValueIndex throw, which is logged; true is
            // still returned, so the value is saved either way.
            int oldValue = Integer.parseInt(newValue.toString());

            try {

                mDataPlanWarn.setValueIndex(oldValue);

                CharSequence newText = mDataPlanWarn.getEntry();

                mDataPlanWarn.setSummary(newText);

            } catch (Exception e) {

                Log.e(tag, e.getMessage(), e);

            }

            return true;
        }
    };

    private Preference mLicensePref;
    private CheckBoxPreference mAnalyticsPref;

    /**
     * Analytics state read from the configuration at the end of onCreate and used to set the check
     * box.
     */
    private boolean mThirdPartyAnalyticsEnabledInitialValue;

    /**
     * Uses the same inset calculation as the backup options listener, then adds the license
     * fragment over android.R.id.content onto the back stack. It gets no tag and is not stored as
     * the navigation listener, so a back press simply pops it.
     */
    private Preference.OnPreferenceClickListener mLicenseListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            int[] listViewPadding = new int[]{
                    0, // Left
                    0, // Top
                    0, // Right
                    0, // Bottom
            };

            ViewGroup parent = (ViewGroup) getListView().getParent();
            listViewPadding[0] += (getListView().getPaddingLeft()  // List view padding
                    + parent.getPaddingLeft()); // Padding of immediate parent (get's relative view
                                                // dimensions)
            listViewPadding[1] += (getListView().getPaddingTop() + parent.getPaddingTop());
            listViewPadding[2] += (getListView().getPaddingRight() + parent.getPaddingRight());
            listViewPadding[3] += (getListView().getPaddingBottom() + parent.getPaddingBottom());

            if (parent instanceof LinearLayout) {

                // If parent is a linear layout, it might have a margin set to it
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) parent
                        .getLayoutParams();

                if (layoutParams != null) {
                    listViewPadding[0] += layoutParams.leftMargin;
                    listViewPadding[1] += layoutParams.topMargin;
                    listViewPadding[2] += layoutParams.rightMargin;
                    listViewPadding[3] += layoutParams.bottomMargin;
                }

            }

            LicensePreferenceFragment fragment = LicensePreferenceFragment.newInstance(listViewPadding);

            getFragmentManager().beginTransaction().add(android.R.id.content, fragment)
                    .addToBackStack(null).commit();

            return false;
        }
    };

    /**
     * Refreshes the summary from the stored configuration, not from newValue, and opens the
     * confirm dialog for the requested state. The dialog's cancel listener checks the box again
     * when it is unchecked, so cancelling leaves analytics shown as on. Returns true, so the check
     * box change is kept.
     */
    private Preference.OnPreferenceChangeListener mAnalyticsListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (newValue != null) {
                // The check box passes a Boolean, whose text is true or false, so valueOf gives
                // the requested state.
                boolean analyticsEnabled = Boolean.valueOf(newValue.toString());
                updateSummaryForAnalytics();
                showConfirmDialog(mConfiguration, analyticsEnabled, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!mAnalyticsPref.isChecked()) {
                            mAnalyticsPref.setChecked(true);
                        }
                    }
                });
            }

            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A single try covers setup: if any step throws, it is logged and the remaining steps
        // inside the block are skipped, while the analytics and padding steps after the block
        // still run.
        try {
            super.onCreate(savedInstanceState);
            // Every listener below reads this configuration, so it is fetched right after
            // super.onCreate and before any entry is wired.
            mConfiguration = mWdFileManager.getConfiguration();

            addPreferencesFromResource(R.xml.preference_setting);

            // Must run before setCacheList and showCacheInfo, which label and parse the size
            // entries with unitName; the returned value is not needed because the field is set.
            initLocalUnitName();
            
            initForProfessional();

            initListViewStyle();
            
            setActionBarTitle();

            setTitleColor(getResources().getColor(R.color.font1_color));

            // The summary shows the label of the stored cache choice.
            mCacheListPre = (ListPreference)findPreference("cache");
            setListPreference(mCacheListPre);
            mCacheListPre.setOnPreferenceChangeListener(cacheChangeListener);

            // set displayed value
            String newText = (String) mCacheListPre.getEntry();
            mCacheListPre.setSummary(newText);

            // setCacheList needs this entry, and the summary is set after it so the label comes
            // from the rebuilt list.
            mCacheSizeListPre = (ListPreference)findPreference("cache_size");
            setListPreference(mCacheSizeListPre);

            mClearCachePre = findPreference("clear_cache");

            // assign list for cache size preference
            setCacheList();

            String cacheSizeText = (String) mCacheSizeListPre.getEntry();
            mCacheSizeListPre.setSummary(cacheSizeText);

            mCacheSizeListPre.setOnPreferenceChangeListener(cacheSizeChangeListener);

            // The clear entry is found before showCacheInfo, which writes its summary.
            mClearCachePre.setOnPreferenceClickListener(clearCachePreListener);

            showCacheInfo();

            // Found before initAutoUploadView, which either hides this entry or attaches the
            // backup options click listener.
            mAutoUploadPref = findPreference(getString(R.string.pref_auto_backup_list_pref_key));
            initAutoUploadView();

            mAppVersionPref = findPreference("app_version");

            // Show real version name
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // When Log.DEBUG is set, B and the build_number string are added after the version
            // name.
            StringBuilder sumBd = new StringBuilder(packageInfo.versionName);
            if (Log.DEBUG.get()) {
                sumBd.append("B" + getResources().getString(R.string.build_number));
            }
            mAppVersionPref.setSummary(sumBd.toString());

            mAppVersionPref.setOnPreferenceClickListener(appVersionPreListener);

            // Clears the cache in the background. The result adds RESULT_CLEAR_CACHE to the flags
            // on success, and then the result is sent and the summary refreshed.
            mClearCacheLoader = new AsyncLoader<Integer, Integer, Boolean>(this,
                    R.string.clear_cache) {

                @Override
                protected Boolean doInBackground(Integer... params) {
                    try {
                        //Remove auto backup related caches and associate markers
                        List<WdActivity> list = mWdFileManager.getWdActivityList("root");
                        if (list != null && list.size() > 0) {
                            for (WdActivity activity : list) {
                                if (StringUtils.isEquals(activity.activityType, "Save as")
                                        && activity.downloadStatus != 0) {
                                    FileUtils.deleteAll(activity.getDownloadedFile());
                                }
                                if (StringUtils.isEquals("root", activity.groupId) && !TextUtils
                                        .isEmpty(activity.uploadDeviceId)) {
                                    List<WdActivity> sonsList = mWdFileManager.getWdActivityListByGroupId(activity.id);
                                    if (sonsList != null && !sonsList.isEmpty()) {
                                        AutoBackupManager.clearBackupDevice(activity.uploadDeviceId);
                                    } else {
                                        //Counts the number of failed attempts
                                        int count = 0;
                                        // A missing map entry counts as 0, so the first failure
                                        // stores 1 and the next one 2.
                                        if (AutoBackupManager.deviceUploadFailCountMap.get(activity.uploadDeviceId) != null) {
                                            count = AutoBackupManager.deviceUploadFailCountMap.get(activity.uploadDeviceId);
                                        }
                                        count++;
                                        AutoBackupManager.deviceUploadFailCountMap.put(activity.uploadDeviceId, count);
                                    }
                                }
                            }
                        }
                        //Clear cached files and associate markers
                        mWdFileManager.clearCache(null);
                        // true once clearCache returns; any exception on the way is logged and
                        // gives false.
                        return true;
                    } catch (Exception e) {
                        Log.e(tag, e.getMessage(), e);
                    }
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // Only a true result adds the cache bit, and setResultToUiActivity and
                    // showCacheInfo run for both outcomes.
                    if (result != null && result) {
                        mClearResult |= RESULT_CLEAR_CACHE;
                    }
                    setResultToUiActivity();

                    showCacheInfo();
                }
            };

            // Both the license entry and the analytics check box are found by keys from string
            // resources and not by literal keys.
            mLicensePref = findPreference(getString(R.string.pref_license_key));
            mLicensePref.setOnPreferenceClickListener(mLicenseListener);

            mAnalyticsPref = (CheckBoxPreference) findPreference(getString(R.string.pref_analytics_key));
            mAnalyticsPref.setOnPreferenceChangeListener(mAnalyticsListener);

            // When the stored choice is CACHE_OFF, the size and clear entries are removed here;
            // the cache change listener and the confirm dialog add them back later.
            int cache = Integer.valueOf(mCacheListPre.getValue());
            if (cache == GlobalConstant.CACHE_OFF) {
                getPreferenceScreen().removePreference(mCacheSizeListPre);
                getPreferenceScreen().removePreference(mClearCachePre);
            }

            // Until this runs, the firmware listener's onPostExecute finds deviceUpgradeDialog
            // null and shows nothing beyond the no-newer-firmware toast.
            deviceUpgradeDialog = new DeviceUpgradeDialog(this);

        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }

        // Runs outside the try, after setup, so the check box and its summary reflect the stored
        // analytics state.
        mThirdPartyAnalyticsEnabledInitialValue = mConfiguration.isThirdPartyAnalyticsEnabled();

        mAnalyticsPref.setChecked(mThirdPartyAnalyticsEnabledInitialValue);
        updateSummaryForAnalytics();

        // Before Lollipop the list's padding is cleared to zero on all sides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ListView lv = (ListView) findViewById(android.R.id.list);
            if (lv != null) {
                lv.setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * The devices the backup options offer, as initAutoUploadView last built them.
     */
    public List<Device> getAutoUploadDevices() {
        return autoUploadDevices;
    }

    /**
     * Initialize the auto upload view
     */
    private void initAutoUploadView() {
        // Rebuilds the device list from scratch on each call, so the call made after unlinking
        // drops the devices that were deleted.
        WdFileManager wdm = mApplication.getWdFileManager();
        List<Device> devices = wdm.getDevices();
        dAgent = wdm.getDatabaseAgent();
        autoUploadDevices = new ArrayList<Device>();

        Iterator<Device> deviceIterator = devices.iterator();

        while (deviceIterator.hasNext()) {
            Device device = deviceIterator.next();

            if (device.isOrionDevice() && !device.isAvatarDevice()) {
                autoUploadDevices.add(device);
            }
        }

        // The entry is hidden in demo mode even when devices qualify. When shown, the list is
        // sorted before the click listener can hand it to the fragment.
        if (autoUploadDevices.isEmpty() || mApplication.mIsDemo.get()) {
            getPreferenceScreen().removePreference(mAutoUploadPref);
        } else {
            CompareUtils.sortDeviceList(autoUploadDevices);
            mAutoUploadPref.setOnPreferenceClickListener(mBackupOptionsClickListener);
        }

    }

    /**
     * Checks and requests specified permissions to be granted to the app.
     * @param requestCode
     */
    public void checkAndRequestPermission(int requestCode) {

        // Request for READ_EXTERNAL_STORAGE permission.
        if (!mRequiredPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // The contains check keeps repeated calls from adding storage twice.
            mRequiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        // The request code comes back in onRequestPermissionsResult, where it decides whether a
        // grant turns auto backup on.
        ActivityCompat.requestPermissions(this,
                mRequiredPermissions.toArray(new String[mRequiredPermissions.size()]), requestCode);
    }


    /**
     * Handles each returned permission in turn. A denial that can still show a rationale gets an
     * explanation dialog whose OK asks again; a denial without one offers the app's system
     * settings page. Cancelling either dialog unchecks and turns off backup in the fragment. A
     * grant removes the permission from the pending list and, for storage under the auto-backup
     * code, turns backup on.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,@NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array does nothing.
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {

                switch (grantResults[i]) {
                    case PackageManager.PERMISSION_DENIED:
                        // rationale can still be shown; otherwise the permission is permanently denied
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {

                            // Only storage denials get the rationale dialog; other permissions
                            // denied with a rationale available produce no dialog.
                            if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                CharSequence msg = PermissionsUtils.getMessage(this, GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_AUTOBACKUP);

                                new android.app.AlertDialog.Builder(this)
                                        .setTitle(R.string.permission_required)
                                        .setMessage(msg)
                                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                                            // Asks again with the same pending list and the
                                            // original request code, so the result returns here.
                                            public void onClick(DialogInterface dialog, int which) {

                                                //request permission again
                                                ActivityCompat.requestPermissions(SettingPreferenceActivity.this,
                                                        mRequiredPermissions.toArray(
                                                                new String[mRequiredPermissions.size()]), requestCode);
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int which) {

                                                //do nothing and dismiss dialog
                                                dialog.dismiss();

                                                // Null when the backup options fragment is not on
                                                // screen, in which case only the dialog is
                                                // dismissed.
                                                BackupOptionsPreferenceFragment fragment = (BackupOptionsPreferenceFragment)
                                                        getFragmentManager().findFragmentByTag("EnableBackupFragment");

                                                if (fragment != null) {
                                                    fragment.backupTurnOnOffPreference.setChecked(false);
                                                    fragment.onAutobackupEnabled(false);
                                                }

                                            }
                                        })
                                        .show();

                            }
                        }
                        else {

                            // No rationale can be shown, so the only way forward is the app's
                            // details page in system settings.
                            new android.app.AlertDialog.Builder(this)
                                    .setTitle(R.string.permission_required)
                                    .setMessage(getText(R.string.navigate_to_settings_info_storage))
                                    .setPositiveButton(getString(R.string.settings_tab), new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {

                                            // Opens the details page for this package; using
                                            // startActivityForResult with the same request code
                                            // lets onActivityResult check the permission again on
                                            // return.
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                                            intent.setData(uri);
                                            startActivityForResult(intent, requestCode);

                                        }
                                    })
                                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {

                                            //do nothing and dismiss dialog
                                            dialog.dismiss();

                                            BackupOptionsPreferenceFragment fragment = (BackupOptionsPreferenceFragment)
                                                    getFragmentManager().findFragmentByTag("EnableBackupFragment");

                                            if (fragment != null) {
                                                fragment.backupTurnOnOffPreference.setChecked(false);
                                                fragment.onAutobackupEnabled(false);
                                            }

                                        }
                                    })
                                    .show();
                        }
                        break;

                    case PackageManager.PERMISSION_GRANTED:
                        // Removing the granted permission keeps later requests from including it.
                        mRequiredPermissions.remove(permissions[i]);

                        // when READ_EXTERNAL_STORAGE permission is granted, set autobackup as enabled
                        if(permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                                requestCode == GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_AUTOBACKUP){
                            // Backup is turned on only for the auto-backup request code; a storage
                            // grant under any other code only clears the pending entry.
                            BackupOptionsPreferenceFragment fragment = (BackupOptionsPreferenceFragment)
                                    getFragmentManager().findFragmentByTag("EnableBackupFragment");

                            if (fragment != null) {
                                fragment.onAutobackupEnabled(true);
                            }
                        }
                        break;

                }
            }
        }
    }

    /**
     * On return from the system settings page opened with the auto-backup code, storage permission
     * is checked again and, when granted, backup is turned on in the fragment if it is still on
     * screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check if permissions are granted after returning from the settings screen.
        if (requestCode == GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_AUTOBACKUP && isPermissionGranted()){

            BackupOptionsPreferenceFragment fragment = (BackupOptionsPreferenceFragment)
                    getFragmentManager().findFragmentByTag("EnableBackupFragment");

            if (fragment != null) {
                fragment.onAutobackupEnabled(true);
            }
        }
    }

    /**
     * Besides answering, removes storage from the pending list when it is granted, so a later
     * request leaves it out.
     */
    private boolean isPermissionGranted() {

        if(ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            mRequiredPermissions.remove(Manifest.permission.READ_EXTERNAL_STORAGE);
            return true;
        }
        else
            return false;

    }

    /**
     * Builds the cache size choices from the levels ExternalStorageStateUtil gives for the total
     * storage size. Example: levels 1, 2, 4 with unitName GB give labels "1 GB", "2 GB", "4 GB"
     * and values "1", "2", "4". A size of 0 or less leaves the list from the XML untouched.
     */
    private void setCacheList() {

        try {

            long sdCardTotalSize = mWdFileManager.getSdcardSize();

            if (sdCardTotalSize > 0) {

                int[] loopResults = ExternalStorageStateUtil.getCacheLevels(sdCardTotalSize);

                ArrayList<String> entries = new ArrayList<String>(4);
                ArrayList<String> entryValues = new ArrayList<String>(4);

                for (int i : loopResults) {

                    entries.add(i + " " + unitName);
                    entryValues.add(String.valueOf(i));

                }

                // toArray fills and returns the given 4-slot array when the level count fits in
                // it; with more levels it returns a new array of the exact size.
                String[] entriesAllTypes = entries.toArray(new String[4]);
                String[] entryValuesAllTypes = entryValues.toArray(new String[4]);

                mCacheSizeListPre.setEntries(entriesAllTypes);
                mCacheSizeListPre.setEntryValues(entryValuesAllTypes);

                // When the stored size has no entry in the new list, for example a stored 8 with
                // levels 1, 2, 4, the first level becomes the default and is selected and saved.
                if (mCacheSizeListPre.getEntry() == null
                        || mCacheSizeListPre.findIndexOfValue(mCacheSizeListPre.getValue()) == -1) {
                    mCacheSizeListPre.setDefaultValue(entryValuesAllTypes[0]);
                    mCacheSizeListPre.setValueIndex(0);
                }

            }

        } catch (Exception e) {
            Log.i(tag, e.getMessage(), e);
        }

    }

    /**
     * Sends the collected flags as the activity result; a later setResult, as after unlinking,
     * replaces it.
     */
    private void setResultToUiActivity() {

        showClearResult();//For developer debug only

        setResult(mClearResult);

    }

    /**
     * Wires the data plan, default app, unlink, firmware and security code entries and hides those
     * that do not apply. All of it sits in one try, so an exception leaves the later entries
     * without listeners.
     */
    private void initForProfessional() {
        try {
            mDataPlanWarn = (ListPreference)findPreference("data_plan_warn");
            setListPreference(mDataPlanWarn);
            mDataPlanWarn.setOnPreferenceChangeListener(dataPlanWarnChangeListener);
            String newText = (String) mDataPlanWarn.getEntry();
            mDataPlanWarn.setSummary(newText);
            // The data plan entry is removed when the configuration's EOS flag is set.
            if (mWdFileManager.getConfiguration().getEOSEnabledFlag()) {
                getPreferenceScreen().removePreference(mDataPlanWarn);
            }

            mClearDefaultApp = findPreference("clear_default_app");
            mClearDefaultApp.setOnPreferenceClickListener(clearDefaultAppListener);

            // Hidden when no default app choice is stored; the confirm dialog's buttons add or
            // remove it again after a clear.
            boolean haveDefaultApp = CustomAppChooser.haveDefaultSettingStored(this);
            if (!haveDefaultApp) {
                this.getPreferenceScreen().removePreference(mClearDefaultApp);
            }

            mUnlinkWDMyCloudApp = findPreference("unlink_wdmycloud_acct");
            mUnlinkWDMyCloudApp.setOnPreferenceClickListener(unlinkWDMyCloudApp);
            SharedPreferences preferences = mConfiguration.getDefaultSharedPreferences();
            String encryptedUserName = preferences.getString("wdmycloud.input1", "");
            String userName = AesCryptoUtils.decrypt(encryptedUserName);
            // Hidden when the decrypted user name is empty or the app is in demo mode.
            if (StringUtils.isEmpty(userName) || mApplication.mIsDemo.get()) {
                this.getPreferenceScreen().removePreference(mUnlinkWDMyCloudApp);
            }

            mUpgradeFirmware = findPreference("upgrade_firmware");
            mUpgradeFirmware.setOnPreferenceClickListener(upgradeFirmware);

            setSecurityCodePre = (CheckBoxPreference) findPreference("security_code_enable");

            setSecurityCodePre.setOnPreferenceClickListener(setSecurityCodePreListener);

            String securityCode = mConfiguration.getSecurityCode();

            changePasscodePre = findPreference("change_passcode");

            changePasscodePre.setOnPreferenceClickListener(changePassCodePreListener);

            // With no security code, the change passcode entry is disabled and given a gray title,
            // and setShouldDisableView(false) keeps the view from drawing itself disabled so the
            // gray span sets the look; the entry is then removed from the screen. With a code, it
            // is added.
            if (TextUtils.isEmpty(securityCode)) {
                changePasscodePre.setEnabled(false);
                Resources res = getResources();
                String change_peice_code = res.getString(R.string.change_passcode);
                Spannable spannable = new SpannableString(
                        change_peice_code);
                ForegroundColorSpan span = new ForegroundColorSpan(
                        Color.GRAY);
                spannable.setSpan(span, 0, spannable.length(), 0);
                changePasscodePre.setTitle(spannable);
                changePasscodePre.setShouldDisableView(false);
                getPreferenceScreen().removePreference(changePasscodePre);
            } else {
                getPreferenceScreen().addPreference(changePasscodePre);
            }

        } catch (Exception e) {

            Log.i(tag, e.getMessage(), e);
        }
    }

    /**
     * Writes the clear cache summary from two sizes: the cache in use and the room left. The room
     * starts as the storage free size; when the chosen size entry carries unitName, it becomes the
     * limit minus the cache in use, floored at 0. Example: limit 2 with 1.5 GiB in use leaves 0.5
     * GiB; 3 GiB in use gives 0.
     */
    private void showCacheInfo() {

        String cacheInfo = "";
        try {
            long realActiveCacheSize = mWdFileManager.getRealActiveCacheSize();
            long freeUsableSize = mWdFileManager.getSdcardFreeSize();
            try{
                // A missing entry label throws here; the exception is logged and the storage free
                // size stays as the figure shown.
                String itemName = mCacheSizeListPre.getEntry().toString();
                String itemValue = mCacheSizeListPre.getValue();
                if (!StringUtils.isEmpty(itemName) && !StringUtils.isEmpty(itemValue)
                        && itemName.contains(unitName)) {
                    freeUsableSize = Long.parseLong(itemValue) * 1024L * 1024L * 1024L
                            - realActiveCacheSize;
                    freeUsableSize = freeUsableSize <= 0 ? 0 : freeUsableSize;
                }

            } catch (Exception e) {
                Log.e(tag, "caculate cache exception ", e);
            }
            // Fills the two placeholders of clear_cache_instruction; a zero size is shown as 0
            // followed by unitName instead of the formatter's own text.
            cacheInfo = String.format(getString(R.string.clear_cache_instruction),
                    realActiveCacheSize == 0 ? "0" + unitName
                            : Formatter.formatFileSize(this, realActiveCacheSize), freeUsableSize == 0 ? "0" + unitName
                    : Formatter.formatFileSize(this, freeUsableSize));
            Log.d(tag, cacheInfo);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
        // When anything above fails, cacheInfo is still the empty string and the summary is
        // cleared.
        mClearCachePre.setSummary(cacheInfo);

    }

    /**
     * Opens a confirm dialog. OK runs a loader that deletes each stored device with emailAccount
     * set, clearing the host or guest device in DeviceManager when it is among them. Then, on the
     * UI thread, it clears the push token on a new thread, removes the stored account keys, resets
     * notification prefs, hides the unlink entry, rebuilds the backup device list and sets
     * RESULT_UNLINK_WDMYCLOUD.
     */
    private void showUnlinkWDMyCloudAccount(){
        try {
            DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        AsyncLoader<Integer, Integer, Boolean> unlinkAccount = new AsyncLoader<Integer, Integer, Boolean>(
                                SettingPreferenceActivity.this, R.string.wdmycloud_acct_unlink) {

                            @Override
                            protected Boolean doInBackground(Integer... params) {
                                try {
                                    DeviceManager deviceManager = DeviceManager.getInstance();
                                    Device hostDevice = deviceManager.getHostDevice();
                                    Device guestDevice = deviceManager.getGuestDevice();
                                    DatabaseAgent dbAgent = mWdFileManager.getDatabaseAgent();
                                    List<Device> allDevices = dbAgent.getAllDevices(true);
                                    boolean isHostDev = false;
                                    boolean isGuestDev = false;
                                    // isHostDev and isGuestDev make each of host and guest be
                                    // cleared at most once while the loop deletes every
                                    // email-account device.
                                    for (Device d : allDevices) {
                                        if (d.emailAccount) {
                                            if (!isHostDev && hostDevice != null && hostDevice.equals(d)) {
                                                deviceManager.setHostDevice(null);
                                                isHostDev = true;
                                            }

                                            if (!isGuestDev && guestDevice != null && guestDevice.equals(d)) {
                                                deviceManager.setGuestDevice(null);
                                                isGuestDev = true;
                                            }
                                            mWdFileManager.deleteDevice(d);
                                        }
                                    }
                                    // The file manager's email device list is reset after the
                                    // deletes.
                                    mWdFileManager.setEmailDevices(null);
                                } catch (Exception e) {
                                    Log.e(tag, e.getMessage(), e);
                                    // onPostExecute does not read the result, so the same cleanup
                                    // runs after a failure.
                                    return false;
                                }
                                return true;
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                // The push token update runs on its own thread because
                                // onPostExecute is on the UI thread; its failures are only
                                // printed.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            mWdFileManager.updatePushToken(null, 3);
                                        }catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                                try {
                                    // The UI thread pauses 250 ms after starting that thread and
                                    // before clearing the stored keys; the thread is not waited on
                                    // beyond that.
                                    Thread.sleep(250);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                SharedPreferences sp = mConfiguration.getDefaultSharedPreferences();
                                SharedPreferences.Editor editor = sp.edit();
                                editor.remove("wdmycloud.input1");
                                editor.remove("wdmycloud.input2");
                                editor.remove("email_device_count");
                                // commit writes synchronously, so the keys are gone before the
                                // entry is hidden and the result is set.
                                editor.putBoolean("INITIAL_SHARING_SETUP_DONE", false);
                                editor.commit();
                                NotificationManager.getInstance(SettingPreferenceActivity.this).resetPref();
                                SettingPreferenceActivity.this.getPreferenceScreen().removePreference(mUnlinkWDMyCloudApp);

                                // Rebuilding the device list here removes the auto upload entry
                                // when no qualifying device remains.
                                SettingPreferenceActivity.this.initAutoUploadView();
                                SettingPreferenceActivity.this.setResult(RESULT_UNLINK_WDMYCLOUD);
                            }
                        };
                        unlinkAccount.execute();
                    } catch (Exception e) {
                        Log.w(tag, "showConfirm->ok", e);
                    }
                }
            };

            DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        Log.w(tag, "showConfirm->cancel", e);
                    }
                }
            };

            String msg = getString(R.string.wdmycloud_acct_unlink_warning);
            DialogUtils.makeConfirmDialogExt(this,
                    getString(R.string.wdmycloud_settings_title), msg, ok, cancel).show();
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }

    }

    /**
     * Runs the platform back handling directly, without the navigation listener and back stack
     * steps in onKeyDown.
     */
    protected void onBack() {
        super.onBackPressed();
    }

    public interface BackupClickedListener {
        void onAutobackupEnabled(boolean dontBackground);
    }

    /**
     * Lets a pushed fragment take a back press first; returning true means it used the press and
     * onKeyDown stops there.
     */
    public interface NavigationListener {
        boolean onBackPressed();
    }

    /**
     * Shows the analytics confirm dialog fragment under the tag AnalyticsDialog, passing true
     * along with the requested state and the cancel listener.
     */
    private void showConfirmDialog(Configuration configuration,
                                   boolean enabled,
                                   View.OnClickListener cancel) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ShowConfirmAnalyticsDialog.newInstance(
                configuration, true, enabled, cancel).show(ft, "AnalyticsDialog");
    }

    /**
     * Set when the backup options fragment is pushed; weak, so a popped fragment can be collected.
     */
    private WeakReference<NavigationListener> mNavigationListenerRef;

    /**
     * Back key order: the navigation listener first, then popping one back stack entry, and only
     * with an empty back stack the default handling. A pop restores the title when the stack is
     * now empty and broadcasts the media store trigger to WD2goBroadcastReceiver to update backup
     * counts.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            // Hand off back button press to the navigation listener if required
            if (mNavigationListenerRef != null && mNavigationListenerRef.get() != null &&
                    mNavigationListenerRef.get().onBackPressed()) {
                return true;
            }

            FragmentManager manager = getFragmentManager();
            if (manager.getBackStackEntryCount() > 0) {
                manager.popBackStackImmediate();
                setActionBarTitle();
                // update backup count list.
                Intent intent = new Intent(this, WD2goBroadcastReceiver.class);
                intent.setAction("com.selrovik.wd2go.action.MEDIA_STORE_OBSERVER_TRIGGER");
                sendBroadcast(intent);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Records the current cache size as the rollback value, then syncs the security code check box
     * and the configuration flag with whether a code is stored, so returning from the code screen
     * shows the stored state. Registers for preference changes last.
     */
    @Override
    protected void onResume() {
        try {

            super.onResume();

            if (mCacheSizeListPre != null) {

                oldCacheSizeValue = mCacheSizeListPre.getValue();

            }

            String securityCode = mConfiguration.getSecurityCode();
            if (setSecurityCodePre != null) {

                if (!TextUtils.isEmpty(securityCode)) {

                    setSecurityCodePre.setChecked(true);
                    mConfiguration.setSecurityCodeEnable(true);
                } else {

                    setSecurityCodePre.setChecked(false);
                    mConfiguration.setSecurityCodeEnable(false);

                }
            }

            // Registered here and removed in onPause, so preference writes are handled only while
            // the screen is resumed.
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();

            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }

    }

    /**
     * Reacts to saved preference values: orientation changes the requested screen orientation, a
     * cache size is accepted or rolled back against free storage, and any other key sets
     * security_code_enable from whether a code is stored. Exceptions are logged.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        try {

            Log.d(tag, "key = " + key);

            if ("screen_orientation".equals(key)) {
                mScreenOrientation.setSummary(mScreenOrientation.getEntry());
                mConfiguration.setupAppConfiguration();

                // setupAppConfiguration reloads the orientation first: 0 asks for landscape, 1 for
                // portrait, and any other value follows the sensor.
                if (mConfiguration.orientation == 0) {

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                } else if (mConfiguration.orientation == 1) {

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                } else {

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                }

            } else if ("cache_size".equals(key)) {

                // Rejects a size larger than the free storage while no warning dialog is showing:
                // value 4 needs 4 GiB free, so with 3 GiB free the warning opens, the
                // configuration keeps its old cacheSize and the list goes back to
                // oldCacheSizeValue. When a warning is already showing, the value takes the
                // accepted branch.
                long currentValue = Long.parseLong(mCacheSizeListPre.getValue());

                if (mWdFileManager.getSdcardFreeSize() < (Long.valueOf(currentValue)
                        * 1024L * 1024L * 1024L)
                        && (alertDialog == null || !alertDialog.isShowing())) {

                    long oldValue = mConfiguration.cacheSize;
                    alertDialog = DialogUtils.warn(this, getString(R.string.warn),
                            getString(R.string.NoEnoughSpace), null);
                    mConfiguration.setConfigChanged("cache_size",
                            oldValue);

                    // Writing the old value saves it again, which brings this method back for the
                    // restored value.
                    mCacheSizeListPre.setValue(oldCacheSizeValue);

                } else {

                    String newText = (String) mCacheSizeListPre.getEntry();

                    mCacheSizeListPre.setSummary(newText);

                    oldCacheSizeValue = String.valueOf(currentValue);

                    // The accepted size is stored in the configuration in the same whole-number
                    // units as the entry value, and also becomes the new rollback value.
                    mConfiguration.setConfigChanged("cache_size",
                            currentValue);

                }

                // Runs for both outcomes so the room-left figure matches the size now stored.
                showCacheInfo();

            }  else {
                // Any other key sets security_code_enable from whether a security code is stored,
                // not from the value just saved.
                String encodedPermission = mConfiguration.getSecurityCode();
                if (TextUtils.isEmpty(encodedPermission)) {
                    mConfiguration.setConfigChanged("security_code_enable",
                            false);
                } else {
                    mConfiguration.setConfigChanged("security_code_enable",
                            true);
                }

            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    /**
     * Adds the toolbar once the content view exists: the host is found three parents above the
     * list, and the navigation button finishes the activity.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        View list = findViewById(android.R.id.list);
        setupToolbar(this, list, 3, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Helper to set up a toolbar above the preference list.
     *
     * @param activity      The activity that need toolbar as it's top bar
     * @param view          a view in the view's hierarchy, but is not the root view
     * @param level         the level from the current view to the root view
     * @param navClickListener listener for navigation icon click
     */
    public static void setupToolbar(Activity activity, View view, int level,
                                    final View.OnClickListener navClickListener) {
        // Climbs up to level parents from view, stopping early at a parent that is not a View;
        // with level 3 it reaches the list's great-grandparent when all three exist.
        View listHost = view;
        for (byte i = 0; i < level; i++) {
            if (listHost != null) {
                ViewParent parent = listHost.getParent();
                if (parent == null || !(parent instanceof View)) break;
                listHost = (View) parent;
            }
        }

        AppBarLayout appBarLayout = null;
        // Null only when the starting view was null; then no toolbar is added.
        if (listHost == null) {
            // failed to find the root view
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Before Jelly Bean the first child of android.R.id.content is taken as the list, the
            // content is cleared, and the list is re-added with top padding for the bar. Adding
            // the bar after the list makes it the later child, drawn above the list.
            final ViewGroup content = (ViewGroup) listHost.findViewById(android.R.id.content);
            final ListView list = (ListView) content.getChildAt(0);
            content.removeAllViews();
            appBarLayout = (AppBarLayout) LayoutInflater.from(activity).
                    inflate(R.layout.toolbar_settings, content, false);

            // set list view padding
            TypedValue tv = new TypedValue();
            Resources.Theme theme = activity.getTheme();
            int padding;
            // The padding is the theme's actionBarSize in pixels; when the attribute does not
            // resolve, it falls back to the bar's current height, which is 0 before the bar has
            // been laid out.
            if (theme.resolveAttribute(R.attr.actionBarSize, tv, true)) {
                padding = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
            } else {
                padding = appBarLayout.getHeight();
            }

            list.setPadding(0, padding, 0, 0);

            // put the inflated view at the bottom
            content.addView(list);
            content.addView(appBarLayout);
        } else if (listHost instanceof ViewGroup) {
            ViewGroup host = (ViewGroup) listHost;
            // A FrameLayout host is replaced by its parent, and the bar is inserted at index 0 so
            // it comes before the list's branch in that group.
            if (host instanceof FrameLayout) {
                host = (ViewGroup) host.getParent();
            }

            // Insert the toolbar as the first child of the host
            appBarLayout = (AppBarLayout) LayoutInflater.from(listHost.getContext())
                    .inflate(R.layout.toolbar_settings, host, false);
            host.addView(appBarLayout, 0);
        }

        // The toolbar shows the activity title and calls navClickListener when its navigation icon
        // is tapped.
        if (appBarLayout != null) {
            Toolbar toolbar = (Toolbar) appBarLayout.findViewById(R.id.toolbar);
            toolbar.setTitle(activity.getTitle());
            toolbar.setNavigationOnClickListener(navClickListener);
        }
    }

    /**
     * Opens the clear cache confirm only when cache is in use or a root activity record exists;
     * otherwise the click does nothing. OK starts mClearCacheLoader and cancel just dismisses.
     */
    private void showConfirmationDialog() {
        try {
            DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        mClearCacheLoader.execute();
                    } catch (Exception e) {
                        Log.w(tag, "showConfirmation->ok", e);
                    }
                }
            };
            DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        Log.w(tag, "showConfirmation->cancel", e);
                    }
                }
            };
            long realActiveCacheSize = mWdFileManager.getRealActiveCacheSize();
            mWdFileManager.getRealCacheSize();
            List<WdActivity> list = mWdFileManager.getWdActivityList("root");
            if (realActiveCacheSize > 0 || (list != null && !list.isEmpty())) {
                String msg = getString(R.string.confirm_clear_cache);
                DialogUtils.makeConfirmDialogExt(this,
                        getString(R.string.clear_cache), msg, ok, cancel).show();
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }

    }

    /**
     * OK selects entry index 1, stores CACHE_OFF in the configuration and hides the size and clear
     * entries. Cancel restores oldCacheValue and shows or hides those entries to match it.
     */
    private void showCacheConfirmDialog() {
        try {
            DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        mCacheListPre.setValueIndex(1);
                        mConfiguration.setCacheStatus(GlobalConstant.CACHE_OFF);
                        String newText = (String) mCacheListPre.getEntry();
                        mCacheListPre.setSummary(newText);
                        SettingPreferenceActivity.this.getPreferenceScreen().removePreference(
                                mCacheSizeListPre);
                        SettingPreferenceActivity.this.getPreferenceScreen().removePreference(
                                mClearCachePre);

                    } catch (Exception e) {
                        Log.w(tag, "showConfirm->ok", e);
                    }
                }
            };

            DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The change listener returned true, so the off value is already saved;
                        // this writes the earlier value back.
                        mCacheListPre.setValue(oldCacheValue);
                        String newText = (String) mCacheListPre.getEntry();
                        mCacheListPre.setSummary(newText);

                        int newCacheValue = Integer.valueOf(mCacheListPre.getValue());
                        if (newCacheValue == GlobalConstant.CACHE_OFF) {
                            SettingPreferenceActivity.this.getPreferenceScreen().removePreference(
                                    mCacheSizeListPre);
                            SettingPreferenceActivity.this.getPreferenceScreen().removePreference(
                                    mClearCachePre);
                        } else {
                            SettingPreferenceActivity.this.getPreferenceScreen().addPreference(
                                    mCacheSizeListPre);
                            SettingPreferenceActivity.this.getPreferenceScreen().addPreference(
                                    mClearCachePre);
                        }

                        dialog.dismiss();
                    } catch (Exception e) {
                        Log.w(tag, "showConfirm->cancel", e);
                    }
                }
            };

            String msg = getString(R.string.cache_off_warning);
            DialogUtils.makeConfirmDialogExt(this,
                    getString(R.string.cache), msg, ok, cancel).show();

        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }


    /**
     * After clearing, both buttons show the entry only if a default choice is still stored, so the
     * screen matches what CustomAppChooser reports.
     */
    private void showClearDefaultAppConfirmDialog() {
        try {
            DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        CustomAppChooser.cleanAllDefaultApp(SettingPreferenceActivity.this);

                        boolean haveDefaultApp = CustomAppChooser.haveDefaultSettingStored(SettingPreferenceActivity.this);
                        if (!haveDefaultApp) {
                            SettingPreferenceActivity.this.getPreferenceScreen().removePreference(
                                    mClearDefaultApp);
                        } else {
                            SettingPreferenceActivity.this.getPreferenceScreen().addPreference(
                                    mClearDefaultApp);
                        }
                    } catch (Exception e) {
                        Log.w(tag, "showConfirm->ok", e);
                    }
                }
            };

            DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();

                        boolean haveDefaultApp = CustomAppChooser.haveDefaultSettingStored(SettingPreferenceActivity.this);
                        if (!haveDefaultApp) {
                            SettingPreferenceActivity.this.getPreferenceScreen().removePreference(
                                    mClearDefaultApp);
                        } else {
                            SettingPreferenceActivity.this.getPreferenceScreen().addPreference(
                                    mClearDefaultApp);
                        }

                    } catch (Exception e) {
                        Log.w(tag, "showConfirm->cancel", e);
                    }
                }
            };

            String msg = getString(R.string.clear_default_app_warning);
            DialogUtils.makeConfirmDialogExt(this,
                    getString(R.string.clear_default_app_title), msg, ok, cancel).show();

        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    /**
     * Type 0 opens code entry, type 1 changing the code, and any other value the turn-off flow.
     * Each passes a single extra named IS_ENTER_PASSCODE, IS_CHANGE_PASSCODE or IS_TURN_OFF, with
     * the string value TURE as written.
     */
    private void launchActivity(int type) {
        Intent intent = null;
        try {
            if (type == 0) {
                intent = new Intent(this, SetSecurityCodeActivity.class);
                intent.putExtra("IS_ENTER_PASSCODE", "TURE");
            } else if (type == 1) {
                intent = new Intent(this, SetSecurityCodeActivity.class);
                intent.putExtra("IS_CHANGE_PASSCODE", "TURE");
            } else {
                intent = new Intent(this, SetSecurityCodeActivity.class);
                intent.putExtra("IS_TURN_OFF", "TURE");
            }

            startActivity(intent);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    /**
     * Logs, only when Log.DEBUG is set, the name of mClearResult; values outside 0 to 3, such as
     * the unlink code, are logged as out of index.
     */
    private void showClearResult() {

        if (Log.DEBUG.get()) {

            String s = "RESULT_CLEAR_DEFULT_OR_CANCEL";

            switch (mClearResult) {

                case 0:
                    s = "RESULT_CLEAR_DEFULT_OR_CANCEL";
                    break;
                case RESULT_CLEAR_RECENT:
                    s = "RESULT_CLEAR_RECENT";
                    break;
                case RESULT_CLEAR_CACHE:
                    s = "RESULT_CLEAR_CACHE";
                    break;
                case RESULT_CLEAR_BOTH:
                    s = "RESULT_CLEAR_BOTH";
                    break;
                default:
                    s = "RESULT_OUT_OF_INDEX";
            }

            Log.d(tag, "----Back to MyDevice------>>>" + s);
        }
    }
    /**
     * Takes the localized unit name from the system's formatting of 1 GB,
     * falling back to "GB" when it cannot be determined.
     *
     * @return the unit name, normally "GB"
     */
    private String initLocalUnitName() {

        try{
            // Formats 1 GiB (1073741824 bytes) and reads characters from the end back to the last
            // digit, skipping commas and dots. For "1.00 GB" it collects "B", "G" and the space,
            // stops at "0", and reverses them to " GB", space included.
            String sizeText = Formatter.formatFileSize(this, 1073741824L);
            if (!StringUtils.isEmpty(sizeText)) {
                StringBuilder sb = new StringBuilder();
                char[] chars = sizeText.toCharArray();
                for (int i = chars.length - 1; i >= 0; i--) {
                    if (chars[i] < '0' || chars[i] > '9') {
                        if (chars[i] != ',' && chars[i] != '.') {
                            sb.append(chars[i]);
                        }
                    } else {
                        break;
                    }
                }
                String tmp = sb.reverse().toString();
                if (!StringUtils.isEmpty(tmp)) {
                   unitName = tmp;
                }
            }
        } catch (Exception e) {
           // Any failure while formatting or scanning falls back to GB.
           Log.e(tag, "initLocalUnitName exception so use defalut unitName");
           unitName = "GB"; // set to default;
        }
       Log.i(tag,"unitName is "+unitName);
       return unitName;
    }

    /**
     * Sets the settings title, with a leading space, only when no fragment is on the back stack.
     */
    private void setActionBarTitle() {
        FragmentManager manager = getFragmentManager();
        if (manager.getBackStackEntryCount() == 0) {
            setTitle(" " + getString(R.string.app_settings));
        }
    }

    /**
     * Opens DebugPreferenceActivity for a result with request code 0; a failure to start it is
     * logged.
     */
    private void debugSet() {
        try {
            Intent intent = new Intent(this, DebugPreferenceActivity.class);
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    /**
     * The summary follows the value stored in the configuration, not the check box state.
     */
    private void updateSummaryForAnalytics() {
        if (mAnalyticsPref != null) {
            int summaryResId = mConfiguration.isThirdPartyAnalyticsEnabled() ?
                    R.string.turned_on : R.string.turned_off;
            mAnalyticsPref.setSummary(getString(summaryResId));
        }
    }
}
