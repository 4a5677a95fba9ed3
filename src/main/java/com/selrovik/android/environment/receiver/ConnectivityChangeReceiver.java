package com.selrovik.android.environment.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Hands the platform's connectivity changes on as the local "connectivity-change" broadcast that
 * EnvironmentServiceImpl listens for.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("connectivity-change"));
    }
}
