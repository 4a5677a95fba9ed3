/*
 * Attached as the grid's touch listener, it follows one gesture at a time through the down fields
 * and at most one open item through mOpenView and mDeleteFrame. A leftward, mostly horizontal drag
 * past the touch slop takes the gesture from the grid and slides the item's first child left, up
 * to the button width. On release the item either opens or springs back. While an item is open,
 * taps and moves are consumed until it is closed or deleted.
 */
package com.selrovik.wd2go.ui.widget;

import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.selrovik.wd2go.R;

/**
 * Swiping an item of a grid to the left opens a delete button beside it. Tapping the button
 * hands it (its parent's parent is the grid item) to the click listener and then tells the
 * callbacks the item is dismissed; any other tap, reset() or onPause() closes the open item.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(GridView listView, int[] reverseSortedPositions);
    }

    private final GridView mGridView;
    private final DismissCallbacks mCallbacks;
    private final AdapterView.OnItemClickListener mDeleteClickListener;
    /**
     * mSlop is the system touch slop in pixels. mDeleteWidth is 80 dp (160 px at density 2), which
     * sets both the slide limit and the button width.
     */
    private final int mSlop;
    private final int mDeleteWidth;

    private float mDownX, mDownY;
    private View mDownView;
    private int mDownPosition = AdapterView.INVALID_POSITION;
    private boolean mSwiping;
    /** The item whose delete button shows, with that button's frame. */
    private View mOpenView;
    private View mDeleteFrame;

    public SwipeDismissTouchListener(GridView gridView, DismissCallbacks callbacks,
                                     AdapterView.OnItemClickListener deleteClickListener) {
        mGridView = gridView;
        mCallbacks = callbacks;
        mDeleteClickListener = deleteClickListener;
        mSlop = ViewConfiguration.get(gridView.getContext()).getScaledTouchSlop();
        mDeleteWidth = (int) (80 * gridView.getResources().getDisplayMetrics().density);
    }

    /** Closes the open item. */
    public void reset() {
        if (mOpenView != null) {
            content(mOpenView).setTranslationX(0);
            if (mDeleteFrame != null && mDeleteFrame.getParent() instanceof ViewGroup) {
                ((ViewGroup) mDeleteFrame.getParent()).removeView(mDeleteFrame);
            }
        }
        mOpenView = null;
        mDeleteFrame = null;
        mDownView = null;
        mSwiping = false;
    }

    public void onPause() {
        reset();
    }

    /** The part of an item that moves: its first child, or the item itself. */
    private static View content(View item) {
        return item instanceof ViewGroup && ((ViewGroup) item).getChildCount() > 0
                ? ((ViewGroup) item).getChildAt(0) : item;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                // The event's local coordinates locate the item; the raw screen coordinates are
                // kept to measure the drag while the item moves.
                mDownPosition = mGridView.pointToPosition((int) event.getX(), (int) event.getY());
                mDownView = mDownPosition == AdapterView.INVALID_POSITION ? null
                        : mGridView.getChildAt(mDownPosition - mGridView.getFirstVisiblePosition());
                if (mOpenView != null) {
                    // A tap while an item is open closes it, unless it lands on the delete button.
                    return !isOnDeleteButton(event);
                }
                if (mDownView != null && !mCallbacks.canDismiss(mDownPosition)) {
                    mDownView = null;
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mDownView == null || mOpenView != null) {
                    // While an item is open, moves are consumed so the grid does not scroll; with
                    // no candidate item, they are passed on.
                    return mOpenView != null;
                }
                float deltaX = event.getRawX() - mDownX;
                // A swipe starts only for a leftward drag beyond the slop that is more horizontal
                // than vertical; rightward or mostly vertical drags stay with the grid.
                if (!mSwiping && deltaX < -mSlop && Math.abs(deltaX) > Math.abs(event.getRawY() - mDownY)) {
                    mSwiping = true;
                    // The grid's parents stop intercepting, and a copy of the event turned into
                    // ACTION_CANCEL ends the grid's own handling of the press.
                    mGridView.requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    mGridView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    // The translation is clamped to -mDeleteWidth..0: with 160 px, a drag of -200
                    // shows -160 and a drag of +30 shows 0.
                    content(mDownView).setTranslationX(Math.max(-mDeleteWidth, Math.min(0, deltaX)));
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP: {
                if (mOpenView != null) {
                    if (isOnDeleteButton(event)) {
                        deleteOpenItem();
                    } else {
                        reset();
                    }
                    return true;
                }
                if (mSwiping) {
                    // Releasing past half the button width opens the item: with 160 px, a release
                    // at -90 opens it and one at -70 springs back.
                    if (event.getRawX() - mDownX < -mDeleteWidth / 2f) {
                        open(mDownView);
                    } else {
                        content(mDownView).setTranslationX(0);
                    }
                    mSwiping = false;
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (mSwiping && mDownView != null) {
                    content(mDownView).setTranslationX(0);
                }
                mSwiping = false;
                return false;
            }
        }
        return false;
    }

    private void open(View item) {
        mOpenView = item;
        content(item).setTranslationX(-mDeleteWidth);
        // Only a ViewGroup item can hold the button. Otherwise the content shifts with no button,
        // and deleteOpenItem hands the item itself to the click listener.
        if (item instanceof ViewGroup) {
            TextView delete = new TextView(item.getContext());
            delete.setText(R.string.delete);
            delete.setTextColor(Color.WHITE);
            delete.setBackgroundColor(Color.RED);
            delete.setGravity(Gravity.CENTER);
            FrameLayout frame = new FrameLayout(item.getContext());
            // The red label sits at the right end of a full-size frame, in the space the content
            // has just slid out of.
            frame.addView(delete, new FrameLayout.LayoutParams(mDeleteWidth, ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.END));
            ((ViewGroup) item).addView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mDeleteFrame = frame;
        }
    }

    private boolean isOnDeleteButton(MotionEvent event) {
        if (mOpenView == null) {
            return false;
        }
        int position = mGridView.pointToPosition((int) event.getX(), (int) event.getY());
        // The touch must land in the open item, within its rightmost mDeleteWidth pixels where the
        // button is drawn.
        return position != AdapterView.INVALID_POSITION
                && mGridView.getChildAt(position - mGridView.getFirstVisiblePosition()) == mOpenView
                && event.getX() >= mOpenView.getRight() - mDeleteWidth;
    }

    private void deleteOpenItem() {
        // The position is looked up from the open view itself. The click listener runs before
        // onDismiss, and reset() follows whether or not a position was found.
        int position = mGridView.getPositionForView(mOpenView);
        View button = mDeleteFrame != null ? ((ViewGroup) mDeleteFrame).getChildAt(0) : mOpenView;
        if (position != AdapterView.INVALID_POSITION) {
            mDeleteClickListener.onItemClick(mGridView, button, position, mGridView.getItemIdAtPosition(position));
            mCallbacks.onDismiss(mGridView, new int[]{position});
        }
        reset();
    }
}
