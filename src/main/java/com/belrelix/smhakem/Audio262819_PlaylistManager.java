/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * status field and in private shared preferences, so the static query methods can read progress
 * from any context without a reference to the service. The static currentPlaylist links the
 * actions: a successful load or expand replaces it, while expand and save read it, so those two
 * need an earlier load or a setCurrentPlaylist call. Cancel intents are handled in onStartCommand
 * on the main thread, which flags the live loader, the expander and the cancelled field that the
 * worker checks after its work.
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

public class Audio262819_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives one service instance; written by setCurrentPlaylist and by a
	 * successful load or expand, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * setStatus keeps it equal to the value stored in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and save, so a cancel intent or onDestroy acts on whichever loader
	 * the worker thread created last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created on the worker thread by an expand and cancelled from the main thread by
	 * onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent; onHandleIntent checks it after a load and before an expand starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Set in onCreate, so it exists before onHandleIntent first runs; its broadcasts stay inside
	 * this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

    /**
     * IntentService needs a no-argument constructor; the name given here names its worker thread.
     */
    public Audio262819_PlaylistManager() {
        super("Audio262819_PlaylistManager");
    }

    /**
     * Builds an intent that makes this service load the given playlist file,
     * whatever its age.
	 * 
	 * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(context, Audio262819_PlaylistManager.class);
        intent.setAction(AUDIO_262819_PLAYLIST_MANAGER_ACTION_LOAD);
        intent.putExtra(AUDIO_262819_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, which only runs for a
        // positive age; without this extra, onHandleIntent falls back to one day.
        intent.putExtra(AUDIO_262819_PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
	/**
	 * Reads file_name through a new PlaylistLoader and returns the built playlist, or null when
	 * the file is missing, the read fails, the load is cancelled or the file is too old; the
	 * status set here says which, and onHandleIntent copies it into its not-loaded broadcast.
	 */
	private Playlist loadPlaylist(String file_name, long max_age_millisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when reading
				// began.
				long t = System.currentTimeMillis();
				loader.load(this, file_name);
				// A cancelled load leaves the status as it is; a failed one sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check date on playlist and load if fresh enough

					long age = t - loader.timestamp;
					// Example: with a max age of 86,400,000 (one day) and a loader timestamp
					// 90,000,000 ms before t, age exceeds the limit, so the status is STALE and
					// null is returned. A negative age, from a timestamp later than t, also counts
					// as stale.
					if (max_age_millisecs > 0L && (age < 0L || age > max_age_millisecs)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.build(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist here, before onHandleIntent makes
						// it current and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first or the second catch would make it unreachable.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// TODO: Message to notify user
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Returns UNKNOWN until setStatus has stored a value. valueOf throws IllegalArgumentException
	 * for a stored string that is not a PlaylistStatus name, so only setStatus should write this
	 * key.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The file name and the "STATUS" key must match those used in setStatus.
		SharedPreferences savedValues = cw.getSharedPreferences(AUDIO_262819_PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
		if (savedValues != null && savedValues.contains("STATUS")) {
			result = PlaylistStatus.valueOf(savedValues.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Getter for constant prefix
	 */
	public static String getPrefix() {
		// The same text begins the action and broadcast names below, but not the extra names,
		// which use a different prefix.
		return "com.belrelix.smhakem.Audio262819.PlaylistManager.";
	}

    /**
     * Installs the playlist that later expand and save actions will use without loading any file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
		Audio262819_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Stays false unless the write and the saved broadcast both complete, so rejected input
		// and a failed write end in the same error path.
		boolean sent = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set before writing; onDestroy reads it and leaves the loader unflagged
			// while a save runs.
			this.setStatus(PlaylistStatus.SAVING);
			// The field is replaced so that a cancel intent or onDestroy reaches the loader doing
			// this save.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(AUDIO_262819_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(AUDIO_262819_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				sent = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (! sent) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			// The playlist id is not passed here, so error receivers get only the status and, when
			// present, the filename.
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Must run before broadcastError or the not-loaded broadcast, since both send the status
	 * field. commit writes synchronously, so a getStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		// Store the new status in shared preferences so any other service or activity can
		// know what this one is doing.
		SharedPreferences savedValues = this.getSharedPreferences(AUDIO_262819_PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
		if (savedValues != null) {
			SharedPreferences.Editor ed = savedValues.edit();
			if (ed != null) {
				ed.putString("STATUS", s.name());
				ed.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(AUDIO_262819_PLAYLIST_MANAGER_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Only the filename and id extras are optional; receivers must allow either to be missing
		// because null values are left out.
		intent.putExtra(AUDIO_262819_PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(AUDIO_262819_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(AUDIO_262819_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the static playlist, which may be null before any load, expand or
	 * setCurrentPlaylist.
	 */
	static Playlist getCurrentPlaylist() {
        return Audio262819_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work without a
	 * service reference; the answer is whatever setStatus stored last.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = getStatus(cw);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
      PlaylistStatus s = getStatus(cw);
      return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
  }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast in this class goes through this manager.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
	public void onDestroy() {
    	// While saving, the loader is not marked cancelled; otherwise a loader still loading or
    	// saving is flagged CANCELLED.
    	if (this.status != PlaylistStatus.SAVING && this.loader != null) {
    		if (this.loader.isLoading()
    				|| this.loader.isSaving()
    				) {
    			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	} 
    	
    	if (this.expander != null) {
    		// Only a running or pending expander is cancelled.
    		if (this.expander.isRunning() || this.expander.isPending()) {
    			this.expander.cancel();
    		}
    	}
    	
		super.onDestroy();
	}


	/**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
	 * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (AUDIO_262819_PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
            	// TODO Consider doing something with the old playlist notifications data.
            	this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(AUDIO_262819_PLAYLIST_MANAGER_EXTRA_FILENAME);
                // With no max-age extra the limit is LONG_DAY_MILLSECS, one day; createLoadIntent
                // passes 0 to accept any age.
                final long maxAge = intent.getLongExtra(AUDIO_262819_PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, LONG_DAY_MILLSECS);
                // A null or empty filename never reaches the loader; it ends with ERROR_LOADING
                // and an error broadcast.
                if (filename == null || "".equals(filename)) {
                	this.setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
                	Playlist p = loadPlaylist(filename, maxAge);
                	// Tested after the load returns, so a cancel that arrived during the load is
                	// reported as CANCELLED_LOADING instead of as a loaded or missing playlist.
                	if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                			|| (this.expander != null && this.expander.isCancelled())
                			) {
                		this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                	} else if (p != null) {
	                	// Broadcast the fact the new playlist is available
	                	if (p != null) {
		                	Intent mIntent = new Intent();
		                	mIntent.setAction(AUDIO_262819_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
		                	mIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		// TODO: Move this drop into reply to an Activity
		                	Audio262819_PlaylistManager.currentPlaylist = p; 
		                	mIntent.putExtra(AUDIO_262819_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		                	mIntent.putExtra(AUDIO_262819_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, p.id);
		                	broadcastManager.sendBroadcast(mIntent);
	                	}
                	}  else {
	                	// Playlist was not loaded. Broadcast this:
	                	Intent mIntent = new Intent();
	                	mIntent.setAction(AUDIO_262819_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
	                	mIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	// Carries the reason set in loadPlaylist: STALE, NOT_FOUND or
	                	// ERROR_LOADING. Example: one-day limit and a two-day-old file give STALE.
	                	mIntent.putExtra(AUDIO_262819_PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
	                	mIntent.putExtra(AUDIO_262819_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
	                	broadcastManager.sendBroadcast(mIntent);
                	}
                }
            } else if (AUDIO_262819_PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
            	// Expand builds a new playlist from the current one plus four string-array
            	// resources whose ids arrive as extras.
            	this.setStatus(PlaylistStatus.EXPANDING);
            	// Get a reference to the current playlist
            	Playlist origin = Audio262819_PlaylistManager.currentPlaylist; 
            	// Without a current playlist the request ends with ERROR_EXPANDING and an error
            	// broadcast carrying no id.
            	if (origin != null) {
            		Playlist result = null;
            		// Get filenames etc
            		String originId = origin.id;
            		// Each id defaults to 0 when its extra is absent; getStringArray below throws
            		// Resources.NotFoundException for an id that names no resource, and nothing
            		// here catches it.
            		int filesResId = intent.getIntExtra(AUDIO_262819_PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(AUDIO_262819_PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResId = intent.getIntExtra(AUDIO_262819_PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = intent.getIntExtra(AUDIO_262819_PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
            		String filename = intent.getStringExtra(AUDIO_262819_PLAYLIST_MANAGER_EXTRA_FILENAME);
            		// Saving happens only when the flag is true and the filename is not empty; a
            		// null filename passes this test, and savePlaylist then fails with
            		// ERROR_SAVING.
            		boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(AUDIO_262819_PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
            		// Checked before any resource is read, so a cancel that arrived earlier skips
            		// the whole expand.
            		if (cancelled) {
            			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, origin.id);
            			// A cancelled expand sends this one broadcast and ends here.
            			return;
            		} else if (origin != null) { 
            			Resources res = this.getResources();
            			if (res != null) {
	            			// Generate the playlist expander
	            			this.expander = new Playlist.PlaylistExpander(origin.id, origin.title);
	            			if (expander != null) {
		            			// Load the resource files needed for this operation.
								String[] files = res.getStringArray(filesResId);
		            			String[] titles = res.getStringArray(titlesResId);
		            			String[] descriptions = res.getStringArray(descriptionsResId);
		            			String[] trackTypes = res.getStringArray(trackTypesResId);
		            			// Set the basic information
		            			expander.kind = origin.pathKind;
		            			expander.suffix = origin.pathSuffix;
		            			expander.flags = origin.pathFlags;
		            			expander.count = origin.pathCount;
		            			// Expand the playlist
		            			result = expander.expand(files, titles, descriptions, trackTypes)
		            					.build();
	            			}
            			}
            		}
            		// The expander may have been cancelled during the expand process so check this before declaring success and sending out broadcasts.
            		if (this.expander != null && this.expander.isCancelled()) {
            			// Checked before success so a cancel during expand() is not reported as
            			// EXPANDED even if a result was built.
            			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, originId);
            		} else if (result != null) {
            			// Send intents about the loaded playlist
            			this.setStatus(PlaylistStatus.EXPANDED);
            			// AudioService is told before the broadcast and before the current
            			// playlist is replaced.
            			AudioService.onPlaylistExpanded(result);
            			if (result != null) {
	            			Intent mIntent = new Intent();
	                		mIntent.setAction(AUDIO_262819_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
	                		mIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			// TODO: Move this drop into reply from Activity
	                		Audio262819_PlaylistManager.currentPlaylist = result; 
	                		mIntent.putExtra(AUDIO_262819_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, result.id);
	                		broadcastManager.sendBroadcast(mIntent);
            			}
            			// Save the playlist if requested
            			if (saveAfterExpanding) {
            				// Runs on the same worker thread after the expanded broadcast, so the
            				// status moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
            				this.savePlaylist(result, filename);
            			}
            		} else {
            			// Reached when no result was built and nothing was cancelled, for example
            			// when getResources returned null.
            			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, originId);
            		}
            	} else {
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (AUDIO_262819_PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
            	// Saves whatever playlist is current; savePlaylist sets SAVING again and handles a
            	// null playlist or filename as an error.
            	this.setStatus(PlaylistStatus.SAVING);
            	Playlist p = Audio262819_PlaylistManager.currentPlaylist;
            	String filename = intent.getStringExtra(AUDIO_262819_PLAYLIST_MANAGER_EXTRA_FILENAME);
            	savePlaylist(p, filename);
            } else if (AUDIO_262819_PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }


    /**
	 * @see android.app.Service#onStartCommand(Intent, int, int)
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the running loader and expander at once instead of waiting behind them. The cancel
        // intent is still passed to super, so it is queued and later reaches onHandleIntent, which
        // ignores it.
        if (intent != null) {
        	// A cancel request stops anything we're doing and shuts this service down.
            final String action = intent.getAction();
            if (AUDIO_262819_PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
            	this.cancelled = true;
            	if (this.loader != null) {
            		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (this.expander != null) {
            		this.expander.cancel();
            	}
            	// Stopping leads to onDestroy, which cancels anything still loading, saving or
            	// expanding.
            	this.stopSelf();
            }
        }
    	return super.onStartCommand(intent, flags, startId);

    }
	

	public static final String AUDIO_262819_PLAYLIST_MANAGER_ACTION_LOAD = "com.belrelix.smhakem.Audio262819.PlaylistManager.action.LOAD";
	public static final String AUDIO_262819_PLAYLIST_MANAGER_ACTION_SAVE = "com.belrelix.smhakem.Audio262819.PlaylistManager.action.SAVE";
	public static final String AUDIO_262819_PLAYLIST_MANAGER_ACTION_EXPAND = "com.belrelix.smhakem.Audio262819.PlaylistManager.action.EXPAND";
	public static final String AUDIO_262819_PLAYLIST_MANAGER_ACTION_CANCEL = "com.belrelix.smhakem.Audio262819.PlaylistManager.action.CANCEL";
    // Intent Extras for all Actions
    public static final String AUDIO_262819_PLAYLIST_MANAGER_EXTRA_FILENAME = "com.belrelix.smhakem.PlaylistManager.extra.FILENAME";
    public static final String AUDIO_262819_PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.belrelix.smhakem.PlaylistManager.extra.FILES_RES_ID";
    public static final String AUDIO_262819_PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.belrelix.smhakem.PlaylistManager.extra.TITLES_RES_ID";
    public static final String AUDIO_262819_PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.belrelix.smhakem.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String AUDIO_262819_PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.belrelix.smhakem.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String AUDIO_262819_PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.belrelix.smhakem.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String AUDIO_262819_PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.belrelix.smhakem.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String AUDIO_262819_PLAYLIST_MANAGER_EXTRA_STATUS = "com.belrelix.smhakem.PlaylistManager.extra.STATUS";
    public static final String AUDIO_262819_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.belrelix.smhakem.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Name of the preferences file that setStatus writes and getStatus reads.
     */
    public static final String AUDIO_262819_PLAYLIST_MANAGER_NAME = "com.belrelix.smhakem.Audio262819.PlaylistManager";
    private static final String AUDIO_262819_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.belrelix.smhakem.Audio262819.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String AUDIO_262819_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.belrelix.smhakem.Audio262819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String AUDIO_262819_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.belrelix.smhakem.Audio262819.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String AUDIO_262819_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.belrelix.smhakem.Audio262819.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String AUDIO_262819_PLAYLIST_MANAGER_BROADCAST_ERROR = "com.belrelix.smhakem.Audio262819.PlaylistManager.broadcast.ERROR";
    
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the default max age for a load.
     */
    private static final long LONG_DAY_MILLSECS = 86400000L;
	
}
