/*
 * Serves as the shared base for the app's fragment-hosting screens, covering lifecycle setup,
 * fragment transactions, keyboard control, Wi-Fi joining, firmware-upgrade prompts, storage import
 * and eject jobs, and local device login. onCreate wires the activity to the application, the file
 * manager and a connection listener. onDestroy cancels every registered AsyncLoader and detaches
 * that listener, so loaders added through addAsyncLoader live no longer than the screen. Import
 * and eject work runs on plain threads guarded by the application's mSDCardImporting and
 * mUSBImporting flags. The import listeners post their updates to the UI thread, routing each one
 * either to this activity's overridable hooks or to the application's MyDeviceActivity.
 * Soft-keyboard requests travel as Message objects to the handler field, keyed by arg1.
 */
package com.selrovik.wd2go.ui.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.ConnectionListener;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.core.impl.KorraUtilAgent;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.push.PushNotificationHandler;
import com.selrovik.wd2go.receiver.SettingsObserver;
import com.selrovik.wd2go.ui.fragment.AbstractTitleFragment;
import com.selrovik.wd2go.ui.loader.SelectLocalDeviceLoader;
import com.selrovik.wd2go.ui.thumbs.ThumbnailWorker;
import com.selrovik.wd2go.ui.widget.DeviceUpgradeDialog;
import com.selrovik.wd2go.ui.widget.ProgressDialog;
import com.selrovik.wd2go.ui.widget.UpgradeDialogFragment;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.DisplayUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @title 包含 Fragment 的 Activity 的基类
 */
public abstract class AbstractFragmentActivity extends AppCompatActivity
    implements ConnectionListener {

  /**
   * Log tag derived from this base class, so every subclass logs under the same tag.
   */
  private final static String tag = Log.getTag(AbstractFragmentActivity.class);

  /**
   * Cached application instance. onCreate fills it before calling isPhone(), because isPhone reads
   * this field.
   */
  protected WdFilesApplication mApplication;

  /**
   * Watches the accelerometer-rotation system setting. It is registered in onResume and
   * unregistered in onStop.
   */
  private SettingsObserver mSettingsObserver;
  protected InputMethodManager mInputMgr;
  protected Resources mResources;
  protected WdFileManager mWdFileManager;
  protected boolean mHideOptionsMenu;
  protected Toolbar mToolBar;
  protected AbstractTitleFragment mTitleBar;
  /**
   * Orientation read once in onCreate. The pad and portrait checks below compare against this
   * captured value.
   */
  protected int mOrientation;
  /**
   * Created lazily by changeProgressBar and then reused, because that method hides the dialog
   * instead of dismissing it.
   */
  protected ProgressDialog mProgressDialog;
  /**
   * Non-null while the full-screen firmware popup is up. Its buttons null it again, and
   * onConfigurationChanged checks it to decide whether to rebuild the upgrade prompt.
   */
  protected PopupWindow mDeviceFirmwareUpdateWindow;
  private DeviceUpgradeDialog mDeviceUpgradeDialog;

  /**
   * Public so other code can read connectivity without a call. It is seeded in onCreate from the
   * network manager and afterwards updated by onConnectionChanged.
   */
  public final AtomicBoolean mNetworkConnected = new AtomicBoolean(false);

  /**
   * Loaders owned by this screen. Access is guarded by the activity's own monitor, which
   * addAsyncLoader and onDestroy share.
   */
  private List<AsyncLoader<?, ?, ?>> mAsyncLoaders;

  /**
   * Created on the first thumbnail request by loadThumbnail.
   */
  public ThumbnailWorker mThumbnailWorker;

  /**
   * Returned by getScanResultSecurity when no known mode matches, and compared case-insensitively
   * in connectToWiFi.
   */
  public static final String OPEN = "OPEN";

  /**
   * 拦截onTouch事件，对映下面的view的所有事件处理 例如：用于弹出框后，拦截上面的title-bar事件
   */
  public View.OnTouchListener mPauseTouch = new View.OnTouchListener() {
    // Returning true consumes every touch, so a view given this listener ignores input until
    // mAllowTouch is set back.
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      return true;
    }
  };
  /**
   * 恢复设定touch事件
   */
  public View.OnTouchListener mAllowTouch = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      // Returning false lets the view's normal touch handling run.
      return false;
    }
  };

  /**
   * Callback for the login helpers. It receives the Device produced by the local-device loader
   * after the loader's own post-processing has finished.
   */
  public interface AbstractFragmentActivityListener {
    void onLocalLoginCompleted(Device device);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Setup sits in one try so that any failure is logged instead of crashing. The status-bar and
    // task-description code below the catch still runs either way.
    try {
      // 去掉标题栏
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      // requestWindowFeature must come before the window content is created, so it precedes
      // super.onCreate.
      super.onCreate(savedInstanceState);

      // init mApplication
      if (mApplication == null) {
        mApplication = (WdFilesApplication) getApplication();
      }

      // Phones are pinned to portrait, while other devices follow the system rotation setting
      // through lockOrientation4Pad.
      if (isPhone()) {
        // 手机强制竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      } else {
        lockOrientation4Pad();
      }

      if (mWdFileManager == null) {
        // Must be set before addConnectionListener below, which dereferences it.
        mWdFileManager = getWdApplication().getWdFileManager();
      }
      if (mAsyncLoaders == null) {
        mAsyncLoaders = new ArrayList<>();
      }
      if (mResources == null) {
        mResources = getResources();
      }
      mOrientation = mResources.getConfiguration().orientation;

      mWdFileManager.addConnectionListener(this);
      // Seeds the flag with the current state, because the listener only reports later changes.
      mNetworkConnected.set(mWdFileManager.getNetworkManager().hasConnectivity());

      if (mInputMgr == null) {
        mInputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      }
      if (mDeviceUpgradeDialog == null) {
        mDeviceUpgradeDialog = new DeviceUpgradeDialog(this);
      }
      if (mSettingsObserver == null) {
        mSettingsObserver = new SettingsObserver(this);
      }
    } catch (Exception e) {
      Log.e(tag, "onCreate()", e);
    }
    // Status-bar color and task description need API 21. getStatusBarColor lets a subclass pick
    // the bar color.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // set status bar color
      getWindow().setStatusBarColor(ContextCompat.getColor(this, getStatusBarColor()));

      // set task description
      Bitmap appIcon = BitmapFactory.decodeResource(getResources(),
          R.mipmap.ic_launcher_mycloud);
      setTaskDescription(new ActivityManager.TaskDescription(getString(R.string.app_name),
          appIcon,
          ContextCompat.getColor(this, R.color.light_blue_600)));
    }
  }

  /**
   * Get color of status bar, default is ao_status_bar_color, subclass has special requirements
   * needs to override this method
   */
  @ColorRes
  protected int getStatusBarColor() {
    // Default resource, returned unless a subclass overrides this hook.
    return R.color.ao_status_bar_color;
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (mApplication != null) {
      // Lets the application track which screen is in front. This runs on every resume, not only
      // the first.
      mApplication.setCurrentActivity(this);
    }
    // Registers with notifyForDescendants set to true. It is paired with the unregister in onStop,
    // not with onPause.
    if (mSettingsObserver != null) {
      // register Content Observer
      getContentResolver().registerContentObserver(Settings.System.getUriFor(
          Settings.System.ACCELEROMETER_ROTATION), true, mSettingsObserver);
    }
    PushNotificationHandler.clearPushMessage(this);
  }

  /**
   * Acts only on non-phones. An accelerometer-rotation value of 1 selects
   * SCREEN_ORIENTATION_SENSOR; any other value selects SCREEN_ORIENTATION_USER.
   */
  public void lockOrientation4Pad() {
    if (!isPhone()) {
      boolean isAutoRotate = false;
      // A missing setting leaves isAutoRotate false, so the user orientation is chosen.
      try {
        isAutoRotate = Settings.System.getInt(getContentResolver(),
            Settings.System.ACCELEROMETER_ROTATION) == 1;
      } catch (Settings.SettingNotFoundException e) {
      }
      setRequestedOrientation(
          isAutoRotate ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_USER);
    }
  }

  /** 当 Activity 视图被 destroy 的时候调用 */
  @Override
  protected void onDestroy() {
    try {
      if (Log.DEBUG.get()) {
        Log.d(tag, "--------- " + this.getClass().getSimpleName() + ".onDestroy() ---------");
      }
      // Uses the same monitor as the synchronized addAsyncLoader, so no loader can be added while
      // the list is being drained.
      synchronized (this) {
        if (mAsyncLoaders != null) {
          for (Iterator<AsyncLoader<?, ?, ?>> iterator = mAsyncLoaders.iterator();
              iterator.hasNext(); ) {
            AsyncLoader<?, ?, ?> loader = iterator.next();
            // Each loader is cancelled with interruption allowed and then removed through the
            // iterator, leaving the list empty.
            loader.cancel(true);
            iterator.remove();
          }
        }
      }
      // Detached before super.onDestroy so the file manager stops notifying this activity about
      // connection changes.
      mWdFileManager.removeConnectionListener(this);
      super.onDestroy();
    } catch (Exception e) {
      Log.e(tag, "onDestroy()", e);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Unregisters what onResume registered.
    if (mSettingsObserver != null) {
      // 注销监听
      getContentResolver().unregisterContentObserver(mSettingsObserver);
    }
  }

  /**
   * Synchronized on the activity so it cannot interleave with the cleanup in onDestroy. Before
   * onCreate has created the list, a loader is only logged as a warning and not tracked, so
   * onDestroy will not cancel it.
   */
  public synchronized void addAsyncLoader(final AsyncLoader<?, ?, ?> asyncLoader) {
    if (mAsyncLoaders != null) {
      mAsyncLoaders.add(asyncLoader);
    } else {
      Log.w(tag, "mAsyncLoaders is NULL !!!");
    }
  }

  /**
   * 在 Activity UI 线程中执行给定的任务
   */
  public void postUiThread(final Runnable task) {
    // The wrapper catches any exception from the task and logs it by message only, so a failing
    // task never reaches the UI thread's looper.
    AbstractFragmentActivity.this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          task.run();
        } catch (Exception e) {
          Log.e(tag, e.getMessage());
        }
      }
    });
  }

  /**
   * Converts dp to pixels using the application's display metrics, with no rounding. For example,
   * 16 at density 2.0 gives 32.0.
   */
  public float toPixel(int value) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
        getWdApplication().getDisplayMetrics());
  }

  public boolean isJellyBeanOrAbove() {
    return getWdApplication().isJellyBeanOrAbove();
  }

  /**
   * 设置 View 的 Visibility 属性
   * <p>
   * 防止在循环中一直 set 相同的 visibility，影响效率
   * </p>
   *
   * @param view
   * @param visibility
   */
  public void setVisibility(View view, int visibility) {
    // Null views are ignored, and the setter runs only when the value differs, so repeated calls
    // with the same value change nothing.
    if (view == null) return;
    if (view.getVisibility() != visibility) {
      view.setVisibility(visibility);
    }
  }

  public WdFilesApplication getWdApplication() {
    if (mApplication == null) {
      mApplication = (WdFilesApplication) getApplication();
    }
    return mApplication;
  }

  public WdFileManager getWdFileManager() {
    if (mWdFileManager == null) {
      mWdFileManager = getWdApplication().getWdFileManager();
    }
    return mWdFileManager;
  }

  /**
   * Puts every map entry into one transaction, replacing the fragment in each container id with
   * the mapped fragment, and commits once.
   */
  public void replaceAll(HashMap<Integer, Fragment> map) {
    Iterator<Map.Entry<Integer, Fragment>> it = map.entrySet().iterator();
    FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
    if (trans != null) {
      do {
        Map.Entry<Integer, Fragment> en = it.next();
        trans.replace(en.getKey(), en.getValue());
      } while (it.hasNext());
      // commitAllowingStateLoss lets the commit proceed even after the activity state was saved,
      // at the cost that the change may not survive a restore.
      trans.commitAllowingStateLoss();
    }
  }

  public void replaceFragment(int container, Fragment fragment) {
    FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
    if (trans != null) {
      trans.replace(container, fragment);
      trans.commitAllowingStateLoss();
    }
  }

  public void replaceFragment(int container, Fragment fragment, String tag) {
    FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
    if (trans != null) {
      trans.replace(container, fragment, tag);
      trans.commitAllowingStateLoss();
    }
  }

  /**
   * Adds the four fragments to one container in argument order within a single transaction.
   */
  public void addFragment(int container, Fragment fragment1, Fragment fragment2, Fragment fragment3,
      Fragment fragment4) {
    FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
    if (trans != null) {

      trans.add(container, fragment1);
      trans.add(container, fragment2);
      trans.add(container, fragment3);
      trans.add(container, fragment4);

      trans.commitAllowingStateLoss();
    }
  }

  public void addFragment(int container, Fragment fragment, String tag) {

    FragmentManager fm = getSupportFragmentManager();

    // Skips the add when a fragment with this tag already exists, so calling twice does not stack
    // duplicates.
    if (fm.findFragmentByTag(tag) == null) {
      FragmentTransaction trans = fm.beginTransaction();
      if (trans != null) {
        trans.add(container, fragment, tag);
        trans.commitAllowingStateLoss();
      }
    }
  }

  public void addFragment(int container, Fragment fragment, String tag,
      boolean isAnimationFromRightMostSide) {

    FragmentManager fm = getSupportFragmentManager();
    // Same duplicate-tag check as the three-argument overload, plus a slide animation chosen by
    // the flag: the right-in/out pair when true, the left-in/out pair otherwise.
    if (fm.findFragmentByTag(tag) == null) {
      FragmentTransaction trans = fm.beginTransaction();
      if (trans != null) {
        if (isAnimationFromRightMostSide) {
          trans.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out);
        } else {
          trans.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out);
        }
        trans.add(container, fragment, tag);
        trans.commitAllowingStateLoss();
      }
    }
  }

  /**
   * Shows fShow only if it is hidden and hides fHide only if it is visible. Null arguments, and
   * fragments already in the wanted state, add nothing to the transaction.
   */
  public void showFragment(Fragment fShow, Fragment fHide,
      boolean isAnimationFromRightMostSide) {

    FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
    if (trans != null) {
      if (isAnimationFromRightMostSide) {
        trans.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out);
      } else {
        trans.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out);
      }
      if (fShow != null && fShow.isHidden()) {
        trans.show(fShow);
      }
      if (fHide != null && !fHide.isHidden()) {
        trans.hide(fHide);
      }

      trans.commitAllowingStateLoss();
    }
  }

  /**
   * Shows the first fragment and hides the other three, each only when it is not null and its
   * state differs. No animation is set.
   */
  public void showFragment(Fragment fDevicesFullV, Fragment fPopupConnectTo, Fragment fPopupMenu,
      Fragment fEmailRule) {

    FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
    if (trans != null) {
      if (fDevicesFullV != null && fDevicesFullV.isHidden()) {
        trans.show(fDevicesFullV);
      }
      if (fPopupConnectTo != null && !fPopupConnectTo.isHidden()) {
        trans.hide(fPopupConnectTo);
      }
      if (fPopupMenu != null && !fPopupMenu.isHidden()) {
        trans.hide(fPopupMenu);
      }
      if (fEmailRule != null && !fEmailRule.isHidden()) {
        trans.hide(fEmailRule);
      }
      trans.commitAllowingStateLoss();
    }
  }

  /**
   * Requests the keyboard only before API 21, outside the Honeycomb 3.x range, and on models
   * outside a small filtered set. Otherwise it does nothing.
   */
  public void showSoftInput() {
    final int sdkVersion = Build.VERSION.SDK_INT;
    final String model = Build.MODEL;
    boolean bNeedAsyncCall = sdkVersion >= Build.VERSION_CODES.HONEYCOMB && sdkVersion <= Build.VERSION_CODES.HONEYCOMB_MR2;
    boolean bNeedFilter = sdkVersion == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && model.equalsIgnoreCase("Xoom") || model.equalsIgnoreCase(
        "Transformer TF101") || model.equalsIgnoreCase("GT-P7300");
    boolean bNeedInputAlways = sdkVersion >= Build.VERSION_CODES.LOLLIPOP;
    if (!bNeedInputAlways && !bNeedAsyncCall && !bNeedFilter) {
      showInputWithoutFilter();
    }
  }

  /**
   * Posts arg1 0 to the handler, which runs the keyboard toggle after the 400 ms delay on the
   * handler's thread.
   */
  public void showInputWithoutFilter() {
    Message msg = new Message();
    msg.arg1 = 0;
    handler.sendMessageDelayed(msg, 400);
  }

  /**
   * Sends arg1 1 to the handler with no delay. The handler then chooses between hiding from the
   * focused window and a toggle.
   */
  public void hideSoftInput() {
    try {
      Message msg = new Message();
      msg.arg1 = 1;
      handler.sendMessage(msg);
    } catch (Exception e) {
      Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
    }
  }

  /**
   * Hides the keyboard for the given view's window, then drops that view's focus. Any exception is
   * logged with the name of the top stack frame.
   */
  public void hideSoftInput(View childView) {
    try {
      if (childView != null && mInputMgr != null) {
        mInputMgr.hideSoftInputFromWindow(childView.getWindowToken(), 0);
      }
      childView.clearFocus();
    } catch (Exception e) {
      Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
    }
  }

  /**
   * Delegates to DisplayUtils with the cached application, which stays null until onCreate or
   * getWdApplication assigns it.
   */
  public boolean isPhone() {
    return DisplayUtils.isPhone(mApplication);
  }

  public boolean isLargePad() {
    return DisplayUtils.isLargePad(mApplication);
  }

  public boolean noActionBar() {
    return DisplayUtils.noActionBar();
  }

  /**
   * Compares against mOrientation as captured in onCreate, not the live configuration.
   */
  public boolean isLandscapePad() {
    return !isPhone() && mOrientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  public boolean isPortraitPad() {
    return !isPhone() && mOrientation == Configuration.ORIENTATION_PORTRAIT;
  }

  /**
   * True when DisplayUtils reports an action bar and the captured orientation is portrait,
   * whatever the device class.
   */
  public boolean isPortraitWithActionBar() {
    return !noActionBar() && mOrientation == Configuration.ORIENTATION_PORTRAIT;
  }

  /**
   * Title-bar callbacks. Each screen must implement back and menu, while info and share default to
   * doing nothing.
   */
  public abstract void onBackClick();

  public abstract void onMenuClick();

  public void onInfoClick() {
  }

  public void onShareClick() {
  }

  /**
   * Returns the title fragment a subclass stores in mTitleBar. This class never assigns it.
   */
  public AbstractTitleFragment getTitleBar() {
    return mTitleBar;
  }

  @Override
  public void onConnectionChanged(Boolean connect, String reason) {
    mNetworkConnected.set(connect != null);
  }

  /**
   * Rebuilds the upgrade prompt after a configuration change. The popup is dismissed, and if the
   * file manager still lists upgrade devices, showDeviceUpgradeDialog runs again to recreate the
   * prompt for the new layout.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // dismiss the device firmware update window and show the upgrade dialog again
    if (mDeviceFirmwareUpdateWindow != null) {
      mDeviceFirmwareUpdateWindow.dismiss();
      List<Device> deviceList = mWdFileManager.getUpgradeDevices();
      if (deviceList != null && !deviceList.isEmpty()) {
        showDeviceUpgradeDialog(deviceList);
      }
    }
  }

  /**
   * Joins the network whose scan-entry SSID equals selectedSSID, choosing a configuration by the
   * mode from getScanResultSecurity. Every matching scan entry is handled, so an SSID reported by
   * several access points is added once per entry. Nothing happens when the Wi-Fi service is
   * missing or there are no scan results.
   */
  public void connectToWiFi(String selectedSSID, String pinCode) {
    String security;
    // List available networks
    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(
        Context.WIFI_SERVICE);
    if (wifiManager == null) {
      return;
    }
    List<ScanResult> results = wifiManager.getScanResults();
    if (results != null && !results.isEmpty()) {
      for (ScanResult result : results) {
        if (result.SSID.equals(selectedSSID)) {
          security = getScanResultSecurity(result);
          WifiConfiguration wifiConfig = new WifiConfiguration();
          if (security.equalsIgnoreCase(OPEN)) {
            // WifiConfiguration expects SSIDs and ASCII keys wrapped in double quotes, hence the
            // added quotes here and on the keys below.
            wifiConfig.SSID = "\"" + selectedSSID + "\"";

            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

            int res = wifiManager.addNetwork(wifiConfig);
            // addNetwork returns the new network id, and enableNetwork with true asks the system
            // to connect to that network.
            wifiManager.enableNetwork(res, true);
            wifiManager.setWifiEnabled(true);
          } else if (security.equalsIgnoreCase("WEP")) {
            wifiConfig.SSID = "\"" + selectedSSID + "\"";
            // For WEP, pinCode becomes key slot 0, which is also set as the transmit key.
            wifiConfig.wepKeys[0] = "\"" + pinCode + "\"";
            wifiConfig.wepTxKeyIndex = 0;
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            int res = wifiManager.addNetwork(wifiConfig);
            wifiManager.enableNetwork(res, true);
            wifiManager.setWifiEnabled(true);
          } else {
            // All remaining modes get a WPA/WPA2 pre-shared-key setup that allows TKIP and CCMP
            // and both the RSN and WPA protocols, marked hidden-SSID and enabled. Only this branch
            // also saves the configuration.
            wifiConfig.SSID = "\"" + selectedSSID + "\"";
            wifiConfig.preSharedKey = "\"" + pinCode + "\"";
            wifiConfig.hiddenSSID = true;
            wifiConfig.status = WifiConfiguration.Status.ENABLED;
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

            int res = wifiManager.addNetwork(wifiConfig);
            wifiManager.enableNetwork(res, true);
            wifiManager.saveConfiguration();
            wifiManager.setWifiEnabled(true);
          }
        }
      }
    }
  }

  /**
   * Scans the modes from the end of the array, so EAP is checked first, then PSK, then WEP. For
   * example, "[WPA2-PSK-CCMP][ESS]" yields "PSK", and a string containing none of the three yields
   * OPEN.
   */
  public String getScanResultSecurity(ScanResult scanResult) {
    String cap = scanResult.capabilities;
    final String[] securityModes = { "WEP", "PSK", "EAP" };
    for (int i = securityModes.length - 1; i >= 0; i--) {
      if (cap.contains(securityModes[i])) {
        return securityModes[i];
      }
    }
    return OPEN;
  }

  /**
   * Stores the device id in a private preferences file. commit writes synchronously on the calling
   * thread.
   */
  public void saveLoginDeviceId(String deviceId) {
    SharedPreferences settings =
        getSharedPreferences("last_logind_evice_preference", Activity.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      editor.putString("last_login_device_id", deviceId);
      editor.commit();
    }
  }

  /**
   * Converts pixels to dp, rounding to nearest by adding 0.5 before truncation. For example, 15 px
   * at density 2.0 gives 7.5 + 0.5 = 8.
   */
  public int px2dip(float pxValue) {
    final float scale = getResources().getDisplayMetrics().density;
    return (int) (pxValue / scale + 0.5f);
  }

  /**
   * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
   */
  public int dip2px(float f) {
    // Converts dp to pixels with the same rounding. For example, 10.3 dp at density 1.5 gives
    // 15.45 + 0.5 = 15.95, truncated to 15.
    final float scale = getResources().getDisplayMetrics().density;
    return (int) (f * scale + 0.5f);
  }

  /**
   * Show ActivityFirmware update dialog if required *
   */
  public void showDeviceUpgradeDialog(final List<Device> devices) {
    // Picks one of four prompts for the given devices. The background step rebuilds the file
    // manager's selected-upgrade list from the admin devices. It then searches for an Orion device
    // with none of the sharing, legacy, avatar or Korra traits, or an avatar device below a fixed
    // firmware version that has no internet access. The UI step shows the first case that applies:
    // a toast when no admin device was selected, the full-screen popup, the avatar Wi-Fi prompt,
    // or the DeviceUpgradeDialog list.
    AsyncLoader<Void, Void, Void> task = new AsyncLoader<Void, Void, Void>(this) {
      Device deviceToUpdate = null;
      Device avatarDeviceToUpdate = null;

      @Nullable
      @Override
      protected Void doInBackground(final Void... params) {
        if (mWdFileManager != null) {
          // Cleared first so admin devices from an earlier call do not linger in the shared list.
          mWdFileManager.getSelectedUpgradeDevices().clear();
          // Add admin devices into the select firmware update list by default
          for (Device device : devices) {
            if (device.isAdmin) {
              mWdFileManager.getSelectedUpgradeDevices().add(device);
            }
          }
          for (Device device : devices) {
            if (device.isOrionDevice()
                && !device.isSharingSupported()
                && !device.isLegacyDevice()
                && !device.isAvatarDevice()
                && !device.isKorraDevice()) {
              // The first qualifying Orion device wins and the loop stops, so avatar devices later
              // in the list are never examined. An avatar match recorded earlier still loses to
              // the Orion popup.
              deviceToUpdate = device;
              break;
            }

            // Among the avatar matches seen before any break, the last one is kept.
            if (device.isAvatarDevice() && StringUtils.versionCompare(
                mWdFileManager.getDeviceAgent(device).getFirmwareVersion(device),
                "1.06.05") < 0
                && !mWdFileManager.getAvatarDeviceAgent().haveInternetAccess(device)) {
              avatarDeviceToUpdate = device;
            }
          }
        }
        return null;
      }

      @Override
      protected void onPostExecute(final Void aVoid) {
        try {
          // Closes any list dialog still open from an earlier call before deciding what to show.
          dismissDeviceUpgradeDialog();
          if (mWdFileManager != null) {
            List<Device> devicesToUpgrade = mWdFileManager.getSelectedUpgradeDevices();
            // An empty selection means no admin device was passed. For example, a list holding one
            // non-admin qualifying Orion device gives the toast, not the popup.
            if (devicesToUpgrade.isEmpty()) {
              Toast.makeText(AbstractFragmentActivity.this, R.string.firmware_not_admin,
                  Toast.LENGTH_SHORT).show();
            } else if (deviceToUpdate != null) {
              LayoutInflater layoutInflater = (LayoutInflater) AbstractFragmentActivity.this.getBaseContext()
                  .getSystemService(LAYOUT_INFLATER_SERVICE);
              View popupView = layoutInflater.inflate(R.layout.window_firmware_update, null);
              // create the popup window
              int width = ViewGroup.LayoutParams.MATCH_PARENT;
              int height = ViewGroup.LayoutParams.MATCH_PARENT;
              // The popup fills the screen and is shown centered on the decor view below.
              mDeviceFirmwareUpdateWindow =
                  new PopupWindow(popupView, width, height);

              // set the popup update button
              View btnUpdate = popupView.findViewById(R.id.button_update);

              final Device finalDeviceToUpdate = deviceToUpdate;
              btnUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  try {
                    // The update and cancel buttons both call upgradeFirmware for the chosen
                    // device, passing false here and true for cancel. Either way the popup is then
                    // dismissed and its field cleared.
                    mWdFileManager.upgradeFirmware(finalDeviceToUpdate, false, mUpgradeListener);
                  } catch (ResponseException e) {
                    Log.e(tag, e.getMessage(), e);
                  }

                  if (mDeviceFirmwareUpdateWindow != null) {
                    mDeviceFirmwareUpdateWindow.dismiss();
                    mDeviceFirmwareUpdateWindow = null;
                  }
                }
              });

              View btnCancel = popupView.findViewById(R.id.cancel);
              btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                  try {
                    mWdFileManager.upgradeFirmware(finalDeviceToUpdate, true, mUpgradeListener);
                  } catch (ResponseException e) {
                    Log.e(tag, e.getMessage(), e);
                  }
                  if (mDeviceFirmwareUpdateWindow != null) {
                    mDeviceFirmwareUpdateWindow.dismiss();
                    mDeviceFirmwareUpdateWindow = null;
                  }
                }
              });

              // show the popup window
              mDeviceFirmwareUpdateWindow.showAtLocation(getWindow().getDecorView().getRootView(),
                  Gravity.CENTER, 0, 0);
              // dismiss the exist progress dialog
              for (Iterator<AsyncLoader<?, ?, ?>> iterator = mAsyncLoaders.iterator();
                  iterator.hasNext(); ) {
                // Closes the progress dialog of each registered loader so none stays over the
                // popup.
                AsyncLoader<?, ?, ?> loader = iterator.next();
                Dialog dialog = loader.getProgressDialog();
                if (dialog != null) {
                  dialog.dismiss();
                }
              }
            } else if (avatarDeviceToUpdate != null) {

              // For the avatar case, shows a confirm dialog whose second button opens the Wi-Fi
              // settings page through the application's MyDeviceActivity.
              DialogUtils.confirm(AbstractFragmentActivity.this,
                  android.R.color.transparent,
                  getString(R.string.new_fw_available),
                  getString(R.string.avatar_fw_update_desc),
                  null,
                  new Runnable() {
                    @Override
                    public void run() {
                      mApplication.getMyDeviceActivity().doOperation(GlobalConstant.MDActivity.ACTION_DEVICE_SETTINGS_WIFI_PAGE);
                    }
                  },
                  R.string.ok,
                  R.string.wifi_settings);
            } else {
              // In the default case, the list dialog gets every selected device and reports
              // progress through mUpgradeListener.
              mDeviceUpgradeDialog.showDeviceUpgradeDialog(devicesToUpgrade, mUpgradeListener);
            }
          }
        } catch (Exception e) {
          Log.e(tag, "showDeviceUpgradeDialog", e);
        }
      }
    };

    // The task is started from the UI thread, so callers on any thread may invoke this method.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        task.execute();
      }
    });
  }

  /**
   * Closes the list dialog if it exists, logging any failure.
   */
  public void dismissDeviceUpgradeDialog() {
    try {
      // remove firmware update pop up if shown.
      if (mDeviceUpgradeDialog != null) {
        mDeviceUpgradeDialog.dismiss();
      }
    } catch (Exception e) {
      Log.e(tag, "dismissDeviceUpgradeDialog", e);
    }
  }

  /**
   * 固件升级 List 进度条监听
   */
  protected WdProgressBarListener mUpgradeListener = new WdProgressBarListener() {

    // Only a CHECK_NO_ENOUGH_SPACE status produces feedback, a toast posted to the UI thread.
    // Other failures and a null activity are ignored.
    @Override
    public boolean onFailed(WdActivity wdActivity) {
      if (wdActivity != null) {
        if (wdActivity.status == GlobalConstant.StatusCodeConstant.CHECK_NO_ENOUGH_SPACE) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(AbstractFragmentActivity.this, R.string.firmware_no_enough_space,
                  Toast.LENGTH_SHORT).show();
            }
          });
        }
      }
      return false;
    }

    @Override
    public void onTaskCountUpdate(int taskCount, WdActivity wdActivity) {

    }


    @Override
    public boolean onProgress(final WdActivity wdActivity, final long currentProgressWithinTask) {
      // Progress reaches the upgradeFirmware hook only when this is a MyDeviceActivity, or an
      // AvatarSettingsActivity that is not finishing. Other screens drop it.
      if (AbstractFragmentActivity.this instanceof MyDeviceActivity ||
          (AbstractFragmentActivity.this instanceof AvatarSettingsActivity && !isFinishing())) {
        AbstractFragmentActivity.this.runOnUiThread(new Runnable() {

          public void run() {
            upgradeFirmware(wdActivity, currentProgressWithinTask);
          }
        });
      }
      return false;
    }


    @Override
    public boolean onPrepare(WdActivity wdActivity) {
      return false;
    }

    @Override
    public boolean onCompleted(WdActivity wdActivity) {
      return false;
    }

    @Override
    public boolean onWarning(WdActivity wdActivity) {
      return false;
    }
  };

  /*For update firmware in my devices*/
  public void upgradeFirmware(final WdActivity wdActivity, final long currentProgressWithinTask) {

  }

  /*For update sd card progress*/
  public void updateSDCardFailed(WdActivity wdActivity) {
  }

  /**
   * Empty hook. The SD import listeners call it on the UI thread when this screen is an
   * AvatarSettingsActivity that is not finishing.
   */
  public void updateSDCardProgress(final WdActivity wdActivity) {
  }

  /*For update USB progress*/
  public void updateUSBFailed(WdActivity wdActivity) {
  }

  /**
   * Empty hook, the USB counterpart, called by mUSBImportListener under the same condition.
   */
  public void updateUSBProgress(final WdActivity wdActivity) {
  }

  /*Cancel import*/
  public void cancelImport(final String storageType) {
    // The cancel runs off the UI thread. It clears the importing flag for the storage type only
    // when the Korra cancel call returns true. Any storageType other than "SDCARD" is treated as
    // USB.
    Runnable run = new Runnable() {
      @Override
      public void run() {
        try {
          if (mWdFileManager != null) {
            Device avatarDevice = mWdFileManager.getAvatarDevice();
            KorraUtilAgent korraUtilAgent = new KorraUtilAgent();
            if (avatarDevice != null && avatarDevice.isKorraDevice()
                && korraUtilAgent.cancelImportTransfer(avatarDevice)) {
              if (TextUtils.equals(storageType, "SDCARD")) {
                mApplication.mSDCardImporting.set(false);
              } else {
                mApplication.mUSBImporting.set(false);
              }
            }
          }
        } catch (ResponseException e) {
          Log.e(tag, e.getMessage(), e);
        }
      }
    };

    // The flag chosen here decides whether to cancel at all. With no import marked as running, no
    // thread starts.
    boolean isErrorFlag;
    if (TextUtils.equals(storageType, "SDCARD")) {
      isErrorFlag = mApplication.mSDCardImporting.get();
    }else {
      isErrorFlag = mApplication.mUSBImporting.get();
    }
    if (isErrorFlag) {
      new Thread(run).start();
    }
  }

  /**eject card or usb storage. type are SDCARD, USB
   * */
  public void ejectStorage(final String storageType){
    // Runs on a new thread. The ejecting marker is set before the Korra eject call; on success it
    // is cleared on the UI thread and MyDeviceActivity reloads its storage view.
    Runnable r = new Runnable() {
      @Override
      public void run() {
        try {
          if (mWdFileManager != null) {
            Device avatarDevice = mWdFileManager.getAvatarDevice();
            if (avatarDevice != null && avatarDevice.isKorraDevice()) {
              updateEjectingInProgressMarker(storageType, true);
              KorraUtilAgent korraUtilAgent = new KorraUtilAgent();
              if(korraUtilAgent.ejectStorage(avatarDevice, storageType)) {
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    updateEjectingInProgressMarker(storageType, false);
                    MyDeviceActivity myDeviceActivity = mApplication.getMyDeviceActivity();
                    if (myDeviceActivity != null) {
                      myDeviceActivity.reloadAfterEjectStorage();
                    }
                  }
                });
              }
            }
          }
        } catch (Exception e) {
          Log.e(tag, "getSDCardProgress exception", e);
        }
      }
    };
    new Thread(r).start();
  }

  /*Defines a Runnable which is executed in a thread to import SD card*/
  public void importSDCard(final boolean isStarted) {
    // Korra devices with isStarted true take the Korra import path. Every other case runs the
    // avatar SD progress query.
    final Device avatarDevice = mWdFileManager != null
        ? mWdFileManager.getAvatarDevice() : null;
    if (avatarDevice != null && avatarDevice.isKorraDevice() && isStarted) {
      importSDCardForKorra();
    } else {
      Runnable runnable = new Runnable() {
        @Override
        public void run() {
          try {
            // A false return from the progress query is reported as a failure with a null
            // activity, which mImportListener handles without showing a dialog.
            if (avatarDevice != null && avatarDevice.isAvatarDevice() && !mWdFileManager.getAvatarDeviceAgent()
                .getSDCardProgress(avatarDevice, mImportListener, isStarted)) {
              mImportListener.onFailed(null);
            }
          } catch (ResponseException e) {
            WdActivity wdActivity = null;
            // Only status 400 is passed on as a WdActivity, which makes mImportListener show the
            // no-SD-card dialog. Other statuses arrive as null.
            if (e.getStatusCode() == 400) {
              wdActivity = new WdActivity(e.getStatusCode());
            }
            mImportListener.onFailed(wdActivity);
          } finally {
            // Cleared in finally so the next import can start, whatever the outcome.
            mApplication.mSDCardImporting.set(false);
          }
        }
      };
      // getAndSet makes the check and the claim one atomic step, so two quick calls start only one
      // thread.
      if (!mApplication.mSDCardImporting.getAndSet(true)) {
        new Thread(runnable).start();
      }
    }
  }

  /**
   * Get progress for korra device with terminator protocol
   */
  public void importSDCardForKorra() {

    // The inner try turns a ResponseException into an onFailed call. The outer finally releases
    // mSDCardImporting even when some other exception escapes.
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        try {
          try {
            if (mWdFileManager != null) {
              Device avatarDevice = mWdFileManager.getAvatarDevice();
              KorraUtilAgent korraUtilAgent = new KorraUtilAgent();
              // refresh
              mWdFileManager.getWdFileSystem(avatarDevice).setDirty(null);
              if (avatarDevice != null && avatarDevice.isKorraDevice()) {
                // Reports through mSDCardImportListener. A false return is reported as a failure
                // with a null activity, which that listener treats like a missing card.
                if (!korraUtilAgent.startImportAndGetProgress(avatarDevice,
                    mSDCardImportListener,
                    "sdcard")) {
                  mSDCardImportListener.onFailed(null);
                }
              }
            }
          } catch (ResponseException e) {
            WdActivity wdActivity = null;
            if (e.getStatusCode() == 400) {
              wdActivity = new WdActivity(e.getStatusCode());
            }
            mSDCardImportListener.onFailed(wdActivity);
          }
        } finally {
          mApplication.mSDCardImporting.set(false);
        }
      }
    };
    // Same one-at-a-time claim as importSDCard on the same flag, so SD imports from either path
    // exclude each other.
    if (!mApplication.mSDCardImporting.getAndSet(true)) {
      new Thread(runnable).start();
    }
  }

  /*Defines a Runnable which is executed in a thread to import External USB*/
  public void importUSB(final boolean isStarted) {
    // Mirrors importSDCardForKorra for the USB source. It is guarded by mUSBImporting and reports
    // through mUSBImportListener.
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        try {
          try {
            if (mWdFileManager != null) {
              Device avatarDevice = mWdFileManager.getAvatarDevice();
              KorraUtilAgent korraUtilAgent = new KorraUtilAgent();
              // refresh
              mWdFileManager.getWdFileSystem(avatarDevice).setDirty(null);
              if (avatarDevice != null && avatarDevice.isKorraDevice()) {
                if (!korraUtilAgent.startImportAndGetProgress(avatarDevice,
                    mUSBImportListener,
                    "usb")) {
                  mUSBImportListener.onFailed(null);
                }
              }
            }
          } catch (ResponseException e) {
            WdActivity wdActivity = null;
            if (e.getStatusCode() == 400) {
              wdActivity = new WdActivity(e.getStatusCode());
            }
            mUSBImportListener.onFailed(wdActivity);
          }
        } finally {
          mApplication.mUSBImporting.set(false);
        }
      }
    };
    if (!mApplication.mUSBImporting.getAndSet(true)) {
      new Thread(runnable).start();
    }
  }

  /**
   * Routes Korra SD import events. Each update is posted to the UI thread and goes to this
   * screen's hook when it is an AvatarSettingsActivity that is not finishing; otherwise it goes to
   * the application's MyDeviceActivity when one exists.
   */
  protected WdProgressBarListener mSDCardImportListener = new WdProgressBarListener() {
    @Override
    public void onTaskCountUpdate(int taskCount, WdActivity wdActivity) {

    }


    @Override
    public boolean onProgress(final WdActivity wdActivity, long currentProgressWithinTask) {
      AbstractFragmentActivity.this.runOnUiThread(new Runnable() {

        public void run() {
          if (AbstractFragmentActivity.this instanceof AvatarSettingsActivity
              && !isFinishing()) {
            // AvatarDevice UI update for importing
            updateSDCardProgress(wdActivity);
          } else if (mApplication.getMyDeviceActivity() != null) {
            mApplication.getMyDeviceActivity().updateSDCardProgress(wdActivity);
          }
        }
      });
      return false;
    }

    @Override
    public boolean onPrepare(WdActivity wdActivity) {
      return false;
    }

    // Completion is delivered as a final progress update through updateSDCardProgress; there is no
    // separate completion hook.
    @Override
    public boolean onCompleted(final WdActivity wdActivity) {
      AbstractFragmentActivity.this.runOnUiThread(new Runnable() {

        public void run() {
          if (AbstractFragmentActivity.this instanceof AvatarSettingsActivity
              && !isFinishing()) {
            updateSDCardProgress(wdActivity);
          } else if (mApplication.getMyDeviceActivity() != null) {
            mApplication.getMyDeviceActivity().updateSDCardProgress(wdActivity);
          }

        }
      });
      return false;
    }

    @Override
    public boolean onFailed(final WdActivity wdActivity) {
      // The flag is cleared right away on the calling thread, before the UI post, so a new import
      // can be claimed while the import thread is still unwinding.
      mApplication.mSDCardImporting.set(false);
      AbstractFragmentActivity.this.runOnUiThread(new Runnable() {
        @Override
        public void run() {

          // Warns for status 400 or a null activity. Any other status skips the dialog but still
          // reaches the failure hook.
          if (!isFinishing() &&
              (wdActivity != null && wdActivity.status == 400 ||
                  wdActivity == null)) {
            DialogUtils.alert(AbstractFragmentActivity.this,
                getString(R.string.warn),
                getString(R.string.no_sd_card),
                null);
          }
          if (AbstractFragmentActivity.this instanceof AvatarSettingsActivity
              && !isFinishing()) {
            updateSDCardFailed(wdActivity);
          } else if (mApplication.getMyDeviceActivity() != null) {
            mApplication.getMyDeviceActivity().updateSDCardFailed(wdActivity);
          }
        }
      });

      return false;
    }

    @Override
    public boolean onWarning(WdActivity wdActivity) {
      return false;
    }

  };

  /**
   * USB counterpart of mSDCardImportListener. It differs in the hooks it calls, the flag it clears
   * on failure, and the warning text.
   */
  protected WdProgressBarListener mUSBImportListener = new WdProgressBarListener() {
    @Override
    public void onTaskCountUpdate(int taskCount, WdActivity wdActivity) {

    }


    @Override
    public boolean onProgress(final WdActivity wdActivity, long currentProgressWithinTask) {
      AbstractFragmentActivity.this.runOnUiThread(new Runnable() {

        public void run() {
          if (AbstractFragmentActivity.this instanceof AvatarSettingsActivity
              && !isFinishing()) {
            updateUSBProgress(wdActivity);
          } else if (mApplication.getMyDeviceActivity() != null) {
            mApplication.getMyDeviceActivity().updateUSBProgress(wdActivity);
          }
        }
      });
      return false;
    }

    @Override
    public boolean onPrepare(WdActivity wdActivity) {
      return false;
    }

    @Override
    public boolean onCompleted(final WdActivity wdActivity) {
      AbstractFragmentActivity.this.runOnUiThread(new Runnable() {

        public void run() {
          if (AbstractFragmentActivity.this instanceof AvatarSettingsActivity
              && !isFinishing()) {
            updateUSBProgress(wdActivity);
          } else if (mApplication.getMyDeviceActivity() != null) {
            mApplication.getMyDeviceActivity().updateUSBProgress(wdActivity);
          }
        }
      });
      return false;
    }

    @Override
    public boolean onFailed(final WdActivity wdActivity) {
      // Clears mUSBImporting early, in the same way the SD listener clears its flag.
      mApplication.mUSBImporting.set(false);
      AbstractFragmentActivity.this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (!isFinishing() &&
              (wdActivity != null && wdActivity.status == 400 ||
                  wdActivity == null)) {
            DialogUtils.alert(AbstractFragmentActivity.this,
                getString(R.string.warn),
                getString(R.string.no_usb_drive_warning),
                null);
          }
          if (AbstractFragmentActivity.this instanceof AvatarSettingsActivity
              && !isFinishing()) {
            updateUSBFailed(wdActivity);
          } else if (mApplication.getMyDeviceActivity() != null) {
            mApplication.getMyDeviceActivity().updateUSBFailed(wdActivity);
          }
        }
      });

      return false;
    }

    @Override
    public boolean onWarning(WdActivity wdActivity) {
      return false;
    }

  };

  /**
   * Listener for the non-Korra SD path in importSDCard. It shares the SD hooks with
   * mSDCardImportListener, but on failure it warns only for status 400, not for a null activity.
   */
  protected WdProgressBarListener mImportListener = new WdProgressBarListener() {
    @Override
    public void onTaskCountUpdate(int taskCount, WdActivity wdActivity) {
    }


    @Override
    public boolean onProgress(final WdActivity wdActivity, long currentProgressWithinTask) {
      AbstractFragmentActivity.this.runOnUiThread(new Runnable() {
        public void run() {
          if (AbstractFragmentActivity.this instanceof AvatarSettingsActivity
              && !isFinishing()) {
            // AvatarDevice UI update for importing
            updateSDCardProgress(wdActivity);
          } else if (mApplication.getMyDeviceActivity() != null) {
            mApplication.getMyDeviceActivity().updateSDCardProgress(wdActivity);
          }
        }
      });
      return false;
    }

    @Override
    public boolean onPrepare(WdActivity wdActivity) {
      return false;
    }

    @Override
    public boolean onCompleted(final WdActivity wdActivity) {
      AbstractFragmentActivity.this.runOnUiThread(new Runnable() {

        public void run() {
          if (AbstractFragmentActivity.this instanceof AvatarSettingsActivity
              && !isFinishing()) {
            updateSDCardProgress(wdActivity);
          } else if (mApplication.getMyDeviceActivity() != null) {
            mApplication.getMyDeviceActivity().updateSDCardProgress(wdActivity);
          }
        }
      });
      return false;
    }

    @Override
    public boolean onFailed(final WdActivity wdActivity) {
      // Clears the SD flag, because this listener serves the SD path guarded by mSDCardImporting.
      mApplication.mSDCardImporting.set(false);
      AbstractFragmentActivity.this.runOnUiThread(new Runnable() {
        @Override
        public void run() {

          if (!isFinishing()) {
            // no SD card: popup a dialog
            if (wdActivity != null && wdActivity.status == 400) {
              DialogUtils.alert(AbstractFragmentActivity.this,
                  getString(R.string.no_sd_card_title),
                  getString(R.string.no_sd_card),
                  null);
            }
          }

          if (AbstractFragmentActivity.this instanceof AvatarSettingsActivity
              && !isFinishing()) {
            updateSDCardFailed(wdActivity);
          } else if (mApplication.getMyDeviceActivity() != null) {
            mApplication.getMyDeviceActivity().updateSDCardFailed(wdActivity);
          }
        }
      });
      return false;
    }

    @Override
    public boolean onWarning(WdActivity wdActivity) {
      return false;
    }

  };

  /**
   * Convenience overload that passes no completion callback.
   */
  public void localLogin() {
    localLogin(null);
  }

  /**
   * Builds a LocalDevice from the current avatar device and runs SelectLocalDeviceLoader on it.
   * With no avatar device nothing happens, and the listener is never called.
   */
  public void korraLogin(final AbstractFragmentActivityListener listener) {
    Device avatarDevice = getWdFileManager().getAvatarDevice();

    LocalDevice localDevice = null;
    if (avatarDevice != null) {
      String name = avatarDevice.getDeviceName(mApplication);
      String modelName = "My Passport Wireless Pro";
      String modelNumber = LocalDevice.mKorraModelNumbers[0];
      if (StringUtils.isEmpty(name)) {
        name = modelName;
      } else {
        // One exact device name switches to that name as the model and to the first entry of
        // mKorraPlusModelNumbers. Any other non-empty name keeps the default model and the first
        // entry of mKorraModelNumbers. An empty name is replaced by the default model name.
        if (name.equals("My Passport Wireless SSD")) {
          modelName = name;
          modelNumber = LocalDevice.mKorraPlusModelNumbers[0];
        } else {
          modelName = "My Passport Wireless Pro";
        }
      }

      String url = avatarDevice.localAddress;
      // A bare host gets the http scheme prefixed. An address that already starts with it is used
      // unchanged.
      if (!url.startsWith("http://")) {
        url = "http://" + url;
      }
      localDevice =
          new LocalDevice(name, modelName, url, avatarDevice.localUUID, modelNumber);
    }
    if (localDevice != null) {
      SelectLocalDeviceLoader loader =
          new SelectLocalDeviceLoader(AbstractFragmentActivity.this, localDevice) {
            @Override
            protected void onPostExecute(Device device) {
              // The loader's own post-processing runs first, then the listener receives the same
              // device.
              super.onPostExecute(device);
              if (listener != null) {
                listener.onLocalLoginCompleted(device);
              }
            }
          };
      loader.execute();
    }
  }

  /**
   * Works like korraLogin, but keeps the address as stored and takes the model name from the
   * device type when it has one. It shows a toast when there is no avatar device.
   */
  public void localLogin(final AbstractFragmentActivityListener listener) {
    Device avatarDevice = getWdFileManager().getAvatarDevice();
    LocalDevice localDevice = null;
    if (avatarDevice != null) {
      String name = avatarDevice.getDeviceName(mApplication);
      if (StringUtils.isEmpty(name)) {
        name = "My Passport";
      }

      String modelName = "My Passport";
      if (avatarDevice.deviceType != null
          && !StringUtils.isEmpty(avatarDevice.deviceType.modelName)) {
        modelName = avatarDevice.deviceType.modelName;
      }

      localDevice = new LocalDevice(name, modelName, avatarDevice.localAddress, avatarDevice.localUUID);
    }

    if (localDevice != null) {
      SelectLocalDeviceLoader loader =
          new SelectLocalDeviceLoader(AbstractFragmentActivity.this, localDevice) {
            @Override
            protected void onPostExecute(Device device) {
              super.onPostExecute(device);
              if (listener != null) {
                listener.onLocalLoginCompleted(device);
              }
            }
          };
      loader.execute();
    } else {
      Toast.makeText(this, getString(R.string.avatar_not_exist), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Uses the activity attached to the file, then follows the WdActivity overload.
   */
  public void loadThumbnail(WdFile wdFile, final SimpleDraweeView imageView) {
    loadThumbnail(wdFile.getWdActivity(), imageView);
  }

  /**
   * Creates the ThumbnailWorker on first use and reuses it for later loads.
   */
  public void loadThumbnail(WdActivity wdActivity, final SimpleDraweeView imageView) {
    if (mThumbnailWorker == null) {
      mThumbnailWorker = new ThumbnailWorker(mApplication);
    }
    if (mThumbnailWorker != null) {
      mThumbnailWorker.loadImage(wdActivity, imageView);
    }
  }

  /**
   * True only when both stored strings exist and are non-empty. Missing keys read as empty
   * strings.
   */
  public boolean isEmailExist() {
    boolean isExist = false;

    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

    String accountInput1 = settings.getString("wdmycloud.input1", "");
    String accountInput2 = settings.getString("wdmycloud.input2", "");

    if (!TextUtils.isEmpty(accountInput1) && !TextUtils.isEmpty(accountInput2)) {
      isExist = true;
    }

    return isExist;
  }

  /**
   * Compares the installed versionCode with the one cached in default preferences. Nothing cached
   * gives the one-argument dialog; a different cached value gives the two-argument dialog, old
   * then new; equal values return early without writing. In both dialog cases the current code is
   * stored afterwards. For example, cached "41" with installed 42 shows (41, 42) and stores "42",
   * so the next call returns early.
   */
  public void tryShowUpgradeDialog() {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

    if (settings != null) {
      String latestVersionCode = null;

      try {
        latestVersionCode = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
      } catch (PackageManager.NameNotFoundException e) {
        Log.e(tag, e.getMessage(), e);
      }

      String lastedCachedVersionCode = settings
          .getString("com.selrovik.wd2go.APP_CURRENT_VERSION_CODE", null);

      if (TextUtils.isEmpty(lastedCachedVersionCode)) { // didn't cache the
        // latest version code
        FragmentManager fm = getSupportFragmentManager();
        UpgradeDialogFragment dialog = UpgradeDialogFragment.newInstance(Integer.valueOf(latestVersionCode));
        dialog.show(fm, Log.getTag(UpgradeDialogFragment.class));
      } else {
        if (TextUtils.equals(latestVersionCode, lastedCachedVersionCode)) {
          return;
        }
        // need upgrade
        FragmentManager fm = getSupportFragmentManager();
        UpgradeDialogFragment dialog = UpgradeDialogFragment.newInstance(
            Integer.valueOf(lastedCachedVersionCode), Integer.valueOf(latestVersionCode));
        dialog.show(fm, Log.getTag(UpgradeDialogFragment.class));
      }
      settings.edit()
          .putString("com.selrovik.wd2go.APP_CURRENT_VERSION_CODE", latestVersionCode)
          .apply();
    }
  }

  /**
   * The home button behaves like the back button
   *
   * @param item
   * @return
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Home/up acts as back, and super still runs afterwards for every item.
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Only the exact values "SDCARD" and "USB" update a marker. Any other type, or the absence of a
   * MyDeviceActivity, is ignored.
   */
  private void updateEjectingInProgressMarker(final String storageType, final boolean status) {
    MyDeviceActivity myDeviceActivity = mApplication.getMyDeviceActivity();
    if (myDeviceActivity != null) {
      if (StringUtils.isEquals("SDCARD", storageType)) {
        myDeviceActivity.setSDCardEjecting(status);
      } else if (StringUtils.isEquals("USB", storageType)) {
        myDeviceActivity.setUSBEjecting(status);
      }
    }
  }

  /**
   * Created with no Looper argument, so it binds to the thread that constructs the activity and
   * runs messages there. arg1 0 toggles the keyboard; arg1 1 hides it from the focused window, or
   * toggles with HIDE_IMPLICIT_ONLY when nothing has focus. Other values are ignored.
   */
  public Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      try {
        switch (msg.arg1) {
          case 0:
            mInputMgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            break;
          case 1:
            View targetView = getCurrentFocus();
            if (targetView != null) {
              // If the input method is displayed, close it
              mInputMgr.hideSoftInputFromWindow(getCurrentFocus()
                  .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } else {
              mInputMgr.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
            break;
        }
      } catch (Exception e) {
        Log.e(tag, "handler", e);
      }
    }
  };

  /**
   * Does nothing when the activity has no support action bar.
   */
  protected void hideActionBar() {
    if (getSupportActionBar() != null) {
      getSupportActionBar().hide();
    }
  }

  /**
   * Posts to the UI thread, so it can be called from background threads. It is skipped once the
   * activity is finishing.
   */
  protected void changeProgressBar(final boolean show) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!isFinishing()) {
          if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(AbstractFragmentActivity.this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER_ONLY);
          }
          if (show) {
            mProgressDialog.show();
          } else {
            // hide keeps the dialog object so the next show reuses it.
            mProgressDialog.hide();
          }
        }
      }
    });
  }

  /**
   * Gives subclasses the instance created in onCreate, which is null if setup failed before that
   * step.
   */
  protected DeviceUpgradeDialog getDeviceUpgradeDialog() {
    return mDeviceUpgradeDialog;
  }
}
