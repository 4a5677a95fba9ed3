package com.selrovik.host;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host shim (registered in robolectric.properties): on this host android-all's own
 * org.apache.http.conn.ssl.SSLSocketFactory stands in place of httpclient's and is no
 * SchemeSocketFactory, so the https scheme of a plain DefaultHttpClient registers it through the
 * SocketFactory constructor, as the Android platform's client did.
 */
@Implements(className = "org.apache.http.impl.conn.SchemeRegistryFactory", isInAndroidSdk = false)
public class ShadowSchemeRegistryFactory {
    @Implementation
    protected static SchemeRegistry createDefault() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return registry;
    }
}
