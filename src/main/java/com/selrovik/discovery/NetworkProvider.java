/*
 * A lazily created singleton that opens URL connections and binds UDP sockets on the device's
 * Wi-Fi network. getWifiNetwork reads the ConnectivityManager from the stored context, so
 * setContext must come before any call that reaches it. Behaviour depends on API level. From 21,
 * connections open through the Wi-Fi Network object. Socket binding uses the public Network API
 * from 22 and a reflective call on 21.
 */
package com.selrovik.discovery;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.URL;
import java.net.URLConnection;

public class NetworkProvider {

    private static final String TAG = "NetworkProvider";

    private Context context;

    private NetworkProvider() {}

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and class initialization
     * guarantees a single instance across threads.
     */
    private static class LazyHolder {
        private static final NetworkProvider INSTANCE = new NetworkProvider();
    }

    public static NetworkProvider getInstance() {
        return LazyHolder.INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public URLConnection openConnection(URL url) {
        URLConnection _con = null;
        try {
            // Below API 21 there is no Network object, so the connection uses the default route.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Network wifiNetwork = getWifiNetwork();
                if (wifiNetwork != null) {
                    _con = wifiNetwork.openConnection(url);
                }
            } else {
                _con = url.openConnection();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // Null if no Wi-Fi network is present on API 21 and above, or if opening the connection threw an IOException.
        return _con;
    }

    public void bindSocketToWifiNetwork(DatagramSocket datagramSocket) {
        // Declared outside the try so that finally can close the descriptor.
        ParcelFileDescriptor pfd = null;
        try {
            Network network = getWifiNetwork();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
               // If no Wi-Fi network exists, network is null, and the resulting exception ends up
               // in the catch block below.
               network.bindSocket(datagramSocket);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                pfd = ParcelFileDescriptor.fromDatagramSocket(datagramSocket);
                int socket = pfd.getFd();
                // Before API 22 binding is only reachable through the hidden NetworkUtils class
                Class networkUtils = Class.forName("android.net.NetworkUtils");
                for(Method declaredMethod : networkUtils.getDeclaredMethods()) {
                    // Matches by name only and ignores case; the first match is invoked and the
                    // loop stops.
                    if (declaredMethod.getName().equalsIgnoreCase("bindSocketToNetwork")) {
                        int resultForBinding;
                        datagramSocket.getReuseAddress();
                        // The network is passed as the integer parsed from its toString(), and a
                        // nonzero result is treated as failure.
                        resultForBinding = (Integer) declaredMethod.invoke(null, socket, Integer.valueOf(network.toString()));
                        Log.d(TAG, "Result bind datagram to network is " + resultForBinding);
                        if (resultForBinding != 0) {
                            throw new Exception("Error binding socket to network");
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including a failed bind, is only printed, and the caller gets no
            // signal.
            e.printStackTrace();
        } finally {
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    public Network getWifiNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Returns the first network whose type is Wi-Fi, or null when none is found or the API
            // level is below 21.
            for (Network network: connectivityManager.getAllNetworks()) {
                if ((ConnectivityManager.TYPE_WIFI ==  connectivityManager.getNetworkInfo(network).getType())){
                    return network;
                }
            }
        }
        return null;
    }
}
