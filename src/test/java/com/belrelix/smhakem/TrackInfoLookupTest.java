/*
 * Checks two parts of the Shoutcast status lookup: ShoutcastInfo.parse turning one status page
 * body into numbers and a title, and MetadataFetchTask fetching that page over HTTP and reporting
 * through its listener. The fetch test runs against a local file server that serves stubs/www, so
 * the hosts in the URLs need not exist. The run helper waits on the task's result and then idles
 * the main looper, so anything the task posted to the main thread has run before the recorded
 * events are checked.
 */
package com.belrelix.smhakem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrelix.smhakem.standin.RemoteHostServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {

	/** The seven fields come in the order CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE; the title may hold commas. */
	@Test
	public void parsesAStatusLineAndRejectsOtherPages() {
		// The asserts below need the comma inside the title kept as part of it and the &amp;
		// entity decoded back to a plain ampersand.
		ShoutcastInfo info = ShoutcastInfo.parse("<HTML><BODY>3,0,7,50,2,64,Song, Part 2 &amp; more</BODY></HTML>");
		assertEquals(3, info.currentListeners);
		assertEquals(0, info.status);
		assertEquals(7, info.peakListeners);
		assertEquals(50, info.maxListeners);
		assertEquals(2, info.uniqueListeners);
		assertEquals(64, info.bitrate);
		assertEquals("Song, Part 2 & more", info.getStreamTitle());

		// Three rejected forms: a body with no number list, a non-number in the PEAK field, and a
		// bare list without the HTML body around it; each must give null rather than a partly
		// filled object.
		assertNull(ShoutcastInfo.parse("<html><body>Server is down</body></html>"));
		assertNull(ShoutcastInfo.parse("<html><body>1,1,x,4,5,6,Title</body></html>"));
		assertNull(ShoutcastInfo.parse("1,1,3,4,5,6,Title"));
	}

	/** The live stream's /7.html at its server root is read; a server without one gives onError(url, -1), then onResult(empty). */
	@Test
	public void fetchesTheStreamStatusOrReportsTheBadStream() throws Exception {
		RemoteHostServer server = RemoteHostServer.start(new File("stubs/www"));
		try {
			List<Object> events = new ArrayList<>();
			MetadataFetchTask.LookupListener listener = new MetadataFetchTask.LookupListener() {
				@Override
				public void onResult(ShoutcastInfo info) {
					events.add(info);
				}

				@Override
				public void onError(String url, int code) {
					events.add(url + " " + code);
				}
			};
			// The expected counts, bitrate and title are those in the page served from stubs/www
			// for radio.example.com, and exactly one event, the result, must arrive.
			run(new MetadataFetchTask(listener), "http://radio.example.com:8000/stream");
			ShoutcastInfo info = (ShoutcastInfo) events.get(0);
			assertEquals(1, events.size());
			assertEquals(12, info.currentListeners);
			assertEquals(9, info.uniqueListeners);
			assertEquals(128, info.bitrate);
			assertEquals("Example Song - Example Artist", info.getStreamTitle());

			events.clear();
			// The error string must come first and then the very object ShoutcastInfo.empty()
			// returns; assertSame compares identity, so empty() has to hand back one shared
			// instance.
			run(new MetadataFetchTask(listener), "http://media.example.com/stream");
			assertEquals("http://media.example.com/stream -1", events.get(0));
			assertSame(ShoutcastInfo.empty(), events.get(1));
		} finally {
			server.stop();
		}
	}

	private static void run(MetadataFetchTask task, String url) throws Exception {
		task.execute(url).get();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
