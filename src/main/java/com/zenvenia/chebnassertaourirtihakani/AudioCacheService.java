/*
 * Keeps the in-memory audio cache map for one named cache file and drives the background workers
 * that download audio files and load, save and update cache files. It relays their results as its
 * own local broadcasts. Requests come through onStartCommand or the bound AudioCacheApi methods. A
 * download starts a FileDownloader worker, puts the service in the foreground and records the url
 * as pending. Four inner receivers react to the workers' broadcasts by updating item status, the
 * pending set and the active-download count, and when that count falls to zero the map is saved if
 * it changed and the foreground state ends. Maps are shared by file name through a static
 * registry, and savingFilename, loadingFilename and queuedFilename keep a load of a file being
 * saved waiting until the saver reports back.
 */
package com.zenvenia.chebnassertaourirtihakani;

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
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheApi methods act on whatever map the cache field holds at the time of the call.
 * After onDestroy sets cache to null, they return false, an empty string or CacheItem.empty()
 * instead.
 */
public class AudioCacheService extends Service  implements AudioCacheApi {



    /**
     * Handles FileDownloader broadcasts. A broadcast concerns this service when its cache file
     * name equals currentFilename or the current map already holds its url. Other broadcasts are
     * dropped, except DOWNLOADED, which is also passed on to the updater when it belongs to
     * another cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.AUDIO_CACHE_FILENAME");
            // A null cache file name makes current false, so such a broadcast is acted on only
            // when the map already has the url.
            boolean current = filename != null && filename.equals(currentFilename);
            if ("com.zenvenia.chebnassertaourirtihakani.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.FROM_URI");
                // Adding the url to pendingDownloads lets the later DOWNLOADED, CANCELLED or ERROR
                // handler call onDownloadFinished for it. The set ignores a second add of a url
                // that download already recorded.
                if (url != null && url.length() > 0 && (current || cache.hasItem(url))) {
                    String filepath = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.TO_PATH");
                    cache.setStatus(url, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(url);
                    broadcastDownloading(url, filepath);
                }
            }

            if ("com.zenvenia.chebnassertaourirtihakani.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (current || cache.hasItem(url)) {
                        String filepath = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.TO_PATH");
                        // Both updates happen before the autoplay PendingIntent is sent, so
                        // whatever it starts finds the item marked cached with status DOWNLOADED
                        // in this map.
                        cache.setCached(url, true);
                        cache.setStatus(url, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.zenvenia.chebnassertaourirtihakani.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.zenvenia.chebnassertaourirtihakani.extra.AUTOPLAY_INTENT");
                            if (autoplayPendingIntent != null) {
                                // A PendingIntent that was cancelled is ignored, and handling of
                                // the download goes on as usual.
                                try {
                                    autoplayPendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Read before removePendingDownload, which would make isPending false. For
                        // the current cache file onDownloadFinished runs even if the url was not
                        // pending, and a decrement with nothing active is clamped back to zero
                        // there.
                        boolean nowFinished = current || isPending(url);
                        removePendingDownload(url);
                        broadcastDownloaded(url, filepath);
                        if (nowFinished) {
                            onDownloadFinished();
                        }
                    }
                    if (!current) {
                        // the download belongs to another cache file, let the updater record it there
                        String filepath = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.TO_PATH");
                        // Runs even when the url was already handled above because the current map
                        // holds it. The whole intent is handed on so its AUTOPLAY and
                        // AUTOPLAY_INTENT extras travel with it, and a null filename makes
                        // startSetDownloaded return without starting anything.
                        startSetDownloaded(filename, url, filepath, intent);
                    }
                }
                return;
            }

            if ("com.zenvenia.chebnassertaourirtihakani.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.FROM_URI");
                if (url != null && url.length() > 0 && (current || cache.hasItem(url))) {
                    // Missing byte counts default to 0.
                    long progressBytes = intent.getLongExtra("com.zenvenia.chebnassertaourirtihakani.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.zenvenia.chebnassertaourirtihakani.extra.TOTAL_BYTES", 0);
                    String filepath = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.TO_PATH");
                    String downloadName = "";
                    if (filepath != null) {
                        downloadName = fileNameOf(filepath);
                    }
                    // The shared builder keeps its title and flags, and only the text and progress
                    // change here. Notifying with the same id that startForeground used replaces
                    // the foreground notification in place rather than adding a second one.
                    Notification notification = getNotificationBuilder()
                            .setContentText(downloadName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            if ("com.zenvenia.chebnassertaourirtihakani.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.FROM_URI");
                // CANCELLED is recorded for any url this map holds. activeDownloads is lowered
                // only for the current file or a pending url, so a repeated report for a url no
                // longer pending changes only the status.
                if (url != null && url.length() > 0 && (current || cache.hasItem(url))) {
                    cache.setStatus(url, CacheItem.Status.CANCELLED);
                    if (current || isPending(url)) {
                        removePendingDownload(url);
                        onDownloadFinished();
                    }
                }
                return;
            }

            if ("com.zenvenia.chebnassertaourirtihakani.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.FROM_URI");
                if (url != null && url.length() > 0 && (current || cache.hasItem(url))) {
                    cache.setStatus(url, CacheItem.Status.ERROR);
                    String errmsg = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.ERROR_MESSAGE");
                    // A missing or empty message falls back to the generic error broadcast, whose
                    // FILE extra is empty, so receivers cannot tie that error to the url.
                    if (errmsg != null && errmsg.length() > 0) {
                        broadcastErrorFor(url, errmsg);
                    } else {
                        broadcastError();
                    }
                    if (current || isPending(url)) {
                        removePendingDownload(url);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's reports for downloads handed over by startSetDownloaded, where the key
     * is the download url. Each outcome releases a pending url and counts it as finished once,
     * because the url leaves the pending set at that point.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenvenia.chebnassertaourirtihakani.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filepath = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.PATH");
                    if (intent.getBooleanExtra("com.zenvenia.chebnassertaourirtihakani.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.zenvenia.chebnassertaourirtihakani.extra.AUTOPLAY_INTENT");
                        if (autoplayPendingIntent != null) {
                            try {
                                autoplayPendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // DOWNLOADED is rebroadcast whether or not the key was pending. Only a pending
                    // key also lowers activeDownloads.
                    if (isPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, filepath);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, filepath);
                    }
                }
                return;
            }

            if ("com.zenvenia.chebnassertaourirtihakani.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancel is not rebroadcast. It only releases the pending slot and may end
                    // the foreground state.
                    if (isPending(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
                return;
            }

            if ("com.zenvenia.chebnassertaourirtihakani.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Two kinds of load reach this receiver. One is a plain load of the cache file this service
     * asked for. The other is a MERGE_AND_DELETE load, whose map is folded into the current one
     * and whose file is then deleted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenvenia.chebnassertaourirtihakani.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.zenvenia.chebnassertaourirtihakani.extra.MERGE_AND_DELETE", false)) {
                        // mergeAndDelete returns false when the loaded name is the current file or
                        // has no map in the registry, and then nothing is broadcast.
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // With commit set, the map held so far is merged into the registered map
                        // for this name, and that map becomes current.
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // Stamping the change time makes hasChanged true, so the next
                        // saveIfChanged writes the merged map.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after switchCache. If no map was registered for the name,
                        // switchCache calls loadFile, and loadFile skips the name while it still
                        // equals loadingFilename, so no second load starts.
                        loadingFilename = "";
                    }
                }
                return;
            }

            if ("com.zenvenia.chebnassertaourirtihakani.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.FILENAME");
                // Only the load tracked in loadingFilename is reported and cleared. Broadcasts for
                // any other name are dropped.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }

            if ("com.zenvenia.chebnassertaourirtihakani.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.FILENAME");
                if (intent.getBooleanExtra("com.zenvenia.chebnassertaourirtihakani.extra.MERGE_AND_DELETE", false)) {
                    // For a merge load, the missing file is recorded in SharedPreferences, so
                    // isNotFound returns true for that name from then on.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }

            if ("com.zenvenia.chebnassertaourirtihakani.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.FILENAME");
                // Errors from merge loads are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.zenvenia.chebnassertaourirtihakani.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Each outcome of the save tracked in savingFilename clears it. Then it starts any load that
     * loadFile queued while that same file was being saved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            if ("com.zenvenia.chebnassertaourirtihakani.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.FILENAME");
                // Only the save this service started is acknowledged. lastSaveTime, what hasChanged
                // compares against, becomes the time the save started, so a change made while the
                // saver ran still counts.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = intent.getLongExtra("com.zenvenia.chebnassertaourirtihakani.extra.TIMESTAMP", 0);
                    broadcastSaved(filename);
                    savingFilename = "";
                    // loadFile must run after savingFilename is cleared. Otherwise the name would
                    // still match the save in progress and would only be queued again instead of
                    // loaded.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }

            if ("com.zenvenia.chebnassertaourirtihakani.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.FILENAME");
                // A cancelled save leaves lastSaveTime as it was, so hasChanged stays true and the
                // next saveIfChanged tries again.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }

            if ("com.zenvenia.chebnassertaourirtihakani.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.FILENAME");
                // An error also leaves lastSaveTime untouched, so the changes still count as
                // unsaved.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
        }
    }


    /**
     * Set in onCreate. Every broadcast helper and receiver registration uses it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcaster;
    /**
     * Name of the cache file the current map belongs to, and empty until switchCache sets it.
     * download puts it on each worker intent, and the downloader receiver compares it to tell its
     * own downloads from those of other cache files.
     */
    String currentFilename = "";
    private NotificationManager notificationManager;
    /**
     * Built on first use and then reused, so every download notification shares one channel, title
     * and set of flags.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Urls with a download in progress. The field is null instead of an empty set, which isPending
     * and removePendingDownload both allow for.
     */
    private Set<String> pendingDownloads;
    /**
     * Workers started by download and not yet reported finished. onDownloadFinished keeps it at
     * zero or above.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Optional extra listener that gets each status change after the local broadcast is sent.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * Static, so it outlives any one service instance and is visible to everything in the process.
     * It is created on the first putCache, and as a ConcurrentHashMap it can be read and written
     * from several threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Null or empty names are ignored, and a null map removes the entry for that name.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                cacheMaps.put(filename, cache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any putCache, or when no map is held under the
     * name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Reads the flag that markNotFound stores under "notfound_" plus the name. The name must not
     * be null, and an empty name gives false without reading preferences.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }
    /**
     * apply writes in the background. This service only ever sets the flag and never removes it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Epoch milliseconds. Status changes, loads and merges set this value.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * For example, a save starts at 1000 and an item changes at 1500, so SAVED later sets
     * lastSaveTime to 1000. Since 1500 > 1000, the map still counts as changed. Both fields start
     * at 0, so a new instance counts as unchanged.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves under currentFilename. startSave does nothing while that name is empty or already
     * being saved.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSave(currentFilename, cache);
        }
    }

    /**
     * Folds the map loaded under filename together with the current map and retires the loaded
     * file. The current map is passed to merge on the loaded one, and the loaded object then
     * becomes current and is registered under currentFilename. Returns true only when a registered
     * map for a name other than the current one was found.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(currentFilename)) {
                AudioCacheMap deletedCache = getCache(filename);
                if (deletedCache != null) {
                    // The adopted map gets this service's listeners, so its later changes and
                    // deletions are reported like those of any current map.
                    deletedCache.deleteListener = deleteListener;
                    deletedCache.statusListener = statusListener;
                    // Skipped when both are the same object or there is no current map, so merge
                    // is never given itself or null.
                    if (deletedCache != cache && cache != null) {
                        deletedCache.merge(cache);
                    }
                    cache = deletedCache;
                    putCache(currentFilename, cache);
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory.
                    final File deletedCacheFile = getFileStreamPath(filename);
                    final String filePath = deletedCacheFile.getAbsolutePath();
                    if (deletedCacheFile.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                // nothing to report for a merged cache file
                            }
                        }).execute(filePath);
                    }
                    // Marked not found whether or not the file existed or the background delete
                    // has finished yet.
                    markNotFound(this, filename);
                    if (cacheMaps != null) {
                        // Removed last, so the retired name no longer resolves to the map that now
                        // belongs to currentFilename.
                        cacheMaps.remove(filename);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The "audio_cache" channel id matches the channel onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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
     * False while the set is null or for a null url.
     */
    final boolean isPending(String url) {
        return (pendingDownloads != null) && (url != null) && pendingDownloads.contains(url);
    }

    /**
     * Dropping the emptied set lets isPending short-circuit on null, and the next
     * addPendingDownload creates a fresh one.
     */
    private void removePendingDownload(String url) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(url);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * For example, two downloads started make the count 2. The first finish leaves 1 and keeps the
     * notification. The second reaches 0, saves if changed and calls stopForeground(true), which
     * also removes the notification. An extra call is clamped to 0 and repeats the save check.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            this.stopForeground(true);
        }
    }

    /**
     * Takes the text after the last '/', or after the last '\' only when there is no '/'.
     * "/sdcard/a/b.mp3" gives "b.mp3", "C:\x\y.mp3" gives "y.mp3", and "song.mp3" comes back
     * unchanged.
     */
    private static String fileNameOf(String filepath) {
        if (filepath == null) {
            return "";
        }
        int pos = filepath.lastIndexOf('/');
        if (pos < 0) {
            pos = filepath.lastIndexOf('\\');
        }
        if (pos >= 0) {
            filepath = filepath.substring(pos + 1);
        }
        return filepath;
    }

    /**
     * ArraySet holds each url once, so adding a url already pending leaves the set as it was.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(url);
    }

    /**
     * This and the helpers below resend worker results under this service's own AudioCache actions
     * through localBroadcaster, so only receivers registered in this process get them.
     */
    private void broadcastDownloading(String fromUrl, String toFilePath) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.zenvenia.chebnassertaourirtihakani.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.FROM_URI", fromUrl);
        broadcast.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.TO_PATH", toFilePath);
        localBroadcaster.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fromUrl, String toFilename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.zenvenia.chebnassertaourirtihakani.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.FROM_URI", fromUrl);
        broadcast.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.TO_PATH", toFilename);
        localBroadcaster.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUrl, String toFilename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.zenvenia.chebnassertaourirtihakani.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.FROM_URI", fromUrl);
        broadcast.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.TO_PATH", toFilename);
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * The url travels in the FILE extra, as in status-change broadcasts, not in FROM_URI.
     */
    final void broadcastErrorFor(String url, String errorMessage) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.zenvenia.chebnassertaourirtihakani.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.FILE", url);
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * Same ERROR action with an empty FILE and no message, for failures not tied to one item.
     */
    final void broadcastError() {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.zenvenia.chebnassertaourirtihakani.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.FILE", "");
        localBroadcaster.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.zenvenia.chebnassertaourirtihakani.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.zenvenia.chebnassertaourirtihakani.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.zenvenia.chebnassertaourirtihakani.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(broadcast);
    }

    public AudioCacheService() {
    }

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Given to every map this service creates or adopts, so the map's own deletions produce the
     * same DELETED or ERROR broadcasts that deleteCachedFile sends.
     */
    private final AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String url, String path, boolean result) {
            if (result) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so statusListener is still null when this map is
     * built. onCreate and switchCache attach it later.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Name of the save or load in progress, or empty when there is none. Both are reset when their
     * receiver is registered or unregistered, and the receivers compare them to ignore broadcasts
     * for other names.
     */
    private String savingFilename;
    private String loadingFilename;
    /**
     * A load requested while that same name was being saved. The saver receiver starts it when the
     * save ends.
     */
    private String queuedFilename = "";

    /**
     * Saves the current map under any given name. startSave ignores an empty name or one already
     * being saved.
     */
    final void saveFile(String filename) {
        startSave(filename, cache);
    }

    /**
     * Ignored for a null or empty name, or for a name already loading. A different name replaces
     * loadingFilename, so the cancel and error handlers then ignore broadcasts for the earlier
     * name. A name being saved is queued; the saver's receiver loads it when the save is over.
     */
    final void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (filename.equals(savingFilename)) {
                queuedFilename = filename;
                return;
            }
            // This check also keeps switchCache from restarting a load that is still running under
            // the same name.
            if (!filename.equals(loadingFilename)) {
                final Intent workerIntent = new Intent(this, AudioCacheLoader.class);
                workerIntent.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(workerIntent);

                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * The map is registered under the target name before the saver starts. So after saving under a
     * new name, the registry maps that name to this map too.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if ((cache != null) && !filename.equals(savingFilename)) {
                final Intent service = new Intent(this, AudioCacheSaver.class);
                // the saver picks the map up from the shared registry
                AudioCacheService.putCache(filename, cache);
                service.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.FILENAME", filename);
                service.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.TIMESTAMP",
                        System.currentTimeMillis());
                // Set before the saver starts, so another startSave for the same name, for example
                // from saveIfChanged, is ignored until the saver reports back.
                savingFilename = filename;
                ContextCompat.startForegroundService(this, service);
            }
        }
    }

    public final void setStatusListener(AudioCacheApi.StatusListener listener) {
        this.listener = listener;
    }

    /**
     * This and the accessors below go straight to the current map. Once cache is null, they do
     * nothing or return a default value.
     */
    public final void setProgress(String url, int progress) {
        if (cache != null) {
            cache.setProgress(url, progress);
        }
    }

    public final void setStatus(String url, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    public final void setCacheFlag(String url, boolean flag) {
        if (cache != null) {
            cache.setCached(url, flag);
        }
    }

    /**
     * Returns CacheItem.empty() when there is no map, so callers always get an item.
     */
    public final CacheItem getItem(String url) {
        if (cache != null) {
            return cache.getItem(url);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasFile(String url) {
        boolean result = false;
        if (cache != null) {
            result = cache.hasItem(url);
        }
        return result;
    }

    public final boolean isCached(String url) {
        boolean result = false;
        if (cache != null) {
            result = cache.isCached(url);
        }
        return result;
    }

    public final String getFilePath(String url) {
        String result = "";
        if (cache != null) {
            result = cache.getPath(url);
        }
        return result;
    }

    /**
     * Returns true when the url is already pending, is cached with its file on disk, or a worker
     * was started. Returns false for a null or empty url, no map, or unavailable storage. With
     * interrupt set, the cached check is skipped and a cached url is downloaded again.
     */
    public final boolean download(String url, boolean interrupt, boolean autoplay,
                                  PendingIntent autoplayPendingIntent) {
        // A pending url returns true before anything else, so a repeated request starts no second
        // worker and is not counted twice.
        if (isPending(url)) {
            return true;
        }
        if (cache != null) {
            if ((url != null) && (url.length() > 0)) {
                // A url flagged as cached whose file is gone falls through to a fresh download.
                if (!interrupt && cache.isCached(url)) {
                    String filepath = cache.getPath(url);
                    File audioFile = new File(filepath);
                    if (audioFile.exists()) {
                        // file exists, already cached
                        cache.setStatus(url, CacheItem.Status.READY);
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.zenvenia.chebnassertaourirtihakani.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.FROM_URI", url);
                        broadcast.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.TO_PATH", filepath);
                        localBroadcaster.sendBroadcast(broadcast);
                        return true;
                    }
                }
                if (StorageState.isAvailable()) {
                    // QUEUED is set before the path is created and the worker starts.
                    cache.setStatus(url, CacheItem.Status.QUEUED);
                    File cacheDir = new File(cache.getDirectory());
                    //noinspection ResultOfMethodCallIgnored
                    cacheDir.mkdirs();
                    String filepath = cache.createPath(url);
                    // The new path is stored in the map first and read back from it, so the worker
                    // writes where the map says the file lives.
                    cache.setPath(url, filepath);

                    final Intent workerIntent = new Intent(this, FileDownloader.class);
                    String path = cache.getPath(url);
                    workerIntent.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.FROM_URI", url);
                    workerIntent.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.TO_PATH", path);
                    workerIntent.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.ACCEPT_HEADER", "audio/*");
                    workerIntent.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.AUTOPLAY", autoplay);
                    // Putting currentFilename on the intent lets the downloader receiver later
                    // tell whether the result belongs to this map or to another cache file.
                    workerIntent.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    workerIntent.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    if (autoplayPendingIntent != null) {
                        workerIntent.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.AUTOPLAY_INTENT",
                                autoplayPendingIntent);
                    }
                    workerIntent.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    workerIntent.putStringArrayListExtra("com.zenvenia.chebnassertaourirtihakani.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptable);
                    startService(workerIntent);
                    // Counted only once a worker is started; onDownloadFinished takes it back down
                    // and leaves the foreground state once it reaches zero.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);

                    // Recorded as pending only after the worker starts. The DOWNLOADING broadcast
                    // adding it again has no further effect.
                    addPendingDownload(url);

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * No interrupt and no autoplay, so a url that is cached with its file present returns true
     * without downloading.
     */
    public final boolean enqueueDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Hands a download that finished for another cache file to the AudioCacheUpdater. Any null or
     * empty file name, key or path ends the call without starting the updater.
     */
    private void startSetDownloaded(String filename, String key, String path,
                                    Intent autoplayIntent) {
        if (filename == null) {
            return;
        }
        if (filename.isEmpty()) {
            return;
        }
        if (key == null) {
            return;
        }
        if (key.isEmpty()) {
            return;
        }
        if (path == null) {
            return;
        }
        if (path.isEmpty()) {
            return;
        }

        final Intent service = new Intent("com.zenvenia.chebnassertaourirtihakani.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);

        if (autoplayIntent != null) {
            // The extras of the downloader's broadcast are copied first and the three extras below
            // are added after. Values under the same keys are therefore replaced by these.
            service.putExtras(autoplayIntent.getExtras());
        }

        service.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.AUDIO_CACHE_FILENAME", filename);
        service.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.KEY", key);
        service.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.PATH", path);

        ContextCompat.startForegroundService(this, service);
    }

    /**
     * Returns true when storage is available and the url is cached in the current map, whether the
     * file is deleted in the background, was already gone, or the stored path is empty. Returns
     * false otherwise. For a file on disk, the cache flag and status change only in the callback,
     * once the delete succeeded.
     */
    public final boolean deleteCachedFile(final String url) {
        boolean result = false;
        if (cache != null) {
            if ((url != null) && (url.length() > 0)) {
                if (StorageState.isAvailable()) {
                    if (cache.isCached(url)) {
                        final String path = cache.getPath(url);
                        if ((path != null) && (path.length() > 0)) {
                            File cacheFile = new File(path);
                            if (cacheFile.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onComplete(boolean success) {
                                        if (success) {
                                            setCacheFlag(url, false);
                                            setStatus(url, CacheItem.Status.READY);
                                            broadcastDeleted(url, path);
                                        } else {
                                            broadcastErrorFor(url, getString(
                                                    R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                                return true;
                            }
                            // The file is already gone, so only the map entry is reset, at once
                            // and without a DELETED broadcast.
                            cache.setCached(url, false);
                            cache.setStatus(url, CacheItem.Status.READY);
                        }
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance.
        return new LocalBinder<>(this);
    }

    @Override public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them had unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. This one has low importance, no badge,
        // lights or vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally leaves a map here. A null map or the shared
        // AudioCacheMap.EMPTY is replaced by a new map of this instance's own.
        if (cache == null) {
            cache = new AudioCacheMap(deleteListener);
        } else if (cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        // Attached here rather than in the field initializer, because statusListener is not yet
        // set when cache is built.
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.zenvenia.chebnassertaourirtihakani.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zenvenia.chebnassertaourirtihakani.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.zenvenia.chebnassertaourirtihakani.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.zenvenia.chebnassertaourirtihakani.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.zenvenia.chebnassertaourirtihakani.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.zenvenia.chebnassertaourirtihakani.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.zenvenia.chebnassertaourirtihakani.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.zenvenia.chebnassertaourirtihakani.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcaster.registerReceiver(saverReceiver, intentFilter);
            // Reset together with the registration, so a name from an earlier run cannot match a
            // new broadcast.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.zenvenia.chebnassertaourirtihakani.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.zenvenia.chebnassertaourirtihakani.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.zenvenia.chebnassertaourirtihakani.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.zenvenia.chebnassertaourirtihakani.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcaster.registerReceiver(loaderReceiver, intentFilter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.zenvenia.chebnassertaourirtihakani.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.zenvenia.chebnassertaourirtihakani.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.zenvenia.chebnassertaourirtihakani.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Every status change stamps lastChangeTime, so hasChanged stays true until the SAVED of a save
     * started after it. The change is also sent as a local broadcast and passed to listener when
     * one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.Status status) {
            // Any status change marks the map as changed, whatever the filename.
            lastChangeTime = System.currentTimeMillis();
            final Intent broadcast = new Intent();
            broadcast.setAction("com.zenvenia.chebnassertaourirtihakani.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.STATUS", status.name());
            broadcast.putExtra("com.zenvenia.chebnassertaourirtihakani.extra.FILE", filename);
            localBroadcaster.sendBroadcast(broadcast);
            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    };

    @Override
    public void onDestroy() {
        // The receivers are unregistered before saveIfChanged. The SAVED for this final save is
        // therefore never handled here, and lastSaveTime does not move.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The listeners are detached and the reference dropped. A map already in the static
        // registry stays there under its name.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each branch reads the action without a null check, so the service must be started with
        // an action. START and SET_ITEM only start the service and do nothing more.
        final String action = intent.getAction();
        if (action.equals("com.zenvenia.chebnassertaourirtihakani.AudioCache.action.START")) {
        } else if (action.equals("com.zenvenia.chebnassertaourirtihakani.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename. When both are empty,
            // saveFile and loadFile ignore the request.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED, the save runs only when a change is newer than the last
            // acknowledged save.
            if (intent.getBooleanExtra("com.zenvenia.chebnassertaourirtihakani.extra.ONLY_IF_CHANGED", false)) {
                if (hasChanged()) {
                    saveFile(filename);
                }
            } else {
                saveFile(filename);
            }
        } else if (action.equals("com.zenvenia.chebnassertaourirtihakani.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            loadFile(filename);
        } else if (action.equals("com.zenvenia.chebnassertaourirtihakani.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.zenvenia.chebnassertaourirtihakani.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.FROM_URI");
            // OVERWRITE maps to download's interrupt flag, so it forces a new download of a url
            // that is already cached.
            download(url,
                    intent.getBooleanExtra("com.zenvenia.chebnassertaourirtihakani.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.zenvenia.chebnassertaourirtihakani.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.zenvenia.chebnassertaourirtihakani.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.zenvenia.chebnassertaourirtihakani.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.FROM_URI");
            deleteCachedFile(url);
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated unless start
        // requests are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Makes filename's map current. With no registered map, an empty one is made current,
     * registered and filled by starting a load, and when that LOADED comes back the loader
     * receiver calls here again with commit. With a registered map and commit set, the previous
     * map is merged into it first.
     */
    final void switchCache(String filename, boolean commit) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            putCache(filename, cache);
            // The empty map is registered before the load starts, so getCache already finds a map
            // for this name while loading.
            loadFile(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (commit) {
                if ((cache != null) && (newCache != cache)) {
                    newCache.merge(cache);
                }
            }
            cache = newCache;
        }
        // Set last. The loader receiver acts on a plain LOADED only for this name, so a load for
        // an earlier name that finishes later is ignored.
        currentFilename = filename;
    }
}
