/*
 * Builds the list screen empty, fetches the app list JSON on a background thread and hands the
 * parsed apps to a handler that appends them to the adapter. A network or parse failure anywhere
 * in the reply drops the whole list and shows a toast instead. Each row and each click ask the
 * package manager for the installed version, which decides between launching the app and opening
 * its download address.
 */
package com.allavel.ksfamily;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.Log;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.common.StringUtil;
import com.allavel.sitemap.activity.NavigationBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The family tab: the apps of the family from the app list service, each with whether it is
 * installed, can be updated or can be installed.
 */
public class KSFamilyListActivity extends ListActivity {
	private static String TAG = "KSFamilyListActivity";
	/**
	 * Message codes passed from the loader thread to viewUpdateHandler.
	 */
	private final int MSG_LIST = 0;
	private final int MSG_NETWORK_PROBLEM = 1;
	private ArrayAdapter<KSApp> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ksfamily_activity);
		NavigationBar.setup(this);
		adapter = new KSAppAdapter(this, new ArrayList<KSApp>());
		setListAdapter(adapter);
		// Read on the main thread before the thread starts, so the worker only needs the string.
		final String ksapplistIF = getString(R.string.ksapplistIF);
		new Thread() {
			@Override
			public void run() {
				Message m = Message.obtain(viewUpdateHandler);
				try {
					List<KSApp> apps = new ArrayList<KSApp>();
					// The reply must be a JSON array of objects. A missing field in any one object
					// throws and drops every app, not just that one.
					JSONArray array = new JSONArray(StringUtil.getStringFromURL(ksapplistIF));
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.getJSONObject(i);
						KSApp ksApp = new KSApp();
						ksApp.setPackagename(json.getString("packagename"));
						ksApp.setAppname(json.getString("appname"));
						ksApp.setVersioncode(json.getInt("versioncode"));
						ksApp.setDownloadurl(json.getString("downloadurl"));
						apps.add(ksApp);
					}
					m.what = MSG_LIST;
					m.obj = apps;
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					m.what = MSG_NETWORK_PROBLEM;
				}
				m.sendToTarget();
			}
		}.start();
	}

	/**
	 * Created without a looper argument while the activity is constructed, so it binds to that
	 * thread's looper and adapter.add runs there.
	 */
	Handler viewUpdateHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_LIST) {
				// The cast matches the List<KSApp> the loader put in m.obj.
				for (KSApp ksApp : (List<KSApp>) msg.obj) {
					adapter.add(ksApp);
				}
			} else {
				Toast.makeText(KSFamilyListActivity.this, getString(R.string.network_problem), Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * @return the status text of the app: installed at the served version or newer, installed but
	 *         older, or not installed
	 */
	private int getStatus(KSApp ksApp) {
		try {
			// Against a served version of 12, an installed version of 12 or 13 is installed and 11
			// is update. A missing package throws and means install.
			int installed = getPackageManager().getPackageInfo(ksApp.getPackagename(), 0).versionCode;
			return installed >= ksApp.getVersioncode() ? R.string.ksappstatus_installed : R.string.ksappstatus_update;
		} catch (PackageManager.NameNotFoundException e) {
			return R.string.ksappstatus_install;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		KSApp ksApp = adapter.getItem(position);
		Intent intent = null;
		// Only an installed, up-to-date app is launched; an older one goes to its download address
		// like an absent one.
		if (getStatus(ksApp) == R.string.ksappstatus_installed) {
			intent = getPackageManager().getLaunchIntentForPackage(ksApp.getPackagename());
		}
		// Also covers an installed package with no launcher activity, for which
		// getLaunchIntentForPackage returns null.
		if (intent == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ksApp.getDownloadurl()));
		}
		startActivity(intent);
	}

	private class KSAppAdapter extends ArrayAdapter<KSApp> {

		public KSAppAdapter(Context context, List<KSApp> items) {
			super(context, R.layout.ksapp_row, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				// Rows are inflated without a parent and reused through convertView. The status is
				// recomputed on every bind, so it reflects installs made after the list loaded.
				v = LayoutInflater.from(getContext()).inflate(R.layout.ksapp_row, null);
			}
			KSApp ksApp = getItem(position);
			((TextView) v.findViewById(R.id.appname)).setText(ksApp.getAppname());
			((TextView) v.findViewById(R.id.ksappstatus)).setText(getStatus(ksApp));
			return v;
		}
	}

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
