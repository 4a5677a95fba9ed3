/*
 * Draws thin light-grey divider strips across the display width, one at the top edge of each of
 * itemCount rows. Callers set the row count, and choose whether the first divider is shown,
 * through setItemCount, which also triggers a redraw.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.selrovik.wd2go.R;

public class MoveListViewHelper extends View {
	private Paint paint;
	private float itemHeight;
	private int itemWidth;
	private int itemCount;

	private Context mContext;
	
	private boolean show1st = false;

	public MoveListViewHelper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setParams(context, attrs);
		init(context);
	}

	public MoveListViewHelper(Context context, AttributeSet attrs) {
		super(context, attrs);
		setParams(context, attrs);
		init(context);
	}

	public MoveListViewHelper(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		paint = new Paint();
		mContext = context;
		setClickable(true);
		setLongClickable(true);
		setFocusableInTouchMode(true);
	}

	private void setParams(Context context, AttributeSet attrs) {
		// The one-argument constructor skips this call, but onDraw rereads both values, so that
		// path still draws correctly.
		itemHeight = context.getResources().getDimension(R.dimen.mydevice_item_height);
		itemWidth = context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(paint == null) {
			paint = new Paint();
		}
		paint.setColor(mContext.getResources().getColor(R.color.lightgray));
		float dividerHeight = mContext.getResources().getDimension(R.dimen.list_divider_height);

		// Each strip starts at the top of row i. With row height 60, divider height 1, a count of
		// 3 and show1st false, strips are drawn at y 60 and y 120.
		for (int i = 0; i < itemCount; i++) {
			if( 0==i && !show1st) continue;
			itemHeight=mContext.getResources().getDimension(R.dimen.mydevice_item_height);
			itemWidth=mContext.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
			canvas.drawRect(0, itemHeight * i, itemWidth, itemHeight * i + dividerHeight, paint);
		}
	}

	/**
	 * This overload always shows the divider above the first row.
	 */
	public void setItemCount(int i) {

		show1st = true;

		itemCount = i;
		invalidate();
	}
	
	/**
	 * @param b show first or not
	 */
	public void setItemCount(int i, boolean b) {

		show1st = b;

		itemCount = i;
		invalidate();
	}
	
}
