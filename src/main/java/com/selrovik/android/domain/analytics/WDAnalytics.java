/*
 * Sends named analytics events, with or without a map of string parameters, to Flurry and echoes
 * each event name and parameter pair to the debug log. The public constants are category,
 * sub-category and event names for callers to pass in.
 */
package com.selrovik.android.domain.analytics;

import com.flurry.android.FlurryAgent;
import com.selrovik.android.domain.util.Log;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class WDAnalytics {
	
	private static final String TAG                          = Log.getTag(WDAnalytics.class);
	
	/**
	 * Compares two equal literals, so it is always true and the Flurry calls are gated only by the
	 * null checks below.
	 */
	private static final boolean isEnabled = "release".equals("release");
	
	public static final String KEY_CATEGORY_KORRA                            = "Korra";
	public static final String KEY_SUB_CATEGORY_KORRA_EVENT                  = "Korra Event";	
	public static final String VALUE_SUB_CATEGORY_KORRA_EVENT_AUTO_USB_SYNC_ON = "Auto USB sync opt in";
	public static final String VALUE_SUB_CATEGORY_KORRA_EVENT_AUTO_SD_SYNC_ON  = "Auto SDCard sync opt in";
	public static final String VALUE_SUB_CATEGORY_KORRA_EVENT_AUTO_FW_UPDATE_ON= "Auto firmware update opt in";
	
	/**
	 * A null key or null map skips Flurry, but the debug lines are still written.
	 */
	public static void logEvent(String aKey, Map<String, String> aParams) {
		if(isEnabled && aKey != null && aParams != null) {
			FlurryAgent.logEvent(aKey, aParams);
		}
		Log.d(TAG, "WDAnalytics logEvent " + aKey);
		
		if (aParams != null) {
			Set<Entry<String, String>> entrySet = aParams.entrySet();
			for (Entry<String, String> aParam : entrySet) {
				Log.d(TAG, "Key = " + aParam.getKey() + ", Value = " + aParam.getValue());
			}
		}
	}
	
	public static void logEvent(String aKey) {
		if(isEnabled && aKey != null) {
			FlurryAgent.logEvent(aKey);
		}
		Log.d(TAG, "WDAnalytics logEvent " + aKey);
	}
	
}
