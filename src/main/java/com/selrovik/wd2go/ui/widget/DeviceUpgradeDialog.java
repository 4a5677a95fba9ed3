/*
 * Shows a dialog listing admin devices so the user can tick which ones get a firmware upgrade.
 * Pressing the upgrade button passes each ticked device to WdFileManager with decline set to
 * false, and pressing cancel passes them with decline set to true. showDeviceUpgradeDialog filters
 * the admin devices into a static list that the adapter reads, then builds the dialog, sizes and
 * positions it in initDialog, and shows it. Ticks are kept in the list returned by
 * WdFileManager.getSelectedUpgradeDevices, and each click handler adds to or removes from that
 * same list.
 */
package com.selrovik.wd2go.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.ui.loader.GetIconTask;
import com.selrovik.wd2go.util.DisplayUtils;
import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DeviceUpgradeDialog {
    private static final String TAG = Log.getTag(DeviceUpgradeDialog.class);
    private WdFilesApplication application;
    private Activity context;
    private AlertDialog dialog;
    private WdFileManager mWdFileManager;
    private Button upgradeBtn, cancelBtn;
    private WdProgressBarListener mListener;
    /**
     * Devices the user has ticked in the upgrade list
     */
	private List<Device> mSelectedDevices;

    public DeviceUpgradeDialog(Activity context){
        this.context = context;
        application = (WdFilesApplication) this.context.getApplication();
        mWdFileManager = application.getWdFileManager();
		// Ticks are added to and removed from this returned list directly, so its contents are
		// whatever the file manager held before the dialog opened.
		mSelectedDevices = mWdFileManager.getSelectedUpgradeDevices();
    }
    
    // Admin devices shown in the upgrade list
	private static List<Device> mUpgradeDeviceList;
    
    public void showDeviceUpgradeDialog(List<Device> deviceList, WdProgressBarListener lis) {
        try{
        // Collect admin device
        if(deviceList == null || deviceList.isEmpty()){
        	if(mUpgradeDeviceList == null || mUpgradeDeviceList.isEmpty()){
        		return;
        	}
        }else{
        	// Only devices with isAdmin set are kept. If none remain, the dialog is not shown and
        	// mListener stays unchanged.
        	List<Device> finalList = new ArrayList<Device>();
        	for(Device dv : deviceList){
        		if(dv.isAdmin){
        			finalList.add(dv);
        		}
        	}
        	mUpgradeDeviceList = finalList;
        	
        	if(mUpgradeDeviceList == null || mUpgradeDeviceList.isEmpty()){
        		return;
        	}
        }
        // The listener is stored before any device is processed, because upgradeFirmware passes
        // mListener through for each device.
        mListener = lis;
        LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.device_update_firwmare_dialog, null);
       
        upgradeBtn = (Button)view.findViewById(R.id.doUpgradeBtn);
        upgradeBtn.setOnClickListener(clickListener);
        
        cancelBtn = (Button)view.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(clickListener);
        
        ListView deviceList2 = (ListView) view.findViewById(R.id.device_upgrade_list);
        CustomAdapter adapter = new CustomAdapter();
        deviceList2.setAdapter(adapter);
        deviceList2.setOnItemClickListener(itemClickListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.move_file_dialog));
        builder.setView(view);
         dialog = builder.create();
         dialog.setCanceledOnTouchOutside(false);
         
         // Runs before show() so the window offset and list height are in place when the dialog
         // first appears.
         initDialog(deviceList2);

        dialog.show();
        
        }catch(Exception e){
            Log.e(TAG, "open device upgrade dialog exception ", e);
        }
    }
    
    
    private void initDialog(ListView deviceList2){
    	int height = this.application.getHeight();
    	int width = this.application.getWidth();
    	int scrollMenuBarHeight = (int)this.context.getResources().getDimension(R.dimen.scroll_menu_bar_height);
    	int fileItemHeight = (int)this.context.getResources().getDimension(R.dimen.file_item_height);
    	// The list height is the row count times the item height, capped by maxListHeight. On a
    	// phone, with a height of 1920, an item height of 150 and 14 devices, 2100 is capped to
    	// 3*1920/5 = 1152.
    	int listHeight = mUpgradeDeviceList.size() * fileItemHeight;    	
		int maxListHeight = 3 * height/5;
    	int extraHeight = 0;
    	
    	// This uses the same square size as the tablet device popup, half the larger screen
    	// dimension. On non-phone screens that square, not the screen height, sets the 3/5 cap;
    	// for example, 1280x800 gives a side of 640 and a cap of 384.
    	int popup_dialog_w_h = width * 1 / 2;
		if(height > width){
			popup_dialog_w_h = height * 1/2;
		}
		
		if(!DisplayUtils.isPhone(this.application)){
    		maxListHeight = popup_dialog_w_h * 3/5;
    	}
    	
    	if(listHeight > maxListHeight){
    		listHeight = maxListHeight;
    	}
    	
    	if(!DisplayUtils.isPhone(this.application)){
    		// The vertical offset centres the list within the square and then moves it up by four
    		// menu-bar heights. With a side of 640, a list of 300 and a bar of 48, (640-300)/2 -
    		// 192 = -22. On phones the offset stays 0.
    		extraHeight = ((popup_dialog_w_h - listHeight) / 2) - scrollMenuBarHeight * 4;
    	}
    	
    	Window window = dialog.getWindow();
    	WindowManager.LayoutParams param = window.getAttributes();
    	param.y = extraHeight;
        window.setAttributes(param);
        
        // The ListView height is forced only when the list reached the cap; shorter lists keep
        // their layout height.
        if(listHeight == maxListHeight){
        	deviceList2.getLayoutParams().height = maxListHeight;
        }
    }
    
    /**
     * Exceptions are logged per device, so one failing device does not stop the loops in
     * upgradeDevices and declineDevices.
     */
    void upgradeFirmware(final Device device, boolean decline){
        try{
            // Update firmware 
            mWdFileManager.upgradeFirmware(device,decline,mListener);
        }catch(Exception e){
            Log.e(TAG, "doUpgradeFirwmare exception ", e);
        }
    }

    //check box click listener
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position,
                long id) {
            try {
                // The tag is the Device set in getView; rows without a tag or check box are
                // ignored.
                Device device = (Device) view.getTag();
                View checkBox = view.findViewById(R.id.device_check_box);
                if (device != null && checkBox != null && mSelectedDevices != null) {
                    if (mSelectedDevices.contains(device)) {
                        mSelectedDevices.remove(device);
                        checkBox.setBackgroundResource(R.drawable.check_box_unchecked_selector);
                    } else {
                        mSelectedDevices.add(device);
                        checkBox.setBackgroundResource(R.drawable.check_box_checked);
                    }
                }
            } catch (Exception e) {
                Log.i(TAG, e.getMessage(), e);
            }
        }
    };
      
    private void upgradeDevices() {
        if ( mSelectedDevices != null && !mSelectedDevices.isEmpty()) {
            for (Device device : mSelectedDevices) {
                Log.e(TAG, "device = " + device.deviceName);
                upgradeFirmware(device,false);
            }
            // The toast appears once after every selected device has been passed on, not once per
            // device.
            Toast.makeText(application, R.string.firmware_upgrade_status, Toast.LENGTH_SHORT).show();
        }
    }
    
    private void declineDevices() {
        if ( mSelectedDevices != null && !mSelectedDevices.isEmpty()) {
            for (Device device : mSelectedDevices) {
            	upgradeFirmware(device, true);
            }
        }
    }
    
    private class CustomAdapter extends BaseAdapter {
        private List<Device> mGetIconList = new ArrayList<Device>();

        @Override
        public int getCount() {
            // Reads the static list, so it reflects whatever the latest showDeviceUpgradeDialog
            // call stored.
            return mUpgradeDeviceList.size();
        }

        @Override
        public Object getItem(int position) {
            return mUpgradeDeviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id.
            return position;
        }

        private void setVisible(View v, int visible) {
            if (v != null && v.getVisibility() != visible)
                v.setVisibility(visible);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                Device device = mUpgradeDeviceList.get(position);

                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(
                            R.layout.email_devices_list_item, null);
                }
                ImageView imgCheckBox = (ImageView) convertView
                        .findViewById(R.id.device_check_box);
                setVisible(imgCheckBox, View.VISIBLE);

                // Check state is taken from the shared selection list, so devices ticked before
                // the dialog opened show as checked.
                if (mSelectedDevices != null
                        && mSelectedDevices.contains(device)) {
                    imgCheckBox
                            .setBackgroundResource(R.drawable.check_box_checked);
                } else {
                    imgCheckBox
                            .setBackgroundResource(R.drawable.check_box_unchecked_selector);
                }

                ImageView imgDeviceType = (ImageView) convertView
                        .findViewById(R.id.device_type_icon);
                // Same fallback chain as in the device list window: device bitmap, then type
                // bitmap, then type drawable, then the unknown icon.
                Bitmap bitmap = device.getBitmap(mWdFileManager.isExternalStorageAvailable());
                if (bitmap != null) {
                    imgDeviceType.setBackgroundDrawable(new BitmapDrawable(context.getResources(),
                            bitmap));
                } else if (device.deviceType != null) {
                    Bitmap devicetypeBitmap = device.deviceType.getBitmap();
                    if (devicetypeBitmap != null) {
                        imgDeviceType.setBackgroundDrawable(new BitmapDrawable(context.getResources(),
                                devicetypeBitmap));
                    } else {
                        int id = device.deviceType.getIconDrawable();
                        imgDeviceType.setBackgroundResource(id);
                        // A fetch starts only the first time a device shows the unknown icon.
                        // Entries are never removed in this adapter, so each device triggers at
                        // most one fetch per adapter.
                        if(id == R.drawable.ic_unknown
                                && !isGetingIcon(device)){
                            doGetIcon(device);
                            new GetIconTask(context, this, imgDeviceType, device.deviceType, null).execute(new DeviceType[0]);
                        }
                    }
                } else {
                    imgDeviceType.setBackgroundResource(R.drawable.ic_unknown);
                }
                TextView label = (TextView) convertView
                        .findViewById(R.id.device_type_label);
                label.setText(device.deviceName);
                
                convertView.setTag(device);
            } catch (Exception e) {
                Log.e(TAG, "build app exception ", e);
            }

            return convertView;
        }

        public boolean isGetingIcon(Device device) {
            return mGetIconList != null && mGetIconList.contains(device);
        }

        public synchronized void doGetIcon(Device device) {
            if (mGetIconList == null) {
                mGetIconList = new ArrayList<Device>();
            }
            if (mGetIconList != null && device != null && !mGetIconList.contains(device)) {
                mGetIconList.add(device);
            }
        }

    };
    
    public boolean isShowing() {
        // Returns false before the first successful show, when dialog is still null.
        return dialog != null ? dialog.isShowing() : false;
    }

    public void dismiss() {

        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception e) {
            Log.e(TAG, "close device upgrade dialog exception ", e);
        }
    }
    
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	switch(v.getId()){
        		// Update firmware
        		case R.id.doUpgradeBtn:
        			 // With nothing ticked, a toast is shown and the method returns before
        			 // dismiss(), so the dialog stays open for another try.
        			 if(mSelectedDevices == null || mSelectedDevices.isEmpty() ){
                     	Toast.makeText(application,R.string.no_device_selected,Toast.LENGTH_SHORT).show();
                     	return;
                     }else{
                    	 upgradeDevices();
                     }
        			break;
        		// Decline the upgrade
        		 case R.id.cancelBtn:
        			 // Cancel declines the upgrade for every ticked device, not just closes the
        			 // dialog; with nothing ticked it only closes.
        			 declineDevices();
        			break;
        	}
        	
        	// Reached after an upgrade with at least one device, after cancel, and for any other
        	// view id.
        	dismiss();
        }
    };
}
