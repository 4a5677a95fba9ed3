/*
 * Drives the screen for managing storage. It shows four sections: devices already added (tapping
 * one removes it), NAS devices found on the local network, cloud services to sign in to, and fixed
 * manual entries. onCreate fills the added section from the file manager and wires the adapters.
 * onResume starts discovery on the ScanDeviceService singleton, whose results enter the
 * application-wide mLocalDevices cache and the local adapter through refreshLocalDevice, while
 * getListOfWebServices fills the cloud list once CheckCloudDevicesLoader finishes. Headers open
 * and close with height and scale animations, and connectivity, pause and isScanning flags decide
 * when discovery restarts or events are ignored.
 */
package com.selrovik.wd2go.ui.activity;

import android.animation.ValueAnimator;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.selrovik.android.updatablelist.adapter.UpdatableAdapter;
import com.selrovik.android.updatablelist.view.UpdatableGridView;
import com.selrovik.discovery.threading.events.EventTask;
import com.selrovik.wd2go.BuildConfig;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.analytics.WDAnalytics;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceMetrics;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.model.WebService;
import com.selrovik.wd2go.notification.NotificationManager;
import com.selrovik.wd2go.service.ScanDeviceService;
import com.selrovik.wd2go.service.ScanDeviceService_multiScan;
import com.selrovik.wd2go.ui.activity.setup.AllDevicesSetupActivity;
import com.selrovik.wd2go.ui.activity.setup.BaseSetupManager;
import com.selrovik.wd2go.ui.activity.setup.DeviceFirstSetupActivity;
import com.selrovik.wd2go.ui.adapter.AddedDeviceAdapter;
import com.selrovik.wd2go.ui.adapter.LocalDeviceAdapter;
import com.selrovik.wd2go.ui.adapter.ManualDeviceAdapter;
import com.selrovik.wd2go.ui.adapter.WebDeviceAdapter;
import com.selrovik.wd2go.ui.loader.AddDropboxLoader;
import com.selrovik.wd2go.ui.loader.CheckCloudDevicesLoader;
import com.selrovik.wd2go.ui.loader.DeleteDeviceLoader;
import com.selrovik.wd2go.ui.loader.GetDeviceMetricLoader;
import com.selrovik.wd2go.ui.loader.GetDeviceTypeLoader;
import com.selrovik.wd2go.ui.loader.SelectLocalDeviceLoader;
import com.selrovik.wd2go.ui.loader.avatar.IsAcceptedEulaLoader;
import com.selrovik.wd2go.ui.widget.DeviceHScrollSelector;
import com.selrovik.wd2go.ui.widget.SwipeDismissTouchListener;
import com.selrovik.wd2go.util.AesCryptoUtils;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity which displays available devices
 */

public class AddDeviceActivity extends AbstractActivity implements ComponentCallbacks2 {

    /**
     * Log tag derived from this class, shared by every log call in the activity and its inner
     * listeners.
     */
    private final static String tag = Log.getTag(AddDeviceActivity.class);
    /**
     * Header height in pixels, read lazily from R.dimen.add_device_header_height by the show and
     * hide section methods; being static, it is shared by all instances and read only while it is
     * still zero.
     */
    private static int ADD_DEVICE_HEADER_HEIGHT = 0;

    /**
     * Filled together with itemWidth by DeviceHScrollSelector.getItemSize, and filled again when
     * the configuration changes.
     */
    public DisplayMetrics metrics = new DisplayMetrics();
    private RelativeLayout mAddDeviceLayout = null;
    public RelativeLayout mContainerAdded;

    public RelativeLayout mContainerLocal;

    private RelativeLayout mCloudDeviceGridViewGroup;
    private LinearLayout containerManual;
    public RelativeLayout mLocalDeviceGridViewGroup;
    public RelativeLayout mAlreadyAddedGridViewGroup;

    private GridView mCloudGridView;
    public GridView mLocalDeviceGridView;
    public GridView mAlreadyAddedGridView;
    private GridView mManualGridView;

    /**
     * Outer scroll view; kept invisible from onCreate until onResume reveals it after
     * ACTIVITY_TRANSITION_DELAY.
     */
    public ScrollView mVscroll;

    /**
     * Discovery service; closed and set to null on stop, on lost network and before each restart,
     * and fetched again from the singleton when discovery starts.
     */
    public ScanDeviceService mService;
    /**
     * Last SSID seen by onConnectionChanged; a switch from one non-empty value to a different one
     * closes the local section and restarts discovery.
     */
    public String mCurrentSSID = null;

    public LocalDeviceAdapter mLocalDeviceAdapter;
    public AddedDeviceAdapter mAddedDeviceAdapter;
    private ManualDeviceAdapter mManualDeviceAdapter;
    private WebDeviceAdapter mWebDeviceAdapter;

    public SwipeDismissTouchListener mTouchListener;
    public Handler mAdaptersHandler;

    /**
     * itemWidth is the column width given to every grid; mLayoutHeight is one row (item plus
     * divider) and is multiplied by the item count in adjustGridViewWidth.
     */
    public int itemWidth, mLayoutHeight;

    /**
     * Set once a local device is tapped and cleared by the add callbacks; while true, taps on
     * local, manual and cloud items are ignored.
     */
    public boolean mAddDeviceInProgress;
    /**
     * True after this screen starts another flow or finishes adding a device; onConnectionChanged
     * ignores events while it holds, and onResume clears it.
     */
    public boolean mIsPaused = false;
    /**
     * Set by localDeviceHasChange(); onBackButton turns it into a result code for the caller and
     * resets it.
     */
    public boolean localDeviceHasChange;

    /**
     * Progress timers; every use checks for null and cancels them, and showProgressBar also drops
     * the references.
     */
    private CountDownTimer mLocalDeviceProgressTimer, mTypeProgressTimer;
    /**
     * Set by onTrimMemory at TRIM_MEMORY_UI_HIDDEN and cleared in onStart; read through
     * isActivityCycleInStoppedState.
     */
    private boolean mIsActivityCycleInStoppedState;

    /**
     * Manager takes the Controller as its state listener, so onCreate builds the Controller first
     * and then the Manager.
     */
    private Manager mInternalManager;
    private Controller mInternalController;

    /**
     * Delay in milliseconds before the scroll view is shown in onResume; also used times four,
     * 2000 ms, after deleting a cloud service.
     */
    public static final int ACTIVITY_TRANSITION_DELAY = 500;
    /**
     * Message codes handled by addDeviceHandler: 5 shows a device-type error, 6 runs the local
     * device selection again.
     */
    private final static int SHOW_ERROR_MESSAGE = 5;
    private final static int SHOW_RE_ACTIVE = 6;
    /**
     * Base of the delay before the first local device enters the adapter: 1000 + 1000 / 4 = 1250
     * ms.
     */
    private static final int EXPAND_CLOUD_SECTION_DELAY = 1000;
    /**
     * Length of the header height and accordion animations in milliseconds; the zoom animations
     * take half, 150 ms.
     */
    public static final int SECTION_HEADER_ANIMATION_DURATION = 300;

    /**
     * Checks cloud reachability and then fills the cloud grid through its listener; executed again
     * on resume, on reconnect and when the last real device is deleted.
     */
    private CheckCloudDevicesLoader mCheckCloudDevicesLoader;
    /**
     * Indeterminate spinner placed in the title bar; onResume replaces it each time so only one
     * instance stays attached.
     */
    private ProgressBar mActionBarProgress;
    /**
     * True from restartDiscoveryService until stop or lost network; refreshLocalDevice drops
     * results while it is false, and onResume and onConnectionChanged skip a restart while it is
     * true.
     */
    private AtomicBoolean isScanning = new AtomicBoolean(false);

    /**
     * Builds the sections in order: already added, local, cloud, manual. An Exception inside the
     * block logs and finishes the activity, other Throwables are only logged, and the cleanup and
     * toolbar steps after the block run in every case.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            mInternalController = new Controller();
            mInternalManager = new Manager(mInternalController);

            // The window feature is requested before setContentView, which Android requires for
            // window features to take effect.
            supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            setProgressBarIndeterminateVisibility(true);
            setContentView(R.layout.add_device_pad, R.string.manage_devices_services);

            // On large tablets the right-hand pane follows the current orientation;
            // onConfigurationChanged repeats this on rotation.
            if (isLargePad()) {
                onConfigurationChangedHideRight(mOrientation);
            }

            mVscroll = (ScrollView) findViewById(R.id.v_scroll);
            mVscroll.setVisibility(View.INVISIBLE);
            // Each grid shows one column of this width, and the row height below is what
            // adjustGridViewWidth multiplies by the item count.
            itemWidth = DeviceHScrollSelector.getItemSize(this, metrics);
            mLayoutHeight = (int) getResources().getDimension(R.dimen.add_device_grid_item_height)
                    + (int) getResources().getDimension(R.dimen.add_device_grid_divider_height);

            mAddDeviceLayout = ((RelativeLayout) findViewById(R.id.add_device));

            mAlreadyAddedGridViewGroup = (RelativeLayout) findViewById(R.id.already_added_grid_view_group);
            if (mAlreadyAddedGridViewGroup != null) {
                // The added grid's adapter is tied to the grid's parent layout and uses
                // mLayoutHeight as its row size.
                mAlreadyAddedGridView = (GridView) mAlreadyAddedGridViewGroup.findViewById(R.id.gridView);
                mAddedDeviceAdapter = new AddedDeviceAdapter(this, mLayoutHeight, (RelativeLayout) mAlreadyAddedGridView.getParent(),
                        mLayoutHeight, mAdaptersHandler);

                mAlreadyAddedGridView.setAdapter(mAddedDeviceAdapter);

                // The file manager is taken from the application here when the base class has not
                // set it yet.
                if (mWdFileManager == null) {
                    mApplication = (WdFilesApplication) this.getApplication();
                    mWdFileManager = mApplication.getWdFileManager();
                }

                // Only devices that are not SD cards, not EOS models and not cloud storage appear
                // in the added section; from [SD card, EOS NAS, Dropbox, NAS] only the NAS stays.
                List<Device> devices = mWdFileManager.getDevices();
                if (devices != null && !devices.isEmpty()) {
                    List<Device> filterList = new ArrayList<Device>();
                    for (Device device : devices) {
                        if (!device.isSDCard()) {
                            boolean supportEOS = NotificationManager.getInstance(this).isEOSDevice(device.deviceType.modelNumber);
                            Log.d(tag, "Checking for Eos Devices from Already Added section " + supportEOS);
                            if (!supportEOS && !device.isCloudStorage()) {
                                filterList.add(device);
                            } else {
                                Log.d(tag, "Removed EOS device from Already added section " + device.deviceName);
                            }
                        }
                    }
                    // The filtered list goes to NotificationManager only when it holds at least
                    // one device; it is then sorted before it fills the adapter.
                    if (filterList.size() > 0) {
                        NotificationManager.getInstance(this).setDeviceList(filterList);
                    }
                    CompareUtils.sortDeviceList(filterList);
                    mAddedDeviceAdapter.addAll(filterList);
                }

                // Every item may be swiped; the item click handler here performs the removal, both
                // from the grid and from the server.
                mTouchListener = new SwipeDismissTouchListener(mAlreadyAddedGridView, new SwipeDismissTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(int position) {

                        // Returning true lets every position be swiped.
                        return true;
                    }

                    @Override
                    public void onDismiss(GridView listView, int[] reverseSortedPositions) {

                    }
                }, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                        // The position must still be inside the adapter, since its count drops
                        // while a removal animation runs.
                        if (mAddedDeviceAdapter != null && mAddedDeviceAdapter.getCount() > position) {
                            final Device deviceToRemove = mAddedDeviceAdapter.getItem(position);
                            // The item root sits two levels above the clicked view; animateRemoval
                            // finds the row's position from this view.
                            final ViewGroup itemPressed = (ViewGroup) view.getParent().getParent();
                            animateRemoval(mAlreadyAddedGridView, itemPressed);

                            // With thread support the adapter can report empty while its current
                            // count still includes the row being removed, so a current count of 1
                            // also marks the last device.
                            if (mAddedDeviceAdapter.isEmpty() &&
                                    (!mAddedDeviceAdapter.isThreadSupportEnabled() ||
                                    (mAddedDeviceAdapter.isThreadSupportEnabled() && mAddedDeviceAdapter.getCurrentCount() == 1))) {

                                // if this is the last added device or the only one, hide the already added section
                                hideSectionHeaderWithAccordionAnimationUp(mContainerAdded, mAlreadyAddedGridView,
                                        mAddedDeviceAdapter.getCount());
                            }

                            // Deletion runs with MyDeviceActivity as the loader's activity; when
                            // that activity is gone nothing is sent to the server, though the row
                            // has already been removed from the grid.
                            MyDeviceActivity myDeviceActivity = mApplication.getMyDeviceActivity();
                            if (myDeviceActivity != null) {

                                // Delete Device, Request to server
                                new DeleteDeviceLoader(myDeviceActivity) {
                                    @SuppressWarnings("unchecked")
                                    @Override
                                    protected void onPostExecute(Boolean result) {
                                        if (mActivity != null) {
                                            try {
                                                // An error stored by the loader is rethrown so the
                                                // catch below shows it as a response error.
                                                if (ex != null) {
                                                    throw ex;
                                                }

                                                List<Device> devices = mWdFileManager.getDevices();
                                                boolean isEmpty = (devices == null || devices.isEmpty());

                                                // If only the local SD card left or it is empty
                                                if (isEmpty || devices.size() == 1 && devices.get(0).isSDCard()) {
                                                    cleanCloudDevices(false);
                                                    if (mWebDeviceAdapter != null) {
                                                        mWebDeviceAdapter.close();
                                                    }
                                                    if (mCheckCloudDevicesLoader != null) {
                                                        mCheckCloudDevicesLoader.execute();
                                                    }
                                                }

                                                // The deleted device is cleared from the host and
                                                // guest slots of DeviceManager so neither keeps
                                                // referring to it.
                                                DeviceManager deviceManager = DeviceManager.getInstance();
                                                if (deviceManager.getHostDevice() != null && deviceManager.getHostDevice().equals(mDeleteDevice)) {
                                                    deviceManager.setHostDevice(null);
                                                }
                                                if (deviceManager.getGuestDevice() != null && deviceManager.getGuestDevice().equals(mDeleteDevice)) {
                                                    deviceManager.setGuestDevice(null);
                                                }

                                                // The result goes back to MyDeviceActivity with the
                                                // loader's device list, the deleted device and its
                                                // isLoginDevice flag.
                                                mActivity.onDeleteDeviceSuccessful(mDevices, mDeleteDevice, isLoginDevice);

                                            } catch (Exception e) {
                                                mActivity.showResponseError(new ResponseException(e));
                                            }
                                        }
                                    }
                                }.execute(deviceToRemove);

                                // A positive service type marks a cloud service; for any other
                                // device local discovery restarts while the cached local devices
                                // are kept.
                                int cloudServiceType = WebDeviceAdapter.convertDeviceTypeNameToServiceType(deviceToRemove.deviceType.typeName);

                                boolean isCloudSrvc = cloudServiceType > 0;

                                if (isCloudSrvc) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    }, ACTIVITY_TRANSITION_DELAY * 4);
                                } else {
                                    restartDiscoveryService(false);
                                }
                            } else {
                                Log.d(tag, "MyDeviceActivity is empty");
                            }
                        }
                    }
                });

                mAlreadyAddedGridView.setOnTouchListener(mTouchListener);
            } else {
                Log.d(tag, "mAlreadyAddedGridViewGroup is empty");
            }

            // Local section: the grid is tagged so showViewWithAccordionAnimationUp can tell it
            // apart, and the adapters handler is created here.
            mLocalDeviceGridViewGroup = (RelativeLayout) findViewById(R.id.localDeviceGridViewGroup);
            if (mLocalDeviceGridViewGroup != null) {
                mLocalDeviceGridView = (GridView) mLocalDeviceGridViewGroup.findViewById(R.id.gridView);
                if (mLocalDeviceGridView != null) {
                    mLocalDeviceGridView.setOnItemClickListener(onLocalDeviceItemClickListener);
                    mLocalDeviceGridView.setTag("LocalDeviceGridView");
                } else {
                    Log.d(tag, "mLocalDeviceGridView is empty");
                }

                mAdaptersHandler = new Handler();
                // The local adapter works on the grid's parent layout and posts through
                // mAdaptersHandler.
                mLocalDeviceAdapter = new LocalDeviceAdapter(this, mLayoutHeight, (RelativeLayout) mLocalDeviceGridView.getParent(),
                        mLayoutHeight, mAdaptersHandler);
                
                mLocalDeviceGridView.setAdapter(mLocalDeviceAdapter);
            } else {
                Log.d(tag, "mLocalDeviceGridViewGroup is empty");
            }

            // Cloud services, listed once CheckCloudDevicesLoader finds the internet reachable
            mCloudDeviceGridViewGroup = (RelativeLayout) findViewById(R.id.cloudDeviceGridViewGroup);
            // The cloud grid stays hidden until the loader finishes; its listener then shows the
            // section only while at least one service not yet added remains.
            mCloudGridView = (GridView) mCloudDeviceGridViewGroup.findViewById(R.id.gridView);
            mCloudGridView.setOnItemClickListener(onWebServiceItemClickListener);
            mWebDeviceAdapter = new WebDeviceAdapter(this, mLayoutHeight, (RelativeLayout) mCloudGridView.getParent(),
                    mLayoutHeight, mAdaptersHandler);
            mCloudGridView.setAdapter(mWebDeviceAdapter);
            mCheckCloudDevicesLoader = new CheckCloudDevicesLoader(this, mVscroll, new CheckCloudDevicesLoader.CheckCloudDevicesLoaderListener() {
                @Override
                public void onLoadFinished() {
                    mWebDeviceAdapter.setWebServiceList(getListOfWebServices(true));
                    // Visibility follows the adapter: services left means shown, none left means
                    // GONE.
                    cleanCloudDevices(!mWebDeviceAdapter.isEmpty());
                    adjustGridViewWidth(mCloudGridView, mWebDeviceAdapter);
                }
            });

            // BuildManualDeviceManualGridView 
            mManualGridView = (GridView) findViewById(R.id.manual_grid_view);
            // The manual grid uses the base class handler; its three entries are added later by
            // openManualSection.
            mManualDeviceAdapter = new ManualDeviceAdapter(this, mLayoutHeight, (RelativeLayout) mManualGridView.getParent(), mLayoutHeight, handler);
            mManualGridView.setAdapter(mManualDeviceAdapter);
            mManualGridView.setOnItemClickListener(onManualItemClickListener);

            // These containers are what the show and hide section methods animate; the grids
            // inside them only change visibility.
            mContainerAdded = (RelativeLayout) findViewById(R.id.container_added);
            mContainerLocal = (RelativeLayout) findViewById(R.id.container_local);
            containerManual = (LinearLayout) findViewById(R.id.container_manual);
            
            // Set layout dynamic
            if (!mAddedDeviceAdapter.isEmpty()) {
                showSectionHeaderWithAccordionAnimationDown(mContainerAdded, mAlreadyAddedGridView);
            }

            View localDeviceView = findViewById(R.id.local_device_title);
            if (localDeviceView != null) {
                localDeviceView.setSelected(true);
            }

            mApplication.setAddDeviceActivity(this);
            mVscroll.smoothScrollTo(0, 0);

            // Start to discover devices
            mService = ScanDeviceService.getInstance();
            new GetDeviceTypeLoader(this).execute();

        } catch (Exception e) {
            Log.e(tag, "onCreate", e);
            finish();
        } catch (Throwable e) {
            Log.e(tag, "onCreate", e);
        }

        // Each creation starts with the local section hidden and the shared local cache and
        // adapter empty, so local entries come only from the discovery started in onResume.
        setVisibility(mContainerLocal, View.GONE);
        mApplication.mLocalDevices.clear();

        if (mLocalDeviceAdapter != null) {
            mLocalDeviceAdapter.clear();
            mLocalDeviceAdapter.notifyDataSetChanged();
        }
        // The toolbar becomes the support action bar with an up arrow; its home item leads to
        // onBackButton through onOptionsItemSelected.
        mToolBar = (Toolbar) findViewById(R.id.title_bar);
        setSupportActionBar(mToolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Reveals the screen, rebuilds the title-bar spinner, reopens sections, starts discovery when
     * online and not scanning, then reports no network or runs the cloud check.
     */
    @Override
    protected void onResume() {
        try {
            super.onResume();
            // Clearing the pause flag lets onConnectionChanged act on events again.
            mIsPaused = false;

            // The scroll view appears 500 ms after resume, while the sections below are already
            // being laid out.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mVscroll.setVisibility(View.VISIBLE);
                }
            }, ACTIVITY_TRANSITION_DELAY);
            
            // The spinner from a previous resume is removed before a new one is inflated, so
            // repeated resumes do not stack spinners in the title bar.
            RelativeLayout bar = (RelativeLayout) findViewById(R.id.title_bar_fragment_container);
            if (bar != null && mActionBarProgress != null) {
                bar.removeView(mActionBarProgress);
            }
            // The new spinner is aligned to the right edge and centred vertically in the title bar
            // container.
            mActionBarProgress = (ProgressBar) getLayoutInflater().inflate(R.layout.progressbar_plain, null);
            if (mActionBarProgress != null) {
                mActionBarProgress.setIndeterminate(true);
                setVisibility(mActionBarProgress, View.VISIBLE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                mActionBarProgress.setLayoutParams(params);
                if (bar != null) {
                    bar.addView(mActionBarProgress);
                }
            }

            // The local grid is resized only when the shared cache already holds devices.
            if (mApplication.mLocalDevices != null && !mApplication.mLocalDevices.isEmpty()) {
                adjustGridViewWidth(mLocalDeviceGridView, mLocalDeviceAdapter);
            }
            
            if (!mAddedDeviceAdapter.isEmpty()) {
                openAddedSection();
            }

            // Manual Adding Section Title setup
            openManualSection();

            // restartDiscoveryService(true) empties the cached local devices first; the isScanning
            // check keeps a running scan from being restarted.
            if (mWdFileManager.getNetworkManager().hasConnectivity()) {
                if (!isScanning.get()) {
                    restartDiscoveryService(true);
                }
            }
            
            if (mWdFileManager != null) {
                // Offline: the connect error is shown and the spinner hidden. On a mobile network
                // the spinner is hidden too, but the cloud check still runs.
                if (!mNetworkConnected.get()) {
                    showNetworkConnectError(getResources().getString(R.string.UnableToConnectToInternet));
                    showNoWDDeviceInLocal();
                } else {
                    if(mWdFileManager.isMobileNetwork()) {
                        showNoWDDeviceInLocal();
                    }

                    if (mCheckCloudDevicesLoader != null) {
                        mCheckCloudDevicesLoader.execute();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
        // The swipe listener state is reset on every resume.
        if (mTouchListener != null) {
            mTouchListener.reset();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared here and set again by onTrimMemory when the UI is hidden.
        mIsActivityCycleInStoppedState = false;
    }

    @Override
    protected void onStop() {
        // Discovery stops with the screen; clearing isScanning lets the next onResume start it
        // again.
        try {
            if (mService != null) {
                mService.closeDmc();
                mService = null;
            }
            isScanning.set(false);
            // Dialogs owned by this activity are removed before the base class stops.
            DialogUtils.removeDialog(this);
            super.onStop();
        } catch (Exception e) {
            Log.i(tag, e.getMessage(), e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mTouchListener != null) {
            mTouchListener.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        mCurrentSSID = null;
        DialogUtils.removeDialog(this);
        super.onDestroy();
    }

    /**
     * Shows the title-bar spinner and cancels both progress timers, dropping the references so
     * later null checks skip them.
     */
    private void showProgressBar() {
        // Show Progress Bar
        if (mActionBarProgress != null) {
            setVisibility(mActionBarProgress, View.VISIBLE);
        }
        // Cancel Local Device Timer
        if (mLocalDeviceProgressTimer != null) {
            mLocalDeviceProgressTimer.cancel();
            mLocalDeviceProgressTimer = null;
        }
        // Cancel Device Type Timer
        if (mTypeProgressTimer != null) {
            mTypeProgressTimer.cancel();
            mTypeProgressTimer = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        isPhone();
    }

    /**
     * Handle item click in grid view
     */
    private AdapterView.OnItemClickListener onLocalDeviceItemClickListener = new AdapterView.OnItemClickListener() {

        // Adds a tapped local device. A regular NAS goes through SelectLocalDeviceLoader; an
        // Avatar or Korra device gets a Device built from its discovered data and goes through
        // IsAcceptedEulaLoader. Both end in onLoadDeviceAddFinished and clear
        // mAddDeviceInProgress.
        @SuppressWarnings("rawtypes")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // Only one add may run at a time; the flag is set after the loader starts and cleared
            // in its callback.
            if (mAddDeviceInProgress) {
                return;
            }
            try {
                // Taps are ignored while the shared cache is empty, such as right after it was
                // cleared for a new scan.
                if (mApplication.mLocalDevices == null || mApplication.mLocalDevices.size() == 0) {
                    return;
                }
                final LocalDeviceAdapter.ViewHolder localDeviceHolder = (LocalDeviceAdapter.ViewHolder) view.getTag();
                if (localDeviceHolder != null) {
                    final LocalDevice localDevice = localDeviceHolder.localDevice;
                    // A device already marked active does nothing when tapped.
                    if (localDevice != null && !localDevice.isActivedDevice) {
                        if (!localDevice.isAvatarDevice() && !localDevice.isKorraDevice()) {
                            SelectLocalDeviceLoader loader = new SelectLocalDeviceLoader(AddDeviceActivity.this, localDevice, null) {
                                @Override
                                protected void onPostExecute(Device device) {
                                    super.onPostExecute(device);
                                    // From here on onConnectionChanged ignores events until the
                                    // next onResume.
                                    mIsPaused = true;
                                    onLoadDeviceAddFinished(localDeviceHolder, device);
                                    mAddDeviceInProgress = false;
                                }
                            };
                            loader.setShowProgress(false); // don't show any progress info currently
                            loader.execute();
                        } else {
                            // The Device is filled by hand: type looked up by the local type
                            // constant, with Korra Plus separate from Korra, then id, address,
                            // UUID and credentials; userName fills both the user id and the user
                            // name.
                            final Device device = new Device();
                            device.deviceName = localDevice.getName();

                            if (localDevice.isAvatarDevice()) {
                                device.deviceType = mWdFileManager.getDeviceType(LocalDevice.DEVICE_TYPE_AVATAR);
                            } else if (localDevice.isKorraDevice()) {
                                if (localDevice.getDeviceType() == LocalDevice.DEVICE_TYPE_KORRA_PLUS) {
                                    device.deviceType = mWdFileManager.getDeviceType(LocalDevice.DEVICE_TYPE_KORRA_PLUS);
                                } else {
                                    device.deviceType = mWdFileManager.getDeviceType(LocalDevice.DEVICE_TYPE_KORRA);
                                }

                                // The Korra device is stored in the file manager; onActivityResult
                                // reads it back to go on to first setup.
                                mWdFileManager.setKorraDevice(localDevice);
                            }

                            device.orionDeviceId = localDevice.orionDeviceId;
                            device.deviceTypeId = device.deviceType.id;
                            device.localAddress = localDevice.getHost();
                            device.localUUID = localDevice.getUuid();
                            device.deviceUserId = localDevice.userName;
                            device.deviceUserName = localDevice.userName;
                            device.deviceUserAuth = localDevice.password;
                            IsAcceptedEulaLoader acceptEulaLoader = new IsAcceptedEulaLoader(
                                    AddDeviceActivity.this, localDevice, device, new IsAcceptedEulaLoader.IsAcceptedEulaLoaderListener() {

                                        @Override
                                        public void onLoadFinished() {
                                            mIsPaused = true;
                                            onLoadDeviceAddFinished(localDeviceHolder, device);
                                            mAddDeviceInProgress = false;
                                        }
                                    });
                            acceptEulaLoader.execute();
                        }
                        // While the loader runs, the badge is hidden and a spinner zooms in from
                        // 40% to full size in 150 ms.
                        localDeviceHolder.deviceBadgeView.setVisibility(View.GONE);
                        localDeviceHolder.progressBar.setVisibility(View.VISIBLE);
                        
                        Animation zoomInAnimation = getZoomInAnimation();
                        localDeviceHolder.progressBar.startAnimation(zoomInAnimation);
                        
                        mAddDeviceInProgress = true;
                        // The adapter is told which row was tapped so it can track the row while
                        // the add runs.
                        mLocalDeviceAdapter.setTappedItemPosition(position);
                    } 
                }
            } catch (Exception e) {
                Log.e(tag, "local device item click", e);
            }
        }
    };

    /**
     * pre-populated items with manual type icons
     */
    private AdapterView.OnItemClickListener onManualItemClickListener = new AdapterView.OnItemClickListener() {

        // Position 0 opens the Avatar manual flow; every other position, 1 and 2 of the three
        // fixed entries, opens the Korra manual flow.
        @SuppressWarnings("rawtypes")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mAddDeviceInProgress) {
                return;
            }
            try {
                Class targetClass;
                if (position == 0) {
                    targetClass = AddAvatarManualActivity.class;
                } else {
                    targetClass = AddKorraManualActivity.class;
                }
                Intent intent = new Intent(AddDeviceActivity.this, targetClass);
                startActivity(intent);
                // mIsPaused keeps onConnectionChanged from reacting while the other screen is in
                // front.
                mIsPaused = true;
            } catch (Exception e) {
                Log.e(tag, "web service item click", e);
            }
        }
    };

    /**
     * Starts the sign-in of the tapped cloud service
     */
    private AdapterView.OnItemClickListener onWebServiceItemClickListener = new AdapterView.OnItemClickListener() {

        // Chooses the action by the tapped item's service type. WEB_SERVICE_CLOUD goes to the
        // sign-in page and Dropbox runs AddDropboxLoader with a generated cloud device, both
        // returning without setting mIsPaused; Google Drive, SKY_DRIVE and Box open their own
        // screens, and any other type opens the Baidu screen.
        @SuppressWarnings("rawtypes")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mAddDeviceInProgress) {
                return;
            }
            try {
                Class targetClass;
                switch (mWebDeviceAdapter.getItem(position).webServicType) {
                case WebService.WEB_SERVICE_CLOUD:
                    goToSignInPage();
                    return;
                case WebService.WEB_SERVICE_DROP_BOX:
                    new AddDropboxLoader(AddDeviceActivity.this).execute(mWdFileManager.generateCloudDevice("Dropbox"));
                    return;
                case WebService.WEB_SERVICE_GOOGLE_DRIVE:
                    targetClass = AddGoogleDriveActivity.class;
                    break;
                case WebService.WEB_SERVICE_SKY_DRIVE:
                    targetClass = AddSkyDriveActivity.class;
                    break;
                case WebService.WEB_SERVICE_BOX:
                    targetClass = AddBoxActivity.class;
                    break;
                default:
                    targetClass = AddBaiduNetdiskActivity.class;
                    break;
                }
                startActivity(new Intent(AddDeviceActivity.this, targetClass));
                mIsPaused = true;
            } catch (Exception e) {
                Log.e(tag, "web service item click", e);
            }
        }
    };
    /**
     * Handles the two message codes; msg.obj is a String for code 5 and a LocalDevice for code 6,
     * an empty string or null device ends the message without action, and other codes are ignored.
     */
    private Handler addDeviceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                case SHOW_ERROR_MESSAGE:
                    String deviceType = (String) msg.obj;
                    if (!TextUtils.isEmpty(deviceType)) {
                        showDeviceTypeErrorMessage(deviceType);
                    }
                    break;
                case SHOW_RE_ACTIVE:
                    LocalDevice device = (LocalDevice) msg.obj;
                    if (device != null) {
                        new SelectLocalDeviceLoader(AddDeviceActivity.this, device).execute();
                    }
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                Log.e(tag, "handler", e);
            }
        }
    };

    /**
     * Rebuilds the local grid from the shared cache on the UI thread: the header opens, the
     * adapter is cleared and refilled so no device shows twice, and all four grids are resized to
     * their counts.
     */
    private void buildLocalDeviceGridView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                showSectionHeaderWithAccordionAnimationDown(mContainerLocal, mLocalDeviceGridView);

                // don't show duplicates, clear all mLocalDeviceAdapter when Loading finished
                if (mLocalDeviceAdapter != null) {
                    if (!mLocalDeviceAdapter.isEmpty()) {
                        mLocalDeviceAdapter.clear();
                    }

                    if (mApplication.mLocalDevices != null && !mApplication.mLocalDevices.isEmpty()) {
                        mLocalDeviceAdapter.addAll(mApplication.mLocalDevices);
                    }
                }

                adjustGridViewWidth(mAlreadyAddedGridView, mAddedDeviceAdapter);
                adjustGridViewWidth(mLocalDeviceGridView, mLocalDeviceAdapter);
                adjustGridViewWidth(mCloudGridView, mWebDeviceAdapter);
                adjustGridViewWidth(mManualGridView, mManualDeviceAdapter);
            }
        });
    }

    /**
     * Acts only while not paused. Connected: a switch between two known SSIDs closes the local
     * section and restarts discovery, a first SSID is only stored, then the spinner, manual grid
     * and cloud check refresh. Disconnected: discovery stops, the local section closes, timers
     * stop, the spinner hides and the connect error is shown.
     */
    @Override
    public void onConnectionChanged(Boolean networkConnected, String ssid) {
        super.onConnectionChanged(networkConnected, ssid);
        if (mIsPaused) {
            return;
        }
        try {
            if (networkConnected != null && networkConnected) {

                // With mCurrentSSID A and ssid B discovery restarts; with mCurrentSSID null and
                // ssid A only A is stored below.
                if (!TextUtils.isEmpty(mCurrentSSID) && !TextUtils.equals(mCurrentSSID, ssid)) {

                    // Change to WiFi from Mobile Network or WiFi SSID changing
                    closeLocalAndWebSections();

                    if (!isScanning.get()) {
                        restartDiscoveryService(true);
                    }
                }

                if (!TextUtils.equals(mCurrentSSID, ssid)) {
                    mCurrentSSID = ssid;
                }

                // to avoid error 
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        try {

                            // Showing the spinner also cancels both timers before the manual grid
                            // and cloud check are refreshed.
                            showProgressBar();

                            // build GridView dynamically to fill the content
                            buildDeviceTypeManualGridView();
                            
                            if (mCheckCloudDevicesLoader != null) {
                                mCheckCloudDevicesLoader.execute();
                            }

                        } catch (Exception e) {
                            Log.e(tag, e.getMessage(), e);
                        } catch (Throwable e) {
                            Log.e(tag, e.getMessage(), e);
                        }

                    }
                });
            } else {
                // Stopping the service and clearing isScanning lets the next connect or resume
                // start a fresh scan.
                if (mService != null) {
                    isScanning.set(false);
                    mService.closeDmc();
                    mService = null;
                }

                closeLocalAndWebSections();

                // to avoid error 
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        try {

                            // Only the timers are cancelled here; their references stay, unlike in
                            // showProgressBar.
                            if (mLocalDeviceProgressTimer != null) {
                                mLocalDeviceProgressTimer.cancel();
                            }
                            if (mActionBarProgress != null) {
                                hideViewWithZoomOutAnimation(mActionBarProgress);
                            }
                            if (mTypeProgressTimer != null) {
                                mTypeProgressTimer.cancel();
                            }

                            showNetworkConnectError(getResources().getString(R.string.UnableToConnectToInternet));

                        } catch (Exception e) {
                            Log.e(tag, e.getMessage(), e);
                        } catch (Throwable e) {
                            Log.e(tag, e.getMessage(), e);
                        }

                    }
                });
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    /**
     * Closes the local adapter and collapses the local section only; the cloud section is not
     * touched here.
     */
    public void closeLocalAndWebSections() {

        if (null != mLocalDeviceAdapter) {
            // The count is read before close so the collapse waits 350 ms for each row that was
            // shown.
            int count = mLocalDeviceAdapter.getCount();
            mLocalDeviceAdapter.close(); // Close all devices
            hideSectionHeaderWithAccordionAnimationUp(mContainerLocal, mLocalDeviceGridView, count);
        }
    }

    /**
     * For Manual Section
     */
    private void openManualSection() {

        showSectionHeaderWithAccordionAnimationDown(containerManual, mManualGridView);

        // add manual items to adapter
        if (mManualDeviceAdapter.isEmpty()) {
            List<String> manualDeviceList = Arrays.asList(new String[] { "Bulk_object_1", "Bulk_object_2", "Bulk_object_3" });
            mManualDeviceAdapter.addAll(manualDeviceList);
        }
        buildDeviceTypeManualGridView();
    }

    private void openAddedSection() {
        showSectionHeaderWithAccordionAnimationDown(mContainerAdded, mAlreadyAddedGridView);
        adjustGridViewWidth(mAlreadyAddedGridView, mAddedDeviceAdapter);
    }

    private void buildDeviceTypeManualGridView() {
        adjustGridViewWidth(mManualGridView, mManualDeviceAdapter);
    }

    /**
     * Sizes a grid to one column of itemWidth and a height of count times mLayoutHeight; with a 90
     * px row, 3 items give 270 px and 0 items give 0 px.
     */
    public void adjustGridViewWidth(GridView gridView, BaseAdapter adapter) {
        // Changing to one in order to align with the already added section
        int colCnt = 1;
        int width = itemWidth;

        int cnt = 1;
        
        // A null adapter counts as one row; an UpdatableAdapter with thread support reports
        // through getCurrentCount instead of getCount.
        if (adapter == null) {
            cnt = 1;
        } else if(adapter instanceof UpdatableAdapter) {
            UpdatableAdapter updatableAdapter = (UpdatableAdapter) adapter;
            if(updatableAdapter.isThreadSupportEnabled()) {
                cnt = updatableAdapter.getCurrentCount();
            } else {
                cnt = adapter.getCount();
            }
        } else {
            cnt = adapter.getCount();
        }
        
        int height = cnt * mLayoutHeight;
        // Returns early for a null grid or when the height already matches, which also avoids
        // resetting the adapter.
        if (gridView == null || height == gridView.getHeight()) {
            return;
        }
        
        if (gridView.getVisibility() != View.VISIBLE) {
            setVisibility(gridView, View.VISIBLE);
        }

        ViewGroup.LayoutParams layoutParams;
        // The layout params type must match the parent layout: a RelativeLayout parent gets
        // RelativeLayout params, any other parent LinearLayout params.
        if (gridView.getParent() != null && gridView.getParent() instanceof RelativeLayout) {
            layoutParams = new RelativeLayout.LayoutParams(width, height);
        } else {
            layoutParams = new LinearLayout.LayoutParams(width, height);
        }
        gridView.setLayoutParams(layoutParams);
        gridView.setGravity(Gravity.FILL);
        gridView.setVerticalScrollBarEnabled(false);
        gridView.setVerticalSpacing(0);
        gridView.setNumColumns(colCnt);
        gridView.setColumnWidth(itemWidth);
        // Setting the adapter again makes the grid rebuild its rows at the new size.
        gridView.setAdapter(adapter);
    }
    
    /**
     * Continues a Korra add after a returned activity. The UUID extra selects the stored device,
     * which becomes both host and guest when it is a Korra device; analytics fire and first setup
     * opens on its Korra auto-backup page, replacing this screen. Any exception is logged and the
     * screen stays.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Nothing happens unless a Korra device was stored by the local item click.
            LocalDevice korraDevice = mWdFileManager.getKorraDevice();
            if (korraDevice != null && korraDevice.isKorraDevice()) {
                String uuid = data.getStringExtra("com.selrovik.android.extra.KORRA_DEVICE_UUID");

                DatabaseAgent databaseAgent = getWdFileManager().getDatabaseAgent();
                Device device = databaseAgent.getDeviceById(uuid);
                
                if (device != null && device.isKorraDevice()) {
                    DeviceManager.getInstance().setHostDevice(device);
                    DeviceManager.getInstance().setGuestDevice(device);
                }

                fireAnalyticsForPassportDevices(device);

                Intent intent = new Intent(this, DeviceFirstSetupActivity.class);
                // CLEAR_TOP closes screens above an existing first setup activity, and finish
                // removes this screen before the slide transition is applied.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_PAGE",
                        "com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_AUTO_BACKUP_FOR_KORRA");
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_left_in_medium, R.anim.slide_left_out_medium);
            }
        } catch (Exception e) {
            Log.e(tag, "onActivityResult", e);
        }
    }

    /**
     * Fetches device metrics, then logs a SignInType event with model name and number, the count
     * of Avatar and Korra devices, connection mode and firmware, and records in preferences that
     * the model was collected.
     */
    public void fireAnalyticsForPassportDevices(final Device newDevice) {
        new GetDeviceMetricLoader(AddDeviceActivity.this, newDevice) {
            @Override
            protected void onPostExecute(DeviceMetrics deviceMetrics) {
                super.onPostExecute(deviceMetrics);

                Map<String, String> attributes = new HashMap<String, String>();
                attributes.put("SignInType", "Local");

                if (newDevice != null) {
                    attributes.put("DeviceType", newDevice.deviceType.modelName);
                    attributes.put("DeviceModelNumber", newDevice.deviceType.modelNumber);
                }

                List<Device> devices = getWdFileManager().getDevices();

                // Example: devices [Korra, Avatar, NAS] give DeviceCount 2; a null list leaves
                // DeviceCount out.
                if (devices != null) {
                    int countAvtOrKorraDev = 0;
                    for (Device item : devices) {
                        if (item.isAvatarDevice() || item.isKorraDevice()) {
                            countAvtOrKorraDev++;
                        }
                    }
                    attributes.put("DeviceCount", String.valueOf(countAvtOrKorraDev));
                }
                attributes.put("UserID","PASSPORT");

                attributes.put("ConnectionMode", deviceMetrics.getConnectionMode());
                attributes.put("FirmwareVersion", deviceMetrics.getFirmware());
                WDAnalytics.logEvent("SignInType", attributes);

                // The preference is written only while the loader still has an activity.
                if (mActivity != null) {
                    SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(mActivity);
                    shared.edit()
                            .putBoolean(mActivity.getString(R.string.analytics_collected_model), true)
                            .apply();
                }

            }
        }.execute();

    }

    /**
     * Hides the row spinner; a device returned by the loader is then passed to
     * Manager.addNasToMyCloudAccount through the Controller, and a null device stops here.
     */
    private void onLoadDeviceAddFinished(final LocalDeviceAdapter.ViewHolder localDeviceHolder, Device device) {

        localDeviceHolder.progressBar.setVisibility(View.GONE);

        if (device != null) {
            mInternalController.addNasToMyCloudAccount(device);
        }
    }

    public void localDeviceHasChange() {
        localDeviceHasChange = true;
    }

    // Back button
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle the back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // condition: when no device and no signed-in user exist, go to setup page.
            try {
                onBackButton();
            } catch (Exception e) {
                Log.i(tag, e.getMessage(), e);
            }
            // Back is always consumed, even when onBackButton throws, so the system never finishes
            // the activity by itself here.
            return true;
        }
        // Only Back is consumed here; other keys keep their default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackClick() {
        onBackButton();
    }

    /**
     * Leaves the screen. With no real device and no session, the sign-in page opens and
     * MyDeviceActivity finishes too. Then a pending device change sets the result, the flag
     * resets, and the activity finishes with the setup slide transition.
     */
    public void onBackButton() {

        boolean noDevice = true;
        List<Device> devices = mWdFileManager.getDevices();
        boolean isEmpty = (devices == null || devices.isEmpty());
        // If only the local SD card exists
        if (!isEmpty) {
            // Example: [SD card] gives true, [SD card, NAS] gives false, and an empty or null list
            // keeps true.
            noDevice = devices.size() == 1 && devices.get(0).isSDCard();
        }

        // Not valid session
        SharedPreferences preferences = mWdFileManager.getConfiguration().getDefaultSharedPreferences();
        // The stored preference value is decrypted, and an empty result counts as no session.
        String u = AesCryptoUtils.decrypt(preferences.getString("wdmycloud.input1", ""));
        boolean isNoSession = TextUtils.isEmpty(u);

        if (noDevice && isNoSession) {
            goToSignInPage();

            // Finish previous Activity
            MyDeviceActivity myDeviceActivity = mApplication.getMyDeviceActivity();
            if (myDeviceActivity != null) {
                myDeviceActivity.finish();
            }
        }
        // notify the caller of any device changes
        if (localDeviceHasChange) {
            setResult(11);
        }
        localDeviceHasChange = false;

        // The setup slide transition is set before finishing, and applies to this screen's exit.
        overridePendingTransition(R.anim.push_right_in_setup, R.anim.push_right_out_setup);
        finish();
    }

    @Override
    public void onMenuClick() {
    }

    /**
     * Hides the title-bar spinner with a zoom-out and cancels the local timer;
     * hideViewWithZoomOutAnimation skips a null spinner.
     */
    public void showNoWDDeviceInLocal() {
        // Hide Progress Bar
        try {
            if (mLocalDeviceProgressTimer != null) {
                mLocalDeviceProgressTimer.cancel();
            }
            hideViewWithZoomOutAnimation(mActionBarProgress);
        } catch (Exception localException) {
            Log.e(tag, localException.getMessage(), localException);
        }
    }

    /**
     * Display error message while adding selected device type
     * 
     * @param deviceTypeName
     */
    private void showDeviceTypeErrorMessage(String deviceTypeName) {
        try {

            // Only the type timer is cancelled; the cloud section is hidden only when the cloud
            // adapter holds nothing.
            if (mTypeProgressTimer != null) {
                mTypeProgressTimer.cancel();
            }

            // If currently empty
            if (mWebDeviceAdapter.isEmpty()) {
                cleanCloudDevices(false);
            }
        } catch (Exception localException) {
            Log.e(tag, localException.getMessage(), localException);
        }
    }

    /**
     * Network connection error callback
     */
    public void showNetworkConnectError(String message) {
        // Hide Progress Bar
        try {
            if (mTypeProgressTimer != null) {
                mTypeProgressTimer.cancel();
            }
        } catch (Exception localException) {
            Log.e(tag, localException.getMessage(), localException);
        }
    }

    /**
     * Shows or hides the cloud device section
     */
    public void cleanCloudDevices(boolean visible) {
        // Only toggles the cloud section between VISIBLE and GONE; the adapter content is kept.
        setVisibility(mCloudDeviceGridViewGroup, visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Drops the device from the shared cache on the calling thread, then rebuilds the local grid
     * on the UI thread and hides the spinner once the cache is empty.
     */
    public void removeLocalDevice(LocalDevice localDevice) {
        mApplication.mLocalDevices.remove(localDevice);
        
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // buildLocalDeviceGridView posts its own work to the UI thread, so the rebuild
                    // runs after this runnable returns.
                    buildLocalDeviceGridView();

                    if (mApplication.mLocalDevices.size() < 1) {
                        // Hide Progress Bar
                        showNoWDDeviceInLocal();
                    }
                } catch (Exception e) {
                    Log.i(tag, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Takes each discovered device while a scan runs. A device is cached and shown only if it is
     * not cached yet and not active, unless this is a DeviceFirstSetupActivity, which also accepts
     * active ones.
     */
    public void refreshLocalDevice(final LocalDevice localDevice) {
        if (!isScanning.get()) {
            return;
        }
        // Duplicate or dismissed device, then do nothing
        if (!mApplication.mLocalDevices.contains(localDevice) && (localDevice.isActivedDevice == false || this instanceof DeviceFirstSetupActivity)) {
            mApplication.mLocalDevices.add(localDevice);

            // The first device waits 1250 ms, EXPAND_CLOUD_SECTION_DELAY plus a quarter, before
            // entering the empty adapter; later devices are added at once.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    // The listener resizes the grid after each add finishes.
                    mLocalDeviceAdapter.setListener(new UpdatableAdapter.UpdatableAdapterListener() {
                        @Override
                        public void onAddFinished() {
                            adjustGridViewWidth(mLocalDeviceGridView, mLocalDeviceAdapter);
                        }
                    });

                    // EOS models stay in the cache but are never shown in the grid.
                    boolean isEosDevice = NotificationManager.getInstance(AddDeviceActivity.this).isEOSDevice(localDevice.getModelNumber());
                    if (!isEosDevice) {
                        mLocalDeviceAdapter.add(localDevice);
                    } else {
                        Log.d(tag, "Removed local EOS device " + localDevice.getDeviceModelName());
                    }

                    // show local devices section if the adapter just got one elem
                    if (mLocalDeviceAdapter.isEmpty() &&
                            (!mLocalDeviceAdapter.isThreadSupportEnabled() || mLocalDeviceAdapter.getCurrentCount() == 1)) {

                        showSectionHeaderWithAccordionAnimationDown(mContainerLocal, mLocalDeviceGridView);
                    }

                }
            }, mLocalDeviceAdapter.isEmpty() ? (EXPAND_CLOUD_SECTION_DELAY + (EXPAND_CLOUD_SECTION_DELAY / 4)) : 0);

        }
    }

    /**
     * Add device successed, go to my device page
     */
    @Override
    public void gotoDeviceActivity() {
        // CLEAR_TOP returns to an existing MyDeviceActivity by closing screens above it, and this
        // screen finishes.
        Intent intent = new Intent(this, MyDeviceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Item width depends on screen size, so after the right pane is adjusted it is recomputed
        // and the local, cloud and manual grids are resized; open swipe menus close.
        super.onConfigurationChanged(newConfig);
        if (isLargePad()) {
            onConfigurationChangedHideRight(newConfig.orientation);
        }

        // Close open deletion menu
        if (mTouchListener != null) {
            mTouchListener.reset();
        }
        itemWidth = DeviceHScrollSelector.getItemSize(this, metrics);
        adjustGridViewWidth(mLocalDeviceGridView, mLocalDeviceAdapter);
        adjustGridViewWidth(mCloudGridView, mWebDeviceAdapter);
        adjustGridViewWidth(mManualGridView, mManualDeviceAdapter);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Home runs the same path as Back; as the only case it needs no break, and the super
            // call still runs afterward.
            onBackButton();
        }
        return super.onOptionsItemSelected(item);
    }

    public Animation getAnimation() {
        // Loaded from the application context, so each call returns a new animation instance.
        return AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_add_device_container_in);
    }
    
    public Animation getZoomInAnimation() {
        // Scales from 40% to 100% around the centre in 150 ms, SECTION_HEADER_ANIMATION_DURATION
        // divided by 2.
        ScaleAnimation zoomInAnimation = new ScaleAnimation(0.4f, 1.0f, 0.4f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
        zoomInAnimation.setDuration(SECTION_HEADER_ANIMATION_DURATION / 2);
        return zoomInAnimation;
    }
    
    public Animation getZoomOutAnimation() {
        // Reverse of the zoom-in: from 100% down to 40% around the centre in 150 ms.
        ScaleAnimation zoomOutAnimation = new ScaleAnimation(1.0f, 0.4f, 1.0f, 0.4f, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
        zoomOutAnimation.setDuration(SECTION_HEADER_ANIMATION_DURATION / 2);
        return zoomOutAnimation;
    }

    public Animation getAccordeonAnimationDown() {
        // Grows vertically from 0 to full height, pivoted on the top edge, in 300 ms; width stays
        // at full scale.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
        scaleAnimation.setDuration(SECTION_HEADER_ANIMATION_DURATION);
        return scaleAnimation;
    }

    public Animation getAccordeonAnimationUp() {
        // Shrinks vertically from full height to 0 toward the top edge in 300 ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        scaleAnimation.setDuration(SECTION_HEADER_ANIMATION_DURATION);
        return scaleAnimation;
    }

    /**
     * zoom out and hide view
     */
    private void hideViewWithZoomOutAnimation(final View view) {
        // The view is set GONE only when the zoom-out ends, so it stays drawn while shrinking; a
        // null view is ignored.
        if (view != null) {

            Animation zoomInAnimation = getZoomOutAnimation();
            zoomInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(view, View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            view.startAnimation(zoomInAnimation);
        }
    }

    /**
     * Opens a section header. Unless the container already has the header height, its layout
     * height animates from 0 to that height in 300 ms, set directly before Honeycomb, and a
     * vertical scale runs on top. An already open header is only made visible and its parent laid
     * out again.
     */
    public void showSectionHeaderWithAccordionAnimationDown(final ViewGroup container, final GridView gridView) {

        if (ADD_DEVICE_HEADER_HEIGHT == 0) {
            ADD_DEVICE_HEADER_HEIGHT = (int) getResources().getDimension(R.dimen.add_device_header_height);
        }

        // An unequal height means the header is closed or still collapsing, so the full grow runs
        // again from 0.
        if (container != null && container.getHeight() != ADD_DEVICE_HEADER_HEIGHT) {
            final ViewGroup.LayoutParams layoutParams1 = container.getLayoutParams();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                // Each frame writes the animated value into the container's layout height and
                // requests layout, so the sections below move along with it.
                ValueAnimator va = ValueAnimator.ofInt(0, ADD_DEVICE_HEADER_HEIGHT);
                int mDuration = SECTION_HEADER_ANIMATION_DURATION;
                va.setDuration(mDuration);
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Integer value = (Integer) animation.getAnimatedValue();
                        if (value != null && layoutParams1 != null) {
                            layoutParams1.height = value;
                            container.requestLayout();
                        }
                    }
                });
                
                // Container and grid become visible before the animator starts, so the first frame
                // already draws at height 0.
                setVisibility(container, View.VISIBLE);
                setVisibility(gridView, View.VISIBLE);
                
                va.start();
            } else {
                layoutParams1.height = ADD_DEVICE_HEADER_HEIGHT;
                setVisibility(container, View.VISIBLE);
                setVisibility(gridView, View.VISIBLE);
            }
           
            showViewWithAccordionAnimationDown(container);
            
        } else {
            setVisibility(container, View.VISIBLE);
            container.getParent().requestLayout();
        }
    }

    /**
     * accordion animation
     * 
     * @param container
     * @param gridView 
     */
    public void hideSectionHeaderWithAccordionAnimationUp(final ViewGroup container, final GridView gridView, int visibleGridRowCount) {
        
        // Collapses a header after 350 ms per row, so 3 rows wait 1050 ms for the row removal to
        // finish. From Honeycomb on the height animates to 0 and the grid hides at once, leaving
        // the container to showViewWithAccordionAnimationUp; earlier versions set height 0 and
        // hide both at once.
        if (ADD_DEVICE_HEADER_HEIGHT == 0) {
            ADD_DEVICE_HEADER_HEIGHT = (int) getResources().getDimension(R.dimen.add_device_header_height);
        }

        if (container == null) {
            return;
        }

        final ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    ValueAnimator va = ValueAnimator.ofInt(ADD_DEVICE_HEADER_HEIGHT, 0);
                    int mDuration = SECTION_HEADER_ANIMATION_DURATION;
                    va.setDuration(mDuration);
                    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            Integer value = (Integer) animation.getAnimatedValue();
                            if (value != null && layoutParams != null) {
                                layoutParams.height = value;
                                container.requestLayout();
                            }
                        }
                    });
                    
                    va.start();
                    
                    // The grid hides as soon as the height animation starts, while the container
                    // keeps shrinking.
                    setVisibility(gridView, View.GONE);
                } else {
                    layoutParams.height = 0;
                    container.requestLayout();
                    setVisibility(container, View.GONE);
                    setVisibility(gridView, View.GONE);
                }
                
                // The shrink-to-top scale runs after the height change, and its end decides
                // whether the container stays visible.
                showViewWithAccordionAnimationUp(container, gridView);
            }
        };
        
        // wait for the rows to be removed before collapsing the header
        handler.postDelayed(runnable, visibleGridRowCount * 350);
    }

    /**
     * @param view
     */
    private void showViewWithAccordionAnimationDown(View view) {
        // Makes the view visible and runs the vertical grow-in scale on it.
        if (view != null) {
            setVisibility(view, View.VISIBLE);
            view.startAnimation(getAccordeonAnimationDown());
        }
    }

    /**
     * @param view
     * @param gridView 
     */
    private void showViewWithAccordionAnimationUp(final View view, final GridView gridView) {
        // After the shrink ends the container is hidden only when its grid has no child views. For
        // a tagged grid, while the local grid keeps its tag, a local adapter with devices reopens
        // the header, so devices that arrived during the collapse are shown again.
        if (view != null) {
            Animation animation = getAccordeonAnimationUp();
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    
                    if (gridView.getChildCount() == 0) {
                        setVisibility(view, View.GONE);
                    }
                    
                    if (gridView.getTag() != null && "LocalDeviceGridView".equals(mLocalDeviceGridView.getTag())) {
                        if (mLocalDeviceAdapter.getCurrentCount() > 0) {
                            showSectionHeaderWithAccordionAnimationDown((ViewGroup) view, gridView);
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            view.startAnimation(animation);
        }
    }

    /**
     * Returning web service list.
     *
     * @param filterAdded if true, services that are already added are left out
     * @return
     */
    private List<WebService> getListOfWebServices(boolean filterAdded) {
        // Builds services in display order: Google Drive, Baidu, Dropbox, SKY_DRIVE, then
        // WEB_SERVICE_CLOUD when the EOS flag is off and isEmailExist() is false. With
        // filterAdded, services whose device id is already in the database are dropped, and
        // without a file manager or database every service is dropped.
        List<WebService> list = new ArrayList<WebService>();

        // Google
        list.add(new WebService(WebService.WEB_SERVICE_GOOGLE_DRIVE, "Google Drive", R.drawable.ic_google_drive));

        Locale locale = Locale.getDefault();

        // Baidu is listed for a simplified or traditional Chinese locale outside the jp flavor, or
        // whenever the show.allclouds preference is true.
        boolean isFlavorJp = "jp".equals(BuildConfig.FLAVOR);
        // Baidu
        boolean isChinese = locale != null && (locale.equals(Locale.SIMPLIFIED_CHINESE)
                || locale.equals(Locale.TRADITIONAL_CHINESE)) && !isFlavorJp;

        String accountString = getString(R.string.baidu_netdisk_chinese_name);
        String providerString = getString(R.string.one_drive);


        // Traditional Chinese picks the traditional Baidu name; every other case keeps the
        // simplified name.
        if (isChinese) {
            if (locale.equals(Locale.SIMPLIFIED_CHINESE)) {
                accountString = getString(R.string.baidu_netdisk_chinese_name);
            } else if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
                accountString = getString(R.string.baidu_netdisk_chinese_traditional_name);
            }
        }

        boolean isShowAllClouds = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show.allclouds", false);

        if(isChinese || isShowAllClouds){
            list.add(new WebService(WebService.WEB_SERVICE_BAIDU_NETDISK, accountString, R.drawable.ic_baidu_netdisk));
        }

        // Dropbox
        list.add(new WebService(WebService.WEB_SERVICE_DROP_BOX, "Dropbox", R.drawable.ic_dropbox));

        // OneDrive
        list.add(new WebService(WebService.WEB_SERVICE_SKY_DRIVE, providerString, R.drawable.ic_skydrive));

        if (!getWdFileManager().getConfiguration().getEOSEnabledFlag() && !isEmailExist()) {
            // WD MyCloud
            list.add(new WebService(WebService.WEB_SERVICE_CLOUD, DeviceType.TYPE_WDMYCLOUD, R.drawable.ic_add_wd_my_cloud));
        }

        // Example: a zh_CN locale with Dropbox already added gives Google Drive, Baidu and
        // SKY_DRIVE, plus WEB_SERVICE_CLOUD when its conditions hold.
        if (filterAdded) {
            List<WebService> filterList = new ArrayList<WebService>();
            for (WebService webService : list) {
                WdFileManager wdFileManager = getWdFileManager();
                if (wdFileManager != null) {
                    DatabaseAgent db = wdFileManager.getDatabaseAgent();
                    if (db != null) {
                        boolean isAdded = db.getDeviceById(WebDeviceAdapter.convertServiceTypeToDeviceTypeId(webService.webServicType)) != null;

                        if (!isAdded) {
                            filterList.add(webService);
                        }
                    }
                }
            }
            return filterList;
        } else {
            return list;
        }

    }

    /**
     * Callback, refresh Web section when deleting cloud device
     * 
     * @param webServicType
     */
    private void refreshWebSection(int webServicType) {
        // Recreates the entry for one service type and appends it to the cloud grid.
        // WEB_SERVICE_CLOUD is added only when isEmailExist() is false, the Baidu label follows
        // the locale with no flavor check, and an unknown type adds nothing.
        WebService ws = null;
        switch (webServicType) {
        case WebService.WEB_SERVICE_GOOGLE_DRIVE:
            ws = new WebService(WebService.WEB_SERVICE_GOOGLE_DRIVE, "Google Drive", R.drawable.ic_google_drive);
            break;
        case WebService.WEB_SERVICE_DROP_BOX:
            ws = new WebService(WebService.WEB_SERVICE_DROP_BOX, "Dropbox", R.drawable.ic_dropbox);
            break;
        case WebService.WEB_SERVICE_CLOUD:
            if (!isEmailExist()) {
                ws = new WebService(WebService.WEB_SERVICE_CLOUD, DeviceType.TYPE_WDMYCLOUD, R.drawable.ic_add_wd_my_cloud);
            }
            break;
        case WebService.WEB_SERVICE_SKY_DRIVE:
            String providerString = getString(R.string.one_drive);
            ws = new WebService(WebService.WEB_SERVICE_SKY_DRIVE, providerString, R.drawable.ic_skydrive);
            break;
        case WebService.WEB_SERVICE_BAIDU_NETDISK:
            Locale locale = Locale.getDefault();
            boolean isChinese = locale != null && (locale.equals(Locale.SIMPLIFIED_CHINESE) || locale.equals(Locale.TRADITIONAL_CHINESE));
            String accName = getString(R.string.baidu_netdisk_chinese_name);

            if (isChinese) {
                if (locale.equals(Locale.SIMPLIFIED_CHINESE)) {
                    accName = getString(R.string.baidu_netdisk_chinese_name);
                } else if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
                    accName = getString(R.string.baidu_netdisk_chinese_traditional_name);
                }
            }
            ws = new WebService(WebService.WEB_SERVICE_BAIDU_NETDISK, accName, R.drawable.ic_baidu_netdisk);
            break;
        default:
            break;
        }

        if (ws != null) {
            mWebDeviceAdapter.add(ws);
            adjustGridViewWidth(mCloudGridView, mWebDeviceAdapter);
        }
    }
    
    /**
     * Animates the removal of an item from the already added grid view
     */
    public void animateRemoval(final GridView grid, final View viewToDelete) {
        // Removes the tapped row with a slide effect. Tops of the other visible rows are recorded,
        // the device leaves the adapter, and each row whose top changed is lifted into the grid's
        // parent, stretched over the rows below and brought to front, then removed after a delay.
        // mLockedPosition holds the dismissed position until then; any Throwable is printed.
        try {
            int firstVisiblePosition = grid.getFirstVisiblePosition();
            HashMap<Long, Integer> _itemIdTopMap = new HashMap<Long, Integer>();
            // Tops are keyed by item id, not position, so they can be matched after positions
            // shift.
            for (int i = 0; i < grid.getChildCount(); ++i) {
                View child = grid.getChildAt(i);
                if (child != viewToDelete) {
                    int position = firstVisiblePosition + i;
                    long itemId = mAddedDeviceAdapter.getItemId(position);
                    _itemIdTopMap.put(itemId, child.getTop());
                }
            }

            HashMap<Integer, Map.Entry<Integer, Integer>> mChildViewTopValueHashMap = new HashMap<Integer, Map.Entry<Integer, Integer>>();
    
            int positionToDismiss = grid.getPositionForView(viewToDelete);
    
            // From the dismissed position on, childIndex runs one ahead of i, pairing each later
            // row with the child one slot below. A changed top stores the top and its delta; a row
            // with no recorded top stores its own height as delta.
            for (int i = 0, childIndex = 0; i < grid.getChildCount(); i++, childIndex++) {
                if (i == positionToDismiss) {
                    childIndex++;
                }
    
                View child = grid.getChildAt(childIndex);
                if (child != null) {
                    long itemId = mAddedDeviceAdapter.getItemId(firstVisiblePosition + i);
                    Integer startTop = _itemIdTopMap.get(itemId);
                    int top = child.getTop();
    
                    if (startTop != null) {
                        if (startTop != top) {
                            int delta = top - startTop;
                            mChildViewTopValueHashMap.put(childIndex, new AbstractMap.SimpleEntry<Integer, Integer>(top, delta));
                        }
                    } else { // New View Added, coming from the other side of the screen.
                        int delta = child.getHeight();
                        mChildViewTopValueHashMap.put(childIndex, new AbstractMap.SimpleEntry<Integer, Integer>(top, delta));
                    }
                }
            }

            // The view tagged backgroundView inside the dismissed row moves out to the grid's
            // grandparent, at the row's x and at row height times position for y, so it stays on
            // screen while the row disappears.
            final View _l_lyt_detail_item = grid.getChildAt(positionToDismiss).findViewWithTag("backgroundView");

            RelativeLayout vg = (RelativeLayout) grid.getChildAt(positionToDismiss).getParent().getParent();

            float x = grid.getChildAt(positionToDismiss).getX();
            float y = (float) grid.getChildAt(positionToDismiss).getHeight() * positionToDismiss;

            if (_l_lyt_detail_item != null) {
                RelativeLayout l_lyt_detail_content = (RelativeLayout) _l_lyt_detail_item.getParent();
                if (l_lyt_detail_content != null) {
                    l_lyt_detail_content.removeView(_l_lyt_detail_item);
                }
            }
            
            mAddedDeviceAdapter.remove(mAddedDeviceAdapter.getItem(positionToDismiss));

            if (_l_lyt_detail_item != null) {
                _l_lyt_detail_item.setX(x);
                _l_lyt_detail_item.setY(y);
                if (vg != null) {
                    vg.addView(_l_lyt_detail_item);
                }
            }

            final Map<Integer, View> allViewToAnimate = new HashMap<Integer, View>(mChildViewTopValueHashMap.size());
            for(Map.Entry<Integer, Map.Entry<Integer, Integer>> entry : mChildViewTopValueHashMap.entrySet()) {
                int key = entry.getKey();
                View value = grid.getChildAt(key);
                allViewToAnimate.put(key, value);
            }
            mAddedDeviceAdapter.mLockedPosition = positionToDismiss;

            final Set<Map.Entry<Integer, View>> set = allViewToAnimate.entrySet();
            if (set != null && !set.isEmpty()) {

                List<Map.Entry<Integer, View>> list = new ArrayList<Map.Entry<Integer, View>> (set);
                // Rows are handled top to bottom by child index.
                Collections.sort(list, new Comparator<Map.Entry<Integer, View>>() {

                    @Override
                    public int compare(Map.Entry<Integer, View> first, Map.Entry<Integer, View> second) {
                        return (first.getKey() > second.getKey()) ? 1 : (first.getKey() == second.getKey()) ? 0 : -1;
                    }
                });


                for (Map.Entry<Integer, View> entry : list) {

                    final View viewForAnimation = entry.getValue();

                    // The view is detached with removeViewInLayout and added to the grid's parent,
                    // so it can be drawn above the grid.
                    UpdatableGridView parent = (UpdatableGridView) viewForAnimation.getParent();
                    ViewGroup pv = null;
                    if (parent != null) {
                        pv = (ViewGroup) parent.getParent();
                        parent.removeViewInLayout(viewForAnimation);
                    }
                    final ViewGroup finalVg = pv;
                    final View finalViewWithTempOpacity;
                    int key = entry.getKey();

                    // diff counts the animated rows below this one: with 3 rows to animate and the
                    // key one past the dismissed position, diff = 3 - 1 = 2, so the view is 3 rows
                    // tall, bottom aligned, with 2 rows of bottom padding.
                    int diff = allViewToAnimate.size() - (key - positionToDismiss);

                    RelativeLayout.LayoutParams mLP = new RelativeLayout.LayoutParams(viewForAnimation.getWidth(), viewForAnimation.getHeight()
                            + viewForAnimation.getHeight() * diff);

                    mLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    viewForAnimation.setPadding(0,0,0,diff * viewForAnimation.getHeight());
                    if (pv != null) {
                        pv.addView(viewForAnimation, mLP);
                    }

                    viewForAnimation.bringToFront();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        viewForAnimation.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }

                    // The row right below the dismissed one gets the screen background colour,
                    // turned back to transparent when its runnable runs.
                    if (key == positionToDismiss + 1) {
                        viewForAnimation.setBackgroundColor(getResources().getColor(R.color.device_management_background));
                        finalViewWithTempOpacity = viewForAnimation;
                    } else {
                        finalViewWithTempOpacity = null;
                    }

                    // Devices matched by FileUtils.isSamsungDevice on KitKat drop the lifted views
                    // back at once; all others wait 350 ms.
                    long animationDelay = (FileUtils.isSamsungDevice() && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) ? 0 : 350;
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            // Cleanup: the lifted view leaves the overlay, the lock is released,
                            // the adapter redraws and the moved background view is removed.
                            if (finalVg != null) {
                                finalVg.removeView(viewForAnimation);
                            }

                            mAddedDeviceAdapter.mLockedPosition = -1;
                            mAddedDeviceAdapter.notifyDataSetChanged();
                            grid.requestLayout();

                            if (_l_lyt_detail_item != null)  {
                                ViewGroup parent = (ViewGroup) _l_lyt_detail_item.getParent();
                                if (parent != null) {
                                    parent.removeView(_l_lyt_detail_item);
                                }
                            }

                            if (finalViewWithTempOpacity != null) {
                                finalViewWithTempOpacity.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                            }
                        }
                    }, animationDelay);
                }
            }
            mTouchListener.reset();
            _itemIdTopMap.clear();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    
    }
    
    /**
     * @param reInitAdapter if true, the cached local device list is cleared before scanning again.
     */
    public void restartDiscoveryService(boolean reInitAdapter) {
        // Stops any current discovery and starts a new one on the ScanDeviceService singleton,
        // optionally emptying the shared cache first. isScanning is set before the service opens,
        // so refreshLocalDevice accepts its results.
        if (reInitAdapter && mApplication != null && mApplication.mLocalDevices != null) {
            mApplication.mLocalDevices.clear();
        }
        
        if (mService != null) {
            mService.closeDmc();
            mService = null;
        }
        
        isScanning.set(true);

        // mService is always null at this point after the block above, so the singleton is fetched
        // again.
        if (mService == null) {
            mService = ScanDeviceService.getInstance();
        }

        final AddDeviceActivity addDeviceActivity = this;

        // When discovery finishes, the spinner hides on the UI thread, and with no local devices
        // listed showNoWDDeviceInLocal also cancels the local timer.
        mService.FinishedEvent.AddListener(new EventTask<ScanDeviceService_multiScan.DiscoveryFinishedArgs>() {
            @Override
            public void run(ScanDeviceService_multiScan.DiscoveryFinishedArgs args) {

                addDeviceActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // Hide Progress Bar
                        if (mActionBarProgress != null) {
                            hideViewWithZoomOutAnimation(mActionBarProgress);
                        }
                        if (mLocalDeviceAdapter == null || mLocalDeviceAdapter.getCount() == 0) {
                            // after discovery completing, empty local device hide progress label
                            showNoWDDeviceInLocal();
                        }
                    }
                });
            }
        });

        // Start discovery
        mService.openDmc(mApplication);
    }

    public boolean isActivityCycleInStoppedState() {
        return mIsActivityCycleInStoppedState;
    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onTrimMemory(int level) {

        // Only TRIM_MEMORY_UI_HIDDEN marks the activity as stopped; other levels leave the flag as
        // it is.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            mIsActivityCycleInStoppedState = true;
        }
    }

    private void goToSignInPage() {
        Intent intent = new Intent();
        // NEW_TASK with CLEAR_TASK starts the setup screen as the root of a fresh task, closing
        // every other activity in this task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setClass(this, AllDevicesSetupActivity.class);
        startActivity(intent);
    }

    private void showOS5EnabledPage() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setClass(this, MyCloudOS5Activity.class);
        startActivity(intent);
    }

    public class Manager extends BaseSetupManager<BaseSetupManager.BaseManagerStateListener, AddDeviceActivity> {

        /**
         * Binds the setup manager to this activity and makes the given listener, the Controller,
         * receive its callbacks.
         */
        public Manager(BaseSetupManager.BaseManagerStateListener listener) {
            super(AddDeviceActivity.this);

            mStateListener = listener;
        }
    }

    public class Controller implements BaseSetupManager.BaseManagerStateListener {

        @Override
        public void onCreateAccountResponse(boolean isEOSDevice) {

        }

        @Override
        public void onRequestUpdateDeviceInfoFromCsResponse() {

        }

        @Override
        public void onRefreshEmailDevicesResponse(List<Device> devices, String responseCode, String mesasge) {

        }

        /**
         * Forwards the device to the Manager created in onCreate.
         */
        public void addNasToMyCloudAccount(Device device) {
            mInternalManager.addNasToMyCloudAccount(device);
        }

        @Override
        public void onAddNasToMyCloudAccountResponse(Device device, Boolean added) {

            String warnMsg = "Unable to add device to mycloud.com account";
            Log.w(tag, warnMsg);
        }

    }
}
