package com.belrelix.smhakem;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The audio activity.
 */
public class Audio262819
   extends AndromoActivity
   implements View.OnClickListener,
      TrackListAdapter.ItemClickListener,
      TrackListAdapter.ItemContextListener
{
   /**
    * Managed dialog ids for showDialog. Showing DIALOG_FETCHING_TRACK_INFO is what starts a lookup
    * in onPrepareDialog, and the lookup's result is shown in DIALOG_SHOW_TRACK_INFO.
    */
   private static final int DIALOG_FETCHING_TRACK_INFO = 3;
   private static final int DIALOG_SHOW_TRACK_INFO = 2;

   /**
    * Returned as the analytics activity type. getEventKey lower-cases it and appends "_event",
    * giving "audio_event".
    */
   private static final String FLURRY_PREFIX = "Audio";
   /**
    * File name sent with every load, save and expand request, so the manager reads and writes the
    * same stored playlist.
    */
   private final String PLAYLIST_STORAGE_FILENAME = "Audio262819_playlist.json";
   /**
    * Name of the shared preferences file from getAppPreferences, which keeps the PLAYLIST_MODE and
    * REPEAT_MODE strings. The three keys below go to getPreferences(MODE_PRIVATE) instead, which
    * is a separate file private to this activity.
    */
   private static final String PREFERENCES_TAG = "com.belrelix.smhakem.AudioActivity";
   /**
    * Written by savePlaybackState, with the playlist's playbackState stored by enum name.
    * refreshPlaylistView reads PREF_LIST_INDEX back to restore the scroll position.
    */
   private static final String PREF_PLAYER_STATE = "playerState";
   private static final String PREF_LIST_INDEX = "listIndex";
   private static final String PREF_CURRENT_TRACK = "currentTrack";

   /**
    * Storage-permission request codes, also kept in permissionRequestCode.
    * setRingtoneWithPermission and onRequestPermissionsResult map them to
    * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
    */
   private static final int REQUEST_PERMISSION_RINGTONE = 1;
   private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
   private static final int REQUEST_PERMISSION_ALARM = 3;
   /**
    * Request code for the system write-settings screen. When the activity comes back with the
    * permission granted, onActivityResult retries the remembered sound request.
    */
   private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

   private static boolean debugEnabled = true;

   /**
    * Address for which no metadata lookup is started: isNewHtml returns false for it, so the
    * fetching dialog then shows only the title and description. It survives recreation under the
    * "LastBad7Html" bundle key.
    */
   volatile String lastBadHtml;
   /**
    * Rotation recorded in onCreate; it stays -1 when no default display is returned.
    */
   private int displayRotation = -1;

   /**
    * The running track-info lookup. The progress dialog's cancel listener and onDestroy cancel it,
    * and showTrackInfo and clearTrackInfo clear it when a lookup ends.
    */
   CacheSyncTaskHolder pendingTask;

   /**
    * When true, onServiceConnected and refreshPlaylistView start track 0. onCreate resets it to
    * false, and every start of playback through those two paths clears it.
    */
   private boolean startPlaybackPending;
   /**
    * True when the resource arrays describe a playlist that needs expanding. It decides whether
    * onStop saves the playlist and whether onRestart reloads or re-expands it, and it is kept in
    * the saved state.
    */
   private boolean playlistExpandable;

   /**
    * One checker shared by all instances, used for the "material" parent check.
    */
   private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

   /**
    * -1 until onCreate sets the default from AppUtils. It is passed to AppUtils.getDisplayName
    * when share text falls back to a generic message.
    */
   int accentColor = -1;
   private int toolbarColor;

   /**
    * The pair records which sound type and which track a request is for while dialogs, the
    * settings screen and permission prompts are pending. -1 in either field means nothing is
    * pending, and each final outcome resets both.
    */
   private int permissionRequestCode = -1;   // try to remember pending permissions request
   private int permissionTrackIndex = -1;

   // player
   private boolean cacheBound;
   /**
    * Both services are taken from their binders in the connection callbacks and are null until
    * then. audioService is not cleared on disconnect or in onStop, only in onDestroy.
    */
   private AudioCacheService audioCacheService;
   private AudioService audioService;
   protected RecyclerView playlistView;
   protected LinearLayoutManager layoutManager;
   /**
    * The activity's own playlist, null until it is built or loaded. It may be swapped for the
    * service's instance with the same contents, or replaced by a playlist that the manager loaded
    * or expanded.
    */
   private Playlist playlist;
   private AudioCacheInterface cacheBinding;
   /**
    * Looked up on demand. onStop nulls it, which also ends the progress loop.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   /**
    * Cached title view. onStop and playTrack null it, so that updatePlaybackUi takes the title
    * from the service again.
    */
   private TextView trackTitleView;

   // buttons
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * Read from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Keeps the refresh menu item. It is true when the playlist is expandable and is kept across
    * recreation.
    */
   private boolean needRefresh;
   /**
    * Null until onCreateOptionsMenu keeps the refresh item, and null when that item is removed.
    * While it is null, startRefreshAnimation defers through progressWhenReady.
    */
   private MenuItem refreshMenuItem;
   /**
    * A single toast reused by showToast, so a new message replaces the text of the one on screen
    * instead of queuing another.
    */
   private Toast toast = null;
   /**
    * Set when the spinner was asked for before the refresh item existed. onCreateOptionsMenu then
    * starts it and clears the flag.
    */
   private boolean progressWhenReady;

   private LocalBroadcastManager localBroadcastManager;
   /**
    * ARGB white with alpha 0xdf, which is 223 of 255, about 87% opaque. applyToolbarColors in
    * onCreate replaces both values with theme or toolbar colors.
    */
   private int activeColor = 0xdfffffff;
   private int inactiveColor = 0xdfffffff;
   /**
    * With the ringtone, notification and alarm flags false, onCreateItemContextMenu adds none of
    * those entries and onContextItemSelected ignores their groups. Sharing stays enabled in both
    * the menu and the action bar.
    */
   private boolean ringtoneMenuEnabled = false;
   private boolean notificationMenuEnabled = false;
   private boolean alarmMenuEnabled = false;
   private boolean shareMenuEnabled = true;
   private boolean shareActionEnabled = true;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Flipped on each BlinkController tick, so the elapsed-time view alternates between visible and
    * invisible.
    */
   private boolean blinkVisible = false;
   /**
    * serviceBound is set on connection. serviceBinding marks a bind in progress so that onStart
    * does not bind twice. onStop unbinds when either one is set and clears both.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause.
    */
   private boolean configChanging;

   /**
    * True while the info dialog is shown. Its OK and cancel listeners clear it, and it is kept
    * across recreation.
    */
   boolean showingTrackInfo;

   /**
    * startCacheSync cancels the previous task before starting a new one, and onStop cancels it.
    */
   private CacheSyncTask cacheSyncTask;
   private AudioCacheServiceReceiver audioCacheServiceReceiver;
   /**
    * Created on the main thread during construction, so runnables posted to it run on the main
    * thread.
    */
   private final Handler handler = new Handler();

   /**
    * The track whose details are being fetched. It is set before the fetching dialog is shown and
    * saved in the bundle under "GettingTrackInfo".
    */
   AudioItem pendingItem;
   /**
    * Text for the info dialog's sections, filled by showTrackInfo or the lookup callbacks. A null
    * or empty value hides its section.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   private View trackInfoView;
   /**
    * Vertical scroll of the info dialog's scroll view. onSaveInstanceState captures it and
    * onPrepareDialog reapplies it.
    */
   int trackInfoScrollY;

   /**
    * Track index from the "AutoPlayTrack" intent extra, where -1 means none. It is played once the
    * service and the playlist are both available, then reset.
    */
   private int pendingAutoPlayTrack = -1;

   /**
    * Last text passed to setTrackTitle. It is saved and restored with the instance state, so the
    * title shows again after recreation.
    */
   private String statusText;


   /**
    * Reconciles the cache service's record of each playlist track with what is on disk and with
    * playback. For tracks the cache reports as downloaded, it drops saved entries whose file is
    * gone or whose caching is off, and promotes unsaved DOWNLOADED entries whose file exists. It
    * also restarts QUEUED downloads and stops leftover PLAYING or STREAMING states on tracks that
    * are not current. The current track's state is set from the audio service, and the boolean
    * result tells onPostExecute whether to redraw the list.
    */
   final class CacheSyncTask
      extends AsyncTask<Object, String, Boolean>
   {
      /**
       * Set by startCacheSync before execute. The task reads the activity's playlist and both
       * services through it from the background thread.
       */
      Audio262819 activity;


      /**
       * Without a playlist or a cache service, nothing is written and false is returned, so
       * onPostExecute redraws nothing.
       */
      @Override
      protected Boolean doInBackground(Object[] params)
      {
         boolean changed = false;

         if (activity.playlist == null || activity.audioCacheService == null)
         {
            if (activity.playlist != null)
            {
               AudioCacheService cacheService = activity.audioCacheService;
            }
         }
         else
         {
            boolean cacheEnabled = CachePreferences.isCacheEnabled();
            // allowDownload is read from CachePreferences.isWifiOnly(), and queued items are
            // restarted only when it is true.
            boolean allowDownload = CachePreferences.isWifiOnly();
            String audioUrl;
            if (activity.audioService != null)
            {
               // sameList compares contents, not references. When the service holds another
               // playlist, current is AudioItem.empty(), and sameList being false already keeps
               // the current-track step from running.
               boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // get current track so we don't override live data
               AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               // isCancelled() in the loop condition ends the pass early once startCacheSync or
               // onStop has cancelled the task. Items already processed keep their updates.
               for (int index = 0; index < count && !isCancelled(); ++index)
               {
                  AudioItem item = activity.playlist.getItem(index);
                  if (item != null)
                  {
                     audioUrl = item.url;
                     boolean currentItem = item.matches(current);
                     // Only tracks that the cache reports as downloaded are reconciled here; the
                     // rest reach only the current-track step below.
                     if (activity.audioCacheService.isDownloaded(audioUrl))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
                        // A saved entry stays only while caching is enabled, its file name is
                        // non-empty and that file exists at getPath. Otherwise
                        // setDownloaded(false) drops it and the pass counts a change.
                        if (cacheItem.saved)
                        {
                           boolean cacheAllowed = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(audioUrl)).exists();
                           if (!cacheAllowed)
                           {
                              // remove item from cache (delete file if already exists)
                              activity.audioCacheService.setDownloaded(audioUrl, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           // An entry in DOWNLOADED state that is not yet saved is marked saved
                           // when the same test passes, or reset to NONE when it fails. Either
                           // outcome counts as a change, so the list is redrawn.
                           boolean cacheAllowed = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(audioUrl)).exists();
                           if (cacheAllowed)
                           {
                              activity.audioCacheService.setDownloaded(audioUrl, true);
                           }
                           else
                           {
                              // remove item from cache (file not found)
                              activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }

                        // itemState comes from the cacheItem fetched before the updates above. A
                        // queued item is therefore judged by its state at the start of this pass.
                        CacheItem.CacheState itemState = cacheItem.state;
                        if (allowDownload && itemState == CacheItem.CacheState.QUEUED)
                        {
                           // restart queued items
                           if (item.isDownloadable() && !item.type.isLive())
                           {
                              // Only downloadable, non-live tracks are restarted; a live stream
                              // stays queued.
                              activity.audioCacheService.downloadFile(item.url);
                           }
                        }
                        else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                        {
                           // if not currently playing then stop item
                           if (!sameList || !currentItem)
                           {
                              // With sameList false, every playing or streaming entry is stopped,
                              // since the service is not playing any track of this list.
                              activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }

                     // For the running track the state follows the service: playing and streaming
                     // gives STREAMING, playing otherwise gives PLAYING, and paused gives PAUSED.
                     // A stopped service writes nothing. A playing track reports a change on every
                     // pass, so each sync while playing redraws the list.
                     if (sameList && currentItem)
                     {
                        // update cache item status for running track
                        AudioCacheService cacheService;
                        CacheItem.CacheState state;
                        boolean update = true;

                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              state = CacheItem.CacheState.STREAMING;
                              cacheService = activity.audioCacheService;
                           }
                           else
                           {
                              state = CacheItem.CacheState.PLAYING;
                              cacheService = activity.audioCacheService;
                           }
                        }
                        else if (activity.audioService.isPaused())
                        {
                           state = CacheItem.CacheState.PAUSED;
                           cacheService = activity.audioCacheService;
                        }
                        else
                        {
                           state = CacheItem.CacheState.STOPPED;
                           cacheService = null;
                           // update false keeps the null cacheService from being used.
                           update = false;
                        }

                        if (update)
                        {
                           cacheService.setStatus(audioUrl, state);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without an audio service only the two file checks run; queued and playing states
               // are left as they are.
               int count = activity.playlist.size();
               for (int index = 0; index < count && !isCancelled(); ++index)
               {
                  AudioItem item = activity.playlist.getItem(index);
                  if (item != null)
                  {
                     audioUrl = item.url;
                     if (activity.audioCacheService.isDownloaded(audioUrl))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
                        if (cacheItem.saved)
                        {
                           boolean cacheAllowed = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(audioUrl)).exists();
                           if (!cacheAllowed)
                           {
                              // remove item from cache (delete file if already exists)
                              activity.audioCacheService.setDownloaded(audioUrl, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           boolean cacheAllowed = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(audioUrl)).exists();
                           if (cacheAllowed)
                           {
                              activity.audioCacheService.setDownloaded(audioUrl, true);
                           }
                           else
                           {
                              // remove item from cache (file not found)
                              activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                     }
                  }
               }
            }
         }

         return changed;
      }

      @Override
      protected void onCancelled()
      {
      }

      @Override
      protected void onPostExecute(Boolean result)
      {
         // AsyncTask calls this on the main thread and only for a task that was not cancelled, so
         // the RecyclerView is touched from the main thread. The redraw happens only when the pass
         // reported a change.
         if (!isCancelled() && result && activity.playlistView != null)
         {
            RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }


   /**
    * Bound in onStart and by playTrack. On connection it adopts the service's playlist or hands
    * its own over, and it starts any play request that waited for the service.
    */
   private ServiceConnection serviceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder)
      {
         // The binder is the app's ServiceBinder, and serviceRef.get() gives the running
         // AudioService.
         audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
         serviceBound = true;

         // Refreshes the seek bar, times and play/pause buttons from the service before the
         // playlist is reconciled.
         updatePlaybackUi();

         // A service that is already paused starts the blinking elapsed time at once.
         if (audioService.getState() == AudioService.PlaybackState.Paused)
         {
            if (blinkController != null)
            {
               blinkController.start();
            }
         }

         // check if we should change current playlist
         if (playlist != null && audioService != null)
         {
            // If the service has a non-empty playlist with the same contents, the activity takes
            // the service's instance, so both share one current index and one order. A non-empty
            // playlist with other contents is left in the service. A null or empty service
            // playlist is replaced by the activity's.
            Playlist newPlaylist = audioService.getPlaylist();
            boolean changing = newPlaylist == null || newPlaylist.size() == 0;
            if (!changing)
            {
               if (playlist.isSamePlaylist(newPlaylist))
               {
                  // we have a different playlist reference that has the same contents
                  playlist = newPlaylist;
                  // In both branches any resume position is cleared and auto-resume is turned off.
                  audioService.resumePosition = 0;
                  audioService.setAutoResume(false);
                  TrackListAdapter adapter = (TrackListAdapter)playlistView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(newPlaylist);
                  }
               }
            }
            else
            {
               audioService.setPlaylist(playlist);
               audioService.resumePosition = 0;
               audioService.setAutoResume(false);
            }

            // A pending auto-play index takes precedence over startPlaybackPending and clears
            // both; for example, an "AutoPlayTrack" extra of 2 plays the third track. When the
            // activity has no playlist yet, the request stays pending for refreshPlaylistView.
            if (pendingAutoPlayTrack >= 0)
            {
               playTrack(pendingAutoPlayTrack);
               pendingAutoPlayTrack = -1;
               startPlaybackPending = false;
            }
            else if (startPlaybackPending)
            {
               playTrack(0);
               startPlaybackPending = false;
            }
         }

         // update playlist UI
         updateShuffleIcon(getShuffleMode());
         // The icons follow the stored modes, not the service's playlist.
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // Only the flag is cleared; audioService still refers to the last instance.
         serviceBound = false;
      }
   };

   /**
    * Cache connection made in onStart. On connection it selects the shared cache database, merges
    * this activity's cache file into it, and then starts a sync.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder)
      {
         audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         cacheBound = true;

         // init database before loading playlist
         audioCacheService.select("audio_cache.dat");
         audioCacheService.mergeFile("Audio262819_cache.dat");
         // The sync comes after select and mergeFile because it reads the cache entries they set
         // up.
         startCacheSync();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         cacheBinding = null;
      }
   };

   /**
    * Each tick toggles the elapsed-time view, so it blinks while playback is paused. The Stopped,
    * Preparing and Playing handlers stop the blinking and make the view visible again.
    */
   private BlinkController blinkController = new BlinkController(new Runnable()
   {
      @Override
      public void run()
      {
         if (Audio262819.this.currentTimeView != null)
         {
            Audio262819.this.currentTimeView.setVisibility(Audio262819.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
            Audio262819.this.blinkVisible = !Audio262819.this.blinkVisible;
         }
      }
   });

   /**
    * Updates the seek bar and elapsed time, and reposts itself every 1000 ms while the service is
    * playing. The loop ends on the first tick after playback stops or after onStop has nulled
    * seekBar.
    */
   private Runnable progressRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int currentPosition = audioService.getCurrentPosition();
               if (currentPosition != -1)
               {
                  seekBar.setProgress(currentPosition);
                  setCurrentTimeText(TimeFormat.format(currentPosition));
               }
               else
               {
                  // A position of -1 is passed on unchanged; the bar clamps it to its minimum, and
                  // the time reads "0:00".
                  seekBar.setProgress(currentPosition);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying())
               {
                  // update at one second intervals
                  seekBar.postDelayed(progressRunnable, 1000L);
               }
            }
         }
      }
   };

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return FLURRY_PREFIX;
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio262819_activity_title);
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      // Parent class names come from a string array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      // The parent counts as reachable when the shared checker reports "material" reachable for
      // this activity.
      return reachabilityChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Handles the return from the system write-settings screen opened by
    * requestWriteSettingsThenSet. If the permission is now granted and a request is remembered, it
    * continues to the storage permission step; if not, the remembered request is dropped. Every
    * result is passed to super afterwards.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch (requestCode)
      {
         case REQUEST_MANAGE_WRITE_SETTINGS:
            if (canWriteSettings())
            {
               if (permissionRequestCode != -1 && permissionTrackIndex != -1)
               {
                  setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
               }
            }
            else
            {
               // do nothing
               permissionRequestCode = -1;
               permissionTrackIndex = -1;
            }
            break;
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Asks the manager to rebuild the playlist from the resource arrays, with a seed playlist that
    * carries the stored shuffle and repeat modes. The request sets SAVE_AFTER_EXPANDING, and the
    * PLAYLIST_EXPANDED handler does not save on its own, unlike the PLAYLIST_LOADED one. The
    * spinner runs until PLAYLIST_EXPANDED arrives or an ERROR with ERROR_EXPANDING stops it.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.belrelix.smhakem.Audio262819.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio262819_PlaylistManager.class);
      Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
      // The key and id match the ones onCreate uses when it builds the playlist synchronously.
      pe.key = "Audio262819/playlist_589986_576382_262819";
      pe.loadMode = Playlist.LoadMode.AUTOMATIC;
      pe.shuffleMode = getShuffleMode();
      pe.repeatMode = getRepeatMode();
      pe.id = getClass().getName();
      // The seed playlist is passed through a static slot on the manager rather than in the
      // intent; the receiver later collects the result with getCurrentPlaylist().
      Audio262819_PlaylistManager.setCurrentPlaylist(pe.build());
      intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.FILES_RES_ID", R.array.Audio262819_track_files);
      intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio262819_track_titles);
      intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio262819_track_descriptions);
      intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio262819_track_types);
      intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.FILENAME", PLAYLIST_STORAGE_FILENAME);
      intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      // When the refresh menu item does not exist yet, the spinner request is deferred through
      // progressWhenReady.
      startRefreshAnimation();
   }

   /**
    * Asks the manager to load the stored playlist. A stored copy older than saveIntervalMillis is
    * treated as not loaded, which leads to an expand through PLAYLIST_NOT_LOADED. With 0 a copy of
    * any age is accepted; with 24 * 60 * 60 * 1000 = 86,400,000 ms a copy up to a day old is.
    */
   private void loadPlaylist(long saveIntervalMillis)
   {
      Intent intent = new Intent("com.belrelix.smhakem.Audio262819.PlaylistManager.action.LOAD", null, this, Audio262819_PlaylistManager.class);
      intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.FILENAME", PLAYLIST_STORAGE_FILENAME);
      intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.MAX_AGE_MILLISECS", saveIntervalMillis);
      // The manager answers through PlaylistManagerReceiver.
      startService(intent);
   }

   /**
    * Like expandPlaylist, this passes the playlist through the manager's static slot, which is
    * filled before the service is started. It is called from onStop and after each
    * PLAYLIST_LOADED, and the PLAYLIST_SAVED answer is ignored.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.belrelix.smhakem.Audio262819.PlaylistManager.action.SAVE", null, this, Audio262819_PlaylistManager.class);
      intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.FILENAME", PLAYLIST_STORAGE_FILENAME);
      Audio262819_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * The framework creates each managed dialog once and reuses it until removeDialog is called;
    * onPrepareDialog fills it before every show.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;

      switch (id)
      {
         case DIALOG_SHOW_TRACK_INFO:
         {
            // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can reach
            // its text fields and scroll view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder alert = new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     // Both the OK button and cancel clear the flag, so the dialog is no longer
                     // saved as showing.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     showingTrackInfo = false;
                  }
               });
            dialog = alert.create();
            break;
         }

         case DIALOG_FETCHING_TRACK_INFO:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the lookup and removes the dialog, so the next
            // showDialog creates it again. When no lookup is pending, cancelling only hides it.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  if (pendingTask != null)
                  {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_FETCHING_TRACK_INFO);
                  }
               }
            });

            dialog = progressDialog;
            break;
         }

         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   /**
    * Runs before each show. For the info dialog it fills the title, with a fallback when the title
    * is empty. Each of the artist, album, year, trackInfoShoutcast and description sections is
    * shown only when its text is non-empty, and otherwise its heading, line and text are hidden.
    * For the fetching dialog it starts the lookup for pendingItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      switch (id)
      {
         case DIALOG_SHOW_TRACK_INFO:
            // The sections are filled only while showingTrackInfo is set.
            if (showingTrackInfo)
            {
               if (trackInfoView != null)
               {
                  TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                  if (text != null)
                  {
                     text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                  }

                  View heading = trackInfoView.findViewById(R.id.artist_heading);
                  View line = trackInfoView.findViewById(R.id.artist_line);
                  text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                  if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                  {
                     if (heading != null)
                     {
                        heading.setVisibility(View.VISIBLE);
                     }
                     if (line != null)
                     {
                        line.setVisibility(View.VISIBLE);
                     }
                     if (text != null)
                     {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (heading != null)
                     {
                        heading.setVisibility(View.GONE);
                     }
                     if (line != null)
                     {
                        line.setVisibility(View.GONE);
                     }
                     if (text != null)
                     {
                        text.setVisibility(View.GONE);
                     }
                  }

                  heading = trackInfoView.findViewById(R.id.album_heading);
                  line = trackInfoView.findViewById(R.id.album_line);
                  text = (TextView)trackInfoView.findViewById(R.id.album_text);
                  if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                  {
                     if (heading != null)
                     {
                        heading.setVisibility(View.VISIBLE);
                     }
                     if (line != null)
                     {
                        line.setVisibility(View.VISIBLE);
                     }
                     if (text != null)
                     {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (heading != null)
                     {
                        heading.setVisibility(View.GONE);
                     }
                     if (line != null)
                     {
                        line.setVisibility(View.GONE);
                     }
                     if (text != null)
                     {
                        text.setVisibility(View.GONE);
                     }
                  }

                  heading = trackInfoView.findViewById(R.id.year_heading);
                  line = trackInfoView.findViewById(R.id.year_line);
                  text = (TextView)trackInfoView.findViewById(R.id.year_text);
                  if (trackInfoYear != null && trackInfoYear.length() > 0)
                  {
                     if (heading != null)
                     {
                        heading.setVisibility(View.VISIBLE);
                     }
                     if (line != null)
                     {
                        line.setVisibility(View.VISIBLE);
                     }
                     if (text != null)
                     {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (heading != null)
                     {
                        heading.setVisibility(View.GONE);
                     }
                     if (line != null)
                     {
                        line.setVisibility(View.GONE);
                     }
                     if (text != null)
                     {
                        text.setVisibility(View.GONE);
                     }
                  }

                  heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                  line = trackInfoView.findViewById(R.id.shoutcast_line);
                  text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                  if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                  {
                     if (heading != null)
                     {
                        heading.setVisibility(View.VISIBLE);
                     }
                     if (line != null)
                     {
                        line.setVisibility(View.VISIBLE);
                     }
                     if (text != null)
                     {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (heading != null)
                     {
                        heading.setVisibility(View.GONE);
                     }
                     if (line != null)
                     {
                        line.setVisibility(View.GONE);
                     }
                     if (text != null)
                     {
                        text.setVisibility(View.GONE);
                     }
                  }

                  heading = trackInfoView.findViewById(R.id.description_heading);
                  line = trackInfoView.findViewById(R.id.description_line);
                  text = (TextView)trackInfoView.findViewById(R.id.description_text);
                  if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                  {
                     if (heading != null)
                     {
                        heading.setVisibility(View.VISIBLE);
                     }
                     if (line != null)
                     {
                        line.setVisibility(View.VISIBLE);
                     }
                     if (text != null)
                     {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // restore scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so that it runs after the dialog's layout, once the
                        // scroll view has content to scroll. trackInfoScrollY is 0 for a fresh
                        // dialog and the saved value after recreation.
                        if (scrollView != null)
                        {
                           scrollView.post(new Runnable()
                           {
                              @Override
                              public void run()
                              {
                                 scrollView.scrollTo(0, trackInfoScrollY);
                              }
                           });
                        }
                     }
                  }
                  else
                  {
                     if (heading != null)
                     {
                        heading.setVisibility(View.GONE);
                     }
                     if (line != null)
                     {
                        line.setVisibility(View.GONE);
                     }
                     if (text != null)
                     {
                        text.setVisibility(View.GONE);
                     }
                  }
               }
            }
            break;

         case DIALOG_FETCHING_TRACK_INFO:
            // Because the lookup starts here, every show of the fetching dialog begins a new
            // lookup for the current pendingItem.
            if (pendingItem != null)
            {
               final AudioItem item = pendingItem;
               // A live item's metadata is fetched from its address unless that address equals
               // lastBadHtml. In that case showTrackInfo gets ShoutcastInfo.empty(), which shows
               // only the title and description.
               if (item.type.isLive())
               {
                  if (isNewHtml(item.url))
                  {
                     pendingItem = item;
                     MetadataFetchTask task = new MetadataFetchTask(new Audio262819LookupListener(this, item));
                     pendingTask = task;
                     task.execute(item.url);
                  }
                  else
                  {
                     showTrackInfo(item, ShoutcastInfo.empty());
                  }
               }
               else
               {
                  pendingItem = item;
                  InfoCallback listener = new Audio262819TrackInfoReceiver(this, item);

                  // Asset paths are joined with the playlist folder when it is non-empty: folder
                  // "audio" and url "a.mp3" open "audio/a.mp3". openFd throws a
                  // FileNotFoundException, an IOException, for assets stored compressed, which
                  // leads to the fallback below.
                  if (item.isAsset())
                  {
                     // asset items are read through an AssetFileDescriptor
                     AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                     pendingTask = assetTask;
                     try
                     {
                        String url = item.url;
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder))
                        {
                           url = folder + "/" + url;
                        }
                        assetTask.execute(getAssets().openFd(url));
                     }
                     catch (IOException ex)
                     {
                        ex.printStackTrace();
                        // Both fields are cleared before the fallback runnable is posted, so the
                        // progress dialog's cancel no longer finds a task.
                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                           handler.post(new Audio262819TrackInfoFallbackRunnable(this, item));
                        }
                     }
                  }
                  else
                  {
                     // Items that are neither live nor assets are read from their address by
                     // MetadataStreamTask.
                     MetadataStreamTask streamTask = new MetadataStreamTask(listener);
                     pendingTask = streamTask;
                     streamTask.execute(item.url);
                  }
               }
            }
            else
            {
               // There is no track: dismiss the dialog and say that no track info was found.
               if (handler != null)
               {
                  handler.post(new Audio262819TrackInfoErrorRunnable(this));
               }
            }
            break;
      }
   }

   /**
    * Fills the info dialog for a live item from a metadata result. pendingTask and pendingItem are
    * cleared at once. The dialog fields are written in a runnable posted to the main-thread
    * handler, which also removes the progress dialog so that its next show starts a fresh lookup.
    */
   void showTrackInfo(AudioItem item, ShoutcastInfo result)
   {
      pendingTask = null;
      pendingItem = null;

      if (handler != null)
      {
         final AudioItem fItem = item;
         final ShoutcastInfo fResult = result;
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(DIALOG_FETCHING_TRACK_INFO);
               // ShoutcastInfo.empty() is compared by reference, which marks the "no data" case;
               // any other result is formatted.
               if (fResult != null && fResult != ShoutcastInfo.empty())
               {
                  // With a stream title, the title is the track title, a blank line, then the
                  // stream title; for example "Radio" + crlf + crlf + "Now Song".
                  String crlf = System.getProperty("line.separator");
                  StringBuilder sb = new StringBuilder();
                  if (fResult.getStreamTitle().length() > 0)
                  {
                     trackInfoTitle = fItem.title + crlf + crlf + fResult.getStreamTitle();
                  }
                  else
                  {
                     trackInfoTitle = fItem.title;
                  }
                  // A non-zero status reads as online. The current and unique listener counts,
                  // peak, maximum and bitrate are formatted through string resources into
                  // trackInfoShoutcast, one per line.
                  sb.append(getString(fResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(crlf);
                  sb.append(getString(R.string.metadata_current_listeners, fResult.currentListeners, fResult.uniqueListeners)).append(crlf);
                  sb.append(getString(R.string.metadata_peak_listeners, fResult.peakListeners)).append(crlf);
                  sb.append(getString(R.string.metadata_max_listeners, fResult.maxListeners)).append(crlf);
                  sb.append(getString(R.string.metadata_bitrate, fResult.bitrate));
                  trackInfoShoutcast = sb.toString();
               }
               else
               {
                  trackInfoTitle = fItem.title;
                  trackInfoShoutcast = "";
               }
               // Live items have no artist, album or year, so those sections are hidden, and the
               // dialog opens at its top.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = fItem.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_SHOW_TRACK_INFO);
               isNewHtml(fItem.url);
            }
         });
      }
   }

   /** Drops the finished track-info lookup task. */
   void clearTrackInfo()
   {
      pendingTask = null;
   }

   /** Drops the track whose info was being looked up. */
   void prepareTrackInfoDialog()
   {
      pendingItem = null;
   }

   /** Shows the track-info dialog scrolled to its top. */
   void updateTrackInfoDialog()
   {
      trackInfoScrollY = 0;
   }

   private boolean isNewHtml(String html)
   {
      // Returns true only for a non-null address that differs from lastBadHtml. While lastBadHtml
      // is null, every non-null address counts as new.
      boolean result = false;

      if (html != null)
      {
         if (!html.equals(lastBadHtml))
         {
            result = true;
         }
      }

      return result;
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The menu item's id is the track index and its group id is the action. Ids of -1 and
      // unknown groups go to super. Groups 1 to 3 set the track as a sound, 4 shares it and 6
      // shows its details. 11 to 13 and 19 work on the download cache, and 14 to 18 control
      // playback. True is returned for every group handled here, whether or not anything was done.
      int index = item.getItemId();
      if (index == -1)
      {
         return super.onContextItemSelected(item);
      }

      boolean tracked = false;
      int type = item.getGroupId();
      switch (type)
      {
         case 1:
            // copy current track to ringtone
            if (ringtoneMenuEnabled)
            {
               // canWriteSettings is always true below API level 23 (M). Without the
               // write-settings permission the user is first sent to the settings screen, and
               // onActivityResult then continues to the storage permission step.
               if (canWriteSettings())
               {
                  setRingtoneWithPermission(REQUEST_PERMISSION_RINGTONE, index);
               }
               else
               {
                  requestWriteSettingsThenSet(REQUEST_PERMISSION_RINGTONE, index);
               }
            }
            break;

         case 2:
            // copy current track to notification sound
            if (notificationMenuEnabled)
            {
               if (canWriteSettings())
               {
                  setRingtoneWithPermission(REQUEST_PERMISSION_NOTIFICATION, index);
               }
               else
               {
                  requestWriteSettingsThenSet(REQUEST_PERMISSION_NOTIFICATION, index);
               }
            }
            break;

         case 3:
            // copy current track to alarm
            if (alarmMenuEnabled)
            {
               if (canWriteSettings())
               {
                  setRingtoneWithPermission(REQUEST_PERMISSION_ALARM, index);
               }
               else
               {
                  requestWriteSettingsThenSet(REQUEST_PERMISSION_ALARM, index);
               }
            }
            break;

         case 4:
            // share track
            if (shareMenuEnabled)
            {
               Intent intent = null;
               if (playlist != null)
               {
                  AudioItem test = playlist.getItem(index);
                  if (test != null)
                  {
                     // describeTrack returns "" for a track with neither a title nor an address;
                     // the share text then names the app instead.
                     String now = describeTrack(test);
                     // describeTrack leaves a track with no title and no address empty.
                     if (now.length() == 0)
                     {
                        now = getString(R.string.listening_to, AppUtils.getDisplayName(this, accentColor));
                     }

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, now);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (intent != null)
               {
                  startActivity(intent);
               }
            }
            break;

         case 6:
            // show track info dialog
            if (playlist != null)
            {
               AudioItem current = playlist.getItem(index);
               if (current != null)
               {
                  current.type.isLive();
                  // Showing the fetching dialog is what starts the lookup, because onPrepareDialog
                  // reads pendingItem.
                  pendingItem = current;
                  showDialog(DIALOG_FETCHING_TRACK_INFO);
               }
            }
            break;

         case 11:
         {
            // play and download file
            if (playlist != null)
            {
               AudioItem current = playlist.getItem(index);
               // Download and play: a PLAY request for AudioService is wrapped in a PendingIntent
               // and handed to the cache along with the download. Live or non-downloadable tracks
               // are skipped.
               if (current != null && current.isDownloadable() && !current.type.isLive())
               {
                  PendingIntent result = null;
                  // Each PendingIntent gets a fresh request code from IdGenerator. Extras do not
                  // count when PendingIntents are compared, and with flags 0 a matching one would
                  // be reused with its old TRACK_INDEX; for example, a second track's play request
                  // would otherwise reuse the first track's index.
                  int requestId = IdGenerator.next();
                  Playlist cachePlaylist = playlist;
                  String trackTitle = current.title;
                  Intent intent = new Intent("com.belrelix.smhakem.audio.action.PLAY", null, this, AudioService.class);
                  intent.putExtra("com.belrelix.smhakem.extra.TRACK_INDEX", index);
                  intent.putExtra("com.belrelix.smhakem.extra.PLAYER_TYPE", 0);
                  if (cachePlaylist != null)
                  {
                     intent.putExtra("com.belrelix.smhakem.extra.PLAYLIST_ID", cachePlaylist.id);
                  }
                  intent.putExtra("com.belrelix.smhakem.extra.PLAYLIST_MANAGER_PREFIX", Audio262819_PlaylistManager.getPrefix());
                  if (trackTitle != null && !trackTitle.isEmpty())
                  {
                     intent.putExtra("com.belrelix.smhakem.extra.TITLE", trackTitle);
                  }
                  // load playlist
                  Intent load = Audio262819_PlaylistManager.createLoadIntent(this, PLAYLIST_STORAGE_FILENAME);
                  // The play request carries a manager load request for PLAYLIST_STORAGE_FILENAME
                  // as a further PendingIntent.
                  intent.putExtra("com.belrelix.smhakem.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), load, 0));
                  result = PendingIntent.getService(this, requestId, intent, 0);
                  if (result != null)
                  {
                     if (audioCacheService != null)
                     {
                        audioCacheService.download(current.url, false, true, result);
                     }
                     else
                     {
                        // Without a bound cache service, the request goes to AudioCacheService as
                        // a started DOWNLOAD with AUTOPLAY set and the same play intent.
                        Intent test = new Intent("com.belrelix.smhakem.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        test.putExtra("com.belrelix.smhakem.extra.FROM_URI", current.url);
                        test.putExtra("com.belrelix.smhakem.extra.AUTOPLAY", true);
                        test.putExtra("com.belrelix.smhakem.extra.AUTOPLAY_INTENT", result);
                        startService(test);
                     }
                     tracked = true;
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         }

         case 12:
            // download file
            if (playlist != null)
            {
               AudioItem current = playlist.getItem(index);
               // A plain download uses the same filter on live and non-downloadable tracks and
               // asks for no playback afterwards.
               if (current != null && current.isDownloadable() && !current.type.isLive())
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.downloadFile(current.url);
                  }
                  else
                  {
                     Intent test = new Intent("com.belrelix.smhakem.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     test.putExtra("com.belrelix.smhakem.extra.FROM_URI", current.url);
                     test.putExtra("com.belrelix.smhakem.extra.AUTOPLAY", false);
                     startService(test);
                  }
               }
            }
            break;

         case 13:
            // cancel download
            if (playlist != null && audioCacheService != null)
            {
               AudioItem current = playlist.getItem(index);
               if (current != null)
               {
                  audioCacheService.cancelDownload(current.url);
               }
            }
            break;

         case 14:
         case 15:
            // play file
            playTrack(index);
            tracked = true;
            break;

         case 16:
            // pause
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
               // Pause and stop act only when the service plays this playlist and the chosen row
               // is its current track; otherwise the item does nothing.
               audioService.resumePosition = 0;
               audioService.setAutoResume(false);
               Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(pause);
            }
            break;

         case 17:
            // stop
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
               audioService.resumePosition = 0;
               audioService.setAutoResume(false);
               Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stop);
            }
            break;

         case 18:
            // restart from the beginning
            if (audioService != null && playlist != null)
            {
               boolean changed = false;
               // Restart: for the service's current track it seeks to 0 and clears the cached
               // progress. For any other track, and only with a bound cache, just the stored
               // progress is reset to 0. The rows are redrawn after either change.
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
               {
                  audioService.resumePosition = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null)
                  {
                     audioCacheService.setProgress2(playlist.urlAt(index), 0);
                  }
                  changed = true;
               }
               else if (audioCacheService != null)
               {
                  audioCacheService.setProgress2(playlist.urlAt(index), 0);
                  changed = true;
               }

               if (changed)
               {
                  RecyclerView.Adapter adapter = playlistView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;

         case 19:
            // cancel download and delete file
            if (playlist != null)
            {
               AudioItem current = playlist.getItem(index);
               if (current != null)
               {
                  if (audioCacheService != null)
                  {
                     // Deletion goes straight to the bound cache service, or as a started DELETE
                     // request when the service is not bound.
                     audioCacheService.deleteCachedFile(current.url);
                  }
                  else
                  {
                     Intent test = new Intent("com.belrelix.smhakem.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     test.putExtra("com.belrelix.smhakem.extra.FROM_URI", current.url);
                     startService(test);
                  }
               }
            }
            break;

         default:
            return super.onContextItemSelected(item);
      }

      if (tracked)
      {
         getEventKey();
         getActivityTitleForAnalytics();
      }

      return true;
   }

   @Override
   public void onClick(View v)
   {
      if (v != null)
      {
         // Play hands this playlist to the service and plays its current index, or 0 without a
         // playlist. Pause and stop forward the service's own actions. Previous and next go
         // through the service when it plays this playlist; otherwise they only move the local
         // current row.
         switch (v.getId())
         {
            case R.id.play:
               if (audioService != null)
               {
                  // The playlist is set before the PLAY intent, so the index in TRACK_INDEX refers
                  // to this same playlist.
                  audioService.setPlaylist(playlist);
                  audioService.resumePosition = 0;
                  Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                  int test = playlist != null ? playlist.getCurrentIndex() : 0;
                  play.putExtra("com.belrelix.smhakem.extra.TRACK_INDEX", test);
                  play.putExtra("com.belrelix.smhakem.extra.PLAYER_TYPE", 0);
                  startService(play);
                  getEventKey();
                  getActivityTitleForAnalytics();
               }
               break;
            case R.id.pause:
               if (audioService != null)
               {
                  Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(pause);
               }
               break;
            case R.id.stop:
               if (audioService != null)
               {
                  Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(stop);
               }
               break;
            case R.id.prev:
               if (isPlaylistActive())
               {
                  Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                  startService(prev);
               }
               else if (playlist != null)
               {
                  playlist.previous();
                  RecyclerView.Adapter adapter = playlistView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;
            case R.id.next:
               if (isPlaylistActive())
               {
                  Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                  startService(next);
               }
               else if (playlist != null)
               {
                  playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = playlistView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;
            case R.id.indicator_shuffle:
               // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new mode.
               if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
               {
                  setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
               }
               else
               {
                  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
               }
               break;

            case R.id.indicator_repeat:
               Playlist.RepeatMode repeatMode = getRepeatMode();
               // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
               switch (repeatMode)
               {
                  case OFF:
                     setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                     break;
                  case ONE_TRACK:
                     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                     break;
                  case ALL_TRACKS:
                     setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                     break;
                  default:
                     break;
               }
               break;
         }
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // Builds the controls and restores the dialog and title state from the bundle. It reads the
      // auto-play request from the intent, then either has the manager load the playlist or builds
      // it here.
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio262819_activity_title);

      ViewStub v = (ViewStub)findViewById(R.id.music_controls);
      if (v != null)
      {
         v.setLayoutResource(R.layout.music_controls);
         // NO_ID (-1) as the inflated id leaves the root view with the id from its own layout
         // rather than one given by the stub.
         v.setInflatedId(-1);
         View inflatedView = v.inflate();
         if (inflatedView == null)
         {
            // nothing was inflated so hide the empty control
            v.setVisibility(View.GONE);
         }
      }

      // Play and pause are kept in fields because updatePlayPauseButtons switches their
      // visibility; the other buttons only get the click listener.
      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      ImageButton otherButton = (ImageButton)findViewById(R.id.prev);
      if (otherButton != null)
      {
         otherButton.setOnClickListener(this);
      }

      otherButton = (ImageButton)findViewById(R.id.next);
      if (otherButton != null)
      {
         otherButton.setOnClickListener(this);
      }

      otherButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (otherButton != null)
      {
         otherButton.setOnClickListener(this);
      }

      otherButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if (otherButton != null)
      {
         otherButton.setOnClickListener(this);
      }

      // init RecyclerView
      playlistView = (RecyclerView)findViewById(R.id.recycler);
      // The RecyclerView is used here and in later handlers without a null check.
      playlistView.setHasFixedSize(true);

      // use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      playlistView.setLayoutManager(layoutManager);

      if (accentColor == -1)
      {
         accentColor = AppUtils.getDefaultValue(this);
      }

      // true when track info was showing or being fetched before the activity was recreated
      boolean restoringTrackInfo = false;

      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // restoringTrackInfo becomes true when the info dialog was showing or a lookup was in
         // progress; the stored playlist is then accepted at any age.
         restoringTrackInfo = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
         {
            restoringTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            // The last known title is shown again before the service connects.
            setTrackTitle(statusText);
         }
         // These flags come from the bundle. When the manager is still busy, the recreated
         // activity keeps the refresh item and its spinner state.
         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      if (intent != null)
      {
         // attempt to start playing a track in our audio list
         pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      startPlaybackPending = false;

      // The manager is not loading or expanding: when the arrays hold a playlist to expand, the
      // playlist is loaded or expanded through the manager service, which answers with a
      // broadcast; otherwise it is built synchronously from the arrays.
      if (!Audio262819_PlaylistManager.isLoadingOrExpanding(this))
      {
         // Playlist.isExpandable decides from the type and file arrays.
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio262819_track_types, R.array.Audio262819_track_files);
         if (playlistExpandable)
         {
            needRefresh = true;
            // A fresh start accepts a stored copy at most 24 * 60 * 60 * 1000 = 86,400,000 ms old.
            // While track info is being restored, 0 is passed, which accepts a copy of any age.
            long maxAge = !showingTrackInfo && !restoringTrackInfo ? (24 * 60 * 60 * 1000L) : 0L;
            loadPlaylist(maxAge);
         }
         else
         {
            // The playlist is built synchronously with the same key, modes and id that
            // expandPlaylist uses, then shown at once.
            Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
            pe.key = "Audio262819/playlist_589986_576382_262819";
            pe = pe.addTracks(this, R.array.Audio262819_track_files, R.array.Audio262819_track_titles, R.array.Audio262819_track_descriptions, R.array.Audio262819_track_types);
            pe.loadMode = Playlist.LoadMode.AUTOMATIC;
            pe.shuffleMode = getShuffleMode();
            pe.repeatMode = getRepeatMode();
            pe.id = getClass().getName();
            playlist = pe.build();
            refreshPlaylistView();
         }
      }
      else
      {
         // The manager is busy, so the playlist arrives later by broadcast. On a first creation
         // the flags are computed here; after recreation they were restored from the bundle.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio262819_track_types, R.array.Audio262819_track_files);
            needRefresh = playlistExpandable;
         }

         // An expand already running at the manager starts the refresh spinner.
         if (Audio262819_PlaylistManager.isExpanding(this))
         {
            startRefreshAnimation();
         }
      }

      // The hardware volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // load content ad (immediate)
      AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      // save current display rotation
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         displayRotation = display.getRotation();
      }

      applyToolbarColors(-1);
   }

   @Override
   protected void onStart()
   {
      // Binds AudioService with a START intent and registers the playback, cache, ringtone and
      // playlist-manager receivers. Each registration is guarded by its null field, and onStop
      // unregisters and nulls them, so each onStart registers every receiver once.
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !serviceBinding)
      {
         serviceBinding = true;

         Intent intent = new Intent("com.belrelix.smhakem.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.belrelix.smhakem.extra.PLAYER_TYPE", 0);
         bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.belrelix.smhakem.broadcast.STATE_CHANGED");
         filter.addAction("com.belrelix.smhakem.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.belrelix.smhakem.broadcast.POSITION_CHANGED");
         filter.addAction("com.belrelix.smhakem.broadcast.TRACK_CHANGED");
         filter.addAction("com.belrelix.smhakem.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      // Bind to the AudioCacheService, which keeps the downloaded copies of the tracks.
      if (!cacheBound)
      {
         // cacheBound takes bindService's return value, so it is true from the request on, before
         // the connection arrives, and it prevents a second bind.
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // The rows follow the cache through its broadcasts (not its STATUS_CHANGE, which the sync
      // task's own status updates send).
      if (audioCacheServiceReceiver == null)
      {
         // Every one of these cache broadcasts leads to a redraw and a new sync through
         // AudioCacheServiceReceiver.
         IntentFilter filter = new IntentFilter("com.belrelix.smhakem.AudioCache.broadcast.LOADED");
         filter.addAction("com.belrelix.smhakem.AudioCache.broadcast.DOWNLOADING");
         filter.addAction("com.belrelix.smhakem.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.belrelix.smhakem.AudioCache.broadcast.CANCELLED");
         filter.addAction("com.belrelix.smhakem.AudioCache.broadcast.DELETED");
         filter.addAction("com.belrelix.smhakem.AudioCache.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioCacheServiceReceiver = new AudioCacheServiceReceiver();
         localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
      }

      if (setRingtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.belrelix.smhakem.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.belrelix.smhakem.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
         {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.belrelix.smhakem.Audio262819.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.belrelix.smhakem.Audio262819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.belrelix.smhakem.Audio262819.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.belrelix.smhakem.Audio262819.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.belrelix.smhakem.Audio262819.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
         {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // audioService may still hold the instance from before onStop, so the controls show its
      // state before the new connection arrives.
      updatePlaybackUi();
   }

   private void updatePlaybackUi()
   {
      // Refreshes the seek bar, time labels, title and play/pause buttons. The bar is enabled only
      // when the service plays this playlist. Its maximum is the track duration and its progress
      // the current position, both in the units the service reports.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if (audioService != null && isPlaylistActive())
         {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
               seekBar.setMax(audioService.getDuration());

               // The title is taken from the service only while no title view is cached, which is
               // after onStop or playTrack dropped it; otherwise broadcasts keep it current.
               if (trackTitleView == null)
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int pos = audioService.getCurrentPosition();

               if (pos != -1)
               {
                  seekBar.setProgress(pos);
                  setCurrentTimeText(TimeFormat.format(pos));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }

               int max = audioService.getDuration();
               // A duration of -1 reads "0:00".
               setTotalTimeText(max != -1 ? TimeFormat.format(max) : "0:00");

               if (audioService.isPlaying())
               {
                  // Starts the once-per-second progress updates.
                  seekBar.postDelayed(progressRunnable, 1000L);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  // Dragging the bar seeks only while the service plays this playlist, but the
                  // time label follows the thumb either way.
                  if (fromUser && audioService != null)
                  {
                     if (isPlaylistActive())
                     {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormat.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar)
               {
               }
            });

            // isPlaying() is what gets passed, so true hides the play button and shows pause.
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            seekBar.setEnabled(false);
         }
      }
   }

   @Override
   protected void onStop()
   {
      // Saves the expandable playlist unless the manager is already saving or expanding, then
      // cancels the sync and the blinking. It unbinds both services, unregisters all four
      // receivers and drops the cached views; audioService keeps its reference.
      super.onStop();

      if (playlistExpandable)
      {
         if (!Audio262819_PlaylistManager.isSavingOrExpanding(this))
         {
            savePlaylist();
         }
      }

      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      blinkController.stop();

      // A bind still in progress is undone as well.
      if (serviceBound || serviceBinding)
      {
         unbindService(serviceConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (audioCacheServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
         audioCacheServiceReceiver = null;
      }

      if (setRingtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Clearing these ends the progress loop at its next tick and makes updatePlaybackUi read the
      // title again.
      trackTitleView = null;

      seekBar = null;

      stopRefreshAnimation();
   }

   @Override
   protected void onRestart()
   {
      // When returning to an expandable playlist, an EXPANDED status at the manager triggers a new
      // expand, and a SAVED one triggers a load that accepts copies up to a day old. Any other
      // status leaves the playlist as it is.
      super.onRestart();

      if (playlistExpandable)
      {
         AdLoader.refresh();
         PlaylistStatus status = Audio262819_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(24 * 60 * 60 * 1000L);
         }
      }
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      // Stores the list position and playback state on every pause.
      savePlaybackState();

      configChanging = false;
   }

   @Override
   protected void onDestroy()
   {
      // Cancels any lookup still running and drops the pending item.
      if (pendingTask != null)
      {
         pendingTask.cancel(true);
         pendingTask = null;
      }

      pendingItem = null;

      // free resources
      audioService = null;

      super.onDestroy();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // configChanging is set only here and reset only by onPause.
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      // Saves the dialog state, the title, the refresh-item and spinner flags, and the
      // expandability. The scroll position is captured only while the info dialog shows; otherwise
      // the restore gets the default 0.
      super.onSaveInstanceState(outState);

      if (pendingItem != null)
      {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle inState)
   {
      super.onRestoreInstanceState(inState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int textColor)
   {
      // A background of -1 leaves the control bar unchanged. The text color goes to
      // applyToolbarColors, where -1 again means theme colors.
      if (backgroundColor != -1)
      {
         toolbarColor = backgroundColor;
         LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
         if (layout != null)
         {
            layout.setBackgroundColor(toolbarColor);
         }
      }
      applyToolbarColors(textColor);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // Keeps share as an always-shown action with its icon, or removes it. It keeps the refresh
      // item only when needRefresh is set, and starts a spinner that was asked for before the item
      // existed.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareActionEnabled)
      {
         MenuItem shareMenu = menu.findItem(R.id.share);
         if (shareMenu != null)
         {
            shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenu != null)
            {
               shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenu.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      if (needRefresh)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressWhenReady)
         {
            startRefreshAnimation();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      // Passes the inflater and the menu to the base class's three-argument variant.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = true;

      switch (item.getItemId())
      {
         case R.id.refresh:
            // Refresh saves the list position first, then rebuilds the playlist through the
            // manager.
            savePlaybackState();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            break;

         case R.id.shuffle_mode_off:
            // The shuffle entries are reported as unhandled, so the base class also sees the
            // selection after the mode is set.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

         case R.id.repeat_mode_off:
            // Repeat entries are applied only when a playlist exists; otherwise they go to super.
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
               handled = false;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
               handled = false;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
               handled = false;
            }
            break;

         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

         case R.id.stop:
            if (audioService != null)
            {
               Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stop);
            }
            break;

         case R.id.share:
            // The share text uses the service's now-playing text, unless it is empty or the
            // no-track placeholder, plus the stream address of a remote track. Without a loaded
            // track it uses describeTrack of the playlist's current item. When both give nothing,
            // it uses a message naming the app.
            String now = "";
            if (audioService != null && audioService.hasTrack())
            {
               String trackTitle = audioService.getNowPlayingText();
               if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
               {
                  now = getString(R.string.listening_to, trackTitle);
               }

               AudioItem test = audioService.getCurrentItem();
               if (test != null && test.isRemote())
               {
                  if (now.length() > 0)
                  {
                     now += " ";
                  }

                  now += test.url;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               now = describeTrack(playlist.getCurrentItem());
            }

            if (now.length() == 0)
            {
               now = getString(R.string.listening_to, AppUtils.getDisplayName(this, accentColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, now);
            startActivity(intent);
            break;

         default:
            handled = false;
            break;
      }

      if (!handled)
      {
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   private void savePlaybackState()
   {
      // Records the first fully visible row, or 0 when none is fully visible and -1 comes back,
      // along with the playlist's playback state and current index. commit writes synchronously.
      if (layoutManager != null)
      {
         // save list current index
         int position = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == -1)
         {
            position = 0;
         }

         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null)
         {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
               editor.putInt(PREF_LIST_INDEX, position);
               if (playlist != null)
               {
                  editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                  editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   private Playlist.ShuffleMode getShuffleMode()
   {
      // Reads PLAYLIST_MODE with SEQUENTIAL as the default, and valueOf throws for a stored name
      // that is not a ShuffleMode constant. The playlist, service and SEQUENTIAL fallbacks apply
      // only when no preferences object is returned.
      Playlist.ShuffleMode response = null;
      SharedPreferences preferences;
      preferences = getAppPreferences();
      if (preferences != null)
      {
         String stored = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         response = Playlist.ShuffleMode.valueOf(stored);
      }

      if (response == null)
      {
         if (playlist != null)
         {
            response = playlist.shuffleMode;
         }
         else if (audioService != null)
         {
            response = audioService.getShuffleMode();
         }
         else
         {
            response = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return response;
   }

   private SharedPreferences getAppPreferences()
   {
      return getSharedPreferences(PREFERENCES_TAG, MODE_PRIVATE);
   }

   /**
    * Gets the modes used for repeating playback.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      // Same pattern as getShuffleMode for REPEAT_MODE, with OFF as the default.
      Playlist.RepeatMode response = null;
      SharedPreferences preferences = getAppPreferences();
      if (preferences != null)
      {
         String stored = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         response = Playlist.RepeatMode.valueOf(stored);
      }

      if (response == null)
      {
         if (playlist != null)
         {
            response = playlist.repeatMode;
         }
         else if (audioService != null)
         {
            response = audioService.getRepeatMode();
         }
         else
         {
            response = Playlist.RepeatMode.OFF;
         }
      }

      return response;
   }

   private void setShuffleMode(Playlist.ShuffleMode mode, String message)
   {
      // Applies the mode to the activity's playlist and to the service's playlist and shuffles
      // them for SHUFFLE, then stores the mode and shows the message.
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if (audioService != null)
      {
         servicePlaylist = audioService.getPlaylist();
      }
      else
      {
         servicePlaylist = null;
      }
      // When the service holds the same instance as the activity, that instance was already
      // shuffled above and hasSameOrder is true, so it is not shuffled again. A separate copy in a
      // different order is shuffled on its own.
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = mode;
         // don't shuffle the same instance twice
         if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
         {
            servicePlaylist.shuffle();
         }
      }

      updateShuffleIcon(mode);

      SharedPreferences preferences = getAppPreferences();
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   private void setRepeatMode(Playlist.RepeatMode mode, String message)
   {
      // The service gets the mode through its setter, and the activity's playlist gets it
      // directly; the mode is stored under REPEAT_MODE.
      if (audioService != null)
      {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }

      updateRepeatIcon(mode);

      SharedPreferences preferences = getAppPreferences();
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   private void updateShuffleIcon(Playlist.ShuffleMode mode)
   {
      // SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL resets the drawable and
      // tints it inactive.
      ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null)
      {
         int color;
         switch (mode)
         {
            case SEQUENTIAL:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = inactiveColor;
               break;

            case SHUFFLE:
               color = activeColor;
               break;

            default:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   private void updateRepeatIcon(Playlist.RepeatMode mode)
   {
      // OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK uses the repeat-one
      // drawable. OFF ends up tinted inactive and the other two active.
      ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
      if (view != null)
      {
         int color;
         switch (mode)
         {
            case OFF:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = inactiveColor;
               break;

            case ONE_TRACK:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = activeColor;
               break;

            case ALL_TRACKS:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               color = activeColor;
               break;

            default:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   private void showToast(String message)
   {
      // Null or empty messages are ignored.
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   private void applyToolbarColors(int color)
   {
      // -1 takes the active color from the toolbar theme's text color, and leaves it unchanged
      // when the theme has no toolbar_theme. Any other value is used directly. The inactive color
      // is the theme's dimmed variant of it. Shuffle and repeat start inactive, while the other
      // controls use the active color.
      if (color == -1)
      {
         int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (themeResId != 0)
         {
            activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeResId));
         }
      }
      else
      {
         activeColor = color;
      }

      inactiveColor = activeColor;
      int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
      {
         inactiveColor = ThemeUtils.getDimmedTextColor(ThemeUtils.obtainStyle(this, themeResId), activeColor);
      }

      ImageView image = (ImageView)findViewById(R.id.play);
      if (image != null)
      {
         image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      image = (ImageView)findViewById(R.id.pause);
      if (image != null)
      {
         image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      TextView text = (TextView)findViewById(R.id.track_title);
      if (text != null)
      {
         text.setTextColor(activeColor);
      }
      text = (TextView)findViewById(R.id.time_current);
      if (text != null)
      {
         text.setTextColor(activeColor);
      }
      image = (ImageView)findViewById(R.id.prev);
      if (image != null)
      {
         image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      image = (ImageView)findViewById(R.id.next);
      if (image != null)
      {
         image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      image = (ImageView)findViewById(R.id.indicator_shuffle);
      if (image != null)
      {
         image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      image = (ImageView)findViewById(R.id.indicator_repeat);
      if (image != null)
      {
         image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      text = (TextView)findViewById(R.id.time_total);
      if (text != null)
      {
         text.setTextColor(activeColor);
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Checks the submenu entries that match the stored shuffle and repeat modes before the menu
      // shows.
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null)
      {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null)
         {
            Playlist.ShuffleMode mode = getShuffleMode();
            int resId = R.id.shuffle_mode_on;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
               resId = R.id.shuffle_mode_off;
            }

            item = subMenu.findItem(resId);
            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null)
      {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null)
         {
            Playlist.RepeatMode mode = getRepeatMode();
            int resId = R.id.repeat_mode_off;
            switch (mode)
            {
               case ONE_TRACK:
                  resId = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  resId = R.id.repeat_mode_all;
                  break;

               default:
                  break;
            }

            item = subMenu.findItem(resId);
            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   private void refreshPlaylistView()
   {
      // Creates the adapter on first use or hands it the new playlist, restores the saved scroll
      // position, then starts any pending playback.
      if (playlistView == null)
      {
         return;
      }

      if (playlistView.getAdapter() == null)
      {
         playlistView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio262819));
      }
      else
      {
         TrackListAdapter adapter = (TrackListAdapter)playlistView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }

      // restore list position
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
         int position = preferences.getInt(PREF_LIST_INDEX, 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(position);
         }
      }

      // check if service is providing the correct playlist
      if (playlist != null && audioService != null)
      {
         // The pending track plays when the service is stopped, or when it is paused on a
         // different playlist. "changing" holds isSamePlaylist, so a service paused on this same
         // playlist stays paused. The request is cleared either way.
         if (pendingAutoPlayTrack >= 0)
         {
            boolean changing = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !changing))
            {
               playTrack(pendingAutoPlayTrack);
            }

            pendingAutoPlayTrack = -1;
         }
         else
         {
            // Without a pending auto-play or start request, nothing is played.
            if (!startPlaybackPending)
            {
               return;
            }

            boolean changing = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !changing))
            {
               playTrack(0);
            }
         }

         startPlaybackPending = false;
      }
   }

   private void setAsSound(int index, int ringtoneType)
   {
      // Needs mounted external storage and a valid index. Live streams are refused, and ringtones
      // also need a cellular radio. Otherwise SetRingtoneService gets the item, the playlist
      // folder and the RingtoneManager type, and its answer broadcasts reach SetRingtoneReceiver,
      // which ignores them.
      AudioItem current = null;

      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         if (playlist != null)
         {
            if (playlist.isValidIndex(index))
            {
               current = playlist.getItem(index);
            }

            if (current != null)
            {
               if (current.type.isLive())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               }
               else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else
               {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.belrelix.smhakem.SetRingtoneService.AUDIO_ITEM", current);
                  intent.putExtra("com.belrelix.smhakem.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.belrelix.smhakem.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(intent);
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   private String getTypeName(int ringtoneType)
   {
      // Only the three RingtoneManager types are named; the callers pass nothing else, and any
      // other value throws.
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
         case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
         case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
         default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
   }

   private boolean canWriteSettings()
   {
      // Below API level 23 (M), writing system settings needs no runtime grant, so true is
      // returned.
      boolean result = true;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         result = Settings.System.canWrite(this);
      }

      return result;
   }

   private boolean hasCellularRadio()
   {
      // A missing telephony service counts as having a radio, so the ringtone entry is not hidden
      // then.
      TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private void startRefreshAnimation()
   {
      // Puts a progress view in place of the refresh icon, or defers through progressWhenReady
      // until onCreateOptionsMenu keeps the item.
      if (refreshMenuItem != null)
      {
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
         progressWhenReady = false;
      }
      else
      {
         // start once the refresh action has been created
         progressWhenReady = true;
      }
   }

   private void stopRefreshAnimation()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.setActionView(refreshMenuItem, null);
      }
      progressWhenReady = false;
   }

   private void setRingtoneWithPermission(int requestCode, int index)
   {
      // Remembers the request, then checks WRITE_EXTERNAL_STORAGE. Without it, the permission is
      // requested, preceded by an explanation dialog when the platform asks for one, and
      // onRequestPermissionsResult finishes the work. With it, the sound is set at once and the
      // pair is cleared.
      permissionRequestCode = requestCode;
      permissionTrackIndex = index;

      final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
      if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
         {
            String title = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        // Uses the field rather than the parameter, so the code remembered when
                        // the button is pressed is the one sent.
                        ActivityCompat.requestPermissions(Audio262819.this, new String[] { permission }, permissionRequestCode);
                        break;

                     case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;

                     default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                  }
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  permissionRequestCode = -1;
                  permissionTrackIndex = -1;
               }
            };
            showConfirmDialog(title, listener, cancelListener);
         }
         else
         {
            ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
         }
      }
      else
      {
         // Permission has already been granted
         switch (requestCode)
         {
            case REQUEST_PERMISSION_RINGTONE:
               setAsSound(index, RingtoneManager.TYPE_RINGTONE);
               break;

            case REQUEST_PERMISSION_NOTIFICATION:
               setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case REQUEST_PERMISSION_ALARM:
               setAsSound(index, RingtoneManager.TYPE_ALARM);
               break;

            default:
               break;
         }

         permissionRequestCode = -1;
         permissionTrackIndex = -1;
      }
   }

   private void requestWriteSettingsThenSet(int requestCode, int index)
   {
      // Explains why the settings screen is needed. OK opens the system page, and onActivityResult
      // continues under REQUEST_MANAGE_WRITE_SETTINGS; cancel or back clears the remembered
      // request.
      permissionRequestCode = requestCode;
      permissionTrackIndex = index;

      String title = getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
               case DialogInterface.BUTTON_POSITIVE:
                  // Show the system settings page for granting the permission
                  Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The "package:" URI opens the settings entry for this app's package.
                  settings.setData(Uri.parse("package:com.belrelix.smhakem"));
                  startActivityForResult(settings, REQUEST_MANAGE_WRITE_SETTINGS);
                  break;

               case DialogInterface.BUTTON_NEGATIVE:
                  permissionRequestCode = -1;
                  permissionTrackIndex = -1;
                  break;

               default:
                  permissionRequestCode = -1;
                  permissionTrackIndex = -1;
                  break;
            }
         }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialog)
         {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
         }
      };
      showConfirmDialog(title, listener, cancelListener);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // An empty result array means the prompt was dismissed, and nothing is set. The track comes
      // from permissionTrackIndex, and the pair is cleared afterwards for every code, including
      // codes passed to super.
      int index;

      switch (requestCode)
      {
         case REQUEST_PERMISSION_RINGTONE:
         {
            // If request is cancelled, the result arrays are empty
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               index = permissionTrackIndex;
               setAsSound(index, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }

         case REQUEST_PERMISSION_NOTIFICATION:
         {
            // If request is cancelled, the result arrays are empty
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               index = permissionTrackIndex;
               setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }

         case REQUEST_PERMISSION_ALARM:
         {
            // If request is cancelled, the result arrays are empty
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               index = permissionTrackIndex;
               setAsSound(index, RingtoneManager.TYPE_ALARM);
            }
            break;
         }

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      permissionRequestCode = -1;
      permissionTrackIndex = -1;
   }

   private static String getEventKey()
   {
      // Gives "audio_event".
      return FLURRY_PREFIX.toLowerCase() + "_event";
   }

   private boolean isPlaylistActive()
   {
      // True only when both the service and the playlist exist and the service's playlist has the
      // same contents. The playback receiver and the controls use it to ignore a service that
      // plays another list.
      boolean result = false;

      if (audioService != null)
      {
         if (playlist != null)
         {
            if (playlist.isSamePlaylist(audioService.getPlaylist()))
            {
               result = true;
            }
         }
      }

      return result;
   }

   private void updatePlayPauseButtons(boolean paused)
   {
      // The flag means playback is running: true with this playlist active shows pause and hides
      // play, and anything else shows play.
      if (paused && isPlaylistActive())
      {
         if (playButton == null)
         {
            playButton = (ImageButton)findViewById(R.id.play);
         }
         if (playButton != null)
         {
            playButton.setVisibility(View.GONE);
         }

         if (pauseButton == null)
         {
            pauseButton = (ImageButton)findViewById(R.id.pause);
         }
         if (pauseButton != null)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
      }
      else
      {
         if (playButton == null)
         {
            playButton = (ImageButton)findViewById(R.id.play);
         }
         if (playButton != null)
         {
            playButton.setVisibility(View.VISIBLE);
         }

         if (pauseButton == null)
         {
            pauseButton = (ImageButton)findViewById(R.id.pause);
         }
         if (pauseButton != null)
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Starts playing a track.
    * @param trackIndex zero-based index of the track in playlist.
    */
   private void playTrack(int trackIndex)
   {
      // The playlist's current index is set first, even when nothing can be played. Nothing is
      // sent when the adapter returns no item for the index or the service is not connected.
      if (playlist != null)
      {
         playlist.setCurrentIndex(trackIndex);
      }

      TrackListAdapter adapter = (TrackListAdapter)playlistView.getAdapter();
      AudioItem current = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
      if (current != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.resumePosition = 0;
         audioService.setAutoResume(false);
         Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         play.putExtra("com.belrelix.smhakem.extra.TRACK_INDEX", trackIndex);
         startService(play);

         // Dropping the cached title view lets updatePlaybackUi write the new track's title.
         trackTitleView = null;

         // When the service is not bound yet, the play intent itself is used to bind, and
         // onServiceConnected then refreshes the controls.
         if (!serviceBound)
         {
            serviceBinding = true;
            bindService(play, serviceConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            updatePlaybackUi();
         }
      }
   }

   @Override
   public void onItemClick(int position)
   {
      // RecyclerView's NO_POSITION is -1, so taps on rows without a position are ignored.
      if (position >= 0)
      {
         playTrack(position);
         getEventKey();
         getActivityTitleForAnalytics();
      }
   }

   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
   {
      // Both buttons share one listener, which tells them apart by its which argument.
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int itemId)
   {
      // The group ids match the cases in onContextItemSelected, and the item id carries the track
      // index. With the current flags, only the info and share entries are added.
      if (playlist != null && playlist.isValidIndex(itemId))
      {
         AudioItem current = playlist.getItem(itemId);
         if (current != null)
         {
            menu.setHeaderTitle(current.title);
            menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneMenuEnabled && hasCellularRadio())
         {
            menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationMenuEnabled)
         {
            menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
         }

         if (alarmMenuEnabled)
         {
            menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (shareMenuEnabled)
         {
            menu.add(4, itemId, 0, R.string.audio_context_menu_share);
         }
      }
   }

   private String describeTrack(AudioItem item)
   {
      // Builds the "listening to" text from the title, with any non-empty album, artist and year
      // in parentheses, in that order and separated by commas, plus the address of a remote track.
      // For example, title "Song", album "Live" and year "1999" give "Song (Live, 1999)", and
      // artist "Band" alone gives "Song (Band)". A track with no title uses its address alone, and
      // a track with neither gives "".
      String now = "";

      if (item != null)
      {
         String trackTitle = item.title;
         if (trackTitle != null && trackTitle.length() > 0)
         {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear)
            {
               String details = trackTitle + " (";
               if (hasAlbum)
               {
                  details += album;
                  if (hasArtist)
                  {
                     details += ", " + artist;
                  }
                  if (hasYear)
                  {
                     details += ", " + year;
                  }
               }
               else
               {
                  if (hasArtist)
                  {
                     details += artist;
                     if (hasYear)
                     {
                        details += ", " + year;
                     }
                  }
                  else
                  {
                     if (hasYear)
                     {
                        details += year;
                     }
                  }
               }

               trackTitle = details + ")";
            }

            now = trackTitle;

            // append the stream address when the track has one
            if (item.isRemote())
            {
               if (now.length() > 0)
               {
                  now += " ";
               }

               now += item.url;
            }
         }
         else
         {
            String url = item.url;
            if (url != null && url.length() > 0)
            {
               now = item.url;
            }
         }
      }

      // Only non-empty text is wrapped in the listening_to string.
      return (now.length() > 0) ? getString(R.string.listening_to, now) : now;
   }

   private void setCurrentTimeText(String time)
   {
      // The time view is looked up on first use and cached, and a missing view is skipped.
      if (currentTimeView == null)
      {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }

      if (currentTimeView != null)
      {
         currentTimeView.setText(time);
      }
   }

   private void setTotalTimeText(String time)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }

      if (totalTimeView != null)
      {
         totalTimeView.setText(time);
      }
   }

   private void setTrackTitle(String title)
   {
      // statusText is kept even when the view is missing, so it can still be saved and restored.
      statusText = title;
      if (trackTitleView == null)
      {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }

      if (trackTitleView != null)
      {
         trackTitleView.setText(title);
      }
   }

   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Hands the new playlist to the service while keeping the playing track current. When the
      // service's playlist differs from the activity's but has the same contents as the new one,
      // the service's index is kept if it still points at the playing track. Otherwise the track
      // is found in the new list by item, then by address; for example, a track playing at index 4
      // that moved to 6 after expansion makes 6 current. A service playlist with other contents is
      // left in place.
      if (audioService != null && newPlaylist != null)
      {
         Playlist service = audioService.getPlaylist();
         if (service != null)
         {
            Playlist.verifyState();
            if (!service.matches((Object)playlist))
            {
               if (!service.isSamePlaylist(newPlaylist))
               {
                  return;
               }

               // set current playlist index to currently playing track index by comparing track information
               // since index of track in playlist could have moved during playlist expansion
               int resumeIndex = service.getCurrentIndex();
               if (resumeIndex == -1 || !AudioItem.areSameTrack(service.getItem(resumeIndex), audioService.getCurrentItem()))
               {
                  AudioItem resume = audioService.getCurrentItem();
                  if (resume != null)
                  {
                     resumeIndex = newPlaylist.indexOf(resume);
                     if (resumeIndex == -1)
                     {
                        resumeIndex = newPlaylist.indexOf(resume.url);
                     }
                  }
                  else
                  {
                     resumeIndex = -1;
                  }
               }

               if (newPlaylist.isValidIndex(resumeIndex))
               {
                  newPlaylist.setCurrentIndex(resumeIndex);
               }
            }
            // The playback state is copied, so the new playlist reports the service's state.
            newPlaylist.playbackState = audioService.getState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.resumePosition = 0;
      }
   }

   public class SetRingtoneReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         // Both results are received and ignored.
         if ("com.belrelix.smhakem.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.belrelix.smhakem.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   public class PlaylistManagerReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Handles the playlist manager's answers. LOADED and EXPANDED adopt the playlist from the
         // static slot, NOT_LOADED starts an expand, and ERROR stops the spinner for a failed
         // expand.
         String action = intent.getAction();
         if ("com.belrelix.smhakem.Audio262819.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // autoPlay is decided before the playlist is replaced. It is false when there is no
            // service, or when the service holds a playlist whose contents differ from the old
            // one. When it is true, the service is given the new playlist directly.
            boolean autoPlay = true;
            if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
            {
               autoPlay = false;
            }

            Playlist.RepeatMode repeat = getRepeatMode();
            Playlist.ShuffleMode shuffle = getShuffleMode();
            // getCurrentPlaylist leaves the static slot as it is, so a second broadcast adopts
            // the same playlist again.
            Playlist loaded = Audio262819_PlaylistManager.getCurrentPlaylist();
            if (loaded != null)
            {
               playlist = loaded;
               // The stored modes override the ones in the loaded playlist.
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;
               syncServicePlaylist(playlist);

               refreshPlaylistView();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               // A loaded playlist is saved back straight away.
               savePlaylist();

               if (autoPlay)
               {
                  audioService.setPlaylist(playlist);
                  audioService.resumePosition = 0;
               }

               updatePlaybackUi();
               if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  if (blinkController != null)
                  {
                     blinkController.start();
                  }
               }
            }
         }
         else if ("com.belrelix.smhakem.Audio262819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No playlist exists, so create a new one.
            expandPlaylist();
         }
         else if ("com.belrelix.smhakem.Audio262819.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean autoPlay = true;
            if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
            {
               autoPlay = false;
            }

            Playlist.RepeatMode repeat = getRepeatMode();
            Playlist.ShuffleMode shuffle = getShuffleMode();
            Playlist expanded = Audio262819_PlaylistManager.getCurrentPlaylist();
            if (expanded != null)
            {
               playlist = expanded;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;
               syncServicePlaylist(playlist);

               refreshPlaylistView();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               if (autoPlay)
               {
                  audioService.setPlaylist(playlist);
                  audioService.resumePosition = 0;
               }
            }

            // The spinner stops even when no playlist was returned.
            stopRefreshAnimation();
         }
         else if ("com.belrelix.smhakem.Audio262819.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.belrelix.smhakem.Audio262819.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusString = intent.getStringExtra("com.belrelix.smhakem.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
               // valueOf throws for a status name that is not a PlaylistStatus constant.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               // valueOf throws for a status name that is not a PlaylistStatus constant, and only
               // ERROR_EXPANDING changes the UI.
               switch (status)
               {
                  case ERROR_LOADING:
                     // ignore
                     break;

                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;

                  case ERROR_SAVING:
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Rows show each track's cache state, so the list is redrawn as well as synced.
         RecyclerView.Adapter adapter = playlistView.getAdapter();
         // Every cache broadcast redraws the rows and then starts a new sync.
         if (adapter != null)
         {
            adapter.notifyDataSetChanged();
         }
         startCacheSync();
      }
   }

   /** Starts syncing the rows with the cache, replacing a sync still running. */
   private void startCacheSync()
   {
      // cancel(true) interrupts the running pass, whose loop then stops at its next check.
      // AsyncTask.execute runs tasks one after another, so the new pass starts once the old one
      // has finished.
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
      }
      cacheSyncTask = new CacheSyncTask();
      // The activity is set before execute, since doInBackground reads it as soon as the task
      // runs.
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
   }

   public class AudioServiceReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Follows the playback broadcasts, but only while the service plays this playlist.
         String action = intent.getAction();

         // exit early if we are not syncing with an audio service
         if (!isPlaylistActive())
         {
            return;
         }

         if ("com.belrelix.smhakem.broadcast.STATE_CHANGED".equals(action))
         {
            String stateName = intent.getStringExtra("com.belrelix.smhakem.extra.STATE");
            intent.getIntExtra("com.belrelix.smhakem.extra.PLAYER_TYPE", 0);

            // valueOf throws when the STATE extra is missing or is not a PlaybackState name.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            switch (state)
            {
               case Stopped:
               {
                  // Stopped resets the bar and time, shows play, and stops the blinking with the
                  // time visible. It blanks the title unless the title already shows the no-track
                  // placeholder.
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  if (blinkController != null && currentTimeView != null)
                  {
                     blinkController.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;
               }

               case Preparing:
               {
                  // Preparing shows the new title, shows pause, and resets the bar and time.
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  if (blinkController != null && currentTimeView != null)
                  {
                     blinkController.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               }

               case Playing:
               {
                  // Playing refreshes every control through updatePlaybackUi, which also restarts
                  // the progress loop.
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);
                  if (blinkController != null && currentTimeView != null)
                  {
                     blinkController.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               }

               case Paused:
               {
                  // Paused shows play and starts the elapsed time blinking.
                  updatePlayPauseButtons(false);
                  if (blinkController != null)
                  {
                     blinkController.start();
                  }
                  break;
               }

               default:
                  break;
            }

            // Each state change redraws all rows so the per-track play indicators follow, and the
            // sync task writes the new state into the cache the rows show.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
            // Each state change also starts a sync, which writes the new state into the cache that
            // the rows show.
            startCacheSync();
         }
         else if ("com.belrelix.smhakem.broadcast.POSITION_CHANGED".equals(action))
         {
            // Positions only update a bar that exists; after onStop it is null.
            if (seekBar != null)
            {
               int position = intent.getIntExtra("com.belrelix.smhakem.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormat.format(position));
            }
         }
         else if ("com.belrelix.smhakem.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String newTitle = intent.getStringExtra("com.belrelix.smhakem.extra.NOW_PLAYING_TEXT");
            // Empty text shows the no-track placeholder. While the service is stopped, new
            // non-empty text is replaced by "" unless the title shows the placeholder.
            if (newTitle == null || newTitle.length() == 0)
            {
               newTitle = getString(R.string.no_track);
            }
            else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
            {
               if (statusText != null && !statusText.equals(getString(R.string.no_track)))
               {
                  newTitle = "";
               }
            }
            setTrackTitle(newTitle);
         }
         else if ("com.belrelix.smhakem.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.belrelix.smhakem.broadcast.ERROR".equals(action))
         {
            String message = intent.getStringExtra("com.belrelix.smhakem.extra.ERROR_MESSAGE");
            // An error without a message leaves the title unchanged.
            if (message != null)
            {
               setTrackTitle(message);
            }
         }
      }
   }
}
