package com.allavel.common.asynchronous;

import android.content.Context;
import android.os.Message;

import java.util.Map;

/**
 * Called on the main thread with the process's callback parameters once it has finished.
 */
public interface AsyncCallback {
	/**
	 * msg.arg1 carries the int the process returned.
	 */
	public void callback(Context context, Map<String, Object> outputparameter, Message msg);
}
