/*
 * Static logging calls for the viewer's classes. Each one returns whatever the matching call of
 * the app-wide logger returns. getTag supplies the tag that classes such as ThreadPool keep in a
 * static field.
 */
package com.selrovik.wd2go.photoviewer.util;

/**
 * The viewer's name for com.selrovik.wd2go.util.Log: every call hands on to it, so both follow the
 * same debug switch.
 */
public class Log {

    /**
     * Private and empty, so no instance can be made from outside and the class is used only
     * through its static calls.
     */
    private Log() {
    }

    public static String getTag(Class<?> clazz) {
        return com.selrovik.wd2go.util.Log.getTag(clazz);
    }

    public static int d(String tag, String msg) {
        return com.selrovik.wd2go.util.Log.d(tag, msg);
    }

    public static int i(String tag, String msg) {
        return com.selrovik.wd2go.util.Log.i(tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return com.selrovik.wd2go.util.Log.i(tag, msg, tr);
    }

    public static int w(String tag, String msg) {
        return com.selrovik.wd2go.util.Log.w(tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return com.selrovik.wd2go.util.Log.w(tag, msg, tr);
    }

    public static int e(String tag, String msg) {
        return com.selrovik.wd2go.util.Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return com.selrovik.wd2go.util.Log.e(tag, msg, tr);
    }
}
