/*
 * Sends each action-bar call to the support library's bar when the activity has one, else to the
 * platform bar, and drops the call when neither exists. Only setTitle has a fallback past both
 * bars, the window title; getHeight reports 0 with no bar. The refresh state never touches a bar:
 * it only toggles the window's indeterminate progress.
 */
package com.selrovik.wd2go.ui.widget.actionbar;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * The helper over the activity's action bar: the support library's bar in an AppCompatActivity,
 * else the platform's. Calls do nothing while the activity has no bar.
 */
public class ActionBarHelperHoneycomb extends ActionBarHelper {

    protected ActionBarHelperHoneycomb(Activity activity) {
        super(activity);
    }

    /**
     * Null for any activity not extending AppCompatActivity, and also when such an activity has no
     * support bar. Callers then try the platform bar.
     */
    protected ActionBar getSupportActionBar() {
        return mActivity instanceof AppCompatActivity ? ((AppCompatActivity) mActivity).getSupportActionBar() : null;
    }

    @Override
    public int getHeight() {
        ActionBar supportBar = getSupportActionBar();
        if (supportBar != null) {
            return supportBar.getHeight();
        }
        // Reached only when the support bar came back null, so an activity with a support bar
        // never consults the platform bar.
        android.app.ActionBar bar = mActivity.getActionBar();
        return bar != null ? bar.getHeight() : 0;
    }

    @Override
    public void hide() {
        ActionBar supportBar = getSupportActionBar();
        if (supportBar != null) {
            supportBar.hide();
        } else if (mActivity.getActionBar() != null) {
            mActivity.getActionBar().hide();
        }
    }

    @Override
    public void show() {
        ActionBar supportBar = getSupportActionBar();
        if (supportBar != null) {
            supportBar.show();
        } else if (mActivity.getActionBar() != null) {
            mActivity.getActionBar().show();
        }
    }

    @Override
    public void setTitle(String title) {
        ActionBar supportBar = getSupportActionBar();
        if (supportBar != null) {
            supportBar.setTitle(title);
        } else if (mActivity.getActionBar() != null) {
            mActivity.getActionBar().setTitle(title);
        } else {
            // With no bar at all, the title still shows as the activity's window title.
            mActivity.setTitle(title);
        }
    }

    @Override
    public void setRefreshActionItemState(boolean refreshing) {
        mActivity.setProgressBarIndeterminateVisibility(refreshing);
    }

    @Override
    public void setDisplayHomeAsUpEnabled(boolean enableUp) {
        ActionBar supportBar = getSupportActionBar();
        if (supportBar != null) {
            supportBar.setDisplayHomeAsUpEnabled(enableUp);
        } else if (mActivity.getActionBar() != null) {
            mActivity.getActionBar().setDisplayHomeAsUpEnabled(enableUp);
        }
    }

    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        ActionBar supportBar = getSupportActionBar();
        if (supportBar != null) {
            supportBar.setBackgroundDrawable(drawable);
        } else if (mActivity.getActionBar() != null) {
            mActivity.getActionBar().setBackgroundDrawable(drawable);
        }
    }
}
