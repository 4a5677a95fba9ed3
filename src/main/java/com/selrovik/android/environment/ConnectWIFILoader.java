/*
 * Connects the device to a Wi-Fi network off the main thread, taking params as SSID and password,
 * optionally followed by a second SSID and password tried after the first pair fails. When the
 * password is the literal "remembered_network" it switches to an already configured network
 * instead of adding one. Otherwise doInBackground polls: each round sleeps, lets tryToConnect find
 * the SSID in the latest scan results and add a configuration for its security type, then starts a
 * fresh scan for the next round. The task result is true once a connection request succeeds, else
 * false.
 */
package com.selrovik.android.environment;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.selrovik.android.domain.util.Log;

import java.util.List;

public class ConnectWIFILoader extends AsyncTask<String, Integer, Boolean> {

    private final static String TAG = Log.getTag(ConnectWIFILoader.class);
    /**
     * Rounds per SSID; with the 5000 ms sleep before each, one SSID takes about 25 s and the
     * four-param case about 50 s before giving up.
     */
    private final static int RETRY_COUNT = 5;
    private final static int interval = 5000;

    /**
     * Holds the SSID currently being tried; the second round overwrites it with params[2].
     */
    String networkSSID = null;
    private Context mContext;

    public ConnectWIFILoader(Context context) {

        this.mContext = context;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Boolean result = false;
        // Fewer than two params leaves no password slot, so the task ends with false without
        // touching Wi-Fi.
        if (params == null || params.length < 2) {
            return result;
        }
        networkSSID = params[0];
        try {
            final String password = params[1];
            if (Log.DEBUG.get()) {
                Log.d(TAG, "try connect wifi " + networkSSID);
            }
            // This path returns directly and never falls through to the scan loop, even when no
            // stored network matches.
            if (password != null && params[1].equalsIgnoreCase("remembered_network")) {
                WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
                for (WifiConfiguration wifiConfig : configs) {
                    // Configured networks keep their SSID in double quotes, so the plain name is
                    // wrapped before comparing; home is matched as "home".
                    if (wifiConfig.SSID != null && wifiConfig.SSID.equals("\"" + networkSSID + "\"")) {
                        wifiManager.disconnect();
                        // Passing true disables the other configured networks so this one is
                        // chosen; the disconnect and reconnect around it force the switch.
                        wifiManager.enableNetwork(wifiConfig.networkId, true);
                        wifiManager.reconnect();
                        return true;
                    }
                }
                return false;
            }
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            for (int i = 0; i < RETRY_COUNT; i++) {
                // Checked before each sleep so a cancelled task stops within one round instead of
                // running all five.
                if (isCancelled()) {
                    return result;
                }
                Thread.sleep(interval);
                result = tryToConnect(wifiManager, networkSSID, password);
                if (result) {
                    return true;
                }
                // A new scan is requested after a miss so the next round, after its sleep, can see
                // updated results.
                wifiManager.startScan();
            }
            //尝试二次连接
            if (params.length == 4) {
                // Reached only when exactly four params are given; a third param on its own is
                // ignored.
                networkSSID = params[2];
                final String password2 = params[3];
                for (int i = 0; i < RETRY_COUNT; i++) {
                    if (isCancelled()) {
                        return result;
                    }
                    Thread.sleep(interval);
                    result = tryToConnect(wifiManager, networkSSID, password2);
                    if (result) {
                        return true;
                    }
                    wifiManager.startScan();
                }
            }

        } catch (Exception e) {
            // Any exception, including an interrupt during sleep, ends the task with result, which
            // is false here because every success returns earlier.
            Log.e(TAG, "ConnectWIFILoader exception ", e);
        }
        return result;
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
     * 获取扫描结果的WIFI加密方式
     *
     * @param wifiResult 扫描结果
     * @return WEP, PSK, EAP 或 OPEN
     */
    private String getScanResultSecurity(ScanResult wifiResult) {

        final String cap = wifiResult.capabilities;
        final String[] securityModes = {"WEP", "PSK", "EAP"};

        // Walks the array from its end, so EAP wins over PSK and PSK over WEP; capabilities
        // "[WPA2-PSK-CCMP][ESS]" gives PSK, and a string holding none of the three gives OPEN.
        for (int i = securityModes.length - 1; i >= 0; i--) {
            if (cap.contains(securityModes[i])) {
                return securityModes[i];
            }
        }
        return "OPEN";
    }

    //尝试连接
    private boolean tryToConnect(WifiManager wifiManager, String networkSSID, String password) {
        boolean result = false;
        if (wifiManager != null) {
            try {
                // The SSID given to addNetwork is wrapped in double quotes on every API level.
                List<ScanResult> scanResults = wifiManager.getScanResults();
                for (ScanResult wifi : scanResults) {
                    if (isCancelled()) {
                        return false;
                    }
                    // Scan results are compared with the unquoted SSID; only the first match is
                    // configured before the loop breaks.
                    if (wifi.SSID.equals(networkSSID)) {
                        final String networkCapabilities = getScanResultSecurity(wifi);
                        WifiConfiguration config = new WifiConfiguration();
                        String ssid = "\"" + networkSSID + "\"";
                        if (networkCapabilities.equalsIgnoreCase("OPEN")) {
                            config.SSID = ssid;
                            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                            result = wifiManager.enableNetwork(wifiManager.addNetwork(config), true);
                            // The non-short-circuit & makes setWifiEnabled(true) run even when
                            // enabling failed; result stays true only if both calls returned true.
                            result = result & wifiManager.setWifiEnabled(true);
                        } else if (networkCapabilities.equalsIgnoreCase("WEP")) {
                            config.SSID = ssid;
                            config.wepKeys[0] = "\"" + password + "\"";
                            config.wepTxKeyIndex = 0;
                            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                            result = wifiManager.enableNetwork(wifiManager.addNetwork(config), true);
                            result = result & wifiManager.setWifiEnabled(true);
                        } else {
                            // Both PSK and EAP scan results land here and get a WPA/WPA2
                            // pre-shared-key configuration allowing TKIP and CCMP.
                            WifiConfiguration wifiConfig = new WifiConfiguration();
                            wifiConfig.SSID = ssid;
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
                            result = wifiManager.enableNetwork(wifiManager.addNetwork(wifiConfig), true);
                            // Persists the configured networks; the open and WEP branches do not
                            // make this call.
                            wifiManager.saveConfiguration();
                            result = result & wifiManager.setWifiEnabled(true);
                        }
                        if (Log.DEBUG.get()) {
                            Log.d(TAG, "connect WIFI " + networkSSID + " connect " + result);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "tryToConnect", e);
                result = false;
            }
        }
        // False when wifiManager is null or no scan result has the requested SSID.
        return result;
    }
}
