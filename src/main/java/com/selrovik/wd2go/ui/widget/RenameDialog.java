/*
 * Shows a rename prompt for one WdActivity inside MyDeviceActivity. The prompt is pre-filled with
 * the item's name, or with a clashing destination name, and the cursor is set before the
 * extension. OK or the keyboard's Done key validates the text and passes it to a rename loader
 * chosen by the current tab. A rejected name shows a toast and keeps the dialog open, because
 * dismissDialog writes the Dialog's private showing flag through reflection. Typed text can be
 * saved into the activity's current action and restored later. onDismiss clears that action except
 * during a forced dismiss. All setup runs in the constructor; callers then show getDialog().
 */
package com.selrovik.wd2go.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.ActionDoingSet;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.loader.RenameDownloadsLoader;
import com.selrovik.wd2go.ui.loader.RenameFileLoader;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.lang.reflect.Field;

public class RenameDialog implements DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener, DialogInterface.OnShowListener, TextWatcher,
        View.OnKeyListener, TextView.OnEditorActionListener {

    private static final String tag = Log.getTag(RenameDialog.class);

    private Dialog mRenameDialog;
    private WdActivity mWdActivity;
    private MyDeviceActivity mMyDeviceActivity;
    /**
     * Outcome of the last OK check: false after a rejected name, which makes onCancel force the
     * close and onEditorAction consume the Done key.
     */
    private boolean mDismiss = true;
    private EditText mInput;
    /**
     * Set only by forceDismissWhenActivityDestory, so onDismiss keeps the current action for a
     * later restoreInputState.
     */
    private Boolean mForecDismiss = false;
    /**
     * Non-null when the dialog is opened for a name clash. It becomes the starting text, selects
     * the clash message and makes every dismissDialog call delete mWdActivity from the database.
     */
    private String mExistName = null;

    public RenameDialog(MyDeviceActivity myDeviceActivity, WdActivity wdActivity,String destFileName) {
        this.mMyDeviceActivity = myDeviceActivity;
        this.mWdActivity = wdActivity;
        this.mExistName = destFileName;
        initDialog();
    }

    /**
     *  Create the dialog box.
     */
    private void initDialog() {
        // A failure while building is only logged; if it happens before create, mRenameDialog
        // stays null, getDialog returns null and dismissDialog returns early.
        try{
            mInput = (EditText)LayoutInflater.from(mMyDeviceActivity).inflate(R.layout.holo_dialog_edit_text, null);
            mInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            mInput.setSelectAllOnFocus(true);
            mInput.setBackgroundColor(Color.TRANSPARENT);
            mInput.setSingleLine(true);

            int padding = mMyDeviceActivity.getResources().getDimensionPixelSize(R.dimen.rename_input_margin_left);
            int margin = mMyDeviceActivity.getResources().getDimensionPixelSize(R.dimen.rename_input_margin_left);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout layout = new LinearLayout(mMyDeviceActivity);
            layout.setLayoutParams(params);
            layout.setPadding(padding, margin, margin, padding);
            layout.addView(mInput,params);
            mInput.setPadding(margin, margin, margin, margin);
            String fileName = mWdActivity.name;
            if(mExistName != null){
                fileName = mExistName;
            }
            mInput.setText(fileName);
            int selectionPos = mInput.length();
            // Files: the cursor is placed before the extension
            if (!mWdActivity.isFolder && mWdActivity != null && fileName != null && fileName.length() > 0){
                // Example: "photo.jpg" gives 5, so the cursor lands just before ".jpg"; "README"
                // has no dot and falls back to the length, 6.
                selectionPos = fileName.lastIndexOf(".");
                if (selectionPos < 0)
                    selectionPos = mInput.length();

            }

            // A dot at position 0, as in ".profile", skips setSelection, so the
            // select-all-on-focus behaviour is left in place.
            if (selectionPos > 0) {
                mInput.setSelection(selectionPos);
            }

            mInput.addTextChangedListener(this);
            mInput.setOnEditorActionListener(this);
            AlertDialog.Builder builder = DialogUtils.getBuilder(mMyDeviceActivity);
            builder.setTitle(R.string.rename_file);

            // A clash message wins. Otherwise, on the downloads tab when isOrionDevice() holds,
            // renaming the root warns with the device name. Renaming a child names its root
            // activity, found through parentId, in the auto-sync warning.
            if(mExistName != null){
                String existMessage = mMyDeviceActivity.getResources().getString(R.string.dest_file_exist,mExistName);
                builder.setMessage(existMessage);
            }else if(mMyDeviceActivity.getTabIndex() == GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS
                    && mWdActivity.getDevice().isOrionDevice()){
                if(mWdActivity.isRoot()){
                    String disableSyncMessage = mMyDeviceActivity.getResources().getString(R.string.no_longer_sync,mWdActivity.getDevice().deviceName);
                    builder.setMessage(disableSyncMessage);
                }else{
                    WdActivity rootWda = mMyDeviceActivity.getWdFileManager().getDatabaseAgent().getRootWdActivity(mWdActivity.parentId);
                    String disableSyncMessage = mMyDeviceActivity.getResources().getString(R.string.disable_auto_sync,rootWda.name);
                    builder.setMessage(disableSyncMessage);
                }
            }
            mInput.setTextColor(Color.BLACK);
            builder.setView(layout);
            // AlertDialog dismisses after a button click; onClick's verdict, written by
            // dismissDialog, decides whether that dismiss takes effect.
            builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog,int which){
                    RenameDialog.this.onClick();
                }
            });
            builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog,int which) {
                    dismissDialog(true);
                }
            });

            // The listeners are attached after create, so cancel, dismiss and show events on the
            // built dialog reach this object.
            mRenameDialog = builder.create();
            mRenameDialog.setOnCancelListener(this);
            mRenameDialog.setOnDismissListener(this);
            mRenameDialog.setOnShowListener(this);
        }catch(Exception e){
            Log.w(tag, e.getMessage(), e);
        }
    }

    /**
     * Only logs the key code; returning false never consumes the key.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if(Log.DEBUG.get()){
            Log.i(tag, "keyCode = "+keyCode);
        }
        if(keyCode == KeyEvent.KEYCODE_ENTER){
            event.getAction();
        }
        return false;
    }

    /**
     *  OK button was clicked.
     */
    private void onClick() {
        try{
            String newName = mInput.getText().toString();
            int wrongMessage = View.NO_ID;
            boolean wrong = false;
            // The trailing-dot rule below applies only when the device reports isBaiduNetdisk.
            boolean exceptionDot = mWdActivity.getDevice().isBaiduNetdisk();
            // New name checks
            if (newName == null || newName.trim().length() == 0) {
                wrong = true;
                wrongMessage = R.string.folder_name_required;
            } else if (StringUtils.containsInvalidCharacters(newName)) {
                wrong = true;
                wrongMessage = R.string.contains_invaild_characters;
            } else if(newName.length() > 255){
                wrong = true;
                wrongMessage = R.string.folder_name_too_large;
            } else if (newName != null && newName.startsWith(".")) {
                wrong = true;
                wrongMessage = R.string.folder_name_invaild;
            } else if (StringUtils.isEquals(newName, mWdActivity.name)) {
                wrong = true;
                wrongMessage = R.string.folder_name_not_change;
            }
            else if(exceptionDot && newName.endsWith(".")){
                wrong = true;
                wrongMessage = R.string.contains_invaild_characters_dot;
            }
            // A rejection toasts and sets mDismiss false, so the dismissDialog call below clears
            // the showing flag and the dialog stays up for editing.
            if (wrong) {
                if (wrongMessage != View.NO_ID) {
                    Toast.makeText(mMyDeviceActivity, wrongMessage, Toast.LENGTH_SHORT).show();
                    mDismiss = false;
                } else {
                    if(Log.DEBUG.get()){
                        Log.i(tag, "Toast is NULL...");
                    }
                    mDismiss = true;
                }
            } else {
                // On the cloud tab the parent is marked dirty in the file system before the loader
                // starts. On any tab other than cloud or downloads, no loader runs, but the dialog
                // still closes.
                if(mMyDeviceActivity.getTabIndex() == GlobalConstant.MDActivity.TAB_INDEX_CLOUD){
                    WdFile wdFile = mWdActivity.getWdFile();
                    WdFile parent = wdFile.getParent();
                    mMyDeviceActivity.getWdFileSystem().setDirty(parent);
                    new RenameFileLoader(mMyDeviceActivity, wdFile).execute(newName);
                }else if(mMyDeviceActivity.getTabIndex() == GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS){
                    new RenameDownloadsLoader(mMyDeviceActivity, mWdActivity.getWdFile()).execute(newName);
                }
                // Setting mDismiss = true will auto-dismiss the Dialog.
                mDismiss = true;
            }
            // Reached on both paths, so in clash mode the record is deleted whether or not the
            // name was accepted.
            dismissDialog(mDismiss);
        }catch(Exception e){
            Log.i(tag, e.getMessage(), e);

        }
    }

    /**
     *  Sets the dialog's internal showing flag, so that a button click
     *  closes the dialog only when dismiss is true.
     */
    public void dismissDialog(boolean dismiss) {
        // With no built dialog nothing happens, not even the clash cleanup.
        if (mRenameDialog == null) {
            if(Log.DEBUG.get()){
                Log.i(tag, "mRenameDialog is NULL.");
            }
            return;
        }
        try{
            // This runs on every call in clash mode, including cancel and a forced dismiss; the
            // value 6 is passed through as it stands.
            if(mExistName != null){
                mWdActivity.mDatabaseAgent.deleteWdActivity(mWdActivity, 6);
            }
            // The keyboard is hidden only when the dialog is really closing; a rejected name keeps
            // it open for another try.
            if (dismiss) {
                if(mInput!=null){
                    InputMethodManager manager = (InputMethodManager) mMyDeviceActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
                }
            }
            // The field is looked up on android.app.Dialog, which declares it. If
            // the lookup or write throws, it is only logged and the flag is left as it was.
            Field field = Dialog.class.getDeclaredField("mShowing");
            field.setAccessible(true);
            // False makes the Dialog's own dismiss return without closing; true lets the next
            // dismiss close it.
            field.set(mRenameDialog, dismiss);
        }catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    public void forceDismissWhenActivityDestory(){
        // Order matters. The text is saved first, then the flag stops onDismiss from clearing the
        // saved action, and then the showing flag is set true so the real dismiss works. The
        // reference is dropped last, so later dismissDialog calls return early.
        saveInputState();
        mForecDismiss = true;
        dismissDialog(true);
        if(mRenameDialog != null){
            mRenameDialog.dismiss();
        }
        mRenameDialog = null;
    }

    public void saveInputState(){
        // Reads mInput without a check, so the dialog must have been built. Does nothing when the
        // activity has no current action.
        if(mMyDeviceActivity.getCurrentAction() != null){
            mMyDeviceActivity.getCurrentAction().setNewName(mInput.getText().toString());
        }
    }

    public void restoreInputState(){
        ActionDoingSet actionDoingSet = mMyDeviceActivity.getCurrentAction();
        String ext = null;
        if(mInput != null){
            // A saved non-empty name wins over the download activity's name. With neither, the
            // text is kept, ext stays null and the cursor goes to the end.
            if(actionDoingSet != null && !StringUtils.isEmpty(actionDoingSet.getNewName())){
                ext = actionDoingSet.getNewName();
                mInput.setText(actionDoingSet.getNewName());
            }else if(actionDoingSet != null && actionDoingSet.getDownloadActivity() != null){
                ext = actionDoingSet.getDownloadActivity().name;
                mInput.setText(actionDoingSet.getDownloadActivity().name);
            }
            int selectionPos = mInput.length();
            // Same cursor rule as in initDialog, but applied to the restored text.
            if (!mWdActivity.isFolder && mWdActivity != null
                    && ext != null && ext.length() > 0){
                selectionPos = ext.lastIndexOf(".");
                if (selectionPos < 0)
                    selectionPos = mInput.length();
            }

            if (selectionPos > 0) {
                mInput.setSelection(selectionPos);
            }
        }
    }

    public void onDismiss(DialogInterface dialog) {
        // Every close that is not forced, whether by OK, Cancel or back, discards the activity's
        // current action.
        if(!mForecDismiss){
            mMyDeviceActivity.clearCurrentAction();
        }
    }

    public Dialog getDialog(){
        return mRenameDialog;
    }

    public void onCancel(DialogInterface dialog) {
        // After a rejected name the showing flag is false and cancel's dismiss was ignored.
        if (!mDismiss) {
            // Resetting the flag first lets the following dismiss actually close the dialog.
            dismissDialog(true);
            dialog.dismiss();
        }
    }

    public void onShow(DialogInterface dialog) {
        // Opens the soft keyboard once the dialog is on screen.
        mMyDeviceActivity.showSoftInput();
    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if(Log.DEBUG.get()){
            Log.i(tag, "actionId = "+actionId);
        }
        // Done key on the soft keyboard
        if(actionId == EditorInfo.IME_ACTION_DONE){
            onClick();
            // onClick has already set the showing flag. This dismiss closes an accepted name and
            // is ignored for a rejected one. Returning true on rejection consumes Done, so the
            // keyboard stays.
            mRenameDialog.dismiss();
            return !mDismiss;
        }
        return false;
    }

    /**
     * The three TextWatcher callbacks are registered in initDialog but do nothing; the text is
     * read only on OK or Done.
     */
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    public void afterTextChanged(Editable s) {

    }
}
