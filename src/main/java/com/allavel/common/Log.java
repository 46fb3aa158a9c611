package com.allavel.common;

/**
 * Logging used across the shared code; forwards to android.util.Log. A null message (callers pass
 * e.getMessage()) is logged as "null".
 */
public class Log {

	public static void v(String tag, String msg) {
		android.util.Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}

	/**
	 * The throwable is passed on, so its stack trace is logged with the message.
	 */
	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, String.valueOf(msg), tr);
	}
}
