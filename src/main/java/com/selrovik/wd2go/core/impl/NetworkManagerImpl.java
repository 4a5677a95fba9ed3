/*
 * Tracks whether the device is on Wi-Fi, on another network type or offline, and reports each
 * reading to an optional listener. Construction registers a connectivity broadcast receiver, reads
 * the current state once and, on Lollipop and later, registers a Wi-Fi network callback; destroy
 * reverses both registrations. Each broadcast is handled on a new thread that rereads the active
 * network into mIsWiFi under the object lock and then notifies the listener. The query methods
 * read that shared field or, on newer platforms, ask utility classes directly, and the model named
 * by nook_emulator is reported as connected and on Wi-Fi.
 */
package com.selrovik.wd2go.core.impl;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.selrovik.android.domain.util.ConnectivityUtils;
import com.selrovik.wd2go.core.NetworkManager;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.NetworkUtils;

public class NetworkManagerImpl implements NetworkManager {

    private static final String tag = Log.getTag(NetworkManagerImpl.class);
    private final Context mContext;
    /**
     * Set to the most recently constructed object at the end of init, so getInstance returns null
     * until one is built, and a later construction replaces it.
     */
    private static NetworkManagerImpl instance;

    /**
     * Three states: null means there is no available active network, true means it is Wi-Fi, and
     * false means any other type. It is read and written only under the object lock.
     */
    private Boolean mIsWiFi = null;
    private NetworkTypeChangeListener mNetworkTypeChangeListener;
    private String nook_emulator = "bn_emu_addon";
    
    /**
     * Written from the network callback without the lock. It is null before any onAvailable and
     * after onLost.
     */
    private Network mWifiNetwork;
    private ConnectivityManager.NetworkCallback mWifiNetworkCallback;

    interface NetworkTypeChangeListener {
        void onNetworkTypeChanged(Boolean isWiFi);
    }

    public NetworkManagerImpl(Context context) {
        mContext = context;
        init();
    }

    public static NetworkManagerImpl getInstance() {
        return instance;
    }

    private BroadcastReceiver mConnectionChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Each broadcast gets its own thread, so several lookups can run at once and finish in
            // any order. Whichever takes the lock last decides mIsWiFi.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String action = intent.getAction();
                        if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                            getNetworkInfo(context);
                        }
                        else {
                            // Only CONNECTIVITY_ACTION is registered, so this branch runs only for
                            // a null or different action. It clears the state without notifying
                            // the listener.
                            Log.e(tag, "Disconnect !!!");
                            synchronized (NetworkManagerImpl.this) {
                                mIsWiFi = null;
                            }
                        }
                    }
                    catch (Exception e) {
                        Log.w(tag, e.getMessage(), e);
                    }
                }
            }).start();

        }
    };

    void getNetworkInfo(Context context) {
        Boolean isWiFi = readNetworkInfo(context);
        // Runs on every update, including a disconnect with null. During construction no listener
        // can be set yet, so the first reading is never reported. The call is made outside the
        // lock, so a listener that takes other locks does not hold this one meanwhile.
        if (mNetworkTypeChangeListener != null) {
            mNetworkTypeChangeListener.onNetworkTypeChanged(isWiFi);
        }
    }

    /**
     * The stored value is returned from inside the same lock so the caller reports exactly what
     * was written. For example, an available mobile network gives false, and no active network or
     * one that is not available gives null.
     */
    private synchronized Boolean readNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isAvailable()) {
            mIsWiFi = netInfo.getType() == ConnectivityManager.TYPE_WIFI;
            if (mIsWiFi) {
                Log.d(tag, "Connected to WIFI !!!");
            }
            else {
                Log.d(tag, "Connected to Mobile !!!");
            }
        }
        else {
            Log.e(tag, "Disconnect !!!");
            mIsWiFi = null;
        }
        return mIsWiFi;
    }
    /**
     * Both registrations exist only when init ran with a non-null context, which is why the same
     * check guards their removal.
     */
    public void destroy() {
        if (mContext != null) {
            mContext.unregisterReceiver(mConnectionChangeReceiver);
            unregisterFromWifiNetworkChanges();
        }
    }

    private void init() {
        if (mContext != null) {
            mContext.registerReceiver(mConnectionChangeReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            // The receiver is registered before this first read, so a change that happens during
            // the read still produces a broadcast. The read fills mIsWiFi before any query can
            // run.
            getNetworkInfo(mContext);
            registerForWifiNetworkChanges();
        }
        // Runs even when the context is null, in which case no receiver or callback is registered
        // and mIsWiFi stays null.
        instance = this;
    }

    public synchronized boolean hasConnectivity() {
        // Any available active network counts, whatever its type.
        return nook_emulator.equalsIgnoreCase(Build.MODEL) ? true : mIsWiFi != null;
    }

    public synchronized boolean hasWifi() {
        if (nook_emulator.equalsIgnoreCase(Build.MODEL)) {
            return true;
        }
        // From Lollipop on, the answer comes from NetworkUtils rather than mIsWiFi, so it can
        // differ from the last broadcast reading.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return NetworkUtils.hasWiFi(mContext);
        }
        return mIsWiFi != null && mIsWiFi;
    }

    public synchronized boolean isMobile() {
        // There is no shortcut for the nook_emulator model here, so on that model this follows the
        // normal checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ConnectivityUtils.isConnectedToCellularOnly(mContext);
        }
        return mIsWiFi != null && !mIsWiFi;
    }

    public synchronized void setNetworkTypeChangeListener(NetworkTypeChangeListener l) {
        mNetworkTypeChangeListener = l;
    }

    @Override
    public String getWifiSSID() {
        String ssid = null;
        try {
            final WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr != null) {
                final WifiInfo wifiInf = wifiMgr.getConnectionInfo();
                if (wifiInf != null) {
                    ssid = wifiInf.getSSID();
                }
            }
            if (ssid != null) {
                // WifiInfo.getSSID() may return the SSID enclosed in double quotes.
                while (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
            }
        }
        catch (Exception e) {
            Log.w(tag, e.getMessage(), e);
        }
        return ssid;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Network getWifiNetwork() {
        // Prefers the network cached by the callback. Otherwise it scans all networks, and it
        // returns null below Lollipop or when no Wi-Fi network is found.
        return mWifiNetwork == null ? fetchNetwork(ConnectivityManager.TYPE_WIFI) : mWifiNetwork;
    }

    @SuppressLint("NewApi")
    private void registerForWifiNetworkChanges() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            NetworkRequest request = builder.build();
            // Keeps the last Wi-Fi-transport network reported as available. Any loss clears it,
            // after which getWifiNetwork falls back to scanning.
            mWifiNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    mWifiNetwork = network;
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    mWifiNetwork = null;
                }
            };
            cm.registerNetworkCallback(request, mWifiNetworkCallback);
        }
    }

    private void unregisterFromWifiNetworkChanges() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(mWifiNetworkCallback);
        }
    }

    private Network fetchNetwork(int type) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The first network whose NetworkInfo has the requested type wins, in the order
            // getAllNetworks returns them.
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.getType() == type) {
                    return network;
                }
            }
        }
        return null;
    }
}
