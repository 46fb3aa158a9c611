package com.allavel.common;

import android.app.Application;

import com.allavel.R;

import java.util.ArrayList;

/**
 * Asks the obtain service for the chapter addresses of a video page, one URL a line.
 */
public class ObtainVideoService {
	private static String TAG = "ObtainVideoService";

	/**
	 * @return the chapter URLs, or null when the service cannot be reached or does not know the page
	 */
	public static ArrayList<String> getVideos(String refererPage, Application app, int videoType) {
		// The page address is appended URL-encoded, followed by the video type as the type
		// parameter.
		String url = app.getString(R.string.obtainVideoServicePrefix) + StringUtil.urlEncode(refererPage)
				+ "&type=" + videoType;
		try {
			ArrayList<String> result = new ArrayList<String>();
			// Each line is trimmed and blank lines are dropped, so "\r\n" replies still give clean
			// URLs. An empty reply gives an empty list, not null.
			for (String line : StringUtil.getStringFromURL(url).split("\n")) {
				if (line.trim().length() > 0) {
					result.add(line.trim());
				}
			}
			return result;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		}
	}
}
