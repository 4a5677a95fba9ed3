package com.selrovik.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.selrovik.stub.CatalogServer;
import com.selrovik.stub.NasServer;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.impl.WdFileManagerImpl;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The account side of the setup screens: the stand-in NAS also answering over https as the
 * central server, and the stand-in product catalog (stubs/), with the app pointed at both.
 */
public final class AccountStandIn {
    private static final File KEYSTORE = new File("stubs/cloud/stand-in.p12");

    private AccountStandIn() {
    }

    private static WdFileManager manager() {
        return ((WdFilesApplication) RuntimeEnvironment.getApplication()).getWdFileManager();
    }

    /** Starts the NAS on the ports (0: free ones), over http and https, and the catalog; returns the catalog. */
    public static CatalogServer start(NasServer server, int port, int httpsPort) throws Exception {
        server.start(port);
        server.startHttps(httpsPort, KEYSTORE);
        manager().getConfiguration().setOrionStagingConfiguration("127.0.0.1:" + server.getHttpsPort());
        return catalog();
    }

    /** Starts the product catalog (WD My Cloud 4.0) and points the app's agents at it. */
    public static CatalogServer catalog() throws Exception {
        CatalogServer catalog = new CatalogServer(KEYSTORE);
        catalog.addProduct("WD My Cloud", "4.0", 1, "WDMyCloud");
        catalog.start(0);
        manager().getConfiguration().mionetServer = catalog.getAddress();
        ((WdFileManagerImpl) manager()).initAgents();
        return catalog;
    }

    /** The phone is on the home Wi-Fi, in a loopback subnet the port scan covers. */
    public static void onHomeWifi() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.127"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(1), wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
    }

    /** Runs the main looper in steps of 100 ms, its clock following the real one, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
