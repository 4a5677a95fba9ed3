/*
 * Backs a media list view with rows built from the inherited mMediaItemCache, which
 * updateCarouselAdapter replaces wholesale before asking the list to redraw. getView inflates a
 * row once, keeps its views in a ViewHolder stored as the row's tag, and then, on every bind,
 * fills in the title, a subtitle, the thumbnail and the selection styling. Selection styling
 * depends on the host activity's edit mode and selected files, and the highlighted row depends on
 * the fragment's selected item id and the played flag. updateViewSelected and loadImageWhenIdle
 * reuse a row's tagged holder, so they only work on views that getView has already bound.
 */
package com.selrovik.wd2go.media.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.media.fragment.AbstractFragment;
import com.selrovik.wd2go.media.model.WdFileMedia;
import com.selrovik.wd2go.media.view.CustomImageView;
import com.selrovik.wd2go.media.view.ViewHolder;
import com.selrovik.wd2go.ui.widget.RotateView;
import com.selrovik.wd2go.util.Converter;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MediaListAdapter extends AbstractMediaAdapter {

    /**
     * Passed, together with the highlight decision, to ViewHolder.setListViewSelection for rows
     * that are not MEDIA_TYPE_OTHER; it is changed only through setPlayed.
     */
    protected boolean played;

    public MediaListAdapter(AbstractFragment fragment, LayoutInflater inflater, int mediaType) {
        super(fragment, inflater, mediaType, null);
    }

    /**
     * Only triggers a rebind of every visible row, so each row is styled again after the
     * configuration change.
     */
    public void resetParamsWhenConfigChanged(int mediaType) {
        // Notify adapter data change
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Counts only the items already cached, not the total reported through setTotalCount, so
        // the list grows as the cache is replaced.
        return mMediaItemCache.size();
    }

    public WdFileMedia getItem(int position) {
        return mMediaItemCache.get(position);
    }

    /**
     * The position doubles as the id, so ids refer to slots rather than files and shift whenever
     * the cache is replaced.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Passes the current cached count to setTotalCount; isLoadComplete compares mTotalCount
     * against the same count.
     */
    public void freezeRefresh() {
        setTotalCount(getCount());
    }

    /**
     * Reruns the thumbnail load for a row that is already bound; a null view, or a view without a
     * holder tag, is skipped.
     */
    public void loadImageWhenIdle(View convertView, int position) {
        if (convertView == null) {
            return;
        }
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        if (viewHolder != null) {
            setItemImage(viewHolder);
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        try {

            WdFileMedia item = getItem(position);

            // A missing cache entry yields a null row instead of a bound one.
            if (item == null) {
                return null;
            }

            ViewHolder viewHolder;
            // A fresh row builds its holder once and stores it in the tag; a recycled row takes
            // the holder back from its tag, so views are looked up only at inflation.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.refresh_list_item, null);
                viewHolder = new ViewHolder(this.mFragment);
                viewHolder.titleView = (TextView) convertView
                        .findViewById(R.id.refresh_list_text);
                viewHolder.subTitleView = (TextView) convertView
                        .findViewById(R.id.refresh_list_sub_text);
                viewHolder.borderContainer = convertView
                        .findViewById(R.id.music_playing_icon);
                viewHolder.musicDuration = (TextView) convertView
                        .findViewById(R.id.music_duration);
                viewHolder.imageView = new CustomImageView(position, (SimpleDraweeView) convertView
                        .findViewById(R.id.refresh_list_image), this.mFragment);
                viewHolder.mIconContainer = (FrameLayout) convertView
                        .findViewById(R.id.file_icon_container);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The rotate view is created lazily, once per holder, and every bind points it at the
            // current item so that a recycled row does not show the previous file.
            if (viewHolder.rotateView == null) {
                if (viewHolder.rotateView == null) {
                    viewHolder.rotateView = new RotateView(mActivity, convertView, viewHolder.mIconContainer);
                }
                viewHolder.rotateView.setWdFile(item);
            } else if (viewHolder.rotateView != null) {
                viewHolder.rotateView.setWdFile(item);
            }

            viewHolder.mediaItem = item;

            // Falls back to the raw name when the display name is empty.
            viewHolder.titleView.setText(StringUtils.isEmpty(item.getDisplayName()) ? item.name : item.getDisplayName());

            // media type 1: music
            if ((this.mediaType == WdFileMedia.MEDIA_TYPE_MUSIC) && !item.isFolder) {

                // Music files show their duration and, when it is present, their music info. Each
                // branch sets visibility explicitly because recycled rows keep the state of their
                // last item.
                viewHolder.musicDuration.setText(Converter.convertStringTimetoDateFormattedTime(item.getDuration()));
                viewHolder.musicDuration.setVisibility(View.VISIBLE);

                String musicInfo = item.getMusicInfo();
                if (!StringUtils.isEmpty(musicInfo)) {
                    viewHolder.subTitleView.setText(musicInfo);
                    viewHolder.subTitleView.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.subTitleView.setVisibility(View.GONE);
                }

            } else {
                // The plural form is chosen from the child count and then formatted with that same
                // count, so a count of 1 and a count of 5 can use different wording.
                String countToString = mFragment.getResources().getQuantityString(mCountStringId,
                        item.getChildCount());
                viewHolder.subTitleView.setText(String.format(countToString, item.getChildCount()));
                viewHolder.subTitleView.setVisibility(View.VISIBLE);
                viewHolder.musicDuration.setVisibility(View.GONE);
            }

            /**
             * image thumbnail show
             */

            setItemImage(viewHolder);
            /**
             * color
             */
            if (this.mediaType != WdFileMedia.MEDIA_TYPE_OTHER) {
                // In edit mode the background, text colours and rotate icon follow whether the
                // activity has this item selected; outside edit mode they are forced back to the
                // unselected state.
                if (mActivity.getEditEnable()) {
                    boolean selected = mActivity.isWdFileSelect(item);
                    updateView(convertView, selected);

                    //add rotate animation for folder items selected
                    viewHolder.rotateView.updateSelected(selected);

                } else {
                    updateView(convertView, false);
                    //reset the rotate image view
                    viewHolder.rotateView.reset();

                }
            } else {
                // MEDIA_TYPE_OTHER rows get only the unselected text colours, and their background
                // is left as it is.
                updateTextViewSelected(false, convertView);
            }
            /*
             * flags
             */
            if (this.mediaType != WdFileMedia.MEDIA_TYPE_OTHER) {
                // The highlight is shown only when this position matches the fragment's selected
                // item id and the fragment also confirms the selection.
                viewHolder.setListViewSelection((position == mFragment
                        .getSelectItemId()) && mFragment.verifySelection(), played);
            } else {
                viewHolder.borderContainer.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            // Any failure while binding is logged, and the row is still returned.
            Log.e(tag, e.getMessage(), e);
        }

        convertView.setPadding(0, 0, 0, 0);
        return convertView;
    }

    @Override
    public void updateCarouselAdapter(List<WdFileMedia> items) {
        // The list is copied into a new ArrayList, so later changes to the caller's list do not
        // reach the adapter until this method is called again.
        firstItemThumbGen.set(false);
        mMediaItemCache = new ArrayList<WdFileMedia>(items);
        notifyDataSetChanged();
    }

	@Override
	public List<WdFileMedia> getCurrentAdapterItems() {
		// Returns the adapter's own list rather than a copy.
		return mMediaItemCache;
	}

	@Override
	public boolean isLoadComplete() {
		// True once the cached count equals the count last given to setTotalCount.
		return mTotalCount == getCount();
	}

    private void updateView(View convertView, boolean selected) {
        if (selected) {
            convertView.setBackgroundResource(R.drawable.listview_item_selected);
        } else {
            convertView.setBackgroundResource(R.drawable.listview_item_selector);
        }
        updateTextViewSelected(selected, convertView);
    }

    /**
     * Restyles a single row in place without a full rebind. The row's tagged holder must already
     * have a rotate view, which getView creates.
     */
    public void updateViewSelected(View convertView, boolean selected) {
		if (this.mediaType != WdFileMedia.MEDIA_TYPE_OTHER) {
			updateView(convertView, selected);
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.rotateView.doRotate(selected);
		}
    }


    public boolean isPlayed() {
        return played;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }

    /**
     * Selected rows use white for all three text views; unselected rows use the activity's colour
     * state lists. Any failure is logged rather than thrown.
     */
    private void updateTextViewSelected(boolean selected, View convertView) {
        try {
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (selected) {
                holder.titleView.setTextColor(mActivity.WHITE_COLOR);

                holder.subTitleView.setTextColor(mActivity.WHITE_COLOR);

                holder.musicDuration.setTextColor(mActivity.WHITE_COLOR);
            } else {

                holder.titleView.setTextColor(mActivity.COLORSTATELIST_FONT1);

                holder.subTitleView.setTextColor(mActivity.COLORSTATELIST_FONT2);

                holder.musicDuration.setTextColor(mActivity.COLORSTATELIST_FONT2);
            }
        } catch (Exception e) {
            Log.e(tag, "media tab updateTextViewSelected exception ", e);
        }
    }
}
