package com.belrelix.smhakem;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the screens' playlists with MediaPlayer: bundled assets, downloaded copies, remote files and
 * live streams. Bound with action START (the binder is a ServiceBinder), driven by the PLAY, PAUSE,
 * STOP, PREVIOUS and NEXT actions, and reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	/** The playback states; the mixed case is part of the broadcasts' STATE extra. */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	static final String ACTION_PREFIX = "com.belrelix.smhakem.audio.action.";
	static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
	static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	static final String BROADCAST_PREFIX = "com.belrelix.smhakem.broadcast.";
	static final String EXTRA_PREFIX = "com.belrelix.smhakem.extra.";
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the playlist managers' hooks. */
	private static AudioService instance;

	/** Where the next track that PLAY starts begins, in ms; used once. */
	public int resumePosition;
	private boolean autoResume;
	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioItem currentItem;
	private boolean prepared;
	private boolean streaming;
	private int startPosition;
	private String nowPlayingText = "";
	/** A PLAY waiting for its playlist to be loaded (the id and the track), null when none. */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private BroadcastReceiver loadFailedReceiver;
	private Handler handler;
	private LocalBroadcastManager broadcasts;

	/** A manager has loaded a playlist (called on its worker thread). */
	static void onPlaylistLoaded(Playlist playlist) {
		takePendingPlaylist(playlist);
	}

	/** A manager has expanded a playlist (called on its worker thread); one with no tracks serves no waiting PLAY. */
	static void onPlaylistExpanded(Playlist playlist) {
		if (playlist != null && playlist.size() > 0) {
			takePendingPlaylist(playlist);
		}
	}

	/** Hands the playlist to a PLAY that waits for it, on the main thread. */
	private static void takePendingPlaylist(final Playlist loaded) {
		// Read once, as the service may be destroyed on the main thread meanwhile.
		final AudioService service = instance;
		if (service != null && loaded != null) {
			// Posted, as the hooks come from worker threads and the pending fields belong to the
			// main thread.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// Checked on the main thread: a pending play ended or replaced since then
					// makes this load a no-op.
					if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
						// endPendingPlay does not clear pendingTrackIndex, so it still holds the
						// waiting index here.
						service.endPendingPlay();
						service.setPlaylist(loaded);
						service.play(service.pendingTrackIndex);
					}
				}
			});
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		handler = new Handler(Looper.getMainLooper());
		broadcasts = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		endPendingPlay();
		releasePlayer();
		// A newer instance already in place is left as it is.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// The extra is a PlayerType ordinal, as setState sends it; a value out of range
			// throws.
			playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0)];
			int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			// Loads only when the id names another playlist or none is set; without an id the
			// current playlist plays.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				loadAndPlay(intent, playlistId, index);
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			skip(false);
		} else if (ACTION_NEXT.equals(action)) {
			skip(true);
		}
		// The service is not restarted with a null intent if its process is killed.
		return START_NOT_STICKY;
	}

	/** The deferred PLAY: asks the playlist's manager to load it and plays the track once it arrives. */
	private void loadAndPlay(Intent intent, String playlistId, int index) {
		// Drops any earlier waiting PLAY and its receiver before registering the new one.
		endPendingPlay();
		// With auto-resume this keeps the old track's position in resumePosition.
		stopPlayer();
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
		setNowPlayingText(title != null ? title : "");
		// The manager reports a failed load under its own prefix.
		String prefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
		// Example: prefix "p." listens for "p.broadcast.PLAYLIST_NOT_LOADED" and
		// "p.broadcast.ERROR".
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.ERROR");
		// An intent matches only when the filter lists each of its categories, so broadcasts
		// tagged CATEGORY_DEFAULT get through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		loadFailedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent failure) {
				endPendingPlay();
				fail(getString(R.string.playback_error_playlist));
			}
		};
		broadcasts.registerReceiver(loadFailedReceiver, filter);
		setState(PlaybackState.Preparing);
		try {
			((PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT")).send();
		} catch (PendingIntent.CanceledException e) {
			// A cancelled load intent fails at once, as no answer will come.
			endPendingPlay();
			fail(getString(R.string.playback_error_playlist));
		}
	}

	private void endPendingPlay() {
		pendingPlaylistId = null;
		if (loadFailedReceiver != null) {
			broadcasts.unregisterReceiver(loadFailedReceiver);
			loadFailedReceiver = null;
		}
	}

	/** Plays the track at index (an invalid index: the playlist's current track, else the first); resumes it when paused there. */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		// A new player is made only for another track. The same track is left alone while it plays
		// or prepares, and resumes when it is paused.
		boolean sameTrack = (player != null) && AudioItem.areSameTrack(currentItem, playlist.getItem(index));
		if (sameTrack && state == PlaybackState.Paused) {
			playlist.setCurrentIndex(index);
			player.start();
			setState(PlaybackState.Playing);
		} else if (!sameTrack) {
			startTrack(index);
		}
	}

	/** Loads the track at index into a new MediaPlayer and starts preparing it. */
	private void startTrack(int index) {
		// The old player is released before a new one is made, so only one exists.
		releasePlayer();
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		currentItem = item;
		// resumePosition applies to this track only and is reset here.
		startPosition = resumePosition;
		resumePosition = 0;
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.url);
		broadcasts.sendBroadcast(newBroadcast("TRACK_CHANGED"));
		setState(PlaybackState.Preparing);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			// Source order: a bundled asset, then a downloaded copy, then the network.
			String cachedPath = getCachedPath(item.url);
			streaming = false;
			if (item.isAsset()) {
				String folder = playlist.folder;
				AssetFileDescriptor afd = getAssets().openFd(
						(folder == null || folder.length() == 0) ? item.url : folder + "/" + item.url);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// MediaPlayer lets the caller close the descriptor as soon as setDataSource
				// returns.
				afd.close();
			} else if (cachedPath != null) {
				player.setDataSource(cachedPath);
			} else {
				streaming = true;
				player.setDataSource(item.url);
			}
			player.prepareAsync();
		} catch (Exception e) {
			fail(getString(R.string.playback_error_track, item.url));
		}
	}

	/** The file AudioCacheService has downloaded for url, or null. */
	private static String getCachedPath(String url) {
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
		if (cacheMap != null && cacheMap.isCached(url)) {
			String path = cacheMap.getPath(url);
			if (path.length() > 0 && new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// Live streams never seek, whatever position was kept.
		if (startPosition > 0 && !currentItem.type.isLive()) {
			mp.seekTo(startPosition);
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The playlist's next track by its repeat mode (ONE_TRACK: the same one), in its (shuffled) order.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			startTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.playback_error_track, currentItem != null ? currentItem.url : ""));
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Intent broadcast = newBroadcast("POSITION_CHANGED");
		broadcast.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getCurrentPosition());
		broadcasts.sendBroadcast(broadcast);
	}

	private void pause() {
		// Only a playing track pauses; PAUSE while preparing or stopped does nothing.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		endPendingPlay();
		stopPlayer();
		stopSelf();
	}

	/** Releases the player; with auto-resume the stopped track's position is kept for the next PLAY. */
	private void stopPlayer() {
		// The position is only read from a prepared player; otherwise resumePosition keeps its
		// value.
		if (autoResume && prepared) {
			resumePosition = getCurrentPosition();
		}
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	/** NEXT or PREVIOUS: moves in the playlist as its repeat and shuffle modes say and plays that track. */
	private void skip(boolean forward) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		// When the playlist cannot move, nothing changes and the current track plays on.
		if (forward ? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous()) {
			startTrack(playlist.getCurrentIndex());
		}
	}

	/** Reports an error and stops. */
	private void fail(String message) {
		// Unlike stop, this does not stop the service, and the playlist stays.
		releasePlayer();
		setState(PlaybackState.Stopped);
		Intent broadcast = newBroadcast("ERROR");
		broadcast.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		broadcasts.sendBroadcast(broadcast);
	}

	private void releasePlayer() {
		// Cleared first, so the position and duration getters return -1 instead of touching a
		// released player.
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Mirrored into the playlist, so it carries the state too.
			playlist.playbackState = newState;
		}
		updateNotification();
		Intent broadcast = newBroadcast("STATE_CHANGED");
		broadcast.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		// The ordinal that onStartCommand turns back into a PlayerType.
		broadcast.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType.ordinal());
		broadcasts.sendBroadcast(broadcast);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent broadcast = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
		broadcast.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
		broadcasts.sendBroadcast(broadcast);
	}

	private static Intent newBroadcast(String name) {
		return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT);
	}

	/** In the foreground with a notification while a track plays or prepares; the notification stays while paused. */
	private void updateNotification() {
		if (state == PlaybackState.Stopped) {
			// true removes the notification along with the foreground state.
			stopForeground(true);
			return;
		}
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android 8 and later need the channel before a notification is posted; an existing id
			// is not created twice.
			manager.createNotificationChannel(new NotificationChannel(
					CHANNEL_ID, getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
		}
		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setOngoing(state != PlaybackState.Paused)
				.build();
		if (state == PlaybackState.Paused) {
			// Leaves the foreground but keeps the notification, which notify then updates.
			stopForeground(false);
			manager.notify(NOTIFICATION_ID, notification);
		} else {
			startForeground(NOTIFICATION_ID, notification);
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** The playlist that PLAY, NEXT and PREVIOUS use; the track that plays keeps playing. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public PlaybackState getState() {
		return state;
	}

	/** Position in ms, -1 when unknown. */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** Duration in ms, -1 when unknown. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/** A track is loaded: its position and duration are readable. */
	public boolean hasTrack() {
		return prepared;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** The track comes over the network, not from the assets or a downloaded copy. */
	public boolean isStreaming() {
		// streaming is not reset on stop, so the state check is needed.
		return streaming && state != PlaybackState.Stopped;
	}

	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist, repeat reads as OFF and shuffle as SEQUENTIAL.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
