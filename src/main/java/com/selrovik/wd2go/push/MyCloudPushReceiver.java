/*
 * Turns each incoming GCM message into a notification. The "message" extra is parsed as JSON to
 * build the notification text from its "sender" field. The raw message string then goes to
 * PushNotificationHandler, with the new_app_name string as title.
 */
package com.selrovik.wd2go.push;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.util.Log;

import org.json.JSONObject;

public class MyCloudPushReceiver extends GcmListenerService {

    private static final String TAG = MyCloudPushReceiver.class.getName();
    private PushNotificationHandler noticeHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        noticeHandler = PushNotificationHandler.getInstance(getApplicationContext());
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        try {
            String title = getString(R.string.new_app_name);
            String message = data.getString("message");
            Log.d(TAG, "from: " + from);
            Log.d(TAG, "message: " + message);

            JSONObject jsonObject;
            try {
                // A missing or non-JSON message ends handling here, so no notification is shown.
                jsonObject = new JSONObject(message);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                return;
            }

            String sender = jsonObject.optString("sender");
            String content;
            // With no sender the anonymous template is used with an empty argument; otherwise the
            // sender name is prefixed to the description text.
            if (TextUtils.isEmpty(sender)) {
                content = String.format(getString(R.string.sharing_public_template_body_anonymous), "");
            } else {
                content = sender + " " + getString(R.string.email_subject_description_content);
            }

            // Fetched again in case onCreate did not set it.
            if (noticeHandler == null) {
                noticeHandler = PushNotificationHandler.getInstance(getApplicationContext());
            }
            noticeHandler.handleMassage(title, content, message);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

}
