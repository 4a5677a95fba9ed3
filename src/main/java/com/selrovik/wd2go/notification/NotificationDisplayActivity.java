/*
 * Shows a notification as a non-cancelable dialog over an otherwise bare, titleless activity,
 * chosen by which marker extra the launching intent carries. With the Godzilla extra it shows a
 * popup: a description that may contain one hyperlink, a device list, and Got It and Learn More
 * buttons. With the Upgrade extra it shows a connection-error dialog instead. Button handlers
 * persist state through the NotificationManager singleton, log events through WDAnalytics and then
 * finish the activity. Fields are filled once in onCreate and read later by the click listeners.
 */
package com.selrovik.wd2go.notification;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.analytics.WDAnalytics;
import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NotificationDisplayActivity extends AppCompatActivity {

    private static final String TAG = Log.getTag(NotificationDisplayActivity.class);

    /**
     * Values of the notificationType extra that get a first-time analytics event; any other value
     * logs nothing.
     */
    public final int FULL_SUPPORT = 1, PARTIAL_SUPPORT = 3 ,EOL_SUPPORT = 4;
    /**
     * Used both as analytics ClickedEvent values and to tell the two button paths apart when
     * logging.
     */
    public final String GOT_IT = "Got It", LEARN_MORE = "Learn More";
    String title,descriptions,learnMoreTitle,learnMoreUrl,selectedId,hyperLinks;
    List<String> deviceList ;
    boolean isFirstTime;
    int notificationType;
    List<String> applicableModelNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_in_app_notification);
        Intent intentData = getIntent();
        // The Godzilla check comes first, so an intent carrying both markers shows the popup. An
        // intent with neither marker leaves the bare layout on screen with no dialog.
        if (intentData != null && intentData.hasExtra(NotificationConstant.Godzilla)) {
            descriptions = intentData.getStringExtra(NotificationConstant.Description);
            title = intentData.getStringExtra(NotificationConstant.Title);
            // The popup reads its URL from the LearnMoreUrl key, while the Upgrade branch below
            // reads it from the LearnMore key.
            learnMoreUrl = intentData.getStringExtra(NotificationConstant.LearnMoreUrl);
            selectedId = intentData.getStringExtra(NotificationConstant.Id);
            // Device lists arrive as Serializable extras and are cast without checks. deviceList
            // feeds the visible list, and applicableModelNames feeds only the analytics payloads.
            deviceList = (List<String>) intentData.getSerializableExtra(NotificationConstant.DeviceList);
            hyperLinks = intentData.getStringExtra(NotificationConstant.HyperLink);
            isFirstTime = intentData.getBooleanExtra(NotificationConstant.FirstTime,false);
            notificationType = intentData.getIntExtra(NotificationConstant.NotificationType,0);
            applicableModelNames = (List<String>) intentData.getSerializableExtra(NotificationConstant.Devices);
            learnMoreTitle = intentData.getStringExtra(NotificationConstant.LearMore);
            showPopupDialogue(descriptions);
        } else if (intentData != null && intentData.hasExtra(NotificationConstant.Upgrade)) {
            title = intentData.getStringExtra(NotificationConstant.Title);
            descriptions = intentData.getStringExtra(NotificationConstant.Description);
            learnMoreUrl = intentData.getStringExtra(NotificationConstant.LearnMore);
            learnMoreTitle = intentData.getStringExtra(NotificationConstant.LearMore);
            showError(descriptions, learnMoreUrl);
        }
    }


    private void showPopupDialogue(final String description) {
        final Dialog dialogue = new Dialog(NotificationDisplayActivity.this);
        dialogue.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Non-cancelable, so back presses and outside touches don't close it. Only the buttons, or
        // a hyperlink click that is not on the first-time popup, end the dialog and the activity.
        dialogue.setCancelable(false);
        dialogue.setContentView(R.layout.popup_dialogue);
        List<TextView> list = new ArrayList<>(deviceList.size());

        TextView gotItTitle = dialogue.findViewById(R.id.textViewTitle_gotit);
        TextView descriptionTxt = (TextView) dialogue.findViewById(R.id.description);
        TextView tittleTxt = (TextView) dialogue.findViewById(R.id.title);
        TextView deviceTitle = (TextView) dialogue.findViewById(R.id.device_list_title);
        TextView learnMore = dialogue.findViewById(R.id.textViewTitle_learn);

        // Uses the same scheme as the EOL notice but with angle brackets, and only the first < and
        // > pair is handled. Example: "See <help> here" has < at 4 and > at 9, so the display text
        // is "See help here". msg is substring(4, 8) = "help", and key is rebuilt as "<help>" to
        // look up the URL in the hyperLinks JSON.
        if(description.contains("<")) {
            descriptionTxt.setMovementMethod(LinkMovementMethod.getInstance());
            int startIndex = description.indexOf("<");
            int endIndex = description.indexOf(">");
            String stringToBeDisplayed = description.replace("<", "").replace(">", "");
            SpannableString spannableString = new SpannableString(stringToBeDisplayed);
            String msg = stringToBeDisplayed.substring(startIndex, endIndex - 1);
            final String key = "<" + msg + ">";

            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // The JSON is parsed on each click. A missing key does nothing, and any parse
                    // or launch error is only logged. On the first-time popup the dialog stays
                    // open after the browser starts; when opened from a badge, the dialog closes
                    // and the activity finishes.
                    try {
                        JSONObject jsonObject = new JSONObject(hyperLinks);
                        if (jsonObject.has(key)) {
                            String url = jsonObject.getString(key);
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                            if(isFirstTime){
                                hyperlinkEvent("HyperlinkClickedFirstPopup");
                            }
                            else {
                                hyperlinkEvent("HyperlinkClickedBadge");
                                dialogue.dismiss();
                                finish();
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "hyperLink JSON exception:" + e.getLocalizedMessage());
                    }
                }
            };
            spannableString.setSpan(clickableSpan, startIndex, endIndex - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Colors the same range as the clickable span so the link text stands out.
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#B75E02")), startIndex, endIndex - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            descriptionTxt.setText(spannableString);
        }else{
            descriptionTxt.setText(description);
        }

        tittleTxt.setText(title);
        learnMore.setText(learnMoreTitle);

        LinearLayout linearList = (LinearLayout) dialogue.findViewById(R.id.l_lyt);
        // Rows are built first and added only after the heading is set. A null or empty deviceList
        // leaves the container empty.
        if (deviceList != null && deviceList.size() > 0) {
            for (String item : deviceList) {
                TextView textView = new TextView(this);
                textView.setTextColor(Color.BLACK);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setText(item);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                list.add(textView);
            }
        }
        deviceListTitle(selectedId,deviceTitle);
        for (TextView textView : list) {
            linearList.addView(textView);
        }
        // saveData runs on every Got It. The EOL badge flag is updated only when the popup came
        // from the badge, not on the first-time popup. selectedId is dereferenced here and in
        // deviceListTitle, so the intent must supply the id extra.
        gotItTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NotificationManager.getInstance(NotificationDisplayActivity.this).saveData();
                if(selectedId.equals(NotificationConstant.Badge_Eol) && !isFirstTime){
                    NotificationManager.getInstance(NotificationDisplayActivity.this).badgeEolFlagUpdate();
                }
                if(isFirstTime){
                    firstTimeLogEvent(notificationType,GOT_IT);
                }
                dialogue.dismiss();
                finish();
            }
        });
        // The Learn More listener is attached right after show. Both run on the main thread, so no
        // click can be handled before the listener is set.
        dialogue.show();
        learnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a URL the button just closes everything, skipping saveData and
                // analytics.
                if(learnMoreUrl != null) {

                    NotificationManager.getInstance(NotificationDisplayActivity.this).saveData();

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(learnMoreUrl));
                    startActivity(browserIntent);
                    if(isFirstTime){
                        firstTimeLogEvent(notificationType,LEARN_MORE);
                    }
                    dialogue.dismiss();
                    finish();
                }else{
                    dialogue.dismiss();
                    finish();
                }
            }
        });
    }

    /**
     * Maps both message ids and badge ids onto three headings: partial support to upgradable, full
     * support to compatible, and EOL to incompatible. Any other id leaves the heading as set by
     * the layout.
     */
    private void deviceListTitle(String selectedID,TextView titleTxt) {
        if(selectedID.equals(NotificationConstant.PartialSupportMessage)){
            titleTxt.setText(getResources().getString(R.string.upgradable_today));
        }else if(selectedID.equals(NotificationConstant.FullSupportMessage)){
            titleTxt.setText(getResources().getString(R.string.compatible_devices));
        }else if(selectedID.equals(NotificationConstant.EolSupportCategory)){
            titleTxt.setText(getResources().getString(R.string.incompatible_devices));
        } else if(selectedID.equals(NotificationConstant.Badge_P1)){
            titleTxt.setText(getResources().getString(R.string.upgradable_today));
        }else if(selectedID.equals(NotificationConstant.Badge_P3)){
            titleTxt.setText(getResources().getString(R.string.compatible_devices));
        }else if(selectedID.equals(NotificationConstant.Badge_Eol)){
            titleTxt.setText(getResources().getString(R.string.incompatible_devices));
        }
    }

    private void showError(String desc, String learnMoreUrl) {
        final Dialog errorDialog = new Dialog(this);
        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorDialog.setCancelable(false);
        errorDialog.setContentView(R.layout.conn_error_dialogue);

        TextView gotIt = (TextView) errorDialog.findViewById(R.id.error_gotit);
        TextView learnMore = (TextView) errorDialog.findViewById(R.id.error_learnmore);
        TextView description = errorDialog.findViewById(R.id.description);
        TextView title = errorDialog.findViewById(R.id.error_title);

        description.setText(desc);
        description.setMovementMethod(new ScrollingMovementMethod());

        // The button is hidden only for an exactly empty URL; a null URL keeps it visible with the
        // learn-more title.
        if (learnMoreUrl != null && learnMoreUrl.equals("")) {
            learnMore.setVisibility(View.GONE);
            title.setText(this.title);
        } else {
            learnMore.setText(learnMoreTitle);
            description.setText(desc);
            title.setText(this.title);
        }

        // Learn More always logs a ConnectionErrorPopup event, whereas Got It logs one only when
        // NotificationManager reports a Godzilla device.
        learnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(learnMoreUrl));
                startActivity(browserIntent);
                errorDialog.dismiss();
                sendErrorEvent(LEARN_MORE);
                finish();
            }
        });
        gotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();
                if(NotificationManager.getInstance(NotificationDisplayActivity.this).isGodzillaDevice()){
                    sendErrorEvent(GOT_IT);
                }
                finish();
            }
        });

        if (errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        errorDialog.show();
    }

    /**
     * Turns the numeric type into an event name; types other than 1, 3 and 4 are ignored.
     */
    private void firstTimeLogEvent(int notificationType, String clickedEventType){
        switch (notificationType){
            case FULL_SUPPORT:
                sendFirstTimeEvent("FullSupportNotification", clickedEventType);
                break;
            case PARTIAL_SUPPORT:
                sendFirstTimeEvent("PartialSupportNotification", clickedEventType);
                break;
            case EOL_SUPPORT:
                sendFirstTimeEvent("EOLNotification", clickedEventType);
                break;
        }
    }
    /**
     * The payload carries the device count from NotificationManager, the applicable model names as
     * a list string, and the click normalized to GOT_IT or, for anything else, LEARN_MORE.
     * applicableModelNames must be non-null here.
     */
    private void sendFirstTimeEvent(String eventName, String clickedEventName){
        int deviceCount = NotificationManager.getInstance(this).getDeviceList().size();
        Map<String,String> meta = new ArrayMap<>();
        String clickedData = clickedEventName.equals(GOT_IT)?GOT_IT:LEARN_MORE;

        meta.put("DevicesPerUser",String.valueOf(deviceCount));
        meta.put("ApplicableDeviceTypes",applicableModelNames.toString());
        meta.put("ClickedEvent", clickedData );
        WDAnalytics.logEvent(eventName,meta);
    }

    /**
     * Same payload as the first-time event without the click field, since the event name already
     * tells which path was taken.
     */
    private void hyperlinkEvent(String eventName){
        int deviceCount = NotificationManager.getInstance(this).getDeviceList().size();
        Map<String,String> meta = new ArrayMap<>();
        meta.put("DevicesPerUser",String.valueOf(deviceCount));
        meta.put("ApplicableDeviceTypes",applicableModelNames.toString() );
        WDAnalytics.logEvent(eventName,meta);
    }

    /**
     * Reads the model name of NotificationManager's selected device, so a device must be selected
     * whenever the error dialog's buttons are used.
     */
    private void sendErrorEvent(String clickedEventName){
        Map<String,String> meta = new ArrayMap<>();
        meta.put("DeviceType",String.valueOf(NotificationManager.getInstance(this).selectedDevice.deviceType.modelName) );
        meta.put("ClickedEvent", clickedEventName );
        WDAnalytics.logEvent("ConnectionErrorPopup",meta);
    }

}
