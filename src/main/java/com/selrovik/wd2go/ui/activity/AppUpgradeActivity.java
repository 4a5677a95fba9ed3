/*
 * Shows an updated privacy statement in a dialog and records the user's acceptance. onCreate reads
 * the shared Configuration, then shows the dialog and adjusts analytics. Pressing continue in the
 * dialog sets the privacy-accepted flag and finishes the activity. The dialog text is built by
 * formatting a language-specific link into a string resource and rendering it as HTML with
 * tappable links.
 */
package com.selrovik.wd2go.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.selrovik.wd2go.Configuration;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.WdFilesEula;
import com.selrovik.wd2go.util.DialogUtils;

public class AppUpgradeActivity extends Activity{
    
    TextView mView = null;
    Configuration mConfiguration;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before the two calls below, because both disableAnalytics and the continue
        // listener read mConfiguration.
        mConfiguration = ((WdFilesApplication) getApplication()).getWdFileManager().getConfiguration();
        showPrivacyDialog();
        disableAnalytics();
    }

    private void showPrivacyDialog() {
        String title = getString(R.string.privacy_statement_title);
        mView = new TextView(this);
        Resources res = this.getResources();
        CharSequence messageText = this.getMessageBody();
        // If the body is empty, the bare TextView is still passed to the dialog, with no text,
        // colors or padding.
        if (!TextUtils.isEmpty(messageText)) {
            mView.setText(messageText);
            mView.setTextColor(Color.BLACK);
            mView.setLinkTextColor(getResources().getColor(R.color.ao_text_color_link));
            mView.setPadding(res.getDimensionPixelSize(R.dimen.privacy_policy_dialog_padding_left), res.getDimensionPixelSize(R.dimen.privacy_policy_dialog_padding),
                    res.getDimensionPixelSize(R.dimen.privacy_policy_dialog_padding), res.getDimensionPixelSize(R.dimen.privacy_policy_dialog_padding));
            // Without LinkMovementMethod, links rendered from the HTML would show but could not be
            // tapped.
            mView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        DialogUtils.showUpdatedPrivacyPolicyDialog(this, mView, title, continueListener);
    }
    
    private void disableAnalytics(){
        // Third-party analytics is switched off only when the user has not turned analytics on,
        // and initAnalytics then runs again after the setting changes.
        if(!mConfiguration.isAnalyticsTurnedOnByUser()){
            mConfiguration.setThirdPartyAnalyticsEnabled(false);
            ((WdFilesApplication)getApplication()).initAnalytics();
        }
    }
    
    /**
     * Only the continue button sets the accepted flag, and it then closes the activity.
     */
    DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mConfiguration.setPrivacyPolicyAcceptedFlag(true);
            finish();
        }
    };
    
    public CharSequence getMessageBody() {
        // The %s is replaced by the current language from WdFilesEula, so each language gets its
        // own statement page.
        String pp_url = String.format("https://www.vendor.example/legal/privacy-statement.%s", WdFilesEula.getCurrentLanguage());

        String messageBody = getString(R.string.privacy_statement, pp_url);
        // Html.fromHtml turns the markup into spans, and the result is wrapped as a Spannable so
        // the TextView can handle link clicks.
        return Spannable.Factory.getInstance().newSpannable(Html.fromHtml(messageBody));
    }
}
