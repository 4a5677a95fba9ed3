/*
 * Wraps android.util.Log. Verbose, debug, info and format calls log only while DEBUG is set, and
 * warnings and errors always log. A call with a null tag or message, or a null throwable where one
 * is checked, is dropped and returns 0.
 */
package com.selrovik.wd2go.util;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class Log {

    private Log() {}
    
    /**
     * False until initDebugLevel sets it; being atomic, the change is seen by callers on any
     * thread.
     */
    public static  final AtomicBoolean DEBUG = new AtomicBoolean(false);
    
    public static void initDebugLevel(Context context) {
        // The preference is read, but debug logging is always enabled
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean("debug.enable", false);
        DEBUG.set(true);
    }

    public static int v(String tag, String msg) {
        return (DEBUG.get() && nonNull(tag, msg)) ? android.util.Log.v(tag, msg + "") : 0;
    }
    
    public static int v(String tag, String msg, Throwable tr) {
        return (DEBUG.get() && nonNull(tag, msg)) ? android.util.Log.v(tag, msg + "", tr) : 0;
    }
    
    public static int d(String tag, String msg) {
        return (DEBUG.get() && nonNull(tag, msg)) ? android.util.Log.d(tag, msg + "") : 0;
    }
    
    public static int d(String tag, String msg, Throwable tr) {
        return (DEBUG.get() && nonNull(tag, msg)) ? android.util.Log.d(tag, msg + "", tr) : 0;
    }
    
    /**
     * nonNull gets tag and the args array as two values, so null elements inside args are still
     * formatted; output goes at info level.
     */
    public static int format(String tag, String format, Object... args) {
        return (DEBUG.get() && nonNull(tag, args)) ? android.util.Log.i(tag, String.format(format, args)) : 0;
    }
    
    public static int i(String tag, String msg) {
        return (DEBUG.get() && nonNull(tag, msg)) ? android.util.Log.i(tag, msg + "") : 0;
    }

    /**
     * Unlike v and d, the info, warning and error overloads with a throwable also drop the call
     * when tr is null.
     */
    public static int i(String tag, String msg, Throwable tr) {
        return (DEBUG.get() && nonNull(tag, msg, tr)) ? android.util.Log.i(tag, msg + "", tr) : 0;
    }

    public static int w(String tag, String msg) {
        return nonNull(tag, msg) ? android.util.Log.w(tag, msg + "") : 0;
    }

    public static int w(String tag, String msg, Throwable tr) {
        return nonNull(tag, msg, tr) ? android.util.Log.w(tag, msg + "", tr) : 0;
    }

    public static int e(String tag, String msg) {
        return nonNull(tag, msg) ? android.util.Log.e(tag, msg + "") : 0;
    }

    public static int e(String tag, String msg, Throwable tr) {
        return nonNull(tag, msg, tr) ? android.util.Log.e(tag, msg + "", tr) : 0;
    }
    
    public static String getStackTraceString(Throwable tr) {
    	return android.util.Log.getStackTraceString(tr);
    }
    
    public static boolean isLoggable(String tag, int level) {
        return android.util.Log.isLoggable(tag, level);
    }

    /**
     * Bypasses both the DEBUG flag and the null checks.
     */
    public static int println(int priority, String tag, String msg) {
        return android.util.Log.println(priority, tag, msg + "");
    }
    
    /**
     * E.g. DownloadApk.class gives "DownloadApk", the tag that class uses.
     */
    public static String getTag(Class<?> clazz) {
        return clazz.getSimpleName();
    }

    /**
     * Returns false at the first null value; with no values it returns true.
     */
    private static boolean nonNull(Object... params) {
        for (Object p : params)
            if (p == null)
                return false;
        return true;
    }

}
