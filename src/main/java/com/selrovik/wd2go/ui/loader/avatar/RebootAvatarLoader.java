/*
 * Asks the avatar device to reboot on a background thread and reports the outcome on the main
 * thread. A ResponseException with the local-login-failure code sends the activity to localLogin.
 * Otherwise a toast appears only when the reboot did not return true and an exception message was
 * recorded, so a plain false or null result shows nothing.
 */
package com.selrovik.wd2go.ui.loader.avatar;

import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.AbstractAvatarActivity;
import com.selrovik.wd2go.ui.activity.AvatarSettingsActivity;
import com.selrovik.wd2go.ui.fragment.avatar.HardwareFragment;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class RebootAvatarLoader extends AsyncLoader<Integer, Integer, Boolean> {	
	
	final static String tag = Log.getTag(RebootAvatarLoader.class);	
	
	String error;
	
	boolean force2Login = false;
	
	HardwareFragment mFragment;
	
	public RebootAvatarLoader(HardwareFragment fragment) {
		// The activity comes from the fragment at construction time; doInBackground casts it to
		// AvatarSettingsActivity and onPostExecute to AbstractAvatarActivity.
		super(fragment.getActivity());
		mFragment = fragment;
	}

	@Override
	protected Boolean doInBackground(Integer... params) {
		
		Boolean rebooted = null;
		
		try {		
			if(mWdFileManager == null)
				mWdFileManager = ((AvatarSettingsActivity)mActivity).getWdFileManager();
			if(mWdFileManager != null){
				Device device = mWdFileManager.getAvatarDevice();				
				if(device != null && device.isMediaSupported()){					
					
					rebooted = mWdFileManager.getAvatarDeviceAgent().rebootAvatar(device);
																						
				}					
			}
		} catch (Exception e) {
			force2Login = (e instanceof ResponseException && ((ResponseException)e).getStatusCode() == GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL);
			error = e.getMessage();
		}
		
		return rebooted;
	}
	
	@Override
	protected void onPostExecute(Boolean success) {
		
		try {
			
			if (force2Login) {				
				((AbstractAvatarActivity)mActivity).localLogin();
			}else{
				// Null, meaning no manager, no device, unsupported media or an exception, counts
				// as failure just like false.
				boolean failed = ((success == null || !success));
				
				if(failed && !StringUtils.isEmpty(error))		
					Toast.makeText(mActivity, error, Toast.LENGTH_SHORT).show();	
			}

			super.onPostExecute(success);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}
}
