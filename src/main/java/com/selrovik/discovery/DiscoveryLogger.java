/*
 * Writes verbose log lines under one fixed tag, appending any parameters to the message as a
 * comma-separated list.
 */
package com.selrovik.discovery;

import android.util.Log;

public class DiscoveryLogger {
    private final static String TAG = "discovery.jar";

    public static void V(String message)
    {
        // Passes one empty parameter, so "x" gives "x: , " and, after trimming, logs "x: ".
        V(message, "");
    }

    public static void V(String message, String ... params)
    {
        try{

            if(params != null && params.length > 0)
            {
                StringBuilder sb = new StringBuilder();
                sb.append(message).append(": ");
                for(String s : params)
                    sb.append(s).append(", ");
                // Drops the trailing ", " after the last parameter, so ("scan", "a", "b") logs
                // "scan: a, b".
                Log.v(TAG, sb.substring(0, sb.length() - 2));
            }
            else
                Log.v(TAG, message);
        }
        catch(Exception e)
        {}
    }
}
