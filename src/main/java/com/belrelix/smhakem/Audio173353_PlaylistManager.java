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
 * An <code>IntentService</code> to load playlists from storage (and later save 
 * them back to storage).
 */
public class Audio173353_PlaylistManager extends IntentService {

	// For service intents
	private static final String ACTION_LOAD = "com.belrelix.smhakem.Audio173353.PlaylistManager.action.LOAD";
	/**
	 * A max age of 0 disables the staleness check, so this load accepts a stored playlist of any
	 * age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio173353_PlaylistManager.class); 
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		
		return intent;
	}
	private static final String ACTION_CANCEL = "com.belrelix.smhakem.Audio173353.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.belrelix.smhakem.Audio173353.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.belrelix.smhakem.Audio173353.PlaylistManager.action.SAVE";

	// Intent extras
	//  EXTRA_FILENAME: For storage
	static final String EXTRA_FILENAME          = "com.belrelix.smhakem.PlaylistManager.extra.FILENAME";
	//  EXTRA_FILES_RES_ID: Files string array res id for expanding
	static final String EXTRA_FILES_RES_ID      = "com.belrelix.smhakem.PlaylistManager.extra.FILES_RES_ID";
	//  EXTRA_TITLES_RES_ID: Titles string array res id for expanding
	static final String EXTRA_TITLES_RES_ID     = "com.belrelix.smhakem.PlaylistManager.extra.TITLES_RES_ID";
	//  EXTRA_DESCRIPTIONS_RES_ID: Descriptions string array res id for expanding
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrelix.smhakem.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	//  EXTRA_TRACK_TYPES_RES_ID: Track types string array res id for expanding
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrelix.smhakem.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	//  EXTRA_SAVE_AFTER_EXPANDING: Should we save after expanding?  We use filename in EXTRA_FILENAME for that
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrelix.smhakem.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	//  EXTRA_PLAYLIST_ID: Playlist id -- used to identify playlist after expanding
	static final String EXTRA_PLAYLIST_ID       = "com.belrelix.smhakem.PlaylistManager.extra.PLAYLIST_ID";
	//  EXTRA_STATUS: Status -- used when broadcasting error
	static final String EXTRA_STATUS            = "com.belrelix.smhakem.PlaylistManager.extra.STATUS";
	//  EXTRA_MAX_AGE_MILLISECS: Maximum age of playlist 
	static final String EXTRA_MAX_AGE_MILLISECS = "com.belrelix.smhakem.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Used when a load intent carries no max age extra.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // ms in 24 hours

	// Broadcast actions
	//  ACTION_PLAYLIST_LOADED: A playlist was loaded fresh from storage
	static final String ACTION_PLAYLIST_LOADED  = "com.belrelix.smhakem.Audio173353.PlaylistManager.broadcast.PLAYLIST_LOADED";

	//  ACTION_PLAYLIST_NOT_LOADED: A playlist was not loaded
	static final String ACTION_PLAYLIST_NOT_LOADED  = "com.belrelix.smhakem.Audio173353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	//  ACTION_PLAYLIST_EXPANDED: A playlist was expanded
	static final String ACTION_PLAYLIST_EXPANDED = "com.belrelix.smhakem.Audio173353.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	//  ACTION_PLAYLIST_SAVED: A playlist was saved
	static final String ACTION_PLAYLIST_SAVED = "com.belrelix.smhakem.Audio173353.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	//  ACTION_ERROR: Some sort of error happened (status can give the kind of error)
	static final String ACTION_ERROR         = "com.belrelix.smhakem.Audio173353.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The status is mirrored to shared preferences by setStatus so other components can read it
	 * through getStatus without binding to the service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static so the loaded or expanded playlist outlives this service instance; load and expand
	 * replace it, and save reads it.
	 */
	private static Playlist currentPlaylist;
	private static final String PREFERENCE_PREFIX = "com.belrelix.smhakem.Audio173353.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	
	private volatile boolean cancelled;
	
	/**
	 * Preference prefix to be used by other classes
	 * @return String identifying preferences
	 */
	public static String getPreferencePrefix() {
		return PREFERENCE_PREFIX + ".";
	}
	
	/**
	 * Get the current status of the playlist manager
	 * @param context
	 * @return the current status if available, otherwise UNKNOWN
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_PREFIX, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREFERENCE_STATUS)) {
				String statusName = settings.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws if the stored name is no longer a constant of PlaylistStatus.
				ret = PlaylistStatus.valueOf(statusName);
			}
		}
		return ret;
	}
	
	/**
	 * check if the playlist manager is expanding
	 * @param context
	 * @return true if is expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}
	
	/**
	 * check if the playlist manager is loading or expanding 
	 * @param context
	 * @return true if is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = getStatus(context);
		return PlaylistStatus.LOADING == stat || PlaylistStatus.EXPANDING == stat;
	}
	/**
	 * return true if service is growing (either saving or expanding)
	 * @param context caller's context
	 * @return true if either saving or expanding playlist; else false
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = getStatus(context);
		return PlaylistStatus.SAVING == stat || PlaylistStatus.EXPANDING == stat;
	}
	
	
	/**
	 * return the current (expanded, but unsaved (or saved but not yet expanded)) playlist
	 */
	static Playlist getCurrentPlaylist() {
		return Audio173353_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Audio173353_PlaylistManager() {
		super("Audio173353_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Attempt to load the playlist from the given file; sets preferences with status of load.
	 * @param filename filename
	 * @param maxAgeMillisecs if the stored playlist is older than this number of milliseconds,
	 * it is treated as stale and not returned; zero or less means no limit
	 * @return the playlist, or null if it wasn't loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// loader is stored in the field so onStartCommand and onDestroy can mark it cancelled
		// while loading is still in progress.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading does not add to the
				// age.
				long curTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without changing the status; a failed one sets
				// ERROR_LOADING.
				boolean incomplete = loader.isCancelled() || loader.hasFailed();
				if (! incomplete) {
					long age = curTime - loader.timestamp;
					// A negative age, where the timestamp lies in the future, counts as stale
					// unless no limit is set.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void setStatus(PlaylistStatus value) {
		this.status = value;
		SharedPreferences settings = getSharedPreferences(PREFERENCE_PREFIX, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefEditor = settings.edit();
			if (prefEditor != null) {
				prefEditor.putString(PREFERENCE_STATUS, value.name());
				// commit is synchronous, so a following getStatus sees the new value before any
				// broadcast goes out.
				prefEditor.commit();
			}
		}
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Null or empty input is reported as ERROR_SAVING, with no file access.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intnt = new Intent();
				intnt.setAction(Audio173353_PlaylistManager.ACTION_PLAYLIST_SAVED);
				intnt.addCategory(Intent.CATEGORY_DEFAULT);
				intnt.putExtra(Audio173353_PlaylistManager.EXTRA_FILENAME, filename);
				this.localBroadcastManager.sendBroadcast(intnt);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
		}
		
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled when the service is destroyed, so the file is still
		// written out.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			// cancel load if going on
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Send a broadcast to which the Activity that wants to know can register a Receiver.  The
	 * Intent will have extra values for playlist filename and current status.
	 * @param filename playlist filename, or null
	 * @param playlistId playlist id, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intnt = new Intent();
		intnt.setAction(Audio173353_PlaylistManager.ACTION_ERROR);
		intnt.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so setStatus must run before this method is called.
		intnt.putExtra(Audio173353_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			intnt.putExtra(Audio173353_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			intnt.putExtra(Audio173353_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		this.localBroadcastManager.sendBroadcast(intnt);
	}

	@Override
	protected void onHandleIntent(Intent intnt) {
		if (intnt != null) {
			final String action = intnt.getAction();
			// Load the playlist
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intnt.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intnt.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel wins over a successful load: the playlist is dropped and
					// CANCELLED_LOADING is broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intnt1 = new Intent();
							intnt1.setAction(Audio173353_PlaylistManager.ACTION_PLAYLIST_LOADED);
							intnt1.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast so receivers can
							// read it through getCurrentPlaylist.
							Audio173353_PlaylistManager.currentPlaylist = playlist;
							intnt1.putExtra(Audio173353_PlaylistManager.EXTRA_FILENAME, filename);
							intnt1.putExtra(Audio173353_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							this.localBroadcastManager.sendBroadcast(intnt1);
						}
					} else {
						Intent intnt1 = new Intent();
						intnt1.setAction(Audio173353_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
						intnt1.addCategory(Intent.CATEGORY_DEFAULT);
						intnt1.putExtra(Audio173353_PlaylistManager.EXTRA_STATUS, status.name());
						intnt1.putExtra(Audio173353_PlaylistManager.EXTRA_FILENAME, filename);
						this.localBroadcastManager.sendBroadcast(intnt1);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio173353_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					int filesResId = intnt.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intnt.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intnt.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intnt.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intnt.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the save flag set the save fails
					// inside savePlaylist as ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(filename) && intnt.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						// A cancelled expand sends this one broadcast and ends here.
						return;
					} else if (playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								// The resource ids default to 0 when the extra is absent, and
								// getStringArray throws on an invalid id.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.source = playlist.source;
								expander.creator = playlist.creator;
								expander.category = playlist.category;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					} if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent intnt1 = new Intent();
							intnt1.setAction(Audio173353_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							intnt1.addCategory(Intent.CATEGORY_DEFAULT);
							Audio173353_PlaylistManager.currentPlaylist = expandedPlaylist;
							intnt1.putExtra(Audio173353_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.localBroadcastManager.sendBroadcast(intnt1);
						}
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio173353_PlaylistManager.currentPlaylist, intnt.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}	
	}
	
	@Override
	public int onStartCommand(Intent intnt, int flags, int startId) {
		if (intnt != null && ACTION_CANCEL.equals(intnt.getAction())) {
			cancelled = true;
			if (expander != null) {
				expander.cancel();
			}
			if (loader != null) 
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			stopSelf();
		}
		return super.onStartCommand(intnt, flags, startId);
	}
}
