package com.allavel.ksfamily;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.allavel.Await;
import com.allavel.R;
import com.allavel.sitemap.activity.SiteMapActivity;
import com.allavel.stub.ServerTestRunner;
import com.allavel.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(ServerTestRunner.class)
public class KSFamilyListActivityTest {

	/** Opens the family tab from the site map's tab bar. */
	private KSFamilyListActivity open() {
		SiteMapActivity siteMap = Robolectric.buildActivity(SiteMapActivity.class).create().get();
		siteMap.findViewById(R.id.button_ksfamily).performClick();
		// Building the activity from the started intent keeps whatever extras the tab click put in
		// it.
		Intent intent = shadowOf(siteMap).getNextStartedActivity();
		return Robolectric.buildActivity(KSFamilyListActivity.class, intent).setup().get();
	}

	/**
	 * Only a launcher package gets a MAIN/LAUNCHER activity, so only its row can start the app
	 * directly.
	 */
	private void install(String pkg, int versionCode, boolean launcher) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		shadowOf(pm).installPackage(info);
		if (launcher) {
			ComponentName main = new ComponentName(pkg, pkg + ".Main");
			shadowOf(pm).addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(pm).addIntentFilterForActivity(main, filter);
		}
	}

	@Test
	public void listsTheFamilyWithStatusAndOpensEach() throws Exception {
		install("com.allavel.videoa", 5, true); // served 5
		install("com.allavel.videob", 4, false); // served 3
		// com.allavel.sitemap is this app (manifest version 1, served 2); videoc is not installed
		KSFamilyListActivity activity = open();
		// The tab of the current screen is disabled while the others stay enabled.
		assertFalse(activity.findViewById(R.id.button_ksfamily).isEnabled());
		assertTrue(activity.findViewById(R.id.button_website).isEnabled());
		final ListView list = activity.getListView();
		// The list fills in after the server replies, so the test waits for rows before reading
		// them.
		Await.until(() -> list.getAdapter().getCount() > 0);
		String rows = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			rows += ((TextView) row.findViewById(R.id.appname)).getText() + ":"
					+ ((TextView) row.findViewById(R.id.ksappstatus)).getText() + " ";
		}
		// Installed versions are compared with served ones. This app (1 below 2) is upgradeable,
		// videoa (5 equals 5) and videob (4 above 3) both count as installed, and videoc is not
		// installed.
		assertEquals("站点导航:可升级 影视大全:已安装 动漫世界:已安装 体育直播:未安装 ", rows);

		// Row 1 is videoa, which has a launcher activity, so its Main component is launched.
		shadowOf(list).performItemClick(1);
		Intent launch = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName("com.allavel.videoa", "com.allavel.videoa.Main"), launch.getComponent());
		// Rows 0 and 3, the upgradeable app and the missing app, open the APK's download address
		// instead.
		for (int i : new int[] { 0, 3 }) {
			shadowOf(list).performItemClick(i);
			Intent view = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			String pkg = i == 0 ? "com.allavel.sitemap" : "com.allavel.videoc";
			assertEquals(Uri.parse("http://w.video-app.example/apk/" + pkg + ".apk"), view.getData());
		}
	}

	@Test
	public void serverDownShowsNetworkProblem() throws Exception {
		// The server is restarted in finally so later tests still reach it.
		StandInServer.stop();
		try {
			KSFamilyListActivity activity = open();
			Await.until(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(activity.getString(R.string.network_problem), ShadowToast.getTextOfLatestToast());
			// A failed load leaves the list empty.
			assertEquals(0, activity.getListView().getAdapter().getCount());
		} finally {
			StandInServer.start();
		}
	}
}
