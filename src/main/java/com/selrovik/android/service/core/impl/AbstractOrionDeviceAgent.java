/*
 * Base for device agents that talk to a storage device over HTTP. It keeps up to five shared HTTP
 * clients (main, download, upload, thumbnail, HD image), each created lazily under the object's
 * monitor and picked by a connector-type number. RetryTask subclasses supply doExecute for one
 * request, and execute drives it: it tries the device's WAN URL, falls back once to the LAN URL on
 * the first connection failure, and retries once after a 401. fileUploadInChunks works apart from
 * RetryTask: it sends a multipart POST with a fresh client, up to three times. release closes and
 * drops all five clients, and the getters rebuild them on next use.
 */
package com.selrovik.android.service.core.impl;

import android.text.TextUtils;

import com.selrovik.android.domain.GlobalConstant;
import com.selrovik.android.domain.UrlConstant;
import com.selrovik.android.domain.model.Device;
import com.selrovik.android.domain.model.DeviceType;
import com.selrovik.android.domain.util.Log;
import com.selrovik.android.domain.util.StringUtils;
import com.selrovik.android.service.core.OrionDeviceResponseException;
import com.selrovik.android.service.core.ResponseException;
import com.selrovik.android.service.http.SingleClientHttpClient;
import com.selrovik.android.service.http.ThreadSafeClientHttpClient;
import com.selrovik.android.service.http.WdHttpClient;
import com.selrovik.android.service.http.WdHttpResponse;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import java.nio.charset.Charset;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractOrionDeviceAgent {
    private static final String tag = Log.getTag(AbstractOrionDeviceAgent.class);

    /**
     * Copied into RetryTask.mMaxRetry, so execute makes at most two WAN attempts; the loop's
     * exception branches compare the attempt index against 0 and mMaxRetry - 1 on that basis.
     */
    protected static final int RETRY_TIMES = 2;

    /**
     * Passed as the first argument to getAndCheckStatusCode by getLocalUsersCount and login.
     */
    protected static final int CONNECTION_TYPE = 2;

    protected static final String FOLDER_DIR = "dir";
    protected static final String FOLDER_DIRS = "dirs";
    protected static final String FILE = "files";

    /**
     * Connector-type keys read by RetryTask.getWdHttpClient and resetHttpConnector;
     * CONNECTOR_TYPE_MAIN or any value not listed makes getWdHttpClient use the main client.
     */
    protected static final int CONNECTOR_TYPE_MAIN = 0;
    protected static final int CONNECTOR_TYPE_DOWNLOAD = 1;

    protected static final int CONNECTOR_TYPE_UPLOAD = 2;

    protected static final int CONNECTOR_TYPE_DONWLOAD_THUMBNAIL = 3;

    protected static final int CONNECTOR_TYPE_DONWLOAD_HDIMAGE = 4;

    /**
     * Written only inside synchronized getters, resetHttpConnector and release, but read without
     * the lock in updateTimeout, so volatile makes a replaced or nulled client visible to other
     * threads at once.
     */
    private volatile WdHttpClient mHttpConnector;

    private volatile WdHttpClient mDownloadingHttpConnector;

    private volatile WdHttpClient mUploadingHttpConnector;

    private volatile WdHttpClient mDownloadingThumbHttpConnector;

    private volatile WdHttpClient mDownloadHDImageHttpConnector;

    protected final AtomicBoolean mStreamingFlag = new AtomicBoolean(false);

    private final Lock loginLock = new ReentrantLock();

    private ConcurrentHashMap<Device, ResponseException> loginExc = new ConcurrentHashMap<Device, ResponseException>();

    /**
     * Update http connection timeout.
     *
     * @param connectionTimeout in millis
     * @param socketTimeout     in millis
     */
    protected void updateTimeout(int connectionTimeout, int socketTimeout) {
        // Each field is copied to a local before the null check so that a concurrent release
        // nulling it cannot cause a NullPointerException between check and use. Only the main and
        // download clients are adjusted; the upload, thumbnail and HD-image clients keep the
        // timeouts they were built with.
        WdHttpClient httpConnector = mHttpConnector;
        if (httpConnector != null) {
            httpConnector.setConnectionTimeout(connectionTimeout);
            httpConnector.setSoTimeout(socketTimeout);
        }

        WdHttpClient downloadingHttpConnector = mDownloadingHttpConnector;
        if (downloadingHttpConnector != null) {
            downloadingHttpConnector.setConnectionTimeout(connectionTimeout);
            downloadingHttpConnector.setSoTimeout(socketTimeout);
        }
    }

    /**
     * Sends one prepared POST with a client created for this call. The LAN case passes 15000 and
     * the WAN case 60000 as the first constructor argument, and both pass 60000 as the second.
     */
    class ExecuteHttpUpload implements Callable<Object> {
        private HttpPost httppost = null;
        private boolean isLan = false;

        public ExecuteHttpUpload(HttpPost posttemp, boolean isLan) {
            this.httppost = posttemp;
            this.isLan = isLan;
        }

        @Override
        public HttpResponse call() throws Exception {
            HttpClient httpClient = null;
            HttpResponse response = null;
            if (isLan) {
                httpClient = new SingleClientHttpClient(15000, 60000).getHttpClient();
            } else {
                httpClient = new SingleClientHttpClient(60000, 60000).getHttpClient();
            }

            Log.d(tag, "uploading in chunks --1 isLan " + isLan);

            // Any failure is logged and swallowed, so the caller gets a null response instead of
            // an exception.
            try {
                response = httpClient.execute(httppost);
            } catch (Exception e) {
                Log.e(tag, "uploading:" + e.getMessage());
            }
            Log.d(tag, "uploading in chunks --2 isLan " + isLan);
            return response;
        }
    }

    /**
     * Runs a request against the device's WAN url, retrying and
     * falling back to the LAN url on connection failures.
     */
    protected abstract class RetryTask {
        protected final Device mDevice;
        protected final int mHttpConnectorType;
        /**
         * Always RETRY_TIMES; the constructors take no retry count.
         */
        protected final int mMaxRetry;
        /**
         * When false, execute sets 60 s connect and socket timeouts and rethrows a
         * SocketTimeoutException straight away without trying the LAN URL.
         */
        protected boolean doRetry = true;

        /**
         * Construct default instance of retry task, running on main http connector.
         *
         * @param device - target device
         */
        public RetryTask(Device device) {
            this(device, CONNECTOR_TYPE_MAIN);
        }

        public RetryTask(Device device, int httpConnectorType) {
            mDevice = device;
            mHttpConnectorType = httpConnectorType;
            mMaxRetry = RETRY_TIMES;
        }

        /**
         * Maps mHttpConnectorType to a client getter; if no case matches or the getter yields
         * null, the main client is used. execute calls this again before each attempt, so a client
         * swapped by resetHttpConnector is picked up.
         */
        protected WdHttpClient getWdHttpClient() {
            WdHttpClient httpClient = null;
            switch (mHttpConnectorType) {
                case CONNECTOR_TYPE_DOWNLOAD:
                    httpClient = getDownloadingHttpConnector();
                    break;
                case CONNECTOR_TYPE_UPLOAD:
                    httpClient = getUploadingHttpConnector();
                    break;
                case CONNECTOR_TYPE_DONWLOAD_THUMBNAIL:
                    httpClient = getDownloadingThumbnailHttpConnector();
                    break;
                case CONNECTOR_TYPE_DONWLOAD_HDIMAGE:
                    httpClient = getDownloadHDImageHttpConnector();
                    break;
            }

            if (httpClient == null) {
                httpClient = getHttpConnector();
            }

            return httpClient;
        }

        /**
         * Returns null for a null device. Avatar devices get a single LAN attempt. Other devices
         * get up to mMaxRetry WAN attempts, with a fallback to LAN and a retry after a 401 as the
         * catch blocks below decide. A null result means no attempt produced a response and
         * nothing was thrown.
         */
        public WdHttpResponse execute() throws Exception {
            if (mDevice == null) {
                Log.w(tag, "RetryTask.execute() >> device is null!");
                return null;
            }
            WdHttpClient httpClient = getWdHttpClient();
            WdHttpResponse response = null;

            // avatar shouldn't wait too long
            if (mDevice.isAvatarDevice()) {
                String lanUrl = mDevice.getLanUrl();
                updateTimeout(15000, 15000);
                try {
                    response = doExecute(httpClient, mDevice, lanUrl);
                } catch (IOException e) {
                    // the response stays null
                }
                return response;
            }

            long start = System.currentTimeMillis();
            response = null;
            if (!doRetry) {
                updateTimeout(60 * 1000, 60 * 1000);
            } else {
                updateTimeout(15 * 1000, 60 * 1000);
            }

            String currentAddresss = mDevice.domainAddress;
            int currentPort = mDevice.httpsPort;

            // Trace with mMaxRetry = 2. A connect timeout or socket error on attempt 0 leads to
            // one LAN try whose result, possibly null, is returned at once. A socket timeout on
            // attempt 0 resets the client and tries LAN, and a null result from it falls through
            // to WAN attempt 1. On attempt 1 each of these exceptions is rethrown.
            for (int i = 0; i < mMaxRetry; i++) {
                Log.e(tag, i + " >> WAN Retry");
                long ldtep = System.currentTimeMillis();
                try {

                    String wanUrl = mDevice.getWanUrl();
                    // Fetches the client again rather than reusing the one from the start of
                    // execute, so a client replaced after a socket timeout is used.
                    response = doExecute(getWdHttpClient(), mDevice, wanUrl);
                } catch (ConnectTimeoutException e) {
                    // The first WAN connect timeout is taken to mean WAN is unreachable. The
                    // method returns after the single LAN try and makes no second WAN attempt,
                    // even if LAN also failed and response is null.
                    if (i == 0) {
                        Log.e(tag, ">>> WAN Retry[" + i + "] " + e.getMessage(), e);
                        //WAN is disconnected, try LAN
                        updateTimeout(15000, 60000);
                        try {
                            String lanUrl = mDevice.getLanUrl();
                            Log.i(tag, "wan failed, try lan for request:" + lanUrl);
                            response = doExecute(getWdHttpClient(), mDevice, lanUrl);
                        } catch (Exception e2) {
                            Log.i(tag, e2.getMessage(), e2);
                        }
                        return response;
                    }

                    // A connect timeout on the second attempt propagates to the caller unchanged.
                    throw e;
                } catch (SocketException ex) {
                    if (i == 0) {
                        Log.e(tag, ">>> WAN Retry[" + i + "] " + ex.getMessage(), ex);
                        //WAN is disconnected, try LAN
                        updateTimeout(15000, 60000);
                        try {
                            String lanUrl = mDevice.getLanUrl();
                            Log.i(tag, "wan failed, try lan for request:" + lanUrl);
                            response = doExecute(getWdHttpClient(), mDevice, lanUrl);
                        } catch (Exception e2) {
                            Log.i(tag, e2.getMessage(), e2);
                        }
                        return response;
                    }
                    // Java needs these specific catches before the IOException catch, since
                    // ConnectTimeoutException, SocketTimeoutException and UnknownHostException are
                    // all IOExceptions; reordering would send them to the generic branch.
                    throw ex;
                } catch (SocketTimeoutException e) {
                    if (!doRetry) {
                        throw e;
                    }
                    Log.e(tag, ">>> WAN Retry[" + i + "] " + e.getMessage(), e);
                    // On the first timeout the connector of this task's type is recycled before
                    // the LAN attempt, so the LAN request does not reuse a connection left by the
                    // timed-out WAN request.
                    if (i == 0) {
                        // WAN is disconnected, try LAN
                        resetHttpConnector(mHttpConnectorType);

                        updateTimeout(15000, 60000);
                        try {
                            String lanUrl = mDevice.getLanUrl();
                            Log.i(tag, "wan failed, try lan for request:" + lanUrl);
                            response = doExecute(getWdHttpClient(), mDevice, lanUrl);

                        } catch (Exception e2) {
                            Log.i(tag, e2.getMessage(), e2);
                        }

                        // it was successful LAN connection
                        if (response != null) {
                            return response;
                        }

                    } else {
                        // With mMaxRetry = 2, attempt 1 satisfies 1 >= 1 and the timeout is
                        // rethrown.
                        if (i >= mMaxRetry - 1) {
                            throw e;
                        }
                    }
                } catch (UnknownHostException e) {
                    // An unresolved WAN host on attempt 0 is swallowed and the loop retries WAN,
                    // not LAN; on attempt 1 it is thrown.
                    if (i != 0) {
                        throw e;
                    }
                } catch (IOException e) {
                    Log.e(tag, ">>> WAN Retry[" + i + "] " + e.getMessage(), e);
                    // Same pattern for any other IOException: ignored once, thrown on the second
                    // attempt.
                    if (i > 0) {
                        throw e;
                    }
                } finally {
                    Log.d(tag, i + " >> WAN retry time >> " + (System.currentTimeMillis() - ldtep));
                }

                // Only WAN responses reach this check, because the LAN branches above return
                // directly. A 401 on attempt 0 is released and discarded so attempt 1 can try
                // again. A 401 on attempt 1 becomes a ResponseException carrying 403, not 401.
                if (response != null) {
                    if (response.getStatusCode() == 401) {
                        // subdomain maps to incorrect nas
                        Log.w(tag, "subdomain may map to incorrect NAS, we need login again");
                        response.release();
                        response = null;

                        if (i >= 1) {
                            throw new ResponseException(HttpStatus.SC_FORBIDDEN, OrionDeviceResponseException.getDescription(HttpStatus.SC_FORBIDDEN));
                        }

                    } else {
                        return response;
                    }
                }
            }// end for

            // Reached when no attempt returned: for example, doExecute returned null twice, or
            // attempt 0 got a 401 and attempt 1 returned null.
            return response;
        }

        /**
         * Execute particular call.
         *
         * @param wdHttpClient - WdHttpConnector instance that corresponds to
         *                     {@link #mHttpConnectorType} parameter of this request.
         * @param device       - device which handles this request.
         * @param url          - url to invoke.
         * @return valid {@link com.selrovik.android.service.http.WdHttpResponse} object.
         * @throws IOException
         */
        public abstract WdHttpResponse doExecute(WdHttpClient wdHttpClient, Device device, String url) throws IOException;
    }

    /**
     * Replaces everything from the first "device_user_auth" up to the next '&' with
     * "device_user_auth=xx". For example, "h?a=1&device_user_auth=k&b=2" becomes
     * "h?a=1&device_user_auth=xx&b=2". A match at index 0 is not masked because of the idx > 0
     * test, and a null URL returns "" through the NullPointerException catch.
     */
    private String maskUserAuthCode(final String url) {
        try {
            String test = "device_user_auth";
            String ret = "device_user_auth=xx";
            int idx = url.indexOf(test);
            if (idx > 0) {
                int and = url.indexOf("&", idx);
                if (and == -1) {
                    return url.substring(0, idx) + ret;
                } else {
                    return url.substring(0, idx) + ret + url.substring(and, url.length());
                }
            }

            return url;
        } catch (IndexOutOfBoundsException e) {
            return "";
        } catch (NullPointerException e) {
            return "";
        }
    }

    /**
     * Locks the same monitor as the synchronized getters and resetHttpConnector, so a client
     * cannot be created or swapped while this closes it. Clients set to null here are rebuilt on
     * their next getter call.
     */
    public void release() {
        synchronized (this) {
            if (mHttpConnector != null) {
                mHttpConnector.close();
                mHttpConnector = null;
            }

            if (mDownloadingHttpConnector != null) {
                mDownloadingHttpConnector.close();
                mDownloadingHttpConnector = null;
            }

            if (mUploadingHttpConnector != null) {
                mUploadingHttpConnector.close();
                mUploadingHttpConnector = null;
            }

            if (mDownloadingThumbHttpConnector != null) {
                mDownloadingThumbHttpConnector.close();
                mDownloadingThumbHttpConnector = null;
            }

            if (mDownloadHDImageHttpConnector != null) {
                mDownloadHDImageHttpConnector.close();
                mDownloadHDImageHttpConnector = null;
            }
        }

    }

    /**
     * Makes a first local_login call as admin with an empty password, ignoring its result and any
     * exception, and then queries the users list through the same client. It returns the length of
     * the users.user JSON array. Any failure, including the ResponseException thrown for an empty
     * body, is caught below and turned into 0.
     */
    private int getLocalUsersCount(Device d) throws ResponseException {
        try {
            WdHttpResponse wdRes;

            String firstCallUrl = UrlConstant.
                    format("http://%s/api/1.0/rest/local_login?format=${FORMAT}&username=admin&password=",
                            d.localAddress);
            WdHttpClient client = new SingleClientHttpClient(15 * 1000, 60 * 1000);
            try {
                wdRes = client.executeGet(firstCallUrl);
            } catch (Exception e) {

            }

            final String users_count = UrlConstant.
                    format("http://%s/api/1.0/rest/users?format=${FORMAT}",
                            d.localAddress);

            // Goes to the device's localAddress over plain http, not through the WAN/LAN fallback
            // of RetryTask.
            wdRes = client.executeGet(users_count);
            wdRes.getAndCheckStatusCode(AbstractOrionDeviceAgent.CONNECTION_TYPE, d.deviceType);
            if (wdRes.isSuccess()) {
                String body = wdRes.getSimpleString();
                if (TextUtils.isEmpty(body)) {
                    Log.w(tag, "JSON string is null!");
                    throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
                }

                if (Log.DEBUG.get()) {
                    Log.d(tag, "JSON: " + body);
                }


                if (!TextUtils.isEmpty(body)) {
                    JSONObject jsonObject = new JSONObject(body);
                    JSONArray JsonArray = jsonObject.getJSONObject("users").getJSONArray("user");
                    return JsonArray.length();
                } else
                    Log.e(tag, "json string is NULL!", new Exception());

            }
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }

        return 0;
    }

    /**
     * Returns true only when the JSON field login.status equals "success", ignoring case. A null
     * client or a response that isn't a success returns false. An empty body throws
     * DEVICE_OFFLINE, and any other failure is wrapped in a ResponseException. The response is
     * released in finally on every path.
     */
    private boolean login(WdHttpClient httpClient, String currentAddresss, String mDeviceUserId, String mDeviceUserAuthCode, DeviceType type) throws ResponseException {
        boolean ret = false;
        WdHttpResponse wdRes = null;
        try {

            final String login = UrlConstant.
                    format("%s/api/1.0/rest/login?format=${FORMAT}&device_user_id=%s&device_user_auth_code=%s",
                            currentAddresss,
                            mDeviceUserId,
                            mDeviceUserAuthCode);

            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return ret;
            }

            wdRes = httpClient.executeGet(login);
            wdRes.getAndCheckStatusCode(AbstractOrionDeviceAgent.CONNECTION_TYPE, type);
            if (wdRes.isSuccess()) {
                String body = wdRes.getSimpleString();
                if (TextUtils.isEmpty(body)) {
                    Log.w(tag, "JSON string is null!");
                    throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
                }

                if (Log.DEBUG.get()) {
                    Log.d(tag, "JSON: " + body);
                }

                if (!TextUtils.isEmpty(body)) {
                    JSONObject jsonObject = new JSONObject(body);

                    String response = jsonObject.getJSONObject("login").getString("status");

                    ret = "success".equalsIgnoreCase(response);
                } else
                    Log.e(tag, "json string is NULL!", new Exception());

            }
        } catch (ResponseException e) {
            // Rethrow response exception for further processing
            throw e;
        } catch (IOException e) {
            throw new ResponseException(e);
        } catch (JSONException e) {
            throw new ResponseException(e);
        } catch (Exception ex) {
            throw new ResponseException(ex);
        } finally {
            if (wdRes != null) {
                wdRes.release();
            }
        }

        return ret;
    }

    /**
     * Built by cloning the main client, which getHttpConnector creates first if needed; the lock
     * is reentrant, so the nested synchronized call does not block.
     */
    protected synchronized WdHttpClient getDownloadingHttpConnector() {
        if (mDownloadingHttpConnector == null) {
            mDownloadingHttpConnector = getHttpConnector().clone();
        }
        return mDownloadingHttpConnector;
    }

    /**
     * Unlike the download clients, this one is a new SingleClientHttpClient, not a clone of the
     * main client.
     */
    protected synchronized WdHttpClient getUploadingHttpConnector() {
        if (mUploadingHttpConnector == null) {
            mUploadingHttpConnector = new SingleClientHttpClient(15 * 1000, 60 * 1000);
        }
        return mUploadingHttpConnector;
    }

    /**
     * Cloned from the main client, like the download client.
     */
    protected synchronized WdHttpClient getDownloadingThumbnailHttpConnector() {
        if (mDownloadingThumbHttpConnector == null) {
            mDownloadingThumbHttpConnector = getHttpConnector().clone();
        }
        return mDownloadingThumbHttpConnector;
    }

    /**
     * Gets its own thread-safe client with 60 s timeouts, independent of the main client.
     */
    protected synchronized WdHttpClient getDownloadHDImageHttpConnector() {
        if (mDownloadHDImageHttpConnector == null) {
            mDownloadHDImageHttpConnector = new ThreadSafeClientHttpClient(60 * 1000, 60 * 1000);
        }
        return mDownloadHDImageHttpConnector;
    }


    /**
     * Root of the clones above; it is created with 60 s timeouts, which updateTimeout may later
     * change.
     */
    protected synchronized WdHttpClient getHttpConnector() {
        if (mHttpConnector == null) {
            mHttpConnector = new ThreadSafeClientHttpClient(60 * 1000, 60 * 1000);
        }
        return mHttpConnector;
    }

    /**
     * Acts only on a client that already exists. Main and download clients are cloned before the
     * old one is closed, so the replacement is built from the old one's settings. The upload
     * client is closed and rebuilt from scratch. The thumbnail and HD-image types are left as they
     * are.
     */
    protected synchronized void resetHttpConnector(final int mHttpConnectorType) {
        if (mHttpConnectorType == CONNECTOR_TYPE_MAIN) {
            if (mHttpConnector != null) {
                WdHttpClient newClient = mHttpConnector.clone();
                mHttpConnector.close();
                mHttpConnector = newClient;
                Log.d(tag, "@... reset mHttpConnector ...@");
            }
        }
        if (mHttpConnectorType == CONNECTOR_TYPE_DOWNLOAD) {
            if (mDownloadingHttpConnector != null) {
                WdHttpClient newCdownloadClient = mDownloadingHttpConnector.clone();

                mDownloadingHttpConnector.close();
                mDownloadingHttpConnector = newCdownloadClient;

                Log.d(tag, "@... reset mDownloadingHttpConnector ...@");
            }
        }
        if (mHttpConnectorType == CONNECTOR_TYPE_UPLOAD) {
            if (mUploadingHttpConnector != null) {
                mUploadingHttpConnector.close();
                mUploadingHttpConnector = null;
                mUploadingHttpConnector = new SingleClientHttpClient(15 * 1000, 60 * 1000);

            }
        }
    }

    /**
     * Builds a multipart POST whose parts carry rest_method=PUT, the range offset, the file body
     * and, if given, mtime. An empty path or any exception while building the parts returns null,
     * which ends the upload loop in fileUploadInChunks.
     */
    private HttpPost buildHttprequest(String filePath, String uploadOffset, ContentBody cbFile, String mMTime) {
        if (StringUtils.isEmpty(filePath))
            return null;
        HttpPost postReq = new HttpPost(filePath);
        try {
            final String PUT = "PUT";
            MultipartEntity reqEntity = new MultipartEntity();
            reqEntity.addPart("rest_method", new StringBody(PUT, Charset.forName("UTF-8")));
            reqEntity.addPart("http_range", new StringBody(uploadOffset, Charset.forName("UTF-8")));
            reqEntity.addPart("file", cbFile);
            if (mMTime != null)
                reqEntity.addPart("mtime", new StringBody(mMTime, Charset.forName("UTF-8")));
            reqEntity.getContentEncoding();
            postReq.setEntity(reqEntity);

        } catch (Exception e) {
            return null;
        }
        return postReq;
    }

    /**
     * Throws DEVICE_OFFLINE at once when mHasPermisson is false. doLanFirst is only logged. It
     * then makes up to three attempts, each with a newly built request and a new client, and turns
     * a status of 400 or above into a ResponseException with that code.
     */
    public HttpResponse fileUploadInChunks(String filePath, String uploadOffset, ContentBody cbFile, String mMTime, boolean doLanFirst, boolean mHasPermisson) throws ResponseException, SocketTimeoutException {

        try {
            if (!mHasPermisson) {
                throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
            }

            HttpPost lanPostTemp = null;

            HttpResponse responce = null;
            HttpClient httpClient = null;
            ResponseException rex = null;
            // Trace: a timeout on attempts 0 and 1 retries; a timeout on attempt 2 is rethrown as
            // SocketTimeoutException. Other errors retry too, but after attempt 2 the loop breaks
            // and the last wrapped error is thrown below. If the first build returns null, the
            // method returns null.
            for (int i = 0; i < 3; i++) {
                lanPostTemp = this.buildHttprequest(filePath, uploadOffset, cbFile, mMTime);
                if (lanPostTemp == null) {
                    break;
                }
                try {
                    httpClient = new SingleClientHttpClient(15 * 1000, 60 * 1000).getHttpClient();
                    Log.d(tag, "uploading in chunks --1 isLan " + doLanFirst);
                    responce = httpClient.execute(lanPostTemp);
                    break;
                } catch (SocketTimeoutException se) {
                    Log.e(tag, "upload file SocketTimeoutException retry time " + i);
                    rex = new ResponseException(se);
                    // A failed attempt's connection manager is shut down before the next attempt
                    // builds a new client. On success the client is not shut down and its response
                    // is returned as is.
                    if (httpClient != null) {
                        httpClient.getConnectionManager().shutdown();
                    }
                    if (i >= 2) {
                        throw se;
                    }
                } catch (Exception ex) {
                    Log.e(tag, "upload file exception retry time " + i + " ->>" + ex.getClass().getSimpleName() + " exception: " + ex.getMessage());
                    rex = new ResponseException(ex);
                    if (httpClient != null) {
                        httpClient.getConnectionManager().shutdown();
                    }
                    if (i >= 2) {
                        break;
                    }
                }
            }

            if (responce != null) {
                int code = responce.getStatusLine().getStatusCode();
                if (code >= HttpStatus.SC_BAD_REQUEST) {
                    throw new ResponseException(code);
                }
            } else {
                // Only reached with a null response; rex is null only when the request could not
                // be built, so the method then returns null.
                if (rex != null) {
                    throw rex;
                }
            }

            return responce;
        } catch (ResponseException rex) {
            // Rethrow response exception for further processing
            throw rex;
        } catch (SocketTimeoutException e) {
            // Rethrow the timeout for further processing
            throw e;
        } catch (Exception ex) {
            // ResponseException and SocketTimeoutException pass through unchanged above; anything
            // else is wrapped so callers see only the two declared types.
            throw new ResponseException(ex);
        }
    }
}
