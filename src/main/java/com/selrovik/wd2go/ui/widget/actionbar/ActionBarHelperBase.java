package com.selrovik.wd2go.ui.widget.actionbar;

import android.app.Activity;
import android.graphics.drawable.Drawable;

/**
 * The helper for platforms without an action bar: the title goes to the window title; there is
 * no bar to show, hide or colour.
 */
public class ActionBarHelperBase extends ActionBarHelper {

    protected ActionBarHelperBase(Activity activity) {
        super(activity);
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public void hide() {
    }

    @Override
    public void show() {
    }

    @Override
    public void setTitle(String title) {
        mActivity.setTitle(title);
    }

    @Override
    public void setRefreshActionItemState(boolean refreshing) {
        mActivity.setProgressBarIndeterminateVisibility(refreshing);
    }

    @Override
    public void setDisplayHomeAsUpEnabled(boolean enableUp) {
    }

    @Override
    public void setBackgroundDrawable(Drawable drawable) {
    }
}
