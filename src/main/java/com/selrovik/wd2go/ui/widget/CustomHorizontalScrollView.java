/*
 * Turns a horizontal scroll view into a pager of equally wide item layouts: on release it snaps to
 * the nearest page, and a fling moves it one page. setFeatureItems builds the single horizontal
 * LinearLayout child, adds one inflated scrollitem layout per list entry, installs the touch
 * listener and then creates the gesture detector. The touch listener offers each event to the
 * detector first and snaps only when no fling was claimed. Both paths read and write
 * mActiveFeature, the shared page index. setFeatureItems must run once before touches arrive,
 * because the listener uses mGestureDetector and the fling handler uses mItems.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.selrovik.wd2go.R;

import java.util.ArrayList;

public class CustomHorizontalScrollView extends HorizontalScrollView {

	private ArrayList<?> mItems = null;
	/**
	 * Index of the page the view last scrolled to; page i starts at scrollX = i * view width.
	 */
	private int mActiveFeature = 0;

	private GestureDetector mGestureDetector;

	/**
	 * Minimum horizontal travel in pixels between the fling's down and up events.
	 */
	private static final int SWIPE_MIN_DISTANCE = 5;
	/**
	 * Minimum horizontal fling speed in pixels per second, compared against the absolute
	 * velocityX.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;

	public CustomHorizontalScrollView(Context context) {
		super(context);
	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setFeatureItems(ArrayList<?> items) {

		LinearLayout internalWrapper = new LinearLayout(getContext());
		internalWrapper.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		internalWrapper.setOrientation(LinearLayout.HORIZONTAL);
		// A HorizontalScrollView accepts only one direct child, so a second call would fail here.
		addView(internalWrapper);

		this.mItems = items;

		// Add the items to the HorizontalScrollView
		for (int i = 0; i < items.size(); i++) {
			// Only the list's size is used; the elements themselves are not bound to the inflated
			// layouts.
			LinearLayout featureLayout = (LinearLayout) View.inflate(getContext(), R.layout.scrollitem, null);

			internalWrapper.addView(featureLayout);
		}

		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// If the user swipes
				if (mGestureDetector.onTouchEvent(event)) {
					return true;
				}
				else {
					// Get the width of a view (they are all the same width)
					if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						int scrollX = getScrollX();
						// v is this scroll view, so each page is taken to be as wide as the view
						// itself.
						int featureWidth = v.getMeasuredWidth();
						// Rounds to the nearest page: width 400 and scrollX 650 gives
						// (650+200)/400 = 2, so it scrolls to 800; scrollX 590 gives 790/400 = 1,
						// so it scrolls to 400.
						mActiveFeature = ((scrollX + (featureWidth / 2)) / featureWidth);
						int scrollTo = mActiveFeature * featureWidth;
						smoothScrollTo(scrollTo, 0);
						return true;
					}
					else {
						return false;
					}
				}
			}
		});

		mGestureDetector = new GestureDetector(new MyGestureDetector());
	}

	// Using the concept of "velocity"
	// from the "physics" of motion
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// Right to left
				if (((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE) && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) { 
					// Get the width of the view
					int featureWidth = getMeasuredWidth();
					// Set the activeFeature to the next feature
					mActiveFeature = ((mActiveFeature < (mItems.size() - 1)) ? mActiveFeature + 1 : mItems.size() - 1);
					smoothScrollTo(mActiveFeature * featureWidth, 0);
					return true;
				}
				// Left to right
				else if (((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE) && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) { 
					// Get the width of the view
					int featureWidth = getMeasuredWidth();
					// Set the activeFeature to the previous feature
					mActiveFeature = ((mActiveFeature > 0) ? mActiveFeature - 1 : 0);
					smoothScrollTo(mActiveFeature * featureWidth, 0);
					return true;
				}
			} catch (Exception e) {
				// Any exception is logged and the method falls through to false, so the touch
				// listener then snaps instead.
				Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
			}
			return false;
		}
	}
}
