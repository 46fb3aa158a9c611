/*
 * Downloads videos from URLs into local files on background threads, resuming partial files with
 * HTTP Range requests and retrying incomplete attempts, and reports to VideoCallback objects.
 * loadVideo starts one thread per target path. That thread calls saveVideoFromUrl, which streams
 * the body into the file and posts INITIALIZED, PROGRESS_CHANGED and WIFI_CLOSED messages, while
 * the thread itself posts LOADED, FAILED or WAITING. Every message passes through handleMessage,
 * which finds the callback registered for the path. Three synchronized maps hold the shared state:
 * running threads and callbacks keyed by target path, and the CacheFile seen at the first write
 * keyed by its absolute path.
 */
package com.allavel.common;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.webkit.URLUtil;

import com.allavel.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsyncVideoLoader
{
	private static AsyncVideoLoader	_instance	= null;

	private String					TAG			= "AsyncVideoLoader";

	/**
	 * These are the Message.what values passed to handleMessage; WAITING has no case there, so it
	 * reaches no callback.
	 */
	public final int INITIALIZED = 0;
	public final int LOADED = 1;
	public final int FAILED = 2;
	public final int PROGRESS_CHANGED = 3;
	public final int WAITING = 4;
	public final int WIFI_CLOSED = 5;
	
	private File					tmpDir		= null;
	
	/**
	 * The number of download attempts a thread makes before it reports FAILED.
	 */
	final int MAX_DOWNLOAD_TIMES = 5;
	
	private Map<String, MyThread> activeThreadMap = Collections.synchronizedMap(new HashMap<String, MyThread>());
	private Map<String, VideoCallback> callbackMap = Collections.synchronizedMap(new HashMap<String, VideoCallback>());
	private Map<String, CacheFile> videoCache = Collections.synchronizedMap(new HashMap<String, CacheFile>());

	protected AsyncVideoLoader() {
		Log.v(TAG, "tmpDir is " + PreferenceSetting.getDownloadDir());
		tmpDir = new File(PreferenceSetting.getDownloadDir());
		if (!tmpDir.exists() && !tmpDir.mkdirs()) {
			Log.v(TAG, "failed in creating tmp directory fails");
		} else {
			Log.v(TAG, "tmp directory exists");
		}
	}

	/**
	 * Creates the loader on first use, which also creates the download directory if needed; later
	 * calls return the same object.
	 */
	public static AsyncVideoLoader instance() {
		if (_instance == null)
			_instance = new AsyncVideoLoader();
		return _instance;
	}

	/**
	 * Describes an existing local file without downloading it; fileSize stays -1 when the file
	 * does not exist.
	 */
	public CacheFile obtainFile(String filepath)
	{
		CacheFile cache = new CacheFile();
		cache.cachePath = filepath;
		File file = new File(filepath);
		if (file.exists()) {
			cache.fileSize = file.length();
		}
		return cache;
	}
	
	/**
	 * Returns a CacheFile at once only for a source that is not a network URL. For a network URL
	 * it returns null and the result arrives through the callback. Because the callback is
	 * registered before the thread map is checked, a second call for a path that is already
	 * downloading only replaces the callback.
	 */
	public CacheFile loadVideo(final String urlToSave, final String refererUrl, final String filePath, final VideoCallback videoCallback, final Application app) {
		CacheFile returnFile = null;

		// 不是合法的URL时，当做本地文件
		if (!URLUtil.isNetworkUrl(urlToSave)) {
			returnFile = obtainFile(urlToSave);
		}

		else {
			// update into the map
			registerVideoCallback(filePath, videoCallback);

			// if already downloading this video
			if (activeThreadMap.containsKey(filePath)) return null;

			MyThread t = new MyThread(urlToSave) {
				@Override
				public void run() {
					try {
						File file;
						if (filePath == null) {
							// A null filePath downloads to a temp file deleted on exit. The maps
							// are then keyed by null, and the callback also by the temp file's
							// path, which the progress messages use.
							file = File.createTempFile("mediaplayertmp", "dat", tmpDir);
							file.deleteOnExit();
							registerVideoCallback(file.getAbsolutePath(), videoCallback);
						} else {
							file = new File(filePath);
						}

						try {
							CacheFile cacheFile = null;
							// retry for 5 times (except manually stop)
							for(int i=0; i<MAX_DOWNLOAD_TIMES; ++i) {
								cacheFile = saveVideoFromUrl(urlToSave, refererUrl, file, this, app);
								// An attempt counts as complete only if the file is non-empty and
								// its length equals the size the server announced. Otherwise the
								// thread posts WAITING, sleeps ten seconds and tries again,
								// resuming from the bytes already on disk.
								if (file.exists()
										&& file.length() > 0 
										&& file.length() == cacheFile.fileSize) {
									Message message = Message.obtain();
									message.what = LOADED;
									message.obj = cacheFile;
									handleMessage(message, filePath, urlToSave);
									return;
								} else {
									// try to re-download after a period of time
									try {
										Log.v(TAG, "waiting for 10 seconds");
										Message message = Message.obtain();
										message.what = WAITING;
										handleMessage(message, filePath, urlToSave);
										// stopLoading interrupts this sleep. The interruption is
										// only printed and the loop goes on, and the raised stop
										// flag then ends the next attempt with an IOException that
										// the catch below reports as FAILED.
										Thread.sleep(10000);
									} catch (InterruptedException ex) {
										ex.printStackTrace();
									}
								}
							}
							// Reached after five incomplete attempts, for instance when a
							// WiFi-only stop in the middle of the transfer left the file short
							// each time.
							Exception ex = new Exception("something werid happens");
							Log.v(TAG, "temp.length:cacheFile.fileSize = "+file.length()+":"+cacheFile.fileSize);
							Message message = Message.obtain();
							message.what = FAILED;
							message.obj = ex;
							handleMessage(message, filePath, urlToSave);
						} catch (Exception ex) {
							Message message = Message.obtain();
							message.what = FAILED;
							message.obj = ex;
							handleMessage(message, filePath, urlToSave);
						}
					} catch (Exception ex) {
						Message message = Message.obtain();
						message.what = FAILED;
						message.obj = ex;
						handleMessage(message, filePath, urlToSave);
					}
				}
			};
			activeThreadMap.put(filePath, t);
			t.start();
		}

		return returnFile;
	}

	private CacheFile saveVideoFromUrl(String urlToSave, String refererUrl, File targetFile, MyThread currentThread, Application app) throws IOException {
		return saveVideoFromUrl(urlToSave, refererUrl, targetFile, true, currentThread, app);
	}
	
	/**
	 * Without breakPointRetrans the file is written from offset 0; with it, an existing non-empty
	 * target is resumed, and a local path is only measured. Throws IOException when WiFi-only mode
	 * is on with no WiFi connection, when no content length is known for a full download, or when
	 * a stop was requested.
	 */
	private CacheFile saveVideoFromUrl(String urlToSave, String refererUrl, File targetFile, boolean breakPointRetrans, MyThread currentThread, Application app) throws IOException {
		CacheFile file;
		Log.v(TAG, "saving " + urlToSave);
		if (!URLUtil.isNetworkUrl(urlToSave)) {
			file = new CacheFile();
			file.cachePath = urlToSave;
			file.fileSize = new File(urlToSave).length();
		}
		else {
			// 判断当前是否启用了WiFi下载功能
			if (PreferenceSetting.getDownloadByWifi(app)) {
				ConnectivityManager conMan = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = conMan.getActiveNetworkInfo();
				if (netInfo == null || netInfo.getType() != ConnectivityManager.TYPE_WIFI) {
					Message message = Message.obtain();
					message.what = WIFI_CLOSED;
					message.obj = app.getString(R.string.setting_download_wifi_alert);
					handleMessage(message, targetFile.getAbsolutePath(), urlToSave);
					throw new IOException("wifi connection is not available.");
				}
			}
			
			URL url = new URL(urlToSave);
			URLConnection connection = url.openConnection();
			connection.setRequestProperty("Accept", "*/*");
			connection.setRequestProperty("Accept-Encoding", "gzip, deflate");			
			connection.setRequestProperty("Accept-Language", "zh-cn");
			if (refererUrl != null) {
				connection.setRequestProperty("Referer", refererUrl);
			}
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_6_4; zh-cn) AppleWebKit/533.17.8 (KHTML, like Gecko) Version/5.0.1 Safari/533.17.8");
			
			long startPosition = -1;
			
			// Resumes one byte before the end of the file, so the last byte on disk is fetched
			// again; for example, 1000 bytes on disk sends the request "bytes=999-".
			if (targetFile.exists() && (targetFile.length() > 0) && breakPointRetrans) {
				startPosition = targetFile.length()-1;
				connection.setRequestProperty("Range", "bytes=" + startPosition + "-");
				Log.v(TAG, "Range: "+(targetFile.length()-1)+"-");
			}
			
			connection.connect();
			long contentLength = connection.getContentLength();
			// A server that ignores the Range answers 200 with the whole file, written from the start.
			if (startPosition > 0 && ((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_OK) {
				startPosition = -1;
			}

			Log.v(TAG, urlToSave+" Content type is " + connection.getContentType());
			Log.v(TAG, "Content length is " + contentLength);
			// Without a content length the final size cannot be checked, so a resumed download is
			// tried again once as a full download, while a full download fails.
			if (contentLength < 0) {
				if (startPosition >= 0) {
					Log.v(TAG, "contentLength is -1 during break-point retransmission of"+ urlToSave+", trying to re-download.");
					// re-download
					file = saveVideoFromUrl(urlToSave, refererUrl, targetFile, false, currentThread, app);
					return file;
				}
				else {
					throw new IOException("contentLength is -1");
				}
			}

			InputStream stream = null;

			try {
				stream = connection.getInputStream();
			}
			catch (FileNotFoundException fex) {
				// HttpURLConnection throws FileNotFoundException for error responses such as 404;
				// as above, a resumed download falls back to a full download.
				if (startPosition >= 0) {
					Log.v(TAG, "break-point retransmission fails" + urlToSave+", trying to re-download.");
					// re-download
					file = saveVideoFromUrl(urlToSave, refererUrl, targetFile, false, currentThread, app);
					return file;
				}
				else {
					throw fex;
				}
			}

			if (stream == null) {
				throw new IOException("stream is null");
			}

			file = new CacheFile();
			file.cachePath = targetFile.getAbsolutePath();
			// This is the expected total size, because a partial response covers the rest of the
			// file from startPosition; for example, a 2000-byte file resumed at 999 sends 1001
			// bytes, giving 2000.
			if (startPosition > 0) {
				file.fileSize =  contentLength + startPosition;
			} else {
				file.fileSize =  contentLength;
			}

			// The file is opened in rw mode, which keeps the existing bytes, and positioned at
			// startPosition when resuming.
			RandomAccessFile out = new RandomAccessFile(targetFile, "rw");
			if (startPosition > 0) {
				out.seek(startPosition);
			}
			byte buf[] = new byte[1024 * 2];
			long totalWrite = 0;
			int numread;
			long lastTime = System.currentTimeMillis();
			boolean initialized = false;
			
			Log.v(TAG, "Started reading bytes for " + urlToSave);
			try {
				while ((numread = stream.read(buf)) >= 0) {
					out.write(buf, 0, numread);
					totalWrite += numread;	

					// INITIALIZED is posted after the first chunk is written, so the callback
					// learns the path and the expected size once data is on disk; its handler also
					// records the CacheFile in videoCache.
					if (!initialized) {
						Message message = Message.obtain();
						message.what = INITIALIZED;
						message.obj = file;
						handleMessage(message, targetFile.getAbsolutePath(), urlToSave);
						initialized = true;
					} else {
						// every 5 seconds update once
						long currentTime = System.currentTimeMillis();
						if (currentTime > lastTime+5*1000) {
							lastTime = currentTime;
							Log.v(TAG, urlToSave+" saved "+totalWrite+"bytes");
							Message message = Message.obtain();
							message.what = PROGRESS_CHANGED;
							message.obj = startPosition+totalWrite;
							handleMessage(message, targetFile.getAbsolutePath(), urlToSave);
							
							// In WiFi-only mode the connection is checked again at each progress
							// report. Losing WiFi ends the loop without an exception and leaves a
							// short file, which the caller's size check treats as incomplete.
							if (PreferenceSetting.getDownloadByWifi(app)) {
								ConnectivityManager conMan = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
								NetworkInfo netInfo = conMan.getActiveNetworkInfo();
								if (netInfo == null || netInfo.getType() != ConnectivityManager.TYPE_WIFI) {
									message.what = WIFI_CLOSED;
									message.obj = app.getString(R.string.setting_download_wifi_alert);
									handleMessage(message, targetFile.getAbsolutePath(), urlToSave);
									break;
								}
							}
						}
					}
					
					//每次从读取2K数据后，检查是否“强制停止下载”命令
					if (currentThread.getStopThreadFlag()) {
						break;
					}
				}
			} finally {
				// Closing happens whether or not reading threw; an IOException while closing is
				// logged rather than thrown.
				try {
					out.close();
					stream.close();
				} catch (IOException ex) {
					Log.e(TAG, "error: " + ex.getMessage(), ex);
				}
			}
			
			//如果“强制停止下载”命令，抛出IOException
			if(currentThread.getStopThreadFlag()) {
				throw new IOException("stop by outside command.");
			}
		}
		return file;
	}

	/**
	 * Sets the thread's stop flag, which is checked after every chunk, and interrupts the thread
	 * to cut short a retry sleep; the path must match the one given to loadVideo.
	 */
	public void stopLoading(String filePath) {
		Log.v(TAG, "stopping thread for "+filePath);
		MyThread t = activeThreadMap.get(filePath);
		if (t != null) {
			// soft stop
			t.stopThreadFlag();
			
			// hard stop
			t.interrupt();			
		}
		else {
			Log.v(TAG, "trying to stop un-existing thread for "+filePath);
		}
	}
	
	public void registerVideoCallback(String filePath, VideoCallback videoCallback) {
		// update into the map
		callbackMap.put(filePath, videoCallback);
	}
	
	/**
	 * Reattaches a callback to a download that is still running for the path and returns the
	 * CacheFile recorded at INITIALIZED. Returns null if no entry was recorded or no live thread
	 * exists.
	 */
	public CacheFile updateVideoCallback(String filePath, VideoCallback videoCallback)
	{
		CacheFile cacheFile = null;
		
		// if already downloading this video
		MyThread t = activeThreadMap.get(filePath);
		if (t != null && t.isAlive()) {
			Log.v(TAG, "found downloading thread for "+filePath);
			// update into the map
			callbackMap.put(filePath, videoCallback);
			cacheFile = videoCache.get(filePath);
		}
		else {
			Log.v(TAG, "no downloading thread for "+filePath);
		}
		
		return cacheFile;
	}

	/**
	 * Removes whatever callback is registered for the path; the callback argument is not compared.
	 */
	public void removeVideoCallback(String filePath, VideoCallback videoCallback)
	{
		callbackMap.remove(filePath);
	}
	
	/**
	 * Without a registered callback the message is dropped. LOADED and FAILED still clear the
	 * path's entry in activeThreadMap, so a later loadVideo for that path starts a new thread.
	 */
	public void handleMessage(Message message, String filePath, String urlToSave) {
		if (message.what == LOADED || message.what == FAILED) {
			activeThreadMap.remove(filePath);
		}
		VideoCallback videoCallback = callbackMap.get(filePath);
		if (videoCallback != null) {
			switch (message.what) {
			case INITIALIZED:
				CacheFile cacheFile = (CacheFile) message.obj;
				// Keyed by the absolute file path, which is the key that updateVideoCallback looks
				// up.
				videoCache.put(cacheFile.cachePath, cacheFile);
				videoCallback.videoInitialized(cacheFile, urlToSave);
				break;
			case LOADED:
				videoCallback.videoLoaded((CacheFile) message.obj, urlToSave);
				break;
			case FAILED:
				videoCallback.videoLoadingFailed((Exception) message.obj, urlToSave, filePath);
				break;
			case PROGRESS_CHANGED:
				videoCallback.videoBufferProgressChanged((Long)message.obj, urlToSave);
				break;
			case WIFI_CLOSED:
				videoCallback.networkStatus((String)message.obj);
				break;
			}
		} else {
			Log.v(TAG, urlToSave+" callback is null");
		}
	}

	public interface VideoCallback {
		public void videoInitialized(CacheFile cacheFile, String url);
		public void videoLoaded(CacheFile cacheFile, String url);
		public void videoLoadingFailed(Exception ex, String url, String path);
		public void videoBufferProgressChanged(Long bufferProgress, String url);
		public void networkStatus(String message);
	}
	
	// 线程类
	public class MyThread extends Thread {
		public MyThread(String threadName) {
			super(threadName);
			stopThreadFlag = false;
		}
		
		// 线程运行中，不断循环，检查是否有“强制停止下载”命令
		private volatile boolean stopThreadFlag = false;
		public void stopThreadFlag(){stopThreadFlag=true;}
		public boolean getStopThreadFlag(){return stopThreadFlag;}
	}
	
	public class CacheFile {
		/**
		 * Length in bytes: the announced full size for a download, the on-disk size for a local
		 * file, or -1 when not known.
		 */
		public String cachePath = null;
		public long fileSize = -1;
	}
}
