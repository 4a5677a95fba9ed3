/*
 * Answers Dropbox's OAuth and API v2 routes from a local folder through Drive, checking the bearer
 * token with CloudServer before every API route; upload sessions stay in memory until they are
 * finished.
 */
package com.selrovik.stub;

import com.selrovik.stub.CloudServer.Call;
import com.selrovik.stub.CloudServer.Drive;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for Dropbox's sign-in page (www.dropbox.com/oauth2/authorize), its token endpoint
 * (api.dropboxapi.com/oauth2/token) and the API v2 routes that DropboxDeviceAgentImpl reaches
 * through the Dropbox SDK: files/list_folder(/continue), get_metadata, get_temporary_link, delete,
 * copy, move, create_folder, search, sharing/create_shared_link_with_settings,
 * users/get_current_account and get_space_usage on api.dropboxapi.com; files/download, upload,
 * upload_session/start, append_v2 and finish, get_thumbnail on content.dropboxapi.com. Requests
 * and replies are the API's JSON (Dropbox-API-Arg / Dropbox-API-Result headers for content routes);
 * works on a folder. Served by CloudServer.
 */
public class DropboxServer implements CloudServer.Service {

    private final CloudServer mServer;
    private final Drive mDrive;
    private final Map<String, ByteArrayOutputStream> mSessions = new ConcurrentHashMap<String, ByteArrayOutputStream>();

    public DropboxServer(CloudServer server, File folder) {
        mServer = server;
        mDrive = new Drive(folder, "id:root");
    }

    @Override
    public String[] hosts() {
        return new String[] {"www.dropbox.com", "api.dropboxapi.com", "content.dropboxapi.com"};
    }

    @Override
    public void handle(Call call) throws Exception {
        String route = call.path;
        if (route.equals("/oauth2/authorize")) {
            mServer.authorize(call, call.param("redirect_uri"));
            return;
        }
        if (route.equals("/oauth2/token")) {
            JSONObject token = mServer.token(call, true);
            // Every token reply carries the same fixed uid and account id, whichever account
            // signed in.
            call.reply(token != null ? 200 : 400, token != null ? token.put("uid", "12345").put("account_id", accountId())
                    : new JSONObject().put("error", "invalid_grant"));
            return;
        }
        // Temporary links are served without a token and never expire here, unlike Dropbox's,
        // which last four hours.
        if (route.startsWith("/temp/")) {
            File f = mDrive.file(mDrive.path(route.substring(6)));
            call.replyFile(200, "application/octet-stream", f);
            return;
        }
        if (!mServer.isValid(call.bearer())) {
            call.reply(401, new JSONObject().put("error_summary", "expired_access_token/")
                    .put("error", new JSONObject().put(".tag", "expired_access_token")));
            return;
        }
        String argHeader = call.header("Dropbox-API-Arg");
        JSONObject arg = argHeader != null ? new JSONObject(argHeader) : call.json();
        if (route.equals("/2/users/get_current_account")) {
            call.reply(200, account());
        } else if (route.equals("/2/users/get_space_usage")) {
            call.reply(200, new JSONObject().put("used", mDrive.used()).put("allocation",
                    new JSONObject().put(".tag", "individual").put("allocated", 2L * 1024 * 1024 * 1024)));
        } else if (route.equals("/2/files/list_folder") || route.equals("/2/files/list_folder/continue")) {
            // The cursor is just the folder path, so continue lists the whole folder again rather
            // than the changes since the cursor, and has_more is always false, so there is never a
            // second page.
            String path = route.endsWith("continue") ? arg.getString("cursor") : arg.optString("path");
            if (!mDrive.file(path).isDirectory()) {
                lookupError(call, "path", "not_found");
                return;
            }
            JSONArray entries = new JSONArray();
            for (String child : mDrive.list(path)) {
                entries.put(metadata(child));
            }
            call.reply(200, new JSONObject().put("entries", entries).put("cursor", "/" + Drive.clean(path)).put("has_more", false));
        } else if (route.equals("/2/sharing/create_shared_link_with_settings")) {
            String path = arg.getString("path");
            if (!exists(call, path, "path")) {
                return;
            }
            // A new link is given on every call, even for a path that is already shared, where
            // Dropbox answers shared_link_already_exists; the settings in the request are ignored.
            JSONObject link = metadata(path).put("url", "https://www.dropbox.com/s/" + mDrive.id(path) + "/"
                    + Drive.name(path)).put("link_permissions", new JSONObject().put("can_revoke", true));
            call.reply(200, link);
        } else if (route.equals("/2/files/search")) {
            JSONArray matches = new JSONArray();
            String under = Drive.clean(arg.optString("path"));
            for (String found : mDrive.search(arg.getString("query"))) {
                if (under.isEmpty() || found.startsWith(under + "/")) {
                    matches.put(new JSONObject().put("match_type", new JSONObject().put(".tag", "filename"))
                            .put("metadata", metadata(found)));
                }
            }
            call.reply(200, new JSONObject().put("matches", matches).put("more", false).put("start", matches.length()));
        } else if (route.startsWith("/2/files/upload")) {
            upload(call, route, arg);
        } else {
            files(call, route, arg);
        }
    }

    private void files(Call call, String route, JSONObject arg) throws Exception {
        String path = arg.optString("path", arg.optString("from_path"));
        if (route.equals("/2/files/create_folder")) {
            if (mDrive.file(path).exists()) {
                writeError(call, "path", "conflict");
                return;
            }
            mDrive.mkdir(path);
            call.reply(200, metadata(path));
            return;
        }
        if (!exists(call, path, route.equals("/2/files/delete") ? "path_lookup"
                : route.equals("/2/files/copy") || route.equals("/2/files/move") ? "from_lookup" : "path")) {
            return;
        }
        File f = mDrive.file(path);
        if (route.equals("/2/files/get_metadata")) {
            call.reply(200, metadata(path));
        } else if (route.equals("/2/files/get_temporary_link")) {
            call.reply(200, new JSONObject().put("metadata", metadata(path))
                    .put("link", "https://content.dropboxapi.com/temp/" + mDrive.id(path)));
        } else if (route.equals("/2/files/delete")) {
            JSONObject deleted = metadata(path);
            mDrive.delete(path);
            call.reply(200, deleted);
        } else if (route.equals("/2/files/copy") || route.equals("/2/files/move")) {
            String to = arg.getString("to_path");
            boolean done = route.endsWith("copy") ? mDrive.copy(path, to) : mDrive.move(path, to);
            if (!done) {
                call.reply(409, new JSONObject().put("error_summary", "to/conflict/").put("error", new JSONObject()
                        .put(".tag", "to").put("to", new JSONObject().put(".tag", "conflict")
                                .put("conflict", new JSONObject().put(".tag", "file")))));
                return;
            }
            call.reply(200, metadata(to));
        } else if (route.equals("/2/files/download")) {
            call.exchange.getResponseHeaders().set("Dropbox-API-Result", ascii(metadata(path)));
            call.replyFile(200, "application/octet-stream", f);
        } else if (route.equals("/2/files/get_thumbnail")) {
            // The size and format asked for in the request are ignored; every thumbnail is made
            // with the same fixed arguments.
            byte[] jpeg = CloudServer.thumbnail(f, 1024, "jpg");
            if (jpeg == null) {
                call.reply(409, new JSONObject().put("error_summary", "unsupported_extension/")
                        .put("error", new JSONObject().put(".tag", "unsupported_extension")));
                return;
            }
            call.exchange.getResponseHeaders().set("Dropbox-API-Result", ascii(metadata(path)));
            call.reply(200, "application/octet-stream", jpeg);
        } else {
            call.reply(404, "text/plain", ("Unknown route " + route).getBytes("UTF-8"));
        }
    }

    private void upload(Call call, String route, JSONObject arg) throws Exception {
        if (route.equals("/2/files/upload_session/start")) {
            String session = UUID.randomUUID().toString().replace("-", "");
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(call.body);
            mSessions.put(session, data);
            call.reply(200, new JSONObject().put("session_id", session));
            return;
        }
        byte[] data = call.body;
        JSONObject commit = arg;
        if (!route.equals("/2/files/upload")) {
            JSONObject cursor = arg.getJSONObject("cursor");
            ByteArrayOutputStream session = mSessions.get(cursor.getString("session_id"));
            // A wrong offset gets the same not_found reply as an unknown session, where Dropbox
            // reports incorrect_offset along with the expected offset.
            if (session == null || session.size() != cursor.getLong("offset")) {
                call.reply(409, new JSONObject().put("error_summary", "not_found/")
                        .put("error", new JSONObject().put(".tag", "not_found")));
                return;
            }
            session.write(call.body);
            if (route.endsWith("append_v2")) {
                call.reply(200, "application/json", "null".getBytes("UTF-8"));
                return;
            }
            mSessions.remove(cursor.getString("session_id"));
            data = session.toByteArray();
            commit = arg.getJSONObject("commit");
        }
        String path = commit.getString("path");
        Object mode = commit.opt("mode");
        // Only overwrite replaces an existing file; update is refused like add, whatever rev it
        // names, and autorename is ignored, so a taken path always conflicts.
        String modeTag = mode instanceof JSONObject ? ((JSONObject) mode).optString(".tag") : String.valueOf(mode);
        if (!"overwrite".equals(modeTag) && mDrive.file(path).exists()) {
            writeError(call, "path", "conflict");
            return;
        }
        mDrive.write(path, data);
        call.reply(200, metadata(path));
    }

    private boolean exists(Call call, String path, String errorTag) throws Exception {
        if (path.isEmpty() || !mDrive.file(path).exists()) {
            lookupError(call, errorTag, "not_found");
            return false;
        }
        return true;
    }

    private static void lookupError(Call call, String tag, String reason) throws Exception {
        call.reply(409, new JSONObject().put("error_summary", tag + "/" + reason + "/").put("error",
                new JSONObject().put(".tag", tag).put(tag, new JSONObject().put(".tag", reason))));
    }

    private static void writeError(Call call, String tag, String reason) throws Exception {
        call.reply(409, new JSONObject().put("error_summary", tag + "/" + reason + "/folder/").put("error",
                new JSONObject().put(".tag", tag).put(tag, new JSONObject().put(".tag", reason)
                        .put(reason, new JSONObject().put(".tag", "folder")))));
    }

    private JSONObject metadata(String path) throws Exception {
        File f = mDrive.file(path);
        String display = "/" + Drive.clean(path);
        JSONObject m = new JSONObject().put(".tag", f.isDirectory() ? "folder" : "file").put("name", Drive.name(path))
                .put("id", "id:" + mDrive.id(path)).put("path_lower", display.toLowerCase()).put("path_display", display);
        if (f.isFile()) {
            String time = CloudServer.iso(f.lastModified());
            m.put("client_modified", time).put("server_modified", time).put("size", f.length())
                    .put("rev", String.format("%09x", f.lastModified() / 1000 % 0xfffffffffL) + "0");
        }
        return m;
    }

    private static JSONObject account() throws Exception {
        return new JSONObject().put("account_id", accountId())
                .put("name", new JSONObject().put("given_name", "Stand").put("surname", "In")
                        .put("familiar_name", "Stand").put("display_name", "Stand In").put("abbreviated_name", "SI"))
                .put("email", "stand-in@example.com").put("email_verified", true).put("disabled", false)
                .put("locale", "en").put("referral_link", "https://db.tt/standin").put("is_paired", false)
                .put("account_type", new JSONObject().put(".tag", "basic"))
                .put("root_info", new JSONObject().put(".tag", "user").put("root_namespace_id", "1").put("home_namespace_id", "1"));
    }

    private static String accountId() {
        return "dbid:AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";
    }

    /** The JSON of a reply header, with every non-ASCII character escaped. */
    private static String ascii(JSONObject json) {
        StringBuilder sb = new StringBuilder();
        for (char c : json.toString().toCharArray()) {
            sb.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }
}
