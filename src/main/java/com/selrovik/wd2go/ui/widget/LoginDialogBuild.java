/*
 * Builds the password dialog: init inflates login_dialog, wires the password field and a checkbox,
 * and installs the layout as the dialog's view. When the field reports a finished entry, each
 * non-null LoginDialogListener is told once and removed, and then the entry is compared with
 * securityCode. A match sets the application's login flag and opens the device-type screen or the
 * device screen, depending on whether deviceList has entries. A mismatch clears the field and
 * shows login_text.
 */
package com.selrovik.wd2go.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.activity.SelectDeviceTypeActivity;
import com.selrovik.wd2go.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class LoginDialogBuild extends AlertDialog.Builder {
	private Context localContext;
	private String securityCode;
	private TextView mTxtPassword;
	private EditTextView mInputPassword;
	private CheckBox mCheckBox;
	protected WdFilesApplication mApplication;
	private View view;
	final String tag = "LoginDialog";
	private List<Device> deviceList;
	private List<LoginDialogListener> loginDialogListeners = new ArrayList<LoginDialogListener>();
	private Activity activity;
	private String title;

	public LoginDialogBuild(Context context, String securityCode,
			WdFilesApplication mApplication, List<Device> deviceList,
			String title, Activity activity) {
		super(context);
		this.localContext = context;
		this.securityCode = securityCode;
		this.mApplication = mApplication;
		this.deviceList = deviceList;
		this.title = title;
		this.activity = activity;
		init();
	}

	/**
	 * Finds the password field in view by id and ignores inputPassword; it clears the field and
	 * registers listener on it.
	 */
	public void setTableLayout(View view, EditTextView inputPassword) {
		final EditTextView et = (EditTextView) view
				.findViewById(R.id.input_password);
		et.setValueEmpty();
		et.addEditTextViewListener(listener);
	}

	EditTextView.EditTextViewListener listener = new EditTextView.EditTextViewListener() {

		@Override
		public void onTextChanged(CharSequence text, int start, int before, int count) {
		}

		@Override
		public void onFinished(EditTextView eepView, String inputCode) {

			// Listeners are notified before the code is checked, and they receive the field's
			// current code rather than inputCode.
			fireFinished();
			if (inputCode.equals(securityCode)) {
				mApplication.loginFlag.set(true);
				// A null or empty device list leads to choosing a device type; otherwise the
				// device screen opens.
				if (deviceList == null || deviceList.isEmpty()) {
					Intent myIntent = new Intent(localContext,
							SelectDeviceTypeActivity.class);
					localContext.startActivity(myIntent);
				} else {
					Intent myIntent = new Intent(localContext,
							MyDeviceActivity.class);
					localContext.startActivity(myIntent);
				}
			} else {
				// On a wrong code the field is cleared for another try and the login_text message
				// is shown.
				setTableLayout(view, mInputPassword);
				mTxtPassword.setVisibility(View.VISIBLE);
			}
		}
	};

	public void init() {
		LayoutInflater inflater = (LayoutInflater) localContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated with no parent; setView at the end hands it to the builder, so init must run
		// before the dialog is created.
		view = inflater.inflate(R.layout.login_dialog, null);

		mTxtPassword = (TextView) view.findViewById(R.id.login_text);
		mInputPassword = (EditTextView) view.findViewById(R.id.input_password);
		mCheckBox = (CheckBox) view.findViewById(R.id.login_checkbox);

		mInputPassword.requestFocus();
		setTableLayout(view, mInputPassword);
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Passes the checkbox state to the field each time it toggles.
				mInputPassword.reverseInputStyle(isChecked);

			}
		});

		this.setView(view);

	}

	public String getCurrentCode() {
		return mInputPassword.getSecurityCode();

	}

	public void setText(CharSequence charsequence) {
		mInputPassword.setContentText(charsequence);
	}

	/**
	 * Shows the exception message in an alert over activity with the dialog's title and no
	 * callback.
	 */
	public void showResponseError(ResponseException ex) {
		String message = ex.getMessage();
		Runnable callback = null;
		DialogUtils.alert(activity, title, message, callback);
	}

	private synchronized void fireFinished() {
		String currentCode = getCurrentCode();
		// iterate over a copy, listeners are removed while notifying
		for (LoginDialogListener listener : new ArrayList<LoginDialogListener>(loginDialogListeners)) {
			// Each non-null listener fires once and is then unregistered, so a caller must add it
			// again to hear a later entry.
			if (listener != null) {
				listener.onFinished(this, currentCode);
				removeLoginDialogListener(listener);
			}
		}
	}

	public synchronized void addLoginDialogListener(
			LoginDialogListener deviceListener) {

		this.loginDialogListeners.add(deviceListener);
	}

	public synchronized void removeLoginDialogListener(
			LoginDialogListener deviceListener) {
		this.loginDialogListeners.remove(deviceListener);
	}

	public interface LoginDialogListener {
		void onFinished(LoginDialogBuild loginDialogBuild, String result);
	}

}
