/*
 * Fetches the avatar device's SSID information in the background and passes it to an
 * AvatarOnBoardingFragment. doInBackground also records the device name and, on newer avatar
 * versions, the Wi-Fi uplink status; onPostExecute reads both. The result is expected to be a list
 * of exactly two strings. A local-login failure redirects to localLogin instead.
 */
package com.selrovik.wd2go.ui.loader.avatar;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.AbstractAvatarActivity;
import com.selrovik.wd2go.ui.fragment.avatar.AvatarOnBoardingFragment;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.List;

public class GetAvatarSSIDLoader extends AsyncLoader<Integer, Integer, List<String>>
{
	private static final String   tag = Log.getTag(GetAvatarSSIDLoader.class);
	private Fragment              mFragment;
    boolean force2Login = false;
    String mDeviceName;
	/**
	 * Stays false unless the activity reports a newer avatar version and the agent returns true.
	 */
	boolean mWiFiUpLinkStatus = false;
   public GetAvatarSSIDLoader(Fragment fragment)
   {
      super(fragment.getActivity());
      mFragment = fragment;
      setShowProgress(false);
   }

   @Override
   protected List<String> doInBackground(Integer... params)
   {
      try
      {
          if(mWdFileManager==null){
              mWdFileManager = ((AbstractAvatarActivity)mActivity).getWdFileManager();
           }
           if(mWdFileManager!=null) 
           {
	          Device device = mWdFileManager.getAvatarDevice();
	          if(device != null && device.isMediaSupported())  
              {  
	        	  // The same fragment type check decides both the flag sent to the agent and
	        	  // whether onPostExecute updates the UI.
	        	  boolean isOnBoarding = mFragment instanceof AvatarOnBoardingFragment;
	        	  mDeviceName = device.deviceName;
	        	   // Older avatar versions skip this query, so the uplink status passed to the
	        	   // fragment stays false.
	        	   if(((AbstractAvatarActivity)mActivity).isNewerAvatarVersion()){
	        		   mWiFiUpLinkStatus = mWdFileManager.getAvatarDeviceAgent().getWiFiUpLinkStatus(device);
	             }
                  return mWdFileManager.getAvatarDeviceAgent().getAvatarSSIDInfo(device,isOnBoarding);
	          }
      }
      }
      catch (Exception ex)
      {
    	  // Unlike the other loaders' error field, the message is only logged here, so a non-login
    	  // failure just yields a null result.
    	  force2Login = (ex instanceof ResponseException && ((ResponseException) ex).getStatusCode() == GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL)? true : false;
		   Log.i(tag, ex.getMessage(), ex);
      }
      return null;
   }

   @Override
   protected void onPostExecute(List<String> result)
   {
      try
      {
    	  if(force2Login)
    	  {
    		  ((AbstractAvatarActivity)mActivity).localLogin();
    	  }else if(result!=null && result.size()==2){
    		  // Both entries must be non-empty. For example ["name", ""] passes the size check but
    		  // updates nothing and shows no toast.
    		  if(mFragment instanceof AvatarOnBoardingFragment && StringUtils.isEmpty(result.get(0))==false && StringUtils.isEmpty(result.get(1))==false)
   		   {
   		      ((AvatarOnBoardingFragment)mFragment).changAvatarSSIDName(result.get(0),result.get(1),mWiFiUpLinkStatus,mDeviceName);
   		   }   
    	  }else { 
    		  // Reached for null or for any size other than two, including after a non-login
    		  // exception; the toast appears only for the onboarding fragment.
    		  if(mFragment instanceof AvatarOnBoardingFragment)
    			  Toast.makeText(mActivity,mActivity.getString(R.string.get_avatar_ssid_failed) , Toast.LENGTH_LONG).show();
    	  }
    	  super.onPostExecute(result);
      }
      catch (Exception e)
      {
          Log.i(tag, e.getMessage(), e);
      }
       
   }
}
