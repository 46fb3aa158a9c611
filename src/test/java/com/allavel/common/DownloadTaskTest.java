/*
 * Drives DownloadTask and AsyncVideoLoader against the pages under PAGES, records every callback
 * in a Heard, and checks the files left in the task's directory. Most tests start a task, wait
 * with Await for a callback, then compare chapter files byte for byte with what StandInServer
 * serves. The cases cover a full download, resuming from present and partial files, stop and
 * restart, saving to properties and reading back, the wifi-only retry path, and two loader edge
 * cases.
 */
package com.allavel.common;

import static com.allavel.stub.StandInServer.media;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.allavel.Await;
import com.allavel.FixedReply;
import com.allavel.other.PreferenceSettingActivity;
import com.allavel.other.PreferenceSettingActivityTest;
import com.allavel.stub.ServerTestRunner;
import com.allavel.stub.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(ServerTestRunner.class)
public class DownloadTaskTest {
	static final String PAGES = "http://w.video-app.example/video/";
	private final Application app = RuntimeEnvironment.getApplication();

	/** What the callbacks heard, in order; stops the task at the first progress when asked. */
	static class Heard implements DownloadTask.TaskCallback, AsyncVideoLoader.VideoCallback {
		/**
		 * Uses a copy-on-write list because the test thread reads it while callbacks may add to it
		 * from other threads.
		 */
		final List<String> heard = new CopyOnWriteArrayList<String>();
		DownloadTask stopAtProgress;
		public void taskFinished() { heard.add("finished"); }
		public void taskFailed() { heard.add("failed"); }
		public void taskReady() { heard.add("ready"); }
		public void networkStauts() { heard.add("network"); }
		/**
		 * Stops the task at the first progress only, then forgets it so later progress does
		 * nothing.
		 */
		public void taskProgressUpdated() {
			heard.add("progress");
			if (stopAtProgress != null) {
				stopAtProgress.stopDownload();
				stopAtProgress = null;
			}
		}
		public void videoInitialized(AsyncVideoLoader.CacheFile cacheFile, String url) {}
		public void videoLoaded(AsyncVideoLoader.CacheFile cacheFile, String url) { heard.add("loaded"); }
		public void videoLoadingFailed(Exception ex, String url, String path) { heard.add("loading failed"); }
		public void videoBufferProgressChanged(Long bufferProgress, String url) {}
		public void networkStatus(String message) {}
	}

	@Before
	public void setUp() {
		// Sets the download directory before every test, and the first test checks the path that
		// results.
		PreferenceSetting.setDownloadDir(app);
	}

	private DownloadTask task(String page, int type, Heard heard) {
		DownloadTask task = new DownloadTask("星河往事", type, PAGES + page, app);
		task.setTaskCallback(heard);
		return task;
	}

	private static byte[] read(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	/**
	 * Each listed chapter N must equal the server's xhws-partN.mp4, and its .tmp file must be
	 * gone, so a finished chapter keeps no partial file.
	 */
	private static void assertServed(DownloadTask task, int... chapters) throws Exception {
		for (int i : chapters) {
			assertArrayEquals(media("xhws-part" + i + ".mp4"), read(task.getMediaFileDir() + "chapter" + i + ".mp4"));
			assertFalse(new File(task.getMediaFileDir() + "chapter" + i + ".mp4.tmp").exists());
		}
	}

	@Test
	public void downloadsTheChaptersOfAPage() throws Exception {
		Heard heard = new Heard();
		DownloadTask task = task("series.html", 2, heard);
		assertEquals(Environment.getExternalStorageDirectory() + "/videodownload/" + task.getTaskId() + "/", task.getMediaFileDir());
		task.startDownload();
		Await.until(() -> heard.heard.contains("finished"));
		// ready comes before any other callback.
		assertEquals("ready", heard.heard.get(0));
		assertServed(task, 1, 2, 3);
		assertEquals(100, task.getOverallProgress());
		int before = heard.heard.size();
		// A second start on a finished task adds no callback, checked straight after the call.
		task.startDownload();
		assertEquals(before, heard.heard.size());
	}

	@Test
	public void skipsPresentChaptersAndResumesATmpFile() throws Exception {
		Heard heard = new Heard();
		DownloadTask task = task("series.html", 2, heard);
		String dir = task.getMediaFileDir();
		new File(dir).mkdirs();
		// A final file already present is kept as is, even though its three bytes do not match the
		// server's.
		Files.write(new File(dir + "chapter1.mp4").toPath(), new byte[] { 1, 2, 3 });
		Files.write(new File(dir + "chapter2.mp4.tmp").toPath(), Arrays.copyOf(media("xhws-part2.mp4"), 5000));
		StandInServer.mediaRequests.clear();
		task.startDownload();
		Await.until(() -> heard.heard.contains("finished"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, read(dir + "chapter1.mp4"));
		assertServed(task, 2, 3);
		// Only two requests are made. Chapter 1 is skipped, chapter 2 resumes from its 5000-byte
		// partial file with Range bytes=4999-, and chapter 3 asks without a Range, recorded as
		// null.
		assertEquals(Arrays.asList("xhws-part2.mp4|bytes=4999-", "xhws-part3.mp4|null"), StandInServer.mediaRequests);
		// The skipped chapter still counts, giving 3 of 3.
		assertEquals(3, task.getNumOfDownloaded());
	}

	@Test
	public void stopPausesAndStartResumes() throws Exception {
		Heard heard = new Heard();
		DownloadTask task = task("series.html", 2, heard);
		heard.stopAtProgress = task;
		task.startDownload();
		// A stop made during progress reaches the callback as failed, and the task is then paused.
		Await.until(() -> heard.heard.contains("failed"));
		assertTrue(task.isPaused());
		// The stopped chapter keeps its partial file and has no final file, and the second start
		// completes all three chapters.
		assertTrue(new File(task.getMediaFileDir() + "chapter2.mp4.tmp").exists());
		assertFalse(new File(task.getMediaFileDir() + "chapter2.mp4").exists());
		task.startDownload();
		Await.until(() -> heard.heard.contains("finished"));
		assertServed(task, 1, 2, 3);
	}

	@Test
	public void savedTaskIsReadBackAndCleaned() throws Exception {
		Heard heard = new Heard();
		DownloadTask task = task("movie.html", 1, heard);
		task.startDownload();
		Await.until(() -> heard.heard.contains("finished"));
		File file = new File(app.getFilesDir(), "task.properties");
		FileOutputStream out = new FileOutputStream(file);
		task.generateProperties().store(out, null);
		out.close();
		DownloadTask back = DownloadTask.initializeFromFile(file, app);
		// The properties round trip keeps the name, type, page, id, chapter count of 2 for
		// movie.html, and directory.
		assertEquals(Arrays.asList("星河往事", 1, PAGES + "movie.html", task.getTaskId(), 2, task.getMediaFileDir()),
				Arrays.asList(back.getVideoName(), back.getVideoType(), back.getRefererPage(), back.getTaskId(),
						back.getNumOfChapters(), back.getMediaFileDir()));
		assertTrue(back.isFinished());
		assertArrayEquals(media("cnjm-2.flv"), read(back.getDownloadedFiles().get(1)));
		// clean removes the whole directory, so reading the same properties again gives a task
		// that is not finished.
		assertTrue(back.clean());
		assertFalse(new File(task.getMediaFileDir()).exists());
		assertFalse(DownloadTask.initializeFromFile(file, app).isFinished());
	}

	@Test
	public void failuresAreRetriedThenPaused() throws Exception {
		PreferenceSettingActivity settings = PreferenceSettingActivityTest.open(app);
		// Turns on download-by-wifi-only, then makes a mobile network the active one.
		PreferenceSettingActivityTest.choose(settings, 2, -1);
		assertTrue(PreferenceSetting.getDownloadByWifi(app));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
						NetworkInfo.State.CONNECTED));
		Heard unknown = new Heard();
		DownloadTask unknownTask = task("none.html", 2, unknown);
		unknownTask.startDownload();
		Heard wifi = new Heard();
		DownloadTask wifiTask = task("series.html", 2, wifi);
		wifiTask.startDownload();
		// Waits for the wifi task's first counted attempt. By then it has reported ready and
		// network, and the task for the missing page none.html has counted one attempt while
		// reporting nothing.
		Await.until(() -> wifiTask.getCurrentTransmitCount() == 1);
		assertEquals(Arrays.asList("ready", "network"), wifi.heard);
		assertEquals(1, unknownTask.getCurrentTransmitCount());
		assertTrue(unknown.heard.isEmpty());
		// stopped while the retry sleeps: the retry does not restart them, even once wifi is back
		unknownTask.stopDownload();
		wifiTask.stopDownload();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		// After 16 seconds with wifi back, both tasks are still paused, with no new callback and
		// no chapter file.
		Thread.sleep(16000);
		assertTrue(unknownTask.isPaused() && wifiTask.isPaused());
		assertEquals(Arrays.asList("ready", "network"), wifi.heard);
		assertTrue(unknown.heard.isEmpty());
		assertFalse(new File(wifiTask.getMediaFileDir() + "chapter1.mp4").exists());
	}

	@Test
	public void progressInTheSameMillisecondIsNoFailure() {
		Heard heard = new Heard();
		DownloadTask task = task("series.html", 2, heard);
		// Progress arrives in the same millisecond as initialization, and only progress may be
		// heard, not failed.
		task.videoInitialized(AsyncVideoLoader.instance().obtainFile(task.getMediaFileDir() + "chapter1.mp4.tmp"), PAGES);
		task.videoBufferProgressChanged(100L, PAGES);
		assertEquals(Arrays.asList("progress"), heard.heard);
	}

	@Test
	public void aResumeAnsweredWithTheWholeFileRewritesIt() throws Exception {
		byte[] whole = media("whole.mp4");
		// FixedReply ignores Range, so a resume request gets the whole file with status 200. The
		// result must equal the whole file, not the 5000 bytes already kept followed by it.
		HttpServer server = FixedReply.serve(0, whole, true);
		try {
			String tmp = new File(app.getFilesDir(), "whole.mp4.tmp").getPath();
			Files.write(new File(tmp).toPath(), Arrays.copyOf(whole, 5000));
			Heard heard = new Heard();
			AsyncVideoLoader.instance().loadVideo(FixedReply.url(server, "/whole.mp4"), null, tmp, heard, app);
			Await.until(() -> heard.heard.contains("loaded"));
			assertArrayEquals(whole, read(tmp));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aPathLoadsAgainAfterItsCallbackWasRemoved() throws Exception {
		AsyncVideoLoader loader = AsyncVideoLoader.instance();
		String url = "http://w.video-app.example/media/again.mp4";
		String tmp = new File(app.getFilesDir(), "again.mp4.tmp").getPath();
		Heard heard = new Heard();
		loader.loadVideo(url, null, tmp, heard, app);
		loader.removeVideoCallback(tmp, heard);
		// Waits for the first load to finish with no listener: the file reaches full size and no
		// thread named after the url remains.
		Await.until(() -> new File(tmp).length() == media("again.mp4").length
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals(url)));
		assertTrue(heard.heard.isEmpty());
		// Loading the same path again after its callback was removed still reports loaded.
		loader.loadVideo(url, null, tmp, heard, app);
		Await.until(() -> heard.heard.contains("loaded"));
		assertArrayEquals(media("again.mp4"), read(tmp));
	}
}
