/*
 * Shows a list of Wi-Fi access points as rows with a name, a lock icon and a signal icon, and
 * tracks one selected position. The items are copied into the adapter's own list by a constructor
 * or by setData. getView reuses rows through a ViewHolder kept in the view tag, then styles each
 * row from its access point and the selected index. A row is drawn highlighted when it is selected
 * or when its access point reports itself connected.
 */
package com.selrovik.android.korraonboarding.view.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovik.android.domain.model.WiFiClientAccessPoint;
import com.selrovik.android.korraonboarding.R;

import java.util.ArrayList;
import java.util.List;

public class WiFiListAdapter extends BaseAdapter {

	private List<WiFiClientAccessPoint> mList =  new ArrayList<WiFiClientAccessPoint>();

    /**
     * Position of the selected row, -1 when none; getView compares each position against it.
     */
    private int mSelectedIndex = -1;

    private Activity mActivity;


    public WiFiListAdapter(Activity context) {
    	this.mActivity = context;
    }

    
	public WiFiListAdapter(Activity context, List list) {
		this.mActivity = context;
		this.mList.clear();
		// Copies the given list as is, even when it is empty; a null list throws here, unlike
		// setData.
		this.mList.addAll(list);
	}

    public void setData(List<WiFiClientAccessPoint> list){
        // A null or empty list is ignored, and the rows already shown stay on screen.
        if(list != null && !list.isEmpty()){
            mList.clear();
            mList.addAll(list);
            notifyDataSetChanged();
        }
    }


    @Override
    public int getCount() {
    	return mList.size();
    }

    @Override
    public Object getItem(int position) {
    	return mList.get(position);
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        WiFiClientAccessPoint accessPoint = (WiFiClientAccessPoint)getItem(position);
       
        ViewHolder viewHolder = null;
        if (convertView != null) {
            viewHolder = (ViewHolder)convertView.getTag();
        } else {
            convertView = mActivity.getLayoutInflater().inflate(
            		R.layout.korra_onboarding_wifi_list_item, parent, false);
        	viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }

        boolean isSelected = (mSelectedIndex == position);

        TextView textView = (TextView)convertView.findViewById(R.id.wifi_name);
        textView.setText(accessPoint.getSSID());
        // A connected access point counts as not enabled, and the row is later drawn highlighted
        // like a selected row.
        boolean ssidEnabled = !Boolean.valueOf(accessPoint.getIsConnected());
        int selectedTextColor = mActivity.getResources().getColor(R.color.font2_color);
        if (ssidEnabled){
            textView.setTextColor(mActivity.getResources().getColorStateList(R.drawable.ko_text_selector_font1));
        }else {
            textView.setTextColor(selectedTextColor);
        }
        // highlightView runs after the color above and sets the name color again: white for
        // highlighted rows, the font1 selector otherwise.
        highlightView(convertView, isSelected || !ssidEnabled, position);
            // A null or "NONE" security mode, in any letter case, clears the lock icon, so a
            // recycled row does not keep the lock of its last item.
            if(accessPoint.getSecurityMode()==null || "NONE".equalsIgnoreCase(accessPoint.getSecurityMode())){
                viewHolder.wifiLock.setImageDrawable(null);
            }else {
                viewHolder.wifiLock.setImageResource(R.drawable.ic_ko_wifi_closed_lock_selector);
            }

        // The absolute value goes to setWifiSignal, so a strength of -65 becomes 65 and picks the
        // level-2 icon.
        long signal = Math.abs(accessPoint.getSignalStrength());
        setWifiSignal(viewHolder.wifiSignal, signal);
        
        return convertView;
    }

    public void setSelectedIndex(View view, int selectedIndex) {
    	mSelectedIndex = selectedIndex;
        // Only this view is restyled now; other rows pick up the new index when getView next binds
        // them.
        highlightView(view, true, selectedIndex);
    }

    /**
     * Works only on views built by getView, since the ViewHolder comes from the tag; views without
     * one are left unchanged.
     */
    private void highlightView(View view, boolean hightlight, int position) {
    	if (view != null){
            ViewHolder viewHolder = (ViewHolder)view.getTag();
            if (viewHolder != null){
                int id = hightlight ? R.color.ko_list_item_selected : android.R.color.transparent;
                viewHolder.container.setBackgroundColor(mActivity.getResources().getColor(id));

                viewHolder.wifiLock.setSelected(hightlight);
                viewHolder.wifiSignal.setSelected(hightlight);
                if (hightlight){
                    viewHolder.name.setTextColor(mActivity.getResources().getColor(R.color.white));
                }else {
                    viewHolder.name.setTextColor(mActivity.getResources().getColorStateList(R.drawable.ko_text_selector_font1));
                }
            }
        }
	}

    private void setWifiSignal(ImageView wifiSignal, long signalDbm) {
        // Thresholds: 100 and up gives level 4, 71 to 99 level 3, 61 to 70 level 2, 51 to 60 level
        // 1, and 50 or below level 0.
        if (signalDbm >= 100){
            wifiSignal.setImageResource(R.drawable.ko_wifi_signal_4_selector);
        }else if (signalDbm > 70){
            wifiSignal.setImageResource(R.drawable.ko_wifi_signal_3_selector);
        }else if (signalDbm > 60){
            wifiSignal.setImageResource(R.drawable.ko_wifi_signal_2_selector);
        }else if (signalDbm > 50){
            wifiSignal.setImageResource(R.drawable.ko_wifi_signal_1_selector);
        }else {
            wifiSignal.setImageResource(R.drawable.ko_wifi_signal_0_selector);
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and shift when setData changes
        // the items.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

	/**
	 * Holds a row's four child views, looked up once when the row is inflated.
	 */
	static class ViewHolder {
        TextView name; 
        ImageView wifiSignal;
        ImageView wifiLock;
        ViewGroup container;
        public ViewHolder(View view){
            name = (TextView)view.findViewById(R.id.wifi_name);
            container = (ViewGroup)view.findViewById(R.id.container);
            wifiLock = (ImageView)view.findViewById(R.id.wifi_lock);
            wifiSignal = (ImageView)view.findViewById(R.id.wifi_signal);

        }
    }
}
