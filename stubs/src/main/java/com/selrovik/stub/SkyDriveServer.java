/*
 * Answers the Live sign-in and v5.0 REST calls from a local folder held in a Drive: authorization
 * and token requests go to the shared CloudServer, every other request must carry an access token
 * that CloudServer accepts, then the first path segment (with me/skydrive mapped to the root)
 * picks the item, the second segment picks the action, and the HTTP method decides when there is
 * no known action.
 */
package com.selrovik.stub;

import com.selrovik.stub.CloudServer.Call;
import com.selrovik.stub.CloudServer.Drive;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * Stands in for the OneDrive (SkyDrive) sign-in page and token endpoint (login.live.com
 * oauth20_authorize.srf, oauth20_token.srf, and the oauth20_desktop.srf page it returns to) and the
 * Live v5.0 REST API (apis.live.net) as SkyDriveDeviceAgentImpl calls it: me/skydrive, its quota and
 * search; {id} (get, rename by PUT, MOVE, COPY, DELETE, new folder by POST), {id}/files (list, and
 * PUT files/{name} to upload), {id}/content (with Range), {id}/picture, {id}/shared_read_link. The
 * access token comes as ?access_token= or as a Bearer header; an expired one gets the API's
 * request_token_expired error. Works on a folder. Served by CloudServer.
 */
public class SkyDriveServer implements CloudServer.Service {

    private static final String ROOT = "folder.root";
    private static final String API = "https://apis.live.net/v5.0/";

    private final CloudServer mServer;
    private final Drive mDrive;

    public SkyDriveServer(CloudServer server, File folder) {
        mServer = server;
        mDrive = new Drive(folder, ROOT);
    }

    @Override
    public String[] hosts() {
        return new String[] {"login.live.com", "apis.live.net"};
    }

    @Override
    public void handle(Call call) throws Exception {
        if (call.path.equals("/oauth20_authorize.srf")) {
            mServer.authorize(call, call.param("redirect_uri"));
            return;
        }
        if (call.path.equals("/oauth20_desktop.srf")) {
            call.reply(200, "text/html", "<html><body></body></html>".getBytes("UTF-8"));
            return;
        }
        if (call.path.equals("/oauth20_token.srf")) {
            JSONObject token = mServer.token(call, true);
            call.reply(token != null ? 200 : 400, token != null ? token
                    : new JSONObject().put("error", "invalid_grant").put("error_description", "The refresh token is not valid."));
            return;
        }
        String token = call.param("access_token") != null ? call.param("access_token") : call.bearer();
        if (token == null && call.param("q") != null && call.param("q").contains("?access_token=")) {
            token = call.param("q").substring(call.param("q").indexOf("?access_token=") + 14);
        }
        if (token == null) {
            call.reply(401, error("request_token_missing", "The request doesn't include an access token."));
            return;
        }
        if (!mServer.isValid(token)) {
            call.reply(401, error("request_token_expired", "The provided access token has expired."));
            return;
        }
        String rest = call.path.startsWith("/v5.0/") ? call.path.substring(6) : "";
        if (rest.startsWith("me/skydrive")) {
            rest = ROOT + rest.substring("me/skydrive".length());
        }
        String[] s = rest.split("/", 3);
        String path = mDrive.path(driveId(s[0]));
        if (path == null) {
            call.reply(404, error("resource_not_found", "The resource '" + s[0] + "' doesn't exist."));
            return;
        }
        String action = s.length > 1 ? s[1] : "";
        if (action.equals("quota")) {
            // A fixed 7 GiB quota, whereas the real service reports the signed-in account's own
            // quota.
            long quota = 7L * 1024 * 1024 * 1024;
            call.reply(200, new JSONObject().put("quota", quota).put("available", quota - mDrive.used()));
        } else if (action.equals("search")) {
            String q = call.param("q").replaceFirst("\\?access_token=.*$", "");
            JSONArray data = new JSONArray();
            for (String found : mDrive.search(q)) {
                data.put(item(found));
            }
            call.reply(200, new JSONObject().put("data", data));
        } else if (action.equals("files") && s.length > 2 && call.method.equals("PUT")) {
            String to = Drive.child(path, s[2]);
            boolean overwrite = !"false".equals(call.param("overwrite"));
            if (mDrive.file(to).exists() && !overwrite) {
                call.reply(400, error("resource_already_exists", "The resource '" + s[2] + "' already exists."));
                return;
            }
            mDrive.write(to, call.body);
            call.reply(201, new JSONObject().put("id", id(to)).put("name", Drive.name(to)).put("source", API + id(to) + "/content"));
        } else if (action.equals("files")) {
            JSONArray data = new JSONArray();
            for (String child : mDrive.list(path)) {
                data.put(item(child));
            }
            call.reply(200, new JSONObject().put("data", data));
        } else if (action.equals("content")) {
            call.replyRange(mDrive.file(path));
        } else if (action.equals("picture")) {
            byte[] jpeg = CloudServer.thumbnail(mDrive.file(path), "normal".equals(call.param("type")) ? 800 : 176, "jpg");
            call.reply(jpeg != null ? 200 : 404, "image/jpeg", jpeg != null ? jpeg : new byte[0]);
        } else if (action.equals("shared_read_link")) {
            call.reply(200, new JSONObject().put("link", "https://onedrive.live.com/redir?resid=" + id(path)));
        } else if (call.method.equals("POST")) {
            String to = Drive.child(path, call.json().getString("name"));
            if (mDrive.file(to).exists()) {
                call.reply(400, error("resource_already_exists", "The resource already exists."));
                return;
            }
            mDrive.mkdir(to);
            call.reply(201, item(to));
        } else if (call.method.equals("PUT") || call.method.equals("MOVE") || call.method.equals("COPY")) {
            relocate(call, path);
        } else if (call.method.equals("DELETE")) {
            mDrive.delete(path);
            call.reply(204, "application/json", null);
        } else {
            call.reply(200, item(path));
        }
    }

    private void relocate(Call call, String path) throws Exception {
        JSONObject body = call.json();
        String to;
        if (call.method.equals("PUT")) {
            to = Drive.child(Drive.parent(path), body.getString("name"));
        } else {
            String destination = body.getString("destination");
            String folder = mDrive.path(driveId(destination.equals("me/skydrive") ? ROOT : destination));
            if (folder == null) {
                call.reply(404, error("resource_not_found", "The resource '" + destination + "' doesn't exist."));
                return;
            }
            to = Drive.child(folder, Drive.name(path));
        }
        if (to.equals(path)) {
            call.reply(200, item(path));
            return;
        }
        if (mDrive.file(to).exists() && (call.method.equals("PUT") || !"true".equals(call.param("overwrite"))
                && !body.optBoolean("overwrite"))) {
            call.reply(400, error("resource_already_exists", "The resource already exists."));
            return;
        }
        if (mDrive.file(to).exists()) {
            mDrive.delete(to);
        }
        boolean done = call.method.equals("COPY") ? mDrive.copy(path, to) : mDrive.move(path, to);
        call.reply(done ? 200 : 400, done ? item(to) : error("request_parameter_invalid", "Cannot " + call.method));
    }

    private String id(String path) {
        return (mDrive.file(path).isDirectory() ? "folder." : "file.") + mDrive.id(path);
    }

    private static String driveId(String id) {
        return id.equals(ROOT) ? ROOT : id.substring(id.indexOf('.') + 1);
    }

    private JSONObject item(String path) throws Exception {
        File f = mDrive.file(path);
        // Both created_time and updated_time come from the file's last-modified time here, while
        // the real API reports when the item was created as its own value.
        String time = CloudServer.iso(f.lastModified()).replace("Z", "+0000");
        String id = mDrive.isRoot(path) ? ROOT : id(path);
        JSONObject item = new JSONObject().put("id", id).put("name", mDrive.isRoot(path) ? "SkyDrive" : Drive.name(path))
                .put("type", f.isDirectory() ? "folder" : "file").put("created_time", time).put("updated_time", time)
                .put("parent_id", mDrive.isRoot(path) ? JSONObject.NULL : mDrive.isRoot(Drive.parent(path)) ? ROOT : id(Drive.parent(path)))
                .put("link", "https://onedrive.live.com/redir?resid=" + id)
                .put("size", f.isDirectory() ? 0 : f.length());
        if (f.isFile()) {
            item.put("source", API + id + "/content");
        }
        return item;
    }

    private static JSONObject error(String code, String message) throws Exception {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }
}
