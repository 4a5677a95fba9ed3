package com.selrovik.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.selrovik.stub.NasServer;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.util.AesCryptoUtils;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * The stand-in NAS (stubs/) as a test's device: the server started on a free port, and the app's
 * record of it, a My Cloud named "NAS" (firmware 2.7) that the device user "admin" reaches.
 */
public final class NasStandIn {

    private NasStandIn() {
    }

    private static WdFileManager manager() {
        return ((WdFilesApplication) RuntimeEnvironment.getApplication()).getWdFileManager();
    }

    /** Starts the server and returns its device, with a new device user of "admin"; not stored yet. */
    public static Device device(NasServer server) throws Exception {
        server.start(0);
        String[] user = server.addDeviceUser("admin");
        DeviceType type = new DeviceType();
        type.id = "wd_my_cloud";
        type.type = DeviceType.TYPE_ORION;
        type.typeName = DeviceType.TYPE_MYCLOUD;
        type.version = "2.7";
        Device device = new Device();
        device.id = "nas";
        device.deviceName = "NAS";
        device.deviceType = type;
        device.deviceTypeId = type.id;
        device.localAddress = server.getBaseUrl();
        device.domainAddress = "null";
        device.deviceUserId = user[0];
        device.deviceUserAuth = user[1];
        return device;
    }

    /** Stores the device and its type in the app's database. */
    public static Device store(Device device) {
        manager().getDatabaseAgent().insert(device.deviceType);
        manager().getDatabaseAgent().insert(device);
        return device;
    }

    /** Stores the device, logs in to it and makes it the host device (the one the main screen shows). */
    public static Device logIn(Device device) throws Exception {
        store(device);
        manager().login(device);
        DeviceManager.getInstance().setHostDevice(device);
        return device;
    }

    /** A signed-in user past the EULA and the first screens: the start routes to the main screen. */
    public static void pastTheFirstScreens() {
        WdFilesApplication app = (WdFilesApplication) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("eula", 0).edit().putBoolean("eula.accepted.A09_1", true).commit();
        app.getSharedPreferences("APP_ON_BOARDING", 0).edit().putBoolean("APP_ON_BOARDING_ACCEPTED_23", true).commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("wdmycloud.input1", AesCryptoUtils.encrypt("user@example.com")).commit();
        manager().getConfiguration().setAnalyticsDialogShown(true);
        manager().getConfiguration().setPrivacyPolicyAcceptedFlag(true);
        manager().getConfiguration().setEulaAccepted();
    }

    /** Runs the main looper in steps of 25 ms, its clock following the real one, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (condition.call()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }
}
