/*
 * Drives the Audio173353 screen under Robolectric the way a user would, through its buttons,
 * options menu and row menus. Each test checks what the screen shows against the state of
 * AudioService, the files of AudioCacheService, the saved modes and the latest toast. Every test
 * gets a new screen from AppHost.start in setUp, and AppHost.stop runs in tearDown. Tests that
 * restart the screen replace both controller and screen, and every line after the restart uses the
 * new pair. The expected titles, descriptions, tags and times all come from the screen's own
 * playlist data and the served stubs, so a change to that data changes these assertions.
 */
package com.belrelix.smhakem;

import static com.belrelix.smhakem.AppHost.click;
import static com.belrelix.smhakem.AppHost.menu;
import static com.belrelix.smhakem.AppHost.modes;
import static com.belrelix.smhakem.AppHost.pick;
import static com.belrelix.smhakem.AppHost.row;
import static com.belrelix.smhakem.AppHost.rowItem;
import static com.belrelix.smhakem.AppHost.rowCount;
import static com.belrelix.smhakem.AppHost.select;
import static com.belrelix.smhakem.AppHost.sharedText;
import static com.belrelix.smhakem.AppHost.text;
import static com.belrelix.smhakem.AppHost.track;
import static com.belrelix.smhakem.AppHost.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Audio173353 as a person uses it, on its own data (two bundled tones, a remote file, a live stream, a remote mix). */
@RunWith(RobolectricTestRunner.class)
public class Audio173353Test {
	/**
	 * URL of the remote file at row 2. The cache service is asked for the local path under this
	 * exact string, and a row share appends it to the title, so it must match the playlist entry
	 * character for character.
	 */
	private static final String REMOTE = "http://media.example.com/audio/remote1.wav";
	/** The screen's own row menu group (the cache groups are the adapter's). */
	private static final int SHARE = 4;

	/**
	 * Reassigned by the restart test, so code after a restart must read controller and screen
	 * again instead of keeping older references.
	 */
	private ActivityController<Audio173353> controller;
	private Audio173353 screen;

	@Before
	public void setUp() {
		// A new controller and screen for each test, ready to use at once: the first test reads
		// its rows without any further lifecycle call.
		controller = AppHost.start(Audio173353.class);
		screen = controller.get();
	}

	@After
	public void tearDown() {
		// Runs after each test, including one whose assertion threw.
		AppHost.stop();
	}

	@Test
	public void opensWithItsPlaylistAndControls() {
		// Six rows come from the two bundled tones, the remote file, the live stream and the
		// remote mix expanded into two parts, which puts the mix's first part at index 4.
		assertEquals(6, rowCount(screen));
		assertEquals("Morning Tone", text(row(screen, 0), R.id.row_title));
		assertEquals("A file on the media server.", text(row(screen, 2), R.id.row_description));
		assertEquals("Remote Mix Part One", track(screen, 4).title);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		// Nothing is loaded yet, so the total reads 0:00. It reads 0:05 once the first tone is
		// playing.
		assertEquals("0:00", text(screen, R.id.time_total));
	}

	@Test
	public void playsPausesSkipsSeeksAndStops() {
		AudioService service = AppHost.service(AudioService.class);
		// Play with no track chosen starts at row 0, Morning Tone.
		click(screen, R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("Morning Tone", service.getCurrentItem().title);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// The tone's length is shown as minutes and two-digit seconds, so five seconds reads 0:05.
		assertEquals("0:05", text(screen, R.id.time_total));
		assertEquals(screen.getString(R.string.row_status_playing), text(row(screen, 0), R.id.row_status));
		// The menu of the playing row must hold the PAUSE item.
		assertNotNull(rowItem(screen, 0, TrackListAdapter.PAUSE));

		// Next and prev each move one row, so the track goes to row 1 and back to row 0.
		click(screen, R.id.next);
		assertEquals("Dawn Tone", service.getCurrentItem().title);
		click(screen, R.id.prev);
		assertEquals("Morning Tone", service.getCurrentItem().title);

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// The seek goes through the bar's own listener with fromUser set to true, the path a drag
		// takes, and the progress value 3000 is a position in milliseconds.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		AppHost.settle();
		// Integer division compares whole seconds only, so any position from 3000 to 3999 ms gives
		// 3.
		assertEquals(3, service.getCurrentPosition() / 1000);
		assertEquals("0:03", text(screen, R.id.time_current));

		click(screen, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		// The stop comes from row 0's menu rather than the options menu, and the pause button must
		// be hidden again afterwards.
		select(screen, 0, TrackListAdapter.STOP);
		assertTrue(service.isStopped());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	/** The elapsed time blinks for a pause of this playlist, not for a pause of another screen's playlist. */
	@Test
	public void elapsedTimeBlinksOnlyWhileThisPlaylistIsPaused() {
		// First half: a pause of this screen's own playlist must make the elapsed time blink, and
		// a stop must end the blinking.
		click(screen, R.id.play);
		click(screen, R.id.pause);
		assertTrue(blinks());
		AudioService service = AppHost.service(AudioService.class);
		// menu returns true when the options item was handled.
		assertTrue(menu(screen, R.id.stop));
		assertTrue(service.isStopped());
		assertFalse(blinks());

		Application app = RuntimeEnvironment.getApplication();
		// The screen is taken out of the foreground before the other playlist goes into the
		// service, so the pause happens while this screen is not showing.
		controller.pause().stop();
		// Built on this screen's context but with Audio173355's key and track arrays, so the
		// service ends up holding a playlist that is not this screen's.
		Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(screen);
		other.key = "Audio173355/playlist_589986_576382_173355";
		service.setPlaylist(other.addTracks(screen, R.array.Audio173355_track_files, R.array.Audio173355_track_titles,
				R.array.Audio173355_track_descriptions, R.array.Audio173355_track_types).build());
		// Play and then pause reach the service as intents carrying its own action strings rather
		// than through this screen, which leaves the service paused on the other playlist.
		app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class));
		app.startService(new Intent(service.getPauseAction(), null, app, AudioService.class));
		AppHost.settle();
		assertTrue(service.isPaused());
		// Back in the foreground the service is paused, yet the time must stay visible because the
		// paused playlist belongs to the other screen.
		controller.restart().resume();
		AppHost.settle();
		assertFalse(blinks());
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenu() {
		// The shuffle indicator toggles: the first click turns shuffle on and the second turns it
		// off. Each choice is saved under PLAYLIST_MODE by its enum name.
		click(screen, R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", modes(screen).getString("PLAYLIST_MODE", null));
		click(screen, R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals("SEQUENTIAL", modes(screen).getString("PLAYLIST_MODE", null));

		// The repeat indicator cycles through one track, all tracks and off, with a toast for
		// each, so three clicks from the start end at OFF.
		click(screen, R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(screen, R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, AppHost.service(AudioService.class).getRepeatMode());
		click(screen, R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals("OFF", modes(screen).getString("REPEAT_MODE", null));

		// The menu items set a mode directly instead of cycling, so repeat_mode_single gives
		// ONE_TRACK even though the cycle above ended at OFF.
		menu(screen, R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", modes(screen).getString("PLAYLIST_MODE", null));
		menu(screen, R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", modes(screen).getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, AppHost.service(AudioService.class).getRepeatMode());
		menu(screen, R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", modes(screen).getString("PLAYLIST_MODE", null));
	}

	/** Bundled and remote files show their tags (artist, album, year); the live stream its server status. */
	@Test
	public void showsTrackInfoOfABundledTrackARemoteTrackAndTheLiveStream() {
		// Row 0 is a bundled tone, so artist and year are read from the file's own tags.
		View info = trackInfo(screen, 0);
		assertEquals("Morning Tone", text(info, R.id.title_text));
		assertEquals("Host artist", text(info, R.id.artist_text));
		assertEquals("2020", text(info, R.id.year_text));

		info = trackInfo(screen, 2);
		assertEquals("Remote Tone", text(info, R.id.title_text));
		assertEquals("Host album", text(info, R.id.album_text));

		// Row 3 is the live stream: its title ends with the song now playing, and its status line
		// begins with the online status text.
		info = trackInfo(screen, 3);
		assertTrue(text(info, R.id.title_text).endsWith("Example Song - Example Artist"));
		assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		assertEquals("The live radio stream.", text(info, R.id.description_text));
	}

	/** A stream whose server has no status page shows the title only, and is marked bad. */
	@Test
	public void trackInfoOfABadStreamShowsTheTitleOnly() {
		// The track object is changed in place, so the next info lookup uses the new URL, which
		// has no status page.
		AudioItem live = track(screen, 3);
		live.url = "http://media.example.com/stream";
		View info = trackInfo(screen, 3);
		assertEquals("Radio Example Live", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		// lastBadHtml holds the URL whose status page could not be read.
		assertEquals(live.url, screen.lastBadHtml);
	}

	@Test
	public void sharesTheTrackFromTheMenuAndARow() {
		// Nothing is playing, yet the menu share names Morning Tone, the first row.
		menu(screen, R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "Morning Tone"), sharedText(screen));

		// A row share puts the track's URL after its title, separated by one space.
		select(screen, 2, SHARE);
		assertEquals(screen.getString(R.string.listening_to, "Remote Tone " + REMOTE), sharedText(screen));
	}

	/** Refresh expands the playlist again and saves it; a new start loads the saved copy back. */
	@Test
	public void refreshesAndLoadsTheSavedPlaylistAfterARestart() throws Exception {
		// The saved copy is deleted first, so finding it after the refresh shows that the refresh
		// wrote it.
		File saved = new File(screen.getFilesDir(), "Audio173353_playlist.json");
		saved.delete();
		assertTrue(menu(screen, R.id.refresh));
		assertEquals(6, rowCount(screen));
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		assertTrue(json.contains("Remote Mix Part One"));

		// The screen is destroyed before the file is edited, so the edited copy is the one the
		// next start reads.
		controller.pause().stop().destroy();
		AppHost.settle();
		// Only the first mix title changes. Track 4 reading Saved Part One therefore shows the new
		// start took the saved file instead of expanding the mix again.
		Files.write(saved.toPath(), json.replace("Remote Mix Part One", "Saved Part One").getBytes(StandardCharsets.UTF_8));
		controller = AppHost.start(Audio173353.class);
		screen = controller.get();
		assertEquals("Saved Part One", track(screen, 4).title);
	}

	/** The row menu downloads, cancels, deletes, downloads and plays, and rewinds; the rows follow the cache. */
	@Test
	public void downloadsCancelsDeletesPlaysAndRewindsFromARow() {
		AudioService service = AppHost.service(AudioService.class);
		// DOWNLOAD on the remote row must end with the row marked downloaded and the file present
		// at the path the cache service gives for REMOTE.
		select(screen, 2, TrackListAdapter.DOWNLOAD);
		assertEquals(screen.getString(R.string.row_status_downloaded), text(row(screen, 2), R.id.row_status));
		File file = new File(AppHost.service(AudioCacheService.class).getPath(REMOTE));
		assertTrue(file.exists());

		// Deleting removes the file and sets the row status back to an empty string.
		select(screen, 2, TrackListAdapter.DELETE_DOWNLOAD);
		assertFalse(file.exists());
		assertEquals("", text(row(screen, 2), R.id.row_status));

		// The host hands the cancel to the downloader before the queued download runs.
		pick(screen, 2, TrackListAdapter.DOWNLOAD);
		// pick returns whether the item was handled. The settle that follows lets the cancelled
		// download run out, and it must leave no file and no status.
		assertTrue(pick(screen, 2, TrackListAdapter.CANCEL_DOWNLOAD));
		AppHost.settle();
		assertEquals("", text(row(screen, 2), R.id.row_status));
		assertFalse(file.exists());
		// After a cancel the row offers DOWNLOAD again.
		assertNotNull(rowItem(screen, 2, TrackListAdapter.DOWNLOAD));

		select(screen, 2, TrackListAdapter.DOWNLOAD_AND_PLAY);
		assertTrue(service.isPlaying());
		assertEquals("Remote Tone", service.getCurrentItem().title);

		// The position starts at 2000 ms, and REWIND must bring it below one second.
		service.seekTo(2000);
		select(screen, 2, TrackListAdapter.REWIND);
		assertEquals(0, service.getCurrentPosition() / 1000);
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() {
		assertTrue(menu(screen, R.id.goto_current_track));
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	/** Whether the elapsed time hides at some tick within two seconds. */
	private boolean blinks() {
		// True when any value from AppHost.blinks is not VISIBLE. The arguments 4 and 500 multiply
		// to the 2000 ms of the two seconds, and an empty result gives false.
		return !Set.of(View.VISIBLE).containsAll(AppHost.blinks(screen, 4, 500));
	}
}
