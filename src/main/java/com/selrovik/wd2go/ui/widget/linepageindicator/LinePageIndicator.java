/*
 * Draws one gray line per page in a centred row. A white line then goes over the row at the
 * current page plus the scroll offset, so the highlight slides during a swipe.
 */
package com.selrovik.wd2go.ui.widget.linepageindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.selrovik.wd2go.ui.widget.DotPageIndicator;

/**
 * A row of short lines, one a page; the current line is highlighted and follows the scroll.
 */
public class LinePageIndicator extends DotPageIndicator {

    public LinePageIndicator(Context context) {
        super(context);
    }

    public LinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPageCount <= 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float lineWidth = 12 * density;
        float gap = 4 * density;
        mPaint.setStrokeWidth(2 * density);
        // The row spans count*(line+gap) minus one trailing gap. Example: 3 pages at density 1
        // span 44 px, so on a 100 px view the row starts at 28.
        float startX = (getWidth() - (lineWidth + gap) * mPageCount + gap) / 2f;
        float y = getHeight() / 2f;
        mPaint.setColor(Color.GRAY);
        for (int i = 0; i < mPageCount; i++) {
            float x = startX + i * (lineWidth + gap);
            canvas.drawLine(x, y, x + lineWidth, y, mPaint);
        }
        // The modulo keeps the highlight in the row when the current page is the count or more. An
        // offset of 0.5 puts it halfway to the next line.
        float x = startX + ((mCurrentPage % mPageCount) + mPageOffset) * (lineWidth + gap);
        mPaint.setColor(Color.WHITE);
        canvas.drawLine(x, y, x + lineWidth, y, mPaint);
    }
}
