/*
 * Joins the phone itself to a named Wi-Fi network through the platform WifiManager, taking the
 * SSID and a password as the first two execute arguments. The password "remembered_network"
 * re-enables an already configured network with that SSID. Any other password drives up to three
 * scan passes, each waiting five seconds, that build a new WifiConfiguration matching the security
 * the scan reports. The result says whether enabling succeeded.
 */
package com.selrovik.wd2go.ui.loader.avatar;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.util.Log;

import java.util.Iterator;
import java.util.List;

public class ConnectWIFILoader extends AsyncLoader<String, Integer, Boolean> {

    private static final String TAG = Log.getTag(ConnectWIFILoader.class);

	private Activity activity;

	String networkSSID = null;

	private static final int RETRY_COUNT = 3;
	
	private static final int interval = 5 * 1000;

	boolean isHome = false;
	
	public ConnectWIFILoader(Activity activity) {
		super(activity);
		this.activity = activity;
		setShowProgress(false);
	}
	
	public ConnectWIFILoader(Activity activity, boolean isHome) {
		super(activity);
		this.activity = activity;
		this.isHome = isHome;
		setShowProgress(false);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		boolean flag = false;
		// Fewer than two arguments skips all work and returns false.
		if (params != null && params.length >= 2) {
			networkSSID = params[0];
			String password = params[1];

			try {
				if (Log.DEBUG.get()) {
					Log.d(TAG, "try connect wifi "+this.networkSSID);
				}
                if (password != null && password.equalsIgnoreCase("remembered_network")) {
                    WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    List<WifiConfiguration> existingConfigs = wifi.getConfiguredNetworks();
                    for (Iterator<WifiConfiguration> it = existingConfigs.iterator();it.hasNext();) {
                        final WifiConfiguration config = it.next();
                        // Configured SSIDs are stored inside double quotes, while the scan results
                        // below hold them bare, so the name is quoted here and when building
                        // configs.
                        if(config.SSID != null && config.SSID.equals("\"" + this.networkSSID + "\"")){
                            // Disconnecting, enabling with disableOthers set to true and then
                            // reconnecting makes the phone switch to this network; if no stored
                            // config matches, the method returns false without scanning.
                            wifi.disconnect();
                            wifi.enableNetwork(config.networkId, true);
                            wifi.reconnect();
                            return true;
                        }
                    }
                    return false;   
                }
				
				// Each pass sleeps interval (5000 ms) first, so three misses take about 15
				// seconds; cancellation is checked once per pass and again for each scan entry.
				for (int i = 0; i < RETRY_COUNT; i++) {
					if(isCancelled()){
						return false;
					}
					Thread.sleep(interval);
					WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					if (wifi == null) {
						continue;
					}

					List<ScanResult> result = wifi.getScanResults();
					for (ScanResult item : result) {
						if(isCancelled()){
							return false;
						}
						if (item.SSID.equals(this.networkSSID)) {
							String security = getScanResultSecurity(item);

							WifiConfiguration wifiConfig = new WifiConfiguration();
                            // Only OPEN and WEP have their own branches; PSK and EAP both get the
                            // WPA-PSK configuration in the last branch.
                            if (security.equalsIgnoreCase("OPEN")) {    
                                wifiConfig.SSID = "\"" + this.networkSSID + "\"";
                                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                                int networkId = wifi.addNetwork(wifiConfig);
                                flag = wifi.enableNetwork(networkId, true);
                                // The single & still calls setWifiEnabled when enableNetwork
                                // failed, so Wi-Fi is switched on either way, and flag is true
                                // only if both calls succeed.
                                flag = flag & wifi.setWifiEnabled(true);
                            } else if (security.equalsIgnoreCase("WEP")) {
                                wifiConfig.SSID = "\"" + this.networkSSID + "\"";
                                wifiConfig.wepKeys[0] = String.format("\"%s\"", password);
                                wifiConfig.wepTxKeyIndex = 0;
                                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

                                int networkId = wifi.addNetwork(wifiConfig);
                                flag = wifi.enableNetwork(networkId, true);
                                flag = flag & wifi.setWifiEnabled(true);
                            } else {
                                wifiConfig.SSID = "\"" + this.networkSSID + "\"";
                                // The quoted key is taken as a passphrase; allowing both WPA and
                                // RSN with TKIP and CCMP lets one config match either protocol.
                                wifiConfig.preSharedKey = "\"" + password + "\"";
                                
                                wifiConfig.hiddenSSID = true;
                                wifiConfig.status = WifiConfiguration.Status.ENABLED;
                                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                                int networkId = wifi.addNetwork(wifiConfig);
                                flag = wifi.enableNetwork(networkId, true); 
                                wifi.saveConfiguration();
                                // Only this branch saves the configuration; setWifiEnabled sits
                                // before && so it runs even when enabling failed.
                                flag = wifi.setWifiEnabled(true) && flag;
                            }                           
                            
							// A further five-second wait comes before the return; the first
							// matching scan entry ends the method, so later entries with the same
							// SSID are never tried.
							Thread.sleep(5000);
							if (Log.DEBUG.get()) {
								Log.d(TAG, "connect WIFI "+this.networkSSID+" connect "+flag);
							}
							return flag;
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "ConnectWIFILoader exception ",  e);
			}

		}
		// Reached on missing arguments, on no match in any pass, or after a logged exception;
		// after an exception, flag keeps whatever the configuring step set.
		return flag;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
	}

	/**
	 * The loop runs backwards, testing EAP, then PSK, then WEP; for example "[WPA2-PSK-CCMP][ESS]"
	 * yields PSK, and capabilities naming none of them yield OPEN.
	 */
	private String getScanResultSecurity(ScanResult scanResult) {
		final String cap = scanResult.capabilities;
		final String[] securityModes = { "WEP", "PSK", "EAP" };
		for (int i = securityModes.length - 1; i >= 0; i--) {
			if (cap.contains(securityModes[i])) {
				return securityModes[i];
			}
		}

		return "OPEN";
	}
}
