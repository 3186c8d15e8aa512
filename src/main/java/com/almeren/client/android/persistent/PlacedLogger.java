/*
 * Provides logging entry points that either pass into two private varargs sinks or have empty
 * bodies, so every call currently has no effect.
 */
package com.almeren.client.android.persistent;

/**
 * Placed logger
 * All output is disabled; the methods are no-ops.
 */
class PlacedLogger {
    public static void logValue(String logTag, Object val) {
        // Single values are wrapped into the varargs form so one sink handles every arity.
        logVarargs(logTag, val);
    }

    public static void logValues(String logTag, Object val1, Object val2) {
        logVarargs(logTag, val1, val2);
    }

    private static void logVarargs(String logTag, Object... vals) {
    }

    public static void logException(String logTag, Object appendObj, Throwable ex) {
        // The arguments are reordered so the throwable comes before the appended values, as the
        // varargs signature requires.
        logExceptionVarargs(logTag, ex, appendObj);
    }

    public static void logExceptionValues(String logTag, Object appendObj1, Object appendObj2, Throwable ex) {
        logExceptionVarargs(logTag, ex, appendObj1, appendObj2);
    }

    private static void logExceptionVarargs(String logTag, Throwable ex, Object... vals) {
    }

    public static void logMessage(String logTag, String message) {
    }

    public static void logDebugMessage(String logTag, String message) {
    }

    public static void logTaggedMessage(String logTag, String message) {
        // The message becomes the appended object of an exception log with a null throwable.
        logException(logTag, message, null);
    }
}
