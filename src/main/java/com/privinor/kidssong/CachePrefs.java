/*
 * Gives the cache switches from static fields, with caching on and auto-download off, and tells
 * whether external storage can be written.
 */
package com.privinor.kidssong;

import android.os.Environment;

/**
 * The cache settings of the app. They are static, as they are read without a Context.
 */
public class CachePrefs {
	/** Downloaded files are kept in the cache. */
	private static boolean cacheEnabled = true;
	/** Queued items are not downloaded unless asked for. */
	private static boolean autoDownload = false;

	static boolean isCacheEnabled() {
		return cacheEnabled;
	}

	static boolean isAutoDownload() {
		return autoDownload;
	}

	/**
	 * The cache lies on external storage (see AudioCacheMap), so it can be used only while that
	 * is mounted for writing.
	 */
	static boolean isStorageAvailable() {
		// A null storage state reads as unavailable, since the constant is the receiver of equals.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
