/*
 * When the instance ID token is refreshed, starts MyCloudRegistrationIntentService, which fetches
 * the new token, reports it and stores it.
 */
package com.selrovik.wd2go.push;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyCloudInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, MyCloudRegistrationIntentService.class);
        startService(intent);
    }

}
