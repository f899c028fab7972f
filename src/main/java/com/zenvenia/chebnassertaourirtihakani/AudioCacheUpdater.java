/*
 * Records a finished download in a cache map from a worker thread and saves it. It uses the live
 * map for the named file when one is registered, and otherwise loads the file or creates a
 * detached map. It then marks the key downloaded, rewrites the whole file, and reports SAVED,
 * CANCELLED or ERROR. Any other action only shows and removes the foreground notification.
 */
package com.zenvenia.chebnassertaourirtihakani;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as cached and downloaded at PATH in the cache file
 * AUDIO_CACHE_FILENAME, which need not be the service's current one. Its broadcasts carry the
 * start intent's extras: KEY, PATH, and the downloader's AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends CacheWorker {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground();
        try {
            if ("com.zenvenia.chebnassertaourirtihakani.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
                setDownloaded(intent);
            }
        } finally {
            stopForeground(true);
        }
    }

    private void setDownloaded(Intent intent) {
        String filename = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.KEY");
        String path = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.PATH");
        File file = getFileStreamPath(filename);
        try {
            // the map in memory, else the one in the file, else a new one
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A map read from the file or created here has no listeners, so the status change
                // below raises no event. When the live map is used, its listener runs on this
                // worker thread.
                map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
            }
            // Checked once, after loading and before any change, so a stop before this point
            // leaves both the map and the file as they were.
            if (cancelled) {
                broadcast("com.zenvenia.chebnassertaourirtihakani.AudioCacheUpdater.broadcast.CANCELLED", intent);
                return;
            }
            // Path and cached flag are set before status, so a listener woken by the DOWNLOADED
            // change already finds both in place.
            map.setPath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The whole map is rewritten. If the file did not exist, it is created here holding
            // just this key.
            map.writeTo(file);
            broadcast("com.zenvenia.chebnassertaourirtihakani.AudioCacheUpdater.broadcast.SAVED", intent);
        } catch (IOException ex) {
            broadcast("com.zenvenia.chebnassertaourirtihakani.AudioCacheUpdater.broadcast.ERROR", intent);
        }
    }
}
