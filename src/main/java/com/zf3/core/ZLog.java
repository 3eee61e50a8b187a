/*
 * Wraps android.util.Log in static calls. Each level has alias names that delegate to its short
 * method, and every message goes through String.valueOf before it is logged.
 */
package com.zf3.core;

import android.util.Log;

/**
 * The program's logger: static calls that take a tag and a message, at the levels of android.util.Log.
 */
public final class ZLog {
    /**
     * Private so the class is used only through its static methods.
     */
    private ZLog() {
    }

    public static void d(String tag, String message) {
        // A null message is logged as the text "null", since a String argument selects the Object
        // overload of valueOf.
        Log.d(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        d(tag, message);
    }

    public static void taggedDebug(String tag, String message) {
        d(tag, message);
    }

    /**
     * The only route to verbose level.
     */
    public static void taggedTrace(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        i(tag, message);
    }

    public static void taggedInfo(String tag, String message) {
        i(tag, message);
    }

    public static void log(String tag, String message) {
        i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        w(tag, message);
    }

    public static void warning(String tag, String message) {
        w(tag, message);
    }

    public static void taggedWarn(String tag, String message) {
        w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    /**
     * Log.e adds the throwable's stack trace after the message; both error and exception with a
     * throwable end here.
     */
    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }

    public static void error(String tag, String message) {
        e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        e(tag, message, throwable);
    }

    public static void taggedError(String tag, String message) {
        e(tag, message);
    }

    public static void exception(String tag, String message, Throwable throwable) {
        e(tag, message, throwable);
    }
}
