/*
 * Draws copies of one bitmap as dots in a line that runs along a first direction until it reaches
 * the view edge, then turns into a second direction. Each dot fades in over 300 ms, starting 40 ms
 * after the previous one. Layout attributes supply the bitmap, both directions and a delay.
 * onMeasure() and start() rebuild the dot list through initDots(), and onDraw() takes each
 * position from CoordinateCalculator and each alpha from Dot, redrawing every 75 ms until the last
 * dot is opaque. Without a delay attribute no dots are drawn until start() is called.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.selrovik.wd2go.R;

import java.util.ArrayList;
import java.util.List;

public class DotLineView extends View {

    /**
     * Stateless pixel math. A dot's ordinal decides whether it sits on the first leg or the turned
     * second leg, and the counts come from integer division of the view size by the dot size.
     */
    public static class CoordinateCalculator {

        /**
         * With a horizontal first direction, viewWidth 100 and dot width 20, ordinals 0 to 3 stay
         * on the first leg (80 < 100) and ordinal 4 moves to the second. A first direction
         * matching no Direction keeps every dot on the first leg.
         */
        public static boolean shouldBePlacedByFirstDir(Dot dot, int firstDirection, int viewWidth, int viewHeight) {
            boolean filledHorizontally = firstDirection == Direction.RIGHT.getValue() ||
                    firstDirection == Direction.LEFT.getValue();

            boolean filledVertically = firstDirection == Direction.UP.getValue() ||
                    firstDirection == Direction.DOWN.getValue();

            boolean filled = false;
            if (filledHorizontally) {
                filled = (viewWidth <= dot.width * (dot.ordinal + 1));
            } else if (filledVertically) {
                filled = (viewHeight <= dot.height * (dot.ordinal + 1));
            }
            return !filled;
        }

        /**
         * Left and top both use the same leg test, so one dot's coordinates always come from the
         * same leg.
         */
        public static float calculateLeft(Dot dot, int firstDirection, int secondDirection, int viewWidth, int viewHeight) {
            if (shouldBePlacedByFirstDir(dot, firstDirection, viewWidth, viewHeight)) {
                return calculateLeftForFirstDir(dot, firstDirection, secondDirection, viewWidth, viewHeight);
            } else {
                return calculateLeftForSecondDir(dot, firstDirection, secondDirection, viewWidth, viewHeight);
            }
        }

        public static float calculateTop(Dot dot, int firstDirection, int secondDirection, int viewWidth, int viewHeight) {
            if (shouldBePlacedByFirstDir(dot, firstDirection, viewWidth, viewHeight)) {
                return calculateTopForFirstDir(dot, firstDirection, secondDirection, viewWidth, viewHeight);
            } else {
                return calculateTopForSecondDir(dot, firstDirection, secondDirection, viewWidth, viewHeight);
            }
        }

        /**
         * Horizontal position of a dot that is still placed along the first direction.
         */
        public static float calculateLeftForFirstDir(Dot dot, int firstDirection, int secondDirection, int viewWidth, int viewHeight) {

            boolean filledHorizontally = firstDirection == Direction.RIGHT.getValue() ||
                    firstDirection == Direction.LEFT.getValue();

            boolean filledVertically = firstDirection == Direction.UP.getValue() ||
                    firstDirection == Direction.DOWN.getValue();

            float left = 0.0f;
            if (filledHorizontally) {
                // Going RIGHT with viewWidth 100 and width 20 gives 5 columns, so ordinal 3 lands
                // at 3*20 = 60. Going LEFT, the same dot counts from the right edge: 100 - 4*20 =
                // 20.
                if (firstDirection == Direction.RIGHT.getValue()) {
                    int numberOfColumnsMax = viewWidth / dot.width;
                    int column = dot.ordinal % numberOfColumnsMax;
                    left = column * dot.width;
                } else if (firstDirection == Direction.LEFT.getValue()) {
                    int numberOfColumnsMax = viewWidth / dot.width;
                    int column = dot.ordinal % numberOfColumnsMax + 1;
                    left = viewWidth - column * dot.width;
                }
            } else if (filledVertically) {
                // A vertical first leg is a single column at the left edge, or at the right edge
                // when the line will turn LEFT, so the turn starts from that side.
                boolean isLastDot = (secondDirection == Direction.LEFT.getValue());
                if (isLastDot) {
                    left = viewWidth - dot.width;
                }
            }
            return left;
        }

        /**
         * Second-leg x positions continue from the corner. Turning RIGHT after a vertical leg with
         * viewHeight 100 and height 20 divides by 5, putting ordinal 4 at 0 and ordinal 5 at 20.
         * Turning LEFT subtracts the last index, 4, putting ordinal 4 at viewWidth - 20 and
         * ordinal 5 at viewWidth - 40.
         */
        public static float calculateLeftForSecondDir(Dot dot, int firstDirection, int secondDirection, int viewWidth, int viewHeight) {
            float shouldBePlacedByFirstDir = 0.0f;
            if (secondDirection == Direction.RIGHT.getValue()) {
                int numberOfVerticalItemsMax = viewHeight / dot.height;
                shouldBePlacedByFirstDir = (dot.ordinal - numberOfVerticalItemsMax + 1) * dot.width;
            } else if (secondDirection == Direction.LEFT.getValue()) {
                int numberOfVerticalItemsMax = getNumberOfVerticalItemsMax(viewHeight, dot.height);
                shouldBePlacedByFirstDir = viewWidth - (dot.ordinal - numberOfVerticalItemsMax + 1) * dot.width;
            } else if (secondDirection == Direction.UP.getValue() ||
                    secondDirection == Direction.DOWN.getValue()) {
                // After a horizontal leg the turned column stays at the far column. With viewWidth
                // 100 and width 20, that is 4*20 = 80 after RIGHT and 100 - 5*20 = 0 after LEFT;
                // with viewWidth 110 it would be 10 after LEFT, the leftover pixels.
                boolean shouldFillBeginRight = firstDirection == Direction.RIGHT.getValue();
                if (shouldFillBeginRight) {
                    shouldBePlacedByFirstDir = getNumberOfHorizontalItemsMax(viewWidth, dot.width) * dot.width;
                } else {
                    shouldBePlacedByFirstDir = viewWidth - (getNumberOfHorizontalItemsMax(viewWidth, dot.width) + 1) * dot.width;
                }
            }
            return shouldBePlacedByFirstDir;
        }

        /**
         * Returns the index of the last row or column that fits, not a count: viewHeight 100 with
         * dot height 20 gives 4.
         */
        public static int getNumberOfVerticalItemsMax(int viewHeight, int dotHeight) {
            return viewHeight / dotHeight - 1;
        }

        public static int getNumberOfHorizontalItemsMax(int viewWidth, int dotWidth) {
            return viewWidth / dotWidth - 1;
        }


        /**
         * DOWN stacks from the top and UP from the bottom, so in a 100-tall view ordinal 1 of
         * height 20 sits at 20 or at 100 - 40 = 60. A horizontal first leg is a row at the top, or
         * at the bottom when the line will turn UP.
         */
        public static float calculateTopForFirstDir(Dot dot, int firstDirection, int secondDirection, int viewWidth, int viewHeight) {

            float shouldBePlacedByFirstDir = 0.0f;
            if (firstDirection == Direction.DOWN.getValue()) {
                shouldBePlacedByFirstDir = dot.ordinal * dot.height;
            } else if (firstDirection == Direction.UP.getValue()) {
                shouldBePlacedByFirstDir = viewHeight - (dot.ordinal + 1) * dot.height;
            } else if (firstDirection == Direction.RIGHT.getValue()) {
                boolean isLastDot = (secondDirection == Direction.UP.getValue());
                if (isLastDot) {
                    shouldBePlacedByFirstDir = viewHeight - dot.height;
                }
            } else if (firstDirection == Direction.LEFT.getValue()) {
                boolean isLastDot = (secondDirection == Direction.UP.getValue());
                if (isLastDot) {
                    shouldBePlacedByFirstDir = viewHeight - dot.height;
                }
            }
            return shouldBePlacedByFirstDir;
        }

        /**
         * After a vertical leg the row stays where the column ended: 4*20 = 80 after DOWN in a
         * 100-tall view with height 20, or the leftover 100 - 5*20 = 0 after UP. After a
         * horizontal leg with viewWidth 100 and width 20, turning DOWN puts ordinals 4 and 5 at 0
         * and 20, and turning UP puts them at viewHeight - 20 and viewHeight - 40.
         */
        public static float calculateTopForSecondDir(Dot dot, int firstDirection, int secondDirection, int viewWidth, int viewHeight) {
            float top = 0.0f;
            if (secondDirection == Direction.LEFT.getValue() || secondDirection == Direction.RIGHT.getValue()) {
                boolean isColumnFilledDown = firstDirection == Direction.DOWN.getValue();
                if (isColumnFilledDown) {
                    top = (getNumberOfVerticalItemsMax(viewHeight, dot.height)) * dot.height;
                } else {
                    top = viewHeight - (getNumberOfVerticalItemsMax(viewHeight, dot.height) + 1) * dot.height;
                }
            } else if (secondDirection == Direction.UP.getValue()) {
                top = viewHeight - (dot.ordinal - getNumberOfHorizontalItemsMax(viewWidth, dot.width) + 1) * dot.height;
            } else if (secondDirection == Direction.DOWN.getValue()) {
                top = (dot.ordinal - getNumberOfHorizontalItemsMax(viewWidth, dot.width)) * dot.height;
            }
            return top;
        }

    }

    /**
     * Represents a dot on the line
     */
    public static class Dot {
        /**
         * initDots() sets ordinal after construction; it drives both the fade stagger and the
         * position.
         */
        int offsetMillis = 40;
        int fadeInMillis = 300;
        int ordinal = 0;
        int height, width;
        long startTimeMillis = 0;

        Dot(long startTimeMillis, int width, int height) {
            this.startTimeMillis = startTimeMillis;
            this.width = width;
            this.height = height;
        }

        /**
         * Linear fade clamped to 0..1: for ordinal 5, 350 ms after startTimeMillis, (350 -
         * 5*40)/300 = 0.5. A start time still in the future keeps alpha at 0.
         */
        float calculateAlpha() {
            float alpha = ((float) (System.currentTimeMillis() - startTimeMillis - ordinal * offsetMillis) / (float) fadeInMillis);

            if (alpha < 0.0f) {
                alpha = 0.0f;
            } else if (alpha > 1.0f) {
                alpha = 1.0f;
            }
            return alpha;
        }
    }

    /**
     * Represents direction to place dots
     */
    public enum Direction {
        RIGHT(0), LEFT(1), UP(2), DOWN(3);
        private final int value;

        Direction(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Matching ignores case. Any other string, null included, gives -1, which matches no
         * Direction, so the calculator branches for it fall through to 0.
         */
        public static int getDirectionFromString(String str) {
            if ("right".equalsIgnoreCase(str)) {
                return RIGHT.getValue();
            } else if ("down".equalsIgnoreCase(str)) {
                return DOWN.getValue();
            } else if ("left".equalsIgnoreCase(str)) {
                return LEFT.getValue();
            } else if ("up".equalsIgnoreCase(str)) {
                return UP.getValue();
            }
            return -1;
        }
    }

    private final Paint mPaint = new Paint();
    private Bitmap mBitmap;

    /*
     * firstDirection and secondDirection hold one of the Direction values.
     * Dots are placed along the first direction, then along the second one.
     */
    private int mFirstDirection = Direction.RIGHT.getValue();
    private int mSecondDirection = Direction.DOWN.getValue();

    /**
     * init() always replaces this default with the delay attribute, or with -1 when the attribute
     * is absent.
     */
    private int mInitialDelayMillis = 2000;
    private List<Dot> mDots = new ArrayList<Dot>();
    private boolean mLockedTillManualStart = false;
    /**
     * Every dot shares this start time: the initDots() moment plus the delay, so the delay holds
     * back the fade as well as the first draw.
     */
    private long mStartTime;
    /**
     * Set by start() so the first draw after a manual start fills the canvas once with the
     * transparent color.
     */
    private boolean mNeedCleanCanvas;


    public DotLineView(Context context) {
        super(context);
        init(context, null);
    }

    public DotLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DotLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }


    /**
     * The drawable falls back to the transparent color resource id. If decoding yields no bitmap,
     * mBitmap stays null and initDots() makes no dots.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DotLineView, 0, 0);
        int indexAtDrawable = R.styleable.DotLineView_drawable;
        int indexAtFirstDirection = R.styleable.DotLineView_firstDirection;
        int indexAtSecondDirection = R.styleable.DotLineView_secondDirection;

        int bitmapId = a.getResourceId(indexAtDrawable, android.R.color.transparent);
        this.mBitmap = BitmapFactory.decodeResource(context.getResources(), bitmapId);
        if (a.hasValue(indexAtFirstDirection)) {
            this.mFirstDirection = Direction.getDirectionFromString(a.getString(indexAtFirstDirection));
        }
        if (a.hasValue(indexAtSecondDirection)) {
            this.mSecondDirection = Direction.getDirectionFromString(a.getString(indexAtSecondDirection));
        }

        int indexAtInitialDelayMillis = R.styleable.DotLineView_delay;
        this.mInitialDelayMillis = a.getInt(indexAtInitialDelayMillis, -1);
        a.recycle();

        // -1 marks a missing delay attribute; a delay of 0 lets the fade start at the first
        // layout.
        if (mInitialDelayMillis == -1) {
            mLockedTillManualStart = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int viewWidth = this.getWidth();
        int viewHeight = this.getHeight();

        // A positive delay makes the first draw only schedule a redraw after that delay and then
        // clear it, so this branch runs once.
        if (mInitialDelayMillis > 0) {
            this.postInvalidateDelayed(mInitialDelayMillis);
            mInitialDelayMillis = 0;
            return;
        }

        if (mLockedTillManualStart) return;

        if (mNeedCleanCanvas) {
            canvas.drawColor(getResources().getColor(android.R.color.transparent));
            mNeedCleanCanvas = false;

        }

        // Each pass redraws every dot at its current alpha, so earlier dots stay visible while
        // later ones fade in.
        for (Dot dot : mDots) {
            float xAxis = CoordinateCalculator.calculateLeft(dot, mFirstDirection, mSecondDirection, viewWidth, viewHeight);
            float yAxis = CoordinateCalculator.calculateTop(dot, mFirstDirection, mSecondDirection, viewWidth, viewHeight);

            mPaint.setAlpha((int) (dot.calculateAlpha() * 255));
            canvas.drawBitmap(mBitmap, xAxis, yAxis, mPaint);
        }
        // The loop stops once the last dot, which fades in last, is fully opaque.
        if (!animationFinished()) {
            this.postInvalidateDelayed(75);
        }
    }

    /**
     * Every measure pass rebuilds the dots with a fresh start time, restarting the fade unless the
     * view is waiting for start().
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!this.mLockedTillManualStart) {
            initDots();
        }
    }

    /**
     * Start applying animation
     */
    public void start() {
        // Before the first measure the measured size is 0 and no dots are made; the next
        // onMeasure() rebuilds them, since the view is no longer locked.
        this.mLockedTillManualStart = false;
        this.mNeedCleanCanvas = true;
        initDots();
        this.invalidate();
    }

    /**
     * Counts the dots that fit along each direction kind, less one for the shared corner. A 100x60
     * view with a 20x20 bitmap going RIGHT then DOWN gets 5 + 3 - 1 = 7 dots: ordinals 0 to 4
     * across the top, 5 and 6 down the right column. Two directions of the same kind count that
     * side once, less one.
     */
    private void initDots() {
        if (mBitmap == null) {
            return;
        }
        mStartTime = System.currentTimeMillis() + this.mInitialDelayMillis;
        int numberOfHorizontalItemsMax = 0;
        int numberOfVerticalItemsMax = 0;
        // If either direction is horizontal
        boolean horizontal1 = mFirstDirection == Direction.RIGHT.getValue() || mFirstDirection == Direction.LEFT.getValue();
        boolean horizontal2 = mSecondDirection == Direction.RIGHT.getValue() || mSecondDirection == Direction.LEFT.getValue();
        if (horizontal1 || horizontal2) {
            numberOfHorizontalItemsMax = getMeasuredWidth() / mBitmap.getWidth();
        }
        // vertical
        boolean vertical1 = mFirstDirection == Direction.UP.getValue() || mFirstDirection == Direction.DOWN.getValue();
        boolean vertical2 = mSecondDirection == Direction.UP.getValue() || mSecondDirection == Direction.DOWN.getValue();
        if (vertical1 || vertical2) {
            numberOfVerticalItemsMax = getMeasuredHeight() / mBitmap.getHeight();
        }

        if (!mDots.isEmpty()) {
            mDots.clear();
        }

        int number = numberOfHorizontalItemsMax + numberOfVerticalItemsMax;
        for (int i = 0; i < number - 1; ++i) {
            Dot dot = new DotLineView.Dot(mStartTime, mBitmap.getWidth(), mBitmap.getHeight());
            dot.ordinal = i;
            mDots.add(dot);
        }
    }

    /**
     * An empty list counts as finished, so no redraw loop runs without dots.
     */
    private boolean animationFinished() {
        if (mDots == null || mDots.isEmpty()) {
            return true;
        }

        float alpha = mDots.get(mDots.size() - 1).calculateAlpha();
        if (alpha != 1.0f) {
            return false;
        }

        return true;
    }


    /**
     * True when initDots() has produced no dots.
     */
    private boolean animationNotStarted() {
        if (mDots == null || mDots.isEmpty()) {
            return true;
        }

        return false;
    }
}
