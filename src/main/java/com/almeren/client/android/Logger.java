/*
 * Wraps android.util.Log so that every level is gated by Config.loggingEnabled, and a failing Log
 * call falls back to standard output. Each level has one-part and two-part overloads whose parts
 * are joined by concatArgs; the single-argument forms use the fixed tag "LocationSdk". fail is the
 * exception: it logs even when logging is off, and it throws IllegalStateException when logging is
 * on.
 */
package com.almeren.client.android;

import android.util.Log;

class Logger {
	public static void debug(String tag, Object message) { debugLog(tag, message); }
	public static void debug(String tag, Object message, Object annotation) { debugLog(tag, message, annotation); }
	private static void debugLog(String tag, Object... messages) {
		if(Config.loggingEnabled) {
			try {
				Log.d(tag, concatArgs(messages));
			}catch(RuntimeException e) {
				// android.util.Log can throw a RuntimeException, for instance when run on a plain
				// JVM outside Android. The message is then printed instead, with a level prefix.
				System.out.println("LOG D: " + tag + ": " + concatArgs(messages));
			}
		}
	}

	public static void verbose(String tag, Object message) { verboseLog(tag, message); }
	public static void verbose(String tag, Object message, Object annotation) { verboseLog(tag, message, annotation); }
	private static void verboseLog(String tag, Object... messages) {
		if(Config.loggingEnabled) {
			try {
				Log.v(tag, concatArgs(messages));
			}catch(RuntimeException e) {
				System.out.println("LOG V: " + tag + ": " + concatArgs(messages));
			}
		}
	}

	public static void warn(String tag, Object message) { warnLog(tag, message); }
	public static void warn(String tag, Object message, Object annotation) { warnLog(tag, message, annotation); }
	private static void warnLog(String tag, Object... messages) {
		if(Config.loggingEnabled) {
			try {
				Log.w(tag, concatArgs(messages));
			}catch(RuntimeException e) {
				System.out.println("LOG W: " + tag + ": " + concatArgs(messages));
			}
		}
	}

	public static void info(String tag, Object message) { infoLog(tag, message); }
	public static void info(String tag, Object message, Object annotation) { infoLog(tag, message, annotation); }
	private static void infoLog(String tag, Object... messages) {
		if(Config.loggingEnabled) {
			try {
				Log.i(tag, concatArgs(messages));
			}catch(RuntimeException e) {
				System.out.println("LOG I: " + tag + ": " + concatArgs(messages));
			}
		}
	}

	/**
	 * Logs the concatenation of obj and msg at error level together with the throwable.
	 */
	public static void error(String tag, Object obj, Object msg, Throwable t) {
		error(tag, concatArgs(obj, msg), t);
	}

	/**
	 * Logs nothing while Config.loggingEnabled is false. In the fallback, a null throwable adds no
	 * suffix.
	 */
	public static void error(String tag, String obj, Throwable t) {
		if(Config.loggingEnabled) {
			try {
				Log.e(tag, obj, t);
			}catch(RuntimeException e) {
				System.out.println("LOG E: " + tag + ": " + obj + (null == t ? "" : ": " + t.getMessage()));
			}
		}
	}

	public static void error(String tag, String obj) {
		error(tag, obj, (Throwable) null);
	}

	/**
	 * Calls passing a String and a Throwable, such as those in WifiScanner, land here, and the
	 * first argument becomes the message under "LocationSdk".
	 */
	public static void error(String message, Throwable t) {
		error("LocationSdk", message, t);
	}

	public static void debug(String obj) {
		debug("LocationSdk", obj);
	}

	public static void error(String message) {
		error("LocationSdk", message);
	}

	public static void warn(String obj) {
		warn("LocationSdk", obj);
	}

	public static void info(String obj) {
		info("LocationSdk", obj);
	}

	public static void verbose(String obj) {
		verbose("LocationSdk", obj);
	}

	/**
	 * Logs the concatenation of obj and msg at error level; throws an
	 * IllegalStateException when logging is enabled.
	 */
	public static void error(String tag, String obj, String msg) {
		fail(tag, concatArgs(obj, msg));
	}

	public static void fail(String tag, String msg) {
		try {
			// While logging is disabled, the message is still written, but under "LocationSdk"
			// instead of the given tag.
			if(!Config.loggingEnabled) {
				Log.e("LocationSdk", msg);
			}else{
				Log.e(tag, msg);
			}
		}catch(RuntimeException e) {
			System.out.println("LOG DT: " + tag + ": " + msg);
		}

		// Logged failures become exceptions only when logging is on; otherwise callers such as
		// LifecycleAnalyzer continue after the log line.
		if(Config.loggingEnabled) {
			throw new IllegalStateException(msg);
		}
	}

	/**
	 * A null element appends the text "null", and a null array yields an empty string.
	 */
	private static String concatArgs(Object... args) {
		if(null == args) {
			return "";
		}

		StringBuilder builder = new StringBuilder();
		for(int x = 0; x < args.length; x ++) {
			Object o = args[x];
			builder.append(o);
		}

		return builder.toString();
	}
}
