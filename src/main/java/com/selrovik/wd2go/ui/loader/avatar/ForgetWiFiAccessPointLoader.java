/*
 * Asks the avatar device agent, in the background, to forget the Wi-Fi access point given by a MAC
 * address, then reports the outcome on the UI thread. doInBackground leaves the SSID, error text
 * and login flag in fields for onPostExecute to read. A local-login failure sends the user to
 * localLogin. Otherwise a toast is shown, and on success a NetworkFragment is switched to "Direct
 * Connect".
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
import com.selrovik.wd2go.ui.activity.AvatarSettingsActivity;
import com.selrovik.wd2go.ui.fragment.avatar.NetworkFragment;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class ForgetWiFiAccessPointLoader extends AsyncLoader<String, Integer, Boolean>
{
   static final String   tag = Log.getTag(ForgetWiFiAccessPointLoader.class);
   String mMacAddress;
   String error;
   Fragment mFragment;
   private String mSSID;
   boolean force2Login = false;

   public ForgetWiFiAccessPointLoader(Fragment fragment)
   {
      super(fragment.getActivity());
      mFragment = fragment;
      setShowProgress(false);
   }

   /**
    * Only this constructor sets the MAC address; with the one-argument constructor mMacAddress
    * stays null and doInBackground returns null without contacting the device.
    */
   public ForgetWiFiAccessPointLoader(Fragment fragment,String macAddress)
  {
     this(fragment);
     mMacAddress = macAddress;
  }

   @Override
   protected Boolean doInBackground(String... params)
   {
      try
      {
         // The SSID is only used in the toast texts and the success callback; without a parameter
         // it stays null.
         if(null!=params && params.length>0)
        	 mSSID = params[0];
         if(mWdFileManager==null){
             // The host activity must be an AvatarSettingsActivity; any other type throws a
             // ClassCastException, which the catch below turns into error.
             mWdFileManager = ((AvatarSettingsActivity)mActivity).getWdFileManager();
          }
          if(mWdFileManager!=null && !StringUtils.isEmpty(mMacAddress)) 
          {
              Device device = mWdFileManager.getAvatarDevice();
              if(device != null && device.isMediaSupported())
              {
                 return mWdFileManager.getAvatarDeviceAgent().forgetWiFiAccessPoint(device,mMacAddress);
              }

          }
      }
      catch (Exception ex)
      {
    	  // Only a ResponseException with status AVATAR_LOCAL_LOGIN_FAIL sets force2Login; any
    	  // other exception just keeps its message in error.
    	  force2Login = (ex instanceof ResponseException && ((ResponseException) ex).getStatusCode() == GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL)? true : false;
          error = ex.getMessage();
      }
      return null;
   }

   @Override
   protected void onPostExecute(Boolean result)
   {
      try
      {
    	  if(force2Login)
    	  {
    		  ((AbstractAvatarActivity)mActivity).localLogin();
    	  }else{
		   String forgetSuccessText = mActivity.getString(R.string.wifi_forget_success, mSSID);
		   String successMessage = (!StringUtils.isEmpty(error))? error : forgetSuccessText;
		   // Any result other than Boolean.TRUE, including null, shows the failed text. TRUE shows
		   // a kept error message if there is one, else the success text, e.g. the success string
		   // with the SSID filled in.
		   String forgetFailedText = (!Boolean.TRUE.equals(result))?mActivity.getString(R.string.wifi_forget_failed, mSSID) : successMessage;
		   Toast.makeText(mActivity, forgetFailedText, Toast.LENGTH_LONG).show();
		  if(mFragment instanceof NetworkFragment && Boolean.TRUE.equals(result))
		   {
			   ((NetworkFragment) mFragment).changeNetworkType("Direct Connect");
		      // Only a trusted network makes the activity report a successful connection, with the
		      // SSID and an empty last argument.
		      if(((NetworkFragment) mFragment).isTrusted())
		         ((AbstractAvatarActivity) mActivity).onConnectWiFiAccessPointSuccessful(false,mSSID,"");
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
