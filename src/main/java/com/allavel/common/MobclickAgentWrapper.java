package com.allavel.common;

import android.content.Context;

/**
 * The analytics hook every screen calls. The analytics service is not rebuilt here: this only logs
 * which screen was resumed or paused.
 */
public class MobclickAgentWrapper {
	private static String TAG = "MobclickAgentWrapper";

	public static void onResume(Context context) {
		// Only the class name is logged; the context is not kept.
		Log.v(TAG, "onResume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.v(TAG, "onPause " + context.getClass().getName());
	}
}
