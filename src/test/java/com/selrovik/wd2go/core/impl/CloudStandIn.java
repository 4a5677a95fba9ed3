package com.selrovik.wd2go.core.impl;

import com.selrovik.stub.CloudServer;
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
