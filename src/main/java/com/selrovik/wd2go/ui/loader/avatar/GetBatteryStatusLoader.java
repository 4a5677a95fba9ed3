/*
 * Reads the avatar device's battery status and power profile in the background for a
 * HardwareFragment. The battery status is kept in mPower and the profile is returned.
 * onPostExecute gives the power to the AvatarSettingsActivity and the profile to the fragment. If
 * there is no profile it shows the exception message or a generic failure toast. A local-login
 * failure redirects to localLogin instead.
 */
package com.selrovik.wd2go.ui.loader.avatar;

import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.AbstractAvatarActivity;
import com.selrovik.wd2go.ui.activity.AvatarSettingsActivity;
import com.selrovik.wd2go.ui.fragment.avatar.HardwareFragment;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class GetBatteryStatusLoader extends AsyncLoader<Integer, Integer, String>
{
   static final String   tag = Log.getTag(GetBatteryStatusLoader.class);
   String mPower;
   String profile;
   String error;
   HardwareFragment mFragment;
   boolean force2Login = false;

   public GetBatteryStatusLoader(HardwareFragment hardwareFragment)
   {
      super(hardwareFragment.getActivity());
      mFragment = hardwareFragment;
      setShowProgress(false);
   }

   @Override
   protected String doInBackground(Integer... params)
   {
      try
      {
          if(mWdFileManager==null){
              mWdFileManager = ((AvatarSettingsActivity)this.mActivity).getWdFileManager();
           }
        if(mWdFileManager!=null) 
           {
	          Device device = mWdFileManager.getAvatarDevice();
	          if(device != null && device.isMediaSupported()) 
	          {  
	               // The two calls run in order. If getPowerProfile throws, mPower may already
	               // hold a value, and unless it is a login failure onPostExecute still passes it
	               // to initPower.
	               mPower = mWdFileManager.getAvatarDeviceAgent().getBatteryStatus(device);
	               profile = mWdFileManager.getAvatarDeviceAgent().getPowerProfile(device);
	               return profile;
	          }
         }

	        
      }
      catch (Exception ex)
      {
    	  force2Login = (ex instanceof ResponseException && ((ResponseException) ex).getStatusCode() == GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL)? true : false;
          error = ex.getMessage();
      }
      return null;
   }

   @Override
   protected void onPostExecute(String result)
   {
      try
      {
    	  if(force2Login)
    	  {
    		  ((AbstractAvatarActivity)mActivity).localLogin();
    	  }else{
		      if(!StringUtils.isEmpty(mPower))
		      {
		         ((AvatarSettingsActivity)mActivity).initPower(mPower);
		      }
		      // A null or empty profile falls through to the error checks, and a kept exception
		      // message wins over the generic text.
		      if(!StringUtils.isEmpty(result)){
		         mFragment.showProfile(result);
		      }else if(!StringUtils.isEmpty(error))
		      {
		    	  Toast.makeText(mActivity, error, Toast.LENGTH_SHORT).show();  
		      }else{
		    	  // The generic toast is skipped for a Korra device and when there is no device.
		    	  // If mWdFileManager is still null here, the exception is caught and logged
		    	  // below.
		    	  boolean shouldShow =  (mWdFileManager.getAvatarDevice()!= null)?!mWdFileManager.getAvatarDevice().isKorraDevice():false;
		    	  if(shouldShow)
		    		  Toast.makeText(mActivity,mActivity.getString(R.string.get_avatar_battery_failed) , Toast.LENGTH_LONG).show();
		      }
      }
      super.onPostExecute(result);
      }
      catch (Exception e)
      {
          Log.e(tag, e.getMessage(), e);
      }
   }
}
