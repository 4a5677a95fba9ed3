/*
 * Renames the avatar device in the background and, once the device confirms, stores the new name
 * in the local device record. The result starts as false rather than null, so a missing manager,
 * device or name gives a plain failure. After a local-login-failure ResponseException the activity
 * is sent to localLogin; otherwise an AdminFragment is shown the result.
 */
package com.selrovik.wd2go.ui.loader.avatar;

import android.support.v4.app.Fragment;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.AbstractAvatarActivity;
import com.selrovik.wd2go.ui.fragment.avatar.AdminFragment;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class SetAvatarNameLoader extends AsyncLoader<Integer, Integer, Boolean> {	
	
	private static final String tag = Log.getTag(SetAvatarNameLoader.class);
	
	private String mAvatarName;	
	boolean force2Login = false;
	Fragment mFragment;
	
	public SetAvatarNameLoader(Fragment fragment, String avatarName) {
		super(fragment.getActivity());
		mFragment = fragment;
		mAvatarName = avatarName;
	}

	@Override
	protected Boolean doInBackground(Integer... params) {
		Boolean result = false;
		
		try {		
			if(mWdFileManager == null)
				mWdFileManager = ((AbstractAvatarActivity)mActivity).getWdFileManager();
			// An empty name skips the device call and leaves the result false.
			if(mWdFileManager != null && !StringUtils.isEmpty(mAvatarName) && mAvatarName.length()>0){
				Device device = mWdFileManager.getAvatarDevice();				
				if(device != null && device.isMediaSupported()){
					// The third argument is passed as null.
					result = mWdFileManager.getAvatarDeviceAgent().setAvatarName(device, mAvatarName, null);					
				}					
			}
		} catch (Exception e) {
			force2Login = (e instanceof ResponseException && ((ResponseException)e).getStatusCode() == GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL);
			Log.i(tag, e.getMessage(), e);
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(Boolean success) {
		
		try {
			if (force2Login) {				
				((AbstractAvatarActivity)mActivity).localLogin();
			}
			else{
				// The cached device is updated only after the device reports success, so the
				// stored name matches what the device accepted.
				if(success){					
					Device device = mWdFileManager.getAvatarDevice();					
					device.deviceName = mAvatarName;
					mWdFileManager.updateDevice(device);					
				}
				if(mFragment instanceof AdminFragment){
					((AdminFragment)mFragment).show(success);
				}
			}

			super.onPostExecute(success);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}
}
