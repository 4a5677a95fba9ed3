package com.selrovik.stub;

import com.selrovik.stub.CloudServer.Call;

import org.json.JSONObject;

import java.io.File;

/**
 * Stands in for the in-app notifications server (notifications.example, and
 * notifications-staging.example/{server}) that NotificationManager reads: it serves the files of
 * its folder by their path, notifications_info.json and the message files it names
 * (msgs/{language}/{file}.json). Served by CloudServer.
 */
public class NotificationServer implements CloudServer.Service {

    private final File mFolder;

    public NotificationServer(File folder) {
        mFolder = folder;
    }

    @Override
    public String[] hosts() {
        return new String[] {"notifications.example", "notifications-staging.example"};
    }

    @Override
    public void handle(Call call) throws Exception {
        File file = new File(mFolder, CloudServer.Drive.clean(call.path));
        if (!"GET".equals(call.method) || !file.isFile()) {
            call.reply(404, new JSONObject().put("error", "no file " + call.path));
            return;
        }
        call.replyFile(200, "application/json", file);
    }
}
