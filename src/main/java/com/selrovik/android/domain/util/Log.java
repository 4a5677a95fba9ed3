/*
 * Wraps android.util.Log so that verbose, debug and info output, including format, is written only
 * while the shared DEBUG flag is set, while warnings and errors pass through whenever their
 * arguments are present. DEBUG starts false and only initDebugLevel switches it from preferences,
 * so debug output stays silent until that call. Each gated method checks its arguments with
 * nonNull first and returns 0 instead of logging when a check fails; otherwise it returns what
 * android.util.Log returns.
 */
package com.selrovik.android.domain.util;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class Log {

    /**
     * An AtomicBoolean so every thread sees the current setting; callers such as ConnectWIFILoader
     * read it to skip building messages.
     */
    public static final AtomicBoolean DEBUG;

    static {
        DEBUG = new AtomicBoolean(false);
    }

    private Log() {
    }

    public static String getTag(Class<?> clazz) {

        return clazz.getSimpleName();
    }

    /**
     * Returns false as soon as any argument is null; with no arguments it returns true.
     */
    private static boolean nonNull(Object... objects) {

        for (Object object : objects) {
            if (object == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the boolean key "debug.enable" from the default shared preferences, taking false when
     * the key is absent.
     */
    public static void initDebugLevel(Context context) {

        boolean debugEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("debug.enable", false);
        DEBUG.set(debugEnabled);
    }

    public static int v(String tag, String msg) {

        return DEBUG.get() && nonNull(tag, msg) ? android.util.Log.v(tag, "" + msg) : 0;
    }

    public static int v(String tag, String msg, Throwable tr) {

        return DEBUG.get() && nonNull(tag, msg) ? android.util.Log.v(tag, "" + msg, tr) : 0;
    }

    public static int d(String tag, String msg) {

        return DEBUG.get() && nonNull(tag, msg) ? android.util.Log.d(tag, "" + msg) : 0;
    }

    public static int d(String tag, String msg, Throwable tr) {

        return DEBUG.get() && nonNull(tag, msg) ? android.util.Log.d(tag, "" + msg, tr) : 0;
    }

    /**
     * Only tag and the args array reference go through nonNull here; the format string is passed
     * straight to String.format.
     */
    public static int format(String tag, String format, Object... args) {

        return DEBUG.get() && nonNull(tag, args)
                ? android.util.Log.i(tag, String.format(format, args)) : 0;
    }

    public static int i(String tag, String msg) {

        return DEBUG.get() && nonNull(tag, msg) ? android.util.Log.i(tag, "" + msg) : 0;
    }

    public static int i(String tag, String msg, Throwable tr) {

        // Unlike the v and d overloads with a throwable, this one also skips logging when tr is
        // null.
        return DEBUG.get() && nonNull(tag, msg, tr) ? android.util.Log.i(tag, "" + msg, tr) : 0;
    }

    public static int w(String tag, String msg) {

        return nonNull(tag, msg) ? android.util.Log.w(tag, "" + msg) : 0;
    }

    public static int w(String tag, String msg, Throwable tr) {

        return nonNull(tag, msg, tr) ? android.util.Log.w(tag, "" + msg, tr) : 0;
    }

    public static int e(String tag, String msg) {

        return nonNull(tag, msg) ? android.util.Log.e(tag, "" + msg) : 0;
    }

    public static int e(String tag, String msg, Throwable tr) {

        return nonNull(tag, msg, tr) ? android.util.Log.e(tag, "" + msg, tr) : 0;
    }

    public static String getStackTraceString(Throwable tr) {

        return android.util.Log.getStackTraceString(tr);
    }

    public static boolean isLoggable(String tag, int level) {

        return android.util.Log.isLoggable(tag, level);
    }

    public static int println(int priority, String tag, String msg) {

        return android.util.Log.println(priority, tag, "" + msg);
    }
}
