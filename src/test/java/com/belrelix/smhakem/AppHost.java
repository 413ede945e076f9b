package com.belrelix.smhakem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.belrelix.smhakem.standin.RemoteHostServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host: does the system's part for a screen under Robolectric and no more. It starts the HTTP
 * stand-in, stands in for the device's decoder (every source plays as a 5 s track), for the tags a
 * file holds and for granted permissions, creates the services that intents name, hands their binders
 * to the screens' connections and delivers what the app starts. Below, the drivers that work a
 * screen as a person does.
 */
final class AppHost {
	/**
	 * The action of the AudioService bind intent; deliver drops starts with it.
	 */
	static final String START = "com.belrelix.smhakem.audio.action.START";
	/**
	 * Every source reports this duration and prepares without delay.
	 */
	static final int TRACK_MILLIS = 5000;
	/**
	 * Starts with this action go to onStartCommand at once, ahead of queued starts.
	 */
	static final String CANCEL_DOWNLOAD = "com.belrelix.smhakem.FileDownloader.action.CANCEL";

	static RemoteHostServer server;
	/**
	 * One instance per class, created on first need and kept until stop().
	 */
	private static final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Maps an asset's start offset to its path, so an asset descriptor resolves to the key its
	 * tags were added under.
	 */
	private static final Map<Long, String> assetsByOffset = new HashMap<>();
	private static final List<ActivityController<?>> screens = new ArrayList<>();
	/** Starts taken from the app, not yet delivered. */
	private static final Deque<Intent> started = new ArrayDeque<>();
	/**
	 * The count keeps rising across tests; stop() does not reset it.
	 */
	private static int startId;

	private AppHost() {
	}

	static <T extends Activity> ActivityController<T> start(Class<T> screen) {
		return start(screen, null);
	}

	/** Starts the screen through its real lifecycle, as the launcher would, and settles. */
	static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		// The server is started once and shared by later starts until stop().
		if (server == null) {
			try {
				server = RemoteHostServer.start(new File("stubs/www"));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		standInForTags(app);
		shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
				"android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE");
		// The binders are registered before the screen is built, so the screen's binds during
		// setup already find them.
		bind(app, new Intent(START, null, app, AudioService.class));
		bind(app, new Intent(app, AudioCacheService.class));
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		settle();
		return controller;
	}

	/** The one instance of a service that the host created. */
	@SuppressWarnings("unchecked")
	static <S extends Service> S service(Class<S> cls) {
		return (S) services.get(cls);
	}

	/** Does the system's part until nothing is left to do: started services, loopers, tasks. */
	static void settle() {
		run(null);
	}

	/** As settle(), until done says so (10 s at most); returns done's last answer. */
	static boolean settle(BooleanSupplier done) {
		return run(done);
	}

	private static boolean run(BooleanSupplier done) {
		Application app = RuntimeEnvironment.getApplication();
		// The deadline is 10 s of wall-clock time.
		long end = System.currentTimeMillis() + 10000;
		// A plain settle ends after 12 quiet passes, about 300 ms with the 25 ms sleep.
		int quiet = 0;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
				// The system hands each start to onStartCommand at once and to an IntentService's
				// worker later, so a download's cancel is noted before the queued download runs.
				if (CANCEL_DOWNLOAD.equals(next.getAction())) {
					serviceFor(next.getComponent(), next).onStartCommand(next, 0, ++startId);
				} else {
					started.add(next);
				}
			}
			Intent next = started.poll();
			if (next != null) {
				// One start is delivered per pass, with the main looper idled between deliveries.
				deliver(next);
				quiet = 0;
				continue;
			}
			// When done is given, quiet passes are ignored and only done ends the wait early.
			if (done != null ? done.getAsBoolean() : ++quiet >= 12) {
				return true;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
			// Work posted from another thread during the sleep restarts the quiet count.
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				quiet = 0;
			}
		}
		// At the deadline a plain settle still returns true.
		return done == null || done.getAsBoolean();
	}

	/** Stops the HTTP stand-in and forgets the services; call after each test. */
	static void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
		// The screens and services of one test must not hear the next test's broadcasts: the
		// broadcast manager is one instance for the whole run, so it is dropped too.
		for (ActivityController<?> screen : screens) {
			// Screens that a test already destroyed are not destroyed again.
			if (!screen.get().isDestroyed()) {
				screen.pause().stop().destroy();
			}
		}
		screens.clear();
		started.clear();
		for (Service service : services.values()) {
			// onDestroy is called directly, because these services were not created through a
			// stoppable controller.
			service.onDestroy();
		}
		services.clear();
		try {
			// These private fields are found by name; if a name changes, every test fails here
			// with IllegalStateException.
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
			Field registry = AudioCacheService.class.getDeclaredField("cacheRegistry");
			registry.setAccessible(true);
			registry.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		assetsByOffset.clear();
		// Clears the descriptor transform and the data sources set for the tags.
		DataSource.reset();
	}

	/** Clicks the screen's view id, then settles. */
	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		settle();
	}

	/** Chooses the options-menu item id, then settles; returns whether the menu had it. */
	static boolean menu(Activity screen, int id) {
		boolean clicked = shadowOf(screen).clickMenuItem(id);
		settle();
		return clicked;
	}

	/** The text of the TextView id below root. */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The text of the screen's TextView id. */
	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** The view of the screen's list row at position, scrolled to and laid out. */
	static View row(Activity screen, int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// The scroll only takes effect at the next layout. Measuring and laying out at the list's
		// own size creates the holder, without which the lookup below can return null.
		list.scrollToPosition(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The number of rows in the screen's list. */
	static int rowCount(Activity screen) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
	}

	/** The track of the screen's list row at position. */
	static AudioItem track(Activity screen, int position) {
		return (AudioItem) ((TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
	}

	/** The item of group in a row's context menu, as a long press builds it, or null. */
	static MenuItem rowItem(Activity screen, int position, int group) {
		// createContextMenu runs the row's listener, so the menu holds what a long press would
		// show.
		ContextMenu menu = new ContextMenuBuilder(screen);
		row(screen, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// The first item of the group is returned.
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** Picks the item of group, which the row must offer, from its context menu; returns the screen's answer. */
	static boolean pick(Activity screen, int position, int group) {
		MenuItem item = rowItem(screen, position, group);
		assertNotNull("row " + position + " offers group " + group, item);
		return screen.onContextItemSelected(item);
	}

	/** As pick, for an item the screen takes, then settles. */
	static void select(Activity screen, int position, int group) {
		assertTrue(pick(screen, position, group));
		settle();
	}

	/** Asks for a row's track info and returns the info dialog's view once it shows, the dialog closed. */
	static View trackInfo(Activity screen, int position) {
		select(screen, position, 6);
		// settle(done) waits at most 10 s; the assertion fails the test if the dialog never shows
		// with its title view.
		assertTrue(settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog.findViewById(R.id.title_text).getRootView();
		// The system prepares a managed dialog at each show, Robolectric only when it creates it: the
		// dialog is removed, so the next lookup gets a new one.
		screen.removeDialog(2);
		settle();
		return view;
	}

	/** The text of the share that the screen started last. */
	static String sharedText(Activity screen) {
		// This takes the started activity off the queue, so a second call sees a later start.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** The visibility of the screen's elapsed time after each of ticks steps of millis. */
	static List<Integer> blinks(Activity screen, int ticks, long millis) {
		List<Integer> seen = new ArrayList<>();
		for (int i = 0; i < ticks; i++) {
			// The looper clock advances by millis, so timers fire without real waiting.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
			seen.add(screen.findViewById(R.id.time_current).getVisibility());
		}
		return seen;
	}

	/** The preferences that keep the screens' shuffle and repeat modes. */
	static SharedPreferences modes(Context context) {
		// The name must match the one the screens use, or the modes set here are not seen.
		return context.getSharedPreferences("com.belrelix.smhakem.AudioActivity", Context.MODE_PRIVATE);
	}

	/** Serves root in place of the stand-in's folder. */
	static void serve(File root) {
		server.stop();
		try {
			server = RemoteHostServer.start(root);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Copies all below the folder from into to. */
	static void copy(File from, File to) throws IOException {
		for (File file : from.listFiles()) {
			File target = new File(to, file.getName());
			if (file.isDirectory()) {
				target.mkdirs();
				copy(file, target);
			} else {
				// Existing files at the target are overwritten.
				Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	private static Service serviceFor(ComponentName component, Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
			Service service = services.get(cls);
			if (service == null) {
				// create() runs onCreate once; the same instance then serves both binds and
				// starts.
				service = Robolectric.buildService(cls, intent).create().get();
				services.put(cls, service);
			}
			return service;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void bind(Application app, Intent intent) {
		Service service = serviceFor(intent.getComponent(), intent);
		// Any bindService matching intent receives this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				service.onBind(intent));
	}

	private static void deliver(Intent intent) {
		// Intents without a component are dropped.
		if (intent.getComponent() == null) {
			return;
		}
		// A bind is recorded as a start too: the binders above already answer those.
		if (START.equals(intent.getAction())
				|| intent.getAction() == null && AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
			return;
		}
		Service service = serviceFor(intent.getComponent(), intent);
		if (service instanceof IntentService) {
			try {
				Class<?> cls = service.getClass();
				// getDeclaredMethod sees only a class's own methods, hence the climb. The loop
				// ends at IntentService at the latest.
				while (!hasHandler(cls)) {
					cls = cls.getSuperclass();
				}
				Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				// The work runs synchronously on the test thread; a failure inside it surfaces as
				// IllegalStateException.
				handle.invoke(service, intent);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		} else {
			service.onStartCommand(intent, 0, ++startId);
		}
	}

	private static boolean hasHandler(Class<?> cls) {
		for (Method method : cls.getDeclaredMethods()) {
			if (method.getName().equals("onHandleIntent")) {
				return true;
			}
		}
		return false;
	}

	/** Tags for the bundled and remote tracks: the title is the file name, the rest name the host. */
	private static void standInForTags(Application app) {
		AssetManager assets = app.getAssets();
		// Asset descriptors resolve to their asset path; other descriptors resolve to their own
		// string followed by the offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			String path = assetsByOffset.get(offset);
			return path != null ? path : fd.toString() + offset;
		});
		try {
			// Robolectric lists every asset below a folder, as a path relative to it.
			for (String path : assets.list("")) {
				// Only assets whose path starts with "Audio" are tagged.
				if (!path.startsWith("Audio")) {
					continue;
				}
				try (AssetFileDescriptor fd = assets.openFd(path)) {
					assetsByOffset.put(fd.getStartOffset(), path);
				}
				// The title is the part after the last '/': "Audio/x/a.mp3" is titled "a.mp3".
				tag(path, path.substring(path.lastIndexOf('/') + 1));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		tagRemote(new File("stubs/www"), "http:/");
	}

	private static void tagRemote(File dir, String url) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory()) {
				tagRemote(files[i], url + "/" + files[i].getName());
			} else {
				tag(url + "/" + files[i].getName(), files[i].getName());
			}
		}
	}

	private static void tag(String source, String file) {
		// Artist, album and year are the same for every file; only the title tells files apart.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, file);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Host album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
	}
}
