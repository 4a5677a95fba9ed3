/*
 * Serves Google's OAuth endpoints and a subset of Drive v2 from a local folder, mapping ids to
 * paths through Drive; resumable uploads are kept in memory by upload_id until all of their bytes
 * arrive.
 */
package com.selrovik.stub;

import com.selrovik.stub.CloudServer.Call;
import com.selrovik.stub.CloudServer.Drive;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLConnection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for Google's sign-in page and token endpoint (accounts.google.com/o/oauth2/auth and
 * /token) and the Drive v2 API (www.googleapis.com) as GoogleDriveDeviceAgentImpl calls it:
 * drive/v2/about, files?q= ('ID' in parents, title='N', title contains 'K'), files/{id} (get,
 * rename or move by PUT, delete), files (new folder or empty file), files/{id}/copy, the
 * downloadUrl (with Range) and thumbnailLink it hands out, and resumable uploads
 * (upload/drive/v2/files?uploadType=resumable, then PUT with Content-Range, 308 until complete).
 * Works on a folder; the root's id is "root". Served by CloudServer.
 */
public class GoogleDriveServer implements CloudServer.Service {

    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final String BASE = "https://www.googleapis.com";

    private final CloudServer mServer;
    private final Drive mDrive;
    private final Map<String, Upload> mUploads = new ConcurrentHashMap<String, Upload>();

    private static class Upload {
        String parent;
        String title;
        String existing;
        long length;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    public GoogleDriveServer(CloudServer server, File folder) {
        mServer = server;
        mDrive = new Drive(folder, "root");
    }

    @Override
    public String[] hosts() {
        return new String[] {"accounts.google.com", "www.googleapis.com"};
    }

    @Override
    public void handle(Call call) throws Exception {
        String path = call.path;
        if (path.equals("/o/oauth2/auth")) {
            mServer.authorize(call, call.param("redirect_uri"));
            return;
        }
        if (path.equals("/o/oauth2/token")) {
            JSONObject token = mServer.token(call, false);
            if (token != null && "refresh_token".equals(call.param("grant_type"))) {
                token.remove("refresh_token");
            }
            call.reply(token != null ? 200 : 400, token != null ? token : new JSONObject().put("error", "invalid_grant"));
            return;
        }
        if (!mServer.isValid(call.bearer())) {
            call.reply(401, error(401, "Invalid Credentials"));
            return;
        }
        if (path.equals("/upload/drive/v2/files")) {
            upload(call);
        } else if (path.equals("/drive/v2/about")) {
            call.reply(200, new JSONObject().put("kind", "drive#about").put("rootFolderId", "root")
                    .put("quotaBytesTotal", String.valueOf(15L * 1024 * 1024 * 1024))
                    .put("quotaBytesUsed", String.valueOf(mDrive.used())).put("quotaBytesUsedInTrash", "0"));
        } else if (path.equals("/drive/v2/files") || path.equals("/drive/v2/files/")) {
            if (call.method.equals("POST")) {
                create(call);
            } else {
                query(call);
            }
        } else if (path.startsWith("/drive/v2/files/")) {
            file(call, path.substring("/drive/v2/files/".length()).split("/"));
        } else {
            call.reply(404, error(404, "Not Found"));
        }
    }

    private void query(Call call) throws Exception {
        String q = call.param("q") == null ? "" : call.param("q");
        Matcher parent = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)' in parents").matcher(q);
        Matcher title = Pattern.compile("title\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'").matcher(q);
        Matcher contains = Pattern.compile("title contains '((?:[^'\\\\]|\\\\.)*)'").matcher(q);
        int max = call.param("maxResults") != null ? Integer.parseInt(call.param("maxResults")) : 100;
        // Only the three clause forms above are read, and any other term, such as trashed or
        // mimeType, is ignored; without a parents clause the root folder is listed, not the whole
        // drive.
        String folder = parent.find() ? mDrive.path(unescape(parent.group(1))) : "";
        JSONArray items = new JSONArray();
        if (folder != null) {
            String wanted = title.find() ? unescape(title.group(1)) : null;
            String part = contains.find() ? unescape(contains.group(1)).toLowerCase() : null;
            for (String child : mDrive.list(folder)) {
                String name = Drive.name(child);
                // Results past maxResults are dropped with no nextPageToken, unlike Drive, which
                // pages them.
                if ((wanted == null || name.equals(wanted)) && (part == null || name.toLowerCase().contains(part))
                        && items.length() < max) {
                    items.put(resource(child));
                }
            }
        }
        call.reply(200, new JSONObject().put("kind", "drive#fileList").put("items", items));
    }

    private void file(Call call, String[] s) throws Exception {
        String path = mDrive.path(s[0]);
        if (path == null) {
            call.reply(404, error(404, "File not found: " + s[0]));
            return;
        }
        File f = mDrive.file(path);
        String action = s.length > 1 ? s[1] : "";
        if (action.equals("copy")) {
            JSONObject body = call.json();
            JSONArray parents = body.optJSONArray("parents");
            String to = Drive.child(parents != null ? mDrive.path(parents.getJSONObject(0).getString("id")) : Drive.parent(path),
                    body.optString("title", Drive.name(path)));
            // A target title that is already taken is refused with 409 here, although Drive allows
            // items with the same title side by side.
            if (!mDrive.copy(path, to)) {
                call.reply(409, error(409, "exists"));
                return;
            }
            call.reply(200, resource(to));
        } else if (action.equals("thumbnail")) {
            byte[] jpeg = CloudServer.thumbnail(f, 220, "jpg");
            call.reply(jpeg != null ? 200 : 404, "image/jpeg", jpeg != null ? jpeg : new byte[0]);
        } else if (call.method.equals("DELETE")) {
            mDrive.delete(path);
            call.reply(204, "application/json", null);
        } else if (call.method.equals("PUT") || call.method.equals("PATCH")) {
            JSONObject body = call.json();
            String to = path;
            JSONArray parents = body.optJSONArray("parents");
            if (parents != null && parents.length() > 0) {
                to = Drive.child(mDrive.path(parents.getJSONObject(0).getString("id")), Drive.name(to));
            }
            if (body.has("title")) {
                to = Drive.child(Drive.parent(to), body.getString("title"));
            }
            if (!to.equals(path) && !mDrive.move(path, to)) {
                call.reply(409, error(409, "exists"));
                return;
            }
            call.reply(200, resource(to));
        } else if ("media".equals(call.param("alt"))) {
            call.replyRange(f);
        } else {
            call.reply(200, resource(path));
        }
    }

    /** POST files: a new folder, or a new empty file. */
    private void create(Call call) throws Exception {
        JSONObject body = call.json();
        String parent = mDrive.path(body.getJSONArray("parents").getJSONObject(0).getString("id"));
        if (parent == null) {
            call.reply(404, error(404, "File not found"));
            return;
        }
        // A title already used in the folder names the same path here, so no second item is made
        // and an existing file is overwritten with empty content, whereas Drive would keep both.
        String path = Drive.child(parent, body.getString("title"));
        if (FOLDER.equals(body.optString("mimeType"))) {
            mDrive.mkdir(path);
        } else {
            mDrive.write(path, new byte[0]);
        }
        call.reply(200, resource(path));
    }

    private void upload(Call call) throws Exception {
        String id = call.param("upload_id");
        if (id == null) {
            JSONObject body = call.json();
            Upload upload = new Upload();
            JSONArray parents = body.optJSONArray("parents");
            upload.parent = parents != null ? mDrive.path(parents.getJSONObject(0).getString("id")) : "";
            upload.title = body.getString("title");
            upload.existing = call.method.equals("PUT") ? mDrive.path(body.optString("id")) : null;
            String length = call.header("X-Upload-Content-Length");
            upload.length = length != null ? Long.parseLong(length) : -1;
            id = UUID.randomUUID().toString().replace("-", "");
            mUploads.put(id, upload);
            call.exchange.getResponseHeaders().set("Location", BASE + "/upload/drive/v2/files?uploadType=resumable&upload_id=" + id);
            call.reply(200, "application/json", new byte[0]);
            return;
        }
        Upload upload = mUploads.get(id);
        if (upload == null) {
            call.reply(404, error(404, "Upload session not found"));
            return;
        }
        Matcher m = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(String.valueOf(call.header("Content-Range")));
        if (m.matches() && Long.parseLong(m.group(1)) == upload.data.size()) {
            upload.data.write(call.body);
            upload.length = Long.parseLong(m.group(3));
        }
        if (upload.data.size() < upload.length) {
            if (upload.data.size() > 0) {
                call.exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.data.size() - 1));
            }
            call.reply(308, "text/plain", new byte[0]);
            return;
        }
        mUploads.remove(id);
        String path = upload.existing != null ? upload.existing : Drive.child(upload.parent, upload.title);
        mDrive.write(path, upload.data.toByteArray());
        call.reply(200, resource(path));
    }

    private JSONObject resource(String path) throws Exception {
        File f = mDrive.file(path);
        String id = mDrive.id(path);
        String parent = Drive.parent(path);
        // createdDate repeats the file's modification time, and every item is reported as
        // untrashed and unshared, with exactly one parent.
        JSONObject r = new JSONObject().put("kind", "drive#file").put("id", id).put("title", Drive.name(path))
                .put("mimeType", f.isDirectory() ? FOLDER : mimeType(f.getName()))
                .put("modifiedDate", CloudServer.iso(f.lastModified())).put("createdDate", CloudServer.iso(f.lastModified()))
                .put("labels", new JSONObject().put("trashed", false)).put("shared", false)
                .put("parents", new JSONArray().put(new JSONObject().put("id", mDrive.id(parent)).put("isRoot", mDrive.isRoot(parent))))
                .put("alternateLink", "https://drive.google.com/file/d/" + id + "/view");
        if (f.isFile()) {
            r.put("fileSize", String.valueOf(f.length())).put("downloadUrl", BASE + "/drive/v2/files/" + id + "?alt=media")
                    .put("webContentLink", "https://drive.google.com/uc?id=" + id + "&export=download")
                    .put("thumbnailLink", BASE + "/drive/v2/files/" + id + "/thumbnail");
        }
        return r;
    }

    private static String mimeType(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    private static String unescape(String quoted) {
        return quoted.replaceAll("\\\\(.)", "$1");
    }

    private static JSONObject error(int code, String message) throws Exception {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }
}
