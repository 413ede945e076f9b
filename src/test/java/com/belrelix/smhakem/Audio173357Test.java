package com.belrelix.smhakem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio173357 as a person uses it, on its own data (two bundled tones, a remote file, a live stream, a remote mix). */
@RunWith(RobolectricTestRunner.class)
public class Audio173357Test {
	private static final String REMOTE = "http://media.example.com/audio/remote1.wav";
	/** The screen's own row menu groups (the cache groups are the adapter's). */
	private static final int SHARE = 4;
	private static final int TRACK_INFO = 6;

	private ActivityController<Audio173357> controller;
	private Audio173357 screen;

	@Before
	public void setUp() {
		controller = AppHost.start(Audio173357.class);
		screen = controller.get();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	@Test
	public void opensWithItsPlaylistAndControls() {
		assertEquals(screen.getString(R.string.Audio173357_activity_title), screen.getTitle().toString());
		assertEquals(6, adapter().getItemCount());
		assertEquals("Evening Tone", rowText(0, R.id.row_title));
		assertEquals("A file on the media server.", rowText(2, R.id.row_description));
		assertEquals("Remote Mix Part Two", track(5).title);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void playsPausesSkipsSeeksAndStops() {
		AudioService service = AppHost.service(AudioService.class);
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("Evening Tone", service.getCurrentItem().title);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("0:05", text(R.id.time_total));

		click(R.id.next);
		assertEquals("Dusk Tone", service.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Evening Tone", service.getCurrentItem().title);

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		AppHost.settle();
		assertEquals(3, service.getCurrentPosition() / 1000);
		assertEquals("0:03", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		AppHost.settle();
		assertTrue(service.isStopped());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenu() {
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, AppHost.service(AudioService.class).getRepeatMode());

		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		assertEquals("OFF", modes().getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.OFF, AppHost.service(AudioService.class).getRepeatMode());
	}

	/** Bundled and remote files show their tags (artist, album, year); the live stream its server status. */
	@Test
	public void showsTrackInfoOfABundledTrackARemoteTrackAndTheLiveStream() {
		Dialog dialog = trackInfo(1);
		assertEquals("Dusk Tone", dialogText(dialog, R.id.title_text));
		assertEquals("Host artist", dialogText(dialog, R.id.artist_text));
		assertEquals("2020", dialogText(dialog, R.id.year_text));
		close(dialog);

		dialog = trackInfo(2);
		assertEquals("Remote Tone", dialogText(dialog, R.id.title_text));
		assertEquals("Host album", dialogText(dialog, R.id.album_text));
		close(dialog);

		dialog = trackInfo(3);
		assertTrue(dialogText(dialog, R.id.title_text).endsWith("Example Song - Example Artist"));
		assertTrue(dialogText(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		assertEquals("The live radio stream.", dialogText(dialog, R.id.description_text));
	}

	/** A stream without a status page and a bundled file that cannot be opened show title and description only. */
	@Test
	public void trackInfoOfABadStreamOrAMissingFileShowsTheTitleOnly() {
		AudioItem live = track(3);
		live.url = "http://media.example.com/stream";
		Dialog dialog = trackInfo(3);
		assertEquals("Radio Example Live", dialogText(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals(live.url, screen.lastBadHtml);
		close(dialog);

		track(0).url = "missing.wav";
		dialog = trackInfo(0);
		assertEquals("Evening Tone", dialogText(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		assertEquals("A short bundled tone: the evening theme.", dialogText(dialog, R.id.description_text));
	}

	/** The progress dialog shown again with no track left to look up (as a restore does) says it failed. */
	@Test
	public void trackInfoWithoutATrackSaysItFailed() {
		screen.showDialog(3);
		AppHost.settle();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesTheTrackFromTheMenuAndARow() {
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Evening Tone"), share.getStringExtra(Intent.EXTRA_TEXT));

		select(2, SHARE);
		share = shadowOf(screen).getNextStartedActivity();
		assertEquals(screen.getString(R.string.listening_to, "Remote Tone " + REMOTE), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Refresh expands the playlist again and saves it; a new start loads the saved copy back. */
	@Test
	public void refreshesAndLoadsTheSavedPlaylistAfterARestart() throws Exception {
		File saved = new File(screen.getFilesDir(), "Audio173357_playlist.json");
		saved.delete();
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		AppHost.settle();
		assertEquals(6, adapter().getItemCount());
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		assertTrue(json.contains("Remote Mix Part One"));

		controller.pause().stop().destroy();
		AppHost.settle();
		Files.write(saved.toPath(), json.replace("Remote Mix Part One", "Saved Part One").getBytes(StandardCharsets.UTF_8));
		controller = AppHost.start(Audio173357.class);
		screen = controller.get();
		assertEquals("Saved Part One", track(4).title);
	}

	/** The row menu downloads, deletes, cancels, downloads and plays, and rewinds; the rows follow the cache. */
	@Test
	public void downloadsCancelsDeletesPlaysAndRewindsFromARow() {
		AudioService service = AppHost.service(AudioService.class);
		select(2, TrackListAdapter.DOWNLOAD);
		assertEquals(screen.getString(R.string.row_status_downloaded), rowText(2, R.id.row_status));
		File file = new File(AppHost.service(AudioCacheService.class).getPath(REMOTE));
		assertTrue(file.exists());

		select(2, TrackListAdapter.DELETE_DOWNLOAD);
		assertFalse(file.exists());
		assertEquals("", rowText(2, R.id.row_status));

		// The system hands a start to onStartCommand at once and to the worker later, so the cancel
		// reaches the downloader before it works on the queued download.
		screen.onContextItemSelected(item(2, TrackListAdapter.DOWNLOAD));
		assertTrue(screen.onContextItemSelected(item(2, TrackListAdapter.CANCEL_DOWNLOAD)));
		Application app = RuntimeEnvironment.getApplication();
		List<Intent> starts = new ArrayList<>();
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
			if ("com.belrelix.smhakem.FileDownloader.action.CANCEL".equals(next.getAction())) {
				AppHost.service(FileDownloader.class).onStartCommand(next, 0, 1);
			}
			starts.add(next);
		}
		starts.forEach(app::startService);
		AppHost.settle();
		assertEquals("", rowText(2, R.id.row_status));
		assertFalse(file.exists());
		assertNull(menuItem(2, TrackListAdapter.DELETE_DOWNLOAD));

		select(2, TrackListAdapter.DOWNLOAD_AND_PLAY);
		assertTrue(service.isPlaying());
		assertEquals("Remote Tone", service.getCurrentItem().title);

		service.seekTo(2000);
		// Back on the screen, the cache sync marks the playing row, whose menu then offers rewind.
		controller.pause().stop().restart().resume();
		AppHost.settle();
		select(2, TrackListAdapter.REWIND);
		assertEquals(0, service.getCurrentPosition() / 1000);
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() {
		assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	private RecyclerView.Adapter<?> adapter() {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
	}

	private AudioItem track(int row) {
		return (AudioItem) ((TrackListAdapter) adapter()).getItem(row);
	}

	private String rowText(int row, int id) {
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		recycler.measure(0, 0);
		recycler.layout(0, 0, 480, 2000);
		return ((TextView) recycler.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		AppHost.settle();
	}

	private android.content.SharedPreferences modes() {
		return screen.getSharedPreferences("com.belrelix.smhakem.AudioActivity", Context.MODE_PRIVATE);
	}

	/** The row's context menu item of the group, as the screen and the adapter build it, or null. */
	private MenuItem menuItem(int row, int group) {
		rowText(row, R.id.row_title);
		ContextMenu menu = new ContextMenuBuilder(screen);
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		recycler.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	private MenuItem item(int row, int group) {
		MenuItem item = menuItem(row, group);
		assertNotNull("group " + group + " on row " + row, item);
		return item;
	}

	private void select(int row, int group) {
		assertTrue(screen.onContextItemSelected(item(row, group)));
		AppHost.settle();
	}

	private Dialog trackInfo(int row) {
		select(row, TRACK_INFO);
		AppHost.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
				&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** Closes the info dialog; Robolectric prepares a dialog only when it creates it (a device: each time it shows). */
	private void close(Dialog dialog) {
		dialog.dismiss();
		screen.removeDialog(2);
	}

	private static String dialogText(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
