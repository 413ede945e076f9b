/*
 * Drives AudioService under Robolectric with the intents a screen sends, on the Audio211715
 * playlist built from its four resource arrays, and checks its state, position, current item and
 * the local broadcasts it sends. setUp makes every source last 1000 ms, records each source and
 * each broadcast, creates the service and hands it the playlist. Each test sends actions through
 * send, which calls onStartCommand and then drains the main looper so queued work and broadcasts
 * land before the assertions. Time moves only through idle, so idling 1100 ms carries a track past
 * its end. tearDown unregisters the cache map so a registered download does not reach the next
 * test.
 */
package com.belrelix.smhakem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Every action, extra and broadcast name below is built on this prefix, e.g. P +
	 * "audio.action.PLAY".
	 */
	private static final String P = "com.belrelix.smhakem.";
	/**
	 * Given to the expander as the playlist id, and expected back as the id of the playlist a
	 * deferred PLAY loads.
	 */
	private static final String ID = P + "Audio211715";
	/**
	 * The URL the tests expect the service to hand the decoder for track 2, and the key the
	 * downloaded copy is registered under.
	 */
	private static final String REMOTE = "http://media.example.com/audio/remote1.wav";

	private final Application app = RuntimeEnvironment.getApplication();
	/** The local broadcasts the service sent, and the sources the stand-in decoder was handed. */
	private final List<Intent> sent = new ArrayList<>();
	private final List<DataSource> sources = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// Every source decodes to 1 s of audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// Kept in request order: the remote test reads index 0 for the first PLAY and index 1
			// for the second.
			sources.add(source);
			// A duration of 1000 ms and a preparation delay of 0, so preparing completes on the
			// next looper run and Preparing is followed straight away by Playing.
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
			filter.addAction(P + "broadcast." + name);
		}
		// An IntentFilter rejects an intent carrying a category it does not list, so the default
		// category is added to let such broadcasts through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// LocalBroadcastManager posts deliveries to the main looper, so sent only fills once idle
		// runs it.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent);
			}
		}, filter);
		// create() runs onCreate only; commands reach the service through send, not through the
		// system.
		service = Robolectric.buildService(AudioService.class).create().get();
		// Audio211715's arrays: two bundled tracks, a remote file, a live stream.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		// The same string serves as FOLDER in SetRingtoneServiceTest, where track paths are read
		// relative to it.
		expander.key = "Audio211715/playlist_589986_576382_211715";
		expander.id = ID;
		playlist = expander.addTracks(app, R.array.Audio211715_track_files, R.array.Audio211715_track_titles,
				R.array.Audio211715_track_descriptions, R.array.Audio211715_track_types).build();
		// Every test starts from this playlist; sendDeferredPlay clears it so the service has to
		// load one.
		service.setPlaylist(playlist);
	}

	@After
	public void tearDown() {
		// Registering null under the name the remote test uses drops any downloaded copy, so later
		// tests stream again.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
	}

	/**
	 * Actions that take no track pass -1 as the index; every call uses player type 0 and start id
	 * 1.
	 */
	private void send(String action, int index) {
		service.onStartCommand(new Intent(P + "audio.action." + action)
				.putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 0), 0, 1);
		// idle(0) runs only what is already due, without moving the clock.
		idle(0);
	}

	private static void idle(long millis) {
		// idleFor advances the paused main looper's clock and runs each task that falls due on the
		// way, including a track's completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Picks the STATE extra out of the STATE_CHANGED broadcasts, in order, skipping every other
	 * action.
	 */
	private List<String> sentStates() {
		List<String> states = new ArrayList<>();
		for (Intent intent : sent) {
			if (intent.getAction().endsWith("STATE_CHANGED")) {
				states.add(intent.getStringExtra(P + "extra.STATE"));
			}
		}
		return states;
	}

	@Test
	public void playsPausesResumesAndStopsABundledTrack() {
		send("PLAY", 0);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Forest Tone", service.getNowPlayingText());
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		// 300 ms of playback, so the paused position is at least 300.
		idle(300);
		send("PAUSE", -1);
		int position = service.getCurrentPosition();
		assertTrue(position >= 300);
		// The clock moves on while paused; the next assertions expect the position to stay where
		// PAUSE left it.
		idle(300);
		send("PLAY", 0);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(position, service.getCurrentPosition());
		send("STOP", -1);
		assertFalse(service.hasTrack());
		assertTrue(shadowOf(service).isForegroundStopped());
		// Only one Preparing: resuming does not prepare the track again.
		assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), sentStates());
	}

	@Test
	public void nextAndPreviousFollowEachRepeatMode() {
		// All modes run on one service; PLAY 0 at the start of each pass resets the current track.
		for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
			service.setRepeatMode(mode);
			send("PLAY", 0);
			send("PREVIOUS", -1);
			// With four tracks, PREVIOUS from index 0 wraps to 3 and NEXT from 3 wraps to 0 only
			// under ALL_TRACKS; otherwise PREVIOUS stays at 0 and NEXT goes 0 to 1.
			boolean wraps = (mode == Playlist.RepeatMode.ALL_TRACKS);
			assertSame(mode.name(), playlist.getItem(wraps ? 3 : 0), service.getCurrentItem());
			send("NEXT", -1);
			assertSame(mode.name(), playlist.getItem(wraps ? 0 : 1), service.getCurrentItem());
			assertEquals(AudioService.PlaybackState.Playing, service.getState());
		}
	}

	@Test
	public void anEndedTrackMovesOnAsRepeatAndShuffleSay() {
		send("PLAY", 0);
		// With the repeat mode the service starts with, the end of track 0 moves on to track 1.
		idle(1100);
		assertSame(playlist.getItem(1), service.getCurrentItem());
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// Cleared so the states checked below are only those of the ONE_TRACK restart.
		sent.clear();
		idle(1100);
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals(List.of("Preparing", "Playing"), sentStates());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// The last track (index 3) ends under ALL_TRACKS and playback wraps to index 0.
		send("PLAY", 3);
		idle(1100);
		assertSame(playlist.getItem(0), service.getCurrentItem());
		// The screen shuffles the service's playlist: the playing track comes first, the rest follow in the new order.
		send("PLAY", 2);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		idle(1100);
		assertSame(playlist.getItem(1), service.getCurrentItem());
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// Under OFF the end of the last track stops playback instead of wrapping.
		send("PLAY", 3);
		idle(1100);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
	}

	@Test
	public void playsARemoteTrackByUrlOrItsDownloadedCopy() throws IOException {
		// Nothing is cached yet, so the decoder is expected to get the URL and the service to be
		// streaming.
		send("PLAY", 2);
		assertEquals(DataSource.toDataSource(REMOTE), sources.get(0));
		assertTrue(service.isStreaming());
		File copy = new File(app.getFilesDir(), "remote1.wav");
		// One byte is enough, since the duration comes from the media-info provider and not from
		// the file.
		Files.write(copy.toPath(), new byte[] { 1 });
		AudioCacheMap cache = new AudioCacheMap(null);
		// directory is set on the class, not on this map, and the file name above is resolved
		// against it.
		AudioCacheMap.directory = app.getFilesDir().getPath();
		cache.setFileName(REMOTE, copy.getName());
		cache.setDownloaded(REMOTE, true);
		// Registered under the same name tearDown clears.
		AudioCacheService.registerCacheMap("audio_cache.dat", cache);
		// Stopping first makes the next PLAY pick its source again, now finding the downloaded
		// copy.
		send("STOP", -1);
		send("PLAY", 2);
		assertEquals(DataSource.toDataSource(copy.getPath()), sources.get(1));
		assertFalse(service.isStreaming());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
	}

	@Test
	public void aBadSourceSendsErrorAndStops() {
		// setDataSource on this URL now throws, so PLAY 2 fails while opening the source.
		ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreadable"));
		send("PLAY", 2);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		// The ERROR broadcast is expected last, after the Stopped state, and its message carries
		// the URL.
		Intent error = sent.get(sent.size() - 1);
		assertEquals(P + "broadcast.ERROR", error.getAction());
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(REMOTE));
		assertEquals("Stopped", sentStates().get(sentStates().size() - 1));
	}

	/** The "download, then play" PLAY for track 1 of Audio211715's saved playlist. */
	private void sendDeferredPlay() {
		// With no playlist held, the PLAY below has to wait for its playlist to be loaded.
		service.setPlaylist(null);
		Intent load = Audio211715_PlaylistManager.createLoadIntent(app, "Audio211715_playlist.json");
		// The PLAY carries what the service needs to load its playlist: the playlist id, the
		// manager's broadcast prefix, a title to show meanwhile and a PendingIntent for the load.
		service.onStartCommand(new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYER_TYPE", 0)
				.putExtra(P + "extra.PLAYLIST_ID", ID)
				.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio211715_PlaylistManager.getActionPrefix())
				.putExtra(P + "extra.TITLE", "River Tone")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
		idle(0);
		// Before any playlist exists the service stays in Preparing and shows the title from the
		// extra.
		assertEquals(AudioService.PlaybackState.Preparing, service.getState());
		assertEquals("River Tone", service.getNowPlayingText());
		// The system's part: the manager runs the load intent that the service sent.
		Intent started = shadowOf(app).getNextStartedService();
		// Runs the manager's job on the test thread; idle(0) then delivers its answer to the
		// service.
		Robolectric.buildService(Audio211715_PlaylistManager.class, started).create().get().onHandleIntent(started);
		idle(0);
	}

	@Test
	public void theDeferredPlayLoadsItsPlaylistThenPlaysTheTrack() throws IOException {
		// Saving first gives the load a file to find.
		new Playlist.PlaylistLoader(playlist).save(app, "Audio211715_playlist.json");
		sendDeferredPlay();
		assertEquals(ID, service.getPlaylist().id);
		assertEquals("River Tone", service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
	}

	@Test
	public void aDeferredPlayWhosePlaylistIsNotLoadedSendsErrorAndStops() {
		// Nothing was saved under that name, so the load finds no playlist and the PLAY ends in an
		// ERROR broadcast and Stopped.
		sendDeferredPlay();
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals(P + "broadcast.ERROR", sent.get(sent.size() - 1).getAction());
	}
}
