/*
 * Static helpers for the notification feature: interval checks for spacing out polls, a foreground
 * test, private-file storage, JSON array conversion and a mapping from the device locale to a
 * language tag. A caller turns one of three interval codes into milliseconds with
 * getNotificationsTimeInterval, then passes it with a stored millisecond timestamp to
 * checkForNotifications. writeToFile and readFromFile are synchronized on the class, so within one
 * process a read never interleaves with a write. getLanguageIdentifier always returns one entry of
 * LANG.
 */
package com.selrovik.wd2go.notification;

import android.app.ActivityManager;
import android.content.Context;

import com.selrovik.wd2go.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationUtils {

    private static final String TAG = Log.getTag(NotificationUtils.class);
    /**
     * Order matters: getLanguageIdentifier picks tags by index, and index 0 is the fallback.
     */
    private static final String[] LANG = {"en-us", "de-de", "es-es", "fr-fr", "it-it", "ja-jp", "ko-kr",
            "pt-br", "ru-ru", "zh-cn", "zh-tw"};

    public static final String NotificationInfoJson = "/notifications_info.json";
    public static final String NotificationUrlProduction = "https://alerts.example";
    public static final String  NotificationUrl = "https://alerts-staging.example";
    /**
     * Selector codes, not durations; getNotificationsTimeInterval turns them into milliseconds.
     */
    public static final int NinetySixHours = 100;
    public static final int FiveMinutes = 101;
    public static final int OneMinute = 102;

    /**
     * Current wall-clock time as a decimal string of milliseconds since the epoch.
     */
    public static String getCurrentTimeStamp() {
        return String.valueOf(new Date().getTime());
    }

    /**
     * True once at least timeInterval ms have passed. Example: lastNotTime 1000, now 61000,
     * interval 60000 gives a difference of 60000, which is due. A lastNotTime in the future gives
     * a negative difference and false.
     */
    public static  boolean checkForNotifications(long lastNotTime, long timeInterval) {
        long time_diff =  Long.parseLong(getCurrentTimeStamp())  -  lastNotTime;
        Log.d("time Diff", String.valueOf(time_diff));
        return time_diff >= timeInterval;
    }

    /**
     * Any unrecognized code falls back to the same value as NinetySixHours: 4 days, or 345,600,000
     * ms.
     */
    public static Long getNotificationsTimeInterval(int TimeInterval) {
        Long timeInerval = 4L * 24L * 60L * 60L * 1000L;
        if( TimeInterval == NotificationUtils.OneMinute) {
            timeInerval = 1L * 60L * 1000L;
        } else if (TimeInterval == NotificationUtils.FiveMinutes) {
            timeInerval = 5L * 60L *1000L;
        } else if (TimeInterval == NotificationUtils.NinetySixHours) {
            timeInerval = 4L * 24L * 60L * 60L * 1000L;
        }
        return timeInerval;
    }

    /**
     * True only when a running process whose name exactly equals the package name has foreground
     * importance. Processes named with a suffix after the package name do not match, and a null
     * process list gives false.
     */
    public static boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        if (activityManager == null) {
            return false;
        }
        try {
            final String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }

        return false;

    }

    public synchronized static void writeToFile(String fn, String data, Context context) {

        try {
            // MODE_PRIVATE replaces any existing content of the file rather than appending.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fn, Context.MODE_PRIVATE));
            try {
                outputStreamWriter.write(data);
            } finally {
                outputStreamWriter.close();
            }
        }
        catch (IOException e) {
            Log.e(TAG, "writeToFile IO exception:" +  e.getLocalizedMessage());
        }
    }


    /**
     * Puts "\n" before every line, so the result starts with a newline: a file holding "a" and "b"
     * on two lines yields "\na\nb". A missing file, or an error partway through, yields "" because
     * ret is assigned only after the whole read.
     */
    public synchronized static String readFromFile(String fn, Context context) {

        String ret = "";
        try {
                 InputStream inputStream = context.openFileInput(fn);
                 if ( inputStream != null ) {
                 InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                 BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                 String receiveString = "";
                 StringBuilder stringBuilder = new StringBuilder();
                 try {
                     while ( (receiveString = bufferedReader.readLine()) != null ) {
                         stringBuilder.append("\n" +receiveString);
                     }
                 } finally {
                     inputStream.close();
                 }
                 ret = stringBuilder.toString();
             }
        }
        catch (Exception e) {
            Log.e(TAG, "readFromFile exception:" +  e.getLocalizedMessage());
        }

        return ret;
    }


    /**
     * Null input gives null. Otherwise it returns a new list, which holds only the elements read
     * so far if a getString call throws.
     */
    public static List<String> getDevices(JSONArray tokenlist ) {

          List<String> devices = null;
        try {
            if(tokenlist == null) return devices;
            devices = new ArrayList<String>();
            for (int i = 0; i < tokenlist.length(); i++) {
                devices.add(tokenlist.getString(i));
            }
        } catch (JSONException e) {
            Log.e(TAG, "getDevices IO exception:" +  e.getLocalizedMessage());
        }

         return devices;

    }


    /**
     * Maps the default locale to a LANG tag by its English display language. Example: Portuguese
     * as used in Portugal still maps to "pt-br". Chinese maps to "zh-cn" for SIMPLIFIED_CHINESE or
     * a Hans script tag, and to "zh-tw" for any other zh locale. Other languages map to "en-us".
     */
    public static String getLanguageIdentifier() {

        String languageType = null;
        Locale locale = null;

        try {
            locale = Locale.getDefault();
            // Asking for the name in Locale.US keeps it in English whatever the device language
            // is, so the comparisons below stay valid.
            String systemLanguage = locale.getDisplayLanguage(Locale.US);
            Log.d(TAG, "selected Language"+ systemLanguage);
              if( (systemLanguage == null) || systemLanguage.equalsIgnoreCase("English") ) {
                languageType = LANG[0];
            } else if (systemLanguage.equalsIgnoreCase("German")) {
                languageType = LANG[1];
            }else if (systemLanguage.equalsIgnoreCase("Spanish")) {
                languageType = LANG[2];
            }else if (systemLanguage.equalsIgnoreCase("French")) {
                languageType = LANG[3];
            }else if (systemLanguage.equalsIgnoreCase("Italian")) {
                languageType = LANG[4];
            }else if (systemLanguage.equalsIgnoreCase("Japanese")) {
                languageType = LANG[5];
            }else if (systemLanguage.equalsIgnoreCase("Korean")) {
                languageType = LANG[6];
            }else if (systemLanguage.equalsIgnoreCase("Portuguese")) {
                languageType = LANG[7];
            }else if ( systemLanguage.equalsIgnoreCase("Russian")) {
                languageType = LANG[8];
            }else if (locale!= null) {
                if(locale.getLanguage() != null) {
                    if (locale.equals(Locale.SIMPLIFIED_CHINESE) ||  locale.toString().contains("Hans")  ) {
                        languageType = LANG[9];
                    } else if (locale.getLanguage().contains("zh") )  {
                        languageType = LANG[10];
                    }
                }else {
                    languageType = LANG[0];
                }
            }
        } catch (Exception e) {
        }

        // Covers unmatched languages and any exception above, so null is never returned.
        if(languageType == null) {
            languageType = LANG[0];
        }

        return languageType;
    }
}
