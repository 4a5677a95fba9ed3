/*
 * Hosts the fragment declared in the eula_activity layout. Phones are locked to portrait and
 * larger devices follow the sensor; the action bar is hidden. A Back key-down closes the screen
 * only when both the fragment and its ViewPager are found, and every key event is reported as
 * handled.
 */
package com.selrovik.wd2go.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ui.fragment.EulaFragment;

public class EulaActivity extends AbstractFragmentActivity {

    private EulaFragment mEulaFragment;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        if ( isPhone() ) {
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        } else {
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR );
        }
        setContentView( R.layout.eula_activity );
        // Taken from the inflated layout, so it must run after setContentView; it can be null,
        // which onKeyDown checks.
        this.mEulaFragment = (EulaFragment) getSupportFragmentManager().findFragmentById( R.id.eula_fragment );
        hideActionBar();

    }


    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // Only the down event of Back is acted on; with no fragment or no pager, Back does
        // nothing.
        if ( KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_DOWN ) {
            if ( mEulaFragment != null ) {
                ViewPager viewPager = mEulaFragment.getViewPager();
                if ( viewPager != null ) {
                    if ( viewPager.getCurrentItem() == 1 ) {
                        finish();
                    } else {
                        finish();
                    }
                }
            }
        }
        // Returning true for every key means no key, Back included, reaches the default handling.
        return true;
    }

    @Override
    public void onMenuClick() {

    }

    @Override
    public void onBackClick() {

    }
}
