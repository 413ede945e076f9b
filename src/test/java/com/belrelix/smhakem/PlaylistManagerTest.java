/*
 * Exercises the screens' playlist managers by calling onHandleIntent directly with the LOAD,
 * EXPAND, SAVE and CANCEL intents a screen sends, and reading the local broadcasts each answers
 * with. manager registers a receiver for one screen's five broadcast actions, recording each as
 * "ACTION STATUS", then creates the service; broadcasts drains the main looper before the record
 * is read. All names come from the class: screen strips "_PlaylistManager", prefix builds the
 * action namespace and array finds the screen's track arrays by resource name. The held playlist
 * and status sit in static members, so tests that need a held playlist set it before the request.
 * EXPAND tests fetch from a local HTTP server, and whileExpanding stalls a fetch so a check can
 * run mid-job.
 */
package com.belrelix.smhakem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrelix.smhakem.standin.RemoteHostServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The managers' jobs, from intents as the screens send them, answered by local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The extra names carry no screen part and are shared by all managers, while action names are
	 * scoped by prefix(type).
	 */
	private static final String EXTRA = "com.belrelix.smhakem.PlaylistManager.extra.";
	/**
	 * 24 × 60 × 60 × 1000 = 86400000 ms, one day; used as MAX_AGE and to backdate saved files.
	 */
	private static final long DAY = 86400000L;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> answers = new ArrayList<>();
	/**
	 * Set only by tests that fetch over HTTP; stopServer shuts it down after each test.
	 */
	private RemoteHostServer server;

	@After
	public void stopServer() {
		// Most tests start no server, so this is null for them.
		if (server != null) {
			server.stop();
		}
	}

	/** The manager of a screen ("Audio211715"), created, with its broadcasts recorded as "ACTION STATUS". */
	private <T extends IntentService> T manager(Class<T> type) {
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(prefix(type) + "broadcast." + action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// The greedy ".*\\." removes everything up to the last dot, so
				// "…PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" is recorded
				// as "PLAYLIST_NOT_LOADED STALE".
				answers.add(intent.getAction().replaceFirst(".*\\.", "") + (status != null ? " " + status : ""));
			}
		}, filter);
		return Robolectric.buildService(type).create().get();
	}

	private static String screen(Class<?> type) {
		// Audio211715_PlaylistManager gives "Audio211715", which names the screen's actions,
		// arrays and files.
		return type.getSimpleName().replace("_PlaylistManager", "");
	}

	private static String prefix(Class<?> type) {
		// For Audio211715 this gives "com.belrelix.smhakem.Audio211715.PlaylistManager.", followed
		// by "action." or "broadcast." and the name.
		return "com.belrelix.smhakem." + screen(type) + ".PlaylistManager.";
	}

	/** A request as the screens send it. */
	private Intent request(Class<?> type, String action, String fileName, long maxAge) {
		// An explicit intent to the manager class; the screen-scoped action selects the job and
		// the extras give the file and its maximum age.
		return new Intent(prefix(type) + "action." + action, null, app, type).putExtra(EXTRA + "FILENAME", fileName)
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/** An EXPAND of the screen's four arrays, saved afterwards. */
	private Intent expand(Class<?> type) {
		// The file is "<screen>_playlist.json", the maximum age 0, and SAVE_AFTER_EXPANDING makes
		// a successful expand end in PLAYLIST_SAVED.
		Intent intent = request(type, "EXPAND", screen(type) + "_playlist.json", 0).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		for (String kind : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" }) {
			// Each kind becomes an extra such as FILES_RES_ID holding that array's resource id.
			intent.putExtra(EXTRA + kind + "_RES_ID", array(type, kind));
		}
		return intent;
	}

	private int array(Class<?> type, String kind) {
		// "TRACK_TYPES" lowercases to "track_types" and loses "track_", giving
		// "Audio211715_track_types"; "FILES" gives "Audio211715_track_files".
		String name = screen(type) + "_track_" + kind.toLowerCase().replace("track_", "");
		// getIdentifier returns 0 when no array has that name.
		return app.getResources().getIdentifier(name, "array", app.getPackageName());
	}

	/** The screen's playlist as it builds it: bare (to expand) or with its bundled arrays. */
	private Playlist screenPlaylist(Class<?> type, boolean withTracks) {
		String screen = screen(type);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		// substring(5) drops "Audio", so for Audio211715 the key ends in "211715" and equals the
		// folder used in the other tests.
		expander.key = screen + "/playlist_589986_576382_" + screen.substring(5);
		// Without tracks the playlist has only its key and id, as it is before an EXPAND.
		if (withTracks) {
			expander = expander.addTracks(app, array(type, "FILES"), array(type, "TITLES"), array(type, "DESCRIPTIONS"), array(type, "TRACK_TYPES"));
		}
		expander.id = "com.belrelix.smhakem." + screen;
		return expander.build();
	}

	private List<String> broadcasts() {
		// idle() runs every task already queued, including pending local broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
		return answers;
	}

	/**
	 * Saves the full Audio211715 playlist under fileName, whichever screen the name belongs to,
	 * then rewrites savedAt so the file looks age milliseconds old.
	 */
	private File saved(String fileName, long age) throws Exception {
		new Playlist.PlaylistLoader(screenPlaylist(Audio211715_PlaylistManager.class, true)).save(app, fileName);
		File file = app.getFileStreamPath(fileName);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// The whole file is replaced by the edited JSON, keeping every other field as save wrote
		// it.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(json.put("savedAt", System.currentTimeMillis() - age).toString().getBytes("UTF-8"));
		}
		return file;
	}

	/** LOAD of a saved playlist younger than MAX_AGE: PLAYLIST_LOADED, and the manager holds it. */
	@Test
	public void loadOfAFreshSavedPlaylist() throws Exception {
		// Half a day old against a one-day maximum, so it is fresh.
		saved("Audio211715_playlist.json", DAY / 2);
		Audio211715_PlaylistManager pm = manager(Audio211715_PlaylistManager.class);
		pm.onHandleIntent(request(Audio211715_PlaylistManager.class, "LOAD", "Audio211715_playlist.json", DAY));
		assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
		// The four bundled tracks come back, the first by its file name.
		assertEquals(4, Audio211715_PlaylistManager.getLoadedPlaylist().size());
		assertEquals("track1.wav", Audio211715_PlaylistManager.getLoadedPlaylist().urlAt(0));
		assertEquals(PlaylistStatus.FRESH, Audio211715_PlaylistManager.readStatus(app));
	}

	/** LOAD of a saved playlist older than MAX_AGE: PLAYLIST_NOT_LOADED with STALE. */
	@Test
	public void loadOfAPlaylistOlderThanMaxAgeIsStale() throws Exception {
		// One day and one minute (60000 ms) old against a one-day maximum, so it is stale.
		saved("Audio316890_playlist.json", DAY + 60000);
		manager(Audio316890_PlaylistManager.class).onHandleIntent(request(Audio316890_PlaylistManager.class, "LOAD", "Audio316890_playlist.json", DAY));
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), broadcasts());
	}

	/** LOAD (the manager's own intent) of a file that is not there: PLAYLIST_NOT_LOADED with NOT_FOUND. */
	@Test
	public void loadOfAMissingFileIsNotLoaded() {
		// No file was saved under this name; the request is the manager's own load intent rather
		// than request().
		manager(Audio173355_PlaylistManager.class).onHandleIntent(Audio173355_PlaylistManager.createLoadIntent(app, "Audio173355_playlist.json"));
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());
		assertEquals(PlaylistStatus.NOT_FOUND, Audio173355_PlaylistManager.getStatus(app));
	}

	/** EXPAND puts the remote M3U's tracks in its place (served by the stand-in), then saves the result. */
	@Test
	public void expandFetchesTheRemotePlaylistAndSaves() throws Exception {
		// Serves the directory stubs/www, which holds the remote M3U the EXPAND fetches.
		server = RemoteHostServer.start(new File("stubs/www"));
		Playlist bare = screenPlaylist(Audio211715_PlaylistManager.class, false);
		assertTrue(Playlist.isExpandable(app, R.array.Audio211715_track_types, R.array.Audio211715_track_files));
		// The held playlist is the one EXPAND works on.
		Audio211715_PlaylistManager.setLoadedPlaylist(bare);
		manager(Audio211715_PlaylistManager.class).onHandleIntent(expand(Audio211715_PlaylistManager.class));
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		Playlist expanded = Audio211715_PlaylistManager.getLoadedPlaylist();
		// Expansion yields six items: item 3 stays the live stream and item 4 is a downloadable
		// track from the fetched list.
		assertEquals(6, expanded.size());
		assertTrue(expanded.getItem(3).type.isLive());
		AudioItem fetched = expanded.getItem(4);
		assertEquals("http://media.example.com/audio/remote2.wav", fetched.url);
		assertEquals("Remote Mix Part One", fetched.title);
		assertTrue(fetched.isDownloadable());
		// Expanding keeps the playlist's identity, and the file saved afterwards loads back in the
		// same order.
		assertTrue(expanded.isSamePlaylist(bare));
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "Audio211715_playlist.json");
		assertTrue(loader.build(app).hasSameOrder(expanded));
	}

	/** EXPAND whose remote playlist is missing: ERROR_EXPANDING, and the held playlist stays. */
	@Test
	public void expandOfAMissingRemotePlaylistFails() throws Exception {
		// An empty directory serves no files, so the fetch of the remote playlist finds nothing.
		server = RemoteHostServer.start(Files.createTempDirectory("www").toFile());
		Playlist held = screenPlaylist(Audio173353_PlaylistManager.class, false);
		Audio173353_PlaylistManager.setCurrentPlaylist(held);
		manager(Audio173353_PlaylistManager.class).onHandleIntent(expand(Audio173353_PlaylistManager.class));
		assertEquals(List.of("ERROR ERROR_EXPANDING"), broadcasts());
		// A failed EXPAND leaves the held playlist as it was.
		assertTrue(Audio173353_PlaylistManager.getCurrentPlaylist().matches(held));
	}

	/** A PLAY that waits for its playlist is served by the EXPAND of it, with the expanded tracks. */
	@Test
	public void aWaitingPlayTakesTheExpandedPlaylist() throws Exception {
		server = RemoteHostServer.start(new File("stubs/www"));
		// Every source lasts 1000 ms, so prepare completes and the service can reach playing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		// Audio211715 holds its playlist through setLoadedPlaylist; the other managers use
		// setCurrentPlaylist.
		Map<Class<? extends IntentService>, Consumer<Playlist>> managers = Map.of(
				Audio173353_PlaylistManager.class, Audio173353_PlaylistManager::setCurrentPlaylist,
				Audio173355_PlaylistManager.class, Audio173355_PlaylistManager::setCurrentPlaylist,
				Audio173357_PlaylistManager.class, Audio173357_PlaylistManager::setCurrentPlaylist,
				Audio211715_PlaylistManager.class, Audio211715_PlaylistManager::setLoadedPlaylist,
				Audio262819_PlaylistManager.class, Audio262819_PlaylistManager::setCurrentPlaylist,
				Audio316890_PlaylistManager.class, Audio316890_PlaylistManager::setCurrentPlaylist);
		for (Map.Entry<Class<? extends IntentService>, Consumer<Playlist>> manager : managers.entrySet()) {
			Class<? extends IntentService> type = manager.getKey();
			String id = "com.belrelix.smhakem." + screen(type);
			manager.getValue().accept(screenPlaylist(type, false));
			// A PLAY with no track index whose playlist is not held yet: the service waits, given
			// the screen's id, broadcast prefix and a PendingIntent to its manager.
			service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
					.putExtra("com.belrelix.smhakem.extra.PLAYLIST_ID", id)
					.putExtra("com.belrelix.smhakem.extra.PLAYLIST_MANAGER_PREFIX", prefix(type))
					.putExtra("com.belrelix.smhakem.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(app, 1, new Intent(app, type), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
			// onHandleIntent is protected in IntentService and the type here is only known as a
			// Class, so it is found on the manager class and made accessible; each manager has to
			// declare it itself.
			Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(manager(type), expand(type));
			// Delivers the PLAYLIST_EXPANDED and PLAYLIST_SAVED broadcasts, which the waiting
			// service takes its playlist from; the return value is not needed.
			broadcasts();
			Playlist playing = service.getPlaylist();
			// The id is the failure message, naming the screen whose PLAY did not start.
			assertTrue(id, playing != null && id.equals(playing.id) && playing.size() > 0 && service.isPlaying());
		}
	}

	/** SAVE writes the held playlist, its modes and current track: PLAYLIST_SAVED, and it loads back the same. */
	@Test
	public void saveWritesThePlaylist() throws Exception {
		Playlist playlist = screenPlaylist(Audio262819_PlaylistManager.class, true);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Index 2 and ALL_TRACKS are checked after the round trip, so they have to be written by
		// SAVE.
		playlist.setCurrentIndex(2);
		Audio262819_PlaylistManager.setCurrentPlaylist(playlist);
		manager(Audio262819_PlaylistManager.class).onHandleIntent(request(Audio262819_PlaylistManager.class, "SAVE", "Audio262819_playlist.json", 0));
		assertEquals(List.of("PLAYLIST_SAVED"), broadcasts());
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "Audio262819_playlist.json");
		Playlist back = loader.build(app);
		assertTrue(back.isSamePlaylist(playlist) && back.hasSameOrder(playlist));
		// The folder read back equals the key the expander was given.
		assertEquals("Audio262819/playlist_589986_576382_262819", back.folder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
		assertEquals(2, back.getCurrentIndex());
		assertEquals(AudioItem.TrackType.STREAM, back.getItem(3).type);
		assertEquals("The live radio stream.", back.getItem(3).description);
	}

	/** Runs expand (an EXPAND) on a worker thread against a remote host that never answers, and check while it waits. */
	private void whileExpanding(Runnable expand, Runnable check) throws Exception {
		Thread worker = new Thread(expand);
		// Port 0 picks a free port, with a backlog of 1, on the loopback address.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// accept gives up after 10 s, so a fetch that never connects fails the test instead of
			// hanging it.
			silent.setSoTimeout(10000);
			System.setProperty("http.proxyHost", "127.0.0.1");
			// These system properties route plain HTTP requests made with java.net through this
			// socket.
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			// Started only after the socket listens, so the fetch cannot connect before it is
			// there.
			worker.start();
			// accept returns once EXPAND is connected; check runs while that request is open and
			// unanswered.
			try (Socket fetching = silent.accept()) {
				check.run();
			}
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		// Joining waits for EXPAND to send its last broadcast before the caller asserts.
		worker.join();
	}

	/** CANCEL while EXPAND fetches: one CANCELLED_EXPANDING, nothing saved. */
	@Test
	public void cancelDuringExpand() throws Exception {
		Audio316890_PlaylistManager.setCurrentPlaylist(screenPlaylist(Audio316890_PlaylistManager.class, false));
		Audio316890_PlaylistManager pm = manager(Audio316890_PlaylistManager.class);
		whileExpanding(() -> pm.onHandleIntent(expand(Audio316890_PlaylistManager.class)),
				() -> pm.onStartCommand(request(Audio316890_PlaylistManager.class, "CANCEL", null, 0), 0, 2));
		assertEquals(List.of("ERROR CANCELLED_EXPANDING"), broadcasts());
		// SAVE_AFTER_EXPANDING was set, but a cancelled EXPAND writes no file.
		assertFalse(app.getFileStreamPath("Audio316890_playlist.json").exists());
	}

	/** A CANCEL taken before the EXPAND starts: the one CANCELLED_EXPANDING, not followed by ERROR_EXPANDING. */
	@Test
	public void expandAfterACancelReportsOnlyCancelled() {
		// This manager is given the playlist built for Audio211715, not one of its own.
		Audio173357_PlaylistManager.setCurrentPlaylist(screenPlaylist(Audio211715_PlaylistManager.class, false));
		Audio173357_PlaylistManager pm = manager(Audio173357_PlaylistManager.class);
		// CANCEL arrives before any EXPAND runs, and the EXPAND that follows carries no array ids
		// and no save flag.
		pm.onStartCommand(request(Audio173357_PlaylistManager.class, "CANCEL", null, 0), 0, 1);
		pm.onHandleIntent(request(Audio173357_PlaylistManager.class, "EXPAND", "Audio173357_playlist.json", 0));
		assertEquals(List.of("ERROR CANCELLED_EXPANDING"), broadcasts());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio173357_PlaylistManager.getStatus(app));

		// The record is cleared so the second manager's answers are checked alone.
		answers.clear();
		Audio173353_PlaylistManager.setCurrentPlaylist(screenPlaylist(Audio173353_PlaylistManager.class, false));
		Audio173353_PlaylistManager other = manager(Audio173353_PlaylistManager.class);
		other.onStartCommand(request(Audio173353_PlaylistManager.class, "CANCEL", null, 0), 0, 1);
		other.onHandleIntent(request(Audio173353_PlaylistManager.class, "EXPAND", "Audio173353_playlist.json", 0));
		assertEquals(List.of("ERROR CANCELLED_EXPANDING"), broadcasts());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio173353_PlaylistManager.getStatus(app));
	}

	/** The status queries follow a running EXPAND and its end. */
	@Test
	public void statusQueriesFollowTheJobs() throws Exception {
		Audio262819_PlaylistManager.setCurrentPlaylist(screenPlaylist(Audio262819_PlaylistManager.class, false));
		Audio262819_PlaylistManager pm = manager(Audio262819_PlaylistManager.class);
		whileExpanding(() -> pm.onHandleIntent(expand(Audio262819_PlaylistManager.class)), () -> {
			// Checked from inside the stalled fetch, while EXPAND is still running.
			assertEquals(PlaylistStatus.EXPANDING, Audio262819_PlaylistManager.getStatus(app));
			assertTrue(Audio262819_PlaylistManager.isExpanding(app) && Audio262819_PlaylistManager.isLoadingOrExpanding(app)
					&& Audio262819_PlaylistManager.isSavingOrExpanding(app));
		});
		// Closing the silent socket ends the fetch with an error, and the manager reports
		// ERROR_EXPANDING and is no longer busy.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio262819_PlaylistManager.getStatus(app));
		assertFalse(Audio262819_PlaylistManager.isExpanding(app) || Audio262819_PlaylistManager.isLoadingOrExpanding(app)
				|| Audio262819_PlaylistManager.isSavingOrExpanding(app));
		// The held playlist is still there after the failed EXPAND.
		assertNotNull(Audio262819_PlaylistManager.getCurrentPlaylist());
	}
}
