package com.selrovik.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stands in for the home NAS device's REST API (/api/{version}/rest/...) and for the central
 * account server the sign-in path asks (device_users, device_user, device_user_activation,
 * /device). It is a small real server on 127.0.0.1 (JDK com.sun.net.httpserver) serving one folder:
 * the folder's top-level folders are the shares. It lists, reads (with Range and thumbnails),
 * writes chunked multipart uploads with http_range, renames, moves, copies and deletes for real,
 * keeps users, device users, links, the EULA flag and a firmware state in memory, and
 * answers format=json or format=xml. rest_method in the query or the form overrides the HTTP method.
 * It also keeps the shares the share calls make (private, public and collaborative, with their
 * access lists) and answers the account side's share events and invitation e-mails, and the page a
 * public link opens (home.php), and sends an e-mailed link on to the file (device_redirect).
 *
 * Auth: a request that names a device_user_id must carry that device user's auth code (or, as
 * request_auth_code, the signature the app puts in the links it hands out); login and
 * local_login check their credentials; a request with neither is taken as coming from the LAN.
 *
 * Start: java -cp {classes}:{android-all jar} com.selrovik.stub.NasServer FOLDER [PORT [HTTPS_PORT]]
 * It prints the base URL and a device user (id and auth code) for the admin account.
 */
public class NasServer {

    private static final String TAG = "NasServer";
    private static final String ORION_VERSION = "2.7";

    private final File mRoot;
    private HttpServer mServer;
    private HttpsServer mHttpsServer;
    private final String mDeviceId;
    private String mMachineName = "WDMyCloud";
    private String mMachineDesc = "Stand-in NAS";
    private boolean mEulaAccepted;
    private boolean mRemoteAccess;
    private String mFirmware = "2.31.149";
    private String mOfferedFirmware;
    private long mUpgradeStarted;
    private long mCapacity;

    private final Map<String, User> mUsers = new ConcurrentHashMap<String, User>();
    private final Map<String, DeviceUser> mDeviceUsers = new ConcurrentHashMap<String, DeviceUser>();
    private final Map<String, String> mLinks = new ConcurrentHashMap<String, String>();
    private final Map<String, Long> mDeleted = new ConcurrentHashMap<String, Long>();
    private final KorraDevice mKorra;
    private final List<NasServer> mAccountDevices = new CopyOnWriteArrayList<NasServer>();

    static class User {
        String userId;
        String username;
        String password;
        String fullname;
        String email;
        boolean admin;
    }

    static class DeviceUser {
        String id;
        String auth;
        String username;
        String email;
        String type = "ADMIN";
        String dac;
    }

    public NasServer(File root) {
        this(root, "100001");
    }

    /** A device with the given device id, e.g. an account's second device (see addAccountDevice). */
    public NasServer(File root, String deviceId) {
        mRoot = root;
        mDeviceId = deviceId;
        mKorra = new KorraDevice(root);
        addUser("admin", "", "Administrator", null, true);
    }

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : ".");
        NasServer server = new NasServer(root);
        server.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        if (args.length > 2) {
            server.startHttps(Integer.parseInt(args[2]));
        }
        String[] deviceUser = server.addDeviceUser("admin");
        System.out.println(TAG + " serving " + root.getAbsolutePath() + " at " + server.getBaseUrl());
        System.out.println(TAG + " device_user_id=" + deviceUser[0] + " device_user_auth_code=" + deviceUser[1]);
    }

    public synchronized void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", new Handler());
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    /**
     * The same API over https, with a key made by the JDK's keytool for 127.0.0.1; the central
     * server's calls are https. Its keystore (password "changeit") is returned for trusting it.
     */
    public synchronized File startHttps(int port) throws Exception {
        File keystore = File.createTempFile("nas-stand-in", ".p12");
        keystore.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "nas", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        return startHttps(port, keystore);
    }

    /**
     * The same API over https with the key of the given keystore (password "changeit"), e.g.
     * stubs/cloud/stand-in.p12, which the tests' JVM trusts for 127.0.0.1.
     */
    public synchronized File startHttps(int port, File keystore) throws Exception {
        mHttpsServer = CloudServer.createHttpsServer(keystore, port);
        mHttpsServer.createContext("/", new Handler());
        mHttpsServer.setExecutor(Executors.newCachedThreadPool());
        mHttpsServer.start();
        return keystore;
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
        }
        if (mHttpsServer != null) {
            mHttpsServer.stop(0);
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public int getHttpsPort() {
        return mHttpsServer != null ? mHttpsServer.getAddress().getPort() : getPort();
    }

    /**
     * The device address the app is given: verbatim "http://host:port", as a device's
     * localAddress may be.
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /**
     * The wireless drive's own resources (Wi-Fi, storage transfer, registration) this server
     * also answers.
     */
    public KorraDevice getKorraDevice() {
        return mKorra;
    }

    public void addUser(String username, String password, String fullname, String email, boolean admin) {
        User user = new User();
        user.userId = String.valueOf(500 + mUsers.size());
        user.username = username;
        user.password = password;
        user.fullname = fullname;
        user.email = email;
        user.admin = admin;
        mUsers.put(username, user);
    }

    /**
     * Creates a device user for a local user, as the device_user call does; returns its id and
     * auth code.
     */
    public String[] addDeviceUser(String username) {
        DeviceUser du = new DeviceUser();
        du.id = String.valueOf(1000 + mDeviceUsers.size());
        du.auth = UUID.randomUUID().toString().replace("-", "");
        du.username = username;
        User user = mUsers.get(username);
        du.email = user != null ? user.email : null;
        du.type = user != null && !user.admin ? "REGULAR" : du.type;
        du.dac = String.valueOf(100000 + mDeviceUsers.size());
        mDeviceUsers.put(du.id, du);
        return new String[] {du.id, du.auth};
    }

    /**
     * Registers another device with the account server this one also is: device_users lists that
     * device's device users of the account too.
     */
    public void addAccountDevice(NasServer device) {
        mAccountDevices.add(device);
    }

    /**
     * Gives the device a disk of the given size, which storage_usage reports (by default the size
     * is the folder's usage plus the free space of the disk it is on).
     */
    public void setCapacity(long bytes) {
        mCapacity = bytes;
    }

    /**
     * Offers a firmware version to install, as firmware_info reports it.
     */
    public void offerFirmware(String version) {
        mOfferedFirmware = version;
    }

    static class Reply extends Exception {
        final int code;

        Reply(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private class Request {
        HttpExchange exchange;
        String method;
        String resource;
        String path = "/";
        Map<String, String> params = new LinkedHashMap<String, String>();
        byte[] body = new byte[0];
        byte[] filePart;

        String param(String name) {
            return params.get(name);
        }

        String param(String name, String fallback) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? fallback : value;
        }

        boolean flag(String name, boolean fallback) {
            String value = params.get(name);
            return value == null ? fallback : "true".equalsIgnoreCase(value);
        }
    }

    private class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Request request = new Request();
            request.exchange = exchange;
            try {
                parse(request);
                Object result = dispatch(request);
                if (result instanceof JSONObject) {
                    send(request, 200, (JSONObject) result);
                }
            } catch (Reply r) {
                send(request, r.code, error(request.resource, r.code, r.getMessage()));
            } catch (Exception e) {
                send(request, 500, error(request.resource, 500, String.valueOf(e)));
            } finally {
                exchange.close();
            }
        }
    }

    private void parse(Request request) throws IOException {
        HttpExchange exchange = request.exchange;
        String rawPath = exchange.getRequestURI().getRawPath();
        String[] segments = rawPath.split("/");
        int index = 1;
        // /api/{version}/rest/{resource}{path}, or the central server's bare /device
        if (segments.length > 4 && "api".equals(segments[1]) && "rest".equals(segments[3])) {
            index = 4;
        }
        request.resource = segments.length > index ? segments[index] : "";
        StringBuilder path = new StringBuilder();
        for (int i = index + 1; i < segments.length; i++) {
            if (!segments[i].isEmpty()) {
                path.append('/').append(URLDecoder.decode(segments[i].replace("+", "%2B"), "UTF-8"));
            }
        }
        request.path = path.length() == 0 ? "/" : path.toString();
        parseQuery(exchange.getRequestURI().getRawQuery(), request.params);
        request.body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(new String(request.body, StandardCharsets.UTF_8), request.params);
        } else if (contentType != null && contentType.startsWith("multipart/form-data")) {
            String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
            parseMultipart(request, boundary.split(";")[0].replace("\"", "").trim());
        }
        String override = request.param("rest_method");
        request.method = (override != null ? override : exchange.getRequestMethod()).toUpperCase(Locale.US);
    }

    private static void parseQuery(String query, Map<String, String> into) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (!key.isEmpty() && !into.containsKey(key)) {
                into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static void parseMultipart(Request request, String boundary) throws IOException {
        byte[] body = request.body;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int contentStart = headersEnd + 4;
            int contentEnd = next - 2;
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
                System.arraycopy(body, contentStart, content, 0, content.length);
                if (headers.contains("filename=")) {
                    request.filePart = content;
                } else if (!request.params.containsKey(name)) {
                    request.params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private Object dispatch(Request r) throws Exception {
        String resource = r.resource;
        if ("login".equals(resource)) {
            DeviceUser du = mDeviceUsers.get(r.param("device_user_id", ""));
            if (du == null || !du.auth.equals(r.param("device_user_auth_code"))) {
                throw new Reply(401, "invalid device user");
            }
            return status("login");
        }
        if ("local_login".equals(resource)) {
            User user = mUsers.get(r.param("username", ""));
            if (user == null || !user.password.equals(r.param("password", ""))) {
                throw new Reply(401, "invalid user name or password");
            }
            return status("local_login");
        }
        if ("device_users".equals(resource)) {
            return deviceUsersOfAccount(r);
        }
        if ("device_user_activation".equals(resource)) {
            for (DeviceUser du : mDeviceUsers.values()) {
                if (du.dac.equals(r.path.substring(1))) {
                    return new JSONObject().put(resource, new JSONObject().put("status", "success")
                            .put("device_id", mDeviceId).put("device_user_id", du.id).put("device_user_auth", du.auth)
                            .put("device_subdomain", mMachineName.toLowerCase(Locale.US) + ".device" + mDeviceId));
                }
            }
            throw new Reply(401, "unknown activation code");
        }
        if ("device_user".equals(resource) && r.params.containsKey("device_user_auth")) {
            DeviceUser du = mDeviceUsers.get(r.path.substring(1));
            if (du == null || !du.auth.equals(r.param("device_user_auth"))) {
                throw new Reply(401, "unknown device user");
            }
            return new JSONObject().put(resource, deviceUserJson(du).put("status", "success"));
        }
        if ("device".equals(resource) && r.params.containsKey("device_user_auth")) {
            DeviceUser du = mDeviceUsers.get(r.param("device_user_id", ""));
            if (du == null || !du.auth.equals(r.param("device_user_auth"))) {
                throw new Reply(401, "device deleted");
            }
            return status(resource);
        }
        if ("system_information".equals(resource)) {
            return systemInformation(r);
        }
        if ("device_redirect".equals(resource)) {
            // the account side sends an e-mailed link on to the device's URI (this server), which
            // checks the link's signature
            r.exchange.getResponseHeaders().set("Location", "/" + r.param("device_uri", ""));
            r.exchange.sendResponseHeaders(302, -1);
            return null;
        }
        checkAuth(r);
        switch (resource) {
            case "logout":
            case "port_test":
                return status(resource);
            case "version":
                return new JSONObject().put(resource, new JSONObject().put("firmware", mFirmware).put("name", mMachineName));
            case "device":
                return device(r);
            case "device_description":
                if ("PUT".equals(r.method) || "POST".equals(r.method)) {
                    mMachineName = r.param("machine_name", mMachineName);
                    mMachineDesc = r.param("machine_desc", mMachineDesc);
                    return status(resource);
                }
                return new JSONObject().put(resource, new JSONObject().put("machine_name", mMachineName)
                        .put("machine_desc", mMachineDesc));
            case "users":
                return isJson(r) ? postUsers(r) : users(r);
            case "device_user":
                return deviceUser(r);
            case "eula_acceptance":
                if ("POST".equals(r.method) || "PUT".equals(r.method)) {
                    mEulaAccepted = !"no".equalsIgnoreCase(r.param("accepted", "yes"));
                    return status(resource);
                }
                return new JSONObject().put(resource, new JSONObject().put("accepted", mEulaAccepted ? "yes" : "no"));
            case "shares":
                return sharing(r);
            case "share_access":
                return shareAccess(r);
            case "share_event":
                return shareEvent(r);
            case "email":
                return emailEvent(r);
            case "home.php":
                return sharedLinkPage(r);
            case "dir":
                return dir(r);
            case "file":
                return file(r);
            case "file_contents":
                return fileContents(r);
            case "metadb_info":
                return metadbInfo(r);
            case "metadb_summary":
                return metadbSummary(r);
            case "metadb_group":
                return metadbGroup(r);
            case "storage_usage":
                return storageUsage();
            case "firmware_info":
                return firmwareInfo();
            case "firmware_update":
                return firmwareUpdate(r);
            case "system_state":
                return new JSONObject().put(resource, new JSONObject().put("status", "ready").put("temperature", "good")
                        .put("smart", "good").put("volume", "good").put("free_space", "good").put("reported_status", "good"));
            case "internet_access":
                return new JSONObject().put(resource, new JSONObject().put("connectivity", String.valueOf(mKorra.hasInternet())));
            case "miocrawler_status":
                return status(resource);
            case "links":
                return links(r);
            case "hmac":
                return new JSONObject().put(resource, new JSONObject().put("hmac", hmac(r.path)));
            default:
                JSONObject korra = mKorra.handle(resource, r.method, r.path, r.params, r.body);
                if (korra != null) {
                    return korra;
                }
                throw new Reply(404, "unknown resource " + resource);
        }
    }

    private void checkAuth(Request r) throws Exception {
        String id = r.param("device_user_id");
        if (id == null) {
            return;
        }
        DeviceUser du = mDeviceUsers.get(id);
        String auth = r.param("device_user_auth_code", r.param("device_user_auth"));
        if (du != null && auth == null && r.param("request_auth_code") != null) {
            // a signed link: the SHA-256 of the auth code, the decoded request up to its
            // device_user_id, and "&device_user_id=" with the id
            URI uri = r.exchange.getRequestURI();
            String request = URLDecoder.decode(uri.getRawPath() + "?" + uri.getRawQuery(), "UTF-8");
            int end = request.indexOf("&device_user_id=");
            String signed = du.auth + request.substring(0, Math.max(0, end)) + "&device_user_id=" + id;
            auth = end >= 0 && r.param("request_auth_code").equals(hex(MessageDigest.getInstance("SHA-256")
                    .digest(signed.getBytes(StandardCharsets.UTF_8)))) ? du.auth : null;
        }
        if (du == null || !du.auth.equals(auth)) {
            throw new Reply(401, "invalid device user");
        }
    }

    private static JSONObject status(String resource) throws JSONException {
        return new JSONObject().put(resource, new JSONObject().put("status", "success"));
    }

    private static JSONObject error(String resource, int code, String message) {
        try {
            return new JSONObject().put(resource == null || resource.isEmpty() ? "error" : resource,
                    new JSONObject().put("status", "failure").put("error_code", code).put("error_message", message));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private void send(Request r, int code, JSONObject json) throws IOException {
        boolean xml = "xml".equalsIgnoreCase(r.param("format"));
        byte[] data;
        if (xml) {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            toXml(json, sb);
            data = sb.toString().getBytes(StandardCharsets.UTF_8);
        } else {
            data = json.toString().getBytes(StandardCharsets.UTF_8);
        }
        r.exchange.getResponseHeaders().set("Content-Type", xml ? "application/xml" : "application/json");
        r.exchange.getResponseHeaders().set("X-Orion-Version", ORION_VERSION);
        r.exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        r.exchange.getResponseBody().write(data);
    }

    private static void toXml(Object value, StringBuilder sb) throws IOException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            java.util.Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object child = object.opt(key);
                JSONArray items = child instanceof JSONArray ? (JSONArray) child : new JSONArray().put(child);
                for (int i = 0; i < items.length(); i++) {
                    sb.append('<').append(key).append('>');
                    toXml(items.opt(i), sb);
                    sb.append("</").append(key).append('>');
                }
            }
        } else if (value != null && value != JSONObject.NULL) {
            sb.append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
    }

    /**
     * The description a device on the LAN gives about itself to anyone, XML unless format=json:
     * the app's port scan finds the device by it.
     */
    private Object systemInformation(Request r) throws Exception {
        JSONObject info = new JSONObject().put("host_name", mMachineName).put("model_name", "WDMyCloud")
                .put("model_number", "WDMyCloud").put("manufacturer", "Stand-in").put("serial_number", "WX" + mDeviceId)
                .put("uuid", "uuid:" + mDeviceId);
        if (!r.params.containsKey("format")) {
            r.params.put("format", "xml");
        }
        return new JSONObject().put("system_information", info);
    }

    // ---- device, users and device users

    private JSONObject device(Request r) throws Exception {
        if ("PUT".equals(r.method) || "POST".equals(r.method)) {
            User user = mUsers.get(r.param("auth_username", ""));
            if (user == null || !user.password.equals(r.param("auth_password", ""))) {
                throw new Reply(401, "invalid user name or password");
            }
            mRemoteAccess = r.flag("remote_access", mRemoteAccess);
            return status("device");
        }
        return new JSONObject().put("device", new JSONObject().put("device_id", mDeviceId).put("device_type", 1)
                .put("serial_no", "WX" + mDeviceId).put("communication_status", mRemoteAccess ? "portforwarded" : "disabled")
                .put("remote_access", String.valueOf(mRemoteAccess)).put("local_ip", "127.0.0.1").put("name", mMachineName));
    }

    private JSONObject users(Request r) throws Exception {
        String name = r.path.length() > 1 ? r.path.substring(1) : r.param("username");
        if ("POST".equals(r.method)) {
            if (name == null || mUsers.containsKey(name)) {
                throw new Reply(403, "user exists");
            }
            addUser(name, r.param("password", ""), r.param("fullname", name), r.param("email"), r.flag("is_admin", false));
            return status("users");
        }
        if ("PUT".equals(r.method) || "DELETE".equals(r.method)) {
            User user = mUsers.remove(name != null ? name : "");
            if (user == null) {
                throw new Reply(404, "no such user");
            }
            if ("PUT".equals(r.method)) {
                user.username = r.param("username", user.username);
                user.fullname = r.param("fullname", user.fullname);
                // The admin password is sent Base64-encoded as new_password.
                user.password = r.params.containsKey("new_password")
                        ? new String(java.util.Base64.getMimeDecoder().decode(r.param("new_password")), StandardCharsets.UTF_8)
                        : user.password;
                user.admin = r.flag("is_admin", user.admin);
                mUsers.put(user.username, user);
            }
            return status("users");
        }
        JSONArray list = new JSONArray();
        String email = r.param("email");
        for (User user : mUsers.values()) {
            if (name != null && !name.equals(user.username) || email != null && !email.equalsIgnoreCase(user.email)) {
                continue;
            }
            list.put(new JSONObject().put("user_id", user.userId).put("username", user.username)
                    .put("fullname", user.fullname).put("is_admin", String.valueOf(user.admin))
                    .put("is_password", !user.password.isEmpty()).put("email", user.email == null ? "" : user.email)
                    .put("emails", new JSONObject().put("email", new JSONArray().put(user.email == null ? "" : user.email))));
        }
        return new JSONObject().put("users", new JSONObject().put("user", list));
    }

    private JSONObject deviceUser(Request r) throws Exception {
        String id = r.path.length() > 1 ? r.path.substring(1) : null;
        if ("POST".equals(r.method)) {
            String username = r.param("auth_username", r.param("owner", r.param("username", "")));
            User user = mUsers.get(username);
            String password = r.param("auth_password", r.param("pw", ""));
            if (user == null || (r.params.containsKey("auth_password") || r.params.containsKey("pw"))
                    && !user.password.equals(password)) {
                throw new Reply(401, "invalid user name or password");
            }
            String[] created = addDeviceUser(username);
            DeviceUser du = mDeviceUsers.get(created[0]);
            du.type = r.param("type", du.type);
            du.email = r.param("email", du.email);
            return new JSONObject().put("device_user", new JSONObject().put("status", "success")
                    .put("device_user_id", du.id).put("device_user_auth", du.auth).put("dac", du.dac));
        }
        if (id != null && ("PUT".equals(r.method) || "DELETE".equals(r.method))) {
            if ((mDeviceUsers.get(id) == null)) {
                throw new Reply(404, "no such device user");
            }
            if ("DELETE".equals(r.method)) {
                mDeviceUsers.remove(id);
            } else {
                mDeviceUsers.get(id).email = r.param("email", mDeviceUsers.get(id).email);
            }
            return status("device_user");
        }
        if (id != null) {
            DeviceUser du = mDeviceUsers.get(id);
            if (du == null) {
                throw new Reply(404, "no such device user");
            }
            return new JSONObject().put("device_user", deviceUserJson(du));
        }
        JSONArray list = new JSONArray();
        for (DeviceUser du : mDeviceUsers.values()) {
            list.put(deviceUserJson(du));
        }
        return new JSONObject().put("device_user", list);
    }

    /**
     * A device user with the device it belongs to, as the central server describes it: the
     * device's address is this server's.
     */
    private JSONObject deviceUserJson(DeviceUser du) throws JSONException {
        return new JSONObject().put("device_user_id", du.id).put("device_user_auth_code", du.auth)
                .put("username", du.username).put("email", du.email == null ? "" : du.email)
                .put("device_user_type", du.type)
                .put("device", new JSONObject().put("name", mMachineName).put("serial_no", "WX" + mDeviceId)
                        .put("user_sub_domain", "device" + mDeviceId).put("server_domain", "127.0.0.1")
                        .put("dns_name", "127.0.0.1").put("local_ip", getBaseUrl())
                        .put("http_port", getPort()).put("https_port", getHttpsPort())
                        .put("type", 1).put("type_name", "wd_my_cloud").put("connection", 1));
    }

    private JSONObject deviceUsersOfAccount(Request r) throws Exception {
        String email = r.param("email", "");
        JSONArray list = new JSONArray();
        List<NasServer> devices = new ArrayList<NasServer>(mAccountDevices);
        devices.add(0, this);
        for (NasServer device : devices) {
            for (DeviceUser du : device.mDeviceUsers.values()) {
                User user = device.mUsers.get(du.username);
                if (user != null && email.equalsIgnoreCase(user.email) && user.password.equals(r.param("password", ""))) {
                    list.put(device.deviceUserJson(du));
                }
            }
        }
        if (list.length() == 0) {
            throw new Reply(401, "invalid e-mail or password");
        }
        return new JSONObject().put("device_user", list);
    }

    // ---- files

    /**
     * The file for a share path; a path under a link's link_path is read at its target_path.
     */
    private File resolve(String path) throws Reply {
        for (Map.Entry<String, String> link : mLinks.entrySet()) {
            if (path.equals(link.getKey()) || path.startsWith(link.getKey() + "/")) {
                path = link.getValue() + path.substring(link.getKey().length());
            }
        }
        if (path.contains("/../") || path.endsWith("/..")) {
            throw new Reply(403, "path outside the shares");
        }
        return new File(mRoot, path);
    }

    private File existing(String path) throws Reply {
        File file = resolve(path);
        if (!file.exists()) {
            throw new Reply(404, "no such file or folder " + path);
        }
        return file;
    }

    private static String parentOf(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    private static JSONObject entry(String path, File file) throws JSONException {
        return new JSONObject().put("path", parentOf(path)).put("name", file.getName()).put("is_dir", file.isDirectory())
                .put("size", file.isDirectory() ? 0 : file.length()).put("mtime", file.lastModified() / 1000);
    }

    private JSONObject shares(Request r) throws Exception {
        if ("POST".equals(r.method)) {
            String name = r.param("share_name", r.path.substring(1));
            if (!new File(mRoot, name).mkdirs()) {
                throw new Reply(409, "share exists");
            }
            return status("shares");
        }
        if ("DELETE".equals(r.method)) {
            deleteTree(existing("/" + r.path.substring(1)), "/" + r.path.substring(1));
            return status("shares");
        }
        JSONArray list = new JSONArray();
        File[] folders = mRoot.listFiles();
        if (folders != null) {
            for (File folder : folders) {
                if (folder.isDirectory() && !folder.isHidden() && (r.path.length() <= 1 || r.path.equals("/" + folder.getName()))) {
                    list.put(new JSONObject().put("share_name", folder.getName()).put("volume_id", mKorra.volumeOf(folder.getName()))
                            .put("public_access", false)
                            .put("samba_available", false).put("share_access_locked", false).put("target_path", "")
                            .put("access", folder.canWrite() ? "RW" : "RO").put("size", sizeOf(folder)));
                }
            }
        }
        return new JSONObject().put("shares", new JSONObject().put("share", list));
    }

    private JSONObject dir(Request r) throws Exception {
        if ("POST".equals(r.method)) {
            File folder = resolve(r.path);
            if (folder.exists()) {
                throw new Reply(409, "already exists");
            }
            if (!folder.getParentFile().isDirectory() || !folder.mkdir()) {
                throw new Reply(404, "parent folder missing");
            }
            r.exchange.getResponseHeaders().set("Location", r.path);
            return status("dir");
        }
        File folder = existing(r.path);
        if ("DELETE".equals(r.method)) {
            deleteTree(folder, r.path);
            return status("dir");
        }
        if ("PUT".equals(r.method)) {
            return putToNewPath(r, folder, "dir");
        }
        if (!folder.isDirectory()) {
            throw new Reply(404, "not a folder");
        }
        JSONArray entries = new JSONArray();
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!child.isHidden()) {
                    entries.put(entry(r.path.equals("/") ? "/" + child.getName() : r.path + "/" + child.getName(), child));
                }
            }
        }
        linkEntries(r.path, entries);
        return new JSONObject().put("dir", new JSONObject().put("entry", entries));
    }

    private JSONObject file(Request r) throws Exception {
        File file = existing(r.path);
        if ("DELETE".equals(r.method)) {
            deleteTree(file, r.path);
            return status("file");
        }
        if ("PUT".equals(r.method)) {
            return putToNewPath(r, file, "file");
        }
        return new JSONObject().put("file", entry(r.path, file).put("path", r.path));
    }

    /**
     * Renames or moves to new_path, or copies there with copy=true.
     */
    private JSONObject putToNewPath(Request r, File source, String resource) throws Exception {
        String newPath = r.param("new_path");
        if (newPath == null) {
            if (r.params.containsKey("mtime")) {
                source.setLastModified(Long.parseLong(r.param("mtime")) * 1000);
                return status(resource);
            }
            throw new Reply(400, "new_path missing");
        }
        File target = resolve(newPath);
        if (target.exists()) {
            throw new Reply(409, "target exists");
        }
        if (!target.getParentFile().isDirectory()) {
            throw new Reply(404, "target folder missing");
        }
        if (r.flag("copy", false)) {
            copyTree(source, target);
        } else {
            Files.move(source.toPath(), target.toPath());
            mDeleted.put(r.path, System.currentTimeMillis() / 1000);
        }
        return status(resource);
    }

    private static void copyTree(File source, File target) throws IOException {
        if (source.isDirectory()) {
            target.mkdir();
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyTree(child, new File(target, child.getName()));
                }
            }
        } else {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    private void deleteTree(File file, String path) throws Reply {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child, path + "/" + child.getName());
            }
        }
        if (!file.delete()) {
            throw new Reply(403, "cannot delete " + path);
        }
        mDeleted.put(path, System.currentTimeMillis() / 1000);
    }

    private Object fileContents(Request r) throws Exception {
        if ("PUT".equals(r.method)) {
            return upload(r);
        }
        File file = existing(r.path);
        if (file.isDirectory()) {
            throw new Reply(404, "not a file");
        }
        String thumbnail = r.param("tn_type");
        if (thumbnail != null) {
            byte[] data = thumbnail(file, thumbnail);
            r.exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            r.exchange.sendResponseHeaders(200, data.length);
            r.exchange.getResponseBody().write(data);
            return null;
        }
        long length = file.length();
        long from = 0;
        long to = length - 1;
        String range = r.exchange.getRequestHeaders().getFirst("Range");
        int code = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            from = Long.parseLong(bounds[0]);
            if (bounds.length > 1 && !bounds[1].isEmpty()) {
                to = Math.min(to, Long.parseLong(bounds[1]));
            }
            if (from > to && length > 0) {
                throw new Reply(416, "range not satisfiable");
            }
            code = 206;
            r.exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        r.exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        r.exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        long count = Math.max(0, to - from + 1);
        r.exchange.sendResponseHeaders(code, count == 0 ? -1 : count);
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.seek(from);
            OutputStream out = r.exchange.getResponseBody();
            byte[] buffer = new byte[8192];
            while (count > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                count -= read;
            }
        } finally {
            in.close();
        }
        return null;
    }

    /**
     * One chunk of an upload: the "file" part written at the first byte of http_range
     * ("bytes=first-last/total"); a chunk from byte 0 starts the file anew.
     */
    private JSONObject upload(Request r) throws Exception {
        File file = resolve(r.path);
        if (!file.getParentFile().isDirectory()) {
            throw new Reply(404, "folder missing");
        }
        byte[] data = r.filePart != null ? r.filePart : r.body;
        long offset = 0;
        String range = r.param("http_range");
        if (range != null && range.startsWith("bytes=")) {
            offset = Long.parseLong(range.substring(6, range.indexOf('-')));
        }
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        try {
            if (offset == 0) {
                out.setLength(0);
            }
            if (offset > out.length()) {
                throw new Reply(416, "chunk beyond the end of the file");
            }
            out.seek(offset);
            out.write(data);
        } finally {
            out.close();
        }
        if (r.params.containsKey("mtime")) {
            file.setLastModified(Long.parseLong(r.param("mtime")) * 1000);
        }
        return status("file_contents");
    }

    /**
     * A JPEG no larger than the size the type names: tn96s1 96 pixels, i1024s1 1024.
     */
    private static byte[] thumbnail(File file, String type) throws Exception {
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            throw new Reply(404, "no thumbnail for this file");
        }
        int box = type.startsWith("i") ? 1024 : 96;
        double scale = Math.min(1.0, (double) box / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, (int) (image.getWidth() * scale));
        int height = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpg", out);
        return out.toByteArray();
    }

    // ---- media database, storage and firmware

    static String mediaType(String name) {
        String lower = name.toLowerCase(Locale.US);
        String ext = lower.substring(lower.lastIndexOf('.') + 1);
        if (ext.matches("jpg|jpeg|png|gif|bmp|webp|heic|tif|tiff")) {
            return "image";
        }
        if (ext.matches("mp3|m4a|aac|wav|flac|ogg|wma")) {
            return "audio";
        }
        if (ext.matches("mp4|m4v|mov|avi|mkv|3gp|wmv|mpg|mpeg")) {
            return "video";
        }
        return "other";
    }

    private static String categoryType(String category) {
        if ("photos".equals(category) || "image".equals(category)) {
            return "image";
        }
        if ("music".equals(category) || "audio".equals(category)) {
            return "audio";
        }
        return "videos".equals(category) || "video".equals(category) ? "video" : null;
    }

    /**
     * Walks the tree under path (one level unless recursive) collecting files and folders that
     * match the category and search_name, changed since start_time.
     */
    private void collect(File folder, String path, Request r, boolean recursive, List<String[]> dirs,
            List<String[]> files) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        String type = categoryType(r.param("category"));
        String search = r.param("search_name", "").toLowerCase(Locale.US);
        long since = Long.parseLong(r.param("start_time", "0"));
        for (File child : children) {
            if (child.isHidden()) {
                continue;
            }
            String childPath = path.equals("/") ? "/" + child.getName() : path + "/" + child.getName();
            boolean match = child.getName().toLowerCase(Locale.US).contains(search)
                    && child.lastModified() / 1000 >= since;
            if (child.isDirectory()) {
                if (match && type == null) {
                    dirs.add(new String[] {path, child.getName(), childPath});
                }
                if (recursive) {
                    collect(child, childPath, r, true, dirs, files);
                }
            } else if (match && (type == null || type.equals(mediaType(child.getName())))) {
                files.add(new String[] {path, child.getName(), childPath});
            }
        }
    }

    /**
     * Sorts entries as order_by (name, or date: the file's time) and order (asc, desc) ask; any
     * other order_by keeps them in folder order.
     */
    private void sort(List<String[]> entries, Request r) throws Reply {
        final boolean byName = "name".equals(r.param("order_by"));
        if (!byName && !"date".equals(r.param("order_by"))) {
            return;
        }
        final Map<String[], Long> times = new HashMap<String[], Long>();
        for (String[] entry : entries) {
            times.put(entry, resolve(entry[2]).lastModified());
        }
        final int sign = "desc".equals(r.param("order")) ? -1 : 1;
        Collections.sort(entries, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                return sign * (byName ? a[1].compareToIgnoreCase(b[1]) : Long.compare(times.get(a), times.get(b)));
            }
        });
    }

    private JSONObject metadbInfo(Request r) throws Exception {
        File folder = existing(r.path);
        List<String[]> dirs = new ArrayList<String[]>();
        List<String[]> files = new ArrayList<String[]>();
        collect(folder, r.path, r, r.flag("recursive", false), dirs, files);
        sort(dirs, r);
        sort(files, r);
        JSONArray dirArray = new JSONArray();
        if (r.flag("dirs", true)) {
            int offset = Integer.parseInt(r.param("dir_row_offset", "0"));
            for (int i = offset; i < dirs.size(); i++) {
                dirArray.put(new JSONObject().put("path", dirs.get(i)[0]).put("name", dirs.get(i)[1]).put("deleted", false));
            }
        }
        JSONArray fileArray = new JSONArray();
        if (r.flag("files", true)) {
            int offset = Integer.parseInt(r.param("file_row_offset", "0"));
            int count = Integer.parseInt(r.param("file_row_count", "-1"));
            for (int i = offset; i < files.size() && (count < 0 || i < offset + count); i++) {
                File file = resolve(files.get(i)[2]);
                fileArray.put(new JSONObject().put("path", files.get(i)[0]).put("name", files.get(i)[1])
                        .put("size", file.length()).put("modified", file.lastModified() / 1000)
                        .put("date", file.lastModified() / 1000).put("media_type", mediaType(file.getName()))
                        .put("deleted", false));
            }
        }
        long since = Long.parseLong(r.param("start_time", "0"));
        if (since > 0) {
            for (Map.Entry<String, Long> deleted : mDeleted.entrySet()) {
                String path = deleted.getKey();
                if (deleted.getValue() >= since && path.startsWith(r.path.equals("/") ? "/" : r.path + "/")) {
                    fileArray.put(new JSONObject().put("path", parentOf(path)).put("name", path.substring(path.lastIndexOf('/') + 1))
                            .put("size", 0).put("modified", deleted.getValue()).put("media_type", mediaType(path))
                            .put("deleted", true));
                }
            }
        }
        return new JSONObject().put("metadb_info", new JSONObject().put("generated_time", System.currentTimeMillis() / 1000)
                .put("dirs", dirArray).put("files", fileArray));
    }

    private JSONObject metadbSummary(Request r) throws Exception {
        List<String[]> files = new ArrayList<String[]>();
        collect(existing(r.path), r.path, r, true, new ArrayList<String[]>(), files);
        long size = 0;
        for (String[] file : files) {
            size += resolve(file[2]).length();
        }
        return new JSONObject().put("metadb_summary", new JSONObject().put("file_count", files.size()).put("size", size));
    }

    /**
     * Groups the category's files by year, month or day of their time; tags such as artist or
     * album are not read, so those groups are the unnamed one.
     */
    private JSONObject metadbGroup(Request r) throws Exception {
        List<String[]> files = new ArrayList<String[]>();
        collect(existing(r.path), r.path, r, true, new ArrayList<String[]>(), files);
        String groupBy = r.param("group_by");
        String subgroupBy = r.param("subgroup_by");
        String groupName = r.param("group_name");
        Map<String, JSONObject> groups = new LinkedHashMap<String, JSONObject>();
        for (String[] file : files) {
            long time = resolve(file[2]).lastModified();
            String name = groupValue(groupBy, time);
            if (groupName != null && !groupName.equals(name)) {
                continue;
            }
            String sub = subgroupBy != null ? groupValue(subgroupBy, time) : null;
            String key = name + "\u0000" + sub;
            JSONObject group = groups.get(key);
            if (group == null) {
                group = new JSONObject().put("name", name == null ? JSONObject.NULL : name).put("count", "0")
                        .put("examples", new JSONObject().put("example", new JSONArray().put(file[2])));
                if (subgroupBy != null) {
                    group.put("subname", sub == null ? "" : sub);
                }
                groups.put(key, group);
            }
            group.put("count", String.valueOf(Integer.parseInt(group.getString("count")) + 1));
        }
        JSONArray list = new JSONArray();
        int offset = Integer.parseInt(r.param("row_offset", "0"));
        int count = Integer.parseInt(r.param("row_count", "-1"));
        int i = 0;
        for (JSONObject group : groups.values()) {
            if (i >= offset && (count < 0 || i < offset + count)) {
                list.put(group);
            }
            i++;
        }
        return new JSONObject().put("db_group", new JSONObject().put("groups", new JSONObject().put("group", list)));
    }

    private static String groupValue(String by, long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        if ("year".equals(by)) {
            return String.valueOf(calendar.get(Calendar.YEAR));
        }
        if ("month".equals(by)) {
            return String.valueOf(calendar.get(Calendar.MONTH) + 1);
        }
        return "date".equals(by) ? String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) : null;
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    private JSONObject storageUsage() throws Exception {
        long[] byType = new long[4];
        sumByType(mRoot, byType);
        long usage = byType[0] + byType[1] + byType[2] + byType[3];
        return new JSONObject().put("storage_usage", new JSONObject().put("size", mCapacity > 0 ? mCapacity : usage + mRoot.getUsableSpace())
                .put("usage", usage).put("photos", byType[0]).put("music", byType[1]).put("video", byType[2])
                .put("other", byType[3]));
    }

    private static void sumByType(File folder, long[] byType) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                sumByType(child, byType);
            } else {
                String type = mediaType(child.getName());
                byType["image".equals(type) ? 0 : "audio".equals(type) ? 1 : "video".equals(type) ? 2 : 3] += child.length();
            }
        }
    }

    private synchronized JSONObject firmwareInfo() throws Exception {
        boolean available = mOfferedFirmware != null && mUpgradeStarted == 0;
        JSONObject upgrades = new JSONObject().put("available", String.valueOf(available))
                .put("message", available ? "A firmware update is available" : "The firmware is up to date");
        if (available) {
            upgrades.put("upgrade", new JSONObject().put("version", mOfferedFirmware)
                    .put("image", "/shares/firmware/" + mOfferedFirmware + ".deb").put("releasenotes", ""));
        }
        return new JSONObject().put("firmware_info", new JSONObject()
                .put("current_firmware", new JSONObject().put("package", new JSONObject().put("name", "MyCloud")
                        .put("version", mFirmware).put("description", "firmware").put("package_build_time", 0)
                        .put("last_upgrade_time", 0)))
                .put("firmware_update_available", new JSONObject().put("available", String.valueOf(available)))
                .put("upgrades", upgrades));
    }

    /**
     * An update runs for three seconds after its PUT: downloading, then upgrading; after that the
     * offered version is the current one and the state is idle again.
     */
    private synchronized JSONObject firmwareUpdate(Request r) throws Exception {
        if ("PUT".equals(r.method) || "POST".equals(r.method)) {
            if (mOfferedFirmware == null) {
                throw new Reply(404, "no firmware update available");
            }
            mUpgradeStarted = System.currentTimeMillis();
            return status("firmware_update");
        }
        String status = "idle";
        String percent = "";
        if (mUpgradeStarted > 0) {
            long elapsed = System.currentTimeMillis() - mUpgradeStarted;
            if (elapsed >= 3000) {
                mFirmware = mOfferedFirmware;
                mOfferedFirmware = null;
                mUpgradeStarted = 0;
            } else {
                status = elapsed < 1500 ? "downloading" : "upgrading";
                percent = String.valueOf((elapsed % 1500) * 100 / 1500);
            }
        }
        return new JSONObject().put("firmware_update", new JSONObject().put("status", status)
                .put("completion_percent", percent).put("error_code", 0).put("error_description", ""));
    }

    // ---- links

    private JSONObject links(Request r) throws Exception {
        if ("PUT".equals(r.method) || ("POST".equals(r.method) && r.body.length > 0)) {
            JSONArray list = new JSONObject(new String(r.body, StandardCharsets.UTF_8)).getJSONArray("links");
            for (int i = 0; i < list.length(); i++) {
                JSONObject link = list.getJSONObject(i);
                existing(link.getString("target_path"));
                mLinks.put(link.getString("link_path"), link.getString("target_path"));
            }
            return status("links");
        }
        if ("DELETE".equals(r.method)) {
            if (r.path.length() > 1) {
                if (mLinks.remove(r.path) == null && mLinks.remove(r.path.substring(1)) == null) {
                    throw new Reply(404, "no such link");
                }
            } else {
                JSONArray list = new JSONObject(new String(r.body, StandardCharsets.UTF_8)).getJSONArray("links");
                for (int i = 0; i < list.length(); i++) {
                    mLinks.remove(list.getJSONObject(i).getString("link_path"));
                }
            }
            return status("links");
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> link : mLinks.entrySet()) {
            if (r.path.length() <= 1 || link.getValue().equals(r.path) || link.getKey().equals(r.path)) {
                list.put(new JSONObject().put("target_path", link.getValue()).put("link_path", link.getKey())
                        .put("owner", new JSONObject().put("username", "admin")));
            }
        }
        return new JSONObject().put("links", new JSONObject().put("link", list));
    }

    // ---- sharing: the shares the share calls make, their access lists, and the account side's
    // share events (public links) and invitation e-mails

    static class Share {
        String name;
        String targetPath = "";
        boolean locked;
        String owner;
        long created;
        final Map<String, String> access = new LinkedHashMap<String, String>();
    }

    private final Map<String, Share> mShares = new ConcurrentHashMap<String, Share>();
    private final Map<String, String[]> mShareEvents = new ConcurrentHashMap<String, String[]>();
    private final List<String[]> mEmails = new CopyOnWriteArrayList<String[]>();

    /**
     * The invitation e-mails the account side was asked to send, each {to, template, share name}.
     */
    public List<String[]> getSentEmails() {
        return new ArrayList<String[]>(mEmails);
    }

    private static boolean isJson(Request r) {
        String type = r.exchange.getRequestHeaders().getFirst("Content-Type");
        return type != null && type.startsWith("application/json");
    }

    private String hmac(String path) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest((mDeviceId + path).getBytes(StandardCharsets.UTF_8)));
    }

    private User requester(Request r) {
        DeviceUser du = mDeviceUsers.get(r.param("device_user_id", ""));
        return du == null ? null : mUsers.get(du.username);
    }

    /**
     * Links right under a folder are its entries too: a private or public share holds only links.
     */
    private void linkEntries(String folder, JSONArray entries) throws Exception {
        for (Map.Entry<String, String> link : mLinks.entrySet()) {
            String path = link.getKey();
            File target = resolve(link.getValue());
            if (!"/".equals(folder) && parentOf(path).equals(folder) && target.exists()) {
                entries.put(entry(path, target).put("name", path.substring(path.lastIndexOf('/') + 1)));
            }
        }
    }

    /**
     * Shares made with share_name (the share calls) are kept with their target, lock, owner and
     * access list: one with a target_path stands for that folder, one without is a new folder
     * that holds links. The listing marks the device's own folders as Samba shares and shows a
     * regular user only the shares open to him.
     */
    private JSONObject sharing(Request r) throws Exception {
        String name = r.path.length() > 1 ? r.path.substring(1) : null;
        if ("POST".equals(r.method) && name == null && r.params.containsKey("share_name")) {
            return createShare(r);
        }
        Share share = name == null ? null : mShares.get(name);
        if ("DELETE".equals(r.method) && share != null) {
            mShares.remove(name);
            for (String link : mLinks.keySet()) {
                if (link.equals(r.path) || link.startsWith(r.path + "/")) {
                    mLinks.remove(link);
                }
            }
            if (share.targetPath.isEmpty() && !new File(mRoot, name).delete()) {
                throw new Reply(403, "cannot delete " + r.path);
            }
            return status("shares");
        }
        if (!"GET".equals(r.method)) {
            return shares(r);
        }
        JSONObject result = shares(r);
        JSONArray list = result.getJSONObject("shares").getJSONArray("share");
        for (Share alias : mShares.values()) {
            if (!alias.targetPath.isEmpty() && (name == null || name.equals(alias.name))) {
                list.put(new JSONObject().put("share_name", alias.name));
            }
        }
        User user = requester(r);
        JSONArray visible = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.getJSONObject(i);
            Share known = mShares.get(json.getString("share_name"));
            JSONArray access = new JSONArray();
            if (known != null) {
                for (Map.Entry<String, String> entry : known.access.entrySet()) {
                    access.put(new JSONObject().put("username", entry.getKey()).put("access", entry.getValue()));
                }
                json.put("target_path", known.targetPath).put("share_access_locked", known.locked)
                        .put("public_access", false).put("samba_available", false).put("mtime", known.created)
                        .put("owner", new JSONObject().put("username", known.owner));
            } else {
                json.put("samba_available", true);
            }
            json.put("share_access", access);
            if (user == null || user.admin || known != null && known.access.containsKey(user.username)) {
                visible.put(json);
            }
        }
        result.getJSONObject("shares").put("share", visible);
        return result;
    }

    private synchronized JSONObject createShare(Request r) throws Exception {
        String name = r.param("share_name");
        if (mShares.containsKey(name) || new File(mRoot, name).exists()) {
            throw new Reply(403, "share name exists");
        }
        Share share = new Share();
        share.name = name;
        share.targetPath = r.param("target_path", "");
        share.locked = r.flag("share_access_locked", false);
        share.created = System.currentTimeMillis() / 1000;
        User owner = requester(r);
        share.owner = owner != null ? owner.username : "admin";
        if (share.targetPath.isEmpty()) {
            if (!new File(mRoot, name).mkdir()) {
                throw new Reply(403, "cannot create " + name);
            }
        } else {
            existing(share.targetPath);
            mLinks.put("/" + name, share.targetPath);
        }
        if (r.flag("grant_share_access", false)) {
            share.access.put(share.owner, "RW");
        }
        mShares.put(name, share);
        return status("shares");
    }

    private JSONObject shareAccess(Request r) throws Exception {
        Share share = mShares.get(r.path.substring(1));
        if (share == null) {
            throw new Reply(404, "no such share " + r.path);
        }
        String username = r.param("username", "");
        if ("DELETE".equals(r.method)) {
            if (share.access.remove(username) == null) {
                throw new Reply(404, "no access for " + username);
            }
        } else if ("POST".equals(r.method) || "PUT".equals(r.method)) {
            if (!mUsers.containsKey(username)) {
                throw new Reply(404, "no such user " + username);
            }
            share.access.put(username, r.param("access", "RO"));
        }
        return status("share_access");
    }

    /**
     * Users posted as a JSON list: one without a user name gets one made from its e-mail; the
     * users are listed back with their names.
     */
    private synchronized JSONObject postUsers(Request r) throws Exception {
        JSONArray posted = new JSONObject(new String(r.body, StandardCharsets.UTF_8)).getJSONArray("users");
        JSONArray created = new JSONArray();
        for (int i = 0; i < posted.length(); i++) {
            JSONObject json = posted.getJSONObject(i);
            String email = json.optString("email");
            String username = json.optString("username");
            if (username.isEmpty()) {
                String base = email.replaceAll("@.*", "").toLowerCase(Locale.US).replaceAll("[^a-z0-9_-]", "_");
                username = base;
                for (int n = 1; mUsers.containsKey(username); n++) {
                    username = base + n;
                }
            }
            if (!mUsers.containsKey(username)) {
                addUser(username, "", json.optString("fullname", username), email, false);
            }
            created.put(new JSONObject().put("username", username).put("email", email));
        }
        return new JSONObject().put("users", new JSONObject().put("user", created));
    }

    private DeviceUser deviceUserOf(JSONObject json) throws Reply {
        DeviceUser du = mDeviceUsers.get(json.optString("device_user_id"));
        if (du == null || !du.auth.equals(json.optString("device_user_auth"))) {
            throw new Reply(401, "invalid device user");
        }
        return du;
    }

    /**
     * The account side's share event: a public link's path ("/share/?hmac=...") under a new id.
     */
    private Object shareEvent(Request r) throws Exception {
        JSONObject json = new JSONObject(new String(r.body, StandardCharsets.UTF_8));
        deviceUserOf(json);
        String seuuid = UUID.randomUUID().toString();
        mShareEvents.put(seuuid, new String[] {json.getString("path"), json.getString("name")});
        send(r, 201, new JSONObject().put("seuuid", seuuid).put("name", json.getString("name")));
        return null;
    }

    private Object emailEvent(Request r) throws Exception {
        JSONObject json = new JSONObject(new String(r.body, StandardCharsets.UTF_8));
        deviceUserOf(json);
        String shareName = r.param("REQUESTOR_URL_PARAM_SHARE_NAME", "").replaceFirst("^share_name=", "");
        mEmails.add(new String[] {json.getString("to"), json.getString("template_name"), shareName});
        send(r, 201, status("email"));
        return null;
    }

    /**
     * The page a public link opens: the files of the share its event names, when the link's hmac
     * is that share's.
     */
    private JSONObject sharedLinkPage(Request r) throws Exception {
        String[] event = mShareEvents.get(r.param("seuuid", ""));
        int query = event == null ? -1 : event[0].indexOf("/?hmac=");
        if (query < 0) {
            throw new Reply(404, "no such link");
        }
        String folder = event[0].substring(0, query);
        if (!hmac(folder).equals(event[0].substring(query + 7))) {
            throw new Reply(403, "the link's hmac is wrong");
        }
        JSONArray entries = new JSONArray();
        linkEntries(folder, entries);
        return new JSONObject().put("home", new JSONObject().put("name", event[1]).put("entry", entries));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
