/*
 * Builds and runs a modal dialog that asks for a folder name, checks it, and hands a valid name to
 * a background loader that creates the folder. The constructor inflates the text field and builds
 * the AlertDialog at once, and callers show it through getDialog(). The OK button and the
 * keyboard's Done action both lead to onClick(), which validates the name and then passes the
 * outcome to dismissDialog(). That method flips the platform Dialog's private showing flag by
 * reflection, so an invalid name keeps the dialog open. mDismiss carries the outcome from
 * onClick() to onEditorAction(), and mForceDismiss lets teardown skip the activity cleanup in
 * onDismiss().
 */
package com.selrovik.wd2go.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.ui.activity.AbstractActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.activity.SettingPreferenceActivity;
import com.selrovik.wd2go.ui.activity.setup.DeviceFirstSetupActivity;
import com.selrovik.wd2go.ui.loader.NewFolderLoader;
import com.selrovik.wd2go.ui.loader.NewFolderRefactorLoader;
import com.selrovik.wd2go.ui.loader.NewFolderRefactorLoader.NewFolderCallBack;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.lang.reflect.Field;

public class NewFolderDialog implements OnCancelListener, OnDismissListener, OnShowListener, TextWatcher,
        OnKeyListener, OnTouchListener, OnEditorActionListener {

    private static final String TAG = Log.getTag(NewFolderDialog.class);

    /**
     * Longest accepted name, counted in chars after trimming; a 256-char name is rejected with
     * folder_name_too_large.
     */
    private static final int MAX_LENGTH = 255;

    private Activity mMyDeviceActivity;

    /**
     * Built in initDialog(); it stays null if building threw, and
     * forceDismissWhenActivityDestroy() sets it to null, after which dismissDialog() does nothing.
     */
    private Dialog mNewFolderDialog;

    private EditText mInput;

    /**
     * Outcome of the last onClick(): false after a rejected name, true after an accepted one;
     * onEditorAction() returns its negation.
     */
    private Boolean mDismiss = true;

    /**
     * Set only during activity teardown, so that onDismiss() leaves the activity's current action
     * in place.
     */
    private Boolean mForceDismiss = false;

    private NewFolderCallBack mNewFolderCallBack;

    /**
     * Name of an existing item; when it is not null the dialog shows a dest_file_exist message
     * built from it.
     */
    private String mExistName = null;

    /**
     * The dialog is built here but not shown; callers show getDialog() and can attach a callback
     * with addNewFolderCallBack() before the first submit.
     */
    public NewFolderDialog(Activity activity, String existName) {
        mMyDeviceActivity = activity;
        mExistName = existName;
        initDialog();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Hides the keyboard and sets the showing flag back to true, so the cancel can close the
        // dialog even after a rejected name left the flag false.
        dismissDialog(true);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Teardown keeps the current action, because saveInputState() has just stored the typed
        // name in it.
        if (mForceDismiss) {
            return;
        }
        if (mMyDeviceActivity instanceof MyDeviceActivity) {
            ((MyDeviceActivity) mMyDeviceActivity).clearCurrentAction();
        }
    }

    public Dialog getDialog() {
        return mNewFolderDialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Raises the soft keyboard once the dialog is on screen, so the name can be typed at once.
        if (mMyDeviceActivity instanceof AbstractActivity) {
            ((AbstractActivity) mMyDeviceActivity).showSoftInput();
        }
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

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down half of Enter submits, so one press does not run onClick() twice;
        // returning false lets the key event go on to its normal handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            onClick();
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Clears the field only while it still holds the default new_folder text, so a name the
        // user has typed survives a touch.
        if (mInput != null && mInput.getText() != null && StringUtils.isEquals(mInput.getText().toString(), mMyDeviceActivity.getResources().getString(R.string.new_folder))) {
            mInput.setText("");
        }
        return false;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (Log.DEBUG.get()) {
            Log.i(TAG, "actionId = " + actionId);
        }

        // Done runs the same validation as OK, and the explicit dismiss() is ignored when
        // onClick() has just set the showing flag to false. Returning true for a rejected name
        // consumes the action.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onClick();
            mNewFolderDialog.dismiss();
            return !mDismiss;
        }
        return false;
    }

    public void forceDismissWhenActivityDestroy() {
        // The flag must be set before any dismiss, so that onDismiss() skips clearCurrentAction().
        mForceDismiss = true;
        // Saves the typed text into the activity's current action before the dialog goes away.
        saveInputState();
        // Hides the keyboard and resets the showing flag to true, so the dismiss below really
        // closes a dialog that a rejected name left open.
        dismissDialog(true);
        if (mNewFolderDialog != null) {
            mNewFolderDialog.dismiss();
        }
        mNewFolderDialog = null;
    }

    public void addNewFolderCallBack(NewFolderCallBack newFolderCallBack) {
        // Used only on the NewFolderRefactorLoader path in onClick(), and it may stay null.
        mNewFolderCallBack = newFolderCallBack;
    }

    private void initDialog() {
        try {
            LayoutInflater inflater = LayoutInflater.from(mMyDeviceActivity);
            mInput = (EditText) inflater.inflate(R.layout.holo_dialog_edit_text, null);
            mInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            mInput.setBackgroundColor(Color.TRANSPARENT);
            mInput.setSingleLine(true);
            // Together with the default text set below, selecting all on focus lets the first
            // keystroke replace the suggested name.
            mInput.setSelectAllOnFocus(true);
            int rightPadding = mMyDeviceActivity.getResources().getDimensionPixelSize(R.dimen.rename_input_margin_left);
            int leftPadding = mMyDeviceActivity.getResources().getDimensionPixelSize(R.dimen.rename_input_margin_left);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            LinearLayout layout = new LinearLayout(mMyDeviceActivity);
            layout.setLayoutParams(lp);
            layout.setPadding(rightPadding, leftPadding, leftPadding, rightPadding);
            layout.addView(mInput, lp);

            mInput.setPadding(leftPadding, leftPadding, leftPadding, leftPadding);
            mInput.setText(R.string.new_folder);
            mInput.setSelection(mInput.length());
            mInput.addTextChangedListener(this);
            mInput.setOnEditorActionListener(this);
            mInput.setTextColor(Color.BLACK);

            AlertDialog.Builder builder = DialogUtils.getBuilder(mMyDeviceActivity);
            builder.setTitle(R.string.new_folder);
            // The exist-name message is optional; without it the dialog shows only the title and
            // the field.
            if (mExistName != null) {
                builder.setMessage(mMyDeviceActivity.getResources().getString(R.string.dest_file_exist, mExistName));
            }

            builder.setView(layout);
            // OK goes through SubmitListener to onClick(), and the automatic dismiss after the
            // button click is swallowed when validation fails.
            builder.setPositiveButton(R.string.ok, new SubmitListener());
            builder.setNegativeButton(R.string.cancel, new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel always closes: the keyboard is hidden and the showing flag is set to
                    // true.
                    dismissDialog(true);
                }
            });

            mNewFolderDialog = builder.create();
            // The dialog reports to this object on cancel, dismiss and first display, so
            // back-press, closing and showing all route into this class.
            mNewFolderDialog.setOnCancelListener(this);
            mNewFolderDialog.setOnDismissListener(this);
            mNewFolderDialog.setOnShowListener(this);
        } catch (Exception e) {
            // Any failure while building is only logged, which leaves mNewFolderDialog null and
            // makes getDialog() return null.
            Log.w(TAG, e.getMessage(), e);
        }
    }

    private void saveInputState() {
        if (mMyDeviceActivity instanceof MyDeviceActivity) {
            MyDeviceActivity myDeviceActivity = (MyDeviceActivity) mMyDeviceActivity;
            // Without a current action there is nowhere to keep the text, so nothing is saved.
            if (myDeviceActivity.getCurrentAction() != null) {
                myDeviceActivity.getCurrentAction().setNewName(mInput.getText().toString());
            }
        }
    }

    private void onClick() {
        try {
            String newName = mInput.getText().toString();
            if (newName != null) {
                newName = newName.trim();
            }
            boolean invalid = false;
            int message = -1;
            // Checks run in order and the first match wins: empty, invalid characters, leading
            // dot, then length. For example "   " trims to "" and gives folder_name_required.
            if (newName == null || newName.trim().length() == 0) {
                invalid = true;
                message = R.string.folder_name_required;
            } else if (StringUtils.containsInvalidCharacters(newName)) {
                invalid = true;
                message = R.string.contains_invaild_characters;
            } else if (newName != null && newName.startsWith(".")) {
                invalid = true;
                message = R.string.folder_name_invaild;
            } else if (newName.length() > MAX_LENGTH) {
                invalid = true;
                message = R.string.folder_name_too_large;
            }

            // A rejected name shows a short toast and sets mDismiss to false, so the dialog stays
            // open for another try.
            if (invalid) {
                if (message != -1) {
                    Toast.makeText(mMyDeviceActivity, message, Toast.LENGTH_SHORT).show();
                    mDismiss = false;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.i(TAG, "Toast is NULL...");
                    }
                    mDismiss = true;
                }
            } else {
                // Setup and settings screens create the folder in the current folder of the guest
                // device's move file system and report through mNewFolderCallBack; other
                // AbstractActivity screens use NewFolderLoader. Both loaders get the trimmed name.
                if (mMyDeviceActivity instanceof DeviceFirstSetupActivity
                        || mMyDeviceActivity instanceof SettingPreferenceActivity) {
                    WdFilesApplication app = (WdFilesApplication) mMyDeviceActivity.getApplication();
                    WdFileSystem wdFileSystem = app.getWdFileManager().getMoveFileSystem(
                            DeviceManager.getInstance().getGuestDevice());
                    new NewFolderRefactorLoader(mMyDeviceActivity, wdFileSystem.getCurrentFolder()).addNewFolderCallBack(mNewFolderCallBack).execute(newName);

                } else {
                    if (mMyDeviceActivity instanceof AbstractActivity) {
                        new NewFolderLoader((AbstractActivity) mMyDeviceActivity).execute(newName);
                    }
                }
                // An accepted name closes the dialog, even when the activity matched neither
                // branch and no loader ran.
                mDismiss = true;
            }

            // Applies the outcome: true lets the pending dismiss close the dialog, false keeps it
            // open.
            dismissDialog(mDismiss);
        } catch (Exception e) {
            // Failures are only logged, and the showing flag is not updated.
            Log.i(TAG, e.getMessage(), e);
        }
    }

    /**
     * With finished true this hides the keyboard and marks the dialog as showing, so the next
     * dismiss closes it. With false it marks the dialog as not showing, so dismiss calls are
     * ignored and it stays open.
     */
    private void dismissDialog(boolean finished) {
        if (mNewFolderDialog == null) {
            if (Log.DEBUG.get()) {
                Log.i(TAG, "mRenameDialog is NULL.");
            }
            return;
        }
        try {
            // The keyboard is hidden only when the dialog is meant to close; after a rejected name
            // it stays up for correction.
            if (finished && mInput != null) {
                InputMethodManager imm = (InputMethodManager) mMyDeviceActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
            }
            // A false "mShowing" flag makes the dialog ignore dismiss calls, keeping it open on invalid input
            Class superClass = Dialog.class;
            // The field is looked up on the platform Dialog class. If it is not
            // found there, the exception is logged and dismiss behaves normally.
            Field declaredField = superClass.getDeclaredField("mShowing");
            // Needed because mShowing is a private field of Dialog.
            declaredField.setAccessible(true);
            declaredField.set(mNewFolderDialog, finished);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Forwards the dialog's positive-button click to the outer onClick() and ignores the button
     * index.
     */
    private class SubmitListener implements OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            NewFolderDialog.this.onClick();
        }

    }
}
