package com.selrovik.wd2go.ui.widget.actionbar;

import android.app.Activity;
import android.support.v7.app.ActionBar;

/**
 * From ICS on the home icon must be enabled as a button for the up affordance to be tapped.
 */
public class ActionBarHelperICS extends ActionBarHelperHoneycomb {

    protected ActionBarHelperICS(Activity activity) {
        super(activity);
    }

    @Override
    public void setDisplayHomeAsUpEnabled(boolean enableUp) {
        super.setDisplayHomeAsUpEnabled(enableUp);
        ActionBar supportBar = getSupportActionBar();
        if (supportBar != null) {
            supportBar.setHomeButtonEnabled(enableUp);
        } else if (mActivity.getActionBar() != null) {
            mActivity.getActionBar().setHomeButtonEnabled(enableUp);
        }
    }
}
