/*
 * Collects a process, callback, exception handle, loading message and input parameters through
 * setters; start then shows a dialog and runs the process on a new thread. The worker fills one
 * Message with the process's return value or its exception and posts it to a main-looper Handler.
 * That Handler dismisses the dialog before calling back. The setters must be called before start,
 * and the callback receives the parameters the process stored on itself.
 */
package com.allavel.common.asynchronous;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.allavel.common.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs an AsyncProcess on a worker thread under a progress dialog, then on the main thread closes
 * the dialog and calls the callback, or the exception handle if the process threw.
 */
public class Asynchronous {
	private static String TAG = "Asynchronous";
	private static final int MSG_DONE = 0;
	private static final int MSG_EXCEPTION = 1;
	private Context context;
	private String loadingMsg = "";
	private Map<String, Object> inputParameter = new HashMap<String, Object>();
	private AsyncProcess asyncProcess;
	private AsyncCallback asyncCallback;
	private AsyncExceptionHandle asyncExceptionHandle;

	public Asynchronous(Context context) {
		this.context = context;
	}

	public void setLoadingMsg(String loadingMsg) {
		this.loadingMsg = loadingMsg;
	}

	public void setInputParameter(String key, Object value) {
		inputParameter.put(key, value);
	}

	public void asyncProcess(AsyncProcess asyncProcess) {
		this.asyncProcess = asyncProcess;
	}

	public void asyncCallback(AsyncCallback asyncCallback) {
		this.asyncCallback = asyncCallback;
	}

	public void asyncExceptionHandle(AsyncExceptionHandle asyncExceptionHandle) {
		this.asyncExceptionHandle = asyncExceptionHandle;
	}

	public void start() {
		// The dialog is created on the calling thread and is dismissed in handleMessage whichever
		// outcome arrives.
		final ProgressDialog dialog = ProgressDialog.show(context, null, loadingMsg, true);
		// Bound to the main looper, so the callback and the exception handle run on the main
		// thread.
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				dialog.dismiss();
				if (msg.what == MSG_DONE) {
					if (asyncCallback != null) {
						asyncCallback.callback(context, asyncProcess.getCallbackParameter(), msg);
					}
				} else if (asyncExceptionHandle != null) {
					asyncExceptionHandle.handle(context, (Exception) msg.obj, msg);
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				Message msg = Message.obtain(handler);
				try {
					// arg1 carries the process's int result to the callback's msg. what is set
					// only after process returns, so a throw leaves the message to become
					// MSG_EXCEPTION.
					msg.arg1 = asyncProcess.process(context, inputParameter);
					msg.what = MSG_DONE;
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					msg.what = MSG_EXCEPTION;
					msg.obj = e;
				}
				msg.sendToTarget();
			}
		}.start();
	}
}
