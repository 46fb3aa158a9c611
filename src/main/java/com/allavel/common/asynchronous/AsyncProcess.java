package com.allavel.common.asynchronous;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The work an Asynchronous runs on its worker thread; what it hands to the callback goes through
 * setCallbackParameter.
 */
public abstract class AsyncProcess {
	private Map<String, Object> callbackParameter = new HashMap<String, Object>();

	/**
	 * The returned code reaches the callback as msg.arg1. Throwing sends the exception to the
	 * exception handle instead.
	 */
	public abstract int process(Context context, Map<String, Object> inputparameter) throws Exception;

	public void setCallbackParameter(String key, Object value) {
		callbackParameter.put(key, value);
	}

	/**
	 * Read by Asynchronous on the main thread after the worker has finished.
	 */
	Map<String, Object> getCallbackParameter() {
		return callbackParameter;
	}
}
