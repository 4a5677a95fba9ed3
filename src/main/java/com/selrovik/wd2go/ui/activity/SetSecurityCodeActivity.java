/*
 * Runs the app's passcode pad for four flows chosen from intent extras: setting a new passcode,
 * changing it, turning it off, or confirming it. Each completed entry arrives in the listener's
 * onFinished. It compares the entry with the code read from the file manager's configuration at
 * creation, and with the first new entry held in newPasswordValue. It then flips the view flipper
 * to the next page, shows a warning, or saves the result and returns to SettingPreferenceActivity.
 * setTableLayout rebinds the edit field and prompt of whichever page is current, so it runs after
 * every showNext, and the window's soft-input mode plus a resize listener keep the pad in view
 * above the keyboard.
 */
package com.selrovik.wd2go.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ui.widget.CustomViewFlipper;
import com.selrovik.wd2go.ui.widget.EditTextView;
import com.selrovik.wd2go.ui.widget.MarqueeTextView;
import com.selrovik.wd2go.ui.widget.ResizeLayout;
import com.selrovik.wd2go.util.DisplayUtils;
import com.selrovik.wd2go.util.Log;

public class SetSecurityCodeActivity extends AbstractActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        ResizeLayout.OnResizeListener {
    
    /**
     * You can use this tag for debugging your codes
     */
    private static final String tag = Log.getTag(SetSecurityCodeActivity.class);
    
    /**
     * Intent extra keys; onCreate picks the flow from the first of these, checked in the order
     * change, turn off, enter, confirm, whose value equals TURE.
     */
    public static final String IS_TURN_OFF = "IS_TURN_OFF";
    public static final String IS_CHANGE_PASSCODE = "IS_CHANGE_PASSCODE";
    public static final String IS_ENTER_PASSCODE = "IS_ENTER_PASSCODE";
    public static final String IS_CONFIRM_PASSCODE = "IS_CONFIRM_PASSCODE";
    public static final String TURE = "TURE";
    
    /**
     * Prompt-stage numbers stored in flipperViewIndex; initEditView also accepts 0 as the first
     * stage.
     */
    private static final int VIEWFLIPPER_FIRST_CHILD = 1;
    private static final int VIEWFLIPPER_SECOND_CHILD = 2;
    private static final int VIEWFLIPPER_THIRD_CHILD = 3;
    
    /**
     * Flow code: 0 set a new passcode, 1 change, 2 turn off, 3 confirm. It keeps the field default
     * 0 when no known extra is present, so a launch without extras runs the set-new flow.
     */
    private int passcodeType;
    private EditTextView newPassword;
    private EditTextView confirmNewPassword;
    private EditTextView oldPassword;
    private EditTextView mCurrentPassword;
    private TableLayout tableLayout;
    private MarqueeTextView passwordName;
    private CustomViewFlipper viewFlipper;
    /**
     * First entry of a new passcode waiting for its confirmation; null means the next entry is
     * treated as a first entry.
     */
    private String newPasswordValue = null;
    /**
     * Stage whose prompt is showing, written by setTableLayout and read by initEditView.
     */
    private int flipperViewIndex = VIEWFLIPPER_FIRST_CHILD;
    /**
     * Change flow only: becomes true once the old passcode matched and is never reset, so a
     * confirmation mismatch returns to the new-passcode prompt instead of asking for the old code
     * again.
     */
    private boolean isOldPasscodeRight = false;
    /**
     * Stored passcode read once in onCreate; saves made later in this activity do not update it.
     */
    private String securityCode;
    private String mCurrentCode;
    
    // warning message textview
    private TextView mWarningMessageTextView;
    
    // resize listener layout
    private ResizeLayout mResizeLayout;

    /**
     * One listener shared by every edit field that setTableLayout binds; its onFinished drives the
     * whole flow from each finished entry.
     */
    EditTextView.EditTextViewListener listener = new EditTextView.EditTextViewListener() {
        
        // Any keystroke hides a visible warning, so a message lasts only until the user starts
        // typing again.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // clear warning message
            if (mWarningMessageTextView != null && mWarningMessageTextView.getVisibility() == View.VISIBLE)
                mWarningMessageTextView.setVisibility(View.INVISIBLE);
        }
        
        @Override
        public void onFinished(EditTextView view, String value) {
            // Only missing string resources are caught here; other exceptions propagate out of
            // onFinished.
            try {
                switch (passcodeType) {
                    // Set flow example: typing 1234 stores it and flips to the re-enter prompt;
                    // 1234 again saves it and leaves, while 1243 clears the stored value, flips
                    // back to the first prompt and warns that the entries differ.
                    case 0: // enter passcode
                        if (newPasswordValue == null) {
                            if (viewFlipper != null) {
                                viewFlipper.showNext();
                                // The page shown after the flip must become the target of
                                // setTableLayout below, otherwise the prompt and listener would be
                                // bound to the page that just left.
                                tableLayout = (TableLayout) viewFlipper.getCurrentView();
                            }
                            setTableLayout(tableLayout, confirmNewPassword,
                                             getResources().getString(R.string.re_enter_passcode), VIEWFLIPPER_SECOND_CHILD);
                            newPasswordValue = value;
                        } else {
                            if (value.equals(newPasswordValue)) {
                                setSecurityCode(value);
                                lunchActivity();
                            } else {
                                newPasswordValue = null;
                                if (viewFlipper != null) {
                                    viewFlipper.showNext();
                                    tableLayout = (TableLayout) viewFlipper.getCurrentView();
                                }
                                setTableLayout(tableLayout, newPassword, getResources().getString(R.string.enter_passcode),
                                               VIEWFLIPPER_FIRST_CHILD);
                                showErrorMessage(R.string.passcode_warning_no_match);
                            }
                        }
                        break;
                    // Change flow example with stored 1234: 1234 passes the old check; entering
                    // 1234 again as the new code is refused with same_passcode; 5678 is held and
                    // the confirm prompt appears; 5679 then drops 5678 and returns to the
                    // new-passcode prompt.
                    case 1: // change passcode
                        if (!isOldPasscodeRight) { // not input the right old passcode.
                            // If no passcode is stored, securityCode is null and String.equals
                            // returns false, so this check fails for every entry.
                            if (value.equals(securityCode)) {
                                if (viewFlipper != null) {
                                    viewFlipper.showNext();
                                    tableLayout = (TableLayout) viewFlipper.getCurrentView();
                                }
                                setTableLayout(tableLayout, newPassword,
                                        getResources().getString(R.string.enter_new_passcode),
                                        VIEWFLIPPER_SECOND_CHILD);
                                isOldPasscodeRight = true;
                            } else {
                                // No flip on a wrong old passcode: the same page is cleared and
                                // re-prompted.
                                setTableLayout(tableLayout, oldPassword,
                                        getResources().getString(R.string.enter_old_passcode),
                                        VIEWFLIPPER_FIRST_CHILD);
                                showErrorMessage(R.string.wrong_passcode);
                            }
                        } else {
                            // After the old code matched, newPasswordValue tells whether this
                            // entry is the new code or its confirmation.
                            if (newPasswordValue == null) {
                                // A new passcode identical to the old one is rejected and the page
                                // stays put.
                                if (value.equals(securityCode)) {
                                    setTableLayout(tableLayout, newPassword,
                                            getResources().getString(R.string.enter_new_passcode),
                                            VIEWFLIPPER_SECOND_CHILD);
                                    showErrorMessage(R.string.same_passcode);
                                } else {
                                    if (viewFlipper != null) {
                                        viewFlipper.showNext();
                                        tableLayout = (TableLayout) viewFlipper.getCurrentView();
                                    }
                                    setTableLayout(tableLayout, confirmNewPassword,
                                            getResources().getString(R.string.re_enter_new_passcode),
                                            VIEWFLIPPER_THIRD_CHILD);
                                    newPasswordValue = value;
                                }

                            } else {
                                if (value.equals(newPasswordValue)) {
                                    setSecurityCode(value);
                                    lunchActivity();
                                } else {
                                    newPasswordValue = null;
                                    if (viewFlipper != null) {
                                        viewFlipper.showNext();
                                        tableLayout = (TableLayout) viewFlipper.getCurrentView();
                                    }
                                    setTableLayout(tableLayout, newPassword,
                                            getResources().getString(R.string.enter_new_passcode),
                                            VIEWFLIPPER_SECOND_CHILD);
                                    showErrorMessage(R.string.passcode_warning_no_match);
                                }
                            }
                        }
                        break;
                    // Passing null as the new code makes setSecurityCode disable the passcode and
                    // clear the login flag.
                    case 2: // turn off
                        if (value.equals(securityCode)) {
                            setSecurityCode(null);
                            lunchActivity();
                        } else {
                            setTableLayout(tableLayout, oldPassword, getResources().getString(R.string.enter_passcode),
                                           VIEWFLIPPER_FIRST_CHILD);
                            showErrorMessage(R.string.wrong_passcode);
                        }
                        
                        break;
                    // Only verifies the entry; nothing is stored on success.
                    case 3: // confirm passcode
                        if (value.equals(securityCode)) {
                            lunchActivity();
                        } else {
                            setTableLayout(tableLayout, oldPassword, getResources().getString(R.string.enter_passcode),
                                           VIEWFLIPPER_FIRST_CHILD);
                            showErrorMessage(R.string.wrong_passcode);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Resources.NotFoundException e) {
                Log.e(tag, e.getMessage(), e);
            }
        };
    };
    
    /**
     * Binds the current page: finds its edit field and prompt by the page id, clears the field,
     * attaches listener and sets the prompt. The editTextView argument is replaced by the page's
     * own field when the id is first_layout or second_layout. If no prompt view has been found,
     * the exception is logged and flipperViewIndex is left unchanged.
     */
    public void setTableLayout(TableLayout layout, EditTextView editTextView,
            String promptStr, int viewNum) {
        try {
            if (layout != null) {
                if (layout.getId() == R.id.first_layout) {
                    editTextView = (EditTextView) layout.findViewById(R.id.editText_a);
                } else if (layout.getId() == R.id.second_layout) {
                    editTextView = (EditTextView) layout.findViewById(R.id.editText_b);
                }
                
                if (editTextView != null) {
                    editTextView.setValueEmpty();
                    editTextView.addEditTextViewListener(listener);
                }
                
                if (layout.getId() == R.id.first_layout) {
                    passwordName = (MarqueeTextView) layout.findViewById(R.id.text_a);
                } else if (layout.getId() == R.id.second_layout) {
                    passwordName = (MarqueeTextView) layout.findViewById(R.id.text_b);
                }
            }
            
            passwordName.setText(promptStr);
            flipperViewIndex = viewNum;
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        // All setup runs in one try, so an exception at any step is logged and the remaining steps
        // are skipped.
        try {
            super.onCreate(savedInstanceState);
            
            // The soft-input mode is set before the content view is attached, from the orientation
            // at launch.
            setSoftInputModel(mApplication.getResources().getConfiguration().orientation);
            
            Bundle bundle = getIntent().getExtras();
            // Because of this order, when several extras are TURE, change wins over turn off,
            // enter and confirm.
            if (bundle != null && TURE.equals(bundle.get(IS_CHANGE_PASSCODE))) {
                passcodeType = 1;
            } else if (bundle != null && TURE.equals(bundle.get(IS_TURN_OFF))) {
                passcodeType = 2;
            } else if (bundle != null && TURE.equals(bundle.get(IS_ENTER_PASSCODE))) {
                passcodeType = 0;
            } else if (bundle != null && TURE.equals(bundle.get(IS_CONFIRM_PASSCODE))) {
                passcodeType = 3;
            }

            setContentView(R.layout.set_security_code_pad, R.string.new_app_name);
            
            viewFlipper = (CustomViewFlipper) findViewById(R.id.view_flipper);
            
            if (viewFlipper != null) {
                viewFlipper.setInAnimation(getApplicationContext(), R.anim.push_right_in);
                viewFlipper.setOutAnimation(getApplicationContext(), R.anim.push_right_out);
                // The page showing at start becomes the first target of setTableLayout.
                tableLayout = (TableLayout) viewFlipper.getCurrentView();
            }
            
            // Keeps the starting page's field so onResume can refill it.
            if (tableLayout != null) {
                if (tableLayout.getId() == R.id.first_layout) {
                    mCurrentPassword = (EditTextView) tableLayout.findViewById(R.id.editText_a);
                } else if (tableLayout.getId() == R.id.second_layout) {
                    mCurrentPassword = (EditTextView) tableLayout.findViewById(R.id.editText_b);
                }
            }
            securityCode = getSecurityCode();
            
            // flipperViewIndex still holds VIEWFLIPPER_FIRST_CHILD here, so this shows the first
            // prompt of the chosen flow.
            initEditView();
            onConfigurationChangedFullScreen(mOrientation);
            // get warning message textview
            mWarningMessageTextView = (TextView) findViewById(R.id.warning_message);
            // INVISIBLE rather than GONE keeps the message's space reserved, so showing it later
            // does not shift the pad.
            mWarningMessageTextView.setVisibility(View.INVISIBLE);
            // get listener resize linear layout
            mResizeLayout = (ResizeLayout) findViewById(R.id.resize_layout);
            // Keyboard show and hide events from this layout arrive in onSoftInputChange.
            mResizeLayout.addOnResizeListener(this);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Refills the starting field only when mCurrentCode holds text; null and empty leave
            // it as it is.
            if (mCurrentPassword != null && mCurrentCode != null && !mCurrentCode.equals("")) {
                mCurrentPassword.setContentText(mCurrentCode);
            }
            
            if (viewFlipper != null) {
                // Makes the flipper measure and lay out again when the activity returns to the
                // foreground.
                viewFlipper.requestLayout();
            }
            
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onConfigurationChangedFullScreen(newConfig.orientation);
    }

    /**
     * Shows the prompt for the current flow and stage. Flows 2 and 3 have a single stage; flow 0
     * handles stages 0 to 2 and flow 1 stages 0 to 3, and any other stage value shows no prompt.
     */
    private void initEditView() {
        switch (passcodeType) {
            case 0: // enter passcode
                switch (flipperViewIndex) {
                    // Stage 0 falls through to the first-child case.
                    case 0: // enter passcode
                                     
                    case VIEWFLIPPER_FIRST_CHILD: /// enter passcode
                        setTableLayout(tableLayout, newPassword, getResources().getString(R.string.enter_passcode),
                                       VIEWFLIPPER_FIRST_CHILD);
                        break;                        
                    case VIEWFLIPPER_SECOND_CHILD: // re enter passcode 
                        setTableLayout(tableLayout, confirmNewPassword, getResources().getString(R.string.re_enter_passcode),
                                       VIEWFLIPPER_SECOND_CHILD);
                        break;
                }               
                break;
            case 1: // change passcode
                switch (flipperViewIndex) {
                    case 0:// enter old passcode
                    case VIEWFLIPPER_FIRST_CHILD:// enter old passcode
                        setTableLayout(tableLayout, oldPassword, getResources().getString(R.string.enter_old_passcode),
                                       VIEWFLIPPER_FIRST_CHILD);
                        break;
                    case VIEWFLIPPER_SECOND_CHILD:// enter new passcode
                        setTableLayout(tableLayout, newPassword, getResources().getString(R.string.enter_new_passcode),
                                       VIEWFLIPPER_SECOND_CHILD);
                        break;
                    case VIEWFLIPPER_THIRD_CHILD:
                        setTableLayout(tableLayout, confirmNewPassword,
                                getResources().getString(R.string.re_enter_new_passcode), VIEWFLIPPER_THIRD_CHILD);
                        break;
                }
                break;
            case 2: // turn off
                setTableLayout(tableLayout, oldPassword, getResources().getString(R.string.enter_passcode),
                               VIEWFLIPPER_FIRST_CHILD);
                break;
            case 3: // confirm passcode
                setTableLayout(tableLayout, oldPassword, getResources().getString(R.string.enter_passcode),
                        VIEWFLIPPER_FIRST_CHILD);
                break;
            default:
                break;
        }
    }

    /**
     * Saves the code in the configuration and derives the enabled state and login flag from it:
     * null or empty turns both off, any other text turns both on. Returns false only when an
     * exception was logged.
     */
    private boolean setSecurityCode(String securityCode) {
        try {
            mWdFileManager.getConfiguration().setSecurityCode(securityCode);
            if (TextUtils.isEmpty(securityCode)) {
                mWdFileManager.getConfiguration().setSecurityCodeEnable(false);
                mApplication.loginFlag.set(false);
            } else {
                mWdFileManager.getConfiguration().setSecurityCodeEnable(true);
                mApplication.loginFlag.set(true);
            }
            return true;
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Returns null when reading the configuration fails, and onFinished then treats every entry as
     * not matching.
     */
    private String getSecurityCode() {
        try {
            return mWdFileManager.getConfiguration().getSecurityCode();
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
        return null;
    }

    protected void onBack() {
        super.onBackPressed();
    }
    
    /**
     * CLEAR_TOP brings an existing SettingPreferenceActivity in this task to the front and
     * finishes the activities above it, including this one.
     */
    private void lunchActivity() {
        Intent intent = new Intent(this, SettingPreferenceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {        
        // Returns true without adding items, so the menu has no entries.
        return true;
    }
    
    @Override
    public void onMenuClick() {

    }
    
    /**
     * show error message
     * @param warningMessage
     */
    private void showErrorMessage(@StringRes  int warningMessage) {
        // The warning stays visible until the next keystroke hides it through onTextChanged.
        if (mWarningMessageTextView != null) {
            if (mWarningMessageTextView.getVisibility() != View.VISIBLE) {
                mWarningMessageTextView.setVisibility(View.VISIBLE);
            }
            mWarningMessageTextView.setText(warningMessage);
        }
    }
    
    @Override
    public void onBackClick() {
        // Closes the pad without saving anything.
        finish();
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {

    }
    
    @Override
    public void onSoftInputChange(boolean shown) {

        // when soft input is shown scroll to current layout
        ScrollView scrollView = (ScrollView) mResizeLayout.findViewById(R.id.scroll_view);
        // Scrolls to the bottom of the resize layout so the pad stays above the keyboard; this
        // needs onCreate to have found the resize layout and its scroll view.
        scrollView.smoothScrollTo((int)mResizeLayout.getX(), mResizeLayout.getBottom());

    }
    
    /**
     * Uses ADJUST_PAN by default and ADJUST_RESIZE on a phone, a large pad or in landscape, in
     * both cases asking for the keyboard to be shown. Example: a portrait device that is neither
     * phone nor large pad pans, while the same device in landscape resizes. Without an application
     * object the pan mode is kept.
     */
    public void setSoftInputModel(int orientation) {
        int softInputModel = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
        if (mApplication != null) {
            boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? true : false;
            if (DisplayUtils.isPhone(mApplication) || DisplayUtils.isLargePad(mApplication) || isLandscape) {
                softInputModel = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
            }
        }
        getWindow().setSoftInputMode(softInputModel);
    }
}
