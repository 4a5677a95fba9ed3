/*
 * Fills a grid of square media thumbnails from the base class's item list by adding views in code
 * to an inflated cell. A cell holds the image, a border view that serves as the selection frame, a
 * title below the image for video items and, only in edit mode, a checkbox inserted as the cell's
 * second child. Each getView call rebinds the cell, highlights the position held in the shared
 * index, shows the activity's selected files in edit mode and, on newer platforms, prefetches
 * images from the last visible position. freezeRefresh and isLoadComplete compare the stored total
 * against the current count.
 */
package com.selrovik.wd2go.media.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.media.fragment.AbstractFragment;
import com.selrovik.wd2go.media.model.WdFileMedia;
import com.selrovik.wd2go.media.view.CustomImageView;
import com.selrovik.wd2go.media.view.ViewHolder;
import com.selrovik.wd2go.util.BitmapLRUCache;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaGridAdapter extends AbstractMediaAdapter {

    /**
     * One LayoutParams object is given to every newly built image, so all of them share its size;
     * it is replaced on configuration change, after which getView copies its height into older
     * cells.
     */
    private LinearLayout.LayoutParams lp_square;

    public MediaGridAdapter(AbstractFragment fragment, LayoutInflater inflater, int type,
            BitmapLRUCache<String, Bitmap> cache, int heightNwidth, AtomicInteger index) {
        super(fragment, inflater, type, index);
        // Each side is heightNwidth pixels.
        lp_square = new LinearLayout.LayoutParams(heightNwidth, heightNwidth);
    }

    public void resetParamsWhenConfigChanged(int heightNwidth) {
        // Redraws so that existing cells pick up the new size in getView.
        lp_square = new LinearLayout.LayoutParams(heightNwidth, heightNwidth);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mMediaItemCache.size();
    }

    @Override
    public WdFileMedia getItem(int position) {
        return mMediaItemCache.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever the list changes.
        return position;
    }

    public void freezeRefresh() {
        // Records the current count as the total, so isLoadComplete turns true.
        this.setTotalCount(getCount());
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        RelativeLayout cell = (RelativeLayout) convertView;
        try {
            ViewHolder holder;
            if (cell == null) {
                // A new cell puts the image at child index 0 with id grid_item_1, which the other
                // views align against, then adds a border view at the image's bottom right that
                // serves as the selection frame.
                cell = (RelativeLayout) inflater.inflate(R.layout.refresh_grid_item, null);
                holder = new ViewHolder(mFragment, parent);
                SimpleDraweeView imageView = new SimpleDraweeView(mActivity);
                imageView.setId(R.id.grid_item_1);
                imageView.setLayoutParams(lp_square);
                imageView.setPadding(2, 2, 2, 2);
                cell.addView(imageView);
                holder.imageView = new CustomImageView(index, imageView, mFragment);


                View selectedView = new View(mActivity);
                RelativeLayout.LayoutParams selectedParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                selectedParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.grid_item_1);
                selectedParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.grid_item_1);
                cell.addView(selectedView, selectedParams);
                holder.expandableItemSelectIcon = selectedView;

                cell.setTag(holder);
            } else {
                // A recycled cell is rekeyed to this position and its old image is cleared before
                // rebinding.
                holder = (ViewHolder) cell.getTag();
                holder.imageView.setKey(index);
                holder.imageView.clearBitmap();
            }

            // Keep the image square with the current cell size.
            ViewGroup.LayoutParams iconParams = holder.imageView.getLayoutParams();
            if (null != iconParams) {
                iconParams.height = lp_square.height;
                // Width is also taken from the height, which keeps the image square.
                iconParams.width = lp_square.height;
            }

            WdFileMedia mediaItem = getItem(index);
            // Returns null when there is no item at this position.
            if (mediaItem == null) {
                return null;
            }

            holder.mediaItem = mediaItem;

            if(mediaItem.getMediaType() == WdFileMedia.MEDIA_TYPE_VIDEO) {
                // Only video cells get a title, created once per cell and placed below the image.
                if(null == holder.titleView) {
                    TextView tvTitle = new TextView(mActivity);
                    tvTitle.setTextColor(mActivity.getResources().getColor(R.color.font1_color));
                    tvTitle.setTextSize(14);
                    tvTitle.setMinHeight(40);
                    tvTitle.setMaxLines(2);
                    tvTitle.setPadding(5, 5, 5, 5);
                    RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    titleParams.addRule(RelativeLayout.BELOW, R.id.grid_item_1);
                    cell.addView(tvTitle, titleParams);


                    holder.titleView = tvTitle;
                }
                holder.update(); // update the holder member, since the view could be reused for different items
                holder.titleView.setText(StringUtils.isEmpty(mediaItem.getDisplayName()) ? mediaItem.name : mediaItem.getDisplayName());

                //selector view
                holder.expandableItemSelectIcon.setTag(Integer.valueOf(index));
                holder.titleView.setTag(cell);
            }

            // Here index is the item position while this.index is the shared selected position, so
            // a value of 4 highlights only the fifth cell, and only when verifySelection passes.
            holder.setGridViewSelection(index == this.index.get() && mFragment.verifySelection());

            if (mActivity.getEditEnable()) {
                // The checkbox is inserted at child index 1, just after the image, and titles are
                // appended after it, so it stays at index 1 and removeViewAt(1) below removes it
                // when edit mode ends.
                if (holder.selectedView == null) {
                    ImageView selectedView = new ImageView(mActivity);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.grid_item_1);
                    layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.grid_item_1);
                    layoutParams.setMargins(7, 7, 7, 7);
                    cell.addView(selectedView, 1, layoutParams);
                    holder.selectedView = selectedView;
                }

                // A selected file shows the ticked checkbox and the border drawable; any other
                // file shows the empty checkbox and a transparent frame.
                if (mActivity.getSelectedWdFiles().contains(mediaItem)) {
                    holder.selectedView.setBackgroundResource(R.drawable.ic_checkbox_down);
                    holder.expandableItemSelectIcon.setBackgroundResource(R.drawable.grid_view_item_selected_border);
                } else {
                    holder.selectedView.setBackgroundResource(R.drawable.ic_checkbox_up);
                    holder.expandableItemSelectIcon.setBackgroundColor(Color.TRANSPARENT);
                }
            } else {
                if (null != holder.selectedView) {
                    holder.selectedView = null;
                    cell.removeViewAt(1);
                }

                if(null != holder.expandableItemSelectIcon) {
                    holder.expandableItemSelectIcon.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            setItemImage(holder);
            if (hasSdkVersionLollipop()) {
                if(parent instanceof GridView) {
                    // The position parameter is reused once binding is done: it is replaced by the
                    // grid's last visible position so that prefetching starts there, and outside a
                    // GridView it stays the item position.
                    index = ((GridView) parent).getLastVisiblePosition();
                }
                prefetchImages(index);
            }
        } catch (Exception e) {
            // Errors are logged and the cell is still returned as bound so far.
            Log.e(tag, e.getMessage(), e);
        }

        return cell;
    }

    public void loadImageWhenIdle(View cell, int index) {
        // Reloads a cell's image through its holder; null cells and cells without a holder are
        // ignored.
        if(null == cell) {
            return;
        }
        ViewHolder holder = (ViewHolder) cell.getTag();
        if (null != holder) {
            setItemImage(holder);
        }

    }

    public void updateCarouselAdapter(List<WdFileMedia> mediaItems) {
        // Resets the base class flag and swaps in a copy of the list, so later changes to the
        // caller's list do not reach the grid.
        firstItemThumbGen.set(false);
        mMediaItemCache = new ArrayList<>(mediaItems);
        notifyDataSetChanged();
    }

    public List<WdFileMedia> getCurrentAdapterItems() {
        // Returns the adapter's own list rather than a copy.
        return mMediaItemCache;
    }

    @Override
    public boolean isLoadComplete() {
        // True only once freezeRefresh has stored the current count.
        return mTotalCount == getCount();
    }

    /**
     * Updates the selection state of the given view.
     * @param selected true to show as selected, false to show as not selected
     * @param view the view to update
     */
    public void updateViewSelected(boolean selected, View view) {
        if (null != view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            // Acts only on cells that already have a checkbox, meaning cells built or rebound in
            // edit mode; it also makes the checkbox visible.
            if (null != holder && null != holder.selectedView) {
                holder.selectedView.setVisibility(View.VISIBLE);
                if (selected) {
                    holder.selectedView.setBackgroundResource(R.drawable.ic_checkbox_down);
                    holder.expandableItemSelectIcon.setBackgroundResource(R.drawable.grid_view_item_selected_border);
                } else {
                    holder.selectedView.setBackgroundResource(R.drawable.ic_checkbox_up);
                    holder.expandableItemSelectIcon.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
    }

    public static boolean hasSdkVersionLollipop() {
        // True on API level 21 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
