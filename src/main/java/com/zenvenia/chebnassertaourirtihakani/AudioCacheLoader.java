/*
 * Runs on an IntentService worker thread and handles one start intent at a time. It checks for the
 * named file among the app's private files, parses it into a new map, and hands that map to
 * AudioCacheService.putCache. Each outcome ends in a single local broadcast.
 */
package com.zenvenia.chebnassertaourirtihakani;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app file FILENAME and registers its map under that name. Every broadcast carries
 * FILENAME and MERGE_AND_DELETE from the start intent.
 */
public class AudioCacheLoader extends CacheWorker {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.FILENAME");
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            broadcast("com.zenvenia.chebnassertaourirtihakani.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
            return;
        }
        try {
            AudioCacheMap map = AudioCacheMap.readFrom(file);
            // Checked only after the parse, so a stop during the read still lets it finish, but
            // the parsed map is never registered.
            if (cancelled) {
                broadcast("com.zenvenia.chebnassertaourirtihakani.AudioCacheLoader.broadcast.CANCELLED", intent);
                return;
            }
            AudioCacheService.putCache(filename, map);
            broadcast("com.zenvenia.chebnassertaourirtihakani.AudioCacheLoader.broadcast.LOADED", intent);
        } catch (IOException ex) {
            broadcast("com.zenvenia.chebnassertaourirtihakani.AudioCacheLoader.broadcast.ERROR", intent);
        }
    }
}
