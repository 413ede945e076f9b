package com.belrelix.smhakem;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's tags with MediaMetadataRetriever in the background and reports them to an
 * InfoCallback: onInfo(details), or on failure onAudioMetadataFail then onInfo(null).
 */
abstract class TrackTagTask<P> extends AsyncTask<P, Void, TrackDetails> implements CacheSyncTaskHolder {

	private final InfoCallback callback;
	private String failedUrl;
	private boolean failed;

	TrackTagTask(InfoCallback callback) {
		this.callback = callback;
	}

	/** Points the retriever at source. */
	abstract void setSource(MediaMetadataRetriever retriever, P source) throws Exception;

	/** The URL named in onAudioMetadataFail, or null. */
	abstract String urlOf(P source);

	@Override
	protected TrackDetails doInBackground(P... sources) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first source is read.
			setSource(retriever, sources[0]);
			return TrackDetails.read(retriever);
		} catch (Exception e) {
			failed = true;
			// urlOf runs on the worker thread.
			failedUrl = urlOf(sources[0]);
			return null;
		} finally {
			try {
				// A failing release must not replace the result or the failure already recorded.
				retriever.release();
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		if (failed) {
			// The failure is reported before onInfo(null).
			callback.onAudioMetadataFail(failedUrl);
		}
		callback.onInfo(details);
	}
}
