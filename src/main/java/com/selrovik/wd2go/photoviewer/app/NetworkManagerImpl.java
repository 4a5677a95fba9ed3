/*
 * Tracks whether the device has a Wi-Fi connection, a mobile connection or none, using a
 * connectivity broadcast receiver registered at construction. Each broadcast refreshes the state
 * on a new thread through getNetworkInfo. getNetworkInfo stores the state and notifies an optional
 * listener. The query methods and getNetworkInfo share one lock on the instance. The static
 * instance is set by the most recent constructor call, and destroy must be called to unregister
 * the receiver.
 */
package com.selrovik.wd2go.photoviewer.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.selrovik.wd2go.photoviewer.util.Log;

public class NetworkManagerImpl implements NetworkManager {
	private static final String tag = Log.getTag(NetworkManagerImpl.class);
	
	private final Context mContext;
	
	private static NetworkManagerImpl instance;
	
	/**
	 * Null means no usable connection, true means Wi-Fi and false means any other network type.
	 */
	private Boolean mIsWiFi = null;
	private NetworkTypeChangeListener mNetworkTypeChangeListener;
	
	private String nook_emulator ="bn_emu_addon";
	
	/**
	 * Each broadcast is handled on its own new thread. An action other than the connectivity
	 * action clears the state to "no connection".
	 */
	private BroadcastReceiver mConnectionChangeReceiver = new BroadcastReceiver() {
		public void onReceive(final Context context, final Intent intent) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						String action = intent.getAction();
						if(action != null &&
								action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
							getNetworkInfo(context);
						} else {
							Log.e(tag, "Disconnect !!!");
							synchronized (NetworkManagerImpl.this) {
								mIsWiFi = null;
							}
						}
					} catch (Exception e) {
						Log.w(tag, e.getMessage(), e);
					}
				}
				
			}).start();
			
		}
	};
	
	public NetworkManagerImpl(Context context){
		mContext = context;
		init();
	}
	/**
	 * Returns null until a constructor has run; after several constructions it returns the last
	 * one.
	 */
	public static NetworkManagerImpl getInstance(){
		return instance;
	}
	
	synchronized void getNetworkInfo(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isAvailable()) {
			// Any active network that is not TYPE_WIFI counts as mobile.
			mIsWiFi = (netInfo.getType() == ConnectivityManager.TYPE_WIFI);
			if(mIsWiFi){
				Log.d(tag, "Connected to WIFI !!!");
			} else {
				Log.d(tag, "Connected to Mobile !!!");
			}
		} else {
			Log.e(tag, "Disconnect !!!");
			mIsWiFi = null;
		}
		
		if(mNetworkTypeChangeListener != null){
			// The listener is called while the lock is held, and it gets null when the connection
			// is lost.
			mNetworkTypeChangeListener.onNetworkTypeChanged(mIsWiFi);
		}
	}
	
	/**
	 * Unregisters the receiver but leaves the static instance in place.
	 */
	public void destroy(){
		if(mContext != null){
			mContext.unregisterReceiver(mConnectionChangeReceiver);
		}
	}
	private void init(){
		// Registering first and then reading the state at once means the state is set before any
		// broadcast arrives.
		if(mContext != null){
			mContext.registerReceiver(mConnectionChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			getNetworkInfo(mContext);
		}
		instance = this;
		
	}
	
	@Override
	public synchronized boolean hasConnectivity() {
		// the Nook Color emulator always counts as connected
		if(nook_emulator.equalsIgnoreCase(Build.MODEL)) {
			return true;
		}else{
			return mIsWiFi != null;
		}
		
	}
	
	@Override
	public synchronized boolean hasWifi() {
		// the Nook Color emulator always counts as on Wi-Fi
		if(nook_emulator.equalsIgnoreCase(Build.MODEL)) {
			return true;
		}else{
			return mIsWiFi != null && mIsWiFi;
		}
	}
	
	public synchronized boolean isMobile(){
		return mIsWiFi != null && !mIsWiFi;
	}
	
	public synchronized void setNetworkTypeChangeListener(NetworkTypeChangeListener networkTypeChangeListener) {
		mNetworkTypeChangeListener = networkTypeChangeListener;
	}
	
	interface NetworkTypeChangeListener {
		void onNetworkTypeChanged(Boolean isWiFi);
	}

	
	@Override
	public String getWifiSSID(){
		String ssid = null;
		try {
			WifiManager wifi =(WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			if(wifi != null){
			WifiInfo info = wifi.getConnectionInfo();
				if(info !=null){
				ssid = info.getSSID();
				}
			}
			if(ssid != null){
				// Removes surrounding quotes as many times as they appear; for example "\"Home\""
				// becomes Home.
				while(ssid.startsWith("\"") && ssid.endsWith("\"")){
					ssid = ssid.substring(1, ssid.length()-1);
				}
			}
		} catch (Exception e) {
			Log.w(tag, e.getMessage(), e);
		}
		return ssid;
	}
	
}
