/*
 * Checks in the background whether the device can reach the internet and calls the listener only
 * when it can. It first confirms an active, connected network. It then probes a search site chosen
 * by locale, and if that fails, a fixed fallback site. No progress is shown, and a failed check
 * produces no callback.
 */
package com.selrovik.wd2go.ui.loader;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ScrollView;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.network.NoAuthenticationOpenHttpClient;
import com.selrovik.wd2go.ui.activity.AddDeviceActivity;
import com.selrovik.wd2go.util.Log;

import java.util.Locale;

public class CheckCloudDevicesLoader extends AsyncLoader<Integer, Integer, Boolean> {
	private final static String tag = Log.getTag(CheckCloudDevicesLoader.class);
	
	public interface CheckCloudDevicesLoaderListener{
		void onLoadFinished();
	}
	
	private Activity mActivity;
	private ScrollView mView;
	private CheckCloudDevicesLoaderListener mListener;

	public CheckCloudDevicesLoader(AddDeviceActivity activity, ScrollView view, CheckCloudDevicesLoaderListener listener) {
		super(activity, false);
		mActivity = activity;
		mView = view;
		setShowProgress(false);
		mListener = listener;
        
	}
	
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Integer ... params) {
		try {
			ConnectivityManager conn = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE); 
			NetworkInfo network = conn.getActiveNetworkInfo(); 
			
			if (network != null && network.isConnected()) { 
				// The client is built with two one-minute timeouts, so a single probe can take a
				// minute or more before it fails.
				NoAuthenticationOpenHttpClient client = new NoAuthenticationOpenHttpClient(1 * 60 * 1000, 60 * 1000);
				
		    	Locale locale = Locale.getDefault();
		    	// Locale.equals compares both language and country, so only zh_CN and zh_TW pick
		    	// Baidu; zh_HK and every other locale use Google.
		    	boolean isChineseLan = (locale != null && ((locale.equals(Locale.SIMPLIFIED_CHINESE) || locale.equals(Locale.TRADITIONAL_CHINESE))));
		    	
				if(checkStatusCodeIsSuccess(isChineseLan ? "http://www.baidu.com" : "http://www.google.com", client)){
					return true;
				}else if(checkStatusCodeIsSuccess("http://www.storage-vendor.example/en/", client)){
					return true;
				}
			}
			
		} catch (Exception e) {
			Log.e(tag,e.getMessage(),e);
		}
		
		return false;
		
    }
	
	/**
	 * Any status accepted by isSuccess, or 300, 301, 302, 307 or 308, counts as reachable, so a
	 * redirect response proves connectivity. For example, 303 and 304 return false.
	 */
	public static boolean checkStatusCodeIsSuccess(String url, NoAuthenticationOpenHttpClient client){
		WdHttpResponse response = null;
		try{
			response = client.executeGet(url);
		}catch(Exception e){
			return false;
		}
		
		if(response != null){
			int statusCode = response.getStatusCode();
			if (response.isSuccess()
					|| (statusCode >= 300
					&& statusCode <= 302) 
					|| statusCode == 307
					|| statusCode == 308){
				return true;
			}
		}
		
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		try {
			// doInBackground always returns true or false, so unboxing result cannot fail. A false
			// result simply skips the callback.
			if(mListener != null && result){
				mListener.onLoadFinished();
			}
		} catch (Exception e) {
			Log.e(tag, "onPostExecute",e);
		}
	}

}
