/*
 * Shows step-by-step instructions for connecting to a device's Wi-Fi by hand. onCreate sets the
 * outer screen, inflates a phone or tablet step layout into it, and on large tablets resizes the
 * step views. It then fills the step, header and footer texts with the Wi-Fi name string and reads
 * the expected SSID from the launching intent. The back button simply closes the screen.
 */
package com.selrovik.wd2go.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.util.StringUtils;

public class AddAvatarManualActivity extends AbstractActivity {
    private TextView mSsidNetworkListItemTextView;

    /**
     * Read from the "WiFi SSID" extra in onCreate; stays null when there is no intent or the extra
     * is absent.
     */
    private String mWiFiSSID;

    private TextView mStep2ExplainTextView;
    private TextView mStep3ExplainTextView;

    private TextView mHeaderTextView;
    private TextView mFooterTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The outer layout has to be set first, because every findViewById below looks up the
        // title bar, the container or the inflated step views inside it.
        setContentView(R.layout.add_avatar_manual, R.string.add_avatar);
        View titleBarLayout = findViewById(R.id.title_bar);
        // The lookup returns null when the layout has no title bar, so hiding it is skipped then.
        if (titleBarLayout != null) {
            setVisibility(titleBarLayout, View.GONE);
        }

        int layoutResId = R.layout.add_avatar_manual_phone;

        // Any device that is not a phone gets the tablet step layout and is held in landscape,
        // turning only with the sensor between the two landscape sides.
        if (!isPhone()) {
            layoutResId = R.layout.add_avatar_manual_pad;
            // Lock the orientation to landscape only
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);

        LinearLayout layout = (LinearLayout) findViewById(R.id.add_avatar_manual_layout);
        // Inflating with a null parent drops the layout parameters of the inflated root, so the
        // MATCH_PARENT parameters built above are the ones that apply in the container.
        layout.addView(LayoutInflater.from(this).inflate(layoutResId, null), layoutParams);

        // Large tablets give the step 3 explanation a weight of 2 with equal 20-unit side margins,
        // converted by toPixel. Titles are set to 11 and explanations to 14, in scaled pixels. Of
        // these views only the step 2 explanation is null-checked, so the others must exist in the
        // tablet layout.
        if (isLargePad()) {
            layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutParams.weight = 2;
            layoutParams.leftMargin = (int) toPixel(20);
            layoutParams.rightMargin = layoutParams.leftMargin;

            LinearLayout step3ExplainLayout = (LinearLayout) findViewById(R.id.add_avatar_manual_step3_explain_layout);
            step3ExplainLayout.setLayoutParams(layoutParams);

            TextView textView = (TextView) findViewById(R.id.add_avatar_manual_step1_title);
            textView.setTextSize(11);

            textView = (TextView) findViewById(R.id.add_avatar_manual_step2_title);
            textView.setTextSize(11);

            textView = (TextView) findViewById(R.id.add_avatar_manual_step3_title);
            textView.setTextSize(11);

            textView = (TextView) findViewById(R.id.add_avatar_manual_step1_explain);
            textView.setTextSize(14);

            textView = (TextView) findViewById(R.id.add_avatar_manual_step2_explain);
            if (textView != null) {
                textView.setTextSize(14);
            }
            textView = (TextView) findViewById(R.id.add_avatar_manual_step3_explain);
            textView.setTextSize(14);
        }

        // These lookups run after inflation so they find views from whichever step layout was
        // added. Each is null-checked later because a layout may lack some of them.
        mSsidNetworkListItemTextView = (TextView) findViewById(R.id.ssid_network_list_item_text_view);
        mStep2ExplainTextView = (TextView) findViewById(R.id.add_avatar_manual_step2_explain);
        mStep3ExplainTextView = (TextView) findViewById(R.id.add_avatar_manual_step3_explain);
        mHeaderTextView = (TextView) findViewById(R.id.header_text);
        mFooterTextView = (TextView) findViewById(R.id.footer_text);

        if (mSsidNetworkListItemTextView != null) {
            mSsidNetworkListItemTextView.setText(R.string.my_avatar_wifi);
        }

        if (mStep2ExplainTextView != null) {
            // The Wi-Fi name string is passed as the format argument, so the explanation text
            // names that network.
            mStep2ExplainTextView.setText(getString(R.string.add_avatar_manual_step2_explain,
                    getString(R.string.my_avatar_wifi)));
        }

        if (mStep3ExplainTextView != null) {
            mStep3ExplainTextView.setText(getString(R.string.add_avatar_manual_step3_explain,
                    getString(R.string.my_avatar_wifi)));
        }

        if (mHeaderTextView != null) {
            String title = getString(R.string.add_avatar_manual_title);
            // The emptiness check keeps substring from getting an end index of -1 on an empty
            // title.
            if (!StringUtils.isEmpty(title)) {
                // Drops the last character of the title; for example "Add device:" becomes "Add
                // device".
                title = title.substring(0, title.length() - 1);
                mHeaderTextView.setText(title);
            }
        }

        if (mFooterTextView != null) {
            mFooterTextView.setText(getString(R.string.avatar_onboarding_failed_footer,
                    getString(R.string.my_avatar_wifi)));
        }

        Intent intent = getIntent();
        if (intent != null) {
            mWiFiSSID = intent.getStringExtra("WiFi SSID");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        isPhone();
    }

    @Override
    public void onConnectionChanged(Boolean connected, String ssid) {
        super.onConnectionChanged(connected, ssid);
        if (connected) {
            TextUtils.equals(ssid, mWiFiSSID);
        }
    }

    /**
     * Back closes only this activity and returns to whatever started it.
     */
    @Override
    public void onBackClick() {
        finish();
    }

    /**
     * Menu clicks have no effect on this screen.
     */
    @Override
    public void onMenuClick() {
    }
}
