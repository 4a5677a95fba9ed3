/*
 * Serves one accepted socket as a small HTTP streaming endpoint. run calls doRequest to read the
 * request headers. doRequest turns the GET path and query into a file description through
 * pareserWdFileFromUrl and keeps any Range value. run then writes either an error status or a
 * 200/206 header block followed by the file bytes. The device agent is picked while the URL is
 * parsed and is used later by sendFileStream, so header parsing must finish before streaming
 * starts. The listener callbacks return the running flag, which stop clears.
 */
package com.selrovik.wd2go.http;

import android.text.TextUtils;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class StreamProxyProcessor implements WdProgressBarListener,
        Runnable {

    /**
     * Shared by every processor; the server clears it when its accept loop ends.
     */
    static final Map<String,WdFile> fileMap = new ConcurrentHashMap<String, WdFile>();
    private static final String tag = Log.getTag(StreamProxyProcessor.class);
    private final Socket mSocket;
    private OrionDeviceAgent mOrionDeviceAgent;
    /**
     * Text after the last '=' of a Range header, e.g. "100-199" from "Range: bytes=100-199"; it
     * stays null when no Range header arrives, which selects a full 200 response.
     */
    private String mRangeStr;
    /**
     * HTTP date format in GMT with English day and month names; each instance has its own because
     * SimpleDateFormat is not thread-safe.
     */
    private final SimpleDateFormat mSdf;
    /**
     * Starts true and is cleared by stop; onPrepare, onProgress and onCompleted return it.
     */
    protected boolean running = true;
    private WdFileManager mWdFileManager;


    public StreamProxyProcessor(Socket socket, WdFileManager wdFileManager) {
        mSocket = socket;
        mWdFileManager = wdFileManager;
        mSdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        mSdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    }


    /**
     * Reads header lines until the blank line that ends the headers, or until end of stream, where
     * readLine gives null and TextUtils.isEmpty also treats that as empty. Returns the file built
     * from the GET line, or null when no matching GET line was seen.
     */
    private WdFile doRequest(BufferedReader is_) throws IOException, ResponseException {
        final StringBuilder stringBuilder = new StringBuilder();
        String request = null;
        WdFile wdFile = null;
        while (true) {
            request = is_.readLine();
            if (TextUtils.isEmpty(request)) break;

            if (Log.DEBUG.get()) {
                stringBuilder.append("REQUEST > ").append(request).append("\n");
            }
            if (Log.DEBUG.get()) Log.d(tag, "request header: " + request);

            if (request.startsWith("GET") && (request.endsWith("HTTP/1.1") || request.endsWith("HTTP/1.0"))) {
                // For "GET /a.mp3?d=7&o=42 HTTP/1.1" this yields " /a.mp3?d=7&o=42 " with its
                // surrounding spaces, which the parser trims.
                String uri = request.substring(request.indexOf("GET") + 3, request.lastIndexOf("HTTP"));
                if (StringUtils.isEmpty(uri)) {
                    // An empty path returns at once, leaving the remaining header lines unread.
                    return wdFile;
                }
                wdFile = pareserWdFileFromUrl(uri);
                // The agent is set as a side effect of parsing, and getFile then replaces the
                // parsed description with the agent's version.
                if (mOrionDeviceAgent != null) {
                    wdFile = mOrionDeviceAgent.getFile(wdFile);
                }
            }

            if (request.startsWith("Range")) {
                if (Log.DEBUG.get()) Log.d("Http Range", request);
                // "Range: bytes=500-" becomes "500-".
                mRangeStr = request.substring(request.lastIndexOf('=') + 1).trim();
            }
        }
        if (Log.DEBUG.get()) Log.d(tag, stringBuilder.toString());

        return wdFile;
    }


    @Override
    public void run() {
        // Declared outside the try so the finally block can close it.
        BufferedOutputStream outputStream = null;
        try {
            if (Log.DEBUG.get()) Log.d(tag, mSocket.getLocalSocketAddress() + " >> "
                    + mSocket.getRemoteSocketAddress());
            outputStream = new BufferedOutputStream(mSocket.getOutputStream());
            BufferedReader is_ = new BufferedReader(new InputStreamReader(
                    mSocket.getInputStream()));
            WdFile wdFile = null;
            ResponseException exception = null;
            try {
                wdFile = doRequest(is_);
                // A request with no usable file becomes a 404 response rather than an exception.
                if (wdFile == null) {
                    exception = new ResponseException(404);
                }
            } catch (ResponseException e) {
                exception = e;
                Log.e(tag, exception.getMessage(), exception);
            }
            // An IOException from doRequest skips both branches, so the client gets no response
            // before the socket closes.
            if (exception == null) {
                sendFileStream(outputStream, wdFile);
            } else {
                sendError(outputStream, exception);
            }
        } catch (final IOException e) {
            Log.e(tag, e.getMessage(), e);
        } catch (final ResponseException re) {
            Log.e(tag, re.getMessage(), re);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        } finally {
            // Clears running before the streams are closed.
            stop();
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                Log.w(tag, e.getMessage());
            }

            try {
                mSocket.close();
            } catch (IOException e) {
                Log.w(tag, e.getMessage());
            }
        }

    }

    /**
     * Writes only a status line, a Server header and the blank line, with no body or
     * Content-Length.
     */
    private void sendError(OutputStream outputStream, ResponseException exception) throws IOException {
        String status = "HTTP/1.1 " + exception.getStatusCode() + " " + exception.getDescription();
        status += "\r\nServer: Apache-Coyote/1.1\r\n\r\n";
        outputStream.write(status.getBytes());
    }

    private void sendFileStream(OutputStream outputStream, WdFile wdFile) throws IOException, ResponseException {
        if (Log.DEBUG.get()) Log.d(tag, "Streaming: " + wdFile);
        // Returns without writing anything, so the client sees the connection close with no
        // response.
        if (mOrionDeviceAgent == null) {
            Log.e(tag, "streamPoroxProcess orionDeviceAgent is null");
            return;
        }

        String fullPath = wdFile.fullPath;
        // modifiedDate is in seconds, so it is scaled to milliseconds for Date.
        Date lastModifiedDate = new Date(wdFile.modifiedDate * 1000L);
        String mMd5OfUrl = StringUtils.md5(wdFile.fullPath);

        StringBuilder b = new StringBuilder();
        long endRange;
        long beginRange;

        // With no Range header the whole file is sent: for a size of 1000 the range is 0 to 999
        // and Content-Length is 1000.
        if (TextUtils.isEmpty(mRangeStr)) {
            b.append("HTTP/1.1 200 OK").append("\r\n");
            beginRange = 0;
            endRange = wdFile.size - 1;
        } else {
            b.append("HTTP/1.1 206 Partial Content").append("\r\n");
            // The position of the dash selects one of four forms of the range value.
            int dash = mRangeStr.indexOf('-');
            if (dash < 0) {
                // No dash, e.g. "500", means from byte 500 to the end.
                beginRange = Long.parseLong(mRangeStr);
                endRange = wdFile.size - 1;
            } else if (dash == 0) {
                endRange = wdFile.size - 1;
                // Suffix form: for "-200" with a size of 1000, parseLong gives -200, so the range
                // runs from 800 to 999.
                beginRange = wdFile.size + Long.parseLong(mRangeStr);
            } else if (dash == (mRangeStr.length() - 1)) {
                // "500-" means from byte 500 to the last byte.
                beginRange = Long.parseLong(mRangeStr.substring(0, dash));
                endRange = wdFile.size - 1;
            } else {
                // "100-199" gives both ends explicitly, so Content-Length is 100.
                beginRange = Long.parseLong(mRangeStr.substring(0, dash));
                endRange = Long.parseLong(mRangeStr.substring(dash + 1));
            }

            if (Log.DEBUG.get())
                Log.d(tag, ">>>>> RANGE: " + beginRange + "-" + endRange);

            b.append("Content-Range: bytes ").append(beginRange).append("-").append(endRange)
                    .append("/").append(wdFile.size).append("\r\n");
        }

        b.append("Date: ").append(mSdf.format(new Date())).append("\r\n");
        b.append("Server: Apache-Coyote/1.1").append("\r\n");
        b.append("Last-Modified: ").append(mSdf.format(lastModifiedDate)).append("\r\n");
        b.append("ETag: ").append(mMd5OfUrl).append("\r\n");
        b.append("Accept-Ranges: bytes").append("\r\n");
        // Both ends are inclusive, hence the +1.
        b.append("Content-Length: ").append(endRange - beginRange + 1).append("\r\n");
        b.append("Content-Type: ").append(MimeTypeUtils.getMimeType(fullPath)).append("\r\n");
        b.append("\r\n");
        outputStream.write(b.toString().getBytes());
        // Headers are flushed before the body, so the client receives them before streaming
        // starts.
        outputStream.flush();
        if (Log.DEBUG.get()) Log.d(tag, b.toString());

        if (mOrionDeviceAgent == null) return;

        // The agent writes bytes beginRange through endRange into the same output stream and
        // reports progress to this object as the listener.
        WdActivity orionActivity = wdFile.getWdActivity();
        mOrionDeviceAgent.downloadStream(orionActivity, outputStream, beginRange, endRange,
                this);
    }


    // Query parameters in order: device id, object id and optionally name length and name
    private WdFile pareserWdFileFromUrl(String url) {
        url = url.trim();
        // Everything before the last '?' is the path, percent-decoded; for "/a%20b.mp3?d=7&o=42"
        // the path is "/a b.mp3" and the query is "d=7&o=42".
        String fullpath = decodePart(url.substring(0, url.lastIndexOf("?")));
        String queryString = url.substring(url.lastIndexOf("?") + 1);

        WdFile wdFile = null;
        if (!StringUtils.isEmpty(queryString)) {
            String[] querys = queryString.split("&");
            if (querys.length >= 2) {

                // Values are taken by position after the first '=' and the key names are ignored.
                String deviceId = decodePart(querys[0].substring(querys[0].indexOf("=") + 1));
                String objectId = decodePart(querys[1].substring(querys[1].indexOf("=") + 1));
                String googleNameLength = null;
                String name = null;

                if (querys.length >= 3) {
                    googleNameLength = decodePart(querys[2].substring(querys[2].indexOf("=") + 1));
                    if (querys.length >= 4) {
                        name = decodePart(querys[3].substring(querys[3].indexOf("=") + 1));
                    }
                }
                // A file is built only when the device id resolves to a known device; the matching
                // agent is stored for sendFileStream.
                if (!StringUtils.isEmpty(deviceId)) {
                    Device device = mWdFileManager.getDeviceById(deviceId);
                    if (device != null) {
                        mOrionDeviceAgent = mWdFileManager.getDeviceAgent(device);
                        wdFile = new WdFile();
                        wdFile.fullPath = fullpath;
                        wdFile.setDevice(device);
                        wdFile.objectId = objectId;
                        if (googleNameLength != null) {
                            wdFile.googleNameLength = googleNameLength;
                        }
                        if (name != null) {
                            wdFile.name = name;
                        }
                    }
                }

            }

        }
        return wdFile;
    }


    /**
     * Decodes as UTF-8, which also turns '+' into a space; if UTF-8 is reported as unsupported,
     * the input is returned unchanged.
     */
    private static String decodePart(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * Only flips the flag; the socket is closed by run's finally block.
     */
    public void stop() {
        running = false;
    }

    @Override
    public boolean onPrepare(WdActivity activity) {
        return running;
    }

    @Override
    public boolean onProgress(WdActivity activity, long length) {
        return running;
    }

    @Override
    public boolean onCompleted(WdActivity activity) {
        return running;
    }

    /**
     * Unlike the other callbacks, this one returns false whatever the running flag is.
     */
    @Override
    public boolean onFailed(WdActivity activity) {
        return false;
    }

    @Override
    public boolean onWarning(WdActivity activity) {
        return false;
    }

    @Override
    public void onTaskCountUpdate(int taskCount, WdActivity activity) {

    }
}
