/*
 * Offers debug choices for the orion, mionet and gza servers and the gza time period, each backed
 * by a ListPreference. Every list that has no value yet is set to its first entry in onCreate. The
 * summaries always show the values held by the Configuration, not the raw list values. A
 * SharedPreferences listener registered in onResume and removed in onPause handles changes. The
 * "debug.enable" key resets log levels and reports RESULT_OK; any other key rebuilds the server
 * configuration, resets the static catalog keycode and reinitializes the file manager.
 */
package com.selrovik.wd2go.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;

import com.selrovik.wd2go.Configuration;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.util.Log;

public class DebugPreferenceActivity extends AbstractPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String tag = Log.getTag(DebugPreferenceActivity.class);

    /**
     * Ids that onCreateDialog switches on.
     */
    private static final int DIALOG_ID_EMPTY_DATA = 0;
    private static final int DIALOG_ID_INIT_DATA = 1;

    private ListPreference mOrionList;
    private ListPreference mMionetList;
    private ListPreference gzaServerList;
    private ListPreference gzaTimeList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_debug);

            Configuration configuration = mApplication.getWdFileManager().getConfiguration();

            mOrionList = (ListPreference) findPreference("orion_server_index");

            
            setListPreference(mOrionList);

            //orion server
            initListViewStyle();
            String orionServerIndex = mOrionList.getValue();
            if(TextUtils.isEmpty(orionServerIndex)){
                // The change listener is not registered until onResume, so writing this default
                // does not set off a reconfiguration.
                mOrionList.setValueIndex(0);
            }

            //mionet server
            mMionetList = (ListPreference) findPreference("mionet_server");
            
            setListPreference(mMionetList);
            String mionetServer = mMionetList.getValue();
            if(TextUtils.isEmpty(mionetServer)){
                mMionetList.setValueIndex(0);
                mionetServer = mMionetList.getValue();
            }

            //gza server
            gzaServerList = (ListPreference) findPreference("gza_server");
            setListPreference(gzaServerList);

            //time period
            gzaTimeList = (ListPreference) findPreference("gza_time_period");
            setListPreference(gzaTimeList);

            String serverList = gzaServerList.getValue();
            String timeList = gzaTimeList.getValue();
            if (TextUtils.isEmpty(serverList)){
                gzaServerList.setValueIndex(0);
            }

            if (TextUtils.isEmpty(timeList)){
                gzaTimeList.setValueIndex(0);
            }



            // Summaries are read from the Configuration, so they show what it currently holds, not
            // necessarily the list entries just defaulted.
            mMionetList.setSummary(configuration.mionetServer);
            mOrionList.setSummary(configuration.orionServer);
            gzaServerList.setSummary(configuration.gzaServer);
            gzaTimeList.setSummary(configuration.gzaApiTimePeriod);


            setActionBarTitle();
        } catch (Exception e) {
            Log.e(tag, "OnCreate()", e);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A toolbar click acts like the back key.
        SettingPreferenceActivity.setupToolbar(this,findViewById(android.R.id.list), 3, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void setActionBarTitle() {

        // The title is set only at the root of the fragment back stack, with a leading space.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            setTitle(" " + getString(R.string.debug_title));
        }

        setTitleColor(getResources().getColor(R.color.font1_color));

    }

    @Override
    protected void onResume() {
        try {
            super.onResume();

            SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
            // Registered here and removed in onPause, so changes made while the screen is paused
            // are not handled.
            preferences.registerOnSharedPreferenceChangeListener(this);
        } catch (Exception e) {
            Log.e(tag, "OnResume()", e);
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            PreferenceScreen screen = getPreferenceScreen();
            SharedPreferences sharedPreferences = screen.getSharedPreferences();
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        } catch (Exception e) {
            Log.e(tag, "onPause()", e);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {

            // Every key other than "debug.enable" goes to the else branch, including
            // "catalog_keycode".
            if ("debug.enable".equals(key)) {
                Log.initDebugLevel(this);
            }else{
                Configuration config = mApplication.getWdFileManager().getConfiguration();
                // The configuration is rebuilt before the summaries are refreshed, so they show
                // the new values.
                config.setupServerConfiguration();

                mOrionList.setSummary(config.orionServer);
                mMionetList.setSummary(config.mionetServer);
                gzaServerList.setSummary(config.gzaServer);
                gzaTimeList.setSummary(config.gzaApiTimePeriod);

                String gzaSummary = sharedPreferences.getString("catalog_keycode", "0");
                // A missing or empty keycode becomes "0", so fixedKeyCode is "keycode=0"; a stored
                // "7" gives "keycode=7". This static value is appended to the Guide Me URL in
                // DacActivity.
                String catlog = TextUtils.isEmpty(gzaSummary)?"0":gzaSummary;
                UrlConstant.fixedKeyCode = "keycode="+catlog;
                // Reinitializes the file manager after the new server settings and keycode are in
                // place.
                mWdFileManager.initialize();
            }

            if ("debug.enable".equals(key)) {
                setResult(RESULT_OK);
            }
        } catch (Exception e) {
            Log.e(tag, "onSharedPreferenceChanged()", e);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Both ids give an indeterminate progress dialog whose search key is disabled by returning
        // false; an unknown id returns null.
        ProgressDialog dialog = null;

        switch (id) {
            case DIALOG_ID_EMPTY_DATA:
                dialog = new ProgressDialog(this) {
                    @Override
                    public boolean onSearchRequested() {
                        return false;
                    }
                };
                dialog.setTitle(getString(R.string.debug_remove_data));
                dialog.setMessage(getString(R.string.empty_data));
                dialog.setIndeterminate(true);
                break;
            case DIALOG_ID_INIT_DATA:
                dialog = new ProgressDialog(this) {
                    @Override
                    public boolean onSearchRequested() {
                        return false;
                    }
                };
                dialog.setTitle(getString(R.string.debug_insert_test_device_title));
                dialog.setMessage(getString(R.string.debug_insert_test_device_message));
                dialog.setIndeterminate(true);
                break;
            default:
                break;
        }

        return dialog;
    }

    @Override
    public void onBackPressed() {
        try {
            // Any exception from the default back handling is logged instead of thrown.
            super.onBackPressed();
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }
}
