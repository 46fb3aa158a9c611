package com.allavel.user;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

/**
 * Offers the username saved by the last login as a completion of a username field.
 */
public class AutoCompleteBuilder {

	public static void build(int viewId, Activity activity) {
		AutoCompleteTextView view = (AutoCompleteTextView) activity.findViewById(viewId);
		// The only suggestion is the single username saved in "KuaiShouUserService".
		SharedPreferences settings = activity.getSharedPreferences("KuaiShouUserService", 0);
		String username = settings.getString("username", "");
		// A wrong viewId or an empty saved name leaves the field without suggestions.
		if (view != null && username.length() > 0) {
			view.setAdapter(new ArrayAdapter<String>(activity,
					android.R.layout.simple_dropdown_item_1line, new String[] { username }));
		}
	}
}
