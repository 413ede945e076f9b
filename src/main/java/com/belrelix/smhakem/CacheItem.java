package com.belrelix.smhakem;

/** One track's record in the download cache; AudioCacheMap keeps one per track uri. */
public class CacheItem {

	/** Where the track stands: its download, or its playback as a screen marks it. */
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

	/**
	 * One instance serves every unknown uri, so a change to its fields shows for all of them.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	/** True while the downloaded file is complete in the cache folder. */
	public boolean saved;
	/** The downloaded file's name in the cache folder, "" before a download is queued. */
	public String fileName = "";
	public CacheState state = CacheState.NONE;
	/** The position to resume playback at, in ms. */
	public int progress;

	/** The shared record that stands for a uri the cache does not know. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
