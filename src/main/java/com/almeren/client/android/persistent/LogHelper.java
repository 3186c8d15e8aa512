/*
 * Thin wrappers around android.util.Log that join one or two message parts into one string and
 * write it at debug, error, warning or verbose level. Every public method goes through
 * buildMessage inside a try block, so a RuntimeException raised while building or writing a log
 * line is dropped and never reaches the caller.
 */
package com.almeren.client.android.persistent;

import android.util.Log;

class LogHelper {

	public static void logDebug(String tag, Object message) {
		logDebugArgs(tag, message);
	}

	public static void logDebug(String tag, Object message, Object extra) {
		logDebugArgs(tag, message, extra);
	}

	private static void logDebugArgs(String tag, Object... args) {
		try {
			String message = buildMessage(args);
			Log.d(tag, message);
		} catch (RuntimeException e) {
			// ignored
		}
	}

	public static void logError(String tag, Object message, Throwable t) {
		// The Throwable is placed ahead of the varargs so the message parts can still be passed in
		// their order.
		logErrorArgs(tag, t, message);
	}

	public static void logError(String tag, Object message, Object extra,
			Throwable t) {
		logErrorArgs(tag, t, message, extra);
	}

	private static void logErrorArgs(String tag, Throwable t, Object... args) {
		try {
			String message = buildMessage(args);
			Log.e(tag, message, t);
		} catch (RuntimeException e) {
			// ignored
		}
	}

	public static void logWarning(String tag, String message) {
		try {
			message = buildMessage(message);
			Log.w(tag, message);
		} catch (RuntimeException e) {
			// ignored
		}
	}

	public static void logVerbose(String tag, String message) {
		try {
			message = buildMessage(message);
			Log.v(tag, message);
		} catch (RuntimeException e) {
			// ignored
		}
	}

	public static void logErrorMessage(String tag, String message) {
		// Passes a null Throwable, so Log.e writes only the message, with no stack trace.
		logError(tag, message, null);
	}

	/**
	 * Uses StringBuilder.append(Object) for each part, so a null part becomes the text "null" and
	 * parts are joined with no separator; for example ("a", 1) gives "a1".
	 */
	private static String buildMessage(Object... args) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < args.length; i++) {
			builder.append(args[i]);
		}
		return builder.toString();
	}
}
