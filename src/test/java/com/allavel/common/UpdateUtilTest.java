package com.allavel.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allavel.Await;
import com.allavel.FixedReply;
import com.allavel.sitemap.R;
import com.allavel.sitemap.activity.SiteMapActivity;
import com.allavel.stub.ServerTestRunner;
import com.allavel.stub.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(ServerTestRunner.class)
public class UpdateUtilTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void uncheck() throws Exception {
		Field f = UpdateUtil.class.getDeclaredField("isChecked");
		f.setAccessible(true);
		f.set(null, false);
	}

	private static AlertDialog offered(ActivityController<SiteMapActivity> c) {
		Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("站点导航 1.1\n新增应用分类，修正若干问题。",
				((TextView) d.findViewById(R.id.updatecontent)).getText().toString());
		return d;
	}

	@Test
	public void okDownloadsAndInstalls() throws Exception {
		PreferenceSetting.setDownloadDir(app);
		ActivityController<SiteMapActivity> c = Robolectric.buildActivity(SiteMapActivity.class).setup();
		AlertDialog d = offered(c);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button replaces the offer with a progress dialog, which closes itself once
		// the download ends.
		Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != d);
		AlertDialog progress = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		Await.until(() -> !progress.isShowing());
		assertEquals("更新下载完成", ((TextView) progress.findViewById(R.id.dialogcontent)).getText().toString());
		ProgressBar bar = (ProgressBar) progress.findViewById(R.id.download_pb);
		assertEquals(bar.getMax(), bar.getProgress());

		// The APK is expected in a familyapk folder beside the download folder, not inside it.
		File apk = new File(new File(PreferenceSetting.getDownloadDir()).getParent(), "familyapk/com.allavel.sitemap.apk");
		Intent install = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Fetching the same URL directly gives the bytes to compare against the saved file and
		// against the progress bar's maximum.
		try (InputStream in = new URL("http://w.video-app.example/apk/com.allavel.sitemap.apk").openStream()) {
			byte[] served = in.readAllBytes();
			assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
			assertEquals(served.length, bar.getMax());
		}
	}

	@Test
	public void aDownloadOfUnknownLengthFailsAsAnIOException() throws Exception {
		HttpServer server = FixedReply.serve(0, new byte[3000], false);
		try {
			String apk = new File(app.getFilesDir(), "unknown.apk").getPath();
			// downloadFile is expected to throw IOException for this reply.
			assertThrows(IOException.class, () -> UpdateUtil.downloadFile(FixedReply.url(server, "/unknown.apk"), apk, 1));
		} finally {
			// Stopping in finally frees the one-off server even when the assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void cancelOnlyClosesAndNoDialogWithoutNewerVersion() throws Exception {
		ActivityController<SiteMapActivity> c = Robolectric.buildActivity(SiteMapActivity.class).setup();
		AlertDialog d = offered(c);
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Await.until(() -> !d.isShowing());
		// Cancel only closes the dialog: no newer dialog appears and no activity is started.
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(c.get()).getNextStartedActivity());

		// the installed version is the catalogue's: the check runs but offers nothing
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		// Clearing the flag and the dialog shadow lets the resume run a fresh check and shows
		// whether that check opens any dialog.
		uncheck();
		ShadowAlertDialog.reset();
		// Counting the recorded checks first lets the wait notice the new one.
		int checks = StandInServer.updateChecks.size();
		c.pause().resume();
		Await.until(() -> StandInServer.updateChecks.size() > checks);
		// The pause and the trivially true wait leave time for the check's reply to be handled
		// before asserting that no dialog appeared.
		Thread.sleep(300);
		Await.until(() -> true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void activatesOnceThenSendsStatus() throws Exception {
		List<String> activations = StandInServer.activations;
		int before = activations.size(), first = StandInServer.updateChecks.size();
		ActivityController<SiteMapActivity> c = Robolectric.buildActivity(SiteMapActivity.class).setup();
		// Both the stored activation info and a first update check must arrive before the status
		// is read.
		Await.until(() -> UpdateUtil.getActiveInfo(app) != null && StandInServer.updateChecks.size() > first);
		assertEquals(1, UpdateUtil.getActiveInfo(app).getInt("status"));
		assertEquals("com.allavel.sitemap|market", activations.get(activations.size() - 1));

		uncheck();
		int checks = StandInServer.updateChecks.size();
		c.pause().resume();
		Await.until(() -> StandInServer.updateChecks.size() > checks);
		// The second check sends the same package and market parts plus the stored status 1.
		assertEquals("com.allavel.sitemap|market|1", StandInServer.updateChecks.get(checks));
		// The pause gives a second activation time to arrive, so the count proves there was only
		// one.
		Thread.sleep(300);
		assertEquals(before + 1, activations.size());
	}
}
