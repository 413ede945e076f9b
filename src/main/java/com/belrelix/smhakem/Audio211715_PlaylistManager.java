package com.belrelix.smhakem;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass for loading, expanding and saving Playlists in a background thread.</p> 
 * <p>This IntentService handles the following actions via Intent:</p> 
 * <p><ul>
 * <li>ACTION_LOAD - load a Playlist object from a file and broadcast the result</li>
 * <li>ACTION_EXPAND - expand the loaded Playlist using file, title, description and track type string array resources</li>
 * <li>ACTION_SAVE - write the loaded Playlist to a file and broadcast the result</li>
 * <li>ACTION_CANCEL - cancel the running load or expand task</li>
 * </ul></p> 
 * @see Playlist
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 */
public class Audio211715_PlaylistManager extends IntentService {
	
	// Request Actions
	public static final String ACTION_LOAD   = "com.belrelix.smhakem.Audio211715.PlaylistManager.action.LOAD";
	/**
	 * EXPAND reads the static loaded Playlist, so a LOAD must have succeeded earlier in this
	 * process or it fails with ERROR_EXPANDING.
	 */
	public static final String ACTION_EXPAND = "com.belrelix.smhakem.Audio211715.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE   = "com.belrelix.smhakem.Audio211715.PlaylistManager.action.SAVE";
	/**
	 * CANCEL is acted on in onStartCommand, which runs on the main thread while onHandleIntent may
	 * still be busy on the worker thread.
	 */
	public static final String ACTION_CANCEL = "com.belrelix.smhakem.Audio211715.PlaylistManager.action.CANCEL";

	// Reply Actions
	public static final String ACTION_PLAYLIST_LOADED     = "com.belrelix.smhakem.Audio211715.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.belrelix.smhakem.Audio211715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED   = "com.belrelix.smhakem.Audio211715.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED      = "com.belrelix.smhakem.Audio211715.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Every error broadcast carries EXTRA_STATUS, the status name at send time, so receivers tell
	 * failure kinds apart by that value.
	 */
	public static final String ACTION_ERROR               = "com.belrelix.smhakem.Audio211715.PlaylistManager.broadcast.ERROR";

	// Messages
	public static final String EXTRA_FILENAME                   = "com.belrelix.smhakem.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS                     = "com.belrelix.smhakem.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS          = "com.belrelix.smhakem.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID                = "com.belrelix.smhakem.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID               = "com.belrelix.smhakem.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID              = "com.belrelix.smhakem.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.belrelix.smhakem.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID         = "com.belrelix.smhakem.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING       = "com.belrelix.smhakem.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Status is written here under the key "STATUS" so other components can read it through
	 * readStatus without binding to the service.
	 */
	public static final String PREFERENCES_FILE                 = "com.belrelix.smhakem.Audio211715.PlaylistManager";

	/**
	 * Static so the Playlist outlives each service instance; IntentService stops itself once its
	 * queue is empty.
	 */
	private static Playlist loadedPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile fields are shared between the worker thread and the main-thread callbacks
	 * onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set, this flag is never cleared in this class, so later LOAD and EXPAND intents in the
	 * same instance also report cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio211715_PlaylistManager() {
        super("Audio211715_PlaylistManager");
    }

	/**
	 * Creates an intent asking this service to load a Playlist from a file, with no maximum age
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio211715_PlaylistManager.ACTION_LOAD, null, context, Audio211715_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist, unlike the one-day default used when the
		// extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Loads a playlist file and builds a Playlist object. If the maximum age parameter is > 0,
	 * the file age will be checked, and if it's older than its maximum allowed age (in milliseconds)
	 * a PlaylistStatus.STALE will be set and the method will return null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A playlist is only built when the loader ended neither cancelled nor failed;
				// otherwise null is returned, with ERROR_LOADING set for a failed load.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = now - loader.timestamp;
					// A negative age means loadedAt lies in the future, and that counts as stale
					// too. For example, with maxAgeMillis 86400000 and an age of 90000000, STALE
					// is set.
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						// cached playlist is older than the allowed maximum age
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {	
						playlist = loader.build(this);
					}
					// Reached only on the build path, since the stale branch has already returned.
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// FileNotFoundException extends IOException, so it has to be caught first to get
				// NOT_FOUND rather than ERROR_LOADING.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Updates and persists the PlaylistManager's "status" property
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor;
		if (prefs != null && (prefsEditor = prefs.edit()) != null) {
			prefsEditor.putString("STATUS", status.name());
			// commit writes synchronously, so the status is on disk before any broadcast that
			// follows.
			prefsEditor.commit();
		}
	}

	/**
	 * Reads the last-saved status of the PlaylistManager
	 * @return the PlaylistManager's last-saved status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Builds and sends an error broadcast carrying the current status
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio211715_PlaylistManager.ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Replaces the cached loaded Playlist
	 */
	static void setLoadedPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}

	/**
	 * Saves the given Playlist to a file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no playlist, goes straight to ERROR_SAVING with no save
		// attempt.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(Audio211715_PlaylistManager.ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				// An IOException falls through to the ERROR_SAVING path below.
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	public static String getActionPrefix() {
		return "com.belrelix.smhakem.Audio211715.PlaylistManager.";
	}

	/**
	 * @return true if the last-saved status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return true if the last-saved status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return true if the last-saved status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a running save is left to finish
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (Audio211715_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sends 0.
				long maxAgeMillis = intent.getLongExtra(Audio211715_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancel signal wins over a result, so a playlist loaded in the same pass
					// is dropped rather than cached.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Audio211715_PlaylistManager.ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is replaced only on success; on failure the previous
							// playlist is kept.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(Audio211715_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND, ERROR_LOADING or LOADING, the last when
						// the loader ended failed or cancelled.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Audio211715_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio211715_PlaylistManager.loadedPlaylist;
				Playlist newPlaylist = null;
				// An empty id, not null, so broadcastError still adds EXTRA_PLAYLIST_ID after a
				// failed expand.
				String playlistId = "";
				if (playlist != null) {
					playlistId = playlist.id;
					// A missing id defaults to 0, and getStringArray then throws
					// Resources.NotFoundException.
					int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename       = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						// A cancelled expand sends this one broadcast and ends here.
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files        = resources.getStringArray(filesResId);
								String[] titles       = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes   = resources.getStringArray(trackTypesResId);
								expander.fileRoot        = playlist.fileRoot;
								expander.titleRoot       = playlist.titleRoot;
								expander.descriptionRoot = playlist.descriptionRoot;
								expander.trackTypeRoot   = playlist.trackTypeRoot;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Returns early so a cancelled expand never replaces the loaded playlist or
					// saves it.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Audio211715_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is updated before the save so ACTION_SAVE requests queued
							// afterwards write the expanded playlist.
							loadedPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio211715_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio211715_PlaylistManager.getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (Audio211715_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancels the running task and also marks this instance, so any intents still queued
			// for it report cancelled.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The CANCEL intent is still passed to super and queued; onHandleIntent ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
