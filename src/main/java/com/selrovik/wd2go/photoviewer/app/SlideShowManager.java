/*
 * Reads slideshow settings from a private SharedPreferences file, falling back to defaults when a
 * key is missing.
 */
package com.selrovik.wd2go.photoviewer.app;

import android.content.Context;
import android.content.SharedPreferences;

public class SlideShowManager {
	public static final String SLIDE_SHOW_PREFERENCES_FILE = "com.selrovik.wd2go.ui.widget.photoslideshow.slide_show_setting";
	public static final String AnimationMode = "animationMode";
	public static final String SlideshowDuration = "slideshowDuration";
	public static final String IsLockScreen = "isLockScreen";
	/**
	 * This default effect is not one of the mode constants listed below.
	 */
	public static final String DEFAULT_SLIDESHOW_EFFECT = "pageCurl";
	
	// modes for slideshow
	public static final String PAN_AND_ZOOM ="panAndZoom";
	public static final String FADE ="fade";
	public static final String CUBE ="cube";
	
    private SharedPreferences sharedPreferences;
	
	public SlideShowManager(Context context){
		 sharedPreferences = context.getSharedPreferences(SLIDE_SHOW_PREFERENCES_FILE,
	                Context.MODE_PRIVATE);
	}
	 
	public String getAnimationMode() {
		return sharedPreferences.getString(AnimationMode, DEFAULT_SLIDESHOW_EFFECT);
	}
 
	public int getSlideshowDuration() {
		// Defaults to 4 when the setting is missing.
		return sharedPreferences.getInt(SlideshowDuration, 4);
	}
 
	public boolean getIsLockScreen() {
		// Screen lock is off unless it has been saved as true.
		return sharedPreferences.getBoolean(IsLockScreen, false);
	}
}
