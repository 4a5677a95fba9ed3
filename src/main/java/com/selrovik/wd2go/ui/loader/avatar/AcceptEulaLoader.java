/*
 * Asks the device agent to accept the license terms on the avatar device and, on success, starts
 * GetDateTimeLoader and GetLanguageLoader with the same fragment. doInBackground records in
 * force2Login whether the failure was a ResponseException with status 714. onPostExecute checks
 * that flag first and starts local login instead of showing the failure toast.
 */
package com.selrovik.wd2go.ui.loader.avatar;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.AbstractAvatarActivity;
import com.selrovik.wd2go.util.Log;

public class AcceptEulaLoader extends AsyncLoader<Integer, Integer, Boolean> {

	boolean force2Login = false;
	private static final String tag = Log.getTag(AcceptEulaLoader.class);
	private Fragment mFragment;
	
	public AcceptEulaLoader( Fragment  fragment ) {
		super(fragment.getActivity());
		this.mFragment = fragment;
	}
	
	@Override
	protected Boolean doInBackground(Integer... params) {
		try {
			// Fetched lazily from the host, which must be an AbstractAvatarActivity; a failed cast
			// lands in the catch below.
			if (mWdFileManager == null) {
				mWdFileManager = ((AbstractAvatarActivity) mActivity).getWdFileManager();
			}
            if (mWdFileManager != null) {
                Device device = mWdFileManager.getAvatarDevice();
                if (device != null && device.isMediaSupported()) {
                    return mWdFileManager.getAvatarDeviceAgent().acceptEula(device);
                }
            }
		} catch (Exception e) {
			force2Login = e instanceof ResponseException && ((ResponseException) e).getStatusCode() == 714;
			Log.i(tag, e.getMessage(), e);
		}
		// Null covers no manager, no device, a device without media support and any exception;
		// onPostExecute treats it like false.
		return null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
	    try{
    		if(mActivity != null){
    			if (force2Login) {
    				((AbstractAvatarActivity)mActivity).localLogin();
    			} else {
    				if (result != null && result) {
    					new GetDateTimeLoader(mFragment).execute();
    					new GetLanguageLoader(mFragment).execute();
    				} else {
    					Toast.makeText(mActivity, mActivity.getString(R.string.accept_avatar_eula_failed), Toast.LENGTH_LONG).show();
    				}
    			}			
    		}

			super.onPostExecute(result);
	    } catch (Exception e){
	        Log.i(tag, e.getMessage(), e);
	    }
	}

}
