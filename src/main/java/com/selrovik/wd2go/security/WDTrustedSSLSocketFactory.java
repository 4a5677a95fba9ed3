package com.selrovik.wd2go.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;

/**
 * The https socket factory that verifies the server: the platform's trusted certificates and the
 * host name check of SSLSocketFactory.getSocketFactory(), to which every call is handed on.
 */
public class WDTrustedSSLSocketFactory implements LayeredSocketFactory {

    private final SSLSocketFactory mFactory = SSLSocketFactory.getSocketFactory();

    @Override
    public Socket createSocket() throws IOException {
        return mFactory.createSocket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
            int localPort, HttpParams params) throws IOException {
        return mFactory.connectSocket(sock, host, port, localAddress, localPort, params);
    }

    @Override
    public boolean isSecure(Socket sock) {
        return mFactory.isSecure(sock);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        return mFactory.createSocket(socket, host, port, autoClose);
    }
}
