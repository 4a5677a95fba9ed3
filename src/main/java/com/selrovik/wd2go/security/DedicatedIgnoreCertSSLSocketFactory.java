package com.selrovik.wd2go.security;

import android.net.Network;

import com.selrovik.wd2go.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.apache.http.params.HttpParams;

/**
 * An https socket factory that accepts any certificate, like IgnoreCertSSLSocketFactory, and opens
 * its connections on the network the callable names (the Wi-Fi network, which the system may not
 * route to when it has no internet). Without that network the socket is a plain one. The TCP
 * connection is made on that network first and TLS is then laid over it.
 */
public class DedicatedIgnoreCertSSLSocketFactory extends IgnoreCertSSLSocketFactory {
    private static final String tag = Log.getTag(DedicatedIgnoreCertSSLSocketFactory.class);

    private final Callable<Network> mNetworkCallable;

    public DedicatedIgnoreCertSSLSocketFactory(Callable<Network> networkCallable) {
        this.mNetworkCallable = networkCallable;
    }

    @Override
    public Socket createSocket() throws IOException {
        Network network = null;
        try {
            network = mNetworkCallable.call();
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
        return network != null ? network.getSocketFactory().createSocket() : new Socket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
            int localPort, HttpParams params) throws IOException {
        Socket plain = super.connectSocket(sock, host, port, localAddress, localPort, params);
        return createSocket(plain, host, port, true);
    }
}
