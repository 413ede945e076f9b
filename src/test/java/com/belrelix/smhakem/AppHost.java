package com.belrelix.smhakem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrelix.smhakem.standin.RemoteHostServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host: does the system's part for a screen under Robolectric and no more. It starts the HTTP
 * stand-in, stands in for the device's decoder (every source plays as a 5 s track), for the tags a
 * file holds and for granted permissions, creates the services that intents name, hands their binders
 * to the screens' connections and delivers what the app starts.
 */
final class AppHost {
	static final String START = "com.belrelix.smhakem.audio.action.START";
	static final int TRACK_MILLIS = 5000;

	static RemoteHostServer server;
	private static final Map<Class<?>, Service> services = new HashMap<>();
	private static final Map<Long, String> assetsByOffset = new HashMap<>();
	private static final List<ActivityController<?>> screens = new ArrayList<>();
	private static int startId;

	private AppHost() {
	}

	static <T extends Activity> ActivityController<T> start(Class<T> screen) {
		return start(screen, null);
	}

	/** Starts the screen through its real lifecycle, as the launcher would, and settles. */
	static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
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
		long end = System.currentTimeMillis() + 10000;
		int quiet = 0;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedService();
			if (next != null) {
				deliver(next);
				quiet = 0;
				continue;
			}
			if (done != null ? done.getAsBoolean() : ++quiet >= 12) {
				return true;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				quiet = 0;
			}
		}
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
			if (!screen.get().isDestroyed()) {
				screen.pause().stop().destroy();
			}
		}
		screens.clear();
		for (Service service : services.values()) {
			service.onDestroy();
		}
		services.clear();
		try {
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
		DataSource.reset();
	}

	private static Service serviceFor(ComponentName component, Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
			Service service = services.get(cls);
			if (service == null) {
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
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				service.onBind(intent));
	}

	private static void deliver(Intent intent) {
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
				while (!hasHandler(cls)) {
					cls = cls.getSuperclass();
				}
				Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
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
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			String path = assetsByOffset.get(offset);
			return path != null ? path : fd.toString() + offset;
		});
		try {
			// Robolectric lists every asset below a folder, as a path relative to it.
			for (String path : assets.list("")) {
				if (!path.startsWith("Audio")) {
					continue;
				}
				try (AssetFileDescriptor fd = assets.openFd(path)) {
					assetsByOffset.put(fd.getStartOffset(), path);
				}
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
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, file);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Host album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
	}
}
