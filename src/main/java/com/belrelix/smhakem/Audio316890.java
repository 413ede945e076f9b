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
import android.content.res.AssetFileDescriptor;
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

/**
 * The activity is its own click listener for the player buttons and its own row click and row
 * context-menu listener for the TrackListAdapter it creates in refreshAdapter, so every user
 * action ends up in a method of this class.
 */
public class Audio316890 extends AndromoActivity implements android.view.View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ItemContextListener
{
   /**
    * Static, so one checker is shared by every instance of this screen; only isParentReachable
    * uses it, always with the "material" key.
    */
   private static AndromoActivity.ReachabilityChecker themeChecker = new AndromoActivity.ReachabilityChecker();
   /**
    * Both are set in onCreate; the layout manager also serves savePlaylistState and
    * refreshAdapter, which store and restore the first fully visible row under the "listIndex"
    * preference.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private static boolean enabled = true;
   /**
    * The list this screen shows. It is replaced when the playlist manager reports a loaded or
    * expanded list, and onServiceConnected may swap it for the service's own instance when both
    * are the same playlist, so after that the screen and the service share one object.
    */
   private Playlist playlist;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Mirrors the last text passed to setTrackTitle, even when the title view is missing, so it can
    * be saved under "StatusText" and restored after a configuration change; the receiver also
    * compares it with the no_track string.
    */
   private String statusText;
   private boolean retainingConfig;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView playIndicator;
   private TextView totalTimeView;
   /**
    * Filled from the binder in the connection callbacks and null until then. audioService is only
    * cleared again in onDestroy, while the cache service field stays as it was when its connection
    * drops.
    */
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private AudioCacheServiceReceiver audioCacheServiceReceiver;
   /**
    * Both hold -1 when no ringtone request is waiting. The request is 1, 2 or 3 (ringtone,
    * notification, alarm) and the item is the playlist position; they survive the settings screen
    * and the permission dialog so the result callbacks know what to set.
    */
   private int pendingPermissionRequest;
   private int pendingPermissionItem;
   private TextView trackTitleView;
   private View trackInfoView;
   private SeekBar seekBar;
   /**
    * serviceBound is true once the playback connection has delivered the service; serviceBinding
    * is true from the bindService call on, so onStart does not bind twice while a connection is
    * still pending, and onStop unbinds in either case.
    */
   private boolean serviceBound;
   /**
    * Holds the return value of bindService from onStart and is then set again by the connection
    * callbacks, so onStop unbinds whenever a bind was accepted, even if the service never
    * connected.
    */
   private boolean cacheBound;
   private boolean serviceBinding;
   /**
    * These four flags are fixed by the constructor and gate both the entries added to a row's
    * context menu and the handling of the chosen entry.
    */
   private boolean ringtoneEnabled;
   private boolean notificationEnabled;
   private boolean alarmEnabled;
   private boolean shareEnabled;
   private boolean shareAsAction;
   /**
    * -1 means not yet known; onCreate fills it from AppUtils.getDefaultValue, and it is later
    * passed to AppUtils.getDisplayName when share text falls back to the app name.
    */
   int accentColor;
   private ServiceConnection serviceConnection;
   /**
    * lightColor tints the main buttons and texts and marks active shuffle or repeat modes;
    * darkColor, a dimmed variant computed in applyThemeColors, marks inactive modes.
    */
   private int lightColor;
   private int darkColor;
   private int toolbarColor;
   private PlayerType playerType;
   /**
    * One Toast is reused by showToast, so a quick second message replaces the first instead of
    * queueing behind it.
    */
   private Toast toast = null;
   /**
    * A no-argument Handler is tied to the looper of the thread that builds the activity, the main
    * thread, so work posted here from showTrackInfo and the dialog code runs on the UI thread.
    */
   private final Handler handler = new Handler();
   /**
    * At most one sync pass is tracked; startPlaybackSync cancels the previous one before starting
    * another, and onStop cancels and drops it.
    */
   private PlaybackSyncTask playbackSyncTask;
   private ServiceConnection cacheServiceConnection;
   /**
    * True when the resource arrays describe a playlist that the manager must load or expand; it
    * decides whether onStop saves the playlist and whether onRestart reloads it, and it survives a
    * rotation in the saved state.
    */
   private boolean playlistExpandable;
   private int displayRotation;
   /**
    * True while the track-info dialog is meant to be visible; the dialog's OK button and its
    * cancel clear it, and onCreate uses it to accept a saved playlist of any age.
    */
   boolean showingTrackInfo;
   private AudioCacheInterface cacheHolder;
   /**
    * Values shown by the track-info dialog. showTrackInfo fills them, onPrepareDialog reads them,
    * and all are saved and restored so the dialog can be rebuilt after a rotation.
    */
   String trackInfoTitle;
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;
   /**
    * The item whose information is being looked up for the track-info dialog; when it is still set
    * in the saved state, onCreate treats a lookup as pending.
    */
   AudioItem pendingTrack;
   /**
    * The running lookup task, if any; onDestroy and the progress dialog's cancel cancel it, and
    * showTrackInfo drops it once a result is ready.
    */
   CacheSyncTaskHolder metadataTask;
   /**
    * Holds a URL that isNewBadHtml compares against: when a live item's URL equals it, the stream
    * lookup is skipped and the dialog opens with empty stream information. volatile makes a write
    * from another thread visible to reads on the UI thread.
    */
   volatile String lastBadHtml;
   private boolean blinkState;
   /**
    * autoPlayTrack comes from the "AutoPlayTrack" intent extra, -1 meaning none, and is consumed
    * once, either in onServiceConnected or in refreshAdapter, whichever sees both a playlist and
    * the service first.
    */
   private boolean autoPlayPending;
   private int autoPlayTrack;

   /**
    * Sets the defaults and builds the connection objects and runnables here because they are
    * anonymous classes that reach back into this instance's fields.
    */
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
      // Runs on the main thread once the playback service is bound, and reconciles the screen's
      // playlist with whatever the service is already playing before any auto-play request is
      // honoured.
      this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
            {
               // The binder is expected to be a ServiceBinder whose serviceRef holds the
               // AudioService instance; the cast fails for any other binder.
               audioService = (AudioService) ((ServiceBinder) paramAnonymousIBinder).serviceRef.get();
               serviceBound = true;
               refreshPlaybackControls();
               // A paused service blinks the play indicator.
               if (audioService.getState() == AudioService.PlaybackState.Paused
                  && playbackBlinker != null)
               {
                  playbackBlinker.start();
               }

               // Three cases: the service has no playlist, so it is given this one; it holds the
               // same playlist, so this screen adopts the service's instance and keeps its current
               // track and order; or it holds another playlist, which is left playing.
               if (playlist != null && audioService != null)
               {
                  Playlist localPlaylist = audioService.getPlaylist();
                  if (localPlaylist == null || localPlaylist.size() == 0)
                  {
                     audioService.setPlaylist(playlist);
                     // Every hand-over of a playlist in this class also zeroes resumePosition and
                     // turns auto-resume off, as playTrack and refreshAdapter do.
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

                  // An explicit track from the intent wins over the pending flag. Both are cleared
                  // right after so the request plays once, and unlike refreshAdapter no check is
                  // made here whether the service is already busy.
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

               // The indicators show the modes stored in preferences, which may differ from the
               // playlist the service was holding.
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName paramAnonymousComponentName)
            {
               // Only the flag is cleared; audioService keeps its reference until onDestroy, so a
               // later rebind in onStart replaces it.
               serviceBound = false;
            }
         };
      // Connects to the cache service that keeps downloaded copies and per-URL states; the sync
      // pass needs it, so one is started as soon as it arrives.
      this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
            {
               audioCacheService = (AudioCacheService) ((ServiceBinder) paramAnonymousIBinder).serviceRef.get();
               cacheBound = true;
               // The shared "audio_cache.dat" file is selected first and the per-screen file is
               // merged after it; the calls run in that order on each connection.
               Audio316890.this.audioCacheService.select("audio_cache.dat");
               Audio316890.this.audioCacheService.mergeFile("Audio316890_cache.dat");
               startPlaybackSync();
            }

            @Override
            public void onServiceDisconnected(ComponentName paramAnonymousComponentName)
            {
               cacheBound = false;
               cacheHolder = null;
            }
         };
      // Toggles the play indicator between visible and invisible on each tick, giving a
      // blinking time display while audio is paused.
      this.playbackBlinker = new BlinkController(new Runnable() {
            @Override
            public void run()
            {
               if (Audio316890.this.playIndicator != null)
               {
                  Audio316890.this.playIndicator.setVisibility(Audio316890.this.blinkState ? View.VISIBLE : View.INVISIBLE);
                  Audio316890.this.blinkState = !Audio316890.this.blinkState;
               }
            }
         }
      );
      // Moves the seek bar and the elapsed time once per second. It re-posts itself only while the
      // service reports playing, so the loop ends by itself on pause or stop and is started again
      // from refreshPlaybackControls.
      this.progressUpdater = new Runnable() {
            @Override
            public void run()
            {
               if (Audio316890.this.audioService == null)
                  return;
               if (Audio316890.this.seekBar != null)
               {
                  int position = Audio316890.this.audioService.getCurrentPosition();
                  // A position of -1 is passed to the seek bar as it is while the time text shows
                  // "0:00".
                  if (position != -1)
                  {
                     Audio316890.this.seekBar.setProgress(position);
                     Audio316890.this.setCurrentTime(TimeFormat.format(position));
                  }
                  else
                  {
                     Audio316890.this.seekBar.setProgress(position);
                     Audio316890.this.setCurrentTime("0:00");
                  }

                  if (Audio316890.this.audioService.isPlaying())
                     Audio316890.this.seekBar.postDelayed(this, 1000L);
               }
            }
         }
      ;
   }

   /**
    * Declared after the constructor but assigned inside it, before any callback can run.
    */
   private BlinkController playbackBlinker;
   private Runnable progressUpdater;

   /**
    * Maps one of the three RingtoneManager type constants to its label for error toasts; any other
    * value throws IllegalArgumentException, and every caller in this class passes one of the
    * three.
    */
   private String getRingtoneTypeName(int ringtoneType)
   {
      String name;
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE :
            name = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION :
            name = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM :
            name = getString(R.string.alarm_sound);
            break;
         default :
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return name;
   }

   /**
    * Starts SetRingtoneService for playlist item index as RingtoneManager type ringtoneType. Each
    * failed precondition shows a long toast instead. Those are: no mounted external storage, no
    * playlist, a bad index, a live stream, and a ringtone on a device without telephony.
    */
   private void setRingtone(int index, int ringtoneType)
   {
      if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
      }
      else if (playlist == null)
      {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else
      {
         AudioItem localAudioItem = null;
         // isValidIndex guards getItem, so a stale position from a context menu or a permission
         // round trip ends in the "could not get item" toast rather than an exception.
         if (playlist.isValidIndex(index))
            localAudioItem = playlist.getItem(index);
         if (localAudioItem == null)
         {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
         else if (localAudioItem.type.isLive())
         {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
         }
         else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
         {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
         }
         else
         {
            // The item, the playlist's asset folder and the type are passed as extras; the result
            // comes back as a RINGTONE_SET or ERROR local broadcast.
            Intent localIntent = new Intent(this, SetRingtoneService.class);
            localIntent.putExtra("com.belrelix.smhakem.SetRingtoneService.AUDIO_ITEM", (Parcelable) localAudioItem);
            localIntent.putExtra("com.belrelix.smhakem.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            localIntent.putExtra("com.belrelix.smhakem.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(localIntent);
         }
      }
   }

   /**
    * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a
    * Wi-Fi-only tablet, returns false.
    */
   private boolean hasTelephony()
   {
      TelephonyManager localTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      boolean telephony;
      if ((localTelephonyManager != null) && (localTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
         telephony = false;
      else
         telephony = true;
      return telephony;
   }

   /**
    * Before API 23 the write-settings permission is granted at install time, so only newer systems
    * need the Settings.System.canWrite check.
    */
   private boolean canWriteSettings()
   {
      boolean allowed;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         allowed = Settings.System.canWrite(this);
      else
         allowed = true;
      return allowed;
   }

   /**
    * First step for devices where the app may not yet change system settings: it stores the
    * pending request and shows a rationale. OK opens the system write-settings page for this
    * package with request code 50, and onActivityResult resumes with the stored request.
    */
   private void checkWriteSettingsAndSetRingtone(int request, final int itemId)
   {
      pendingPermissionRequest = request;
      pendingPermissionItem = itemId;
      DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               // Any choice other than positive,
               // and a cancel, clears the pending request so a later result cannot act on it.
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE :
                     Intent localIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     localIntent.setData(Uri.parse("package:com.belrelix.smhakem"));
                     // Request code 50 is the value onActivityResult waits for to continue the
                     // ringtone request.
                     startActivityForResult(localIntent, 50);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE :
                  default :
                     pendingPermissionRequest = -1;
                     pendingPermissionItem = -1;
                     break;
               }
            }
         }
      ;
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface paramAnonymousDialogInterface)
            {
               pendingPermissionRequest = -1;
               pendingPermissionItem = -1;
            }
         }
      ;
      showPermissionRationale(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
   }

   /**
    * request is both the action (1 ringtone, 2 notification, 3 alarm) and the permission request
    * code. This lets onRequestPermissionsResult map the grant back to the same ringtone type.
    */
   private void checkPermissionAndSetRingtone(int request, int itemId)
   {
      pendingPermissionRequest = request;
      pendingPermissionItem = itemId;
      // Without the permission, the rationale is shown if the system asks for one, else permission
      // is requested directly.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_POSITIVE :
                           ActivityCompat.requestPermissions(Audio316890.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                           break;
                        case DialogInterface.BUTTON_NEGATIVE :
                        default :
                           pendingPermissionRequest = -1;
                           pendingPermissionItem = -1;
                           break;
                     }
                  }
               }
            ;
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface paramAnonymousDialogInterface)
                  {
                     pendingPermissionRequest = -1;
                     pendingPermissionItem = -1;
                  }
               }
            ;
            showPermissionRationale(getString(R.string.file_save_permission_request), clickListener, cancelListener);
         }
         else
         {
            // The action number is used as the permission request code, so
            // onRequestPermissionsResult can pick the ringtone type from the code alone.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
         }
      }
      else
      {
         // The permission is already held, so the ringtone is set at once and the pending values
         // are cleared, since no result callback will arrive for this request.
         switch (request)
         {
            case 2 :
               setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3 :
               setRingtone(itemId, RingtoneManager.TYPE_ALARM);
               break;
            case 1 :
               setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
               break;
            default :
               break;
         }

         pendingPermissionRequest = -1;
         pendingPermissionItem = -1;
      }
   }

   /**
    * The same click listener serves both buttons, so it tells them apart by the which argument;
    * dismissing the dialog runs the separate cancel listener.
    */
   private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Stores the list scroll position and the playlist's playback state and current index in this
    * activity's own preferences. It runs in onPause and before a manual refresh, and commit writes
    * synchronously so the values are in place before the screen goes away.
    */
   private void savePlaylistState()
   {
      if (layoutManager == null)
         return;
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION means no row is fully visible, for example an empty or partly scrolled list, so
      // position 0 is stored instead.
      if (position == RecyclerView.NO_POSITION)
         position = 0;
      SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
      if (localSharedPreferences != null)
      {
         SharedPreferences.Editor localEditor = localSharedPreferences.edit();
         if (localEditor != null)
         {
            localEditor.putInt("listIndex", position);
            if (playlist != null)
            {
               localEditor.putString("playerState", playlist.playbackState.name());
               localEditor.putInt("currentTrack", playlist.getCurrentIndex());
            }

            localEditor.commit();
         }
      }
   }

   /**
    * The playlist is handed to the manager through its static setter and then the SAVE action is
    * started; the manager answers with PLAYLIST_SAVED or an ERROR broadcast carrying ERROR_SAVING.
    */
   private void savePlaylist()
   {
      Intent localIntent = new Intent("com.belrelix.smhakem.Audio316890.PlaylistManager.action.SAVE", null, this, Audio316890_PlaylistManager.class);
      localIntent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.FILENAME", "Audio316890_playlist.json");
      Audio316890_PlaylistManager.setCurrentPlaylist(playlist);
      startService(localIntent);
   }

   /**
    * Asks the manager to load the saved playlist file unless it is older than maxAgeMillis
    * milliseconds. With 0, a file of any age is accepted. The result arrives as
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylistFromFile(long maxAgeMillis)
   {
      Intent localIntent = new Intent("com.belrelix.smhakem.Audio316890.PlaylistManager.action.LOAD", null, this, Audio316890_PlaylistManager.class);
      localIntent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.FILENAME", "Audio316890_playlist.json");
      localIntent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(localIntent);
   }

   /**
    * Builds an empty playlist shell with the same key, id and stored modes as the one built in
    * onCreate and asks the manager to fill it from the four resource arrays. SAVE_AFTER_EXPANDING
    * makes the manager write the file too, and the spinner stays until PLAYLIST_EXPANDED or an
    * expanding error arrives.
    */
   private void expandPlaylist()
   {
      Intent localIntent = new Intent("com.belrelix.smhakem.Audio316890.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio316890_PlaylistManager.class);
      Playlist.PlaylistExpander localExpander = new Playlist.PlaylistExpander(this);
      localExpander.key = "Audio316890/playlist_589986_576382_316890";
      localExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
      localExpander.shuffleMode = getShuffleMode();
      localExpander.repeatMode = getRepeatMode();
      localExpander.id = getClass().getName();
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
    * With no refresh menu item yet, progressWhenReady is set so onCreateOptionsMenu shows the
    * spinner once the menu exists; the flag is also saved across rotations.
    */
   private void showRefreshProgress()
   {
      boolean pending;
      if (refreshMenuItem != null)
      {
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
         pending = false;
      }
      else
      {
         // no menu item yet, show the progress once the menu is created
         pending = true;
      }
      progressWhenReady = pending;
   }

   /**
    * Clearing progressWhenReady as well keeps a menu created later from starting a spinner for
    * work that has ended.
    */
   private void hideRefreshProgress()
   {
      if (refreshMenuItem != null)
         MenuItemCompat.setActionView(refreshMenuItem, null);
      progressWhenReady = false;
   }

   /**
    * Null until onCreateOptionsMenu runs, and null when the playlist is not expandable and the
    * refresh entry is removed.
    */
   private MenuItem refreshMenuItem;
   private boolean progressWhenReady;
   /**
    * Decides in onCreateOptionsMenu whether the refresh entry stays; it is true for expandable
    * playlists.
    */
   private boolean needRefresh;

   /**
    * Creates the row adapter on first use and later only swaps its playlist, then scrolls to the
    * stored "listIndex" row and, when the service is bound, runs any auto-play request. Callers
    * run it after every playlist change.
    */
   private void refreshAdapter()
   {
      if (recyclerView == null)
         return;
      if (recyclerView.getAdapter() == null)
      {
         // The activity is passed three times: as context and as the row click and row context
         // listeners it implements.
         TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio316890);
         recyclerView.setAdapter(adapter);
      }
      else
      {
         TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }

      SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
      if (localSharedPreferences != null)
      {
         int position = localSharedPreferences.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(position);
      }

      // Without a playlist or a bound service the auto-play request is left untouched, so
      // onServiceConnected can still run it later.
      if (playlist == null || audioService == null)
         return;
      boolean samePlaylist;
      if (autoPlayTrack >= 0)
      {
         samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
         // The requested track starts only if the service is stopped, or is paused on some other
         // playlist. Playback the user is already hearing here is not interrupted.
         if ((audioService.isStopped()) || ((audioService.isPaused()) && (samePlaylist == false)))
         {
            playTrack(autoPlayTrack);
         }

         // The request is cleared even when playback was not started because the service was busy,
         // so it is dropped, not retried.
         autoPlayTrack = -1;
      }
      else
      {
         if (autoPlayPending == true)
         {
            samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if ((audioService.isStopped()) || ((audioService.isPaused()) && (samePlaylist == false)))
               playTrack(0);
         }
         else
         {
            return;
         }
      }
      autoPlayPending = false;
   }

   /**
    * Shows pause instead of play only when playback is active and the service plays this screen's
    * playlist.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      // showPause is 1 only when playing is true and the service holds this playlist; exactly one
      // of the two buttons is visible afterwards.
      int showPause;
      if ((playing == true) && (isPlayingCurrentPlaylist() == true))
         showPause = 1;
      else
         showPause = 0;
      // The buttons are looked up lazily, since this can run from a broadcast before onCreate has
      // cached them or after a view change.
      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
         if (showPause != 0)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
         if (showPause != 0)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
   }

   /**
    * Builds share text for one item. With a title it is "Title (artist, album, year)" using only
    * the parts present, plus a space and the URL for a remote item; without a title it is the bare
    * URL. Example: title "Song", artist "A", year "1999", no album gives "Song (A, 1999)".
    */
   private String buildListeningText(AudioItem paramAudioItem)
   {
      String listening = "";
      if (paramAudioItem != null)
      {
         String text = paramAudioItem.title;
         // An empty title falls back to the URL, without the remote check used further down.
         if (text == null || text.length() <= 0)
         {
            String url = paramAudioItem.url;
            if ((url != null) && (url.length() > 0))
               listening = paramAudioItem.url;
         }
         else
         {
            String artist = paramAudioItem.artist;
            String album = paramAudioItem.album;
            String year = paramAudioItem.year;
            boolean hasArtist;
            if ((artist == null) || (artist.length() <= 0))
               hasArtist = false;
            else
               hasArtist = true;
            boolean hasAlbum;
            if ((album == null) || (album.length() <= 0))
               hasAlbum = false;
            else
               hasAlbum = true;
            boolean hasYear;
            if ((year == null) || (year.length() <= 0))
               hasYear = false;
            else
               hasYear = true;
            if ((hasArtist != false) || (hasAlbum != false) || (hasYear != false))
            {
               StringBuilder localStringBuilder = new StringBuilder().append(text).append(" (");
               if (hasArtist != false)
               {
                  String parts = localStringBuilder.append(artist).toString();
                  if (hasAlbum != false)
                     parts = parts + ", " + album;
                  if (hasYear != false)
                     parts = parts + ", " + year;
                  text = parts + ")";
               }
               else if (hasAlbum != false)
               {
                  // No artist: the album opens the bracket, for example album "B" and year "2001"
                  // give "Song (B, 2001)".
                  String parts = localStringBuilder.append(album).toString();
                  if (hasYear != false)
                     parts = parts + ", " + year;
                  text = parts + ")";
               }
               else
               {
                  // Only a year is left, so it follows the opening bracket with no comma: year
                  // "1999" gives "Song (1999)".
                  String parts = localStringBuilder.toString();
                  if (hasYear != false)
                     parts = parts + year;
                  text = parts + ")";
               }
            }

            if (paramAudioItem.isRemote())
            {
               if (text.length() > 0)
                  text = text + " ";
               text = text + paramAudioItem.url;
            }

            listening = text;
         }
      }

      // A null item or an item with no title and no URL yields an empty string.
      return (listening.length() > 0) ? getString(R.string.listening_to, new Object[]{listening}) : listening;
   }

   /**
    * SEQUENTIAL and any unknown mode restore the plain shuffle icon in the dim colour; SHUFFLE
    * keeps the current icon and paints it in the light colour.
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
    * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the light colour,
    * and ALL_TRACKS the plain icon in the light colour, so lit means active.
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
               localImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               localImageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
               break;
            default :
               localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               localImageView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
         }
   }

   /**
    * Holds the repeat and shuffle modes under a fixed file name, apart from getPreferences, which
    * this screen uses for its list position.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences("com.belrelix.smhakem.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Applies the mode everywhere it lives: the service, this playlist, the indicator and the
    * stored preference. A toast appears only for a non-empty message, so menu choices pass null
    * and stay silent.
    */
   private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String message)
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

      if ((message != null) && (message.length() > 0))
         showToast(message);
   }

   /**
    * Reads the stored mode name, defaulting to OFF. valueOf throws on a name that is no RepeatMode
    * constant; the fallbacks to the playlist, the service and OFF are reached only when no
    * preferences object is returned. Example: a stored "ONE_TRACK" gives ONE_TRACK.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode mode;
      SharedPreferences localSharedPreferences = getPrefs();
      if (localSharedPreferences != null)
      {
         String name = localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         mode = Playlist.RepeatMode.valueOf(name);
      }
      else
      {
         mode = null;
      }
      if (mode == null)
         if (playlist != null)
            mode = playlist.repeatMode;
         else if (audioService != null)
            mode = audioService.getRepeatMode();
         else
            mode = Playlist.RepeatMode.OFF;
      return mode;
   }

   /**
    * Sets the mode on this playlist and on the service's playlist and shuffles each when turning
    * shuffle on. The service's list is reshuffled only when its order differs from the one just
    * made here, so a shared list is not shuffled twice.
    */
   private void setShuffleMode(Playlist.ShuffleMode paramShuffleMode, String message)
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
            boolean reshuffle;
            if (playlist != null)
               reshuffle = !localPlaylist.hasSameOrder(playlist);
            else
               reshuffle = true;
            if (reshuffle)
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

      if ((message != null) && (message.length() > 0))
         showToast(message);
   }

   /**
    * Same lookup as getRepeatMode, under "PLAYLIST_MODE" with SEQUENTIAL as the default; an
    * unknown stored name makes valueOf throw.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode mode;
      SharedPreferences localSharedPreferences = getPrefs();
      if (localSharedPreferences != null)
      {
         String name = localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         mode = Playlist.ShuffleMode.valueOf(name);
      }
      else
      {
         mode = null;
      }
      if (mode == null)
         if (playlist != null)
            mode = playlist.shuffleMode;
         else if (audioService != null)
            mode = audioService.getShuffleMode();
         else
            mode = Playlist.ShuffleMode.SEQUENTIAL;
      return mode;
   }

   /**
    * Despite the name it does not look at the playback state: it is true whenever the bound
    * service holds the same playlist as this screen, even while stopped or paused.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      boolean playing = false;
      if (audioService != null)
         if (playlist != null)
         {
            Playlist localPlaylist = audioService.getPlaylist();
            playing = playlist.isSamePlaylist(localPlaylist);
         }
      return playing;
   }

   /**
    * False without a bound cache service or for an empty URL; otherwise it checks that the file at
    * the cache's path for that URL is on disk.
    */
   private boolean cachedFileExists(String url)
   {
      return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getPath(url)).exists();
   }

   // Hands the given playlist to the service, keeping the track the service is on.
   private void syncServicePlaylist(Playlist paramPlaylist)
   {
      // With no service or no playlist nothing happens. When the service has no playlist yet, the
      // new one is handed over as it is.
      if (audioService != null && paramPlaylist != null)
      {
         Playlist localPlaylist = audioService.getPlaylist();
         if (localPlaylist != null)
         {
            Playlist.verifyState();
            // Callers pass the playlist field itself, so the matches check and the parameter refer
            // to the same list. When the service's list differs but is the same playlist, the
            // service's current track is located in the new list.
            if (!localPlaylist.matches(playlist))
            {
               // A service playing a different playlist keeps it; the new list is not handed over.
               if (!localPlaylist.isSamePlaylist(paramPlaylist))
                  return;
               int index = localPlaylist.getCurrentIndex();
               // The service's stored index is trusted only when it points at the item the service
               // is playing; otherwise the item is searched by identity and then by URL, and -1
               // leaves the new list's index unchanged.
               if (index == -1 || !AudioItem.areSameTrack(localPlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem localAudioItem = audioService.getCurrentItem();
                  if (localAudioItem != null)
                  {
                     index = paramPlaylist.indexOf(localAudioItem);
                     if (index == -1)
                        index = paramPlaylist.indexOf(localAudioItem.url);
                  }
                  else
                  {
                     index = -1;
                  }
               }
               if (paramPlaylist.isValidIndex(index))
                  paramPlaylist.setCurrentIndex(index);
            }
            // The new list takes over the service's playback state so rows and controls read the
            // right state from it.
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

   private void showToast(String message)
   {
      if ((message != null) && (message.length() > 0))
      {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * statusText is set before the view lookup so the text survives even when the view is not yet
    * there.
    */
   private void setTrackTitle(String title)
   {
      statusText = title;
      if (trackTitleView == null)
         trackTitleView = (TextView) findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(title);
   }

   /**
    * playIndicator is the current-time view; the blinker toggles its visibility while paused.
    */
   private void setCurrentTime(String time)
   {
      if (playIndicator == null)
         playIndicator = (TextView) findViewById(R.id.time_current);
      if (playIndicator != null)
         playIndicator.setText(time);
   }

   private void setTotalTime(String time)
   {
      if (totalTimeView == null)
         totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText(time);
   }

   /**
    * Sets the current index, takes the item from the adapter, hands the playlist to the service
    * and starts the play action with the index. The started service keeps running apart from the
    * binding, and when not bound the same intent is also used to bind.
    */
   private void playTrack(int position)
   {
      if (playlist != null)
         playlist.setCurrentIndex(position);
      TrackListAdapter localTrackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
      AudioItem localAudioItem;
      if (localTrackListAdapter != null)
         localAudioItem = (AudioItem) localTrackListAdapter.getItem(position);
      else
         localAudioItem = null;
      // Nothing is sent when the adapter has no item at that position or the service is not bound
      // yet; the index change above is kept.
      if ((localAudioItem == null) || (audioService == null))
         return;
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setAutoResume(false);
      Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      localIntent.putExtra("com.belrelix.smhakem.extra.TRACK_INDEX", position);
      startService(localIntent);
      // Dropping the cached title view makes refreshPlaybackControls fetch it again and set the
      // service's now-playing text as the title.
      trackTitleView = null;
      if (serviceBound == false)
      {
         serviceBinding = true;
         bindService(localIntent, serviceConnection, BIND_AUTO_CREATE);
      }
      else
      {
         refreshPlaybackControls();
      }
   }

   /**
    * Re-reads the seek bar each time and brings it and the time texts up to date from the service.
    * The bar is disabled unless the service holds this playlist, and the progress loop starts only
    * while playing.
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
            // The bar's range is the track duration, so positions from the service and from user
            // drags share the same unit.
            this.seekBar.setMax(audioService.getDuration());
            if (trackTitleView == null)
               setTrackTitle(audioService.getNowPlayingText());
            int position = audioService.getCurrentPosition();
            String currentTime;
            if (position != -1)
            {
               this.seekBar.setProgress(position);
               currentTime = TimeFormat.format(position);
            }
            else
            {
               this.seekBar.setProgress(0);
               currentTime = "0:00";
            }
            setCurrentTime(currentTime);
            int duration = audioService.getDuration();
            String totalTime;
            if (duration != -1)
               totalTime = TimeFormat.format(duration);
            else
               totalTime = "0:00";
            setTotalTime(totalTime);
            // This posts the progress loop again on every call; the loop itself stops once
            // playback stops.
            if (audioService.isPlaying())
               this.seekBar.postDelayed(progressUpdater, 1000L);
         }
         else
         {
            this.seekBar.setProgress(0);
         }

         // Replaces any earlier listener. Only user drags act, and they seek the service only
         // while it still holds this playlist; the time text follows the drag either way.
         this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar paramAnonymousSeekBar, int progress, boolean fromUser)
               {
                  if (fromUser)
                     if (audioService != null)
                     {
                        if (isPlayingCurrentPlaylist())
                           audioService.seekTo(progress);
                        setCurrentTime(TimeFormat.format(progress));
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
         // The button state is set only in this branch; when the bar is disabled the buttons keep
         // what they showed.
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
    * Always returns "audio_event".
    */
   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Sets up controls and the list, restores saved state, reads the auto-play extra and then picks
    * how the playlist arrives: a manager request when the manager is idle and the playlist is
    * expandable, a direct build from resource arrays when it is not, and a wait for the manager's
    * broadcast when it is already busy.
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
         // NO_ID keeps the inflated view's own id, so R.id.music_controls can still be found.
         localViewStub.setInflatedId(View.NO_ID);
         View localView = localViewStub.inflate();
         if (localView == null)
            localViewStub.setVisibility(View.GONE);
      }
      // Each control gets this activity as its click listener; a control missing from the layout
      // is skipped.
      if (this.playButton == null)
         this.playButton = (ImageButton) findViewById(R.id.play);
      if (this.playButton != null)
         this.playButton.setOnClickListener(this);
      if (this.pauseButton == null)
         this.pauseButton = (ImageButton) findViewById(R.id.pause);
      if (this.pauseButton != null)
         this.pauseButton.setOnClickListener(this);
      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null)
         prevButton.setOnClickListener(this);
      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null)
         nextButton.setOnClickListener(this);
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
         shuffleButton.setOnClickListener(this);
      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
         repeatButton.setOnClickListener(this);
      this.recyclerView = ( (RecyclerView) findViewById(R.id.recycler) );
      // Fixed size lets the RecyclerView skip relayout of itself when only row contents change.
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if (this.accentColor == -1)
         this.accentColor = AppUtils.getDefaultValue(this);
      boolean lookupPending = false;
      // lookupPending records that a metadata lookup was in progress. With an open track-info
      // dialog, it forces the saved playlist to be reloaded whatever its age.
      if (paramBundle != null)
      {
         this.showingTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
         this.lastBadHtml = paramBundle.getString("LastBad7Html");
         this.pendingTrack = (AudioItem) paramBundle.getParcelable("GettingTrackInfo");
         if (this.pendingTrack != null)
            lookupPending = true;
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
         // -1 means no auto-play; a value of zero or more is played once the service and the
         // playlist are both ready.
         this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
         localIntent.getBooleanExtra("fromNotification", false);
      }
      this.autoPlayPending = false;
      // When the manager is idle, this screen starts the work itself; otherwise a load or
      // expansion is already running and its broadcast will deliver the playlist.
      if (Audio316890_PlaylistManager.isLoadingOrExpanding(this) == false)
      {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio316890_track_types, R.array.Audio316890_track_files);
         if (this.playlistExpandable)
         {
            this.needRefresh = true;
            long maxAge;
            // 0 accepts a saved file of any age. 86400000 ms is 24 × 60 × 60 ×
            // 1000, one day.
            if ((this.showingTrackInfo == true) || (lookupPending == true))
               maxAge = 0L;
            else
               maxAge = 86400000L;
            loadPlaylistFromFile(maxAge);
         }
         else
         {
            // A non-expandable playlist is built synchronously from the four resource arrays with
            // the stored modes, so refreshAdapter can show it at once.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.key = "Audio316890/playlist_589986_576382_316890";
            Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio316890_track_files, R.array.Audio316890_track_titles, R.array.Audio316890_track_descriptions, R.array.Audio316890_track_types);
            trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
            trackExpander.shuffleMode = getShuffleMode();
            trackExpander.repeatMode = getRepeatMode();
            trackExpander.id = getClass().getName();
            this.playlist = trackExpander.build();
            refreshAdapter();
         }
      }
      else
      {
         boolean expandable;
         // After a rotation playlistExpandable and needRefresh come from the saved state, so they
         // are only recomputed on a fresh start.
         if (paramBundle == null)
         {
            expandable = Playlist.isExpandable(this, R.array.Audio316890_track_types, R.array.Audio316890_track_files);
            this.playlistExpandable = expandable;
            this.needRefresh = this.playlistExpandable;
         }
         if (Audio316890_PlaylistManager.isExpanding(this))
            showRefreshProgress();
      }
      // The volume keys adjust playback volume on this screen.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      // The display rotation is recorded once here.
      Display localDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (localDisplay != null)
         this.displayRotation = localDisplay.getRotation();
      // -1 asks applyThemeColors to take the text colour from the toolbar theme.
      applyThemeColors(-1);
   }

   /**
    * Cancels any track-info lookup so its result cannot reach a destroyed activity, and drops the
    * service reference.
    */
   @Override
   protected void onDestroy()
   {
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

   /**
    * Binds the playback and cache services and registers the four local receivers, each guarded so
    * a repeated onStart does not bind or register twice; onStop undoes all of it. The controls are
    * refreshed last.
    */
   @Override
   protected void onStart()
   {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if ((this.serviceBound == false) && (this.serviceBinding == false))
      {
         // The flag goes up before the bind so a second onStart before the connection arrives does
         // not bind again.
         this.serviceBinding = true;
         Intent localIntent = new Intent("com.belrelix.smhakem.audio.action.START", null, this, AudioService.class);
         localIntent.putExtra("com.belrelix.smhakem.extra.PLAYER_TYPE", 0);
         bindService(localIntent, this.serviceConnection, BIND_AUTO_CREATE);
      }
      // Binds the cache service, which keeps the downloaded copies of the tracks.
      if (this.cacheBound == false)
         this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
      IntentFilter localIntentFilter1;
      if (this.audioServiceReceiver == null)
      {
         localIntentFilter1 = new IntentFilter("com.belrelix.smhakem.broadcast.STATE_CHANGED");
         localIntentFilter1.addAction("com.belrelix.smhakem.broadcast.NOW_PLAYING_TEXT_CHANGED");
         localIntentFilter1.addAction("com.belrelix.smhakem.broadcast.POSITION_CHANGED");
         localIntentFilter1.addAction("com.belrelix.smhakem.broadcast.TRACK_CHANGED");
         localIntentFilter1.addAction("com.belrelix.smhakem.broadcast.ERROR");
         localIntentFilter1.addCategory(Intent.CATEGORY_DEFAULT);
         // Receivers are created and registered only when the field is null; onStop unregisters
         // each and nulls the field so the next onStart registers a fresh one.
         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null)
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, localIntentFilter1);
      }
      if (this.setRingtoneReceiver == null)
      {
         localIntentFilter1 = new IntentFilter("com.belrelix.smhakem.SetRingtoneService.RINGTONE_SET");
         localIntentFilter1.addAction("com.belrelix.smhakem.SetRingtoneService.ERROR");
         localIntentFilter1.addCategory(Intent.CATEGORY_DEFAULT);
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
         localIntentFilter1.addCategory(Intent.CATEGORY_DEFAULT);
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
         localIntentFilter1.addCategory(Intent.CATEGORY_DEFAULT);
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

   /**
    * Saves the scroll position and playback index each time the screen leaves the foreground.
    */
   @Override
   protected void onPause()
   {
      super.onPause();
      savePlaylistState();
      this.retainingConfig = false;
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, then stops
    * the sync pass and the blinker, unbinds both services and unregisters the receivers, so no
    * callback reaches the screen while stopped.
    */
   @Override
   protected void onStop()
   {
      super.onStop();
      if ((this.playlistExpandable) && (Audio316890_PlaylistManager.isSavingOrExpanding(this) == false))
         savePlaylist();
      if (playbackSyncTask != null)
      {
         playbackSyncTask.cancel(true);
         playbackSyncTask = null;
      }
      if (playbackBlinker != null)
         playbackBlinker.stop();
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
      // Cached views are dropped so the next refresh looks them up again and resets the title from
      // the service.
      this.trackTitleView = null;
      this.seekBar = null;
      hideRefreshProgress();
   }

   /**
    * The share item is always shown in the action bar. The refresh item exists only for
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
            localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (localMenuItem != null)
            {
               localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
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
      return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
   }

   /**
    * Each handled entry returns true without reaching the superclass; the shuffle entries leave
    * handled false, so after changing the mode the superclass sees them too.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem paramMenuItem)
   {
      boolean handled = false;
      switch (paramMenuItem.getItemId())
      {
         case R.id.goto_current_track :
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         case R.id.refresh :
            handled = true;
            // The scroll position is saved before the playlist is replaced, so refreshAdapter can
            // scroll back to it.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
         case R.id.repeat_mode_all :
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_off :
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single :
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.share :
         {
            // Share text comes from the service's now-playing text when it has a track, skipping
            // an empty or no_track text, with the URL added for a remote item; otherwise from the
            // screen's current item. With nothing found, the app's display name is shared instead.
            String text = "";
            if ((audioService != null) && (audioService.hasTrack() == true))
            {
               String nowPlaying = audioService.getNowPlayingText();
               if (nowPlaying != null)
                  if ((nowPlaying.length() > 0) && (nowPlaying.equals(getString(R.string.no_track)) != true))
                     text = getString(R.string.listening_to, new Object[]{nowPlaying});
               AudioItem localAudioItem = audioService.getCurrentItem();
               if (localAudioItem != null)
                  if (localAudioItem.isRemote())
                  {
                     if (text.length() > 0)
                        text = text + " ";
                     text = text + localAudioItem.url;
                  }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
               text = buildListeningText(playlist.getCurrentItem());
            }
            String shareText = text;
            if (shareText.length() == 0)
            {
               String appName = AppUtils.getDisplayName(this, accentColor);
               shareText = getString(R.string.listening_to, new Object[]{appName});
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
            break;
         }
         case R.id.shuffle_mode_off :
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on :
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         // Sends the stop action to the service; with no service bound the entry is still reported
         // as handled.
         case R.id.stop :
            if (audioService != null)
            {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
            handled = true;
            break;
         default :
            break;
      }
      if (handled != true)
         return super.onOptionsItemSelected(paramMenuItem);
      return true;
   }

   /**
    * Checks the submenu entry that matches the stored mode; any repeat mode other than ONE_TRACK
    * and ALL_TRACKS checks the "off" entry.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu paramMenu)
   {
      MenuItem shuffleItem = paramMenu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null)
      {
         SubMenu shuffleMenu = shuffleItem.getSubMenu();
         if (shuffleMenu != null)
         {
            Playlist.ShuffleMode localShuffleMode = getShuffleMode();
            int checkedId;
            if (localShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
               checkedId = R.id.shuffle_mode_off;
            else
               checkedId = R.id.shuffle_mode_on;
            MenuItem checkedItem = shuffleMenu.findItem(checkedId);
            if (checkedItem != null)
               checkedItem.setChecked(true);
         }
      }
      MenuItem repeatItem = paramMenu.findItem(R.id.repeat_mode);
      if (repeatItem != null)
      {
         SubMenu repeatMenu = repeatItem.getSubMenu();
         if (repeatMenu != null)
         {
            Playlist.RepeatMode localRepeatMode = getRepeatMode();
            int checkedId;
            switch (localRepeatMode)
            {
               case ONE_TRACK :
                  checkedId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS :
                  checkedId = R.id.repeat_mode_all;
                  break;
               default :
                  checkedId = R.id.repeat_mode_off;
            }
            MenuItem checkedItem = repeatMenu.findItem(checkedId);
            if (checkedItem != null)
               checkedItem.setChecked(true);
         }
      }
      return super.onPrepareOptionsMenu(paramMenu);
   }

   /**
    * Each entry stores the action in its group id and the playlist position in its item id;
    * onContextItemSelected reads them back. Invalid positions get no entries at all.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu paramContextMenu, int position)
   {
      if ((playlist != null) && (playlist.isValidIndex(position)))
      {
         AudioItem localAudioItem = playlist.getItem(position);
         if (localAudioItem != null)
         {
            paramContextMenu.setHeaderTitle(localAudioItem.title);
            paramContextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry also needs telephony, matching the check in setRingtone.
         if ((ringtoneEnabled) && (hasTelephony()))
            paramContextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         if (notificationEnabled)
            paramContextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         if (alarmEnabled)
            paramContextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         if (shareEnabled)
            paramContextMenu.add(4, position, 0, R.string.audio_context_menu_share);
      }
   }

   /**
    * The item id is the playlist position, and -1 goes to the superclass. Besides groups 1 to 4
    * and 6 added above, groups 11 to 19 are handled here as cache and playback actions.
    */
   @Override
   public boolean onContextItemSelected(MenuItem paramMenuItem)
   {
      int position = paramMenuItem.getItemId();
      if (position == -1)
         return super.onContextItemSelected(paramMenuItem);
      switch (paramMenuItem.getGroupId())
      {
         case 6 :
            if (playlist != null)
            {
               AudioItem localAudioItem = playlist.getItem(position);
               if (localAudioItem != null)
               {
                  localAudioItem.type.isLive();
                  this.pendingTrack = localAudioItem;
                  showDialog(3);
               }
            }
            break;
         case 1 :
            if (ringtoneEnabled)
            {
               // The write-settings permission is checked first; only with it in place does the
               // storage-permission step run, which then sets the ringtone.
               if (canWriteSettings())
                  checkPermissionAndSetRingtone(1, position);
               else
                  checkWriteSettingsAndSetRingtone(1, position);
            }
            break;
         case 2 :
            if (notificationEnabled)
            {
               if (canWriteSettings())
                  checkPermissionAndSetRingtone(2, position);
               else
                  checkWriteSettingsAndSetRingtone(2, position);
            }
            break;
         case 3 :
            if (alarmEnabled)
            {
               if (canWriteSettings())
                  checkPermissionAndSetRingtone(3, position);
               else
                  checkWriteSettingsAndSetRingtone(3, position);
            }
            break;
         case 4 :
            if (shareEnabled)
            {
               Intent localIntent = null;
               if (playlist != null)
               {
                  AudioItem item = playlist.getItem(position);
                  if (item != null)
                  {
                     String shareText = buildListeningText(item);
                     if (shareText.length() == 0)
                     {
                        String appName = AppUtils.getDisplayName(this, accentColor);
                        shareText = getString(R.string.listening_to, new Object[]{appName});
                     }
                     localIntent = new Intent(Intent.ACTION_SEND);
                     localIntent.setType("text/plain");
                     localIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
               if (localIntent != null)
                  startActivity(localIntent);
            }
            break;
         // Downloads a downloadable, non-live item and starts playback when it is done. The play
         // intent carries the index, playlist id, manager prefix, title and a reload intent for
         // the saved playlist, all wrapped in a PendingIntent that the cache service fires later.
         case 11 :
            if (playlist != null)
            {
               AudioItem localAudioItem = playlist.getItem(position);
               if (localAudioItem != null && localAudioItem.isDownloadable() && localAudioItem.type.isLive() != true)
               {
                  // The play intent is wrapped in a PendingIntent so the cache service can start
                  // playback when the download finishes. It gets its own request code, so it does
                  // not replace other pending intents.
                  int requestCode = IdGenerator.next();
                  Playlist localPlaylist = playlist;
                  String title = localAudioItem.title;
                  Intent playIntent = new Intent("com.belrelix.smhakem.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.belrelix.smhakem.extra.TRACK_INDEX", position);
                  playIntent.putExtra("com.belrelix.smhakem.extra.PLAYER_TYPE", 0);
                  if (localPlaylist != null)
                     playIntent.putExtra("com.belrelix.smhakem.extra.PLAYLIST_ID", localPlaylist.id);
                  playIntent.putExtra("com.belrelix.smhakem.extra.PLAYLIST_MANAGER_PREFIX", Audio316890_PlaylistManager.getActionPrefix());
                  if ((title != null) && (title.isEmpty() == false))
                     playIntent.putExtra("com.belrelix.smhakem.extra.TITLE", title);
                  Intent loadIntent = Audio316890_PlaylistManager.createLoadIntent(this, "Audio316890_playlist.json");
                  PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                  playIntent.putExtra("com.belrelix.smhakem.extra.PLAYLIST_LOAD_INTENT", (Parcelable) loadPendingIntent);
                  PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (playPendingIntent == null)
                  {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     break;
                  }
                  // A bound cache service is called directly; otherwise a DOWNLOAD intent carries
                  // the same URL and PendingIntent with AUTOPLAY set.
                  if (audioCacheService != null)
                  {
                     audioCacheService.download(localAudioItem.url, false, true, playPendingIntent);
                  }
                  else
                  {
                     Intent downloadIntent = new Intent("com.belrelix.smhakem.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.belrelix.smhakem.extra.FROM_URI", localAudioItem.url);
                     downloadIntent.putExtra("com.belrelix.smhakem.extra.AUTOPLAY", true);
                     downloadIntent.putExtra("com.belrelix.smhakem.extra.AUTOPLAY_INTENT", playPendingIntent);
                     startService(downloadIntent);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
               }
            }
            break;
         // Download only: the same checks as above, but no play intent and AUTOPLAY false.
         case 12 :
            if (playlist != null)
            {
               AudioItem localAudioItem = playlist.getItem(position);
               if (localAudioItem != null && localAudioItem.isDownloadable() && localAudioItem.type.isLive() != true)
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.downloadFile(localAudioItem.url);
                  }
                  else
                  {
                     Intent downloadIntent = new Intent("com.belrelix.smhakem.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.belrelix.smhakem.extra.FROM_URI", localAudioItem.url);
                     downloadIntent.putExtra("com.belrelix.smhakem.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  }
               }
            }
            break;
         // Cancelling needs the bound cache service; without it the entry does nothing.
         case 13 :
            if ((playlist != null) && (audioCacheService != null))
            {
               AudioItem localAudioItem = playlist.getItem(position);
               if (localAudioItem != null)
                  audioCacheService.cancelDownload(localAudioItem.url);
            }
            break;
         case 14 :
         case 15 :
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;
         // Pause and stop act only on the row the service is playing from this same playlist; on
         // any other row they do nothing.
         case 16 :
            if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
            {
               audioService.resumePosition = 0;
               audioService.setAutoResume(false);
               Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(pauseIntent);
            }
            break;
         case 17 :
            if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
            {
               audioService.resumePosition = 0;
               audioService.setAutoResume(false);
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
            break;
         // Rewinds a track to the start. For the row being played the service seeks to 0 and the
         // stored progress is reset; for another row only the stored progress in the cache is
         // reset, and only with the cache service bound.
         case 18 :
            if ((audioService != null) && (playlist != null))
            {
               boolean changed = false;
               if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
               {
                  audioService.resumePosition = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null)
                     audioCacheService.setProgress2(playlist.urlAt(position), 0);
                  changed = true;
               }
               else if (audioCacheService != null)
               {
                  audioCacheService.setProgress2(playlist.urlAt(position), 0);
                  changed = true;
               }
               if (changed)
               {
                  RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
                  if (localAdapter != null)
                     localAdapter.notifyDataSetChanged();
               }
            }
            break;
         // Deletes the cached copy through the bound service, or through a DELETE intent when it
         // is not bound.
         case 19 :
            if (playlist != null)
            {
               AudioItem localAudioItem = playlist.getItem(position);
               if (localAudioItem != null)
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.deleteCachedFile(localAudioItem.url);
                  }
                  else
                  {
                     Intent deleteIntent = new Intent("com.belrelix.smhakem.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.belrelix.smhakem.extra.FROM_URI", localAudioItem.url);
                     startService(deleteIntent);
                  }
               }
            }
            break;
         default :
            return super.onContextItemSelected(paramMenuItem);
      }
      return true;
   }

   /**
    * Handles the player buttons. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and
    * shuffle toggles, each with a toast; play, pause and stop go to the service as intents.
    */
   @Override
   public void onClick(View paramView)
   {
      if (paramView == null)
         return;
      switch (paramView.getId())
      {
         case R.id.indicator_repeat :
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
               Intent localIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(localIntent);
            }
            break;
         case R.id.play :
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.resumePosition = 0;
               Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // Play resumes at the playlist's current index, or 0 without a playlist, after
               // handing the playlist to the service.
               int index = playlist != null ? playlist.getCurrentIndex() : 0;
               playIntent.putExtra("com.belrelix.smhakem.extra.TRACK_INDEX", index);
               playIntent.putExtra("com.belrelix.smhakem.extra.PLAYER_TYPE", 0);
               startService(playIntent);
               getEventName();
               getActivityTitleForAnalytics();
            }
            break;
         case R.id.next :
            // When the service holds this playlist, next and previous are sent to it; otherwise
            // only the screen's own index moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingCurrentPlaylist())
            {
               Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(nextIntent);
            }
            else if (playlist != null)
            {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
         case R.id.prev :
            if (isPlayingCurrentPlaylist())
            {
               Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(prevIntent);
            }
            else if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
         case R.id.stop :
            if (audioService == null)
               break;
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
            break;
         default :
            break;
      }
   }

   @Override
   public final void onItemClick(int position)
   {
      // Negative positions, such as a row that no longer has an adapter position, are ignored.
      if (position < 0)
         return;
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Writes the values onCreate restores under the same keys. The dialog's scroll offset is read
    * live from its view only while the dialog is showing; otherwise the last stored offset is
    * written.
    */
   @Override
   public void onSaveInstanceState(Bundle paramBundle)
   {
      super.onSaveInstanceState(paramBundle);
      if (this.pendingTrack != null)
         paramBundle.putParcelable("GettingTrackInfo", (Parcelable) this.pendingTrack);
      paramBundle.putString("LastBad7Html", this.lastBadHtml);
      paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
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
      // Records that a configuration change is retaining state; onPause clears the flag again.
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * backgroundColor -1 means no toolbar colour; textColor -1 means theme colours are used.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int textColor)
   {
      if (backgroundColor != -1)
      {
         // The swatch colour becomes the background of the music controls bar.
         this.toolbarColor = backgroundColor;
         LinearLayout localLinearLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (localLinearLayout != null)
            localLinearLayout.setBackgroundColor(this.toolbarColor);
      }
      applyThemeColors(textColor);
   }

   /**
    * With -1 the light colour comes from the toolbar theme's text colour, and without that theme
    * attribute the previous lightColor is kept. The dark colour is a dimmed form of it when the
    * theme exists and equal to it otherwise, and the controls are then tinted.
    */
   private void applyThemeColors(int textColor)
   {
      if (textColor == -1)
      {
         int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (themeId != 0)
         {
            Context themeContext = ThemeUtils.obtainStyle(this, themeId);
            textColor = ThemeUtils.getTextColor(themeContext);
            this.lightColor = textColor;
         }
      }
      else
      {
         this.lightColor = textColor;
      }

      this.darkColor = this.lightColor;
      int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
         Context themeContext = ThemeUtils.obtainStyle(this, themeId);
         this.darkColor = ThemeUtils.getDimmedTextColor(themeContext, this.lightColor);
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
      // The indicators start dimmed here; updateShuffleIndicator and updateRepeatIndicator light
      // them when their mode is active.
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

   /**
    * The parent screen counts as reachable when the shared checker accepts the "material" key.
    */
   @Override
   protected boolean isParentReachable()
   {
      return themeChecker.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * The superclass runs first, then the content ad slot is loaded again.
    */
   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Request codes 1, 2 and 3 come from checkPermissionAndSetRingtone. A grant is the first result
    * equal to PERMISSION_GRANTED. Pending state is cleared whatever the outcome.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case 1 :
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
               setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2 :
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
               setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3 :
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
               setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
            break;
         default :
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      // Cleared after every result, including unrelated codes passed to the superclass.
      this.pendingPermissionRequest = -1;
      this.pendingPermissionItem = -1;
   }

   /**
    * Request 50 returns from the write-settings page. If writing is now allowed and a request is
    * waiting, it goes on to the storage-permission step, which may prompt again; if not, the
    * request is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch (requestCode)
      {
         case 50 :
            if (canWriteSettings())
            {
               if ((this.pendingPermissionRequest != -1) && (this.pendingPermissionItem != -1))
               {
                  checkPermissionAndSetRingtone(this.pendingPermissionRequest, this.pendingPermissionItem);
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
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Only for expandable playlists: an EXPANDED status triggers a new expansion and SAVED a reload
    * accepting a file up to one day old; other statuses leave the playlist as it is.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      if (this.playlistExpandable)
      {
         AdLoader.refresh();
         PlaylistStatus localPlaylistStatus = Audio316890_PlaylistManager.readStatus(this);
         if (localPlaylistStatus == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else if (localPlaylistStatus == PlaylistStatus.SAVED)
         {
            loadPlaylistFromFile(86400000L);
         }
      }
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      // Dialog 2 is the track-info view: the title falls back to track_has_no_title, and each
      // other section's heading, rule and text are hidden when its value is empty. It does nothing
      // unless the dialog is flagged as showing and its view exists.
      if (id == 2)
      {
         if ((this.showingTrackInfo != true) || (this.trackInfoView == null))
            return;
         TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
         if (titleText != null)
         {
            String title;
            if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
               title = this.trackInfoTitle;
            else
               title = getString(R.string.track_has_no_title);
            titleText.setText(title);
         }
         View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
         View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
         TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
         if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
         {
            if (artistHeading != null)
               artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
               artistLine.setVisibility(View.VISIBLE);
            if (artistText != null)
            {
               artistText.setText(this.trackInfoArtist);
               artistText.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (artistHeading != null)
               artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
               artistLine.setVisibility(View.GONE);
            if (artistText != null)
               artistText.setVisibility(View.GONE);
         }
         View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
         View albumLine = this.trackInfoView.findViewById(R.id.album_line);
         TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
         if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
         {
            if (albumHeading != null)
               albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null)
               albumLine.setVisibility(View.VISIBLE);
            if (albumText != null)
            {
               albumText.setText(this.trackInfoAlbum);
               albumText.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (albumHeading != null)
               albumHeading.setVisibility(View.GONE);
            if (albumLine != null)
               albumLine.setVisibility(View.GONE);
            if (albumText != null)
               albumText.setVisibility(View.GONE);
         }
         View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
         View yearLine = this.trackInfoView.findViewById(R.id.year_line);
         TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
         if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
         {
            if (yearHeading != null)
               yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null)
               yearLine.setVisibility(View.VISIBLE);
            if (yearText != null)
            {
               yearText.setText(this.trackInfoYear);
               yearText.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (yearHeading != null)
               yearHeading.setVisibility(View.GONE);
            if (yearLine != null)
               yearLine.setVisibility(View.GONE);
            if (yearText != null)
               yearText.setVisibility(View.GONE);
         }
         View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
         View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
         TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
         if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
         {
            if (shoutcastHeading != null)
               shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null)
               shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastText != null)
            {
               shoutcastText.setText(this.trackInfoShoutcast);
               shoutcastText.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (shoutcastHeading != null)
               shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null)
               shoutcastLine.setVisibility(View.GONE);
            if (shoutcastText != null)
               shoutcastText.setVisibility(View.GONE);
         }
         View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
         View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
         TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
         if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
         {
            if (descriptionHeading != null)
               descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null)
               descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionText != null)
            {
               descriptionText.setText(this.trackInfoDescription);
               descriptionText.setVisibility(View.VISIBLE);
               final ScrollView localScrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
               // The scroll is posted so it runs after the current dialog update; the saved offset
               // is only restored when a description is shown.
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
            if (descriptionHeading != null)
               descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null)
               descriptionLine.setVisibility(View.GONE);
            if (descriptionText != null)
               descriptionText.setVisibility(View.GONE);
         }
      }
      else if (id == 3)
      {
         // Dialog 3 is the progress dialog, and preparing it starts the lookup: live items query
         // the stream unless their URL equals lastBadHtml, asset items read the file's metadata,
         // and others read it from the URL. Each path finishes through a callback that calls
         // showTrackInfo.
         final AudioItem localAudioItem = this.pendingTrack;
         if (localAudioItem != null)
         {
            if (localAudioItem.type.isLive())
            {
               if (isNewBadHtml(localAudioItem.url))
               {
                  this.pendingTrack = localAudioItem;
                  Audio316890LookupListener localLookupCallback = new Audio316890LookupListener(this, localAudioItem);
                  MetadataFetchTask localMetadataFetchTask = new MetadataFetchTask(localLookupCallback);
                  this.metadataTask = localMetadataFetchTask;
                  localMetadataFetchTask.execute(new String[]{localAudioItem.url});
                  return;
               }
               // For a live item whose URL equals lastBadHtml, no request is made and the dialog
               // shows empty stream information.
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
                  String path = localAudioItem.url;
                  String folder = this.playlist.folder;
                  // A non-empty asset folder prefixes the path: folder "tracks" and URL "a.mp3"
                  // open "tracks/a.mp3".
                  if ((folder != null) && ("".equals(folder) != true))
                     path = folder + "/" + path;
                  AssetFileDescriptor localAssetFileDescriptor = getAssets().openFd(path);
                  localAssetMetadataTask.execute(new AssetFileDescriptor[]{localAssetFileDescriptor});
               }
               catch (IOException localIOException)
               {
                  // When the asset cannot be opened the lookup state is cleared and a fallback
                  // runnable is posted to the UI thread.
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
         // With no pending track an error runnable is posted instead of starting a lookup.
         if (this.handler != null)
            this.handler.post(new Audio316890TrackInfoErrorRunnable(this));
      }
   }

   /**
    * Dialog 2 is built once from the inflated track-info layout, which is kept in trackInfoView
    * for onPrepareDialog to fill; its OK button and cancel clear showingTrackInfo. Dialog 3 is an
    * indeterminate progress dialog.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      switch (id)
      {
         case 2 :
            LayoutInflater localLayoutInflater = LayoutInflater.from(this);
            this.trackInfoView = localLayoutInflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            dialog = builder.create();
            break;
         case 3 :
            ProgressDialog localProgressDialog = new ProgressDialog(this);
            localProgressDialog.setMessage(getString(R.string.getting_track_info));
            localProgressDialog.setIndeterminate(true);
            // Cancelling stops the lookup and removes the dialog, so the next showDialog(3) builds
            // a fresh one and onPrepareDialog starts a new lookup.
            localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface paramAnonymousDialogInterface)
                  {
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
            dialog = localProgressDialog;
            break;
         default :
            dialog = super.onCreateDialog(id);
      }
      return dialog;
   }

   /**
    * True only for a non-null URL different from lastBadHtml; a null URL gives false, so a live
    * item without a URL skips the query.
    */
   private boolean isNewBadHtml(String url)
   {
      boolean isNew = false;
      if ((url != null) && (url.equals(this.lastBadHtml) != true))
         isNew = true;
      return isNew;
   }

   /**
    * Can be called from a lookup callback on any thread: the lookup fields are cleared at once and
    * the dialog work is posted to the UI thread. There the progress dialog is removed, the info
    * fields are filled and the track-info dialog is shown scrolled to its top.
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
                  // Only an info object other than the shared ShoutcastInfo.empty() instance
                  // counts as a real result, compared by reference.
                  if ((sInfo != null) && (sInfo != ShoutcastInfo.empty()))
                  {
                     String newline = System.getProperty("line.separator");
                     // A non-empty stream title is appended under the track title after a blank
                     // line.
                     if (sInfo.getStreamTitle().length() > 0)
                        trackInfoTitle = aItem.title + newline + newline + sInfo.getStreamTitle();
                     else
                        trackInfoTitle = aItem.title;
                     int statusId;
                     // A non-zero status is shown as online and zero as offline; the listener,
                     // peak, maximum and bitrate lines follow, one per line.
                     if (sInfo.status != 0)
                        statusId = R.string.metadata_status_online;
                     else
                        statusId = R.string.metadata_status_offline;
                     String statusLine = getString(statusId);
                     String listenersLine = getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(sInfo.currentListeners), Integer.valueOf(sInfo.uniqueListeners)});
                     String peakLine = getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(sInfo.peakListeners)});
                     String maxLine = getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(sInfo.maxListeners)});
                     String bitrateLine = getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(sInfo.bitrate)});
                     tempStr = statusLine + newline + listenersLine + newline + peakLine + newline + maxLine + newline + bitrateLine;
                  }
                  else
                  {
                     trackInfoTitle = aItem.title;
                     tempStr = "";
                  }
                  trackInfoShoutcast = tempStr;
                  // Artist, album and year are emptied, so onPrepareDialog hides those sections
                  // for this result.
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
    * Mirrors playback broadcasts into the controls. Every broadcast is ignored unless the service
    * holds this screen's playlist, including errors from another playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      public AudioServiceReceiver()
      {
      }

      @Override
      public void onReceive(Context paramContext, Intent paramIntent)
      {
         String action = paramIntent.getAction();
         if (isPlayingCurrentPlaylist() == true)
         {
            String text;
            if ("com.belrelix.smhakem.broadcast.STATE_CHANGED".equals(action))
            {
               text = paramIntent.getStringExtra("com.belrelix.smhakem.extra.STATE");
               paramIntent.getIntExtra("com.belrelix.smhakem.extra.PLAYER_TYPE", 0);
               // valueOf throws on a state name that is not a PlaybackState constant.
               switch (AudioService.PlaybackState.valueOf(text))
               {
                  case Preparing :
                     if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                     updatePlayPauseButtons(true);
                     if ((playbackBlinker != null) && (playIndicator != null))
                     {
                        playbackBlinker.stop();
                        playIndicator.setVisibility(View.VISIBLE);
                     }
                     if (seekBar != null)
                        seekBar.setProgress(0);
                     setCurrentTime("0:00");
                     break;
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
                        playIndicator.setVisibility(View.VISIBLE);
                     }
                     // On stop the title is cleared unless it already reads no_track.
                     if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) != true))
                        setTrackTitle("");
                     break;
                  case Playing :
                     refreshPlaybackControls();
                     updatePlayPauseButtons(true);
                     if ((playbackBlinker != null) && (playIndicator != null))
                     {
                        playbackBlinker.stop();
                        playIndicator.setVisibility(View.VISIBLE);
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
               RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
               if (localAdapter != null)
                  localAdapter.notifyDataSetChanged();
               // The sync pass writes the playing state into the cache records the rows show.
               startPlaybackSync();
            }
            else if ("com.belrelix.smhakem.broadcast.POSITION_CHANGED".equals(action))
            {
               // Seek bar and elapsed time follow the service's reported position, defaulting to
               // 0.
               if (seekBar != null)
               {
                  int position = paramIntent.getIntExtra("com.belrelix.smhakem.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  text = TimeFormat.format(position);
                  setCurrentTime(text);
               }
            }
            else if ("com.belrelix.smhakem.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
               text = paramIntent.getStringExtra("com.belrelix.smhakem.extra.NOW_PLAYING_TEXT");
               // An empty text becomes no_track; a new text that arrives while the service is
               // stopped blanks the title unless it already reads no_track.
               if ((text == null) || (text.length() == 0))
               {
                  text = getString(R.string.no_track);
               }
               else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                  && (statusText != null)
                  && (statusText.equals(getString(R.string.no_track)) != true))
               {
                  text = "";
               }

               setTrackTitle(text);
            }
            else
            {
               if ("com.belrelix.smhakem.broadcast.TRACK_CHANGED".equals(action))
                  return;
               if ("com.belrelix.smhakem.broadcast.ERROR".equals(action))
               {
                  text = paramIntent.getStringExtra("com.belrelix.smhakem.extra.ERROR_MESSAGE");
                  if (text != null)
                     setTrackTitle(text);
               }
            }
         }
      }
   }

   /**
    * Reconciles the cache records of every playlist URL with the files on disk and marks the row
    * being played, reading the activity's fields from a background thread. It returns whether any
    * record changed, and onPostExecute redraws the rows on the UI thread when one did.
    */
   final class PlaybackSyncTask extends AsyncTask
   {
      Audio316890 activity;

      @Override
      final protected Object doInBackground(Object[] paramArrayOfObject)
      {
         boolean changed = false;
         if ((activity.playlist != null) && (activity.audioCacheService != null))
         {
            // Both preferences are read once per pass, so a change takes effect on the next pass.
            boolean cacheEnabled = CachePreferences.isCacheEnabled();
            boolean restartQueued = CachePreferences.isWifiOnly();
            if (activity.audioService != null)
            {
               boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               AudioItem localAudioItem;
               // For another playlist a placeholder item stands in as the current one.
               if (samePlaylist)
                  localAudioItem = activity.audioService.getCurrentItem();
               else
                  localAudioItem = AudioItem.empty();
               int count = activity.playlist.size();
               for (int j = 0; (j < count) && (!isCancelled()); j++)
               {
                  AudioItem item = activity.playlist.getItem(j);
                  if (item == null)
                     continue;
                  String url = item.url;
                  boolean isCurrent = item.matches(localAudioItem);
                  // Only URLs that isDownloaded reports are reconciled here: a saved copy whose
                  // file is gone or whose caching is off is marked not downloaded, and a finished
                  // download not yet saved is marked downloaded if the file exists, else reset to
                  // NONE.
                  if (activity.audioCacheService.isDownloaded(url))
                  {
                     CacheItem cacheItem = activity.audioCacheService.getItem(url);
                     if (cacheItem.saved)
                     {
                        if (!(cacheEnabled && activity.cachedFileExists(url)))
                        {
                           activity.audioCacheService.setDownloaded(url, false);
                           changed = true;
                        }
                     }
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        if (cacheEnabled && activity.cachedFileExists(url))
                           activity.audioCacheService.setDownloaded(url, true);
                        else
                           activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                        changed = true;
                     }
                     CacheItem.CacheState state = cacheItem.state;
                     // When CachePreferences.isWifiOnly() is true, queued downloadable non-live
                     // items are passed to downloadFile again.
                     if ((restartQueued) && (state == CacheItem.CacheState.QUEUED))
                     {
                        if ((item.isDownloadable()) && (item.type.isLive() != true))
                           activity.audioCacheService.downloadFile(item.url);
                     }
                     else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                     {
                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                        changed = true;
                     }
                  }
                  // The current row gets STREAMING or PLAYING while playing and PAUSED while
                  // paused; in any other state it is left as it is.
                  if (samePlaylist && isCurrent)
                  {
                     CacheItem.CacheState newState;
                     if (activity.audioService.isPlaying())
                     {
                        if (activity.audioService.isStreaming())
                           newState = CacheItem.CacheState.STREAMING;
                        else
                           newState = CacheItem.CacheState.PLAYING;
                     }
                     else
                     {
                        if (!activity.audioService.isPaused())
                           continue;
                        newState = CacheItem.CacheState.PAUSED;
                     }
                     activity.audioCacheService.setStatus(url, newState);
                     changed = true;
                  }
               }
            }
            else
            {
               // Without the playback service only the download records are reconciled; no row
               // gets a playing state.
               int count = activity.playlist.size();
               for (int m = 0; (m < count) && (!isCancelled()); m++)
               {
                  AudioItem item = activity.playlist.getItem(m);
                  if (item == null)
                     continue;
                  String url = item.url;
                  if (activity.audioCacheService.isDownloaded(url))
                  {
                     CacheItem cacheItem = activity.audioCacheService.getItem(url);
                     if (cacheItem.saved)
                     {
                        if (cacheEnabled && activity.cachedFileExists(url))
                           continue;
                        activity.audioCacheService.setDownloaded(url, false);
                     }
                     else
                     {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           continue;
                        if (cacheEnabled && activity.cachedFileExists(url))
                           activity.audioCacheService.setDownloaded(url, true);
                        else
                           activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                     }
                     changed = true;
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            AudioCacheService localAudioCacheService = activity.audioCacheService;
         }
         return changed;
      }

      /**
       * Rows are redrawn only when the pass finished and changed something.
       */
      @Override
      final protected void onPostExecute(Object result)
      {
         boolean changed = ((Boolean) result).booleanValue();
         if (!isCancelled() && changed == true)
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

   /**
    * Any of the listed cache broadcasts redraws the rows and starts a new sync pass.
    */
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

      @Override
      public void onReceive(Context paramContext, Intent paramIntent)
      {
         String action = paramIntent.getAction();
         if ("com.belrelix.smhakem.SetRingtoneService.RINGTONE_SET".equals(action))
             return;

         if ("com.belrelix.smhakem.SetRingtoneService.ERROR".equals(action))
            return;
      }
   }

   /**
    * Turns playlist manager results into screen state. A loaded or expanded list replaces the
    * playlist field, takes the stored modes, goes to the service and refreshes the list. A missing
    * saved file starts an expansion, and an expansion error hides the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      public PlaylistManagerReceiver()
      {
      }

      @Override
      public void onReceive(Context paramContext, Intent paramIntent)
      {
         String action = paramIntent.getAction();
         Playlist localPlaylist;
         if ("com.belrelix.smhakem.Audio316890.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            boolean updateService = true;
            // Decided before the field is replaced: the service takes the new list when it has
            // none or holds the same playlist as the old one, and a service playing a different
            // playlist keeps it.
            if (audioService == null
               || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
               updateService = false;
            Playlist.RepeatMode localRepeatMode = getRepeatMode();
            Playlist.ShuffleMode localShuffleMode = getShuffleMode();
            localPlaylist = Audio316890_PlaylistManager.getCurrentPlaylist();
            if (localPlaylist != null)
            {
               playlist = localPlaylist;
               playlist.repeatMode = localRepeatMode;
               playlist.shuffleMode = localShuffleMode;
               syncServicePlaylist(playlist);
               refreshAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               // A loaded list is written back at once.
               savePlaylist();
               if (updateService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.resumePosition = 0;
               }
               refreshPlaybackControls();
               if (audioService != null && isPlayingCurrentPlaylist()
                  && audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  if (playbackBlinker != null)
                     playbackBlinker.start();
               }
            }
         }
         else if ("com.belrelix.smhakem.Audio316890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No usable saved file, for example one older than the allowed age, so the list is
            // expanded from the resource arrays.
            expandPlaylist();
         }
         else if ("com.belrelix.smhakem.Audio316890.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean updateService = true;
            if (audioService == null
               || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
               updateService = false;
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            localPlaylist = Audio316890_PlaylistManager.getCurrentPlaylist();
            if (localPlaylist != null)
            {
               playlist = localPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               // The manager already saved the expanded list because SAVE_AFTER_EXPANDING was set,
               // so no save is started here.
               if (updateService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.resumePosition = 0;
               }
            }
            hideRefreshProgress();
         }
         else if ("com.belrelix.smhakem.Audio316890.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.belrelix.smhakem.Audio316890.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String status = paramIntent.getStringExtra("com.belrelix.smhakem.PlaylistManager.extra.STATUS");
            if (status != null)
            {
               // valueOf throws on an unknown status name; only ERROR_EXPANDING has a visible
               // effect, ending the refresh spinner.
               PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(status);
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
