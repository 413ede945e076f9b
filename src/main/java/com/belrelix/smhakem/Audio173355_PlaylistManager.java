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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio173355_PlaylistManager extends IntentService {

	/**
	 * Accessor for the prefix shared by the intent actions and broadcasts of
	 * this service.
	 * @return a string value that should be used as a prefix.
	 */
	public static String getPrefix() {
		return "com.belrelix.smhakem.Audio173355.PlaylistManager.";
	}

	/** Name of the {@link SharedPreferences} file holding the current status. */
	private static final String PREFS_NAME = "com.belrelix.smhakem.Audio173355.PlaylistManager";

	private static final String ACTION_LOAD = "com.belrelix.smhakem.Audio173355.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.belrelix.smhakem.Audio173355.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.belrelix.smhakem.Audio173355.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.belrelix.smhakem.Audio173355.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_ERROR = "com.belrelix.smhakem.Audio173355.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.belrelix.smhakem.Audio173355.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.belrelix.smhakem.Audio173355.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belrelix.smhakem.Audio173355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.belrelix.smhakem.Audio173355.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "com.belrelix.smhakem.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.belrelix.smhakem.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.belrelix.smhakem.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.belrelix.smhakem.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrelix.smhakem.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrelix.smhakem.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.belrelix.smhakem.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.belrelix.smhakem.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrelix.smhakem.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Builds an intent that asks this service to load the playlist stored in
	 * the given file, without any limit on its age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent  intent  = new Intent(ACTION_LOAD, null, context, Audio173355_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist; leaving the extra out would instead apply
		// the one-day default in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The {@link Playlist.PlaylistLoader} in-use while {@link Audio173355_PlaylistManager}
	 * is running.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The {@link Playlist.PlaylistExpander} in-use while
	 * {@link Audio173355_PlaylistManager} is running.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Whether any async task started by {@link #onStartCommand(Intent, int, int)}
	 * was cancelled.
	 */
	private volatile boolean cancelled;

	/** The playlist most recently loaded or expanded. */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio173355_PlaylistManager() {
		super("Audio173355_PlaylistManager");
	}

	/**
	 * Loads a playlist from a given file, checks its age, and takes any follow-up actions.
	 * 
	 * @param filename filename of the playlist to be loaded
	 * @param maxAgeMillis maximum age of the playlist in milliseconds
	 * @return the {@link Playlist} that was loaded successfully, or null otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long  now     = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					return playlist;
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Age is measured from the moment before open, so time spent opening the file is
				// not counted; e.g. now 10000, timestamp 4000 gives an age of 6000 ms.
				long  age     = now - loader.timestamp;
				// A max age of zero or less turns the age check off. A timestamp in the future
				// (negative age) also counts as stale, so a clock skew cannot keep a playlist
				// fresh forever.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					// Playlist is stale
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.build(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gets the current status of any background tasks running in this 
	 * {@link Audio173355_PlaylistManager} instance.
	 * @return the current status
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null &&
			prefs.contains("STATUS")) {
			String string = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws if the stored name is no longer an enum constant.
			return PlaylistStatus.valueOf(string);
		}
		return status;
	}

	/**
	 * Returns whether a playlist is being expanded
	 *
	 * @param cw context accessor (required for working with SharedPreferences)
	 * @return true if expanding a playlist, otherwise false
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether a playlist is loading or expanding
	 *
	 * @param cw context accessor (required for working with SharedPreferences)
	 * @return true if loading or expanding a playlist, false otherwise
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether a playlist is saving or expanding
	 *
	 * @param cw context accessor (required for working with SharedPreferences)
	 * @return true if saving or expanding a playlist, false otherwise
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not cut off partway; only reads and
		// writes of other tasks are cancelled.
		if (!(status == PlaylistStatus.SAVING) &&
			loader != null &&
			(loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Stores the updated state of this {@link Audio173355_PlaylistManager} for
	 * later reference by this {@link Audio173355_PlaylistManager} instance.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts the current status as an error.
	 *
	 * @param filename file involved, or null
	 * @param playlistId id of the playlist involved, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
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

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a {@link Playlist} to the given file and broadcasts the result.
	 * @param playlist playlist to save
	 * @param filename name of the target file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null ||
			filename == null ||
			"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action == null) {
				return;
			}
			switch (action) {
				case ACTION_LOAD:
					setStatus(PlaylistStatus.LOADING);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The default of 86,400,000 ms (one day) applies only when the intent has no
					// max-age extra.
					final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);
					if (filename == null ||
							"".equals(filename)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
						break;
					}
					final Playlist playlist;
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the null check so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						break;
					}
					// On stale, missing or unreadable files the broadcast carries the status set
					// by loadPlaylist, so receivers can tell the cause.
					if (playlist == null) {
						// Playlist could not be loaded
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
						break;
					}
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static current playlist is shared with getCurrentPlaylist and is
						// what ACTION_EXPAND and ACTION_SAVE work on.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					break;
				case ACTION_EXPAND:
					setStatus(PlaylistStatus.EXPANDING);
					Playlist playlist2 = getCurrentPlaylist();
					if (playlist2 == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, (String) null);
						break;
					}
					final String playlistId = playlist2.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename2 = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the empty-string check, so saving is left to
					// savePlaylist, which rejects it and broadcasts ERROR_SAVING.
					final boolean doSave = (!"".equals(filename2) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					final Playlist newPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlist2.id);
						// A cancelled expand sends this one broadcast and ends here.
						break;
					} else if (playlist2 == null) {
						newPlaylist = null;
					} else {
						Resources res = getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(playlist2.id, playlist2.title);
							if (this.expander != null) {
								// A resource id of 0 from a missing extra makes getStringArray
								// throw, so all four ids must be supplied.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								this.expander.description = playlist2.description;
								this.expander.artwork = playlist2.artwork;
								this.expander.author = playlist2.author;
								this.expander.category = playlist2.category;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								newPlaylist = null;
							}
						} else {
							newPlaylist = null;
						}
					}
					// The expander's own flag catches a cancel that arrived during expand, after
					// the earlier check of cancelled.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
						break;
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						// Saving uses the expanded playlist, not the one it was built from, and
						// only after EXPANDED has been broadcast.
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Expanding failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
						break;
					}
					if (doSave) {
						savePlaylist(newPlaylist, filename2);
					}
					break;
				case ACTION_SAVE:
					// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
					// playlist or filename.
					setStatus(PlaylistStatus.SAVING);
					final Playlist playlist3 = currentPlaylist;
					final String filename3 = intent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(playlist3, filename3);
					break;
				case ACTION_CANCEL:
					break;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel is handled here rather than in onHandleIntent because that runs on the
				// worker thread, one intent at a time, and would only see the cancel after the
				// running load or expansion had finished.
				cancelled = true;
				if (loader != null) {
					// These flags are set from the main thread while the worker thread may be
					// reading them, which is why loader, expander and cancelled are volatile.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still queued; its case in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
