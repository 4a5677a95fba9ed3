/*
 * Flips a file icon between two stacked ImageViews, children 0 and 1 of the given layout, with a
 * two-stage rotation around the layout's centre. applyRotation turns the layout through the first
 * quarter. When that ends, DisplayNextView posts SecondStageAnimation, which swaps the visible
 * child, turns through the next quarter and finally clears isAnimating. Clicks on either child go
 * to MyDeviceActivity with the file and activity last passed to the setters, and are ignored while
 * a flip runs. doRotate, updateSelected, isShowed and reset require both children to exist.
 */
package com.selrovik.wd2go.ui.widget;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.Log;

public class RotateView implements View.OnClickListener {
	private static final String TAG = Log.getTag(RotateView.class);
	private static final int DEFALUT_DURATION = 100;
	/**
	 * A status above -1 ends with child 1 shown; -1 ends with child 0 shown, as tested in
	 * SecondStageAnimation.
	 */
	private static final int ROTATE_ONE = 0;
	private static final int ROTATE_TOW = -1;
	/**
	 * True from the start of the first stage until the second stage ends; it blocks clicks and new
	 * flips from updateSelected and reset.
	 */
	private volatile boolean isAnimating;
	private ViewGroup layout;
	private ImageView mFirstView;
	private ImageView mSecondView;
	private MyDeviceActivity mActivity;
	private View mRootView;
	private WdFile mWdFile;
	private WdActivity mWdActivity;

	public RotateView(MyDeviceActivity activity, View rootView, ViewGroup layout) {
		try {
			this.mActivity = activity;
			this.mRootView = rootView;
			this.layout = layout;
			// Keeps the children's drawing cache for animation, so the rotating layout is not
			// re-rendered each frame.
			this.layout.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
			this.mFirstView = (ImageView) layout.getChildAt(0);
			if (this.mFirstView != null) {
				this.mFirstView.setOnClickListener(this);
			}
			this.mSecondView = (ImageView) layout.getChildAt(1);
			if (this.mSecondView != null) {
				this.mSecondView.setOnClickListener(this);
			}
		} catch (Exception e) {
			Log.e(TAG, "create RotateView exception ", e);
		}

	}

	/**
	 * Detaches only the second child's listener; the first child still forwards clicks.
	 */
	public void reSetListener() {
		if (mSecondView != null) {
			mSecondView.setOnClickListener(null);
		}
	}

	public void onClick(View v) {
		try {
			if (!isAnimating)
				mActivity.onFileIconClick(mRootView, mWdFile, mWdActivity);
		} catch (Exception e) {
			Log.e(TAG, "onClick exeption ", e);
		}
	}

	public void setWdFile(WdFile wdFile) {
		this.mWdFile = wdFile;
	}

	public void setWdActivity(WdActivity wdActivity) {
		this.mWdActivity = wdActivity;
	}

	/**
	 * The direction follows the current visibility, not open. If child 0 is hidden, the layout
	 * turns 180 to 270 and returns to child 0; otherwise it turns 0 to 90 toward child 1.
	 */
	public void doRotate(boolean open) {
		if (mFirstView.getVisibility() != View.VISIBLE) {
			applyRotation(ROTATE_TOW, 180, 270, DEFALUT_DURATION);
		} else {
			applyRotation(ROTATE_ONE, 0, 90, DEFALUT_DURATION);
		}
	}

	/**
	 * A duration of 0 makes the swap instant. The call is skipped when the requested child is
	 * already showing or a flip is running, so an update made mid-flip is dropped.
	 */
	public void updateSelected(boolean showTick) {
		if (showTick) {
			if (mSecondView.getVisibility() != View.VISIBLE && !isAnimating)
				applyRotation(ROTATE_ONE, 0, 90, 0);
		} else {
			if (mFirstView.getVisibility() != View.VISIBLE && !isAnimating)
				applyRotation(ROTATE_TOW, 180, 270, 0);
		}
	}
	
	public boolean isShowed(){
		return mSecondView.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Snaps back to child 0 instantly unless it is already showing or a flip is running.
	 */
	public void reset(){
		if (mFirstView.getVisibility() != View.VISIBLE && !isAnimating)
			applyRotation(ROTATE_TOW, 180, 270, 0);
	}

	private void applyRotation(int rotateStatus, float start, float end, int duaration) {
		// Find the center of image
		final float centerX = layout.getWidth() / 2.0f;
		final float centerY = layout.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final CustomRotateAnimation rotation = new CustomRotateAnimation(start, end, centerX, centerY, -1, true);
		rotation.setDuration(duaration);
		// fillAfter holds the end angle, 90 or 270, until the second stage replaces the animation.
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(rotateStatus, duaration));
		isAnimating = true;
		layout.startAnimation(rotation);
	}

	private final class DisplayNextView implements Animation.AnimationListener {
		private final int mRotateStatus;
		private final int mDuration;

		private DisplayNextView(int rotateStatus, int duration) {
			mRotateStatus = rotateStatus;
			mDuration = duration;
		}

        public void onAnimationStart(Animation animation) {
        }

		@Override
        public void onAnimationEnd(Animation animation) {
            // Posting runs the second stage on a later pass of the UI loop, not inside the end
            // callback of the first animation.
            layout.post(new SecondStageAnimation(mRotateStatus, mDuration));
        }

        public void onAnimationRepeat(Animation animation) {
        }
	}

	private final class SecondStageAnimation implements Runnable {
		private final int mRotateStatus;
		private final int mDuration;

		public SecondStageAnimation(int rotateStatus, int duration) {
			mRotateStatus = rotateStatus;
			mDuration = duration;
		}

		public void run() {
			float centerX = layout.getWidth() / 2.0f;
			float centerY = layout.getHeight() / 2.0f;
			CustomRotateAnimation rotation;
			// Example: ROTATE_ONE (0) hides child 0, shows child 1 and turns 90 to 180; ROTATE_TOW
			// (-1) shows child 0 and turns 270 to 360.
			if (mRotateStatus > -1) {
				mFirstView.setVisibility(View.GONE);
				mSecondView.setVisibility(View.VISIBLE);
				rotation = new CustomRotateAnimation(90, 180, centerX, centerY, -1, false);
			} else {
				mSecondView.setVisibility(View.GONE);
				mFirstView.setVisibility(View.VISIBLE);
				rotation = new CustomRotateAnimation(270, 360, centerX, centerY, -1, false);
			}

			rotation.setDuration(mDuration);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
			rotation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// isAnimating is cleared only here, so clicks and instant swaps resume only
					// after both stages finish.
					isAnimating = false;
					layout.invalidate();
				}
			});
			layout.startAnimation(rotation);
		}
	}
}
