/*
 * Runs a service that tracks downloaded audio files in a per-file AudioCacheMap and starts
 * downloads for them through FileDownloader. It loads maps through AudioCacheLoader, saves them
 * through AudioCacheSaver, and marks items in other cache files through AudioCacheUpdater. Those
 * services report back by local broadcasts, which four inner receivers handle by updating the
 * shared state: currentFileName and cacheMap, the pending URI set, activeDownloadCount, and the
 * saving, loading and next file names. A static registry passes maps between the service and those
 * workers by file name. The service stays in the foreground while downloads run; when the last one
 * ends it saves the map if it changed and leaves the foreground.
 */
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LocalBroadcastManager delivers its broadcasts on the main looper, so every receiver below runs
 * on the main thread and shares the fields without locking.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {

    /**
     * Maps keyed by cache file name. The field is static, so the map outlives a single service
     * instance and can be read by any code that calls getCacheMap. It is created on the first
     * registerCacheMap call; ConcurrentHashMap rejects null keys and values, which is why both
     * public methods check their arguments first.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Set in onCreate; every broadcast sent and every receiver registered goes through it, so none
     * of that works before onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file whose map is held in cacheMap. It stays empty until select or
     * setCurrentFile runs. Downloads are tagged with it so their events can be matched back to
     * this file.
     */
    private String currentFileName = "";
    /**
     * A file to load once the running save has finished. The saver receiver checks it after every
     * save result, and loadFile clears it when it starts that name.
     */
    private String nextFileName = "";
    /**
     * Number of downloads started by download() that have not yet finished. Each finish, cancel or
     * error for a pending URI decrements it; at zero it is clamped, the map is saved if changed,
     * and the service leaves the foreground.
     */
    private int activeDownloadCount;
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused so that progress updates change the same notification instead of
     * building a new one each time.
     */
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save currently running. startSaver will not start a second save under this name,
     * and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * When a map status last changed. Compared with lastSaveTime: a value of 1000 against a save
     * at 900 means unsaved changes. Both start at 0, so nothing counts as changed before the first
     * status change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load currently running. loadFile uses it to drop duplicate requests, and the
     * loader receiver reports results only for this name.
     */
    private String loadingFileName;
    /**
     * URIs whose download finish this service still expects. The field is set back to null rather
     * than left empty, so every reader must go through isPending or check for null first.
     */
    private Set<String> pendingDownloads;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional extra receiver of status changes, called after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private AudioCacheInterface.StatusCallback statusListener;

    /**
     * Registers or removes a map for a file. A null map removes the entry, for example
     * registerCacheMap("a", null) drops "a". An empty or null name does nothing.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        // Created on first use, so getCacheMap returns null for every name until something has
        // been registered.
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }

        if (cacheRegistry == null) {
            return;
        }

        if (cacheMap != null) {
            cacheRegistry.put(fileName, cacheMap);
        } else {
            cacheRegistry.remove(fileName);
        }
    }

    /**
     * Returns null for an empty name, for an unknown name, or when nothing has been registered
     * yet.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheRegistry == null) {
            return null;
        }

        return cacheRegistry.get(fileName);
    }

    /**
     * Called by a map when it deletes a file. Success sends a DELETED broadcast; failure sends an
     * ERROR broadcast whose message is the formatted string with the path.
     */
    private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onDeleteResult(String toUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(toUri, toPath);
            } else {
                broadcastErrorMessage(toUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * This map comes from the field initializer and has no status callback yet; onCreate attaches
     * one, and setCurrentFile or mergeAndDelete may later replace it with a map from the registry.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Attached to each map the service adopts. Every status change stamps lastChangeTime, which is
     * what makes hasUnsavedChanges true. It then broadcasts STATUS_CHANGE with the state's enum
     * name and the URL, and forwards the change to statusListener if one is set.
     */
    private AudioCacheInterface.StatusCallback mapStatusListener
            = new AudioCacheInterface.StatusCallback() {
        @Override
        public final void onStatusChanged(String url, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            AudioCacheService.this.localBroadcastManager.sendBroadcast(new Intent()
                    .setAction("com.belrelix.smhakem.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(
                            "com.belrelix.smhakem.extra.STATUS",
                            status.name()
                    )
                    .putExtra(
                            "com.belrelix.smhakem.extra.FILE",
                            url
                    )
            );

            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Saves the current map under currentFileName only when a change is newer than the last save.
     * startSaver ignores an empty name, so nothing is saved before a file has been selected.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Records in the preferences file named after this class that a cache file could not be found.
     * For the name "a.cache" the key is "notfound_a.cache". mergeFile reads the same key and skips
     * that file. apply() writes in the background.
     */
    private static void markNotFound(Context context, String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                        editor.putBoolean("notfound_"+cacheFileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. The MERGE_AND_DELETE extra separates loads requested
     * by mergeFile, which fold another file into the current map, from normal loads of the current
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belrelix.smhakem.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.belrelix.smhakem.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    // Merge mode: the loaded map is merged with the current one, and LOADED is
                    // broadcast only when mergeAndDelete found a map under that name.
                    // loadingFileName is not touched, because merge loads never set it.
                    if (intent.getBooleanExtra("com.belrelix.smhakem.extra.MERGE_AND_DELETE",false)) {
                        boolean merged = mergeAndDelete(cacheFileName);
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFileName);
                        }
                    } else
                    if (cacheFileName.equals(currentFileName)) {
                        setCurrentFile(cacheFileName,true);
                        if (cacheFileName.equals(nextFileName)){
                            nextFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFileName);
                        // Clearing the name lets loadFile start another load of the same file
                        // later.
                        loadingFileName = "";
                    }
                }
            } else if ("com.belrelix.smhakem.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.belrelix.smhakem.extra.FILENAME");
                // A cancellation is reported only for the load in progress; stale cancellations
                // are ignored.
                if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastCancelled(cacheFileName);
                    loadingFileName = "";
                }
            } else if ("com.belrelix.smhakem.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.belrelix.smhakem.extra.FILENAME");
                // For a merge, a missing file is recorded so that mergeFile will not request it
                // again, and no error is broadcast. For a normal load of the active file, an ERROR
                // broadcast follows.
                if (intent.getBooleanExtra("com.belrelix.smhakem.extra.MERGE_AND_DELETE",false)) {
                    markNotFound(AudioCacheService.this, cacheFileName);
                } else
                if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.belrelix.smhakem.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.belrelix.smhakem.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast. Only an error for the
                // active normal load is reported, and it clears loadingFileName.
                if (!intent.getBooleanExtra("com.belrelix.smhakem.extra.MERGE_AND_DELETE",false)) {
                    if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. Each of SAVED, CANCELLED and ERROR for the running
     * save clears savingFileName and then, if a file is waiting in nextFileName, starts loading
     * it, so that a load never overlaps the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belrelix.smhakem.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.belrelix.smhakem.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    // Stamped when the result arrives, so hasUnsavedChanges turns false for any
                    // change stamped before this moment.
                    lastSaveTime = System.currentTimeMillis();
                    localBroadcastManager.sendBroadcast(new Intent()
                            .setAction("com.belrelix.smhakem.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra(
                                    "com.belrelix.smhakem.extra.FILENAME",
                                    cacheFileName)
                    );
                    savingFileName = "";

                    // Starts the load that was queued behind this save and clears the queue.
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.belrelix.smhakem.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.belrelix.smhakem.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    broadcastCancelled(cacheFileName);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.belrelix.smhakem.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.belrelix.smhakem.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver for one file. It refuses an empty name, a null map, or a name that is
     * already being saved. The intent carries only the name, so the map is first registered under
     * that name, where getCacheMap can find it. savingFileName is set before the start so that
     * repeat calls return early until a result arrives.
     */
    private void startSaver(String cacheFileName, AudioCacheMap cacheMap) {
        if (cacheFileName == null || cacheFileName.length() <= 0) {
            return;
        }

        if (cacheMap == null) {
            return;
        }

        // Only the same name is blocked. A save for another name overwrites savingFileName, and
        // the receiver then ignores the result of the earlier save.
        if (cacheFileName.equals(savingFileName)) {
            return;
        }

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCacheMap(cacheFileName,cacheMap);

        saverIntent.putExtra("com.belrelix.smhakem.extra.FILENAME",
                cacheFileName);
        savingFileName = cacheFileName;
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Makes cacheFileName current. With no registered map it starts from an empty map and asks the
     * loader for the file. With a registered map it adopts it, merging the old map's progress into
     * it when restoreProgress is true.
     */
    private void setCurrentFile(String cacheFileName, boolean restoreProgress) {
        AudioCacheMap newCacheMap = getCacheMap(cacheFileName);
        // The fresh map is registered at once so that the name resolves before the load finishes.
        // The loader's LOADED result comes back through setCurrentFile with restoreProgress set to
        // true.
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusCallback = mapStatusListener;
            AudioCacheService.registerCacheMap(cacheFileName, cacheMap);
            loadFile(cacheFileName);
        } else {
            // The adopted map may have been built elsewhere, so the service's listeners are
            // attached before it becomes current.
            newCacheMap.deleteListener = mapListener;
            newCacheMap.statusCallback = mapStatusListener;
            if (restoreProgress) {
                // Skipped when the registry already holds this same map object, since a map would
                // otherwise merge into itself.
                if (cacheMap != null && newCacheMap != cacheMap) {
                    newCacheMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = newCacheMap;
        }
        // Set in both branches, after cacheMap has changed, so the name and the map always change
        // together.
        currentFileName = cacheFileName;

    }

    /**
     * True only when the latest change is strictly newer: a change at 1000 with a save at 1000
     * counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel, which onCreate creates on Android O and later. The
     * notification is ongoing, alerts only once and shows no time, so repeated progress updates do
     * not disturb the user.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Always saves the current map, whatever name is given; a SAVE_CACHE request with another name
     * writes the current map under that name.
     */
    private void save(String cacheFileName) {
        startSaver(cacheFileName, cacheMap);
    }

    /**
     * ArraySet collapses duplicates, so adding a URI twice still needs only one removal. The set
     * is created on first use.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Handles FileDownloader events. An event is acted on when its cache file name matches the
     * current file or when the current map already marks the URI as downloaded. The action tests
     * are separate ifs, but an intent has one action, so at most one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFileName = intent.getStringExtra("com.belrelix.smhakem.extra.AUDIO_CACHE_FILENAME");
            // A download is tagged with the file that was current when it started, so after a
            // switch its events no longer count as the current file's.
            boolean isCurrentFile = cacheFileName != null && cacheFileName.equals(currentFileName);

            if ("com.belrelix.smhakem.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String uri = intent.getStringExtra("com.belrelix.smhakem.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Marks the URI as pending here too, so that a download started before this
                    // instance existed still has its finish counted below.
                    if (isCurrentFile || cacheMap.isDownloaded(uri)) {
                        String filePath = intent.getStringExtra("com.belrelix.smhakem.extra.TO_PATH");

                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        addPending(uri);
                        localBroadcastManager.sendBroadcast(new Intent()
                                .setAction("com.belrelix.smhakem.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra(
                                        "com.belrelix.smhakem.extra.FROM_URI",
                                        uri
                                )
                                .putExtra(
                                        "com.belrelix.smhakem.extra.TO_PATH",
                                        filePath
                                )
                        );
                    }
                }
            }

            if ("com.belrelix.smhakem.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.belrelix.smhakem.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.isDownloaded(uri)) {
                        String toPath = intent.getStringExtra("com.belrelix.smhakem.extra.TO_PATH");

                        // Marks the item downloaded first and then sets the status; the status
                        // change goes through mapStatusListener and stamps lastChangeTime.
                        cacheMap.setDownloaded(uri,true);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                        // Fires the caller's autoplay PendingIntent. If that intent was cancelled
                        // in the meantime, the exception is swallowed and the download still
                        // counts as finished.
                        if (intent.getBooleanExtra("com.belrelix.smhakem.extra.AUTOPLAY",false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.belrelix.smhakem.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e1){}
                            }
                        }

                        // Read before the URI is removed from the set, because removing it would
                        // make isPending false.
                        boolean wasPending = isCurrentFile || isPending(uri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, toPath);

                        // Each started download is matched by one decrement. With two downloads
                        // the count goes 2, then 1, then 0; at 0 the map is saved if changed, and
                        // stopForeground(true) removes the notification.
                        if (wasPending) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file, whose map is not in memory here,
                    // so AudioCacheUpdater is asked to mark the URI downloaded in that file. All
                    // extras of the downloader's broadcast are copied, so the autoplay flag and
                    // intent go along with the request. The downloader's TO_PATH becomes PATH.
                    if(!isCurrentFile) {
                        // ask the updater to mark the item downloaded in the cache file that requested it
                        String cacheFilePath = intent.getStringExtra("com.belrelix.smhakem.extra.TO_PATH");
                        if (cacheFileName != null && !cacheFileName.isEmpty()
                                && uri != null && !uri.isEmpty()
                                && cacheFilePath != null && !cacheFilePath.isEmpty()) {
                            Intent updateRequest = new Intent(
                                    "com.belrelix.smhakem.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);

                            if (intent != null) {
                                updateRequest.putExtras(intent.getExtras());
                            }
                            updateRequest
                                    .putExtra("com.belrelix.smhakem.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateRequest
                                    .putExtra("com.belrelix.smhakem.extra.KEY", uri);
                            updateRequest
                                    .putExtra("com.belrelix.smhakem.extra.PATH", cacheFilePath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateRequest);
                        }
                    }
                }
            }

            // Updates the download notification. Missing byte extras default to 0, and the values
            // are cast to int for setProgress.
            if ("com.belrelix.smhakem.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.belrelix.smhakem.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.isDownloaded(uri)) {
                        long downloadedBytes = intent.getLongExtra("com.belrelix.smhakem.extra.PROGRESS_BYTES", 0);
                        long size = intent.getLongExtra("com.belrelix.smhakem.extra.TOTAL_BYTES", 0);
                        final String filePath = intent.getStringExtra("com.belrelix.smhakem.extra.TO_PATH");
                        String basename = "";
                        // Shows the file name only: "/x/audio_cache/song.mp3" gives "song.mp3",
                        // and a path with no '/' falls back to '\\', so "a\\b.mp3" gives "b.mp3".
                        // A path with neither separator is shown whole.
                        if (filePath != null) {
                            int p = filePath.lastIndexOf('/');
                            if (p < 0) {
                                p = filePath.lastIndexOf('\\');
                            }
                            if (p < 0) {
                                basename = filePath;
                            } else {
                                basename = filePath.substring(p + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(basename)
                                .setProgress((int) size, (int) downloadedBytes, false)
                                .build();
                        // Uses the same id as startForeground in download(), so this replaces the
                        // foreground notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Marks the item cancelled. The pending and counter bookkeeping runs only for URIs
            // this service is waiting on; no separate cancel broadcast is sent, only the status
            // change.
            if ("com.belrelix.smhakem.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.belrelix.smhakem.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.isDownloaded(uri)) {
                        cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                        if (isCurrentFile || isPending(uri)) {

                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // Marks the item failed. A message from the downloader is rebroadcast in the FILE
            // extra; without one, broadcastError sends an empty FILE.
            if ("com.belrelix.smhakem.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.belrelix.smhakem.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.isDownloaded(uri)) {
                        cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                        String errorMessage
                                = intent.getStringExtra("com.belrelix.smhakem.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            localBroadcastManager.sendBroadcast(new Intent()
                                    .setAction("com.belrelix.smhakem.AudioCache.broadcast.ERROR")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra(
                                            "com.belrelix.smhakem.extra.FILE",
                                            errorMessage
                                    )
                            );
                        } else {
                            broadcastError();
                        }

                        // Same bookkeeping as for a finish, so a failed download still lets the
                        // service leave the foreground once the count reaches zero.
                        if (isCurrentFile || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles results of the SET_DOWNLOADED requests sent above for other cache files. SAVED fires
     * autoplay and broadcasts DOWNLOADED in any case. CANCELLED and ERROR only update the
     * bookkeeping and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belrelix.smhakem.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.belrelix.smhakem.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String filePath = intent.getStringExtra("com.belrelix.smhakem.extra.PATH");

                    // handle autoplay
                    if (intent.getBooleanExtra("com.belrelix.smhakem.extra.AUTOPLAY",false)) {
                        // The autoplay flag and intent arrive here in the intent the updater sends
                        // back.
                        PendingIntent pi = intent.getParcelableExtra("com.belrelix.smhakem.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e1){}
                        }
                    }

                    // The counter is changed only for URIs this service is waiting on, so an
                    // updater result for a download it never counted cannot push
                    // activeDownloadCount down.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, filePath);

                        activeDownloadCount--;

                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, filePath);
                    }
                }
            } else if ("com.belrelix.smhakem.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.belrelix.smhakem.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.belrelix.smhakem.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.belrelix.smhakem.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

        }
    }

    /*
        Merges the map registered under the given cache file into the current one,
        then deletes that file and marks it as not found
     */
    private boolean mergeAndDelete(String cacheFileName) {
        // Returns true only when a map was registered under cacheFileName. In that case the loaded
        // map becomes cacheMap, absorbs the previous map's entries, and is registered under
        // currentFileName instead of its own name.
        boolean merged = false;
        if (cacheFileName != null && cacheFileName.length() > 0
            && !cacheFileName.equals(currentFileName)) {
            AudioCacheMap map = AudioCacheService.getCacheMap(cacheFileName);
            if (map != null) {
                if (map != null) {
                    map.deleteListener = mapListener;
                    map.statusCallback = mapStatusListener;
                    // The merge direction is current into loaded: the map read from disk is kept
                    // as the base, and the in-memory entries are added to it.
                    if (map != cacheMap && cacheMap != null) {
                        map.mergeFrom(cacheMap);
                    }
                    cacheMap = map;
                    AudioCacheService.registerCacheMap(currentFileName, cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the cache files are stored by name.
                File saveFile = getFileStreamPath(cacheFileName);
                final String oldPath = saveFile.getAbsolutePath();
                if(saveFile.exists()) {
                    // The deletion runs in a FileDeleteTask whose result is ignored; the merge
                    // counts as done whether or not the file is removed.
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                        }
                    });
                    fileDeleteTask.execute(new String[]{oldPath});
                }

                // Marked not found so that a later mergeFile call skips the file whose contents
                // are now held in the current map.
                markNotFound(this, cacheFileName);

                // Removing the old name means getCacheMap returns null for it afterwards.
                if (cacheFileName != null && cacheFileName.length() > 0 && cacheRegistry != null) {
                    cacheRegistry.remove(cacheFileName);
                }

                merged = true;
            }
        }
        return merged;
    }

    /**
     * Asks the loader to read another cache file and merge it into the current map. The request is
     * skipped for the current file and for names already marked not found. The result comes back
     * to AudioCacheLoaderReceiver with MERGE_AND_DELETE set.
     */
    public final void mergeFile(String cacheFileName) {
        if (cacheFileName.length() <= 0) {
            return;
        }

        boolean notFound = false;
        if (cacheFileName.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + cacheFileName, false);
            }
        }

        if (!notFound && !cacheFileName.equals(currentFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.belrelix.smhakem.extra.FILENAME", cacheFileName);
            loaderIntent.putExtra("com.belrelix.smhakem.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    /**
     * Switches the current cache file. If "a" is current and "b" is selected, a's map is
     * registered and saved, then b becomes current without merging. If no file was current, b
     * takes over the existing map's progress. Selecting the current name does nothing.
     */
    public final void select(String cacheFileName) {
        if (cacheFileName.length() <= 0) {
            return;
        }

        if (cacheMap != null) {
            if (cacheFileName.equals(currentFileName)) {
                return;
            } else if (currentFileName != null && currentFileName.length() > 0) {
                // Registered before saving so that a's map stays reachable under its name after
                // setCurrentFile replaces cacheMap.
                AudioCacheService.registerCacheMap(currentFileName, cacheMap);
                save(currentFileName);
            } else {
                setCurrentFile(cacheFileName,true);
                return;
            }
        }
        setCurrentFile(cacheFileName,false);
    }

    /**
     * Null-safe for both the set and the URI.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Starts a download into the current map's directory. It returns true when the URI is already
     * pending, when a cached file exists (sending ALREADY_IN_CACHE), or when a download starts. It
     * returns false with no map, an empty URI, or the cache turned off.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        if (isPending(uri)) {
            return true;
        }

        if (cacheMap == null || uri == null || uri.length() == 0) {
            return false;
        }

        // overwrite skips this check. An item that is recorded as cached but whose file is gone
        // falls through and is downloaded again.
        if (!overwrite && cacheMap.isCached(uri)) {
            String filePath = cacheMap.getPath(uri);
            File f = new File(filePath);
            if (f.exists()) {
                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                localBroadcastManager.sendBroadcast(new Intent()
                        .setAction("com.belrelix.smhakem.AudioCache.broadcast.ALREADY_IN_CACHE")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(
                                "com.belrelix.smhakem.extra.FROM_URI",
                                uri
                        )
                        .putExtra(
                                "com.belrelix.smhakem.extra.TO_PATH",
                                filePath
                        )
                );
                return true;
            }
        }

        if (!CachePreferences.isCacheEnabled()) {
            return false;
        }

        Notification notification =
                getNotificationBuilder()
                        .setContentText("")
                        .build();
        // Counted before startForeground, and matched by exactly one decrement in the receivers
        // when the URI's finish, cancel or error arrives.
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);

        cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);

        // The mkdirs result is ignored, since the directory usually exists already.
        new File(cacheMap.getDirectory()).mkdirs();
        String fileName = cacheMap.createFileName(uri);
        // The file name is stored in the map before getPath is called below, so TO_PATH points at
        // that name.
        cacheMap.setFileName(uri, fileName);

        Intent downloadIntent = new Intent(this, FileDownloader.class);

        downloadIntent.putExtra("com.belrelix.smhakem.extra.FROM_URI", uri);
        downloadIntent.putExtra(
                "com.belrelix.smhakem.extra.TO_PATH",
                cacheMap.getPath(uri)
        );
        downloadIntent.putExtra("com.belrelix.smhakem.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.belrelix.smhakem.extra.AUTOPLAY", autoplay);
        // This tag is how FileDownloaderReceiver tells whether later events belong to the current
        // file or must go to AudioCacheUpdater.
        downloadIntent.putExtra("com.belrelix.smhakem.extra.AUDIO_CACHE_FILENAME",currentFileName);
        downloadIntent.putExtra("com.belrelix.smhakem.extra.TIMESTAMP",System.currentTimeMillis());

        if (autoplayIntent != null) {
            downloadIntent.putExtra(
                    "com.belrelix.smhakem.extra.AUTOPLAY_INTENT",
                    autoplayIntent
            );
        }
        downloadIntent.putExtra("com.belrelix.smhakem.extra.OVERWRITE", overwrite);

        // A text/html response, such as an error page served instead of audio, is listed as
        // unacceptable.
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        downloadIntent.putStringArrayListExtra(
                "com.belrelix.smhakem.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptable
        );

        startService(downloadIntent);

        // Added after the downloader has been started; its broadcasts arrive later on the main
        // thread, so the URI is already in the set by the time they are handled.
        addPending(uri);

        return true;
    }

    /**
     * Starts AudioCacheLoader for a file unless that same file is already loading. The result
     * comes back through AudioCacheLoaderReceiver, which clears loadingFileName.
     */
    final void loadFile(String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() <= 0) {
            return;
        }
        if (cacheFileName.equals(loadingFileName)) {
            return;
        }
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

        loaderIntent.putExtra("com.belrelix.smhakem.extra.FILENAME", cacheFileName);

        loadingFileName = cacheFileName;
        startService(loaderIntent);

        // A file queued behind a save no longer needs queuing once its load has started.
        if (cacheFileName.equals(nextFileName)) {
            nextFileName = "";
        }
    }

    /**
     * Starts a plain download: no overwrite, no autoplay.
     */
    @Override
    public final boolean downloadFile(String uri) {
        return download(uri,false,false,null);
    }

    /**
     * Sends a cancel only while the item is QUEUED or DOWNLOADING. The counter and the pending set
     * are not changed here; FileDownloaderReceiver changes them when the CANCELLED broadcast
     * arrives.
     */
    @Override
    public final void cancelDownload(String uri) {

        if (cacheMap == null || uri == null || uri.length() == 0) {
            return;
        }

        CacheItem.CacheState status = cacheMap.getStatus(uri);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent cancelIntent =
                    new Intent(
                            "com.belrelix.smhakem.FileDownloader.action.CANCEL",
                            null,
                            getApplicationContext(),
                            FileDownloader.class);

            cancelIntent.putExtra("com.belrelix.smhakem.extra.FROM_URI", uri);
            cancelIntent.putExtra("com.belrelix.smhakem.extra.TIMESTAMP",System.currentTimeMillis());
            cancelIntent.putExtra("com.belrelix.smhakem.extra.AUDIO_CACHE_FILENAME",currentFileName);
            startService(cancelIntent);
        }
    }

    /**
     * Returns false with no map, an empty URI, the cache turned off, or an item that is not
     * cached. Otherwise it returns true, and when a file exists the deletion is still running when
     * the method returns. An empty recorded path returns true without changing anything.
     */
    @Override
    public final boolean deleteCachedFile(final String uri) {

        if (cacheMap == null || uri == null || uri.length() == 0) {
            return false;
        }

        if (!CachePreferences.isCacheEnabled()) {
            return false;
        }

        if (!cacheMap.isCached(uri)) {
            return false;
        }

        final String path = cacheMap.getPath(uri);
        if (path == null || path.length() <= 0) {
            return true;
        }

        File saveFile = new File(path);

        if (saveFile.exists()) {
            FileDeleteTask fileDeleteTask =
                    new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onComplete(boolean success) {
                                    // Runs once the background deletion has finished. It resets
                                    // the item to not downloaded and READY, then broadcasts
                                    // DELETED; on failure it sends an ERROR broadcast with the
                                    // path.
                                    if (success) {
                                        cacheMap.setDownloaded(uri, false);
                                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastErrorMessage(
                                                uri,
                                                getString(
                                                        R.string.unable_to_delete_file,
                                                        path
                                                )
                                        );
                                    }
                                }
                            }
                            );
            fileDeleteTask.execute(new String[]{
                    path
            });
        } else {
            // The file is already gone, so the item is reset at once and no DELETED broadcast is
            // sent.
            cacheMap.setDownloaded(uri, false);
            cacheMap.setStatus(uri, CacheItem.CacheState.READY);
            return true;
        }

        return true;

    }

    @Override
    public final CacheItem getItem(String uri) {
        // After onDestroy cacheMap is null, so these accessors return an empty item, false or ""
        // instead of throwing.
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final boolean isDownloaded(String uri) {
        return cacheMap != null ? cacheMap.isDownloaded(uri) : false;
    }

    @Override
    public final boolean isCached(String uri) {
        return cacheMap != null ? cacheMap.isCached(uri) : false;
    }

    @Override
    public final String getPath(String uri) {
        return cacheMap != null ? cacheMap.getPath(uri) : "";
    }

    /**
     * Forwards to the current map; does nothing once onDestroy has cleared it.
     */
    public final void setProgress2(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    public final void setStatus(String url, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    public final void setDownloaded(String url, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(url, downloaded);
        }
    }

    /**
     * All the broadcast helpers add CATEGORY_DEFAULT, which the app's filters for AudioCache
     * broadcasts can rely on.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.belrelix.smhakem.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(
                        "com.belrelix.smhakem.extra.FROM_URI",
                        fromUri
                )
                .putExtra(
                        "com.belrelix.smhakem.extra.TO_PATH",
                        toPath
                )
        );
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.belrelix.smhakem.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(
                        "com.belrelix.smhakem.extra.FROM_URI",
                        fromUri
                )
                .putExtra(
                        "com.belrelix.smhakem.extra.TO_PATH",
                        toPath
                )
        );
    }

    /**
     * Sends ERROR with an empty FILE extra and no message, for failures that carry no detail.
     */
    final void broadcastError() {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.belrelix.smhakem.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(
                        "com.belrelix.smhakem.extra.FILE",
                        ""
                )
        );
    }

    final void broadcastLoaded(String cacheFileName) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.belrelix.smhakem.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(
                        "com.belrelix.smhakem.extra.FILENAME",
                        cacheFileName
                )
        );
    }

    final void broadcastCancelled(String cacheFileName) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.belrelix.smhakem.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(
                        "com.belrelix.smhakem.extra.FILENAME",
                        cacheFileName
                )
        );
    }

    /**
     * Unlike broadcastError, puts the text in ERROR_MESSAGE and the URI in FILE.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.belrelix.smhakem.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(
                        "com.belrelix.smhakem.extra.ERROR_MESSAGE",
                        errorMessage
                )
                .putExtra(
                        "com.belrelix.smhakem.extra.FILE",
                        file
                )
        );
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set first, because every receiver registration and broadcast below uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The maps are made without a Context, so the downloads' folder is set for them here.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. This one is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW
                    );

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or EMPTY map, then attaches the status callback, which the map built
        // by the field initializer does not yet have.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusCallback = mapStatusListener;

        // Each receiver is registered once, guarded by its null field, and onDestroy unregisters
        // it. Every filter lists CATEGORY_DEFAULT, which the worker broadcasts are expected to
        // carry.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrelix.smhakem.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.belrelix.smhakem.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.belrelix.smhakem.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.belrelix.smhakem.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belrelix.smhakem.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrelix.smhakem.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.belrelix.smhakem.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.belrelix.smhakem.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Reset on registration so that a stale name cannot block the first save.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrelix.smhakem.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.belrelix.smhakem.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.belrelix.smhakem.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.belrelix.smhakem.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Reset on registration so that a stale name cannot block the first load.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrelix.smhakem.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.belrelix.smhakem.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.belrelix.smhakem.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no worker result reaches this instance while it is
        // being torn down.
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The saver receiver is already gone at this point, so the result of this save is not
        // handled here. The map is still registered under its name by startSaver, and that
        // registry entry outlives this instance.
        saveIfChanged();

        // The map may stay in the static registry, so its callbacks are detached to stop it
        // calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handles START, SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE. Any other action is ignored.
        // Every path returns START_NOT_STICKY, so the system does not restart the service after
        // killing it.
        String action = intent.getAction();
        if (action.equals("com.belrelix.smhakem.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.belrelix.smhakem.AudioCache.action.SAVE_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.belrelix.smhakem.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file; if that is empty too,
            // save and loadFile do nothing.
            if ((cacheFileName == null || cacheFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                cacheFileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set and no change since the last save, nothing is saved;
            // without the flag the save always starts.
            if (!intent.getBooleanExtra("com.belrelix.smhakem.extra.ONLY_IF_CHANGED",false) || hasUnsavedChanges()) {
                save(cacheFileName);
            }
        } else if (action.equals("com.belrelix.smhakem.AudioCache.action.LOAD_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.belrelix.smhakem.extra.FILENAME");
            if ((cacheFileName == null || cacheFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                cacheFileName = currentFileName;
            }
            loadFile(cacheFileName);
        } else if (action.equals("com.belrelix.smhakem.AudioCache.action.DOWNLOAD")) {
            // Runs the same path as a direct download() call, including the already-cached check
            // and the move to the foreground.
            download(
                    intent.getStringExtra("com.belrelix.smhakem.extra.FROM_URI"),
                    intent.getBooleanExtra("com.belrelix.smhakem.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.belrelix.smhakem.extra.AUTOPLAY", false),
                    (PendingIntent)intent.getParcelableExtra("com.belrelix.smhakem.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.belrelix.smhakem.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.belrelix.smhakem.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
