package com.belrelix.smhakem;

/** The download cache's settings, kept statically because their callers have no Context. */
public final class CachePreferences {

	/** Whether tracks may be downloaded into the cache and deleted from it. */
	static volatile boolean cacheEnabled = true;
	/** Whether downloads left QUEUED are started again when a screen checks its cache. */
	static volatile boolean wifiOnly = true;

	private CachePreferences() {
	}

	public static boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public static boolean isWifiOnly() {
		return wifiOnly;
	}
}
