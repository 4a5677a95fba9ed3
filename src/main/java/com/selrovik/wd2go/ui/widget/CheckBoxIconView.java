/*
 * Draws a checkbox icon that slides in from the left when the view enters edit status and slides
 * out when it leaves, by changing its own measured width. setStatus records the new status and
 * then either jumps straight to the final size or posts mMoveTask. On each handler pass that task
 * steps the width and offset by STEP_MOVE and calls requestLayout until a bound is passed, while
 * onDraw turns offset into the icon's x position. Both icon bitmaps are static, so every instance
 * shares them, and setCheckBoxIcon picks which one is drawn.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>
 * 选择按钮动画类
 * </p>
 */
public class CheckBoxIconView extends View {


    /** 编辑状态标志 */
    public static final int STATUS_EDIT = 0x0004;
    /** 非编辑状态标志 */
    public static final int STATUS_UNEDIT = 0;

    /**
     * Shared by all instances; getCheckBoxIcon reloads both whenever either one is null or
     * recycled.
     */
    private static Bitmap mSelectedCheckBoxIcon;
    private static Bitmap mUnSelectedCheckBoxIcon;

    private Rect mTgtRect;
    private Rect mSrcRect;
    private Paint mPaint;

    /**
     * Bit flags; only the STATUS_EDIT bit is tested, by isEditable.
     */
    private int mcurrentStatus;
    /**
     * Sizes reported from onMeasure; mMoveTask steps mMeasureWidth during the slide, which is what
     * makes the layout grow or shrink.
     */
    private int mMeasureWidth;
    private int mMeasureHeight;
    private int mOldStatus;

    private final AtomicBoolean mIsGridView = new AtomicBoolean(false);
    private final AtomicBoolean mMoving = new AtomicBoolean(false);

    /**
     * Created on the constructing thread, so each posted mMoveTask step runs on that thread's
     * looper.
     */
    private final Handler mHandler = new Handler() {
    };
    /**
     * 偏移量
     */
    private int offset = 0;

    /**
     * X at which onDraw places the icon: 0 shows it fully, and minus the icon width puts it wholly
     * left of the view.
     */
    private int startX = 0;
    /**
     * 每次移动步进
     */
    public static final int STEP_MOVE = 6;

    private boolean mSelect = false;

    /**
     * Each run compares the current width with the target width computed when the animation
     * started. The direction comes from the live status, so a setStatus call during the slide
     * reverses it. With a 40-pixel icon, expanding goes 0, 6, ..., 36, 42, then clamps to 40 and
     * stops; collapsing mirrors this down past 0.
     */
    private Runnable mMoveTask = new Runnable() {
        @Override
        public void run() {
            int tgtWidth = mTgtRect.width();
            mMoving.set(mMeasureWidth != tgtWidth);
            requestLayout();
            if (mMoving.get()) {
                if (isEditable()) {
                    mMeasureWidth += STEP_MOVE;
                    offset += STEP_MOVE;
                    if (mMeasureWidth > getCheckBoxIcon().getWidth()) {
                        mMeasureWidth = getCheckBoxIcon().getWidth();
                        mMoving.set(false);
                        startX = 0;
                        offset = getCheckBoxIcon().getWidth();
                        invalidate();
                        return;
                    }
                } else {
                    mMeasureWidth -= STEP_MOVE;
                    offset -= STEP_MOVE;
                    if (mMeasureWidth < 0) {
                        mMeasureWidth = 0;
                        mMoving.set(false);
                        offset = 0;
                        // Leaves the icon parked fully off the left edge once collapsed.
                        startX = -getCheckBoxIcon().getWidth();
                        invalidate();
                        return;
                    }
                }
                // Reposting instead of looping gives one step per message, so layout and drawing
                // can run between steps.
                mHandler.post(this);
            } else {
                mMoving.set(false);
                invalidate();
            }
        }
    };

    public CheckBoxIconView(Context context) {
        super(context);
        init(context);
    }

    public CheckBoxIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Same as the field default, which the one-argument constructor relies on.
        mcurrentStatus = STATUS_UNEDIT;
        init(context);
    }

    public CheckBoxIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context) {
        // mcurrentStatus is still STATUS_UNEDIT here, so the view starts with width 0 and the
        // icon's height.
        Rect rect = caculateMeasure(mcurrentStatus);
        mMeasureWidth = rect.width();
        mMeasureHeight = rect.height();
        mPaint = new Paint();
        if (mSelectedCheckBoxIcon == null || mSelectedCheckBoxIcon.isRecycled() || mUnSelectedCheckBoxIcon == null || mUnSelectedCheckBoxIcon.isRecycled()) {
            try {
                mSelectedCheckBoxIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.check_box_checked);
                mUnSelectedCheckBoxIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.check_box_unchecked_selector);
            } catch (Exception e) {
                // A decode failure is only logged at info level, and the bitmap fields keep their
                // previous values.
                Log.i(CheckBoxIconView.class.getName(), e.getMessage(), e);
            }
        }
    }

    /**
     *
     * set this view's content status
     *
     * @param status to be set
     * @param animated true if enable animaion when set status, false if has
     *            none.
     */
    public void setStatus(int status, boolean animated) {
        // An unchanged status returns early, so repeated calls neither restart nor interrupt a
        // slide.
        if (mcurrentStatus == status) {
            return;
        }
        this.mOldStatus = mcurrentStatus;
        this.mcurrentStatus = status;
        if (mMoving.get()) {
            // 正在动画中，直接退出，把状态交由动画处理
            return;
        }
        if (animated) {
            // Starts from the old status's width and aims at the new one; an unedited-to-edit
            // change runs from 0 to the icon width.
            mSrcRect = caculateMeasure(mOldStatus);
            mMeasureWidth = mSrcRect.width();
            mMeasureHeight = mSrcRect.height();
            mTgtRect = caculateMeasure(mcurrentStatus);
            mHandler.post(mMoveTask);
        } else {
            // Without animation the size jumps; the unedited case measures 0 by 0, unlike init,
            // which keeps the icon's height.
            if (status == STATUS_EDIT) {
                mMeasureWidth = getCheckBoxIcon().getWidth();
                mMeasureHeight = getCheckBoxIcon().getHeight();
                startX = 0;
            } else {
                mMeasureWidth = 0;
                mMeasureHeight = 0;
                startX = 0;
            }
            requestLayout();
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the wanted size unless the parent's spec is EXACTLY or a smaller
        // AT_MOST limit.
        int width = resolveSize(mMeasureWidth, widthMeasureSpec);
        int height = resolveSize(mMeasureHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // An offset outside 0 to the icon width is reset to the full width, which shows the whole
        // icon.
        if (offset < 0 || offset > getCheckBoxIcon().getWidth()) {
            offset = getCheckBoxIcon().getWidth();
        }
        if (mMoving.get()) {
            // While sliding, x = offset - icon width; with a 40-pixel icon and offset 12 the icon
            // is drawn at -28, so only its right 12 pixels show.
            startX = offset - getCheckBoxIcon().getWidth();
        }
        canvas.drawBitmap(getCheckBoxIcon(), startX, 0, mPaint);
    }

    /**
     * Ignored unless the view is editing; when it applies, the chosen icon is drawn at x 0.
     */
    public void setCheckBoxIcon(boolean isSelected) {
        if (isEditable()) {
            this.mSelect = isSelected;
            startX = 0;
            invalidate();
        }
    }

    /**
     * Returns the checked bitmap when mSelect is set and the unchecked one otherwise, reloading
     * both first if either is missing or recycled.
     */
    private synchronized Bitmap getCheckBoxIcon() {
        if (mSelectedCheckBoxIcon == null || mSelectedCheckBoxIcon.isRecycled() || mUnSelectedCheckBoxIcon == null || mUnSelectedCheckBoxIcon.isRecycled()) {
            try {
                mSelectedCheckBoxIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.check_box_checked);
                mUnSelectedCheckBoxIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.check_box_unchecked_selector);
            } catch (Exception e) {
                Log.i(CheckBoxIconView.class.getName(), e.getMessage(), e);
            }
        }
        if (mSelect) {
            return mSelectedCheckBoxIcon;
        }
        return mUnSelectedCheckBoxIcon;
    }

    /**
     * Height is always the icon's; width is the icon's only when the status has the edit bit,
     * otherwise 0.
     */
    private Rect caculateMeasure(int status) {
        int width = getCheckBoxIcon().getWidth();
        int height = getCheckBoxIcon().getHeight();
        if (!isEditable(status)) {
            width = 0;
        } else {
            width = width * 1;
        }
        return new Rect(0, 0, width, height);
    }

    public int getStatus() {
        return mcurrentStatus;
    }

    public void setStatus(int status) {
        setStatus(status, false);
    }

    public synchronized boolean isEditable() {
        return isEditable(mcurrentStatus);
    }

    /**
     * 0x0004 and 0x0005 both count as editing; 0 does not.
     */
    static boolean isEditable(int status) {
        return (status & STATUS_EDIT) != 0;
    }

    public void setIsGridView(boolean isGV) {
        mIsGridView.set(isGV);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // A non-null listener makes the view clickable through View; passing null here also clears
        // clickability, so the view stops taking clicks.
        super.setOnClickListener(l);
        if (l == null && isClickable()) {
            setClickable(false);
        }
    }
}
