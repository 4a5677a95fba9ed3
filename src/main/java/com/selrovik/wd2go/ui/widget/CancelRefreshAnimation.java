/*
 * Animates a view over 500 ms by scaling it horizontally about its center, keeping the final frame
 * once it ends.
 */
package com.selrovik.wd2go.ui.widget;

import android.graphics.Matrix;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class CancelRefreshAnimation extends Animation {
	
	private int centerX = 0;
	private int centerY = 0;
	
	public CancelRefreshAnimation() {
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		setDuration(500);
		setFillAfter(true);
		// The pivot comes from the view's own size, so scaling is centered on its middle.
		centerX = width / 2;
		centerY = height / 2;
		setInterpolator(new AccelerateDecelerateInterpolator());
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		final Matrix matrix = t.getMatrix();
		// Stretch horizontally, then collapse to zero width
		if (interpolatedTime < 0.8f) {
			// Width grows from 1.01 times at the start to 1.51 times at 0.8.
			float invert = 1f + 0.625f * interpolatedTime;
			matrix.preScale(invert + 0.01f, 1.0f, centerX, centerY);
		} else {
			// At 0.8 this gives 1.5, close to where the first branch stops, and it reaches 0 at
			// 1.0.
			matrix.preScale(7.5f * (1 - interpolatedTime), 1.0f, centerX, centerY);
		}
	}
}
