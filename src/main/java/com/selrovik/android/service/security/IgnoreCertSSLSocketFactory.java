package com.selrovik.android.service.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The https socket factory for devices whose certificate can't be verified (self-signed): it
 * accepts any server certificate and any host name. It implements LayeredSocketFactory, which
 * both the Apache HttpClient library and Android's own org.apache.http carry alike (the app is
 * compiled against the one and may run on the other, whose SSLSocketFactory constructors differ).
 */
public class IgnoreCertSSLSocketFactory implements LayeredSocketFactory {

    private final javax.net.ssl.SSLSocketFactory mFactory;

    public IgnoreCertSSLSocketFactory() {
        TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { trustAll }, null);
            mFactory = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        return mFactory.createSocket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
            int localPort, HttpParams params) throws IOException {
        if (sock == null) {
            sock = createSocket();
        }
        if (localAddress != null || localPort > 0) {
            sock.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
        }
        sock.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
        sock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        return sock;
    }

    @Override
    public boolean isSecure(Socket sock) {
        return sock instanceof SSLSocket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        return mFactory.createSocket(socket, host, port, autoClose);
    }
}
