/*
 * Feeds the added-devices list, built on UpdatableAdapter with a fade-in cell animation and a
 * fixed first-item expand delay. addAll records each device's index within the incoming collection
 * in mIdMap, and getItemId returns that index as the row id. getView reuses or inflates a row with
 * an icon, a label, a removal badge and a hidden progress bar, sizes it to the adapter's layout
 * height, and hides rows at or after mLockedPosition. It picks the icon by matching the device
 * type name against a fixed set of strings, then falls back to a bitmap from the database agent's
 * model-name lookup, or to a generic icon. GenericAddedDevice and GenericAddedDeviceType describe
 * list entries, with equality over their identifying fields.
 */
package com.selrovik.wd2go.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovik.android.updatablelist.adapter.UpdatableAdapter;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.model.WebService;
import com.selrovik.wd2go.photoviewer.util.GalleryUtils;
import com.selrovik.wd2go.ui.activity.AddDeviceActivity;
import com.selrovik.wd2go.ui.activity.setup.DeviceFirstSetupActivity;
import com.selrovik.wd2go.ui.thumbs.Utils;
import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class AddedDeviceAdapter extends UpdatableAdapter<Device> {
    private static final String tag = Log.getTag(AddedDeviceAdapter.class);

    /**
     * Items at or after this position are hidden; -1 means no item is locked.
     */
    public int mLockedPosition = -1;

    /**
     * Maps each device to its index within the batch passed to the latest addAll. Indices restart
     * at 0 on each call: addAll([A, B]) then addAll([C]) gives A→0, B→1, C→0.
     */
    private HashMap<Device, Integer> mIdMap = new HashMap<Device, Integer>();

    private List<LocalDevice> mGetIconList = new ArrayList<LocalDevice>();

    /**
     * Used both in the super constructor and in getFirstItemAnimationDelayMillis, so the two
     * delays always agree.
     */
    public static final int FIRST_ITEM_EXPAND_DELAY_MILLIS = 300;

    public AddedDeviceAdapter(AddDeviceActivity activity, int layoutHeight, RelativeLayout relativeLayout, float cellHight, Handler handler) {
        // Starts with an empty backing list; devices arrive later through addAll.
        super(activity, -1, new ArrayList<Device>(), relativeLayout, cellHight, handler, 700, false, FIRST_ITEM_EXPAND_DELAY_MILLIS);

        this.setActivity(activity);
        this.setLayoutHeight(layoutHeight);
        this.setCellHeight(cellHight);
        this.setNotifyOnChange(false);

    }

    @Override
    public long getItemId(int position) {
        Device item;
        try {
            item = getItem(position);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
            return position;
        }
        return mIdMap.get(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        try {
            boolean newView = false;
            // A fresh row is inflated when there is no recycled view, no holder, or when the
            // holder's layout has been detached from its parent. Detached rows are rebuilt rather
            // than reused.
            if (convertView == null || convertView.getTag() == null
                    || ((ViewHolder) convertView.getTag()).chooseItemRelativeLayout == null
                    || ((ViewHolder) convertView.getTag()).chooseItemRelativeLayout.getParent() == null) {

                newView = true;
            }
            if (newView) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.gallery_devices_item, null);

                holder = new ViewHolder();

                if (convertView != null) {
                    holder.chooseItemRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.choose_item);
                }
                holder.icon = (ImageView) convertView.findViewById(R.id.device_type_icon);
                holder.label = (TextView) convertView.findViewById(R.id.device_type_label);
                holder.deviceBadgeView = (ImageView) convertView.findViewById(R.id.deviceBadgeView);
                // The progress bar is added to the row's own layout, next to the icon, and starts
                // hidden.
                holder.progressBar = inflateProgressBar(holder.icon.getId());
                holder.chooseItemRelativeLayout.addView(holder.progressBar);

                convertView.setTag(holder);

            }

            holder = (ViewHolder) convertView.getTag();

            int layoutHeight = getLayoutHeight();

            ViewGroup.LayoutParams layoutParams = null;


            // Layout params must match the parent's type, so the class is chosen by checking the
            // parent's container type.
            if (holder.chooseItemRelativeLayout.getParent() instanceof FrameLayout) {
                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, layoutHeight);
            } else if (holder.chooseItemRelativeLayout.getParent() instanceof LinearLayout) {
                layoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, layoutHeight);
            } else if (holder.chooseItemRelativeLayout.getParent() instanceof RelativeLayout) {
                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, layoutHeight);
            }

            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = layoutHeight;

            // Padding and size are applied on every bind, so recycled rows get the current layout
            // height.
            holder.chooseItemRelativeLayout.setPadding((int) getContext().getResources().getDimension(R.dimen.add_device_item_padding_left), 0, 0, 0);
            holder.chooseItemRelativeLayout.setLayoutParams(layoutParams);

            // Example: with mLockedPosition 2, positions 0 and 1 are shown and positions 2 and up
            // are GONE. Visibility is reset to VISIBLE otherwise, because a recycled view may have
            // been hidden earlier.
            if (mLockedPosition != -1 && position >= mLockedPosition) {
                convertView.setVisibility(View.GONE);
                return convertView;
            } else {
                convertView.setVisibility(View.VISIBLE);
            }

            Device item = getItem(position);
            // A null item returns the row laid out but without new icon, label or badge binding.
            if (item == null) {
                return convertView;
            }

            // Called with false on every bind; only the database-bitmap branch switches it to
            // true, so a recycled row does not keep the dynamic-icon setting.
            Utils.setupDeviceIconImageViewForCatalogServer(holder.icon, false);

            // Exact, case-sensitive name matches; the first matching branch wins, and names not
            // listed fall through to the lookup.
            if (item.deviceType.typeName.equals("My Book Live")) {
                holder.icon.setBackgroundResource(R.drawable.ic_my_book_live);
            } else if (item.deviceType.typeName.equals("My Book Live Duo")) {
                holder.icon.setBackgroundResource(R.drawable.ic_my_book_live_duo);
            } else if (item.deviceType.typeName.equals("My Passport Wireless")) {
                holder.icon.setBackgroundResource(R.drawable.ic_avatar);
            } else if (item.deviceType.typeName.equals("My Passport Wireless_2.7")) {
                holder.icon.setBackgroundResource(R.drawable.ic_korra);
            } else if (item.deviceType.typeName.equals("My Passport Wireless SSD_2.7")) {
                holder.icon.setBackgroundResource(R.drawable.ic_korra_plus);
            } else if (item.deviceType.typeName.equals("WD My Cloud")) {
                holder.icon.setBackgroundResource(R.drawable.ic_wd_my_cloud);
            } else if (item.deviceType.typeName.equals("WD My Cloud EX2")) {
                holder.icon.setBackgroundResource(R.drawable.ic_wd_my_cloudex2);
            } else if (item.deviceType.typeName.equals("WD My Cloud EX4")) {
                holder.icon.setBackgroundResource(R.drawable.ic_wd_my_cloudex4);
            } else if (item.deviceType.typeName.equals("WD My Cloud DL2100")) {
                holder.icon.setBackgroundResource(R.drawable.ic_device_aurora);
            } else if (item.deviceType.typeName.equals("WD My Cloud DL4100")) {
                holder.icon.setBackgroundResource(R.drawable.ic_device_sprite);
            } else if (item.deviceType.typeName.equals("WD My Cloud EX2100")) {
                holder.icon.setBackgroundResource(R.drawable.ic_device_yosemite);
            } else if (item.deviceType.typeName.equals("WD My Cloud EX4100")) {
                holder.icon.setBackgroundResource(R.drawable.ic_device_yellowstone);
            } else if (item.deviceType.typeName.equals("My Net N900 Central")) {
                holder.icon.setBackgroundResource(R.drawable.ic_wd_router);
            } else if (item.deviceType.typeName.equals(DeviceType.TYPE_WDMYCLOUD)) {
                holder.icon.setBackgroundResource(R.drawable.ic_add_wd_my_cloud);
            } else if (item.deviceType.typeName.equals("WD My Cloud Mirror")
                       || item.deviceType.typeName.equals("WD My Cloud Mirror Gen2")) {
                holder.icon.setBackgroundResource(R.drawable.ic_wd_my_cloudmirror);
            } else if (item.deviceType.typeName.equals("Cloud")) {
                holder.icon.setBackgroundResource(R.drawable.ic_wd_cloud);
            } else if (item.deviceType.typeName.equals("WD Cloud")) {
                holder.icon.setBackgroundResource(R.drawable.ic_wd_my_cloud);
            } else if (item.deviceType.typeName.equals("GoogleDrive")) {
                holder.icon.setBackgroundResource(R.drawable.ic_google_drive);
            } else if (item.deviceType.typeName.equals("Dropbox")) {
            	holder.icon.setBackgroundResource(R.drawable.ic_dropbox);
            } else if (item.deviceType.typeName.equals("SkyDrive")) {
            	holder.icon.setBackgroundResource(R.drawable.ic_skydrive);
            } else if (item.deviceType.typeName.equals("Box")) {
                holder.icon.setBackgroundResource(R.drawable.ic_box);
            } else if (item.deviceType.typeName.equals("BaiduNetdisk")) {
                holder.icon.setBackgroundResource(R.drawable.ic_baidu_netdisk);
            } else {
                boolean useDynamicIcon = false;

                // The cast relies on the hosting activity being an AddDeviceActivity, which is
                // what the constructor accepts.
                DatabaseAgent databaseAgent = ((AddDeviceActivity) getActivity()).getWdFileManager().getDatabaseAgent();
                if (databaseAgent != null) {
                    // The lookup uses the model name, not the type name. A missing agent, type or
                    // bitmap all lead to the generic icon.
                    DeviceType deviceTypeFromRemoteDB = databaseAgent.getDeviceTypeByModelName(item.deviceType.modelName);
                    if (deviceTypeFromRemoteDB != null) {
                        Bitmap bitmap = deviceTypeFromRemoteDB.getBitmap();
                        if (bitmap != null) {
                            useDynamicIcon = true;
                            Utils.setupDeviceIconImageViewForCatalogServer(holder.icon, true);
                            holder.icon.setBackgroundDrawable(new BitmapDrawable(getActivity().getResources(), bitmap));
                        }
                    }
                }

                if (!useDynamicIcon) {
                    holder.icon.setBackgroundResource(R.drawable.ic_unknown);
                }
            }
            holder.label.setText(item.deviceName);

            holder.deviceBadgeView.setBackgroundResource(R.drawable.ic_remove_device_selector);
            // The removal badge is hidden when the list is shown inside DeviceFirstSetupActivity.
            boolean isVisable = !(getActivity() instanceof DeviceFirstSetupActivity);
            holder.deviceBadgeView.setVisibility(isVisable ? View.VISIBLE : View.GONE);

            // Horizontal divider at bottom of item
            boolean isLastItem = position == getCount() - 1;
            View divider = convertView.findViewById(R.id.item_divider);
            if(divider != null) {
                // INVISIBLE rather than GONE keeps the row height stable. Example: with getCount()
                // equal to 5, only position 4 hides its divider.
                divider.setVisibility(isLastItem ? View.INVISIBLE : View.VISIBLE);
            }
        } catch (Exception e) {
            // A failure part-way through binding is logged with the position, and the row is
            // returned as far as it was bound.
            Log.e(tag, "getView() --> " + position, e);
        }

        return convertView;
    }

    @Override
    public void addAll(Collection<? extends Device> situates) {
        // Indices follow the collection's toArray order and are recorded before the super call. A
        // device appearing twice keeps its later index.
        Object[] objects = situates.toArray();
        for (int i = 0; i < objects.length; ++i) {
            mIdMap.put((Device) objects[i], i);
        }
        super.addAll(situates);
    }

    @Override
    public Animation getCellAnimation() {
        // A fade from fully transparent to opaque over 300 ms.
        AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
        aa.setDuration(300L);
        return aa;
    }

    private ProgressBar inflateProgressBar(int alignViewId) {
        ProgressBar progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleSmall);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

        // Top-aligned with the icon and placed to its right; the negative left margin pulls the
        // bar 12 dp back over the icon's edge, and it sits 5 dp lower.
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, alignViewId);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, alignViewId);
        layoutParams.leftMargin = GalleryUtils.dpToPixel(-12);
        layoutParams.topMargin = GalleryUtils.dpToPixel(5);

        progressBar.setLayoutParams(layoutParams);
        progressBar.setVisibility(View.GONE);
        return progressBar;
    }

    @Override
    public int getFirstItemAnimationDelayMillis() {
        return FIRST_ITEM_EXPAND_DELAY_MILLIS;
    }

    /**
     * Stored as the row's tag. getView reads it back and treats a missing or detached
     * chooseItemRelativeLayout as a sign the row must be re-inflated.
     */
    public class ViewHolder {
        public RelativeLayout chooseItemRelativeLayout;
        public ImageView icon;
        public ImageView deviceBadgeView;
        public TextView label;
        public View divider;
        public ProgressBar progressBar;
    }

    /**
     * List entry for either a device or a web service. equals and hashCode cover type id, icon,
     * model name, type name, name and kind, but not device or webService, so entries that differ
     * only in those compare equal.
     */
    public class GenericAddedDevice{
		public long deviceTypeId;
      public String deviceTypeName;
		public String deviceModelName;
      public String name;
      public int iconResId;
		public Device device;
		public GenericAddedDeviceType type;
		public WebService webService;

      @SuppressWarnings("SuspiciousIndentAfterControlStatement")
      @Override
      public boolean equals(Object o) {
         if (this == o) return true;
         if (o == null || getClass() != o.getClass()) return false;

         GenericAddedDevice that = (GenericAddedDevice) o;

         if (deviceTypeId != that.deviceTypeId) return false;
         if (iconResId != that.iconResId) return false;
         if (deviceModelName != null ? !deviceModelName.equals(that.deviceModelName) : that.deviceModelName != null)
            return false;
         if (deviceTypeName != null ? !deviceTypeName.equals(that.deviceTypeName) : that.deviceTypeName != null)
            return false;
         if (!name.equals(that.name)) return false;
         return type == that.type;

      }

      @Override
      public int hashCode() {
         int result = iconResId;
         // Folds the 64-bit id into an int by xoring its high and low halves before mixing it in
         // with the usual 31 multiplier.
         result = 31 * result + (int) (deviceTypeId ^ (deviceTypeId >>> 32));
         result = 31 * result + (deviceTypeName != null ? deviceTypeName.hashCode() : 0);
         result = 31 * result + (deviceModelName != null ? deviceModelName.hashCode() : 0);
         result = 31 * result + name.hashCode();
         result = 31 * result + type.hashCode();
         return result;
      }
   }
	/**
	 * Kind of list entry, used in GenericAddedDevice equality and hashing.
	 */
	public enum GenericAddedDeviceType{
		DEVICE,
		WEB_SERVICE,
	}
}
