/*
 * Informational screen with two actions and a toolbar back arrow. The toolbar navigation icon and
 * the choose-another-device action both finish the activity. Learn-more opens a web page through
 * an ACTION_VIEW intent and then falls through to finish as well. Clicks for both actions arrive
 * in this class's onClick, which tells them apart by view id.
 */
package com.selrovik.wd2go.ui.activity;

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

public class MyCloudOS5Activity extends AppCompatActivity implements View.OnClickListener {

    private ElevatedFlatButton learnMore;

    private CeraProModernRegular chooseAnotherDevice;

    private Toolbar mToolBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_cloud_os5);

        learnMore = findViewById(R.id.learn_more);
        learnMore.setOnClickListener(this);

        chooseAnotherDevice = findViewById(R.id.choose_another_device);
        chooseAnotherDevice.setOnClickListener(this);


        mToolBar = findViewById(R.id.title_bar);
        if (mToolBar != null) {
            setSupportActionBar(mToolBar);
        }
        // Empty strings blank the action bar's title and subtitle.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setSubtitle("");
        mToolBar.setNavigationIcon(R.drawable.actionbar_back_icon);
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){
            case R.id.learn_more:
                try {
                    // If no app can handle the view intent, startActivity throws; the error is
                    // logged and the screen still closes through the case below.
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("https://www.vendor.example/updates"));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("MyCloudHomeActivity", "Exception occurred while loading learn more page ", e);
                }
                // fall through: close this screen after opening the page

            case R.id.choose_another_device:
                finish();
                break;

            default:
                break;
        }

    }
}
