package com.selrovik.wd2go.ui.widget.photoslideshow;

import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.selrovik.wd2go.ui.widget.CustomRotateAnimation;
import com.selrovik.wd2go.util.MathUtils;

import java.util.LinkedList;

/**
 * Builds the in and out animations for each slideshow mode and listens for the end of pan-and-zoom
 * part1 so that part2 can follow it. Any other mode, PAGECURL included, yields null from
 * getInAnimation and getOutAnimation.
 */
public class AnimationProvider implements Animation.AnimationListener {
	private static final String tag = "AnimationProvider";
	// Slide show effect mode keys
	public static final String PAN_AND_ZOOM = "panAndZoom";
	public static final String FADE = "fade";
	public static final String CUBE = "cube";
	public static final String PAGECURL = "pageCurl";
	public static final String DEFAULT_SLIDESHOW_EFFECT = PAGECURL;

	// Animation durations
	/**
	 * Fade animation duration time.(in millisecond)
	 */
	private static final int DURATION_FADE = 800;
	/**
	 * Cube animation duration the same with fade.
	 */
	private static final int DURATION_CUBE = DURATION_FADE;

	// Animation properties used for both part1 and part2
	private float fromFactor, toFactor;
	// Animation properties used for part2. These are all initialized in part1's
	// initialize() method called first, and used in part2's
	// applyTransformation() method.
	private float mFromXDelta;
	private float mFromYDelta;
	private float mToXDelta;
	private float mToYDelta;

	private int slideshowDuration;
	private int durationPanAndZoom;

	// Pending pan and fade out animations, continuing the movement of the
	// zoomed image of each part1 animation.
	private LinkedList<PanAndFadeOut> panAndFadeOuts = new LinkedList<PanAndFadeOut>();
	private AccelerateDecelerateInterpolator accelerateDecelerateInterpolator;
	// For cube animation
	private int width;
	private int centerY;
	/**
	 * For the panAndZoom animation part2.
	 */
	private View currentView;

	/**
	 * Constructor.
	 */
	public AnimationProvider() {
		setAnimationDurations(5);
		accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
	}

	public void setAnimationDurations(int slideshowDurationSeconds) {
		// Input is in seconds. Pan and zoom part2 runs for at most 5000 ms, for example 3 s gives
		// 3000 ms and 8 s gives 5000 ms.
		slideshowDuration = slideshowDurationSeconds * 1000;

		if (slideshowDuration < 5000) {
			durationPanAndZoom = slideshowDuration;
		} else {
			durationPanAndZoom = 5000;
		}
	}

	public Animation getOutAnimation(String animMode) {
		Animation animation = null;
		if (PAN_AND_ZOOM.equals(animMode)) {
			animation = panAndZoom_Out();
		} else if (FADE.equals(animMode)) {
			animation = fade_Out();
		} else if (CUBE.equals(animMode)) {
			animation = cube_Out();
		}
		return animation;
	}

	public Animation getInAnimation(String animMode) {
		Animation animation = null;
		if (PAN_AND_ZOOM.equals(animMode)) {
			animation = panAndZoom_In_Part1();
		} else if (FADE.equals(animMode)) {
			animation = fade_In();
		} else if (CUBE.equals(animMode)) {
			animation = cube_In();
		}
		return animation;
	}

	/**
	 * For the panAndZoom animation, only part1 need implement this method.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		// Start part2 on the view shortly after part1 ends, so the
		// animation continues without a pause.
		if (currentView != null) {
			// Posted to the view so part2 starts on its UI thread 2 ms later. currentView is
			// checked again because it may be replaced before the runnable runs.
			currentView.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						if (currentView != null) {
							currentView
									.startAnimation(panAndZoom_In_Part2());
						}
					} catch (Exception e) {
						Log.e(tag, "onAnimationEnd", e);
					}
				}
			}, 2);
		}
	}

	/**
	 * Holds the image at the offset where the pan ended while alpha goes from 1 to 0, so the out
	 * animation carries on from the in animation.
	 */
	private class PanAndFadeOut extends Animation {
		private float toXDelta;
		private float toYDelta;

		private PanAndFadeOut(float toXDelta, float toYDelta) {
			this.toXDelta = toXDelta;
			this.toYDelta = toYDelta;
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			t.getMatrix().setTranslate(toXDelta, toYDelta);
			t.setAlpha(1 - interpolatedTime);
		}
	}

	/**
	 * Ken Burns style pan and zoom out.
	 */
	private Animation panAndZoom_Out() {
		Animation res;
		// One entry is queued each time a part1 animation initializes, so in and out animations
		// pair up in FIFO order. An empty queue falls back to the plain fade.
		PanAndFadeOut origfade = panAndFadeOuts.poll();
		if (origfade != null) {
			AnimationSet set = new AnimationSet(true);
			// Fixed at toFactor, the scale part2 ends on, so the outgoing image does not jump in
			// size.
			Animation expand = new ScaleAnimation(toFactor, toFactor, toFactor,
					toFactor, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			set.addAnimation(expand);
			set.addAnimation(origfade);
			set.setDuration(DURATION_FADE);
			set.setFillAfter(true);
			res = set;
		} else {
			// Something went wrong, using the simple fade instead.
			res = fade_Out();
		}
		return res;
	}

	/**
	 * Ken Burns style pan and fade in, part1.
	 */
	private Animation panAndZoom_In_Part1() {
		AnimationSet animSet = new AnimationSet(true);

		Animation origfade = new Animation() {

			@Override
			public void initialize(int width, int height, int parentWidth,
					int parentHeight) {
				super.initialize(width, height, parentWidth, parentHeight);

				// Offsets are random within ±10% of the view size, and the end offset mirrors the
				// start, so the pan crosses the center. Example: width 1000 gives mFromXDelta in
				// [-100, 100], and 60 becomes mToXDelta -60.
				mFromXDelta = MathUtils
						.splitFloat(width * MathUtils.randomFloat(-0.1f, 0.1f));
				mFromYDelta = MathUtils
						.splitFloat(height * MathUtils.randomFloat(-0.1f, 0.1f));

				mToXDelta = -mFromXDelta;
				mToYDelta = -mFromYDelta;

				// The movement of the zoom image continues in the fade out
				// animation
				panAndFadeOuts.add(new PanAndFadeOut(mToXDelta, mToYDelta));
			}

			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				t.getMatrix().setTranslate(mFromXDelta, mFromYDelta);
				t.setAlpha(interpolatedTime);
			}

		};

		// Both factors are drawn from 1.5 to 1.8 independently, so part2 may zoom in or out.
		fromFactor = MathUtils.randomFloat(1.5f, 1.8f);
		toFactor = MathUtils.randomFloat(1.5f, 1.8f);

		Animation origExpand = new ScaleAnimation(fromFactor, fromFactor,
				fromFactor, fromFactor, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);

		animSet.addAnimation(origExpand);
		animSet.addAnimation(origfade);
		animSet.setDuration(DURATION_FADE);
		animSet.setFillAfter(true); // Keep the state

		// Part2 is started from onAnimationEnd once this set ends.
		animSet.setAnimationListener(this);
		return animSet;
	}

	/**
	 * Ken Burns style pan and fade in, part2. This should be called at the end
	 * of part1 animation.
	 */
	private Animation panAndZoom_In_Part2() {
		AnimationSet animSet = new AnimationSet(true);

		// Reads fields written by part1, so it must be built after part1 has initialized. A newer
		// part1 overwrites fromFactor and toFactor.
		Animation zoom = new ScaleAnimation(fromFactor, toFactor, fromFactor,
				toFactor, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animSet.addAnimation(zoom);

		Animation pan = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				float dx = mFromXDelta;
				float dy = mFromYDelta;
				// With equal ends the offset stays fixed and no interpolation is done.
				if (mFromXDelta != mToXDelta) {
					dx = mFromXDelta + ((mToXDelta - mFromXDelta) * interpolatedTime);
				}
				if (mFromYDelta != mToYDelta) {
					dy = mFromYDelta + ((mToYDelta - mFromYDelta) * interpolatedTime);
				}
				t.getMatrix().setTranslate(dx, dy);
			}
		};
		animSet.addAnimation(pan);
		animSet.setDuration(durationPanAndZoom);
		animSet.setFillAfter(true); // Keep the state
		return animSet;
	}

	/**
	 * Cube animations.
	 */
	private Animation cube_Out() {
		AnimationSet animSet = new AnimationSet(true);

		// Pivots on the right edge at mid height while sliding one parent width to the left. width
		// and centerY are 0 until updateWidthAndHeight is called.
		CustomRotateAnimation rotOut = new CustomRotateAnimation(0, -90, width, centerY,
				0.0f, true);
		animSet.addAnimation(rotOut);

		Animation trOut = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		animSet.addAnimation(trOut);
		animSet.setDuration(DURATION_CUBE);
		animSet.setFillAfter(true); // Keep the state
		animSet.setInterpolator(accelerateDecelerateInterpolator);

		return animSet;
	}

	private Animation cube_In() {
		AnimationSet animSet = new AnimationSet(true);

		// Mirrors cube_Out: pivots on the left edge and slides in from one parent width to the
		// right.
		CustomRotateAnimation rotOut = new CustomRotateAnimation(90, 0, 0, centerY, 0.0f,
				false);
		animSet.addAnimation(rotOut);

		Animation trOut = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		animSet.addAnimation(trOut);
		animSet.setDuration(DURATION_CUBE);
		animSet.setFillAfter(true); // Keep the state
		animSet.setInterpolator(accelerateDecelerateInterpolator);

		return animSet;
	}

	/**
	 * Simple fade out animation.
	 */
	public Animation fade_Out() {
		AlphaAnimation alphaOut = new AlphaAnimation(1f, 0f);
		alphaOut.setDuration(DURATION_FADE);
		return alphaOut;
	}

	/**
	 * Simple alpha in animation.
	 */
	public Animation fade_In() {
		AlphaAnimation alphaIn = new AlphaAnimation(0f, 1f);
		alphaIn.setDuration(DURATION_FADE);
		return alphaIn;
	}

	public void updateWidthAndHeight(int width, int height) {
		setWidth(width);
		setHeight(height);
	}

	private void setWidth(int width) {
		this.width = width;
	}

	private void setHeight(int height) {
		// Only half the height is kept, for example 1920 gives a pivot Y of 960.
		centerY = height / 2;
	}

	public void setCurrentView(View currentView) {
		this.currentView = currentView;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// do nothing
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		// do nothing
	}

	public void clearPanAndFadeOuts() {
		panAndFadeOuts.clear();
	}

}
