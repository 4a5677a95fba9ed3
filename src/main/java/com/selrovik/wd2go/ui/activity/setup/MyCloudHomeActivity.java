/*
 * Presents two choices on one screen: open the store listing for a separate app, or go back to
 * choose another device. The close action ends the screen, and so does the store button after it
 * tries to open the listing. The toolbar's navigation icon also simply finishes the activity.
 */
package com.selrovik.wd2go.ui.activity.setup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.selrovik.ui.elevatedflatbutton.ElevatedFlatButton;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ui.widget.font.CeraProModernRegular;
import com.selrovik.wd2go.util.Log;

public class MyCloudHomeActivity extends AppCompatActivity implements View.OnClickListener {

    ElevatedFlatButton getApp;
    CeraProModernRegular chooseAnotherDevice;
    Toolbar mToolBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_cloud_home_layout);
        getApp = (ElevatedFlatButton) findViewById(R.id.get_app);
        getApp.setOnClickListener(this);
        chooseAnotherDevice = (CeraProModernRegular) findViewById(R.id.choose_another_device);
        chooseAnotherDevice.setOnClickListener(this);
        mToolBar = (Toolbar) findViewById(R.id.title_bar);
        if (mToolBar != null) {
            setSupportActionBar(mToolBar);
        }
        // Title and subtitle are cleared so that the toolbar shows only the navigation icon.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setSubtitle("");
        mToolBar.setNavigationIcon(R.drawable.actionbar_back_icon);
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.get_app:
                // The exception is caught so that a missing store or browser does not crash the
                // screen, and the switch still continues on to finish().
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("https://play.google.com/store/apps/details?id=com.selrovik.mycloud"));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("MyCloudHomeActivity", "open Play store exception ", e);
                }
                // falls through: opening the store also closes this screen
            case R.id.choose_another_device:
                finish();
                break;
            // Clicks from any other view id are ignored.
            default:
                break;
        }
    }
}
