package com.selrovik.wd2go.receiver;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import com.selrovik.wd2go.ui.activity.AbstractFragmentActivity;

/**
 * Watches the auto-rotate system setting, which AbstractFragmentActivity registers while it is
 * resumed, and re-applies the tablet orientation lock when the setting changes.
 */
public class SettingsObserver extends ContentObserver {

    private final AbstractFragmentActivity mActivity;

    public SettingsObserver(AbstractFragmentActivity activity) {
        super(new Handler(Looper.getMainLooper()));
        mActivity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        mActivity.lockOrientation4Pad();
    }
}
