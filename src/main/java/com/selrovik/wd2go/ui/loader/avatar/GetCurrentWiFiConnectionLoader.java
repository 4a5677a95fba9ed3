/*
 * Classifies the avatar device's current Wi-Fi client connection in the background as "Home
 * Network", "Hotspot" or "Direct Connect". On the UI thread it then either opens tips in the
 * browser or shows a direct-mode help dialog. It is bound to a MyDeviceActivity, which supplies
 * the WdFileManager. A local-login failure redirects to localLogin instead.
 */
package com.selrovik.wd2go.ui.loader.avatar;

import android.text.TextUtils;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WiFiClientAccessPoint;
import com.selrovik.wd2go.ui.activity.AbstractAvatarActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;

public class GetCurrentWiFiConnectionLoader extends AsyncLoader<Integer, Integer, String>
{
   static final String   tag = Log.getTag(GetCurrentWiFiConnectionLoader.class);
   String error;
   boolean force2Login = false;
   public GetCurrentWiFiConnectionLoader(MyDeviceActivity activity)
   {
      super(activity);
      setShowProgress(false);
   }

   @Override
   protected String doInBackground(Integer... params)
   {
      try
      {
          if(mWdFileManager==null){
              mWdFileManager = ((MyDeviceActivity)mActivity).getWdFileManager();
           }
          if(mWdFileManager!=null) 
          {
              Device device = mWdFileManager.getAvatarDevice();
              if(device != null && device.isMediaSupported()) 
              {
                  WiFiClientAccessPoint clientAp = mWdFileManager.getAvatarDeviceAgent().getCurrentWiFiConnection(device);
                  if(clientAp!=null)
    			  {
	    			  String isOnline = clientAp.getIsConnected();
	    			  String isTrusted = clientAp.getIsTrusted();
	    			  // Connected and trusted gives "Home Network", and connected but untrusted
	    			  // gives "Hotspot". Anything else, including a missing flag, gives "Direct
	    			  // Connect". The comparison ignores case, so isConnected "TRUE" with
	    			  // isTrusted "false" yields "Hotspot".
	    			  if((isOnline!=null) && (isTrusted!=null)){
	    				  if("true".equalsIgnoreCase(isOnline)){
	    					  if("true".equalsIgnoreCase(isTrusted)){
	    						  return "Home Network";
	    					  }else{
	    						  return "Hotspot";
	    					  }
	    				  }else{
	    					  return "Direct Connect";
	    				  }
	    			  }else{
	    				  return "Direct Connect";
	    			  }
	    		  }else{
	    			  // null means the agent returned no access point. null is also the result
	    			  // with no manager, no device, no media support or after an exception.
	    			  return null;
	    		  }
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
	    	  // A null result opens the tips only when the phone has connectivity. Without
	    	  // connectivity, null falls through to the help dialog, as "Direct Connect" does.
	    	  if(result==null && mWdFileManager.getNetworkManager().hasConnectivity())
	    	  {
	    		 ((MyDeviceActivity) mActivity).loadTipsInBrowser(); 
	    	  }else if(TextUtils.equals(result, "Home Network") || TextUtils.equals(result, "Hotspot")){
	          ((MyDeviceActivity) mActivity).loadTipsInBrowser();
	          
		      } else{
		    	  if(mActivity!=null){
		    		  boolean newer = false;
		    	      WdFileManager wdFileManager = ((MyDeviceActivity) mActivity).getWdFileManager();
		    	      if(wdFileManager!=null){
		    	          Device device = wdFileManager.getAvatarDevice();
		    		      newer   =(device!=null && device.isNewerAvatarVersion());
		    	       }
		    		   // The newer help text is chosen when the device reports a newer avatar
		    		   // version. Without a manager or device the older text is used.
		    		   String message = mActivity.getString(newer?R.string.cant_connect_help_direct_mode_new:R.string.cant_connect_help_direct_mode);
		    		   DialogUtils.alert(mActivity, null,message, null);
		    	   }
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
