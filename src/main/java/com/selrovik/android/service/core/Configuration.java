/*
 * Keeps app-wide settings in public fields and reads or writes the rest straight from the default
 * SharedPreferences of the given Context. The constructor fills the status-code description tables
 * of the three response exception classes first, so exceptions built later find their texts.
 * setupServerConfiguration must run before the server, cache and security fields hold preference
 * values, and it also sets two global constants. Listeners are kept per key in one map and are
 * called only when setConfigChanged is invoked with that key, not when a preference changes.
 */
package com.selrovik.android.service.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.selrovik.android.domain.GlobalConstant;
import com.selrovik.android.domain.UrlConstant;
import com.selrovik.android.domain.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Configuration {
	
	private static final String  tag = Log.getTag(Configuration.class);
	
	/**
	 * Size in bytes: both setters turn a number of gigabytes into bytes.
	 */
	public long cacheSize;
	public long syncInterval;
	public boolean forceProfessional;
	public String mionetServer;
	public String orionServer;
	public String orionServerSite;
	public String orionServerDomain;
	public String digitSecurityCode;
	public boolean securityCodeEnable;
	
	public int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	
	private final Context mContext;
	
    /**
     * Per-key listener lists; a key gets its list on first registration and keeps it, and the map
     * is not synchronized.
     */
    private Map<String, List<ConfigListener>> listeners;
	
	public Configuration(Context context) {
		mContext = context;
		listeners = new HashMap<String, List<ConfigListener>>();
		loadData(mContext);
	}
	
	public void loadData(Context context){
		ResponseException.loadData(context);
		OrionDeviceResponseException.loadData(context);
		OrionServerResponseException.loadData(context);
	}
	
	public long getSyncInterval() {
		return syncInterval;
	}

	public void setSyncInterval(long syncInterval) {
		this.syncInterval = syncInterval;
	}
	
	/**
	 * Takes gigabytes and stores bytes in long arithmetic, so 2 gives 2 * 1024^3 = 2147483648; the
	 * preference is not updated.
	 */
	public void setCacheSize(long size) {
		this.cacheSize = size * 1024 * 1024 * 1024;
	}
	
	/**
	 * Calls each listener registered for the key in the order added, passing the value as given;
	 * an unknown key does nothing and the value is not stored.
	 */
	public void setConfigChanged(String key, Object value) {
		if (listeners.containsKey(key)) {
			for (ConfigListener listener : listeners.get(key)) {
				listener.onChanged(key, value);
			}
		}
	}
	
	public void addConfigListener(String key, ConfigListener listener) {
		List<ConfigListener> things = null;
		if (listeners.containsKey(key)) {
			things = listeners.get(key);
		} else {
			things = new LinkedList<ConfigListener>();
			listeners.put(key, things);
		}
		// Duplicates are not checked, so a listener added twice is called twice per change.
		things.add(listener);
	}
	
    /**
     * Hands out a distinct name per call by keeping a counter under baseName in preferences: the
     * first call with "disk" returns "disk" and stores 1, the next returns "disk-1" and stores 2.
     * commit writes synchronously, but the method itself is not synchronized.
     */
    public String generateRegistName(String baseName) {
    	SharedPreferences prefs = getDefaultSharedPreferences();
    	int count = prefs.getInt(baseName, 0);
    	String registName = (count > 0)?  baseName + "-" + count : baseName;
    	SharedPreferences.Editor editor = prefs.edit();
    	count++;
    	editor.putInt(baseName, count);
    	editor.commit();
    	return registName;
    }
	
	public SharedPreferences getDefaultSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}
	
	public synchronized void setupAppConfiguration() {
		orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	}
	
	public synchronized void setupServerConfiguration(String[] servers, String[] serversDomain, String codeForceProfessional) {
		SharedPreferences prefs = getDefaultSharedPreferences();
		mionetServer = prefs.getString("mionet_server", "catalog.wd2go.com/catalog");
		
		// The server index is stored as a string; a value with non-digits falls back to 0, and the
		// parsed index must be within both servers and serversDomain.
		final String index = prefs.getString("orion_server_index", "0");
		Resources res = mContext.getResources();
		int i = TextUtils.isDigitsOnly(index)? Integer.parseInt(index) : 0;
		
		orionServerSite = servers[i];
		orionServerDomain = serversDomain[i];
		// Site and domain are joined with no separator.
		orionServer = orionServerSite + orionServerDomain;
		
		// The preference holds gigabytes; the default "1" becomes 1073741824 bytes.
		cacheSize = Long.parseLong(prefs.getString("cache_size", "1"));
		cacheSize = cacheSize * 1024 * 1024 * 1024;
		syncInterval = Long.parseLong(prefs.getString("sync_interval", "3"));
		
		GlobalConstant.NetworkConstant.FORCE_HTTP = prefs.getBoolean("debug.force.http", false);
		
		// force professional
		boolean isForceProfessional = codeForceProfessional.equalsIgnoreCase("true") || codeForceProfessional.equalsIgnoreCase("###FORCE_PROFESSIONAL###");
		// Only ever turns the flag on; a later call with other text leaves an earlier true in
		// place. codeForceProfessional must not be null.
		if (isForceProfessional) {
			forceProfessional = isForceProfessional;
		}
		
		// digit security code
		digitSecurityCode = prefs.getString("digit_security_code", null);
		securityCodeEnable = prefs.getBoolean("security_code_enable", false);
		
		// catalog keycode
		String keycode = prefs.getString("catalog_keycode", "0");
		// With the default keycode the constant becomes "keycode=0".
		UrlConstant.fixedKeyCode = "keycode=" + keycode;
	}
	
	/**
	 * Replaces only orionServer; orionServerSite and orionServerDomain keep their values, and the
	 * next setupServerConfiguration overwrites this.
	 */
	public synchronized void setOrionStagingConfiguration(String staging) {
		orionServer = staging;
	}

	public static String getStatusDescription(int statusCode) {
		return ResponseException.getDescription(statusCode);
	}
	
	/**
	 * Writes only the preference; the securityCodeEnable field keeps its old value until
	 * setupServerConfiguration runs again.
	 */
	public void setSecurityCodeEnable(boolean enable) {
		SharedPreferences prefs = getDefaultSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("security_code_enable", enable);
		editor.commit();
	}
	
	public boolean getSecurityCodeEnable() {
		SharedPreferences prefs = getDefaultSharedPreferences();
		boolean isSecurityCodeEnable = prefs.getBoolean("security_code_enable", false);
		return isSecurityCodeEnable;
	}
	
	public boolean getAutoSyncWIFIOnly(){
		SharedPreferences prefs = getDefaultSharedPreferences();
		String autoSync = prefs.getString("auto_sync", "0");
		Log.d(tag, "connection type " + autoSync);
		// auto_sync is stored as a string and parsed on each call, so a non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(autoSync) == GlobalConstant.WIFY_ONLY ? true:false;
	}
	
	public boolean isAutoSyncOff(){
		SharedPreferences prefs = getDefaultSharedPreferences();
		String autoSync = prefs.getString("auto_sync", "0");
		Log.d(tag, "connection type " + autoSync);
		return Integer.parseInt(autoSync) == GlobalConstant.ALWAYS_OFF ? true:false;
	}

	public boolean showDataPlanWarn(){
		SharedPreferences prefs = getDefaultSharedPreferences();
		String dataPlanWarn = prefs.getString("data_plan_warn", "0");
		Log.d(tag, "connection type " + dataPlanWarn);
		// Inverted sense: the stored "0", also the default, means the warning is shown.
		return Integer.parseInt(dataPlanWarn) == 0 ? true:false;
	}
	
	public boolean isCacheOn() {
		SharedPreferences prefs = getDefaultSharedPreferences();
		String cache = prefs.getString("cache", "0");
		// "0" means cache on, so the default is on and setCacheStatus(0) enables it.
		return Integer.parseInt(cache) == 0 ? true : false;
	}
	
	public void setCacheStatus(int status) {
		SharedPreferences prefs = getDefaultSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("cache", String.valueOf(status));
		editor.commit();
	}
	
	/**
	 * Returns the raw screenLayout bit field of the current resources configuration, unmasked.
	 */
	public int screenLayout() {
		return mContext.getResources().getConfiguration().screenLayout;
	}
		
	// ----- interfaces -----
	
	public interface ConfigListener {
    	/**
    	 * Called on the thread that calls setConfigChanged, with the key and value passed there.
    	 */
    	public void onChanged(final String key, final Object value);
    }
}
