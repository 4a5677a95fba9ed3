/*
 * Reads the avatar device's FTP access status in the background and hands it to an AdminFragment.
 * If an exception message was kept in error, onPostExecute shows a failure toast instead of
 * updating the fragment.
 */
package com.selrovik.wd2go.ui.loader.avatar;

import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.AvatarSettingsActivity;
import com.selrovik.wd2go.ui.fragment.avatar.AdminFragment;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class GetFTPAccessLoader extends AsyncLoader<Integer, Integer, Boolean> {
	static final String   tag = Log.getTag(GetFTPAccessLoader.class);
	   String error;
	   AdminFragment mFragment;

	   public GetFTPAccessLoader(AdminFragment fragment)
	   {
	      super(fragment.getActivity());
	      mFragment = fragment;
	      setShowProgress(false);
	   }

	   @Override
	   protected Boolean doInBackground(Integer... params)
	   {
	      try
	      {
	    	  if(mWdFileManager==null){
		              // The host must be an AvatarSettingsActivity; a ClassCastException is caught
		              // below and its message becomes the error.
		              mWdFileManager = ((AvatarSettingsActivity)this.mActivity).getWdFileManager();
		           }
		           if(mWdFileManager!=null) 
		           {
		              Device device = mWdFileManager.getAvatarDevice();
		              // Media support is not checked; any avatar device is queried.
		              if(device != null) 
		              {
	                       return mWdFileManager.getAvatarDeviceAgent().getFTPAccessStatus(device);
		              }
		           } 
	      }
	      catch (Exception ex)
	      {
	          error = ex.getMessage();
	          Log.e(tag, "Fetching FTP Access state failed:" + error);
	      }
	      return null;
	   }

	   @Override
	   protected void onPostExecute(Boolean result)
	   {
	      if(!StringUtils.isEmpty(error))
	      {
	         Toast.makeText(mActivity, mActivity.getString(R.string.get_ftp_access_failed) , Toast.LENGTH_SHORT).show();
	      }
	      else
	      {
	         // When no error was kept, for example when there is no manager or device, the
	         // fragment receives whatever was returned, possibly null.
	         mFragment.updateFTPAccessUI(result);
	      }
	   }

}
