package com.belrelix.smhakem;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

	/** m:ss with seconds cut (not rounded), minutes past 59, and a negative time as 0:00. */
	@Test
	public void formatsMinutesAndSeconds() {
		// 999 ms cuts to 0 s; 65400 ms is 1:05; 4500000 ms is 75 minutes.
		assertEquals("0:00", TimeFormat.format(999));
		assertEquals("1:05", TimeFormat.format(65400));
		assertEquals("75:00", TimeFormat.format(4500000));
		assertEquals("0:00", TimeFormat.format(-1));
	}
}
