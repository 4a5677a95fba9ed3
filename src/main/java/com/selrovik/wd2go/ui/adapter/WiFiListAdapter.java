/*
 * Feeds a list view with Wi-Fi access points. updateWiFiList, or the constructor that takes a
 * list, fills mResults with the first access point for each non-empty SSID. getView binds each
 * entry to a wifi_list_item row showing the SSID, a lock icon, a signal icon and, optionally, a
 * remove indicator. When a NetworkFragment is passed in, the row whose SSID matches that
 * fragment's current access point gets the selected background. removeItem drops entries by SSID
 * and notifies observers.
 */
package com.selrovik.wd2go.ui.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.WiFiClientAccessPoint;
import com.selrovik.wd2go.ui.activity.AbstractAvatarActivity;
import com.selrovik.wd2go.ui.fragment.avatar.AbstractAvatarFragment;
import com.selrovik.wd2go.ui.fragment.avatar.NetworkFragment;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * WiFi list adapter.
 *
 */
public class WiFiListAdapter extends BaseAdapter {

	private static final String tag = Log.getTag(WiFiListAdapter.class);

	private AbstractAvatarActivity mActivity;

	private AbstractAvatarFragment mFragment;

	//All the results received.
	private List<WiFiClientAccessPoint> mResults = new ArrayList<WiFiClientAccessPoint>();

	/**
	 * Only set and read through setSelectedWiFi and getSelectedWiFi. getView never reads it;
	 * highlighting comes from the fragment instead.
	 */
	private WiFiClientAccessPoint mSelectWiFi;

	//whether show remove indicator.
	private boolean mShowRemove;

	/**
	 * With no fragment, getView never marks a row as selected.
	 */
	public WiFiListAdapter(AbstractAvatarActivity activity) {
		mActivity = activity;
	}

	public WiFiListAdapter(AbstractAvatarActivity activity, AbstractAvatarFragment fragment) {
		mActivity = activity;
		mFragment = fragment;
	}

	public WiFiListAdapter(AbstractAvatarActivity activity, List<WiFiClientAccessPoint> results, boolean showRemove) {
		mActivity = activity;
		mShowRemove = showRemove;
		updateWiFiList(results, showRemove);
	}
	
	/**
	 * Update WiFi list, skipping empty and duplicate SSIDs.
	 * @param results
	 * @param showRemove
	 */
	public void updateWiFiList(List<WiFiClientAccessPoint> results, boolean showRemove) {
		// The old entries are cleared first, so each call replaces the list rather than appending
		// to it. This method does not call notifyDataSetChanged.
		clean();
		mShowRemove = showRemove;
		List<String> ssidList = new ArrayList<>();
		if (!results.isEmpty()) {
		    if (results.size() > 0) {
		        for (WiFiClientAccessPoint ap : results) {
		            if(!StringUtils.isEmpty(ap.getSSID())) {
		                // Duplicates are matched by SSID alone. For example, two entries named
		                // "Home" keep only the first, in input order.
		                if(!ssidList.contains(ap.getSSID())) {
		                    ssidList.add(ap.getSSID());
                            mResults.add(ap);
		                }
		                
		            }
		        }
		    }
		}
	}

	/**
	 * Clean cache data.
	 */
	public void clean() {
		if (mResults != null) mResults.clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {

			// getItem calls List.get, so a position outside 0..getCount()-1 throws. The catch
			// below logs that exception.
			WiFiClientAccessPoint wfa = getItem(position);
			if (wfa == null) {
				return null;
			}

			if (convertView == null) {
				LayoutInflater v = mActivity.getLayoutInflater();
				convertView = v.inflate(R.layout.wifi_list_item, null);
			}

			TextView tx = (TextView)convertView.findViewById(R.id.wifi_name);
			tx.setText(wfa.getSSID());            
			tx.setTextColor(mActivity.getResources().getColorStateList(R.drawable.text_selector_font1));

			ImageView wifi_lock = (ImageView)convertView.findViewById(R.id.wifi_lock);
			// A null security mode, or "NONE" in any letter case, clears the lock image. Any other
			// value shows the lock.
			if (wfa.getSecurityMode()==null || "NONE".equalsIgnoreCase(wfa.getSecurityMode())) {
				wifi_lock.setImageDrawable(null);
			} else {
				wifi_lock.setImageResource(R.drawable.wifi_lock_selector);
			}

			ImageView signal = (ImageView)convertView.findViewById(R.id.wifi_signal);   
			if (mShowRemove) {
				ImageView ii_remove = (ImageView)convertView.findViewById(R.id.remove_indicator);
				ii_remove.setVisibility(View.VISIBLE);
			}
			// The absolute value is compared against descending thresholds. For example, -65
			// becomes 65, which is not above 100 or 70 but is above 60, so signal_2 is used. A
			// value of 50 or less falls through to signal_0.
			long ss = Math.abs(wfa.getSignalStrength());
			if (ss > 100) {
				signal.setImageResource(R.drawable.wifi_signal_4_selector);
			} 
			else if (ss > 70) {
				signal.setImageResource(R.drawable.wifi_signal_3_selector);
			}
			else if (ss > 60) {
				signal.setImageResource(R.drawable.wifi_signal_2_selector);
			}
			else if (ss > 50) {
				signal.setImageResource(R.drawable.wifi_signal_1_selector);
			} else {
				signal.setImageResource(R.drawable.wifi_signal_0_selector);
			}

			// Stores this row's access point on the view.
			convertView.setTag(wfa);

			boolean _get = false;
			if(mFragment!=null && mFragment instanceof NetworkFragment){
			    _get = true;
			}
			boolean selectWiFi = false;
			if(_get){
				WiFiClientAccessPoint localClientAccessPoint = ((NetworkFragment)mFragment).getWiFiAccessPoint();
				boolean isSame = ((NetworkFragment)mFragment).isSameNetworkType();
				// TextUtils.equals returns true when both SSIDs are null and false when only one
				// is. The row is highlighted only if the fragment also reports the same network
				// type.
				selectWiFi = isSame && null!=localClientAccessPoint && TextUtils.equals(localClientAccessPoint.getSSID(), wfa.getSSID());
			}
			convertView.setBackgroundResource(selectWiFi?R.drawable.listview_item_selected:R.drawable.listview_item_selector);
		} 
		catch(Exception e) {
			Log.e(tag, e.getMessage(), e);
		}

		return convertView;
	}

	public void setSelectedWiFi(WiFiClientAccessPoint wiFi) {
		this.mSelectWiFi = wiFi;
	}
	
	public WiFiClientAccessPoint getSelectedWiFi() {
		return this.mSelectWiFi;
	}

	@Override
	public WiFiClientAccessPoint getItem(int position) {
		if (mResults == null) {
			return null;
		}
		return mResults.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}

	@Override
	public int getCount() {
		return mResults == null ? 0 : mResults.size();
	}


	/**
	 * Remove the item<wifi> from the list
	 * @param item
	 */
	public void removeItem(WiFiClientAccessPoint item) {
		if (mResults==null || mResults.isEmpty()) {
			return;
		}
		for (int i=0; i<mResults.size(); i++) {
			WiFiClientAccessPoint foo = mResults.get(i);
			// Matching is by SSID, so every entry with that SSID is removed, not just the
			// identical object.
			if (foo.getSSID().equals(item.getSSID())) {
				mResults.remove(foo); 
			}
		}
		notifyDataSetChanged();
	}
}
