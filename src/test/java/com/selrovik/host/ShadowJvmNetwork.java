package com.selrovik.host;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Host shim (registered in robolectric.properties): Network.openConnection goes through Android's own HTTP stack,
 * which the JVM host lacks, so connections opened on a network use the JVM's.
 */
@Implements(Network.class)
public class ShadowJvmNetwork extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
