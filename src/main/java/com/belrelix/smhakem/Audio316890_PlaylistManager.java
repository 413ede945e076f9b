/*
 * Runs playlist work one request at a time on the intent service's worker thread. Load intents
 * read a playlist file and check its age. Expand intents build a fuller playlist from four
 * resource string arrays, and save intents write the current playlist to a file. The loaded or
 * expanded playlist is kept in a static field, and each step records its status in a volatile
 * field and in private shared preferences, where the static status checks read it. Results go out
 * as local broadcasts, and cancel intents are caught in onStartCommand, which sets a flag and
 * cancels the running loader or expander.
 */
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

public class Audio316890_PlaylistManager extends IntentService {

	/**
	 * Used as the shared-preferences file name and, with a dot appended, as the prefix that
	 * getActionPrefix returns.
	 */
	private static final String PACKAGE_NAME = "com.belrelix.smhakem.Audio316890.PlaylistManager";

	/**
	 * Static, so the playlist outlives any one service instance and can be read through
	 * getCurrentPlaylist; it is replaced after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads and writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a cancel intent; the load and expand branches test it after their work returns.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;


	public Audio316890_PlaylistManager() {

		super("Audio316890_PlaylistManager");
	}


	// builds an intent that asks this service to load the given playlist file
	static Intent createLoadIntent(Context context, String fileKey) {

		Intent intent = new Intent("com.belrelix.smhakem.Audio316890.PlaylistManager.action.LOAD", null, context,
				Audio316890_PlaylistManager.class);
		intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.FILENAME", fileKey);
		// a max age of 0 disables the age check:
		intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	// loads the playlist file; returns null when it is stale, missing or could not be read
	private Playlist loadPlaylist(String fileName, long fileMaxAgeMilliSecs) {

		// The loader is stored in the shared field so onStartCommand and onDestroy can mark it
		// cancelled while it is still reading.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The clock is read before loading, so the time spent reading does not count
				// toward the file's age.
				long rightNow = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				if (playlistFile.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistFile.isCancelled() || playlistFile.hasFailed())
					return null;
				long fileAge = rightNow - playlistFile.timestamp;
				// With the one-day default of 86400000 ms, a file stamped 90000000 ms before
				// rightNow is stale. A negative age, from a timestamp later than rightNow, is also
				// stale, and a max age of 0 or less skips the check.
				if (fileMaxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > fileMaxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					Playlist plist = playlistFile.build(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service gets the playlist here, before onHandleIntent stores it in
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(plist);
					return plist;
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}


	// reads the last status stored in the shared preferences
	static PlaylistStatus readStatus(ContextWrapper context) {

		// Falls back to UNKNOWN when no status has been stored yet.
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
				.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				// The stored string is an enum name written by setStatus, so valueOf maps it back.
				retVal = PlaylistStatus.valueOf(statusName);
			}
		}
		return retVal;
	}


	public static String getActionPrefix() {

		return PACKAGE_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist plist) {

		currentPlaylist = plist;
	}


	private void savePlaylist(Playlist playlist, String filename) {

		// With no playlist, or with a null or empty file name, nothing is written, and the error
		// broadcast carries only the file name, if there is one.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader wraps the playlist and is stored in the shared field, so a cancel can reach
		// it during the write.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null)
			return;
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			{
				// The saved broadcast carries the file name so listeners can tell which save
				// finished.
				Intent complete = new Intent();
				complete.setAction("com.belrelix.smhakem.Audio316890.PlaylistManager.broadcast.PLAYLIST_SAVED");
				complete.addCategory(Intent.CATEGORY_DEFAULT);
				complete.putExtra("com.belrelix.smhakem.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(complete);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * The field feeds the STATUS extra of later broadcasts. commit writes synchronously, so a
	 * readStatus call from elsewhere right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}


	/**
	 * The STATUS extra is taken from the status field, so callers set the status first. The file
	 * name and playlist id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistCode) {

		Intent complete = new Intent();
		complete.setAction("com.belrelix.smhakem.Audio316890.PlaylistManager.broadcast.ERROR");
		complete.addCategory(Intent.CATEGORY_DEFAULT);
		complete.putExtra("com.belrelix.smhakem.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			complete.putExtra("com.belrelix.smhakem.PlaylistManager.extra.FILENAME", filename);
		if (playlistCode != null)
			complete.putExtra("com.belrelix.smhakem.PlaylistManager.extra.PLAYLIST_ID", playlistCode);
		broadcaster.sendBroadcast(complete);
	}


	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	/**
	 * These checks read the stored status, not the field, so they can be called without a service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper ctx) {

		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {

		PlaylistStatus current = readStatus(ctx);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {

		PlaylistStatus current = readStatus(ctx);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {

		super.onCreate();
		// Set here because onHandleIntent, which sends every broadcast, runs only after onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {

		// A loader that is still loading or saving is marked cancelled, except while the status
		// field is SAVING.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isLoading() || playlistFile.isSaving())
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// An expander that is running or still pending is cancelled before the service goes away.
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.belrelix.smhakem.Audio316890.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the file name is checked, so status readers see the
				// request even when it fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent
						.getStringExtra("com.belrelix.smhakem.PlaylistManager.extra.FILENAME");
				// default max age: one day
				final long maxAgeMilliSecs = intent.getLongExtra(
						"com.belrelix.smhakem.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist plist = loadPlaylist(fileName, maxAgeMilliSecs);
				// Cancellation is checked after the load, so a cancel that arrives during loading
				// gives CANCELLED_LOADING and an error broadcast, even if a playlist was built.
				if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (plist != null) { // success:
					if (plist != null) {
						Intent complete = new Intent();
						complete.setAction("com.belrelix.smhakem.Audio316890.PlaylistManager.broadcast.PLAYLIST_LOADED");
						complete.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on success, so a failed load keeps the
						// earlier playlist.
						currentPlaylist = plist;
						complete.putExtra("com.belrelix.smhakem.PlaylistManager.extra.FILENAME", fileName);
						complete.putExtra("com.belrelix.smhakem.PlaylistManager.extra.PLAYLIST_ID", plist.id);
						broadcaster.sendBroadcast(complete);
					}
				} else { // failure:
					Intent complete = new Intent();
					complete.setAction("com.belrelix.smhakem.Audio316890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					complete.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS tells why loading failed, such as STALE, NOT_FOUND or ERROR_LOADING,
					// as set in loadPlaylist.
					complete.putExtra("com.belrelix.smhakem.PlaylistManager.extra.STATUS", status.name());
					complete.putExtra("com.belrelix.smhakem.PlaylistManager.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(complete);
				}
			} else if ("com.belrelix.smhakem.Audio316890.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the current playlist; without one, the branch ends in
				// ERROR_EXPANDING with no ids in the broadcast.
				Playlist playlist = currentPlaylist;
				String playlistID = null;
				if (playlist != null) {
					playlistID = playlist.id;
					// Each resource id defaults to 0 when the extra is missing and is passed
					// unchanged to getStringArray.
					final int filesArrayID = intent.getIntExtra(
							"com.belrelix.smhakem.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayID = intent.getIntExtra(
							"com.belrelix.smhakem.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayID = intent.getIntExtra(
							"com.belrelix.smhakem.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackCodesArrayID = intent.getIntExtra(
							"com.belrelix.smhakem.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					Resources resources;
					String[] mediaFiles;
					String[] trackTitles;
					String[] trackDescriptions;
					String[] trackCodes;
					String saveAsFileName = intent
							.getStringExtra("com.belrelix.smhakem.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a file name that is not empty. A null name passes
					// this test, and savePlaylist then reports it as a save error.
					boolean saveAfterExpanding = !"".equals(saveAsFileName)
							&& intent.getBooleanExtra(
							"com.belrelix.smhakem.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						// A cancelled expand sends this one broadcast and ends here.
						return;
					} else if (playlist != null
							&& (resources = getResources()) != null) {
						// The expander is stored in the shared field so a cancel can reach it. It
						// takes the current playlist's id, title and other metadata.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id,
								playlist.title);
						if (playlistExpander != null) {
							mediaFiles = resources.getStringArray(filesArrayID);
							trackTitles = resources.getStringArray(titlesArrayID);
							trackDescriptions = resources
									.getStringArray(descriptionsArrayID);
							trackCodes = resources.getStringArray(trackCodesArrayID);
							playlistExpander.displayTitle = playlist.displayTitle;
							playlistExpander.description = playlist.description;
							playlistExpander.subtitle = playlist.subtitle;
							playlistExpander.imageName = playlist.imageName;
							expandedPlaylist = playlistExpander.expand(mediaFiles, trackTitles,
									trackDescriptions, trackCodes).build();
						}
					}
					// A cancel during expansion overrides any result, and currentPlaylist is left
					// unchanged.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}
					{
						if (expandedPlaylist != null) { // success:
							setStatus(PlaylistStatus.EXPANDED);
							// The service is told before currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent complete = new Intent();
								complete.setAction("com.belrelix.smhakem.Audio316890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								complete.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								complete.putExtra(
										"com.belrelix.smhakem.PlaylistManager.extra.PLAYLIST_ID",
										expandedPlaylist.id);
								broadcaster.sendBroadcast(complete);
							}
							// The save runs after the expanded broadcast, so listeners get
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save error.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, saveAsFileName);
							}

						} else { // failure:
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				} else { // failure:
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.belrelix.smhakem.Audio316890.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again when its arguments are valid, or ERROR_SAVING
				// when they are not.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.belrelix.smhakem.PlaylistManager.extra.FILENAME"));
			} else if ("com.belrelix.smhakem.Audio316890.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}

	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			if ("com.belrelix.smhakem.Audio316890.PlaylistManager.action.CANCEL".equals(action)) {
				// Runs on the main thread as soon as the intent arrives, so work already running
				// on the worker thread can see the flag without waiting for the queue.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf asks the service to stop, which leads to onDestroy. The cancel intent
				// is still passed to super, which queues it for onHandleIntent, where the CANCEL
				// branch does nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
