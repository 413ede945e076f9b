package com.belrelix.smhakem;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time. Each request is answered
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES and TOTAL_BYTES, as longs), then DOWNLOADED, CANCELLED or
 * ERROR (with ERROR_MESSAGE); every answer carries the request's extras, AUDIO_CACHE_FILENAME and
 * the autoplay ones among them. The CANCEL action stops the download of FROM_URI, running or
 * queued, that was requested at or before its TIMESTAMP.
 */
public class FileDownloader extends BroadcastingIntentService {

	private static final String ACTION_CANCEL = "com.belrelix.smhakem.FileDownloader.action.CANCEL";

	/** The latest cancel time of each uri. */
	private final Map<String, Long> cancels = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader", 0);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean cancel = intent != null && ACTION_CANCEL.equals(intent.getAction());
		// A cancel without TIMESTAMP takes Long.MAX_VALUE and so stops every request of its uri.
		if (cancel) {
			// Taken here rather than in the queue, so that it reaches the download running now.
			cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
		}
		// A cancel still goes through the queue, which stops the service after the last start.
		int result = super.onStartCommand(intent, flags, startId);
		if (cancel) {
			// Dropped from waiting so a destroy does not answer the cancel itself CANCELLED;
			// handle() ignores it when dequeued.
			waiting.remove(intent);
		}
		return result;
	}

	@Override
	void handle(Intent request) {
		if (ACTION_CANCEL.equals(request.getAction())) {
			return;
		}
		String uri = request.getStringExtra(EXTRA + "FROM_URI");
		// A request without TIMESTAMP counts as 0, so any cancel of its uri stops it.
		long requested = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
		if (isCancelled(uri, requested)) {
			send(answer(request, "CANCELLED"));
			return;
		}
		File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		send(answer(request, "DOWNLOADING"));
		// A file is written under a temporary name and renamed when complete, so an existing file
		// is whole and is kept unless OVERWRITE asks for a new download.
		if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			send(answer(request, "DOWNLOADED"));
			return;
		}
		// The temporary name; deleted on a cancel or error so no partial file outlives the
		// request.
		File part = new File(file.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			String type = connection.getContentType();
			ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Compares the lowercased type without parameters: "Text/HTML; charset=UTF-8" becomes
			// "text/html", so list entries must be lowercase.
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
				throw new IOException(type);
			}
			// -1 when the server sends no length; then done never equals total and only the 64 KB
			// steps are reported.
			long total = connection.getContentLength();
			long done = 0;
			long reported = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					if (isCancelled(uri, requested)) {
						// The partial file is dealt with after the streams close.
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					// One PROGRESS per 64 KB and one at the end keep the notification current.
					if (done - reported >= 65536 || done == total) {
						reported = done;
						send(answer(request, "PROGRESS")
								.putExtra(EXTRA + "PROGRESS_BYTES", done)
								.putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			}
			// Checked again so a break above, or a cancel after the last chunk, drops the file
			// instead of renaming it.
			if (isCancelled(uri, requested)) {
				part.delete();
				send(answer(request, "CANCELLED"));
			} else if (part.renameTo(file)) {
				send(answer(request, "DOWNLOADED"));
			} else {
				// A failed rename becomes an ERROR and deletes the partial file below.
				throw new IOException(file.getPath());
			}
		} catch (IOException e) {
			part.delete();
			send(answer(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.download_error, uri, e.getMessage())));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * A cancel stops requests made at or before it: a cancel at 100 stops a request at 100, not
	 * one at 101.
	 */
	private boolean isCancelled(String uri, long requested) {
		Long cancelled = cancels.get(uri);
		return cancelled != null && cancelled >= requested;
	}
}
