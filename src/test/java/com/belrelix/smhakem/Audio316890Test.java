package com.belrelix.smhakem;

import static com.belrelix.smhakem.AppHost.click;
import static com.belrelix.smhakem.AppHost.menu;
import static com.belrelix.smhakem.AppHost.modes;
import static com.belrelix.smhakem.AppHost.pick;
import static com.belrelix.smhakem.AppHost.row;
import static com.belrelix.smhakem.AppHost.rowCount;
import static com.belrelix.smhakem.AppHost.select;
import static com.belrelix.smhakem.AppHost.serve;
import static com.belrelix.smhakem.AppHost.sharedText;
import static com.belrelix.smhakem.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Audio316890 as a person uses it, on its own data, from the start command's host. */
@RunWith(RobolectricTestRunner.class)
public class Audio316890Test {

	@After
	public void tearDown() {
		AppHost.stop();
	}

	private static Audio316890 start() {
		return AppHost.start(Audio316890.class).get();
	}

	private static String status(Audio316890 a, int position) {
		return text(row(a, position), R.id.row_status);
	}

	/** The track-info dialog once it shows, as "title | artist | album | year | stream lines | description". */
	private static String trackInfo(Audio316890 a, int position) {
		View info = AppHost.trackInfo(a, position);
		StringBuilder shown = new StringBuilder();
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
			TextView view = info.findViewById(id);
			// Each field after the title is prefixed by " | " and a hidden field adds nothing, so
			// the string always has six parts. A visible empty field and a hidden one read the
			// same.
			shown.append(id == R.id.title_text ? "" : " | ").append(view.getVisibility() == View.VISIBLE ? view.getText() : "");
		}
		return shown.toString();
	}

	@Test
	public void opensWithItsPlaylistAndControls() {
		Audio316890 a = start();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < rowCount(a); i++) {
			titles.append(text(row(a, i), R.id.row_title)).append(';');
		}
		// The remote playlist's entry is expanded into its two tracks.
		assertEquals("Desert Tone;Oasis Tone;Remote Tone;Radio Example Live;Remote Mix Part One;Remote Mix Part Two;", titles.toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
		assertEquals("0:00", text(a, R.id.time_current));
	}

	/** Play, seek, next, previous, pause (the elapsed time blinks only while paused), and stop from the menu. */
	@Test
	public void transportControlsDriveThePlayer() {
		Audio316890 a = start();
		AudioService player = AppHost.service(AudioService.class);
		click(a, R.id.play);
		assertTrue(player.isPlaying());
		assertEquals("Desert Tone", text(a, R.id.track_title));
		assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
		assertEquals("Playing", status(a, 0));

		SeekBar seekBar = a.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		AppHost.settle();
		// The player keeps running after the seek. Any position from 3000 to 3499 ms passes and
		// shows as 0:03.
		assertTrue(player.getCurrentPosition() >= 3000 && player.getCurrentPosition() < 3500);
		assertEquals("0:03", text(a, R.id.time_current));

		click(a, R.id.next);
		assertEquals("Oasis Tone", text(a, R.id.track_title));
		click(a, R.id.prev);
		assertEquals("Desert Tone", text(a, R.id.track_title));
		// The elapsed time's visibility at three half-second ticks.
		assertEquals(List.of(View.VISIBLE, View.VISIBLE, View.VISIBLE), AppHost.blinks(a, 3, 500));

		click(a, R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
		assertEquals("Paused", status(a, 0));
		// At least one of the three ticks must show the elapsed time hidden.
		assertTrue(AppHost.blinks(a, 3, 500).stream().anyMatch(shown -> shown != View.VISIBLE));

		menu(a, R.id.stop);
		assertTrue(player.isStopped());
		// After stop the elapsed time no longer blinks and stays visible.
		assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());
	}

	/** The buttons cycle repeat and toggle shuffle with a toast; the menu sets them; both reach the player and the shared prefs. */
	@Test
	public void shuffleAndRepeatFromButtonsAndMenu() {
		Audio316890 a = start();
		AudioService player = AppHost.service(AudioService.class);
		SharedPreferences prefs = modes(a);
		click(a, R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		click(a, R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		menu(a, R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));

		click(a, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		menu(a, R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
		menu(a, R.id.repeat_mode_single);
		// Both prefs are joined in one string, so one check covers shuffle and repeat.
		assertEquals("SEQUENTIAL ONE_TRACK", prefs.getString("PLAYLIST_MODE", null) + " " + prefs.getString("REPEAT_MODE", null));
		// The menu shows the modes checked.
		a.onPrepareOptionsMenu(shadowOf(a).getOptionsMenu());
		assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
	}

	/** Track info shows a bundled and a remote track's tags and the live stream's status page; a stream without one shows title and description. */
	@Test
	public void trackInfoOfBundledRemoteAndLiveTracks() throws Exception {
		Audio316890 a = start();
		assertEquals("Desert Tone | Host artist | Host album | 2020 |  | A short bundled tone: the desert theme.", trackInfo(a, 0));
		assertEquals("Remote Tone | Host artist | Host album | 2020 |  | A file on the media server.", trackInfo(a, 2));
		// The title carries the stream's current song after a blank line, and the status page
		// fills five lines.
		assertEquals("Radio Example Live\n\nExample Song - Example Artist |  |  |  | Stream is online\nListeners: 12 (9 unique)\n"
				+ "Peak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbit/s | The live radio stream.", trackInfo(a, 3));

		// The stream's server has no status page now.
		File root = new File(a.getCacheDir(), "www");
		// Creates the stream host's folder with nothing in it. mkdirs returns false if the folder
		// already exists, which would fail the test.
		assertTrue(new File(root, "radio.example.com").mkdirs());
		serve(root);
		// Without a status page, only the title and description show.
		assertEquals("Radio Example Live |  |  |  |  | The live radio stream.", trackInfo(a, 3));
		// The screen remembers the bad stream and does not ask its server again.
		serve(new File("stubs/www"));
		assertEquals("Radio Example Live |  |  |  |  | The live radio stream.", trackInfo(a, 3));
	}

	/** Share from the menu names the current or playing track; share from a row names that track, with its URL when it is remote. */
	@Test
	public void shareFromMenuAndRowAndGoToCurrentTrack() {
		Audio316890 a = start();
		menu(a, R.id.share);
		assertEquals("Listening to Desert Tone", sharedText(a));
		click(a, R.id.play);
		click(a, R.id.next);
		menu(a, R.id.share);
		assertEquals("Listening to Oasis Tone", sharedText(a));
		select(a, 2, 4);
		assertEquals("Listening to Remote Tone http://media.example.com/audio/remote1.wav", sharedText(a));
		menu(a, R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	/** Refresh rebuilds and saves the playlist behind a busy refresh item; a new start loads the saved one back. */
	@Test
	public void refreshSavesThePlaylistAndARestartLoadsItBack() {
		ActivityController<Audio316890> screen = AppHost.start(Audio316890.class);
		Audio316890 a = screen.get();
		File saved = a.getFileStreamPath("Audio316890_playlist.json");
		// delete returns false when there is no file, so the first start must already have saved a
		// playlist. Its presence later shows the refresh wrote it again.
		assertTrue(saved.delete());
		MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
		a.onOptionsItemSelected(refresh);
		// The refresh item carries an action view while busy, and loses it once the host settles.
		assertNotNull(refresh.getActionView());
		AppHost.settle();
		assertNull(refresh.getActionView());
		assertTrue(saved.exists());

		// Without the remote host, only the saved playlist still holds the remote playlist's tracks.
		AppHost.server.stop();
		screen.pause().stop().destroy();
		// Destroying the screen releases every service binding.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
		// Built straight from Robolectric with the server stopped, so the sixth row can only come
		// from the saved file.
		Audio316890 again = Robolectric.buildActivity(Audio316890.class).setup().get();
		AppHost.settle();
		assertEquals("Remote Mix Part Two", text(row(again, 5), R.id.row_title));
	}

	/** A row's download, delete, download-and-play, rewind and cancel reach the cache and the player, and the row shows the result. */
	@Test
	public void rowDownloadsDeletesPlaysRewindsAndCancels() {
		Audio316890 a = start();
		// Files in the cache directory are counted to follow downloads and deletes.
		File cache = new File(AudioCacheService.getCacheMap("audio_cache.dat").getDirectory());
		select(a, 2, 12);
		assertEquals("Downloaded", status(a, 2));
		assertEquals(1, cache.list().length);
		select(a, 2, 19);
		assertEquals("", status(a, 2));
		assertEquals(0, cache.list().length);

		select(a, 2, 11);
		AudioService player = AppHost.service(AudioService.class);
		assertTrue(player.isPlaying());
		assertEquals("Remote Tone", text(a, R.id.track_title));
		assertEquals("Playing", status(a, 2));
		assertEquals(1, cache.list().length);
		// Idling the main looper two seconds lets playback advance past 2000 ms before the rewind.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(player.getCurrentPosition() >= 2000);
		select(a, 2, 18);
		assertTrue(player.getCurrentPosition() < 500);

		pick(a, 4, 12);
		pick(a, 4, 13);
		// The host hands the cancel to the downloader's onStartCommand, which takes it at once.
		List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
		// The last service start must carry the cancel action.
		assertEquals(AppHost.CANCEL_DOWNLOAD, started.get(started.size() - 1).getAction());
		AppHost.settle();
		assertEquals("", status(a, 4));
		// The cancelled download leaves no file. Only row 2's file remains.
		assertEquals(1, cache.list().length);
	}

	/** A track asked for by the launching intent plays once the playlist arrives, on an idle player. */
	@Test
	public void launchIntentAutoPlaysItsTrack() {
		// The extra takes a zero-based row index: 1 is the second row, Oasis Tone.
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), Audio316890.class).putExtra("AutoPlayTrack", 1);
		Audio316890 a = AppHost.start(Audio316890.class, launch).get();
		assertTrue(AppHost.service(AudioService.class).isPlaying());
		assertEquals("Oasis Tone", text(a, R.id.track_title));
	}
}
