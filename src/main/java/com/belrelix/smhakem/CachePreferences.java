package com.belrelix.smhakem;

/** The download cache's settings, fixed (the app has no settings screen) and static because their callers have no Context. */
public final class CachePreferences {

	private CachePreferences() {
	}

	/** Whether tracks may be downloaded into the cache and deleted from it. */
	public static boolean isCacheEnabled() {
		// Always true, so every cache check by a caller passes.
		return true;
	}

	/** Whether downloads left QUEUED are started again when a screen checks its cache. */
	public static boolean isWifiOnly() {
		// Always true: QUEUED downloads are always restarted on a cache check.
		return true;
	}
}
