/*
 * Backs the list of cast devices. It reads the device list from the CastManager when built and
 * again on each notifyDataSetChanged. Each row shows the device's friendly name and a state icon
 * that is visible only while the manager reports that device as connected. Each row view carries
 * its CastDevice as its tag, so a click handler can get the device back from the view.
 */
package com.selrovik.wd2go.chromecast;

import com.selrovik.wd2go.R;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.cast.CastDevice;

import java.util.List;

public class CastDeviceAdapter extends BaseAdapter {
    private String tag = "CastDeviceAdapter";
    Context mContext;
    List<CastDevice> mCastDevices;
    CastManager mCastManager;

    public CastDeviceAdapter(Context context, CastManager manager) {
        this.mContext = context;
        this.mCastManager = manager;
        this.mCastDevices = mCastManager.getCastDevice();
    }

    @Override
    public void notifyDataSetChanged() {
        // Reading the list again before the base call makes the ListView redraw against the
        // manager's current devices instead of the list held since construction.
        this.mCastDevices = mCastManager.getCastDevice();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCastDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return mCastDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a different device once the list changes
        // order or length.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any exception while binding is logged, and convertView is returned as it stands, which
        // may be unbound or still null.
        try {
            CastDevice castDevice = mCastDevices.get(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.simple_cast_list_item, null);
            }

            TextView text = (TextView) convertView.findViewById(R.id.choose_cast_list_item);
            ImageView image = (ImageView) convertView.findViewById(R.id.choose_cast_list_item_state);
            if (mCastManager.isConnected(castDevice)) {
                image.setVisibility(View.VISIBLE);
            } else {
                image.setVisibility(View.GONE);
            }
            text.setText(castDevice.getFriendlyName());
            // The dialog's click handler reads this tag to find the device, so it must be set on
            // every bind, recycled views included.
            convertView.setTag(castDevice);
        } catch (Exception e) {
            Log.e(tag, "getView", e);
        }
        return convertView;
    }
}
