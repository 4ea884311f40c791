/*
 * Sends SDK messages to Android's log at the level each public method names, and every method
 * funnels into write. The fatal methods use Log.ASSERT, the highest Android priority. The
 * overloads that take a Throwable append its stack trace to the message on a new line, while the
 * others send the message alone.
 */
package com.apptimize;

import android.util.Log;

/**
 * The SDK's log output, by level.
 */
public class Logger {
    static boolean flag;
    static boolean singlePass;

    public static void verbose(String tag, String msg) {
        write(Log.VERBOSE, tag, msg, null);
    }

    public static void verbose(String tag, String msg, Throwable t) {
        write(Log.VERBOSE, tag, msg, t);
    }

    public static void debug(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable t) {
        write(Log.DEBUG, tag, msg, t);
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable t) {
        write(Log.INFO, tag, msg, t);
    }

    public static void warn(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable t) {
        write(Log.WARN, tag, msg, t);
    }

    public static void error(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable t) {
        write(Log.ERROR, tag, msg, t);
    }

    public static void fatal(String tag, String msg) {
        write(Log.ASSERT, tag, msg, null);
    }

    public static void fatal(String tag, String msg, Throwable t) {
        write(Log.ASSERT, tag, msg, t);
    }

    /**
     * Returns a throwable's stack trace as text, the same form write appends when a throwable is
     * passed.
     */
    public static String stackTrace(Throwable t) {
        return Log.getStackTraceString(t);
    }

    private static void write(int priority, String tag, String msg, Throwable t) {
        // String.valueOf makes sure Log.println always gets a non-null tag and message; with a
        // throwable, string concatenation prints a null message as null in the same way.
        Log.println(priority, String.valueOf(tag), t == null ? String.valueOf(msg) : msg + '\n' + Log.getStackTraceString(t));
    }
}
