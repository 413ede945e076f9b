package com.belrelix.smhakem;

import android.text.Html;

import java.util.Locale;

/**
 * A live stream server's status, as its Shoutcast-style /7.html page gives it:
 * {@code <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE</body></html>}.
 */
public final class ShoutcastInfo {

	/**
	 * Every caller of empty() shares this one instance, so its fields must not be written.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	/** Non-zero when the stream is online. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** kbit/s */
	public int bitrate;
	private String streamTitle = "";

	/** The shared "no info" instance; callers compare with ==. */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** The song now playing; never null. */
	public String getStreamTitle() {
		return streamTitle;
	}

	/** Reads a /7.html page; null when it is not one (no body, fewer than seven fields, a bad number). */
	public static ShoutcastInfo parse(String page) {
		// Locale.US keeps the tag search independent of the device language. The substring is
		// still cut from the original page, so the title keeps its case.
		String lower = page.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		if (start < 0 || end < start) {
			return null;
		}
		// start + 6 skips "<body>". The limit of 7 keeps commas inside the title:
		// "1,1,5,100,3,128,A, B" gives the title "A, B".
		String[] fields = page.substring(start + 6, end).trim().split(",", 7);
		// A page with fewer than seven fields returns null.
		if (fields.length < 7) {
			return null;
		}
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		// The title is HTML text (e.g. "&amp;").
		info.streamTitle = Html.fromHtml(fields[6].trim()).toString();
		return info;
	}
}
