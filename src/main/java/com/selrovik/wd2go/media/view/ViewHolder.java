/*
 * Holds the child views of one media list row or grid cell plus its current WdFileMedia, and
 * applies selection, playback and row-height changes to them. Callers fill the public view fields.
 * setGridViewSelection and setListViewSelection do nothing when the optional views they need are
 * null. In grid mode, update adds one global-layout listener per holder, which stretches an item
 * to the height of its left neighbour in a row of three.
 */
package com.selrovik.wd2go.media.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.media.fragment.AbstractFragment;
import com.selrovik.wd2go.media.listener.LoadMoreDataListener;
import com.selrovik.wd2go.media.model.WdFileMedia;
import com.selrovik.wd2go.ui.widget.MusicSelectView;
import com.selrovik.wd2go.ui.widget.RotateView;

/** Wrapper for row data. */
public class ViewHolder {
    public CustomImageView imageView;
    public RotateView rotateView;
    public FrameLayout mIconContainer;
    public TextView titleView;
    public TextView subTitleView;
    public ImageView selectedView;
    public View downloadingPgBar;
    public WdFileMedia mediaItem;

    // its tag holds the item position
    public View expandableItemSelectIcon;
    public View borderContainer;

    // music
    public TextView musicDuration;

    /**
     * Used to ask whether selection should show and how much border padding to use.
     */
    private AbstractFragment mFragment;
    /**
     * Null when the one-argument constructor is used, which turns update into a no-op.
     */
    private ViewGroup mGridView;
    /**
     * Non-null once update has registered it, which stops a second registration.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    public ViewHolder(AbstractFragment fragment, ViewGroup gridView) {
        mFragment = fragment;
        mGridView = gridView;
    }

    public ViewHolder(AbstractFragment fragment) {
        mFragment = fragment;
    }

    public void setGridViewSelection(boolean isSelectMode) {
        int padding = mFragment.getBorder_padding();
        // When the fragment does not show selection, isSelectMode is ignored and treated as false.
        boolean selectionMode = mFragment.needShowSelection() ? isSelectMode : false;
        if (borderContainer != null) {
            if (selectionMode) {
                // Selection mode shows the border drawable with the fragment's full padding;
                // otherwise the background is cleared and the padding drops to 1 pixel on every
                // side.
                borderContainer.setBackgroundResource(R.drawable.shape_grid_item_border);
                borderContainer.setPadding(padding, padding, padding, padding);
            } else {
                padding = padding / 2;
                borderContainer.setBackgroundResource(0);
                borderContainer.setPadding(1, 1, 1, 1);
            }
        }
    }

    /**
     * Works only when both musicDuration and borderContainer are set, and in selection mode
     * borderContainer must be a MusicSelectView or the cast throws ClassCastException.
     */
    public void setListViewSelection(boolean isSelectMode, boolean isChecked) {
        boolean selectionMode = mFragment.needShowSelection() ? isSelectMode : false;
        if (musicDuration != null && borderContainer != null) {
            if (selectionMode) {
                musicDuration.setVisibility(View.GONE);
                borderContainer.setVisibility(View.VISIBLE);
                ((MusicSelectView) borderContainer).setEnabled(isChecked);
            } else {
                borderContainer.setVisibility(View.GONE);
                musicDuration.setVisibility(View.VISIBLE);
            }
        }
    }
    
    
    /**
     * CLOSE hides the control, shows the duration and disables the control; PLAY enables it and
     * PAUSE disables it. musicDuration must be non-null whenever borderContainer is, because the
     * CLOSE branch uses it without a check.
     */
    public void updateMusicPlayState(LoadMoreDataListener.PlayState playState){
    	  if (borderContainer != null) {
              if (playState == LoadMoreDataListener.PlayState.CLOSE) {
                  borderContainer.setVisibility(View.GONE);
                  musicDuration.setVisibility(View.VISIBLE);
                  borderContainer.setEnabled(false);
              } else {
                  borderContainer.setEnabled(playState == LoadMoreDataListener.PlayState.PLAY);
              }
          }
    }

    /**
     * The first call registers this holder's layout listener on the grid; later calls reuse it,
     * since it reads the holder's current item on every pass.
     */
    public void update() {
        if (mGridView != null && mLayoutListener == null) {
            mGridView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Unboxing throws if the tag has not been set to an Integer before layout.
                    int index = (int) expandableItemSelectIcon.getTag();

                    // match the height of the previous item in the same row
                    if (index > 0) {
                        // Assumes three items per row, so index % 3 == 0 starts a row. Only the
                        // second and third columns are matched to the item before them, so index 4
                        // looks at the item at position 3.
                        if (index % 3 != 0) {
                            // titleView's tag must hold the cell's root view, whose height is
                            // compared and possibly changed.
                            int height = ((View) (titleView.getTag())).getHeight() ;
                            // Child indexes count from the first visible position: with index 5
                            // and first visible 3, child 1 is used. The result is null when the
                            // neighbour is off screen, and then nothing changes.
                            View view = mGridView.getChildAt(
                                    index - 1 - ((AbsListView) mGridView).getFirstVisiblePosition());
                            if (view != null) {
                                int benchmarkItemHeight = view.getHeight();
                                // Only grows the item to its neighbour's height and never shrinks
                                // it; the new params also reset the width to WRAP_CONTENT.
                                if (height < benchmarkItemHeight) {
                                    ((View) (titleView.getTag())).setLayoutParams(new AbsListView.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT, benchmarkItemHeight));
                                }
                            }
                        }
                    }
                }
            });
        }
    }
}
