package com.selrovik.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;

public class DiscoveryHelper
{
    /**
     * Returns the dotted IPv4 address of the Wi-Fi connection, or null when there is none.
     */
    public static String GetWifiIPAddress(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // WifiInfo holds the address with its first byte lowest.
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        if (ip == 0)
            return null;
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }
}
