/*
 * Runs an audio playlist screen. It loads or builds a playlist, lists its tracks in a
 * RecyclerView, and drives playback through a bound AudioService while a bound AudioCacheService
 * keeps download records. onStart binds both services and registers four local broadcast
 * receivers; onStop saves an expandable playlist, cancels the cache sync, then unbinds and
 * unregisters. Playlists come from Audio173355_PlaylistManager through startService intents, and
 * its broadcasts replace the playlist field, reconcile it with the service's list and refresh the
 * adapter. Context menu groups set ringtones after a write-settings then storage permission chain,
 * share track text, load track info into dialogs and manage cached files. Shuffle and repeat modes
 * are stored in shared preferences and copied to both playlists.
 */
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
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Serves as its own view click listener and its own row click and row context-menu listener, so
 * refreshPlaylistAdapter passes this instance as the first three adapter arguments.
 */
public class Audio173355 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener,
    TrackListAdapter.ItemContextListener {

  /**
   * Created once by showToast and then reused, so a new message replaces the text of the toast on
   * screen instead of queueing another toast behind it.
   */
  private Toast toast = null;
  /**
   * Static, so every instance of this screen shares one checker; isParentReachable asks it about
   * the "material" parent.
   */
  private static AndromoActivity.ReachabilityChecker helper = new AndromoActivity.ReachabilityChecker();
  /**
   * True when the track type and file arrays describe an expandable playlist. It decides whether
   * the playlist manager loads, expands and saves the list, and it is kept across recreation in
   * the saved state.
   */
  private boolean playlistExpandable;
  /**
   * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes that item
   * and sets refreshItem to null.
   */
  private boolean needRefreshAction;
  /**
   * Last window color from onToolbarSwatchReady, painted behind the music controls.
   */
  private int swatchColor;
  /**
   * Tint for play, pause, previous and next and color for the title and time texts;
   * applyThemeColors replaces it, and updateShuffleIcon and updateRepeatIcon use it for an active
   * mode.
   */
  private int accentColor = 0xdfffffff;
  /**
   * Tint for the shuffle and repeat indicators in their inactive state; applyThemeColors derives
   * it from accentColor.
   */
  private int iconColor = 0xdfffffff;
  /**
   * These three flags gate both the adding of the ringtone, notification and alarm items in
   * onCreateItemContextMenu and their handling in onContextItemSelected; each starts false.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  /**
   * Gates the share item in the row context menu and its handler.
   */
  private boolean shareAllowed = true;
  /**
   * When false, onCreateOptionsMenu removes the toolbar share item.
   */
  private boolean shareMenuEnabled = true;
  /**
   * Last text passed to setTrackTitle, even when the title view is missing. It is saved in the
   * instance state and compared with the no_track string to decide whether a stopped player blanks
   * the title.
   */
  private String statusText;
  // Track info
  AudioItem pendingInfoItem;
  /**
   * The running track info lookup. The progress dialog's cancel listener and onDestroy cancel it;
   * showTrackInfo clears it when a result is shown.
   */
  CacheSyncTaskHolder infoTask;
  /**
   * Compared by isNewHtml and carried through the saved state under "LastBad7Html"; volatile, so a
   * write from another thread is seen by the UI thread.
   */
  volatile String lastBadHtml;
  /**
   * True from showTrackInfo until the info dialog's OK button or a cancel. onPrepareDialog fills
   * the dialog only while it is set, and a restored true value makes onCreate load the playlist
   * with a maximum age of 0.
   */
  boolean showingTrackInfo;
  /**
   * These strings and trackInfoDescription are what onPrepareDialog writes into the info dialog; a
   * null or empty value hides that row's heading, line and text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Content view of the info dialog, inflated in onCreateDialog; onPrepareDialog and
   * onSaveInstanceState look up its children.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog's description. onSaveInstanceState reads it from the live
   * view, and onPrepareDialog scrolls back to it after layout.
   */
  int trackInfoScrollY;
  // Refresh action
  private MenuItem refreshItem;
  /**
   * Set when a spinner start was asked for before refreshItem existed; onCreateOptionsMenu replays
   * the start, and the flag survives recreation.
   */
  private boolean progressStartPending;
  /**
   * Asks for track 0 to play once both the playlist and the service are ready; onCreate sets it
   * false.
   */
  private boolean autoPlayPending;
  /**
   * Row to play once the playlist and the service are ready, read from the "AutoPlayTrack" intent
   * extra; -1 means none, and each consumer resets it after one use.
   */
  private int autoPlayTrack = -1;
  // Playlist, service, etc
  private Playlist playlist;
  /**
   * Set in playlistConnection when the bind completes and set to null in onDestroy; most playback
   * actions do nothing while it is null.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * serviceBound is true once the connection arrives, while bindingPending is set as soon as
   * bindService is called. onStop unbinds when either is set and then clears both.
   */
  private boolean serviceBound;
  private boolean bindingPending;
  /**
   * Read from PodcastPreferences in onStart; every play intent built here sends a player type of
   * 0.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * updatePlaybackUi looks it up again on each call, and onStop sets it to null, so a
   * progressRunnable run after that stops posting itself.
   */
  private SeekBar seekBar;
  private AudioCacheService cacheService;
  private AudioCacheInterface serviceConnectionHolder;
  /**
   * Holds what bindService returned in onStart, so onStop unbinds the cache connection only when a
   * binding was made.
   */
  private boolean cacheBound;
  private SetRingtoneReceiver setRingtoneReceiver;
  private Audio173355.PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * 0xFFFFFFFF marks the value as unset; onCreate replaces it with AppUtils.getDefaultValue, and
   * the share paths pass it to AppUtils.getDisplayName for their default text.
   */
  int defaultColor = 0xFFFFFFFF;
  /**
   * At most one sync runs at a time, because startCacheSync cancels the previous task before
   * starting a new one.
   */
  private Audio173355.CacheSyncTask cacheSyncTask;
  /**
   * These views are looked up lazily and kept. playTrack and onStop set trackTitleView to null so
   * that the next updatePlaybackUi writes the now-playing text again.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView trackTitleView;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  /**
   * The ringtone kind (1, 2 or 3) and row of a set request waiting on a permission dialog, the
   * permission prompt or the write-settings screen; -1 in both means nothing is waiting.
   */
  private int pendingPermissionType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
   */
  private boolean retainingInstance;
  // Layout
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;

  private String describeTrack(AudioItem track) {
    // The result is the empty string when the track is null or has neither a title nor a URL, so
    // callers can test its length and fall back to their own default text.
    String metadata = "";

    if (track != null) {
      String title = track.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = track.artist;
        String album = track.album;
        String year = track.year;
        boolean artistAvailable = (artist != null) && (artist.length() > 0);
        boolean albumAvailable = (album != null) && (album.length() > 0);
        boolean yearAvailable = (year != null) && (year.length() > 0);

        // The parentheses are added only when at least one of artist, album or year is non-empty,
        // and only those present are joined with ", ". For example, title "Song", an empty artist,
        // album "A" and year "1999" give "Song (A, 1999)".
        boolean hasMetadata = artistAvailable || albumAvailable || yearAvailable;
        String titleInfo = title;

        if (hasMetadata) {
          titleInfo += " (";
          if (artistAvailable) {
            titleInfo += artist;
            if (albumAvailable) {
              titleInfo += ", " + album;
            }
            if (yearAvailable) {
              titleInfo += ", " + year;
            }
          } else if (albumAvailable) {
            titleInfo += album;
            if (yearAvailable) {
              titleInfo += ", " + year;
            }
          } else if (yearAvailable) {
            titleInfo += year;
          }
          titleInfo += ")";
        }

        // For a remote track a space and the URL follow the title text, so the shared message
        // carries the stream or file address.
        boolean mediaInfoAvailable = track.isRemote();
        String mediaInfo = "";
        if (mediaInfoAvailable) {
          if (titleInfo.length() > 0) {
            mediaInfo += " ";
          }
          mediaInfo += track.url;
        }

        metadata = titleInfo + mediaInfo;
      } else {
        // With no title the URL alone is used; a null or empty URL leaves the result empty.
        String uri = track.url;
        if ((uri != null) && (uri.length() > 0)) {
          metadata = track.url;
        }
      }
    }

    // A non-empty description is placed into the listening_to format string.
    return (metadata.length() > 0) ? getString(R.string.listening_to, metadata) : metadata;
  }

  private void checkStoragePermissionThenSet(final int ringtoneType, final int trackIndex) {

    // The request is stored before any dialog appears, because the dialog callbacks and
    // onRequestPermissionsResult run after this method returns and read these fields.
    pendingPermissionType = ringtoneType;
    pendingTrackIndex = trackIndex;

    // Check for the permissions we need, and request it if necessary
    int permissionCheck = ContextCompat.checkSelfPermission(Audio173355.this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Without storage permission there are two routes: if Android says a rationale should be
    // shown, the explanation dialog comes first and its OK button sends the request; otherwise the
    // request is sent at once. In both cases the ringtone kind is the request code, so
    // onRequestPermissionsResult can tell which sound type to set.
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      boolean shouldWeAsk = ActivityCompat
          .shouldShowRequestPermissionRationale(Audio173355.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (shouldWeAsk) {

        showPermissionDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  // The request code reuses pendingPermissionType, which still holds the kind
                  // stored above.
                  case DialogInterface.BUTTON_POSITIVE:
                    // Pressed Yes

                    ActivityCompat.requestPermissions(Audio173355.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);

                    break;

                  // Cancel falls through to the default case, so both it and any other button
                  // clear the waiting request.
                  case DialogInterface.BUTTON_NEGATIVE:
                    // Pressed No
                  default:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              // Back or a touch outside the dialog also drops the waiting request, so a later
              // permission result finds nothing pending.
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
              }
            }
        );
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(Audio173355.this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            ringtoneType);
      }
    } else {
      // Menu kinds 1, 2 and 3 become the ringtone, notification and alarm types, the values
      // getRingtoneTypeLabel accepts. Any other kind does nothing and only clears the pending
      // request.
      switch (ringtoneType) {
        case 1:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      // The request is handled now, so nothing is left pending.
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }

  }

  private void playTrack(int index) {

    // The cursor moves even when no adapter item or service exists, so the list can still mark the
    // chosen row.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
    // The track comes from the adapter's row rather than from the playlist field; a missing
    // adapter or item ends the method with nothing started.
    AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if (track != null) {
      if (audioService != null) {
        // The service gets this screen's list, with its resume position cleared and auto-resume
        // off, before the play intent names the row by its index.
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setAutoResume(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.belrelix.smhakem.extra.TRACK_INDEX", index);
        startService(playIntent);

        // updatePlaybackUi writes the now-playing text only when trackTitleView is null, so
        // clearing it here makes the title follow the new track.
        trackTitleView = null;

        // If no connection exists yet, the bind reuses the play intent, and
        // playlistConnection.onServiceConnected refreshes the controls when it arrives; otherwise
        // they are refreshed now.
        if (!serviceBound) {
          bindingPending = true;
          bindService(playIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        } else {
          updatePlaybackUi();
        }
      }
    }
  }

  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

    // The lookup is finished, so the task and pending item are dropped before the UI work is
    // posted.
    infoTask = null;
    pendingInfoItem = null;

    if (handler != null) {
      // The dialog work is posted to the handler built with the activity, so lookup callbacks can
      // call this from another thread.
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // Removes the "getting track info" progress dialog, so a later showDialog for it builds
          // a new one.
          removeDialog(3);

          String body = "";

          // The object returned by ShoutcastInfo.empty() stands for "no server data" and is
          // compared by reference; only real data fills the status body.
          if ((info != null) && (info != ShoutcastInfo.empty())) {

            String newLine = System.getProperty("line.separator");

            String onStatusText = getString(R.string.metadata_status_online);
            String offStatusText = getString(R.string.metadata_status_offline);
            String listenersText = getString(R.string.metadata_current_listeners, info.currentListeners,
                info.uniqueListeners);
            String peakText = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String maxText = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrateText = getString(R.string.metadata_bitrate, info.bitrate);

            // A non-empty stream title goes under the track title after two line separators, for
            // example "Radio", a blank line, then "Now Playing"; otherwise the track title is used
            // alone.
            trackInfoTitle = (info.getStreamTitle().length() > 0)
                ? (item.title + newLine + newLine + info.getStreamTitle()) : item.title;
            // A non-zero status shows the online text, and zero shows the offline text.
            String statusString = info.status != 0 ? onStatusText : offStatusText;
            body = statusString + newLine +
                listenersText + newLine +
                peakText + newLine +
                maxText + newLine +
                bitrateText;
          } else {
            trackInfoTitle = item.title;
          }

          trackInfoShoutcast = body;

          // This path clears artist, album and year, so onPrepareDialog hides those three rows;
          // the description and the server text may still show.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          String html = item.url;

          // A new result starts at the top of the description.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // showDialog makes onPrepareDialog copy the fields set above into the info view.
          showDialog(2);

          isNewHtml(html);

        }
      });
    }
  }

  // Drops the finished lookup task.
  void clearTrackInfo() {
    infoTask = null;
  }

  // Drops the track whose info was pending.
  void prepareTrackInfoDialog() {
    pendingInfoItem = null;
  }

  // Resets the info dialog's scroll position.
  void updateTrackInfoDialog() {
    trackInfoScrollY = 0;
  }

  private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {

    // The screen's list takes the mode first and is reshuffled when the mode is SHUFFLE; choosing
    // SEQUENTIAL changes only the mode field here.
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist svcPlaylist = null;
    if (audioService != null) {
      svcPlaylist = audioService.getPlaylist();
    }
    // The service's list is updated separately because it can be a different object from the
    // screen's.
    if (svcPlaylist != null) {
      svcPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's list is left in its current order when hasSameOrder reports it matches the
        // screen's list; otherwise it is shuffled on its own. With no screen list it is always
        // shuffled.
        boolean sameTracks = playlist != null ? svcPlaylist.hasSameOrder(playlist) : false;
        if (!sameTracks) {
          svcPlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(mode);
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stored by enum name, which getSavedShuffleMode turns back with valueOf; commit writes
        // synchronously, so a read right after sees the new mode.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    // Menu callers pass null, so only the toolbar toggle shows a toast.
    if ((msg != null) && (msg.length() > 0)) {
      showToast(msg);
    }
  }

  private void updateShuffleIcon(Playlist.ShuffleMode mode) {

    ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (btn != null) {
      int resId = R.drawable.ic_shuffle_black_24dp;
      int color = iconColor;
      // SHUFFLE keeps whatever drawable the button has and tints it with the accent color;
      // SEQUENTIAL resets the drawable and uses the dimmer icon color. The default branch does the
      // same as SEQUENTIAL and returns early.
      switch (mode) {
        case SHUFFLE:
          color = accentColor;
          break;
        case SEQUENTIAL:
          btn.setImageDrawable(getResources().getDrawable(resId));
          color = iconColor;
          break;
        default:
          resId = R.drawable.ic_shuffle_black_24dp;
          color = iconColor;
          btn.setImageDrawable(getResources().getDrawable(resId));
          btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          return;
      }
      btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String msg) {

    // The service takes the mode through its setter, while the screen's playlist field is set
    // directly.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIcon(mode);
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if ((msg != null) && (msg.length() > 0)) {
      showToast(msg);
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode mode) {

    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      int resId = R.drawable.ic_repeat_black_24dp;
      int color = iconColor;
      // OFF uses the plain repeat drawable with the icon color, ONE_TRACK the repeat-one drawable
      // with the accent color, and ALL_TRACKS the plain drawable with the accent color.
      switch (mode) {
        case OFF:
          resId = R.drawable.ic_repeat_black_24dp;
          repeatIndicator.setImageDrawable(getResources().getDrawable(resId));
          color = iconColor;
          break;
        case ONE_TRACK:
          resId = R.drawable.ic_repeat_one_black_24dp;
          repeatIndicator.setImageDrawable(getResources().getDrawable(resId));
          color = accentColor;
          break;
        case ALL_TRACKS:
          resId = R.drawable.ic_repeat_black_24dp;
          repeatIndicator.setImageDrawable(getResources().getDrawable(resId));
          // The colorPrimary filter set here is replaced by the accent filter at the end of the
          // switch, so ALL_TRACKS ends up accent-tinted.
          repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = accentColor;
          break;
        default:
          resId = R.drawable.ic_repeat_black_24dp;
          color = iconColor;
          repeatIndicator.setImageDrawable(getResources().getDrawable(resId));
          repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener onCancelListener) {

    // OK and Cancel share one click listener, which tells them apart by the button value; the
    // cancel listener covers back and touches outside the dialog.
    Dialog dlg = new AlertDialog.Builder(this)
        .setMessage(msg)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(onCancelListener)
        .create();
    dlg.show();
  }

  private void updatePlayPauseButtons(boolean playing) {

    // The buttons show "playing" only when the service is playing this screen's list, so a service
    // playing another list leaves the play button shown here.
    playing = playing && isPlaylistActive();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    // Exactly one of the two buttons is visible: pause while playing, play otherwise.
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean isNewHtml(String html) {
    // A null html is never new. While lastBadHtml is null, any non-null html counts as new.
    return ((html != null) && !html.equals(lastBadHtml));
  }

  private boolean cacheFileExists(String fileName) {
    // False without a bound cache service or with a null or empty name; otherwise the file at the
    // path the cache service maps the name to must exist.
    return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
        && new File(cacheService.getPath(fileName)).exists();
  }

  // Carries the service's current track over to a newly loaded playlist and hands it to the service.
  private void syncWithServicePlaylist(Playlist newPlaylist) {

    // Nothing happens without a service or a new list. A service with no list simply receives the
    // new one.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist svcPlaylist = audioService.getPlaylist();
      if (svcPlaylist != null) {
        Playlist.verifyState();
        // When the service's list does not match the screen's current list, it must be the same
        // playlist as the new one, or the method returns and the service keeps its own list.
        if (!svcPlaylist.matches((Object) playlist)) {
          if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's index is trusted only when its item is the track the service is playing.
          // Otherwise the playing track is searched for in the new list, first as an item and then
          // by URL; for example, a track found at position 5 makes 5 the new list's current index.
          int index = svcPlaylist.getCurrentIndex();
          if ((index == -1) || !AudioItem.areSameTrack(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOf(current.url);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1, or one outside the new list, leaves the new list's cursor where it
          // was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list always takes the service's playback state before the service adopts it with
        // its resume position cleared.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.resumePosition = 0;
    }
  }

  private static String getAnalyticsEventName() {
    // Yields "audio_event".
    return ("Audio").toLowerCase() + "_event";
  }

  private String getRingtoneTypeLabel(int which) {

    String type = "";
    // Takes RingtoneManager type constants: TYPE_RINGTONE is 1, TYPE_NOTIFICATION is 2 and
    // TYPE_ALARM is 4, so an alarm arrives here as 4, not as the menu kind 3. Any other value
    // throws IllegalArgumentException, and setAsRingtone is the only caller.
    switch (which) {
      case 1:
        type = getString(R.string.ringtone);
        break;
      case 2:
        type = getString(R.string.notification_sound);
        break;
      case 4:
        type = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + which);
    }

    return type;
  }

  private void setTrackTitle(String title) {

    // statusText is recorded even when the view is missing, so the text survives recreation
    // through the saved state.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void loadPlaylistService(long maxAge) {

    // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second
    // one makes PlaylistManagerReceiver call expandPlaylist.
    Intent intent = new Intent("com.belrelix.smhakem.Audio173355.PlaylistManager.action.LOAD", null,
        this, Audio173355_PlaylistManager.class);
    intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.FILENAME", "Audio173355_playlist.json");
    // maxAge goes to the manager as a millisecond limit on the saved file; onCreate and onRestart
    // pass one day or 0.
    intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    startService(intent);
  }

  private void expandPlaylist() {

    // The intent uses the application context and sends only resource ids; the tracks themselves
    // are built from those arrays by the manager.
    Intent intent = new Intent("com.belrelix.smhakem.Audio173355.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio173355_PlaylistManager.class);

    String className = getClass().getName();
    // The skeleton list carries the saved modes and the same key used for the static list in
    // onCreate, and it is stored in the manager's static slot before the EXPAND intent is sent.
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio173355/playlist_589986_576382_173355";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = shuffleMode;
    expander.repeatMode = repeatMode;
    expander.id = className;

    Audio173355_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173355_track_files);
    intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173355_track_titles);
    intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio173355_track_descriptions);
    intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173355_track_types);

    intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.FILENAME", "Audio173355_playlist.json");
    // The manager is asked to save the expanded list to the same JSON file that
    // loadPlaylistService reads.
    intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    // The spinner stops on PLAYLIST_EXPANDED or on an error broadcast with status ERROR_EXPANDING.
    startRefreshSpinner();
  }

  private void refreshPlaylistAdapter() {

    if (recyclerView == null) {
      return;
    }

    // The first call builds the adapter with this screen as its listeners; later calls only hand
    // the existing adapter the current playlist.
    if (recyclerView.getAdapter() == null) {
      TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio173355);
      recyclerView.setAdapter(adapter);
    } else {
      TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // Scrolls back to the first fully visible row stored by savePlaylistPosition, or row 0 when
      // none was stored.
      int firstVisible = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstVisible);
      }
    }

    // Auto-play needs both the playlist and the service; without them the flags stay set for
    // playlistConnection to use when the bind completes.
    if ((playlist != null) && (audioService != null)) {
      // A requested track plays only if the service is stopped, or paused on a different playlist,
      // so music already running for this list is not restarted. The request is used up either
      // way.
      if (autoPlayTrack >= 0) {
        boolean listKept = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused() && (!listKept))) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean listKept = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused() && (!listKept))) {
          playTrack(0);
        }
      } else {
        return;
      }
      autoPlayPending = false;
    }
  }

  private SharedPreferences getAudioPrefs() {
    // A fixed file name rather than this class's name, so any code opening this name sees the same
    // saved shuffle and repeat modes.
    return getSharedPreferences("com.belrelix.smhakem.AudioActivity", MODE_PRIVATE);
  }

  private Playlist.RepeatMode getSavedRepeatMode() {

    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      // A missing key gives OFF, for example on first run. valueOf throws on a stored name that is
      // not a RepeatMode constant.
      String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
    }

    // The fallbacks run only when getAudioPrefs returned null: first the screen's list, then the
    // service, then OFF.
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {

    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      // A missing key gives SEQUENTIAL, and the fallbacks below run only when the preferences are
      // null.
      String savedModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(savedModeName);
    }

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }


  private void savePlaylistPosition() {

    if (layoutManager != null) {
      // NO_POSITION, returned when no row is fully visible, for example for an empty list, is
      // stored as row 0.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }

      // getPreferences is private to this activity, unlike getAudioPrefs, and these keys are read
      // back only by refreshPlaylistAdapter's "listIndex".
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);

          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  private boolean isPlaylistActive() {

    // True only when a service is bound, a screen list exists and isSamePlaylist says the service
    // holds that list; the seek bar, the play and pause buttons and the service receiver all
    // depend on it.
    boolean active = (audioService != null) && (playlist != null) &&
        (playlist.isSamePlaylist(audioService.getPlaylist()));

    return active;
  }

  private void stopProgressBlink() {
    // The blinker may have left the time invisible, so stopping it also makes the time visible
    // again.
    if ((progressBlinker != null) && (timeCurrentView != null)) {
      progressBlinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void startProgressBlink() {
    if (progressBlinker != null) {
      progressBlinker.start();
    }
  }

  private void applyThemeColors(int newIconColor) {

    // 0xFFFFFFFF asks for the colors to come from the toolbar theme: the accent becomes the
    // theme's text color. With no toolbar theme attribute, accentColor keeps its earlier value.
    if (newIconColor == 0xFFFFFFFF) {
      int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        newIconColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeId));
        this.accentColor = newIconColor;
      }
    } else {
      accentColor = newIconColor;
    }
    // The icon color starts as the accent and becomes the theme's dimmed text color for that
    // accent when a toolbar theme exists, so inactive shuffle and repeat icons look fainter than
    // the playback buttons.
    iconColor = accentColor;

    int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      iconColor = ThemeUtils.getDimmedTextColor(ThemeUtils.obtainStyle(this, themeId), accentColor);
    }

    // Playback buttons and texts take the accent color; only the shuffle and repeat indicators
    // take the icon color, and updateShuffleIcon and updateRepeatIcon later retint those by mode.
    ImageView img = (ImageView) findViewById(R.id.play);
    if (img != null) {
      img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    img = (ImageView) findViewById(R.id.pause);
    if (img != null) {
      img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }

    img = (ImageView) findViewById(R.id.prev);
    if (img != null) {
      img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    img = (ImageView) findViewById(R.id.next);
    if (img != null) {
      img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    img = (ImageView) findViewById(R.id.indicator_shuffle);
    if (img != null) {
      img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    img = (ImageView) findViewById(R.id.indicator_repeat);
    if (img != null) {
      img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }

  }

  private boolean isCellularUnavailable() {
    final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // Returns true when no TelephonyManager is available or when it reports a phone type other
    // than PHONE_TYPE_NONE; it is false only for a device with a telephony service and no phone
    // type.
    return (telephonyManager == null) ||
        (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private boolean canWriteSettings() {
    // From Android M (API 23) writing system settings needs a special grant checked with
    // Settings.System.canWrite; earlier versions always allow it here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {

    // Stored so that onActivityResult can resume the same request when the settings screen
    // returns.
    pendingPermissionType = ringtoneType;
    pendingTrackIndex = trackIndex;

    showPermissionDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Pressed Yes
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.belrelix.smhakem"));
                startActivityForResult(intent, 50);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
                // Pressed No
              default:
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        }
    );
  }

  private void showToast(String msg) {

    if ((msg != null) && (msg.length() > 0)) {
      // The toast is made once with empty text and then has its text replaced for every message;
      // null or empty messages show nothing.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  @Override
  protected boolean isParentReachable() {
    // The reachability answer comes from the shared static helper, checked against "material".
    return helper.isReachable(this, "material");
  }

  private void setAsRingtone(int trackIndex, int ringtoneType) {

    // A read-only mount or a missing card counts as unavailable.
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
          Toast.LENGTH_LONG).show();
    } else if (playlist != null) {

      AudioItem item = null;
      // An index outside the list, including -1, leaves item null and shows the "could not get
      // selected item" toast.
      if (playlist.isValidIndex(trackIndex)) {
        item = playlist.getItem(trackIndex);
      }

      if (item != null) {

        // Live streams cannot be saved as a sound.
        if (item.type.isLive()) {
          // This is not a downloadable item.
          Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
              Toast.LENGTH_LONG).show();
          return;
        }

        // Ringtone requests go ahead only when isCellularUnavailable returns true. The
        // context menu applies the same test before offering the ringtone item.
        if (!isCellularUnavailable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }

        // The service receives the track, the playlist folder and the RingtoneManager type; its
        // RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.belrelix.smhakem.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.belrelix.smhakem.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.belrelix.smhakem.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);

      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  private void setTimeCurrent(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  private void setTimeTotal(String text) {
    if (timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(text);
    }
  }

  private void updatePlaybackUi() {

    // The seek bar is looked up again on every call, because onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The bar is enabled only while the service holds this screen's list; otherwise it is
      // disabled and nothing else here changes.
      if ((audioService != null) && isPlaylistActive()) {
        seekBar.setEnabled(true);
        // The bar's maximum is the track duration in the same units as the positions sent to
        // seekTo.
        if (audioService.hasTrack()) {

          seekBar.setMax(audioService.getDuration());

          // The title is written only when the view field is null, which playTrack and onStop
          // arrange, so this call does not overwrite status or error text.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int position = audioService.getCurrentPosition();
          String timeString;
          // -1 means the position is unknown and shows as "0:00"; the duration below follows the
          // same rule.
          if (position != -1) {
            seekBar.setProgress(position);
            timeString = TimeFormat.format(position);
          } else {
            seekBar.setProgress(0);
            timeString = "0:00";
          }
          setTimeCurrent(timeString);
          position = audioService.getDuration();
          if (position != -1) {
            timeString = TimeFormat.format(position);
          } else {
            timeString = "0:00";
          }
          setTimeTotal(timeString);

          // While playing, progressRunnable updates the bar each second and posts itself again.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // A new listener is set on each call. Only drags by the user seek the service, and only
        // while this list is active; progress set by code is ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if ((fromUser) && (audioService != null)) {
              if (isPlaylistActive()) {
                audioService.seekTo(progress);
              }
              setTimeCurrent(TimeFormat.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        // Passes the service's playing flag, which updatePlayPauseButtons also ANDs with
        // isPlaylistActive.
        updatePlayPauseButtons(audioService.isPlaying());

      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  private void savePlaylist() {

    // The manager reads the list from its static slot, so setCurrentPlaylist must come before the
    // SAVE intent is sent.
    Intent intent = new Intent("com.belrelix.smhakem.Audio173355.PlaylistManager.action.SAVE", null,
        this, Audio173355_PlaylistManager.class);
    intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.FILENAME", "Audio173355_playlist.json");
    Audio173355_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  // Starts a new cache sync, so the rows follow the cache.
  private void startCacheSync() {
    if (cacheSyncTask != null) {
      // cancel(true) may interrupt the running task; its loop checks isCancelled on each track and
      // stops early.
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    // doInBackground reads the activity through this field, so it is set before execute.
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {

      // The binder is unwrapped through ServiceBinder.serviceRef to reach the service object in
      // this process.
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      // select comes before mergeFile so this screen's file is merged into the chosen shared file;
      // only then does the first sync run against it.
      cacheService.select("audio_cache.dat");
      cacheService.mergeFile("Audio173355_cache.dat");
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Called when the connection is lost without an unbind; onStart binds again only while
      // cacheBound is false.
      cacheBound = false;
      serviceConnectionHolder = null;
    }
  };

  private final ServiceConnection playlistConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {

      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      // Now that a service exists, the seek bar and buttons can show its state; a paused service
      // also starts the blinking time.
      updatePlaybackUi();
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        startProgressBlink();
      }

      if (playlist != null && audioService != null) {
        Playlist svcPlaylist = audioService.getPlaylist();
        // A service with no list, or an empty one, takes the screen's list with its resume
        // position cleared and auto-resume off.
        if (svcPlaylist == null || svcPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);
        } else if (playlist.isSamePlaylist(svcPlaylist)) {
          // Same playlist, so use the service's version by default.
          playlist = svcPlaylist;
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);
          TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(svcPlaylist);
          }
        }
        // Unlike refreshPlaylistAdapter, this path plays the requested track without first
        // checking whether the service is stopped or paused; a requested track wins over
        // autoPlayPending.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // The icons follow the saved preferences rather than either playlist's fields.
      updateShuffleIcon(getSavedShuffleMode());
      updateRepeatIcon(getSavedRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  private BlinkController progressBlinker = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      // Each run shows the time if progressTicking is true and hides it otherwise, then flips the
      // flag, so successive runs make the time blink.
      if (timeCurrentView != null) {
        int visibility = View.INVISIBLE;
        if (progressTicking) {
          visibility = View.VISIBLE;
          timeCurrentView.setVisibility(visibility);
        } else {
          visibility = View.INVISIBLE;
          timeCurrentView.setVisibility(visibility);
        }
        progressTicking = !progressTicking;
      }
    }
  });

  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {

          // A position of -1 is passed to the seek bar, which clamps it to 0, and the time reads
          // "0:00".
          int timeMsecs = audioService.getCurrentPosition();
          if (timeMsecs != -1) {
            seekBar.setProgress(timeMsecs);
            setTimeCurrent(TimeFormat.format(timeMsecs));
          } else {
            seekBar.setProgress(timeMsecs);
            setTimeCurrent("0:00");
          }

          // Only a playing service keeps the one-second cycle going; pausing or stopping ends it
          // until updatePlaybackUi posts it again.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  /**
   * Chooses what the next blink does: true shows the time, false hides it.
   */
  private boolean progressTicking = false;
  /**
   * Built with no looper argument, so it posts to the thread that creates the activity, where
   * showTrackInfo and the lookup runnables change dialogs.
   */
  private final Handler handler = new Handler();
  /**
   * Rotation of the default display, stored in onCreate.
   */
  private int lastRotation = -1;

  private void startRefreshSpinner() {
    // Before the menu exists the start is remembered instead, and onCreateOptionsMenu replays it.
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      progressStartPending = false;
    } else {
      progressStartPending = true;
    }
  }

  private void stopRefreshSpinner() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, null);
    }
    // Stopping also drops any start that was still waiting for the menu.
    progressStartPending = false;
  }

  @Override
  public final void onItemClick(int position) {

    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position >= 0) {

      playTrack(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();

    }
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {

    // The group id names the action and the item id carries the row, which onContextItemSelected
    // reads back: group 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid position
    // adds nothing.
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(6 /* GROUP */, position, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs isCellularUnavailable to return true, the same test
        // setAsRingtone repeats.
        if (ringtoneAllowed && isCellularUnavailable()) {
          menu.add(1 /* GROUP */, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
          menu.add(2 /* GROUP */, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
          menu.add(3 /* GROUP */, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
          menu.add(4 /* GROUP */, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio173355_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent class names come from the activity_000_classes string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    switch (requestCode) {
      // 50 is the request code used by requestWriteSettingsPermission. If writing is still not
      // allowed the request is dropped; otherwise it goes on to the storage permission step with
      // the stored kind and row.
      case 50:
        if (!canWriteSettings()) {
          pendingPermissionType = -1;
          pendingTrackIndex = -1;
        } else if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {

          checkStoragePermissionThenSet(pendingPermissionType, pendingTrackIndex);

        }
        break;

      default:
        break;
    }

    // super runs after this switch for every request code, including 50.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {

    if (view != null) {
      int id = view.getId();

      if (id == R.id.play) {
        // Play hands the service this screen's list and starts its current row, or row 0 without a
        // list, with player type 0.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          playIntent.putExtra("com.belrelix.smhakem.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.belrelix.smhakem.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }

      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }

      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }

      } else if (id == R.id.prev) {
        // When the service holds this list, previous and next are sent to it; otherwise only this
        // list's cursor moves and the rows are redrawn, with no playback started.
        if (isPlaylistActive()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prevIntent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }

      } else if (id == R.id.next) {
        if (isPlaylistActive()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }

      } else if (id == R.id.indicator_shuffle) {
        // The toggle reads the saved mode rather than the list's field, so the toolbar button and
        // the menu stay in step with the stored preference.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }

      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        // Each press moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF.
        switch (mode) {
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

      }
    }

  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {

    boolean success = true;
    boolean trackEvent = false;
    // onCreateItemContextMenu stored the row in the item id, so the position is read back from it;
    // -1 goes to super untouched.
    int position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
        case 4 /* GROUP */ : {

          if (shareAllowed) {
            int messageId = 0;
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                // Uses describeTrack's text, or the default listening text when that is empty, and
                // sends it as plain text through ACTION_SEND.
                String metadata = describeTrack(audioItem);

                if (metadata.length() == 0) {
                  metadata = getString(R.string.listening_to, AppUtils.getDisplayName(this, defaultColor));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, metadata);
              } else {
                messageId = R.string.error_could_not_get_selected_item;
              }
            } else {
              messageId = R.string.error_no_playlist;
            }

            if (intent != null) {
              startActivity(intent);
            } else if (messageId != 0) {
              Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

        // Groups 14 and 15 both just play the row.
        case 14 /* GROUP */:
        case 15 /* GROUP */: {
          playTrack(position);
          trackEvent = true;
        }
        break;

        case 1 /* GROUP */: {
          if (ringtoneAllowed) {
            // Each sound kind first needs the write-settings grant and then storage permission;
            // the kind, 1, 2 or 3, travels through both steps and is turned into a RingtoneManager
            // type only at the end.
            if (canWriteSettings()) {
              checkStoragePermissionThenSet(1, position);
            } else {
              requestWriteSettingsPermission(1, position);
            }
          }
        }
        break;

        case 2 /* GROUP */: {
          if (notificationAllowed) {
            if (canWriteSettings()) {
              checkStoragePermissionThenSet(2, position);
            } else {
              requestWriteSettingsPermission(2, position);
            }
          }
        }
        break;

        case 3 /* GROUP */: {
          if (alarmAllowed) {
            if (canWriteSettings()) {
              checkStoragePermissionThenSet(3, position);
            } else {
              requestWriteSettingsPermission(3, position);
            }
          }
        }
        break;

        case 6 /* GROUP */: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              // The info request stores the item and opens the progress dialog; onPrepareDialog
              // for that dialog starts the actual lookup.
              audioItem.type.isLive();
              pendingInfoItem = audioItem;
              showDialog(3 /* ID */);
            }
          }
        }
        break;

        case 11 /* GROUP */: {
          // Download the track and start playing it once it is cached
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            // Only downloadable, non-live items can be downloaded and played.
            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
              // Each PendingIntent gets its own request code from IdGenerator, so a new one does
              // not replace an earlier one for another track.
              int requestCode = IdGenerator.next();
              Playlist currentPlaylist = playlist;
              String title = audioItem.title;
              Intent playIntent = new Intent("com.belrelix.smhakem.audio.action.PLAY", null, this,
                  AudioService.class);
              playIntent.putExtra("com.belrelix.smhakem.extra.TRACK_INDEX", position);
              playIntent.putExtra("com.belrelix.smhakem.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null) {
                playIntent.putExtra("com.belrelix.smhakem.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playIntent.putExtra("com.belrelix.smhakem.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio173355_PlaylistManager.getPrefix());
              if ((title != null) && !title.isEmpty()) {
                playIntent.putExtra("com.belrelix.smhakem.extra.TITLE", title);
              }
              // The play intent carries a PendingIntent for this screen's playlist load intent,
              // built from the same JSON file name.
              Intent loadIntent = Audio173355_PlaylistManager.createLoadIntent(this, "Audio173355_playlist.json");
              playIntent.putExtra("com.belrelix.smhakem.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
              PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (playPendingIntent != null) {
                // With a bound cache service the download is asked for directly; otherwise a
                // DOWNLOAD intent starts the cache service with the same autoplay PendingIntent.
                if (cacheService != null) {
                  cacheService.download(audioItem.url, false, true, playPendingIntent);
                } else {
                  Intent downloadIntent = new Intent("com.belrelix.smhakem.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.belrelix.smhakem.extra.FROM_URI", audioItem.url);
                  downloadIntent.putExtra("com.belrelix.smhakem.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.belrelix.smhakem.extra.AUTOPLAY_INTENT", playPendingIntent);
                  startService(downloadIntent);
                }
                trackEvent = true;
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
        }
        break;

        case 12 /* GROUP */: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
              // Downloads the file without autoplay, directly or through a DOWNLOAD intent with
              // AUTOPLAY false when the cache service is not bound.
              if (cacheService != null) {
                cacheService.downloadFile(audioItem.url);
              } else {
                Intent downloadIntent = new Intent("com.belrelix.smhakem.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.belrelix.smhakem.extra.FROM_URI", audioItem.url);
                downloadIntent.putExtra("com.belrelix.smhakem.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
            }
          }
        }
        break;

        case 13 /* GROUP */: {
          // Cancelling needs the bound cache service; without it nothing happens.
          if ((playlist != null) && (cacheService != null)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.url);
            }
          }
        }
        break;

        case 16 /* GROUP */: {
          // Pause and stop act only on the row the service is playing from this screen's list, and
          // both clear the resume position and auto-resume first.
          if ((audioService != null) && (playlist != null)
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
        }
        break;

        case 17 /* GROUP */: {
          if ((audioService != null) && (playlist != null)
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
        }
        break;

        case 18 /* GROUP */: {
          // Restart the track from the beginning
          if ((audioService != null) && (playlist != null)) {
            boolean changed = false;
            // The playing row is sought to 0 in the service and its saved progress is reset; any
            // other row only has its saved progress reset, which needs the cache service. Rows are
            // redrawn only when something changed.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.resumePosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress2(playlist.urlAt(position), 0);
              }
              changed = true;
            } else if (cacheService != null) {
              cacheService.setProgress2(playlist.urlAt(position), 0);
              changed = true;
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
        break;

        case 19 /* GROUP */: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              // Deletes directly when bound, or through a DELETE intent to the cache service
              // otherwise.
              if (cacheService != null) {
                cacheService.deleteCachedFile(audioItem.url);
              } else {
                Intent deleteIntent = new Intent("com.belrelix.smhakem.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.belrelix.smhakem.extra.FROM_URI", audioItem.url);
                startService(deleteIntent);
              }
            }
          }
        }
        break;

        default:
          // Groups not handled here, and items with id -1, go to the superclass, whose answer is
          // returned.
          success = super.onContextItemSelected(item);
          break;
      }

      if (trackEvent) {
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else {
      success = super.onContextItemSelected(item);
    }

    return success;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio173355_activity_title);

    // The controls are inflated from the stub before any lookup below, since the play, pause and
    // other control buttons live in that layout.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated view keeps the id from its own layout, which onToolbarSwatchReady
      // later finds as music_controls.
      controlsStub.setInflatedId(View.NO_ID);
      View v = controlsStub.inflate();
      if (v == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton btn = (ImageButton) findViewById(R.id.prev);
    if (btn != null) {
      btn.setOnClickListener(this);
    }
    btn = (ImageButton) findViewById(R.id.next);
    if (btn != null) {
      btn.setOnClickListener(this);
    }
    btn = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (btn != null) {
      btn.setOnClickListener(this);
    }
    btn = (ImageButton) findViewById(R.id.indicator_repeat);
    if (btn != null) {
      btn.setOnClickListener(this);
    }

    // The recycler and its layout manager must exist before refreshPlaylistAdapter runs in the
    // static-list branch below.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean needsInfoDidgeridoo = false;
    // The default color is filled in once, when the sentinel 0xFFFFFFFF is still there.
    if (defaultColor == 0xFFFFFFFF) {
      int color = AppUtils.getDefaultValue(this);
      defaultColor = color;
    }

    // These keys mirror those written in onSaveInstanceState; a restored title is written straight
    // into the view.
    if (savedInstanceState != null) {
      showingTrackInfo = (savedInstanceState.getBoolean("ShowingTrackInfo"));
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingInfoItem != null) {
        // A track whose info was loading makes the playlist load below accept a saved copy of any
        // age.
        needsInfoDidgeridoo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // Only the row to play is read here; autoPlayPending is cleared just below, so only an
      // explicit row starts playback from an intent.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // If the manager is already loading, no new request is sent. The expandable flag is computed
    // only on a fresh start, because a recreated screen restored it, and the spinner runs again if
    // an expansion is under way.
    if (Audio173355_PlaylistManager.isLoading(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio173355_track_types,
            R.array.Audio173355_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio173355_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    } else {
      // Otherwise an expandable list is loaded from the saved JSON through the manager, while a
      // static list is built here from the resource arrays and shown at once.
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio173355_track_types,
          R.array.Audio173355_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Cached playlists up to one day old are accepted; 0, while track info is being restored,
        // accepts one of any age.
        long maxAge = DateUtils.DAY_IN_MILLIS;
        if (showingTrackInfo || needsInfoDidgeridoo) {
          maxAge = 0;
        }
        loadPlaylistService(maxAge);
      } else {

        String className = getClass().getName();

        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        String audioFolder = "Audio173355/playlist_589986_576382_173355";

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = audioFolder;
        expander = expander.addTracks(this,
            R.array.Audio173355_track_files,
            R.array.Audio173355_track_titles,
            R.array.Audio173355_track_descriptions,
            R.array.Audio173355_track_types
        );
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = repeatMode;
        expander.id = className;

        playlist = expander.build();

        refreshPlaylistAdapter();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // 0xFFFFFFFF makes applyThemeColors take its colors from the toolbar theme until
    // onToolbarSwatchReady supplies one.
    applyThemeColors(0xFFFFFFFF);

  }


  @Override
  protected Dialog onCreateDialog(int id) {

    Dialog dialog = null;
    switch (id) {
      // Dialog 2 shows track info; both OK and cancel clear showingTrackInfo, so it is not
      // reopened after recreation.
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = (new AlertDialog.Builder(this))
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;

      // Dialog 3 is the indeterminate progress shown during a lookup; cancelling it stops the task
      // and removes the dialog only while a task is running.
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingInfoItem = null;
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

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    // Hide the share button if disabled
    if (!shareMenuEnabled) {
      menu.removeItem(R.id.share);
    } else {
      // The share item always appears as a toolbar action with the share icon.
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }

    // The refresh item is kept only when needRefreshAction is set, and a spinner start requested
    // before the menu existed is applied now.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressStartPending) {
        startRefreshSpinner();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    boolean result = super.onCreateOptionsMenu(menuInflater, menu, false);

    return result;
  }


  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {

    // Cancels any running lookup and drops the pending item and the service reference; the
    // bindings themselves were already released in onStop.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean success = true;
    switch (item.getItemId()) {

      case R.id.repeat_mode_all: {
        // The repeat items need a playlist; without one success is false and the superclass gets
        // the item.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          success = false;
        }
      }
      break;

      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          success = false;
        }
      }
      break;

      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          success = false;
        }
      }
      break;

      case R.id.shuffle_mode_off: {
        // Shuffle items set success to false after changing the mode, so the superclass still sees
        // them and its answer is returned.
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        success = false;
      }
      break;

      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        success = false;
      }
      break;

      case R.id.refresh: {
        // The scroll position is saved before expansion replaces the list, so
        // refreshPlaylistAdapter can scroll back to it.
        savePlaylistPosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();

      }
      break;

      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

      }
      break;

      case R.id.share: {
        String metadata = "";
        // The service's now-playing text is preferred, unless it is empty or the no_track string,
        // followed by the URL for a remote track. Without a loaded track, the screen list's
        // current item is described instead.
        if ((audioService != null) && audioService.hasTrack()) {

          String titleText = audioService.getNowPlayingText();
          if ((titleText != null) && (titleText.length() > 0) &&
              (!titleText.equals(getString(R.string.no_track)))) {

            metadata = getString(R.string.listening_to, titleText);
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null) {
            boolean mediaInfoAvailable = audioItem.isRemote();
            if (mediaInfoAvailable) {
              if (metadata.length() > 0) {
                metadata += " ";
              }
              metadata += audioItem.url;
            }
          }

        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          AudioItem audioItem = playlist.getCurrentItem();
          metadata = describeTrack(audioItem);
        }

        // Default message
        if (metadata.length() == 0) {
          metadata = getString(R.string.listening_to, AppUtils.getDisplayName(this, defaultColor));
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, metadata);
        startActivity(shareIntent);
      }
      break;

      case R.id.stop: {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      }
      break;

      default:
        success = false;
        break;
    }

    if (!success) {
      if (super.onOptionsItemSelected(item)) {
        success = true;
      }
    }

    return success;
  }

  @Override
  protected void onPause() {

    super.onPause();
    // The row position and playback state are written every time the screen leaves the foreground.
    savePlaylistPosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2 /* ID */) {
      // Dialog 2 is filled only while showingTrackInfo is set. Each of the five rows shows its
      // heading, line and text only for a non-empty value, and an empty title becomes
      // track_has_no_title.
      if ((showingTrackInfo) && (trackInfoView != null)) {

        final ScrollView scroll;
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          String title;
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            title = trackInfoTitle;
          } else {
            title = getString(R.string.track_has_no_title);
          }
          textView.setText(title);
        }

        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.VISIBLE);
          }
          if (artistLineView != null) {
            artistLineView.setVisibility(View.VISIBLE);
          }
          if (artistTextView != null) {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.GONE);
          }
          if (artistLineView != null) {
            artistLineView.setVisibility(View.GONE);
          }
          if (artistTextView != null) {
            artistTextView.setVisibility(View.GONE);
          }
        }

        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.VISIBLE);
          }
          if (albumLineView != null) {
            albumLineView.setVisibility(View.VISIBLE);
          }
          if (albumTextView != null) {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.GONE);
          }
          if (albumLineView != null) {
            albumLineView.setVisibility(View.GONE);
          }
          if (albumTextView != null) {
            albumTextView.setVisibility(View.GONE);
          }
        }

        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.VISIBLE);
          }
          if (yearLineView != null) {
            yearLineView.setVisibility(View.VISIBLE);
          }
          if (yearTextView != null) {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.GONE);
          }
          if (yearLineView != null) {
            yearLineView.setVisibility(View.GONE);
          }
          if (yearTextView != null) {
            yearTextView.setVisibility(View.GONE);
          }
        }

        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.VISIBLE);
          }
          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.VISIBLE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.GONE);
          }
          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.GONE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setVisibility(View.GONE);
          }
        }

        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.VISIBLE);
          }
          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(View.VISIBLE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);
            scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
              // The scroll is posted so it runs after the text has been laid out; scrolling at
              // once could be clamped to the old, shorter content.
              scroll.post(new Runnable() {
                @Override
                public final void run() {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }

        } else {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.GONE);
          }
          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(View.GONE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Dialog 3 starts the lookup for pendingInfoItem; a null item posts the error runnable
      // instead.
      final AudioItem item = pendingInfoItem;

      if (item != null) {
        // Live items use MetadataFetchTask on the URL when isNewHtml accepts it; otherwise the
        // info dialog opens at once with the empty server data.
        if (item.type.isLive()) {
          String html = item.url;
          if (isNewHtml(html)) {
            pendingInfoItem = item;

            MetadataFetchTask.LookupListener shoutcastListener = new Audio173355LookupListener(this, item);
            MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastListener);
            infoTask = shoutcastTask;
            shoutcastTask.execute(new String[]{item.url});
            return;
          }

          showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }

        pendingInfoItem = item;
        InfoCallback metadataListener = new Audio173355TrackInfoReceiver(this, item);

        // Asset items are read through a file descriptor. For folder "f" and file "a.mp3" the path
        // is "f/a.mp3", and a null or empty folder leaves "a.mp3".
        if (item.isAsset()) {
          AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
          infoTask = assetTask;
          try {
            String uri = item.url;
            String folder = playlist.folder;
            String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            infoTask = null;
            pendingInfoItem = null;
            if (handler != null) {
              handler.post(new Audio173355TrackInfoFallbackRunnable(this, item));
            }
            return;
          }
        }

        // Other items are read through MetadataStreamTask using their URL.
        MetadataStreamTask urlTask = new MetadataStreamTask(metadataListener);
        infoTask = urlTask;
        urlTask.execute(new String[]{item.url});
      } else {
        if (handler != null) {
          handler.post(new Audio173355TrackInfoErrorRunnable(this));
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu shuffleMode = shuffleMenu.getSubMenu();
      if (shuffleMode != null) {
        // Checks the submenu item that matches the saved shuffle mode; any mode other than
        // SEQUENTIAL checks shuffle_mode_on.
        MenuItem item = shuffleMode.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu shuffleMode = repeatMenu.getSubMenu();
      if (shuffleMode != null) {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        // Repeat OFF is the default choice; ONE_TRACK and ALL_TRACKS pick their own items.
        int resId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            resId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            resId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem item = shuffleMode.findItem(resId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }


    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    // Request codes are the context-menu ringtone kinds 1, 2 and 3. Kind 3 maps to the alarm
    // type, the same mapping checkStoragePermissionThenSet uses when the permission is already held.
    switch (requestCode) {
      case 1: {
        // An empty grantResults array means the request was interrupted, and it is treated like a
        // refusal.
        if ((grantResults.length > 0)) {
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          }
        }
      }
      break;

      case 2: {
        if ((grantResults.length > 0)) {
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          }
        }
      }
      break;

      case 3: {
        if ((grantResults.length > 0)) {
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          }
        }
      }
      break;

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      break;
    }

    // The waiting request is cleared after any result, including codes handed to the superclass.
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {

    super.onRestart();
    // Only expandable lists are refreshed on return: an EXPANDED status expands again, and SAVED
    // loads a copy up to one day old.
    if (playlistExpandable) {

      AdLoader.refresh();

      PlaylistStatus status = Audio173355_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAge = DateUtils.DAY_IN_MILLIS;
        loadPlaylistService(maxAge);
      }

    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a configuration change is retaining this instance; onPause clears the mark.
    retainingInstance = true;
    Object customResources = super.onRetainCustomNonConfigurationInstance();
    return customResources;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {

    super.onSaveInstanceState(outState);
    if (pendingInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll is read from the live view only while the info dialog is showing; otherwise the
    // last stored value is not saved.
    if ((showingTrackInfo) && (trackInfoView != null)) {
      View scroll = trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null) {
        trackInfoScrollY = scroll.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);

  }

  @Override
  protected void onStart() {

    super.onStart();

    // The player type is read again on each start.
    playerType = PodcastPreferences.getPlayerType(this);

    // bindingPending stops a second bind from being issued while the first has not connected yet.
    if (!serviceBound) {

      if (!bindingPending) {
        bindingPending = true;
        Intent startIntent = new Intent("com.belrelix.smhakem.audio.action.START", null, this, AudioService.class);
        startIntent.putExtra("com.belrelix.smhakem.extra.PLAYER_TYPE", 0);
        // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and player
        // type 0 ride on the bind intent.
        bindService(startIntent, playlistConnection, Context.BIND_AUTO_CREATE);
      }
    }
    if (!cacheBound) {
      // bindService returns whether the binding was made, so a failed bind leaves cacheBound false
      // and onStop will not unbind.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null; onStop unregisters and clears all
    // four, so every start registers fresh ones.
    if (audioServiceReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.belrelix.smhakem.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.belrelix.smhakem.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.belrelix.smhakem.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.belrelix.smhakem.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.belrelix.smhakem.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
      }
    }

    // STATUS_CHANGE is left out: the sync task's own status writes send it.
    if (audioCacheServiceReceiver == null) {
      IntentFilter cacheFilter = new IntentFilter("com.belrelix.smhakem.AudioCache.broadcast.LOADED");
      cacheFilter.addAction("com.belrelix.smhakem.AudioCache.broadcast.DOWNLOADING");
      cacheFilter.addAction("com.belrelix.smhakem.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.belrelix.smhakem.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("com.belrelix.smhakem.AudioCache.broadcast.CANCELLED");
      cacheFilter.addAction("com.belrelix.smhakem.AudioCache.broadcast.ERROR");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
    }

    if (setRingtoneReceiver == null) {
      IntentFilter setRingtoneFilter = new IntentFilter("com.belrelix.smhakem.SetRingtoneService.RINGTONE_SET");
      setRingtoneFilter.addAction("com.belrelix.smhakem.SetRingtoneService.ERROR");
      setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new Audio173355.SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter(
          "com.belrelix.smhakem.Audio173355.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.belrelix.smhakem.Audio173355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.belrelix.smhakem.Audio173355.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.belrelix.smhakem.Audio173355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.belrelix.smhakem.Audio173355.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new Audio173355.PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
      }
    }

    // The service may not be connected yet, in which case the seek bar stays disabled until
    // onServiceConnected calls this again.
    updatePlaybackUi();
  }

  @Override
  protected void onStop() {

    super.onStop();

    // An expandable list is saved on stop unless the manager is already saving.
    if (playlistExpandable) {
      if (!Audio173355_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }

    // The sync is cancelled before the cache service is unbound, since its background loop calls
    // that service.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    stopProgressBlink();

    // Unbinds even when only a bind was pending, then clears both flags so onStart binds again.
    if (serviceBound || bindingPending) {
      unbindService(playlistConnection);
      serviceBound = false;
      bindingPending = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (audioCacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Dropping the cached views makes the next updatePlaybackUi look them up again and rewrite the
    // title.
    trackTitleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }

  @Override
  protected void onToolbarSwatchReady(int windowColor, int newIconColor) {

    // -1 means no window color, so the controls keep their background and only the icon colors
    // change.
    if (windowColor != -1) {
      swatchColor = windowColor;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(swatchColor);
      }
    }

    applyThemeColors(newIconColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    public SetRingtoneReceiver() {
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

      String action = intent.getAction();
      if ("com.belrelix.smhakem.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("com.belrelix.smhakem.SetRingtoneService.ERROR".equals(action)) {

      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    public PlaylistManagerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      boolean loaded = "com.belrelix.smhakem.Audio173355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean updateService = true;

      // updateService is decided against the list held before this load: it stays true only when a
      // service exists and holds no list or the same playlist.
      if (loaded) {
        if ((audioService == null)
            || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist loadedPlaylist = Audio173355_PlaylistManager.getCurrentPlaylist();
        // The loaded list takes the saved modes, is reconciled with the service, shown, and saved
        // back through the manager.
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateShuffleIcon(getSavedShuffleMode());
          updateRepeatIcon(getSavedRepeatMode());
          savePlaylist();
          // updateService true implies audioService is non-null, so the service is updated only
          // when it held no list or this list.
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          updatePlaybackUi();
          // A paused service on this list starts the blinking time again.
          if ((audioService != null) && isPlaylistActive()
              && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startProgressBlink();
          }
        }

      } else if ("com.belrelix.smhakem.Audio173355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

        // No saved list could be used, so the list is rebuilt from its resources.
        expandPlaylist();

      } else if ("com.belrelix.smhakem.Audio173355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        // Same handling as a load, except the list is not saved again and the spinner stops
        // whether or not a list arrived.
        if ((audioService == null)
            || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist expandedPlaylist = Audio173355_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateShuffleIcon(getSavedShuffleMode());
          updateRepeatIcon(getSavedRepeatMode());
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }
        stopRefreshSpinner();

      } else if ("com.belrelix.smhakem.Audio173355.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.belrelix.smhakem.Audio173355.PlaylistManager.broadcast.ERROR".equals(action)) {

        String status = intent.getStringExtra("com.belrelix.smhakem.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws on a status that is not a PlaylistStatus constant; only ERROR_EXPANDING
          // changes anything, stopping the spinner.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    public AudioServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      // Broadcasts about another screen's list are ignored while the service does not hold this
      // list.
      if (!isPlaylistActive()) {
        return;
      }

      if ("com.belrelix.smhakem.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.belrelix.smhakem.extra.STATE");
        intent.getIntExtra("com.belrelix.smhakem.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
        switch (playerState) {
          // Preparing shows the new title, the pause button and a zeroed bar.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            stopProgressBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeCurrent("0:00");

            break;

          case Stopped:
            // The bar is looked up here in case updatePlaybackUi has not set it yet.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeCurrent("0:00");

            updatePlayPauseButtons(false);
            stopProgressBlink();
            // A stopped player blanks the title unless it already reads no_track.
            if ((statusText != null)
                && (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }

            break;

          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopProgressBlink();

            break;

          // Paused keeps the bar where it was and blinks the time.
          case Paused:
            updatePlayPauseButtons(false);
            startProgressBlink();

            break;

          default:
            break;
        }

        // Every state change redraws the rows and restarts the cache sync, so each row's playing,
        // paused or stopped status follows the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        startCacheSync();

      } else if ("com.belrelix.smhakem.broadcast.POSITION_CHANGED".equals(action)) {

        if (seekBar != null) {
          int time = intent.getIntExtra("com.belrelix.smhakem.extra.SEEK_POSITION", 0);
          seekBar.setProgress(time);
          setTimeCurrent(TimeFormat.format(time));
        }

      } else if ("com.belrelix.smhakem.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {


        String text = intent.getStringExtra("com.belrelix.smhakem.extra.NOW_PLAYING_TEXT");

        // An empty text shows no_track; while the service is stopped, a title other than no_track
        // is blanked rather than replaced.
        if ((text == null) || (text.length() == 0)) {
          text = getString(R.string.no_track);
        } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
          boolean currentTarget = (statusText != null) &&
              (!statusText.equals(getString(R.string.no_track)));
          if (currentTarget) {
            text = "";
          }
        }
        setTrackTitle(text);

      } else if ("com.belrelix.smhakem.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.belrelix.smhakem.broadcast.ERROR".equals(action)) {

        String message = intent.getStringExtra("com.belrelix.smhakem.extra.ERROR_MESSAGE");
        if (message != null) {
          // A service error message replaces the title.
          setTrackTitle(message);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    public AudioCacheServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // The service changed a record, so the rows are redrawn before the sync checks the files.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      startCacheSync();
    }

  }


  /**
   * Walks this screen's list in the background, bringing each track's cache record in line with
   * the files on disk and with what the service plays. It returns whether anything changed, and
   * onPostExecute redraws the rows only then.
   */
  final class CacheSyncTask extends AsyncTask {

    Audio173355 activity;

    @Override
    protected final Object doInBackground(Object[] params) {

      boolean changed = false;

      if ((activity.playlist != null) && (activity.cacheService != null)) {

        // With caching disabled every file counts as missing, so saved records are unmarked and
        // DOWNLOADED ones go back to NONE.
        boolean cachingEnabled = CachePreferences.isCacheEnabled();
        // QUEUED records start downloading only when this flag is set.
        boolean autoDownload = CachePreferences.isWifiOnly();
        if (activity.audioService != null) {

          boolean tracksKept = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another list, no row counts as current: the checks below use
          // isCurrent only together with tracksKept.
          AudioItem currentTrack = tracksKept ?
              activity.audioService.getCurrentItem() : AudioItem.empty();

          int trackCount = activity.playlist.size();
          for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {

              String path = item.url;
              boolean isCurrent = item.matches(currentTrack);

              // Clear cache items that are broken, missing, etc.
              if (activity.cacheService.isDownloaded(path)) {
                CacheItem itemStatus = activity.cacheService.getItem(path);

                if (itemStatus.saved) {
                  if (!(cachingEnabled && activity.cacheFileExists(path))) {
                    activity.cacheService.setDownloaded(path, false);
                    changed = true;
                  }
                } else if (itemStatus.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cachingEnabled && activity.cacheFileExists(path)) {
                    activity.cacheService.setDownloaded(path, true);
                  } else {
                    activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState cacheState = itemStatus.state;
                // A QUEUED, downloadable, non-live track starts downloading; a PLAYING or
                // STREAMING record for any row other than the current one becomes STOPPED.
                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                  if (item.isDownloadable() && !item.type.isLive()) {
                    activity.cacheService.downloadFile(item.url);
                  }
                } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                    (cacheState == CacheItem.CacheState.STREAMING)) && ((!tracksKept) || (!isCurrent))) {
                  activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // For example, if the service is paused on row 2 of this list, row 2 becomes PAUSED,
              // while a row 5 still marked STREAMING was set to STOPPED above.
              if (tracksKept && isCurrent) {

                // Always show the track that was playing when
                // the list changed as "Playing", "Streaming", etc, so it
                // can resume if requested.

                CacheItem.CacheState setState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    // Streaming or downloading.
                    setState = CacheItem.CacheState.STREAMING;
                  } else {
                    // Playing downloaded track.
                    setState = CacheItem.CacheState.PLAYING;
                  }
                } else if (activity.audioService.isPaused()) {
                  setState = CacheItem.CacheState.PAUSED;
                } else {
                  // A service neither playing nor paused leaves the current row's record as it is.
                  continue;
                }
                activity.cacheService.setStatus(path, setState);
                changed = true;
              }
            }
          }

        } else {
          // Without a service only the file checks run; no play state changes and no automatic
          // downloads happen.
          int trackCount = activity.playlist.size();
          for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              String path = item.url;

              if (activity.cacheService.isDownloaded(path)) {
                CacheItem itemStatus = activity.cacheService.getItem(path);

                if (itemStatus.saved) {
                  if (cachingEnabled && activity.cacheFileExists(path)) {
                    continue;
                  }
                  activity.cacheService.setDownloaded(path, false);
                } else {
                  if (itemStatus.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cachingEnabled && activity.cacheFileExists(path)) {
                    activity.cacheService.setDownloaded(path, true);
                  } else {
                    activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }

      }

      // Returned as a Boolean, which onPostExecute casts back.
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object resultValue) {
      Boolean result = (Boolean) resultValue;

      // Rows are redrawn only when the task was not cancelled, something changed and the list view
      // still exists.
      if ((!isCancelled()) && (result.booleanValue()) && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

}
