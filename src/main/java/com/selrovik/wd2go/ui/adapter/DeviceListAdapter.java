/*
 * Backs a ListView with one row per Device, showing an icon and a name over a progress panel. The
 * device list comes from the constructor or setDeviceList and is read by getItem and getCount;
 * clean empties that same list object. getView picks the icon from the device's own bitmap, then
 * its DeviceType's bitmap, then the type's drawable resource. When that resource is the unknown
 * icon, it starts a GetIconTask. mGetIconList records devices whose fetch has begun, so each
 * device starts at most one task in this adapter.
 */
package com.selrovik.wd2go.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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

public class DeviceListAdapter extends BaseAdapter {
    private static final String tag = Log.getTag(DeviceListAdapter.class);

    private Activity mActivity;
    private List<Device> mDevices;

    /**
     * Devices whose icon fetch has already started; entries are added in doGetIcon and never
     * removed in this class.
     */
    private List<Device> mGetIconList = new ArrayList<Device>();

    public DeviceListAdapter(Activity context) {
        mActivity = context;
    }

    public DeviceListAdapter(Activity context, List<Device> devices) {
        mActivity = context;
        setDeviceList(devices);
    }

    /**
     * A null or empty list is ignored and the previous list stays in use.
     */
    public void setDeviceList(List<Device> devices) {
        if (devices == null) {
            return;
        }
        if (!devices.isEmpty() && devices.size() > 0) {
            mDevices = devices;
        }
    }

    /**
     * Clears the list object itself, which may be the caller's own list passed to setDeviceList.
     */
    public void clean() {
        if (mDevices != null) {
            mDevices.clear();
        }
    }

    /**
     * Styles the row's progress bar with the blue foreground and a 0–100 range. It returns quietly
     * when the panel or bar is missing from the layout.
     */
    void initProgressBar(View convertView, int progress) {
        if (convertView == null)
            return;

        try {
            LinearLayout progressPanel = (LinearLayout) convertView
                    .findViewById(R.id.progressbar_panel);
            if (progressPanel == null)
                return;

            CustomProgressBar progressBar = (CustomProgressBar) progressPanel
                    .findViewById(R.id.progressbar);

            if (progressBar == null)
                return;

            progressBar.setForegroundColor(mActivity.getResources().getColor(R.color.blue_progress_bar));
            progressBar.setBackgroundDrawable(mActivity.getResources().getDrawable(
                    android.R.drawable.progress_horizontal));
            progressBar.setMax(100);
            progressBar.setProgress(25);
        } catch (Exception ex) {
            Log.e(tag, ex.getMessage(), ex);
        }
    }

    /**
     * Shows the panel and sets the bar for values below 100. At exactly 100 it hides the panel.
     * For example, 40 shows a bar 40% full, and 100 removes the panel from layout.
     */
    public void updateProgress(View convertView, int progressed) {
        if (convertView == null)
            return;

        LinearLayout progressPanel = (LinearLayout) convertView
                .findViewById(R.id.progressbar_panel);
        if (progressPanel == null)
            return;

        CustomProgressBar progressBar = (CustomProgressBar) progressPanel
                .findViewById(R.id.progressbar);

        if (progressBar == null)
            return;

        if (progressed == 100) {
            setVisible(progressPanel, View.GONE);

        } else {
            setVisible(progressPanel, View.VISIBLE);
            progressBar.setProgress(progressed);

            progressBar.invalidate();
            convertView.invalidate();
        }
    }

    private void setVisible(View view, int visibility) {
        // Changes visibility only when it differs from the current state.
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        try {
            final Device device = getItem(position);
            // A null device, seen when no list is set, returns no view at all.
            if (device == null)
                return null;

            if (convertView == null) {
                view = mActivity.getLayoutInflater().inflate(R.layout.devices_list_item, null);
            } else {
                view = convertView;
            }

            // Tags the row with the device id, replacing any earlier tag on the recycled view.
            view.setTag(device.id);
            initProgressBar(view, View.GONE);

            ImageView deviceImg = (ImageView) view.findViewById(R.id.device_type_icon);
            TextView deviceNameTextView = (TextView) view.findViewById(R.id.device_type_label);
            LinearLayout shareFolderOperationPanel = (LinearLayout) view.
                    findViewById(R.id.long_press_panel);

            // The device's own bitmap is requested with the current external storage availability
            // and takes priority over any type icon.
            Bitmap deviceIconBitmap =
                    device.getBitmap(((WdFilesApplication) mActivity.getApplication()).
                            getWdFileManager().isExternalStorageAvailable());

            if (deviceIconBitmap != null) {
                deviceImg.setBackgroundDrawable(new BitmapDrawable(mActivity.getResources(), deviceIconBitmap));
            } else {
                if (device.deviceType != null) {
                    Bitmap icon120_90Bitmap = device.deviceType.getBitmap();

                    if (icon120_90Bitmap != null) {
                        deviceImg.setBackgroundDrawable(new BitmapDrawable(mActivity.getResources(), icon120_90Bitmap));
                    } else {
                        int iconDrawable = device.deviceType.getIconDrawable();
                        deviceImg.setBackgroundResource(iconDrawable);

                        // The unknown-icon check plus isGetingIcon lets a device start only one
                        // fetch, even when its row is bound many times.
                        if (iconDrawable == R.drawable.ic_unknown && !isGetingIcon(device)) {
                            doGetIcon(device);

                            GetIconTask task = new GetIconTask(mActivity, this, deviceImg, device.deviceType, null);

                            task.execute();
                        }
                    }
                } else {
                    deviceImg.setBackgroundResource(R.drawable.ic_unknown);
                }
            }

            // The name is set after the icon, and an exception in the icon steps skips it.
            deviceNameTextView.setText(device.getDeviceName(mActivity));
        } catch (Exception ex) {
            Log.e(tag, ex.getMessage(), ex);
        }

        return view;
    }

    public boolean isGetingIcon(Device aDevice) {
        return (mGetIconList != null && mGetIconList.contains(aDevice));
    }

    /**
     * Synchronized so concurrent callers cannot add the same device twice; duplicates and null are
     * ignored.
     */
    public synchronized void doGetIcon(Device aDevice) {
        if (mGetIconList == null) {
            mGetIconList = new ArrayList<Device>();
        }

        if (mGetIconList != null && aDevice != null && !mGetIconList.contains(aDevice)) {
            mGetIconList.add(aDevice);
        }
    }

    @Override
    public Device getItem(int position) {
        if (mDevices == null) {
            return null;
        }

        // Throws for a position outside the list; getCount keeps the ListView within range.
        return mDevices.get(position);
    }

    @Override
    public int getCount() {
        return mDevices == null ? 0 : mDevices.size();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
