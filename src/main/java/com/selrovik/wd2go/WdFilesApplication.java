/*
 * Sets up process-wide services when the app process starts and holds state that screens share.
 * onCreate decides on analytics from a preference and the build type. It then builds the file
 * manager and its agents through initialize, which getWdFileManager can also trigger, and starts
 * casting, the Fresco pipeline with a thumbnail network fetcher, and the rating helper.
 * Device-discovery callbacks go to whichever add-device or passport-scan activity registered
 * itself, held by weak references. A music notification service is started and bound on demand,
 * and its binder is handed to a listener; a lazily built Wi-Fi change listener shows dialogs over
 * the tracked current activity.
 */
package com.selrovik.wd2go;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.localytics.android.Localytics;
import com.selrovik.android.domain.util.ConnectivityUtils;
import com.selrovik.android.environment.receiver.ConnectivityChangeReceiver;
import com.selrovik.musicplayer.service.MusicNotificationService;
import com.selrovik.wd2go.analytics.WDAnalytics;
import com.selrovik.wd2go.chromecast.CastManager;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.impl.WdFileManagerImpl;
import com.selrovik.wd2go.media.fragment.MusicPlayerFragment;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.model.LocalUser;
import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.photoviewer.app.GalleryApp;
import com.selrovik.wd2go.photoviewer.util.GalleryUtils;
import com.selrovik.wd2go.photoviewer.util.ThreadPool;
import com.selrovik.wd2go.receiver.MediaButtonReceiver;
import com.selrovik.wd2go.receiver.WD2goBroadcastReceiver;
import com.selrovik.wd2go.ui.activity.AddDeviceActivity;
import com.selrovik.wd2go.ui.activity.AvatarSettingsActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.activity.setup.PassportScanActivity;
import com.selrovik.wd2go.ui.helper.RateAppHelper;
import com.selrovik.wd2go.ui.thumbs.ThumbnailNetworkFetcher;
import com.selrovik.wd2go.util.ConfigMap;
import com.selrovik.wd2go.util.CryptoUtils;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Also acts as the GalleryApp, giving gallery code one shared ThreadPool.
 */
public class WdFilesApplication extends MultiDexApplication implements GalleryApp {
    private static final String tag = Log.getTag(WdFilesApplication.class);

    public final ConfigMap mConfig = new ConfigMap();
    /**
     * Public flags shared with other components; AtomicBoolean lets different threads read and set
     * them without locking. All start false except mLoadShareFromServer.
     */
    public final AtomicBoolean loginFlag = new AtomicBoolean(false);
    public final AtomicBoolean mIsDemo = new AtomicBoolean(false);
    public final AtomicBoolean connectWiFiIsDoing = new AtomicBoolean(false);
    public final AtomicBoolean mSDCardImporting = new AtomicBoolean(false);
    public final AtomicBoolean mUSBImporting = new AtomicBoolean(false);
    public final AtomicBoolean mLoadShareFromServer = new AtomicBoolean(true);
    /**
     * Read by refreshDevice: while this is true and no passport scan activity is registered,
     * discovered devices are appended to mLocalDevices.
     */
    public final AtomicBoolean mIsCheckingKorra = new AtomicBoolean(false);

    /**
     * Only refreshDevice adds to this list, and nothing here clears it, so a device reported twice
     * is added twice.
     */
    public List<LocalDevice> mLocalDevices = new ArrayList<LocalDevice>();
    public List<LocalUser> mLocalUsers = null;
    public static Map deviceLanWanMap = new HashMap();
    /**
     * Environment agent
     */
    private WdFileManagerImpl mWdFileManager;

    /**
     * The waiting for the activity that sent the request.
     */
    private WeakReference<AddDeviceActivity> mAddDeviceActivity = null;
    /**
     * Held weakly, like mAddDeviceActivity, so a registered activity can still be
     * garbage-collected once destroyed; readers must check get() for null.
     */
    private WeakReference<PassportScanActivity> mPassportScanActivity = null;
    /**
     * Strong reference that stays set until setMyDeviceActivity(null).
     */
    private MyDeviceActivity mMyDeviceActivity = null;
    /**
     * Display metrics of the screen.
     */
    private DisplayMetrics mDisplayMetrics;

    private MediaList photoList;
    private MediaList playList;
    /**
     * Set when the music notification service connects and cleared on disconnect or by
     * stopNotificationService; startNotificationService checks it to avoid starting a live service
     * again.
     */
    private MusicNotificationService.NotificationBinder binder;
    /**
     * One connection object is used for both bindService and unbindService, so an unbind matches
     * the earlier bind.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (Log.DEBUG.get())
                Log.d(tag, "onServiceDisconnected");
            // With the binder cleared, the next startNotificationService call starts and binds the
            // service again.
            binder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (Log.DEBUG.get())
                Log.d(tag, "onServiceConnected");
            if (service != null) {
                binder = (MusicNotificationService.NotificationBinder) service;
                // mListener is assigned in startNotificationService before bindService is called,
                // so the listener passed there is the one that receives the binder.
                mListener.onBinderCreate(binder);
            }
        }
    };
    /**
     * Created lazily by getThreadPool.
     */
    private ThreadPool mThreadPool;
    private Activity currentActivity;
    private AvatarWifiConnectChangeListener avatarWifiConnectChangeListener;
    /**
     * Cached by detectSDKVersion during onCreate and false until then.
     */
    private boolean isJellyBeanOrAbove;
    private MusicPlayerFragment.OnBinderCreateListener mListener;
    private ThumbnailNetworkFetcher mThumbnailNetworkFetcher;
    /**
     * SSID from the last two-argument onWifiChanged call; read and cleared by getNeedConnectWifi
     * and cleanNeedConnectWifi.
     */
    private String needConnectWifi;
    /**
     * This field and mSelectionKey are set together by setPlayingTabFragmentIndex and cleared
     * together by cleanMediaPlayingInfo.
     */
    private String mMediaPlayingPageName;
    private String mSelectionKey;
    private ConnectivityChangeReceiver mConnectivityReceiver;

    /**
     * Assigned in onCreate, so getAppContext returns null before that.
     */
    private static Context context;
    /**
     * Host handed to the staging configuration by switchOrionServer.
     */
    public static final String DEFAULT_ORION_SERVER = "staging.server.example";

    public WdFilesApplication() {
    }

    /**
     * Synchronized and guarded by the null check, so setup runs once even if onCreate and
     * getWdFileManager race. Steps run in order: crypto, then the manager and its app and server
     * configuration, its agents, gallery utilities and the two receivers. A thrown exception is
     * only logged; if it came after the manager was assigned, later calls skip the remaining
     * steps.
     */
    public synchronized void initialize() {
        if (mWdFileManager == null) {
            try {
                // Create the environment manager
                CryptoUtils.initialize(this);
                mWdFileManager = new WdFileManagerImpl(this);
                mWdFileManager.getConfiguration().setupAppConfiguration();
                mWdFileManager.getConfiguration().setupServerConfiguration();

                mWdFileManager.initAgents();
                GalleryUtils.initialize(this);
                // register media button event receiver
                AudioManager myAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                // Registers by component name so media button events reach MediaButtonReceiver;
                // onTerminate unregisters the same component.
                myAudioManager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(), MediaButtonReceiver.class.getName()));
                registerConnectivityReceiver();
            } catch (Exception e) {
                Log.d(tag, e.toString(), e);
            }
        }
    }

    /**
     * The instance is kept in mConnectivityReceiver so onTerminate can unregister that exact
     * receiver.
     */
    private void registerConnectivityReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mConnectivityReceiver = new ConnectivityChangeReceiver();
        this.registerReceiver(mConnectivityReceiver, filter);

    }

    /**
     * Logging is configured before anything logs, analytics before initialize, and the static
     * context is stored before initialize, so getAppContext is non-null from initialize on.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.initDebugLevel(this);
        initAnalytics();

        Log.i(tag, "---- WD My Cloud Client(" + Build.MODEL + ") ----");
        context = getApplicationContext();
        // Initialize
        initialize();

        // Detect the SDK version
        detectSDKVersion();

        initCastManager();

        initFresco();
        RateAppHelper.onAppCreate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing here, before onCreate, lets classes from secondary dex files load during
        // onCreate.
        MultiDex.install(this);
    }

    private void initCastManager() {
        // The cast receiver id comes from the chrome_cast_id string resource, and scanning begins
        // right at app start.
        CastManager instance = CastManager.getInstance(this, getResources().getString(R.string.chrome_cast_id));
        instance.init();
        instance.startScan();
    }

    /**
     * Start up the media store observer service
     */
    public void launchMediaStoreObserverService() {
        try {
            // Explicit broadcast to WD2goBroadcastReceiver carrying the start action; failures are
            // logged, not thrown.
            Intent startServiceIntent = new Intent(this, WD2goBroadcastReceiver.class);
            startServiceIntent.setAction("com.selrovik.wd2go.action.MEDIA_STORE_OBSERVER_START");
            sendBroadcast(startServiceIntent);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }

    }

    /**
     * Stop the media store observer service
     */
    public void stopMediaStoreObserverService() {

        try {
            // Same as launchMediaStoreObserverService but with the stop action.
            Intent startServiceIntent = new Intent(this, WD2goBroadcastReceiver.class);
            startServiceIntent.setAction("com.selrovik.wd2go.action.MEDIA_STORE_OBSERVER_STOP");
            sendBroadcast(startServiceIntent);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }

    }

    /**
     * @return wd manager
     */
    public WdFileManager getWdFileManager() {
        // Calling initialize here gives callers a manager even before onCreate has set one up; the
        // result is still null if initialize failed before the manager was created.
        initialize();
        return mWdFileManager;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        try {
            // unregister media button event receiver
            AudioManager myAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            // Undoes the registrations made in initialize; the null check and reset skip the
            // connectivity receiver if it was never registered or was already removed.
            myAudioManager.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(), MediaButtonReceiver.class.getName()));

            if (mConnectivityReceiver != null) {
                this.unregisterReceiver(mConnectivityReceiver);
                mConnectivityReceiver = null;
            }
        } catch (Exception e) {
            Log.e(tag, "onTerminate " + e.getMessage());
        }
    }

    @Override
    protected void finalize() {
    }

    /**
     * @return application context
     */
    public static Context getAppContext() {
        return context;
    }

    @SuppressWarnings("deprecation")
    public synchronized DisplayMetrics getDisplayMetrics() {
        // A fresh DisplayMetrics is filled from the default display on every call, so the values
        // follow rotation; getWidth and getHeight each call this.
        mDisplayMetrics = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(mDisplayMetrics);
        Log.DEBUG.get();

        return mDisplayMetrics;
    }

    /**
     * @return the screen width
     */
    public int getWidth() {
        return getDisplayMetrics().widthPixels;
    }

    /**
     * @return the screen height
     */
    public int getHeight() {
        return getDisplayMetrics().heightPixels;
    }

    /**
     * @param playList
     */
    public void setMediaList(MediaList playList, boolean isPhoto) {
        // isPhoto picks which of the two independent slots is replaced; null is accepted and
        // empties that slot.
        if (isPhoto) {
            this.photoList = playList;
        } else {
            this.playList = playList;
        }
        if (null != playList) {
   	        WdFileManagerImpl link=  mWdFileManager;
        }
    }

    /**
     * @param playList
     */
    public void setMediaList(MediaList playList) {
        // Defaults to the non-photo playlist, as getPlayList() does.
        setMediaList(playList, false);
    }

    public MediaList getPlayList(boolean isPhoto) {
        return isPhoto ? photoList : playList;
    }

    public MediaList getPlayList() {
        return getPlayList(false);
    }

    public String getCurrentSsid() {
        String ssid = null;
        // Any exception, including a NullPointerException when mWdFileManager was never created,
        // is logged and yields null.
        try {
            ssid = mWdFileManager.getNetworkManager().getWifiSSID();
        } catch (Exception e) {
            Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
        }
        return ssid;
    }

    /**
     * @return get addDevice Activity
     */
    public AddDeviceActivity getAddDeviceActivity() {
        // Returns null both when nothing is registered and when the weakly held activity has
        // already been collected.
        if (mAddDeviceActivity != null && mAddDeviceActivity.get() != null) {
            return mAddDeviceActivity.get();
        }
        return null;
    }

    //wait for the callback from the activity.
    public void setAddDeviceActivity(AddDeviceActivity addDeviceActivity) {
        // Passing null drops the registration; a non-null activity replaces any earlier one and
        // then receives the discovery callbacks below.
        if (addDeviceActivity == null) {
            if (null != mAddDeviceActivity) {
                mAddDeviceActivity.clear();
                mAddDeviceActivity = null;
            }
        } else {
            this.mAddDeviceActivity = new WeakReference<AddDeviceActivity>(addDeviceActivity);
        }
    }

    //wait for the callback from the activity.
    public void setPassportScanActivity(PassportScanActivity passportScanActivity) {
        if (passportScanActivity == null) {
            if (null != mPassportScanActivity) {
                mPassportScanActivity.clear();
                mPassportScanActivity = null;
            }
        } else {
            this.mPassportScanActivity = new WeakReference<PassportScanActivity>(passportScanActivity);
        }
    }

    /**
     * add or refresh the local device
     *
     * @param device
     */
    public void refreshDevice(LocalDevice device) {
        // Both registered activities are told about the device. A live passport scan activity
        // takes priority over collecting into mLocalDevices, so the list is left alone even when
        // mIsCheckingKorra is true. Example: with no activities registered and mIsCheckingKorra
        // true, the device is only appended to the list.
        if (mAddDeviceActivity != null && mAddDeviceActivity.get() != null) {
            mAddDeviceActivity.get().refreshLocalDevice(device);
        }
        if (mPassportScanActivity != null && mPassportScanActivity.get() != null) {
            mPassportScanActivity.get().foundPassportDevice(device);
        } else if (mIsCheckingKorra.get()) {
            mLocalDevices.add(device);
        }

    }

    //remove the local device
    public void removeDeviceFromLocalDeviceList(LocalDevice device) {
        // Forwarded only to the add-device activity; with none registered, nothing happens.
        if (mAddDeviceActivity != null && mAddDeviceActivity.get() != null) {
            mAddDeviceActivity.get().removeLocalDevice(device);
        }
    }

    //notify that the local devices have changed
    public void localDeviceHasChanged() {
        if (mAddDeviceActivity != null && mAddDeviceActivity.get() != null) {
            mAddDeviceActivity.get().localDeviceHasChange();
        }
    }

    public MyDeviceActivity getMyDeviceActivity() {
        return mMyDeviceActivity;
    }

    public void setMyDeviceActivity(MyDeviceActivity activity) {
        this.mMyDeviceActivity = activity;
    }

    @Override
    public synchronized ThreadPool getThreadPool() {
        // Synchronized so that concurrent first calls share one pool.
        if (mThreadPool == null) {
            mThreadPool = new ThreadPool();
        }
        return mThreadPool;
    }

    /**
     * get the sdk version code.
     */
    private void detectSDKVersion() {
        // JELLY_BEAN is API level 16.
        isJellyBeanOrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public boolean isJellyBeanOrAbove() {
        return isJellyBeanOrAbove;
    }

    public void startNotificationService(MusicPlayerFragment.OnBinderCreateListener listener) {
        try {
            // The listener is always replaced, but the service is started and bound only when
            // there is no binder or its host process has died; with a live binder the new listener
            // is stored and not called here.
            mListener = listener;
            if (binder == null || !binder.isBinderAlive()) {
                Intent i = new Intent(this, MusicNotificationService.class);

                // From Android O on, a service started while the app may be in the background must
                // use startForegroundService and then call startForeground itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(i);
                } else {
                    startService(i);
                }
                // BIND_AUTO_CREATE creates the service if needed and keeps it alive while bound;
                // the binder arrives later through the connection.
                bindService(i, connection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
            Log.e(tag, "startNotificationService exception " + e.getMessage());
        }
    }

    public void stopNotificationService() {
        try {
            // unbindService throws if the connection is not bound; that is logged, and the binder
            // and listener are cleared either way.
            unbindService(connection);
        } catch (Exception e) {
            Log.e(tag, "stopNotificationService exception " + e.getMessage());
        }
        binder = null;
        mListener = null;
    }

    /**
     * With isDevice true, the two-argument form reports a successful home network connection; the
     * one-argument form prompts to connect directly to the given SSID.
     */
    public interface AvatarWifiConnectChangeListener {

        void onWifiChanged(String ssid, boolean isDevice);

        void onWifiChanged(String ssid);
    }

    private void buildListener() {
        // The callbacks read currentActivity when they run, not when this listener is built, so
        // dialogs appear over whichever activity is current at that moment.
        avatarWifiConnectChangeListener = new AvatarWifiConnectChangeListener() {

            @Override
            public void onWifiChanged(final String ssid, final boolean isDevice) {
                try {
                    // Stored before any branch, so getNeedConnectWifi sees the SSID even when no
                    // dialog is shown.
                    needConnectWifi = ssid;
                    final String failedTitle = getResources().getString(R.string.avatar_change_network_type_setup);
                    // Non-device changes go to the one-argument form, which makes its own checks.
                    if (!isDevice) {
                        onWifiChanged(ssid);
                        return;
                    }
                    WdFileManager manger = getWdFileManager();
                    boolean isNew = false;
                    if (manger != null) {
                        Device device = manger.getAvatarDevice();
                        // isNew chooses between the two title and message resource pairs; a
                        // missing manager or device keeps the older texts.
                        if (device != null && device.isNewerAvatarVersion()) {
                            isNew = true;
                        }
                    }
                    final String title = isNew ? getResources().getString(R.string.avatar_wifi_connect_home_network_successful_title_new)
                            : getResources().getString(R.string.avatar_wifi_connect_home_network_successful_title);
                    final String message = isNew ? getResources().getString(R.string.avatar_wifi_connect_home_network_successful_new, ssid) : getResources().getString(
                            R.string.avatar_wifi_connect_home_network_successful, ssid);

                    // A dialog appears only over MyDeviceActivity or AvatarSettingsActivity, and
                    // only when the device found for that screen supports media; otherwise the
                    // call shows nothing.
                    if (null != currentActivity
                            && (currentActivity instanceof MyDeviceActivity || currentActivity instanceof AvatarSettingsActivity)) {
                        Device device = null;
                        // The device comes from the screen itself on MyDeviceActivity and from the
                        // manager on AvatarSettingsActivity.
                        if (currentActivity instanceof MyDeviceActivity) {
                            device = ((MyDeviceActivity) currentActivity).getCurrentDevice();
                        } else if (currentActivity instanceof AvatarSettingsActivity) {
                            device = mWdFileManager.getAvatarDevice();
                        }
                        if (null != device && device.isMediaSupported()) {
                            Dialog dialog = DialogUtils.getBuilder(currentActivity).setTitle(title).setMessage(message)
                                    .setPositiveButton(R.string.jump_to_setting, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the system Wi-Fi settings so the user can switch
                                    // networks; the negative button only dismisses.
                                    currentActivity.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                                }
                            }).setNegativeButton(R.string.ok, null).create();
                            // Touching outside does not cancel it, so the user must use a button.
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }
                    }
                } catch (Exception e) {
                    // Any exception in building or showing the dialog is logged and swallowed.
                    Log.e(tag, "onAvatarWifiChanged exception ", e);
                }
            }

            @Override
            public void onWifiChanged(final String ssid) {
                final String current = mWdFileManager.getNetworkManager().getWifiSSID();
                // Nothing to do when already on the requested SSID; TextUtils.equals also treats
                // two nulls as equal.
                if (TextUtils.equals(ssid, current)) {
                    return;
                }
                final String failedTitle = getResources().getString(R.string.avatar_change_network_type_setup);
                final String title = failedTitle;
                final String message = getResources().getString(R.string.avatar_wifi_connect_direct_now, ssid);

                if (null == currentActivity || !(currentActivity instanceof MyDeviceActivity || currentActivity instanceof AvatarSettingsActivity)) {
                    return;
                }
                Device device = null;
                if (currentActivity instanceof MyDeviceActivity) {
                    device = ((MyDeviceActivity) currentActivity).getCurrentDevice();
                } else if (currentActivity instanceof AvatarSettingsActivity) {
                    device = mWdFileManager.getAvatarDevice();
                }

                if (null == device || !device.isMediaSupported()) {
                    return;
                }
                // Unlike the two-argument form, only a positive button is offered.
                Dialog dialog = DialogUtils.getBuilder(currentActivity).setTitle(title).setMessage(message)
                        .setPositiveButton(R.string.jump_to_setting, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        currentActivity.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                    }
                }).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

            }
        };
    }

    public synchronized AvatarWifiConnectChangeListener GetAvatarWifiChangedListener() {
        // Synchronized lazy build; after removeAvatarWifiChangedListener, the next call builds a
        // new instance.
        if (avatarWifiConnectChangeListener == null) {
            buildListener();
        }
        return avatarWifiConnectChangeListener;
    }

    public synchronized void removeAvatarWifiChangedListener() {
        this.avatarWifiConnectChangeListener = null;
    }

    public synchronized void setCurrentActivity(final Activity activity) {
        // Activities must keep this current, because the Wi-Fi listener uses it both for the
        // instanceof checks and as the dialog's host.
        this.currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public synchronized String getNeedConnectWifi() {
        // Returns the SSID recorded by the two-argument onWifiChanged, or null after
        // cleanNeedConnectWifi.
        return needConnectWifi;
    }

    public synchronized void cleanNeedConnectWifi() {
        needConnectWifi = null;
    }

    /**
     * To record current playing page information, to keep the scan information
     * consistent with the play page.
     */
    public void setPlayingTabFragmentIndex(String pageName, String selectionKey) {
        mMediaPlayingPageName = pageName;
        mSelectionKey = selectionKey;
    }

    /**
     * @return The page name that contains the current playing page.
     */
    public String getPlayingPageName() {
        return mMediaPlayingPageName;
    }

    /**
     * @return the tab selection key for everything scanner
     */
    public String getPlayingSelectionKey() {
        return mSelectionKey;
    }

    /**
     * clean media playing info
     */
    public void cleanMediaPlayingInfo() {
        mMediaPlayingPageName = null;
        mSelectionKey = null;
    }

    // switch to the staging server
    private void switchOrionServer() {

        // Applies the staging configuration for DEFAULT_ORION_SERVER and stores the matching index
        // under orion_server_index in the default shared preferences; apply writes asynchronously.
        mWdFileManager.getConfiguration().setOrionStagingConfiguration(DEFAULT_ORION_SERVER);

        PreferenceManager
                .getDefaultSharedPreferences(this)
                .edit()
                .putString("orion_server_index", "7").apply();

    }

    public ThumbnailNetworkFetcher getThumbnailNetworkFetcher() {
        // Null until initFresco has run in onCreate.
        return mThumbnailNetworkFetcher;
    }

    private void initFresco() {
        // Image downloads go through this fetcher, which is kept for later use; downsampling lets
        // decoding shrink large images to the requested size. onCreate runs once per process, so
        // Fresco is initialized once.
        mThumbnailNetworkFetcher = new ThumbnailNetworkFetcher(this);
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this).setNetworkFetcher(mThumbnailNetworkFetcher).setDownsampleEnabled(true).build();
        Fresco.initialize(this, config);
    }

    private void preferWifiNetwork() {
        // Passes the static app context, which is null before onCreate.
        ConnectivityUtils.preferWifiNetwork(WdFilesApplication.getAppContext());
    }

    private boolean isAnalyticsEnabled() {
        // Both must hold: the user preference, false when unset, and a release build type; other
        // build types never enable analytics.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(this.getString(R.string.pref_analytics_key), false)
                && BuildConfig.BUILD_TYPE.equals("release");
    }

    public void initAnalytics() {
        // The result goes into the static WDAnalytics.isEnabled flag, so it reflects the
        // preference at the time of this call.
        WDAnalytics.isEnabled = isAnalyticsEnabled();
        if (WDAnalytics.isEnabled) {
            initCrashlytics();
            Localytics.autoIntegrate(this);
        }
    }

    public void initCrashlytics() {
        Fabric.with(this, new Crashlytics());
    }
}
