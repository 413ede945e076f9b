package com.belrelix.smhakem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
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
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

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

/** Audio262819 as a person uses it, on its own data (two bundled tones, a remote file, a live stream, a remote mix). */
@RunWith(RobolectricTestRunner.class)
public class Audio262819Test {
	private static final String REMOTE = "http://media.example.com/audio/remote1.wav";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ActivityController<Audio262819> controller;
	private Audio262819 screen;

	@Before
	public void setUp() {
		controller = AppHost.start(Audio262819.class);
		screen = controller.get();
	}

	@After
	public void tearDown() {
		// The screen lets go of the process-wide broadcast receivers, so no later test hears it.
		controller.pause().stop().destroy();
		AppHost.stop();
	}

	@Test
	public void opensWithItsPlaylistAndControls() {
		assertEquals(6, list().getAdapter().getItemCount());
		assertEquals("City Tone", text(row(0), R.id.row_title));
		assertEquals("A file on the media server.", text(row(2), R.id.row_description));
		assertEquals("Remote Mix Part Two", text(row(5), R.id.row_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
		assertEquals("0:00", text(screen, R.id.time_total));
	}

	@Test
	public void playsPausesSkipsAndSeeks() {
		click(R.id.play);
		assertTrue(service().isPlaying());
		assertEquals("City Tone", text(screen, R.id.track_title));
		assertEquals("0:05", text(screen, R.id.time_total));
		click(R.id.next);
		assertEquals("Night Bus Tone", text(screen, R.id.track_title));
		click(R.id.prev);
		assertEquals("City Tone", service().getCurrentItem().title);

		SeekBar seek = screen.findViewById(R.id.seekbar);
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 3000, true);
		AppHost.settle();
		assertEquals(3, service().getCurrentPosition() / 1000);
		assertEquals("0:03", text(screen, R.id.time_current));

		click(R.id.pause);
		assertTrue(service().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	/** The elapsed time blinks while paused and stays shown while playing (the file had start and stop swapped). */
	@Test
	public void elapsedTimeBlinksOnlyWhilePaused() {
		click(R.id.play);
		assertEquals(Set.of(View.VISIBLE), timeVisibilities());
		click(R.id.pause);
		assertEquals(Set.of(View.VISIBLE, View.INVISIBLE), timeVisibilities());
		menu(R.id.stop);
		assertEquals(Set.of(View.VISIBLE), timeVisibilities());
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenu() {
		click(R.id.play);
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

		menu(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
	}

	/** Bundled and remote files show their tags; the live stream its server's status line. */
	@Test
	public void trackInfoOfABundledARemoteTrackAndTheLiveStream() {
		View info = trackInfo(0);
		assertEquals("City Tone", text(info, R.id.title_text));
		assertEquals("Host artist", text(info, R.id.artist_text));
		assertEquals("A short bundled tone: the city theme.", text(info, R.id.description_text));
		info = trackInfo(2);
		assertEquals("Host album", text(info, R.id.album_text));
		info = trackInfo(3);
		assertTrue(text(info, R.id.title_text).endsWith("Example Song - Example Artist"));
		assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	/** A stream server without a status page gives the title alone, and the stream is not asked again. */
	@Test
	public void trackInfoOfABadStreamFallsBackToItsTitle() throws Exception {
		swapServer(folder.newFolder());
		View info = trackInfo(3);
		assertEquals("Radio Example Live", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		swapServer(new File("stubs/www"));
		info = trackInfo(3);
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void shareFromTheMenuAndFromARow() {
		menu(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "City Tone"), sharedText());
		select(2, 14);
		menu(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "Remote Tone") + " " + REMOTE, sharedText());
		select(1, 4);
		assertEquals(screen.getString(R.string.listening_to, "Night Bus Tone"), sharedText());
	}

	@Test
	public void refreshExpandsAgainAndThePlaylistIsLoadedBackAfterARestart() throws Exception {
		File root = folder.newFolder();
		copy(new File("stubs/www"), root);
		Files.write(new File(root, "media.example.com/playlists/mix.m3u").toPath(),
				"#EXTINF:1,Remote Mix Part Three\nhttp://media.example.com/audio/remote1.wav\n".getBytes(), StandardOpenOption.APPEND);
		swapServer(root);
		menu(R.id.refresh);
		assertEquals("Remote Mix Part Three", text(row(6), R.id.row_title));

		swapServer(new File("stubs/www"));
		controller.pause().stop().destroy();
		controller = AppHost.start(Audio262819.class);
		screen = controller.get();
		assertEquals(7, list().getAdapter().getItemCount());
		assertEquals("Remote Mix Part Three", text(row(6), R.id.row_title));
	}

	/** The rows follow the cache: download, delete, download and play, rewind. */
	@Test
	public void downloadDeleteDownloadAndPlayAndRewindFromARow() {
		select(2, 12);
		File file = new File(cache().getPath(REMOTE));
		assertTrue(file.exists());
		assertEquals(screen.getString(R.string.row_status_downloaded), text(row(2), R.id.row_status));

		select(2, 19);
		assertFalse(file.exists());
		assertEquals("", text(row(2), R.id.row_status));

		select(2, 11);
		assertTrue(file.exists());
		assertEquals("Remote Tone", service().getCurrentItem().title);
		assertTrue(service().isPlaying());

		service().seekTo(3000);
		select(2, 18);
		assertTrue(service().getCurrentPosition() < 1000);
	}

	@Test
	public void cancelADownloadFromARow() {
		screen.onContextItemSelected(item(2, 12));
		screen.onContextItemSelected(item(2, 13));
		// As the system does, the downloader hears the cancel in onStartCommand before it runs the queued download.
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
		downloader.onStartCommand(cancel, 0, 1);
		downloader.onHandleIntent(download);
		AppHost.settle();
		assertFalse(new File(cache().getPath(REMOTE)).exists());
		assertNotNull(item(2, 12));
	}

	@Test
	public void goToCurrentTrackAndStopFromTheMenu() {
		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		click(R.id.play);
		menu(R.id.stop);
		assertTrue(service().isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	private static AudioService service() {
		return AppHost.service(AudioService.class);
	}

	private static AudioCacheService cache() {
		return AppHost.service(AudioCacheService.class);
	}

	private SharedPreferences modes() {
		return screen.getSharedPreferences("com.belrelix.smhakem.AudioActivity", 0);
	}

	/** The visibilities of the elapsed time over two seconds. */
	private Set<Integer> timeVisibilities() {
		Set<Integer> seen = new HashSet<>();
		for (int i = 0; i < 8; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			seen.add(screen.findViewById(R.id.time_current).getVisibility());
		}
		return seen;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		AppHost.settle();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		AppHost.settle();
	}

	private RecyclerView list() {
		return screen.findViewById(R.id.recycler);
	}

	/** The view of a row, every row laid out. */
	private View row(int row) {
		RecyclerView list = list();
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list.findViewHolderForAdapterPosition(row).itemView;
	}

	/** The item of a group in a row's context menu, as a long press builds it, or null. */
	private MenuItem item(int row, int group) {
		ContextMenu menu = new ContextMenuBuilder(screen);
		row(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	private void select(int row, int group) {
		MenuItem item = item(row, group);
		assertNotNull("row " + row + " offers group " + group, item);
		assertTrue(screen.onContextItemSelected(item));
		AppHost.settle();
	}

	/** Asks for a row's track info and returns the info dialog's view, closing the dialog. */
	private View trackInfo(int row) {
		select(row, 6);
		AppHost.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog.findViewById(R.id.title_text).getRootView();
		dialog.dismiss();
		// The system prepares a managed dialog at each show, Robolectric only when it creates it.
		screen.removeDialog(2);
		return view;
	}

	private String sharedText() {
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static String text(Object root, int id) {
		View view = root instanceof View ? ((View) root).findViewById(id) : ((android.app.Activity) root).findViewById(id);
		return ((TextView) view).getText().toString();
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
				Files.copy(file.toPath(), target.toPath());
			}
		}
	}
}
