package com.selrovik.wd2go.core.impl;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebViewDatabase;
import com.selrovik.wd2go.Configuration;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.autobackup.AutoBackupManager;
import com.selrovik.wd2go.autobackup.service.AutoBackupService;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.media.LocalMediaController;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.DeviceUpgradeInfo;
import com.selrovik.wd2go.network.OrionCentralServerHttpClient;
import com.selrovik.wd2go.ui.activity.AbstractActivity;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.NotificationUtils;
import com.selrovik.wd2go.util.StringUtils;
import com.selrovik.wd2go.util.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WdFileManagerImpl implements Configuration.ConfigListener, WdFileManager,
        NetworkManagerImpl.NetworkTypeChangeListener {

    private static final String tag = Log.getTag(WdFileManagerImpl.class);

    private AtomicInteger mLoginStatus = new AtomicInteger(-1);
    private Device mRestoreDevice;
    private final WdFilesApplication mContext;
    DatabaseAgentImpl mDatabaseAgent;
    private DeviceManager deviceManager;
    private OrionServerAgentImpl mOrionServerAgent;
    WdActivityTaskManagerImpl mTaskManager;
    WdActivityManagerImpl mCacheManager;
    NetworkManagerImpl mNetworkManager;

    @Override
    public void registDevice(Device device) throws ResponseException {

        OrionDeviceAgent agent = null;
        try {
            agent = getDeviceAgent(device);
            device.registed = agent
                    .registDevice(device, generateProperties(device));
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        } finally {
            if (agent != null) {
                agent.release();
            }
            mDatabaseAgent.update(device);
        }
    }

    @Override
    public List<Device> getDevices() {
        return mDatabaseAgent.getAllDevices();
    }

    @Override
    public List<Device> getEmailDevices(String userName, String password,
            boolean persistent, boolean fetchOnly) throws ResponseException {
        if (!mNetworkManager.hasConnectivity()) {
            throw new ResponseException(1000);
        }

        List<DeviceType> deviceTypes = getDeviceTypes();
        if (deviceTypes == null || deviceTypes.isEmpty()) {
            throw new ResponseException(905);
        }

        OrionCentralServerHttpClient client = null;
        try {
            client = new OrionCentralServerHttpClient(15 * 1000, 60 * 1000);

            //encode user name and password
            userName = URLEncoder.encode(userName, "UTF-8");
            password = URLEncoder.encode(password, "UTF-8");

            String url = UrlConstant
                    .format("https://%s/api/2.0/rest/device_users?format=json&email=%s&password=%s",
                            mOrionServerAgent.getOrionServer(), userName, password);
            HttpGet httpRequest = new HttpGet(url);
            httpRequest.setHeader("Accept", "application/json");
            httpRequest.setHeader("Content-type", "application/json");

            HttpResponse httpResponse = client.getHttpClient().execute(httpRequest);
            if (httpResponse == null) {
                return null;
            }

            int statusCode = httpResponse.getStatusLine().getStatusCode();

            List<Device> list = null;
            if (statusCode >= 400) {
                return null;
            } else if (statusCode == 200) {
                HttpEntity httpEntity = httpResponse.getEntity();
                String json = EntityUtils.toString(httpEntity);
                if (TextUtils.isEmpty(json)) {
                    Log.w(tag, "JSON string is null!");
                    throw new ResponseException(668);
                }

                list = new ArrayList<Device>();

                JSONObject jsonObj = new JSONObject(json);
                JSONArray jsonArray = jsonObj.getJSONArray("device_user");
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (Thread.currentThread().isInterrupted()) {
                        return null;
                    }

                    JSONObject jsonItem = jsonArray.getJSONObject(i);

                    String type = jsonItem.optString("device_user_type");
                    if (fetchOnly ?
                            !type.equalsIgnoreCase("REGULAR") :
                            type.equalsIgnoreCase("REGULAR")) {
                        continue;
                    }

                    Device device = new Device();
                    device.deviceUserId = jsonItem.getString("device_user_id");
                    device.deviceUserAuth = jsonItem.getString("device_user_auth_code");
                    device.deviceCSUserId = device.deviceUserId;
                    device.deviceCSUserAuth = device.deviceUserAuth;
                    JSONObject jsonItemDevice = jsonItem.getJSONObject("device");
                    if (jsonItemDevice != null) {
                        device.deviceName = jsonItemDevice.getString("name");
                        device.serial_no = jsonItemDevice.getString("serial_no");
                        device.orionDeviceId = jsonItemDevice.getString("user_sub_domain")
                                .replaceFirst("device", "");
                        if (jsonItemDevice.has("dns_name") && !TextUtils
                                .isEmpty(jsonItemDevice.getString("dns_name"))) {
                            device.domainAddress = jsonItemDevice.getString("dns_name");
                        } else {
                            device.domainAddress = device.deviceName + ".device"
                                    + device.orionDeviceId + "." + jsonItemDevice
                                    .getString("server_domain");
                        }
                        device.httpPort = jsonItemDevice.getInt("http_port");
                        device.httpsPort = jsonItemDevice.getInt("https_port");
                        device.localAddress = jsonItemDevice.getString("local_ip");
                        String _deviceTypeId = jsonItemDevice.getString("type_name");
                        if (_deviceTypeId.toLowerCase(Locale.getDefault())
                                .equals("wd_stingray_router")) {
                            device.deviceTypeId = "my_net_n900_central";
                        } else {
                            device.deviceTypeId = _deviceTypeId
                                    .toLowerCase(Locale.getDefault());
                        }
                        device.orionDeviceTypeId = jsonItemDevice.getInt("type");
                        device.createdDate = new Date().getTime();
                        device.registed = true;
                        device.emailAccount = true;
                        device.mDatabaseAgent = mDatabaseAgent;
                        if (fetchOnly) {
                            device.isRegularUser = true;
                        }

                        boolean success = true;
                        if (persistent) {
                            Device dbDevice = mDatabaseAgent
                                    .getDeviceByOrionDeviceId(device.orionDeviceId);
                            if (!StringUtils.isEmpty(device.deviceTypeId)) {
                                if (device.deviceTypeId.equalsIgnoreCase("my_cloud")) {
                                    device.deviceTypeId = "wd_my_cloud";
                                }
                            }
                            if (dbDevice != null) {
                                device.id = dbDevice.id;
                                device.localUUID = dbDevice.localUUID;
                                device.isAdmin = dbDevice.isAdmin;
                                device.deviceOrionVersion = dbDevice.deviceOrionVersion;
                                success = mDatabaseAgent.update(device);

                                // keep the stored credentials on the returned device
                                device.deviceUserAuth = dbDevice.deviceUserAuth;
                                device.deviceUserId = dbDevice.deviceUserId;
                            } else {
                                success = mDatabaseAgent.insert(device);
                            }
                        }

                        if (success) {

                            String deviceTypeId = device.deviceTypeId;
                            if (!StringUtils.isEmpty(deviceTypeId)) {

                                DeviceType deviceType = null;
                                deviceType = mDatabaseAgent.getDeviceTypeById(deviceTypeId);
                                if (deviceType == null) {
                                    device.deviceTypeId = "wd_" + device.deviceTypeId;
                                    deviceType = mDatabaseAgent
                                            .getDeviceTypeById(device.deviceTypeId);
                                    if (deviceType == null) {
                                        deviceType = mDatabaseAgent
                                                .getDeviceTypeByTypeId(device.orionDeviceTypeId);
                                    }
                                    if (deviceType != null) {
                                        device.deviceType = deviceType;
                                    }
                                    mDatabaseAgent.update(device);
                                }

                                if (deviceType == null) {
                                    continue;
                                }

                                device.deviceType = deviceType;
                                list.add(device);
                            }
                        }
                    }
                }
            }

            setEmailDevices(list);

            return list;
        } catch (ResponseException e) {
            throw e;
        } catch (IOException e) {
            throw new ResponseException(e);
        } catch (Exception e) {
            throw new ResponseException(e);
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    @Override
    public boolean deleteDevice(final Device device) {
        boolean deleted = false;
        Runnable task = new Runnable() {

            @Override
            public void run() {
                OrionDeviceAgent agent = null;
                try {

                    if (!device.emailAccount) {
                        agent = getDeviceAgent(device);
                        agent.deleteDevice(device);
                    }

                    clearClippedByDeviceId(device);
                    AutoBackupManager.clearBackupDevice(device.id);
                    LocalMediaController
                            .getInstance(mContext).clearFolderCache(device.orionDeviceId);
                    clearAllCookies();
                } catch (ResponseException e) {
                    Log.w(tag, e.getMessage(), e);
                    e.isNetworkError();
                } catch (Exception e) {
                    Log.w(tag, e.getMessage(), e);
                } finally {
                    if (agent != null) {
                        agent.release();
                    }
                }

            }
        };

        Log.i(tag, "clear device cache for device=" + device.orionDeviceId);
        try {
            deleted = mDatabaseAgent.delete(device);
            ThreadPool.excuteShortTask(task);
        } catch (Exception e) {
            Log.w(tag, e.getMessage(), e);
        }

        return deleted;
    }

    private void clearAllCookies() {
        if (mContext == null) {
            return;
        }
        try {
            CookieSyncManager.createInstance(mContext);
            CookieSyncManager.getInstance().startSync();
            CookieManager.getInstance().removeAllCookie();
            CookieManager.getInstance().removeSessionCookie();
        } catch (Exception e) {
            Log.w(tag, e.getMessage(), e);
        }
        try {
            String cookiePath = mContext.getCacheDir().getAbsolutePath();
            FileUtils.deleteAll(new File(cookiePath));

            clearWebViewDatabase();
        } catch (Exception e) {
            Log.w(tag, e.getMessage(), e);
        }
    }

    /**
     * Clears all WebView database.
     */
    private void clearWebViewDatabase() {
        try {
            WebViewDatabase.getInstance(mContext).clearFormData();
            WebViewDatabase.getInstance(mContext).clearHttpAuthUsernamePassword();
            WebViewDatabase.getInstance(mContext).clearUsernamePassword();
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    @Override
    public void removeFirmwareSaveState(Device device) {
        try {
            DeviceUpgradeInfo deviceUpgradeInfo = getDatabaseAgent()
                    .getDeviceUpgradeInfoById(device.id);
            if (deviceUpgradeInfo == null || StringUtils.isEmpty(deviceUpgradeInfo.id)) {
                return;
            }
            getDatabaseAgent().deleteDeviceUpgradeInfo(deviceUpgradeInfo.id);
        } catch (Exception e) {
            Log.e(tag, "removeFirmwareSaveState exception ", e);
        }

    }

    @Override
    public boolean removeLocalDevice(Device device) {
        if (device == null || device.isAvatarDevice()) {
            return false;
        }

        clearClippedByDeviceId(device);
        LocalMediaController.getInstance(mContext).clearFolderCache(device.orionDeviceId);

        removeFirmwareSaveState(device);

        if (!device.isOrionDevice()) {
            deleteDevice(device);
        }

        return mDatabaseAgent.delete(device);
    }

    @Override
    public void setLoginSuccessForSharedDevice() {
        mLoginStatus.set(0);
    }

    @Override
    public void onAppPause(AbstractActivity activity) {
        Device device = DeviceManager.getInstance().getHostDevice();
        if (device != null && device.autoUpload && AutoBackupService
                .isDeviceBackingUp(activity, device)) {
            // send the notification
            NotificationUtils.registerAutobackupLocalNotification(activity.getApplicationContext());
        }
    }

    @Override
    public String getConnectionMode(Device device) {
        if (device == null) {
            return null;
        }

        OrionDeviceAgent agent = getDeviceAgent(device);
        if (agent != null && agent instanceof Orion35GDeviceAgentImpl) {
            return agent.getConnectionMode(device);
        }

        return null;
    }

    @Override
    public String getClientConnectionMode(Device device) {
        try {
            if (mContext.getWdFileManager().isInLan()) {
                return "Lan";
            } else if (device.httpPort != 80 && device.httpsPort != 443) {
                return "PortForward";
            } else {
                return "Relay";
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
            return "Relay";
        }
    }

    @Override
    public void relogin(Device device) throws ResponseException {
        if (device == null) {
            mLoginStatus.set(-1);
            return;
        }

        if (getDeviceAgent(device) != null) {
            synchronized (device) {
                try {
                    continueWdActivityTask(false);
                    cancelSync();
                    synchronizeFile(device);
                } catch (Exception e) {
                    Log.i(tag, e.getMessage(), e);
                }
            }
            return;
        }

        login(device);
    }

    @Override
    public int login(Device device) throws ResponseException {
        if (device == null || device.isLocalDevice()) {
            mLoginStatus.set(-1);
            return mLoginStatus.get();
        }

        synchronized (device) {
            try {
                mLoginStatus.set(-1);
                final OrionDeviceAgent tempOrionDeviceAgent = getDeviceAgent(device);
                tempOrionDeviceAgent.setWdFilesApplication(mContext);

                if (Thread.currentThread().isInterrupted()) {
                    return -1;
                }

                boolean result = true;
                if (device.isDropbox()) {
                    result = tempOrionDeviceAgent.login(device);
                }

                if (Thread.currentThread().isInterrupted()) {
                    return -1;
                }

                if (result) {
                    //success
                    mLoginStatus.set(0);
                } else {
                    return mLoginStatus.get();
                }

                deviceManager.setHostDevice(device);

                mCacheManager.resetDevice(device);
                mTaskManager.setWdFileManager(this);

                if (Thread.currentThread().isInterrupted()) {
                    return -1;
                }

                // clear the target's file cache list and reopen the root folder
                if (device.isOrionDevice()) {
                    getWdFileSystem(device).clearCurrentData();
                    getWdFileSystem(device).openFolder(null, true, true);
                }

                startStreamProxyServer();

                final Runnable syncTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (device.deviceTypeId != null && device.deviceTypeId
                                    .equalsIgnoreCase("Cloud")) {
                                DeviceType temp = getDeviceType(device.orionDeviceTypeId);
                                if (temp != null && temp.id != null && !StringUtils
                                        .isEquals(temp.id, device.deviceTypeId)) {
                                    DeviceType stored = mDatabaseAgent.getDeviceTypeById(temp.id);
                                    if (stored == null) {
                                        getDeviceTypes();
                                        stored = mDatabaseAgent.getDeviceTypeById(temp.id);
                                    }
                                    if (stored != null && stored.id != null) {
                                        device.deviceTypeId = stored.id;
                                        device.deviceType = stored;
                                        mDatabaseAgent.update(device);
                                    }
                                }
                            }
                            synchronizeFile(device);

                            if (device.isOrionDevice() && !device.registed) {
                                //if device is not registed, then we must regist it.
                                if (!TextUtils
                                        .isEmpty(device.domainAddress)) {
                                    Runnable task = new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                device.registed = tempOrionDeviceAgent
                                                        .registDevice(device,
                                                                generateProperties(device));
                                                if (device.registed) {
                                                    mDatabaseAgent.update(device);
                                                }
                                            } catch (Exception e) {
                                                Log.e(tag, e.getMessage(), e);
                                            }
                                        }
                                    };
                                    ThreadPool.excuteShortTask(task);
                                }
                            }
                        } catch (Exception e) {
                            Log.i(tag, e.getMessage(), e);
                        }
                    }
                };

                new Thread(syncTask).start();
            } catch (ResponseException e) {
                Log.w(tag, e.getMessage(), e);
                if (e.getStatusCode() == 401) {
                    //invalid authentication status, delete device configurations.
                    Log.w(tag,
                            "subdomain login unauthorized! the device will be deleted!");
                    removeLocalDevice(device);
                }
                if (e.getStatusCode() == 1004) {
                    device.needGetNewIp = true;
                }
                Device hostDevice = deviceManager.getHostDevice();
                boolean isAvatar = false;
                if (hostDevice != null && !StringUtils.isEmpty(hostDevice.id) && device != null
                        && !StringUtils
                        .isEmpty(device.id) && StringUtils
                        .isEquals(hostDevice.id, device.id)) {
                    isAvatar = true;
                }
                if (e.isNetworkError() && isAvatar) {
                    if (device.isAvatarDevice()) {
                        throw new ResponseException(1004);
                    } else {
                        fireConnectionChanged(false);
                        mLoginStatus.set(1);
                    }
                }
                throw e;
            }
        }
        return mLoginStatus.get();
    }

    @Override
    public Device getRestoreDevice() {
        return mRestoreDevice;
    }

}
