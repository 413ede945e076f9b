/*
 * Runs playlist work on an IntentService worker thread: a load request reads a playlist file and
 * checks its age, an expand request rebuilds the current playlist from string-array resources, and
 * a save request writes the current playlist to a file. Each step records a PlaylistStatus both in
 * a volatile field and in private shared preferences, so the static helpers can read progress from
 * any Context. Each step reports its outcome through local broadcasts. The loaded or expanded
 * playlist is kept in a static field that later expand and save requests start from, so those
 * requests depend on an earlier load or setCurrentPlaylist call. Cancel requests are handled in
 * onStartCommand on the main thread, which stops the loader or expander while the worker is busy.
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

public class Audio173357_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.belrelix.smhakem.Audio173357.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.belrelix.smhakem.Audio173357.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.belrelix.smhakem.Audio173357.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.belrelix.smhakem.Audio173357.PlaylistManager.action.SAVE";
	
	private static final String PREFS_NAME = "com.belrelix.smhakem.Audio173357.PlaylistManager";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.belrelix.smhakem.Audio173357.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.belrelix.smhakem.Audio173357.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.belrelix.smhakem.Audio173357.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// broadcast intents with these actions when loading/expanding/saving playlist (or attempts fail/cancelled)
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belrelix.smhakem.Audio173357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.belrelix.smhakem.Audio173357.PlaylistManager.broadcast.ERROR";

	/**
	 * Keys for the extras of request intents and result broadcasts; EXTRA_STATUS carries a
	 * PlaylistStatus name.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.belrelix.smhakem.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.belrelix.smhakem.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.belrelix.smhakem.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.belrelix.smhakem.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrelix.smhakem.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrelix.smhakem.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrelix.smhakem.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.belrelix.smhakem.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.belrelix.smhakem.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
	 * volatile; the static getters read the copy kept in shared preferences instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The loader and expander the worker is using; onStartCommand and onDestroy cancel them from
	 * the main thread, so they are volatile, and savePlaylist also replaces loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request in onStartCommand and checked by onHandleIntent between steps.
	 */
	private volatile boolean cancelled;
	/**
	 * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
	 * below has a manager.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives a service instance; expand and save start from it, and a
	 * successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;

    public Audio173357_PlaylistManager()
    {
        super("Audio173357_PlaylistManager");
    }

	// convenience method for creating a playlist loading intent
	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
		// however old it is; without this extra, onHandleIntent would use one day instead.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio173357_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

    /**
     * Returns the built playlist, or null when the file is missing, unreadable, cancelled or too
     * old; the reason is left in status for the broadcast onHandleIntent sends.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
    	Playlist playlist = null;

    	if ((this.loader = new Playlist.PlaylistLoader()) == null)
    		return playlist;

    	try
    	{
    		// The time is taken before loading, so age is measured up to the start of the load,
    		// not its end.
    		final long now = System.currentTimeMillis();

    		loader.load(this, fileName);

    		if (!loader.isCancelled() && !loader.hasFailed())
    		{
	    		long age = now - loader.timestamp;

	    		// A max age of 0 or less skips the check, and a timestamp in the future (negative
	    		// age) also counts as stale. Example: max age 86400000 with a file timestamp
	    		// 90000000 ms before now gives age 90000000, which is larger, so STALE is set and
	    		// null returned.
	    		if (maxAge > 0L && (age < 0L || age > maxAge))
	    		{
					setStatus(PlaylistStatus.STALE);
	    		}
	    		else
	    		{
	        		playlist = loader.build(this);
	                setStatus(PlaylistStatus.FRESH);
	        		// AudioService hears about the new playlist before onHandleIntent sends the
	        		// loaded broadcast.
	        		AudioService.onPlaylistLoaded(playlist);
	    		}
    		}
    		else if (loader.hasFailed())
    			setStatus(PlaylistStatus.ERROR_LOADING);
    	}
    	catch (FileNotFoundException ex)
    	{
    		setStatus(PlaylistStatus.NOT_FOUND);
    	}
    	catch (IOException ex)
    	{
    		ex.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
    	}

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus rather than the instance field, so any Context can
     * ask even when no service instance is running; with no stored value it answers UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper cw)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

    	return status;
    }

	public static String getPrefsName()
	{
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	/**
	 * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
	 * broadcast; on success SAVED is set before the PLAYLIST_SAVED broadcast, which carries the
	 * file name.
	 */
	private void savePlaylist(Playlist p, String fileName)
	{
		if (p == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The saving loader becomes this.loader, so a cancel request can reach it, while onDestroy
		// leaves it running as long as the status is SAVING.
		if ((this.loader = new Playlist.PlaylistLoader(p)) == null)
			return;

		try
		{
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();

			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes synchronously, so once a broadcast goes out, getStatus in another component
	 * already reads the new value. broadcastError copies the status into its intent, so callers
	 * must set the status first.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences sharedPrefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (sharedPrefs != null)
		{
			SharedPreferences.Editor ed = sharedPrefs.edit();

			if (ed != null)
			{
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Either argument may be null and is then left out of the intent; receivers learn the cause
	 * from the status extra.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null)
        	broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save already under way is not cancelled when the service is destroyed, so it can
		// finish; a load or an expansion in progress is stopped.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent)
    {
    	if (intent == null)
    		return;

    	// Intents arrive here one at a time on the worker thread, in the order they were started.
    	final String action = intent.getAction();
		
		String fileName;
		Playlist playlist = null;
		long roughMaxAgeMillisecs = 0L;

    	if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

    		fileName = intent.getStringExtra(EXTRA_FILENAME);
    		// Defaults to 86400000 ms, one day, when the intent has no max-age extra;
    		// createLoadIntent always sets 0.
    		roughMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
    		
			if (fileName == null || "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
    		
    		playlist = loadPlaylist(fileName, roughMaxAgeMillisecs);
    		
			// Checked before the null test, so a cancelled load reports CANCELLED_LOADING rather
			// than the not-loaded broadcast.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
    	
    		// The not-loaded broadcast carries the status loadPlaylist left, such as STALE,
    		// NOT_FOUND or ERROR_LOADING.
    		if (playlist == null)
    		{
    			Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    			broadcastManager.sendBroadcast(broadcastIntent);
    			
    			return;
    		}
    		
			if (playlist != null)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is replaced before the broadcast, so receivers calling
				// getCurrentPlaylist get the new playlist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			
			return;
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			playlist = null;
			// Expansion starts from the playlist of an earlier load or setCurrentPlaylist call;
			// without one it fails with ERROR_EXPANDING.
			Playlist basicPlaylist = currentPlaylist;
			
			if (basicPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);					
				return;
			}
			
			String playlistId = basicPlaylist.id;
			boolean saveAfterExpanding = false;
			
			// The four ids name string-array resources that are read below, one for each expander
			// argument.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			fileName = intent.getStringExtra(EXTRA_FILENAME);
			
			// Only an empty name turns saving off here; a null name still reads the flag, and
			// savePlaylist then rejects it with ERROR_SAVING.
			if (!("".equals(fileName)))
				saveAfterExpanding =
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				// A cancelled expand sends this one broadcast and ends here.
				return;
			}
			else
			{
				if (basicPlaylist != null)
				{
					Resources res = this.getResources();
					
					if (res != null)
					{
						// The expander takes id and title in its constructor, and the other header
						// fields are copied across, so the expanded playlist keeps the
						// description, creation time, version and expiry days of the basic one.
						this.expander = new Playlist.PlaylistExpander(basicPlaylist.id, basicPlaylist.title);
						
						if (expander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							this.expander.description = basicPlaylist.description;
							this.expander.created = basicPlaylist.created;
							this.expander.version = basicPlaylist.version;
							this.expander.expiryDays = basicPlaylist.expiryDays;

							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
    		
			// A cancel that arrives while expanding is seen here, after expand returns, and wins
			// over whatever playlist was built.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
    	
    		if (playlist != null)
    		{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist first; then currentPlaylist is swapped
				// and the EXPANDED broadcast sent.
				AudioService.onPlaylistExpanded(playlist);
        		
        		if (playlist != null)
        		{
        			Intent broadcastIntent = new Intent();
        			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			currentPlaylist = playlist;
        			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        			broadcastManager.sendBroadcast(broadcastIntent);
        		}
    		}
    		else
    		{
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, playlistId);
    			return;
    		}
    		
    		// Saving comes after the EXPANDED broadcast, so receivers see EXPANDED before SAVED or
    		// a save error.
    		if (saveAfterExpanding)
    			savePlaylist(playlist, fileName);
    		
			return;
		}
		else if (ACTION_SAVE.equals(action))
		{
			// savePlaylist sets SAVING again and reports a missing playlist or file name as
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			
			return;
		}
		else if (ACTION_CANCEL.equals(action))
		{
			return;
    	}
    }

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
	 * expander while the worker is still busy with an earlier intent, instead of waiting behind
	 * it; stopSelf then ends the service, and onDestroy cancels anything still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
