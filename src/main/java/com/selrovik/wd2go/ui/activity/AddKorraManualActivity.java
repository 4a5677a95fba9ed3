/*
 * Shows a fixed manual page inside a shared screen frame. onCreate first sets the outer layout,
 * then inflates the manual page into that frame's container, installs the toolbar and points both
 * the back icon and the back text at one click handler. That handler reports cancellation to the
 * caller and closes the activity.
 */
package com.selrovik.wd2go.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrovik.wd2go.R;

public class AddKorraManualActivity extends AbstractActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The outer layout must be set first, because the container looked up below lives in it.
        setContentView(R.layout.add_avatar_manual, R.string.dac_devices);
        // Tablets are locked to landscape and phones keep their default orientation.
        if(!isPhone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout addKorra = (LinearLayout)this.findViewById(R.id.add_avatar_manual_layout);
        // The page is inflated with no parent, so its size comes from llp, which makes it fill the
        // container.
        addKorra.addView(LayoutInflater.from(this).inflate(R.layout.activity_add_korra_manual, null), llp);
        mToolBar = (Toolbar)findViewById(R.id.title_bar);
        if(mToolBar != null) {
            setSupportActionBar(mToolBar);
        }
        // The title and up arrow are hidden because the custom back views handle navigation.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        
        ((ImageView)findViewById(R.id.back_icon)).setOnClickListener(this);
        ((TextView)findViewById(R.id.back_btn)).setOnClickListener(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onMenuClick() {
        
    }

    @Override
    public void onClick(View v) {
        // Clicks from both back views go the same way, so the clicked view is not checked.
        onBackClick();
    }

    @Override
    public void onBackClick() {
        // The caller gets RESULT_CANCELED every time this screen closes.
        setResult(RESULT_CANCELED);
        finish();
    }
}
