package com.allavel.common;

/**
 * Shared image loader of the family's screens; the help screen only takes its instance.
 */
public class AsyncImageLoader {
	private static AsyncImageLoader _instance = null;

	/**
	 * Synchronized so threads racing on first use share one instance.
	 */
	public static synchronized AsyncImageLoader instance() {
		if (_instance == null)
			_instance = new AsyncImageLoader();
		return _instance;
	}
}
