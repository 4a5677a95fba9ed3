/*
 * Binds the rows of a device carousel on a setup screen. Each row shows a device icon, the device
 * name and a button whose label depends on the row's added flag and on whether the device type is
 * an avatar. Entries already added to the account sit at the front of the list and are kept by
 * removeDiscoveredData; discovered entries are appended and are dropped by it. Clicking the button
 * of a row that is not yet added stores that row's card view and progress cloud in shared fields,
 * then passes the device uuid to the registered listener, which can read those views back through
 * the getters. Icons come from the device type's drawable, then from a database lookup by model
 * name, and last from an asynchronous GetIconTask.
 */
package com.selrovik.wd2go.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.selrovik.ui.elevatedflatbutton.ElevatedFlatButton;
import com.selrovik.ui.progresscloud.ProgressCloud;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.ui.fragment.setup.AbsSetupFragment;
import com.selrovik.wd2go.ui.fragment.setup.DeviceCarouselFragment;
import com.selrovik.wd2go.ui.loader.GetIconTask;
import com.selrovik.wd2go.ui.thumbs.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CarouselArrayAdapter extends CommonAdapter<DeviceCarouselFragment.CarouselData> {

    /**
     * click listener of add device to my cloud account.
     */
    public interface OnAddDeviceToMyCloudAccountListener {

        /**
         * Called with the uuid of the clicked row. By the time it runs,
         * getCurrentAddToMyAccountButtonCardView and getProgressCloud already return that row's
         * views.
         */
        void onAddDeviceToMyCloudAccountClick(String uuid);
    }

    private Context mContext;

    /**
     * Device types whose icon fetch has already started. A type is looked up here before a
     * GetIconTask is launched, and nothing in this class removes entries, so each type is fetched
     * at most once per adapter.
     */
    private List<DeviceType> mGetIconList = new ArrayList<DeviceType>();

    /**
     * Set only inside a button click, just before the listener is called, so it holds the card
     * view of the most recently clicked row; null until the first click.
     */
    private CardView mCurrentAddToMyAccountButtonCardView = null;

    private OnAddDeviceToMyCloudAccountListener mListener;

    /**
     * Holds the progress cloud of the most recently clicked row, set together with the card view
     * above.
     */
    private ProgressCloud mProgressCloud;

    /**
     * These lists collect each distinct button and card view seen in any bind. Rows are recycled,
     * so they hold one entry per view object, not one per data item.
     */
    private List<ElevatedFlatButton> mAddToMyAccountButtonList = new ArrayList<ElevatedFlatButton>();
    private List<CardView> mAddToMyAccountCardViewList = new ArrayList<CardView>();

    private AbsSetupFragment mFragment;

    /**
     * A Handler built with no arguments is tied to the looper of the constructing thread;
     * removeDiscoveredData posts its work through it.
     */
    private Handler mHandler = new Handler();

    public CarouselArrayAdapter(Context context, List<DeviceCarouselFragment.CarouselData> data, AbsSetupFragment fragment) {
        super(context, data, R.layout.device_carousel_list_item);
        mContext = context;
        mFragment = fragment;
    }

    public void setOnAddDeviceToMyCloudAccountListener(
            OnAddDeviceToMyCloudAccountListener listener) {
        mListener = listener;
    }

    /**
     * Remove all discovered data.
     */
    public void removeDiscoveredData() {
        // Removal is deferred to the handler's thread, so the list is unchanged when this method
        // returns.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if(mList != null) {
                    // Entries are removed through the iterator, which lets the loop delete while
                    // walking the list without a ConcurrentModificationException.
                    Iterator<DeviceCarouselFragment.CarouselData> ite = mList.iterator();
                    while(ite.hasNext()) {
                        DeviceCarouselFragment.CarouselData data = ite.next();
                        if(!data.added) {
                            ite.remove();
                        }
                    }

                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Data already in the list by equals is not inserted again. Added entries go to index 0 and
     * others are appended. The refresh runs even when nothing was inserted, and it runs on the
     * caller's thread rather than through the handler.
     */
    public void insert(DeviceCarouselFragment.CarouselData data, boolean added) {
        if (mList != null) {
            if (!mList.contains(data)) {
                if(added) {
                    mList.add(0, data);
                } else {
                    mList.add(data);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns true as soon as one entry has added set, and false for an empty list.
     */
    public boolean hasAddedDevice() {
        for(DeviceCarouselFragment.CarouselData data : mList) {
            if(data.added) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void convert(ViewHolder holder, final DeviceCarouselFragment.CarouselData data) {
        mapDataToView(holder, data);
    }

    /**
     * Avatar devices show connect/connected labels; other devices show add/already-added labels.
     * Each bind adds this row's button and card view to the lists returned by the getters, once.
     */
    public void mapDataToView(ViewHolder holder, final DeviceCarouselFragment.CarouselData data) {
        ImageView deviceImage = (ImageView) holder.getConvertView().findViewById(
                R.id.carouse_item_image);
        setDeviceImageByType(data.deviceType, deviceImage);

        holder.setText(R.id.carouse_item_devicename, data.deviceName);
        final ElevatedFlatButton currentAddToMyAccountButton = (ElevatedFlatButton) holder
                .getView(R.id.carouse_item_button);
        // The same recycled button comes back on every rebind, so the contains check keeps each
        // view in the list only once.
        if (!mAddToMyAccountButtonList.contains(currentAddToMyAccountButton)) {
            mAddToMyAccountButtonList.add(currentAddToMyAccountButton);
        }

        final CardView currentAddToMyAccountButtonCardView = (CardView) holder.getView(R.id.carouse_item_cardview);
        if (!mAddToMyAccountCardViewList.contains(currentAddToMyAccountButtonCardView)) {
            mAddToMyAccountCardViewList.add(currentAddToMyAccountButtonCardView);
        }

        WdFilesApplication.getAppContext()
                .getResources();
        if (data.added) {
            if(data.deviceType != null && data.deviceType.isAvatar()) {
                currentAddToMyAccountButton.setText(R.string.connected);
            } else {
                currentAddToMyAccountButton.setText(R.string.already_added_to_account);
            }
            // Added rows pass false to the fragment's setState and not-added rows pass true,
            // always with this row's button and card view.
            mFragment.setState(false, currentAddToMyAccountButton, currentAddToMyAccountButtonCardView);
        } else {
            if(data.deviceType != null && data.deviceType.isAvatar()) {
                currentAddToMyAccountButton.setText(R.string.connect);
            } else {
                currentAddToMyAccountButton.setText(R.string.add_to_account);
            }
            mFragment.setState(true, currentAddToMyAccountButton, currentAddToMyAccountButtonCardView);
        }

        // Measures the label's pixel width with the button's own paint. For example, with text 300
        // px wide and a 180 px button, 300 > 270 (180 * 3 / 2) selects END truncation, while 250
        // px keeps MARQUEE. A button that is not laid out yet reports width 0 and always gets
        // MARQUEE.
        Rect bounds = new Rect();
        Paint textPaint = currentAddToMyAccountButton.getPaint();
        String text = currentAddToMyAccountButton.getText().toString();
        textPaint.getTextBounds(text, 0, text.length(), bounds);

        int width = bounds.width();
        int viewWidth = currentAddToMyAccountButton.getWidth();
        if(viewWidth != 0 && width > viewWidth * 3 / 2) {
            currentAddToMyAccountButton.setEllipsize(TextUtils.TruncateAt.END);
        } else {
            currentAddToMyAccountButton.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        }

        final ProgressCloud progressCloud = (ProgressCloud) holder.getView(R.id.progress);
        // The progress view is reset on every bind, because a recycled row may carry progress from
        // another device.
        progressCloud.reset();
        if (!data.added) {
            currentAddToMyAccountButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mListener == null) {
                        return;
                    }

                    // The row's views are stored before the callback so that the listener can
                    // fetch them through the getters.
                    mCurrentAddToMyAccountButtonCardView = currentAddToMyAccountButtonCardView;
                    mProgressCloud = progressCloud;
                    mListener.onAddDeviceToMyCloudAccountClick(data.uuid);
                }
            });
        }
    }

    public CardView getCurrentAddToMyAccountButtonCardView() {
        return mCurrentAddToMyAccountButtonCardView;
    }

    public ProgressCloud getProgressCloud() {
        return mProgressCloud;
    }

    public List<ElevatedFlatButton> getAddToMyAccountButtonList() {
        return mAddToMyAccountButtonList;
    }

    public List<CardView> getAddToMyAccountCardViewList() {
        return mAddToMyAccountCardViewList;
    }

    /**
     * Set device image by type, if type can't match the icon, will use model
     * name match.
     */
    private void setDeviceImageByType(DeviceType deviceType, ImageView imageView) {
        int resId;
        if (deviceType != null) {
            resId = deviceType.getIconDrawable();
        } else {
            resId = R.drawable.ic_unknown;
        }

        // A type with its own drawable is shown directly. Only the unknown icon, which is also
        // used for a null type, goes on to the lookups below.
        if (R.drawable.ic_unknown != resId) {
            imageView.setImageResource(resId);
            return;
        }

        // try to find from devicetype table
        WdFilesApplication application = (WdFilesApplication) ((Activity) mContext)
                .getApplication();
        DatabaseAgent dbAgent = application.getWdFileManager().getDatabaseAgent();
        if (dbAgent != null && deviceType != null) {
            // Replaces deviceType with the database row for the same model name. If none is found,
            // deviceType becomes null and no download is started below.
            deviceType = dbAgent.getDeviceTypeByModelName(deviceType.modelName);

            if (deviceType != null) {
                Bitmap image = deviceType.getBitmap();
                if (null != image) {
                    Utils.setupDeviceIconImageViewForCatalogServer(imageView, true);
                    imageView.setImageDrawable(new BitmapDrawable(mContext.getResources(), image));
                    return;
                }
            }
        }
        // The unknown icon stays in place while any download runs.
        imageView.setImageResource(resId);

        // The guard starts at most one GetIconTask per device type, with types matched by equals
        // in the list.
        if (null != deviceType && !isGettingIcon(deviceType)) {
            add2GettingIconList(deviceType);
            new GetIconTask((Activity) mContext, this, imageView, deviceType, null) {
                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // A failed fetch that returns null puts the unknown icon back.
                    if (null != bitmap) {
                        Utils.setupDeviceIconImageViewForCatalogServer(imageView, true);
                        imageView.setImageBitmap(bitmap);
                    } else {
                        imageView.setImageResource(R.drawable.ic_unknown);
                    }
                }
            }.execute();
        }
    }

    /**
     * True only once add2GettingIconList has recorded an equal device type.
     */
    public boolean isGettingIcon(DeviceType deviceType) {
        return mGetIconList != null && mGetIconList.contains(deviceType);
    }

    /**
     * Ignores null types and duplicates. If the list is null, it is created again before the add.
     */
    public synchronized void add2GettingIconList(DeviceType deviceType) {
        if (mGetIconList == null) {
            mGetIconList = new ArrayList<DeviceType>();
        }
        if (mGetIconList != null && deviceType != null && !mGetIconList.contains(deviceType)) {
            mGetIconList.add(deviceType);
        }
    }
}
