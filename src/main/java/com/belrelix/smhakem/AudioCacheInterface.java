package com.belrelix.smhakem;

/** What a screen asks of the download cache; AudioCacheService answers it. */
public interface AudioCacheInterface {

	/** Told each time a track's record changes, with the record's state. */
	interface StatusCallback {
		void onStatusChanged(String url, CacheItem.CacheState state);
	}

	/**
	 * Every method keys a track by its uri, as the cache records are keyed.
	 */
	boolean downloadFile(String uri);

	void cancelDownload(String uri);

	boolean deleteCachedFile(String uri);

	CacheItem getItem(String uri);

	boolean isDownloaded(String uri);

	boolean isCached(String uri);

	String getPath(String uri);
}
