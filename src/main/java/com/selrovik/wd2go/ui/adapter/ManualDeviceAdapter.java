package com.selrovik.wd2go.ui.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovik.android.updatablelist.adapter.UpdatableAdapter;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;

/**
 * Lists the manual device choices. getItem() serves fixed names for positions 0 to 2.
 */
public class ManualDeviceAdapter extends UpdatableAdapter<String> {
	private static final String        tag                            = Log.getTag(ManualDeviceAdapter.class);

	public ManualDeviceAdapter(Activity context, int cellHeight, RelativeLayout root, float layoutWindowRatio, Handler handler) {
		super(context, -1, new ArrayList<String>(), root, layoutWindowRatio, handler,
				700,
				false,
				0);
		// set the activity
		setActivity(context);
		// save the height of each ListView row
		setLayoutHeight(cellHeight);
		setCellHeight(layoutWindowRatio);
	}
	
    public class ViewHolder {
        public RelativeLayout chooseItemRelativeLayout;
        public ImageView icon;
        public TextView label;
        public View divider;
        /**
         * This holds the row position passed to getView().
         */
        public int id; // the view holder id (position in the list)
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int id, View view, ViewGroup parent) {
        try {
            final ViewHolder holder;
            // get reference to our LayoutInflater
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            // attach the view to our parent ListView
            view = layoutInflater.inflate(R.layout.gallery_devices_item, null);
            // Create a new view holder
            holder = new ViewHolder();
            // save the position view
            holder.id = id;
            // save references to Views from this item's layout
            holder.chooseItemRelativeLayout = (RelativeLayout) view.findViewById(R.id.choose_item);
            holder.icon = (ImageView) view.findViewById(R.id.device_type_icon);
            holder.label = (TextView) view.findViewById(R.id.device_type_label);
            holder.divider = view.findViewById(R.id.item_divider);
            // set padding for the RelativeLayout
            ViewGroup.LayoutParams lp = null;
            if (holder.chooseItemRelativeLayout.getParent() instanceof FrameLayout) {
            	lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, getLayoutHeight());
            } else if (holder.chooseItemRelativeLayout.getParent() instanceof LinearLayout) {
            	lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, getLayoutHeight());
            } else if (holder.chooseItemRelativeLayout.getParent() instanceof RelativeLayout){
            	lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, getLayoutHeight());
            }
            holder.chooseItemRelativeLayout.setPadding((int) getContext().getResources().getDimension(R.dimen.add_device_item_padding_left), 0, 0, 0);
            // set the layout
            holder.chooseItemRelativeLayout.setLayoutParams(lp);
        	// For 0 to 2 this is a string resource. Other positions come from the backing list and
        	// may be null.
        	String manualDevice = getItem(id);
        	
        	if(manualDevice == null) return view;

        	ImageView imageView = holder.icon;
        	TextView textView = holder.label;
        	// The selected state lets a marquee-ellipsized label scroll.
        	textView.setSelected(true);
        	
        	// The icons follow the position order of getItem(). Rows past 2 keep the layout's
        	// default icon.
        	switch (id) {
			case 0:
	        	// set the avatar icon
				imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_avatar));
				break;
				
			case 1:
	        	// set the korra icon
				imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_korra));
				break;
				
			case 2:
	        	// set the korra plus icon
				imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_korra_plus));
				break;
			}
        	// set the text
        	textView.setText(manualDevice);
        	// tag the view with the device name to identify our tap
            view.setTag(manualDevice);
            // animate the last view when it appears
            if (id == (getCount() - 1)) {
            	view.startAnimation(getCellAnimation());
            }
        } catch (Exception e) {
            Log.e(tag, "getView() --> " + id, e);
        }
        return view;
    }

    /* (non-Javadoc)
     * @see com.selrovik.android.updatablelist.adapter.UpdatableAdapter#getItem(int)
     */
    @Override
    public String getItem(int position) {
    	// return the manual device type:
    	// 0 = Avatar, 1 = PassportWirelessPro, 2 = PassportWirelessSSD
    	switch (position) {
		// Row count still comes from the superclass, so these names appear only for positions it
		// reports.
		case 0:
			return getActivity().getString(R.string.avatar_defalut_name);
		
		case 1:
			return getActivity().getString(R.string.my_passport_wireless_pro);
		
		case 2:
			return getActivity().getString(R.string.my_passport_wireless_ssd);
		}
    	// otherwise fall back to the list item
    	return super.getItem(position);
    }
}
