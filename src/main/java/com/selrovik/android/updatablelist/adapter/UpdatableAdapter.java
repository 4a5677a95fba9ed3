/*
 * ArrayAdapter that resizes a container view along with its item count, making the container's
 * height the row count times a fixed cell height. add, addAll and remove build a ValueAnimator
 * from the old height to the new one. Without thread support they start it and change the list at
 * once; with thread support they wrap each item and the shared animator in an AnimationHolder and
 * queue it on a LocalDeviceAnimationWorker that runs on its own thread, and mCurrentCount then
 * counts queued items too. close() interrupts that thread, which the frame animators check on each
 * update so they can cancel, then collapses the container to zero and clears the list. Before API
 * 11 the height is set with no animation.
 */
package com.selrovik.android.updatablelist.adapter;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovik.android.updatablelist.util.LocalDeviceAnimationWorker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class UpdatableAdapter<I> extends ArrayAdapter<I> {

    public static final int CELL_EXPAND_ANIMATION_DURATION_MILLIS = 700;
    /**
     * Per-row collapse time: remove animates for this long, and close multiplies it by the row
     * count.
     */
    public static final int CELL_COLLAPSE_ANIMATION_DURATION_MILLIS = 350;
    /**
     * View whose layout height follows the count; when null, items are added and removed with no
     * resizing at all.
     */
    private RelativeLayout mContainerToExpand;
    /**
     * Height of one row; every container height is a count times this value, cast down to int.
     */
    private float mCellHeight = 0.0f;
    private int mLayoutHeight;
    /**
     * Current number of items that will live on the list
     */
    private volatile int mCurrentCount;
    /**
     * Duration in ms of the expand animation, taken from the constructor rather than the constant
     * above.
     */
    private int mFrameExpandDelay;
    private int mFrameCollapseDelay;
    private UpdatableAdapterListener mListener;
    /**
     * The parent activity
     */
    private Activity mActivity;
    /**
     * True only when the caller asked for it and the device is API 11 or later.
     */
    private boolean mThreadSupportEnabled;
    /**
     * Runs the animation worker; interrupting it is how close() tells the frame animators to stop.
     */
    private Thread mThread;
    protected int mFirstItemAnimationDelayMillis = 0;
    private LocalDeviceAnimationWorker<I> mAnimationWorker;

    /**
     * The worker thread starts here and lives until close(); handler and threadDelay go only to
     * the worker. frameExpandDelay sets the expand duration, while the collapse duration is always
     * 350 ms per row.
     */
    public UpdatableAdapter(Context context, int textViewResourceId, List<I> items, RelativeLayout containerToExpand, float cellHeight, Handler handler, int frameExpandDelay, boolean enableThreadSupport, int threadDelay) {
        super(context, textViewResourceId, items);
        mCellHeight = cellHeight;

        // expandableView
        if (containerToExpand != null) {
            mContainerToExpand = containerToExpand;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                // Only on API 12 (HONEYCOMB_MR1) and later, a stricter test than
                // hasApiLevelHoneycomb.
                mContainerToExpand.buildLayer();
            }
        }

        mFrameExpandDelay = frameExpandDelay;
        mFrameCollapseDelay = CELL_COLLAPSE_ANIMATION_DURATION_MILLIS;
        // Thread support needs both the flag and API 11 or later.
        mThreadSupportEnabled = enableThreadSupport && hasApiLevelHoneycomb();

        if (mThreadSupportEnabled) {
            mAnimationWorker = new LocalDeviceAnimationWorker<I>(this, handler, threadDelay);
            mThread = new Thread(mAnimationWorker);
            mThread.start();
        }
    }

    @Override
    public void add(I object) {
        // Wraps the single item in a list so one code path handles single and batch adds.
        animateFrameAndAdd(Arrays.asList(object));
    }

    /**
     * Under thread support mCurrentCount goes up before the items reach the adapter, so the base
     * count is taken from it minus the new items.
     */
    private void animateFrameAndAdd(final List<I> objects) {
        if (objects == null || objects.isEmpty()) {
            return;
        }
        if (mThreadSupportEnabled) {
            // Incremented by objects.size() per call, so queued items are counted.
            mCurrentCount += objects.size();
        }

        final int count = mThreadSupportEnabled ? getCurrentCount() - objects.size() : getCount(); // on add the view count is always objects.size() less than the list
        // Example: cellHeight 48.5 and 3 rows already there give oldHeight (int) 145.5 = 145;
        // adding 2 then gives newHeight (int) (145 + 97) = 242.
        final int oldHeight = (int) (count * mCellHeight);

        // With no container, no height changes and the items are added at once.
        if (mContainerToExpand != null) {
            final ViewGroup.LayoutParams layoutParams = mContainerToExpand.getLayoutParams();
            final int newHeight = (int) (oldHeight + (mCellHeight * objects.size()));
            if (hasApiLevelHoneycomb()) {
                final ValueAnimator va = ValueAnimator.ofInt(oldHeight, newHeight);
                va.setDuration(mFrameExpandDelay);
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Integer newValue = (Integer) animation.getAnimatedValue();

                        if (newValue != null && layoutParams != null) {
                            // Interrupting the thread in close() makes this animator cancel on its
                            // next frame; the height is still applied for that frame.
                            if (mThreadSupportEnabled && mThread != null) {
                                if (mThread.isInterrupted()) {
                                    va.cancel();
                                }
                            }
                            layoutParams.height = newValue;
                            mContainerToExpand.requestLayout();
                        }
                    }
                });

                if (mThreadSupportEnabled) {
                    for (I object : objects) {
                        final AnimationHolder holder = new AnimationHolder();
                        holder.animator = va;
                        holder.object = object;
                        // Each holder sets the same listener again, so the worker sees the
                        // listener that was current when the batch was queued.
                        mAnimationWorker.mOneTimeAddListener = mListener;
                        // Here the animator is not started and the item is not added; both travel
                        // in the holder through the worker's queue. Every holder in a batch shares
                        // the single animator va.
                        mAnimationWorker.mAnimationQueue.offer(holder);
                    }
                } else { // no thread support
                    // The animation starts and the list changes at the same moment, so the new
                    // rows appear while the frame is still growing.
                    va.start();
                    if (objects.size() == 1) {
                        super.add(objects.get(0));
                    } else {
                        super.addAll(objects);
                    }

                    notifyDataSetChanged();
                    if (mListener != null) {
                        mListener.onAddFinished();
                    }
                }
            } else { // before Honeycomb: resize without animation
                // Thread support needs API 11, so only the non-threaded adapter reaches this
                // branch, and it never calls the listener.
                layoutParams.height = newHeight;
                mContainerToExpand.requestLayout();
                for (I object : objects) {
                    super.add(object);
                }
                notifyDataSetChanged();
            }
        } else { // no container: nothing to expand
            super.addAll(objects);
            notifyDataSetChanged();
            if (mListener != null) {
                mListener.onAddFinished();
            }
        }
    }

    private void animateFrameAndRemove(final List<I> objects) {
        if (objects == null || objects.isEmpty()) {
            return;
        }
        if (mThreadSupportEnabled) {
            // Lowered by one whatever the batch size; remove() always passes exactly one item.
            mCurrentCount--;
        }

        // Adding the 1 back gives the count before this removal. Example: mCurrentCount 4 drops to
        // 3, count becomes 4, and with cellHeight 50 the frame goes from 200 to 150.
        final int count = mThreadSupportEnabled ? getCurrentCount() + 1 : getCount();
        final int oldHeight = (int) (count * mCellHeight);

        if (mContainerToExpand != null) {
            final ViewGroup.LayoutParams layoutParams = mContainerToExpand.getLayoutParams();
            final int newHeight = (int) (oldHeight - mCellHeight * objects.size());

            if (hasApiLevelHoneycomb()) {
                final ValueAnimator va = ValueAnimator.ofInt(oldHeight, newHeight);
                va.setDuration(mFrameCollapseDelay);
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Integer newValue = (Integer) animation.getAnimatedValue();

                        if (newValue != null && layoutParams != null) {
                            if (mThreadSupportEnabled && mThread != null) {
                                if (mThread.isInterrupted()) {
                                    va.cancel();
                                }
                            }
                            layoutParams.height = newValue;
                            mContainerToExpand.requestLayout();
                        }
                    }
                });

                // a listener for set hardware acceleration to the containerToExpand
                va.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        mContainerToExpand.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // disable hardware acceleration
                        mContainerToExpand.setLayerType(View.LAYER_TYPE_NONE, null);
                    }

                    //unused
                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                // Removal is queued in the same way as add, carrying the same shared-animator
                // holders.
                if (mThreadSupportEnabled) {
                    for (I object : objects) {
                        final AnimationHolder holder = new AnimationHolder();
                        holder.animator = va;
                        holder.object = object;
                        mAnimationWorker.mOneTimeAddListener = mListener;
                        mAnimationWorker.mAnimationQueue.offer(holder);
                    }
                } else { // no thread support
                    va.start();
                    for (I object : objects) {
                        // Removes each object with ArrayAdapter.remove, skipping this class's
                        // animated remove().
                        super.remove(object);
                    }
                    notifyDataSetChanged();
                    if (mListener != null) {
                        // The listener's onAddFinished is also called once a removal is done.
                        mListener.onAddFinished();
                    }
                }
            } else { // before Honeycomb: resize without animation
                layoutParams.height = newHeight;
                mContainerToExpand.requestLayout();
                for (I object : objects) {
                    super.remove(object);
                }
                notifyDataSetChanged();
            }
        } else { // no container: nothing to collapse
            for (I object : objects) {
                super.remove(object);
            }
            notifyDataSetChanged();
            if (mListener != null) {
                mListener.onAddFinished();
            }
        }
    }

    @Override
    public void addAll(Collection<? extends I> collection) {
        // Copied into an ArrayList so animateFrameAndAdd gets a List with a size.
        animateFrameAndAdd(new ArrayList<I>(collection));
        // Without thread support, sets mCurrentCount to the adapter's own count once the add call returns.
        if (!mThreadSupportEnabled) {
            mCurrentCount = getCount();
        }
    }

    @Override
    public void remove(I object) {
        animateFrameAndRemove(Arrays.asList(object));
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes when an item before it is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflated with a null parent, so the root layout params from the XML are not applied.
            view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, null);
        }
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        I object = getItem(position);
        // Only String items set the text; any other type leaves the TextView as it was, which for
        // a recycled row is the previous row's text.
        if (object instanceof String) {
            String text = (String) object;
            textView.setText(text);
        }

        // Runs on every bind, so recycled rows scrolling back into view fade and scale in again.
        view.startAnimation(getCellAnimation());
        return view;
    }

    @Override
    public void clear() {
        super.clear();
        // Resets the count that includes queued items, so the next add computes heights from zero.
        mCurrentCount = 0;
    }

    public void close() {
        // Requires a prior setActivity() when a container is set; otherwise this throws
        // NullPointerException.
        final ViewGroup.LayoutParams layoutParams = mContainerToExpand != null ? mContainerToExpand.getLayoutParams() : null;
        // Sets the flag the add and remove animators check on each frame to cancel themselves.
        if (isThreadSupportEnabled() && mThread != null && !mThread.isInterrupted()) {
            mThread.interrupt();
        }
        if (layoutParams != null) {
            if (hasApiLevelHoneycomb()) {
                // Read before posting to the UI thread. Example: 4 rows at cellHeight 50 animate
                // from 200 to 0 over 4 × 350 = 1400 ms; with 0 rows the animation goes from 0 to 0
                // with duration 0.
                final int count = getCount();
                final ValueAnimator va = ValueAnimator.ofInt(
                        (int) (count * mCellHeight),
                        0
                );
                va.setDuration(count * mFrameCollapseDelay);
                // This listener has no interrupt check, so the collapse runs to the end even
                // though the thread was just interrupted.
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Integer newValue = (Integer) animation.getAnimatedValue();

                        if (newValue != null && layoutParams != null) {
                            layoutParams.height = newValue;
                            mContainerToExpand.requestLayout();
                        }
                    }
                });

                // Posted to the UI thread so close() can be called from any thread. The list is
                // cleared when the animation starts, so the rows vanish while the frame is still
                // shrinking.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        va.start();
                        clear();
                        notifyDataSetChanged();
                    }
                });
            } else { // before Honeycomb: collapse without animation
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        layoutParams.height = 0;
                        mContainerToExpand.requestLayout();
                        clear();
                        notifyDataSetChanged();
                    }
                });

            }
        }
    }

    public int getCurrentCount() {
        // Under thread support this includes items queued on the worker that are not yet in the
        // adapter; otherwise it is the adapter's own count.
        return mThreadSupportEnabled ? mCurrentCount : getCount();
    }

    public Animation getCellAnimation() {
        final float fromScale = 0.9f;
        final float toScale = 1.0f;
        // Scales from 90% to full size, pivoting at the horizontal centre of the row's top edge,
        // so the row grows downward.
        final ScaleAnimation scaleAnimation = new ScaleAnimation(
                fromScale, toScale, fromScale,
                toScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
        final int ANIMATION_TIME_COMPLETE = 300;
        scaleAnimation.setDuration(ANIMATION_TIME_COMPLETE);
        final AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(ANIMATION_TIME_COMPLETE);
        // false lets each child animation keep its own interpolator; both run for 300 ms together.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);
        return animationSet;
    }

    /**
     * Adds directly through ArrayAdapter, with no frame animation and no change to mCurrentCount.
     */
    public void addSuper(I object) {
        super.add(object);
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    public float getCellHeight() {
        return mCellHeight;
    }

    public void setCellHeight(float cellHeight) {
        this.mCellHeight = cellHeight;
    }

    public int getLayoutHeight() {
        return mLayoutHeight;
    }

    public void setLayoutHeight(int layoutHeight) {
        this.mLayoutHeight = layoutHeight;
    }

    public int getFirstItemAnimationDelayMillis() {
        return mFirstItemAnimationDelayMillis;
    }

    public void setListener(UpdatableAdapterListener listener) {
        this.mListener = listener;
    }

    public boolean isThreadSupportEnabled() {
        return mThreadSupportEnabled;
    }

    /**
     * Removes directly through ArrayAdapter, with no collapse animation and no change to
     * mCurrentCount.
     */
    public void superRemove(I object) {
        super.remove(object);
    }

    /**
     * Pairs a frame animator with the item it is queued for
     */
    public class AnimationHolder {
        /**
         * Shared by every holder queued from the same add or remove call.
         */
        public ValueAnimator animator;
        /**
         * Typed Object rather than I.
         */
        public Object object;
    }

    /**
     * Every ValueAnimator path depends on this test, and thread support does too.
     */
    private boolean hasApiLevelHoneycomb() {
        // HONEYCOMB is API 11.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Called after adds and removes that happen at once; under thread support it is handed to the
     * worker as mOneTimeAddListener instead.
     */
    public interface UpdatableAdapterListener {
        public void onAddFinished();
    }

}
