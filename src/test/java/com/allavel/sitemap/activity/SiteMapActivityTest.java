package com.allavel.sitemap.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allavel.Await;
import com.allavel.ksfamily.KSFamilyListActivity;
import com.allavel.other.KSAboutActivity;
import com.allavel.other.KSHelpActivity;
import com.allavel.sitemap.R;
import com.allavel.sitemap.service.SiteInfoDataService;
import com.allavel.stub.ServerTestRunner;
import com.allavel.stub.StandInServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(ServerTestRunner.class)
public class SiteMapActivityTest {
	/**
	 * Lists every tab button; tab checks that only the one pressed is disabled.
	 */
	private static final int[] TABS = { R.id.button_wapsite, R.id.button_website, R.id.button_appsite,
			R.id.button_ksfamily, R.id.button_exchange };

	@Before
	public void emptyLists() {
		SiteInfoDataService.categoryList = SiteInfoDataService.categoryList4WEB = SiteInfoDataService.categoryList4APP = null;
	}

	private static ActivityController<SiteMapActivity> launch() {
		ActivityController<SiteMapActivity> c = Robolectric.buildActivity(SiteMapActivity.class).setup();
		Await.until(() -> grid(c.get()).getAdapter().getCount() > 0);
		return c;
	}

	private static GridView grid(Activity a) {
		return (GridView) a.findViewById(R.id.siteMapGrid);
	}

	/**
	 * Builds a fresh view for position i from the adapter instead of reading an on-screen child.
	 */
	private static TextView cell(Activity a, int i, int id) {
		return (TextView) grid(a).getAdapter().getView(i, null, grid(a)).findViewById(id);
	}

	private static <T extends Activity> T open(Activity from, Class<T> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup().get();
	}

	@Test
	public void startShowsAppSection() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.allavel.sitemap");
		assertEquals(SiteMapActivity.class.getName(), launcher.getComponent().getClassName());
		// The launcher is SiteMapActivity in single-top mode.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, RuntimeEnvironment.getApplication().getPackageManager()
				.getActivityInfo(launcher.getComponent(), 0).launchMode);
		Activity a = launch().get();
		// The app section is the default, with four categories.
		assertEquals(4, grid(a).getAdapter().getCount());
		assertEquals("工具", cell(a, 0, R.id.category).getText().toString());
		assertEquals("文件管理器", cell(a, 0, R.id.siteinfo2).getText().toString());
		Spanned link = (Spanned) cell(a, 0, R.id.siteinfo1).getText();
		// A cell's first line carries the site as a link span whose URL is the site address.
		assertEquals("http://app.tools.example/security.html", link.getSpans(0, link.length(), URLSpan.class)[0].getURL());
		// A long name is cut short: the 21-character name used in the next test shows as its first
		// 20 characters plus "...".
		assertEquals("高清电影下载与在线播放全能客户端专业增强...", cell(a, 2, R.id.siteinfo3).getText().toString());
	}

	private static void tab(ActivityController<SiteMapActivity> c, int button, String first) {
		Activity a = c.get();
		a.findViewById(button).performClick();
		// A tab restarts this same single-top activity, so the intent is delivered to the running
		// one instead of building a new activity.
		c.newIntent(shadowOf(a).getNextStartedActivity());
		// The wait ends when the section's first category shows, since the grid refills after the
		// reply.
		Await.until(() -> cell(a, 0, R.id.category).getText().toString().equals(first));
		assertEquals(4, grid(a).getAdapter().getCount());
		for (int id : TABS) {
			assertEquals(id != button, a.findViewById(id).isEnabled());
		}
	}

	@Test
	public void tabsSwitchSections() {
		ActivityController<SiteMapActivity> c = launch();
		Activity a = c.get();
		tab(c, R.id.button_wapsite, "新闻");
		tab(c, R.id.button_website, "门户");
		// a grid cell of the web section opens that section's category
		shadowOf(grid(a)).performItemClick(1);
		CategoryActivity category = open(a, CategoryActivity.class);
		assertEquals("购物", ((TextView) category.findViewById(R.id.categoryTitle)).getText().toString());
		assertEquals(4, category.getListView().getCount());
		tab(c, R.id.button_appsite, "工具");

		a.findViewById(R.id.button_ksfamily).performClick();
		// The family screen disables its own tab.
		assertFalse(open(a, KSFamilyListActivity.class).findViewById(R.id.button_ksfamily).isEnabled());
		a.findViewById(R.id.button_exchange).performClick();
		ExchangeListActivity exchange = open(a, ExchangeListActivity.class);
		exchange.findViewById(R.id.exchange_back).performClick();
		// The exchange screen's back button finishes it.
		assertTrue(exchange.isFinishing());
	}

	@Test
	public void categoryListsSitesAndViewsThem() {
		Activity a = launch().get();
		// Clicking a cell's category title also opens that category.
		cell(a, 2, R.id.category).performClick();
		CategoryActivity category = open(a, CategoryActivity.class);
		assertEquals("影音", ((TextView) category.findViewById(R.id.categoryTitle)).getText().toString());
		ListView list = category.getListView();
		assertEquals(3, list.getCount());
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("高清电影下载与在线播放全能客户端专业增强版", ((TextView) row.findViewById(R.id.siteName)).getText().toString());
		// The address is cut short as well.
		assertEquals("http://app.media.example/downloads/h...", ((TextView) row.findViewById(R.id.siteUrl)).getText().toString());
		shadowOf(list).performItemClick(0);
		Intent view = shadowOf(category).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// A row click views the site's address.
		assertEquals("http://app.media.example/music.html", view.getDataString());
	}

	@Test
	public void menuRefreshHelpAbout() throws Exception {
		Activity a = launch().get();
		File dir = Files.createTempDirectory("sitemap").toFile();
		// The data folder is swapped for a copy that keeps apps.txt but has a new sitemap.txt.
		// Each line under [app] holds a category, a name and an address, split by bars.
		Files.copy(new File(StandInServer.data, "apps.txt").toPath(), new File(dir, "apps.txt").toPath());
		Files.write(new File(dir, "sitemap.txt").toPath(),
				"[app]\n新类|甲|http://a.example/\n新类|乙|http://b.example/\n".getBytes("UTF-8"));
		File data = StandInServer.data;
		StandInServer.data = dir;
		try {
			shadowOf(a).clickMenuItem(R.id.menu_refresh);
			// The refreshed grid holds only the new category.
			Await.until(() -> grid(a).getAdapter().getCount() == 1);
			assertEquals("新类", cell(a, 0, R.id.category).getText().toString());
			// a category of two sites leaves the third line empty
			assertEquals("乙", cell(a, 0, R.id.siteinfo2).getText().toString());
			assertEquals("", cell(a, 0, R.id.siteinfo3).getText().toString());

			// a line without its address is a failed read: the grid stays
			Files.write(new File(dir, "sitemap.txt").toPath(), "[app]\n坏行|无地址\n".getBytes("UTF-8"));
			shadowOf(a).clickMenuItem(R.id.menu_refresh);
			Await.until(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals("网络问题，请稍后再试", ShadowToast.getTextOfLatestToast());
			// After the failed refresh, the toast appears and the previous grid remains.
			assertEquals("新类", cell(a, 0, R.id.category).getText().toString());
		} finally {
			// Restoring the data folder in finally keeps later tests on the usual data.
			StandInServer.data = data;
		}

		shadowOf(a).clickMenuItem(R.id.menu_kshelp);
		Activity help = open(a, KSHelpActivity.class);
		// The help screen fills in its name after loading, so the test waits for it.
		Await.until(() -> "网址导航".equals(((TextView) help.findViewById(R.id.ksapp_name)).getText().toString()));
		assertEquals(R.drawable.kssitemap, shadowOf(((ImageView) help.findViewById(R.id.ksapp_icon)).getDrawable()).getCreatedFromResId());

		shadowOf(a).clickMenuItem(R.id.menu_ksabout);
		Activity about = open(a, KSAboutActivity.class);
		assertEquals("网址导航", ((TextView) about.findViewById(R.id.ksapp_name)).getText().toString());
		assertEquals("1.0", ((TextView) about.findViewById(R.id.ksapp_versionname)).getText().toString());
		assertEquals("分类收录常用的手机网站、网页和应用，一点即达。",
				((TextView) about.findViewById(R.id.ksapp_description)).getText().toString());
		assertEquals(R.drawable.kssitemap, shadowOf(((ImageView) about.findViewById(R.id.ksapp_icon)).getDrawable()).getCreatedFromResId());
	}

	private static void back(Activity a) {
		// A key press is a down event followed by an up event.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backTwiceCloses() {
		ActivityController<SiteMapActivity> c = launch();
		Activity a = c.get();
		back(a);
		// The first back press only warns with a toast.
		assertEquals("再按一次返回程序退出。", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// coming back to the screen asks again
		c.pause().resume();
		back(a);
		assertFalse(a.isFinishing());
		back(a);
		// A second back press right after the warning finishes the activity.
		assertTrue(a.isFinishing());
	}

	@Test
	public void serverDownShowsNetworkProblem() {
		StandInServer.stop();
		try {
			Activity a = Robolectric.buildActivity(SiteMapActivity.class).setup().get();
			Await.until(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals("网络问题，请稍后再试", ShadowToast.getTextOfLatestToast());
			// With no reply, the grid stays empty.
			assertEquals(0, grid(a).getAdapter().getCount());
		} finally {
			StandInServer.start();
		}
	}
}
