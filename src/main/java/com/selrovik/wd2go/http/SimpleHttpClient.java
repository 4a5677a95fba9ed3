/*
 * Performs GET requests with HttpURLConnection and returns either a SimpleHttpResponse wrapper or
 * the raw input stream. Each request parses the URL and, on Lollipop or later, asks the supplied
 * Callable for an Android Network. It opens the connection through that Network when one is
 * returned, and otherwise through the URL itself. For https URLs a TLS socket factory is built
 * lazily and set on each HTTPS connection together with a hostname verifier, and both timeouts are
 * applied before connect(). Any failure while connecting is logged and yields a null result.
 */
package com.selrovik.wd2go.http;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.net.Network;
import android.os.Build;
import android.webkit.URLUtil;

import com.selrovik.wd2go.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class SimpleHttpClient {

    public static final int DEFAULT_READ_TIMEOUT_MS = 10000;

    public static final int DEFAULT_CONNECT_TIMEOUT_MS = 10000;

    private static final String TAG = Log.getTag(SimpleHttpClient.class);

    /**
     * Returns true for every hostname and session.
     */
    class SimpleVerifier implements HostnameVerifier {

        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }

    /**
     * Performs no chain checks for clients or servers and reports no accepted issuers.
     */
    class SimpleTrustManager implements X509TrustManager {

        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

    /**
     * Becomes true only after the TLS context is initialized; if initialization throws, it stays
     * false and the next https request tries again.
     */
    private boolean mSslConfigInitialized;

    private SSLSocketFactory mSslSocketFactory;

    private int mReadTimeOutMs = DEFAULT_READ_TIMEOUT_MS;

    private int mConnectTimeOutMs = DEFAULT_CONNECT_TIMEOUT_MS;

    private Callable<Network> getNetworkCallable;

    public SimpleHttpClient(Callable<Network> getNetworkCallable) {
        this.getNetworkCallable = getNetworkCallable;
    }

    public SimpleHttpResponse executeGet(String url) throws IOException {
        HttpURLConnection conn = internalExecuteGet(url);
        // A failed connection gives null instead of an exception, so callers must check the
        // result.
        return (conn != null) ? new SimpleHttpResponse(conn) : null;
    }

    public InputStream executeGetForInputStream(String url) throws IOException {
        URLConnection conn = internalExecuteGet(url);
        // getInputStream can still throw IOException, for instance when the server answers with an
        // error status.
        return (conn != null) ? conn.getInputStream() : null;
    }

    @SuppressLint("NewApi")
    private HttpURLConnection internalExecuteGet(String url) {
        try {
            URL serverUrl = new URL(url);
            Network network = getNetwork();

            if (URLUtil.isHttpsUrl(url)) {
                if (!mSslConfigInitialized) {
                    initSslConfiguration();
                }
            }

            HttpURLConnection conn = null;
            // network is null below Lollipop, when no Callable was given, or when the Callable
            // threw.
            if (network != null) {
                conn = (HttpURLConnection) network.openConnection(serverUrl);
            } else {
                conn = (HttpURLConnection) serverUrl.openConnection();
            }

            // If TLS setup failed, mSslSocketFactory is null and the connection keeps the
            // platform's default factory and verifier.
            if (conn instanceof HttpsURLConnection && mSslSocketFactory != null) {
                HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                httpsConn.setSSLSocketFactory(mSslSocketFactory);
                httpsConn.setHostnameVerifier(new SimpleVerifier());
            }

            conn.setReadTimeout(mReadTimeOutMs);
            conn.setConnectTimeout(mConnectTimeOutMs);
            conn.connect();

            return conn;

        } catch (Exception e) {
            // Catches MalformedURLException from new URL, ClassCastException from non-HTTP schemes
            // and IOException from connect, all ending in a null return.
            Log.e(TAG, e.getMessage());
        }

        return null;
    }

    private void initSslConfiguration() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            if (context != null) {
                X509TrustManager[] tmlist = {new SimpleTrustManager()};
                context.init(null, tmlist, null);
                mSslSocketFactory = context.getSocketFactory();

                mSslConfigInitialized = true;
            }
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Network getNetwork() {
        // The Network API only exists from Lollipop on, so older versions always fall back to the
        // URL's own openConnection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getNetworkCallable != null) {
                try {
                    return getNetworkCallable.call();
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage(), e);
                }
            }
        }
        return null;
    }
}
