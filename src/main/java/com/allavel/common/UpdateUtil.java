/*
 * Checks a remote endpoint for a newer app version, then downloads and opens the APK behind a
 * progress dialog. checkUpdate starts a background thread that builds the request URL, parses the
 * '|'-separated reply and posts MSG_UPDATE to UpdateHandler when the remote version code is
 * higher. downloadAPK then shows a cancelable dialog and runs downloadFile on another thread. That
 * thread reports start, progress, completion or failure through sendMsg to a handler, which
 * updates the dialog and finally launches the installer. The static fields _context, fileSize,
 * downLoadView and downloadDialog link these steps, and the thread-id map carries cancellation
 * from the dialog to the download loop.
 */
package com.allavel.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allavel.R;
import com.allavel.ksfamily.KSApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUtil {
	  
	public static String TAG = "UpdateUtil";
	
	private static String ACTIVEINFO_KEY = "ACTIVEINFO";
	
	/**
	 * Set by checkUpdate and read by both handlers, installAPK and downloadAPK, so checkUpdate
	 * must run before any of them.
	 */
	static Context _context = null;
	
	/**
	 * Set before the thread starts, so later calls in the same process start no new check even if
	 * the first one failed.
	 */
	private static boolean isChecked = false;
	
	static final int MSG_UPDATE = 0;
	private static final int MSG_NO_UPDATE = 1;
	static final int MSG_NETWORK_PROBLEM = 2;

	/**
	 * Created with no looper argument, so it posts to the looper of the thread that loads this
	 * class.
	 */
	static final Handler myViewUpdateHandler = new UpdateHandler();
	  
	/**
	 * Always returns false; the outcome arrives only as a message to myViewUpdateHandler. Only an
	 * Activity context starts the check.
	 */
	public static boolean checkUpdate(Context context) {
		if(PreferenceSetting.getDownloadDir() == null)PreferenceSetting.setDownloadDir(context);		
		UpdateUtil._context = context;
		if (context instanceof Activity) {
			 final Context _context = context;
			 if(!isChecked){
				 isChecked = true;
				 
			   Thread t = new Thread(new Runnable(){
				    
					public void run(){
						try {
						  KSApp ksApp = null;
							int versionCode = 0;
							String packageName = null;
							
							PackageInfo packageInfo = null;
							
							ksApp = new KSApp();
							
							try {
								versionCode = context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionCode;
								Log.v(TAG,"versionCode = "+versionCode);
								
								packageInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
								packageName = packageInfo.packageName;
								Log.v(TAG,"packageName = "+packageName);
								
								String appUpdateUrl = _context.getString(R.string.appUpdateUrl);
			          // The URL resource is a template whose {packageName}, {partner} and {status}
			          // placeholders are filled here. status comes from the stored active info and
			          // stays 0 when nothing is stored or the field is absent.
			          appUpdateUrl = StringUtil.replace(appUpdateUrl,"{packageName}", packageName);
			          appUpdateUrl = StringUtil.replace(appUpdateUrl,"{partner}",StringUtil.urlEncode(_context.getString(R.string.partner)));
			          int status = 0;
			          try{
			          	JSONObject jsonObject = UpdateUtil.getActiveInfo(_context);
			          	if(jsonObject != null){
			          		status = jsonObject.getInt("status");
			          	}
			          }catch(Exception e){}
			          appUpdateUrl = StringUtil.replace(appUpdateUrl,"{status}", String.valueOf(status));
								
								try {
	                Log.v(TAG,"getStringFromURL "+appUpdateUrl);
	                String s = StringUtil.getStringFromURL(appUpdateUrl);
	                Log.v(TAG,"result = "+s);
	                if(s == null || s.trim().length() == 0){
	                	return;
	                }
	                
	                // fields of the version response are separated by '|'
	                String[] keyValue = s.split("\\|");
	                try{
	                	ksApp.setVersioncode(Integer.valueOf(keyValue[1]));
	                }catch(Exception e){
	                	// A non-numeric version code becomes 0, which is not higher than a
	                	// positive installed code, so no update is offered.
	                	ksApp.setVersioncode(0);
	                }
	                
	                ksApp.setVersionname(keyValue[2]);
	                ksApp.setAppname(keyValue[3]);
	                ksApp.setUpdateinfo(keyValue[4]);
	                ksApp.setDownloadurl(keyValue[5]);
	                ksApp.setPackagename(packageName);
	                
	                if(versionCode < ksApp.getVersioncode()){
	                  Message m = Message.obtain(myViewUpdateHandler);
	                  m.what = MSG_UPDATE;
	                  m.obj = ksApp;
	                  m.sendToTarget();
	                }
								}catch (IOException e) {
								}catch (Exception e) {
								}
							} catch (PackageManager.NameNotFoundException e) {
							}
						} catch (Exception e) {
						} 
					}
				});
				t.start();
			 }
			
		} else {
			Log.v(TAG , "context is not available");
		}
		return false;
	}
	
	/**
	 * Maps a download thread id to whether that thread may keep writing; the dialog sets the entry
	 * to false to cancel.
	 */
	private static ConcurrentMap<Long, Boolean> downloadThreadMap = new ConcurrentHashMap<Long, Boolean>();
	/**
	 * Id of the most recently started download thread, assigned just after start; both cancel
	 * paths flag this id.
	 */
	private static long downloadThreadID = 0;
	
	private static void installAPK(String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)),
				"application/vnd.android.package-archive");
		_context.startActivity(intent);
	}

	/**
	 * Synchronized on the class so that two calls do not interleave writes to the shared dialog
	 * fields. The dialog is shown and stored in downloadDialog and downLoadView before the thread
	 * starts, because the progress handler looks up its views through them.
	 */
	static synchronized void downloadAPK(final KSApp ksApp) {

		final View dialogView = LayoutInflater.from(_context).inflate(
				R.layout.dialog_view, null);
		TextView dialogcontentTV = (TextView) dialogView
				.findViewById(R.id.dialogcontent);
		dialogcontentTV.setText("准备下载更新...");

		Dialog dialog = new AlertDialog.Builder(_context).setIcon(
				R.drawable.ksicon).setTitle(ksApp.getAppname()).setView(
				dialogView).setNegativeButton("取消",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						downloadThreadMap.put(downloadThreadID, false);
						Log.v(TAG, "downloadThreadID = " + downloadThreadID);
						dialog.cancel();
						return;
					}
				}).setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Returning false lets the back key still be handled normally after the cancel
				// flag is set.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					downloadThreadMap.put(downloadThreadID, false);
					Log.v(TAG, "downloadThreadID = " + downloadThreadID);
					dialog.cancel();
				}

				return false;
			}
		}).create();
		
		dialog.show();
		downloadDialog = dialog;
		downLoadView = dialogView;
		ProgressBar download_PB = (ProgressBar) dialogView
		.findViewById(R.id.download_pb);
		download_PB.setVisibility(View.VISIBLE);
		
		Thread t = new Thread() {
			public void run() {
				try {
					// The save path joins the parent of the preference download dir, the resource
					// folder name and packageName.apk without adding separators, so the resource
					// string must supply them.
					String downloadDirName = (new File(PreferenceSetting
							.getDownloadDir())).getParent();
					downloadDirName += _context
							.getString(R.string.ksfamily_downloadDir);
					File downloadDir = new File(downloadDirName);
					if (!downloadDir.exists()) {
						downloadDir.mkdirs();
					}

					String savepath = downloadDirName + ksApp.getPackagename()
							+ ".apk";
					Log.d(TAG, "downloadAPK start");
					// Registers this thread as running before downloadFile reads its flag on every
					// chunk. Only an IOException becomes the failure message -1.
					downloadThreadMap.putIfAbsent(getId(), true);

					downloadFile(ksApp.getDownloadurl(), savepath, getId());
				} catch (IOException e) {
					sendMsg(-1, null);
				}
			}
		};
		t.start();
		downloadThreadID = t.getId();
	}

	/**
	 * Streams url to filepath in 1 KB chunks. It posts 0 at the start, 1 with the running byte
	 * count after each chunk, and 2 with the path when done. The content length must be positive
	 * because the handler divides by it. Between chunks it checks the thread's flag; on cancel it
	 * returns early, the finally block closes both streams, and no completion message is sent, so
	 * nothing is installed.
	 */
	public static void downloadFile(String url, String filepath, long threadId)throws IOException {
		URL myURL = new URL(url);
		URLConnection conn = myURL.openConnection();
		conn.connect();
		InputStream is = conn.getInputStream();
		// Stored in a static field because the handler reads it for the progress maximum and the
		// percentage.
		fileSize = conn.getContentLength();
		if (fileSize <= 0)throw new IOException("无法获知文件大小 ");
		if (is == null)throw new IOException("stream is null");
		
		FileOutputStream fos = new FileOutputStream(filepath);
		byte[] buf = new byte[1024];
		int numread;
		int downLoadFileSize = 0;
		sendMsg(0,0);
		try {
			while ((numread = is.read(buf)) != -1) {
				// download was cancelled by the user
				if (downloadThreadMap.get(threadId) == false) {
					return;
				} else {
					fos.write(buf, 0, numread);
				}
				downLoadFileSize = downLoadFileSize + numread;
				sendMsg(1, downLoadFileSize);
			}
		} finally {
			// Runs on normal end, on cancel and on read errors. A failure in is.close is only
			// logged so that it does not replace the original exception.
			fos.close();
			try {
				is.close();
			} catch (Exception ex) {
				Log.e("tag", "error: " + ex.getMessage(), ex);
			}
		}
		
		sendMsg(2, filepath);
	}

	private static void sendMsg(int flag, Object obj) {
		Message msg = new Message();
		msg.what = flag;
		msg.obj = obj;
		handler.sendMessage(msg);
	}

	private static int fileSize;

	private static Dialog downloadDialog;

	private static View downLoadView;
	/**
	 * Created at class load on that thread's looper, so UI updates posted from the download thread
	 * run there. Views are found through downLoadView, which is set by downloadAPK.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final ProgressBar download_PB = (ProgressBar) UpdateUtil.downLoadView
					.findViewById(R.id.download_pb);
			final TextView dialogcontentTV = (TextView) UpdateUtil.downLoadView
					.findViewById(R.id.dialogcontent);
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					download_PB.setMax(UpdateUtil.fileSize);
				// There is no break after case 0: it sets the maximum and falls through here with
				// obj 0, which shows 0%.
				case 1:
					int downLoadFileSize = (Integer) msg.obj;
					download_PB.setProgress(downLoadFileSize);
					// Widened to long before multiplying, because a byte count above about 21.4
					// million times 100 would overflow int. For example, 1024 of 2048 bytes gives
					// 102400 / 2048 = 50.
					int result = (int) (downLoadFileSize * 100L / fileSize);
					dialogcontentTV.setText("下载进度：" + result + "%");
					break;
				case 2:
					dialogcontentTV.setText("更新下载完成");
					if (UpdateUtil.downloadDialog != null)
						UpdateUtil.downloadDialog.dismiss();
					
					String filepath = (String) msg.obj;
					// Opens the file with the package-archive MIME type so that the system
					// installer handles it.
					installAPK(filepath);

					break;
				case -1:
					dialogcontentTV.setText("下载更新失败，请检查网络");
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
  
	/**
	 * Reads the JSON stored under ACTIVEINFO in preferences named packageName + ".activeinfo". It
	 * returns null when the package lookup fails, the value is missing or blank, or the value is
	 * not valid JSON.
	 */
	public static JSONObject getActiveInfo(Context context){

		SharedPreferences settings;
		String PREFS_NAME = "";
		
		JSONObject result = null;
		
		try {
			PREFS_NAME = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName+".activeinfo";
		} catch (PackageManager.NameNotFoundException e) {
			return result;
		}
		
		settings = context.getSharedPreferences(PREFS_NAME, 0);

		String jsonResult = settings.getString(ACTIVEINFO_KEY, "");
		
		if(jsonResult!= null && jsonResult.trim().length() > 0){
			
			try {
				result = new JSONObject(jsonResult);
			} catch (JSONException e) {
			}
			
		}
		
		return result;
	}
}
