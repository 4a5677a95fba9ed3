/*
 * Fills an adapter view with DeviceType rows, each inflated from one layout and showing the type's
 * icon and name. A row with no bitmap whose drawable is the unknown icon is recorded through
 * doGetIcon, and a GetIconTask is started for that row's ImageView. Because of that record,
 * repeated redraws of the same type start only one task while the adapter lives. setDeviceType
 * swaps the list under the adapter's lock and then notifies observers.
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
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.ui.loader.GetIconTask;
import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DeviceTypeAdapter extends BaseAdapter {
	private List<DeviceType> mDeviceTypesList;
	private LayoutInflater inflater;
	private static final String tag = Log.getTag(DeviceTypeAdapter.class);

	/**
	 * Types whose icon fetch has already been started; getView checks this list before starting
	 * another GetIconTask.
	 */
	private List<DeviceType> mGetIconList = new ArrayList<DeviceType>();
	private Activity mActivity;

	public DeviceTypeAdapter(Activity activity) {
		mActivity = activity;
		inflater = mActivity.getLayoutInflater();
	}

	@Override
	public int getCount() {
		// Before setDeviceType receives a non-null list, the adapter reports zero rows.
		if (mDeviceTypesList == null)
			return 0;

		return mDeviceTypesList.size();
	}

	@Override
	public DeviceType getItem(int position) {
		if (mDeviceTypesList == null)
			return null;

		return mDeviceTypesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			// A fresh row is inflated on every call instead of reusing convertView, so the icon
			// and label below always start from the layout defaults.
			convertView = inflater.inflate(R.layout.gallery_devices_item_vertical, null);

			DeviceType type = getItem(position);
			if (type == null)
				return convertView;

			ImageView icon = (ImageView) convertView.findViewById(R.id.device_type_icon);
			TextView label = (TextView) convertView.findViewById(R.id.device_type_label);

			Bitmap bmp = type.getBitmap();
			if (bmp != null) {
				icon.setBackgroundDrawable(new BitmapDrawable(mActivity.getResources(), bmp));
			} else {
				int id = type.getIconDrawable();
				icon.setBackgroundResource(id);

				// Only the unknown placeholder triggers a fetch; a type with a known drawable
				// resource is shown as is.
				if (id == R.drawable.ic_unknown && !isGetingIcon(type)) {
					doGetIcon(type);
					(new GetIconTask(mActivity, this, icon, type, null)).execute();
				}
			}
			label.setText(type.typeName);
		} catch (Exception e) {
			// On any failure the possibly half-filled row is still returned, so the list keeps
			// drawing.
			Log.e(tag, "getView() --> " + position, e);
		}

		return convertView;
	}

	public boolean isGetingIcon(DeviceType type) {
		if (mGetIconList == null)
			return false;

		return mGetIconList.contains(type);
	}

	public synchronized void doGetIcon(DeviceType type) {
		if (mGetIconList == null)
			mGetIconList = new ArrayList<DeviceType>();

		// Null types are skipped and a type already listed is not added twice.
		if (mGetIconList != null && type != null) {
			if (!mGetIconList.contains(type))
				mGetIconList.add(type);
		}
	}

	public synchronized List<DeviceType> getDeviceTypes() {
		return mDeviceTypesList;
	}

	public void setDeviceType(List<DeviceType> deviceTypes) {
		synchronized (this) {
			// A null argument keeps the previous list, but observers are still notified.
			if (deviceTypes != null)
				this.mDeviceTypesList = deviceTypes;
		}
		notifyDataSetChanged();
	}

}
