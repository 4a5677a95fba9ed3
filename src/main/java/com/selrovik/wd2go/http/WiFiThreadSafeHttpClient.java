/*
 * Builds a thread-safe Apache HttpClient whose sockets, where the platform allows, are bound to
 * the Wi-Fi network that NetworkManagerImpl reports. Two callables look that network up each time
 * they are called, so a network that changes after the client is built is still picked up.
 * createHttpClient registers http with a Wi-Fi-bound or plain socket factory and https with
 * DedicatedIgnoreCertSSLSocketFactory. It then wraps both in a ThreadSafeClientConnManager sharing
 * the inherited params and sets a user agent.
 */
package com.selrovik.wd2go.http;

import android.annotation.TargetApi;
import android.net.Network;
import android.os.Build;

import com.selrovik.wd2go.core.impl.NetworkManagerImpl;
import com.selrovik.wd2go.security.DedicatedIgnoreCertSSLSocketFactory;
import com.selrovik.wd2go.util.Log;

import java.util.concurrent.Callable;

import javax.net.SocketFactory;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.CoreProtocolPNames;

public class WiFiThreadSafeHttpClient extends ThreadSafeClientHttpClient {

    private static final String tag = Log.getTag(WiFiThreadSafeHttpClient.class);

    /**
     * Returns the Wi-Fi network's socket factory, or null when no Wi-Fi network is available; it
     * is only used on API level 21 and above.
     */
    private Callable<SocketFactory> getSocketFactoryCallable = new Callable<SocketFactory>() {
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public SocketFactory call() throws Exception {
            Network w = NetworkManagerImpl.getInstance().getWifiNetwork();
            return w != null ? w.getSocketFactory() : null;
        }
    };

    /**
     * Hands the Wi-Fi network itself, possibly null, to the https socket factory, again looked up
     * on every call.
     */
    private Callable<Network> getWifiNetworkCallable = new Callable<Network>() {
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public Network call() throws Exception {
            return NetworkManagerImpl.getInstance().getWifiNetwork();
        }
    };

    public WiFiThreadSafeHttpClient(int so_timeout, int connection_timeout) {
        super(so_timeout, connection_timeout);
    }

    @Override
    protected DefaultHttpClient createHttpClient(boolean compress) {

        SchemeRegistry supportedSchemes = new SchemeRegistry();

        // Bind plain http sockets to the Wi-Fi network where supported
        org.apache.http.conn.scheme.SocketFactory sf;
        // Network.getSocketFactory exists only from API level 21, so older devices fall back to
        // the unbound plain factory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sf = new ApacheSocketFactoryWrapper(getSocketFactoryCallable);

        } else {
            sf = PlainSocketFactory.getSocketFactory();
        }
        supportedSchemes.register(new Scheme("http", sf, 80));
        // Unlike http, the https scheme gets the network callable on every API level, with no
        // version check.
        supportedSchemes.register(new Scheme("https", new DedicatedIgnoreCertSSLSocketFactory(getWifiNetworkCallable), 443));

        // The same params object configures both the connection manager and the client, so
        // timeouts set there apply to both.
        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(
                params, supportedSchemes);

        DefaultHttpClient client = new DefaultHttpClient(manager, params);

        // A failure while building or setting the user agent is only logged, and the client is
        // still returned without it.
        try {
            String userAgent = String.format("Android WD My Cloud: %s, %s", "4.4.32", System.getProperty("http.agent"));
            client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
        } catch (Exception e) {
            Log.w(tag, "USER_AGENT (WiFiThreadSafeHttpClient) exception", e);
        }

        return client;
    }

}
