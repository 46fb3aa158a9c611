package com.allavel.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.allavel.R;

/**
 * Activates the app once: while UpdateUtil.getActiveInfo finds no activation reply, asks the
 * activation server on a background thread and keeps its JSON reply where getActiveInfo reads it.
 */
public class AppActiveUtil {
	private static String TAG = "AppActiveUtil";
	private static String ACTIVEINFO_KEY = "ACTIVEINFO";

	public static void appActive(Context context, final String partner) {
		// Once a non-blank reply is stored, later calls return here without a request. A failed
		// request or a blank reply stores nothing, so the next call asks again.
		if (UpdateUtil.getActiveInfo(context) != null) {
			return;
		}
		// The thread can outlive the caller, so it keeps the application context rather than the
		// context passed in.
		final Context appContext = context.getApplicationContext();
		new Thread() {
			@Override
			public void run() {
				try {
					String packageName = appContext.getPackageName();
					String appActiveUrl = appContext.getString(R.string.appActiveUrl);
					appActiveUrl = StringUtil.replace(appActiveUrl, "{packageName}", packageName);
					appActiveUrl = StringUtil.replace(appActiveUrl, "{partner}", StringUtil.urlEncode(partner));
					String result = StringUtil.getStringFromURL(appActiveUrl);
					Log.v(TAG, "active result = " + result);
					if (result != null && result.trim().length() > 0) {
						SharedPreferences settings = appContext.getSharedPreferences(packageName + ".activeinfo", 0);
						settings.edit().putString(ACTIVEINFO_KEY, result.trim()).commit();
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}.start();
	}
}
