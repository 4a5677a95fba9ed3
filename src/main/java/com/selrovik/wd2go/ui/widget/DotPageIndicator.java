/*
 * Draws mPageCount evenly spaced circles centred across its width, the current one white and the
 * rest gray. The pager listener calls update the current page and scroll offset, and onDraw lights
 * the dot of whichever page is more than half in view. The height is fixed at 12dp plus padding.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one a page, the current one filled. The page owner forwards its pager's page
 * changes to it.
 */
public class DotPageIndicator extends View implements ViewPager.OnPageChangeListener {
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected int mPageCount;
    protected int mCurrentPage;
    protected float mPageOffset;

    public DotPageIndicator(Context context) {
        this(context, null);
    }

    public DotPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes the page count from the pager's adapter unless setPageCount gave it (a pager going
     * round its pages reports a huge count).
     */
    public void setViewPager(ViewPager viewPager) {
        // A count that is already non-zero is kept, so a later pager does not replace it.
        if (mPageCount == 0 && viewPager.getAdapter() != null) {
            mPageCount = viewPager.getAdapter().getCount();
        }
        mCurrentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public void setPageCount(int count) {
        mPageCount = count;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        mPageOffset = 0;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            mPageOffset = 0;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 12dp plus vertical padding, e.g. 24px plus padding at density 2; the width takes what
        // the parent offers.
        int height = (int) (12 * getResources().getDisplayMetrics().density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no count nothing is drawn, which also keeps the modulo below from dividing by zero.
        if (mPageCount <= 0) {
            return;
        }
        float radius = 3 * getResources().getDisplayMetrics().density;
        float gap = radius * 4;
        // Centres the row: 3 dots at density 2 give radius 6 and gap 24, so there are 48px between
        // the first and last centres, and in a 200px view the first dot sits at x 76.
        float startX = (getWidth() - gap * (mPageCount - 1)) / 2f;
        float cy = getHeight() / 2f;
        // Past half the drag the next dot lights. The modulo wraps the last page back to dot 0 and
        // folds positions from a looping pager onto the dots, e.g. position 7 with 3 dots lights
        // dot 1.
        int current = (mPageOffset > 0.5f ? mCurrentPage + 1 : mCurrentPage) % mPageCount;
        for (int i = 0; i < mPageCount; i++) {
            mPaint.setColor(i == current ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(startX + gap * i, cy, radius, mPaint);
        }
    }
}
