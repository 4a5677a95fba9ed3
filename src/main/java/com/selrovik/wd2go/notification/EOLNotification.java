/*
 * Shows a one-time end-of-life notice dialog whose stage depends on the current date and on flags
 * stored in the app's Configuration. showEOLNotificationDialog fetches the Configuration first,
 * because stage selection reads its flags. getSpannableString then picks the stage, stores it in
 * currentEOLNotificationType and builds the text with a clickable link. The dismiss listener later
 * reads that stored stage and sets the matching shown-flags, so the same stage is not offered
 * again. One shared instance exists, so the activity, configuration and stage are overwritten on
 * each call.
 */
package com.selrovik.wd2go.notification;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.selrovik.wd2go.Configuration;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.util.DialogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EOLNotification {

    /**
     * The single shared instance, created lazily by getInstance.
     */
    private static EOLNotification notification = null;
    private final Context context;
    private Configuration configuration;
    private Activity currentActivity;
    private NotificationConstant.EOL_NOTIFICATION_TYPES currentEOLNotificationType;

    private EOLNotification(Context context){
        this.context = context;
    }

    /**
     * Later calls return the existing instance and ignore their context argument. Strings, the
     * link click and the TextView therefore all use the first caller's context.
     */
    public static EOLNotification getInstance(Context context) {
        if (notification == null) {
            notification = new EOLNotification(context);
        }
        return notification;
    }

    public void showEOLNotificationDialog(Activity currentActivity){
        this.currentActivity = currentActivity;
        SpannableString stringToBeDisplayed;
        configuration = ((WdFilesApplication)currentActivity.getApplication()).getWdFileManager().getConfiguration();
        String dialogTitle = context.getString(R.string.eol_title);

        final TextView messageTextView = new TextView(context);
        Resources res = context.getResources();

        stringToBeDisplayed = getSpannableString();
        // A null or empty result means no stage is due or no text was found; in that case no
        // dialog is shown at all.
        if(!TextUtils.isEmpty(stringToBeDisplayed)) {
            messageTextView.setText(stringToBeDisplayed, TextView.BufferType.SPANNABLE);
            messageTextView.setTextColor(Color.BLACK);
            messageTextView.setPadding(res.getDimensionPixelSize(R.dimen.privacy_policy_dialog_padding_left),
                    res.getDimensionPixelSize(R.dimen.privacy_policy_dialog_padding),
                    res.getDimensionPixelSize(R.dimen.privacy_policy_dialog_padding),
                    res.getDimensionPixelSize(R.dimen.privacy_policy_dialog_padding));
            messageTextView.setMovementMethod(LinkMovementMethod.getInstance());

            DialogUtils.showEOLNotificationDialog(currentActivity, messageTextView, dialogTitle, dismissListener);
        }
    }

    /**
     * Opens the support page in a browser through the stored context. The underline is removed
     * while the paint's other default link styling is kept.
     */
    private final ClickableSpan clickableSpan = new ClickableSpan() {

        @Override
        public void onClick(@NonNull View widget) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support-en.wd.com/app/answers/detailweb/a_id/49937"));
            context.startActivity(browserIntent);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    };


    /**
     * Each later stage also sets the flags of the stages before it. For example, after the second
     * notice is dismissed, the next check can only yield the after-EOL stage or NONE. A NONE stage
     * changes no flags, and the dialog is dismissed in every case.
     */
    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            switch (currentEOLNotificationType){
                case BEFORE_EOL_NOTIFICATION:{
                    configuration.setBeforeEOLNotification(true);
                }
                break;

                case BEFORE_EOL_SECOND_NOTIFICATION:{
                    configuration.setBeforeEOLMidNotification(true);
                    configuration.setBeforeEOLNotification(true);
                }
                break;

                case AFTER_EOL_NOTIFICATION:{
                    configuration.setAfterEOLNotification(true);
                    configuration.setBeforeEOLMidNotification(true);
                    configuration.setBeforeEOLNotification(true);
                }
                break;

            }
            dialog.dismiss();
        }
    };

    private SpannableString getSpannableString() {
        currentEOLNotificationType = checkWhichEOLNotificationToBeShown();
        if(currentEOLNotificationType == NotificationConstant.EOL_NOTIFICATION_TYPES.NONE){
            return null;
        }
        String unformattedString = getEOLNotificationString(currentEOLNotificationType);
        if(!TextUtils.isEmpty(unformattedString)) {
            // Braces mark the link text. The indices come from the raw string, but the span goes
            // on the brace-free copy. Removing the opening brace shifts the text left by one, so
            // the link ends at endIndex - 1. Example: "Read {more} now" has braces at 5 and 10,
            // the display string is "Read more now", and the span [5, 9) covers "more".
            int startIndex = unformattedString.indexOf("{");
            int endIndex = unformattedString.indexOf("}");
            String stringToBeDisplayed = unformattedString.replace("{", "").replace("}", "");

            SpannableString spannableString = new SpannableString(stringToBeDisplayed);
            spannableString.setSpan(clickableSpan, startIndex, (endIndex - 1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannableString;
        }
        return null;
    }

    /**
     * Checks run from the latest stage to the earliest, so when several thresholds have passed,
     * only the newest stage not yet shown is returned. Once the after-EOL flag is set, the answer
     * is NONE from then on. Dates are compared with Date.after, which is strict, against midnight
     * of each parsed constant in the default time zone. A parse failure falls through to NONE.
     */
    private NotificationConstant.EOL_NOTIFICATION_TYPES checkWhichEOLNotificationToBeShown() {

        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        Date currentDate = new Date();
        try {

            if(configuration.isAfterEOLNotificationShown()){
                return NotificationConstant.EOL_NOTIFICATION_TYPES.NONE;
            }
            else if( !configuration.isAfterEOLNotificationShown() && currentDate.after(formatter.parse(NotificationConstant.after_eol_notification_date))){
                return NotificationConstant.EOL_NOTIFICATION_TYPES.AFTER_EOL_NOTIFICATION;
            }
            else if(!configuration.isBeforeEOLMidNotificationShown() && currentDate.after(formatter.parse(NotificationConstant.second_eol_notification_date))){
                return NotificationConstant.EOL_NOTIFICATION_TYPES.BEFORE_EOL_SECOND_NOTIFICATION;
            }
            else if(!configuration.isBeforeEOLNotificationShown() && currentDate.after(formatter.parse(NotificationConstant.first_eol_notification_date))){
                return NotificationConstant.EOL_NOTIFICATION_TYPES.BEFORE_EOL_NOTIFICATION;
            }
        }
        catch (ParseException e){
            e.printStackTrace();
        }
        return NotificationConstant.EOL_NOTIFICATION_TYPES.NONE;
    }

    /**
     * Both pre-EOL stages share the initial text; only the after-EOL stage uses the final text.
     */
    private String getEOLNotificationString(NotificationConstant.EOL_NOTIFICATION_TYPES eolNotificationType){
        switch(eolNotificationType){

            case BEFORE_EOL_SECOND_NOTIFICATION:
            case BEFORE_EOL_NOTIFICATION:{
                return context.getString(R.string.eol_notification_initial_content);
            }
            case AFTER_EOL_NOTIFICATION:{
                return context.getString(R.string.eol_notification_final_content);
            }
            case NONE:{
                return null;
            }
        }
        return null;
    }
}
