package com.selrovik.ui.progresscloud;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws each parsed cloud path as a stroke and sweeps a second colour along it. Each animator run
 * moves step from 0 to 1, and each repeat swaps which colour sweeps over which.
 */
public class ProgressCloud extends View {

    // animation period in milliseconds
    private int mPeriod;

    // current value of animation (position of animating window in the whole period)
    private float mStep;

    // thickness of the drawn lines
    private float mLineThickness;

    // white color
    private int mWhiteColor;

    // blue color
    private int mBlueColor;

    // animator for animation
    private ObjectAnimator mObjectAnimator;

    // true if the animation was running when the view left its window
    private boolean mRestartOnAttach;

    // fraction of each path where the filled segment starts
    private final double OFFSET_PATH_COEFFICIENT = 0.9;

    // delay before animation starts
    private final int START_DELAY = 0;

    // thickness of animating line increased to make sure that there is no
    // blue dashes between paths overlapping
    private final double WHITE_COLOR_OVERDRAW_THICKNESS_COEFFICIENT = 1.05;

    // length of the first phase, at the beginning of each cycle
    private final double FIRST_PHASE_LENGTH = BigDecimal.valueOf(1)
            .subtract(BigDecimal.valueOf(OFFSET_PATH_COEFFICIENT))
            .doubleValue();

    // Paint which is shared between all paths
    private final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);

    // loads all the points from .svg
    private final SvgHelper mSvg = new SvgHelper(PAINT);

    // if true, first group of paths is drawn, false for second
    private boolean mFirstCircle = true;

    // parsed svg paths
    private List<SvgHelper.SvgPath> mPaths = new ArrayList<SvgHelper.SvgPath>(0);

    public ProgressCloud(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressCloud(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes missing from XML fall back to the defaults given in init.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.progress_cloud, defStyle, 0);

        init(a);
        a.recycle();
    }

    /*
    method which sets up paths and colors according to xml attrs
     */
    private void init(TypedArray a) {
        PAINT.setStyle(Paint.Style.STROKE);

        setLayerType(LAYER_TYPE_SOFTWARE, null);

        mWhiteColor = getResources().getColor(R.color.pc_secondary_fill_color);
        mBlueColor = getResources().getColor(R.color.blue_fill_color);
        // Defaults are a 40 px line and a 4000 ms period.
        mLineThickness = a.getDimensionPixelSize(R.styleable.progress_cloud_lineThickness, 40);

        mPeriod = a.getInt(R.styleable.progress_cloud_period, 4000);

        // The animation starts as soon as the view is built. Paths stay empty until the first size
        // change, so nothing is drawn before then.
        start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Paths are scaled to the area inside the padding; onDraw translates by the left and top
        // padding to match.
        mSvg.load(getContext(), R.raw.cloud);
        mPaths = mSvg.getPathsForViewport(
                w - getPaddingLeft() - getPaddingRight(),
                h - getPaddingTop() - getPaddingBottom());

        // Sets the base stroke width that onDraw relies on. onDraw changes only the colour and,
        // for white strokes, the width.
        updatePathsPhaseLocked();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());

        final int length = mPaths.size();
        double window;

        for (int i = 0; i < length; ++i) {
            final SvgHelper.SvgPath svgPath = mPaths.get(i);

            // Position of the sweep's leading end, wrapping at 1: step 0.05 gives 0.95, and step
            // 0.5 gives about 0.4.
            double offset = (OFFSET_PATH_COEFFICIENT + mStep) % 1;

            // first part of the loop
            svgPath.paint.setColor(mFirstCircle ? mWhiteColor : mBlueColor);
            svgPath.renderPath.reset();
            // The whole path in the colour being covered, as the background for the sweep.
            svgPath.measure.getSegment(0.0f, svgPath.length * 1, svgPath.renderPath, true);
            // A zero-length line so the extracted segment is still rendered on older platform
            // versions.
            svgPath.renderPath.rLineTo(0.0f, 0.0f);
            canvas.drawPath(svgPath.renderPath, svgPath.paint);

            // segment end follows the offset while the step is within the first phase
            window = offset;

            // next part of the loop
            svgPath.paint.setColor(mFirstCircle ? mBlueColor : mWhiteColor);
            svgPath.renderPath.reset();

            // change the segment of second phase, to prevent blue lines
            if (mStep >= FIRST_PHASE_LENGTH && mStep <= 1) {
                window = 1;
            }

            svgPath.measure.getSegment(
                    (float) (svgPath.length * OFFSET_PATH_COEFFICIENT),
                    (float) (svgPath.length * window),
                    svgPath.renderPath,
                    true);
            svgPath.renderPath.rLineTo(0.0f, 0.0f);

            // set thickness a bit bigger to remove faint blue dashes between paths overlapping
            if (!mFirstCircle) {
                setThicknessForOverdraw(svgPath);
            }

            canvas.drawPath(svgPath.renderPath, svgPath.paint);

            // back to default
            if (!mFirstCircle) {
                resetThicknessAfterOverdraw(svgPath);
            }

            // final part of the loop
            boolean lessThanZeroPointOne = mStep >= 0 && mStep < (1 - OFFSET_PATH_COEFFICIENT);
            // In the first phase this redraws 0..0.9 in the covered colour; afterwards it draws
            // 0..offset in the sweeping colour. The colour is white exactly when the condition
            // below holds, so only white strokes are thickened.
            svgPath.paint.setColor(mFirstCircle ^ !lessThanZeroPointOne ? mWhiteColor : mBlueColor);
            svgPath.renderPath.reset();
            if (lessThanZeroPointOne) {
                offset = 0.9;
            }
            svgPath.measure.getSegment(0.0f, (float) (svgPath.length * offset), svgPath.renderPath, true);
            svgPath.renderPath.rLineTo(0.0f, 0.0f);

            // draw with increased line thickness
            if (mFirstCircle ^ !lessThanZeroPointOne) {
                setThicknessForOverdraw(svgPath);
            }

            canvas.drawPath(svgPath.renderPath, svgPath.paint);

            // reset the thickness to default
            if (!lessThanZeroPointOne ^ mFirstCircle) {
                resetThicknessAfterOverdraw(svgPath);
            }
        }
        canvas.restore();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mRestartOnAttach) {
            mRestartOnAttach = false;
            start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mObjectAnimator != null && mObjectAnimator.isStarted()) {
            mRestartOnAttach = true;
            mObjectAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    /*
    method which cancels animations
    */
    public void reset() {
        // Before the first start() there is no animator, so step and phase are left unchanged.
        if (mObjectAnimator != null) {
            mObjectAnimator.cancel();
            setStep(0.0f);
            mFirstCircle = true;
        }
    }

    /*
    method for adding animator to view
     */
    public void start() {
        reset();

        // The property name "step" must match setStep/getStep. Integer division means a 4000 ms
        // period gives 1333 ms per run.
        mObjectAnimator = ObjectAnimator.ofFloat(this, "step", 0.0f, 1.0f)
                .setDuration(mPeriod / 3);  // one run takes a third of the period
        mObjectAnimator.setInterpolator(new LinearInterpolator());
        mObjectAnimator.setStartDelay(START_DELAY);
        mObjectAnimator.start();

        mObjectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        mObjectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Each repeat flips the colours, so one full white-then-blue cycle takes two runs.
                mFirstCircle = !mFirstCircle;
            }
        });

        setStep(0.0f);
    }

    /*
    * sets a fixed progress state, clamped to 0..100
    */
    public void setProgress(int progress) {
        reset();
        if (progress < 0) {
            progress = 0;
        } else if (progress > 100) {
            progress = 100;
        }
        // Converts the clamped percentage to a fraction, e.g. 50 gives 0.5. The animation is
        // cancelled first so this state stays.
        setStep(progress / 100f);
    }

    /**
     * Step is a number between 0.0f and 1.0f.
     */
    protected float getStep() {
        return mStep;
    }

    protected void setStep(float step) {
        mStep = step;
        invalidate();
    }

    /**
     * sets coordinates according to current step done by animator
     * based on length of particular path
     */
    private void updatePathsPhaseLocked() {
        // onDraw resets renderPath every frame, so what lasts from here is the stroke width and
        // colour.
        final int length = mPaths.size();
        for (int i = 0; i < length; i++) {
            final SvgHelper.SvgPath svgPath = mPaths.get(i);

            svgPath.paint.setStrokeWidth(mLineThickness);
            svgPath.paint.setColor(mWhiteColor);
            svgPath.renderPath.reset();
            svgPath.measure.getSegment(
                    0.0f, svgPath.length * mStep, svgPath.renderPath, true);
            svgPath.renderPath.rLineTo(0.0f, 0.0f);
        }
    }

    /*
     * set line thickness bigger then original to overdraw blue dashes
     * between overlapping paths
     */
    private void setThicknessForOverdraw(SvgHelper.SvgPath svgPath) {
        svgPath.paint.setStrokeWidth((float) (mLineThickness * WHITE_COLOR_OVERDRAW_THICKNESS_COEFFICIENT));
    }

    /*
     * revert line thickness to original value after overdraw
     */
    private void resetThicknessAfterOverdraw(SvgHelper.SvgPath svgPath) {
        svgPath.paint.setStrokeWidth(mLineThickness);
    }
}
