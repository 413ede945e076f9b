package com.belrelix.smhakem;

import java.util.Locale;

/** Formats a playing time. */
public final class TimeFormat {

	private TimeFormat() {
	}

	/** millis as m:ss (minutes not capped at 59); a negative time shows as 0:00. */
	public static String format(int millis) {
		// 125999 ms gives 125 s, shown as 2:05. Any part below a second is dropped.
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
