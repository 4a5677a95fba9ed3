package com.selrovik.wd2go.core.impl;

import static org.junit.Assert.assertTrue;

import com.selrovik.stub.CloudServer;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts the cloud stand-in server (stubs/) on 127.0.0.1:443 over a folder for a test, and plays
 * the browser on its sign-in pages. The JVM reaches it through stubs/cloud/hosts (pom argLine).
 */
public final class CloudStandIn {

    private CloudStandIn() {
    }

    public static CloudServer start(File root) throws Exception {
        // DeviceManager is one for the process: drop the file system (and agent) an earlier test left there
        DeviceManager.getInstance().close();
        CloudServer server = new CloudServer(root);
        server.start(new File("stubs/cloud/stand-in.p12"), 443);
        return server;
    }

    /** Opens the sign-in page as the WebView would and returns the address it is sent on to. */
    public static String signIn(String authUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(authUrl).openConnection();
        connection.setInstanceFollowRedirects(false);
        try {
            return connection.getHeaderField("Location");
        } finally {
            connection.disconnect();
        }
    }

    /** Writes the files each drive starts with into its folder: report.txt and Photos/beach.jpg. */
    public static File files(File folder) throws Exception {
        write(folder, "report.txt", "quarterly report");
        write(folder, "Photos/beach.jpg", "sand");
        return folder;
    }

    /**
     * Signs a new cloud device of the type in, as its add screen does with the code its WebView is
     * sent back with (to an address starting with redirect, when not null).
     */
    public static Device signIn(WdFileManager manager, String type, String redirect) throws Exception {
        Device device = manager.generateCloudDevice(type);
        String location = signIn(manager.getAuthUrl(device));
        if (redirect != null) {
            assertTrue(location, location.startsWith(redirect));
        }
        device.localUUID = location.substring(location.indexOf("code=") + 5);
        assertTrue(manager.startAuthentication(device));
        return device;
    }

    /** Lists the drive's root folder. */
    static List<WdFile> root(WdFileSystem fs) throws Exception {
        return fs.openFolder(null, true, false);
    }

    /** A copy job of the device's file at fullPath (to uploadPath), the form its rename, delete and new folder take. */
    static WdActivity activity(Device device, String fullPath, String uploadPath) {
        WdActivity activity = new WdActivity(device, fullPath, "Copy");
        activity.uploadPath = uploadPath;
        return activity;
    }

    static File write(File folder, String path, String text) throws Exception {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static List<String> names(List<WdFile> files) {
        List<String> names = new ArrayList<String>();
        for (WdFile file : files) {
            names.add(file.name);
        }
        Collections.sort(names);
        return names;
    }

    static WdFile find(List<WdFile> files, String name) {
        for (WdFile file : files) {
            if (name.equals(file.name)) {
                return file;
            }
        }
        throw new AssertionError(name + " not listed");
    }
}
