/*
 * Admin settings fragment with three flipper pages: page 0 lists the admin items and the drive
 * lock and FTP switches, page 1 edits the admin password, and page 2 edits the device name.
 * newInstance puts the initial name and password flag into the argument bundle, onCreateView wires
 * the views, and onActivityCreated fills them and starts loaders that read the drive lock and FTP
 * state. Switch clicks start loaders that write the new state. A name save validates the text
 * before running SetAvatarNameLoader, and show applies a rename result to the views, the bundle
 * and the activity.
 */
package com.selrovik.wd2go.ui.fragment.avatar;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ui.activity.AvatarSettingsActivity;
import com.selrovik.wd2go.ui.loader.avatar.GetDriveLockLoader;
import com.selrovik.wd2go.ui.loader.avatar.GetFTPAccessLoader;
import com.selrovik.wd2go.ui.loader.avatar.SetAvatarNameLoader;
import com.selrovik.wd2go.ui.loader.avatar.SetDriveLockLoader;
import com.selrovik.wd2go.ui.loader.avatar.SetFTPAccessLoader;
import com.selrovik.wd2go.ui.widget.CustomToggleView;
import com.selrovik.wd2go.ui.widget.CustomViewFlipper;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class AdminFragment extends AbstractAvatarFragment implements View.OnClickListener
																, CustomToggleView.CustomToggleOnCheckedChangeListener {
	static final String tag = Log.getTag(AdminFragment.class);	
	
	/**
	 * Notified only when the rename loader returns true; null or false results are not reported.
	 */
	public interface AdminFragmentListener {
		void onDeviceNameChanged(boolean isSuccess);
	}
	
	View mAdminConfirmLayout = null;
    EditText mAdminPsw = null;    
    EditText mAdminPswConfirm = null;
    TextView mDeviceName = null;
    TextView mAdminName = null;
    TextView mHasAdminPassword = null;
    EditText mAvatarName = null;
    CustomToggleView mSavePsw = null;
    SwitchCompat mDriveLockSwitch;
    SwitchCompat mFTPSwitch ;
    

    
    TextView mSaveName;
    
    private AdminFragmentListener mListener;
    
    /**
     * Captured when save is clicked and read later by show to update the views and the arguments.
     */
    String newAvatarDeviceName;
    
    private boolean isKorraDevice = false;
    
    /**
     * Enables save only when the text is non-empty and differs from the displayed name. With "Box"
     * displayed, typing "Box" or clearing the field disables it, while "Box2" enables it.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {            
            boolean enabled = false;
            if (s != null) {
            	String curText = s.toString();
            	if (mDeviceName != null && curText != null && curText.length() > 0
            			&& !TextUtils.equals(curText, mDeviceName.getText().toString())) {
                    enabled = true;
                }
            }
            mSaveName.setEnabled(enabled);
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void afterTextChanged(Editable s) { }
    };

    
    
    /**
     * The listener is kept in a plain field rather than the bundle, so a fragment recreated by the
     * framework has none. An empty device name is not stored, so later reads of DEVICE_NAME get
     * null.
     */
    public static final AdminFragment newInstance(String deviceName, boolean hasAdminPassword, 
    										boolean isKorraDevice,AdminFragmentListener l) {
    	AdminFragment f = new AdminFragment();
    	if (l != null) {
    		f.mListener = l;
    	}
    	
    	Bundle args = new Bundle();
    	if (!StringUtils.isEmpty(deviceName)) {
    		args.putString(DEVICE_NAME, deviceName);
    	}
    	args.putBoolean(ADMIN_PASSWORD, hasAdminPassword);
    	args.putBoolean(KORRA_DEVICE, isKorraDevice);
    	
    	f.setArguments(args);    	
    	return f;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	// Runs after onCreateView, so the views that initSSIDName fills already exist.
    	Bundle args = getArguments();
    	if (args != null) {
    		String deviceName = args.getString(DEVICE_NAME);
    		boolean hasAdminPsw = args.getBoolean(ADMIN_PASSWORD);
    		
    		initSSIDName(deviceName, hasAdminPsw);
    	}
    	// Drive lock and FTP state are read again each time the activity is created, and also on
    	// unhide.
    	new GetDriveLockLoader(this).execute();
    	new GetFTPAccessLoader(this).execute();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {    	
 	   
        // isKorraDevice is read before inflation because it decides the DLNA title text below.
        Bundle args = getArguments();
        if ( args != null ) {
     	   isKorraDevice = args.getBoolean(KORRA_DEVICE);
        } 
    	try {
    		// The root is the flipper itself; its child avatar_setting_admin is page 0 and serves
    		// as mMain.
    		mFlipper = (CustomViewFlipper)inflater.inflate(R.layout.avatar_setting_admin_fragment
    				                                       , null);

    		mMain = (ViewGroup)mFlipper.findViewById(R.id.avatar_setting_admin);
    		mFlipper.findViewById(R.id.admin_password_layout).setOnClickListener(this);
    		mFlipper.findViewById(R.id.admin_device_name_layout).setOnClickListener(this);
    		
    		mHasAdminPassword = (TextView)mFlipper.findViewById(R.id.has_admin_password);
    		mDeviceName = (TextView)mFlipper.findViewById(R.id.admin_device_name);
    		mAdminName = (TextView)mFlipper.findViewById(R.id.admin_username);
    		
    		mSavePsw = (CustomToggleView) mFlipper.findViewById(R.id.show_password_admin);
            mSavePsw.setOnCheckedChangeListener(this);
    		
    		mAdminConfirmLayout = mFlipper.findViewById(R.id.admin_pwd_confirm_layout);
    		mAdminPsw = (EditText)mFlipper.findViewById(R.id.admin_pwd);
    		mAdminPswConfirm = (EditText)mFlipper.findViewById(R.id.admin_pwd_confirm);
    		
    		mAvatarName = (EditText)mFlipper.findViewById(R.id.avatar_admin_device_name);
    		mAvatarName.addTextChangedListener(mTextWatcher);
    		
    		mSaveName = (TextView)mFlipper.findViewById(R.id.avatar_admin_save_name);
    		mSaveName.setOnClickListener(this);
    		
    		mDriveLockSwitch = (SwitchCompat) mFlipper.findViewById(R.id.drive_lock_switch);
    		mDriveLockSwitch.setOnClickListener(this);

    		
    		mFTPSwitch = (SwitchCompat) mFlipper.findViewById(R.id.ftp_switch);
    		mFTPSwitch.setOnClickListener(this);

    		
    		View savePwd = mFlipper.findViewById(R.id.avatar_admin_save_pwd);
    		savePwd.setOnClickListener(this);
    		
    		TextView smbUserTitle = (TextView)mMain.findViewById(R.id.smb_user_title);
        	if (smbUserTitle != null) {
        		smbUserTitle.setSelected(true);
        	}
        	
        	TextView smbDlnaTitle = (TextView)mMain.findViewById(R.id.smb_dlna_title);
        	if (smbDlnaTitle != null) {
        		smbDlnaTitle.setSelected(true);
        		if(isKorraDevice) {
            		// Korra devices get a different title string for this row.
            		smbDlnaTitle.setText(R.string.smb_twonky);
        		}
        	}
        	
        	TextView adminKey = (TextView)mMain.findViewById(R.id.admin_password_key_text_view);
        	if(adminKey != null){
        		adminKey.setSelected(true);
        	}
    		
    		return mFlipper;
    	} catch (Exception e) {
    		Log.e(tag, "onCreateView()", e);
    	}
    	
        // Reached only when building the view threw. The base Fragment returns null, so the
        // fragment then has no view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    /**
     * An empty name leaves the name fields unchanged, but the password indicator is always
     * refreshed.
     */
    public void initSSIDName(String deviceName, boolean hasAdminPassword) {
    	if (!StringUtils.isEmpty(deviceName)) {
    		if (mAvatarName != null) {
    			mAvatarName.setText(deviceName);
    			mAvatarName.setSelection(mAvatarName.length());
    		}
    		
    		mDeviceName.setText(deviceName);
    	}
    	
    	showAdminPassword(hasAdminPassword);
    }
    
    public void showAdminPassword(boolean hasAdminPassword) {
    	if (mHasAdminPassword != null && mActivity != null) {
    		// Shows only a placeholder when a password exists and blank text otherwise; the
    		// password itself is never displayed.
    		mHasAdminPassword.setText(hasAdminPassword ? mActivity.getString(R.string.pwd_holder) : "");
    	}
    }
    
    /**
     * mMain is visible only on page 0. Page 1 clears both password fields and opens the keyboard.
     * Page 2 reloads the name from the arguments, discarding any unsaved edit. Other indices keep
     * the admin title.
     */
    @Override
    public void showChild(int idx) {
    	super.showChild(idx);
    	
    	mActivity.setVisibility(mMain, idx == 0 ? View.VISIBLE : View.GONE);
    	
    	int title = R.string.admin;
    	switch (idx) {
    	case 0:
    	    mActivity.startAnimation(mMain);
    	    break;
    	case 1:
    	    title = R.string.Password;

    		mAdminPsw.setText("");
    		showSoftKeyboardForView(mAdminPsw);
    		mAdminPswConfirm.setText("");
    		break;
    	case 2:
    		title = R.string.device_name;
    		
    	    Bundle args = getArguments();
            if (args != null) {
                String deviceName = args.getString(DEVICE_NAME);
                boolean hasAdminPsw = args.getBoolean(ADMIN_PASSWORD);
                
                // The arguments hold the last saved name, because show writes a successful rename
                // back into them.
                initSSIDName(deviceName, hasAdminPsw);
            }
            
            showSoftKeyboardForView(mAvatarName);
    		break;
    	default:
    		break;
    	}
    	
    	mActivity.showTitle(false, true, false);
    	mActivity.setTitle(title);
    }
    
    @Override
	public void onClick(View view) {
    	int id = view.getId();
    	switch(id) {
		case R.id.admin_password_layout:
			showChild(1);
			break;
		case R.id.admin_device_name_layout:
			showChild(2);
			break;
		case R.id.avatar_admin_save_name:
		    // Checks run in order: empty, then isAdminName, then a leading or trailing dash. The
		    // first failure shows a toast and returns without starting the loader.
		    newAvatarDeviceName = mAvatarName.getText().toString();
			if (StringUtils.isEmpty(newAvatarDeviceName)) {
		        Toast.makeText(mActivity, R.string.avatar_device_name_error, Toast.LENGTH_SHORT).show();
			    return;
			}

			if (!StringUtils.isAdminName(newAvatarDeviceName)) {
				Toast.makeText(mActivity, R.string.avatar_device_name_error, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (StringUtils.startsOrEndsWithDashChar(newAvatarDeviceName)) {
				Toast.makeText(mActivity, R.string.avatar_device_name_error_dash, Toast.LENGTH_SHORT).show();
			    return;
			}
			
			// The anonymous subclass adds the listener callback after the loader's own
			// post-execute work.
			SetAvatarNameLoader setAvatarNameLoader = new SetAvatarNameLoader(this,newAvatarDeviceName){
			    @Override
			    protected void onPostExecute(Boolean result) {
			        super.onPostExecute(result);
			        if(result != null && result.booleanValue() && mListener != null){
			            mListener.onDeviceNameChanged(result);
			        }
			    }
			};
			setAvatarNameLoader.execute();
			break;
		case R.id.avatar_admin_save_pwd:
			// While the show-password toggle is checked, the confirm field is hidden, so it is
			// filled with the password itself to let validation see a match.
			if(mSavePsw != null && mSavePsw.isChecked()){
				mAdminPswConfirm.setText(mAdminPsw.getText());
			}

        	// The password is sent only when the activity's validation accepts the two fields.
        	if (mActivity.validateUserPassword(mAdminPsw, mAdminPswConfirm)) {
        		mActivity.setAvatarUserPassword(
        				this, mAdminPsw, mAdminPswConfirm, mAdminName);
        	}
			break;
        case R.id.drive_lock_switch:
               // A switch toggles before its click listener runs, so isChecked() is the newly
               // requested state that the loader writes.
               new SetDriveLockLoader(this,mDriveLockSwitch.isChecked()).execute();
            break;
        case R.id.ftp_switch:
            new SetFTPAccessLoader(this,mFTPSwitch.isChecked()).execute();
            break;
    	default:
    		break;
    	}
	}

    @Override
    public void onCheckedChanged(View buttonView, boolean isChecked) {
    	TransformationMethod method = PasswordTransformationMethod.getInstance();
    	int visibility = View.VISIBLE;
    	
    	if (isChecked) {
    		method = HideReturnsTransformationMethod.getInstance();
    		visibility = View.INVISIBLE;
    	}
    		
		switch (buttonView.getId()) {
		case R.id.show_password_admin:
			if (mActivity != null) {
    			mActivity.setVisibility(mAdminConfirmLayout, visibility);
    		}
    		
    		if (mAdminPsw != null) {
    			mAdminPsw.setTransformationMethod(method);
    			mAdminPsw.setSelection(mAdminPsw.length());
    		}
    		
    		if (mAdminPswConfirm != null) {
                mAdminPswConfirm.setSelection(mAdminPswConfirm.length());
    		}
            break;
        default:
        	break;
        }
	}

    /**
     * Every result gets a toast. On success, a non-empty new name is copied into both name views,
     * the argument bundle and, for AvatarSettingsActivity, the activity, and then the activity's
     * back action runs even if the name was empty.
     */
    public void show(boolean isSuccess) {
        Context ctx = mActivity;
        int resId = isSuccess ? R.string.set_avatar_name_successfully : R.string.set_avatar_name_failed;
        Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show();
        if (isSuccess) {
            if (!StringUtils.isEmpty(newAvatarDeviceName)) {
                mDeviceName.setText(newAvatarDeviceName);
                if (mAvatarName != null) {
	                mAvatarName.setText(newAvatarDeviceName);
	                mAvatarName.setSelection(mAvatarName.length());
                }
                Bundle args = getArguments();
                if (args != null) {
                	args.putString(DEVICE_NAME, newAvatarDeviceName);
                }
                if (mActivity instanceof AvatarSettingsActivity) {
                	((AvatarSettingsActivity)mActivity).setAvatarDeviceName(newAvatarDeviceName);
                }
            }
            
        	mActivity.onBackClick();
        }
    }
    
    /**
     * On page 1 or 2 this returns to page 0 and consumes the press. On page 0 the base version
     * returns the activity to its own first child.
     */
    @Override
    public boolean onBackPressed() {
    	int curPage = getCurrentPage();
    	if (curPage >= 1) {
    		showChild(0);
    		
    		return true;
    	} 
    		
    	return super.onBackPressed();
    }
    
    @Override
    public  void onHiddenChanged(boolean hidden){
    	// Switch states are read again each time the fragment becomes visible.
    	if(!hidden){
         new GetDriveLockLoader(this).execute();
         new GetFTPAccessLoader(this).execute();
    	}
    	super.onHiddenChanged(hidden);
    }
    
    public void updateDriveLockUI(boolean isEnabled){
       
        mDriveLockSwitch.setChecked(isEnabled);

    }
    
    public void updateFTPAccessUI(boolean isEnabled){
        mFTPSwitch.setChecked(isEnabled);
    }
    
    /**
     * The view gets focus first because the input method shows only for the focused view.
     */
    private void showSoftKeyboardForView(View v) {
        if (v == null || mActivity == null) {
            return;
        }
        
        v.requestFocus();
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(v,InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
