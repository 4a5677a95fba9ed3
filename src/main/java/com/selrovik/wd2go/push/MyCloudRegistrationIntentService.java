package com.selrovik.wd2go.push;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.iid.InstanceID;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.IPushServerAgent;
import com.selrovik.wd2go.util.Log;

/**
 * Fetches the GCM token, reports it to the file manager and then stores it locally. It passes 1 on
 * first registration, 2 when the token changed, and makes no call when the token is unchanged.
 */
public class MyCloudRegistrationIntentService extends IntentService {

    private static final String TAG = MyCloudRegistrationIntentService.class.getName();

    public MyCloudRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Locks the shared constant, so token checks from threads in this process run one at a
            // time.
            synchronized (TAG) {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
                Log.d(TAG, "GCM Registration Token: " + token);
                String localRegId = LocalStorage.getRegistrationKey(this);
                Log.d(TAG, "local Registration Token: " + localRegId);
                if (TextUtils.isEmpty(localRegId)) {
                    Log.d(TAG, "GCM Registration Token is storing locally");
                    // The token is saved only once updatePushToken returns, so a run after a
                    // failed update sends it again.
                    ((WdFilesApplication) WdFilesApplication.getAppContext()).getWdFileManager().updatePushToken(token, IPushServerAgent.REG_TYPE_NEW);
                    LocalStorage.setRegistrationKey(token, this);
                } else if (!localRegId.equals(token)) {
                    Log.d(TAG, "GCM Registration Token is refreshed");
                    ((WdFilesApplication) WdFilesApplication.getAppContext()).getWdFileManager().updatePushToken(token, IPushServerAgent.REG_TYPE_UPDATE);
                    LocalStorage.setRegistrationKey(token, this);
                } else {
                    Log.d(TAG, "GCM Registration Token is same as local token");
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to complete token refresh", e);
        }
    }

}
