/*
 * Base fragment for the device settings screens. It holds shared key and value constants, the host
 * activity captured in onActivityCreated, an optional view flipper of sub-pages and the main page
 * view. Subclasses set mFlipper and mMain while building their views. The navigation methods then
 * flip between children with left or right slide animations and ask the activity to change its
 * title. onHiddenChanged shows or hides mMain through the activity, and changeProgressBar posts a
 * show or hide of a lazily created spinner dialog to the UI thread.
 */
package com.selrovik.wd2go.ui.fragment.avatar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.AbstractAvatarActivity;
import com.selrovik.wd2go.ui.activity.AvatarSettingsActivity;
import com.selrovik.wd2go.ui.widget.CustomViewFlipper;
import com.selrovik.wd2go.ui.widget.ProgressDialog;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public abstract class AbstractAvatarFragment extends Fragment {
    /**
     * Keys and values shared by the subclasses. In the shown code, DEVICE_NAME, ADMIN_PASSWORD and
     * KORRA_DEVICE are used as argument bundle keys.
     */
    public static final String DEVICE_NAME = "Device Name";
    
    public static final String IS_KORRA = "Is Korra";
    
    public static final String IS_KORRA_LITE = "Is Korra Lite";
    
    public static final String KORRA_DEVICE = "Korra Device";
    
    public static final String WIFI_SSID = "WiFi SSID";
    
    public static final String WIFI_POINT = "WiFi Point";
    
    public static final String WIFI_UP_LINK_STATUS = "WiFi Up Link Status";
    
    public static final String SECURITY_MODE = "Security Mode";
    
    public static final String ADMIN_PASSWORD = "Admin Password";
    
    public static final String SSIDFREQ5 = "ssidFreq5";
    
    public static final String PASSWORDFREQ5 = "passwordFreq5";
    
    public static final String SSIDFREQ24 = "ssidFreq24";
    
    public static final String PASSWORDFREQ24 = "passwordFreq24";
    
    public static final String SECURITY_MODE_FREQ_24 = "securityModeFreq24";
    
    public static final String SECURITY_MODE_FREQ_5 = "securityModeFreq5";
    
    
    public static final String IS_TRUE = "true";
    
    public static final String IS_FALSE = "false";
    
    public static final String TRANSFER_MODE = "Transfer Mode";
    
    public static final String TRANSFER_COPY = "copy";
    
    public static final String TRANSFER_MOVE = "move";
    
    public static final String TRANSFER_COPY_ALL = "copy_all";
    
    public static final String CONNECTION = "Connection";
    
    public static final String AUTO_TRANSFER = "Auto Transfer";
    
    public static final String POWER = "Power";
    
    public static final String DIS_CHARGING = "discharging";
    
    static final String tag = Log.getTag(AbstractAvatarFragment.class);
    
    /**
     * Created on the UI thread the first time changeProgressBar runs, then reused for every later
     * show or hide.
     */
    protected ProgressDialog mProgressDialog;
    
    /**
     * Null until onActivityCreated runs, so members that check it fall back or return early before
     * then.
     */
    AbstractAvatarActivity mActivity;
    
    /**
     * Set only by subclasses that have sub-pages. While it is null, the navigation methods skip
     * flipping.
     */
    public CustomViewFlipper mFlipper;
    
    /**
     * Root of the first page, whose visibility onHiddenChanged switches.
     */
    ViewGroup mMain;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be an AbstractAvatarActivity; any other host throws
        // ClassCastException here.
        mActivity = (AbstractAvatarActivity)getActivity();
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        // Skips the visibility change until both the activity and the main view are set.
        if (mActivity != null && mMain != null) {
            mActivity.setVisibility(mMain, hidden ? View.GONE : View.VISIBLE);
            if (!hidden) {
                // The entry animation plays only when the fragment becomes visible, not when it is
                // hidden.
                mActivity.startAnimation(mMain);
            }
        }
        
        super.onHiddenChanged(hidden);
    }
    
    /**
     * Inside AvatarSettingsActivity this returns to child 0. It returns true in every case, so the
     * back press is always reported as handled.
     */
    public boolean onBackPressed(){        
        if (mActivity != null && mActivity instanceof AvatarSettingsActivity) {
            ((AvatarSettingsActivity)mActivity).showChild(0);
        }             
        return true;
       
    }
    
    /**
     * Returns the flipper's displayed index, or 0 when there is no flipper or the call throws, so
     * a fragment without a flipper counts as being on its first page.
     */
    public int getCurrentPage() {
        try {
            if (mFlipper != null) {
                return mFlipper.getDisplayedChild();
            }
        } catch (Exception e) {
            Log.e(tag, "getCurrentPage()", e);
        }
        
        return 0;
    }
    
    public void showNext() {
        if (mFlipper == null) {
            return;
        }
        
        // Slide-left animations mark forward movement; showPrevious uses the slide-right pair.
        mFlipper.setInAnimation(mActivity, R.anim.slide_left_in);
        mFlipper.setOutAnimation(mActivity, R.anim.slide_left_out);        
        mFlipper.showNext();
    }
    
    public void showPrevious() {
        if (mFlipper == null) {
            return;
        }
        
        mFlipper.setInAnimation(mActivity, R.anim.slide_right_in);
        mFlipper.setOutAnimation(mActivity, R.anim.slide_right_out);
        mFlipper.showPrevious();
    }
    
    /**
     * isNext only picks the animation direction. The title still changes to idx when there is no
     * flipper.
     */
    public void showChild(int idx, boolean isNext) {
        if (mFlipper != null) {
            if (isNext) {
                mFlipper.setInAnimation(mActivity, R.anim.slide_left_in);
                mFlipper.setOutAnimation(mActivity, R.anim.slide_left_out);
            } else {
                mFlipper.setInAnimation(mActivity, R.anim.slide_right_in);
                mFlipper.setOutAnimation(mActivity, R.anim.slide_right_out);
            }
            
            mFlipper.setDisplayedChild(idx);
        }
        
        mActivity.changeTitle(idx);
    }
    
    /**
     * The direction comes from the current page: from page 0 to 2, 2 > 0 slides left as forward;
     * from page 1 to 0, it slides right. An equal index counts as backward.
     */
    public void showChild(int idx) {
        int curIdx = getCurrentPage();
        boolean isNext = idx > curIdx;
        
        showChild(idx, isNext);
    }
    
    /**
     * "Home Network" and "Hotspot" map to their own localized strings, and any other non-empty
     * value maps to the direct connection string. Empty input, or no activity yet, returns the
     * literal "Direct Connect" without lookup.
     */
    public String getConnectType(String connect) {
        if (mActivity == null || StringUtils.isEmpty(connect)) {
            return "Direct Connect";
        }
        
        int resId = R.string.direct_connection;
        if (StringUtils.isEquals("Home Network", connect)) {
            resId = R.string.home_network;
        } else if (StringUtils.isEquals("Hotspot", connect)) {
            resId = R.string.hotspot;
        }
        
        return mActivity.getString(resId);
    }
    
    /**
     * Returns false and shows an alert while the application flag says a Wi-Fi connection change
     * is running; otherwise returns true so the caller may proceed.
     */
    public boolean prepareGoToNetworkConnectionSetup() {
        boolean canAction = true;
        
        boolean connectWiFiIsDoing = mActivity.getWdApplication().connectWiFiIsDoing.get();
        if (connectWiFiIsDoing) {
            String msg;
            WdFileManager wdFileManager = null;
            Device device = null;
            boolean isNewerAvatarVersion = false;
            
            if (mActivity != null) {
                wdFileManager = mActivity.getWdFileManager();
            }
            
            if (wdFileManager != null) {
               device = wdFileManager.getAvatarDevice();
            }
            
            // When the file manager or device is missing, isNewerAvatarVersion stays false and the
            // older message is used.
            if (device != null) {
                isNewerAvatarVersion = device.isNewerAvatarVersion();
            }
            
            if (isNewerAvatarVersion) {
                msg = mActivity.getString(R.string.network_is_changing_new);
            } else {
                msg = mActivity.getString(R.string.network_is_changing);
            }
            
            DialogUtils.alert(mActivity, null, msg, null);
            canAction = false;
        }
        
        return canAction;
    }
    
    /**
     * runOnUiThread lets callers on any thread request the change, but getActivity() must be
     * non-null at the time of the call.
     */
    protected void changeProgressBar(final boolean show) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // The fragment may have been detached since posting, and a dialog shown on a
                // finishing activity's window can throw, so the request is dropped.
                final android.app.Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                
                // hide() rather than dismiss() keeps the single dialog instance for the next show.
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(activity);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER_ONLY);
                }
                if (show) {
                    mProgressDialog.show();
                } else {
                    mProgressDialog.hide();
                }
            }
        });
        
    }


}
