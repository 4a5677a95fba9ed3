package com.selrovik.wd2go.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;

public class DisplayUtils {		
		
	private static final String TAG = Log.getTag(DisplayUtils.class);
    
    /**
     * Calculate if onBoarding can be displayed base on device memory and resolution.
     * @param activity In order to get device resolution.
     * @param roomyCheck Selects the stricter threshold of max heap per screen pixel.
     *                   true: 91
     *                   false: 45
     * @return true if the max heap per screen pixel exceeds the threshold
     */
    public static boolean canDisplayOnBoarding(Activity activity, boolean roomyCheck) {
        if (activity == null) {
            return false;
        }
       
        byte percentage = (byte) (roomyCheck == true ? 91 : 45);
        try {
            if (Runtime.getRuntime() != null) {
                long total = Runtime.getRuntime().maxMemory();
                
                if (activity.getWindowManager() != null) {
                    Display display = activity.getWindowManager().getDefaultDisplay();
                    
                    if (display != null) {
                        final int screenWidth;
                        final int screenHeight;
                        
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                            Point screenSize = new Point();
                            display.getSize(screenSize);
                            screenWidth = screenSize.x;
                            screenHeight = screenSize.y;
                        }
                        else {
                           screenWidth = display.getWidth();
                           screenHeight = display.getHeight();
                        }
                        
                        long resultValue = total / (screenWidth * screenHeight);
                        
                        return (double) resultValue > (double) percentage ? true : false;   
                    } 
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);           
        }
                
        return false;
    }
    
    /**
     * Check Phone or Tablet.
     * @param context
     * @return
     */
    public static boolean isPhone(Context context) {
        try {
            boolean xlarge = ((screenLayout(context) & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

            if ((xlarge || isLargePad(context)) && !noActionBar()) {
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return true;
    }

    /**
     * Check whether the screen size is large.
     * @return 
     */  
    public static boolean isLargePad(Context context) {
        return (screenLayout(context) & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Whether to implement action bar or not.
     * @return
     */
    public static boolean noActionBar() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }
    
    private static int screenLayout(Context context) {
        if (context == null || context.getResources() == null 
                || context.getResources().getConfiguration() == null ) {
            return -1;
        }
        return context.getResources().getConfiguration().screenLayout;    
    }
    
}
