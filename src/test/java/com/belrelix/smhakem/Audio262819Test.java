/*
 * Drives the Audio262819 screen under Robolectric the way a person would, through the AppHost
 * helpers: starting it, clicking buttons, picking menu and row actions, and reading back the
 * views, toasts, saved modes and shared text. Each test starts a fresh screen in setUp and tears
 * it down through AppHost.stop. The player and the download cache are fetched as bound services on
 * each use, so a test that restarts the screen still reaches the current instances. Some tests
 * swap the tree AppHost serves as the remote host to change what the playlist, stream status page
 * or mix file return.
 */
package com.belrelix.smhakem;

import static com.belrelix.smhakem.AppHost.click;
import static com.belrelix.smhakem.AppHost.copy;
import static com.belrelix.smhakem.AppHost.menu;
import static com.belrelix.smhakem.AppHost.modes;
import static com.belrelix.smhakem.AppHost.pick;
import static com.belrelix.smhakem.AppHost.row;
import static com.belrelix.smhakem.AppHost.rowItem;
import static com.belrelix.smhakem.AppHost.rowCount;
import static com.belrelix.smhakem.AppHost.select;
import static com.belrelix.smhakem.AppHost.serve;
import static com.belrelix.smhakem.AppHost.sharedText;
import static com.belrelix.smhakem.AppHost.text;
import static com.belrelix.smhakem.AppHost.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Audio262819 as a person uses it, on its own data (two bundled tones, a remote file, a live stream, a remote mix). */
@RunWith(RobolectricTestRunner.class)
public class Audio262819Test {
	/**
	 * The same URL is appended to the remix playlist in the refresh test and is expected at the
	 * end of a remote track's share text.
	 */
	private static final String REMOTE = "http://media.example.com/audio/remote1.wav";

	/**
	 * Gives each test fresh directories to serve or copy into, and removes them after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ActivityController<Audio262819> controller;
	private Audio262819 screen;

	@Before
	public void setUp() {
		// The controller is kept so the refresh test can drive the full lifecycle down and start a
		// new screen in its place.
		controller = AppHost.start(Audio262819.class);
		screen = controller.get();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	@Test
	public void opensWithItsPlaylistAndControls() {
		// Six rows: the two bundled tones, the remote file, the live stream and the remote mix
		// already expanded into its two parts, so row 5 is the mix's second track.
		assertEquals(6, rowCount(screen));
		assertEquals("City Tone", text(row(screen, 0), R.id.row_title));
		assertEquals("A file on the media server.", text(row(screen, 2), R.id.row_description));
		assertEquals("Remote Mix Part Two", text(row(screen, 5), R.id.row_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Nothing is loaded yet, so the seek bar stays disabled and the total reads 0:00.
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
		assertEquals("0:00", text(screen, R.id.time_total));
	}

	@Test
	public void playsPausesSkipsAndSeeks() {
		click(screen, R.id.play);
		assertTrue(service().isPlaying());
		assertEquals("City Tone", text(screen, R.id.track_title));
		assertEquals("0:05", text(screen, R.id.time_total));
		click(screen, R.id.next);
		assertEquals("Night Bus Tone", text(screen, R.id.track_title));
		click(screen, R.id.prev);
		assertEquals("City Tone", service().getCurrentItem().title);

		SeekBar seek = screen.findViewById(R.id.seekbar);
		// Calls the listener directly as a user drag, with fromUser true; progress is in
		// milliseconds, so 3000 is three seconds.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 3000, true);
		// Lets the queued seek reach the player before the position is read.
		AppHost.settle();
		// Integer division keeps only whole seconds: any position from 3000 to 3999 ms gives 3.
		assertEquals(3, service().getCurrentPosition() / 1000);
		assertEquals("0:03", text(screen, R.id.time_current));

		click(screen, R.id.pause);
		assertTrue(service().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	/** The elapsed time blinks while paused and stays shown while playing (the file had start and stop swapped). */
	@Test
	public void elapsedTimeBlinksOnlyWhilePaused() {
		click(screen, R.id.play);
		// Turned into a set, the samples lose order and repeats, so each assertion checks only
		// which visibilities occur while playing, paused and stopped.
		assertEquals(Set.of(View.VISIBLE), new HashSet<>(AppHost.blinks(screen, 8, 250)));
		click(screen, R.id.pause);
		assertEquals(Set.of(View.VISIBLE, View.INVISIBLE), new HashSet<>(AppHost.blinks(screen, 8, 250)));
		menu(screen, R.id.stop);
		assertEquals(Set.of(View.VISIBLE), new HashSet<>(AppHost.blinks(screen, 8, 250)));
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenu() {
		click(screen, R.id.play);
		click(screen, R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", modes(screen).getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
		click(screen, R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		// Each click moves repeat one step: the current song, then all tracks, then off, each with
		// its own toast.
		click(screen, R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		click(screen, R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

		// The menu sets a mode directly instead of stepping it, and the choice is written to the
		// same preferences as the buttons.
		menu(screen, R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", modes(screen).getString("PLAYLIST_MODE", null));
		menu(screen, R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		assertEquals("ONE_TRACK", modes(screen).getString("REPEAT_MODE", null));
	}

	/** Bundled and remote files show their tags; the live stream its server's status line. */
	@Test
	public void trackInfoOfABundledARemoteTrackAndTheLiveStream() {
		View info = trackInfo(screen, 0);
		assertEquals("City Tone", text(info, R.id.title_text));
		assertEquals("Host artist", text(info, R.id.artist_text));
		assertEquals("A short bundled tone: the city theme.", text(info, R.id.description_text));
		info = trackInfo(screen, 2);
		assertEquals("Host album", text(info, R.id.album_text));
		info = trackInfo(screen, 3);
		// The stream title line ends with the now-playing text from the status page, so only its
		// end is compared.
		assertTrue(text(info, R.id.title_text).endsWith("Example Song - Example Artist"));
		// The status text holds several lines, so only the listener line, formatted with 12
		// current and 9 unique, is looked for.
		assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	/** A stream server without a status page gives the title alone, and the stream is not asked again. */
	@Test
	public void trackInfoOfABadStreamFallsBackToItsTitle() throws Exception {
		// An empty served folder leaves the stream's host with no status page.
		serve(folder.newFolder());
		View info = trackInfo(screen, 3);
		assertEquals("Radio Example Live", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		// With the stub tree served again, the status lines still stay hidden, so the screen does
		// not ask the stream's server a second time.
		serve(new File("stubs/www"));
		info = trackInfo(screen, 3);
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void shareFromTheMenuAndFromARow() {
		menu(screen, R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "City Tone"), sharedText(screen));
		// After this row action the menu share names row 2's remote track and adds its URL.
		select(screen, 2, 14);
		menu(screen, R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "Remote Tone") + " " + REMOTE, sharedText(screen));
		// This row action shares row 1 at once; a bundled tone gets no URL.
		select(screen, 1, 4);
		assertEquals(screen.getString(R.string.listening_to, "Night Bus Tone"), sharedText(screen));
	}

	@Test
	public void refreshExpandsAgainAndThePlaylistIsLoadedBackAfterARestart() throws Exception {
		File root = folder.newFolder();
		// Copies the stub tree so the playlist file can be changed without touching the shared
		// stubs.
		copy(new File("stubs/www"), root);
		Files.write(new File(root, "media.example.com/playlists/mix.m3u").toPath(),
				"#EXTINF:1,Remote Mix Part Three\nhttp://media.example.com/audio/remote1.wav\n".getBytes(), StandardOpenOption.APPEND);
		serve(root);
		// Refresh fetches the changed playlist and expands it again, so the appended entry becomes
		// a seventh row.
		menu(screen, R.id.refresh);
		assertEquals("Remote Mix Part Three", text(row(screen, 6), R.id.row_title));

		// Back on the unchanged stubs, a seventh row after the restart can only come from what the
		// screen kept from the refresh.
		serve(new File("stubs/www"));
		controller.pause().stop().destroy();
		controller = AppHost.start(Audio262819.class);
		screen = controller.get();
		assertEquals(7, rowCount(screen));
		assertEquals("Remote Mix Part Three", text(row(screen, 6), R.id.row_title));
	}

	/** The rows follow the cache: download, delete, download and play, rewind. */
	@Test
	public void downloadDeleteDownloadAndPlayAndRewindFromARow() {
		// The test expects this row action to put the remote file in the cache and mark the row
		// downloaded.
		select(screen, 2, 12);
		File file = new File(cache().getPath(REMOTE));
		assertTrue(file.exists());
		assertEquals(screen.getString(R.string.row_status_downloaded), text(row(screen, 2), R.id.row_status));

		select(screen, 2, 19);
		assertFalse(file.exists());
		assertEquals("", text(row(screen, 2), R.id.row_status));

		// This action downloads again and also starts playing the track.
		select(screen, 2, 11);
		assertTrue(file.exists());
		assertEquals("Remote Tone", service().getCurrentItem().title);
		assertTrue(service().isPlaying());

		// Moves three seconds in so the rewind shows as a position back under one second.
		service().seekTo(3000);
		select(screen, 2, 18);
		assertTrue(service().getCurrentPosition() < 1000);
	}

	@Test
	public void cancelADownloadFromARow() {
		pick(screen, 2, 12);
		pick(screen, 2, 13);
		// As the system does, the host hands the cancel to the downloader before the queued download runs.
		AppHost.settle();
		assertFalse(new File(cache().getPath(REMOTE)).exists());
		// The row still offers the download after the cancel.
		assertNotNull(rowItem(screen, 2, 12));
	}

	@Test
	public void goToCurrentTrackAndStopFromTheMenu() {
		menu(screen, R.id.goto_current_track);
		// Before anything plays there is no current track, so the menu item only shows a toast.
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		click(screen, R.id.play);
		menu(screen, R.id.stop);
		assertTrue(service().isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Stopping resets the elapsed time as well as the buttons.
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	/**
	 * Looked up on each call, since a restarted screen may be bound to a new player.
	 */
	private static AudioService service() {
		return AppHost.service(AudioService.class);
	}

	private static AudioCacheService cache() {
		return AppHost.service(AudioCacheService.class);
	}
}
