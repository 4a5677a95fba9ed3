package com.selrovik.wd2go;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.selrovik.wd2go.autobackup.ExternalStorageStateUtil;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.util.CryptoUtils;
import com.selrovik.wd2go.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Configuration class. this class is used for storing all the static
 * configuration values
 */
public class Configuration {

	private static final String tag = Log.getTag(Configuration.class);

	/**
	 * gzaserver configuration
	 */
	public String gzaServer;

	/**
	 * Catalog server
	 * 
	 */
	public String mionetServer;

	public String pushServer;
	
	/**
	 * orion server
	 */
	public String orionServer;

	/**
	 * Default orion server site name
	 */
	public String orionServerSite;
	
	/**
	 * Default orion server domain
	 */
	public String orionServerDomain;
	
	/**
	 * configuration changed listener
	 * 
	 */
	public interface ConfigListener {

		/**
		 * when configuration value changed
		 * 
		 * @param key
		 * @param value
		 */
		public void onChanged(String key, Object value);
	}

	/**
	 * cache size
	 */
	public long cacheSize;

	/**
	 * synchorinzer interval
	 */
	public long syncInterval;

	public String gzaApiTimePeriod;

	public boolean forceProfessional;

	public String digitSecurityCode;

	public boolean securityCodeEnable;
	

	/**
	 * The application's orientation
	 */
	public int orientation = -1;

	/**
	 * Application context
	 */
	private final Context mContext;

	private Map<String, List<ConfigListener>> listeners;
	
	private final WdFileManager mWdFileManager;

	/**
	 * Building a Configuration also loads the status-code description tables for all three
	 * response exception classes, so their getDescription lookups only return table text after
	 * this has run.
	 */
	public Configuration(Context pContext, WdFileManager pWdFileManager) {
		mContext = pContext;
		listeners = new HashMap<String, List<ConfigListener>>();
		this.mWdFileManager = pWdFileManager;
		loadData(pContext);
	}
	
	
	/**
	 * ResponseException goes first because it sets noNetworkAlert, which
	 * OrionDeviceResponseException also returns. The static maps are never cleared, so calling
	 * this again only overwrites or adds entries.
	 */
	public void loadData(Context context) {
		ResponseException.loadData(context);
		OrionDeviceResponseException.loadData(context);
		OrionServerResponseException.loadData(context);
	}

	public long getSyncInterval() {
		return syncInterval;
	}

	public void setSyncInterval(long pSyncInterval) {
		syncInterval = pSyncInterval;
	}

	/**
	 * @param pSize cache size in gigabytes
	 */
	public void setCacheSize(long pSize) {
		// Gigabytes are turned into bytes: 2 becomes 2 * 1073741824 = 2147483648.
		cacheSize = (pSize * 1073741824L);
	}

	/**
	 * configuration value changed
	 * 
	 * @param pKey
	 * @param pValue
	 */
	public void setConfigChanged(String pKey, Object pValue) {
		// Listeners run on the caller's thread, in the order they were added. A key with no
		// listeners is ignored.
		if (listeners.containsKey(pKey)) {
			for (ConfigListener l : listeners.get(pKey)) {
				l.onChanged(pKey, pValue);
			}
		}
	}

	/**
	 * add the configuration change listener
	 * 
	 * @param pKey
	 * @param pListener
	 */
	public void addConfigListener(String pKey, ConfigListener pListener) {
		// A listener is not checked for duplicates, so adding it twice for one key makes it run
		// twice per change.
		List<ConfigListener> list;
		if (listeners.containsKey(pKey)) {
			list = listeners.get(pKey);
		} else {
			list = new LinkedList<ConfigListener>();
			listeners.put(pKey, list);
		}
		list.add(pListener);
	}

	/**
	 * Returns the name with a "-n" suffix counting earlier registrations of the same name
	 */
	public String generateRegistName(String pName) {
		// The counter is stored in the default preferences under pName itself, so a name equal to
		// another preference key shares that entry. Successive calls give "x", "x-1", "x-2".
		SharedPreferences prefs = getDefaultSharedPreferences();
		int i = prefs.getInt(pName, 0);
		String nameWithServId = pName;
		if (i > 0) {
			nameWithServId += ("-" + i);
		}

		SharedPreferences.Editor edi = prefs.edit();
		// The count goes up even if the caller never uses the returned name, so each call takes a
		// new suffix.
		i++;
		edi.putInt(pName, i);
		edi.commit();
		return nameWithServId;
	}

	public SharedPreferences getDefaultSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	/**
	 * Method to to set up screen orientation
	 */
	public synchronized void setupAppConfiguration() {
		// -1 is the starting value of orientation, and this puts it back.
		orientation = -1;
	}

	/**
	 * Reads the server and cache settings from the default preferences into these fields. It also
	 * writes two static values, NetworkConstant.FORCE_HTTP and UrlConstant.fixedKeyCode, that
	 * other code reads.
	 */
	public synchronized void setupServerConfiguration() {
		SharedPreferences prefs = getDefaultSharedPreferences();

		// enables CATALOG_SERVER debugging
		mionetServer = prefs.getString("mionet_server",
				"catalog.example/catalog");
		gzaServer = prefs.getString("gza_server",
				"prod");
		gzaApiTimePeriod = prefs.getString("gza_time_period", "100");

		String orionCentralServerIndex = prefs.getString("orion_server_index", "0");
		Resources res = mContext.getResources();
		String[] orionCentralServerSites = res.getStringArray(R.array.debug_orion_central_server_sites);
		String[] orionCentralServerDomains = res.getStringArray(R.array.debug_orion_central_server_domaions);
		int orionCentralServerId = 0;
		// A value that is not all digits falls back to index 0. The index picks matching entries
		// from two parallel arrays, so those arrays must stay in the same order.
		if ( TextUtils.isDigitsOnly(orionCentralServerIndex)) {
			orionCentralServerId = Integer.parseInt(orionCentralServerIndex);
		}
		
		orionServerSite = orionCentralServerSites[orionCentralServerId];
		orionServerDomain = orionCentralServerDomains[orionCentralServerId];
		// Site and domain are joined with no separator, so any separator must already be in the
		// resource strings.
		orionServer = orionServerSite + orionServerDomain;

		// get the default cache size level
		if (!prefs.contains("cache_size")) {
			// The default is worked out only when no cache_size is stored. After that it is kept,
			// so a later change in card size does not change it.
			int[] levels = ExternalStorageStateUtil.getCacheLevels(mWdFileManager
					.getSdcardSize());
			// Uses levels[1] when it is positive, otherwise 1 GB.
			int cacheSizeGb = 1;
			if (levels[1] > 0) {
				cacheSizeGb = levels[1];
			}
			// Stored as a string because it is read back with getString below.
			prefs.edit().putString("cache_size", String.valueOf(cacheSizeGb)).commit();
		}
		// The preference holds gigabytes as a string: "4" gives 4 * 1073741824 = 4294967296 bytes.
		cacheSize = Long.parseLong(prefs.getString("cache_size", "1"));
		cacheSize *= 1073741824L;

		syncInterval = Long.parseLong(prefs.getString("sync_interval", "3"));
		GlobalConstant.NetworkConstant.FORCE_HTTP = prefs.getBoolean("debug.force.http", false);
		
		String isPro = mContext.getString(R.string.is_professional);
		// The placeholder token also counts as true. This only ever sets the flag, so a flag that
		// is already true stays true.
		boolean forceProExists = isPro.equalsIgnoreCase("true") || isPro.equalsIgnoreCase("###FORCE_PROFESSIONAL###");
		if (forceProExists) {
			forceProfessional = true;
		}

		digitSecurityCode = prefs.getString("digit_security_code", null);
		securityCodeEnable = prefs.getBoolean("security_code_enable", false);

		// With no stored value the result is "keycode=0".
		String keyCodeString = prefs.getString("catalog_keycode", "0");
		String keyCode = "keycode=" + keyCodeString;
		UrlConstant.fixedKeyCode = keyCode;
		//Setting push notification server value
		if (orionServer.indexOf("stage6") >= 0) {
			// The first match wins, checked in the order stage6, stage10, beta. Anything else gets
			// the default push server.
			pushServer = mContext.getString(R.string.wd_push_server_stage6);
		} else if (orionServer.indexOf("stage10") >= 0) {
			pushServer = mContext.getString(R.string.wd_push_server_stage10);
		} else if (orionServer.indexOf("beta") >= 0) {
			pushServer = mContext.getString(R.string.wd_push_server_beta);
		} else {
			pushServer = mContext.getString(R.string.wd_push_server);
		}
	}

	/**
	 * to set the Orion Staging value. i.e. stage6 / beta test
	 * 
	 * @param orionStaging
	 */
	public synchronized void setOrionStagingConfiguration(String orionStaging) {
		// Only orionServer changes. orionServerSite, orionServerDomain and pushServer keep their
		// old values, and the next setupServerConfiguration call overwrites this.
		orionServer = orionStaging;
	}

	/**
	 * convert the status code to status description
	 * 
	 * @param statusCode
	 * @return
	 */
	public static String getStatusDescription(int statusCode) {
		String description = ResponseException.getDescription(statusCode);
		return description;
	}

	/**
	 * Only the preference is written. The securityCodeEnable field stays as it was until
	 * setupServerConfiguration reads it again.
	 */
	public void setSecurityCodeEnable(boolean enable) {
		SharedPreferences prefs = getDefaultSharedPreferences();
		SharedPreferences.Editor edi = prefs.edit();
		edi.putBoolean("security_code_enable", enable);
		edi.commit();
	}
	
	public void setEOSEnabledFlag(boolean b) {
		SharedPreferences prefs = getDefaultSharedPreferences();
		SharedPreferences.Editor edi = prefs.edit();
		edi.putBoolean("eos_enabled", b);
		edi.commit();
	}
	
	public boolean getEOSEnabledFlag() {
		SharedPreferences prefs = getDefaultSharedPreferences();
		return prefs.getBoolean("eos_enabled", false);
	}

	public boolean getSecurityCodeEnable() {
		SharedPreferences prefs = getDefaultSharedPreferences();
		return prefs.getBoolean("security_code_enable", false);
	}

	/**
	 * Get Security Code
	 * @return
	 */
	public String getSecurityCode() {
		SharedPreferences prefs = getDefaultSharedPreferences();
		// The preference holds the encrypted form. The digitSecurityCode field holds that
		// encrypted value as read at setup, and setSecurityCode does not update it.
		return CryptoUtils.decryption(prefs.getString("digit_security_code", null));
	}

	/**
	 * Set security code
	 * @param code
	 */
	public void setSecurityCode(String code) {
		SharedPreferences prefs = getDefaultSharedPreferences();
		SharedPreferences.Editor edi = prefs.edit();
		// An empty or null code stores null, which SharedPreferences treats as removing the key.
		edi.putString("digit_security_code", TextUtils.isEmpty(code)? null: CryptoUtils.encryption(code));
		edi.commit();
	}

	/**
	 * Gets the value of Analytics preference
	 * 
	 * @return true if analytics is enabled in preferences, else false
	 */
	public boolean isThirdPartyAnalyticsEnabled() {
		SharedPreferences prefs = getDefaultSharedPreferences();
		return prefs.getBoolean(mContext.getString(R.string.pref_analytics_key), false);
	}
	
	/**
	 * set the value of Analytics preference
	 * 
	 * @return the stored value
	 */
	public boolean setThirdPartyAnalyticsEnabled(boolean isChecked) {
		SharedPreferences prefs = getDefaultSharedPreferences();

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(mContext.getString(R.string.pref_analytics_key),
				isChecked);
		editor.commit();
		// Returns the value read back after the synchronous commit.
		return prefs.getBoolean(mContext.getString(R.string.pref_analytics_key), false);
	}
	
	public boolean isPrivacyPolicyAccepted() {
		SharedPreferences prefs = getDefaultSharedPreferences();
		return prefs.getBoolean(mContext.getString(R.string.pref_privacy_Key_updated), false);
	}
	
	public void setEulaAccepted() {
		SharedPreferences prefs = getDefaultSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(mContext.getString(R.string.pref_eula10_accepted), true);
		// apply writes to disk asynchronously, unlike the commit used by most setters here.
		editor.apply();
	}
	
	public boolean getEulaAccepted() {
		SharedPreferences prefs = getDefaultSharedPreferences();
		return prefs.getBoolean(mContext.getString(R.string.pref_eula10_accepted), false);
	}
	
	/**
	 * Method to check is emailIdEncrypted
	 * @return
	 */
	public boolean isEmailEncryptionCompleted() {
		SharedPreferences prefs = getDefaultSharedPreferences();
		return prefs.getBoolean(mContext.getString(R.string.email_encrypted), false);
	}
	/**
	 * Method to check is emailIdHashed
	 * @return
	 */
	public boolean isEmailHashed() {
		SharedPreferences prefs = getDefaultSharedPreferences();
		return prefs.getBoolean(mContext.getString(R.string.hashed_email), false);
	}
	
	/**
	 * Method to check is Analytics data is collected
	 * @return
	 */
	public boolean isAnalyticsCollected() {
		SharedPreferences prefs = getDefaultSharedPreferences();
		return prefs.getBoolean(mContext.getString(R.string.analytics_collected_model), false);
	}
	
	/**
	 * Method to check is Analytics Dialog Shown
	 * @return
	 */
	public boolean isAnalyticsDialogShown() {
		SharedPreferences prefs = getDefaultSharedPreferences();	
		return prefs.getBoolean(mContext.getString(R.string.pref_show_analytics_screen),false);
	}
	
	/**
	 * Method to set  Analytics Dialog Shown
	 */
	public void setAnalyticsDialogShown(boolean isAnalyticsDialogShown) {
		SharedPreferences prefs = getDefaultSharedPreferences();	
		SharedPreferences.Editor editor = prefs.edit();
		Log.d(tag,"analytics dialog shown:"+isAnalyticsDialogShown);
		editor.putBoolean(mContext.getString(R.string.pref_show_analytics_screen), isAnalyticsDialogShown);
		editor.apply();
	}
	
	/**
	 * This method is to set the privacy policy accepted flag
	 * @param isEulaAccepted
	 */
	public void setPrivacyPolicyAcceptedFlag(boolean isEulaAccepted) {
		SharedPreferences prefs = getDefaultSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		Log.d(tag,"setting policy accepted:"+isEulaAccepted);
		editor.putBoolean(mContext.getString(R.string.pref_privacy_Key_updated), isEulaAccepted);
		editor.commit();
	}
	
	/**
	 * This method is to set isShownBackupDialog
	 * @param isBackupDialogShown
	 */
	public void setBackupDialogShown(boolean isBackupDialogShown) {
		SharedPreferences prefs = getDefaultSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		Log.d(tag,"Backup Extra Info dialog shown:"+isBackupDialogShown);
		editor.putBoolean(mContext.getString(R.string.pref_backup_dialog_shown_key), isBackupDialogShown);
		editor.apply();
	}
	
	/**
	 * This method is to get isShownBackupDialog
	 */
	public boolean isBackupInfoDialogShown() {
		SharedPreferences prefs = getDefaultSharedPreferences();
		return prefs.getBoolean(mContext.getString(R.string.pref_backup_dialog_shown_key),false);
	}
	
	public boolean isAnalyticsTurnedOnByUser() {
		SharedPreferences prefs = getDefaultSharedPreferences();
		return prefs.getBoolean(mContext.getString(R.string.pref_analytics_turned_on_by_user),false);
	}
	public void setAnalyticsTurnedOnByUser(boolean value) {
		SharedPreferences prefs = getDefaultSharedPreferences();
		SharedPreferences.Editor edi = prefs.edit();
		edi.putBoolean(mContext.getString(R.string.pref_analytics_turned_on_by_user), value);
		edi.commit();
	}
	/**
	 * to show whether user prefer to see a data plan warn
	 * 
	 * @return
	 */
	public boolean showDataPlanWarn() {
		SharedPreferences prefs = getDefaultSharedPreferences();
		String warn = prefs.getString("data_plan_warn", "0");
		Log.d(tag, "connection type " + warn);
		// "0", the default, means show the warning.
		return Integer.parseInt(warn) == 0;
	}

	public boolean isCacheOn() {
		SharedPreferences prefs = getDefaultSharedPreferences();
		String enableCache = prefs.getString("cache", "0");
		// "0", the default, means the cache is on. setCacheStatus(0) turns it on and any other id
		// turns it off.
		return Integer.parseInt(enableCache) == GlobalConstant.CACHE_ON;
	}

	public void setCacheStatus(int id) {
		SharedPreferences prefs = getDefaultSharedPreferences();
		SharedPreferences.Editor edi = prefs.edit();
		edi.putString("cache", String.valueOf(id));
		edi.commit();
	}

	/**
	 * true - if https (default)
	 */
	public boolean isHttpsStreamingOn() {
		SharedPreferences prefs = getDefaultSharedPreferences();
		Resources res = mContext.getResources();
		// HTTPS is the default when nothing is stored.
		return prefs.getBoolean(res.getString(R.string.pref_debug_https_streaming), true);
	}
	
	/**
	 * Method to set FinalEOL Notification Shown
	 *
	 * @param isEOLNotificationShown
	 */
	public void setAfterEOLNotification(boolean isEOLNotificationShown) {

		SharedPreferences prefs = getDefaultSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("isFinalEOLNotificationShown", isEOLNotificationShown);
		editor.apply();
	}
	
	/**
	 * Method to get FinalEOL Notification Shown
	 *
	 */
	public boolean isAfterEOLNotificationShown() {
		SharedPreferences prefs = getDefaultSharedPreferences();
		return prefs.getBoolean("isFinalEOLNotificationShown", false);
	}

	/**
	 * Method to set initialEOL Notification Shown
	 *
	 * @param isBeforeEOLNotificationShown
	 */
	public void setBeforeEOLNotification(boolean isBeforeEOLNotificationShown) {

		SharedPreferences prefs = getDefaultSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("isInitialEOLNotificationShown", isBeforeEOLNotificationShown);
		editor.apply();
	}
	/**
	 * Method to get initial EOL Notification Shown
	 */
	public boolean isBeforeEOLNotificationShown() {
		SharedPreferences prefs = getDefaultSharedPreferences();
		return prefs.getBoolean("isInitialEOLNotificationShown", false);
	}
	
	/**
	 * Method to set MidEOL Notification Shown
	 *
	 * @param isBeforeEOLMidNotificationShown
	 */
	public void setBeforeEOLMidNotification(boolean isBeforeEOLMidNotificationShown) {

		SharedPreferences prefs = getDefaultSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("isMidEOLNotificationShown", isBeforeEOLMidNotificationShown);
		editor.apply();
	}
	
	/**
	 * Method to get MidEOL Notification Shown
	 */
	public boolean isBeforeEOLMidNotificationShown() {
		SharedPreferences prefs = getDefaultSharedPreferences();
		return prefs.getBoolean("isMidEOLNotificationShown", false);
	}
	
}
