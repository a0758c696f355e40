/*
 * Sends debug, info, warning and error lines to the Android log under one tag. Each level method
 * formats its message the same way and then passes it on. A format string without arguments is
 * logged as it stands.
 */
package com.valvodex.generic;

/**
 * Logging under one tag. The message is formatted only when arguments are given.
 */
public final class Log {
    private static final String TAG = "Generic";

    private Log() {
    }

    public static void d(String format, Object... args) {
        android.util.Log.d(TAG, format(format, args));
    }

    public static void i(String format, Object... args) {
        android.util.Log.i(TAG, format(format, args));
    }

    public static void w(String format, Object... args) {
        android.util.Log.w(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        android.util.Log.e(TAG, format(format, args));
    }

    private static String format(String format, Object[] args) {
        // Without arguments the text is not parsed, so "100%" logs as written; with arguments,
        // String.format applies.
        return args.length == 0 ? format : String.format(format, args);
    }
}
