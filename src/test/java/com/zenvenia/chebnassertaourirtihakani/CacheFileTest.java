/*
 * Robolectric tests of how the cache service keeps maps in files. They cover saving and loading
 * through service actions and skipping a save when nothing changed. They also cover queueing a
 * load behind a save of the same file, reloading in a new service, and errors for missing and
 * unreadable files. The last test folds an old file into the current map with MERGE_AND_DELETE.
 */
package com.zenvenia.chebnassertaourirtihakani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {

    private static final String SONG = "http://h/song.mp3";

    /**
     * Start extras that name a cache file. Without them, the actions use the service's current
     * file.
     */
    private static Intent named(String filename) {
        return new Intent().putExtra(Host.P + "extra.FILENAME", filename);
    }

    @Test
    public void saveThenLoadInAFreshServiceBringsTheItemsBack() throws Exception {
        Host host = new Host(false);
        host.bind().switchCache("songs", true);
        host.service.cache.setPath(SONG, "/music/song.mp3");
        host.service.cache.setCached(SONG, true);
        host.service.setStatus(SONG, CacheItem.Status.DOWNLOADED);
        host.await();
        host.broadcasts.clear();
        // With no FILENAME the save uses the current file, as the FILENAME of SAVED, "songs",
        // shows.
        host.start("SAVE_CACHE", new Intent());
        host.await();
        assertEquals(Collections.singletonList("SAVED"), host.events());
        assertEquals("songs", host.broadcasts.get(0).getStringExtra(Host.P + "extra.FILENAME"));
        // Nothing has changed since the last save, so ONLY_IF_CHANGED starts no worker at all.
        host.start("SAVE_CACHE", new Intent().putExtra(Host.P + "extra.ONLY_IF_CHANGED", true));
        assertNull(shadowOf(host.app).getNextStartedService());
        host.broadcasts.clear();
        host.start("SAVE_CACHE", named("songs"));
        host.start("LOAD_CACHE", new Intent());
        // the load waits for the save of its file
        assertEquals(1, shadowOf(host.app).getAllStartedServices().size());
        host.await();
        // SAVED followed by LOADED confirms the load ran after the save.
        assertEquals(Arrays.asList("SAVED", "LOADED"), host.events());

        // Clearing the static entry makes the new service read the file rather than reuse the map
        // in memory.
        AudioCacheService.putCache("songs", null);
        Host fresh = new Host(false);
        fresh.bind().switchCache("songs", true);
        fresh.await();
        // LOADED among the events shows the new service read "songs" from disk.
        assertTrue(fresh.events().contains("LOADED"));
        assertTrue(fresh.service.isCached(SONG));
        assertEquals("/music/song.mp3", fresh.service.getFilePath(SONG));
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.service.getItem(SONG).getStatus());

        // An empty file is not valid JSON, so AudioCacheMap.readFrom fails on it.
        new FileOutputStream(fresh.app.getFileStreamPath("bad")).close();
        for (String filename : new String[] {"none", "bad"}) {
            fresh.broadcasts.clear();
            fresh.start("LOAD_CACHE", named(filename));
            fresh.await();
            // A missing file and an unreadable one both end in the service's ERROR.
            assertEquals(Collections.singletonList("ERROR"), fresh.events());
        }
    }

    @Test
    public void mergeAndDeleteFoldsAnOldFileIntoTheCurrentMap() throws Exception {
        Host host = new Host(false);
        host.bind().switchCache("current", true);
        host.await();
        // A separate map written straight to the file "old" and never registered with the service.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setCached(SONG, true);
        old.setPath(SONG, "/music/song.mp3");
        old.writeTo(host.app.getFileStreamPath("old"));
        host.broadcasts.clear();

        for (String filename : new String[] {"old", "gone"}) {
            // The loader is started directly, not through a service action, with MERGE_AND_DELETE
            // set.
            host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                    .putExtras(named(filename))
                    .putExtra(Host.P + "extra.MERGE_AND_DELETE", true));
            host.await();
            // Either way no file remains and the name is reported as not found: "old" is deleted
            // after its merge, and "gone" never existed.
            assertTrue(AudioCacheService.isNotFound(host.app, filename));
            assertFalse(host.app.getFileStreamPath(filename).exists());
        }
        // Only the file that existed yields an event; the missing one with MERGE_AND_DELETE yields
        // none.
        assertEquals(Collections.singletonList("LOADED"), host.events());
        assertEquals("old", host.broadcasts.get(0).getStringExtra(Host.P + "extra.FILENAME"));
        assertTrue(host.service.isCached(SONG));
        assertEquals("/music/song.mp3", host.service.getFilePath(SONG));
        // The merge keeps the current map object in place and leaves no registered entry for
        // "old".
        assertSame(host.service.cache, AudioCacheService.getCache("current"));
        assertNull(AudioCacheService.getCache("old"));
    }
}
