/*
 * Shows the updated licence agreement in a WebView loaded from a bundled asset picked for the
 * device language, plus a privacy notice with a tappable link. Pressing agree stores both the
 * privacy-policy and the EULA acceptance in the file manager's configuration, starts the screen
 * that getNextScreen chooses from the integer the caller put in the intent, and closes this
 * screen. getEulaAsset maps the default locale's English display language onto WdFilesEula.EULAS
 * and falls back to the first entry.
 */
package com.selrovik.wd2go.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.WdFilesEula;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.ui.activity.setup.AllDevicesSetupActivity;
import com.selrovik.wd2go.ui.activity.setup.DeviceFirstSetupActivity;
import com.selrovik.wd2go.ui.widget.URLSpanNoUnderline;
import com.selrovik.wd2go.util.Log;

import java.util.Locale;

/**
 * Defines the activity for the updated EULA window and its UI
 * elements/flow.
 * 
 */
public class UpdatedEulaActivity extends AppCompatActivity {

    private static final String TAG = "UpdatedEulaActivity";

    /**
     * Read from the "callingActivity" intent extra in onCreate and used by getNextScreen; when the
     * extra is missing it is 15, which matches no case there and leads to MyDeviceActivity.
     */
    public int callingActivity;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_updated_eula);

        final TextView licenseMsg = (TextView) findViewById(R.id.license);
        final WebView webView = (WebView) findViewById(R.id.web_view);
        callingActivity = getIntent().getIntExtra("callingActivity", 15);

        final String privacyUrl = String.format("https://www.vendor.example/legal/privacy-statement.%s",
                WdFilesEula.getCurrentLanguage());

        // The resource is formatted with the privacy URL and parsed as HTML, so its anchor becomes
        // a URLSpan inside a Spannable that the underline removal can edit.
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(Html.fromHtml(getString(R.string.privacy_extra_msg, privacyUrl)));

        licenseMsg.setText(URLSpanNoUnderline.removeUnderlines(spannable));

        licenseMsg.setMovementMethod(LinkMovementMethod.getInstance());

        webView.setWebViewClient(new WebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);

        webView.loadUrl("file:///android_asset/" + readEula());
        webView.setWebViewClient(new WebViewClient() {

            // Links clicked inside the EULA open in an external viewer.

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Returning true stops the WebView from loading the link itself, so the agreement
                // stays on screen while ACTION_VIEW opens the link in another app.
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
                return true;
            }

        });

        final View agreeBtn = findViewById(R.id.agree);

        agreeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                final WdFileManager fileManager = ((WdFilesApplication)getApplication()).getWdFileManager();

                fileManager.getConfiguration().setPrivacyPolicyAcceptedFlag(true);
                fileManager.getConfiguration().setEulaAccepted();
                overridePendingTransition(R.anim.slide_left_in_medium, R.anim.slide_left_out_medium);
                startActivity(getNextScreen());

                finish(); // done with EULA so clear
            }

        });

    }

    /**
     * Builds the asset path of the EULA matching the current language.
     * 
     * @return asset path of the localized EULA, or an empty string on failure
     */
    private String readEula() {
        // Any exception while choosing the asset is logged and an empty string is returned, so the
        // WebView is given the bare asset root.
        try {
        	return "eulas/" + getEulaAsset();

        } catch (Exception e) {
            Log.d(TAG, "Exception Occurred while reading EULA :: " + e.getMessage());
        }
        return "";
    }

    /**
     * Picks the EULA asset name for the device locale.
     * 
     * @return file name of the localized EULA, English by default
     */
    private String getEulaAsset() {
        String defaultEula = null;

        try {

            final Locale loc = Locale.getDefault();

            // The name is produced in US English so the comparisons below match whatever the
            // device language is; for example a de_DE locale gives "German" and EULAS[4].
            final String lang = loc.getDisplayLanguage(Locale.US);
            
            if (lang != null && !lang.equalsIgnoreCase("English")) {
                if (lang.equalsIgnoreCase("Spanish")) {
                    defaultEula = WdFilesEula.EULAS[1];
                } else if (lang.equalsIgnoreCase("Portuguese")) {
                    defaultEula = WdFilesEula.EULAS[2];
                } else if (lang.equalsIgnoreCase("French")) {
                    defaultEula = WdFilesEula.EULAS[3];
                } else if (lang.equalsIgnoreCase("German")) {
                    defaultEula = WdFilesEula.EULAS[4];
                } else if (lang.equalsIgnoreCase("Italian")) {
                    defaultEula = WdFilesEula.EULAS[5];
                } else if (lang.equalsIgnoreCase("Russian")) {
                    defaultEula = WdFilesEula.EULAS[6];
                } else if (lang.equalsIgnoreCase("Korean")) {
                    defaultEula = WdFilesEula.EULAS[7];
                } else if (lang.equalsIgnoreCase("Japanese")) {
                    defaultEula = WdFilesEula.EULAS[8];
                } else if (loc.getLanguage() != null) {
                    
                    // Reached only when no name above matched; zh_CN, or any locale whose text
                    // contains "Hans", picks EULAS[9], and any other language code containing
                    // "zh", such as zh_TW, picks EULAS[10].
                    if (loc.equals(Locale.SIMPLIFIED_CHINESE) || loc.toString().contains("Hans")) {
                        defaultEula = WdFilesEula.EULAS[9];
                    } else if (loc.getLanguage().contains("zh")) {
                        defaultEula = WdFilesEula.EULAS[10];
                    }
                }
            } else {
                defaultEula = WdFilesEula.EULAS[0];
            }
        } catch (final Exception e) {
        }
        // Unmapped languages, and any exception above, leave the value null and fall back to
        // EULAS[0], the same entry as English.
        if (defaultEula == null) {
            defaultEula = WdFilesEula.EULAS[0];
        }
        return defaultEula;
    }

    /**
     * This method is to find the next screen.
     * @return next intent.
     */
    public Intent getNextScreen() {

        final Intent intent = new Intent();
        // With FLAG_ACTIVITY_CLEAR_TOP, if the target activity is already in the task the
        // activities above it are cleared rather than another instance being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        switch (callingActivity) {
        case 16:
            intent.setClass(this, AllDevicesSetupActivity.class);
            break;

        case 17:
            // Key and value are plain strings, so they have to match what DeviceFirstSetupActivity
            // reads to open its app onboarding page.
            intent.putExtra("com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_PAGE",
                    "com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_APP_ONBOARDING");
            intent.setClass(this, DeviceFirstSetupActivity.class);
            break;

        default:
            intent.setClass(this, MyDeviceActivity.class);
            break;
        }

        return intent;

    }

}
