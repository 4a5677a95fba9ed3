/*
 * Gives activities a single action-bar interface and picks the concrete helper by platform version
 * in createInstance. Callers get a helper from the factory, forward lifecycle and menu callbacks
 * to it, and set title, visibility, refresh state, up navigation and background through the
 * abstract methods. The base class adds empty lifecycle hooks, a pass-through menu inflater, and
 * status-bar toggles on the stored activity's window.
 */
package com.selrovik.wd2go.ui.widget.actionbar;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.WindowManager;

/**
 * Abstracts away the honeycomb/ICS interface to the action bar. The
 * implementation is picked by platform version in createInstance.
 */
public abstract class ActionBarHelper {

    /**
     * Activity given at construction; the status-bar toggles reach its window through this field.
     */
    protected Activity mActivity;
    
	/**
	 * The newest version is checked first because an ICS device also passes the Honeycomb test, so
	 * swapping the checks would give it the Honeycomb helper; all older versions get the base
	 * helper.
	 */
	public static ActionBarHelper createInstance(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return new ActionBarHelperICS(activity);
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return new ActionBarHelperHoneycomb(activity);
		}
		
		return new ActionBarHelperBase(activity);
	}
    protected ActionBarHelper(Activity activity) {
    	mActivity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onTitleChanged(CharSequence title, int color) {
    }

    public void onPostCreate(Bundle savedInstanceState) {
    }

    /**
     * hideStatusBar and showStatusBar add and clear the same fullscreen window flag, so each
     * undoes the other.
     */
    public void hideStatusBar() {
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void showStatusBar() {
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public abstract int getHeight();

    public abstract void hide();

    public abstract void show();

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public abstract void setTitle(String title);

	public abstract void setRefreshActionItemState(boolean refreshing);

	public abstract void setDisplayHomeAsUpEnabled(boolean enableUp);
	
	/**
	 * Returns the inflater it is given, unchanged.
	 */
	public MenuInflater getMenuInflater(MenuInflater inflater) {
    	return inflater;
    }

	public abstract void setBackgroundDrawable(Drawable drawable);
}
