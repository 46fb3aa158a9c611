package com.allavel.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.allavel.R;

/**
 * Download folders and switches of the settings screen. The chosen storage root is the value of the
 * download folder preference; downloads go to that root plus the download sub-folder.
 */
public class PreferenceSetting {
	private static String TAG = "PreferenceSetting";
	/**
	 * downloadDir stays null until setDownloadDir runs. mediaFileDir stays null until
	 * setDownloadDir or setMediaFileDir runs.
	 */
	private static String downloadDir = null;
	private static String mediaFileDir = null;

	public static String getDownloadDir() {
		return downloadDir;
	}

	/**
	 * Sets the download folder on the external storage and restores the media folder from the
	 * saved download folder preference.
	 */
	public static void setDownloadDir(Context context) {
		downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ context.getString(R.string.kuaishou_downloadDir);
		// Passing null reloads the saved root, so the media folder follows the last choice.
		setMediaFileDir(context, null);
		Log.v(TAG, "downloadDir = " + downloadDir + ", mediaFileDir = " + mediaFileDir);
	}

	public static String getMediaFileDir() {
		return mediaFileDir;
	}

	/**
	 * @param root - the storage root chosen, null for the saved one, or the external storage when none was chosen
	 */
	public static void setMediaFileDir(Context context, String root) {
		// With nothing saved, the root defaults to the external storage directory.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (root == null) {
			root = preferences.getString(context.getString(R.string.setting_download_dir_key),
					Environment.getExternalStorageDirectory().getAbsolutePath());
		}
		SharedPreferences.Editor editor = preferences.edit();
		// The root is written back even when it was only just read, so on first run the default
		// becomes the saved choice.
		editor.putString(context.getString(R.string.setting_download_dir_key), root);
		editor.commit();
		mediaFileDir = mediaFileDir(context, root);
	}

	private static String mediaFileDir(Context context, String root) {
		// One trailing slash is cut, so "/a/" and "/a" give the same folder. The sub-folder string
		// is then appended as it is.
		if (root.endsWith("/")) {
			root = root.substring(0, root.length() - 1);
		}
		return root + context.getString(R.string.kuaishou_downloadDir);
	}

	public static boolean getDownloadByWifi(Context context) {
		// Off unless the user turned it on.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(context.getString(R.string.setting_download_wifi_key), false);
	}
}
