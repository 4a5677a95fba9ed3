/*
 * Builds a device carousel by merging devices found on the local network with devices already
 * linked to the signed-in account. Each discovered device that passes the type checks becomes a
 * CarouselData entry and is also kept in mLocalDevices. When the adapter reports an add-to-account
 * tap by uuid, that list is used to find the original LocalDevice and hand it to the
 * DeviceCarouselFragmentListener. Account devices arrive through onEmailDeviceRefreshed and
 * replace not-yet-added entries that have the same name. Adapter inserts and refreshes are posted
 * to the main thread, and the "no device found" view is shown whenever the adapter exists and is
 * empty.
 */
package com.selrovik.wd2go.ui.fragment.setup;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.ui.activity.setup.DeviceFirstSetupActivity;
import com.selrovik.wd2go.ui.adapter.CarouselArrayAdapter;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DeviceCarouselFragment extends AbsSetupFragment implements CarouselArrayAdapter.OnAddDeviceToMyCloudAccountListener {
    private final static String TAG = Log.getTag(DeviceCarouselFragment.class);

    private ListView mCarouselListView;

    /**
     * Bound to the looper of the thread that constructs the fragment; the callbacks below post
     * their adapter work to it.
     */
    private Handler mMainHandler = new Handler();

    private View mNoDeviceFound;

    /*
     * Carousel entry combining the properties of a discovered LocalDevice and a cloud Device.
     */
    public class CarouselData {
        public DeviceType deviceType;
        public String uuid;
        public String deviceName;
        public boolean added;
        public int deviceImageResourceId;

        /**
         * Equality and hash use only deviceName. Two entries with the same name but a different
         * uuid or type therefore count as the same, which is what lets contains in
         * onEmailDeviceRefreshed match a discovered entry with an account entry. Two null names
         * are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CarouselData)) return false;

            CarouselData that = (CarouselData) o;

            if (deviceName != null ? !deviceName.equals(that.deviceName) : that.deviceName != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Produces 0 for a null name, and otherwise the name's own hash, because 31 * 0 adds
            // nothing.
            int result = 0;
            result = 31 * result + (deviceName != null ? deviceName.hashCode() : 0);
            return result;
        }
    }


    public static DeviceCarouselFragment newInstance() {
        return new DeviceCarouselFragment();
    }

    private CarouselArrayAdapter mCarouselArrayAdapter;

    private DeviceCarouselFragmentListener mStateListener;
    /**
     * Passed to every CarouselArrayAdapter this fragment creates and changed directly in
     * onEmailDeviceRefreshed. A refresh through notifyDataSetChanged is needed for changes to
     * show.
     */
    private List<CarouselData> mCarouselDataList = new ArrayList<CarouselData>();
    /**
     * Every discovered LocalDevice, in arrival order, searched by uuid for add taps. Both
     * onOkClick and onDisConnected empty it.
     */
    private List<LocalDevice> mLocalDevices = new ArrayList<LocalDevice>();
    //Avatar or Korra device being added.
    private LocalDevice mLocalDeviceIsBeingAdded;

    public DeviceCarouselFragment() {

    }

    public interface DeviceCarouselFragmentListener {
        void onAddDeviceToAccountClick(LocalDevice device);
        void onCarouselOkClick();
    }

    @Override
    public View setContentView() {
        return getViewFromLayout(R.layout.device_carousel_fragment);
    }

    @Override
    public void initView() {
        mCarouselListView = (ListView) findViewById(R.id.carousel_listView);
        mNoDeviceFound = findViewById(R.id.no_device_found);
        mViewController.setOnClickListener(R.id.menu_ok);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Creates a new adapter over the same list. This replaces any adapter that
        // mapLocalToCarouselData created before this point.
        String email = getLoginEmail();
        final TextView emailTextView = (TextView) findViewById(R.id.login_email);
        emailTextView.setText(email);

        mCarouselArrayAdapter = new CarouselArrayAdapter(mContext, mCarouselDataList, this);
        mCarouselArrayAdapter.setOnAddDeviceToMyCloudAccountListener(this);
        mCarouselListView.setAdapter(mCarouselArrayAdapter);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.menu_ok:
                onOkClick();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set by onAddDeviceToMyCloudAccountClick. A database row for the device's local uuid
        // shows that the add went through, and the first adapter entry with that uuid is then
        // marked added. The field is not cleared, so every resume repeats the check.
        if (mLocalDeviceIsBeingAdded != null) {
            Device addedAvatarDevice = mContext.getWdFileManager()
                    .getDatabaseAgent()
                    .getDeviceByLocalUUID(mLocalDeviceIsBeingAdded.getUuid());
            if (addedAvatarDevice != null && mLocalDevices != null && !mLocalDevices.isEmpty()) {
                for (int i = 0; i < mCarouselArrayAdapter.getCount(); i++) {
                    CarouselData unaddedData = mCarouselArrayAdapter.getItem(i);
                    if (StringUtils.isEquals(unaddedData.uuid, mLocalDeviceIsBeingAdded.getUuid())) {
                        unaddedData.added = true;
                        mCarouselArrayAdapter.notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Each account device becomes an entry with added true. When an entry with the same name is
     * not yet added, it is removed and the account entry is appended at the end; an entry already
     * added stays. For example, a discovered "Home" with added false is swapped for the account's
     * "Home". New names are simply appended. The break right after remove ends the loop before the
     * iterator is used again on the changed list.
     */
    public void onEmailDeviceRefreshed(List<Device> devices) {
        for (Device device : devices) {
            CarouselData emailDevice = new CarouselData();
            emailDevice.added = true;
            emailDevice.deviceImageResourceId = device.deviceType.getIconDrawable();
            emailDevice.deviceName = device.deviceName;
            emailDevice.uuid = device.localUUID;
            emailDevice.deviceType = device.deviceType;

            if (mCarouselDataList.contains(emailDevice)) {
                for (CarouselData tempData : mCarouselDataList) {
                    if (tempData.equals(emailDevice)) {
                        // Replace a discovered entry that is not yet added with the cloud entry
                        if (!tempData.added) {
                            mCarouselDataList.remove(tempData);
                            mCarouselDataList.add(emailDevice);
                        }
                        break;
                    }
                }
            } else {
                mCarouselDataList.add(emailDevice);
            }
        }
        // The refresh is posted because the adapter may not exist yet before onActivityCreated,
        // hence the null check.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCarouselArrayAdapter != null) {
                    mCarouselArrayAdapter.notifyDataSetChanged();
                    showNoDeviceView();
                }
            }
        });
    }

    /**
     * Devices that fail either base-class type check are ignored without a message.
     */
    public void onLocalDeviceDiscovered(LocalDevice localDevice) {
        if (isStorageDeviceTypeSupported(localDevice.getDeviceType())
                && isAddToAccountSupported(localDevice.getDeviceType())) {
            mapLocalToCarouselData(localDevice);
        }
    }

    /**
     * Updates the empty-list view on the main thread once discovery ends.
     */
    public void onDiscoveryFinished() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                showNoDeviceView();
            }
        });
    }

    public void onBackClick() {

    }

    /**
     * Forgets the discovered devices before telling the listener. setStateListener must have been
     * called first.
     */
    public void onOkClick() {
        mLocalDevices.clear();
        mStateListener.onCarouselOkClick();
    }

    @Override
    public void onAddDeviceToMyCloudAccountClick(String carouselDataUUID) {
        // Uuids are compared with equals and null uuids are skipped; the first match wins. Nothing
        // happens if no device matches. Avatar and Korra devices are remembered so that onResume
        // can check whether the add succeeded.
        if (!mLocalDevices.isEmpty()) {
            LocalDevice locDevice = null;
            for (LocalDevice lcDevice : mLocalDevices) {
                if (lcDevice.getUuid() == null) {
                    continue;
                }
                if (lcDevice.getUuid().equals(carouselDataUUID)) {
                    locDevice = lcDevice;
                    break;
                }
            }

            if (locDevice != null) {
                if (locDevice.isAvatarDevice() || locDevice.isKorraDevice()) {
                    mLocalDeviceIsBeingAdded = locDevice;
                }
                mStateListener.onAddDeviceToAccountClick(locDevice);
            }
        }
    }

    public void onConnected() {

    }

    /**
     * Discovered entries and devices are removed on the main thread, and the empty view is updated
     * even when no adapter exists.
     */
    public void onDisConnected() {
        try {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (mCarouselArrayAdapter != null) {
                        mCarouselArrayAdapter.removeDiscoveredData();
                        mLocalDevices.clear();
                    }
                    showNoDeviceView();
                }
            };
        	mMainHandler.post(task);
        } catch (Exception e1) {
            Log.e(TAG, "onDisConnected", e1);
        }
    }

    /**
     * Builds an entry with added false. For an Avatar device, the entry is marked added when the
     * database already has a device with its local uuid. The device is recorded in mLocalDevices
     * at once on the calling thread, but the entry is inserted on the UI thread, where an adapter
     * is created first if none exists.
     */
    public void mapLocalToCarouselData(LocalDevice localDevice) {
        final CarouselData wifiData = new CarouselData();
        wifiData.added = false;
        wifiData.deviceName = localDevice.getName();
        wifiData.uuid = localDevice.getUuid();
        wifiData.deviceType = getLocalDeviceType(localDevice);
        if (localDevice.isAvatarDevice()) {
            Device existDevice = mContext.getWdFileManager().getDatabaseAgent().getDeviceByLocalUUID(localDevice.getUuid());
            if (existDevice != null) {
                wifiData.added = true;
            }
        }
        mLocalDevices.add(localDevice);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (mCarouselArrayAdapter == null && mContext != null) {
                    mCarouselArrayAdapter = new CarouselArrayAdapter(mContext, mCarouselDataList, DeviceCarouselFragment.this);
                }

                if (mCarouselArrayAdapter != null) {
                    mCarouselArrayAdapter.insert(wifiData, true);
                }
            }
        };
        mContext.runOnUiThread(task);
    }



    public void setStateListener(DeviceCarouselFragmentListener stateListener) {
        mStateListener = stateListener;
    }

    /**
     * Returns false until an adapter exists.
     */
    public boolean carouselHasAddedDevice() {
        if (mCarouselArrayAdapter != null)
        return mCarouselArrayAdapter.hasAddedDevice();

        return false;
    }

    public void restoreDiscoveredDevices() {

    }

    public CarouselArrayAdapter getCarouselArrayAdapter () {
        return mCarouselArrayAdapter;
    }

    /**
     * Mark the {@code CarouselData}'s {@code added} item with {@code value} that corresponds to {@code device}
     * @param device
     * @param value
     */
    public void markCarouselItem(LocalDevice device, boolean value) {
        // The device must be in mLocalDevices; its entry in mCarouselDataList is found by uuid.
        if (null != mLocalDevices && !mLocalDevices.isEmpty()) {
            // Uses the last occurrence of the device, then the first list entry with that device's
            // uuid. Only that entry is changed and refreshed, and an adapter must already exist.
            int index = mLocalDevices.lastIndexOf(device);

            if (index >= 0) {
                if (null != mCarouselDataList && !mCarouselDataList.isEmpty()) {
                    String uuid = mLocalDevices.get(index).getUuid();
                    for (CarouselData data : mCarouselDataList) {
                        if (null != data && StringUtils.isEquals(data.uuid, uuid)) {
                            data.added = value;
                            mCarouselArrayAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes the host activity as mContext if it is unset. It looks up the type by model name first
     * and falls back to the type id. The result is null when there is no database agent or neither
     * lookup matches.
     */
    private DeviceType getLocalDeviceType(LocalDevice localDevice) {
        DeviceType deviceType = null;
        if (mContext == null) {
            mContext = (DeviceFirstSetupActivity) getActivity();
        }
        DatabaseAgent dbAgent = mContext.getWdFileManager().getDatabaseAgent();

        if (dbAgent != null) {
            deviceType = dbAgent.getDeviceTypeByModelName(localDevice.getModelName());
            if (deviceType == null) {
                deviceType = dbAgent.getDeviceTypeByTypeId(localDevice.deviceType);
            }
        }
        return deviceType;
    }

    /**
     * The empty view is VISIBLE only when an adapter exists and has no entries; with no adapter it
     * stays GONE.
     */
    private void showNoDeviceView () {
        if (mNoDeviceFound != null) {
            if (mCarouselArrayAdapter != null && mCarouselArrayAdapter.isEmpty()) {
                mNoDeviceFound.setVisibility(View.VISIBLE);
            } else {
                mNoDeviceFound.setVisibility(View.GONE);
            }
        }
    }
}
