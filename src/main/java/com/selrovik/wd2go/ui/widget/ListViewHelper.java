/*
 * Draws horizontal divider strips across the full display width, one at the bottom edge of each
 * whole row that fits in a given visible height. setDrawInfo supplies the row height, the visible
 * height and the divider colour, and onDraw paints from them.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selrovik.wd2go.R;

public class ListViewHelper extends View {
	private Paint paint;
	private float itemHeight;
	private float itemWidth;
	private Context mContext;
	private int height;

	/**
	 * Stays 0, which is fully transparent as an ARGB colour, until setDrawInfo loads the divider
	 * colour.
	 */
	private volatile int color;

	public ListViewHelper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setParams(context, attrs);
		init(context);
	}

	public ListViewHelper(Context context, AttributeSet attrs) {
		super(context, attrs);
		setParams(context, attrs);
		init(context);
	}

	public ListViewHelper(Context context) {
		super(context);
		setParams(context, null);
		init(context);
	}

	int totalVisibleHeight;

	private void init(Context context) {
		mContext = context;
		paint = new Paint();
		setClickable(true);
		setLongClickable(true);
		setFocusableInTouchMode(true);
	}

	private void setParams(Context context, AttributeSet attrs) {
		itemWidth = getContext().getApplicationContext().getResources()
				.getDisplayMetrics().widthPixels;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float dividerHeight = getContext().getResources().getDimensionPixelSize(R.dimen.list_divider_height);
		// Starting one divider height above zero makes each strip end on a row boundary. With
		// itemHeight 100, dividerHeight 2 and height 350, three strips cover 98–100, 198–200 and
		// 298–300.
		float top = -dividerHeight;
		paint.setColor(color);
		// Only whole rows get a divider. The cast truncates itemHeight, so setDrawInfo must be
		// called with itemH of at least 1 before the first draw.
		for (int itemCount = height / (int) itemHeight; itemCount > 0; itemCount--) {
			top += itemHeight;
			canvas.drawRect(0, top, itemWidth, top + dividerHeight, paint);
		}
	}

	// 设置数据显示所需参数
	public void setDrawInfo(float itemH, int visibleH) {
		itemHeight = itemH;
		height = visibleH;
		color = mContext.getResources().getColor(R.color.listview_divider_color);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false passes every touch on to the views beneath, despite the clickable flags
		// set in init.
		return false;
	}
}
