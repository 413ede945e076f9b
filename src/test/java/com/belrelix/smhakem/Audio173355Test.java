package com.belrelix.smhakem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.belrelix.smhakem.standin.RemoteHostServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio173355 as a person uses it, on its own data (two bundled tones, a remote file, a live stream, a remote mix). */
@RunWith(RobolectricTestRunner.class)
public class Audio173355Test {
	private static final String REMOTE = "http://media.example.com/audio/remote1.wav";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ActivityController<Audio173355> controller;
	private Audio173355 screen;

	@Before
	public void open() {
		controller = AppHost.start(Audio173355.class);
		screen = controller.get();
	}

	@After
	public void close() {
		// The screen leaves, so its receivers do not outlive the test.
		controller.pause().stop().destroy();
		AppHost.stop();
	}

	@Test
	public void opensWithItsExpandedPlaylistAndControls() {
		assertEquals(6, list().getAdapter().getItemCount());
		assertEquals("Harbour Tone", text(rowView(0), R.id.row_title));
		assertEquals("Remote Mix Part Two", text(rowView(5), R.id.row_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void playPausePreviousNextSeekAndStop() {
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("0:05", text(decor(), R.id.time_total));
		click(R.id.next);
		assertEquals("Lighthouse Tone", service().getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Harbour Tone", service().getCurrentItem().title);

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		AppHost.settle();
		assertEquals(3, service().getCurrentPosition() / 1000);
		assertEquals("0:03", text(decor(), R.id.time_current));

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service().getState());
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenu() {
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
		menu(R.id.shuffle_mode_on);
		screen.invalidateOptionsMenu();
		AppHost.settle();
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void trackInfoOfABundledTrackARemoteTrackAndTheLiveStream() {
		View info = trackInfo(0);
		assertEquals("Harbour Tone", text(info, R.id.title_text));
		assertEquals("Host artist", text(info, R.id.artist_text));
		assertEquals("Host album", text(info, R.id.album_text));
		assertEquals("A short bundled tone: the harbour theme.", text(info, R.id.description_text));

		info = trackInfo(2);
		assertEquals("Remote Tone", text(info, R.id.title_text));
		assertEquals("2020", text(info, R.id.year_text));

		info = trackInfo(3);
		assertTrue(text(info, R.id.title_text).endsWith("Example Song - Example Artist"));
		assertTrue(text(info, R.id.shoutcast_text).contains("128"));
	}

	@Test
	public void aStreamWithoutStatusPageShowsItsItemAndIsNotAskedAgain() throws Exception {
		swapServer(folder.newFolder());
		View info = trackInfo(3);
		assertEquals("Radio Example Live", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

		swapServer(new File("stubs/www"));
		info = trackInfo(3);
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("The live radio stream.", text(info, R.id.description_text));
	}

	@Test
	public void shareFromTheMenuAndFromARow() {
		click(R.id.play);
		menu(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "Harbour Tone"), sharedText());
		row(2, 4);
		assertEquals(screen.getString(R.string.listening_to, "Remote Tone " + REMOTE), sharedText());
	}

	@Test
	public void refreshReexpandsAndThePlaylistIsLoadedBackAfterARestart() throws Exception {
		File root = folder.newFolder();
		File mix = new File(root, "media.example.com/playlists/mix.m3u");
		mix.getParentFile().mkdirs();
		Files.write(mix.toPath(), (new String(Files.readAllBytes(new File("stubs/www/media.example.com/playlists/mix.m3u")
				.toPath())) + "#EXTINF:1,Remote Mix Part Three\n" + REMOTE + "\n").getBytes());
		swapServer(root);
		menu(R.id.refresh);
		assertEquals(7, list().getAdapter().getItemCount());

		swapServer(new File("stubs/www"));
		controller.pause().stop().destroy();
		controller = AppHost.start(Audio173355.class);
		screen = controller.get();
		assertEquals("Remote Mix Part Three", text(rowView(6), R.id.row_title));
	}

	@Test
	public void downloadDeleteDownloadAndPlayAndRewindFromARow() {
		row(2, 12);
		AppHost.settle();
		File file = new File(cache().getPath(REMOTE));
		assertTrue(file.exists());
		assertEquals(screen.getString(R.string.row_status_downloaded), text(rowView(2), R.id.row_status));

		row(2, 19);
		AppHost.settle();
		assertFalse(file.exists());
		assertEquals("", text(rowView(2), R.id.row_status));

		row(2, 11);
		AppHost.settle();
		assertTrue(file.exists());
		assertEquals("Remote Tone", service().getCurrentItem().title);

		// Back on the screen, the cache sync marks the playing row, whose menu then offers rewind.
		service().seekTo(3000);
		controller.pause().stop().restart().resume();
		AppHost.settle();
		assertEquals(screen.getString(R.string.row_status_playing), text(rowView(2), R.id.row_status));
		row(2, 18);
		AppHost.settle();
		assertTrue(service().getCurrentPosition() < 1000);
	}

	@Test
	public void cancelADownloadFromARow() {
		View view = rowView(2);
		pick(view, 12);
		pick(view, 13);
		// The system hands each start to the downloader's onStartCommand as it comes, so the cancel
		// is noted before the queued download runs.
		Application app = RuntimeEnvironment.getApplication();
		Intent download = shadowOf(app).getNextStartedService();
		Intent cancel = shadowOf(app).getNextStartedService();
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
		downloader.onStartCommand(cancel, 0, 1);
		downloader.onHandleIntent(download);
		AppHost.settle();
		assertFalse(new File(cache().getPath(REMOTE)).exists());
		assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(REMOTE).state);
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() {
		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	private static AudioService service() {
		return AppHost.service(AudioService.class);
	}

	private static AudioCacheService cache() {
		return AppHost.service(AudioCacheService.class);
	}

	private View decor() {
		return screen.getWindow().getDecorView();
	}

	private RecyclerView list() {
		return screen.findViewById(R.id.recycler);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		AppHost.settle();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		AppHost.settle();
	}

	private View rowView(int row) {
		list().scrollToPosition(row);
		AppHost.settle();
		return list().findViewHolderForAdapterPosition(row).itemView;
	}

	private void row(int row, int group) {
		pick(rowView(row), group);
	}

	/** Picks the item of group in a row's context menu, as a long press builds it. */
	private void pick(View row, int group) {
		ContextMenu menu = new ContextMenuBuilder(screen);
		row.createContextMenu(menu);
		MenuItem item = null;
		for (int i = 0; i < menu.size(); i++) {
			item = menu.getItem(i).getGroupId() == group ? menu.getItem(i) : item;
		}
		assertNotNull("the row offers group " + group, item);
		screen.onContextItemSelected(item);
	}

	/** Asks for the track info of a row and returns the info dialog's view, closing it. */
	private View trackInfo(int row) {
		row(row, 6);
		AppHost.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog.findViewById(R.id.title_text).getRootView();
		// Robolectric prepares a managed dialog only when it creates it (the framework does on every
		// show), so the dialog is removed rather than only closed.
		screen.removeDialog(2);
		return view;
	}

	private String sharedText() {
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void swapServer(File root) throws Exception {
		AppHost.server.stop();
		AppHost.server = RemoteHostServer.start(root);
	}
}
