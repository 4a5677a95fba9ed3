/*
 * Connects the slide show loop to a PhotoAutoAnimationView and to settings kept in a private
 * SharedPreferences file. initOnStart resets the view's AnimationProvider from the stored duration
 * and drops its queued pan-and-fade-outs. initAnimation picks the out and in animations for the
 * stored mode before each photo. showNextBitmap puts the bitmap into the hidden child and switches
 * to it.
 */
package com.selrovik.wd2go.ui.widget.photoslideshow;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

public class PhotoAutoAnimationManager extends BasePhotoAutoShowManager {

	/**
	 * Built from the string form of the package, so the file name follows the package.
	 */
	public static final String SLIDE_SHOW_PREFERENCES_FILE = PhotoAutoAnimationManager.class
			.getPackage() + ".slide_show_setting";

	private PhotoAutoAnimationView imageSwitcher;
	private SharedPreferences sharedPreferences;

	/**
	 * Constructor.
	 * 
	 * @param activity
	 * @param photoAutoView
	 * @param photoAutoShowInterface
	 * @param startIndex
	 */
	public PhotoAutoAnimationManager(Activity activity, View photoAutoView,
			PhotoAutoShowInterface photoAutoShowInterface, int startIndex) {
		super(activity, photoAutoView, photoAutoShowInterface, startIndex);
		// photoAutoView must be a PhotoAutoAnimationView, or this cast throws ClassCastException.
		imageSwitcher = (PhotoAutoAnimationView) photoAutoView;
		sharedPreferences = activity.getSharedPreferences(
				SLIDE_SHOW_PREFERENCES_FILE, Context.MODE_PRIVATE);
	}

	@Override
	public void initOnStart() {
		imageSwitcher.getCurrentView().clearAnimation();
		imageSwitcher.animProvider.setAnimationDurations(this
				.getSlideshowDuration());
		// Clear out any leftover previous in view animations.
		imageSwitcher.animProvider.clearPanAndFadeOuts();
	}

	@Override
	public void showNextBitmap(final Bitmap bitmap) {
		// getNextView is the hidden child; showNext then plays the in and out animations set by
		// initAnimation.
		final ImageView image = (ImageView) imageSwitcher.getNextView();
		image.setImageBitmap(bitmap);
		imageSwitcher.showNext();
	}

	@Override
	public void initAnimation() {
		// The incoming view becomes the provider's current view, so pan-and-zoom part 2 starts on
		// it when part 1 ends.
		imageSwitcher.animProvider.setCurrentView(imageSwitcher.getNextView());
		imageSwitcher.clearAnimation();

		// The size comes from the display, not the view; the provider uses the width and half the
		// height as cube pivots.
		final int width = activity.getResources().getDisplayMetrics().widthPixels;
		final int height = activity.getResources().getDisplayMetrics().heightPixels;

		imageSwitcher.animProvider.updateWidthAndHeight(width, height);
		imageSwitcher.setOutAnimation(imageSwitcher.animProvider.getOutAnimation(this.getAnimationMode()));
		imageSwitcher.setInAnimation(imageSwitcher.animProvider.getInAnimation(this.getAnimationMode()));

		// Lets the next pass of run post another photo.
		this.isAnimationFinish.set(true);
	}

	public String getAnimationMode() {
		// The modes match AnimationProvider's keys; for the page-curl default the provider returns
		// null, so no transition is set.
		return sharedPreferences.getString("animationMode", AnimationProvider.DEFAULT_SLIDESHOW_EFFECT);
	}

	public boolean getIsLockScreen() {
		return sharedPreferences.getBoolean("isLockScreen", false);
	}

	public int getSlideshowDuration() {
		// The value is in seconds, 4 by default.
		return sharedPreferences.getInt("slideshowDuration", 4);
	}

}
