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
import android.graphics.drawable.Drawable;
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
 * ----------------------------------------------------------
 * CLASSES
 */

public class Audio211715 extends AndromoActivity
		implements View.OnClickListener,
		           TrackListAdapter.ItemClickListener,
		           TrackListAdapter.ItemContextListener {

	// Static flag that specifies whether or not functions should be enabled.
	private static boolean enableFlag = true;

	// Variables used by the default implementation of isParentReachable()
	private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();

	// Sent by AudioService to notify its clients of changes to playback state and other service state.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the AudioService is playing the same playlist as
			// this screen, so a second audio screen never updates this one's controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.belrelix.smhakem.broadcast.STATE_CHANGED".equals(action)) {
				String strState = intent.getStringExtra("com.belrelix.smhakem.extra.STATE");
				intent.getIntExtra("com.belrelix.smhakem.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a state name that is not a
				// PlaybackState constant, and NullPointerException if the extra is absent.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// The title is only cleared when it is not already the "no track" text, so
					// that placeholder stays visible after a stop.
					case Stopped:
						resetSeekBar();
						updatePlayButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						canRefreshSeekBar();
						refreshSeekBar();
						updatePlayButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;

					default:
						break;
				}
				// Rows show per-track playback state, so every state change redraws the whole
				// list, and the sync task writes the new state into the cache the rows show.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				refreshCacheState();
			} else if ("com.belrelix.smhakem.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.belrelix.smhakem.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				} else {
					// Without a seekbar, the position broadcast only updates nothing; the next
					// refreshSeekBar looks the view up again.
					checkSeekBar();
				}
			} else if ("com.belrelix.smhakem.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				canShowNowPlayingText();
				String nowPlaying = intent.getStringExtra("com.belrelix.smhakem.extra.NOW_PLAYING_TEXT");
				// An empty or missing now-playing text falls back to the "no track" placeholder.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					// While the service is stopped, a non-empty text is blanked unless the
					// placeholder is already shown, matching the Stopped case above.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.belrelix.smhakem.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.belrelix.smhakem.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.belrelix.smhakem.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Sent by SetRingtoneService when a sound is set or setting it failed.
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belrelix.smhakem.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			} else if ("com.belrelix.smhakem.SetRingtoneService.ERROR".equals(action)) {
				;
			}
		}
	}

	// PlaylistManagerReceiver --
	// Sent by the PlaylistManager when the playlist has been loaded, saved or expanded.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belrelix.smhakem.Audio211715.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: true when the service has no playlist
				// yet or already plays the old one, so the new copy is handed to the service
				// below.
				boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));

				// Remember the current repeat and shuffle modes. We will re-apply
				// these to the new playlist after we load it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio211715_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					// The loaded playlist takes the saved repeat and shuffle modes rather than
					// whatever it was stored with.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs before the view refresh so the new playlist's
					// current index follows the track the service is on.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// Only the loaded branch writes the playlist back; the expanded branch leaves
					// saving to the PlaylistManager.
					savePlaylistFile();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						// Playback restarts a track from its beginning after the playlist is
						// swapped.
						audioService.resumePosition = 0;
					}
					canRefreshSeekBar();
					refreshSeekBar();
					checkSeekBar();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					refreshCacheState();
				}
			} else if ("com.belrelix.smhakem.Audio211715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored copy could be used, so the playlist is rebuilt from the bundled track
				// arrays.
				expandPlaylist();
			} else if ("com.belrelix.smhakem.Audio211715.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));

				// Remember the current repeat and shuffle modes. We will re-apply
				// these to the new playlist after we load it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio211715_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshCacheState();
				}

				// The refresh animation stops even when no expanded playlist was delivered.
				stopRefreshAnimation();
			} else if ("com.belrelix.smhakem.Audio211715.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.belrelix.smhakem.Audio211715.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.belrelix.smhakem.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							// Only an expansion error ends the refresh animation; load and save
							// errors leave it as is.
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// AudioCacheServiceReceiver --
	// Sent by AudioCacheService when the state of the cache is updated.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Rows show each track's cache state, so the list is redrawn as well as synced.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			refreshCacheState();
		}
	}

	// Called when a playlist needs to be synchronized with the current cache.
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {

		// Store reference to object being operated on
		Audio211715 activity;

		// doInBackground --
		// Executed on background thread to do expensive operation.
		@Override
		protected final Object doInBackground(Object[] dummy) {
			boolean changes = false;
			// Without a playlist or a bound cache service there is nothing to compare, and the
			// task reports no changes.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean diskCacheEnabled = CachePreferences.isCacheEnabled();
				boolean isWifiOnly = CachePreferences.isWifiOnly();
				if (activity.audioService != null) {
					// Will match items that are currently playing/streaming/paused.
					boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() stands in so no item
					// here counts as now playing.
					AudioItem nowPlaying = (isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();
					// The loop checks isCancelled on every item so onStop can end a long sync
					// early.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fromUri = item.url;
						boolean nowPlayingThis = item.matches(nowPlaying);
						if (activity.audioCacheService.isDownloaded(fromUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
							if (cacheItem.saved) {
								// This item was saved on disk...
								if (!(diskCacheEnabled && activity.isCachedFileOnDisk(fromUri))) {
									// ...but now its file is missing.
									activity.audioCacheService.setDownloaded(fromUri, false);
									changes = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// This is a downloaded item...
								if (diskCacheEnabled && activity.isCachedFileOnDisk(fromUri)) {
									// ...is still good.
									activity.audioCacheService.setDownloaded(fromUri, true);
								} else {
									// ...used to be downloaded, but its file is deleted
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
								changes = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// In Wi-Fi-only mode, queued items are started here; live streams and
							// non-downloadable items are never started.
							if (isWifiOnly && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLive()) {
									activity.audioCacheService.downloadFile(item.url);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) && (!isPlaying || !nowPlayingThis)) {
								// This item is not playing/streaming anymore.
								activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
								changes = true;
							}
						}
						// The item the service is on gets its state from the service itself,
						// overriding the cache state set above.
						if (isPlaying && nowPlayingThis) {
							// This item is the one that is actually being played/streamed.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
								}
								changes = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
								changes = true;
							}
						}
					}
				} else {
					// Will ignore all items currently playing/streaming.
					int count = activity.playlist.size();
					// Without an AudioService, only saved and downloaded flags are checked;
					// playing states are left untouched.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fromUri = item.url;
						if (activity.audioCacheService.isDownloaded(fromUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
							if (cacheItem.saved) {
								// This item was saved on disk...
								if (!(diskCacheEnabled && activity.isCachedFileOnDisk(fromUri))) {
									// ...but now its file is missing.
									activity.audioCacheService.setDownloaded(fromUri, false);
									changes = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// This is a downloaded item...
								if (diskCacheEnabled && activity.isCachedFileOnDisk(fromUri)) {
									// ...is still good.
									activity.audioCacheService.setDownloaded(fromUri, true);
								} else {
									// ...used to be downloaded, but its file is deleted
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
								changes = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cache = activity.audioCacheService;
			}
			// The result is a Boolean so onPostExecute can decide whether to redraw the list.
			return changes;
		}

		// onCancelled --
		// Executed on UI thread if operation is cancelled.
		@Override
		protected final void onCancelled() {
			;
		}

		// onPostExecute --
		// Executed on UI thread when operation finishes.
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changes = (Boolean)result;
			// A cancelled task never redraws, since the activity may already be stopped.
			if (!isCancelled() && changes && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * ----------------------------------------------------------
	 * MEMBER VARIABLES
	 */

	// ActionBar color.
	private int toolbarColor;

	// Remember status from broadcast receiver.
	private String statusText;

	// Value passed to ShareText when no track text is available.
	int defaultColor = -1;

	// Variables used to get permission to save audio.
	private int pendingRequestType = -1;
	private int pendingRingtoneType = -1;

	// Service for playing audio.
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private AudioCacheInterface cacheStatusListener;

	// Type of player to use for playback.
	private PlayerType playerType = PlayerType.STREAM;

	// Toast message used to show mode changes.
	private Toast toast = null;

	// Colors used to highlight current state.
	private int highlightColor = 0xdfffffff;
	/**
	 * Both colors start the same; applyThemeColors replaces them from the theme.
	 */
	private int dimColor = 0xdfffffff;

	// Service connecting state used to prevent binding more than once to the AudioService.
	private boolean serviceBound = false;
	/**
	 * serviceBinding stops onStart from binding again while a bind is still in flight.
	 */
	private boolean serviceBinding = false;

	// Which context menu items are offered.
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	// Used to make current play time text flash when not playing.
	private boolean blinkVisible = false;

	// Handler used to post messages from the background thread to the UI thread.
	private final Handler handler = new Handler();

	private boolean playlistExpandable;
	private boolean startPlayback;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private Playlist playlist;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int displayRotation = -1;
	private int autoPlayTrack = -1;

	// Connection to the AudioService.
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; the cast assumes AudioService always
			// returns a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshSeekBar();
			checkSeekBar();
			// A paused service makes the time text flash as soon as the screen is attached.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with a non-empty playlist keeps it when it is the same playlist, so
				// its current track and order win over this screen's copy.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoResume(refreshCacheState());
						refreshCacheState();
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// A service with no playlist or an empty one is given this screen's playlist.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(refreshCacheState());
				}
				refreshCacheState();
				// An AutoPlayTrack index from the launching intent takes priority over
				// startPlayback; both are consumed so playback starts only once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					startPlayback = false;
				} else if (startPlayback) {
					playTrackAt(0);
					startPlayback = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	// Connection to the AudioCacheService.
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The cache service is told which index and playlist cache files belong to this screen
			// before anything reads the cache state.
			audioCacheService.select("audio_cache.dat");
			audioCacheService.mergeFile("Audio211715_cache.dat");
			refreshCacheState();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The listener is dropped with the connection so nothing reports to a service that
			// went away.
			cacheStatusListener = null;
			refreshCacheState();
		}
	};

	// Toggles the visibility of the current play time text.
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Each tick shows or hides the time text and flips the flag, so the text flashes
				// at the Blinker's rate.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Called when the seekbar needs to be updated once every second while playing/streaming.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int currentPos = audioService.getCurrentPosition();
					// A position of -1 means the service has none, and the text shows 0:00.
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setCurrentTimeText(formatTime(currentPos));
					} else {
						seekBar.setProgress(currentPos);
						setCurrentTimeText("0:00");
					}
					// Rescheduled once a second only while playing; after a pause or stop the
					// updater ends until refreshSeekBar posts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}
				checkSeekBar();
			}
		}
	};

	// Builds text used for a share message.
	private String buildNowPlayingText(AudioItem item) {

		// If we have an item, use that as the basis for our text.
		String nowPlaying = "";
		if (item != null
				&& item.title != null && item.title.length() > 0) {

			// Find out if we have album, artist, and/or year.
			nowPlaying = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean haveAlbum = (album != null && album.length() > 0);
			boolean haveArtist = (artist != null && artist.length() > 0);
			boolean haveYear = (year != null && year.length() > 0);

			// If we have at least one of these, add them all to the title.
			if (haveAlbum || haveArtist || haveYear) {
				StringBuilder sb = new StringBuilder();
				sb.append(nowPlaying);
				sb.append(" (");
				if (haveAlbum) {
					sb.append(album);
					if (haveArtist) {
						sb.append(", ");
						sb.append(artist);
					}
					if (haveYear) {
						sb.append(", ");
						sb.append(year);
					}
				} else if (haveArtist) {
					sb.append(artist);
					if (haveYear) {
						sb.append(", ");
						sb.append(year);
					}
				} else if (haveYear) {
					sb.append(year);
				}
				sb.append(")");
				nowPlaying = sb.toString();
			}

			// If the item has a remote URL, put it in, as well.
			if (item.isRemote()) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += item.url;
			}
		} else if (item != null
				&& item.url != null && item.url.length() > 0) {

			// We don't have a title, but we do have a URL. Use that.
			nowPlaying = item.url;
		}

		// Put it into the text used for the share message; an empty text stays empty.
		if (nowPlaying.length() > 0) {
			nowPlaying = getString(R.string.listening_to, nowPlaying);
		}
		return nowPlaying;
	}

	// Sets an audio file as a ringtone, notification sound or alarm sound,
	// but first, requests write access permission if we need it.
	private void saveAudioWithPermission(final int requestType, final int ringtoneType) {
		// The pending types are stored first so permission callbacks and the write-settings result
		// can finish the request later.
		pendingRequestType = requestType;
		pendingRingtoneType = ringtoneType;

		boolean hasWriteAccess = (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		if (!hasWriteAccess) {
			boolean rationaleOnly = ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// When Android wants a rationale shown, the permission dialog only appears after the
			// user accepts the explanation.
			if (rationaleOnly) {

				// Explain that this is needed to save the audio file to external storage. If the
				// user accepts, ask for permission, and if the user cancels, just clean up.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the request type, 1 to 3, which
										// onRequestPermissionsResult maps back to a sound type.
										ActivityCompat.requestPermissions(Audio211715.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;

									default:
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestType = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						},
						// onCancelListener
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingRingtoneType = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
			// Without permission the work continues in onRequestPermissionsResult, never here.
			return;
		}

		// We had permission! Save the file, then clean up.
		switch (requestType) {
			case 1:
				setTrackAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setTrackAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setTrackAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		// The pending request is always cleared after a direct save, so a later callback cannot
		// repeat it.
		pendingRequestType = -1;
		pendingRingtoneType = -1;
	}

	// Track info shown in the track-info dialog.
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	AudioItem pendingTrack;
	boolean showingTrackInfo;
	private View trackInfoView;
	CacheSyncTaskHolder trackInfoTask;
	volatile String lastBadHtml;

	// Fills in the strings used by the track info dialog.
	private void prepareTrackInfo(AudioItem item, ShoutcastInfo scInfo) {
		// ShoutcastInfo.empty() is compared by identity, so only the shared empty instance counts
		// as no info.
		if (scInfo != null && scInfo != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (scInfo.getStreamTitle().length() > 0) {
				// The stream's current song is put two lines below the item title.
				trackInfoTitle = item.title + lineSeparator + lineSeparator + scInfo.getStreamTitle();
			} else {
				trackInfoTitle = item.title;
			}
			StringBuilder sb = new StringBuilder();
			sb.append(getString(scInfo.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline));
			sb.append(lineSeparator);
			sb.append(getString(R.string.metadata_current_listeners, scInfo.currentListeners, scInfo.uniqueListeners));
			sb.append(lineSeparator);
			sb.append(getString(R.string.metadata_peak_listeners, scInfo.peakListeners));
			sb.append(lineSeparator);
			sb.append(getString(R.string.metadata_max_listeners, scInfo.maxListeners));
			sb.append(lineSeparator);
			sb.append(getString(R.string.metadata_bitrate, scInfo.bitrate));
			trackInfoShoutcast = sb.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Stream info never fills artist, album or year, so those dialog sections are hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// showTrackInfo --
	// Re-creates track-info dialog with new info.
	void showTrackInfo(final AudioItem item, final ShoutcastInfo scInfo) {

		// Stop the download task, it has done its job.
		trackInfoTask = null;
		pendingTrack = null;

		// Remove the "Getting track info..." dialog and re-create the track info dialog.
		// We do this by posting to the handler, because this may be called from a
		// non-UI thread.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dialog 3 is the "getting track info" progress dialog and dialog 2 the track
					// info dialog; the progress one is removed so it is built fresh next time.
					removeDialog(3);
					prepareTrackInfo(item, scInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The result of this call is not used here.
					isNewBadHtml(item.url);
				}
			});
		}
	}

	// Drops the finished track info lookup task.
	void clearTrackInfo() {
		trackInfoTask = null;
	}

	// Drops the track whose info was being looked up.
	void prepareTrackInfoDialog() {
		pendingTrack = null;
	}

	// Shows the track info dialog scrolled to its top.
	void updateTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	// TrackListAdapter.ItemClickListener -- Receives click notifications for each row in the list.
	@Override
	public void onItemClick(int position) {
		// A negative position means the click was not on a row and is ignored.
		if (position < 0) {
			return;
		}

		// Play the item that was clicked.
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// TrackListAdapter.ItemContextListener -- Receives context-menu notifications for each row in the list.
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {

		// If this index is not in our playlist, do nothing.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is only offered on devices with telephony.
			if (ringtoneEnabled && isPhoneDevice()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// isToolbarEnabled -- Indicates whether or not the activity should display an AppCompat toolbar.
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio211715_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The "material" string is passed as given to the shared reachability checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// onActivityResult --
	// Called when the write-settings screen returns.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen started by requestWriteSettingsPermission.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// With write-settings granted, the request resumes by asking for storage
				// permission next.
				if (pendingRequestType != -1 && pendingRingtoneType != -1) {
					saveAudioWithPermission(pendingRequestType, pendingRingtoneType);
				}
			} else {
				pendingRequestType = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The Play button always hands this screen's playlist to the service before
					// starting, so it takes over from any other playlist.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Playback resumes at the playlist's current index, or the first track when
					// there is no playlist.
					int trackIndex = (playlist != null? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.belrelix.smhakem.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.belrelix.smhakem.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				return;
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return;
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return;
			} else if (id == R.id.prev) {
				// When the service plays this playlist it moves tracks itself; otherwise only the
				// local current index moves and the list is redrawn.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				return;
			} else if (id == R.id.indicator_repeat) {
				// Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode homeRepeatMode = getRepeatMode();
				switch (homeRepeatMode) {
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
				return;
			}
		}
	}

	// onContextItemSelected --
	// Handles the items of the context menu of each row.
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// An id of -1 is not a track index, so the menu item belongs to someone else.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Track info
			case 6:
			{
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(id);
					if (trackItem != null) {
						trackItem.type.isLive();
						pendingTrack = trackItem;
						showDialog(3);
					}
				}
				return true;
			}
			// Ringtone
			case 1:
			{
				if (ringtoneEnabled) {
					// Setting a system sound needs write-settings first, then storage permission;
					// the id passed is the track index.
					if (canWriteSettings()) {
						saveAudioWithPermission(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}
					return true;
				}
				break;
			}
			// Notification sound
			case 2:
			{
				if (notificationEnabled) {
					if (canWriteSettings()) {
						saveAudioWithPermission(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}
					return true;
				}
				break;
			}
			// Alarm sound
			case 3:
			{
				if (alarmEnabled) {
					if (canWriteSettings()) {
						saveAudioWithPermission(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}
					return true;
				}
				break;
			}
			// Share
			case 4:
			{
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(id);
						if (item1 != null) {
							String nowPlaying = buildNowPlayingText(item1);
							// If the built text is empty, the default share text is used instead.
							if (nowPlaying.length() == 0) {
								String defaultText = AppUtils.getDisplayName(this, defaultColor);
								String defaultMessage = getString(R.string.listening_to, defaultText);
								nowPlaying = defaultMessage;
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
						return true;
					}
				}
				break;
			}
			// Download, then play
			case 11:
			{
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(id);
					if (item1 != null && item1.isDownloadable() && !item1.type.isLive()) {
						// Separate request codes keep the autoplay and load PendingIntents from
						// replacing each other or older ones.
						int uniqueId = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = item1.title;
						// The autoplay intent names the playlist and its manager prefix so the
						// service can reload the playlist when the download finishes.
						Intent autoplayIntent = new Intent("com.belrelix.smhakem.audio.action.PLAY", null, this, AudioService.class);
						autoplayIntent.putExtra("com.belrelix.smhakem.extra.TRACK_INDEX", id);
						autoplayIntent.putExtra("com.belrelix.smhakem.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							autoplayIntent.putExtra("com.belrelix.smhakem.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						autoplayIntent.putExtra("com.belrelix.smhakem.extra.PLAYLIST_MANAGER_PREFIX",
								Audio211715_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							autoplayIntent.putExtra("com.belrelix.smhakem.extra.TITLE", title);
						}
						Intent loadIntent = Audio211715_PlaylistManager.createLoadIntent(this, "Audio211715_playlist.json");
						autoplayIntent.putExtra("com.belrelix.smhakem.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayPendingIntent = PendingIntent.getService(this, uniqueId, autoplayIntent, 0);
						if (autoplayPendingIntent != null) {
							// When the cache service is bound it is called directly; otherwise the
							// same download is sent as an intent to start it.
							if (audioCacheService != null) {
								audioCacheService.download(item1.url, false, true, autoplayPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.belrelix.smhakem.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.belrelix.smhakem.extra.FROM_URI", item1.url);
								downloadIntent.putExtra("com.belrelix.smhakem.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.belrelix.smhakem.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				// Context items from groups 11 and up are always reported handled, even when
				// nothing happened.
				return true;
			}
			// Download
			case 12:
			{
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(id);
					if (item1 != null && item1.isDownloadable() && !item1.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(item1.url);
							return true;
						}
						Intent downloadIntent = new Intent("com.belrelix.smhakem.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.belrelix.smhakem.extra.FROM_URI", item1.url);
						downloadIntent.putExtra("com.belrelix.smhakem.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;
			}
			// Cancel download
			case 13:
			{
				if (playlist != null && audioCacheService != null) {
					AudioItem item1 = playlist.getItem(id);
					if (item1 != null) {
						audioCacheService.cancelDownload(item1.url);
						return true;
					}
				}
				return true;
			}
			// Play
			case 14:
			case 15:
			{
				playTrackAt(id);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			// Pause
			case 16:
			{
				if (audioService != null && playlist != null) {
					// Pause, Stop and Rewind only act on the service when it plays this playlist
					// and the chosen track is the current one.
					boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
					if (isPlaying) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;
			}
			// Stop
			case 17:
			{
				if (audioService != null && playlist != null) {
					boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
					if (isPlaying) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;
			}
			// Rewind to the start
			case 18:
			{
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.urlAt(id), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.urlAt(id), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			}
			// Delete download
			case 19:
			{
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(id);
					if (downloadItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(downloadItem.url);
							return true;
						}
						Intent deleteIntent = new Intent("com.belrelix.smhakem.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.belrelix.smhakem.extra.FROM_URI", downloadItem.url);
						startService(deleteIntent);
						return true;
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	// onCreate --
	// Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Call superclass, set up Material theme, set up default toolbar.
		super.onCreate(savedInstanceState);

		// Get a local broadcast manager so we can register for local broadcasts.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the activity title.
		setToolbarTitle(R.string.Audio211715_activity_title);

		// The layout file includes a ViewStub with the id "music_controls".
		// We tell the ViewStub to inflate the music controls, then we hook our
		// buttons up to our click listener.
		ViewStub vsBar = (ViewStub)findViewById(R.id.music_controls);
		if (vsBar != null) {
			vsBar.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the layout's own id on the inflated controls, which onToolbarSwatchReady
			// looks up as music_controls.
			vsBar.setInflatedId(View.NO_ID);
			View inflatedView = vsBar.inflate();
			if (inflatedView == null) {
				vsBar.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton buttonPrev = (ImageButton)findViewById(R.id.prev);
		if (buttonPrev != null) {
			buttonPrev.setOnClickListener(this);
		}
		ImageButton buttonNext = (ImageButton)findViewById(R.id.next);
		if (buttonNext != null) {
			buttonNext.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Set up the list of tracks.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize assumes row changes never resize the list itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// defaultColor is only fetched once; -1 means not set yet.
		if (defaultColor == -1) {
			defaultColor = AppUtils.getDefaultValue(this);
		}

		// Initialize restorable member variables.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// The key spelling "LastBad7Html" must match onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				// A lookup in progress also counts as restoring the track info dialog.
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
			if (statusText != null) {
				// Restores the last title shown, so a rotation does not blank it before the
				// service reports again.
				setTrackTitle(statusText); // restore AudioService's Now-Playing text, if there is any.
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// If the intent is to start AutoPlay mode, go get the track to play.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// startPlayback is always reset here, so only an AutoPlayTrack extra can start playback on
		// its own.
		startPlayback = false;

		// If playlist is not being generated, figure out whether or not the playlist is expandable.
		boolean isExpanding = Audio211715_PlaylistManager.isLoadingOrExpanding(this);
		// While the PlaylistManager is loading or expanding, the playlist is not rebuilt here; its
		// broadcast delivers it.
		if (!isExpanding) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio211715_track_types,
					R.array.Audio211715_track_files);

			// Playlist is expandable: load it, allowing a saved copy of up to a day old
			// unless we are restoring the track info dialog.
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours; while the track info dialog is being restored, 0 turns the
				// age check off, so a saved copy of any age is accepted.
				long maxAge = (!showingTrackInfo && !restoringTrackInfo? 86400000L : 0L);
				loadPlaylist(maxAge);
			} else {

				// Playlist is not expandable, so build it from the bundled track arrays.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This path and id must match expandPlaylist so both builds count as the same
				// playlist.
				expander.key = "Audio211715/playlist_589986_576382_211715";
				expander = expander.addTracks(this, R.array.Audio211715_track_files,
						R.array.Audio211715_track_titles,
						R.array.Audio211715_track_descriptions,
						R.array.Audio211715_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// After a restore, the saved expandable and refresh flags are kept instead of
			// recomputed.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio211715_track_types,
						R.array.Audio211715_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If we're currently expanding the playlist, start "refreshing".
			if (Audio211715_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Redirect volume control requests to the stream to affect the player volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// If desired, load the mobile ad into the layout now.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get the default display rotation so we can tell if it changes later.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Stylize the layout using the colors from the current AppCompat theme.
		applyThemeColors(-1);
	}

	// onCreateDialog --
	// Creates dialogs used by this activity.
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		switch (dialogId) {
			case 2:
			{
				// Create the content view for the dialog from a layout file.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				// Create the track info dialog.
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Any button closes the dialog and ends the saved showing state.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case 3:
			{
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the lookup so its result never
						// reopens the info dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			}

			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	// onCreateOptionsMenu --
	// Creates the menu for the action bar.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is set to show as an action when there is room, with a share icon.
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// A refresh started before the menu existed is shown now that the refresh item is
			// available.
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// onDelayedAdLoad --
	// Loads the ad into the layout.
	@Override
	public void onDelayedAdLoad() {

		// Call the superclass event handler.
		super.onDelayedAdLoad();

		// Load the mobile ad into the activity layout now.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	// onDestroy --
	// Releases locally stored resources.
	@Override
	protected void onDestroy() {

		// If we are doing a background load of meta-data for a track..
		if (trackInfoTask != null) {

			// Stop the track meta-data download task.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// The service reference is dropped so no later callback uses it from a destroyed activity.
		pendingTrack = null;
		audioService = null;

		// Call the superclass method.
		super.onDestroy();
	}

	// onOptionsItemSelected --
	// Handles options from the action bar menu.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String share;
		int id = item.getItemId();
		boolean handled = false;
		switch (id) {
			case R.id.goto_current_track:
			{
				// This menu item always reports no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved before expanding, so the list returns to it when
				// the new playlist is shown.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.share:
			{

				// Build a text message, including the name and artist, and a URL for streaming.
				share = "";
				// A loaded track in the service is shared from the service's text and item;
				// otherwise the playlist's current item is used.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					// The "no track" placeholder is never shared as a title.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						share = getString(R.string.listening_to, trackTitle);
					}

					// Get the track that is currently playing, and if it has a remote URL,
					// include it in the text message.
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (share.length() > 0) {
							share += " ";
						}
						share += audioItem.url;
					}

					// Not currently playing.
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						share = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				// If there was no text, use the default text instead.
				if (share.length() == 0) {
					String defaultText = AppUtils.getDisplayName(this, defaultColor);
					String defaultMessage = getString(R.string.listening_to, defaultText);
					share = defaultMessage;
				}

				// Put our text into an Intent for sending, then launch it.
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, share);
				startActivity(sendIntent);

				handled = true;
				break;
			}
			default:
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	// onPause --
	// Called when the activity loses focus.
	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		// Cleared here and set again by onRetainCustomNonConfigurationInstance only when the
		// destroy is for a configuration change.
		retainingConfig = false;
	}

	// onPrepareDialog --
	// Gives us a second chance to display current data rather than stuff
	// saved when the dialog was first created.
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			// The view is filled every time the dialog is shown, since the same dialog instance is
			// reused across tracks.
			if (showingTrackInfo && trackInfoView != null) {
				View down;
				View up;
				TextView fragment;

				// Set the song title.
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle: getString(R.string.track_has_no_title));
				}

				// If we have an artist, make sure the layout is visible, and text it.
				up = trackInfoView.findViewById(R.id.artist_heading);
				down = trackInfoView.findViewById(R.id.artist_line);
				fragment = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (up != null) up.setVisibility(View.GONE);
					if (down != null) down.setVisibility(View.GONE);
					if (fragment != null) fragment.setVisibility(View.GONE);
				} else {
					if (up != null) up.setVisibility(View.VISIBLE);
					if (down != null) down.setVisibility(View.VISIBLE);
					if (fragment != null) {
						fragment.setText(trackInfoArtist);
						fragment.setVisibility(View.VISIBLE);
					}
				}

				// If we have an album, make sure the layout is visible, and text it.
				up = trackInfoView.findViewById(R.id.album_heading);
				down = trackInfoView.findViewById(R.id.album_line);
				fragment = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (up != null) up.setVisibility(View.GONE);
					if (down != null) down.setVisibility(View.GONE);
					if (fragment != null) fragment.setVisibility(View.GONE);
				} else {
					if (up != null) up.setVisibility(View.VISIBLE);
					if (down != null) down.setVisibility(View.VISIBLE);
					if (fragment != null) {
						fragment.setText(trackInfoAlbum);
						fragment.setVisibility(View.VISIBLE);
					}
				}

				// If we have a year, make sure the layout is visible, and text it.
				up = trackInfoView.findViewById(R.id.year_heading);
				down = trackInfoView.findViewById(R.id.year_line);
				fragment = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (up != null) up.setVisibility(View.GONE);
					if (down != null) down.setVisibility(View.GONE);
					if (fragment != null) fragment.setVisibility(View.GONE);
				} else {
					if (up != null) up.setVisibility(View.VISIBLE);
					if (down != null) down.setVisibility(View.VISIBLE);
					if (fragment != null) {
						fragment.setText(trackInfoYear);
						fragment.setVisibility(View.VISIBLE);
					}
				}

				// If we have shoutcast, make sure the layout is visible, and text it.
				up = trackInfoView.findViewById(R.id.shoutcast_heading);
				down = trackInfoView.findViewById(R.id.shoutcast_line);
				fragment = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (up != null) up.setVisibility(View.GONE);
					if (down != null) down.setVisibility(View.GONE);
					if (fragment != null) fragment.setVisibility(View.GONE);
				} else {
					if (up != null) up.setVisibility(View.VISIBLE);
					if (down != null) down.setVisibility(View.VISIBLE);
					if (fragment != null) {
						fragment.setText(trackInfoShoutcast);
						fragment.setVisibility(View.VISIBLE);
					}
				}

				// If we have a description, make sure the layout is visible, and text it.
				up = trackInfoView.findViewById(R.id.description_heading);
				down = trackInfoView.findViewById(R.id.description_line);
				fragment = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (up != null) up.setVisibility(View.GONE);
					if (down != null) down.setVisibility(View.GONE);
					if (fragment != null) fragment.setVisibility(View.GONE);
				} else {
					if (up != null) up.setVisibility(View.VISIBLE);
					if (down != null) down.setVisibility(View.VISIBLE);
					if (fragment != null) {

						// Set the visible text of the description.
						fragment.setText(trackInfoDescription);
						fragment.setVisibility(View.VISIBLE);

						// Scroll the text into place.
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Scrolling is posted so it runs after the text has been laid out; a
							// restored scroll offset would otherwise be lost.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (dialogId == 3) {

			// Get the track item we are interested in.
			final AudioItem audioItem = pendingTrack;
			if (audioItem != null) {

				// If it's a live stream, try to get the shoutcast info, unless it failed before.
				if (audioItem.type.isLive()) {
					// Stream info is only fetched when this URI is not the one recorded as bad;
					// otherwise the dialog opens without it.
					if (isNewBadHtml(audioItem.url)) {
						pendingTrack = audioItem;
						MetadataFetchTask task = new MetadataFetchTask(new Audio211715LookupListener(this, audioItem));
						trackInfoTask = task;
						task.execute(new String[]{audioItem.url});
						return;
					}
					showTrackInfo(audioItem, ShoutcastInfo.empty());
					return;
				}

				pendingTrack = audioItem;
				InfoCallback listener = new TrackDetailsCallback(this, audioItem);

				// If it's a packaged asset, extract the metadata.
				if (audioItem.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					trackInfoTask = task;
					try {
						// Open the asset file and extract the meta-data.
						String assetName = audioItem.url;
						String assetFolder = playlist.folder;
						// Asset tracks are stored under the playlist folder when one is set.
						if (assetFolder != null && !"".equals(assetFolder)) {
							assetName = assetFolder + "/" + assetName;
						}
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new NoDetailsRunnable(this, audioItem));
						}
					}
					return;
				}

				// Otherwise, extract meta-data from the file at the track's URI.
				MetadataStreamTask task = new MetadataStreamTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{audioItem.url});
				return;
			}

			// There is no track: dismiss the dialog and say that no track info was found.
			if (handler != null) {
				handler.post(new DetailsFailedRunnable(this));
			}
		}
	}

	// onPrepareOptionsMenu --
	// Prepares the menu for the action bar.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Check the item of the current shuffle mode.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				// The checked submenu item mirrors the saved mode, so the menu agrees with the
				// indicator icons.
				int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Check the item of the current repeat mode.
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Let the superclass do its thing.
		return super.onPrepareOptionsMenu(menu);
	}

	// onRequestPermissionsResult --
	// Handles result of permission request.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// A denied or cancelled request has an empty or denied result and sets nothing.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared for every request code, so a result is used once.
		pendingRequestType = -1;
		pendingRingtoneType = -1;
	}

	// onRestart --
	// Called when the activity has been stopped and is restarting again.
	@Override
	protected void onRestart() {

		// Let superclass do its thing.
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.refresh();

			// If the playlist was expanded, expand it again; if it was saved,
			// load it back from storage.
			PlaylistStatus status = Audio211715_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// After a restart, a saved playlist is accepted if it is at most 24 hours old.
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
			}
		}
	}

	// onRestoreInstanceState --
	// Called after onStart() when the activity is re-created with a saved Bundle.
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// Call the superclass method.
		super.onRestoreInstanceState(savedInstanceState);
	}

	// onResume --
	// Called when the activity gains focus.
	@Override
	protected void onResume() {

		// Call the superclass method.
		super.onResume();
	}

	// onRetainCustomNonConfigurationInstance --
	// Called when the activity is destroyed for a configuration change.
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// onSaveInstanceState --
	// Called before the activity may be killed so that when it reopens later,
	// it can restore its state.
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// A running lookup's track is saved so the lookup can be restarted after re-creation.
		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Remember if we're showing the track info dialog, and if so, where
		// the user had scrolled the description view to.
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				// The scroll offset is read from the live view only while the dialog is showing;
				// otherwise the last stored value is kept.
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Remember everything else we need to get back the metadata.
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Remember the refresh action, and its state.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Remember status from AudioService broadcast receiver.
		savedInstanceState.putString("StatusText", statusText);
	}

	// onStart --
	// Called when the activity becomes visible.
	@Override
	protected void onStart() {
		super.onStart();

		// Get the current type of audio player.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the AudioService service.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.belrelix.smhakem.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.belrelix.smhakem.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the AudioCacheService, which keeps the downloaded copies of the tracks.
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen to broadcasts from the background AudioService.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belrelix.smhakem.broadcast.STATE_CHANGED");
			filter.addAction("com.belrelix.smhakem.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belrelix.smhakem.broadcast.POSITION_CHANGED");
			filter.addAction("com.belrelix.smhakem.broadcast.TRACK_CHANGED");
			filter.addAction("com.belrelix.smhakem.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// Receivers are registered with the local broadcast manager only, so broadcasts from
			// other apps never reach them.
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Listen to broadcasts from the background SetRingtoneService.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belrelix.smhakem.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belrelix.smhakem.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Listen to broadcasts from the background PlaylistManager.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belrelix.smhakem.Audio211715.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belrelix.smhakem.Audio211715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belrelix.smhakem.Audio211715.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belrelix.smhakem.Audio211715.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belrelix.smhakem.Audio211715.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Listen to broadcasts from the background AudioCacheService, so the rows follow the cache
		// (not to its STATUS_CHANGE, which the sync task's own status updates send).
		if (audioCacheServiceReceiver == null) {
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

		// Update the seekbar's maximum and progress.
		refreshSeekBar();
	}

	// onStop --
	// Called when the activity becomes completely hidden.
	@Override
	protected void onStop() {

		// Let the superclass do its thing.
		super.onStop();

		// Save the playlist, unless the PlaylistManager is already saving or expanding it.
		if (playlistExpandable && !Audio211715_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		// Cancel anything that the sync task is still doing.
		if (cacheSyncTask != null) {
			// The sync task is cancelled before unbinding so it stops touching the services from
			// the background.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		stopBlinking();

		// Unbind the player service if we have bound it.
		if (serviceBound || serviceBinding) {
			// serviceBinding is cleared too, so the next onStart binds again.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unbind the cache service if we have bound it.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Stop receiving broadcasts.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Discard views that are looked up again later.
		titleView = null;
		seekBar = null;

		// If we're still "refreshing", stop now.
		stopRefreshAnimation();
	}

	// onToolbarSwatchReady --
	// Called when the toolbar colors are known.
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {

		// If the swatch returned a bgColor, use it for the music controls.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout parent = (LinearLayout)findViewById(R.id.music_controls);
			if (parent != null) {
				parent.setBackgroundColor(toolbarColor);
			}
		}

		// Stylize the layout using the text color.
		applyThemeColors(textColor);
	}

	// onUserLeaveHint --
	// Called when the user is about to leave the activity.
	@Override
	protected void onUserLeaveHint()
	{
		// We do nothing, because playback continues in the background.
	}

	/**
	 * ----------------------------------------------------------
	 * PRIVATE METHODS
	 */

	// Name of the analytics event.
	private static String getEventName() {

		String formatName = "Audio";
		// Always returns "audio_event".
		return formatName.toLowerCase() + "_event";
	}

	// Always reports that the seekbar can be refreshed.
	private static boolean canRefreshSeekBar() {
		return true;
	}

	// Always reports that the seekbar was not found.
	private static boolean checkSeekBar() {
		return false;
	}

	// Always reports that now-playing text can be shown.
	private static boolean canShowNowPlayingText() {
		return true;
	}

	// Starts syncing the rows with the cache, replacing a sync still running; always reports false.
	private boolean refreshCacheState() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
		return false;
	}

	// Formats a play position as time text.
	private static String formatTime(int position) {
		return TimeFormat.format(position);
	}

	// Returns true if the cached file of the track with the given uri exists on disk.
	private boolean isCachedFileOnDisk(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	// Makes the given playlist the one the AudioService plays, keeping the current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verifyState();
				// When the service already plays a different playlist, it is left alone and not
				// replaced.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// If the service's index does not point at the item it is playing, the item is
					// found in the new playlist by identity, then by URI.
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
					// An index not found in the new playlist leaves its current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state so rows show the right
				// state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	// Stops the current time text from flashing and shows it.
	private void stopBlinking() {
		// Stopping also makes the text visible, since the blinker may have left it hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Starts flashing the current time text.
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	// Resets the seekbar and the current time text.
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	// Updates the shuffle and repeat indicators.
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	// Updates the icon used to indicate if shuffle is on or off.
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL: {
					Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					button.setImageDrawable(drawable);
					color = dimColor;
					break;
				}
				// Shuffle keeps the current icon and only uses the highlight color.
				case SHUFFLE: {
					color = highlightColor;
					break;
				}
				default: {
					Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					button.setImageDrawable(drawable);
					button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// Sets the shuffle mode for this playlist.
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {

		// Assign the new shuffle mode to the playlist.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Turning shuffle on reorders this playlist; turning it off does not restore the
				// order.
				playlist.shuffle();
			}
		}

		// Assign the new shuffle mode to the playlist that is being played.
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		// Update the indicator icons.
		updateShuffleIcon(mode);

		// Save the setting as the app-wide default.
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Saved under "PLAYLIST_MODE" in the app-wide preferences; getShuffleMode reads
				// the same key.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Put up toast notification if a message was given.
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	// Updates the icon used to indicate if repeat is off, repeating 1, or repeating all.
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF: {
					Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					view.setImageDrawable(drawable);
					color = dimColor;
					break;
				}
				case ONE_TRACK: {
					Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					view.setImageDrawable(drawable);
					color = highlightColor;
					break;
				}
				case ALL_TRACKS: {
					Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					view.setImageDrawable(drawable);
					// The colorPrimary filter is replaced by the highlight filter set after the
					// switch.
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = highlightColor;
					break;
				}
				default: {
					Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					view.setImageDrawable(drawable);
					view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// Sets the repeat mode for this playlist.
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {

		// Assign the new repeat mode to the service.
		if (audioService != null) {
			// The service is updated first so the playing track follows the new mode.
			audioService.setRepeatMode(mode);
		}

		// Assign the new repeat mode to the playlist.
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Update the indicator icons.
		updateRepeatIcon(mode);

		// Save the setting as the app-wide default.
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Put up toast notification if a message was given.
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	// Shows a confirmation dialog with the given message and listeners.
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	// Shows the play or the pause button.
	private void updatePlayButtons(boolean playing) {
		// Pause is shown only while playing and while the service plays this playlist.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	// Shows a short toast message.
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				// One toast is reused so a new mode message replaces the last instead of queuing.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	// expandPlaylist --
	// Asks the PlaylistManager to expand the playlist from the bundled track arrays.
	private void expandPlaylist() {
		Intent intent = new Intent("com.belrelix.smhakem.Audio211715.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio211715_PlaylistManager.class);

		// Build the playlist that the PlaylistManager expands.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio211715/playlist_589986_576382_211715";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		// The bare playlist built here is what the PlaylistManager fills from the track arrays;
		// its path and id match the one in onCreate.
		Audio211715_PlaylistManager.setLoadedPlaylist(expander.build());

		// Send the bundled track array IDs to the PlaylistManager.
		intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.FILES_RES_ID", R.array.Audio211715_track_files);
		intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio211715_track_titles);
		intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio211715_track_descriptions);
		intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio211715_track_types);
		intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.FILENAME", "Audio211715_playlist.json");
		// The PlaylistManager saves after expanding, which is why the expanded branch of the
		// receiver does not save.
		intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Change icon into a "busy" icon.
		startRefreshAnimation();
	}

	// refreshPlaylistView --
	// Updates the list item view adapter using the information in the
	// current playlist.
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		} else if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio211715));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the first fully visible row stored by saveListState, or the top when none
			// is stored.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Play the requested track, or the first track, as requested.
		if (playlist == null || audioService == null) {
			return;
		} else {
			boolean isPlaying;
			if (autoPlayTrack >= 0) {
				isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play only starts when the service is stopped, or paused on another
				// playlist, so it never interrupts this playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!startPlayback) {
				return;
			} else {
				isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrackAt(0);
				}
			}
			startPlayback = false;
		}
	}

	// getAppPreferences --
	// Returns the app-wide SharedPreferences object.
	private SharedPreferences getAppPreferences() {
		SharedPreferences prefs = getSharedPreferences("com.belrelix.smhakem.AudioActivity",
				Context.MODE_PRIVATE);
		return prefs;
	}

	// getRepeatMode -- Gets the repeat mode.
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException when a stored name is not a RepeatMode
			// constant.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
		}
		// With preferences always returned, this fallback is reached only when preferences are
		// null.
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

	// getShuffleMode -- Gets the shuffle mode.
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException when a stored name is not a ShuffleMode
			// constant.
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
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

	// isNewBadHtml --
	// Returns 'true' if the specified URI is different from the last bad one.
	private boolean isNewBadHtml(String html) {
		// A null URI never counts as new, so no stream lookup starts for it.
		if (html == null) {
			return false;
		}
		return !html.equals(lastBadHtml);
	}

	// saveListState
	// Saves the list state for later use.
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, when no row is fully visible, is stored as 0.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// isPlayingThisPlaylist --
	// Returns true if the AudioService is currently playing this playlist.
	private boolean isPlayingThisPlaylist() {
		boolean isPlaying = (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
		return isPlaying;
	}

	// canWriteSettings --
	// Returns true if the app may write system settings.
	private boolean canWriteSettings() {
		// Before API 23, writing system settings needs no runtime grant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	// requestWriteSettingsPermission --
	// Asks the user to let the app write system settings.
	private void requestWriteSettingsPermission(final int requestType, final int ringtoneType) {
		pendingRequestType = requestType;
		pendingRingtoneType = ringtoneType;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Opens this app's own write-settings page; the result comes back
								// in onActivityResult with code 50.
								intent.setData(Uri.parse("package:com.belrelix.smhakem"));
								startActivityForResult(intent, 50);
								break;

							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				// onCancelListener
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRingtoneType = -1;
					}
				}
		);
	}

	// setTotalTimeText --
	// Sets the total time text.
	private TextView totalTimeView;
	private void setTotalTimeText(String timeStr) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeStr);
		}
	}

	// applyThemeColors --
	// Stylizes the layout using the colors from the current AppCompat theme.
	private void applyThemeColors(int textColor) {

		// If we didn't get a text color, get one from the current theme.
		if (textColor == -1) {
			// A text color of -1 means none was given, and the toolbar theme supplies it when
			// present.
			int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (attrId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, attrId));
				highlightColor = textColor;
			}
		} else {
			highlightColor = textColor;
		}
		// dimColor equals the highlight color unless the toolbar theme provides a dimmed version.
		dimColor = highlightColor;

		// Get the "dim" version of the color.
		int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (attrId != 0) {
			dimColor = ThemeUtils.getDimmedTextColor(ThemeUtils.obtainStyle(this, attrId), highlightColor);
		}

		// Update colors in the layout.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(highlightColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(highlightColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(highlightColor);
		}
	}

	// setTrackAsSound --
	// Makes a ringtone, notification sound or alarm sound from the specified track.
	private void setTrackAsSound(final int position, final int type) {

		// Verify that we can save the file.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;
		// An index outside the playlist is reported as an item that could not be found.
		if (playlist.isValidIndex(position)) {
			audioItem = playlist.getItem(position);
		}
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// Live streams can't be saved as sounds.
		if (audioItem.type.isLive()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Ringtones can't be set on devices without telephony.
		if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// Start the service that sets the sound.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.belrelix.smhakem.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.belrelix.smhakem.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.belrelix.smhakem.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	// setCurrentTimeText --
	// Sets the current time text.
	private TextView currentTimeView;
	private void setCurrentTimeText(String timeStr) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}

	// playTrackAt --
	// Plays the track at the specified position in the playlist, no matter what
	// track is currently playing.
	private void playTrackAt(int position) {
		if (playlist != null) {
			// The index is set before the adapter lookup so the playlist handed to the service
			// already points at the track.
			playlist.setCurrentIndex(position);
		}
		AudioItem audioItem = null;
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(position);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.belrelix.smhakem.extra.TRACK_INDEX", position);
			startService(intent);
			titleView = null;
			// If the service is not bound, the play intent is also used to bind, and
			// onServiceConnected refreshes the seekbar.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshSeekBar();
			}
		}
	}

	// getRingtoneTypeName --
	// Returns the name of a ringtone, notification sound or alarm sound.
	private String getRingtoneTypeName(int requestType) {
		int nameId;
		switch (requestType) {
			case RingtoneManager.TYPE_ALARM: {
				nameId = R.string.alarm_sound;
				break;
			}
			case RingtoneManager.TYPE_RINGTONE: {
				nameId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				nameId = R.string.notification_sound;
				break;
			}
			default: {
				// Only the three RingtoneManager types are valid; any other type throws.
				throw new IllegalArgumentException("Invalid type: " + requestType);
			}
		}
		return getString(nameId);
	}

	// setTrackTitle --
	// Sets the track title text.
	private TextView titleView;
	private void setTrackTitle(String title) {
		// The text is kept in statusText even when the view is missing, so it can be saved and
		// restored.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	// loadPlaylist --
	// Asks the PlaylistManager to load the playlist file.
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.belrelix.smhakem.Audio211715.PlaylistManager.action.LOAD", null, this, Audio211715_PlaylistManager.class);
		intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.FILENAME", "Audio211715_playlist.json");
		intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// savePlaylistFile --
	// Asks the PlaylistManager to save the playlist file.
	private void savePlaylistFile() {
		Intent intent = new Intent("com.belrelix.smhakem.Audio211715.PlaylistManager.action.SAVE", null, this, Audio211715_PlaylistManager.class);
		intent.putExtra("com.belrelix.smhakem.PlaylistManager.extra.FILENAME", "Audio211715_playlist.json");
		// The manager saves the playlist passed through setLoadedPlaylist, so it is set before the
		// service starts.
		Audio211715_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	// startRefreshAnimation --
	// Shows the refresh action as busy.
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			// Without the menu item yet, the request is remembered and onCreateOptionsMenu starts
			// the animation.
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	// stopRefreshAnimation --
	// Shows the refresh action as idle.
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	// refreshSeekBar --
	// Updates the seekbar from the current playback state.
	private void refreshSeekBar() {
		// The seekbar is looked up every time because onStop clears it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				// Duration and position are only read once a track is loaded; until then the bar
				// stays at 0.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPlayPos = audioService.getCurrentPosition();
					if (currentPlayPos != -1) {
						seekBar.setProgress(currentPlayPos);
						setCurrentTimeText(TimeFormat.format(currentPlayPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormat.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// The updater posts itself each second while playing; this starts the
						// chain.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Seek to the new position if the user drags the seekbar.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service plays this playlist;
						// progress set by code is ignored.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	// isPhoneDevice - Returns true unless the device reports that it has no telephony.
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE does not.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
}
