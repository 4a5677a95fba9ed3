/*
 * Base for the setup screens. onCreateView stores the inflater and container, asks the subclass
 * for its root view through setContentView, wraps that view and this fragment (as click listener)
 * in a ViewController, then calls initView. onActivityCreated later takes the host activity and
 * its application, takes the SetupFragmentEventListener when the activity implements it, and sets
 * the window's soft input mode for the current orientation. Subclasses share the public fields and
 * call the visibility, title, keyboard, color and button-state helpers. Static checks over fixed
 * arrays tell which device types are excluded from the storage, add-to-account and create-account
 * flows.
 */
package com.selrovik.wd2go.ui.fragment.setup;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovik.ui.elevatedflatbutton.ElevatedFlatButton;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.ui.activity.AbstractActivity;
import com.selrovik.wd2go.ui.widget.ResizeLayout;
import com.selrovik.wd2go.util.AesCryptoUtils;
import com.selrovik.wd2go.util.DisplayUtils;
import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The abstract fragment class that other fragments extend from.
 *
 */
public abstract class AbsSetupFragment extends Fragment implements TextWatcher, View.OnClickListener,
        ResizeLayout.OnResizeListener {

    public static final String LOGO_SVG = "MyCloudLogoBlueHorizontal.svg";

    /**
     * Callbacks a host activity implements to drive navigation between setup screens;
     * onActivityCreated stores the activity as mEventListener only when it is an instance of this
     * interface, so otherwise that field stays null and callers must check it.
     */
    public interface SetupFragmentEventListener {
        void goToDemoDrive();
        void goToAddDeviceActivity();
        void goToDeviceCarouselFragment();
        void goToMyDeviceActivity();
        void goToCreateAccountFragment();
        void goToSignInFragment();
        void goToAutoBackupFragment();
        void goToForgetPasswordFragment();
        void goToLocalLoginFragment(LocalDevice localDevice);
        void goToUpdateFirmwareFragment(Device localDevice);
        void goToSharingNewFeaturesFragment(Device object);
        void addNasToMyCloudAccount(Device object, boolean isOnBoarding);
        void onConnectToLocalDeviceClick();
        void onSoftInputChange(boolean open);
    }

    /**
     * A type listed here makes the matching isXxxSupported check return false. These are Integer[]
     * rather than int[] so Arrays.asList yields a List<Integer> whose contains matches the
     * autoboxed int; with int[] it would yield a one-element List<int[]> and never match.
     */
    private static final Integer[] UNSUPPORTED_DEVICE_TYPES = new Integer[]{LocalDevice.DEVICE_TYPE_WDROUTER};
    /**
     * Empty, so isAddToAccountSupported returns true for every device type.
     */
    private static final Integer[] UNSUPPORTED_ADD_TO_ACCOUNT_DEVICE_TYPES = new Integer[0];
    private static final Integer[] UNSUPPORTED_CREATE_ACCOUNT_DEVICE_TYPES = new Integer[]{
        LocalDevice.DEVICE_TYPE_AVATAR,
        LocalDevice.DEVICE_TYPE_KORRA,
        LocalDevice.DEVICE_TYPE_KORRA_PLUS
    };

    public WdFilesApplication mApplication;
    /**
     * mContext and mApplication are assigned in onActivityCreated, which runs after onCreateView,
     * so this class has not set them yet when setContentView and initView run.
     */
    public AbstractActivity mContext;
    public LayoutInflater mInflater;
    public ViewGroup mContainer;
    public View mRootView;
    public Handler mMainHandler;
    public SetupFragmentEventListener mEventListener;
    public ViewController mViewController;
    /**
     * Extra views that showTitle toggles together with the title logo; addToTitleList appends to
     * it, duplicates included.
     */
    public List<View> mTitleList = new ArrayList<>();

    private static final String TAG = Log.getTag(AbsSetupFragment.class);

    enum PageType {
        DEVICE_PAGE, CREATE_ACCOUNT_PAGE, ENTER_ADMIN_PAGE, CHECK_EMAIL_PAGE, ACCOUNT_EXISTS_PAGE
    }

    /**
     * Sub class must create and return its root view.
     */
    public abstract View setContentView();

    public abstract void initView();

    /**
     * The int... overloads look ids up under rootView or under a given parent, and every id must
     * resolve to a view, since a missing one reaches setVisibility or setOnClickListener as null.
     */
    class ViewController {
        View.OnClickListener onClickListener;
        View rootView;

        public ViewController(View.OnClickListener clickListener, View view) {
            onClickListener = clickListener;
            rootView = view;
        }

        protected void show(View parent, int... views) {
            controlView(parent, View.VISIBLE, views);
        }

        protected void show(int... views) {
            controlView(rootView, View.VISIBLE, views);
        }

        protected void show(View... views) {
            controlView(View.VISIBLE, views);
        }

        protected void gone(View... views) {
            controlView(View.GONE, views);
        }

        protected void gone(View parent, int... views) {
            controlView(parent, View.GONE, views);
        }

        protected void gone(int... views) {
            controlView(rootView, View.GONE, views);
        }

        protected void invisible(View... views) {
            controlView(View.INVISIBLE, views);
        }

        protected void invisible(int... views) {
            controlView(rootView, View.INVISIBLE, views);
        }

        protected void setOnClickListener(View... views) {
            if (views != null && views.length > 0) {
                for (View v : views) {
                    v.setOnClickListener(onClickListener);
                }
            }
        }

        protected void setOnClickListener(View parent, Integer... views) {
            for (int i = 0; i < views.length; i++) {
                parent.findViewById(views[i]).setOnClickListener(onClickListener);
            }
        }

        protected void setOnClickListener(Integer... viewIds) {
            for (int i = 0; i < viewIds.length; i++) {
                rootView.findViewById(viewIds[i]).setOnClickListener(onClickListener);
            }
        }

        /**
         * Unlike the other helpers this resolves the id under the fragment's mRootView, not
         * rootView, and does nothing while mRootView is null.
         */
        protected void setText(Integer viewId, Integer strId) {
            if (mRootView != null) {
                ((TextView)mRootView.findViewById(viewId)).setText(strId);
            }
        }

        /**
         * Null or empty arrays are skipped, but each element must be non-null.
         */
        private void controlView(int visibilityFlag, View... views) {
            if (views != null && views.length > 0) {
                for (View v : views) {
                    v.setVisibility(visibilityFlag);
                }
            }
        }

        private void controlView(View parent, int visibilityFlag, int... views) {
            View[] v = new View[views.length];
            for (int i = 0; i < views.length; i++) {
                v[i] = parent.findViewById(views[i]);
            }
            controlView(visibilityFlag, v);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            mInflater = inflater;
            mContainer = container;
            mRootView = setContentView();
            mViewController = new ViewController(this, mRootView);
            mMainHandler = new Handler();
            initView();

            return mRootView;
        } catch (Exception e){
            Log.e(TAG, "onCreateView", e);
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The host must be an AbstractActivity; otherwise the cast throws, the error is
            // logged, and mContext, mApplication and mEventListener keep their previous values.
            mContext = (AbstractActivity) getActivity();
            mApplication = mContext.getWdApplication();
            if (mContext instanceof SetupFragmentEventListener) {
                mEventListener = (SetupFragmentEventListener)mContext;
            }
            int orientationMode = mApplication.getResources().getConfiguration().orientation;
            setSoftInputModel(orientationMode);
        } catch (Exception e) {
            Log.e(TAG, "onActivityCreated", e);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hides any open keyboard before applying the mode for the new orientation.
        hideSoftInput();
        setSoftInputModel(newConfig.orientation);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Returns null instead of failing when no root view exists yet.
     */
    public View findViewById(int resId) {
        if (mRootView == null) {
            return null;
        }
        return mRootView.findViewById(resId);
    }

    public String getLoginEmail(){
        // Reads a stored value from the default shared preferences, with an empty string when
        // absent, and passes it to AesCryptoUtils.decrypt; it needs mContext, so it works only
        // after onActivityCreated.
        String encryptedEmail = PreferenceManager.getDefaultSharedPreferences(mContext).getString("wdmycloud.input1", "");
        return AesCryptoUtils.decrypt(encryptedEmail);
    }

    public void addToTitleList(View... titleList) {
        if (titleList != null && titleList.length > 0) {
            mTitleList.addAll(Arrays.asList(titleList));
        }
    }

    /**
     * Unlike showTitleLogo this also toggles every non-null view in mTitleList; both read
     * mRootView directly, so they need onCreateView to have produced a root.
     */
    public void showTitle(boolean show) {
        View view = mRootView.findViewById(R.id.title_logo);
        if (view != null) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        if (mTitleList.size() > 0) {
            for (View v : mTitleList) {
                if (v != null) {
                    v.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Only LocalDevice.DEVICE_TYPE_WDROUTER returns false; every other type returns true.
     */
    public static boolean isStorageDeviceTypeSupported(int deviceType) {
        List<Integer> list = Arrays.asList(UNSUPPORTED_DEVICE_TYPES);
        return !(list.contains(deviceType));
    }

    public static boolean isAddToAccountSupported(int deviceType) {
        List<Integer> list = Arrays.asList(UNSUPPORTED_ADD_TO_ACCOUNT_DEVICE_TYPES);
        return !(list.contains(deviceType));
    }

    /**
     * Returns false for DEVICE_TYPE_AVATAR, DEVICE_TYPE_KORRA and DEVICE_TYPE_KORRA_PLUS and true
     * for any other type.
     */
    public static boolean isCreateAccountSupported(int deviceType) {
        List<Integer> list = Arrays.asList(UNSUPPORTED_CREATE_ACCOUNT_DEVICE_TYPES);
        return !(list.contains(deviceType));
    }

    @Override
    public View getView() {
        return mRootView;
    }

    public boolean verifyEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public void showToast(int strId) {
        Toast.makeText(mContext, strId, Toast.LENGTH_SHORT).show();
    }

    public void showTitleLogo(boolean show) {
        View logoView = mRootView.findViewById(R.id.title_logo);
        if (logoView != null) {
            logoView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public int getColor(int colorID) {
        return WdFilesApplication.getAppContext().getResources().getColor(colorID);
    }

    public ColorStateList getColorState(int resId) {
        return WdFilesApplication.getAppContext().getResources().getColorStateList(resId);
    }

    /**
     * Needs a focused view for its window token; with no activity or no focus it does nothing, and
     * errors are only logged.
     */
    public  void hideSoftInput() {
        if (mContext != null) {
            try {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(mContext.getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(mContext.getCurrentFocus().getWindowToken(), 0);
                }
            } catch (Exception e) {
                Log.e(TAG, "hideSoftInput", e);
            }
        }
    }

    public void showSoftInput() {
        try {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(mContext.getCurrentFocus() != null) {
                // SHOW_FORCED keeps the keyboard open until it is explicitly hidden, for example
                // by hideSoftInput.
                imm.showSoftInput(mContext.getCurrentFocus(), InputMethodManager.SHOW_FORCED);
            }
        } catch (Exception e) {
            Log.e(TAG, "hideSoftInput", e);
        }
    }

    /**
     * getScreenResize returns false here, so unless a subclass overrides it the mode is hidden
     * state with pan. When it is true, a device that is neither a phone nor a large pad, in
     * portrait, still gets hidden with pan, while a phone or large pad in any orientation, or any
     * device in landscape, gets adjust-resize; for example a phone in portrait resizes.
     */
    public void setSoftInputModel(int orientation) {
        int mode;

        if (getScreenResize() && mApplication != null) {
            boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (!DisplayUtils.isPhone(mApplication) && !DisplayUtils.isLargePad(mApplication) && !landscape) {     // small and normal tablet
                mode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
            } else {
                mode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
            }
        } else {
            mode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        }

        if (mContext != null) {
            mContext.getWindow().setSoftInputMode(mode);
        }
    }

    @Override
    public void onSoftInputChange(boolean open) {
        try {
            if (mRootView == null || mContext == null || mApplication == null) {
                return;
            }

            int orientationMode = mApplication.getResources().getConfiguration().orientation;
            if (orientationMode == Configuration.ORIENTATION_LANDSCAPE && mEventListener != null) {
                mEventListener.onSoftInputChange(open);
            }
        } catch (Exception e) {
            Log.e(TAG, "onSoftInputChange", e);
        }
    }

    public boolean getScreenResize() {
        return false;
    }

    /**
     * With the fragment's inflater the layout takes its layout params from mContainer but is not
     * attached; the fallback uses the application context and View.inflate, which attaches to
     * mContainer when that is not null.
     */
    public View getViewFromLayout(int layoutId) {
        if (mInflater != null) {
            return mInflater.inflate(layoutId, mContainer, false);
        } else {
            return View.inflate(WdFilesApplication.getAppContext(), layoutId, mContainer);
        }
    }

    public int getPixelSize(int resource) {
        return this.getResources().getDimensionPixelSize(resource);
    }

    /**
     * A null button is ignored; the active state uses a color state list so the text color follows
     * the button's state, while the inactive state uses a single color.
     */
    public void changeButtonBackground(Button button, boolean isActivated) {
        if (button == null) return;
        if (isActivated) {
            button.setBackgroundResource(R.drawable.button_on_boarding_connect);
            button.setTextColor(getColorState(R.color.white_with_gray));
        } else {
            button.setBackgroundResource(R.drawable.button_gray);
            button.setTextColor(getColor(R.color.dac_button_text));
        }
    }

    /**
     * Needs mApplication, so call it after onActivityCreated; the inactive state drops the card's
     * elevation to zero and disables the button.
     */
    public void setState(boolean activated, ElevatedFlatButton button, CardView cardView) {
        if (activated) {
            button.setState(ElevatedFlatButton.ButtonState.BLUE);
            cardView.setCardElevation(mApplication.getResources().getDimension(R.dimen.cardview_elevation));
            button.setEnabled(true);
        } else {
            button.setState(ElevatedFlatButton.ButtonState.GRAY);
            cardView.setCardElevation(0);
            button.setEnabled(false);
        }
    }
}
