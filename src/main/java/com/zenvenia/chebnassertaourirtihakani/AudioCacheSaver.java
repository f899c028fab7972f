/*
 * A foreground IntentService job. It looks up the in-memory map in AudioCacheService by FILENAME
 * and writes it to the private file of that name, then ends with one local broadcast of SAVED,
 * CANCELLED or ERROR.
 */
package com.zenvenia.chebnassertaourirtihakani;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app file of that name.
 */
public class AudioCacheSaver extends CacheWorker {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground();
        String filename = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        try {
            // An unknown name becomes an IOException, so it ends in the same ERROR broadcast as a
            // failed write.
            if (map == null) {
                throw new IOException("no cache map named " + filename);
            }
            if (cancelled) {
                broadcast("com.zenvenia.chebnassertaourirtihakani.AudioCacheSaver.broadcast.CANCELLED", intent);
                return;
            }
            map.writeTo(getFileStreamPath(filename));
            broadcast("com.zenvenia.chebnassertaourirtihakani.AudioCacheSaver.broadcast.SAVED", intent);
        } catch (IOException ex) {
            broadcast("com.zenvenia.chebnassertaourirtihakani.AudioCacheSaver.broadcast.ERROR", intent);
        } finally {
            // In finally so that every outcome, including the early CANCELLED return, leaves the
            // foreground state and drops its notification.
            stopForeground(true);
        }
    }
}
