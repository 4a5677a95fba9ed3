/*
 * Signs a user in to the local device named by the "uuid" intent extra. onCreate builds either a
 * spinner of the application's known local users or a free-text username field. The login button
 * and the Enter key on the password field both read the current username and password and pass
 * them to login. login finds the matching device, rejects a non-empty password for a user who
 * needs none, and otherwise hands the credentials to LocalLoginLoader. The fail counter and the
 * max-count and clear-password methods are public, so code outside this class can report failed
 * attempts back to this screen.
 */
package com.selrovik.wd2go.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.model.LocalUser;
import com.selrovik.wd2go.ui.loader.LocalLoginLoader;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * local login activity
 */
public class LocalLoginActivity extends AbstractActivity {
	private static final String TAG = Log.getTag(LocalLoginActivity.class);
	
	private EditText userNameEdit;
	private EditText passwordEdit;
	private Button btnLogin;
	/**
	 * UUID from the launching intent, matched against mApplication.mLocalDevices both in login and
	 * when the spinner selection changes.
	 */
	private String localDeviceUUID;
	/**
	 * Last username and password read from the form; onResume resets password to null, so the
	 * password field is emptied each time the screen returns to the foreground.
	 */
	private String username;
	private String password;
	private Spinner usernameSpinner;
	
	private AtomicBoolean isPause = new AtomicBoolean(false);
	
	/**
	 * Failed-attempt count; only updateLoginFailCount changes it, and callers read it through
	 * getLogin_fail_count.
	 */
	private int login_fail_count;
	
	/**
	 * Becomes true once the Enter-key path reads a typed username, and is passed to
	 * LocalLoginLoader with each login.
	 */
	private boolean mIsUsernameInput = false;

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		try {
			localDeviceUUID = getIntent().getStringExtra("uuid");
			setContentView(R.layout.local_login_pad, R.string.login_title);
			userNameEdit = (EditText) findViewById(R.id.login_username);
			passwordEdit = (EditText) findViewById(R.id.login_password);
			usernameSpinner = (Spinner) findViewById(R.id.user_list);
			btnLogin = (Button) findViewById(R.id.login_btn_login);
			btnLogin.setTextColor(getResources().getColor(R.color.dac_button_text));
			// With a known user list the spinner is used; with a null or empty list the spinner is
			// hidden and the typed username field is shown instead.
			if (mApplication.mLocalUsers != null && mApplication.mLocalUsers.size() > 0) {
				final List<LocalUser> localUsers = mApplication.mLocalUsers;
				// Spinner entries keep the list's order, so spinner position pos maps directly to
				// localUsers.get(pos).
				String[] usernameArray = new String[localUsers.size()];
				for (int index = 0; index < localUsers.size(); index++) {
					usernameArray[index] = localUsers.get(index).username;
				}

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						R.layout.spinner_item_simple, usernameArray);
				adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_simple);
				usernameSpinner.setAdapter(adapter);
				usernameSpinner.setEnabled(true);
				usernameSpinner.requestFocus();
				usernameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> view, View view2, int pos,
							long id) {
						// Visibility changes only for an avatar device matching the UUID: picking
						// an admin user shows the password field and a non-admin hides it; for any
						// other device the field is left as it is.
						for (LocalDevice local : mApplication.mLocalDevices) {
							if (StringUtils.isEquals(localDeviceUUID, local.getUuid())
									&& local.isAvatarDevice()) {
								final LocalUser localUser = (localUsers.get(pos));
								passwordEdit.setVisibility(localUser != null && localUser.is_admin? View.VISIBLE:View.GONE);
								break;
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {}
				});
				
			} else {
				usernameSpinner.setVisibility(View.GONE);
				userNameEdit.setVisibility(View.VISIBLE);
				passwordEdit.requestFocus();
			}
			
			passwordEdit.setText(password);
			passwordEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
			View.OnKeyListener keyListener = new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Enter is acted on only at ACTION_UP, but true is returned for both the down
					// and up events so neither reaches other handlers; an exception returns false.
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						try {
							if (event.getAction() == KeyEvent.ACTION_UP) {
								if (usernameSpinner.getVisibility() == View.GONE) {
									username = userNameEdit.getText().toString().trim();
									mIsUsernameInput = true;
								} else {
									username = (String) usernameSpinner.getSelectedItem();
								}
								
								password = passwordEdit.getText().toString();
								// An empty username moves focus to whichever username control is
								// visible instead of logging in.
								if (TextUtils.isEmpty(username)) {
									if (usernameSpinner.getVisibility() == View.GONE) {
										userNameEdit.requestFocus();
									} else {
										usernameSpinner.requestFocus();
									}
								} else {								
									login(username, password);
								}
							}
							return true;
						} catch (Exception ex) {
							Log.i(TAG, ex.getMessage(), ex);
						}
						return false;
					}
					return false;
				}
			};
			passwordEdit.setOnKeyListener(keyListener);
			
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (usernameSpinner.getVisibility() == View.GONE) {
							username = userNameEdit.getText().toString().trim();
						} else {
							username = (String) usernameSpinner.getSelectedItem();
						}
						password = passwordEdit.getText().toString();
						if (TextUtils.isEmpty(username)) {
							if (usernameSpinner.getVisibility() == View.GONE) {
								userNameEdit.requestFocus();
							} else {
								usernameSpinner.requestFocus();
							}
						} else {
							login(username, password);
							hideSoftInput();
						}
					} catch (Exception ex) {
						Log.i(TAG, ex.getMessage(), ex);
					}
				}
			};
			btnLogin.setOnClickListener(clickListener);
			
			// Applies the full-screen layout for the current orientation; onConfigurationChanged
			// repeats this when the orientation changes.
			onConfigurationChangedFullScreen(mOrientation);
		} catch (Exception ex) {
			Log.i(TAG, ex.getMessage(), ex);
		}
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			password = null;
			passwordEdit.setText(password);
			showSoftInput();
		} catch (Exception ex) {
			Log.w(TAG, ex.getMessage(), ex);
		}
	}
	
	@Override
	protected void onPause() {
		try {
			isPause.set(true);
			hideSoftInput();
			// Reads the username the same way the listeners do, choosing the spinner or the text
			// field by which one is visible; the spinner is null-checked because onCreate may have
			// thrown before assigning it.
			String username = null;
			if (usernameSpinner != null) {
				if (usernameSpinner.getVisibility() == View.GONE) {
					username = userNameEdit.getEditableText().toString().trim();
				} else {
					username = (String) usernameSpinner.getSelectedItem();
				}
			}				

			String password = passwordEdit.getText().toString().trim();
			if (TextUtils.isEmpty(username) && TextUtils.isEmpty(password)) {
				this.username = username;
				this.password = password;
			}
			// Removes any dialog shown for this activity before it pauses.
			DialogUtils.removeDialog(this);
		} catch(Exception ex) {
			Log.w(TAG, ex.getMessage(), ex);
		}
		super.onPause();
	}
	
	/**
	 * login action
	 * @param username
	 * @param password
	 */
	private void login(String username, String password) {
		try {
			hideSoftInput();
			// With no device matching localDeviceUUID, login returns without any message.
			LocalDevice localDevice = null;
			for (LocalDevice local : mApplication.mLocalDevices) {
				if (StringUtils.isEquals(localDeviceUUID, local.getUuid())) {
					localDevice = local;
					break;
				}
			}
			if (localDevice == null) {
				return;
			}
			// a user without a password must log in with an empty password
			if(mApplication.mLocalUsers != null && mApplication.mLocalUsers.size() > 0) {
				// checkLocalUserIsNeedPwd is also false for a name not in the list, so a typed
				// name that matches no user, or a user with is_password false, entered with
				// password "abc" gets the error alert and a cleared field; with "" it goes on to
				// the loader.
				if(!checkLocalUserIsNeedPwd(username) && !StringUtils.isEquals(password, "")) {
					DialogUtils.alert(LocalLoginActivity.this, getString(R.string.new_app_name), 
							getString(R.string.local_login_password_error), null);
					cleanErrorPwd();
					showSoftInput();
					return;
				}
			}
			// The loader receives the device, the entered credentials and whether the name was
			// typed.
			new LocalLoginLoader(this, localDevice, username, password, mIsUsernameInput).execute();
		} catch(Exception ex) {
			Log.w(TAG, "login", ex);
		}
	}
	
	/**
	 * back to the add device screen
	 */
	@Override
	public void onBackClick() {
        try {
        	Intent newIntent = new Intent(LocalLoginActivity.this, AddDeviceActivity.class);
            // With CLEAR_TOP, an AddDeviceActivity already in the task is brought forward and the
            // activities above it are removed.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newIntent);
            releaseViewFlow();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            finish();
        } catch (Exception e) {
            Log.e(TAG, "onBackbuttonClick exception ", e);
        }
	}
	
	
	@Override
    public boolean onSearchRequested() {
		// Returning false suppresses the search action on this screen.
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// Same navigation as onBackClick, but without its exception guard.
		Intent newIntent = new Intent(LocalLoginActivity.this, AddDeviceActivity.class);
		newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(newIntent);
        releaseViewFlow();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        finish();
	}

	@Override
	public void onMenuClick() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Reports the menu as created without adding any items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
    	onConfigurationChangedFullScreen(newConfig.orientation);
	}
	
	/**
	 * check local user is Need password
	 * @param username login user name
	 * @return true or false
	 */
	private boolean checkLocalUserIsNeedPwd(String username) {
		// A null or empty name counts as not needing a password.
		if(username != null && !StringUtils.isEquals("", username)) {
			for(LocalUser localuser : mApplication.mLocalUsers) {
				// True only when some user in the list has exactly this name and is_password set;
				// the first match returns.
				if(StringUtils.isEquals(localuser.username, username) && localuser.is_password) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
	
	public void loginFailCountReachedMaxCount() {
		// Shows the max-attempts message; the Runnable given to the alert finishes this activity.
		DialogUtils.alert(LocalLoginActivity.this,
        		getString(R.string.new_app_name),
        		getString(R.string.login_error_max_count),
				new Runnable() {
        	@Override
        	public void run() {
        		LocalLoginActivity.this.finish();
        	}
        });
	}
	
	public void cleanErrorPwd() {
		if (userNameEdit != null) {
			passwordEdit.setText("");
		}
	}

	public int getLogin_fail_count() {
		return login_fail_count;
	}
	
	public void updateLoginFailCount() {
		login_fail_count++;
	}
}
