/*
 * Runs the sign-in step of device setup. It collects a username and password in validating fields
 * and keeps the password field disabled until a username exists. On the sign-in button it
 * validates both fields, checks the context's network flag, records onboarding preferences and
 * passes the credentials to the registered SignInFragmentListener. changeLayout adapts the layout
 * to phone, pad and orientation; onResume and onConfigurationChanged both call it, and a shown
 * soft keyboard collapses the center margins on pads. setShowSpinner swaps the form for a spinner
 * page from any thread, and quick repeated taps near the top or bottom screen edge open a debug
 * preferences screen.
 */
package com.selrovik.wd2go.ui.fragment.setup;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.selrovik.ui.validationedittext.ValidationEditText;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.ui.activity.DebugPreferenceActivity;
import com.selrovik.wd2go.ui.widget.ResizeLayout;
import com.selrovik.wd2go.ui.widget.URLSpanNoUnderline;
import com.selrovik.wd2go.ui.widget.ValidationTextWatcher;
import com.selrovik.wd2go.ui.widget.font.RobotoRegularTextView;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;

public class SignInFragment extends AbsSetupFragment implements View.OnTouchListener {
    private static final String TAG = Log.getTag(SignInFragment.class);
    /**
     * Number of quick taps, counted after the first, that opens debug settings. Trace: the first
     * tap resets mTimes to 0 and taps two to five raise it to 1, 2, 3 and 4, so the fifth quick
     * tap triggers.
     */
    protected final static int CLICK_COUNT = 4;
    /**
     * Longest gap in milliseconds allowed between consecutive ACTION_DOWN events in the trigger
     * region. mLastUpTime is stamped on each down event, not on release.
     */
    protected final static long INTERVAL_TIME = 800;
    private LinearLayout mMainLayout;
    private LinearLayout mLeftLayout;
    private LinearLayout mRightLayout;
    private LinearLayout mCenterLayout;
    /**
     * Read once in onAttach; onSoftInputChange restores the center layout's top and bottom margins
     * to this value when the keyboard hides.
     */
    private int mCenterLayoutMargin;
    private ResizeLayout mResizeLayout;
    private CardView mResizeLayoutCardView;
    private ValidationEditText mUsernameEditText;
    private ValidationEditText mPasswordEditText;

    // Cloud info
    private RobotoRegularTextView mCloudSignInfoLearnMore;
    private String mCloudSignInfoString;

    // Spinner
    private boolean mShowSpinner;
    private View mSignInPage;
    private View mSpinnerPage;

    /**
     * Count of consecutive quick taps inside the trigger region; it resets to 0 on a slow tap, on
     * a tap outside the region, or after the debug screen opens.
     */
    protected int mTimes;
    protected long mLastUpTime;

    private View mSignInBtn;
    private SignInFragmentListener mStateListener;
    /**
     * Refreshed on every keystroke by the text watchers; onClick runs its own validation rather
     * than reading these flags.
     */
    private boolean mUsernameValid;
    private boolean mPasswordValid;
    /**
     * Set through setUsernameInitialValue, applied in initView and onResume, then cleared in
     * onResume so later resumes keep what the user typed.
     */
    private String mUsernameInitialValue;
    private boolean mIsFragmentVisible;

    private AddAccountInfoDialog mAddDeviceDialog;

    public static SignInFragment newInstance() {
        return new SignInFragment();
    }

    public SignInFragment() {
        super();
    }

    @Override
    public View setContentView() {
        return getViewFromLayout(R.layout.onboarding_device_setup_signin_pad);
    }

    @Override
    public boolean getScreenResize() {
        return true;
    }

    @Override
    public void initView() {
        mMainLayout = (LinearLayout) findViewById(R.id.main_layout);
        mLeftLayout = (LinearLayout) findViewById(R.id.left_layout);
        mRightLayout = (LinearLayout) findViewById(R.id.right_layout);
        mCenterLayout = (LinearLayout) findViewById(R.id.center_layout);
        mResizeLayout = (ResizeLayout) findViewById(R.id.resize_layout);
        mResizeLayout.addOnResizeListener(this);
        mResizeLayoutCardView = (CardView) findViewById(R.id.resize_layout_cardview);
        mUsernameEditText = (ValidationEditText) findViewById(R.id.username_edittext);
        mPasswordEditText = (ValidationEditText) findViewById(R.id.pwd_edittext);
        mCloudSignInfoLearnMore = (RobotoRegularTextView) findViewById(R.id.signin_cloud_info);
        mSignInBtn = findViewById(R.id.signin_button);
        mViewController.show(R.id.forgot_password, R.id.no_account);
        // All of these ids route to onClick; the duplicate top and bottom variants share one
        // branch there.
        mViewController.setOnClickListener(R.id.signin_button, R.id.no_account, R.id.no_account_top,
                R.id.forgot_password, R.id.forgot_password_top, R.id.no_acct_layout);

        mUsernameEditText.addTextChangedListener(mUsernameTextWatcher);
        mPasswordEditText.addTextChangedListener(mPasswordTextWatcher);

        // Either root may be absent from a given layout, so each is checked before touches are
        // routed to onTouch for debug-tap detection.
        View root = findViewById(R.id.layout_root);
        if (root != null) {
            root.setOnTouchListener(this);
        }
        root = findViewById(R.id.content_root);
        if (root != null) {
            root.setOnTouchListener(this);
        }

        // A prefilled username also enables the password field through setUsername; without one,
        // the password stays disabled until the username watcher enables it.
        if (mUsernameInitialValue != null) {
            setUsername(mUsernameInitialValue);
        }
        else {
            mPasswordEditText.setEnabled(false);
        }

        mSignInPage = findViewById(R.id.signin_page);
        mSpinnerPage = findViewById(R.id.spinner_page);
        // Applies any spinner state that was requested before the views existed.
        toggleSpinner(isShowSpinner());

        initLearnMoreInfoView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null initial value leaves the username text untouched, but setUsername still clears
        // the password, so the password is emptied on every resume.
        setUsername(mUsernameInitialValue);
        mUsernameInitialValue = null;
        if(mContext != null) {
            int validationPadding = mContext.getResources().getDimensionPixelSize(R.dimen.validation_edittext_padding);
            if(mUsernameEditText != null) {
                // Zero start padding and zero drawable padding; the other three sides get the
                // shared validation padding.
                mUsernameEditText.setPadding(0, validationPadding, validationPadding, validationPadding);
                mUsernameEditText.setCompoundDrawablePadding(0);
            }

            if(mPasswordEditText != null) {
                mPasswordEditText.setPadding(0, validationPadding, validationPadding, validationPadding);
                mPasswordEditText.setCompoundDrawablePadding(0);
            }
            changeLayout(mContext.getResources().getConfiguration().orientation);

            View actionBarAdditionalInfo = findViewById(R.id.additional_action_bar);
            if(actionBarAdditionalInfo != null){
                actionBarAdditionalInfo.setVisibility(View.GONE);
            }
        }
    }

    private ValidationTextWatcher mUsernameTextWatcher = new ValidationTextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Stores the field's validity on each change; the password field's enabled state is
            // then driven by whether the username is empty.
            mUsernameValid = mUsernameEditText.validateSubmit(false);
            boolean isEmptyEmail = mUsernameEditText != null && mUsernameEditText.length() == 0;
            boolean isEmptyPwd = mPasswordEditText != null && mPasswordEditText.length() == 0;
            // The password field is toggled only while it is empty, so typed text is never locked.
            // Clearing the username with an empty password disables it; with "abc" typed, it stays
            // enabled.
            if (isEmptyPwd) {
                mPasswordEditText.setEnabled(!isEmptyEmail);
            }
        }
    };

    private ValidationTextWatcher mPasswordTextWatcher = new ValidationTextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mPasswordValid = mPasswordEditText.validateSubmit(false);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.signin_button:
                // Both validations run before the check, and the non-short-circuit & below also
                // evaluates both, so each field shows its own state even when the first fails.
                final boolean validUsername = mUsernameEditText.validateSubmit();
                final boolean validPassword = mPasswordEditText.validateSubmit();
                if(validUsername & validPassword) {
                    // The username is trimmed, while the password below is not.
                    String username = mUsernameEditText.getText().toString().trim();
                    // The password is sent exactly as typed, including leading or trailing spaces.
                    String password = mPasswordEditText.getText().toString();
                    // Without network, the user gets only a toast and no preferences are saved.
                    if(mContext.mNetworkConnected.get()) {
                        onClickSignIn(username, password);
                    }else{
                        showToast(R.string.alert_no_network_msg);
                    }
                }
                break;
            case R.id.forgot_password:
            case R.id.forgot_password_top:
                // Offline, an alert is shown instead of the forgot-password screen; online, the
                // keyboard is hidden first so it does not carry over to the next screen.
                if(!mContext.mNetworkConnected.get()) {
                    Activity context = getActivity();
                    DialogUtils.alert(context, null,
                            getString(R.string.UnableToConnectToInternet), null);
                }else {
                    mContext.hideSoftInput(mPasswordEditText);
                    mEventListener.goToForgetPasswordFragment();
                }
                break;
            case R.id.no_account:
            case R.id.no_account_top:
                mContext.hideSoftInput(mPasswordEditText);
                mEventListener.onConnectToLocalDeviceClick();
                break;
            case R.id.no_acct_layout:
                // The dialog is handed the shared event listener, and each click creates a new
                // instance.
                showAddAccountInfoDialog();
                break;
            default:
                break;
        }
    } // onClick()

    @Override
    public void onSoftInputChange(boolean showSoftInput) {

        if (mRootView == null) return;
        // Scrolls toward the bottom of the root so the fields stay reachable while the keyboard
        // changes height; phones and detached fragments stop here.
        final ScrollView v = (ScrollView) mRootView.findViewById(R.id.scroll_view);
        v.smoothScrollTo((int) mRootView.getX(), mRootView.getBottom());
        if (mContext.isPhone() || !isAdded())
            return;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mCenterLayout.getLayoutParams();
        // On pads, margins drop to 0 while the keyboard is shown to free vertical space, and
        // return to the onAttach value when it hides.
        params.topMargin = showSoftInput ? 0 : mCenterLayoutMargin;
        params.bottomMargin = showSoftInput ? 0 : mCenterLayoutMargin;
        if (mCenterLayout != null) {
            mCenterLayout.setLayoutParams(params);
        }
    } // onSoftInputChange()

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changeLayout(newConfig.orientation);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Cached here so onSoftInputChange can restore the same margin without looking up
        // resources.
        mCenterLayoutMargin = getResources().getDimensionPixelOffset(R.dimen.ao_device_1st_setup_margin);
    } // onAttach()

    public interface SignInFragmentListener {
        void onClickSignIn(String username, String password);
    }

    /**
     * A null listener is ignored, so the previously set listener stays in place.
     */
    public void setStateListener(SignInFragmentListener listener) {
        if (listener != null) {
            mStateListener = listener;
        }
    } // setStateListener()

    private void changeLayout(int configuration) {
        // Any exception while adjusting the layout is logged and swallowed, so the screen stays
        // usable with its current layout.
        try {

            if (mContext == null) return;
            if (mContext.isPhone() && mResizeLayoutCardView != null) {
                mResizeLayoutCardView.setMaxCardElevation(0);
                mResizeLayoutCardView.setRadius(0);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            boolean isPortrait = (configuration == Configuration.ORIENTATION_PORTRAIT);
            mMainLayout.setBackgroundResource(R.color.ao_sign_in_background);
            // Side columns show on every non-phone device except a large pad in portrait. Cases:
            // phone hides them, a regular pad shows them in both orientations, and a large pad
            // shows them only in landscape.
            if (!mContext.isPhone() && (!mContext.isLargePad() || !isPortrait)) {
                mContext.setVisibility(mLeftLayout, View.VISIBLE);
                mContext.setVisibility(mRightLayout, View.VISIBLE);

                if (configuration ==  Configuration.ORIENTATION_LANDSCAPE) {
                    params.topMargin = getResources().getDimensionPixelOffset(R.dimen.ao_device_1st_setup_margin);
                    params.bottomMargin = params.topMargin;
                    if (mContext.isLargePad()) {
                        // In landscape, this weight sizes the center column against the visible
                        // side columns; large pads get 1.4 and other pads 1.5.
                        params.weight = 1.4f;
                    } else {
                        params.weight = 1.5f;
                    }
                } else {
                    // Derives the portrait margin from the screen size. For example, height 1920
                    // and width 1200 give 720 * 2 / 3 = 480 px; if the values come swapped, -480
                    // is negated to the same 480.
                    int bottomMargin = (mContext.getWdApplication().getHeight() - mContext.getWdApplication().getWidth()) * 2 / 3;
                    if (bottomMargin < 0) {
                        bottomMargin = -bottomMargin;
                    }
                    params.topMargin = bottomMargin;
                    params.bottomMargin = params.topMargin;
                    params.weight = 1.2f;
                }


                if (mCenterLayout != null) {
                    mCenterLayout.setLayoutParams(params);
                }
            } else {
                mContext.setVisibility(mLeftLayout, View.GONE);
                mContext.setVisibility(mRightLayout, View.GONE);

                // Without side columns, the center fills the whole width with no vertical margins.
                params.topMargin = 0;
                params.bottomMargin = 0;

                if (mCenterLayout != null) {
                    mCenterLayout.setLayoutParams(params);
                }
            }

            View view;
            boolean isLandscapeForLargePad = (configuration == Configuration.ORIENTATION_LANDSCAPE);
            View underPlaceholder = mRootView.findViewById(R.id.under_placeholder_view);
            View placeHolder = mRootView.findViewById(R.id.place_holder);

            if (mContext.isLargePad() && underPlaceholder != null) {
                params = (LinearLayout.LayoutParams) underPlaceholder.getLayoutParams();
                // On large pads, the spacer below the form weighs 5 in landscape and 3 otherwise;
                // the placeholder gets a fixed height, and the title is hidden in landscape.
                params.weight = isLandscapeForLargePad ? 5 : 3;
                underPlaceholder.setLayoutParams(params);

                if (placeHolder != null) {
                    params = (LinearLayout.LayoutParams) placeHolder.getLayoutParams();
                    params.height = mContext.getResources().getDimensionPixelOffset(R.dimen.sign_in_placeholder_height);
                    placeHolder.setLayoutParams(params);
                }

                view = mRootView.findViewById(R.id.title);
                if (view != null) {
                    view.setVisibility(isLandscapeForLargePad ? View.GONE : View.VISIBLE);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "changeLayout", e);
        }
    }

    private void onClickSignIn(String email, String pwd) {
        // Preferences are written before the listener call, even when no listener is set.
        saveOnBoardingStatus();
        if (mStateListener != null) {
            mStateListener.onClickSignIn(email, pwd);
        }
    } // onClickSignIn()

    public void setUsername(String username) {
        if (mUsernameEditText != null && username != null) {
            mUsernameEditText.setText(username);
            if (mPasswordEditText != null && !mPasswordEditText.isEnabled()) {
                mPasswordEditText.setEnabled(true);
            }
        }
        // The password is cleared on every call, including when the username is null and the
        // username text is left unchanged.
        mPasswordEditText.setText(null);
    }

    public void saveOnBoardingStatus() {
        if (mContext != null) {
            // Each key is written only when it still holds its initial value, so repeated sign-ins
            // cause no further writes; apply() stores them asynchronously.
            SharedPreferences preferences = mContext.getSharedPreferences("APP_ON_BOARDING", mContext.MODE_PRIVATE);
            if (preferences != null) {
                boolean onBoardingAccepted = preferences.getBoolean("APP_ON_BOARDING_ACCEPTED_23", false);
                if (!onBoardingAccepted) {
                    preferences.edit().putBoolean("APP_ON_BOARDING_ACCEPTED_23", true).apply();
                }

                boolean showSignIn = preferences.getBoolean("SHOW_SIGN_IN", true);
                if (showSignIn) {
                    preferences.edit().putBoolean("SHOW_SIGN_IN", false).apply();
                }
            }
        }
    }

    public void setUsernameInitialValue(String username){
        mUsernameInitialValue = username;
    }

    public void showSignInError(boolean signInError) {
        // The username field is marked with an empty message so only the password field shows
        // text. True selects the sign-in error string; false selects the no-device-for-email
        // string.
        mUsernameEditText.showError("");
        mPasswordEditText.showError(signInError ? getString(R.string.sign_in_err_msg) : getString(R.string.error_no_device_for_email));
    }

    private void initLearnMoreInfoView() {
        // The string resource is formatted with a link and parsed as HTML. Its underlines are
        // stripped, and LinkMovementMethod makes the link tappable.
        String cloudSignInfo = getString(R.string.signin_cloud_info, "https://support.example/app/answers/detail/a_id/29238");
        Spanned content = Html.fromHtml(cloudSignInfo);
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(content);
        spannable = URLSpanNoUnderline.removeUnderlines(spannable);
        mCloudSignInfoLearnMore.setText(spannable);
        mCloudSignInfoLearnMore.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        try {
            // The trigger region is the top and bottom 20% of the screen height. For a height of
            // 2000, a down event counts when y < 400 or y > 1600; y is relative to the touched
            // root view.
            float screenHeightY = ((WdFilesApplication) getActivity().getApplication()).getHeight();
            float y = event.getY();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                long currentTime = System.currentTimeMillis();
                float debugSetTriggerRegion = screenHeightY * 0.2f;
                if ((y > screenHeightY - debugSetTriggerRegion) || (y < debugSetTriggerRegion)) {
                    // A down event within INTERVAL_TIME of the previous one in the region extends
                    // the streak, and a slower one restarts it at 0.
                    if ((currentTime - mLastUpTime) < INTERVAL_TIME) {
                        mTimes++;
                    } else {
                        mTimes = 0;
                    }

                    if (mTimes >= CLICK_COUNT) {
                        mTimes = 0;
                        debugSet();
                    }

                    mLastUpTime = currentTime;
                } else {
                    mTimes = 0;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // Returns true for every event, so the root views consume all touches they receive.
        return true;
    }

    private void debugSet() {
        try{
            Intent debugSettings = new Intent(getActivity(), DebugPreferenceActivity.class);
            // Request code 0; failures to start the activity are logged and ignored.
            startActivityForResult(debugSettings, 0);
        }catch (Exception e){
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public boolean isShowSpinner() {
        return mShowSpinner;
    }

    public void setShowSpinner(boolean showSpinner) {
        mShowSpinner = showSpinner;
        // The handler is created lazily on the main looper, so setShowSpinner can be called from
        // any thread.
        if (mMainHandler == null) {
            mMainHandler = new Handler(Looper.getMainLooper());
        }

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Reads the field when the runnable runs rather than capturing the argument, so
                // the latest value wins if calls overlap.
                toggleSpinner(mShowSpinner);
            }
        });
    }

    /**
     * Shows exactly one of the spinner page and the sign-in page; a page that is not found is
     * skipped.
     */
    private void toggleSpinner(boolean showSpiner) {
        if (mSpinnerPage != null) {
            mSpinnerPage.setVisibility(showSpiner ? View.VISIBLE : View.GONE);
        }

        if (mSignInPage != null) {
            mSignInPage.setVisibility(showSpiner ? View.GONE : View.VISIBLE);
        }
    }

    private void showAddAccountInfoDialog() {
        mAddDeviceDialog = AddAccountInfoDialog.newInstance(mEventListener);
        mAddDeviceDialog.show(getActivity().getSupportFragmentManager(), Log.getTag(AddAccountInfoDialog.class));
    }
}
