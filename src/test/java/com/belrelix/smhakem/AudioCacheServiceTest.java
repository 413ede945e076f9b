/*
 * Tests the audio cache service alone: the service is created directly, a local broadcast listener
 * records what it announces, and a RemoteHostServer serves stubs/www as the remote host. The
 * service only starts helper services; runStarted does the system's part by handing each started
 * intent to one kept instance of its class and idling the main looper so replies and broadcasts
 * arrive. Tests then check the cached file against the stub's bytes, the item's saved flag and
 * state, the recorded broadcasts and whether the foreground notification was dropped. The cache
 * index registered under audio_cache.dat is reset after each test and in the restart case.
 */
package com.belrelix.smhakem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrelix.smhakem.standin.RemoteHostServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Package prefix of every action and extra name the service uses.
	 */
	private static final String X = "com.belrelix.smhakem.";
	private static final String TRACK = "http://media.example.com/audio/remote1.wav";
	private static final String INDEX = "audio_cache.dat";
	private static final String LEGACY = "Audio173353_cache.dat";

	private RemoteHostServer server;
	private Application app;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private final BroadcastReceiver listener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String extra = intent.getStringExtra(X + "extra.STATUS");
			// Strips the prefix and the 21 characters of "AudioCache.broadcast.", so an action
			// ending in DOWNLOADED is recorded as "DOWNLOADED", then the STATUS extra, else FILE
			// (printed as null when absent).
			heard.add(intent.getAction().substring(X.length() + 21) + " "
					+ (extra != null ? extra : intent.getStringExtra(X + "extra.FILE")));
		}
	};
	/** The service's broadcasts, each as "ACTION extra", the extra being FILE or STATUS. */
	private final List<String> heard = new ArrayList<>();
	/** One instance per helper service class, as the system keeps it while it runs. */
	private final Map<Class<?>, BroadcastingIntentService> helpers = new HashMap<>();

	@Before
	public void setUp() throws Exception {
		server = RemoteHostServer.start(new File("stubs/www"));
		app = RuntimeEnvironment.getApplication();
		// Runs AsyncTask bodies inline on the calling thread, so their results are in place before
		// the next assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "STATUS_CHANGE"}) {
			filter.addAction(X + "AudioCache.broadcast." + action);
		}
		// A filter matches an intent only if it lists every category the intent carries, so
		// broadcasts sent with the default category need it here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
		startService();
	}

	private void startService() {
		// Only created: each test calls onStartCommand or a public method itself.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		// The broadcast manager outlives the test, so nothing may stay registered with it.
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
		server.stop();
		// The same call stands for a fresh process in indexIsSavedAndLoadedBack, so no test sees
		// the index another one left registered.
		AudioCacheService.registerCacheMap(INDEX, null);
	}

	/** Does the system's part: runs each helper service that was started, and delivers the broadcasts. */
	private void runStarted() {
		// Delivers the main-looper work first, so services started from it are queued before the
		// loop.
		shadowOf(Looper.getMainLooper()).idle();
		// Handling one intent can start another, such as the downloader's reply to the cache, so
		// the loop runs until no started service is left.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			helper(intent.getComponent().getClassName()).onHandleIntent(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@SuppressWarnings("unchecked")
	private BroadcastingIntentService helper(String className) {
		try {
			Class<? extends BroadcastingIntentService> type = (Class<? extends BroadcastingIntentService>) Class.forName(className);
			// Keeps one instance per class, so state from one intent is there for the next, as
			// with a running service.
			if (!helpers.containsKey(type)) {
				helpers.put(type, Robolectric.buildService(type).create().get());
			}
			return helpers.get(type);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static byte[] remote(String path) throws Exception {
		return Files.readAllBytes(new File("stubs/www/media.example.com" + path).toPath());
	}

	@Test
	public void downloadActionStoresTheFile() throws Exception {
		service.onStartCommand(new Intent(X + "AudioCache.action.DOWNLOAD").putExtra(X + "extra.FROM_URI", TRACK), 0, 1);
		runStarted();

		// The cached file must match the stub byte for byte.
		assertArrayEquals(remote("/audio/remote1.wav"), Files.readAllBytes(new File(service.getPath(TRACK)).toPath()));
		CacheItem item = service.getItem(TRACK);
		assertTrue(item.saved);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(heard.contains("DOWNLOADING null"));
		assertTrue(heard.contains("DOWNLOADED null"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadWithAutoplaySendsItsIntent() {
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		service.download(TRACK, false, true, play);
		// The autoplay intent is sent only after the download finishes, not when it is asked for.
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		runStarted();

		assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void cancelStopsTheRunningDownload() {
		service.download(TRACK, false, false, null);
		Intent download = shadowOf(app).getNextStartedService();
		// The cancel reaches the downloader while it is writing the file.
		FileDownloader downloader = new FileDownloader() {
			@Override
			void send(Intent reply) {
				// On a progress reply the download is cancelled mid-file, and the cancel intent
				// the service started is passed straight to this downloader's onStartCommand.
				if (reply.getAction().endsWith("PROGRESS")) {
					shadowOf(Looper.getMainLooper()).idle();
					service.cancelDownload(TRACK);
					onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
				}
				super.send(reply);
			}
		};
		ServiceController.of(downloader, download).create();
		downloader.onHandleIntent(download);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(TRACK).state);
		assertFalse(service.isCached(TRACK));
		assertFalse(new File(service.getPath(TRACK)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFile() {
		service.download(TRACK, false, false, null);
		runStarted();
		File file = new File(service.getPath(TRACK));
		assertTrue(file.exists());

		service.onStartCommand(new Intent(X + "AudioCache.action.DELETE").putExtra(X + "extra.FROM_URI", TRACK), 0, 2);
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(file.exists());
		assertFalse(service.getItem(TRACK).saved);
		assertEquals(CacheItem.CacheState.READY, service.getItem(TRACK).state);
		assertTrue(heard.contains("DELETED null"));
	}

	@Test
	public void htmlAnswerIsRefused() {
		String page = "http://radio.example.com:8000/7.html";
		service.download(page, false, false, null);
		runStarted();

		assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
		assertFalse(new File(service.getPath(page)).exists());
		// The error text is built from the page URL and its content type, so an HTML answer is
		// reported by type and no file is kept.
		assertTrue(heard.contains("ERROR " + app.getString(R.string.download_error, page, "text/html")));
	}

	@Test
	public void indexIsSavedAndLoadedBack() throws Exception {
		String other = "http://media.example.com/audio/remote2.wav";
		service.select(INDEX);
		service.download(TRACK, false, false, null);
		runStarted();
		// Writes a map in the older index file so mergeFile can fold its entry in; the file is
		// expected gone afterwards.
		AudioCacheMap legacy = new AudioCacheMap(null);
		legacy.setFileName(other, "remote2.wav");
		legacy.setDownloaded(other, true);
		legacy.write(app, LEGACY);
		service.mergeFile(LEGACY);
		runStarted();
		assertTrue(service.isCached(other));
		assertFalse(app.getFileStreamPath(LEGACY).exists());

		heard.clear();
		service.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(X + "extra.FILENAME", INDEX), 0, 2);
		runStarted();
		assertTrue(heard.contains("SAVED null"));

		// A new process: nothing in memory, the index read back from its file.
		controller.destroy();
		AudioCacheService.registerCacheMap(INDEX, null);
		startService();
		service.onStartCommand(new Intent(X + "AudioCache.action.LOAD_CACHE").putExtra(X + "extra.FILENAME", INDEX), 0, 1);
		runStarted();
		service.select(INDEX);
		assertTrue(service.isCached(TRACK));
		assertTrue(service.isCached(other));
	}

	/** download(): a cached track leaves no notification up, and overwrite fetches it again. */
	@Test
	public void cachedTrackIsKeptUnlessOverwritten() throws Exception {
		service.download(TRACK, false, false, null);
		runStarted();
		File file = new File(service.getPath(TRACK));
		// A one-byte file makes a fresh download show in the bytes compared below.
		Files.write(file.toPath(), new byte[] {1});

		// A cached track reports success without fetching again and leaves no foreground
		// notification up.
		assertTrue(service.download(TRACK, false, false, null));
		assertTrue(shadowOf(service).isForegroundStopped());
		service.download(TRACK, true, false, null);
		runStarted();
		assertArrayEquals(remote("/audio/remote1.wav"), Files.readAllBytes(file.toPath()));
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
