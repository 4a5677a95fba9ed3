/*
 * Login screen for the local device whose uuid arrives as an intent extra. The username comes from
 * a spinner when the application holds known local users, and from a text field otherwise; spinner
 * visibility tells both input paths which source to read. Enter on the password field and the
 * login button each read the fields and call login, which finds the matching device, rejects a
 * non-empty password for a user that needs none, and otherwise starts a LocalLoginLoader. On
 * landscape tablets an image panel holding a three-page ViewFlow is added to the login layout. A
 * failure counter is exposed for increment and reading.
 */
package com.selrovik.wd2go.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.model.LocalUser;
import com.selrovik.wd2go.ui.loader.LocalLoginLoader;
import com.selrovik.wd2go.ui.widget.ViewFlow;
import com.selrovik.wd2go.ui.widget.ViewFlowPageIndicator;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class LoginActivity extends AbstractActivity
{
    private static final String tag = "LoginActivity";
    private EditText            userNameEdit   = null;
    private EditText            passwordEdit   = null;
    private Spinner             usernameSpinner;
    private Button              btnLogin;

    private String              username;
    private String              password;
    private String              localDeviceUUID;

    private AtomicBoolean       isPause        = new AtomicBoolean(false);
    private ViewGroup           mLoginLayout;
    private View                mImage;
    private View                mViewFlowPanel;
    private LinearLayout        mRight_panel;
    private ViewFlow            mViewFlow;
    private ViewFlowPageIndicator mViewFlowPageIndicator;
    /**
     * Set to true only on the Enter-key path when the name comes from the text field; nothing here
     * sets it back to false. It is passed to LocalLoginLoader.
     */
    private boolean	mIsUsernameInput = false;
    /**
     * Changed only through updateLoginFailCount and read through its getter; nothing in this class
     * resets it.
     */
    private int login_fail_count;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            // login proceeds only for a device in the application list whose uuid matches this
            // value.
            localDeviceUUID = getIntent().getStringExtra("uuid");
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView( R.layout.act_local_login_pad, R.string.login_title );

            mLoginLayout = (ViewGroup) findViewById( R.id.local_login_layout );
            
            // Must come after mLoginLayout is looked up, since showImage does nothing while it is
            // null.
            showImage();
            
            mHideOptionsMenu = true;

            userNameEdit = (EditText) findViewById( R.id.login_username );
            passwordEdit = (EditText) findViewById( R.id.login_password );
            usernameSpinner = (Spinner) findViewById( R.id.user_list );
            btnLogin = (Button) findViewById( R.id.login_btn_login );
    
            // With known local users, the spinner is used instead of the username edit box
            if ( (mApplication.mLocalUsers != null) && mApplication.mLocalUsers.size( ) > 0 ) {
                // Update the list
                List<LocalUser> localUsers = mApplication.mLocalUsers;
                // Built in list order, so spinner position i is the user at index i of
                // mLocalUsers.
                String[] usernameArray = new String[localUsers.size( )];
                for (int i=0; i<localUsers.size( ); i++) {
                    usernameArray[i] = localUsers.get( i ).username;
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, usernameArray );
                adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
                usernameSpinner.setAdapter( adapter );
                usernameSpinner.setEnabled( true );
                usernameSpinner.requestFocus( );
            }
            else {
                // With no known users the spinner is set to GONE; both login paths and onPause
                // test exactly that to read the text field instead.
                usernameSpinner.setVisibility( View.GONE );
                userNameEdit.setVisibility( View.VISIBLE );
                passwordEdit.requestFocus( );
            }
            // password is still null on first creation, so the field starts empty.
            passwordEdit.setText( password);
    
            // Offers a Send action on the soft keyboard; the key listener below handles only the
            // Enter key code.
            passwordEdit.setImeOptions( EditorInfo.IME_ACTION_SEND );
            View.OnKeyListener loginOnKeyListener = new View.OnKeyListener()
            {
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    boolean flag = false;
                    switch (keyCode)
                    {
                    case KeyEvent.KEYCODE_ENTER:
                    {
                        try
                        {
                            // Acts only on key-up, so one press, which delivers both a down and an
                            // up event, starts a single login.
                            if(event.getAction() == KeyEvent.ACTION_UP)
                            {
                                if(usernameSpinner.getVisibility() == View.GONE)
                                {
                                    username = userNameEdit.getText().toString().trim();
                                    mIsUsernameInput = true;
                                }
                                else
                                {
                                    username = (String) usernameSpinner.getSelectedItem();
                                }
                                // Taken as typed, the same as on the button path.
                                password = passwordEdit.getText().toString();
                                // An empty name moves focus back to the field it came from instead
                                // of logging in; an empty password is passed on to login.
                                if ( TextUtils.isEmpty(username) )
                                {
                                    if(usernameSpinner.getVisibility() == View.GONE)
                                    {
                                        userNameEdit.requestFocus();
                                    }
                                    else
                                    {
                                        usernameSpinner.requestFocus();
                                    }
                                }
                                else {
                                    login( username, password );                                    
                                }
                            }
                            // Both down and up of Enter are consumed, so the field does not handle
                            // the key itself; if an exception is thrown first, false is returned.
                            flag = true;
                        }
                        catch (Exception e)
                        {
                            Log.i("LoginActivity", e.getMessage(), e);
                        }
                    }
                    }
                    return flag;
                }
            };
            passwordEdit.setOnKeyListener( loginOnKeyListener );
    
            View.OnClickListener loginOnClickListener = new View.OnClickListener()
            {
    
                public void onClick(View v)
                {
                    try
                    {
                        if(usernameSpinner.getVisibility() == View.GONE)
                        {
                            username = userNameEdit.getText().toString().trim();
                        }
                        else
                        {
                            username = (String) usernameSpinner.getSelectedItem();
                        }
                        password = passwordEdit.getText().toString();
                        // Same checks as the Enter path; only this path also hides the keyboard
                        // again after login.
                        if ( TextUtils.isEmpty(username) )
                        {
                            if(usernameSpinner.getVisibility() == View.GONE)
                            {
                                userNameEdit.requestFocus();
                            }
                            else
                            {
                                usernameSpinner.requestFocus();
                            }
                        }
                        else {
                            login( username, password );
                            hideSoftInput( );                            
                        }
                    }
                    catch (Exception ex)
                    {
                        Log.i(tag, ex.getMessage(), ex);
                    }
                }
            };
            btnLogin.setOnClickListener( loginOnClickListener );
        }
        catch (Exception ex)
        {
            Log.i(tag, ex.getMessage(), ex);
        }
    }

    /**
     * Acts only while the login layout is visible. A landscape pad shows the image panel;
     * otherwise the panel is hidden if it was ever created. onConfigurationChanged calls this
     * again, so rotation switches between the two.
     */
    private void showImage() {
    	if(mLoginLayout != null && mLoginLayout.getVisibility() == View.VISIBLE) {
    		if(isLandscapePad()) {
        		attachViewFlow();
        	}
        	else {
        		if ( mImage != null ) {
        			// Hide image in portrait
        			setVisibility( mImage, View.GONE );
        		}
        	}
    	}
    }
    
    private void attachViewFlow() {
		try {
			// The panel is inflated and added only once; later calls just make it visible, so
			// repeated rotation does not add duplicate views.
			if ( mImage == null ) {
				mImage = LayoutInflater.from(this).inflate( R.layout.act_image, null );
				if(mImage != null) {
					mViewFlowPanel = LayoutInflater.from(this).inflate(R.layout.view_flow_panel, null);
					mRight_panel = (LinearLayout)mImage.findViewById(R.id.right_panel);
					mViewFlow = (ViewFlow)mViewFlowPanel.findViewById(R.id.viewflow);
					mRight_panel.removeAllViews();
					mRight_panel.addView(mViewFlowPanel);

					if (mViewFlowPanel != null) {
						mViewFlowPageIndicator = (ViewFlowPageIndicator) mViewFlowPanel
								.findViewById(R.id.view_flow_indicator);
						mViewFlowPageIndicator.setAutoHide(false);
						mViewFlowPageIndicator.setCurrentItem(0);
						// Three pages, with the indicator starting on the first and staying shown.
						mViewFlowPageIndicator.setItems(3);
						mViewFlow.setIndicator(mViewFlowPageIndicator);
					}
					// Fills its parent with weight 1, so it shares the login layout's space by
					// weight.
					LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
					
			    	mLoginLayout.addView( mImage, layout );
				}
			}
			
			setVisibility( mImage, View.VISIBLE );

		} catch (Exception e) {
			Log.e("LoginActivity", "attachViewFlow exception ", e);
		}	
    }

    protected void onResume()
    {
        super.onResume();
        try
        {
            // Clears the password on every resume, so a returning user must type it again.
            password = null;
            passwordEdit.setText( password );

            showSoftInput();
        }
        catch (Exception ex)
        {
            Log.w(tag, ex.getMessage(), ex);
        }
    }

    /**
     * Hides the keyboard and removes dialogs through DialogUtils; exceptions are caught, so
     * super.onPause still runs.
     */
    protected void onPause()
    {
        try
        {
            isPause.set( true );
            hideSoftInput();

            String uname;
            if(usernameSpinner.getVisibility() == View.GONE)
            {
                uname = userNameEdit.getEditableText().toString().trim();
            }
            else
            {
                uname = (String) usernameSpinner.getSelectedItem();
            }
            String pswd = passwordEdit.getText().toString().trim();

            if ( TextUtils.isEmpty(uname) && TextUtils.isEmpty(pswd))
            {
                username = uname;
                password = pswd;
            }
            DialogUtils.removeDialog( this );

        }
        catch (Exception ex)
        {
            Log.w(tag, ex.getMessage(), ex);
        }
        super.onPause();
    }

    /**
     * Walks mLocalDevices and starts a loader only for the first device whose uuid matches; if
     * none matches, nothing happens and no message is shown. Exceptions are sent as the Flurry
     * event "Auto Login Error" and logged.
     */
    private void login(String userName, String password)
    {
        try
        {
            hideSoftInput();
            for ( LocalDevice localDevice : mApplication.mLocalDevices )
            {
                if ( StringUtils.isEquals( localDeviceUUID, localDevice.getUuid() ) )
                {
                    // If the device has local users, check the password settings
                    if ( (mApplication.mLocalUsers != null) && mApplication.mLocalUsers.size( ) > 0 ) {
                        boolean bNeedPwd = checkLocalUserIsNeedPwd(userName);
                        // Example: user "guest" has is_password false and "abc" is typed, so an
                        // alert is shown, the password is cleared, the keyboard reopens and no
                        // loader starts; with "" the login goes ahead. A name not in the list also
                        // counts as needing no password.
                        if ( !bNeedPwd && (!StringUtils.isEquals( password, "" ) ) ) {
                            DialogUtils.alert(this, getString( R.string.app_name ), getString( R.string.local_login_password_error ), null);
                            cleanErrorPwd( );
                            showSoftInput();
                            return;
                        }
                    }
                    // The loader runs asynchronously; its outcome is handled outside this method.
                    new LocalLoginLoader( this, localDevice, userName, password, mIsUsernameInput ).execute();
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            Map<String, String> postMap = new HashMap<String, String>();
            postMap.put("Exception Message", ex.toString());
            FlurryAgent.logEvent( "Auto Login Error", postMap );
            
            Log.w( "LoginActivity", "login", ex );
        }
    }

    /**
     * Returns true without adding items, so the options menu is empty.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        return true;
    }

    /**
     * CLEAR_TOP brings an existing AddDeviceActivity forward, clearing what is above it, and this
     * screen then finishes with a slide-right animation.
     */
    public void onBackPressed()
    {
        Intent intent = new Intent( this, AddDeviceActivity.class );
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        startActivity( intent );
        
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        this.finish( );
    }

    /**
     * Returning false ignores the search key.
     */
    public boolean onSearchRequested()
    {
        return false;
    }
    
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged( newConfig );

        showImage();
    }
    
    /**
     * True only for a non-empty name that matches a local user whose is_password is set; a null or
     * empty name gives false.
     */
    private boolean checkLocalUserIsNeedPwd(String userName) {
		boolean bNeedPwd = false;
		if ( (userName != null) && !StringUtils.isEquals( "", userName ) ) {
			for (LocalUser localuser : mApplication.mLocalUsers) {
				if (StringUtils.isEquals(localuser.username, userName)
						&& localuser.is_password) {
					bNeedPwd = true;
					break;
				}
			}
		}
		return bNeedPwd;
	}
    
    public void loginFailCountReachedMaxCount()
    {
    	// Hands DialogUtils.alert a Runnable that finishes this activity.
    	DialogUtils.alert(this, getString( R.string.app_name ), getString( R.string.login_error_max_count ), new Runnable() {
        	public void run(){
        		finish();
        	} });
    }

    /**
     * Empties the password field; login calls it after rejecting a password.
     */
    public void cleanErrorPwd() {
    	if(userNameEdit != null)
    	{
    		passwordEdit.setText("");
    	}
    }
    
    public int getLogin_fail_count() {
		return login_fail_count;
	}

    /**
     * Adds one; no comparison with a maximum happens here.
     */
    public void updateLoginFailCount() {
		this.login_fail_count++;
	}
}
