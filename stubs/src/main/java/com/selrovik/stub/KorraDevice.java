package com.selrovik.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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
 * to wifi_client_access_points forgets one); its clock runs from the time last set. A card in its
 * slot and a USB drive (addStorage) are shares of their own volumes (volumes, usb_drives; DELETE
 * usb_drive ejects one); a transfer (storage_active_transfer) is a job (jobs) that copies their
 * files into the drive's Public/SD Card Imports (or USB Imports) folder, or moves them there; with
 * no card in the slot (or no such USB drive) it is refused with 400, which the app reads as no card.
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

    public KorraDevice(File root) {
        mRoot = root;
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
                JSONArray volumes = new JSONArray()
                        .put(new JSONObject().put("volume_id", "1").put("base_path", "/").put("storage_type", "drive"));
                for (String share : mStorages.keySet()) {
                    volumes.put(volume(share));
                }
                return new JSONObject().put(resource, new JSONObject().put("volume", volumes));
            case "storage_active_transfer":
                return write ? startTransfer(resource, path, params) : null;
            case "jobs":
                return jobs(resource, method, path, params);
            case "usb_drives":
                JSONArray drives = new JSONArray();
                for (String share : mStorages.keySet()) {
                    if ("USB".equals(mStorages.get(share)[0])) {
                        drives.put(new JSONObject().put("handle", mStorages.get(share)[1])
                                .put("volumes", new JSONObject().put("volume", new JSONArray().put(volume(share)))));
                    }
                }
                return new JSONObject().put(resource, new JSONObject().put("usb_drive", drives));
            case "usb_drive":
                return "DELETE".equals(method) ? eject(resource, path) : null;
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

    // ---- removable storage and import jobs

    static class Job {
        long id;
        String share;
        volatile String status = "running";
        volatile long done;
        long total;
        volatile long completeTime;
    }

    private final File mRoot;
    /** Share name to {storage type (SDCARD or USB), volume id}. */
    private final Map<String, String[]> mStorages = new LinkedHashMap<String, String[]>();
    private final Map<Long, Job> mJobs = new LinkedHashMap<Long, Job>();
    private int mVolumes = 1;

    /**
     * Puts a card in the slot (storageType SDCARD) or plugs in a USB drive (USB): a share of its own
     * volume, whose folder is returned for the caller to fill.
     */
    public synchronized File addStorage(String storageType, String share) {
        mStorages.put(share, new String[] {storageType, String.valueOf(++mVolumes)});
        File folder = new File(mRoot, share);
        folder.mkdirs();
        return folder;
    }

    /**
     * The volume a share of the served folder is on: a card's or USB drive's own, else the drive's (1).
     */
    public synchronized String volumeOf(String share) {
        return mStorages.containsKey(share) ? mStorages.get(share)[1] : "1";
    }

    private JSONObject volume(String share) throws JSONException {
        return new JSONObject().put("volume_id", mStorages.get(share)[1]).put("storage_type", mStorages.get(share)[0])
                .put("base_path", "/shares/" + share);
    }

    /**
     * The older drive names no storage (its card slot); the newer one the share. transfer_mode, or
     * else the storage's storage_transfer setting, tells whether the files leave it (move).
     */
    private JSONObject startTransfer(String resource, String path, Map<String, String> params)
            throws JSONException, NasServer.Reply {
        String share = path.length() > 1 ? path.substring(1) : null;
        for (String known : mStorages.keySet()) {
            if (share == null && "SDCARD".equals(mStorages.get(known)[0])) {
                share = known;
            }
        }
        if (share == null || !mStorages.containsKey(share)) {
            throw new NasServer.Reply(400, "no card or USB drive " + path);
        }
        String type = mStorages.get(share)[0];
        String mode = params.get("transfer_mode");
        if (mode == null) {
            mode = mTransfers.get("SDCARD".equals(type) ? "sdcard" : "usb").getString("transfer_mode");
        }
        final Job job = new Job();
        job.id = mJobs.size() + 1;
        job.share = share;
        mJobs.put(job.id, job);
        final File from = new File(mRoot, share);
        final File to = new File(mRoot, "Public/" + ("SDCARD".equals(type) ? "SD Card" : "USB") + " Imports");
        final boolean move = "move".equals(mode);
        final List<File> files = new ArrayList<File>();
        collect(from, files);
        for (File file : files) {
            job.total += file.length();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (File file : files) {
                        if (!"running".equals(job.status)) {
                            return;
                        }
                        File target = new File(to, from.toPath().relativize(file.toPath()).toString());
                        target.getParentFile().mkdirs();
                        Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        if (move && !file.delete()) {
                            throw new IOException("cannot delete " + file);
                        }
                        job.done += target.length();
                    }
                } catch (IOException e) {
                    job.status = "failed";
                }
                synchronized (KorraDevice.this) {
                    if ("running".equals(job.status)) {
                        job.completeTime = System.currentTimeMillis() / 1000;
                        job.status = "completed";
                    }
                }
            }
        }).start();
        return new JSONObject().put(resource, new JSONObject().put("status", "success").put("job_id", job.id));
    }

    private static void collect(File folder, List<File> files) {
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    collect(child, files);
                } else {
                    files.add(child);
                }
            }
        }
    }

    /**
     * One job (/id), or the jobs with the given status; PUT with action=cancel stops one, keeping
     * the files it copied.
     */
    private JSONObject jobs(String resource, String method, String path, Map<String, String> params)
            throws JSONException {
        Job one = path.length() > 1 ? mJobs.get(Long.valueOf(path.substring(1))) : null;
        if (path.length() > 1 && one == null) {
            throw new IllegalArgumentException("no job " + path);
        }
        if ("PUT".equals(method) && "cancel".equals(params.get("action"))) {
            if (one == null || !"running".equals(one.status)) {
                throw new IllegalArgumentException("no running job " + path);
            }
            one.status = "canceled";
            one.completeTime = System.currentTimeMillis() / 1000;
            return status(resource);
        }
        JSONArray list = new JSONArray();
        for (Job job : mJobs.values()) {
            if (one == job || one == null && (params.get("status") == null || params.get("status").equals(job.status))) {
                list.put(new JSONObject().put("job_id", job.id).put("status", job.status).put("complete_work", job.done)
                        .put("total_work", job.total).put("complete_time", job.completeTime)
                        .put("task_details", new JSONArray().put(new JSONObject().put("src_path", "/" + job.share))));
            }
        }
        return new JSONObject().put(resource, new JSONObject().put("job", list));
    }

    /**
     * Ejects the USB drive of the handle: its volume and share are gone (its folder is hidden).
     */
    private JSONObject eject(String resource, String path) throws JSONException {
        for (String share : mStorages.keySet()) {
            if ("USB".equals(mStorages.get(share)[0]) && path.equals("/" + mStorages.get(share)[1])) {
                mStorages.remove(share);
                if (!new File(mRoot, share).renameTo(new File(mRoot, "." + share))) {
                    throw new IllegalStateException("cannot eject " + share);
                }
                return status(resource);
            }
        }
        throw new IllegalArgumentException("no USB drive " + path);
    }

    // ---- media server, drive lock, FTP, restart, clock and language

    private static final String MEDIA_SERVER_VERSION = "7.2.9";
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
        List<File> files = new ArrayList<File>();
        collect(mRoot, files);
        for (File file : files) {
            String type = NasServer.mediaType(file.getName());
            counts.put(type, counts.containsKey(type) ? counts.get(type) + 1 : 1);
        }
        JSONArray categories = new JSONArray();
        String[][] types = { { "photos", "image" }, { "music", "audio" }, { "videos", "video" } };
        for (String[] type : types) {
            Integer total = counts.get(type[1]);
            categories.put(new JSONObject().put("category_type", type[0]).put("total", total == null ? 0 : total));
        }
        return new JSONObject().put(resource, new JSONObject().put("volumes", new JSONObject().put("volume", new JSONArray()
                .put(new JSONObject().put("volume_id", "1").put("categories", new JSONObject().put("category", categories))))));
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
