/*
 * Stacks a header loading layout, a FrameLayout wrapping the subclass's scrollable view T, and a
 * footer loading layout, then hides the two loading layouts with negative padding set in
 * onSizeChanged. onInterceptTouchEvent and onTouchEvent pass moves to checkForDragStart, which
 * decides when a pull begins and at which end. pullEvent then scrolls this whole view by part of
 * the finger distance, and setState updates the chosen layout's label, indicator and spinner.
 * mMode holds the configured mode, and mCurrentMode holds the end in use, which setState,
 * pullEvent and callRefreshListener read.
 */
package com.selrovik.ui.pulltorefresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.selrovik.wd2go.R;

/**
 * A view holding a scrollable view T between a header and a footer loading layout. Pulling T past
 * its start (or end) reveals the header (footer); releasing it beyond the layout's size starts a
 * refresh and calls the listener, until onRefreshComplete hides the layout again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Pull distance is the finger distance divided by this. */
    static final float FRICTION = 2.0f;
    /**
     * Length of every animated scroll in smoothScrollTo, whether it returns to 0 or opens a layout
     * for a refresh.
     */
    static final int SMOOTH_SCROLL_DURATION_MS = 200;

    public enum Mode {
        /**
         * Order matters: init maps the ptrMode XML attribute to a constant by ordinal, so
         * reordering changes what existing layouts select.
         */
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH, MANUAL_REFRESH_ONLY;

        /**
         * Only DISABLED and MANUAL_REFRESH_ONLY block pulling by touch; isPullToRefreshEnabled
         * combines this with the enabled flag.
         */
        boolean permitsPullToRefresh() {
            return this != DISABLED && this != MANUAL_REFRESH_ONLY;
        }

        boolean showHeaderLoadingLayout() {
            return this == PULL_FROM_START || this == BOTH;
        }

        /**
         * MANUAL_REFRESH_ONLY keeps the footer visible, and setRefreshing in that mode uses the
         * footer.
         */
        boolean showFooterLoadingLayout() {
            return this == PULL_FROM_END || this == BOTH || this == MANUAL_REFRESH_ONLY;
        }
    }

    public enum Orientation {
        VERTICAL, HORIZONTAL
    }

    /**
     * ROTATE turns the indicator with the pull distance; FLIP turns it over once a release
     * would refresh.
     */
    public enum AnimationStyle {
        ROTATE, FLIP
    }

    enum State {
        /**
         * RESET is idle. During a drag the state is PULL_TO_REFRESH or RELEASE_TO_REFRESH,
         * depending on whether the pull exceeds the layout size. REFRESHING follows a release past
         * that size, and MANUAL_REFRESHING follows setRefreshing.
         */
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, MANUAL_REFRESHING
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * Told which end was pulled.
     */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * An adapter that knows how many items exist in all, besides how many it holds.
     */
    public interface AdapterCountInterface {
        int getCount();

        /**
         * isReadyForPullEndWithMore offers pulling from the end only while getCount's value stays
         * below this, or when this is negative.
         */
        int getTotalCount();
    }

    /**
     * Created once by createRefreshableView in init; subclasses read it directly.
     */
    protected T mRefreshableView;
    private FrameLayout mRefreshableViewWrapper;
    private LoadingLayout mHeaderLayout;
    private LoadingLayout mFooterLayout;
    /**
     * The mode the caller configured, set by a constructor, by the XML attribute or by setMode.
     */
    private Mode mMode = Mode.PULL_FROM_START;
    /**
     * The end in use for the current pull or refresh; any value other than PULL_FROM_END selects
     * the header layout.
     */
    private Mode mCurrentMode = Mode.PULL_FROM_START;
    private AnimationStyle mAnimationStyle = AnimationStyle.ROTATE;
    private State mState = State.RESET;
    private boolean mPullToRefreshEnabled = true;
    private boolean mOverScrollEnabled = true;
    private boolean mIsBeingDragged;
    /**
     * The initial values anchor the pull distance in pullEvent; the last values are the slop
     * reference in checkForDragStart and the latest finger position while dragging.
     */
    private float mLastMotionX, mLastMotionY, mInitialMotionX, mInitialMotionY;
    /**
     * Minimum movement, in pixels, before a move can count as a pull.
     */
    private int mTouchSlop;
    private Scroller mScroller;
    private OnRefreshListener<T> mOnRefreshListener;
    private OnRefreshListener2<T> mOnRefreshListener2;

    public PullToRefreshBase(Context context) {
        super(context);
        init(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PullToRefreshBase(Context context, Mode mode) {
        super(context);
        mMode = mode;
        init(context, null);
    }

    public PullToRefreshBase(Context context, Mode mode, AnimationStyle animStyle) {
        super(context);
        mMode = mode;
        mAnimationStyle = animStyle;
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        // getPullToRefreshScrollDirection runs here inside the superclass constructor, before
        // subclass fields are initialised, so overrides must not depend on their own fields.
        setOrientation(getPullToRefreshScrollDirection() == Orientation.HORIZONTAL ? HORIZONTAL : VERTICAL);
        setGravity(Gravity.CENTER);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mScroller = new Scroller(context, new DecelerateInterpolator());
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
            // The default is the current mode's ordinal, so a mode from the constructor survives
            // when the attribute is absent. An ordinal outside Mode.values() throws
            // ArrayIndexOutOfBoundsException.
            mMode = Mode.values()[a.getInt(R.styleable.PullToRefresh_ptrMode, mMode.ordinal())];
            a.recycle();
        }
        mCurrentMode = mMode == Mode.PULL_FROM_END ? Mode.PULL_FROM_END : Mode.PULL_FROM_START;

        // Also runs during construction, so createRefreshableView has the same limit on subclass
        // fields.
        mRefreshableView = createRefreshableView(context, attrs);
        mRefreshableViewWrapper = new FrameLayout(context);
        mRefreshableViewWrapper.addView(mRefreshableView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mHeaderLayout = new LoadingLayout(context, false);
        mFooterLayout = new LoadingLayout(context, true);
        boolean vertical = getPullToRefreshScrollDirection() == Orientation.VERTICAL;
        // Zero length with weight 1 gives the wrapper all the space left after the two
        // wrap_content loading layouts.
        LinearLayout.LayoutParams wrapperParams = vertical
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        // super.addView bypasses this class's override, which would send the child into the
        // refreshable view; the call order puts the header first and the footer last.
        super.addView(mHeaderLayout, -1, loadingLayoutParams());
        super.addView(mRefreshableViewWrapper, -1, wrapperParams);
        super.addView(mFooterLayout, -1, loadingLayoutParams());
        updateUIForMode();
    }

    private LinearLayout.LayoutParams loadingLayoutParams() {
        return getPullToRefreshScrollDirection() == Orientation.VERTICAL
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Children declared in XML go into the refreshable view when it is a ViewGroup.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Children therefore never land beside the header and footer, and a non-ViewGroup T
        // accepts none.
        if (mRefreshableView instanceof ViewGroup) {
            ((ViewGroup) mRefreshableView).addView(child, index, params);
        } else {
            throw new UnsupportedOperationException("Refreshable View is not a ViewGroup so can't addView");
        }
    }

    public abstract Orientation getPullToRefreshScrollDirection();

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    /** Items the refreshable view holds. */
    protected abstract int getCurrentCount();

    /** Items that exist in all, or -1 when unknown. */
    protected abstract int getTotalCount();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final Mode getMode() {
        return mMode;
    }

    public final void setMode(Mode mode) {
        if (mode != mMode) {
            mMode = mode;
            updateUIForMode();
        }
    }

    public final boolean isPullToRefreshEnabled() {
        // Both the flag and the mode must allow pulling; otherwise both touch handlers return
        // false at once and leave events to the refreshable view.
        return mPullToRefreshEnabled && mMode.permitsPullToRefresh();
    }

    public final void setPullToRefreshEnabled(boolean enabled) {
        mPullToRefreshEnabled = enabled;
    }

    public final boolean isPullToRefreshOverScrollEnabled() {
        return mOverScrollEnabled;
    }

    /**
     * With over-scroll enabled the refreshable view may show its own over-scroll edge.
     */
    public final void setPullToRefreshOverScrollEnabled(boolean enabled) {
        mOverScrollEnabled = enabled;
        // OVER_SCROLL_IF_CONTENT_SCROLLS shows the edge effect only when the content is larger
        // than the view.
        mRefreshableView.setOverScrollMode(enabled ? OVER_SCROLL_IF_CONTENT_SCROLLS : OVER_SCROLL_NEVER);
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        // Setting one listener type clears the other, so at most one is ever called.
        mOnRefreshListener = listener;
        mOnRefreshListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        // Clears the single-method listener, as the other setter clears this one.
        mOnRefreshListener2 = listener;
        mOnRefreshListener = null;
    }

    public final boolean isRefreshing() {
        return mState == State.REFRESHING || mState == State.MANUAL_REFRESHING;
    }

    /**
     * Shows the header as refreshing, as when the code itself loads; the listener is not called.
     */
    public final void setRefreshing() {
        setRefreshing(true);
    }

    public final void setRefreshing(boolean doScroll) {
        if (!isRefreshing()) {
            // The header is used unless the mode shows only the footer: PULL_FROM_START, BOTH and
            // DISABLED pick the header, PULL_FROM_END and MANUAL_REFRESH_ONLY the footer.
            mCurrentMode = mMode.showHeaderLoadingLayout() || !mMode.showFooterLoadingLayout()
                    ? Mode.PULL_FROM_START : Mode.PULL_FROM_END;
            // setState does no work for MANUAL_REFRESHING, so the layout is updated here and no
            // listener is called.
            setState(State.MANUAL_REFRESHING);
            LoadingLayout layout = mCurrentMode == Mode.PULL_FROM_END ? mFooterLayout : mHeaderLayout;
            layout.setVisibility(View.VISIBLE);
            layout.refreshing();
            if (doScroll) {
                // A negative scroll reveals the header above the content and a positive one the
                // footer below, each by its full size.
                smoothScrollTo(mCurrentMode == Mode.PULL_FROM_END ? getFooterSize() : -getHeaderSize());
            }
        }
    }

    public final void onRefreshComplete() {
        // Does nothing unless refreshing, so a second call changes nothing; RESET resets both
        // layouts and scrolls back to 0.
        if (isRefreshing()) {
            setState(State.RESET);
        }
    }

    /**
     * Reads the laid-out size, which is 0 before the first layout pass.
     */
    public final int getHeaderSize() {
        return getPullToRefreshScrollDirection() == Orientation.VERTICAL
                ? mHeaderLayout.getHeight() : mHeaderLayout.getWidth();
    }

    public final int getFooterSize() {
        return getPullToRefreshScrollDirection() == Orientation.VERTICAL
                ? mFooterLayout.getHeight() : mFooterLayout.getWidth();
    }

    private void updateUIForMode() {
        // INVISIBLE rather than GONE keeps a hidden layout taking up its space, which the negative
        // padding from onSizeChanged assumes.
        mHeaderLayout.setVisibility(mMode.showHeaderLoadingLayout() ? View.VISIBLE : View.INVISIBLE);
        mFooterLayout.setVisibility(mMode.showFooterLoadingLayout() ? View.VISIBLE : View.INVISIBLE);
        // BOTH starts on the header; any other mode is copied as is.
        mCurrentMode = mMode != Mode.BOTH ? mMode : Mode.PULL_FROM_START;
    }

    /**
     * Pulling from the end is offered until all items are loaded.
     */
    private boolean isReadyForPullEndWithMore() {
        int total = getTotalCount();
        // Example: 40 held of 100 total allows it, 100 of 100 does not, and a total of -1 allows
        // it whenever the end is reached.
        return isReadyForPullEnd() && (total < 0 || getCurrentCount() < total);
    }

    private boolean isReadyForPull() {
        switch (mMode) {
            case PULL_FROM_START:
                return isReadyForPullStart();
            case PULL_FROM_END:
                return isReadyForPullEndWithMore();
            case BOTH:
                return isReadyForPullStart() || isReadyForPullEndWithMore();
            default:
                return false;
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isPullToRefreshEnabled()) {
            return false;
        }
        // getActionMasked strips the pointer index bits, so multi-touch events match the plain
        // constants.
        final int action = event.getActionMasked();
        // Ending a gesture clears the drag, so the next gesture starts fresh.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mIsBeingDragged = false;
            return false;
        }
        // Once a drag has started, the rest of the gesture is kept from the child.
        if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                // While refreshing, every move is intercepted so the child does not scroll;
                // onTouchEvent then consumes it.
                if (isRefreshing()) {
                    return true;
                }
                checkForDragStart(event);
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                // Anchors are taken only when an edge is ready; otherwise checkForDragStart's own
                // readiness test blocks a pull.
                if (isReadyForPull()) {
                    mLastMotionY = mInitialMotionY = event.getY();
                    mLastMotionX = mInitialMotionX = event.getX();
                    mIsBeingDragged = false;
                }
                break;
            }
        }
        // True hands the rest of the gesture to onTouchEvent.
        return mIsBeingDragged;
    }

    /**
     * Starts a pull once the finger has moved past the slop, along the pull direction, away from
     * an edge that is ready.
     */
    private void checkForDragStart(MotionEvent event) {
        if (!isReadyForPull()) {
            return;
        }
        final float y = event.getY(), x = event.getX();
        final float diff, oppositeDiff;
        if (getPullToRefreshScrollDirection() == Orientation.HORIZONTAL) {
            diff = x - mLastMotionX;
            oppositeDiff = y - mLastMotionY;
        } else {
            diff = y - mLastMotionY;
            oppositeDiff = x - mLastMotionX;
        }
        // The move must exceed the slop and be mostly along the pull axis. Example with slop 8: a
        // move 20 down and 5 sideways passes, but 20 sideways and 10 down does not.
        if (Math.abs(diff) > mTouchSlop && Math.abs(diff) > Math.abs(oppositeDiff)) {
            // A positive diff (down or right) pulls the header. A negative one pulls the footer,
            // and only while more items remain. A move toward an edge that is not ready starts
            // nothing.
            if (mMode.showHeaderLoadingLayout() && diff >= 1f && isReadyForPullStart()) {
                mCurrentMode = Mode.PULL_FROM_START;
            } else if (mMode.showFooterLoadingLayout() && diff <= -1f && isReadyForPullEndWithMore()) {
                mCurrentMode = Mode.PULL_FROM_END;
            } else {
                return;
            }
            // The slop is checked only once, but the pull distance in pullEvent still runs from
            // the initial point, so the slop travel counts toward the pull.
            mLastMotionY = y;
            mLastMotionX = x;
            mIsBeingDragged = true;
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!isPullToRefreshEnabled()) {
            return false;
        }
        // While refreshing, all touches are consumed, so no new pull can start.
        if (isRefreshing()) {
            return true;
        }
        // A touch that starts on a screen edge is left alone.
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getEdgeFlags() != 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    checkForDragStart(event);
                } else {
                    mLastMotionY = event.getY();
                    mLastMotionX = event.getX();
                    pullEvent();
                    return true;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // Returning true on a down when an edge is ready claims the following moves for
                // this view.
                if (isReadyForPull()) {
                    mLastMotionY = mInitialMotionY = event.getY();
                    mLastMotionX = mInitialMotionX = event.getX();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    // Refreshes only when released past the threshold with a listener set;
                    // otherwise snaps back to RESET.
                    if (mState == State.RELEASE_TO_REFRESH
                            && (mOnRefreshListener != null || mOnRefreshListener2 != null)) {
                        setState(State.REFRESHING);
                        return true;
                    }
                    setState(State.RESET);
                    return true;
                }
                break;
        }
        return false;
    }

    private void pullEvent() {
        final float initial, last;
        if (getPullToRefreshScrollDirection() == Orientation.HORIZONTAL) {
            initial = mInitialMotionX;
            last = mLastMotionX;
        } else {
            initial = mInitialMotionY;
            last = mLastMotionY;
        }
        final int newScroll, itemDimension;
        if (mCurrentMode == Mode.PULL_FROM_END) {
            // Example: for the footer, initial 500 and last 300 give max(200, 0) / 2 = 100; for
            // the header, initial 300 and last 500 give min(-200, 0) / 2 = -100. The clamp keeps a
            // pull from crossing to the other end.
            newScroll = Math.round(Math.max(initial - last, 0) / FRICTION);
            itemDimension = getFooterSize();
        } else {
            newScroll = Math.round(Math.min(initial - last, 0) / FRICTION);
            itemDimension = getHeaderSize();
        }
        setHeaderScroll(newScroll);
        if (newScroll != 0) {
            LoadingLayout layout = mCurrentMode == Mode.PULL_FROM_END ? mFooterLayout : mHeaderLayout;
            // Scale is the share of the layout revealed, e.g. 100 px of a 50 px header is 2.0; it
            // is 0 while the size is still unknown.
            float scale = itemDimension > 0 ? Math.abs(newScroll) / (float) itemDimension : 0f;
            layout.onPull(scale);
            // Up to the layout size a release would not refresh; beyond it the state becomes
            // RELEASE_TO_REFRESH. Each state is set only on a change, so labels are not rewritten
            // on every move.
            if (itemDimension >= Math.abs(newScroll)) {
                if (mState != State.PULL_TO_REFRESH) {
                    setState(State.PULL_TO_REFRESH);
                }
            } else if (mState != State.RELEASE_TO_REFRESH) {
                setState(State.RELEASE_TO_REFRESH);
            }
        }
    }

    private void setState(State state) {
        mState = state;
        // The layout follows mCurrentMode, so callers set the end before changing state.
        LoadingLayout layout = mCurrentMode == Mode.PULL_FROM_END ? mFooterLayout : mHeaderLayout;
        switch (state) {
            case RESET:
                // Both layouts reset, since either may have been in use.
                mIsBeingDragged = false;
                mHeaderLayout.reset();
                mFooterLayout.reset();
                smoothScrollTo(0);
                break;
            case PULL_TO_REFRESH:
                layout.pullToRefresh();
                break;
            case RELEASE_TO_REFRESH:
                layout.releaseToRefresh();
                break;
            case REFRESHING:
                layout.refreshing();
                // Opens the layout by its full size before the listener runs, so it stays visible
                // until onRefreshComplete.
                smoothScrollTo(mCurrentMode == Mode.PULL_FROM_END ? getFooterSize() : -getHeaderSize());
                callRefreshListener();
                break;
            case MANUAL_REFRESHING:
                break;
        }
    }

    private void callRefreshListener() {
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        } else if (mOnRefreshListener2 != null) {
            if (mCurrentMode == Mode.PULL_FROM_END) {
                mOnRefreshListener2.onPullUpToRefresh(this);
            } else {
                mOnRefreshListener2.onPullDownToRefresh(this);
            }
        }
    }

    /**
     * scrollTo moves this view's whole content, header, wrapper and footer together.
     */
    private void setHeaderScroll(int value) {
        if (getPullToRefreshScrollDirection() == Orientation.VERTICAL) {
            scrollTo(0, value);
        } else {
            scrollTo(value, 0);
        }
    }

    private void smoothScrollTo(int value) {
        boolean vertical = getPullToRefreshScrollDirection() == Orientation.VERTICAL;
        int current = vertical ? getScrollY() : getScrollX();
        // Any running animation stops first, so two scrolls never overlap; if the view is already
        // at the target, nothing starts.
        mScroller.abortAnimation();
        if (current != value) {
            if (vertical) {
                mScroller.startScroll(0, current, 0, value - current, SMOOTH_SCROLL_DURATION_MS);
            } else {
                mScroller.startScroll(current, 0, value - current, 0, SMOOTH_SCROLL_DURATION_MS);
            }
            // Schedules a frame, and computeScroll then steps the scroller on each draw.
            postInvalidateOnAnimation();
        }
    }

    @Override
    public void computeScroll() {
        // Frames keep being posted until the scroller reports that it has finished.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    /**
     * The loading layouts sit just outside the visible area: the padding pulls them out of view
     * and scrolling brings them back.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        final int header, footer;
        if (getPullToRefreshScrollDirection() == Orientation.VERTICAL) {
            int widthSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            // UNSPECIFIED lets each layout report its natural height at the full width.
            int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            mHeaderLayout.measure(widthSpec, heightSpec);
            mFooterLayout.measure(widthSpec, heightSpec);
            header = mHeaderLayout.getMeasuredHeight();
            footer = mFooterLayout.getMeasuredHeight();
            // Skipped when the padding already matches, so repeated size changes do not keep
            // requesting layouts.
            if (getPaddingTop() != -header || getPaddingBottom() != -footer) {
                setPadding(0, -header, 0, -footer);
                // The layout request is posted rather than made at once, because this runs inside
                // a layout pass.
                post(new Runnable() {
                    @Override
                    public void run() {
                        requestLayout();
                    }
                });
            }
        } else {
            int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int heightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
            mHeaderLayout.measure(widthSpec, heightSpec);
            mFooterLayout.measure(widthSpec, heightSpec);
            header = mHeaderLayout.getMeasuredWidth();
            footer = mFooterLayout.getMeasuredWidth();
            if (getPaddingLeft() != -header || getPaddingRight() != -footer) {
                // The horizontal case hides the layouts past the left and right edges in the same
                // way.
                setPadding(-header, 0, -footer, 0);
                post(new Runnable() {
                    @Override
                    public void run() {
                        requestLayout();
                    }
                });
            }
        }
    }

    /**
     * The header or footer: an indicator that follows the pull, a spinner while refreshing and a
     * label.
     */
    class LoadingLayout extends FrameLayout {
        private final ImageView mIndicator;
        private final ProgressBar mProgress;
        private final TextView mLabel;
        /**
         * Chosen once in the constructor by whether this is the footer.
         */
        private CharSequence mPullLabel;
        private CharSequence mReleaseLabel;
        private CharSequence mRefreshingLabel;

        LoadingLayout(Context context, boolean footer) {
            super(context);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            // 10 dp converted to pixels, e.g. 20 px at density 2.
            int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding, padding, padding);
            mIndicator = new ImageView(context);
            // The footer shows an up arrow and the header a down arrow.
            mIndicator.setImageResource(footer ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float);
            mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            mProgress.setVisibility(View.GONE);
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(padding, 0, 0, 0);
            mLabel = new TextView(context);
            texts.addView(mLabel);
            row.addView(mIndicator);
            row.addView(mProgress);
            row.addView(texts);
            addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            mPullLabel = context.getText(footer ? R.string.pull_to_refresh_from_bottom_pull_label : R.string.pull_to_refresh_pull_label);
            mReleaseLabel = context.getText(R.string.pull_to_refresh_release_label);
            mRefreshingLabel = context.getText(footer ? R.string.loading_more : R.string.pull_to_refresh_refreshing_label);
            // Starts in the idle look: pull label, indicator shown, spinner hidden.
            reset();
        }

        void onPull(float scale) {
            if (mAnimationStyle == AnimationStyle.ROTATE) {
                // Example: scale 0.5 turns the arrow 90 degrees and 1.0 turns it 180; a longer
                // pull keeps turning it. FLIP ignores the distance.
                mIndicator.setRotation(scale * 180f);
            }
        }

        void pullToRefresh() {
            mLabel.setText(mPullLabel);
            if (mAnimationStyle == AnimationStyle.FLIP) {
                mIndicator.setRotation(0f);
            }
        }

        void releaseToRefresh() {
            mLabel.setText(mReleaseLabel);
            if (mAnimationStyle == AnimationStyle.FLIP) {
                mIndicator.setRotation(180f);
            }
        }

        void refreshing() {
            mLabel.setText(mRefreshingLabel);
            // The spinner replaces the indicator until reset swaps them back.
            mIndicator.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
        }

        void reset() {
            mLabel.setText(mPullLabel);
            mIndicator.setRotation(0f);
            mIndicator.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
        }
    }
}
