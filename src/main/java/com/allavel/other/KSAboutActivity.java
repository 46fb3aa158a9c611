/*
 * Fills the about layout from a KSApp passed as a serialized extra; without the extra, the layout
 * keeps its own content.
 */
package com.allavel.other;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavel.R;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.ksfamily.KSApp;

/**
 * Shows the icon, name, version name and description of the app passed as the "ksAppInfo" extra.
 */
public class KSAboutActivity extends Activity {
	private String TAG = "KSAboutActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ksabout_activity);

		// A null extra leaves the four views untouched; a value of another type would fail this
		// cast.
		KSApp ksAppInfo = (KSApp) getIntent().getSerializableExtra("ksAppInfo");
		if (ksAppInfo != null) {
			((ImageView) findViewById(R.id.ksapp_icon)).setImageResource(ksAppInfo.getAppicon());
			((TextView) findViewById(R.id.ksapp_name)).setText(ksAppInfo.getAppname());
			((TextView) findViewById(R.id.ksapp_versionname)).setText(ksAppInfo.getVersionname());
			((TextView) findViewById(R.id.ksapp_description)).setText(ksAppInfo.getDescription());
		}
	}

	/**
	 * Reports this screen to the analytics hook on every resume and on every pause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgentWrapper.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgentWrapper.onPause(this);
	}
}
