/*
 * Adapts a javax.net.SocketFactory, fetched from a Callable on each createSocket call, to the
 * Apache HttpClient SocketFactory interface. connectSocket creates a socket when none is passed
 * and binds it locally when asked. It then connects with the connection timeout from the
 * HttpParams and applies the read timeout afterwards. isSecure reports false for every socket.
 */
package com.selrovik.wd2go.http;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ApacheSocketFactoryWrapper implements SocketFactory {

    private static final String TAG = "ApacheSocketFactoryWrapper";

    /**
     * Called again for every socket, so the factory in use can change between connections; an
     * exception or null from it makes createSocket fail with an IOException.
     */
    private Callable<javax.net.SocketFactory> mGetJavaSocketFactoryCallable;

    public ApacheSocketFactoryWrapper(Callable<javax.net.SocketFactory> getJavaSocketFactoryCallable) {
        mGetJavaSocketFactoryCallable = getJavaSocketFactoryCallable;
    }

    @Override
    public Socket createSocket() throws IOException {
        javax.net.SocketFactory factory = getSocketFactory();
        if (factory != null) {
            return factory.createSocket();
        }

        throw new IOException("Socket factory unavailable");
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port,
                                InetAddress localAddress, int localPort,
                                HttpParams params) throws IOException {
        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);

        InetSocketAddress remoteAddress;

        remoteAddress = new InetSocketAddress(host, port);

        if (sock == null) {
            sock = createSocket();
        }

        // Binding happens only when a local address or a positive port is requested; with an
        // address and a negative port the port becomes 0.
        if ((localAddress != null) || (localPort > 0)) {
            // we need to bind explicitly
            if (localPort < 0) {
                localPort = 0; // indicates "any"
            }

            InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
            sock.bind(isa);
        }

        // A connTimeout of 0 means connect waits without limit; the read timeout is set after
        // connecting and applies to later reads.
        sock.connect(remoteAddress, connTimeout);
        sock.setSoTimeout(soTimeout);

        return sock;
    }

    private javax.net.SocketFactory getSocketFactory() {
        try {
            return mGetJavaSocketFactoryCallable.call();
        } catch (Exception e) {
            // The failure is logged and turned into null, which createSocket reports as "Socket
            // factory unavailable".
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    @Override
    public boolean isSecure(Socket sock) throws IllegalArgumentException {
        return false;
    }
}
