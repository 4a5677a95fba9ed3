package com.selrovik.stub;

import com.selrovik.stub.CloudServer.Call;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the push notification server (push.example and its beta and stage hosts) as
 * PushServerAgentImpl calls it: /api/1.0/rest/notification_recipient registers a device token
 * (POST: 201 with a new recipient_id, 409 with the existing one for a known token), updates (PUT
 * /{id}: 204) and removes (DELETE /{id}: 200) a recipient; /api/1.0/rest/notification (POST)
 * takes a notification for recipients (201). It keeps the recipients and records the
 * notifications. Served by CloudServer.
 */
public class PushServer implements CloudServer.Service {

    private static final String RECIPIENT = "/api/1.0/rest/notification_recipient";

    /** Recipient id to its {app_id, device_token, email, platform}. */
    private final Map<String, JSONObject> mRecipients = new ConcurrentHashMap<String, JSONObject>();
    private final List<JSONObject> mNotifications = new CopyOnWriteArrayList<JSONObject>();
    private int mNextId = 1;

    @Override
    public String[] hosts() {
        return new String[] {"push.example", "push-beta.example", "push-stage10.example", "push-stage6.example"};
    }

    public Map<String, JSONObject> getRecipients() {
        return mRecipients;
    }

    /** The notifications sent, each {destinations, message, payload}. */
    public List<JSONObject> getNotifications() {
        return mNotifications;
    }

    @Override
    public synchronized void handle(Call call) throws Exception {
        if (call.path.equals("/api/1.0/rest/notification") && call.method.equals("POST")) {
            mNotifications.add(call.json());
            call.reply(201, new JSONObject().put("status", "success"));
        } else if (call.path.equals(RECIPIENT) && call.method.equals("POST")) {
            JSONObject recipient = call.json();
            for (Map.Entry<String, JSONObject> known : mRecipients.entrySet()) {
                if (known.getValue().optString("device_token").equals(recipient.optString("device_token"))) {
                    call.reply(409, new JSONObject().put("recipient_id", known.getKey()));
                    return;
                }
            }
            String id = String.valueOf(mNextId++);
            mRecipients.put(id, recipient);
            call.reply(201, new JSONObject().put("recipient_id", id));
        } else if (call.path.startsWith(RECIPIENT + "/") && mRecipients.containsKey(call.path.substring(RECIPIENT.length() + 1))) {
            String id = call.path.substring(RECIPIENT.length() + 1);
            if (call.method.equals("PUT")) {
                JSONObject change = call.json();
                mRecipients.get(id).put("device_token", change.opt("device_token")).put("email", change.opt("email"));
                call.reply(204, "application/json", null);
            } else if (call.method.equals("DELETE")) {
                mRecipients.remove(id);
                call.reply(200, new JSONObject().put("status", "success"));
            } else {
                call.reply(405, new JSONObject().put("error", "method " + call.method));
            }
        } else {
            call.reply(404, new JSONObject().put("error", "no " + call.method + " " + call.path));
        }
    }
}
