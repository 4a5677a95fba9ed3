/*
 * Serves Baidu's OAuth and PCS calls from one local folder: every path but the two OAuth ones
 * needs an access_token the CloudServer accepts, and each reply carries a request_id counted up
 * from 1 by this server.
 */
package com.selrovik.stub;

import com.selrovik.stub.CloudServer.Call;
import com.selrovik.stub.CloudServer.Drive;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for Baidu's sign-in page and token endpoint (openapi.baidu.com/oauth/2.0/authorize
 * and /token) and the PCS REST API (pcs.baidu.com, c.pcs.baidu.com for uploads, d.pcs.baidu.com
 * for downloads, all /rest/2.0/pcs/...?method=...&access_token=...) as BaiduNetdiskDeviceAgentImpl
 * calls it: quota info; file list, meta, mkdir, move, copy, delete, search, upload (multipart
 * "uploadedfile", also type=tmpfile blocks joined by createsuperfile), download; stream list and
 * download (with Range); thumbnail generate. An expired token gets error_code 110; a missing file
 * 31066. Works on a folder. Served by CloudServer.
 */
public class BaiduPcsServer implements CloudServer.Service {

    private final CloudServer mServer;
    private final Drive mDrive;
    private final Map<String, byte[]> mBlocks = new ConcurrentHashMap<String, byte[]>();
    private long mRequestId = 1;

    public BaiduPcsServer(CloudServer server, File folder) {
        mServer = server;
        mDrive = new Drive(folder, "0");
    }

    @Override
    public String[] hosts() {
        return new String[] {"openapi.baidu.com", "pcs.baidu.com", "c.pcs.baidu.com", "d.pcs.baidu.com"};
    }

    @Override
    public void handle(Call call) throws Exception {
        if (call.path.equals("/oauth/2.0/authorize")) {
            mServer.authorize(call, call.param("redirect_uri"));
            return;
        }
        if (call.path.equals("/oauth/2.0/token")) {
            JSONObject token = mServer.token(call, true);
            if (token == null) {
                call.reply(400, new JSONObject().put("error", "invalid_grant").put("error_description", "Invalid refresh token"));
                return;
            }
            // The scope is always "basic netdisk", whatever the request asked for, where Baidu
            // returns the scope actually granted.
            call.reply(200, token.put("scope", "basic netdisk").put("session_key", "session-" + token.getString("access_token"))
                    .put("session_secret", "secret-" + token.getString("access_token")));
            return;
        }
        if (!mServer.isValid(call.param("access_token"))) {
            error(call, 401, 110, "Access token invalid or no longer valid");
            return;
        }
        String resource = call.path.substring(call.path.lastIndexOf('/') + 1);
        String method = call.param("method") == null ? "" : call.param("method");
        String path = call.param("path");
        if (resource.equals("quota")) {
            // The quota is a fixed 2 TiB, where the service reports the account's own quota.
            reply(call, new JSONObject().put("quota", 2048L * 1024 * 1024 * 1024).put("used", mDrive.used()));
        } else if (resource.equals("thumbnail")) {
            // Only width is read, defaulting to 160; height and quality are ignored, where the
            // service uses them as well.
            byte[] jpeg = exists(path) ? CloudServer.thumbnail(mDrive.file(path), 
                    Integer.parseInt(call.param("width") == null ? "160" : call.param("width")), "jpg") : null;
            if (jpeg == null) {
                error(call, 404, 31066, "file does not exist");
                return;
            }
            call.reply(200, "image/jpeg", jpeg);
        } else if (method.equals("download")) {
            if (!exists(path)) {
                error(call, 404, 31066, "file does not exist");
                return;
            }
            call.replyRange(mDrive.file(path));
        } else if (resource.equals("stream") && method.equals("list")) {
            JSONArray list = new JSONArray();
            for (String found : mDrive.search("")) {
                if (mDrive.file(found).isFile() && type(found).equals(call.param("type"))) {
                    list.put(item(found));
                }
            }
            // start and limit are ignored: every match comes back in one page starting at 0.
            reply(call, new JSONObject().put("total", list.length()).put("start", 0).put("limit", list.length()).put("list", list));
        } else if (method.equals("upload")) {
            upload(call);
        } else if (method.equals("createsuperfile")) {
            JSONArray blocks = new JSONObject(call.param("param")).getJSONArray("block_list");
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int i = 0; i < blocks.length(); i++) {
                byte[] block = mBlocks.remove(blocks.getString(i));
                if (block == null) {
                    error(call, 400, 31299, "block not found");
                    return;
                }
                data.write(block);
            }
            mDrive.write(path, data.toByteArray());
            reply(call, item(path));
        } else if (method.equals("mkdir")) {
            if (mDrive.file(path).exists()) {
                error(call, 400, 31061, "file already exists");
                return;
            }
            mDrive.mkdir(path);
            reply(call, item(path));
        } else if (method.equals("move") || method.equals("copy")) {
            // Only a single from and to are read; the batch list the service accepts in param is
            // not.
            String from = call.param("from");
            String to = call.param("to");
            if (!exists(from)) {
                error(call, 404, 31066, "file does not exist");
                return;
            }
            if (!(method.equals("move") ? mDrive.move(from, to) : mDrive.copy(from, to))) {
                error(call, 400, 31061, "file already exists");
                return;
            }
            reply(call, new JSONObject().put("extra", new JSONObject().put("list",
                    new JSONArray().put(new JSONObject().put("from", from).put("to", to)))));
        } else if (method.equals("delete")) {
            if (!exists(path)) {
                error(call, 404, 31066, "file does not exist");
                return;
            }
            mDrive.delete(path);
            reply(call, new JSONObject());
        } else if (method.equals("meta") || method.equals("list") || method.equals("search")) {
            if (!exists(path)) {
                error(call, 404, 31066, "file does not exist");
                return;
            }
            JSONArray list = new JSONArray();
            if (method.equals("meta")) {
                list.put(item(path));
            } else if (method.equals("list")) {
                for (String child : mDrive.list(path)) {
                    list.put(item(child));
                }
            } else {
                String under = Drive.clean(path);
                for (String found : mDrive.search(call.param("wd"))) {
                    boolean inside = under.isEmpty() || found.startsWith(under + "/");
                    boolean direct = Drive.parent(found).equals(under);
                    if (inside && ("1".equals(call.param("re")) || direct)) {
                        list.put(item(found));
                    }
                }
            }
            reply(call, new JSONObject().put("list", list));
        } else {
            error(call, 400, 3, "Unsupported openapi method");
        }
    }

    private void upload(Call call) throws Exception {
        byte[] data = call.files.get("uploadedfile");
        if (data == null) {
            error(call, 400, 31062, "file name is invalid");
            return;
        }
        String md5 = md5(data);
        if ("tmpfile".equals(call.param("type"))) {
            mBlocks.put(md5, data);
            reply(call, new JSONObject().put("md5", md5));
            return;
        }
        String path = call.param("path") != null ? call.param("path") : Drive.child(call.param("dir"), call.param("filename"));
        // Any ondup other than overwrite fails on an existing file, where the service's newcopy
        // saves the upload under a new name.
        if (mDrive.file(path).exists() && !"overwrite".equals(call.param("ondup"))) {
            error(call, 400, 31061, "file already exists");
            return;
        }
        mDrive.write(path, data);
        reply(call, item(path));
    }

    private boolean exists(String path) {
        return path != null && mDrive.file(path).exists();
    }

    private JSONObject item(String path) throws Exception {
        File f = mDrive.file(path);
        long time = f.lastModified() / 1000;
        return new JSONObject().put("fs_id", Long.parseLong(mDrive.id(path))).put("path", "/" + Drive.clean(path))
                .put("ctime", time).put("mtime", time).put("size", f.isDirectory() ? 0 : f.length())
                .put("isdir", f.isDirectory() ? 1 : 0).put("md5", f.isFile() ? md5(Files.readAllBytes(f.toPath())) : "");
    }

    private static String type(String path) {
        String name = path.toLowerCase(Locale.US);
        if (name.matches(".*\\.(jpg|jpeg|png|gif|bmp)$")) {
            return "image";
        } else if (name.matches(".*\\.(mp4|avi|mkv|mov|3gp|wmv)$")) {
            return "video";
        } else if (name.matches(".*\\.(mp3|wav|wma|aac|m4a|ogg)$")) {
            return "audio";
        }
        return "doc";
    }

    private synchronized void reply(Call call, JSONObject json) throws Exception {
        call.reply(200, json.put("request_id", mRequestId++));
    }

    private synchronized void error(Call call, int status, int code, String message) throws Exception {
        call.reply(status, new JSONObject().put("error_code", code).put("error_msg", message).put("request_id", mRequestId++));
    }

    private static String md5(byte[] data) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }
}
