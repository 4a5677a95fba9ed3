/*
 * Supplies the rows of the add-device list of discovered local devices. getView reuses each cell
 * through a ViewHolder kept in the cell's tag, sizes the row to the stored layout height and shows
 * an add badge. The badge is hidden for activated devices and for the tapped row. It then picks an
 * icon: a bundled drawable for known type constants, otherwise a database DeviceType bitmap,
 * otherwise the unknown icon plus a background GetIconTask. mTappedItemPosition is shared by the
 * badge logic and getCurrentDevice, and mGetIconList records devices whose icon fetch has begun so
 * getView does not start another.
 */
package com.selrovik.wd2go.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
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
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.ui.activity.AddDeviceActivity;
import com.selrovik.wd2go.ui.loader.GetIconTask;
import com.selrovik.wd2go.ui.thumbs.Utils;
import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocalDeviceAdapter extends UpdatableAdapter<LocalDevice> {
	private static final String        tag                           = Log.getTag(LocalDeviceAdapter.class);
	/**
	 * Used both as the first-item delay handed to the superclass and as the duration of the
	 * fade-in from getCellAnimation.
	 */
	public static final int			FIRST_ITEM_EXPAND_DELAY_MILLIS = 300;
	
	/**
	 * -1 means no row is tapped: getCurrentDevice then returns null and every non-activated device
	 * shows the add badge.
	 */
	private int mTappedItemPosition = -1;
	

	public LocalDeviceAdapter(AddDeviceActivity context, int cellHeight, RelativeLayout root, float layoutWindowRatio, Handler handler) {
		super(context, -1, new ArrayList<LocalDevice>(), root, layoutWindowRatio, handler,
				700,
				true,
				FIRST_ITEM_EXPAND_DELAY_MILLIS
				);
		// set the activity
		setActivity(context);
		// save the height of each ListView row
		setLayoutHeight(cellHeight);
		setCellHeight(layoutWindowRatio);
		setNotifyOnChange(false);
	}
	
    /**
     * One holder per inflated cell, stored as the cell's tag; localDevice is overwritten on every
     * bind, and progressBar is filled lazily by getView.
     */
    public class ViewHolder {
        public RelativeLayout chooseItemRelativeLayout;
        public ImageView icon;
        public TextView label;
        public View divider;
		public ProgressBar progressBar;
		public ImageView deviceBadgeView;
		public LocalDevice localDevice;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow list order rather than device identity.
        return i;
    }

    @Override
    public View getView(int position, View cellView, ViewGroup parent) {
        try {
            final ViewHolder holder;
            // Only a cell that already carries a holder tag is reused; anything else is inflated
            // fresh and tagged.
            if (cellView != null && cellView.getTag() != null) {
                // Reuse the views
                holder = (ViewHolder) cellView.getTag();
            } else {
            	// get reference to our LayoutInflater
            	LayoutInflater layoutInflater = ((AddDeviceActivity) getActivity()).getLayoutInflater();
            	// attach the view to our parent ListView
            	cellView = layoutInflater.inflate(R.layout.gallery_devices_item, null);
            	// Create a new view holder
            	holder = new ViewHolder();
            	// save references to Views from this item's layout
            	holder.chooseItemRelativeLayout = (RelativeLayout) cellView.findViewById(R.id.choose_item);
            	holder.icon = (ImageView) cellView.findViewById(R.id.device_type_icon);
            	holder.label = (TextView) cellView.findViewById(R.id.device_type_label);
				holder.deviceBadgeView = (ImageView) cellView.findViewById(R.id.deviceBadgeView);
            	// attach the holder to the rowView's tag
            	cellView.setTag(holder);
            }
            // Adds the bar once per holder, so recycling a cell does not stack extra bars; it
            // starts hidden.
            if (holder.progressBar == null) {
            	holder.progressBar = inflateProgressBar(getActivity().getLayoutInflater());
        		holder.chooseItemRelativeLayout.addView(holder.progressBar);
            }
            // set padding for the RelativeLayout
            int height = getLayoutHeight();
            ViewGroup.LayoutParams lp = null;
            // The params class must match the parent ViewGroup's type, because a parent reads its
            // children's params as its own class.
            if (holder.chooseItemRelativeLayout.getParent() instanceof FrameLayout) {
            	lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, height);
            } else if (holder.chooseItemRelativeLayout.getParent() instanceof LinearLayout) {
            	lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, height);
            } else if (holder.chooseItemRelativeLayout.getParent() instanceof RelativeLayout){
            	lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, height);
            }
			holder.chooseItemRelativeLayout.setPadding((int) getContext().getResources().getDimension(R.dimen.add_device_item_padding_left), 0, 0, 0);
			// set the layout
			holder.chooseItemRelativeLayout.setLayoutParams(lp);
        	LocalDevice localDevice = getItem(position);
        	holder.localDevice = localDevice;
        	// A null item returns the cell after sizing only, so badge, icon and label keep
        	// whatever a recycled cell last showed.
        	if(localDevice == null) return cellView;
        	
			// show the add badge on devices that are not activated and not tapped
			if (!localDevice.isActivedDevice && (mTappedItemPosition != position)) {
				holder.deviceBadgeView.setBackgroundResource(R.drawable.ic_add_device_selector);
				holder.deviceBadgeView.setVisibility(View.VISIBLE);
			} else {
				holder.deviceBadgeView.setVisibility(View.GONE);
			}
        	
        	// Resets the catalog-server setup first, since a recycled cell may have been switched
        	// to true by the database branch below.
        	Utils.setupDeviceIconImageViewForCatalogServer(holder.icon, false);
        	// Stays -1 unless the unknown-icon fallback runs; only that value triggers the
        	// background fetch.
        	int resId = -1;
        	// Known type constants map straight to bundled drawables. MIRROR and MIRROR_GEN2 share
        	// one image, and MYCLOUD and WDCLOUD both use ic_wd_my_cloud.
        	switch (localDevice.getDeviceType()) {
        	case LocalDevice.DEVICE_TYPE_MY_BOOK_LIVE:
        		holder.icon.setBackgroundResource(R.drawable.ic_my_book_live);
        		break;
        	case LocalDevice.DEVICE_TYPE_MY_BOOK_LIVE_DUO:
        		holder.icon.setBackgroundResource(R.drawable.ic_my_book_live_duo);
        		break;
        	case LocalDevice.DEVICE_TYPE_WDROUTER:
        		holder.icon.setBackgroundResource(R.drawable.ic_wd_router);
        		break;
        	case LocalDevice.DEVICE_TYPE_MYCLOUD:
        		holder.icon.setBackgroundResource(R.drawable.ic_wd_my_cloud);
        		break;
        	case LocalDevice.DEVICE_TYPE_MYCLOUD_EX4:
        		holder.icon.setBackgroundResource(R.drawable.ic_wd_my_cloudex4);
        		break;
        	case LocalDevice.DEVICE_TYPE_MYCLOUD_EX2:
        		holder.icon.setBackgroundResource(R.drawable.ic_wd_my_cloudex2);
        		break;
        	case LocalDevice.DEVICE_TYPE_AVATAR:
        		holder.icon.setBackgroundResource(R.drawable.ic_avatar);
        		break;
        	case LocalDevice.DEVICE_TYPE_MYCLOUD_MIRROR:
        	case LocalDevice.DEVICE_TYPE_MYCLOUD_MIRROR_GEN2:
        		holder.icon.setBackgroundResource(R.drawable.ic_wd_my_cloudmirror);
        		break;
        	case LocalDevice.DEVICE_TYPE_MYCLOUD_DL4100:
        		holder.icon.setBackgroundResource(R.drawable.ic_device_sprite);
        		break;
        	case LocalDevice.DEVICE_TYPE_MYCLOUD_DL2100:
        		holder.icon.setBackgroundResource(R.drawable.ic_device_aurora);
        		break;
        	case LocalDevice.DEVICE_TYPE_MYCLOUD_EX4100:
        		holder.icon.setBackgroundResource(R.drawable.ic_device_yellowstone);
        		break;
        	case LocalDevice.DEVICE_TYPE_MYCLOUD_EX2100:
        		holder.icon.setBackgroundResource(R.drawable.ic_device_yosemite);
        		break;
        	case LocalDevice.DEVICE_TYPE_WDCLOUD:
        		holder.icon.setBackgroundResource(R.drawable.ic_wd_my_cloud);
        		break;
        	case LocalDevice.DEVICE_TYPE_KORRA:
        		holder.icon.setBackgroundResource(R.drawable.ic_korra);
        		break;
        	case LocalDevice.DEVICE_TYPE_KORRA_PLUS:
        		holder.icon.setBackgroundResource(R.drawable.ic_korra_plus);
        		break;
        	default:
				// Get Device Icon From Database (DeviceType)
				DatabaseAgent databaseAgent = ((AddDeviceActivity) getActivity()).getWdFileManager().getDatabaseAgent();
				if (databaseAgent != null) {
					boolean bSuccess = false;
					// Looks up by model name first and falls back to the numeric type id only when
					// the name gives no match.
					DeviceType deviceType = databaseAgent.getDeviceTypeByModelName(localDevice.getModelName());
					if (deviceType == null) deviceType = databaseAgent.getDeviceTypeByTypeId(localDevice.deviceType);
					if (deviceType != null) {
						final Bitmap bitmap = deviceType.getBitmap();
						if (bitmap != null) {
							holder.icon.setBackgroundDrawable(new BitmapDrawable(getActivity().getResources(), bitmap));
							Utils.setupDeviceIconImageViewForCatalogServer(holder.icon, true);
							bSuccess = true;
						}
					}
					// Reached when neither lookup finds a type or the type has no bitmap; the
					// unknown icon is shown and marked for fetching.
					if (!bSuccess) {
						holder.icon.setBackgroundResource(R.drawable.ic_unknown);
						resId = R.drawable.ic_unknown;
					}
				} else {
					holder.icon.setBackgroundResource(R.drawable.ic_unknown);
					resId = R.drawable.ic_unknown;
				}
        		break;
        	}
        	if (resId == R.drawable.ic_unknown) {
	        	// The device is marked with doGetIcon before the task starts, so later binds of
	        	// the same device skip launching another GetIconTask.
	        	if (!isGetingIcon(localDevice)) {
	        		doGetIcon(localDevice);
	        		Utils.setupDeviceIconImageViewForCatalogServer(holder.icon, true);
	        		new GetIconTask(getActivity(), this, holder.icon, null, localDevice).execute(new DeviceType[0]);
	        	}
        	}

			holder.label.setText(localDevice.getName());
			// The last position counts as bottom; for example, with 4 items only position 3 hides
			// its divider and fades in.
			boolean bottom = (position == (getCount() - 1));
            // grab reference to the divider view
            View divider = cellView.findViewById(R.id.item_divider);
            if (divider != null) {
                // hide the divider of the bottom item
                divider.setVisibility((bottom) ? View.INVISIBLE : View.VISIBLE);
            }
            if (getCellAnimation() != null) {
                // getCellAnimation builds a new fade each call, so the bottom cell fades in every
                // time it is bound, not just once.
                if (bottom) cellView.startAnimation(getCellAnimation());
            }
        } catch (Exception e) {
            // Any failure while binding is logged with its position, and the partly bound cell is
            // still returned to the list.
            Log.e(tag, "getView() --> " + position, e);
        }
        return cellView;
    }

	@Override
	public void add(LocalDevice localDevice) {
		// Nulls are ignored, and a device equal to one already listed is dropped. The check is a
		// linear scan with equals over every current item.
		if (localDevice == null) return;
		// check the local device exists
    	for (int i = 0; i < getCount(); i++) {
    		LocalDevice item = getItem(i);
    		if (item != null && item.equals(localDevice)) return;
    	}
    	// add the local device to the list
    	super.add(localDevice);
    }

    
    /**
     * Builds the hidden spinner for a row: square, sized to the ic_add_device_up bitmap's width,
     * aligned right and centered vertically. When the bitmap does not decode, it keeps
     * WRAP_CONTENT for both sides.
     */
    private ProgressBar inflateProgressBar(LayoutInflater inflator) {
        // inflate the progress bar and set properties on it
        ProgressBar progressBar = (ProgressBar) inflator.inflate(R.layout.progressbar_plain, null);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		// size the bar like the add device icon, if available
		lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_add_device_up);
		if (bitmap != null) {
			lp.width = lp.height = bitmap.getWidth();
		}
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.add_device_progress_margin);
		progressBar.setPadding(0, 0, 0, 0);
        // attach the layout
        progressBar.setLayoutParams(lp);
        progressBar.setVisibility(View.GONE);
        return progressBar;
    }
    
    /**
     * Only stores the position; the badge changes once the rows are bound again through getView.
     */
    public void setTappedItemPosition(int position) {
    	mTappedItemPosition = position;
    }

    public LocalDevice getCurrentDevice() {
		// Out-of-range values give null, for example the initial -1 or a stale position after the
		// list has shrunk.
		if (mTappedItemPosition < 0 || mTappedItemPosition >= getCount()) return null;
		return getItem(mTappedItemPosition);
    }
    
	// lazy loading icon
	private List<LocalDevice> mGetIconList = new ArrayList<LocalDevice>(); 
	
	/**
	 * Check whether the icon of this local device is already being fetched
	 * @return if true, do not repeat get this icon
	 */
	public boolean isGetingIcon(LocalDevice localDevice) {
		// Match uses LocalDevice.equals, so an equal device object counts as already fetching.
		return mGetIconList != null && mGetIconList.contains(localDevice);
	}
	
	/**
	 * Add this local device to list, do not repeat get this icon
	 */
	public synchronized void doGetIcon(LocalDevice localDevice) {
		// Recreates the list if it is null, ignores null devices and skips duplicates, so each
		// device appears at most once.
		if (mGetIconList == null) mGetIconList = new ArrayList<LocalDevice>(); 
		if (mGetIconList != null && localDevice != null && !mGetIconList.contains(localDevice)) {
			mGetIconList.add(localDevice);
		}
	}

	/* (non-Javadoc)
	 * @see com.selrovik.android.updatablelist.adapter.UpdatableAdapter#getFirstItemAnimationDelayMillis()
	 */
	@Override
	public int getFirstItemAnimationDelayMillis() {
		// Same constant passed to the superclass constructor, keeping the delay and the fade
		// duration in step.
		return FIRST_ITEM_EXPAND_DELAY_MILLIS;
	}

	/* (non-Javadoc)
	 * @see com.selrovik.android.updatablelist.adapter.UpdatableAdapter#getCellAnimation()
	 */
	@Override
	public Animation getCellAnimation() {
		// Fades from fully transparent to opaque over 300 ms; a fresh instance is returned on
		// every call.
		Animation animation = new AlphaAnimation(0.0F, 1.0F);
		animation.setDuration(FIRST_ITEM_EXPAND_DELAY_MILLIS);
		return animation;
	}
}
