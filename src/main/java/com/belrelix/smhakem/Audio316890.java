package com.belrelix.smhakem;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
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

public class Audio316890 extends AndromoActivity implements android.view.View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ItemContextListener
{
   private static AndromoActivity.ReachabilityChecker themeChecker = new AndromoActivity.ReachabilityChecker();
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private static boolean enabled = true;
   private Playlist playlist;
   private LocalBroadcastManager localBroadcastManager;
   private String statusText;
   private boolean retainingConfig;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView playIndicator;
   private TextView totalTimeView;
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private AudioCacheServiceReceiver audioCacheServiceReceiver;
   private int pendingPermissionRequest;
   private int pendingPermissionItem;
   private TextView trackTitleView;
   private View trackInfoView;
   private SeekBar seekBar;
   private boolean serviceBound;
   private boolean cacheBound;
   private boolean serviceBinding;
   private boolean ringtoneEnabled;
   private boolean notificationEnabled;
   private boolean alarmEnabled;
   private boolean shareEnabled;
   private boolean shareAsAction;
   int accentColor;
   private ServiceConnection serviceConnection;
   private int lightColor;
   private int darkColor;
   private int toolbarColor;
   private PlayerType playerType;
   private Toast toast = null;
   private final Handler handler = new Handler();
   private PlaybackSyncTask playbackSyncTask;
   private ServiceConnection cacheServiceConnection;
   private boolean playlistExpandable;
   private int displayRotation;
   boolean showingTrackInfo;
   private AudioCacheInterface cacheHolder;
   String trackInfoTitle;
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;
   AudioItem pendingTrack;
   CacheSyncTaskHolder metadataTask;
   volatile String lastBadHtml;
   private boolean blinkState;
   private boolean autoPlayPending;
   private int autoPlayTrack;

   public Audio316890()
   {
      this.accentColor = -1;
      this.pendingPermissionRequest = -1;
      this.pendingPermissionItem = -1;
      this.playerType = PlayerType.STREAM;
      this.lightColor = -536870913;
      this.darkColor = -536870913;
      this.serviceBound = false;
      this.serviceBinding = false;
      this.ringtoneEnabled = false;
      this.notificationEnabled = false;
      this.alarmEnabled = false;
      this.shareEnabled = true;
      this.shareAsAction = true;
      this.blinkState = false;
      this.displayRotation = -1;
      this.autoPlayTrack = -1;
      // Binding callback for AudioService. It adopts the service's playlist when it matches ours,
      // or seeds an idle service with ours. It then runs any pending auto-play request.
      this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
            {
               // The binder holds a reference to the service, and get() implies a weak or soft
               // reference. The result is cast without a null check.
               audioService = (AudioService) ((ServiceBinder) paramAnonymousIBinder).serviceRef.get();
               serviceBound = true;
               refreshPlaybackControls();
               // A paused service blinks the play indicator.
               if (audioService.getState() == AudioService.PlaybackState.Paused
                  && playbackBlinker != null)
               {
                  playbackBlinker.start();
               }

               if (playlist != null && audioService != null)
               {
                  Playlist localPlaylist = audioService.getPlaylist();
                  // An empty service is given our playlist, with auto-start off so that binding
                  // alone never starts playback.
                  if (localPlaylist == null || localPlaylist.size() == 0)
                  {
                     audioService.setPlaylist(playlist);
                     audioService.resumePosition = 0;
                     audioService.setAutoResume(false);
                  }
                  else if (playlist.isSamePlaylist(localPlaylist))
                  {
                     playlist = localPlaylist;
                     audioService.resumePosition = 0;
                     audioService.setAutoResume(false);
                     TrackListAdapter localTrackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
                     if (localTrackListAdapter != null)
                        localTrackListAdapter.setPlaylist(localPlaylist);
                  }

                  // An explicit track from the launching intent wins over the generic auto-play
                  // flag. Both are cleared so a later rebind does not replay.
                  if (autoPlayTrack >= 0)
                  {
                     playTrack(autoPlayTrack);
                     autoPlayTrack = -1;
                     autoPlayPending = false;
                  }
                  else if (autoPlayPending)
                  {
                     playTrack(0);
                     autoPlayPending = false;
                  }
               }

               // Indicators are read from preferences after binding, because the service's modes
               // may have been applied by now.
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName paramAnonymousComponentName)
            {
               // audioService is kept, not cleared, on disconnect. Only the bound flag records the
               // loss.
               serviceBound = false;
            }
         };
      // Binding callback for the cache service. On connect it selects the shared cache file and
      // folds this screen's own cache file into it.
      this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
            {
               audioCacheService = (AudioCacheService) ((ServiceBinder) paramAnonymousIBinder).serviceRef.get();
               cacheBound = true;
               Audio316890.this.audioCacheService.select("audio_cache.dat");
               Audio316890.this.audioCacheService.mergeFile("Audio316890_cache.dat");
               startPlaybackSync();
            }

            @Override
            public void onServiceDisconnected(ComponentName paramAnonymousComponentName)
            {
               cacheBound = false;
               // cacheHolder is dropped with the connection so no stale cache interface outlives
               // it.
               cacheHolder = null;
            }
         };
      // Toggles the play indicator between visible (0) and invisible (4) on each tick, giving a
      // blinking time display while audio is paused.
      this.playbackBlinker = new BlinkController(new Runnable() {
            @Override
            public void run()
            {
               if (Audio316890.this.playIndicator != null)
               {
                  Audio316890.this.playIndicator.setVisibility(Audio316890.this.blinkState ? 0 : 4);
                  Audio316890.this.blinkState = !Audio316890.this.blinkState;
               }
            }
         }
      );
      // Updates the seek bar and elapsed time once per second. It re-posts itself only while the
      // service reports playing, so it stops by itself on pause or stop.
      this.progressUpdater = new Runnable() {
            @Override
            public void run()
            {
               if (Audio316890.this.audioService == null)
                  return;
               if (Audio316890.this.seekBar != null)
               {
                  int i = Audio316890.this.audioService.getCurrentPosition();
                  // -1 from getPosition means no position is available. The bar is set to -1 and
                  // the label to 0:00.
                  if (i != -1)
                  {
                     Audio316890.this.seekBar.setProgress(i);
                     Audio316890.this.setCurrentTime(TimeFormat.format(i));
                  }
                  else
                  {
                     Audio316890.this.seekBar.setProgress(i);
                     Audio316890.this.setCurrentTime("0:00");
                  }

                  if (Audio316890.this.audioService.isPlaying())
                     Audio316890.this.seekBar.postDelayed(this, 1000L);
               }
            }
         }
      ;
   }

   private BlinkController playbackBlinker;
   private Runnable progressUpdater;

   /**
    * Maps a RingtoneManager type (1 ringtone, 2 notification, 4 alarm) to its display name. Any
    * other value throws IllegalArgumentException.
    */
   private String getRingtoneTypeName(int paramInt)
   {
      String str;
      switch (paramInt)
      {
         case 1 :
            str = getString(R.string.ringtone);
            break;
         case 2 :
            str = getString(R.string.notification_sound);
            break;
         case 4 :
            str = getString(R.string.alarm_sound);
            break;
         default :
            throw new IllegalArgumentException("Invalid type: " + paramInt);
      }

      return str;
   }

   /**
    * Starts SetRingtoneService for playlist item paramInt1 as RingtoneManager type paramInt2. Each
    * failed precondition shows a long toast instead. Those are: no mounted external storage, no
    * playlist, a bad index, a live stream, and a ringtone on a device without telephony.
    */
   private void setRingtone(int paramInt1, int paramInt2)
   {
      String str = Environment.getExternalStorageState();
      if (!"mounted".equals(str))
      {
         Toast.makeText((Context) this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(paramInt2)}), 1).show();
      }
      else if (playlist == null)
      {
         Toast.makeText((Context) this, R.string.error_no_playlist, 1).show();
      }
      else
      {
         AudioItem localAudioItem = null;
         // An invalid index leaves the item null, which reaches the could-not-get-item toast
         // instead of throwing.
         if (playlist.isValidIndex(paramInt1))
            localAudioItem = playlist.getItem(paramInt1);
         if (localAudioItem == null)
         {
            Toast.makeText((Context) this, R.string.error_could_not_get_selected_item, 1).show();
         }
         else if (localAudioItem.type.isLive())
         {
            Toast.makeText((Context) this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(paramInt2)}), 1).show();
         }
         else if (!hasTelephony() && paramInt2 == RingtoneManager.TYPE_RINGTONE)
         {
            Toast.makeText((Context) this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
         }
         else
         {
            Intent localIntent = new Intent((Context) this, SetRingtoneService.class);
            localIntent.putExtra("com.belrelix.smhakem.SetRingtoneService.AUDIO_ITEM", (Parcelable) localAudioItem);
            // The playlist folder goes with the item so the service can resolve asset paths
            // relative to it.
            localIntent.putExtra("com.belrelix.smhakem.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            localIntent.putExtra("com.belrelix.smhakem.SetRingtoneService.RINGTONE_TYPE", paramInt2);
            startService(localIntent);
         }
      }
   }

   /**
    * Only a device that reports no phone type counts as lacking telephony. A missing
    * TelephonyManager is treated as having telephony.
    */
   private boolean hasTelephony()
   {
      TelephonyManager localTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      boolean bool;
      if ((localTelephonyManager != null) && (localTelephonyManager.getPhoneType() == 0))
         bool = false;
      else
         bool = true;
      return bool;
   }

   /**
    * Before API 23 there is no runtime write-settings grant, so writing is assumed allowed.
    */
   private boolean canWriteSettings()
   {
      boolean bool;
      if (Build.VERSION.SDK_INT >= 23)
         bool = Settings.System.canWrite((Context) this);
      else
         bool = true;
      return bool;
   }

   /**
    * Remembers which action and item are waiting, then asks the user to open the system
    * write-settings screen. The answer comes back in onActivityResult with request code 50.
    */
   private void checkWriteSettingsAndSetRingtone(int paramInt, final int itemId)
   {
      pendingPermissionRequest = paramInt;
      pendingPermissionItem = itemId;
      DialogInterface.OnClickListener local13 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
            {
               // -1 is the positive button and -2 the negative. Any choice other than positive,
               // and a cancel, clears the pending request so a later result cannot act on it.
               switch (paramAnonymousInt)
               {
                  case -1 :
                     Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                     // The package URI scopes the settings screen to this app.
                     localIntent.setData(Uri.parse("package:com.belrelix.smhakem"));
                     startActivityForResult(localIntent, 50);
                     break;
                  case -2 :
                  default :
                     pendingPermissionRequest = -1;
                     pendingPermissionItem = -1;
                     break;
               }
            }
         }
      ;
      DialogInterface.OnCancelListener local14 = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface paramAnonymousDialogInterface)
            {
               pendingPermissionRequest = -1;
               pendingPermissionItem = -1;
            }
         }
      ;
      String str = getString(R.string.write_settings_permission_request);
      showPermissionRationale(str, local13, local14);
   }

   /**
    * paramInt1 is both the action (1 ringtone, 2 notification, 3 alarm) and the permission request
    * code. This lets onRequestPermissionsResult map the grant back to the same ringtone type.
    */
   private void checkPermissionAndSetRingtone(int paramInt1, int paramInt2)
   {
      pendingPermissionRequest = paramInt1;
      pendingPermissionItem = paramInt2;
      int i = ContextCompat.checkSelfPermission((Context) this, "android.permission.WRITE_EXTERNAL_STORAGE");
      // checkSelfPermission returns 0 when granted. Otherwise the rationale is shown if the system
      // asks for one, else permission is requested directly.
      if (i != 0)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
         {
            DialogInterface.OnClickListener local9 = new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
                  {
                     switch (paramAnonymousInt)
                     {
                        case -1 :
                           // Reads the field, not the parameter, so a request cleared in the
                           // meantime is sent with code -1.
                           ActivityCompat.requestPermissions(Audio316890.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                           break;
                        case -2 :
                        default :
                           pendingPermissionRequest = -1;
                           pendingPermissionItem = -1;
                           break;
                     }
                  }
               }
            ;
            DialogInterface.OnCancelListener local10 = new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface paramAnonymousDialogInterface)
                  {
                     pendingPermissionRequest = -1;
                     pendingPermissionItem = -1;
                  }
               }
            ;
            String str = getString(R.string.file_save_permission_request);
            showPermissionRationale(str, local9, local10);
         }
         else
         {
            ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, paramInt1);
         }
      }
      else
      {
         // Permission already held, so the action runs now and the pending fields are cleared.
         switch (paramInt1)
         {
            case 2 :
               setRingtone(paramInt2, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3 :
               setRingtone(paramInt2, RingtoneManager.TYPE_ALARM);
               break;
            case 1 :
               setRingtone(paramInt2, RingtoneManager.TYPE_RINGTONE);
               break;
            default :
               break;
         }

         pendingPermissionRequest = -1;
         pendingPermissionItem = -1;
      }
   }

   private void showPermissionRationale(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
   {
      // The same listener serves as both positive and negative button handler; it tells the
      // buttons apart by the button value.
      new AlertDialog.Builder((Context) this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
   }

   /**
    * Saves the list scroll position and, if a playlist exists, its playback state and current
    * index to this activity's private preferences. Called on pause and before a refresh.
    */
   private void savePlaylistState()
   {
      if (layoutManager == null)
         return;
      int i = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, for example an empty or partly scrolled list, so
      // position 0 is stored instead.
      if (i == -1)
         i = 0;
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
         SharedPreferences.Editor localEditor = localSharedPreferences.edit();
         if (localEditor != null)
         {
            localEditor.putInt("listIndex", i);
            if (playlist != null)
            {
               localEditor.putString("playerState", playlist.playbackState.name());
               localEditor.putInt("currentTrack", playlist.getCurrentIndex());
            }

            // commit writes synchronously. The state must be on disk before onPause returns.
            localEditor.commit();
         }
      }
   }

   /**
    * The manager reads the playlist from its static slot, so setCurrentPlaylist must come before
    * startService.
    */
   private void savePlaylist()
   {
      Intent localIntent = new Intent("com.belrelix.smhakem.Audio316890.PlaylistManager.action.SAVE", null, (Context) this, Audio316890_PlaylistManager.class);
      localIntent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.FILENAME", "Audio316890_playlist.json");
      Audio316890_PlaylistManager.setCurrentPlaylist(playlist);
      startService(localIntent);
   }

   /**
    * Asks the manager to load the saved playlist file unless it is older than paramLong
    * milliseconds. With 0, a file of any age is accepted. The result arrives as
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylistFromFile(long paramLong)
   {
      Intent localIntent = new Intent("com.belrelix.smhakem.Audio316890.PlaylistManager.action.LOAD", null, (Context) this, Audio316890_PlaylistManager.class);
      localIntent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.FILENAME", "Audio316890_playlist.json");
      localIntent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
      startService(localIntent);
   }

   /**
    * Rebuilds the playlist from the track resource arrays in the manager service and saves it
    * afterwards. Completion arrives as PLAYLIST_EXPANDED or an ERROR broadcast. The refresh
    * spinner runs until then.
    */
   private void expandPlaylist()
   {
      // The application context is used so the intent does not hold this activity.
      Intent localIntent = new Intent("com.belrelix.smhakem.Audio316890.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio316890_PlaylistManager.class);
      Playlist.PlaylistExpander localExpander = new Playlist.PlaylistExpander((Context) this);
      localExpander.key = "Audio316890/playlist_589986_576382_316890";
      localExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
      localExpander.shuffleMode = getShuffleMode();
      localExpander.repeatMode = getRepeatMode();
      localExpander.id = getClass().getName();
      // The empty playlist built here carries key, modes and id. The manager fills it from the
      // resource ids in the extras.
      Audio316890_PlaylistManager.setCurrentPlaylist(localExpander.build());
      localIntent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.FILES_RES_ID", R.array.Audio316890_track_files);
      localIntent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio316890_track_titles);
      localIntent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio316890_track_descriptions);
      localIntent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio316890_track_types);
      localIntent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.FILENAME", "Audio316890_playlist.json");
      localIntent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(localIntent);
      showRefreshProgress();
   }

   /**
    * If the menu does not exist yet, the request is remembered in progressWhenReady and replayed
    * by onCreateOptionsMenu.
    */
   private void showRefreshProgress()
   {
      boolean bool;
      if (refreshMenuItem != null)
      {
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
         bool = false;
      }
      else
      {
         // no menu item yet, show the progress once the menu is created
         bool = true;
      }
      progressWhenReady = bool;
   }

   private void hideRefreshProgress()
   {
      if (refreshMenuItem != null)
         MenuItemCompat.setActionView(refreshMenuItem, null);
      progressWhenReady = false;
   }

   private MenuItem refreshMenuItem;
   private boolean progressWhenReady;
   private boolean needRefresh;

   /**
    * Creates the adapter on first use, otherwise swaps in the current playlist. It then restores
    * the saved scroll position and may start a pending auto-play.
    */
   private void refreshAdapter()
   {
      if (recyclerView == null)
         return;
      if (recyclerView.getAdapter() == null)
      {
         int i = R.layout.audio_list_row_audio316890;
         TrackListAdapter localTrackListAdapter1 = new TrackListAdapter((Context) this, (TrackListAdapter.ItemClickListener) this, (TrackListAdapter.ItemContextListener) this, playlist, i);
         recyclerView.setAdapter((RecyclerView.Adapter) localTrackListAdapter1);
      }
      else
      {
         TrackListAdapter localTrackListAdapter2 = (TrackListAdapter) recyclerView.getAdapter();
         if (localTrackListAdapter2 != null)
            localTrackListAdapter2.setPlaylist(playlist);
      }

      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
         // Defaults to the top when no scroll position was saved.
         int m = localSharedPreferences.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(m);
      }

      // Auto-play needs both a playlist and a bound service. Without them the request stays
      // pending for the service connection callback.
      if (playlist == null || audioService == null)
         return;
      boolean n;
      if (autoPlayTrack >= 0)
      {
         n = playlist.isSamePlaylist(audioService.getPlaylist());
         // The requested track starts only if the service is stopped, or is paused on some other
         // playlist. Playback the user is already hearing here is not interrupted.
         if ((audioService.isStopped()) || ((audioService.isPaused()) && (n == false)))
         {
            int m = autoPlayTrack;
            playTrack(m);
         }

         // The track request is consumed even when it was not played, so it fires at most once.
         autoPlayTrack = -1;
      }
      else
      {
         if (autoPlayPending == true)
         {
            n = playlist.isSamePlaylist(audioService.getPlaylist());
            if ((audioService.isStopped()) || ((audioService.isPaused()) && (n == false)))
               playTrack(0);
         }
         else
         {
            // Nothing pending, so autoPlayPending is left as it is.
            return;
         }
      }
      autoPlayPending = false;
   }

   /**
    * Shows pause instead of play only when playback is active and the service plays this screen's
    * playlist. Visibility uses 8 (gone) and 0 (visible).
    */
   private void updatePlayPauseButtons(boolean paramBoolean)
   {
      int i;
      if ((paramBoolean == true) && (isPlayingCurrentPlaylist() == true))
         i = 1;
      else
         i = 0;
      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
         if (i != 0)
            playButton.setVisibility(8);
         else
            playButton.setVisibility(0);
      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
         if (i != 0)
            pauseButton.setVisibility(0);
         else
            pauseButton.setVisibility(8);
   }

   /**
    * Builds the share text for an item: "title (artist, album, year)", using only the non-empty
    * parts, plus the URL when the item is shareable. Without a title it falls back to the bare
    * URL. For example title "A", artist "B" and year "1999" give "A (B, 1999)".
    */
   private String buildListeningText(AudioItem paramAudioItem)
   {
      String str1 = "";
      if (paramAudioItem != null)
      {
         String str2 = paramAudioItem.title;
         if (str2 == null || str2.length() <= 0)
         {
            String str3 = paramAudioItem.url;
            if ((str3 != null) && (str3.length() > 0))
               str1 = paramAudioItem.url;
         }
         else
         {
            String str4 = paramAudioItem.artist;
            String str5 = paramAudioItem.album;
            String str6 = paramAudioItem.year;
            boolean bool1;
            if ((str4 == null) || (str4.length() <= 0))
               bool1 = false;
            else
               bool1 = true;
            boolean bool2;
            if ((str5 == null) || (str5.length() <= 0))
               bool2 = false;
            else
               bool2 = true;
            boolean bool3;
            if ((str6 == null) || (str6.length() <= 0))
               bool3 = false;
            else
               bool3 = true;
            if ((bool1 != false) || (bool2 != false) || (bool3 != false))
            {
               StringBuilder localStringBuilder = new StringBuilder().append(str2).append(" (");
               if (bool1 != false)
               {
                  String str7 = localStringBuilder.append(str4).toString();
                  if (bool2 != false)
                     str7 = str7 + ", " + str5;
                  if (bool3 != false)
                     str7 = str7 + ", " + str6;
                  str2 = str7 + ")";
               }
               else if (bool2 != false)
               {
                  String str9 = localStringBuilder.append(str5).toString();
                  if (bool3 != false)
                     str9 = str9 + ", " + str6;
                  str2 = str9 + ")";
               }
               else
               {
                  // Only the year is present here, so no comma is added; for example "A (1999)".
                  String str8 = localStringBuilder.toString();
                  if (bool3 != false)
                     str8 = str8 + str6;
                  str2 = str8 + ")";
               }
            }

            if (paramAudioItem.isRemote())
            {
               // A space separates text from the URL only when there is text.
               if (str2.length() > 0)
                  str2 = str2 + " ";
               str2 = str2 + paramAudioItem.url;
            }

            str1 = str2;
         }
      }

      // A null item or an item with no title and no URL yields an empty string.
      return (str1.length() > 0) ? getString(R.string.listening_to, new Object[]{str1}) : str1;
   }

   /**
    * Tints the shuffle button: the light colour for SHUFFLE, the dark colour otherwise.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode paramShuffleMode)
   {
      ImageButton localImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (localImageButton != null)
         switch (paramShuffleMode)
         {
            case SEQUENTIAL :
               localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               localImageButton.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE :
               localImageButton.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
               break;
            default :
               localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               localImageButton.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
         }
   }

   /**
    * Picks the repeat icon and tint. Repeat-one uses its own icon. ALL_TRACKS ends up with the
    * light SRC_IN filter, because the second setColorFilter replaces the first.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode paramRepeatMode)
   {
      ImageView localImageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (localImageView != null)
         switch (paramRepeatMode)
         {
            case OFF :
               localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               localImageView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK :
               localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               localImageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS :
               localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               int i = ThemeUtils.getAttrColor((Context) this, R.attr.colorPrimary);
               localImageView.setColorFilter(i);
               localImageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
               break;
            default :
               localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               localImageView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
         }
   }

   /**
    * Shared by all audio screens through a fixed file name, so repeat and shuffle choices carry
    * across them.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences("com.belrelix.smhakem.AudioActivity", 0);
   }

   /**
    * Applies the repeat mode to the service and the playlist, redraws the indicator and persists
    * the mode. A toast is shown only for a non-empty message.
    */
   private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
   {
      if (audioService != null)
         audioService.setRepeatMode(paramRepeatMode);
      if (playlist != null)
         playlist.repeatMode = paramRepeatMode;
      updateRepeatIndicator(paramRepeatMode);
      SharedPreferences localSharedPreferences = getPrefs();
      if (localSharedPreferences != null)
      {
         SharedPreferences.Editor localEditor = localSharedPreferences.edit();
         if (localEditor != null)
         {
            localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
            localEditor.commit();
         }
      }

      if ((paramString != null) && (paramString.length() > 0))
         showToast(paramString);
   }

   /**
    * Preference first, then playlist, then service, then OFF. valueOf throws if the stored name is
    * not a RepeatMode constant.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode localObject;
      SharedPreferences localSharedPreferences = getPrefs();
      if (localSharedPreferences != null)
      {
         String str = localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         localObject = Playlist.RepeatMode.valueOf(str);
      }
      else
      {
         localObject = null;
      }
      if (localObject == null)
         if (playlist != null)
            localObject = playlist.repeatMode;
         else if (audioService != null)
            localObject = audioService.getRepeatMode();
         else
            localObject = Playlist.RepeatMode.OFF;
      return localObject;
   }

   /**
    * Sets the shuffle mode on our playlist and on the service's playlist. The service's copy is
    * reshuffled only when it does not match ours, so a shared playlist is not shuffled twice.
    */
   private void setShuffleMode(Playlist.ShuffleMode paramShuffleMode, String paramString)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = paramShuffleMode;
         if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      Playlist localPlaylist = null;
      if (audioService != null)
         localPlaylist = audioService.getPlaylist();
      if (localPlaylist != null)
      {
         localPlaylist.shuffleMode = paramShuffleMode;
         if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            boolean k;
            if (playlist != null)
               k = !localPlaylist.hasSameOrder(playlist);
            else
               k = true;
            if (k)
               localPlaylist.shuffle();
         }
      }

      updateShuffleIndicator(paramShuffleMode);
      SharedPreferences localSharedPreferences = getPrefs();
      if (localSharedPreferences != null)
      {
         SharedPreferences.Editor localEditor = localSharedPreferences.edit();
         if (localEditor != null)
         {
            localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
            localEditor.commit();
         }
      }

      if ((paramString != null) && (paramString.length() > 0))
         showToast(paramString);
   }

   /**
    * Preference first, then playlist, then service, then SEQUENTIAL. valueOf throws on an unknown
    * stored name.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode localObject;
      SharedPreferences localSharedPreferences = getPrefs();
      if (localSharedPreferences != null)
      {
         String str = localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         localObject = Playlist.ShuffleMode.valueOf(str);
      }
      else
      {
         localObject = null;
      }
      if (localObject == null)
         if (playlist != null)
            localObject = playlist.shuffleMode;
         else if (audioService != null)
            localObject = audioService.getShuffleMode();
         else
            localObject = Playlist.ShuffleMode.SEQUENTIAL;
      return localObject;
   }

   /**
    * False when the service is unbound or no playlist is loaded.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      boolean bool = false;
      if (audioService != null)
         if (playlist != null)
         {
            Playlist localPlaylist = audioService.getPlaylist();
            bool = playlist.isSamePlaylist(localPlaylist);
         }
      return bool;
   }

   /**
    * False for a missing cache service or an empty path. Otherwise the cache service maps the key
    * to a file that is checked on disk.
    */
   private boolean cachedFileExists(String paramString)
   {
      return audioCacheService != null && paramString != null && paramString.length() > 0 && new File(audioCacheService.getPath(paramString)).exists();
   }

   // Hands the given playlist to the service, keeping the track the service is on.
   private void syncServicePlaylist(Playlist paramPlaylist)
   {
      if (audioService != null && paramPlaylist != null)
      {
         Playlist localPlaylist = audioService.getPlaylist();
         if (localPlaylist != null)
         {
            Playlist.verifyState();
            // Compared against the field, not the parameter, so this only re-maps when the service
            // holds something other than our current playlist.
            if (!localPlaylist.matches(playlist))
            {
               // An unrelated service playlist is left alone; the service is not switched.
               if (!localPlaylist.isSamePlaylist(paramPlaylist))
                  return;
               int j = localPlaylist.getCurrentIndex();
               if (j == -1 || !AudioItem.areSameTrack(localPlaylist.getItem(j), audioService.getCurrentItem()))
               {
                  AudioItem localAudioItem = audioService.getCurrentItem();
                  if (localAudioItem != null)
                  {
                     j = paramPlaylist.indexOf(localAudioItem);
                     if (j == -1)
                        j = paramPlaylist.indexOf(localAudioItem.url);
                  }
                  else
                  {
                     j = -1;
                  }
               }
               if (paramPlaylist.isValidIndex(j))
                  paramPlaylist.setCurrentIndex(j);
            }
            // The new playlist takes the service's live playback state so row icons stay correct.
            paramPlaylist.playbackState = audioService.getState();
         }
         audioService.setPlaylist(paramPlaylist);
         audioService.resumePosition = 0;
      }
   }

   // Starts a cache sync pass, replacing one still running, so the rows follow the cache.
   private void startPlaybackSync()
   {
      if (playbackSyncTask != null)
         playbackSyncTask.cancel(true);
      playbackSyncTask = new PlaybackSyncTask();
      playbackSyncTask.activity = this;
      playbackSyncTask.execute(new Object[0]);
   }

   /**
    * One Toast is reused so repeated taps replace the message instead of queueing new toasts.
    */
   private void showToast(String paramString)
   {
      if ((paramString != null) && (paramString.length() > 0))
      {
         if (toast == null)
            toast = Toast.makeText((Context) this, "", 0);
         if (toast != null)
         {
            toast.setText((CharSequence) paramString);
            toast.show();
         }
      }
   }

   /**
    * The text is kept in statusText so it survives rotation through the saved state.
    */
   private void setTrackTitle(String paramString)
   {
      statusText = paramString;
      if (trackTitleView == null)
         trackTitleView = (TextView) findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText((CharSequence) paramString);
   }

   private void setCurrentTime(String paramString)
   {
      if (playIndicator == null)
         playIndicator = (TextView) findViewById(R.id.time_current);
      if (playIndicator != null)
         playIndicator.setText((CharSequence) paramString);
   }

   private void setTotalTime(String paramString)
   {
      if (totalTimeView == null)
         totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText((CharSequence) paramString);
   }

   /**
    * Selects a track in the playlist and asks the service to play it by index. It binds first if
    * the service is not bound, so the connection callback refreshes the controls.
    */
   private void playTrack(int paramInt)
   {
      if (playlist != null)
         playlist.setCurrentIndex(paramInt);
      // recyclerView is used without a null check, so this must not run before onCreate.
      TrackListAdapter localTrackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
      AudioItem localAudioItem;
      if (localTrackListAdapter != null)
         localAudioItem = (AudioItem) localTrackListAdapter.getItem(paramInt);
      else
         localAudioItem = null;
      // No adapter item or no service means nothing is started. The playlist index has still
      // moved.
      if ((localAudioItem == null) || (audioService == null))
         return;
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setAutoResume(false);
      String str = audioService.getPlayAction();
      Intent localIntent = new Intent(str, null, (Context) this, audioService.getClass());
      localIntent.putExtra("com.belrelix.smhakem.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      // Cleared so refreshPlaybackControls sets the title again from the service.
      trackTitleView = null;
      if (serviceBound == false)
      {
         serviceBinding = true;
         bindService(localIntent, serviceConnection, 1);
      }
      else
      {
         refreshPlaybackControls();
      }
   }

   /**
    * Looks the seek bar up again each time, because onStop clears it. It is enabled only while the
    * service plays this screen's playlist.
    */
   private void refreshPlaybackControls()
   {
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (this.seekBar == null)
         return;
      if ((audioService == null) || (isPlayingCurrentPlaylist() != true))
      {
         this.seekBar.setEnabled(false);
      }
      else
      {
         this.seekBar.setEnabled(true);
         if (audioService.hasTrack() == true)
         {
            // The seek bar range equals the track duration, so progress and seekTo share units
            // with getPosition.
            this.seekBar.setMax(audioService.getDuration());
            if (trackTitleView == null)
               setTrackTitle(audioService.getNowPlayingText());
            int i = audioService.getCurrentPosition();
            String str1;
            if (i != -1)
            {
               this.seekBar.setProgress(i);
               str1 = TimeFormat.format(i);
            }
            else
            {
               this.seekBar.setProgress(0);
               str1 = "0:00";
            }
            setCurrentTime(str1);
            int j = audioService.getDuration();
            String str3;
            if (j != -1)
               str3 = TimeFormat.format(j);
            else
               str3 = "0:00";
            setTotalTime(str3);
            // Starts the one-second updater. It keeps re-posting itself while playing.
            if (audioService.isPlaying())
               this.seekBar.postDelayed(progressUpdater, 1000L);
         }
         else
         {
            this.seekBar.setProgress(0);
         }

         this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar paramAnonymousSeekBar, int paramAnonymousInt, boolean paramAnonymousBoolean)
               {
                  // Only user drags seek. The service seeks only if it plays this playlist, while
                  // the label follows the drag either way.
                  if (paramAnonymousBoolean)
                     if (audioService != null)
                     {
                        if (isPlayingCurrentPlaylist())
                           audioService.seekTo(paramAnonymousInt);
                        String str = TimeFormat.format(paramAnonymousInt);
                        setCurrentTime(str);
                     }
               }

               @Override
               public void onStartTrackingTouch(SeekBar paramAnonymousSeekBar)
               {
               }

               @Override
               public void onStopTrackingTouch(SeekBar paramAnonymousSeekBar)
               {
               }
            });
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio316890_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   /**
    * Always yields "audio_event". The result is discarded by every caller shown here.
    */
   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Builds the controls and list, restores dialog and track-info state, then loads, expands or
    * builds the playlist, depending on whether the manager is already busy.
    */
   @Override
   public void onCreate(Bundle paramBundle)
   {
      super.onCreate(paramBundle);
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio316890_activity_title);
      ViewStub localViewStub = (ViewStub) findViewById(R.id.music_controls);
      if (localViewStub != null)
      {
         localViewStub.setLayoutResource(R.layout.music_controls);
         // -1 keeps the inflated view's own id, so R.id.music_controls can still be found.
         localViewStub.setInflatedId(-1);
         View localView = localViewStub.inflate();
         if (localView == null)
            localViewStub.setVisibility(8);
      }
      if (this.playButton == null)
         this.playButton = (ImageButton) findViewById(R.id.play);
      if (this.playButton != null)
         this.playButton.setOnClickListener(this);
      if (this.pauseButton == null)
         this.pauseButton = (ImageButton) findViewById(R.id.pause);
      if (this.pauseButton != null)
         this.pauseButton.setOnClickListener(this);
      ImageButton localImageButton1 = (ImageButton) findViewById(R.id.prev);
      if (localImageButton1 != null)
         localImageButton1.setOnClickListener(this);
      ImageButton localImageButton2 = (ImageButton) findViewById(R.id.next);
      if (localImageButton2 != null)
         localImageButton2.setOnClickListener(this);
      ImageButton localImageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (localImageButton3 != null)
         localImageButton3.setOnClickListener(this);
      ImageButton localImageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
      if (localImageButton4 != null)
         localImageButton4.setOnClickListener(this);
      this.recyclerView = ( (RecyclerView) findViewById(R.id.recycler) );
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if (this.accentColor == -1)
         this.accentColor = AppUtils.getDefaultValue(this);
      boolean bool1 = false;
      // bool1 records that a metadata lookup was in progress. Together with an open track-info
      // dialog, it forces the saved playlist to be reloaded whatever its age.
      if (paramBundle != null)
      {
         this.showingTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
         this.lastBadHtml = paramBundle.getString("LastBad7Html");
         this.pendingTrack = (AudioItem) paramBundle.getParcelable("GettingTrackInfo");
         if (this.pendingTrack != null)
            bool1 = true;
         this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
         this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
         this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
         this.trackInfoYear = paramBundle.getString("TrackInfoYear");
         this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
         this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
         this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
         this.statusText = paramBundle.getString("StatusText");
         if (this.statusText != null)
            setTrackTitle(this.statusText);
         this.progressWhenReady = paramBundle.getBoolean("StartProgressWhenActionReady");
         this.needRefresh = paramBundle.getBoolean("NeedRefreshAction");
         this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
      }
      Intent localIntent = getIntent();
      if (localIntent != null)
      {
         // -1 means no track was requested. The request is served in refreshAdapter or on service
         // connection.
         this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
         localIntent.getBooleanExtra("fromNotification", false);
      }
      this.autoPlayPending = false;
      // If the manager is already loading or expanding for us, this screen waits for its broadcast
      // instead of starting another job.
      if (Audio316890_PlaylistManager.isLoadingOrExpanding(this) == false)
      {
         this.playlistExpandable = Playlist.isExpandable((Context) this, R.array.Audio316890_track_types, R.array.Audio316890_track_files);
         if (this.playlistExpandable)
         {
            this.needRefresh = true;
            long l;
            // 0 accepts a saved file of any age. 86400000 ms is 24 × 60 × 60 ×
            // 1000, one day.
            if ((this.showingTrackInfo == true) || (bool1 == true))
               l = 0L;
            else
               l = 86400000L;
            loadPlaylistFromFile(l);
         }
         else
         {
            Playlist.PlaylistExpander localExpander1 = new Playlist.PlaylistExpander((Context) this);
            localExpander1.key = "Audio316890/playlist_589986_576382_316890";
            Playlist.PlaylistExpander localExpander2 = localExpander1.addTracks((Context) this, R.array.Audio316890_track_files, R.array.Audio316890_track_titles, R.array.Audio316890_track_descriptions, R.array.Audio316890_track_types);
            localExpander2.loadMode = Playlist.LoadMode.AUTOMATIC;
            localExpander2.shuffleMode = getShuffleMode();
            localExpander2.repeatMode = getRepeatMode();
            localExpander2.id = getClass().getName();
            this.playlist = localExpander2.build();
            refreshAdapter();
         }
      }
      else
      {
         boolean bool3;
         // After rotation these flags came from the bundle. Only a fresh start works them out
         // again.
         if (paramBundle == null)
         {
            bool3 = Playlist.isExpandable((Context) this, R.array.Audio316890_track_types, R.array.Audio316890_track_files);
            this.playlistExpandable = bool3;
            this.needRefresh = this.playlistExpandable;
         }
         if (Audio316890_PlaylistManager.isExpanding(this))
            showRefreshProgress();
      }
      // 3 is the music stream, so the volume keys adjust playback volume on this screen.
      setVolumeControlStream(3);
      AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      Display localDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (localDisplay != null)
         this.displayRotation = localDisplay.getRotation();
      // -1 means no toolbar swatch yet, so colours come from the theme.
      applyThemeColors(-1);
   }

   @Override
   protected void onDestroy()
   {
      // Cancels any metadata lookup so its callback cannot show a dialog on a destroyed activity.
      if (this.metadataTask != null)
      {
         this.metadataTask.cancel(true);
         this.metadataTask = null;
      }
      this.pendingTrack = null;
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   protected void onRestoreInstanceState(Bundle paramBundle)
   {
      super.onRestoreInstanceState(paramBundle);
   }

   @Override
   protected void onStart()
   {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType((Context) this);
      // Binds at most once. serviceBinding guards against a second bind before onServiceConnected
      // runs.
      if ((this.serviceBound == false) && (this.serviceBinding == false))
      {
         this.serviceBinding = true;
         Intent localIntent = new Intent("com.belrelix.smhakem.audio.action.START", null, (Context) this, AudioService.class);
         localIntent.putExtra("com.belrelix.smhakem.extra.PLAYER_TYPE", 0);
         ServiceConnection localServiceConnection = this.serviceConnection;
         bindService(localIntent, localServiceConnection, 1);
      }
      // Binds the cache service, which keeps the downloaded copies of the tracks.
      if (this.cacheBound == false)
         this.cacheBound = bindService(new Intent((Context) this, AudioCacheService.class), this.cacheServiceConnection, 1);
      IntentFilter localIntentFilter1;
      // Each receiver is created and registered only if onStop has released it, so it is never
      // registered twice.
      if (this.audioServiceReceiver == null)
      {
         localIntentFilter1 = new IntentFilter("com.belrelix.smhakem.broadcast.STATE_CHANGED");
         localIntentFilter1.addAction("com.belrelix.smhakem.broadcast.NOW_PLAYING_TEXT_CHANGED");
         localIntentFilter1.addAction("com.belrelix.smhakem.broadcast.POSITION_CHANGED");
         localIntentFilter1.addAction("com.belrelix.smhakem.broadcast.TRACK_CHANGED");
         localIntentFilter1.addAction("com.belrelix.smhakem.broadcast.ERROR");
         localIntentFilter1.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null)
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, localIntentFilter1);
      }
      if (this.setRingtoneReceiver == null)
      {
         localIntentFilter1 = new IntentFilter("com.belrelix.smhakem.SetRingtoneService.RINGTONE_SET");
         localIntentFilter1.addAction("com.belrelix.smhakem.SetRingtoneService.ERROR");
         localIntentFilter1.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if (this.setRingtoneReceiver != null)
            this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, localIntentFilter1);
      }
      if (this.playlistManagerReceiver == null)
      {
         localIntentFilter1 = new IntentFilter("com.belrelix.smhakem.Audio316890.PlaylistManager.broadcast.PLAYLIST_LOADED");
         localIntentFilter1.addAction("com.belrelix.smhakem.Audio316890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         localIntentFilter1.addAction("com.belrelix.smhakem.Audio316890.PlaylistManager.broadcast.PLAYLIST_SAVED");
         localIntentFilter1.addAction("com.belrelix.smhakem.Audio316890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         localIntentFilter1.addAction("com.belrelix.smhakem.Audio316890.PlaylistManager.broadcast.ERROR");
         localIntentFilter1.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if (this.playlistManagerReceiver != null)
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, localIntentFilter1);
      }
      // Cache broadcasts start a sync pass, so the rows follow the cache. STATUS_CHANGE is left
      // out: the sync pass itself sends it.
      if (this.audioCacheServiceReceiver == null)
      {
         localIntentFilter1 = new IntentFilter("com.belrelix.smhakem.AudioCache.broadcast.LOADED");
         localIntentFilter1.addAction("com.belrelix.smhakem.AudioCache.broadcast.DOWNLOADING");
         localIntentFilter1.addAction("com.belrelix.smhakem.AudioCache.broadcast.DOWNLOADED");
         localIntentFilter1.addAction("com.belrelix.smhakem.AudioCache.broadcast.CANCELLED");
         localIntentFilter1.addAction("com.belrelix.smhakem.AudioCache.broadcast.DELETED");
         localIntentFilter1.addAction("com.belrelix.smhakem.AudioCache.broadcast.ERROR");
         localIntentFilter1.addCategory("android.intent.category.DEFAULT");
         this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
         this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, localIntentFilter1);
      }
      refreshPlaybackControls();
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // The list position is saved on every pause, so returning restores the scroll.
      savePlaylistState();
      this.retainingConfig = false;
   }

   @Override
   protected void onStop()
   {
      super.onStop();
      // Expandable playlists are saved on stop unless the manager is already saving or expanding.
      if ((this.playlistExpandable) && (Audio316890_PlaylistManager.isSavingOrExpanding(this) == false))
         savePlaylist();
      if (playbackSyncTask != null)
      {
         playbackSyncTask.cancel(true);
         playbackSyncTask = null;
      }
      if (playbackBlinker != null)
         playbackBlinker.stop();
      // Unbinding resets both flags so onStart binds again.
      if (serviceBound || serviceBinding)
      {
         unbindService(serviceConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (cacheBound)
      {
         unbindService(cacheServiceConnection);
         cacheBound = false;
      }
      if (this.audioServiceReceiver != null)
      {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }
      if (this.setRingtoneReceiver != null)
      {
         this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }
      if (this.playlistManagerReceiver != null)
      {
         this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }
      if (this.audioCacheServiceReceiver != null)
      {
         this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
         this.audioCacheServiceReceiver = null;
      }
      // Cached views are dropped; they are looked up again after restart.
      this.trackTitleView = null;
      this.seekBar = null;
      hideRefreshProgress();
   }

   /**
    * 2 in setShowAsAction means always shown in the action bar. The refresh item exists only for
    * expandable playlists and picks up any spinner requested before the menu existed.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu paramMenu)
   {
      MenuInflater localMenuInflater = getMenuInflater();
      localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
      if (this.shareAsAction)
      {
         MenuItem localMenuItem = paramMenu.findItem(R.id.share);
         if (localMenuItem != null)
         {
            localMenuItem.setShowAsAction(2);
            if (localMenuItem != null)
            {
               localMenuItem.setShowAsAction(2);
               localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         paramMenu.removeItem(R.id.share);
      }
      if (this.needRefresh)
      {
         this.refreshMenuItem = paramMenu.findItem(R.id.refresh);
         if (this.progressWhenReady)
            showRefreshProgress();
      }
      else
      {
         this.refreshMenuItem = null;
         paramMenu.removeItem(R.id.refresh);
      }
      boolean bool = super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
      return bool;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem paramMenuItem)
   {
      boolean bool = false;
      switch (paramMenuItem.getItemId())
      {
         case R.id.goto_current_track :
            bool = true;
            Toast.makeText((Context) this, R.string.no_current_track, 1).show();
            break;
         case R.id.refresh :
            bool = true;
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
         case R.id.repeat_mode_all :
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               bool = true;
            }
            break;
         case R.id.repeat_mode_off :
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               bool = true;
            }
            break;
         case R.id.repeat_mode_single :
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               bool = true;
            }
            break;
         case R.id.share :
         {
            String str1 = "";
            // Share text prefers the service's current title, unless it is empty or the no-track
            // text, plus the URL if shareable. Next comes the playlist's current item, and finally
            // the app display name.
            if ((audioService != null) && (audioService.hasTrack() == true))
            {
               String str5 = audioService.getNowPlayingText();
               if (str5 != null)
                  if ((str5.length() > 0) && (str5.equals(getString(R.string.no_track)) != true))
                     str1 = getString(R.string.listening_to, new Object[]{str5});
               AudioItem localAudioItem = audioService.getCurrentItem();
               if (localAudioItem != null)
                  if (localAudioItem.isRemote())
                  {
                     if (str1.length() > 0)
                        str1 = str1 + " ";
                     str1 = str1 + localAudioItem.url;
                  }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
               str1 = buildListeningText(playlist.getCurrentItem());
            }
            String str2 = str1;
            if (str2.length() == 0)
            {
               String str3 = AppUtils.getDisplayName((Context) this, accentColor);
               str2 = getString(R.string.listening_to, new Object[]{str3});
            }
            Intent localIntent2 = new Intent("android.intent.action.SEND");
            localIntent2.setType("text/plain");
            localIntent2.putExtra("android.intent.extra.TEXT", str2);
            startActivity(localIntent2);
            bool = true;
            break;
         }
         case R.id.shuffle_mode_off :
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on :
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.stop :
            if (audioService != null)
            {
               Intent localIntent3 = new Intent(audioService.getStopAction(), null, (Context) this, audioService.getClass());
               startService(localIntent3);
            }
            bool = true;
            break;
         default :
            break;
      }
      if (bool != true)
         return super.onOptionsItemSelected(paramMenuItem);
      return true;
   }

   /**
    * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
    * opens.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu paramMenu)
   {
      MenuItem localMenuItem1 = paramMenu.findItem(R.id.shuffle_mode);
      if (localMenuItem1 != null)
      {
         SubMenu localSubMenu1 = localMenuItem1.getSubMenu();
         if (localSubMenu1 != null)
         {
            Playlist.ShuffleMode localShuffleMode = getShuffleMode();
            int i;
            if (localShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
               i = R.id.shuffle_mode_off;
            else
               i = R.id.shuffle_mode_on;
            MenuItem localMenuItem3 = localSubMenu1.findItem(i);
            if (localMenuItem3 != null)
               localMenuItem3.setChecked(true);
         }
      }
      MenuItem localMenuItem2 = paramMenu.findItem(R.id.repeat_mode);
      if (localMenuItem2 != null)
      {
         SubMenu localSubMenu2 = localMenuItem2.getSubMenu();
         if (localSubMenu2 != null)
         {
            Playlist.RepeatMode localRepeatMode = getRepeatMode();
            int j;
            switch (localRepeatMode)
            {
               case ONE_TRACK :
                  j = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS :
                  j = R.id.repeat_mode_all;
                  break;
               default :
                  j = R.id.repeat_mode_off;
            }
            MenuItem localMenuItem4 = localSubMenu2.findItem(j);
            if (localMenuItem4 != null)
               localMenuItem4.setChecked(true);
         }
      }
      boolean bool = super.onPrepareOptionsMenu(paramMenu);
      return bool;
   }

   /**
    * Group ids tie menu entries to actions in onContextItemSelected: 6 info, 1 ringtone, 2
    * notification, 3 alarm, 4 share. The item id carries the playlist index.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu paramContextMenu, int paramInt)
   {
      if ((playlist != null) && (playlist.isValidIndex(paramInt)))
      {
         AudioItem localAudioItem = playlist.getItem(paramInt);
         if (localAudioItem != null)
         {
            paramContextMenu.setHeaderTitle(localAudioItem.title);
            paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry needs telephony, matching the check in setRingtone.
         if ((ringtoneEnabled) && (hasTelephony()))
            paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
         if (notificationEnabled)
            paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
         if (alarmEnabled)
            paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
         if (shareEnabled)
            paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
      }
   }

   /**
    * Dispatches on group id; the item id is the playlist index. Ringtone actions need
    * write-settings access before storage permission, because each grant leads to the next step.
    */
   @Override
   public boolean onContextItemSelected(MenuItem paramMenuItem)
   {
      int i = paramMenuItem.getItemId();
      // -1 marks entries not created by this screen, so the base class handles them.
      if (i == -1)
         return super.onContextItemSelected(paramMenuItem);
      switch (paramMenuItem.getGroupId())
      {
         case 6 :
            if (playlist != null)
            {
               AudioItem localAudioItem = playlist.getItem(i);
               if (localAudioItem != null)
               {
                  localAudioItem.type.isLive();
                  // pendingTrack is read by onPrepareDialog for dialog 3 to start the metadata
                  // lookup.
                  this.pendingTrack = localAudioItem;
                  showDialog(3);
               }
            }
            break;
         case 1 :
            if (ringtoneEnabled)
            {
               if (canWriteSettings())
                  checkPermissionAndSetRingtone(1, i);
               else
                  checkWriteSettingsAndSetRingtone(1, i);
            }
            break;
         case 2 :
            if (notificationEnabled)
            {
               if (canWriteSettings())
                  checkPermissionAndSetRingtone(2, i);
               else
                  checkWriteSettingsAndSetRingtone(2, i);
            }
            break;
         case 3 :
            if (alarmEnabled)
            {
               if (canWriteSettings())
                  checkPermissionAndSetRingtone(3, i);
               else
                  checkWriteSettingsAndSetRingtone(3, i);
            }
            break;
         case 4 :
            if (shareEnabled)
            {
               Intent localIntent = null;
               if (playlist != null)
               {
                  AudioItem localAudioItem2 = playlist.getItem(i);
                  if (localAudioItem2 != null)
                  {
                     String str4 = buildListeningText(localAudioItem2);
                     if (str4.length() == 0)
                     {
                        String str5 = AppUtils.getDisplayName((Context) this, accentColor);
                        str4 = getString(R.string.listening_to, new Object[]{str5});
                     }
                     localIntent = new Intent("android.intent.action.SEND");
                     localIntent.setType("text/plain");
                     localIntent.putExtra("android.intent.extra.TEXT", str4);
                  }
                  else
                  {
                     Toast.makeText((Context) this, R.string.error_could_not_get_selected_item, 1).show();
                  }
               }
               else
               {
                  Toast.makeText((Context) this, R.string.error_no_playlist, 1).show();
               }
               if (localIntent != null)
                  startActivity(localIntent);
            }
            break;
         case 11 :
            if (playlist != null)
            {
               AudioItem localAudioItem = playlist.getItem(i);
               if (localAudioItem != null && localAudioItem.isDownloadable() && localAudioItem.type.isLive() != true)
               {
                  // The play intent is wrapped in a PendingIntent so the cache service can start
                  // playback when the download finishes. i1 is its own request code, so it does
                  // not replace other pending intents.
                  int i1 = IdGenerator.next();
                  Playlist localPlaylist = playlist;
                  String str9 = localAudioItem.title;
                  Intent localIntent5 = new Intent("com.belrelix.smhakem.audio.action.PLAY", null, (Context) this, AudioService.class);
                  localIntent5.putExtra("com.belrelix.smhakem.extra.TRACK_INDEX", i);
                  localIntent5.putExtra("com.belrelix.smhakem.extra.PLAYER_TYPE", 0);
                  if (localPlaylist != null)
                     localIntent5.putExtra("com.belrelix.smhakem.extra.PLAYLIST_ID", localPlaylist.id);
                  localIntent5.putExtra("com.belrelix.smhakem.extra.PLAYLIST_MANAGER_PREFIX", Audio316890_PlaylistManager.getActionPrefix());
                  if ((str9 != null) && (str9.isEmpty() == false))
                     localIntent5.putExtra("com.belrelix.smhakem.extra.TITLE", str9);
                  Intent localIntent6 = Audio316890_PlaylistManager.createLoadIntent((Context) this, "Audio316890_playlist.json");
                  PendingIntent localPendingIntent3 = PendingIntent.getService((Context) this, IdGenerator.next(), localIntent6, 0);
                  localIntent5.putExtra("com.belrelix.smhakem.extra.PLAYLIST_LOAD_INTENT", (Parcelable) localPendingIntent3);
                  PendingIntent localPendingIntent4 = PendingIntent.getService((Context) this, i1, localIntent5, 0);
                  if (localPendingIntent4 == null)
                  {
                     Toast.makeText((Context) this, R.string.error_unable_to_start_audio_service, 1).show();
                     break;
                  }
                  // A bound cache service is called directly; otherwise a DOWNLOAD intent starts
                  // it with the same autoplay intent.
                  if (audioCacheService != null)
                  {
                     audioCacheService.download(localAudioItem.url, false, true, localPendingIntent4);
                  }
                  else
                  {
                     Intent localIntent7 = new Intent("com.belrelix.smhakem.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     localIntent7.putExtra("com.belrelix.smhakem.extra.FROM_URI", localAudioItem.url);
                     localIntent7.putExtra("com.belrelix.smhakem.extra.AUTOPLAY", true);
                     localIntent7.putExtra("com.belrelix.smhakem.extra.AUTOPLAY_INTENT", localPendingIntent4);
                     startService(localIntent7);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
               }
            }
            break;
         case 12 :
            if (playlist != null)
            {
               AudioItem localAudioItem = playlist.getItem(i);
               if (localAudioItem != null && localAudioItem.isDownloadable() && localAudioItem.type.isLive() != true)
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.downloadFile(localAudioItem.url);
                  }
                  else
                  {
                     Intent localIntent3 = new Intent("com.belrelix.smhakem.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     localIntent3.putExtra("com.belrelix.smhakem.extra.FROM_URI", localAudioItem.url);
                     localIntent3.putExtra("com.belrelix.smhakem.extra.AUTOPLAY", false);
                     startService(localIntent3);
                  }
               }
            }
            break;
         case 13 :
            if ((playlist != null) && (audioCacheService != null))
            {
               AudioItem localAudioItem = playlist.getItem(i);
               if (localAudioItem != null)
                  audioCacheService.cancelDownload(localAudioItem.url);
            }
            break;
         case 14 :
         case 15 :
            playTrack(i);
            getEventName();
            getActivityTitleForAnalytics();
            break;
         case 16 :
            // Pause and stop apply only when the service plays this playlist and the index is
            // playable.
            if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(i)))
            {
               audioService.resumePosition = 0;
               audioService.setAutoResume(false);
               Intent localIntent3 = new Intent(audioService.getPauseAction(), null, (Context) this, audioService.getClass());
               startService(localIntent3);
            }
            break;
         case 17 :
            if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(i)))
            {
               audioService.resumePosition = 0;
               audioService.setAutoResume(false);
               Intent localIntent2 = new Intent(audioService.getStopAction(), null, (Context) this, audioService.getClass());
               startService(localIntent2);
            }
            break;
         // Restart-from-zero seeks the service when it plays this playlist. The cached resume
         // point is reset either way, and rows are redrawn only if something changed.
         case 18 :
            if ((audioService != null) && (playlist != null))
            {
               boolean bool2 = false;
               if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(i)))
               {
                  audioService.resumePosition = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null)
                     audioCacheService.setProgress2(playlist.urlAt(i), 0);
                  bool2 = true;
               }
               else if (audioCacheService != null)
               {
                  audioCacheService.setProgress2(playlist.urlAt(i), 0);
                  bool2 = true;
               }
               if (bool2)
               {
                  RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
                  if (localAdapter != null)
                     localAdapter.notifyDataSetChanged();
               }
            }
            break;
         case 19 :
            if (playlist != null)
            {
               AudioItem localAudioItem = playlist.getItem(i);
               if (localAudioItem != null)
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.deleteCachedFile(localAudioItem.url);
                  }
                  else
                  {
                     Intent localIntent4 = new Intent("com.belrelix.smhakem.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     localIntent4.putExtra("com.belrelix.smhakem.extra.FROM_URI", localAudioItem.url);
                     startService(localIntent4);
                  }
               }
            }
            break;
         default :
            return super.onContextItemSelected(paramMenuItem);
      }
      return true;
   }

   @Override
   public void onClick(View paramView)
   {
      if (paramView == null)
         return;
      switch (paramView.getId())
      {
         case R.id.indicator_repeat :
            // Repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (getRepeatMode())
            {
               case OFF :
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK :
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS :
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               default :
                  break;
            }
            break;
         case R.id.indicator_shuffle :
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            break;
         case R.id.pause :
            if (audioService != null)
            {
               Intent localIntent = new Intent(audioService.getPauseAction(), null, (Context) this, audioService.getClass());
               startService(localIntent);
            }
            break;
         case R.id.play :
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.resumePosition = 0;
               String str4 = audioService.getPlayAction();
               Intent localIntent2 = new Intent(str4, null, (Context) this, audioService.getClass());
               // Starts from the playlist's current index, or 0 when there is no playlist.
               int m = playlist != null ? playlist.getCurrentIndex() : 0;
               localIntent2.putExtra("com.belrelix.smhakem.extra.TRACK_INDEX", m);
               localIntent2.putExtra("com.belrelix.smhakem.extra.PLAYER_TYPE", 0);
               startService(localIntent2);
               getEventName();
               getActivityTitleForAnalytics();
            }
            break;
         // Next and previous go to the service when it plays this playlist. Otherwise only the
         // local selection moves and the list is redrawn.
         case R.id.next :
            if (isPlayingCurrentPlaylist())
            {
               Intent localIntent1 = new Intent(audioService.getNextAction(), null, (Context) this, audioService.getClass());
               startService(localIntent1);
            }
            else if (playlist != null)
            {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter localAdapter2 = recyclerView.getAdapter();
               if (localAdapter2 != null)
                  localAdapter2.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText((Context) this, R.string.error_no_playlist, 1).show();
            }
            break;
         case R.id.prev :
            if (isPlayingCurrentPlaylist())
            {
               Intent localIntent3 = new Intent(audioService.getPreviousAction(), null, (Context) this, audioService.getClass());
               startService(localIntent3);
            }
            else if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter localAdapter1 = recyclerView.getAdapter();
               if (localAdapter1 != null)
                  localAdapter1.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText((Context) this, R.string.error_no_playlist, 1).show();
            }
            break;
         case R.id.stop :
            if (audioService == null)
               break;
            Intent localIntent4 = new Intent(audioService.getStopAction(), null, (Context) this, audioService.getClass());
            startService(localIntent4);
            break;
         default :
            break;
      }
   }

   @Override
   public final void onItemClick(int paramInt)
   {
      // Negative positions, such as a stale click, are ignored.
      if (paramInt < 0)
         return;
      playTrack(paramInt);
      getEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public void onSaveInstanceState(Bundle paramBundle)
   {
      super.onSaveInstanceState(paramBundle);
      if (this.pendingTrack != null)
         paramBundle.putParcelable("GettingTrackInfo", (Parcelable) this.pendingTrack);
      paramBundle.putString("LastBad7Html", this.lastBadHtml);
      paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll offset is saved only while the info dialog is open, so it can be restored after
      // rotation.
      if ((this.showingTrackInfo == true) && (this.trackInfoView != null))
      {
         View localView = this.trackInfoView.findViewById(R.id.scrollview);
         if (localView != null)
         {
            this.trackInfoScrollY = localView.getScrollY();
            paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }
      paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
      paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
      paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
      paramBundle.putString("TrackInfoYear", this.trackInfoYear);
      paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
      paramBundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
      paramBundle.putBoolean("NeedRefreshAction", this.needRefresh);
      paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      paramBundle.putString("StatusText", this.statusText);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks the stop as a configuration change; onPause clears the flag again.
      this.retainingConfig = true;
      Object localObject = super.onRetainCustomNonConfigurationInstance();
      return localObject;
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * paramInt1 -1 means no toolbar colour; paramInt2 -1 means theme colours are used.
    */
   @Override
   protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
   {
      if (paramInt1 != -1)
      {
         this.toolbarColor = paramInt1;
         LinearLayout localLinearLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (localLinearLayout != null)
            localLinearLayout.setBackgroundColor(this.toolbarColor);
      }
      applyThemeColors(paramInt2);
   }

   /**
    * Works out lightColor from the swatch or the toolbar theme, and darkColor as the theme's
    * secondary colour. It then tints each control. The shuffle and repeat indicators use
    * darkColor.
    */
   private void applyThemeColors(int paramInt)
   {
      if (paramInt == -1)
      {
         int k = ThemeUtils.getAttrResourceId((Context) this, R.attr.toolbar_theme);
         if (k != 0)
         {
            Context m = ThemeUtils.obtainStyle((Context) this, k);
            paramInt = ThemeUtils.getTextColor(m);
            this.lightColor = paramInt;
         }
      }
      else
      {
         this.lightColor = paramInt;
      }

      // darkColor falls back to lightColor when no toolbar theme is defined.
      this.darkColor = this.lightColor;
      int j = ThemeUtils.getAttrResourceId((Context) this, R.attr.toolbar_theme);
      if (j != 0)
      {
         Context m = ThemeUtils.obtainStyle((Context) this, j);
         this.darkColor = ThemeUtils.getDimmedTextColor(m, this.lightColor);
      }

      ImageView localImageView1 = (ImageView) findViewById(R.id.play);
      if (localImageView1 != null)
         localImageView1.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
      ImageView localImageView2 = (ImageView) findViewById(R.id.pause);
      if (localImageView2 != null)
         localImageView2.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
      TextView localTextView1 = (TextView) findViewById(R.id.track_title);
      if (localTextView1 != null)
         localTextView1.setTextColor(this.lightColor);
      TextView localTextView2 = (TextView) findViewById(R.id.time_current);
      if (localTextView2 != null)
         localTextView2.setTextColor(this.lightColor);
      ImageView localImageView3 = (ImageView) findViewById(R.id.prev);
      if (localImageView3 != null)
         localImageView3.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
      ImageView localImageView4 = (ImageView) findViewById(R.id.next);
      if (localImageView4 != null)
         localImageView4.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
      ImageView localImageView5 = (ImageView) findViewById(R.id.indicator_shuffle);
      if (localImageView5 != null)
         localImageView5.setColorFilter(this.darkColor, PorterDuff.Mode.SRC_IN);
      ImageView localImageView6 = (ImageView) findViewById(R.id.indicator_repeat);
      if (localImageView6 != null)
         localImageView6.setColorFilter(this.darkColor, PorterDuff.Mode.SRC_IN);
      TextView localTextView3 = (TextView) findViewById(R.id.time_total);
      if (localTextView3 != null)
         localTextView3.setTextColor(this.lightColor);
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      return themeChecker.isReachable((Context) this, "material");
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Request codes 1, 2 and 3 come from checkPermissionAndSetRingtone. A grant is the first result
    * equal to 0. Pending state is cleared whatever the outcome.
    */
   @Override
   public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
   {
      switch (paramInt)
      {
         case 1 :
            if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
               setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2 :
            if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
               setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3 :
            if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
               setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
            break;
         default :
            super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
      }
      this.pendingPermissionRequest = -1;
      this.pendingPermissionItem = -1;
   }

   @Override
   protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
   {
      switch (paramInt1)
      {
         // 50 is the write-settings request. Once granted, the pending action continues with the
         // storage permission check.
         case 50 :
            if (canWriteSettings())
            {
               if ((this.pendingPermissionRequest != -1) && (this.pendingPermissionItem != -1))
               {
                  int i = this.pendingPermissionRequest;
                  int j = this.pendingPermissionItem;
                  checkPermissionAndSetRingtone(i, j);
               }
            }
            else
            {
               this.pendingPermissionRequest = -1;
               this.pendingPermissionItem = -1;
            }
            break;
         default :
            break;
      }
      super.onActivityResult(paramInt1, paramInt2, paramIntent);
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();
      // On return, an expandable playlist is rebuilt or reloaded according to the manager's last
      // status. A saved file is accepted if it is under a day old.
      if (this.playlistExpandable)
      {
         AdLoader.refresh();
         PlaylistStatus localPlaylistStatus = Audio316890_PlaylistManager.readStatus(this);
         if (localPlaylistStatus == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else if (localPlaylistStatus == PlaylistStatus.SAVED)
         {
            long l = 86400000L;
            loadPlaylistFromFile(l);
         }
      }
   }

   /**
    * Dialog 2 fills the track-info view, hiding each heading, rule and text whose value is empty.
    * Dialog 3 starts the metadata lookup for pendingTrack.
    */
   @Override
   protected void onPrepareDialog(int paramInt, Dialog paramDialog)
   {
      super.onPrepareDialog(paramInt, paramDialog);
      if (paramInt == 2)
      {
         if ((this.showingTrackInfo != true) || (this.trackInfoView == null))
            return;
         TextView localTextView1 = (TextView) this.trackInfoView.findViewById(R.id.title_text);
         if (localTextView1 != null)
         {
            String str;
            if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
               str = this.trackInfoTitle;
            else
               str = getString(R.string.track_has_no_title);
            localTextView1.setText(str);
         }
         View localView1 = this.trackInfoView.findViewById(R.id.artist_heading);
         View localView2 = this.trackInfoView.findViewById(R.id.artist_line);
         TextView localTextView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
         if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
         {
            if (localView1 != null)
               localView1.setVisibility(0);
            if (localView2 != null)
               localView2.setVisibility(0);
            if (localTextView2 != null)
            {
               localTextView2.setText(this.trackInfoArtist);
               localTextView2.setVisibility(0);
            }
         }
         else
         {
            if (localView1 != null)
               localView1.setVisibility(8);
            if (localView2 != null)
               localView2.setVisibility(8);
            if (localTextView2 != null)
               localTextView2.setVisibility(8);
         }
         View localView3 = this.trackInfoView.findViewById(R.id.album_heading);
         View localView4 = this.trackInfoView.findViewById(R.id.album_line);
         TextView localTextView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
         if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
         {
            if (localView3 != null)
               localView3.setVisibility(0);
            if (localView4 != null)
               localView4.setVisibility(0);
            if (localTextView3 != null)
            {
               localTextView3.setText(this.trackInfoAlbum);
               localTextView3.setVisibility(0);
            }
         }
         else
         {
            if (localView3 != null)
               localView3.setVisibility(8);
            if (localView4 != null)
               localView4.setVisibility(8);
            if (localTextView3 != null)
               localTextView3.setVisibility(8);
         }
         View localView5 = this.trackInfoView.findViewById(R.id.year_heading);
         View localView6 = this.trackInfoView.findViewById(R.id.year_line);
         TextView localTextView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
         if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
         {
            if (localView5 != null)
               localView5.setVisibility(0);
            if (localView6 != null)
               localView6.setVisibility(0);
            if (localTextView4 != null)
            {
               localTextView4.setText(this.trackInfoYear);
               localTextView4.setVisibility(0);
            }
         }
         else
         {
            if (localView5 != null)
               localView5.setVisibility(8);
            if (localView6 != null)
               localView6.setVisibility(8);
            if (localTextView4 != null)
               localTextView4.setVisibility(8);
         }
         View localView7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
         View localView8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
         TextView localTextView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
         if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
         {
            if (localView7 != null)
               localView7.setVisibility(0);
            if (localView8 != null)
               localView8.setVisibility(0);
            if (localTextView5 != null)
            {
               localTextView5.setText(this.trackInfoShoutcast);
               localTextView5.setVisibility(0);
            }
         }
         else
         {
            if (localView7 != null)
               localView7.setVisibility(8);
            if (localView8 != null)
               localView8.setVisibility(8);
            if (localTextView5 != null)
               localTextView5.setVisibility(8);
         }
         View localView9 = this.trackInfoView.findViewById(R.id.description_heading);
         View localView10 = this.trackInfoView.findViewById(R.id.description_line);
         TextView localTextView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
         if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
         {
            if (localView9 != null)
               localView9.setVisibility(0);
            if (localView10 != null)
               localView10.setVisibility(0);
            if (localTextView6 != null)
            {
               localTextView6.setText(this.trackInfoDescription);
               localTextView6.setVisibility(0);
               final ScrollView localScrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
               // Scroll is restored after layout, since scrollTo before layout would be lost.
               if (localScrollView != null)
                  localScrollView.post(new Runnable() {
                        @Override
                        public void run()
                        {
                           localScrollView.scrollTo(0, Audio316890.this.trackInfoScrollY);
                        }
                     });
            }
         }
         else
         {
            if (localView9 != null)
               localView9.setVisibility(8);
            if (localView10 != null)
               localView10.setVisibility(8);
            if (localTextView6 != null)
               localTextView6.setVisibility(8);
         }
      }
      else if (paramInt == 3)
      {
         final AudioItem localAudioItem = this.pendingTrack;
         if (localAudioItem != null)
         {
            if (localAudioItem.type.isLive())
            {
               // A live URL that did not fail last time is looked up by network. A URL equal to
               // lastBadHtml goes straight to empty stream info.
               if (isNewBadHtml(localAudioItem.url))
               {
                  this.pendingTrack = localAudioItem;
                  Audio316890LookupListener localLookupCallback = new Audio316890LookupListener(this, localAudioItem);
                  MetadataFetchTask localMetadataFetchTask = new MetadataFetchTask(localLookupCallback);
                  this.metadataTask = localMetadataFetchTask;
                  localMetadataFetchTask.execute(new String[]{localAudioItem.url});
                  return;
               }
               showTrackInfo(localAudioItem, ShoutcastInfo.empty());
               return;
            }
            this.pendingTrack = localAudioItem;
            Audio316890TrackInfoReceiver localMetadataCallback = new Audio316890TrackInfoReceiver(this, localAudioItem);
            if (localAudioItem.isAsset())
            {
               AssetMetadataTask localAssetMetadataTask = new AssetMetadataTask(localMetadataCallback);
               this.metadataTask = localAssetMetadataTask;
               try
               {
                  String str1 = localAudioItem.url;
                  String str2 = this.playlist.folder;
                  // Asset items live under the playlist folder when one is set.
                  if ((str2 != null) && ("".equals(str2) != true))
                     str1 = str2 + "/" + str1;
                  AssetFileDescriptor localAssetFileDescriptor = getAssets().openFd(str1);
                  localAssetMetadataTask.execute(new AssetFileDescriptor[]{localAssetFileDescriptor});
               }
               catch (IOException localIOException)
               {
                  localIOException.printStackTrace();
                  this.metadataTask = null;
                  this.pendingTrack = null;
                  if (this.handler != null)
                     this.handler.post(new Audio316890TrackInfoFallbackRunnable(this, localAudioItem));
               }
               return;
            }
            MetadataStreamTask localMetadataStreamTask = new MetadataStreamTask(localMetadataCallback);
            this.metadataTask = localMetadataStreamTask;
            localMetadataStreamTask.execute(new String[]{localAudioItem.url});
            return;
         }
         // No pending track, so a posted runnable clears state after the progress dialog is
         // prepared.
         if (this.handler != null)
            this.handler.post(new Audio316890TrackInfoErrorRunnable(this));
      }
   }

   @Override
   protected Dialog onCreateDialog(int paramInt)
   {
      Dialog localObject;
      switch (paramInt)
      {
         case 2 :
            LayoutInflater localLayoutInflater = LayoutInflater.from(this);
            this.trackInfoView = localLayoutInflater.inflate(R.layout.audio_track_info, null);
            // Both dismiss paths clear showingTrackInfo so a later rotation does not reopen the
            // dialog.
            AlertDialog.Builder locala = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
                  {
                     showingTrackInfo = false;
                  }
               }
            ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface paramAnonymousDialogInterface)
                  {
                     showingTrackInfo = false;
                  }
               }
            );
            AlertDialog localc = locala.create();
            localObject = localc;
            break;
         case 3 :
            ProgressDialog localProgressDialog = new ProgressDialog((Context) this);
            localProgressDialog.setMessage(getString(R.string.getting_track_info));
            localProgressDialog.setIndeterminate(true);
            localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface paramAnonymousDialogInterface)
                  {
                     // Cancelling the progress dialog cancels the lookup and removes the dialog,
                     // so the next open builds a fresh one.
                     if (metadataTask != null)
                     {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                     }
                  }
               }
            );
            localObject = localProgressDialog;
            break;
         default :
            localObject = super.onCreateDialog(paramInt);
      }
      return localObject;
   }

   private boolean isNewBadHtml(String paramString)
   {
      boolean bool = false;
      if ((paramString != null) && (paramString.equals(this.lastBadHtml) != true))
         bool = true;
      return bool;
   }

   /**
    * Called when metadata arrives. It clears the pending lookup, then on the main thread closes
    * the progress dialog, fills the track-info fields and opens dialog 2.
    */
   void showTrackInfo(final AudioItem aItem, final ShoutcastInfo sInfo)
   {
      this.metadataTask = null;
      this.pendingTrack = null;
      if (this.handler != null)
         this.handler.post(new Runnable() {
               @Override
               public void run()
               {
                  removeDialog(3);
                  String tempStr;
                  // Stream info adds status, listener counts and bitrate as separate lines. Its
                  // description, if any, is appended to the title after a blank line.
                  if ((sInfo != null) && (sInfo != ShoutcastInfo.empty()))
                  {
                     String str1 = System.getProperty("line.separator");
                     if (sInfo.getStreamTitle().length() > 0)
                        trackInfoTitle = aItem.title + str1 + str1 + sInfo.getStreamTitle();
                     else
                        trackInfoTitle = aItem.title;
                     int i;
                     if (sInfo.status != 0)
                        i = R.string.metadata_status_online;
                     else
                        i = R.string.metadata_status_offline;
                     String str3 = getString(i);
                     String str2 = getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(sInfo.currentListeners), Integer.valueOf(sInfo.uniqueListeners)});
                     String str4 = getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(sInfo.peakListeners)});
                     String str5 = getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(sInfo.maxListeners)});
                     String str6 = getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(sInfo.bitrate)});
                     tempStr = str3 + str1 + str2 + str1 + str4 + str1 + str5 + str1 + str6;
                  }
                  else
                  {
                     trackInfoTitle = aItem.title;
                     tempStr = "";
                  }
                  trackInfoShoutcast = tempStr;
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoDescription = aItem.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                  isNewBadHtml(aItem.url);
               }
            });
   }

   // Drops the finished track-info lookup task.
   void clearTrackInfo()
   {
      this.metadataTask = null;
   }

   // Drops the track whose info was being looked up.
   void prepareTrackInfoDialog()
   {
      this.pendingTrack = null;
   }

   // Shows the track-info dialog scrolled to its top.
   void updateTrackInfoDialog()
   {
      this.trackInfoScrollY = 0;
   }

   /**
    * Local-broadcast receiver for playback events. It is registered in onStart and unregistered in
    * onStop. Every event is ignored unless the service is playing this screen's playlist, so
    * another screen's playback cannot drive these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      public AudioServiceReceiver()
      {
      }

      @Override
      public void onReceive(Context paramContext, Intent paramIntent)
      {
         String str1 = paramIntent.getAction();
         if (isPlayingCurrentPlaylist() == true)
         {
            String str2;
            if ("com.belrelix.smhakem.broadcast.STATE_CHANGED".equals(str1))
            {
               str2 = paramIntent.getStringExtra("com.belrelix.smhakem.extra.STATE");
               paramIntent.getIntExtra("com.belrelix.smhakem.extra.PLAYER_TYPE", 0);
               // valueOf throws IllegalArgumentException if the STATE extra is missing or not a
               // PlaybackState name.
               switch (AudioService.PlaybackState.valueOf(str2))
               {
                  // While a track prepares, the title comes from the service and the time resets
                  // to 0:00. The pause button is shown straight away so the user can cancel.
                  case Preparing :
                     if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                     updatePlayPauseButtons(true);
                     if ((playbackBlinker != null) && (playIndicator != null))
                     {
                        playbackBlinker.stop();
                        playIndicator.setVisibility(0);
                     }
                     if (seekBar != null)
                        seekBar.setProgress(0);
                     setCurrentTime("0:00");
                     break;
                  // After a stop, the seek bar is looked up again because onStop may have cleared
                  // the cached reference. The title is blanked unless it already shows the
                  // no-track text.
                  case Stopped :
                     if (seekBar == null)
                        seekBar = ((SeekBar) findViewById(R.id.seekbar));
                     if (seekBar != null)
                        seekBar.setProgress(0);
                     setCurrentTime("0:00");
                     updatePlayPauseButtons(false);
                     if ((playbackBlinker != null) && (playIndicator != null))
                     {
                        playbackBlinker.stop();
                        playIndicator.setVisibility(0);
                     }
                     if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) != true))
                        setTrackTitle("");
                     break;
                  // refreshPlaybackControls reloads duration and position and restarts the
                  // one-second progress updater.
                  case Playing :
                     refreshPlaybackControls();
                     updatePlayPauseButtons(true);
                     if ((playbackBlinker != null) && (playIndicator != null))
                     {
                        playbackBlinker.stop();
                        playIndicator.setVisibility(0);
                     }
                     break;
                  // The blinker starts here, so the elapsed time blinks while paused.
                  case Paused :
                     updatePlayPauseButtons(false);
                     if (playbackBlinker != null)
                        playbackBlinker.start();
                     break;
                  default :
                     break;
               }
               // Row icons reflect playback state, so every state change redraws the whole list.
               RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
               if (localAdapter != null)
                  localAdapter.notifyDataSetChanged();
               // The sync pass writes the playing state into the cache records the rows show.
               startPlaybackSync();
            }
            else if ("com.belrelix.smhakem.broadcast.POSITION_CHANGED".equals(str1))
            {
               if (seekBar != null)
               {
                  int n = paramIntent.getIntExtra("com.belrelix.smhakem.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(n);
                  str2 = TimeFormat.format(n);
                  setCurrentTime(str2);
               }
            }
            else if ("com.belrelix.smhakem.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str1))
            {
               str2 = paramIntent.getStringExtra("com.belrelix.smhakem.extra.NOW_PLAYING_TEXT");
               // An empty now-playing text becomes the no-track string. Once stopped, any other
               // text is cleared, unless the title already reads no-track.
               if ((str2 == null) || (str2.length() == 0))
               {
                  str2 = getString(R.string.no_track);
               }
               else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                  && (statusText != null)
                  && (statusText.equals(getString(R.string.no_track)) != true))
               {
                  str2 = "";
               }

               setTrackTitle(str2);
            }
            else
            {
               // Track changes need no work here; the STATE_CHANGED that follows refreshes the
               // controls.
               if ("com.belrelix.smhakem.broadcast.TRACK_CHANGED".equals(str1))
                  return;
               if ("com.belrelix.smhakem.broadcast.ERROR".equals(str1))
               {
                  str2 = paramIntent.getStringExtra("com.belrelix.smhakem.extra.ERROR_MESSAGE");
                  if (str2 != null)
                     setTrackTitle(str2);
               }
            }
         }
      }
   }

   /**
    * Background pass that reconciles each playlist item's cache record with the files on disk and
    * with what the audio service is playing now. Its result tells onPostExecute whether any row
    * changed and the list should be redrawn.
    */
   final class PlaybackSyncTask extends AsyncTask
   {
      Audio316890 activity;

      /**
       * Walks the playlist once on a worker thread. Each item whose cache state is corrected sets
       * the result to true. The loop checks isCancelled on every step so a cancel from onStop ends
       * it early.
       */
      @Override
      final protected Object doInBackground(Object[] paramArrayOfObject)
      {
         boolean bool1 = false;
         // Nothing can be reconciled without both a playlist and a bound cache service, so the
         // result stays false.
         if ((activity.playlist != null) && (activity.audioCacheService != null))
         {
            boolean bool2 = CachePreferences.isCacheEnabled();
            boolean bool3 = CachePreferences.isWifiOnly();
            if (activity.audioService != null)
            {
               // Tells whether the service is playing this screen's playlist. If not, an empty
               // item stands in for the current track, so no row here is matched as playing.
               boolean bool4 = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               AudioItem localAudioItem;
               if (bool4)
                  localAudioItem = activity.audioService.getCurrentItem();
               else
                  localAudioItem = AudioItem.empty();
               int i = activity.playlist.size();
               for (int j = 0; (j < i) && (!isCancelled()); j++)
               {
                  AudioItem localAudioItem2 = activity.playlist.getItem(j);
                  if (localAudioItem2 == null)
                     continue;
                  String str1 = localAudioItem2.url;
                  // True only for the row that is the service's current track. It decides below
                  // whether a row keeps a playing state or is reset to stopped.
                  boolean bool5 = localAudioItem2.matches(localAudioItem);
                  if (activity.audioCacheService.isDownloaded(str1))
                  {
                     CacheItem localCacheItem2 = activity.audioCacheService.getItem(str1);
                     // A completed record must point to a cached file that still exists, and
                     // caching must be enabled. Otherwise it is marked not downloaded.
                     if (localCacheItem2.saved)
                     {
                        if (!(bool2 && activity.cachedFileExists(str1)))
                        {
                           activity.audioCacheService.setDownloaded(str1, false);
                           bool1 = true;
                        }
                     }
                     else if (localCacheItem2.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        if (bool2 && activity.cachedFileExists(str1))
                           activity.audioCacheService.setDownloaded(str1, true);
                        else
                           activity.audioCacheService.setStatus(str1, CacheItem.CacheState.NONE);
                        bool1 = true;
                     }
                     // Reads the state captured before the corrections above, so a state just
                     // changed by setStatus is not seen until the next pass.
                     CacheItem.CacheState localCacheState2 = localCacheItem2.state;
                     // Auto-download starts queued items, but only ones that are downloadable and
                     // not live streams.
                     if ((bool3) && (localCacheState2 == CacheItem.CacheState.QUEUED))
                     {
                        if ((localAudioItem2.isDownloadable()) && (localAudioItem2.type.isLive() != true))
                           activity.audioCacheService.downloadFile(localAudioItem2.url);
                     }
                     else if (((localCacheState2 == CacheItem.CacheState.PLAYING) || (localCacheState2 == CacheItem.CacheState.STREAMING)) && ((!bool4) || (!bool5)))
                     {
                        activity.audioCacheService.setStatus(str1, CacheItem.CacheState.STOPPED);
                        bool1 = true;
                     }
                  }
                  // For the current track, the row mirrors the service state. Streaming versus
                  // local playback picks STREAMING or PLAYING. A track that is neither playing nor
                  // paused keeps its state.
                  if (bool4 && bool5)
                  {
                     CacheItem.CacheState localCacheState3;
                     if (activity.audioService.isPlaying())
                     {
                        if (activity.audioService.isStreaming())
                           localCacheState3 = CacheItem.CacheState.STREAMING;
                        else
                           localCacheState3 = CacheItem.CacheState.PLAYING;
                     }
                     else
                     {
                        if (!activity.audioService.isPaused())
                           continue;
                        localCacheState3 = CacheItem.CacheState.PAUSED;
                     }
                     activity.audioCacheService.setStatus(str1, localCacheState3);
                     bool1 = true;
                  }
               }
            }
            else
            {
               // Without a bound audio service, only the disk check runs. Playing states are left
               // alone because there is nothing to compare them with.
               int k = activity.playlist.size();
               for (int m = 0; (m < k) && (!isCancelled()); m++)
               {
                  AudioItem localAudioItem1 = activity.playlist.getItem(m);
                  if (localAudioItem1 == null)
                     continue;
                  String str2 = localAudioItem1.url;
                  if (activity.audioCacheService.isDownloaded(str2))
                  {
                     CacheItem localCacheItem1 = activity.audioCacheService.getItem(str2);
                     if (localCacheItem1.saved)
                     {
                        // The file is present and caching is on, so the record is already correct
                        // and nothing changes.
                        if (bool2 && activity.cachedFileExists(str2))
                           continue;
                        activity.audioCacheService.setDownloaded(str2, false);
                     }
                     else
                     {
                        if (localCacheItem1.state != CacheItem.CacheState.DOWNLOADED)
                           continue;
                        if (bool2 && activity.cachedFileExists(str2))
                           activity.audioCacheService.setDownloaded(str2, true);
                        else
                           activity.audioCacheService.setStatus(str2, CacheItem.CacheState.NONE);
                     }
                     bool1 = true;
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            AudioCacheService localAudioCacheService = activity.audioCacheService;
         }
         return new Boolean(bool1);
      }

      @Override
      final protected void onPostExecute(Object paramObject)
      {
         boolean bool = ((Boolean) paramObject).booleanValue();
         // A cancelled pass must not touch views, since the activity may be stopping. The list is
         // redrawn only when a record actually changed.
         if (!isCancelled() && bool == true)
            if (this.activity.recyclerView != null)
            {
               RecyclerView.Adapter localAdapter = this.activity.recyclerView.getAdapter();
               if (localAdapter != null)
                  localAdapter.notifyDataSetChanged();
            }
      }

      @Override
      final protected void onCancelled()
      {
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      public AudioCacheServiceReceiver()
      {
      }

      @Override
      public void onReceive(Context paramContext, Intent paramIntent)
      {
         // A finished download can leave the records as the sync pass finds them, so the rows are
         // redrawn here as well.
         RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
         if (localAdapter != null)
            localAdapter.notifyDataSetChanged();
         startPlaybackSync();
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      public SetRingtoneReceiver()
      {
      }

      /**
       * Both ringtone results are accepted and ignored; any user feedback is not produced here.
       */
      @Override
      public void onReceive(Context paramContext, Intent paramIntent)
      {
         String str = paramIntent.getAction();
         if ("com.belrelix.smhakem.SetRingtoneService.RINGTONE_SET".equals(str))
             return;

         if ("com.belrelix.smhakem.SetRingtoneService.ERROR".equals(str))
            return;
      }
   }

   /**
    * Receives results from the playlist manager service started by loadPlaylistFromFile,
    * expandPlaylist and savePlaylist. It is registered in onStart and unregistered in onStop.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      public PlaylistManagerReceiver()
      {
      }

      @Override
      public void onReceive(Context paramContext, Intent paramIntent)
      {
         String str1 = paramIntent.getAction();
         Playlist localPlaylist;
         if ("com.belrelix.smhakem.Audio316890.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str1))
         {
            // Decides before the playlist is replaced whether the service should be pointed at the
            // new one. That happens only if the service is bound and either has no playlist or
            // already plays one matching the old playlist.
            boolean bool1 = true;
            if (audioService == null
               || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
               bool1 = false;
            // Repeat and shuffle come from preferences, not from the loaded file, so the user's
            // latest choice wins over saved state.
            Playlist.RepeatMode localRepeatMode = getRepeatMode();
            Playlist.ShuffleMode localShuffleMode = getShuffleMode();
            localPlaylist = Audio316890_PlaylistManager.getCurrentPlaylist();
            if (localPlaylist != null)
            {
               playlist = localPlaylist;
               playlist.repeatMode = localRepeatMode;
               playlist.shuffleMode = localShuffleMode;
               // Carries the service's current track index over to the new playlist object before
               // the adapter shows it.
               syncServicePlaylist(playlist);
               refreshAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               // Writes the loaded playlist straight back out through the manager.
               savePlaylist();
               if (bool1)
               {
                  audioService.setPlaylist(playlist);
                  audioService.resumePosition = 0;
               }
               // Re-reading controls after the swap matters because isPlayingCurrentPlaylist now
               // compares against the new object.
               refreshPlaybackControls();
               if (audioService != null && isPlayingCurrentPlaylist()
                  && audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  if (playbackBlinker != null)
                     playbackBlinker.start();
               }
            }
         }
         else if ("com.belrelix.smhakem.Audio316890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str1))
         {
            // No usable saved file, meaning missing or older than the allowed age, so the playlist
            // is rebuilt from resources.
            expandPlaylist();
         }
         else if ("com.belrelix.smhakem.Audio316890.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str1))
         {
            boolean bool7 = true;
            if (audioService == null
               || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
               bool7 = false;
            Playlist.RepeatMode localRepeatMode5 = getRepeatMode();
            Playlist.ShuffleMode localShuffleMode3 = getShuffleMode();
            localPlaylist = Audio316890_PlaylistManager.getCurrentPlaylist();
            if (localPlaylist != null)
            {
               playlist = localPlaylist;
               playlist.repeatMode = localRepeatMode5;
               playlist.shuffleMode = localShuffleMode3;
               syncServicePlaylist(playlist);
               refreshAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               if (bool7)
               {
                  audioService.setPlaylist(playlist);
                  audioService.resumePosition = 0;
               }
            }
            // The refresh spinner is cleared whether or not the manager produced a playlist.
            hideRefreshProgress();
         }
         else if ("com.belrelix.smhakem.Audio316890.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str1))
         {
         }
         else if ("com.belrelix.smhakem.Audio316890.PlaylistManager.broadcast.ERROR".equals(str1))
         {
            String str5 = paramIntent.getStringExtra("com.belrelix.smhakem.PlaylistManager.extra.STATUS");
            if (str5 != null)
            {
               // valueOf throws IllegalArgumentException if STATUS holds an unknown name. Only an
               // expansion error needs UI work, namely stopping the spinner.
               PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(str5);
               switch (localPlaylistStatus)
               {
                  case ERROR_SAVING :
                  case ERROR_LOADING :
                     break;
                  case ERROR_EXPANDING :
                     hideRefreshProgress();
                     break;
                  default :
                     break;
               }
            }
         }
      }
   }
}
