/*
 * Shows a popup list of devices with check boxes and saves the ticked ones to the local database
 * when Continue is pressed. initWindow inflates the layout, wires the list, buttons and key
 * handling, and sizes the popup once. showDeviceList fills the adapter and shows the popup.
 * Devices already in the database are drawn greyed and cannot be toggled, while the rest toggle in
 * and out of mSelectedDevices. Continue is enabled only while at least one device is selected, and
 * an optional listener hears when the popup is shown or dismissed through dismiss().
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.ui.activity.AbstractActivity;
import com.selrovik.wd2go.ui.activity.AddDeviceActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.loader.GetIconTask;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DeviceListWindow implements View.OnClickListener, View.OnKeyListener,
		AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {
	private static final String tag = Log.getTag(DeviceListWindow.class);

	private AbstractActivity mActivity;

	private RelativeLayout mDeviceListLayout;
	private PopupWindow mPopupWindow;

	private ListView mDeviceListView;
	private Button mCancelButton;
	private Button mContinueButton;
	private MoveListViewHelper mDeviceListHelper;

	/**
	 * Devices already stored locally; getView and onItemClick check this list before
	 * mSelectedDevices, so a stored device is never shown as a new pick.
	 */
	private List<Device> mDbDevices = new ArrayList<Device>();
	/**
	 * Devices the user has ticked in this window. showDeviceList does not clear it, so picks made
	 * in an earlier showing carry over.
	 */
	private List<Device> mSelectedDevices = new ArrayList<Device>();

	private DeviceListAdapter mDeviceListAdapter;

	private OnDeviceListWindowListener mOnDeviceListWindowListener;

	public DeviceListWindow(AbstractActivity abstractActivity) {
		initWindow(abstractActivity, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public DeviceListWindow(AbstractActivity abstractActivity, int a, int b) {
		initWindow(abstractActivity, a, b);
	}

	/**
	 * Any exception here is logged and swallowed, so a failed inflate leaves later fields null and
	 * later calls fall into their own catch blocks.
	 */
	public void initWindow(AbstractActivity abstractActivity, int a, int b) {
		try {
			mActivity = abstractActivity;

			mDeviceListLayout = (RelativeLayout) LayoutInflater.from(mActivity)
					.inflate(R.layout.device_list_window, null);
			mDeviceListLayout.setOnKeyListener(this);
			mDeviceListAdapter = new DeviceListAdapter();

			mDeviceListView = (ListView) mDeviceListLayout
					.findViewById(R.id.device_list);
			mDeviceListView.setAdapter(mDeviceListAdapter);
			mDeviceListView.setOnItemClickListener(this);
			mDeviceListView.setVerticalScrollBarEnabled(false);
			mDeviceListView.setHorizontalScrollBarEnabled(false);

			mCancelButton = (Button) mDeviceListLayout
					.findViewById(R.id.cancel);
			mCancelButton.setOnClickListener(this);

			mContinueButton = (Button) mDeviceListLayout
					.findViewById(R.id.device_list_continue);
			mContinueButton.setOnClickListener(this);

			mDeviceListHelper = (MoveListViewHelper) mDeviceListLayout
					.findViewById(R.id.device_list_helper);
			// The helper area consumes every touch, so taps on the padding rows do nothing.
			mDeviceListHelper.setOnTouchListener(mPauseTouch);

			// The popup is built only once; calling again keeps the existing window.
			if (mPopupWindow == null) {
				// On non-phone screens the popup is a square whose side is half the larger screen
				// dimension, and the a and b arguments are ignored. For example, 1280x800 gives
				// 640x640 and 1000x1600 gives 800x800.
				if (!mActivity.isPhone()) {
					int height = mActivity.getWdApplication().getHeight();
					int width = mActivity.getWdApplication().getWidth();
					int popup_dialog_w_h = width * 1 / 2;
					if(height > width){
						popup_dialog_w_h = height * 1/2;
					}
					mPopupWindow = new PopupWindow(mDeviceListLayout,
							popup_dialog_w_h, popup_dialog_w_h, true);
				} else {
					mPopupWindow = new PopupWindow(mDeviceListLayout, a, b,
							true);
				}
			}
			mPopupWindow.setOnDismissListener(this);
		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
		}
	}

	public void showDeviceList(final View parent, final List<Device> devices,
			final List<Device> dbDevices) {
		try {
			// With no list or a single device there is nothing to choose, so the popup is not
			// shown.
			if (devices == null || devices.size() <= 1) return;
			mDbDevices.clear();
			mDbDevices.addAll(dbDevices);
			CompareUtils.sortDeviceList(mDbDevices);
			CompareUtils.sortDeviceList(devices);
			// The adapter keeps a reference to this list rather than a copy.
			mDeviceListAdapter.setDeviceList(devices);
			showListViewHelper(mDeviceListAdapter);			
			setContinueEnabled();
			// A fallback for a window whose initWindow failed before creating the popup.
			if (mPopupWindow == null) {
				mPopupWindow = new PopupWindow(mDeviceListLayout,
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
						true);
			}

		    if(mOnDeviceListWindowListener!=null){
		    	mOnDeviceListWindowListener.onShowing();
		    }

            mPopupWindow.setAnimationStyle(R.style.MoveFileAnimation);
			mPopupWindow.update();
			mPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
		}
	}

	public void dismiss() {
		// Calls the listener's onDismiss even when the popup was already hidden. A dismiss that
		// does not go through this method reaches only the empty onDismiss below, so the listener
		// is not told.
		if (mPopupWindow == null) return;
		
		if (mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
		
		if(mOnDeviceListWindowListener!=null){
			mOnDeviceListWindowListener.onDismiss();
		}
	}

    @Override
    public void onDismiss() {
    }

    public PopupWindow getPopupWindow(){
        return mPopupWindow;
    }
	
    public void setOnDeviceListWindowListener(OnDeviceListWindowListener e){
    	mOnDeviceListWindowListener = e;
    }
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		try {
			// The row's tag is the Device set in getView; a row without one is ignored, but the
			// Continue state is still refreshed.
			Device device = (Device) view.getTag();
			View checkBox = view.findViewById(R.id.device_check_box);
			if (device != null && checkBox != null && mDbDevices != null
					&& mSelectedDevices != null) {
				if (mDbDevices.contains(device)) {
					checkBox.setBackgroundResource(R.drawable.check_box_checked);
				} else if (mSelectedDevices.contains(device)) {
					mSelectedDevices.remove(device);
					checkBox.setBackgroundResource(R.drawable.check_box_unchecked_selector);
				} else {
					mSelectedDevices.add(device);
					checkBox.setBackgroundResource(R.drawable.check_box_checked);
				}
			}
			setContinueEnabled();
		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		try {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN)
				dismiss();
		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
		}
		// Returning false lets the key event keep propagating after the popup is dismissed.
		return false;
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.cancel:
				dismiss();
				break;
			case R.id.device_list_continue:
				// Each pick is matched to a stored row by orionDeviceId. A match copies the stored
				// id onto the device and updates that row; otherwise the device is inserted as a
				// new row.
				if (mSelectedDevices != null && mSelectedDevices.size() > 0) {
					for(Device device : mSelectedDevices){
						DatabaseAgent databaseAgent = mActivity.getWdFileManager().getDatabaseAgent();
						Device mDevice = databaseAgent.getDeviceByOrionDeviceId(device.orionDeviceId);
						if(mDevice != null){
							device.id = mDevice.id;
							databaseAgent.update(device);
						} else{
							databaseAgent.insert(device);
						}
					}

					// When the window was opened from the add-device screen, the user is sent to
					// the device list with CLEAR_TOP and the add screen is finished.
					if(mActivity instanceof AddDeviceActivity){
						Intent myDeviceActivity = new Intent(mActivity, MyDeviceActivity.class);
						myDeviceActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mActivity.startActivity(myDeviceActivity);
						mActivity.finish();
					}
					dismiss();
				}
				break;
			}
		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
		}
	}

	/** Pads the list with helper rows up to 14 items. */
	private void showListViewHelper(Adapter adapter) {
		// The difference is clamped at zero, so a list already longer than the minimum gets no
		// padding rows.
		int count = GlobalConstant.LIST_MIN_COUNT - adapter.getCount();
		count = count < 0 ? 0 : count;
		mDeviceListHelper.setItemCount(count);
	}

	/**
	 * Returning true consumes the touch, so the row gets no click; this is applied to stored
	 * devices and to the helper area.
	 */
	View.OnTouchListener mPauseTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};

	/**
	 * Returning false lets the touch through to the ListView's normal item click.
	 */
	View.OnTouchListener mAllowTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	};

	private void setVisible(View v, int visible) {
		if (v != null && v.getVisibility() != visible)
			v.setVisibility(visible);
	}

	public class DeviceListAdapter extends BaseAdapter {
		private List<Device> mDevices;
		private List<Device> mGetIconList = new ArrayList<Device>();

		public DeviceListAdapter() {

		}

		public DeviceListAdapter(List<Device> appListBase) {
			setDeviceList(appListBase);
		}

		public List<Device> getDeviceList() {
			return mDevices;
		}

		/**
		 * An empty list keeps the previous contents but still triggers a redraw.
		 */
		public void setDeviceList(List<Device> data) {
			if (data == null)
				return;
			if (!data.isEmpty() && data.size() > 0) {
				mDevices = data;
			}
			notifyDataSetChanged();
		}

		public void clean() {
			if (mDevices != null)
				mDevices.clear();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				Device device = getItem(position);
				if (device == null) return null;

				if (convertView == null) {
					convertView = mActivity.getLayoutInflater().inflate(
							R.layout.email_devices_list_item, null);
				}
				
				ImageView imgCheckBox = (ImageView) convertView
						.findViewById(R.id.device_check_box);
				setVisible(imgCheckBox, View.VISIBLE);

				// Row state is chosen in the same order as onItemClick: stored (grey and
				// untouchable), then selected, then unchecked.
				if (mDbDevices != null && mDbDevices.contains(device)) {
					imgCheckBox.setBackgroundResource(R.drawable.check_box_checked_gray);
					convertView.setOnTouchListener(mPauseTouch);
				} else if (mSelectedDevices != null
						&& mSelectedDevices.contains(device)) {
					imgCheckBox
							.setBackgroundResource(R.drawable.check_box_checked);
					convertView.setOnTouchListener(mAllowTouch);
				} else {
					imgCheckBox
							.setBackgroundResource(R.drawable.check_box_unchecked_selector);
					convertView.setOnTouchListener(mAllowTouch);
				}

				ImageView imgDeviceType = (ImageView) convertView
						.findViewById(R.id.device_type_icon);
				SelectedTextView deviceLableTextView = (SelectedTextView) convertView
						.findViewById(R.id.device_type_label);

				// The icon falls back from the device's own bitmap, to the device type's bitmap,
				// to the type's drawable resource, and finally to the unknown icon when there is
				// no type.
				Bitmap bitmap = device
						.getBitmap(mActivity.getWdFileManager()
								.isExternalStorageAvailable());
				if (bitmap != null) {
					imgDeviceType.setBackgroundDrawable(new BitmapDrawable(
							mActivity.getResources(), bitmap));
				} else if (device.deviceType != null) {
					Bitmap bipmap = device.deviceType.getBitmap();
					if (bipmap != null) {
						imgDeviceType.setBackgroundDrawable(new BitmapDrawable(
								mActivity.getResources(), bipmap));
					} else {
						int id = device.deviceType.getIconDrawable();
						imgDeviceType.setBackgroundResource(id);
						// An unknown icon starts a GetIconTask only the first time a device is
						// seen. Nothing in this adapter removes entries from mGetIconList, so each
						// device triggers at most one fetch per adapter.
						if(id == R.drawable.ic_unknown && !isGetingIcon(device)){
							doGetIcon(device);
							new GetIconTask(mActivity, this, imgDeviceType, device.deviceType, null).execute(new DeviceType[0]);
						}
					}
				} else {
					imgDeviceType.setBackgroundResource(R.drawable.ic_unknown);
				}
				deviceLableTextView.setText(device.deviceName);
				convertView.setTag(device);
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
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
			if (mGetIconList != null && device != null
					&& !mGetIconList.contains(device)) {
				mGetIconList.add(device);
			}
		}

		@Override
		public Device getItem(int position) {
			return (mDevices == null) ? null : mDevices.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so callers cannot use row ids to identify a device.
			return 0;
		}

		@Override
		public int getCount() {
			return (mDevices == null) ? 0 : mDevices.size();
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
	}

	private void setContinueEnabled() {
		if (mDeviceListAdapter != null && mDbDevices != null
				&& mSelectedDevices != null) {
			// Continue is enabled only while at least one new device is ticked.
			setEnable(mContinueButton, (mSelectedDevices.size() > 0));
		}
	}

	public void setEnable(Button button, boolean bool) {
		// Text turns white when the button is enabled and grey when it is disabled.
		button.setTextColor(bool ? Color.WHITE : Color.GRAY);
		button.setEnabled(bool);
	}
	
	public static interface OnDeviceListWindowListener{
		void onShowing();
		void onDismiss();
	}
}
