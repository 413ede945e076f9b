package com.belrelix.smhakem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import com.belrelix.smhakem.standin.RemoteHostServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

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

/** The jobs of the screen Audio211715, from its start on its own data. */
@RunWith(RobolectricTestRunner.class)
public class Audio211715Test {
	private static final String REMOTE = "http://media.example.com/audio/remote1.wav";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ActivityController<Audio211715> controller;
	private Audio211715 screen;

	@Before
	public void open() {
		controller = AppHost.start(Audio211715.class);
		screen = controller.get();
	}

	@After
	public void close() {
		// Its receivers go with it, so no later test's broadcasts reach this screen.
		controller.pause().stop().destroy();
		AppHost.settle();
		AppHost.stop();
	}

	@Test
	public void opensWithItsPlaylistAndControls() {
		assertEquals("[Forest Tone, River Tone, Remote Tone, Radio Example Live, Remote Mix Part One, Remote Mix Part Two]",
				titles().toString());
		assertEquals("Forest Tone", text(rowView(0), R.id.row_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_total));
	}

	@Test
	public void playPauseStopPreviousNextAndSeek() {
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("0:05", text(screen.getWindow().getDecorView(), R.id.time_total));
		click(R.id.next);
		assertEquals("River Tone", service().getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Forest Tone", service().getCurrentItem().title);

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		AppHost.settle();
		assertTrue(service().getCurrentPosition() >= 3000 && service().getCurrentPosition() < 4000);
		assertEquals("0:03", text(screen.getWindow().getDecorView(), R.id.time_current));

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		row(0, 17);
		AppHost.settle();
		assertEquals(AudioService.PlaybackState.Stopped, service().getState());
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKeptAsDefaults() {
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		menu(R.id.shuffle_mode_off);

		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(Audio211715.class).setup();
		AppHost.settle();
		Audio211715 next = controller.get();
		assertTrue(shadowOf(next).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(shadowOf(next).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void trackInfoOfABundledTrackARemoteTrackAndTheLiveStream() {
		View info = trackInfo(0);
		assertEquals("Forest Tone", text(info, R.id.title_text));
		assertEquals("Host artist", text(info, R.id.artist_text));
		assertEquals("2020", text(info, R.id.year_text));
		assertEquals("A short bundled tone: the forest theme.", text(info, R.id.description_text));

		info = trackInfo(2);
		assertEquals("Remote Tone", text(info, R.id.title_text));
		assertEquals("Host album", text(info, R.id.album_text));
		assertEquals("A file on the media server.", text(info, R.id.description_text));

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
		assertEquals("The live radio stream.", text(info, R.id.description_text));

		swapServer(new File("stubs/www"));
		info = trackInfo(3);
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void shareFromTheMenuAndFromARow() {
		menu(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "Forest Tone"), sharedText());
		row(2, 4);
		assertEquals(screen.getString(R.string.listening_to, "Remote Tone " + REMOTE), sharedText());
	}

	@Test
	public void refreshReexpandsAndThePlaylistIsLoadedBackAfterARestart() throws Exception {
		File root = folder.newFolder();
		copy(new File("stubs/www"), root);
		File mix = new File(root, "media.example.com/playlists/mix.m3u");
		Files.write(mix.toPath(), (new String(Files.readAllBytes(mix.toPath()))
				+ "#EXTINF:1,Remote Mix Part Three\nhttp://media.example.com/audio/remote1.wav\n").getBytes());
		swapServer(root);
		menu(R.id.refresh);
		assertEquals(7, titles().size());
		assertEquals("Remote Mix Part Three", titles().get(6));

		swapServer(new File("stubs/www"));
		controller.pause().stop().destroy();
		controller = AppHost.start(Audio211715.class);
		screen = controller.get();
		assertEquals("Remote Mix Part Three", titles().get(6));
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
		assertEquals(AudioService.PlaybackState.Playing, service().getState());
		assertEquals("Remote Tone", service().getCurrentItem().title);

		service().seekTo(3000);
		row(2, 18);
		AppHost.settle();
		assertTrue(service().getCurrentPosition() < 1000);
	}

	@Test
	public void cancelADownloadFromARow() {
		row(2, 12);
		row(2, 13);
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
		assertNotNull(item(2, 12));
	}

	@Test
	public void goToCurrentTrackAndStopFromTheMenu() {
		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		click(R.id.play);
		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	private static AudioService service() {
		return AppHost.service(AudioService.class);
	}

	private static AudioCacheService cache() {
		return AppHost.service(AudioCacheService.class);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		AppHost.settle();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		AppHost.settle();
	}

	private List<String> titles() {
		RecyclerView list = screen.findViewById(R.id.recycler);
		TrackListAdapter adapter = (TrackListAdapter) list.getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			titles.add(((AudioItem) adapter.getItem(i)).title);
		}
		return titles;
	}

	private View rowView(int row) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		if (list.findViewHolderForAdapterPosition(row) == null) {
			list.scrollToPosition(row);
			AppHost.settle();
		}
		return list.findViewHolderForAdapterPosition(row).itemView;
	}

	/** The item of group in the context menu of a row, as a long press builds it, or null. */
	private MenuItem item(int row, int group) {
		ContextMenu menu = new ContextMenuBuilder(screen);
		rowView(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	private void row(int row, int group) {
		MenuItem item = item(row, group);
		assertNotNull("row " + row + " offers group " + group, item);
		screen.onContextItemSelected(item);
	}

	/** Asks for the track info of a row and returns the info dialog's view, closing it. */
	private View trackInfo(int row) {
		row(row, 6);
		AppHost.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog.findViewById(R.id.title_text).getRootView();
		dialog.dismiss();
		// Robolectric prepares a managed dialog only when it creates it, the system at every show.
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

	private static void copy(File from, File to) throws Exception {
		for (File file : from.listFiles()) {
			File target = new File(to, file.getName());
			if (file.isDirectory()) {
				target.mkdirs();
				copy(file, target);
			} else {
				Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
