package com.selrovik.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the cloud drives' web APIs and their OAuth sign-in pages: Box, Dropbox, Google
 * Drive, OneDrive (SkyDrive, Live) and Baidu PCS, each in its own class (BoxServer, DropboxServer,
 * GoogleDriveServer, SkyDriveServer, BaiduPcsServer) working for real on its own folder under the
 * root folder. One https server on 127.0.0.1 answers all of them and picks the service by the
 * request's Host. The app reaches it under the services' own host names through the JVM's hosts
 * file: stubs/cloud/hosts (-Djdk.net.hosts.file); its key, for all those names, is
 * stubs/cloud/stand-in.p12 (password changeit), which the JVM trusts as javax.net.ssl.trustStore;
 * the Dropbox SDK trusts only its own list, src/test/resources/com/dropbox/core/trusted-certs.raw.
 * The same server answers as the in-app notifications server (NotificationServer, over the folder
 * "notifications") and the push server (PushServer). Over plain http (startWeb, port 80) it also
 * answers the web sites the app's internet probe opens (www.google.com, www.baidu.com) with their
 * home page, as the internet would.
 *
 * Sign-in: each authorize page approves at once and redirects to redirect_uri with a code; the
 * token endpoints trade codes and refresh tokens for access tokens, which expireAccessTokens() and
 * revokeRefreshTokens() end.
 *
 * Start: java -Djdk.net.hosts.file=stubs/cloud/hosts -cp {classes}:{json jar} com.selrovik.stub.CloudServer FOLDER [PORT [HTTP_PORT]]
 */
public class CloudServer {

    public interface Service {
        String[] hosts();

        void handle(Call call) throws Exception;
    }

    private final File mRoot;
    private HttpsServer mServer;
    private HttpServer mWebServer;
    private final Map<String, Service> mServices = new ConcurrentHashMap<String, Service>();
    private final Map<String, String> mCodes = new ConcurrentHashMap<String, String>();
    private final Map<String, Boolean> mAccessTokens = new ConcurrentHashMap<String, Boolean>();
    private final Map<String, Boolean> mRefreshTokens = new ConcurrentHashMap<String, Boolean>();
    private final PushServer mPush = new PushServer();

    public CloudServer(File root) {
        mRoot = root;
        add(new BoxServer(this, new File(root, "box")));
        add(new DropboxServer(this, new File(root, "dropbox")));
        add(new GoogleDriveServer(this, new File(root, "googledrive")));
        add(new SkyDriveServer(this, new File(root, "skydrive")));
        add(new BaiduPcsServer(this, new File(root, "baidu")));
        add(new NotificationServer(new File(root, "notifications")));
        add(mPush);
        add(new Service() {
            @Override
            public String[] hosts() {
                return new String[] {"www.google.com", "www.baidu.com"};
            }

            @Override
            public void handle(Call call) throws IOException {
                // Both probed sites get a minimal HTML page holding only the request's Host value,
                // unlike the real sites, which serve their full home pages.
                call.reply(200, "text/html", ("<html><body>" + call.header("Host") + "</body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    public static void main(String[] args) throws Exception {
        CloudServer server = new CloudServer(new File(args.length > 0 ? args[0] : "."));
        server.start(new File("stubs/cloud/stand-in.p12"), args.length > 1 ? Integer.parseInt(args[1]) : 443);
        server.startWeb(args.length > 2 ? Integer.parseInt(args[2]) : 80);
        System.out.println("CloudServer serving " + server.mRoot.getAbsolutePath() + " on https://127.0.0.1:"
                + server.mServer.getAddress().getPort());
        Thread.currentThread().join();
    }

    /** The push server's recipients and the notifications it was sent. */
    public PushServer getPushServer() {
        return mPush;
    }

    private void add(Service service) {
        for (String host : service.hosts()) {
            mServices.put(host, service);
        }
    }

    /** An https server on 127.0.0.1:port with the key of the PKCS12 keystore (password "changeit"). */
    static HttpsServer createHttpsServer(File keystore, int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return server;
    }

    public synchronized void start(File keystore, int port) throws Exception {
        mServer = createHttpsServer(keystore, port);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        mServer.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "cloud-stand-in");
                thread.setDaemon(true);
                return thread;
            }
        }));
        mServer.start();
    }

    /** Also answers plain http on 127.0.0.1:port (80 for the internet probe), after start. */
    public synchronized void startWeb(int port) throws Exception {
        mWebServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mWebServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        mWebServer.setExecutor(mServer.getExecutor());
        mWebServer.start();
    }

    public synchronized void stop() {
        if (mWebServer != null) {
            mWebServer.stop(0);
            mWebServer = null;
        }
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange);
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.US);
            Service service = mServices.get(host);
            if (service == null) {
                call.reply(404, new JSONObject().put("error", "no stand-in for " + host));
            } else {
                service.handle(call);
            }
        } catch (Exception e) {
            try {
                call.reply(500, new JSONObject().put("error", String.valueOf(e)));
            } catch (Exception ignored) {
                // the reply was already under way
            }
        } finally {
            exchange.close();
        }
    }

    // ---- sign-in and tokens, shared by the services ----

    /**
     * The authorize page: approves at once and sends the browser to redirect_uri with a code
     * (and the state it was given).
     */
    public void authorize(Call call, String redirectUri) throws IOException {
        // A code is issued for any request, whatever client_id, scope or response_type it carries,
        // and the browser is redirected at once; an OAuth 2.0 authorize page first has the user
        // sign in and consent, and it rejects unknown clients.
        String code = "code-" + UUID.randomUUID().toString().replace("-", "");
        mCodes.put(code, code);
        String state = call.param("state");
        String target = redirectUri + (redirectUri.contains("?") ? "&" : "?")
                + (state != null ? "state=" + state + "&" : "") + "code=" + code;
        call.exchange.getResponseHeaders().set("Location", target);
        call.exchange.sendResponseHeaders(302, -1);
    }

    /**
     * A token endpoint: grant_type authorization_code with a code the authorize page gave, or
     * refresh_token with a live refresh token (used up when rotate is set). Returns the OAuth token
     * reply, or null when refused.
     */
    public JSONObject token(Call call, boolean rotate) throws Exception {
        String grant = call.param("grant_type");
        // Only the grant type and the code or refresh token are checked here; client_id,
        // client_secret and redirect_uri are ignored. An OAuth 2.0 server authenticates the client
        // and requires redirect_uri to match the one given to the authorize page. Codes here also
        // never time out, where OAuth codes are short-lived.
        boolean ok = "authorization_code".equals(grant) && call.param("code") != null
                && mCodes.remove(call.param("code")) != null
                || "refresh_token".equals(grant) && call.param("refresh_token") != null
                && Boolean.TRUE.equals(mRefreshTokens.get(call.param("refresh_token")));
        if (!ok) {
            return null;
        }
        if ("refresh_token".equals(grant) && rotate) {
            mRefreshTokens.remove(call.param("refresh_token"));
        }
        String access = "access-" + UUID.randomUUID().toString().replace("-", "");
        String refresh = "refresh-" + UUID.randomUUID().toString().replace("-", "");
        mAccessTokens.put(access, true);
        mRefreshTokens.put(refresh, true);
        // expires_in says 3600 seconds, but these tokens never lapse with time: isValid keeps
        // accepting one until expireAccessTokens runs. The real services' access tokens stop
        // working once that lifetime ends.
        return new JSONObject().put("access_token", access).put("refresh_token", refresh)
                .put("token_type", "bearer").put("expires_in", 3600);
    }

    public boolean isValid(String accessToken) {
        return accessToken != null && Boolean.TRUE.equals(mAccessTokens.get(accessToken));
    }

    /**
     * Hands out an access token directly, as a sign-in already made would have.
     */
    public String issueAccessToken() {
        String access = "access-" + UUID.randomUUID().toString().replace("-", "");
        mAccessTokens.put(access, true);
        return access;
    }

    public void expireAccessTokens() {
        for (String token : mAccessTokens.keySet()) {
            mAccessTokens.put(token, false);
        }
    }

    public void revokeRefreshTokens() {
        for (String token : mRefreshTokens.keySet()) {
            mRefreshTokens.put(token, false);
        }
    }

    // ---- one request ----

    public static class Call {
        public final HttpExchange exchange;
        public final String method;
        /** The decoded request path, without the query. */
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<String, String>();
        public final byte[] body;
        public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        public final Map<String, String> fileNames = new LinkedHashMap<String, String>();

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod().toUpperCase(Locale.US);
            path = exchange.getRequestURI().getPath();
            parseQuery(exchange.getRequestURI().getRawQuery(), params);
            body = readAll(exchange.getRequestBody());
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(body, StandardCharsets.UTF_8), params);
            } else if (type != null && type.startsWith("multipart/form-data")) {
                // the boundary parameter may be followed by others ("; charset=UTF-8")
                parseMultipart(type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", ""));
            }
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String param(String name) {
            return params.get(name);
        }

        public String bearer() {
            String auth = header("Authorization");
            return auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
        }

        public JSONObject json() throws Exception {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            return text.isEmpty() || text.equals("null") ? new JSONObject() : new JSONObject(text);
        }

        public void reply(int code, JSONObject json) throws IOException {
            reply(code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public void reply(int code, String type, byte[] data) throws IOException {
            Headers headers = exchange.getResponseHeaders();
            headers.set("Content-Type", type);
            if (code == 204 || data == null) {
                exchange.sendResponseHeaders(code, -1);
                return;
            }
            exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        }

        public void replyFile(int code, String type, File file) throws IOException {
            reply(code, type, Files.readAllBytes(file.toPath()));
        }

        /** The file's bytes, or the part that a "Range: bytes=from-[to]" header asks for (206). */
        public void replyRange(File file) throws IOException {
            byte[] data = Files.readAllBytes(file.toPath());
            Matcher m = header("Range") == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(header("Range"));
            if (m != null && m.matches() && data.length > 0) {
                int from = Integer.parseInt(m.group(1));
                int to = m.group(2).isEmpty() ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(m.group(2)));
                byte[] part = new byte[Math.max(0, to - from + 1)];
                System.arraycopy(data, from, part, 0, part.length);
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                reply(206, "application/octet-stream", part);
            } else {
                reply(200, "application/octet-stream", data);
            }
        }

        private void parseMultipart(String boundary) throws IOException {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int headersStart = start + delimiter.length + 2;
                int headersEnd = indexOf(body, blank, headersStart);
                int next = indexOf(body, delimiter, headersStart);
                if (headersEnd < 0 || next < 0) {
                    return;
                }
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                byte[] content = new byte[Math.max(0, next - 2 - headersEnd - 4)];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                String name = attribute(headers, "name");
                String fileName = attribute(headers, "filename");
                if (name != null && fileName != null) {
                    files.put(name, content);
                    fileNames.put(name, fileName);
                } else if (name != null) {
                    String value = new String(content, StandardCharsets.UTF_8);
                    // a repeated field keeps each value, the later ones under name#2, name#3...
                    String key = name;
                    for (int i = 2; params.containsKey(key); i++) {
                        key = name + "#" + i;
                    }
                    params.put(key, value);
                }
                start = next;
            }
        }

        private static String attribute(String headers, String name) {
            int at = headers.indexOf("; " + name + "=\"");
            if (at < 0) {
                return null;
            }
            int from = at + name.length() + 4;
            return headers.substring(from, headers.indexOf('"', from));
        }
    }

    public static void parseQuery(String query, Map<String, String> into) throws IOException {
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

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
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

    // ---- a folder with stable ids, the drive behind each service ----

    public static class Drive {
        public final File root;
        private final String mRootId;
        private final Map<String, String> mIdToPath = new ConcurrentHashMap<String, String>();
        private final Map<String, String> mPathToId = new ConcurrentHashMap<String, String>();
        private int mNextId = 1000;

        public Drive(File root, String rootId) {
            this.root = root;
            mRootId = rootId;
            root.mkdirs();
            mIdToPath.put(rootId, "");
            mPathToId.put("", rootId);
        }

        /** The path under the root, "" for the root itself, "a/b.txt" below it. */
        public static String clean(String path) {
            String p = path == null ? "" : path.replace('\\', '/');
            while (p.startsWith("/")) {
                p = p.substring(1);
            }
            while (p.endsWith("/")) {
                p = p.substring(0, p.length() - 1);
            }
            if (p.equals("..") || p.startsWith("../") || p.contains("/../")) {
                throw new IllegalArgumentException("bad path " + path);
            }
            return p;
        }

        public File file(String path) {
            String p = clean(path);
            return p.isEmpty() ? root : new File(root, p);
        }

        public synchronized String id(String path) {
            String p = clean(path);
            String id = mPathToId.get(p);
            if (id == null) {
                id = String.valueOf(mNextId++);
                mPathToId.put(p, id);
                mIdToPath.put(id, p);
            }
            return id;
        }

        /** The path of an id, or null when the id is unknown or its file is gone. */
        public String path(String id) {
            String p = id == null ? null : mIdToPath.get(id);
            return p != null && file(p).exists() ? p : null;
        }

        public boolean isRoot(String path) {
            return clean(path).isEmpty();
        }

        public String rootId() {
            return mRootId;
        }

        public static String parent(String path) {
            String p = clean(path);
            int slash = p.lastIndexOf('/');
            return slash < 0 ? "" : p.substring(0, slash);
        }

        public static String name(String path) {
            String p = clean(path);
            return p.substring(p.lastIndexOf('/') + 1);
        }

        public static String child(String parent, String name) {
            String p = clean(parent);
            return p.isEmpty() ? clean(name) : p + "/" + clean(name);
        }

        public List<String> list(String path) {
            List<String> children = new ArrayList<String>();
            File[] files = file(path).listFiles();
            if (files != null) {
                java.util.Arrays.sort(files);
                for (File f : files) {
                    children.add(child(path, f.getName()));
                }
            }
            return children;
        }

        /** Every path below the root whose name holds keyword, ignoring case. */
        public List<String> search(String keyword) {
            List<String> found = new ArrayList<String>();
            search("", keyword.toLowerCase(Locale.US), found);
            return found;
        }

        private void search(String path, String keyword, List<String> found) {
            for (String child : list(path)) {
                if (name(child).toLowerCase(Locale.US).contains(keyword)) {
                    found.add(child);
                }
                if (file(child).isDirectory()) {
                    search(child, keyword, found);
                }
            }
        }

        public void write(String path, byte[] data) throws IOException {
            File f = file(path);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), data);
        }

        public boolean mkdir(String path) {
            return file(path).mkdirs();
        }

        /** Moves (or renames) from to to; ids under the old path follow. */
        public synchronized boolean move(String from, String to) {
            String f = clean(from);
            String t = clean(to);
            if (file(t).exists() || !file(f).renameTo(file(t))) {
                return false;
            }
            for (Map.Entry<String, String> e : new ArrayList<Map.Entry<String, String>>(mIdToPath.entrySet())) {
                String p = e.getValue();
                if (p.equals(f) || p.startsWith(f + "/")) {
                    String moved = t + p.substring(f.length());
                    mIdToPath.put(e.getKey(), moved);
                    mPathToId.remove(p);
                    mPathToId.put(moved, e.getKey());
                }
            }
            return true;
        }

        public boolean copy(String from, String to) throws IOException {
            File src = file(from);
            File dest = file(to);
            if (dest.exists()) {
                return false;
            }
            if (src.isDirectory()) {
                dest.mkdirs();
                for (String child : list(from)) {
                    copy(child, child(to, name(child)));
                }
                return true;
            }
            Files.copy(src.toPath(), dest.toPath());
            return true;
        }

        public boolean delete(String path) {
            return !isRoot(path) && delete(file(path));
        }

        private static boolean delete(File f) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
            return f.delete();
        }

        /** Bytes used by the files under the root. */
        public long used() {
            return used(root);
        }

        private static long used(File f) {
            long total = f.isFile() ? f.length() : 0;
            File[] children = f.listFiles();
            if (children != null) {
                for (File child : children) {
                    total += used(child);
                }
            }
            return total;
        }
    }

    // ---- shared formats ----

    public static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * A thumbnail of an image file (scaled to fit size x size), in the given ImageIO format; null
     * when the file is not an image.
     */
    public static byte[] thumbnail(File file, int size, String format) throws IOException {
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            return null;
        }
        double scale = Math.min(1.0, Math.min((double) size / image.getWidth(), (double) size / image.getHeight()));
        int w = Math.max(1, (int) (image.getWidth() * scale));
        int h = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = thumb.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, format, out);
        return out.toByteArray();
    }
}
