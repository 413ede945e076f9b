package com.belrelix.smhakem;

import static com.belrelix.smhakem.AppHost.click;
import static com.belrelix.smhakem.AppHost.menu;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Audio173355 as a person uses it, on its own data (two bundled tones, a remote file, a live stream, a remote mix). */
@RunWith(RobolectricTestRunner.class)
public class Audio173355Test {
	/**
	 * URL of the remote file at row 2. It is both the key for the cache lookups and the text a row
	 * share appends to the title.
	 */
	private static final String REMOTE = "http://media.example.com/audio/remote1.wav";

	/**
	 * JUnit gives each test a fresh empty directory and removes it afterwards. The tests use it as
	 * an alternative root for serve.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ActivityController<Audio173355> controller;
	private Audio173355 screen;

	@Before
	public void open() {
		// A new controller and screen for each test. The restart test replaces both.
		controller = AppHost.start(Audio173355.class);
		screen = controller.get();
	}

	@After
	public void close() {
		// Runs after each test, including one that failed.
		AppHost.stop();
	}

	@Test
	public void opensWithItsExpandedPlaylistAndControls() {
		// Six rows once the remote mix is expanded, with its second part as the last row at index
		// 5.
		assertEquals(6, rowCount(screen));
		assertEquals("Harbour Tone", text(row(screen, 0), R.id.row_title));
		assertEquals("Remote Mix Part Two", text(row(screen, 5), R.id.row_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void playPausePreviousNextSeekAndStop() {
		// Play with no track chosen starts at row 0, Harbour Tone.
		click(screen, R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// The five-second tone reads 0:05 as minutes and two-digit seconds.
		assertEquals("0:05", text(screen, R.id.time_total));
		assertEquals(screen.getString(R.string.row_status_playing), text(row(screen, 0), R.id.row_status));
		assertNotNull(rowItem(screen, 0, TrackListAdapter.PAUSE));
		// After the stop from row 0's menu, play starts over at row 0, so next then gives row 1,
		// Lighthouse Tone.
		select(screen, 0, TrackListAdapter.STOP);
		assertEquals(AudioService.PlaybackState.Stopped, service().getState());
		click(screen, R.id.play);
		click(screen, R.id.next);
		assertEquals("Lighthouse Tone", service().getCurrentItem().title);
		click(screen, R.id.prev);
		assertEquals("Harbour Tone", service().getCurrentItem().title);

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// The seek goes through the bar's own listener with fromUser set to true, and progress
		// 3000 is a position in milliseconds.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		AppHost.settle();
		// Integer division compares whole seconds, so any position from 3000 to 3999 ms passes.
		assertEquals(3, service().getCurrentPosition() / 1000);
		assertEquals("0:03", text(screen, R.id.time_current));

		click(screen, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// A stop from the options menu after a pause also ends in Stopped.
		menu(screen, R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service().getState());
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenu() {
		// One click on the repeat indicator gives ONE_TRACK. Two more clicks cycle through
		// ALL_TRACKS and back to OFF.
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(screen, R.id.indicator_repeat);
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
		// The menu sets all tracks directly, without cycling.
		menu(screen, R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

		click(screen, R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		menu(screen, R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
		menu(screen, R.id.shuffle_mode_on);
		// The options menu is rebuilt and settled before the check marks are read, so they must
		// show the modes set above: shuffle on and repeat all.
		screen.invalidateOptionsMenu();
		AppHost.settle();
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void trackInfoOfABundledTrackARemoteTrackAndTheLiveStream() {
		// Row 0 is bundled, so artist and album come from its tags, and the description comes from
		// the playlist.
		View info = trackInfo(screen, 0);
		assertEquals("Harbour Tone", text(info, R.id.title_text));
		assertEquals("Host artist", text(info, R.id.artist_text));
		assertEquals("Host album", text(info, R.id.album_text));
		assertEquals("A short bundled tone: the harbour theme.", text(info, R.id.description_text));

		// Row 2 is fetched from the served stubs, and its year tag must still be read.
		info = trackInfo(screen, 2);
		assertEquals("Remote Tone", text(info, R.id.title_text));
		assertEquals("2020", text(info, R.id.year_text));

		// Row 3 is the live stream: the title ends with the current song, and the status line
		// comes from the served status page.
		info = trackInfo(screen, 3);
		assertTrue(text(info, R.id.title_text).endsWith("Example Song - Example Artist"));
		assertTrue(text(info, R.id.shoutcast_text).contains("128"));
	}

	@Test
	public void aStreamWithoutStatusPageShowsItsItemAndIsNotAskedAgain() throws Exception {
		// An empty root serves nothing, so the stream has no status page and the info shows only
		// the playlist item's title.
		serve(folder.newFolder());
		View info = trackInfo(screen, 3);
		assertEquals("Radio Example Live", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

		// With the full stubs served again the status line stays hidden, so the earlier failure
		// for this stream is kept instead of the page being asked for again.
		serve(new File("stubs/www"));
		info = trackInfo(screen, 3);
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("The live radio stream.", text(info, R.id.description_text));
	}

	@Test
	public void shareFromTheMenuAndFromARow() {
		// Playing first makes the menu share name the current track.
		click(screen, R.id.play);
		menu(screen, R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "Harbour Tone"), sharedText(screen));
		// Row item 4 on the remote row must share the title followed by a space and the URL.
		pick(screen, 2, 4);
		assertEquals(screen.getString(R.string.listening_to, "Remote Tone " + REMOTE), sharedText(screen));
	}

	@Test
	public void refreshReexpandsAndThePlaylistIsLoadedBackAfterARestart() throws Exception {
		// A root that holds only the mix, copied from stubs/www with a third entry appended: an
		// EXTINF line and then the REMOTE URL.
		File root = folder.newFolder();
		File mix = new File(root, "media.example.com/playlists/mix.m3u");
		mix.getParentFile().mkdirs();
		Files.write(mix.toPath(), (new String(Files.readAllBytes(new File("stubs/www/media.example.com/playlists/mix.m3u")
				.toPath())) + "#EXTINF:1,Remote Mix Part Three\n" + REMOTE + "\n").getBytes());
		serve(root);
		menu(screen, R.id.refresh);
		// Two bundled tones, the remote file, the stream and three mix parts make seven rows.
		assertEquals(7, rowCount(screen));

		// The plain stubs are served again before the restart. They expand the mix to only two
		// parts, so a seventh row after the restart must come from the saved playlist.
		serve(new File("stubs/www"));
		controller.pause().stop().destroy();
		controller = AppHost.start(Audio173355.class);
		screen = controller.get();
		assertEquals("Remote Mix Part Three", text(row(screen, 6), R.id.row_title));
	}

	@Test
	public void downloadDeleteDownloadAndPlayAndRewindFromARow() {
		// Item 12 on row 2 must leave the file for REMOTE in the cache and mark the row
		// downloaded.
		select(screen, 2, 12);
		File file = new File(cache().getPath(REMOTE));
		assertTrue(file.exists());
		assertEquals(screen.getString(R.string.row_status_downloaded), text(row(screen, 2), R.id.row_status));

		// Item 19 must remove that file and clear the row status.
		select(screen, 2, 19);
		assertFalse(file.exists());
		assertEquals("", text(row(screen, 2), R.id.row_status));

		// Item 11 must download the file again and make Remote Tone the current track.
		select(screen, 2, 11);
		assertTrue(file.exists());
		assertEquals("Remote Tone", service().getCurrentItem().title);

		// At 3000 ms the row still reads playing, and item 18 must then bring the position below
		// one second.
		service().seekTo(3000);
		assertEquals(screen.getString(R.string.row_status_playing), text(row(screen, 2), R.id.row_status));
		select(screen, 2, 18);
		assertTrue(service().getCurrentPosition() < 1000);
	}

	@Test
	public void cancelADownloadFromARow() {
		// Items 12 and 13 are picked one after the other with no settle between them.
		pick(screen, 2, 12);
		pick(screen, 2, 13);
		// The host hands the cancel to the downloader before the queued download runs.
		AppHost.settle();
		assertFalse(new File(cache().getPath(REMOTE)).exists());
		// The cache still holds an item for REMOTE after the cancel, in state CANCELLED.
		assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(REMOTE).state);
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() {
		// With nothing played yet there is no current track, so the menu item only shows a toast.
		menu(screen, R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Looked up from AppHost on every call rather than kept in a field.
	 */
	private static AudioService service() {
		return AppHost.service(AudioService.class);
	}

	private static AudioCacheService cache() {
		return AppHost.service(AudioCacheService.class);
	}
}
