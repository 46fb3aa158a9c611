/*
 * Checks the settings screen: the download folder choices with their space figures, the service
 * entrance list loaded from the server, and how a chosen folder reaches PreferenceSetting and
 * DownloadTask, including after the static media folder is cleared. Every test starts from mounted
 * external storage with registered space figures and a default download folder. Each test opens
 * the screen through open and picks rows through choose.
 */
package com.allavel.other;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;

import com.allavel.R;
import com.allavel.common.DownloadTask;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.ServiceConfig;
import com.allavel.stub.ServerTestRunner;
import com.allavel.stub.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(ServerTestRunner.class)
public class PreferenceSettingActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private String root;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		root = Environment.getExternalStorageDirectory().getAbsolutePath();
		// With Robolectric's 4096-byte blocks, 393216 blocks make the 1.5GB total and 76800
		// available blocks make the 300MB free, the figures the entries show.
		ShadowStatFs.registerStats(root, 393216, 0, 76800);
		// Fills the default download folder, which the first test expects as the stored value.
		PreferenceSetting.setDownloadDir(app);
	}

	public static PreferenceSettingActivity open(Application app) {
		return Robolectric.buildActivity(PreferenceSettingActivity.class, new Intent(app, PreferenceSettingActivity.class)).setup().get();
	}

	/**
	 * Clicks the screen's row at that position, then the choice in the dialog it opens (the dialog's
	 * own dismiss, posted through its window, does not run under Robolectric, so the test dismisses it).
	 */
	public static void choose(PreferenceSettingActivity a, int row, int choice) {
		shadowOf(a.getListView()).performItemClick(row);
		// With a negative choice, only the row is clicked.
		if (choice >= 0) {
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		// Idling the main looper runs the work that the click and the dismissal posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Looks up a list preference by the key string behind the resource id.
	 */
	private ListPreference list(PreferenceSettingActivity a, int key) {
		return (ListPreference) a.findPreference(app.getString(key));
	}

	@Test
	public void opensWithTheDefaultFolderAndTheEntrances() {
		PreferenceSettingActivity a = open(app);
		ListPreference dir = list(a, R.string.setting_download_dir_key);
		// The first entry is the storage root and the second its video folder, both showing the
		// space figures.
		assertEquals(root + " (可用300MB/总1.5GB)", dir.getEntries()[0]);
		assertEquals(root + "/video/ (可用300MB/总1.5GB)", dir.getEntries()[1]);
		assertEquals(root + "/video/", dir.getEntryValues()[1]);
		// The summary ends with a slash, while the stored value, the root itself, does not.
		assertEquals(root + "/", dir.getSummary());
		assertEquals(root, PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.setting_download_dir_key), null));

		ListPreference service = list(a, R.string.setting_service_entrance_key);
		assertEquals("[影视搜索, 热门排行, 新片预告]", java.util.Arrays.toString(service.getEntries()));
		assertEquals("影视搜索", service.getSummary());
		assertEquals("http://w.video-app.example/service/search", PreferenceManager.getDefaultSharedPreferences(app)
				.getString(app.getString(R.string.setting_service_entrance_key), null));
		// Row 4 is the service entrance, and choice 1 picks the second entrance.
		choose(a, 4, 1);
		assertEquals("热门排行", service.getSummary());
		assertEquals("http://w.video-app.example/service/top", service.getValue());
	}

	@Test
	public void opensWithoutEntrancesWhenTheServerIsDown() throws Exception {
		// Clearing the static config makes the entrances load while the server is down.
		Field config = ServiceConfig.class.getDeclaredField("_instance");
		config.setAccessible(true);
		config.set(null, null); // the entrances are loaded afresh
		StandInServer.stop();
		try {
			// With no reply, the list has no entries.
			assertEquals(0, list(open(app), R.string.setting_service_entrance_key).getEntries().length);
		} finally {
			StandInServer.start();
			// Clearing it again makes the next test reload the entrances from the running server.
			config.set(null, null);
		}
	}

	@Test
	public void choosingAFolderIsUsedByDownloads() {
		PreferenceSettingActivity a = open(app);
		// Row 1 is the download folder, and choice 1 is root/video/.
		choose(a, 1, 1);
		assertEquals(root + "/video/", list(a, R.string.setting_download_dir_key).getSummary());
		// The media folder is the chosen folder without its trailing slash, followed by the
		// kuaishou_downloadDir string.
		String media = root + "/video" + app.getString(R.string.kuaishou_downloadDir);
		assertEquals(media, PreferenceSetting.getMediaFileDir());
		DownloadTask task = new DownloadTask("星河往事", 2, "http://w.video-app.example/video/series.html", app);
		// A task's media folder is that folder plus its task id and a slash.
		assertEquals(media + task.getTaskId() + "/", task.getMediaFileDir());

		// Setting the default folder again does not override the chosen one, as the reopened
		// screen shows.
		PreferenceSetting.setDownloadDir(app);
		assertEquals(root + "/video/", list(open(app), R.string.setting_download_dir_key).getSummary());
	}

	@Test
	public void aChosenFolderStaysInANewProcess() throws Exception {
		choose(open(app), 1, 1);
		Field media = PreferenceSetting.class.getDeclaredField("mediaFileDir");
		media.setAccessible(true);
		media.set(null, null); // a new process: nothing has filled the media folder yet
		// Reopening the screen must read the choice back from the stored preference and refill the
		// media folder from it.
		assertEquals(root + "/video/", list(open(app), R.string.setting_download_dir_key).getSummary());
		assertEquals(root + "/video/", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.setting_download_dir_key), null));
		assertEquals(root + "/video" + app.getString(R.string.kuaishou_downloadDir), PreferenceSetting.getMediaFileDir());
	}
}
