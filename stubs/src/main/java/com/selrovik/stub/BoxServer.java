/*
 * Routes each request by its path segments after 2.0 and answers from one local folder through the
 * Drive; a bearer token the CloudServer rejects gets a 401 with an empty body.
 */
package com.selrovik.stub;

import com.selrovik.stub.CloudServer.Call;
import com.selrovik.stub.CloudServer.Drive;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * Stands in for Box's sign-in page and its 2.0 REST API (api.box.com), the calls
 * BoxDeviceAgentImpl makes: oauth2/authorize and oauth2/token; folders/{id}/items, folders/{id},
 * files/{id} (get, rename or move by PUT, share link by PUT shared_link, delete), folders (new),
 * folders|files/{id}/copy, files/{id}/content, files/content (multipart upload), files/{id}/
 * thumbnail.png, users/me and search. Works on a folder; the root folder's id is "0". Served by
 * CloudServer.
 */
public class BoxServer implements CloudServer.Service {

    private final CloudServer mServer;
    private final Drive mDrive;

    public BoxServer(CloudServer server, File folder) {
        mServer = server;
        mDrive = new Drive(folder, "0");
    }

    @Override
    public String[] hosts() {
        return new String[] {"api.box.com"};
    }

    @Override
    public void handle(Call call) throws Exception {
        String[] s = call.path.substring(1).split("/");
        if (call.path.equals("/oauth2/authorize")) {
            mServer.authorize(call, call.param("redirect_uri"));
            return;
        }
        if (call.path.equals("/oauth2/token")) {
            JSONObject token = mServer.token(call, true);
            call.reply(token != null ? 200 : 400, token != null ? token
                    : new JSONObject().put("error", "invalid_grant").put("error_description", "Invalid refresh token"));
            return;
        }
        if (!mServer.isValid(call.bearer())) {
            call.reply(401, "text/plain", new byte[0]);
            return;
        }
        if (s.length < 2 || !"2.0".equals(s[0])) {
            call.reply(404, error(404, "not_found"));
        } else if (s[1].equals("users")) {
            call.reply(200, new JSONObject().put("type", "user").put("status", "active")
                    .put("space_amount", 10L * 1024 * 1024 * 1024).put("space_used", mDrive.used())
                    .put("max_upload_size", 2L * 1024 * 1024 * 1024));
        } else if (s[1].equals("search")) {
            JSONArray entries = new JSONArray();
            // limit and offset are not read: every match comes back at once, where Box pages
            // search results.
            for (String path : mDrive.search(call.param("query"))) {
                entries.put(item(path));
            }
            call.reply(200, new JSONObject().put("total_count", entries.length()).put("entries", entries));
        } else if (s[1].equals("folders") && s.length == 2 && call.method.equals("POST")) {
            JSONObject body = call.json();
            String parent = mDrive.path(body.getJSONObject("parent").getString("id"));
            if (parent == null) {
                call.reply(404, error(404, "not_found"));
                return;
            }
            String path = Drive.child(parent, body.getString("name"));
            if (mDrive.file(path).exists()) {
                call.reply(409, error(409, "item_name_in_use"));
                return;
            }
            mDrive.mkdir(path);
            call.reply(201, item(path));
        } else if (s[1].equals("files") && s.length == 3 && s[2].equals("content")) {
            upload(call);
        } else {
            item(call, s);
        }
    }

    private void item(Call call, String[] s) throws Exception {
        String path = s.length > 2 ? mDrive.path(s[2]) : null;
        if (path == null || mDrive.file(path).isDirectory() != s[1].equals("folders")) {
            call.reply(404, error(404, "not_found"));
            return;
        }
        String action = s.length > 3 ? s[3] : "";
        if (action.equals("items")) {
            JSONArray entries = new JSONArray();
            for (String child : mDrive.list(path)) {
                entries.put(item(child));
            }
            call.reply(200, new JSONObject().put("total_count", entries.length()).put("entries", entries));
        } else if (action.equals("content")) {
            call.replyFile(200, "application/octet-stream", mDrive.file(path));
        } else if (action.equals("thumbnail.png")) {
            byte[] png = CloudServer.thumbnail(mDrive.file(path), 256, "png");
            // A missing thumbnail gives 202 with no Retry-After header, which Box sends with its
            // 202.
            call.reply(png != null ? 200 : 202, "image/png", png != null ? png : new byte[0]);
        } else if (action.equals("copy")) {
            String parent = mDrive.path(call.json().getJSONObject("parent").getString("id"));
            // A name in the request body is ignored, so the copy always keeps the source's name,
            // whereas Box lets the copy be renamed.
            String to = parent == null ? null : Drive.child(parent, Drive.name(path));
            if (to == null || !mDrive.copy(path, to)) {
                call.reply(409, error(409, "item_name_in_use"));
                return;
            }
            call.reply(201, item(to));
        } else if (call.method.equals("DELETE")) {
            if (mDrive.file(path).isDirectory() && mDrive.list(path).size() > 0 && !"true".equals(call.param("recursive"))) {
                call.reply(400, error(400, "folder_not_empty"));
                return;
            }
            mDrive.delete(path);
            call.reply(204, "application/json", null);
        } else if (call.method.equals("PUT")) {
            JSONObject body = call.json();
            String to = path;
            if (body.has("parent")) {
                String parent = mDrive.path(body.getJSONObject("parent").getString("id"));
                to = parent == null ? null : Drive.child(parent, Drive.name(path));
            }
            if (body.has("name")) {
                to = Drive.child(Drive.parent(to), body.getString("name"));
            }
            if (to == null || !to.equals(path) && !mDrive.move(path, to)) {
                call.reply(409, error(409, "item_name_in_use"));
                return;
            }
            JSONObject item = item(to);
            if (body.has("shared_link")) {
                String id = mDrive.id(to);
                item.put("shared_link", new JSONObject().put("url", "https://app.box.com/s/" + id)
                        .put("download_url", "https://app.box.com/shared/static/" + id)
                        .put("access", body.getJSONObject("shared_link").optString("access", "open")));
            }
            call.reply(200, item);
        } else {
            call.reply(200, item(path));
        }
    }

    /** multipart: filename (the file), filename ("@" + its name), folder_id. */
    private void upload(Call call) throws Exception {
        String parent = mDrive.path(call.param("folder_id"));
        byte[] data = call.files.get("filename");
        String name = call.param("filename");
        if (name == null || name.startsWith("@") == false) {
            name = call.fileNames.get("filename");
        } else {
            name = name.substring(1);
        }
        if (parent == null || data == null) {
            call.reply(404, error(404, "not_found"));
            return;
        }
        String path = Drive.child(parent, name);
        if (mDrive.file(path).exists()) {
            call.reply(409, error(409, "item_name_in_use"));
            return;
        }
        mDrive.write(path, data);
        // The agent reads the new file's fields at the top of the reply.
        JSONObject item = item(path);
        call.reply(201, item.put("total_count", 1).put("entries", new JSONArray().put(item(path))));
    }

    private JSONObject item(String path) throws Exception {
        File f = mDrive.file(path);
        String parent = Drive.parent(path);
        return new JSONObject().put("type", f.isDirectory() ? "folder" : "file").put("id", mDrive.id(path))
                .put("name", Drive.name(path)).put("size", f.isDirectory() ? 0 : f.length())
                .put("created_at", CloudServer.iso(f.lastModified())).put("modified_at", CloudServer.iso(f.lastModified()))
                .put("item_status", "active")
                .put("parent", new JSONObject().put("type", "folder").put("id", mDrive.id(parent))
                        .put("name", mDrive.isRoot(parent) ? "All Files" : Drive.name(parent)));
    }

    private static JSONObject error(int status, String code) throws Exception {
        return new JSONObject().put("type", "error").put("status", status).put("code", code);
    }
}
