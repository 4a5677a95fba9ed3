/*
 * Base for the settings screens built on PreferenceActivity. onCreate caches the application's
 * WdFileManager and locks phones to portrait while other devices follow the sensor. The helpers
 * restyle the preference list on newer API levels. onDestroy dismisses any upgrade dialog, and
 * onResume clears pending push messages each time the screen returns.
 */
package com.selrovik.wd2go.ui.activity;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.push.PushNotificationHandler;
import com.selrovik.wd2go.ui.widget.DeviceUpgradeDialog;
import com.selrovik.wd2go.util.DisplayUtils;
import com.selrovik.wd2go.util.Log;

/**
 * Base class pour les activités des settings
 */
public abstract class AbstractPreferenceActivity extends PreferenceActivity {
	private static final String tag = Log.getTag(AbstractPreferenceActivity.class);
	
    /**
     * Both are null until onCreate runs.
     */
    protected WdFilesApplication mApplication;
	protected WdFileManager mWdFileManager;
	/**
	 * Dismissed in onDestroy if a subclass has shown one.
	 */
	protected DeviceUpgradeDialog deviceUpgradeDialog;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = (WdFilesApplication)getApplication();
        mWdFileManager = mApplication.getWdFileManager();
        if (DisplayUtils.isPhone(mApplication)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		if (Log.DEBUG.get()) {
			Log.d(tag, "-----------------onDestroy----------------");
		}
		// The dialog is dismissed before the activity goes away, since a dialog left showing is
		// reported as a leaked window.
		if(deviceUpgradeDialog != null) 
			deviceUpgradeDialog.dismiss();
		super.onDestroy();
	}
	
	@SuppressLint("NewApi")
	public void setListPreference(ListPreference preference) {
		// On older API levels the default widget layout is kept.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			preference.setWidgetLayoutResource(R.layout.preference_check_widget);
		} 
	}
	
	@SuppressLint("NewApi")
	public void initListViewStyle() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				View view = findViewById(android.R.id.content);
				// Every view under the content root loses its background, so the list's own
				// background colour shows through.
				clearBackground(view);
				
				ImageView divider = new ImageView(this);
				divider.setBackgroundResource(R.color.listview_divider_color);
				
				ListView listView = getListView();
				// Each call adds another divider header, so this is meant to run once per screen.
				listView.addHeaderView(divider);				
				listView.setBackgroundResource(R.color.listview_background);		
				listView.setSelector(android.R.color.transparent);
				listView.setDivider(getResources().getDrawable(R.drawable.setting_list_divider));
				
			}
		}
		catch(Exception e) {
			Log.e(tag, "initListViewStyle", e);
		}		
	}
		
	/**
	 * Depth-first recursion over the whole subtree, starting with the given view.
	 */
	private void clearBackground(View view) {		
		view.setBackgroundResource(android.R.color.transparent);
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++) {
				clearBackground(vg.getChildAt(i));
			}
		} 
	}
	
	protected void onResume() {
	    try {
	        super.onResume();
	        // Runs on every return to the foreground, not only on first launch.
	        PushNotificationHandler.clearPushMessage(this);
	    } 
	    catch (Exception e) {
	        Log.e(tag, "onResume", e);
	    }
	}
	
}
