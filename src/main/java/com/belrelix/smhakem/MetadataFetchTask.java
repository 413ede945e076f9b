package com.belrelix.smhakem;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Looks up a live stream's status: reads the /7.html page at the root of the stream's server
 * (http://host:port/7.html for the stream http://host:port/stream) into a ShoutcastInfo.
 * On the main thread the listener gets onResult(info); on a failure onError(streamUrl, code) and
 * then onResult(ShoutcastInfo.empty()). Codes: -1 the server has no status page (bad URL or an
 * HTTP error), -2 the server could not be reached, -3 the page is not a status line. -1 and -3
 * mark a bad stream; a cancelled task reports nothing.
 */
public class MetadataFetchTask extends AsyncTask<String, Void, ShoutcastInfo> implements CacheSyncTaskHolder {

	/** Receives the result of a stream status lookup. */
	public interface LookupListener {

		void onResult(ShoutcastInfo info);

		default void onError(String url, int code) {
		}
	}

	/**
	 * Codes passed to onError; 0 in errorCode means no error.
	 */
	static final int ERROR_NO_PAGE = -1;
	static final int ERROR_UNREACHABLE = -2;
	static final int ERROR_NOT_STATUS = -3;
	private static final int TIMEOUT_MS = 10000;

	private final LookupListener listener;
	private String url;
	private int errorCode;

	public MetadataFetchTask(LookupListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		// Saved for onError, which runs on the main thread.
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(url);
			// Keeps protocol, host and port and drops path and query; a port of -1 (none in the
			// URL) uses the protocol's default.
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Shoutcast servers send the stream itself, not the page, to clients other than browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = ERROR_NO_PAGE;
				// A null result reaches the listener as ShoutcastInfo.empty().
				return null;
			}
			ShoutcastInfo info = ShoutcastInfo.parse(read(connection.getInputStream()));
			if (info == null) {
				errorCode = ERROR_NOT_STATUS;
			}
			return info;
		} catch (MalformedURLException e) {
			// MalformedURLException is an IOException, so its catch must come first to keep its
			// own code.
			errorCode = ERROR_NO_PAGE;
		} catch (IOException e) {
			errorCode = ERROR_UNREACHABLE;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		// errorCode is written on the worker thread; AsyncTask makes it visible here.
		if (errorCode != 0) {
			listener.onError(url, errorCode);
		}
		// The listener always gets a non-null result, after onError on a failure.
		listener.onResult(info != null ? info : ShoutcastInfo.empty());
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = input.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			// ISO-8859-1 maps every byte to one char, so any page decodes without error.
			return out.toString("ISO-8859-1");
		}
	}
}
