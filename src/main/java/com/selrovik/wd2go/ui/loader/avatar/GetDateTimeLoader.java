/*
 * Brings the avatar device clock in line with the phone. It reads the device's date and time,
 * attaches the phone's current UTC offset in hours and writes the value back. The device datetime
 * is replaced only when the two clocks differ by two minutes or more. The Boolean result is used
 * only for the local-login redirect in onPostExecute. Before the first request, a static map from
 * zone names to aliases is loaded once from the time_zone.txt asset.
 */
package com.selrovik.wd2go.ui.loader.avatar;

import android.support.v4.app.Fragment;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.AvatarDateTime;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.AbstractAvatarActivity;
import com.selrovik.wd2go.ui.activity.AbstractFragmentActivity;
import com.selrovik.wd2go.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class GetDateTimeLoader extends AsyncLoader<Integer, Integer, Boolean>
{
   private static final String   tag = Log.getTag(GetDateTimeLoader.class);
    boolean force2Login = false;
    boolean isDateTimeReq = false;
    /**
     * Divides the millisecond offset into hours. Being a float keeps fractions, so 19800000 ms
     * becomes 5.5 and is formatted as "5.50".
     */
    float ONE_HOUR_MILLISECONDS = 3600000;
    /**
     * Static, so all instances share it; buildTimeZoneMap fills it lazily.
     */
    private static Map<String, String>        timeZoneMap;

   public GetDateTimeLoader(Fragment fragment)
   {
      super(fragment.getActivity());
      setShowProgress(false);
   }
   
   public GetDateTimeLoader(AbstractFragmentActivity activity)
   {
      // This constructor uses the two-argument super constructor and sets mActivity itself.
      super(activity, false);
      mActivity = activity;
      setShowProgress(false);
   }

   @Override
   protected Boolean doInBackground(Integer... params)
   {
      try
      {
          if(mWdFileManager==null){
              mWdFileManager = ((AbstractAvatarActivity)mActivity).getWdFileManager();
           }
          if(mWdFileManager!=null) 
          {
        	  if(timeZoneMap==null)
        	      buildTimeZoneMap();
	          Device device = mWdFileManager.getAvatarDevice();
	          if(device != null && device.isMediaSupported()) 
	          {
					AvatarDateTime time = mWdFileManager.getAvatarDeviceAgent().getAvatarDateTime(device);
				    // false here means the device returned no date and time; the null at the end
				    // means no manager, device or media support.
				    if(time==null)
				       return false;
				    String timeZone = "";
				    Date now = new Date();
				    // Date.getTime() is in milliseconds, so it is divided by 1000 to match the
				    // device's seconds before subtracting.
				    long current =  now.getTime()/1000;
				    double offset = current  - time.getDatetime();
				    TimeZone tz = TimeZone.getDefault();
				    
				    // The raw offset, plus the DST savings if daylight time is in effect now. For
				    // example, 3600000 plus 3600000 gives "2.00", and a zone west of UTC gives a
				    // negative value such as "-5.00".
				    float timeOffset = (float) TimeZone.getDefault().getRawOffset();
				    if(tz.inDaylightTime(now))   
				       timeOffset += TimeZone.getDefault().getDSTSavings();

				    timeZone = String.format(Locale.US, "%.2f",(timeOffset / ONE_HOUR_MILLISECONDS));

				    // only push the device clock when it drifts by two minutes or more
				    if(Math.abs(offset)<120){
				       isDateTimeReq = false;
				     }else{
				       isDateTimeReq = true;
				       // Only a drift of 120 seconds or more, e.g. 150, replaces the device
				       // datetime with the phone's; at 90 the device's own value is sent back with
				       // the new offset.
				       time.setDatetime(current);
					 }
				     time.setTimeZoneOffset(timeZone);
 				return mWdFileManager.getAvatarDeviceAgent().setAvatarDateTime(device, time, isDateTimeReq);                                            
	          }                                                           
        }            
      }
      catch (Exception ex)
      {
             force2Login = (ex instanceof ResponseException && ((ResponseException) ex).getStatusCode() == GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL)? true : false;
           Log.i(tag, ex.getMessage(), ex);
           // Every exception, whether it is a login failure or not, yields false rather than null.
           return false;
      }
      return null;
   }

   @Override
   protected void onPostExecute(Boolean result)
   {
      try
      {
    	  if(mActivity!=null && force2Login)
    	  {
    		  ((AbstractAvatarActivity)mActivity).localLogin();
    	  }
    	  super.onPostExecute(result);
      }
      catch (Exception e)
      {
          Log.i(tag, e.getMessage(), e);
      }  
   }
   
   private String getTimeZoneAliases(String timeZone){
	   
	      return timeZoneMap.get(timeZone);
  
   }
   
   private void  buildTimeZoneMap(){
	   // The null check is repeated inside the lock so that a map built in the meantime is not
	   // replaced.
	   synchronized (this) {
		   if(timeZoneMap==null)
		   {
		      // The map is assigned before reading. If the asset fails to open or read, it stays
		      // empty or partly filled and is never rebuilt, since it is no longer null.
		      timeZoneMap = new HashMap<String,String>();
	    	  BufferedReader bufReader = null;
		      try {
					InputStream in = mActivity.getAssets().open("time_zone.txt");
					bufReader = new BufferedReader(new InputStreamReader(in));
				    String line = "";
				    while((line=bufReader.readLine())!=null){
				    	// Each line is a name, optionally followed by a space and a
				    	// comma-separated list. The name maps to the first list entry or to
				    	// itself. For example, "A B,C" gives A→B and "A" gives A→A.
				    	String[] zones = line.split(" ");
				    	if((zones!=null)){
					        if(zones.length==1){
					        	timeZoneMap.put(zones[0],zones[0]);
					       }else{
					       	   String[] realZones = zones[1].split(",");
					       	   if(realZones!=null){
						          timeZoneMap.put(zones[0],realZones[0]);
					      	   }else{
						          timeZoneMap.put(zones[0],zones[0]);
					      	  }
					       }
				    	}	
				     }
		       }catch (Exception e) {
					Log.e(tag, "buildTimeZoneMap exception ", e);
		       }finally
		       {
		    	   try {
					   // Closing the BufferedReader also closes the asset stream beneath it; a
					   // failure to close is ignored.
					   if(bufReader!=null)
					   bufReader.close();
				   } catch (Exception e) {
		          }
	   
		       }
  
		   }
	   
		}
	   
   }
}
