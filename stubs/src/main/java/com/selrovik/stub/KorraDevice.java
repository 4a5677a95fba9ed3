package com.selrovik.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the wireless drive's own REST resources that its onboarding and settings use,
 * served by NasServer next to the NAS resources: the drive's access points (wifi_aps, and wifi_ap,
 * the older drive's one), the Wi-Fi networks around it (wifi_client_access_points), its uplink
 * switch (wifi_client_configuration), joining a network (current_wifi_client_connection, as home
 * network when trusted), automatic import from its card slot and USB port (storage_transfer, in
 * both the newer drive's form and the older drive's, which has the card slot's values on top),
 * automatic firmware install (firmware_update_configuration), product registration
 * (device_registration), battery and power profile, and the media server (on or off, its
 * database, and the photos, music and videos counted on the drive's storage folder), drive lock
 * (device_security), FTP access (network_services_configuration), restart (shutdown), clock and
 * time zone (date_time_configuration) and language. It keeps their state in memory: a network is
 * joined only with its key, and the drive reaches the internet through the network it joined (a PUT
 * to wifi_client_access_points forgets one); its clock runs from the time last set.
 */
public class KorraDevice {

    static class Network {
        String ssid;
        String mac;
        String securityMode;
        String key;
        int signal;
        boolean remembered;
    }

    private final Map<String, Network> mNetworks = new LinkedHashMap<String, Network>();
    private final Map<String, JSONObject> mAccessPoints = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> mTransfers = new LinkedHashMap<String, JSONObject>();
    private boolean mUplink = true;
    private boolean mAutoInstall;
    private Network mConnected;
    private boolean mTrusted;
    private String mLastJoinError;
    private JSONObject mRegistration;
    private int mBatteryPercent = 80;
    private String mPowerProfile = "max_life";

    public KorraDevice(File storage) {
        mStorage = storage;
        try {
            mAccessPoints.put("2.4", new JSONObject().put("enabled", true).put("ssid", "MyPassport-2.4")
                    .put("security_mode", "NONE").put("security_key", ""));
            mAccessPoints.put("5", new JSONObject().put("enabled", true).put("ssid", "MyPassport-5")
                    .put("security_mode", "NONE").put("security_key", ""));
            mTransfers.put("sdcard", new JSONObject().put("auto_transfer", "false").put("transfer_mode", "copy"));
            mTransfers.put("usb", new JSONObject().put("auto_transfer", "false").put("transfer_mode", "copy"));
            mDateTime.put("ntpservice", "true").put("ntpsrv0", "pool.ntp.org").put("ntpsrv1", "time.nist.gov")
                    .put("ntpsrv_user", "").put("time_zone_name", "US/Pacific").put("time_zone_offset", "-8.00");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A network the drive can see; securityMode "NONE" for an open one.
     */
    public synchronized void addNetwork(String ssid, String securityMode, String key, int signal) {
        Network network = new Network();
        network.ssid = ssid;
        network.mac = String.format("00:90:a9:00:00:%02x", mNetworks.size() + 1);
        network.securityMode = securityMode;
        network.key = key;
        network.signal = signal;
        mNetworks.put(network.mac, network);
    }

    /**
     * The registration the drive received, or null.
     */
    public synchronized JSONObject getRegistration() {
        return mRegistration;
    }

    /**
     * A wired device (no networks around it) is taken as online; a wireless drive is online once
     * it joined a network with its uplink on.
     */
    public synchronized boolean hasInternet() {
        return mNetworks.isEmpty() || mUplink && mConnected != null;
    }

    /**
     * Answers the resources above, or null for any other one.
     */
    public synchronized JSONObject handle(String resource, String method, String path, Map<String, String> params,
            byte[] body) throws Exception {
        boolean write = "PUT".equals(method) || "POST".equals(method);
        switch (resource) {
            case "wifi_aps":
                return write ? putAccessPoints(resource, new JSONObject(new String(body, "UTF-8"))) : accessPoints(resource);
            case "wifi_ap":
                // The older drive's one access point: the 2.4 GHz one here.
                if (write) {
                    if (params.get("ssid") == null || params.get("ssid").isEmpty()) {
                        throw new IllegalArgumentException("an access point needs a name");
                    }
                    JSONObject ap = mAccessPoints.get("2.4").put("ssid", params.get("ssid"));
                    if (params.containsKey("security_mode")) {
                        ap.put("security_mode", params.get("security_mode")).put("security_key", params.get("security_key"));
                    }
                    return status(resource);
                }
                return new JSONObject().put(resource, mAccessPoints.get("2.4"));
            case "wifi_client_access_points":
                if (write) {
                    // remember_network=false forgets the network; auto_join=false is only acknowledged
                    Network network = mNetworks.get(params.get("mac_address"));
                    if (network == null) {
                        throw new IllegalArgumentException("no network " + params.get("mac_address"));
                    }
                    network.remembered = network.remembered && !"false".equals(params.get("remember_network"));
                    return status(resource);
                }
                return networks(resource);
            case "wifi_client_configuration":
                if (write) {
                    mUplink = !"false".equalsIgnoreCase(params.get("enable"));
                    return status(resource);
                }
                return new JSONObject().put(resource, new JSONObject().put("enabled", mUplink));
            case "current_wifi_client_connection":
                if (write) {
                    return join(resource, params);
                }
                if ("DELETE".equals(method)) {
                    mConnected = null;
                    return status(resource);
                }
                return connection(resource);
            case "storage_transfer":
                return write ? putTransfer(resource, path, params) : transfers(resource);
            case "firmware_update_configuration":
                if (write) {
                    mAutoInstall = "true".equalsIgnoreCase(params.get("auto_install"));
                    return status(resource);
                }
                return new JSONObject().put(resource, new JSONObject().put("auto_install", String.valueOf(mAutoInstall))
                        .put("auto_install_day", 0).put("auto_install_hour", 0));
            case "device_registration":
                if (!write || params.get("email") == null || params.get("email").isEmpty()) {
                    throw new IllegalArgumentException("registration needs an e-mail address");
                }
                mRegistration = new JSONObject(params);
                return status(resource);
            case "media_server_configuration":
                if (write) {
                    mMediaServer = "true".equalsIgnoreCase(params.get("enable_media_server"));
                    return status(resource);
                }
                return new JSONObject().put(resource, new JSONObject().put("enable_media_server", mMediaServer));
            case "media_server_database":
                // The database is brought up to date with the storage on each reading.
                return new JSONObject().put(resource, new JSONObject().put("version", MEDIA_SERVER_VERSION)
                        .put("time_db_update", String.valueOf(System.currentTimeMillis() / 1000))
                        .put("scan_in_progress", "false"));
            case "mediacrawler_status":
                return mediaCounts(resource);
            case "device_security":
                if (write) {
                    mLocked = "true".equalsIgnoreCase(params.get("locked"));
                    return status(resource);
                }
                return new JSONObject().put(resource, new JSONObject().put("locked", String.valueOf(mLocked)));
            case "network_services_configuration":
                if (write) {
                    mFtp = "true".equalsIgnoreCase(params.get("enable_ftp"));
                    return status(resource);
                }
                return new JSONObject().put(resource, new JSONObject().put("enable_ftp", String.valueOf(mFtp)));
            case "shutdown":
                // The drive restarts and answers again; the restart is counted.
                if (!write || !"reboot".equals(params.get("state"))) {
                    throw new IllegalArgumentException("only a reboot is taken");
                }
                mRestarts++;
                return status(resource);
            case "date_time_configuration":
                return write ? putDateTime(resource, params) : new JSONObject().put(resource, new JSONObject(
                        mDateTime.toString()).put("datetime", mClock + (System.currentTimeMillis() - mClockSetAt) / 1000));
            case "language_configuration":
                if (write) {
                    if (params.get("language") == null || params.get("language").isEmpty()) {
                        throw new IllegalArgumentException("no language");
                    }
                    mLanguage = params.get("language");
                    return status(resource);
                }
                return new JSONObject().put(resource, new JSONObject().put("language", mLanguage));
            case "battery_status":
                // The drive answers this resource in XML unless asked otherwise.
                if (!params.containsKey("format")) {
                    params.put("format", "xml");
                }
                return new JSONObject().put(resource, new JSONObject().put("percent_remaining", mBatteryPercent)
                        .put("state", "discharging"));
            case "power_profile":
                if (write) {
                    mPowerProfile = params.get("profile");
                    return status(resource);
                }
                return new JSONObject().put(resource, new JSONObject().put("profile", mPowerProfile));
            case "volumes":
                return new JSONObject().put(resource, new JSONObject().put("volume", new JSONArray()
                        .put(new JSONObject().put("volume_id", "1").put("base_path", "/").put("storage_type", "drive"))));
            default:
                return null;
        }
    }

    private static JSONObject status(String resource) throws JSONException {
        return new JSONObject().put(resource, new JSONObject().put("status", "success"));
    }

    private JSONObject accessPoints(String resource) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, JSONObject> ap : mAccessPoints.entrySet()) {
            list.put(new JSONObject(ap.getValue().toString()).put("ism_band", ap.getKey()));
        }
        return new JSONObject().put(resource, new JSONObject().put("wifi_ap", list));
    }

    private JSONObject putAccessPoints(String resource, JSONObject bands) throws JSONException {
        java.util.Iterator<String> keys = bands.keys();
        while (keys.hasNext()) {
            String band = keys.next();
            if (!mAccessPoints.containsKey(band)) {
                throw new IllegalArgumentException("no access point on band " + band);
            }
            JSONObject ap = bands.getJSONObject(band);
            mAccessPoints.put(band, new JSONObject().put("enabled", ap.optBoolean("enabled", true))
                    .put("ssid", ap.getString("ssid")).put("security_mode", ap.optString("security_mode", "NONE"))
                    .put("security_key", ap.optString("security_key", "")));
        }
        return status(resource);
    }

    private JSONObject networks(String resource) throws JSONException {
        JSONArray list = new JSONArray();
        if (mUplink) {
            for (Network network : mNetworks.values()) {
                list.put(new JSONObject().put("ssid", network.ssid).put("mac", network.mac)
                        .put("remembered", String.valueOf(network.remembered))
                        .put("connected", String.valueOf(network == mConnected))
                        .put("signal_strength", network.signal).put("security_mode", network.securityMode));
            }
        }
        return new JSONObject().put(resource, new JSONObject().put("wifi_ap_client_access_point", list));
    }

    /**
     * Takes the join request; whether it worked is read back with GET, as on the drive.
     */
    private JSONObject join(String resource, Map<String, String> params) throws JSONException {
        Network network = mNetworks.get(params.get("mac_address"));
        if (network == null) {
            throw new IllegalArgumentException("no network " + params.get("mac_address"));
        }
        String key = params.get("security_key");
        boolean open = "NONE".equalsIgnoreCase(network.securityMode);
        if (open || network.key.equals(key) || "remembered_network".equals(key) && network.remembered) {
            mConnected = network;
            mTrusted = "true".equals(params.get("trusted"));
            network.remembered = network.remembered || "true".equals(params.get("remember_network"));
            mLastJoinError = null;
        } else {
            mConnected = null;
            mLastJoinError = "IncorrectKey";
        }
        return status(resource);
    }

    private JSONObject connection(String resource) throws JSONException {
        JSONObject connection = new JSONObject().put("connected", mConnected != null);
        if (mConnected != null) {
            connection.put("ssid", mConnected.ssid).put("mac", mConnected.mac).put("trusted", String.valueOf(mTrusted));
        } else if (mLastJoinError != null) {
            connection.put("message", mLastJoinError);
        }
        return new JSONObject().put(resource, connection);
    }

    private JSONObject transfers(String resource) throws JSONException {
        // The older drive reads its card slot's values directly under storage_transfer (and sets
        // them without a storage in the path); the newer one reads one object per storage.
        JSONObject transfers = new JSONObject(mTransfers.get("sdcard").toString());
        for (Map.Entry<String, JSONObject> transfer : mTransfers.entrySet()) {
            transfers.put(transfer.getKey(), transfer.getValue());
        }
        return new JSONObject().put(resource, transfers);
    }

    private JSONObject putTransfer(String resource, String path, Map<String, String> params) throws JSONException {
        JSONObject transfer = mTransfers.get(path.length() > 1 ? path.substring(1) : "sdcard");
        if (transfer == null) {
            throw new IllegalArgumentException("no storage " + path);
        }
        transfer.put("auto_transfer", String.valueOf("true".equalsIgnoreCase(params.get("auto_transfer"))));
        if (params.get("transfer_mode") != null) {
            transfer.put("transfer_mode", params.get("transfer_mode"));
        }
        return status(resource);
    }

    // ---- media server, drive lock, FTP, restart, clock and language

    private static final String MEDIA_SERVER_VERSION = "7.2.9";
    private final File mStorage;
    private final JSONObject mDateTime = new JSONObject();
    private long mClock = 1420070400L;
    private long mClockSetAt = System.currentTimeMillis();
    private String mLanguage = "DEFAULT";
    private boolean mMediaServer = true;
    private boolean mLocked;
    private boolean mFtp;
    private int mRestarts;

    /**
     * How often the drive was restarted.
     */
    public synchronized int getRestarts() {
        return mRestarts;
    }

    /**
     * The drive's one volume with its photos, music and videos, by NasServer's media types.
     */
    private JSONObject mediaCounts(String resource) throws JSONException {
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        countMedia(mStorage, counts);
        JSONArray categories = new JSONArray();
        String[][] types = { { "photos", "image" }, { "music", "audio" }, { "videos", "video" } };
        for (String[] type : types) {
            Integer total = counts.get(type[1]);
            categories.put(new JSONObject().put("category_type", type[0]).put("total", total == null ? 0 : total));
        }
        return new JSONObject().put(resource, new JSONObject().put("volumes", new JSONObject().put("volume", new JSONArray()
                .put(new JSONObject().put("volume_id", "1").put("categories", new JSONObject().put("category", categories))))));
    }

    private static void countMedia(File folder, Map<String, Integer> counts) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                countMedia(child, counts);
            } else {
                String type = NasServer.mediaType(child.getName());
                counts.put(type, counts.containsKey(type) ? counts.get(type) + 1 : 1);
            }
        }
    }

    /**
     * Sets the clock unless datetime is "none", and the time zone and time servers sent.
     */
    private JSONObject putDateTime(String resource, Map<String, String> params) throws JSONException {
        if (!"none".equals(params.get("datetime"))) {
            mClock = Long.parseLong(params.get("datetime"));
            mClockSetAt = System.currentTimeMillis();
        }
        java.util.Iterator<String> keys = mDateTime.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (params.containsKey(key)) {
                mDateTime.put(key, params.get(key));
            }
        }
        return status(resource);
    }
}
