package com.belrelix.smhakem;

/** A running track-info lookup that can be cancelled (AsyncTask.cancel satisfies it). */
public interface CacheSyncTaskHolder {

	/**
	 * Same signature as AsyncTask.cancel, so an AsyncTask subclass implements this with no further
	 * code.
	 */
	boolean cancel(boolean mayInterruptIfRunning);
}
