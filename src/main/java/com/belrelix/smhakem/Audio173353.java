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
import android.content.res.Resources;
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

/*
  Audio player activity for a playlist of tracks.
*/
public class Audio173353 extends AndromoActivity
  implements
    View.OnClickListener,
    TrackListAdapter.ItemClickListener,
    TrackListAdapter.ItemContextListener {

  private static boolean featureEnabled = true;

  /**
   * Checks whether the parent activities are reachable.
   */
  private static AndromoActivity.ReachabilityChecker sharedHelper = new AndromoActivity.ReachabilityChecker();

  /**
   * -1 marks the value as not yet set; onCreate replaces it with AppUtils.getDefaultValue, and
   * both share paths pass it to AppUtils.getDisplayName when they have no track text to send.
   */
  int notificationColor = -1;

  /*
    The pending permission request and the track it applies to.
  */
  private int pendingPermissionRequest = -1;
  /**
   * The request code (1 ringtone, 2 notification, 3 alarm) and the track index of a sound action
   * waiting on a permission; -1 in either means nothing waits. They must survive a trip to the
   * system settings screen, because onActivityResult reads them to continue, and every exit of the
   * flow (grant, refusal, cancel, result) resets both to -1.
   */
  private int pendingPermissionRequestCode = -1;

  /*
    The current playlist.
  */
  private Playlist playlist;

  /*
    For communication with the AudioCacheService instance.
  */
  private boolean cacheServiceBound;

  private AudioCacheInterface cacheConnection;

  /*
    For communication with the AudioService instance.
  */
  private AudioService audioService;
  /**
   * Each receiver is created and registered with broadcastManager in onStart only while its field
   * is null, and is unregistered and set back to null in onStop, so the null check is what keeps a
   * receiver from being registered twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private AudioCacheService audioCacheService;
  /**
   * Local broadcast manager obtained in onCreate; all receivers go through it, so they only see
   * broadcasts sent inside this app's process.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * serviceBinding turns true as soon as bindService is called and serviceBound once the
   * connection arrives; onStop unbinds when either is set, since a pending bind must be released
   * too, and clears both.
   */
  private boolean serviceBinding;
  private boolean serviceBound;

  /*
    Widgets for the seekbar and play & pause buttons:
  */
  private SeekBar seekBar;
  /**
   * Views are looked up lazily by the setters; onStop sets trackTitleView and seekBar to null, and
   * playTrack clears trackTitleView, so the next syncServiceState looks them up again and rewrites
   * the title.
   */
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /*
    View used for the custom layout for the track info dialog.
  */
  private View trackInfoView;

  /*
    The scroll position for the track info dialog.
  */
  int trackInfoScrollY;

  /*
    Strings for the track info dialog:
  */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /*
    This tells whether we are showing the track info dialog or not. It is
    saved between activity instances.
  */
  boolean showingTrackInfo;

  /*
    The track whose info is being fetched.
  */
  AudioItem pendingTrack;

  /*
    This holds a CacheSyncTask that may be running
    to sync the cache and return a boolean indicating if anything changed.
  */
  private CacheSyncTask cacheSyncTask;

  /*
    If this is >= 0, this track is played once the audio service is ready.
  */
  private int autoPlayTrack = -1;

  /*
    Streaming metadata:
  */
  CacheSyncTaskHolder loadTask;
  /**
   * URL of the last stream whose metadata lookup is not to be repeated; it is compared in
   * isNewBadHtml and kept across recreation under the "LastBad7Html" key. volatile makes a write
   * from another thread visible to the main thread's reads.
   */
  volatile String lastBadHtml;

  /*
    The display rotation when the activity was created.
  */
  private int displayRotation = -1;

  /*
    Icon and text colors for the player controls.
  */
  private int defaultIconColor = -536870913;
  /**
   * Both colors are overwritten by applyThemeColors, which onCreate calls, and again on each
   * onToolbarSwatchReady; the initial value only matters before that.
   */
  private int selectedIconColor = -536870913;

  /**
   * Last background color other than -1 reported by onToolbarSwatchReady, painted onto the player
   * controls strip.
   */
  private int toolbarColor;

  /*
    If true, this activity can display context menu items
    for ringtones.
  */
  private boolean ringtoneEnabled = false;

  /*
    If true, this activity can display context menu items
    for setting the notification sound.
  */
  private boolean notificationEnabled = false;

  /*
    If true, this activity can display context menu items
    for setting the alarm sound.
  */
  private boolean alarmEnabled = false;

  /*
    If true, this activity can display context menu items
    for sharing.
  */
  private boolean shareEnabled = true;

  /*
    If true, the share action is shown in the options menu.
  */
  private boolean shareMenuVisible = true;

  /**
   * Refresh item of the options menu, set by onCreateOptionsMenu only when needRefreshAction is
   * true; it is null before the menu exists or when the item was removed, which is why
   * showRefreshAction may have to defer.
   */
  private MenuItem refreshMenuItem;

  /**
   * Created in onCreate before onStart registers any receiver, so the receivers and refreshList
   * use recyclerView without a null check; layoutManager also supplies the scroll position saved
   * by savePlaylistPosition.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /*
    This contains the last saved status text.
  */
  private String statusText;

  /*
    Controls for the display of the elapsed time:
  */
  private boolean progressBlinkState = false;
  /**
   * Built with no Looper argument while the activity is constructed, so it is tied to the main
   * thread and every posted Runnable runs there, even when the poster is a background callback.
   */
  private final Handler handler = new Handler();

  /*
    Whether to start the refresh progress once the menu item is available,
    and whether the refresh action is shown at all.
  */
  private boolean progressWhenReady;
  /**
   * progressWhenReady remembers that a spinner was asked for before the refresh menu item existed;
   * needRefreshAction decides whether that item is kept at all. Both are saved in the instance
   * state and restored in onCreate.
   */
  private boolean needRefreshAction;

  /*
    Blinks the elapsed time while playback is paused.
  */
  private BlinkController progressBlinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      // Each tick flips the elapsed-time label between visible and invisible; progressBlinkState
      // holds the visibility for the next tick, and nothing happens while the label has not been
      // looked up.
      if(currentTimeView != null) {
        currentTimeView.setVisibility(progressBlinkState ? View.VISIBLE : View.INVISIBLE);
        progressBlinkState = ! progressBlinkState;
      }
    }
  });

  /*
    This indicates what type of audio player is being used for this activity.
  */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Polls the service once a second while it plays: each run copies the position into the seek bar
   * and label, then posts itself again on the seek bar only if the service still plays, so the
   * loop ends by itself on pause or stop. After onStop sets seekBar to null, the next run returns
   * at the null check.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if(audioService == null) {
        return;
      }
      if(seekBar == null) {
        return;
      }
      int position = audioService.getCurrentPosition();
      // A position of -1 from the service shows "0:00" in the label; the seek bar gets the raw
      // value in both branches.
      if(position != -1) {
        seekBar.setProgress(position);
        setCurrentTimeText(TimeFormat.format(position));
      }
      else {
        seekBar.setProgress(position);
        setCurrentTimeText("0:00");
      }
      if(audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  /**
   * One Toast is created on first use and reused, so a new message replaces the text of the one on
   * screen instead of queuing another.
   */
  private Toast toast = null;

  /*
    Whether the playlist can be expanded from its sources.
  */
  private boolean playlistExpandable;

  /**
   * When true and no explicit autoPlayTrack is set, the service connection or refreshList starts
   * track 0 once both the service and the playlist exist; both places reset it.
   */
  private boolean autoPlayPending;

  /*
    Set while the activity instance is being retained.
  */
  private boolean retainingInstance;

  /**
   * Reads the shuffle mode stored by setShuffleMode under "PLAYLIST_MODE", with SEQUENTIAL as the
   * default for a missing key. valueOf never returns null and throws IllegalArgumentException for
   * a string that names no constant, so the fallbacks below only run when no preferences object is
   * returned.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode result = null;
    if(prefs != null) {
      result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    // Fallback order: the local playlist's mode, then the service's, then SEQUENTIAL.
    if(result == null) {
      if(playlist != null) {
        result = playlist.shuffleMode;
      }
      else if(audioService != null) {
        result = audioService.getShuffleMode();
      }
      else {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return result;
  }

  /**
   * Same scheme as getSavedShuffleMode for the repeat mode stored under "REPEAT_MODE", defaulting
   * to OFF; the playlist, service and OFF fallbacks apply only when no preferences object exists.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode result = null;
    if(prefs != null) {
      result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if(result == null) {
      if(playlist != null) {
        result = playlist.repeatMode;
      }
      else if(audioService != null) {
        result = audioService.getRepeatMode();
      }
      else {
        result = Playlist.RepeatMode.OFF;
      }
    }
    return result;
  }

  /**
   * Named private file for the player modes, distinct from the activity-scoped file that
   * getPreferences returns for the scroll position and playback state.
   */
  private SharedPreferences getPrefs() {
    SharedPreferences result = getSharedPreferences("com.belrelix.smhakem.AudioActivity", Context.MODE_PRIVATE);
    return result;
  }

  /**
   * True only when the service is bound, a local playlist exists, and the service's playlist is
   * the same one by isSamePlaylist. The receivers, the seek bar, prev/next and the button state
   * act on the service only when this holds, so a service busy with another playlist is left
   * untouched.
   */
  private boolean isPlaylistActive() {
    boolean result = (
      (audioService != null)
      && (playlist != null)
      && playlist.isSamePlaylist(audioService.getPlaylist())
    );
    return result;
  }

  private void updatePlayPauseButtons(boolean schedulePause) {
    // Pause shows only when the caller says the service plays and this playlist is the service's;
    // otherwise play shows. Example: the service plays another playlist and schedulePause is true,
    // isPlaylistActive is false, so the play button stays visible. Exactly one of the two buttons
    // is left visible.
    boolean activePlaylist = (schedulePause && isPlaylistActive());
    if(playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if(playButton != null) {
      if(activePlaylist) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if(pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if(pauseButton != null) {
      if(activePlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Stores the first fully visible row under "listIndex" for refreshList to scroll back to, and,
   * when a playlist exists, its playback state name and current index. commit writes
   * synchronously, so the values are on disk before the caller goes on.
   */
  private void savePlaylistPosition() {
    if(layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION comes back when no row is fully visible, for instance with an empty list; it
      // is stored as 0 so the later scrollToPosition gets a valid index.
      if(position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if(prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if(editor != null) {
          editor.putInt("listIndex", position);
          if(playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Swaps the refresh item's action view for the progress layout; if the menu has not been built
   * yet, progressWhenReady is set instead and onCreateOptionsMenu calls back here once the item
   * exists.
   */
  private void showRefreshAction() {
    boolean startProgressWhenReady = true;
    if(refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    }
    progressWhenReady = startProgressWhenReady;
  }

  /**
   * Removes the progress view and clears the deferred flag, so a spinner asked for before the menu
   * existed is not shown later.
   */
  private void hideRefreshAction() {
    if(refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    progressWhenReady = false;
  }

  private void savePlaylist() {
    Intent playlistIntent = new Intent(
      "com.belrelix.smhakem.Audio173353.PlaylistManager.action.SAVE", null, this, Audio173353_PlaylistManager.class
    );
    playlistIntent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.FILENAME", "Audio173353_playlist.json");
    // The intent carries only the file name; the playlist object itself travels through the
    // manager's static slot, so it must be set before startService hands the work over.
    Audio173353_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistIntent);
  }

  /**
   * Returns "audio_event", the lower-cased "Audio" plus a suffix; it has no side effects.
   */
  private static String sendAnalyticsEvent() {
    String eventName = "Audio";
    String eventValue = eventName.toLowerCase() + "_event";
    return eventValue;
  }

  /**
   * Marks trackIndex as current, then plays it only when the adapter holds an item at that index
   * and a service reference exists; with no service the index change is all that happens. The
   * playlist is handed to the service with its resume position zeroed and auto-resume off, so the
   * track starts at its beginning.
   */
  private void playTrack(int trackIndex) {
    if(playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    // The item lookup goes through the adapter, so a list whose adapter is not yet set plays
    // nothing.
    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null? (AudioItem) adapter.getItem(trackIndex) : null);
    if(item != null) {
      if(audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.belrelix.smhakem.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Clearing the cached title view makes the next syncServiceState write the new track's
        // title, since it only sets the title when this field is null.
        trackTitleView = null;
        // audioService can still hold a reference after onStop or a disconnect cleared
        // serviceBound; in that case the service is bound again, and the connection callback then
        // syncs the screen instead of the direct call below.
        boolean bindingIntent = ! serviceBound;
        if(bindingIntent) {
          serviceBinding = true;
          bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          syncServiceState();
        }
      }
    }
  }

  /**
   * Shuffle on is drawn in defaultIconColor and every other mode in the dimmed selectedIconColor.
   * SHUFFLE keeps whatever drawable is already set and only changes the tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
    if(view != null) {
      switch(shuffleMode) {
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          view.setColorFilter(selectedIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          view.setColorFilter(selectedIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          view.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the local playlist, reshuffling it when turning shuffle on, then to the
   * service's playlist, updates the indicator, persists the mode and shows the message if it is
   * non-empty.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if(playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    if(audioService != null) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if(currentPlaylist != null) {
        currentPlaylist.shuffleMode = shuffleMode;
        // The service's list is reshuffled only when shuffle is being turned on and its order
        // differs from the local list's, or no local list exists; when the orders already agree it
        // is left alone so both keep the same order.
        boolean resetShuffle = (shuffleMode == Playlist.ShuffleMode.SHUFFLE);
        if(resetShuffle) {
          if(playlist != null) {
            resetShuffle = (! currentPlaylist.hasSameOrder(playlist));
          }
        }
        if(resetShuffle) {
          currentPlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * OFF and any unlisted mode are drawn dimmed with the plain repeat icon; ONE_TRACK uses the
   * repeat-one icon and ALL_TRACKS the plain icon, both in defaultIconColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if(view != null) {
      switch(repeatMode) {
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(selectedIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(selectedIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          // The one-argument setColorFilter here is replaced by the SRC_IN filter on the next
          // line, so the icon ends up in defaultIconColor.
          view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          view.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Sets the mode on the service first and then on the local playlist, refreshes the indicator,
   * persists it under "REPEAT_MODE" and shows the message if non-empty; either object may be
   * missing and is then skipped.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if(audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if(playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Both time setters look their label up on first use and do nothing when the layout has no such
   * view.
   */
  private void setTotalTimeText(String newValue) {
    if(totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if(totalTimeView != null) {
      totalTimeView.setText(newValue);
    }
  }

  private void setCurrentTimeText(String newValue) {
    if(currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if(currentTimeView != null) {
      currentTimeView.setText(newValue);
    }
  }

  private void setTrackTitle(String newTitle) {
    // statusText is recorded even when the title view is missing, because onSaveInstanceState
    // stores it and the Stopped handling compares it with the no-track text.
    statusText = newTitle;
    if(trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if(trackTitleView != null) {
      trackTitleView.setText(newTitle);
    }
  }

  /**
   * Asks the playlist manager to build the playlist again from the resource arrays of files,
   * titles, descriptions and track types, and to save it to the JSON file afterwards. The manager
   * gets a playlist shell with the key, load mode, saved modes and this class name as id through
   * its static slot, and the refresh spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
   * broadcast hides it.
   */
  private void expandPlaylist() {
    Intent playlistIntent = new Intent(
      "com.belrelix.smhakem.Audio173353.PlaylistManager.action.EXPAND", null, getApplicationContext(),
      Audio173353_PlaylistManager.class
    );
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio173353/playlist_589986_576382_173353";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getSavedShuffleMode();
    expander.repeatMode = getSavedRepeatMode();
    // The playlist id is the activity's class name, the same id onCreate sets when it builds a
    // playlist directly.
    expander.id = getClass().getName();
    Playlist thePlaylist = expander.build();
    Audio173353_PlaylistManager.setCurrentPlaylist(thePlaylist);
    playlistIntent.putExtra(
      "com.belrelix.smhakem.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173353_track_files
    );
    playlistIntent.putExtra(
      "com.belrelix.smhakem.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173353_track_titles
    );
    playlistIntent.putExtra(
      "com.belrelix.smhakem.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173353_track_descriptions
    );
    playlistIntent.putExtra(
      "com.belrelix.smhakem.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173353_track_types
    );
    playlistIntent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.FILENAME", "Audio173353_playlist.json");
    playlistIntent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(playlistIntent);
    showRefreshAction();
  }

  /**
   * Asks the manager to read the saved playlist file if it is no older than maxAgeMilliseconds;
   * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one starts
   * expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    Intent intent = new Intent(
      "com.belrelix.smhakem.Audio173353.PlaylistManager.action.LOAD", null, this, Audio173353_PlaylistManager.class
    );
    intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.FILENAME", "Audio173353_playlist.json");
    intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(intent);
  }

  /**
   * Second step of setting a sound: it records the request and track, then acts at once if storage
   * writing is already granted. Otherwise it either shows the rationale dialog, whose OK button
   * asks the system with the stored request code, or asks directly; the grant then arrives in
   * onRequestPermissionsResult under the same request code.
   */
  private void requestRingtonePermission(int permissionRequest, int trackIndex) {
    pendingPermissionRequest = permissionRequest;
    pendingPermissionRequestCode = trackIndex;
    final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
    if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
      // Request codes 1, 2 and 3 become the ringtone, notification and alarm types.
      switch(permissionRequest) {
        case 1:
          setRingtone(pendingPermissionRequestCode, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(pendingPermissionRequestCode, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(pendingPermissionRequestCode, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionRequest = -1;
      pendingPermissionRequestCode = -1;
    }
    else {
      // The rationale dialog is shown only when the platform says the user has refused before; on
      // a first request the system prompt appears straight away.
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        String rationale = null;
        rationale = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch(which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The stored field is used as the request code here, because this listener runs
                // later, after the method has returned.
                ActivityCompat.requestPermissions(
                  Audio173353.this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                  }, pendingPermissionRequest
                );
                break;
              // Any button other than OK, and the cancel listener below, drop the pending request
              // so a later result cannot act on it.
              default:
                pendingPermissionRequest = -1;
                pendingPermissionRequestCode = -1;
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionRequest = -1;
                pendingPermissionRequestCode = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionRequestCode = -1;
          }
        };
        showPermissionDialog(rationale, onClickListener, onCancelListener);
      }
      else {
        ActivityCompat.requestPermissions(this, new String[] {
          Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, permissionRequest);
      }
    }
  }

  /**
   * First step of setting a sound when the app may not yet change system settings: it stores the
   * request and track and always shows the rationale dialog. OK opens the system write-settings
   * screen for this package, and onActivityResult with request code 50 continues with
   * requestRingtonePermission.
   */
  private void requestWriteSettingsPermission(int permissionRequest, int trackIndex) {
    pendingPermissionRequest = permissionRequest;
    pendingPermissionRequestCode = trackIndex;
    String rationale = null;
    rationale = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch(which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.belrelix.smhakem"));
            // Request code 50 is the one onActivityResult matches; the pending fields are kept,
            // not cleared, so the flow can continue from there.
            startActivityForResult(intent, 50);
            break;
          }
          default:
            pendingPermissionRequest = -1;
            pendingPermissionRequestCode = -1;
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            pendingPermissionRequest = -1;
            pendingPermissionRequestCode = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionRequest = -1;
        pendingPermissionRequestCode = -1;
      }
    };
    showPermissionDialog(rationale, onClickListener, onCancelListener);
  }

  /**
   * Android 6.0 and later check the write-settings grant at run time; earlier versions grant it
   * with installation, so true is returned.
   */
  private boolean canWriteSettings() {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * The same click listener serves both buttons and tells them apart by the button constant; the
   * cancel listener covers back presses and taps outside the dialog.
   */
  private void showPermissionDialog(
    String rationale, DialogInterface.OnClickListener onClickListener,
    DialogInterface.OnCancelListener onCancelListener
  ) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(rationale)
      .setPositiveButton(android.R.string.ok, onClickListener)
      .setNegativeButton(android.R.string.cancel, onClickListener)
      .setOnCancelListener(onCancelListener)
      .create()
      .show();
  }

  private void showToast(String message) {
    if((message != null) && (message.length() > 0)) {
      if(toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if(toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Builds share text from an item's title with album, artist and year in brackets, joined by
   * commas, plus the URL for remote items, then wraps it in the listening_to string. Example:
   * title "Song", no album, artist "Band", year "1999", a local file, gives "Song (Band, 1999)"
   * before wrapping. With no title the URL alone is used, remote or not; a null item gives "".
   */
  private String buildNowPlayingText(AudioItem item) {
    String line = "";
    if(item != null) {
      String title = item.title;
      if((title != null) && (title.length() > 0)) {
        line = title;
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = ! ((album == null) || (album.length() == 0));
        boolean hasArtist = ! ((artist == null) || (artist.length() == 0));
        boolean hasYear = ! ((year == null) || (year.length() == 0));
        // Brackets are added only when at least one of the three fields is non-empty, so a bare
        // title stays bare.
        if(hasAlbum || hasArtist || hasYear) {
          line = title + " (";
          if(hasAlbum) {
            line += album;
            if(hasArtist) {
              line += (", " + artist);
            }
            if(hasYear) {
              line += (", " + year);
            }
          }
          else if(hasArtist) {
            line += artist;
            if(hasYear) {
              line += (", " + year);
            }
          }
          else if(hasYear) {
            line += year;
          }
          line += ")";
        }
        // Remote items get their URL after a space so the text carries a link.
        if(item.isRemote()) {
          if(line.length() > 0) {
            line += " ";
          }
          line += item.url;
        }
      }
      else {
        String url = item.url;
        if((url != null) && (url.length() > 0)) {
          line = (item.url);
        }
      }
    }
    // An empty line stays empty, so the caller shares its default text.
    if(line.length() > 0) {
      line = getString(R.string.listening_to, line);
    }
    return line;
  }

  /**
   * True for a non-null URL that differs from lastBadHtml; null gives false. Example: lastBadHtml
   * "a", url "b" gives true, so a live lookup for "b" goes ahead while one for "a" shows empty
   * info at once.
   */
  private boolean isNewBadHtml(String html) {
    boolean result = ((html != null) && ! html.equals(lastBadHtml));
    return result;
  }

  /**
   * False when the cache service is not bound or the name is null or empty; otherwise asks the
   * service for the cache path of the name and checks that the file is on disk. CacheSyncTask
   * calls it from its background thread, so there this disk check stays off the main thread.
   */
  private boolean cachedFileExists(String fileName) {
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
      && new File(audioCacheService.getPath(fileName)).exists();
  }

  /**
   * Shows track info for the argument.
   * @param item the item to get info for.
   * @param metadata the stream metadata for the item, or null.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
    // Clearing loadTask and pendingTrack first makes the progress dialog's cancel listener a no-op
    // and keeps onSaveInstanceState from saving a finished lookup.
    loadTask = null;
    pendingTrack = null;
    // The dialog work is posted so it runs on the main thread no matter which thread calls this.
    if(handler != null)
    handler.post(new Runnable() {
      @Override
      public void run() {
        // The progress dialog is removed, not just dismissed, so the next showDialog(3) creates it
        // anew and onPrepareDialog starts a fresh lookup.
        removeDialog(3);
        String metadataString = "";
        // ShoutcastInfo.empty() is a shared marker compared by identity, meaning no stream data. In
        // that case only the item title is shown.
        if((metadata == null) || (metadata == ShoutcastInfo.empty())) {
          trackInfoTitle = item.title;
        }
        else {
          // Stream details are joined with the platform line separator; the item title and the
          // stream title are set apart by one blank line.
          String eol = System.getProperty("line.separator");
          if(metadata.getStreamTitle().length() > 0) {
            trackInfoTitle = item.title + eol + eol + metadata.getStreamTitle();
          }
          else {
            trackInfoTitle = item.title;
          }
          StringBuilder builder = new StringBuilder();
          // A non-zero status reads as online, zero as offline; listener counts and bitrate follow
          // on their own lines.
          builder.append(getString(metadata.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline));
          builder.append(eol);
          builder.append(getString(
            R.string.metadata_current_listeners,
            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)
          ));
          builder.append(eol);
          builder.append(getString(
            R.string.metadata_peak_listeners,
            Integer.valueOf(metadata.peakListeners)
          ));
          builder.append(eol);
          builder.append(getString(
            R.string.metadata_max_listeners,
            Integer.valueOf(metadata.maxListeners)
          ));
          builder.append(eol);
          builder.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)));
          metadataString = builder.toString();
        }
        trackInfoShoutcast = metadataString;
        // Artist, album and year are emptied, so onPrepareDialog hides those rows and this dialog
        // shows only title, stream details and description.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        // showDialog(2) creates the info dialog on first use and calls onPrepareDialog every time,
        // which copies these fields into its views.
        showDialog(2);
        isNewBadHtml(item.url);
      }
    });
  }

  /*
    Steps of the track-info lookup, called by the helpers Audio173353LookupListener, Audio173353TrackInfoReceiver and Audio173353TrackInfoFallbackRunnable.
  */
  void clearTrackInfo() {
    // Each of these three steps resets one field; the lookup helpers call them by name, so the
    // names and their effects must stay as they are.
    loadTask = null;
  }

  void prepareTrackInfoDialog() {
    pendingTrack = null;
  }

  void updateTrackInfoDialog() {
    trackInfoScrollY = 0;
  }

  /**
   * Nothing happens when the blinker is null; the field is initialized at construction, so it is
   * normally present.
   */
  private void startProgressBlink() {
    if(progressBlinker != null) {
      progressBlinker.start();
    }
  }

  private void stopProgressBlink() {
    if((progressBlinker != null) && (currentTimeView != null)) {
      progressBlinker.stop();
      // The label is forced visible after stopping, because the blinker may have stopped while the
      // label was hidden.
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Looks the seek bar up if needed, sets it to zero and shows "0:00".
   */
  private void resetProgress() {
    if(seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if(seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /*
    Hands the new playlist to the audio service, keeping the current track
    selected when the service was already playing from an equal playlist.
  */
  private void syncPlaylistWithService(Playlist newPlaylist) {
    // Does nothing when the service or the new playlist is missing. When the service has no
    // playlist, the new one is handed over directly.
    if((audioService != null) && (newPlaylist != null)) {
      Playlist audioPlaylist = audioService.getPlaylist();
      if(audioPlaylist != null) {
        Playlist.verifyState();
        // A service playlist that does not match the local one is only replaced when it is the
        // same playlist by isSamePlaylist; a different playlist is left playing and the method
        // returns without handing anything over.
        if(!audioPlaylist.matches(playlist)) {
          if(!audioPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's current index is kept when it still points at the item the service is
          // playing. Otherwise the playing item is looked up in the new list, first as an item and
          // then by its URL. Example: index -1 and the service playing "b.mp3", which sits at
          // index 5 of the new list, gives index 5.
          int currentTrack = audioPlaylist.getCurrentIndex();
          boolean setTrack = (
            (currentTrack == -1) || (!AudioItem.areSameTrack(
              audioPlaylist.getItem(currentTrack), audioService.getCurrentItem()
            ))
          );
          if(setTrack) {
            AudioItem oldItem = audioService.getCurrentItem();
            if(oldItem != null) {
              currentTrack = newPlaylist.indexOf(oldItem);
              if(currentTrack == -1) {
                currentTrack = newPlaylist.indexOf(oldItem.url);
              }
            }
            else {
              currentTrack = -1;
            }
          }
          // An index the new list cannot hold, such as -1 when the item was not found, leaves the
          // new list's current index untouched.
          if(newPlaylist.isValidIndex(currentTrack)) {
            newPlaylist.setCurrentIndex(currentTrack);
          }
        }
        // The new list takes over the service's playback state, so savePlaylistPosition and the
        // rows report what the service is doing.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.resumePosition = 0;
    }
  }

  /**
   * Runs on the main thread, as local broadcasts are delivered there; onStart registers it for the
   * cache broadcasts other than status changes.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The rows show the changed cache at once. The sync redraws them again if it mends records.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if(adapter != null) {
        adapter.notifyDataSetChanged();
      }
      startCacheSync();
    }
  }

  /*
    Starts a fresh CacheSyncTask, so the rows follow the cache.
  */
  private void startCacheSync() {
    // Cancelling with interruption lets the running pass stop at its next per-track isCancelled
    // check, and it then gets onCancelled instead of onPostExecute, so only the newest pass
    // redraws the rows.
    if(cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    // The task reads the activity's fields from its background thread through this reference, so
    // it must be set before execute.
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // Every broadcast is ignored while the service plays a different playlist, so another
      // screen's playback never changes this one.
      if(!isPlaylistActive()) {
        return;
      }
      if("com.belrelix.smhakem.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.belrelix.smhakem.extra.STATE");
        intent.getIntExtra("com.belrelix.smhakem.extra.PLAYER_TYPE", 0);
        // State names must match PlaybackState constants; Paused shows play and blinks the time,
        // Playing resyncs and shows pause, Preparing shows the new title and zero time, and
        // Stopped clears the progress.
        switch(AudioService.PlaybackState.valueOf(stateName)) {
          case Paused:
            updatePlayPauseButtons(false);
            startProgressBlink();
            break;
          case Playing: {
            syncServiceState();
            updatePlayPauseButtons(true);
            stopProgressBlink();
            break;
          }
          case Preparing:
            if(audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopProgressBlink();
            if(seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopProgressBlink();
            // After a stop the title is cleared unless it already shows the no-track text, which
            // is left as it is.
            if(statusText != null) {
              if(!statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
            }
            break;
          default:
            break;
        }
        // Every state change redraws the rows and starts a new cache sync so the row status
        // follows the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
        startCacheSync();
      }
      else if("com.belrelix.smhakem.broadcast.POSITION_CHANGED".equals(action)) {
        // The position extra defaults to 0 when it is missing.
        if(seekBar != null) {
          int position = intent.getIntExtra("com.belrelix.smhakem.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        }
      }
      else if("com.belrelix.smhakem.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String newText = intent.getStringExtra("com.belrelix.smhakem.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no-track string. A non-empty text arriving while the service is
        // stopped is blanked unless the title shows the no-track string: with "Listening to X" on
        // screen and the service stopped, new text "X" becomes "".
        if((newText == null) || (newText.length() == 0)) {
          newText = getString(R.string.no_track);
        }
        else {
          if(audioService != null) {
            AudioService.PlaybackState pbState = audioService.getState();
            if(pbState == AudioService.PlaybackState.Stopped) {
              if(statusText != null) {
                if(!statusText.equals(getString(R.string.no_track))) {
                  newText = "";
                }
              }
            }
          }
        }
        setTrackTitle(newText);
      }
      else if("com.belrelix.smhakem.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do here.
      }
      else if("com.belrelix.smhakem.broadcast.ERROR".equals(action)) {
        // Error text replaces the track title; a broadcast without a message changes nothing.
        String message = intent.getStringExtra("com.belrelix.smhakem.extra.ERROR_MESSAGE");
        if(message != null) {
          setTrackTitle(message);
        }
      }
    }
  };

  /**
   * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; neither outcome changes any
   * view or field.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if(!"com.belrelix.smhakem.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.belrelix.smhakem.SetRingtoneService.ERROR".equals(action);
      }
    }
  };

  /**
   * Applies the manager's results: a loaded or expanded playlist becomes the local one, takes the
   * saved modes and is passed on to the service, a playlist that could not be loaded is expanded,
   * and an expansion error hides the spinner. It runs on the main thread, as local broadcasts are
   * delivered there.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if("com.belrelix.smhakem.Audio173353.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before the local playlist is replaced, so it compares the service's list with
        // the old local list: true when the service has no list or plays the one being replaced.
        boolean audioServiceHasPlaylist = (
          (audioService != null)
          && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))
        );
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist newPlaylist = Audio173353_PlaylistManager.getCurrentPlaylist();
        if(newPlaylist != null) {
          // The saved modes override those of the loaded list, so the user's last choice wins over
          // whatever the file held.
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshList();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());
          // The loaded list is written back to its file straight away.
          savePlaylist();
          // The service gets the new list when it had none or played the old one;
          // syncPlaylistWithService may already have handed it over, and this call repeats it with
          // resume position zero.
          if(audioServiceHasPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          // Service state is copied to the controls again, as the list the service plays may have
          // just changed; a paused service then also starts the blink below.
          syncServiceState();
          // Fix a play/pause button case.
          if((audioService != null) && isPlaylistActive()
            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startProgressBlink();
          }
        }
      }
      else if("com.belrelix.smhakem.Audio173353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Request that the playlist manager expand the playlist we need.
        expandPlaylist();
      }
      else if("com.belrelix.smhakem.Audio173353.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as PLAYLIST_LOADED, except that nothing is saved here, since expandPlaylist
        // already asks the manager to save after expanding.
        boolean audioServiceHasPlaylist = (
          (audioService != null)
          && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))
        );
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist newPlaylist = Audio173353_PlaylistManager.getCurrentPlaylist();
        if(newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshList();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());
          if(audioServiceHasPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }
        // The spinner goes away even when the manager returned no playlist.
        hideRefreshAction();
      }
      else if("com.belrelix.smhakem.Audio173353.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do here.
      }
      else if("com.belrelix.smhakem.Audio173353.PlaylistManager.broadcast.ERROR".equals(action)) {
        String name = intent.getStringExtra("com.belrelix.smhakem.PlaylistManager.extra.STATUS");
        if(name != null) {
          // The status string must name a PlaylistStatus constant; only an expansion error changes
          // the screen, by hiding the spinner, and save or load errors are ignored.
          PlaylistStatus status = PlaylistStatus.valueOf(name);
          switch(status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  };

  /**
   * Connection to the audio service: on connect it takes the service object, syncs the controls,
   * settles which playlist object both sides share, runs any pending autoplay and redraws the mode
   * indicators.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(
      ComponentName name, IBinder service
    ) {
      // The binder exposes the service through a reference; the cast assumes the service always
      // returns this binder type.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      syncServiceState();
      // Fix the possibility of the play and pause buttons showing the wrong thing. Only a pause of
      // this playlist blinks the elapsed time.
      if(isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        startProgressBlink();
      }
      if(playlist != null) {
        if(audioService != null) {
          Playlist currentServicePlaylist = audioService.getPlaylist();
          // A service list that is missing or empty is replaced by the local one; a non-empty list
          // that is the same playlist is adopted, so the activity, adapter and service all work on
          // one object and the service keeps its current track.
          if((currentServicePlaylist != null) && (currentServicePlaylist.size() != 0)) {
            boolean samePlaylist = playlist.isSamePlaylist(currentServicePlaylist);
            if(samePlaylist) {
              playlist = currentServicePlaylist;
              audioService.resumePosition = 0;
              audioService.setAutoResume(false);
              TrackListAdapter fmAdapter = (TrackListAdapter) recyclerView.getAdapter();
              if(fmAdapter != null) {
                fmAdapter.setPlaylist(currentServicePlaylist);
              }
            }
          }
          else {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
          }
          // An explicit autoplay index from the launching intent wins over the play-from-the-start
          // request; each is used once and then reset.
          if(autoPlayTrack >= 0) {
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayPending = false;
          }
          else {
            if(autoPlayPending) {
              playTrack(0);
              autoPlayPending = false;
            }
          }
        }
      }
      // Indicators are drawn from the saved modes, not from the service, so they match what the
      // menus show.
      updateShuffleIndicator(getSavedShuffleMode());
      updateRepeatIndicator(getSavedRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps the old reference, which playTrack uses to
      // notice that it must bind again.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      // The cache service is taken from the binder's reference, as with the audio service.
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheServiceBound = true;
      final String oldName = "audio_cache.dat";
      final String newName = "Audio173353_cache.dat";
      // select is called with one file name and mergeFile with the other, in that order, and only
      // then does the first sync start, so it runs against the cache as these calls leave it.
      audioCacheService.select(oldName);
      audioCacheService.mergeFile(newName);
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheServiceBound = false;
      // The flag is cleared so onStart binds again; audioCacheService keeps its last reference.
      cacheConnection = null;
    }
  };

  /**
   * Background pass that reconciles each track's cache record with the files on disk and, when the
   * service plays this playlist, with the current playback state. It returns true when it changed
   * any record, and onPostExecute then redraws the rows.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Audio173353 activity;

    @Override
    protected Boolean doInBackground(Void... params) {
      // Stays false when there is no playlist or no bound cache service, so nothing is redrawn.
      Boolean result = false;
      if(activity.playlist != null) {
        if(activity.audioCacheService != null) {
          // With caching turned off no cached file counts as present, so every saved record is
          // marked not downloaded below.
          boolean cacheEnabled = CachePreferences.isCacheEnabled();
          // Queued downloads are started in this pass only when isWifiOnly returns true.
          boolean queueOnStart = CachePreferences.isWifiOnly();
          String itemUri = null;
          int size = 0;
          if(activity.audioService != null) {
            // When the service plays another playlist, a placeholder from AudioItem.empty() is
            // compared instead of its current item, so no row of this list counts as current.
            boolean audioServiceActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            AudioItem item = audioServiceActive? activity.audioService.getCurrentItem() : AudioItem.empty();
            size = activity.playlist.size();
            for(int index = 0; index < size; ++index) {
              // Checked once per track so a cancelled pass stops promptly; the changes made so far
              // stay.
              if(isCancelled()) {
                break;
              }
              AudioItem track = activity.playlist.getItem(index);
              if(track == null) {
                continue;
              }
              itemUri = track.url;
              boolean itemIsCurrent = track.matches(item);
              // Only tracks the cache lists as downloaded are reconciled against the disk and
              // their queued or playing state.
              if(activity.audioCacheService.isDownloaded(itemUri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                // A saved record whose file is gone, or with caching off, is marked not
                // downloaded. An unsaved record in state DOWNLOADED is marked downloaded if the
                // file is there and reset to NONE if not, and either way counts as a change.
                if(cacheItem.saved) {
                  boolean fileExists = (cacheEnabled && activity.cachedFileExists(itemUri));
                  if(!fileExists) {
                    activity.audioCacheService.setDownloaded(itemUri, false);
                    result = true;
                  }
                }
                else {
                  if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean fileExists = (cacheEnabled && activity.cachedFileExists(itemUri));
                    if(fileExists) {
                      activity.audioCacheService.setDownloaded(itemUri, true);
                    }
                    else {
                      activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                    }
                    result = true;
                  }
                }
                // The state is read from the record object fetched before the updates above.
                CacheItem.CacheState cacheItemState = cacheItem.state;
                if(queueOnStart && (cacheItemState == CacheItem.CacheState.QUEUED)) {
                  // Only downloadable non-live tracks are fetched, since a live stream has no file
                  // to save.
                  if(track.isDownloadable() && !track.type.isLive()) {
                    activity.audioCacheService.downloadFile(track.url);
                  }
                }
                else if (
                  (cacheItemState == CacheItem.CacheState.PLAYING) ||
                  (cacheItemState == CacheItem.CacheState.STREAMING)
                ) {
                  // A record still showing playing or streaming for a track the service is not
                  // playing from this list is set to STOPPED.
                  if(!audioServiceActive || !itemIsCurrent) {
                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                    result = true;
                  }
                }
              }
              // This runs for the current track whether or not the cache lists it as downloaded,
              // and marks it STREAMING, PLAYING or PAUSED; so every pass made while the service
              // plays or pauses this list reports a change and redraws the rows.
              if(audioServiceActive && itemIsCurrent) {
                if(activity.audioService.isPlaying()) {
                  CacheItem.CacheState newState = activity.audioService.isStreaming()?
                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                  activity.audioCacheService.setStatus(itemUri, newState);
                  result = true;
                }
                else if(activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                  result = true;
                }
              }
            }
          }
          else {
            // Without a service only the disk check runs. Example: a saved record whose file is
            // present is skipped with no change, while an unsaved DOWNLOADED record with no file
            // is reset to NONE and counts as a change.
            size = activity.playlist.size();
            for(int index = 0; index < size; ++index) {
              if(isCancelled()) {
                break;
              }
              AudioItem track = activity.playlist.getItem(index);
              if(track == null) {
                continue;
              }
              itemUri = track.url;
              if(activity.audioCacheService.isDownloaded(itemUri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                if(cacheItem.saved) {
                  boolean fileExists = (cacheEnabled && activity.cachedFileExists(itemUri));
                  if(fileExists) {
                    continue;
                  }
                  activity.audioCacheService.setDownloaded(itemUri, false);
                }
                else {
                  if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  boolean fileExists = (cacheEnabled && activity.cachedFileExists(itemUri));
                  if(fileExists) {
                    activity.audioCacheService.setDownloaded(itemUri, true);
                  }
                  else {
                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                  }
                }
                result = true;
              }
            }
          }
        }
        else {
          if(activity.playlist != null) {
            AudioCacheService acs = activity.audioCacheService;
          }
        }
      }
      return result;
    }
    /**
     * doInBackground starts from false and only ever sets true, so the result is never null when
     * unboxed here; a cancelled pass never redraws.
     */
    @Override
    protected void onPostExecute(Boolean removedSome) {
      if(!isCancelled()) {
        if(removedSome) {
          if(activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if(adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
    /**
     * Nothing extra is needed on cancel; the rows keep whatever the last finished pass drew.
     */
    @Override
    protected void onCancelled() {
    }
  }

  /**
   * Our content activity method.
   * @param savedInstanceState This is a bundle of properties
   * that we created earlier while the activity instance was being destroyed.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Sets up the controls, list and restored state, then picks the playlist source: nothing new
    // while the manager is already busy, a load request for an expandable playlist, or a playlist
    // built straight from resources otherwise. Bindings and receivers wait for onStart.
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio173353_activity_title);
    // The player controls are inflated from a stub; NO_ID leaves the inflated root with the id
    // from its own layout rather than one set on the stub.
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if(viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);
      if(viewStub.inflate() == null) {
        viewStub.setVisibility(View.GONE);
      }
    }
    if(playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if(playButton != null) {
      playButton.setOnClickListener(this);
    }
    if(pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if(pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if(prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if(nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if(shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if(repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // setHasFixedSize lets RecyclerView skip measuring itself again when the adapter contents
    // change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(Audio173353.this);
    recyclerView.setLayoutManager(layoutManager);
    // -1 marks the field as unset; any other value is kept.
    if(notificationColor == -1) {
      notificationColor = AppUtils.getDefaultValue(this);
    }
    boolean gettingTrackInfo = false;
    // Keys must match those written by onSaveInstanceState; missing strings come back null and
    // missing booleans false.
    if(savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A track whose info was being fetched when the old instance went away sets
      // gettingTrackInfo, which below leads to loadPlaylist(0).
      pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      gettingTrackInfo = (pendingTrack != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // The restored title is shown at once, before the service reconnects and sends fresh text.
      statusText = savedInstanceState.getString("StatusText");
      if(statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      showingTrackInfo = false;
    }
    final Intent intent = getIntent();
    if(intent != null) {
      // -1 means the launching intent asked for no track to start by itself.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // Here we create the desired playlist.
    if(Audio173353_PlaylistManager.isLoadingOrExpanding(this)) {
      // If we got here by means of a configuration change,
      // we might want to show that an action is in progress.
      if(savedInstanceState == null) {
        // We're in a completely new instance.
        playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio173353_track_types, R.array.Audio173353_track_files);
        // A fresh instance has no saved flags, so it asks the resources whether the playlist is
        // expandable; a recreated one keeps the restored flags.
        needRefreshAction = playlistExpandable;
      }
      // Only an expansion shows the spinner; a load in progress does not.
      if(Audio173353_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    else {
      // Find out if we are expandable or not.
      playlistExpandable =
        Playlist.isExpandable(this, R.array.Audio173353_track_types, R.array.Audio173353_track_files);
      if(playlistExpandable) {
        // Expandable playlists always get the refresh action, which asks the manager to expand
        // again.
        needRefreshAction = true;
        // Prefer to use the saved playlist if it's less than 24 hours old.
        if(! playlistExpandable || showingTrackInfo || gettingTrackInfo) {
          // Accept a saved playlist of any age.
          loadPlaylist(0);
        }
        else {
          // With the track info dialog neither shown nor being fetched, the manager's default
          // maximum age applies.
          loadPlaylist(Audio173353_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
        }
      }
      else {
        // A playlist that cannot be expanded is built at once from the four resource arrays and
        // shown, with no manager involved.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio173353/playlist_589986_576382_173353";
        expander = expander.addTracks(
          this,
          R.array.Audio173353_track_files,
          R.array.Audio173353_track_titles,
          R.array.Audio173353_track_descriptions,
          R.array.Audio173353_track_types
        );
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.id = getClass().getName();
        playlist = expander.build();
        // refreshList creates the adapter for the new list; the service is not bound yet at this
        // point, so its autoplay branch waits for the connection.
        refreshList();
      }
    }
    // Hardware volume keys now change the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, adLayout);
    WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = manager.getDefaultDisplay();
    if(display != null) {
      // Rotation at creation time; left at -1 when no display is returned.
      displayRotation = display.getRotation();
    }
    // -1 makes applyThemeColors read the foreground from the toolbar theme, before any toolbar
    // swatch is known.
    applyThemeColors(-1);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    String result = "Audio";
    return result;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    int id = R.string.Audio173353_activity_title;
    String result = getString(id);
    return result;
  }

  /**
   * Parent activity class names come from a string array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    Resources resources = getResources();
    String result[] = null;
    result = resources.getStringArray(R.array.activity_000_classes);
    return result;
  }

  @Override
  protected boolean isDetailActivity() {
    boolean result = false;
    return result;
  }

  @Override
  protected boolean isParentReachable() {
    // The static checker is shared by every instance and asked with the "material" argument.
    return sharedHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    boolean result = true;
    return result;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    boolean result = false;
    return result;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    // -1 means no background color was reported; the controls strip then keeps its current
    // background.
    if(backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if(controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    // The foreground color, -1 included, goes to applyThemeColors, which falls back to the theme
    // color for -1.
    applyThemeColors(foregroundColor);
  }

  /**
   * Works out two colors and tints the controls: defaultIconColor is the given foreground, or the
   * toolbar theme's text color for -1, and selectedIconColor is a dimmed form of it taken from the
   * same theme. Play, pause, prev, next, the title and both times use the default color, while the
   * shuffle and repeat indicators start dimmed until their update methods brighten the active
   * mode.
   */
  private void applyThemeColors(int selectedForeground) {
    if(selectedForeground == -1) {
      // Obtain the toolbar's theme-defined foreground color:
      int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if(themeResId != 0) {
        defaultIconColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeResId));
      }
    }
    else {
      defaultIconColor = selectedForeground;
    }
    // Without a toolbar theme the dimmed color stays equal to the default, so active and inactive
    // indicators look alike.
    selectedIconColor = defaultIconColor;
    int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if(themeResId != 0) {
      selectedIconColor = ThemeUtils.getDimmedTextColor(
        ThemeUtils.obtainStyle(this, themeResId), defaultIconColor
      );
    }
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if(imageView != null) {
      imageView.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if(imageView != null) {
      imageView.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if(textView != null) {
      textView.setTextColor(defaultIconColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if(textView != null) {
      textView.setTextColor(defaultIconColor);
    }
    imageView = (ImageView) findViewById(R.id.prev);
    if(imageView != null) {
      imageView.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if(imageView != null) {
      imageView.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if(imageView != null) {
      imageView.setColorFilter(selectedIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if(imageView != null) {
      imageView.setColorFilter(selectedIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if(textView != null) {
      textView.setTextColor(defaultIconColor);
    }
  }

  /**
   * Builds the menu: share pinned as an always-visible icon or removed, the refresh item kept only
   * when needRefreshAction is set, and a spinner that was asked for earlier applied now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if(shareMenuVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if(item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if(item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if(needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // showRefreshAction was deferred because the item did not exist yet; now that
      // refreshMenuItem is set it installs the progress view and clears the flag.
      if(progressWhenReady) {
        showRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // The base class finishes the menu with the inflater; its result is returned.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running info lookup and drops the service reference before the base class tears
   * down; bindings were already released in onStop.
   */
  @Override
  protected void onDestroy() {
    if(loadTask != null) {
      loadTask.cancel(true);
      loadTask = null;
    }
    pendingTrack = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Handles the player's menu items and returns true when this method or the base class handled
   * the item. The shuffle items set the mode here and still report not handled, so the base class
   * also sees them; the repeat items fall through to the base class only when there is no
   * playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean canPlay = false;
    boolean handled = true;
    switch(item.getItemId()) {
      case R.id.goto_current_track: {
        // This item only ever shows the no-current-track message, whatever is playing.
        Toast.makeText(Audio173353.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.refresh: {
        // The scroll position is saved first so the rebuilt list reopens at the same row.
        savePlaylistPosition();
        expandPlaylist();
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.share: {
        String message = "";
        // With a loaded track in the service the text comes from its now-playing text, skipping
        // the no-track string, plus the stream URL for remote items; this holds even when the
        // service plays another playlist. Otherwise the local playlist's current item is used.
        if((audioService != null) && audioService.hasTrack()) {
          String nowPlayingText = audioService.getNowPlayingText();
          if((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
            String noTrack = getString(R.string.no_track);
            if(!nowPlayingText.equals(noTrack)) {
              message = getString(R.string.listening_to, nowPlayingText);
            }
          }
          AudioItem streamItem = audioService.getCurrentItem();
          if(streamItem != null) {
            if(streamItem.isRemote()) {
              if(message.length() > 0) {
                message += " ";
              }
              message += streamItem.url;
            }
          }
        }
        else {
          int trackIndex = -1;
          if(playlist != null) {
            trackIndex = playlist.getCurrentIndex();
            if(trackIndex != -1) {
              message = buildNowPlayingText(playlist.getCurrentItem());
            }
          }
        }
        // When no text could be built the message falls back to the listening_to string with the
        // app's display name.
        if(message.length() == 0) {
          message = getString(R.string.listening_to, AppUtils.getDisplayName(this, notificationColor));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(sendIntent);
        handled = true;
        break;
      }
      // The stop item works only once the service is bound; without it the item is still reported
      // as handled.
      case R.id.stop: {
        if(audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }
      /*
        Sets the playlist mode, then lets the base class handle the item as well.
      */
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        handled = false;
        break;
      }
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        handled = false;
        break;
      }
      /*
        Sets the playlist's repeat mode.
      */
      case R.id.repeat_mode_off: {
        if(playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
        }
        else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if(playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
        }
        else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if(playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
        }
        else {
          handled = false;
        }
        break;
      }
      default: {
        handled = false;
      }
    }
    if(!handled) {
      if(super.onOptionsItemSelected(item)) {
        canPlay = true;
      }
      else {
        canPlay = false;
      }
    }
    else {
      canPlay = true;
    }
    return canPlay;
  }

  /**
   * Binds the audio and cache services, registers the four local receivers and syncs the controls.
   * The player type preference is read again on every start.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // The binding flag keeps a second bind from being made while the first is still pending.
    if(!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent(
        "com.belrelix.smhakem.audio.action.START", null, this, AudioService.class
      );
      intent.putExtra("com.belrelix.smhakem.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE creates the service if it is not running; the START action and player
      // type 0 go along with the bind.
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if(!cacheServiceBound) {
      // bindService returns false when the service cannot be bound, so the flag stays false and
      // the next onStart tries again.
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if(audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter(
        "com.belrelix.smhakem.broadcast.STATE_CHANGED"
      );
      filter.addAction("com.belrelix.smhakem.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.belrelix.smhakem.broadcast.POSITION_CHANGED");
      filter.addAction("com.belrelix.smhakem.broadcast.TRACK_CHANGED");
      filter.addAction("com.belrelix.smhakem.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if(audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if(setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.belrelix.smhakem.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.belrelix.smhakem.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if(setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if(playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
        "com.belrelix.smhakem.Audio173353.PlaylistManager.broadcast.PLAYLIST_LOADED"
      );
      filter.addAction("com.belrelix.smhakem.Audio173353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.belrelix.smhakem.Audio173353.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.belrelix.smhakem.Audio173353.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.belrelix.smhakem.Audio173353.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if(playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // The cache broadcasts start a cache sync, but not STATUS_CHANGE, which the sync's own status
    // updates send.
    if(audioCacheServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.belrelix.smhakem.AudioCache.broadcast.LOADED");
      filter.addAction("com.belrelix.smhakem.AudioCache.broadcast.DOWNLOADING");
      filter.addAction("com.belrelix.smhakem.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.belrelix.smhakem.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.belrelix.smhakem.AudioCache.broadcast.DELETED");
      filter.addAction("com.belrelix.smhakem.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
    }
    // Called before the service connects, this disables the seek bar; the connection callback
    // calls it again with the service present.
    syncServiceState();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, stops the
   * cache pass and the blink, releases both services and all receivers, and forgets cached views
   * so the next start looks them up again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if(playlistExpandable) {
      // Skipped while the manager is saving or expanding, so two writes to the same file do not
      // overlap.
      if(! Audio173353_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if(cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    stopProgressBlink();
    // Unbinding also covers a bind still in progress, which is why serviceBinding counts too.
    if(serviceBound || serviceBinding) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if(cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }
    if(audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if(setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if(playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    if(audioCacheServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    // Also clears progressWhenReady, so a spinner is not carried into the next start; a flag
    // restored from instance state can bring it back.
    hideRefreshAction();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving here covers every way of leaving, including a configuration change.
    savePlaylistPosition();
    retainingInstance = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * On returning to a stopped activity with an expandable playlist, the manager's status decides
   * the step: EXPANDED asks for a fresh expansion, SAVED reloads the saved file with the default
   * age limit, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if(playlistExpandable) {
      // The ad is refreshed only on this expandable path.
      AdLoader.refresh();
      PlaylistStatus status = Audio173353_PlaylistManager.getStatus(this);
      if(status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if(status == PlaylistStatus.SAVED) {
        loadPlaylist(Audio173353_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
      }
    }
  }

  /**
   * Records that the instance is being kept across a configuration change; onPause resets the
   * flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Dispatches the transport buttons. Play, pause and stop need the service; prev and next drive
   * the service only when it plays this playlist and otherwise just move the list's current index
   * and redraw the rows; the two indicators cycle their saved mode.
   */
  @Override
  public void onClick(View view) {
    if(view != null) {
      int id = view.getId();
      switch(id) {
        /*
          Starts playing the current track of the playlist.
        */
        case R.id.play: {
          if(audioService != null) {
            // Play hands the service the local list and starts its current index with the resume
            // position zeroed; with no playlist, index 0 is sent.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int selectedIndex = 0;
            if(playlist != null) {
              selectedIndex = playlist.getCurrentIndex();
            }
            intent.putExtra("com.belrelix.smhakem.extra.TRACK_INDEX", selectedIndex);
            intent.putExtra("com.belrelix.smhakem.extra.PLAYER_TYPE", 0);
            startService(intent);
            sendAnalyticsEvent();
            getActivityTitleForAnalytics();
          }
          break;
        }
        case R.id.pause: {
          if(audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        case R.id.stop: {
          if(audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        /*
          Goes to the previous track, in the service if it plays this
          playlist, otherwise only in the list.
        */
        case R.id.prev: {
          if(isPlaylistActive()) {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
          }
          else {
            if(playlist != null) {
              // Only the list's current index moves here, nothing starts playing; a missing
              // playlist shows an error toast.
              playlist.previous();
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if(adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
            else {
              Toast.makeText(Audio173353.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        }
        /*
          Goes to the next track, in the service if it plays this
          playlist, otherwise only in the list.
        */
        case R.id.next: {
          if(isPlaylistActive() == true) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
          }
          else {
            if(playlist != null) {
              playlist.next(Playlist.AdvanceReason.MANUAL);
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if(adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
            else {
              Toast.makeText(Audio173353.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        }
        case R.id.indicator_shuffle: {
          // The toggle reads the saved mode, so it follows what the indicator shows even before
          // the service connects.
          Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
          if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
          }
          else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
          }
          break;
        }
        case R.id.indicator_repeat: {
          // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
          // mode.
          Playlist.RepeatMode repeatMode = getSavedRepeatMode();
          switch(repeatMode) {
            case OFF:
              repeatMode = Playlist.RepeatMode.ONE_TRACK;
              setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              repeatMode = Playlist.RepeatMode.ALL_TRACKS;
              setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              repeatMode = Playlist.RepeatMode.OFF;
              setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
              break;
            default:
              break;
          }
          break;
        }
      }
    }
  }

  /**
   * Copies the service's state into the controls when it plays this playlist, and disables the
   * seek bar otherwise. The seek bar is looked up again on every call, because onStop clears it
   * and the layout may be new.
   */
  private void syncServiceState() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if(seekBar != null) {
      if((audioService != null) && isPlaylistActive()) {
        seekBar.setEnabled(true);
        if(audioService.hasTrack()) {
          // The seek bar's range is the track duration, so positions from the service map straight
          // onto it.
          seekBar.setMax(audioService.getDuration());
          // The title is written only when the cached view was cleared, as after playTrack or
          // onStop, so a title set by a broadcast is not rewritten on every sync.
          if(trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          if(position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(position));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          position = audioService.getDuration();
          if(position != -1) {
            setTotalTimeText(TimeFormat.format(position));
          }
          else {
            setTotalTimeText("0:00");
          }
          // The once-a-second updater is started only while playing; it stops itself when playback
          // stops.
          if(audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        // A new listener is installed on every sync. Only changes made by the user seek, and only
        // when the service still plays this playlist; the label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser) {
              if(audioService != null) {
                if(isPlaylistActive()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormat.format(progress));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        // Buttons follow the service's playing flag, and updatePlayPauseButtons checks again that
        // this playlist is active.
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
      }
    }
  }

  /*
    Dialog 2 shows the track info, dialog 3 the progress while fetching it.
  */
  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog 2 is built once from the info layout and kept in trackInfoView for onPrepareDialog to
    // fill, and 3 is a progress dialog; other ids go to the base class.
    Dialog dialog = null;
    switch(id) {
      case 2:
        trackInfoView = (LayoutInflater.from(this)).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Closing the dialog either way clears showingTrackInfo, so it is not brought back
                // after recreation.
                showingTrackInfo = false;
              }
          })
          .setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
          })
          .create();
        break;
      case 3:
        final ProgressDialog progressDialog = new ProgressDialog(Audio173353.this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface arg0) {
            // Cancelling the progress dialog stops the running lookup and removes the dialog so
            // the next request creates a new one; once the lookup has finished, loadTask is
            // already null and this does nothing.
            if(loadTask != null) {
              loadTask.cancel(true);
              loadTask = null;
              pendingTrack = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Runs each time dialog 2 or 3 is shown. For 2 it fills the views from the trackInfo fields; for
   * 3 it starts the lookup for pendingTrack, whose result ends in showTrackInfo.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        if(showingTrackInfo) {
          if(trackInfoView != null) {
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if(titleView != null) {
              // An empty title falls back to the track_has_no_title string.
              final String trackTitle = (
                ((trackInfoTitle != null) && trackInfoTitle.length() > 0)?
                trackInfoTitle : getString(R.string.track_has_no_title)
              );
              titleView.setText(trackTitle);
            }
            // Each optional row has a heading, a separator line and a text view; all three are
            // shown when the value is non-empty and hidden with GONE otherwise, so empty rows take
            // no space.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
              if(heading != null) { heading.setVisibility(View.VISIBLE); }
              if(line != null) { line.setVisibility(View.VISIBLE); }
              if(text != null) { text.setText(trackInfoArtist); text.setVisibility(View.VISIBLE); }
            }
            else {
              if(heading != null) { heading.setVisibility(View.GONE); }
              if(line != null) { line.setVisibility(View.GONE); }
              if(text != null) { text.setVisibility(View.GONE); }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
              if(heading != null) { heading.setVisibility(View.VISIBLE); }
              if(line != null) { line.setVisibility(View.VISIBLE); }
              if(text != null) { text.setText(trackInfoAlbum); text.setVisibility(View.VISIBLE); }
            }
            else {
              if(heading != null) { heading.setVisibility(View.GONE); }
              if(line != null) { line.setVisibility(View.GONE); }
              if(text != null) { text.setVisibility(View.GONE); }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
              if(heading != null) { heading.setVisibility(View.VISIBLE); }
              if(line != null) { line.setVisibility(View.VISIBLE); }
              if(text != null) { text.setText(trackInfoYear); text.setVisibility(View.VISIBLE); }
            }
            else {
              if(heading != null) { heading.setVisibility(View.GONE); }
              if(line != null) { line.setVisibility(View.GONE); }
              if(text != null) { text.setVisibility(View.GONE); }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
              if(heading != null) { heading.setVisibility(View.VISIBLE); }
              if(line != null) { line.setVisibility(View.VISIBLE); }
              if(text != null) { text.setText(trackInfoShoutcast); text.setVisibility(View.VISIBLE); }
            }
            else {
              if(heading != null) { heading.setVisibility(View.GONE); }
              if(line != null) { line.setVisibility(View.GONE); }
              if(text != null) { text.setVisibility(View.GONE); }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
              if(heading != null) { heading.setVisibility(View.VISIBLE); }
              if(line != null) { line.setVisibility(View.VISIBLE); }
              if(text != null) {
                text.setText(trackInfoDescription);
                text.setVisibility(View.VISIBLE);
                final ScrollView a = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if(a != null) {
                  // The scroll is posted so it runs after the new text is laid out; scrolling
                  // before layout would be limited by the old content height.
                  a.post(new Runnable() {
                    @Override
                    public void run() {
                      a.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            }
            else {
              if(heading != null) { heading.setVisibility(View.GONE); }
              if(line != null) { line.setVisibility(View.GONE); }
              if(text != null) { text.setVisibility(View.GONE); }
            }
          }
        }
        break;
      case 3:
        // The track is read into a final local so the task callbacks keep it even after
        // pendingTrack is cleared.
        if(pendingTrack != null) {
          final AudioItem item = pendingTrack;
          // Live streams are asked for stream metadata through MetadataFetchTask, unless the URL
          // matches lastBadHtml, in which case empty metadata is shown at once.
          if(item.type.isLive()) {
            // Don't ask the same stream again after it failed.
            if(!isNewBadHtml(item.url)) {
              showTrackInfo(item, ShoutcastInfo.empty());
              break;
            }
            pendingTrack = item;
            MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio173353LookupListener(this, item));
            // loadTask holds the running task so the progress dialog's cancel and onDestroy can
            // stop it.
            loadTask = fetchTask;
            fetchTask.execute(new String[] { item.url });
          }
          else {
            pendingTrack = item;
            // Non-live tracks are read for their tags through one callback, from an asset file
            // descriptor or from the URL.
            InfoCallback listener = new Audio173353TrackInfoReceiver(this, item);
            // Bundled files are read from the assets.
            if(item.isAsset()) {
              AssetMetadataTask assetTask = new AssetMetadataTask(listener);
              loadTask = assetTask;
              try {
                String path = item.url;
                // Asset paths are joined to the playlist folder when it is set. Example: folder
                // "audio" and url "a.mp3" open "audio/a.mp3"; with no folder, "a.mp3" opens as is.
                String audioFolder = playlist.folder;
                if((audioFolder != null) && !"".equals(audioFolder)) {
                  path = audioFolder + "/" + path;
                }
                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
              }
              catch(IOException e) {
                // If the asset cannot be opened, the pending state is cleared and the progress
                // dialog is closed, so it never spins without a task. The info dialog then shows
                // the item's own title and description.
                e.printStackTrace();
                loadTask = null;
                pendingTrack = null;
                if(handler != null)
                handler.post(new Audio173353TrackInfoFallbackRunnable(this, item));
              }
            }
            else {
              // Non-asset tracks are read from their URL by MetadataStreamTask.
              MetadataStreamTask streamTask = new MetadataStreamTask(listener);
              loadTask = streamTask;
              streamTask.execute(new String[] { item.url });
            }
          }
        }
        else {
          // The progress dialog can be re-prepared after a restore with no pending track. It is
          // closed on the next loop pass rather than inside onPrepareDialog, with a failure toast.
          if(handler != null)
          handler.post(new Audio173353TrackInfoErrorRunnable(this));
        }
        break;
      }
  }

  /**
   * Saves the track info state so a recreated activity can restore the dialog and its scroll, plus
   * the refresh and playlist flags and the status text; the keys match those read in onCreate.
   */
  @Override
  public void onSaveInstanceState(Bundle savedState) {
    super.onSaveInstanceState(savedState);
    // A pending track is saved only while a lookup runs; onCreate treats its presence as a lookup
    // to resume.
    if(pendingTrack != null) {
      savedState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    savedState.putString("LastBad7Html", lastBadHtml);
    savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read live from the dialog only while it shows; otherwise no offset is
    // saved and onCreate restores 0.
    if(showingTrackInfo) {
      if(trackInfoView != null) {
        View emptyView = trackInfoView.findViewById(R.id.scrollview);
        if(emptyView != null) {
          /*
            The scroll position is restored when the dialog is shown again.
          */
          trackInfoScrollY = emptyView.getScrollY();
          savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    savedState.putString("TrackInfoTitle", trackInfoTitle);
    savedState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedState.putString("TrackInfoArtist", trackInfoArtist);
    savedState.putString("TrackInfoYear", trackInfoYear);
    savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedState.putString("TrackInfoDescription", trackInfoDescription);
    savedState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    savedState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Checks the current shuffle and repeat modes in the options menu.
   * @param menu an instance of the options menu for the activity.
   * @return the result of the base class.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Marks the checked item in each submenu from the saved modes, so the menus agree with the
    // indicators even before the service connects.
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
      if (shuffleModeMenu != null) {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL?
          R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem shuffleModeChecked = shuffleModeMenu.findItem(menuItemId);
        if(shuffleModeChecked != null) {
          shuffleModeChecked.setChecked(true);
        }
      }
    }
    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
      if (repeatModeMenu != null) {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        // OFF is the default in case the mode matches no case below.
        int menuItemId = R.id.repeat_mode_off;
        switch(repeatMode) {
          case OFF:
            menuItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            menuItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuItemId = R.id.repeat_mode_all;
            break;
        }
        MenuItem repeatModeChecked = repeatModeMenu.findItem(menuItemId);
        if(repeatModeChecked != null) {
          repeatModeChecked.setChecked(true);
        }
      }
    }
    boolean result = super.onPrepareOptionsMenu(menu);
    return result;
  }

  /*
    This gets called after we're done asking for permission, so if
    the results are OK, we set the sound.
  */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] perms, int[] results) {
    // Request codes 1 to 3 come from requestRingtonePermission and map to the ringtone,
    // notification and alarm types; other codes go to the base class.
    switch (requestCode) {
      case 1:
        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types. An empty result array means
        // the request was cancelled.
        if((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingPermissionRequestCode, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingPermissionRequestCode, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingPermissionRequestCode, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, perms, results);
        break;
    }
    // The pending request is cleared after every result, including codes the base class handled.
    pendingPermissionRequest = -1;
    pendingPermissionRequestCode = -1;
  }

  /*
    This gets called after we send the user to the system settings
    screen to get the WRITE_SETTINGS permission.
  */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the return from the system write-settings screen opened by
    // requestWriteSettingsPermission; the result code is not used, only the current grant.
    switch(requestCode) {
      case 50:
        if(canWriteSettings()) {
          // With the grant in place and a request still pending, the flow goes on to the storage
          // permission step.
          if((pendingPermissionRequest != -1) && (pendingPermissionRequestCode != -1)) {
            requestRingtonePermission(pendingPermissionRequest, pendingPermissionRequestCode);
          }
        }
        else {
          pendingPermissionRequest = -1;
          pendingPermissionRequestCode = -1;
        }
        break;
    }
    // The base class sees every result, including code 50.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * True unless the device reports PHONE_TYPE_NONE, meaning it has no telephony; true also when no
   * TelephonyManager is returned. It decides whether the ringtone menu item is offered and
   * allowed.
   */
  private boolean isPhoneNetworkAvailable() {
    boolean result = true;
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if(manager != null) {
      int phoneType = manager.getPhoneType();
      result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
    }
    return result;
  }

  /*
    Shows the current playlist in the list and starts a pending autoplay.
  */
  private void refreshList() {
    // Shows the current playlist: the adapter is created on first use with this activity as click
    // and context listener, and afterwards only gets the new list. The list scrolls back to the
    // saved row, and with the service bound a pending autoplay runs.
    if(recyclerView == null) {
      return;
    }
    if(recyclerView.getAdapter() == null) {
      TrackListAdapter adapter = new TrackListAdapter(
        this, Audio173353.this, Audio173353.this, playlist, R.layout.audio_list_row_audio173353
      );
      recyclerView.setAdapter(adapter);
    }
    else {
      TrackListAdapter recyclerViewAdapter = (TrackListAdapter) recyclerView.getAdapter();
      if(recyclerViewAdapter != null) {
        recyclerViewAdapter.setPlaylist(playlist);
      }
    }
    // listIndex comes from savePlaylistPosition and defaults to 0.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if(prefs != null) {
      // Start by loading the last position.
      int initialIndex = prefs.getInt("listIndex", 0);
      if(layoutManager != null) {
        layoutManager.scrollToPosition(initialIndex);
      }
    }
    if(playlist != null) {
      if(audioService != null) {
        if(autoPlayTrack >= 0) {
          Playlist servicePlaylist = audioService.getPlaylist();
          boolean servicePlaylistSame = playlist.isSamePlaylist(servicePlaylist);
          // Autoplay starts only when the service is stopped, or paused on another playlist;
          // playing, or paused on this same playlist, is left alone. Example: AutoPlayTrack 2
          // while the service is paused on this playlist plays nothing, and the index is still
          // used up.
          boolean needAutoplay = (
            audioService.isStopped() || (
              audioService.isPaused() && !servicePlaylistSame
            )
          );
          if(needAutoplay) {
            playTrack(autoPlayTrack);
          }
          // The explicit index is used up whether it played or not, so a later refresh does not
          // play it again.
          autoPlayTrack = -1;
        }
        else if(autoPlayPending) {
          Playlist servicePlaylist = audioService.getPlaylist();
          boolean servicePlaylistSame = playlist.isSamePlaylist(servicePlaylist);
          boolean needAutoplay = (
            audioService.isStopped() || (
              audioService.isPaused() && !servicePlaylistSame
            )
          );
          if(needAutoplay) {
            playTrack(0);
          }
        }
        // Without a service neither request is touched here; the connection callback handles them
        // when it arrives.
        autoPlayPending = false;
      }
    }
  }

  /**
   * Plays the tapped row; negative positions, such as NO_POSITION, are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if(position < 0) {
      return;
    }
    playTrack(position);
    sendAnalyticsEvent();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the long-press menu for one row: each item's id is the row position and its group id
   * names the action, which onContextItemSelected decodes. Track info needs an item; the sound and
   * share items follow their feature flags, and the ringtone item also needs telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if(playlist != null) {
      if(playlist.isValidIndex(position)) {
        AudioItem item = playlist.getItem(position);
        if(item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(
            TrackInfo_GroupId, position, 0, R.string.audio_context_menu_track_info
          );
        }
        else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if(ringtoneEnabled && isPhoneNetworkAvailable()) {
          menu.add(Ringtone_GroupId, position, 0, R.string.audio_context_menu_ringtone);
        }
        if(notificationEnabled) {
          menu.add(Notification_GroupId, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if(alarmEnabled) {
          menu.add(Alarm_GroupId, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(shareEnabled) {
          menu.add(Share_GroupId, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  /**
   * Maps a RingtoneManager type to its display string: 1 ringtone, 2 notification, 4 alarm, the
   * values of TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int titleResId = 0;
    switch(ringtoneType) {
      case 1:
        titleResId = R.string.ringtone;
        break;
      case 2:
        titleResId = R.string.notification_sound;
        break;
      case 4:
        titleResId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    String title = getString(titleResId);
    return title;
  }

  /**
   * Starts SetRingtoneService for one track once every check passes: external storage mounted, a
   * playlist and an item at trackIndex, not a live stream, and for the ringtone type a device with
   * telephony. Each failed check shows its own toast; the service reports back with RINGTONE_SET
   * or ERROR broadcasts.
   */
  private void setRingtone(int trackIndex, int ringtoneType) {
    if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Playlist thePlaylist = playlist;
      AudioItem selectedItem = null;
      if(thePlaylist != null) {
        if(thePlaylist.isValidIndex(trackIndex)) {
          selectedItem = thePlaylist.getItem(trackIndex);
        }
        if(selectedItem != null) {
          // A live stream has no file to use as a sound, so it is refused with a message naming
          // the sound type.
          if(selectedItem.type.isLive()) {
            String errorMessage = getString(
              R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)
            );
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
          }
          else {
            // Notification and alarm sounds are allowed without telephony; only the ringtone needs
            // it.
            boolean canSetRingtone = (isPhoneNetworkAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE);
            if(!canSetRingtone) {
              int errorMessageId = R.string.unable_to_set_ringtone_on_wifi;
              Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
            }
            else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.belrelix.smhakem.SetRingtoneService.AUDIO_ITEM", selectedItem);
              intent.putExtra("com.belrelix.smhakem.SetRingtoneService.AUDIO_FOLDER", thePlaylist.folder);
              intent.putExtra("com.belrelix.smhakem.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        }
        else {
          int errorMessageId = R.string.error_could_not_get_selected_item;
          Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
        }
      }
      else {
        int errorMessageId = R.string.error_no_playlist;
        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
      }
    }
    else {
      String errorMessage = getString(
        R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)
      );
      Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Handles a long-press menu item whose id is the row position and whose group id is the action.
   * An id of -1, or a group matched by neither switch, goes to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int selectedIndex = item.getItemId();
    boolean handled = true;
    if(selectedIndex != -1) {
      int groupId = item.getGroupId();
      switch(groupId) {
        case TrackInfo_GroupId:
          if(playlist != null) {
            AudioItem audioItem = playlist.getItem(selectedIndex);
            if(audioItem != null) {
              audioItem.type.isLive();
              // The track is stored before showDialog(3), because onPrepareDialog reads
              // pendingTrack to start the lookup.
              pendingTrack = audioItem;
              showDialog(3);
            }
          }
          break;
        case Ringtone_GroupId:
          if(ringtoneEnabled) {
            // Sound items first make sure the app may change system settings, then ask for storage
            // permission, and only then set the sound; request codes 1, 2 and 3 carry the sound
            // type through both steps.
            if(canWriteSettings()) {
              requestRingtonePermission(1, selectedIndex);
            }
            else {
              requestWriteSettingsPermission(1, selectedIndex);
            }
          }
          break;
        case Notification_GroupId:
          if(notificationEnabled) {
            if(canWriteSettings()) {
              requestRingtonePermission(2, selectedIndex);
            }
            else {
              requestWriteSettingsPermission(2, selectedIndex);
            }
          }
          break;
        case Alarm_GroupId:
          if(alarmEnabled) {
            if(canWriteSettings()) {
              requestRingtonePermission(3, selectedIndex);
            }
            else {
              requestWriteSettingsPermission(3, selectedIndex);
            }
          }
          break;
        case Share_GroupId:
          if(shareEnabled) {
            Intent result = null;
            if(playlist != null) {
              AudioItem theSelectedItem = playlist.getItem(selectedIndex);
              if(theSelectedItem != null) {
                // Same text as for a playing track, with the app name as fallback when the item
                // yields nothing.
                String message = buildNowPlayingText(theSelectedItem);
                if(message.length() == 0) {
                  message = getString(R.string.listening_to, AppUtils.getDisplayName(this, notificationColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                result = sendIntent;
              }
              else {
                int errorMessageId = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
              }
            }
            else {
              int errorMessageId = R.string.error_no_playlist;
              Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
            }
            if(result != null) {
              startActivity(result);
            }
          }
          break;
        default:
          // The inner switch reads the same group id and handles the download, cache and playback
          // actions.
          switch(item.getGroupId()) {
            case AddToQueue_GroupId:
              if(playlist != null) {
                AudioItem selectedItem = playlist.getItem(selectedIndex);
                if(selectedItem != null) {
                  if(selectedItem.isDownloadable()) {
                    if(!selectedItem.type.isLive()) {
                      // Each PendingIntent gets its own request code from IdGenerator, because
                      // PendingIntents that differ only in extras count as equal and would replace
                      // one another.
                      int audioRequestCode = IdGenerator.next();
                      Playlist thePlaylist = playlist;
                      String trackTitle = selectedItem.title;
                      Intent intent = new Intent(
                        "com.belrelix.smhakem.audio.action.PLAY", null, this, AudioService.class
                      );
                      intent.putExtra("com.belrelix.smhakem.extra.TRACK_INDEX", selectedIndex);
                      intent.putExtra("com.belrelix.smhakem.extra.PLAYER_TYPE", 0);
                      if(thePlaylist != null) {
                        intent.putExtra("com.belrelix.smhakem.extra.PLAYLIST_ID", thePlaylist.id);
                      }
                      intent.putExtra(
                        "com.belrelix.smhakem.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio173353_PlaylistManager.getPreferencePrefix()
                      );
                      if((trackTitle != null) && !trackTitle.isEmpty()) {
                        intent.putExtra("com.belrelix.smhakem.extra.TITLE", trackTitle);
                      }
                      final String fileName = "Audio173353_playlist.json";
                      // The play intent carries a further PendingIntent that starts the manager's
                      // load of the saved playlist file, along with the playlist id and preference
                      // prefix.
                      Intent pmLoaderIntent = Audio173353_PlaylistManager.createLoadIntent(this, fileName);
                      intent.putExtra("com.belrelix.smhakem.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                        this, IdGenerator.next(), pmLoaderIntent, 0x00000000
                      ));
                      PendingIntent pendingIntent = PendingIntent.getService(
                        this, audioRequestCode, intent, 0x00000000
                      );

                      if(pendingIntent != null) {
                        // With the cache service bound the download is asked for directly with the
                        // play intent; otherwise a DOWNLOAD intent with autoplay set starts the
                        // cache service.
                        if(audioCacheService != null) {
                          audioCacheService.download(
                            selectedItem.url, false, true, pendingIntent
                          );
                        }
                        else {
                          intent = new Intent(
                            "com.belrelix.smhakem.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                            AudioCacheService.class
                          );
                          intent.putExtra("com.belrelix.smhakem.extra.FROM_URI", selectedItem.url);
                          intent.putExtra("com.belrelix.smhakem.extra.AUTOPLAY", true);
                          intent.putExtra("com.belrelix.smhakem.extra.AUTOPLAY_INTENT", pendingIntent);
                          startService(intent);
                        }
                        sendAnalyticsEvent();
                        getActivityTitleForAnalytics();
                      }
                      else {
                        int errorMessageId = R.string.error_unable_to_start_audio_service;
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                      }
                    }
                  }
                }
              }
              break;
            case Download_GroupId:
              if(playlist != null) {
                AudioItem selectedItem = playlist.getItem(selectedIndex);
                if(selectedItem != null) {
                  if(selectedItem.isDownloadable()) {
                    if(!selectedItem.type.isLive()) {
                      // Same routing as above, without autoplay: a direct call when bound, a
                      // DOWNLOAD intent otherwise.
                      if(audioCacheService != null) {
                        audioCacheService.downloadFile(
                          selectedItem.url
                        );
                      }
                      else {
                        Intent intent = new Intent(
                          "com.belrelix.smhakem.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                          AudioCacheService.class
                        );
                        intent.putExtra("com.belrelix.smhakem.extra.FROM_URI", selectedItem.url);
                        intent.putExtra("com.belrelix.smhakem.extra.AUTOPLAY", false);
                        startService(intent);
                      }
                    }
                  }
                }
              }
              break;
            // Only acts when the cache service is bound; there is no intent route for this action.
            case DeleteCache_GroupId:
              if((playlist != null) && (audioCacheService != null)) {
                AudioItem selectedItem = playlist.getItem(selectedIndex);
                if(selectedItem != null) {
                  audioCacheService.cancelDownload(
                    selectedItem.url
                  );
                }
              }
              break;
            case Clear_GroupId:
            case Play_GroupId:
              playTrack(selectedIndex);
              sendAnalyticsEvent();
              getActivityTitleForAnalytics();
              break;
            case Pause_GroupId:
              if((audioService != null) && (playlist != null)) {
                // Pause acts only on the row the service is currently playing from this playlist.
                boolean isCurrentTrack = (
                  playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)
                );
                if(isCurrentTrack) {
                  audioService.resumePosition = 0;
                  audioService.setAutoResume(false);
                  Intent intent = new Intent(
                    audioService.getPauseAction(), null, this, audioService.getClass()
                  );
                  startService(intent);
                }
              }
              break;
            case Resume_GroupId:
              if((audioService != null) && (playlist != null)) {
                boolean isCurrentTrack = (
                  playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)
                );
                if(isCurrentTrack) {
                  audioService.resumePosition = 0;
                  audioService.setAutoResume(false);
                  Intent intent = new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass()
                  );
                  startService(intent);
                }
              }
              break;
            case Stop_GroupId:
              /*
                Resets the saved position of the track.
              */
              if((audioService != null) && (playlist != null)) {
                // For the playing track the service also seeks to 0; for any other track only the
                // cache's stored progress is reset, which needs the cache service. Rows are
                // redrawn when either reset happened.
                boolean resetDone = false;
                boolean isCurrentTrack = (
                  playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)
                );
                if(isCurrentTrack) {
                  audioService.resumePosition = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);
                  if(audioCacheService != null) {
                    audioCacheService.setProgress2(
                      playlist.urlAt(selectedIndex), 0
                    );
                  }
                  resetDone = true;
                }
                else if(audioCacheService != null) {
                  audioCacheService.setProgress2(
                    playlist.urlAt(selectedIndex), 0
                  );
                  resetDone = true;
                }
                if(resetDone) {
                  // Update the adapters.
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if(adapter != null) {
                    adapter.notifyDataSetChanged();
                  }
                }
              }
              break;
            // Deletes the cached file through the bound service or, when not bound, through a
            // DELETE intent to the cache service.
            case DeleteFile_GroupId:
              if(playlist != null) {
                AudioItem selectedItem = playlist.getItem(selectedIndex);
                if(selectedItem != null) {
                  if(audioCacheService != null) {
                    audioCacheService.deleteCachedFile(
                      selectedItem.url
                    );
                  }
                  else {
                    Intent intent = new Intent(
                      "com.belrelix.smhakem.AudioCache.action.DELETE", null, getApplicationContext(),
                      AudioCacheService.class
                    );
                    intent.putExtra("com.belrelix.smhakem.extra.FROM_URI", selectedItem.url);
                    startService(intent);
                  }
                }
              }
              break;
            default:
              handled = super.onContextItemSelected(item);
              break;
          }
      }
    }
    else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * Group ids of the long-press items; each must be distinct, since onContextItemSelected picks
   * the action by group id alone.
   */
  private static final int TrackInfo_GroupId = 6;
  private static final int Ringtone_GroupId = 1;
  private static final int Notification_GroupId = 2;
  private static final int Alarm_GroupId = 3;
  private static final int Share_GroupId = 4;
  private static final int AddToQueue_GroupId = 11;
  private static final int Download_GroupId = 12;
  private static final int DeleteCache_GroupId = 13;
  private static final int Play_GroupId = 14;
  private static final int Clear_GroupId = 15;
  private static final int Pause_GroupId = 16;
  private static final int Resume_GroupId = 17;
  private static final int Stop_GroupId = 18;
  private static final int DeleteFile_GroupId = 19;
}
