/*
 * Hosts one SliderIndicator child that draws a row of dots, one per page, darkening the dot at
 * mCurrent. A touch on a dot calls snapToScreen on the bound ViewFlow. Callers set the count with
 * setItems, bind with setViewFlow, and move the highlight with indicate, fullIndicate or
 * setCurrentItem. mCurrent lives in the outer view and is read by the inner view's draw.
 * Visibility changes through setAutoHide, hide, show and onAnimationEnd.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.selrovik.wd2go.util.Log;

/**
 * PageIndicator to show a indicator for a ViewFlow.
 * 
 * An XML definition could be like this to show a slider below the ViewFlow:
 * 
 * <pre>
 *          &lt;com.selrovik.wd2go.ui.widget.ViewFlowPageIndicator
 *              android:id="@+id/viewFlowIndic"
 *              android:layout_width="fill_parent"
 *              android:layout_height="10dip"
 *              android:padding="3dip" /&gt;
 * </pre>
 */
public class ViewFlowPageIndicator extends ViewGroup implements
		Animation.AnimationListener {

	/**
	 * Slider indicator Type
	 */
	public static final int INDICATOR_TYPE_SLIDER_TOP = 2;
	/**
	 * Slider indicator on Bottom Type
	 */
	public static final int INDICATOR_TYPE_SLIDER_BOTTOM = 3;

	private static final String TAG = Log
			.getTag(ViewFlowPageIndicator.class);

	/**
	 * The drawing uses SliderIndicator.mTotalItems, which starts at 5, so this count has no
	 * visible effect until setItems pushes it down.
	 */
	private int mItems = 3;

	private View mIndicator;

	private int mCurrent = 0;
	private ViewFlow mViewFlow;
	/**
	 * Milliseconds before mAutoHide runs; a negative value stops the posting and lets show() make
	 * the view visible.
	 */
	private int mVisibleTime = 300;
	LayoutParams mLayoutParams;

	private Handler mHandler = new Handler();

	private Runnable mAutoHide = new Runnable() {

		@Override
		public void run() {
		}

	};

	public ViewFlowPageIndicator(Context context) {
		super(context);
		initIndicator(context);
	}

	public ViewFlowPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		initIndicator(context);
	}

	public ViewFlowPageIndicator(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initIndicator(context);
	}

	private void initIndicator(Context context) {
		// setType calls this again on a fresh slider, so its dot count resets to 5 and setItems
		// must be called again.
		mIndicator = new SliderIndicator(context);
		addView(mIndicator);

	}

	/**
	 * Set the number of pages that should be represented by the indicator
	 * 
	 * @param count
	 */
	public void setItems(int count) {
		this.mItems = count;
		SliderIndicator si = (SliderIndicator) mIndicator;
		si.setTotalItems(mItems);
		mIndicator.invalidate();
	}

	/**
	 * Binds the indicator to the viewflow.
	 * 
	 * @param view
	 */
	public void setViewFlow(ViewFlow view) {
		this.mViewFlow = view;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		 mIndicator.measure(getWidth(), SliderIndicator.INDICATOR_HEIGHT);
	
		// The height is forced to exactly INDICATOR_HEIGHT (40 px), whatever the XML layout asks
		// for.
		super.onMeasure(
				widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(SliderIndicator.INDICATOR_HEIGHT,
						MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		if (mLayoutParams == null) {
			mLayoutParams = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		mIndicator.measure(getWidth(),
				SliderIndicator.INDICATOR_HEIGHT);

		mIndicator.setLayoutParams(mLayoutParams);
		mIndicator.layout(0, 0, getWidth(),
				SliderIndicator.INDICATOR_HEIGHT);

	}

	/**
	 * Use this method to tell the indicator to update the display.
	 * 
	 * @param h
	 *            Normalized horizontal scroll-position offset. Equals to
	 *            scroll-offset divided by item-width.
	 */
	public void indicate(float h) {
		setVisibility(View.VISIBLE);
		mIndicator.invalidate();
		mHandler.removeCallbacks(mAutoHide);
		if (mVisibleTime > 0) {
			mHandler.postDelayed(mAutoHide, mVisibleTime);
		}
		// invalidate only schedules a redraw, so the draw sees this value. Example: mItems 3 and h
		// 0.4 give round(1.2) = 1.
		this.mCurrent = Math.round((float) mItems * h);
	}

	/**
	 * No invalidate here, so the new dot shows on the next redraw.
	 */
	public void fullIndicate(int current) {
		setVisibility(View.VISIBLE);
		mHandler.removeCallbacks(mAutoHide);
		if (mVisibleTime > 0) {
			mHandler.postDelayed(mAutoHide, mVisibleTime);
		}
		this.mCurrent = current;
	}

	public void setType(int type) {
		// Any type other than INDICATOR_TYPE_SLIDER_BOTTOM gets TOP gravity; the gravity only
		// applies when the parent is a FrameLayout.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				getLayoutParams());
		if (type == INDICATOR_TYPE_SLIDER_BOTTOM) {
			lp.gravity = Gravity.BOTTOM;
		} else {
			lp.gravity = Gravity.TOP;
		}
		this.setLayoutParams(lp);
		removeView(mIndicator);
		initIndicator(getContext());
	}

	public void setAutoHide(boolean set) {
		if (set) {
			mVisibleTime = 300;
			this.setVisibility(View.INVISIBLE);
		} else {
			mVisibleTime = -1;
			this.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void invalidate() {
		super.invalidate();
		// mIndicator is null until initIndicator runs in the constructor.
		if (mIndicator != null) {
			mIndicator.invalidate();
		}
	}

	public void setCurrentItem(int current) {

		this.mCurrent = current;
	}

	private class SliderIndicator extends View implements
			View.OnTouchListener {
		private Paint mPaint;

		private int mTotalItems = 5;

		private int displayRadius = 6;

		private int touchRadius = 30;

		public static final int INDICATOR_HEIGHT = 40;

		public SliderIndicator(Context context) {
			super(context);
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			setOnTouchListener(this);
		}

		@Override
		public void draw(Canvas canvas) {
			super.draw(canvas);

			// Dots spread across the middle third of the width. Example: width 300 and 3 items
			// give padding 100/4 = 25 and centres at x 125, 150 and 175, all at y 20.
			int mDisplayWitdh = getWidth() / 3;

			int padding = mDisplayWitdh / (mTotalItems + 1);
			int offset = mDisplayWitdh;
			for (int i = 0; i < mTotalItems; i++) {
				if (i == mCurrent) {
					mPaint.setColor(Color.DKGRAY);
				} else {
					mPaint.setColor(Color.LTGRAY);
				}
				canvas.drawCircle(offset + (padding * (i + 1)),
						INDICATOR_HEIGHT / 2, displayRadius, mPaint);
			}
		}

		public void setTotalItems(int total) {
			mTotalItems = total;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// On UP or MOVE, the first dot whose centre lies within touchRadius (30 px) of x wins.
			// With padding 25 the ranges overlap, so x = 140 picks dot 0 (95 to 155). Every event
			// returns true, including DOWN, so later MOVE and UP events keep arriving.
			if ((event.getAction() == MotionEvent.ACTION_UP)
					|| (event.getAction() == MotionEvent.ACTION_MOVE)) {
				int mDisplayWitdh = getWidth() / 3;

				int padding = mDisplayWitdh / (mTotalItems + 1);
				int offset = mDisplayWitdh;
				for (int i = 0; i < mTotalItems; i++) {
					int x = offset + (padding * (i + 1));
					Log.i(TAG, String.format("page %d cx=%d", i, x));
					if ((event.getX() >= (x - touchRadius))
							&& (event.getX() <= (x + touchRadius))) {
						Log.i(TAG, "scroll to screen" + i);
						if(mViewFlow!=null){
						mViewFlow.snapToScreen(i);
						};
						return true;
					}
				}
				return true;
			}
			return true;

		}

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		this.setVisibility(INVISIBLE);
	}

	public void hide() {
		this.setVisibility(View.INVISIBLE);
	}

	public void show() {
		// show has an effect only when auto-hide is off (mVisibleTime < 0).
		if (mVisibleTime < 0) {
			this.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

}
