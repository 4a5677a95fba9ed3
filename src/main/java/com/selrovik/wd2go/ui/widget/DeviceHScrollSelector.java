/*
 * Static helpers that derive an item width from the default display's metrics and scale a height
 * to 70 percent.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DeviceHScrollSelector {
	private static float mDensity;

	/**
	 * Fills the caller's dm with the default display's metrics and starts from the full screen
	 * width. Only at density exactly 1.5 with more than 800 px of height is that scaled by
	 * density, so 480 becomes 720. Results under 120 are raised to 120, and the density is kept in
	 * mDensity.
	 */
	public static int getItemSize(Context context, DisplayMetrics dm) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);        
		int screenWidth = dm.widthPixels;
		int screenWidthDpi = (int) dm.xdpi;
		int defalutItemWidth = (screenWidth / 1);
		int hight = dm.heightPixels;
		mDensity = dm.density;

		if(mDensity == 1.5 && hight > 800)
		{
			defalutItemWidth = (int)(defalutItemWidth * mDensity + 0.5);
		}
		if (defalutItemWidth < 120) {
			defalutItemWidth = 120;
		}
		return defalutItemWidth;
	}	
	/**
	 * Scales a height to 70 percent, rounded to nearest: 155 gives 109.
	 */
	public static int getLayouHeight(int height) {		
		return (int) Math.round(height * 0.70);
	}
}
