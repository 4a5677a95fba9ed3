/*
 * Lists Device entries as devices_list_item rows, each with an icon, a device name and a progress
 * panel that getView hides. The icon comes from the device's own bitmap, then the device type's
 * bitmap, then the type's drawable resource. When that resource is the unknown icon, a GetIconTask
 * is started for the device, which is first recorded in mGetIconList so the task starts only once.
 * updateProgress lets a caller drive a row's progress panel and hides it once the value reaches
 * 100.
 */
package com.selrovik.wd2go.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.ui.loader.GetIconTask;
import com.selrovik.wd2go.ui.widget.CustomProgressBar;
import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SetupDeviceListAdapter extends BaseAdapter {
    private static final String tag = Log.getTag(SetupDeviceListAdapter.class);
	private Activity mActivity;
	/**
	 * Stays null until a non-empty list arrives; getItem and getCount both treat null as an empty
	 * list.
	 */
	private List<Device> mDevices;
	/**
	 * Devices for which an icon fetch has started; this class only adds to it, so each device
	 * starts at most one fetch per adapter.
	 */
	private List<Device> mGetIconList = new ArrayList<Device>();
	public SetupDeviceListAdapter(Activity context) {
		this.mActivity = context;
	}

	public SetupDeviceListAdapter(Activity context, List<Device> anylist) {
		this.mActivity = context;
		setDeviceList(anylist);
	}

	public void setDeviceList(List<Device> anylist) {
		if(anylist == null){
			return;
		}

		// An empty list is ignored and the previous one kept, e.g. after a three-device list,
		// setDeviceList with an empty list still shows three rows.
		if (anylist.isEmpty() == false && anylist.size() > 0) {
			mDevices = anylist;
		}
	}

    public void clean() {
        // Because setDeviceList stores the caller's reference, this empties the caller's list
        // object as well.
        if(mDevices != null) {
            mDevices.clear();
        }
    }

    void initProgressBar(View view, int visibility) {
        if(view == null) {
            return;
        }
        
        try {
            LinearLayout parent = (LinearLayout) view.findViewById(R.id.progressbar_panel);
            if (parent == null)
                return;
            setVisible(parent, visibility);

            CustomProgressBar progressbar = (CustomProgressBar) parent
                    .findViewById(R.id.progressbar);
            if (progressbar == null)
                return;

            // Styles the bar with a blue foreground and the platform horizontal progress
            // background, on a 0 to 100 scale starting at 25.
            progressbar.setForegroundColor(mActivity.getResources().getColor(R.color.blue_progress_bar));
            progressbar.setBackgroundDrawable(mActivity.getResources().getDrawable(
                    android.R.drawable.progress_horizontal));

            progressbar.setMax(100);
            progressbar.setProgress(25);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }
    
    public void updateProgress(View view, int progress) {
        if(view == null){
            return;
        }
        
        LinearLayout parent = (LinearLayout) view.findViewById(R.id.progressbar_panel);
        if (parent == null)
            return;

        CustomProgressBar progressbar = (CustomProgressBar) parent
                .findViewById(R.id.progressbar);
        if (progressbar == null)
            return;
        
        // Only exactly 100 hides the panel; any other value shows it and sets the bar, e.g. 60
        // shows the panel filled to 60 of 100.
        if (progress == 100) {
            setVisible(parent, View.GONE);
        } else {
            setVisible(parent, View.VISIBLE);
            progressbar.setProgress(progress);
            progressbar.invalidate();
            view.invalidate();
        }
    }
    
    private void setVisible(View view, int visibility) {
        if(view != null) {
            // setVisibility is called only when the visibility actually changes.
            if (view.getVisibility() != visibility) {
                view.setVisibility(visibility);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View v = convertView;
    	try {
    	    Device item = getItem(position);
    		// No list set yet, so no row is produced.
    		if(item == null) return null;
    		if (v == null) {
    			LayoutInflater vi = mActivity.getLayoutInflater();
    			v = vi.inflate(R.layout.devices_list_item, null);
    		}
    		
    		// The tag holds the device id, replacing whatever a recycled row carried before.
    		v.setTag(item.id);

    		// Every bind hides the progress panel and resets its bar to 25, so progress from a
    		// previous device never carries over.
    		initProgressBar(v, View.GONE);

    		ImageView deviceTypeIcon = (ImageView) v.findViewById(R.id.device_type_icon);
    		TextView deviceTitle = (TextView) v.findViewById(R.id.device_type_label);
    		
    		
    		LinearLayout expandMenu = (LinearLayout) v.findViewById(R.id.long_press_panel);

    		// The device's own bitmap comes first; getBitmap receives whether external storage is
    		// available.
    		Bitmap bitmap = item.getBitmap(((WdFilesApplication) mActivity.getApplication()).getWdFileManager()
    		        .isExternalStorageAvailable());
    		if(bitmap != null){
    		    deviceTypeIcon.setBackgroundDrawable(new BitmapDrawable(mActivity.getResources(), bitmap));
    		}else if(item.deviceType != null) {
    		    bitmap = item.deviceType.getBitmap();
    		    if(bitmap != null) {
    		        deviceTypeIcon.setBackgroundDrawable(new BitmapDrawable(mActivity.getResources(), bitmap));
    		    }else {
    		        int resId = item.deviceType.getIconDrawable();
    		        deviceTypeIcon.setBackgroundResource(resId);

    		        // The device is recorded before the task starts, so later binds of the same
    		        // row do not start another fetch.
    		        if (resId == R.drawable.ic_unknown) {
                        if(!isGetingIcon(item)) {
                        	doGetIcon(item);
                            new GetIconTask(mActivity, this, deviceTypeIcon, item.deviceType, null)
                                    .execute(new DeviceType[0]);
                        }
                    }
    		    }
    		}else {
    		    deviceTypeIcon.setBackgroundResource(R.drawable.ic_unknown);
    		}
    		
    		deviceTitle.setText(item.getDeviceName(mActivity));
    		
    		
    		
    	} catch (Exception e) {
    		Log.e(tag, e.getMessage(), e);
    	}

    	return v;
    }
    
    public boolean isGetingIcon(Device device) {
        // contains relies on Device.equals to match a device already recorded.
        return (mGetIconList != null && mGetIconList.contains(device));
    }
    
    public synchronized void doGetIcon(Device device) {
        if(mGetIconList == null) {
            mGetIconList = new ArrayList<Device>();
        }
        // Null devices and duplicates are ignored, so each device appears in the list at most
        // once.
        if (mGetIconList != null && device != null && !mGetIconList.contains(device)) {
            mGetIconList.add(device);
        }
    }

    @Override
    public Device getItem(int position) {
        if(mDevices == null) return null;
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, whatever its position.
        return 0;
    }

    @Override
    public int getCount() {
        if(mDevices == null) return 0;
        return mDevices.size();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
