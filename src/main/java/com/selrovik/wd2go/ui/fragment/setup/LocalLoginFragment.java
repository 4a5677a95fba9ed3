/*
 * Lets the user sign in to a local device during first setup. A spinner lists the application's
 * known local users, or a free-text username field appears when there are none, above a password
 * field. The host sets the target device UUID with setDeviceUuid and a listener with
 * setStateListener. onCreateView finds the views, onActivityCreated fills them, and each text
 * change decides again whether the login button is enabled. The button, or Enter in the password
 * field, reads the credentials and calls login, which runs a LocalLoginLoader against the matching
 * local device and reports the result through LocalLoginFragmentListener.
 */
package com.selrovik.wd2go.ui.fragment.setup;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.selrovik.ui.elevatedflatbutton.ElevatedFlatButton;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.model.LocalUser;
import com.selrovik.wd2go.ui.activity.setup.DeviceFirstSetupActivity;
import com.selrovik.wd2go.ui.loader.LocalLoginLoader;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.DisplayUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocalLoginFragment extends AbsSetupFragment implements View.OnKeyListener {
    /* Constants */
    private static final String TAG = Log.getTag(LocalLoginFragment.class);
    /* Instance Variables */
    private DeviceFirstSetupActivity mActivity;
    private WdFilesApplication mApplication;
    private Spinner mUsernameSpinner;
    private EditText mUsernameEdit;
    private EditText mPasswordEdit;
    private ElevatedFlatButton mLoginButton;
    private CardView mLoginButtonCardView;
    private String mPassword;
    private String mUsername;
    /**
     * Receives login results and landscape keyboard changes; every call site checks it for null,
     * so an unset listener simply drops those events.
     */
    private LocalLoginFragmentListener mStateListener;
    private View mRootView;
    /**
     * UUID of the device to log in to, set by setDeviceUuid; login and the spinner listener match
     * local devices against it, and a non-null login result gets it as localUUID.
     */
    private String mLocalDeviceUuid;
    /**
     * Mirrors setUserVisibleHint so that onPause hides the keyboard only while this page is
     * visible to the user.
     */
    private boolean mIsUserVisible = false;
    /**
     * Set to true once the username is read from the free-text field rather than the spinner;
     * login passes it on to LocalLoginLoader.
     */
    private boolean mIsUsernameInput = false;
    private AtomicBoolean mIsPause = new AtomicBoolean(false);

    public static final LocalLoginFragment newInstance() {
        return new LocalLoginFragment();
    }

    @Override
    public View setContentView() {
        return getViewFromLayout(R.layout.local_login);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host is cached only when it is a setup activity; otherwise the method returns early
        // and leaves the views unconfigured, including the login button's click listener. Methods
        // such as login and onConfigurationChanged then use mActivity without a check, so they
        // rely on this step having run.
        if (mActivity == null && getActivity() instanceof DeviceFirstSetupActivity) {
            mActivity = (DeviceFirstSetupActivity) getActivity();
        }

        if (mActivity == null) {
            return;
        }

        if (mApplication == null) {
            mApplication = mActivity.getWdApplication();
        }
        List<LocalUser> localUsers = mApplication.mLocalUsers;

        // UI -> users of the servers
        if (null == localUsers || localUsers.isEmpty()) {
            // With no known users the username must be typed, so the spinner is hidden and the
            // free-text field is shown instead.
            mUsernameSpinner.setVisibility(View.GONE);
            mUsernameEdit.setVisibility(View.VISIBLE);
            mPasswordEdit.requestFocus();
        } else {
            // Spinner entries are the usernames in list order, so a spinner position is also an
            // index into localUsers; both the selection listener and login rely on this.
            String[] stringUsers = new String[localUsers.size()];

            for (int i = 0; i < localUsers.size(); i++) {
                stringUsers[i] = localUsers.get(i).username;
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item_simple,
                    stringUsers);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_simple);
            mUsernameSpinner.setAdapter(adapter);
            mUsernameSpinner.setEnabled(true);
            mUsernameSpinner.requestFocus();
            mUsernameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The password field is shown only for admin users, and only when the target
                    // device is an avatar device; when no such device matches, a selection leaves
                    // the field's visibility as it was.
                    for (LocalDevice localDevice : mApplication.mLocalDevices) {
                        if (StringUtils.isEquals(mLocalDeviceUuid, localDevice.getUuid()) && localDevice.isAvatarDevice()) {
                            LocalUser localUser = localUsers.get(position);
                            int isAdminVisibility = localUser != null && localUser.is_admin ? View.VISIBLE
                                    : View.GONE;
                            mPasswordEdit.setVisibility(isAdminVisibility);
                            break;
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        mLoginButton.setOnClickListener(this);
        // Applies the keyboard mode for the current orientation, as setSoftInputModel decides it.
        setSoftInputModel(mApplication.getResources().getConfiguration().orientation);

        // On large tablets the title layout is hidden and the top placeholder gets its height from
        // a dimension resource, replacing the height the layout gave it.
        if (mActivity.isLargePad()) {
            View titleLayout;
            titleLayout = mRootView.findViewById(R.id.title_layout);
            if (null != titleLayout) {
                titleLayout.setVisibility(View.GONE);
            }

            View placeholder = mRootView.findViewById(R.id.place_holder);
            if (null != placeholder) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) placeholder.getLayoutParams();
                layoutParams.height = mActivity.getResources().getDimensionPixelOffset(
                        R.dimen.local_login_placeholder_height);
                placeholder.setLayoutParams(layoutParams);
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        try {
            // Inflated without a parent, so the inflater does not apply the root's layout params
            // from the XML.
            mRootView = inflater.inflate(R.layout.local_login, null);

            mUsernameEdit = (EditText) mRootView.findViewById(R.id.login_username);
            mPasswordEdit = (EditText) mRootView.findViewById(R.id.login_password);
            mUsernameSpinner = (Spinner) mRootView.findViewById(R.id.user_list);

            mRootView.findViewById(R.id.login_title).setVisibility(View.VISIBLE);

            // login button
            mLoginButton = (ElevatedFlatButton) mRootView.findViewById(R.id.login_btn_login);
            mLoginButtonCardView = (CardView) mRootView.findViewById(R.id.login_btn_login_cardview);

            // The button starts disabled; changeLoginButton enables it once the username and
            // password combination is acceptable.
            setState(false, mLoginButton, mLoginButtonCardView);

            // Restores mPassword into the field when the view is created again; onResume clears it
            // afterwards.
            mPasswordEdit.setText(mPassword);
            mPasswordEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);

            // Both fields report edits to onTextChanged, which re-evaluates the button state.
            mUsernameEdit.addTextChangedListener(this);
            mPasswordEdit.addTextChangedListener(this);
            mPasswordEdit.setOnKeyListener(this);

            return mRootView;

        } catch (Exception e) {
            Log.i(TAG, e.getMessage(), e);
            // If inflation, a lookup or a cast throws, the base class's view is returned instead.
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Each time the page resumes, the password is wiped and the button state is recomputed
            // for the now-empty field.
            mPassword = null;
            mPasswordEdit.setText(mPassword);
            changeLoginButton();

        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }

    }

    @Override
    public void onPause() {
        try {
            mIsPause.set(true);
            if (mIsUserVisible) {
                hideSoftInput();
            }
            mPasswordEdit.clearFocus();

            String username = null;
            String password = null;

            // The username source follows which control is visible: the trimmed typed text when
            // the spinner is gone, otherwise the selected spinner item.
            if (mUsernameSpinner != null) {
                if (mUsernameSpinner.getVisibility() == View.GONE) {
                    username = mUsernameEdit.getEditableText().toString().trim();
                } else {
                    username = (String) mUsernameSpinner.getSelectedItem();
                }
            }

            password = mPasswordEdit.getText().toString().trim();
            if (TextUtils.isEmpty(username) && TextUtils.isEmpty(password)) {
                mUsername = username;
                mPassword = password;
            }

            DialogUtils.removeDialog(mActivity);

        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the activity adjust its full-screen layout, hides the keyboard, then reapplies the
        // keyboard mode for the new orientation.
        mActivity.onConfigurationChangedFullScreen(newConfig.orientation);
        hideSoftInput();
        setSoftInputModel(newConfig.orientation);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        changeLoginButton();
    }

    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();

            if (id == R.id.login_btn_login) {

                // A typed username is trimmed and sets mIsUsernameInput; a spinner username is
                // taken as it is.
                if (mUsernameSpinner.getVisibility() == View.GONE) {
                    mUsername = mUsernameEdit.getText().toString().trim();
                    mIsUsernameInput = true;
                } else {
                    mUsername = (String) mUsernameSpinner.getSelectedItem();
                }
            }

            // As on the Enter-key path in onKey, the password is taken as typed.
            mPassword = mPasswordEdit.getText().toString();

            // Without a username no login is attempted, and focus moves to whichever username
            // control is visible.
            if (TextUtils.isEmpty(mUsername)) {
                if (mUsernameSpinner.getVisibility() == View.GONE) {
                    mUsernameEdit.requestFocus();
                } else {
                    mUsernameSpinner.requestFocus();
                }
                return;
            }
            login(mUsername, mPassword);

            hideSoftInput();

        } catch (Exception e) {
            Log.i(TAG, e.getMessage(), e);
        }

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        try {
            int id = v.getId();

            // Only Enter in the password field is handled here; every other key returns false so
            // that the EditText processes it normally.
            if (id == R.id.login_password && keyCode == KeyEvent.KEYCODE_ENTER) {

                // Both the down and the up event of Enter are consumed, but the credentials are
                // read and login started only on ACTION_UP, so one press starts one login.
                if (event.getAction() == KeyEvent.ACTION_UP) {

                    if (mUsernameSpinner.getVisibility() == View.GONE) {
                        mUsername = mUsernameEdit.getText().toString().trim();
                        mIsUsernameInput = true;
                    } else {
                        mUsername = (String) mUsernameSpinner.getSelectedItem();
                    }

                    mPassword = mPasswordEdit.getText().toString();

                    if (TextUtils.isEmpty(mUsername)) {
                        if (mUsernameSpinner.getVisibility() == View.GONE) {
                            mUsernameEdit.requestFocus();
                        } else {
                            mUsernameSpinner.requestFocus();
                        }

                    } else {
                        login(mUsername, mPassword);
                    }
                    return true;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.i(TAG, e.getMessage(), e);
            return false;
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.mIsUserVisible = isVisibleToUser;
    }

    @Override
    public void initView() {

    }

    /**
     * Consumes every menu item without acting on it, so no selection is passed further.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override
    public void onSoftInputChange(boolean isShown) {
        try {
            if (mRootView == null || mActivity == null || mApplication == null) {
                return;
            }

            int orientation = mApplication.getResources().getConfiguration().orientation;
            boolean isLandspace = orientation == Configuration.ORIENTATION_LANDSCAPE;
            // Keyboard handling applies only on phones or in landscape, mirroring the
            // phone-or-landscape test that setSoftInputModel uses to pick resize mode.
            if (!(mActivity.isPhone() || isLandspace)) {
                return;
            }

            final ScrollView layoutRoot = (ScrollView) mRootView.findViewById(R.id.layout_root);
            if (layoutRoot != null) {
                // Scrolls the root scroll view down to the root view's bottom edge.
                layoutRoot.smoothScrollTo((int) mRootView.getX(), mRootView.getBottom());
            }

            final View title = mRootView.findViewById(R.id.login_title);
            // On large tablets the title is hidden while the keyboard is shown and restored when
            // it goes.
            if (null != title && mActivity.isLargePad()) {
                title.setVisibility(isShown ? View.GONE : View.VISIBLE);
            }

            // Only changes in landscape are forwarded to the listener.
            if (isLandspace && mStateListener != null) {
                mStateListener.onSoftInputChange(isShown);
            }
        } catch (Exception e) {
            Log.e(TAG, "onSoftInputChange", e);
        }

    }

    /**
     * Returns true only when a known local user with exactly this name has is_password set; a
     * null, empty or unknown name and a missing user list all give false.
     */
    private boolean checkLocalUserNeedPassword(String username) {
        if (username == null || StringUtils.isEquals("", username)) {
            return false;
        }

        if (mApplication == null || mApplication.mLocalUsers == null) {
            return false;
        }

        for (LocalUser localUser : mApplication.mLocalUsers) {
            if (StringUtils.isEquals(localUser.username, username) && localUser.is_password) {
                return true;
            }
        }

        return false;
    }

    private void cleanErrorPassword() {
        if (mUsernameEdit != null) {
            mPasswordEdit.setText("");
        }
    }

    /**
     * Enables the button when the emptiness of the password field matches the user's need. A
     * password-protected user needs a non-empty password; any other user needs it empty. Example:
     * for a user with is_password set, an empty field gives false and typing "a" gives true. For a
     * typed name not in the list, the reverse holds.
     */
    private void changeLoginButton() {
        String userName = null;

        if (mUsernameEdit.getVisibility() == View.GONE) {
            userName = (String) mUsernameSpinner.getSelectedItem();
        } else {
            userName = mUsernameEdit.getText().toString();
        }

        boolean buttonState = !TextUtils.isEmpty(mPasswordEdit.getText()) ? checkLocalUserNeedPassword(userName
                .toString()) : !checkLocalUserNeedPassword(userName.toString());
        setState(buttonState, mLoginButton, mLoginButtonCardView);
    }

    /**
     * Goto logging in the server
     */
    private void login(String username, String password) {
        try {
            boolean isFindLocalDevice = false;
            List<LocalDevice> localDevices = null;
            // When setup was opened to add a device, the file manager's device list is searched;
            // otherwise the application's cached local devices are used.
            if (mActivity.isFromAddDevice()) {
                localDevices = mApplication.getWdFileManager().getLocalDevices();
            } else {
                localDevices = mApplication.mLocalDevices;
            }

            for (LocalDevice localDevice : localDevices) {
                // Only the first device whose UUID equals mLocalDeviceUuid is used; the loop
                // breaks once its loader has started.
                if (mLocalDeviceUuid != null && StringUtils.isEquals(mLocalDeviceUuid, localDevice.getUuid())) {

                    // When the user list is known, a non-empty password for a user without one is
                    // rejected before the device is contacted: an error alert is shown, the
                    // password is cleared and the keyboard reopens. A name missing from the list
                    // counts as having no password, so it is rejected as well if a password was
                    // typed.
                    if (null != mApplication.mLocalUsers && mApplication.mLocalUsers.size() > 0
                            && !checkLocalUserNeedPassword(username) && !StringUtils.isEquals(password, "")) {
                        DialogUtils.alert(mActivity, getString(R.string.new_app_name),
                                getString(R.string.local_login_password_error), null);
                        this.cleanErrorPassword();
                        mActivity.showSoftInput();
                        return;
                    }
                    // With no spinner selection (position -1), the last user's index is used.
                    // Example: 3 users and position -1 give index 2. That user's is_admin is
                    // copied to the device, or false when no valid index exists, as with an empty
                    // or null list.
                    int selectId = mUsernameSpinner.getSelectedItemPosition();
                    List<LocalUser> localUsers = mApplication.mLocalUsers;
                    if (localUsers != null && selectId < 0) {
                        selectId = localUsers.size() - 1;
                    }
                    localDevice.isAdmin = localUsers != null && selectId >= 0 && selectId < localUsers.size() ? mApplication
                            .mLocalUsers.get(selectId).is_admin : false;

                    // When the loader finishes, onPostExecute dismisses the dialog and clears
                    // mLocalDevice. For a non-null result it also empties mWdFileManager's local
                    // device list and stamps the result with mLocalDeviceUuid as localUUID. The
                    // listener then receives the result, including a null one.
                    new LocalLoginLoader(mActivity, localDevice, username, password, mIsUsernameInput) {
                        @Override
                        protected void onPostExecute(Device result) {
                            super.onPostExecute(result);
                            dismissDialog();
                            mLocalDevice = null;
                            if(result!=null) {
                                mWdFileManager.getLocalDevices().clear();
                                result.localUUID = mLocalDeviceUuid;
                            }
                            if (mStateListener != null) {
                                mStateListener.onLocalLoginCompleted(result);
                            }
                        }

                    }.execute();

                    isFindLocalDevice = true;

                    break;
                }
            }

            // When no local device matched, the activity's file manager devices are searched
            // instead. Every non-SD-card device whose localUUID equals mLocalDeviceUuid is
            // reported to the listener, once per match.
            if (!isFindLocalDevice) {
                // find online device

                for (Device d : mActivity.getWdFileManager().getDevices()) {
                    if (d.isSDCard()) {
                        continue;
                    }
                    if (d.localUUID != null && StringUtils.isEquals(mLocalDeviceUuid, d.localUUID)) {
                        if (mStateListener != null) {
                            mStateListener.onLocalLoginCompleted(d);
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.w(TAG, "login", e);
        }
    }

    @Override
    public void hideSoftInput() {
        try {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hiding needs a window token, taken from the currently focused view; with nothing
            // focused, the keyboard is left as it is.
            if (mActivity.getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "hideSoftInput", e);
        }
    }

    @Override
    public void setSoftInputModel(int orientation) {
        // The default is pan with the keyboard hidden. Phones, and any device in landscape, get
        // resize instead, which also drops the hidden-state flag. While mApplication is unset, the
        // default is kept.
        int model = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        if (mApplication != null) {
            boolean isLandspace = orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (DisplayUtils.isPhone(mActivity) || isLandspace) {
                model = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
            }
        }

        if (mActivity != null) {
            mActivity.getWindow().setSoftInputMode(model);
        }
    }

    public void setStateListener(LocalLoginFragmentListener stateListener) {
        mStateListener = stateListener;
    }


    /**
     * Implemented by the host to receive the login result, a Device or null, and keyboard
     * visibility changes in landscape.
     */
    public interface LocalLoginFragmentListener {
        public void onLocalLoginCompleted(Device device);

        public void onSoftInputChange(boolean isShown);
    }

    /**
     * Must be called before login runs; with no UUID set, no local device can match.
     */
    public void setDeviceUuid(String deviceUuid) {
        mLocalDeviceUuid = deviceUuid;
    }
}
