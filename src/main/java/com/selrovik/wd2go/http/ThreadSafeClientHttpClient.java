/*
 * Supplies two lazily built Apache HttpClient instances for the base class. getHttpClient and
 * getHttpClientWithoutCertVerification each create their client once, under the instance lock,
 * through createHttpClient, and the two clients differ only in the https socket factory. Both use
 * a ThreadSafeClientConnManager, so one instance can serve concurrent requests, and both take
 * their params from the base class. saveCurrentCookies binds the cookie store of the second
 * client, once it exists, to a fresh localContext.
 */
package com.selrovik.wd2go.http;

import com.selrovik.wd2go.security.IgnoreCertSSLSocketFactory;
import com.selrovik.wd2go.security.WDTrustedSSLSocketFactory;
import com.selrovik.wd2go.util.Log;

import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;

public class ThreadSafeClientHttpClient extends AbstractHttpClient {
    private static final String tag = Log.getTag(ThreadSafeClientHttpClient.class);
    private DefaultHttpClient mHttpClient;
    protected DefaultHttpClient mIgnoreCertHttpClient;

    public ThreadSafeClientHttpClient(int connectTimeout, int socketTimeout) {
        super(connectTimeout, socketTimeout);
    }

    @Override
    public synchronized HttpClient getHttpClient() {
        if (mHttpClient == null) {
            mHttpClient = createHttpClient(true);
        }
        return mHttpClient;
    }

    @Override
    public synchronized HttpClient getHttpClientWithoutCertVerification() {
        if (mIgnoreCertHttpClient == null) {
            mIgnoreCertHttpClient = createHttpClient(false);
        }
        return mIgnoreCertHttpClient;
    }

    protected DefaultHttpClient createHttpClient(boolean isTrustCertificate) {
        // Plain http uses port 80, and https uses port 443 with the socket factory chosen by the
        // flag.
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        registry.register(new Scheme("https", isTrustCertificate ? new WDTrustedSSLSocketFactory() : new IgnoreCertSSLSocketFactory(), 443));

        ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(
                params, registry);

        DefaultHttpClient client = new DefaultHttpClient(connManager, params);
        try {
            // The user agent joins a fixed app label with the platform's http.agent property; if
            // setting it fails, the failure is logged and the client is still returned.
            final String userAgent = String.format("Android WD My Cloud: %s, %s", "4.4.32", System.getProperty("http.agent"));
            client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
        } catch (Exception ignored) {
            Log.w(tag, "USER_AGENT exception", ignored);
        }

        return client;

    }

    @Override
    protected WdHttpResponse createWdHttpResponse(HttpRequest request, HttpResponse response) {

        // Responses are wrapped in the inner class, which ties each one to this client.
        return new ThreadSafeHttpResponse(request, response);
    }

    @Override
    public ThreadSafeClientHttpClient clone() {
        // Returns a new instance with the same timeouts; clients and cookies are not carried over,
        // since the new instance builds its own on demand.
        return new ThreadSafeClientHttpClient(mConnectionTimeout, mSocketTimeout);
    }


    /**
     * Non-static so it can pass the enclosing client to the base constructor.
     */
    public class ThreadSafeHttpResponse extends AbstractHttpResponseImpl {

        private ThreadSafeHttpResponse(HttpRequest request, HttpResponse response) {
            super(ThreadSafeClientHttpClient.this, request, response);
        }
    }


    /**
     * Reads cookies only from the client without certificate verification; if that client has not
     * been created yet, nothing changes. Each cookie is logged at warn level, and localContext is
     * replaced by a new context that refers to the client's store object itself.
     */
    public void saveCurrentCookies() {
        CookieStore cookieStore = null;
        final DefaultHttpClient httpClient = mIgnoreCertHttpClient;

        if (httpClient != null) {
            cookieStore = httpClient.getCookieStore();
        }
        // Bind custom cookie store to the local context
        if (cookieStore != null) {
            final List<Cookie> cookies = cookieStore.getCookies();
            for (final Cookie cook : cookies) {
                Log.w(tag, "cook: " + cook);
            }
            localContext = new BasicHttpContext();
            localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        }


    }


}
