/*
 * Fills a list of web storage services on the add-device screen, on top of UpdatableAdapter.
 * setWebServiceList sorts the services by display name in natural order and replaces the contents.
 * getView inflates and sizes a fresh row each time. About 1.5 seconds after a row is bound, a
 * posted task looks up the matching device type in the database and shows a badge only if such a
 * device exists. The static converters map between the device-type id strings and the WebService
 * constants that the badge lookup depends on.
 */
package com.selrovik.wd2go.ui.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.model.WebService;
import com.selrovik.wd2go.photoviewer.util.GalleryUtils;
import com.selrovik.wd2go.ui.activity.AddDeviceActivity;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.NaturalOrderComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WebDeviceAdapter extends UpdatableAdapter<WebService> {
    private static final String tag = Log.getTag(WebDeviceAdapter.class);

    private LayoutInflater inflater;

    private Animation mAnimation;
    private Handler mHandler = new Handler();

    public WebDeviceAdapter(Activity activity, int layoutHeight, RelativeLayout clickedItem,
            float clickedXcenter, Handler swipeHandler) {
        super(activity, -1, new ArrayList<WebService>(),
                clickedItem, clickedXcenter, swipeHandler,
                700, false, 0);
        // The activity is set before the inflater is fetched because getActivity supplies it.
        setActivity(activity);
        setLayoutHeight(layoutHeight);
        inflater = getActivity().getLayoutInflater();
    }

    public void setWebServiceList(List<WebService> webServiceList) {
        // A null or empty list is ignored, so the earlier contents stay visible.
        if (webServiceList == null || webServiceList.isEmpty())
            return;

        if (!isEmpty())
            clear();

        // Sorts the caller's list in place, with natural ordering of the names so that, for
        // example, "Drive 2" comes before "Drive 10".
        Collections.sort(webServiceList, new Comparator<WebService>() {
            private Comparator mCompositeComparator = new NaturalOrderComparator();

            @Override
            public int compare(WebService item1, WebService item2) {
                return mCompositeComparator.compare(item1.webServiceName, item2.webServiceName);
            }
        });

        addAll(webServiceList);
    }

    @Override
    public long getItemId(int id) {
        // The position doubles as the item id.
        return id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            ViewGroup.MarginLayoutParams mlp = null;

            // convertView is always replaced by a new inflation, so each bind gets its own holder,
            // progress bar and views, and the delayed task below cannot touch a recycled row.
            convertView = inflater.inflate(R.layout.gallery_devices_item, null);

            final ViewHolder holder = new ViewHolder();
            holder.chooseItemRelativeLayout = (RelativeLayout)convertView
                    .findViewById(R.id.choose_item);

            holder.icon = (ImageView)convertView.findViewById(R.id.device_type_icon);
            holder.deviceBadgeView = (ImageView)convertView.findViewById(R.id.deviceBadgeView);
            holder.label = (TextView)convertView.findViewById(R.id.device_type_label);
            holder.divider = convertView.findViewById(R.id.item_divider);
            holder.progressBar = inflateProgressBar();
            holder.chooseItemRelativeLayout.addView(holder.progressBar);

            convertView.setTag(holder);

            // The layout params class must match the parent's layout type; if the parent is none
            // of these three, null is passed to setLayoutParams.
            if (holder.chooseItemRelativeLayout.getParent() instanceof FrameLayout) {
                mlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getLayoutHeight());
            } else if (holder.chooseItemRelativeLayout.getParent() instanceof LinearLayout) {
                mlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getLayoutHeight());
                ((LinearLayout.LayoutParams)mlp).gravity = Gravity.CENTER;
            } else if (holder.chooseItemRelativeLayout.getParent() instanceof RelativeLayout) {
                mlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getLayoutHeight());
            }
            holder.chooseItemRelativeLayout.setPadding((int)getContext().getResources()
                    .getDimension(R.dimen.add_device_item_padding_left), 0, 0, 0);
            holder.chooseItemRelativeLayout.setLayoutParams(mlp);

            final WebService webService = getItem(position);
            if (webService == null) {
                return convertView;
            }

            holder.icon.setBackgroundResource(webService.iconResId);
            // An unknown service type gives null here, which keeps the badge hidden.
            final String finalDeviceTypeId = convertServiceTypeToDeviceTypeId(webService.webServicType);

            // Runs 1500 ms later on the thread the Handler was created on. It needs the activity
            // to be an AddDeviceActivity; the badge appears only if the database already holds a
            // device with this type id.
            mHandler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    boolean addedDevice = false;
                    if(finalDeviceTypeId != null && getActivity() != null){
                        WdFileManager mgr = ((AddDeviceActivity)getActivity()).getWdFileManager();
                        if(mgr != null){
                            DatabaseAgent dbAgent = mgr.getDatabaseAgent();
                            if(dbAgent != null && dbAgent.getDeviceById(finalDeviceTypeId) != null){
                                addedDevice = true;
                            }
                        }
                    }
                    holder.deviceBadgeView.setVisibility(addedDevice == true ? View.VISIBLE : View.GONE);
                }
            }, 1500);

            holder.label.setText(webService.webServiceName);
            // The divider is hidden on the last row only.
            boolean isLast = getCount() - 1 == position;

            if (holder.divider != null) {
                holder.divider.setVisibility(isLast ? View.INVISIBLE : View.VISIBLE);
            }
            // A cell animation is fetched and restarted on every bind.
            mAnimation = getCellAnimation();
            convertView.startAnimation(mAnimation);
        } catch (Exception e) {
            Log.e(tag, "getView() --> " + position, e);
        }
        return convertView;
    }

    private ProgressBar inflateProgressBar() {
        // A hidden progress bar that wraps its content, aligned right and centered vertically,
        // with a 30 dp right margin.
        ProgressBar pb = (ProgressBar)this.inflater.inflate(R.layout.progressbar_plain, null);
        int pbMargin = GalleryUtils.dpToPixel(30);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.rightMargin = pbMargin;
        pb.setLayoutParams(params);
        pb.setVisibility(View.GONE);
        return pb;
    }

    /**
     * Exact, case-sensitive match; a null or unknown id returns 0.
     */
    public static int convertDeviceTypeNameToServiceType(String deviceTypeId) {
        if ("Cloud".equals(deviceTypeId)) return WebService.WEB_SERVICE_CLOUD;
        if ("GoogleDrive".equals(deviceTypeId)) return WebService.WEB_SERVICE_GOOGLE_DRIVE;
        if ("Dropbox".equals(deviceTypeId)) return WebService.WEB_SERVICE_DROP_BOX;
        if ("SkyDrive".equals(deviceTypeId)) return WebService.WEB_SERVICE_SKY_DRIVE;
        if ("Box".equals(deviceTypeId)) return WebService.WEB_SERVICE_BOX;
        if ("BaiduNetdisk".equals(deviceTypeId)) return WebService.WEB_SERVICE_BAIDU_NETDISK;
        return 0;
    }

    /**
     * Inverse of the method above, for example WEB_SERVICE_DROP_BOX gives "Dropbox", and "Dropbox"
     * maps back to the same constant; an unknown type returns null.
     */
    public static String convertServiceTypeToDeviceTypeId(int serviceType) {
        String deviceTypeId = null;
        switch (serviceType) {
        case WebService.WEB_SERVICE_CLOUD:
            deviceTypeId = "Cloud";
            break;
        case WebService.WEB_SERVICE_BOX:
            deviceTypeId = "Box";
            break;
        case WebService.WEB_SERVICE_DROP_BOX:
            deviceTypeId = "Dropbox";
            break;
        case WebService.WEB_SERVICE_GOOGLE_DRIVE:
            deviceTypeId = "GoogleDrive";
            break;
        case WebService.WEB_SERVICE_SKY_DRIVE:
            deviceTypeId = "SkyDrive";
            break;
        case WebService.WEB_SERVICE_BAIDU_NETDISK:
            deviceTypeId = "BaiduNetdisk";
            break;
        }
        return deviceTypeId;
    }

    /**
     * Attached to each row as its tag; it holds the views that getView and the delayed badge task
     * update.
     */
    public class ViewHolder {
        public ImageView icon;
        public TextView label;
        public RelativeLayout chooseItemRelativeLayout;
        public ImageView deviceBadgeView;
        public View divider;
        public ProgressBar progressBar;
    }
}
