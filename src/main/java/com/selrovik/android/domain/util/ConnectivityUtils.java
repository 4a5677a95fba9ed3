/*
 * Steers the process toward Wi-Fi and inspects network state through ConnectivityManager and
 * WifiManager. preferWifiNetwork binds this process's network traffic to a Wi-Fi network, and
 * disablePreferingWifiNetwork clears that binding, so the two are used as a pair. Both connection
 * checks share checkNetworkStatus, which walks every known network once. supports5GhzBand asks the
 * Wi-Fi hardware or scans nearby access points, depending on the API level.
 */
package com.selrovik.android.domain.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.List;

public class ConnectivityUtils {

    @SuppressLint("NewApi")
    public static void preferWifiNetwork(Context context) {

        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // On API 23 and up, binds at once to the first network whose type is Wi-Fi; if none is
        // present, nothing is bound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            for (Network n : connectivityManager.getAllNetworks()) {
                NetworkInfo nif = connectivityManager.getNetworkInfo(n);
                if (nif != null && ConnectivityManager.TYPE_WIFI == nif.getType()) {
                    connectivityManager.bindProcessToNetwork(n);
                    break;
                }
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // On API 21 and 22 the binding is asynchronous: the callback waits for a Wi-Fi
            // network, sets it as the process default and unregisters itself so it applies only
            // once. Below API 21 the method does nothing.
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

            NetworkRequest request = builder.build();
            connectivityManager.registerNetworkCallback(request,
                    new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            ConnectivityManager.setProcessDefaultNetwork(network);
                            connectivityManager.unregisterNetworkCallback(this);
                        }
                    });
        }
    }

    public static void disablePreferingWifiNetwork(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Passing null clears the binding set by preferWifiNetwork and returns traffic to the
            // system default network.
            connectivityManager.bindProcessToNetwork(null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
    }

    public static boolean isConnectedToBothWiFiAndCellular(final Context context) {
        boolean[] result = checkNetworkStatus(context);
        // Index 0 is Wi-Fi and index 1 is cellular; both must be connected or connecting.
        return (result[0] && result[1]);
    }

    public static boolean supports5GhzBand(final Context context) {
        // API 21 and up ask the Wi-Fi hardware directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            return wifiManager.is5GHzBandSupported();
        }
        else {
            // Check if a WLAN AP with 5 GHz is nearby
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.isWifiEnabled()) {
                // getScanResults returns the latest available results, which may predate this
                // startScan request. Any access point above 5000 MHz counts as 5 GHz, and with
                // Wi-Fi off the method returns false.
                wifiManager.startScan();
                List<ScanResult> scanResults = wifiManager.getScanResults();
                for (ScanResult r : scanResults) {
                    if (r.frequency > 5000) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static boolean isConnectedToCellularOnly(final Context context) {
        boolean[] result = checkNetworkStatus(context);
        // True when cellular is up and no Wi-Fi network is connected or connecting.
        return (!result[0] && result[1]);
    }

    private static boolean[] checkNetworkStatus(final Context context) {
        boolean hasWifi= false;
        boolean hasCellular = false;

        // Below API 21 both flags stay false, so both public checks return false there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            Network[] networks = connectivityManager.getAllNetworks();
            for (Network network: networks) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                // Networks without NetworkInfo are skipped, and connecting counts as connected;
                // the loop stops once both kinds are found.
                if (networkInfo == null) continue;
                int type = networkInfo.getType();
                if (ConnectivityManager.TYPE_WIFI == type && networkInfo.isConnectedOrConnecting()) {
                    hasWifi = true;
                }
                else if (type == ConnectivityManager.TYPE_MOBILE && networkInfo.isConnectedOrConnecting()) {
                    hasCellular = true;
                }

                if (hasWifi && hasCellular) break;
            }
        }

        return new boolean[] {hasWifi, hasCellular};
    }
}
