/*
 * Robolectric tests of the cache service's lifecycle and bound API. Each test starts a Host and
 * checks the local broadcasts the service sends, plus the map's state afterwards. Worker
 * broadcasts are faked with LocalBroadcastManager, so the service's receivers run without any
 * worker starting.
 */
package com.zenvenia.chebnassertaourirtihakani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /** One event for each of the four receivers, each for the file "" that a new service has. */
    private static void sendWorkerEvents(Host host) {
        // Each fake event carries only the extras the service reads to route it, and no worker is
        // involved.
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(host.app);
        broadcaster.sendBroadcast(new Intent(Host.P + "FileDownloader.broadcast.DOWNLOADING")
                .putExtra(Host.P + "extra.FROM_URI", "http://h/a.mp3")
                .putExtra(Host.P + "extra.AUDIO_CACHE_FILENAME", ""));
        broadcaster.sendBroadcast(new Intent(Host.P + "AudioCacheSaver.broadcast.SAVED")
                .putExtra(Host.P + "extra.FILENAME", ""));
        broadcaster.sendBroadcast(new Intent(Host.P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND")
                .putExtra(Host.P + "extra.FILENAME", ""));
        broadcaster.sendBroadcast(new Intent(Host.P + "AudioCacheUpdater.broadcast.SAVED")
                .putExtra(Host.P + "extra.KEY", "http://h/b.mp3"));
        // LocalBroadcastManager delivers on the main looper, so nothing reaches the receivers
        // until the looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startCreatesChannelRegistersReceiversAndBinds() throws Exception {
        Host host = new Host(false);
        NotificationManager notifications =
                (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before a worker's startForeground posts its notification on
        // "audio_cache".
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
        // The binder hands out the very object that was started, not a proxy.
        assertSame(host.service, host.bind());

        sendWorkerEvents(host);
        // The downloader's DOWNLOADING first changes the item's status, so STATUS_CHANGE comes
        // before the service's DOWNLOADING. The loader's FILE_NOT_FOUND for the current file comes
        // out as ERROR, and the updater's SAVED comes out as DOWNLOADED.
        assertEquals(Arrays.asList("STATUS_CHANGE", "DOWNLOADING", "SAVED", "ERROR", "DOWNLOADED"),
                host.events());
    }

    @Test
    public void stopUnregistersReceiversAndSavesTheChangedMap() throws Exception {
        Host host = new Host(false);
        host.bind().switchCache("stopped", true);
        // Lets the work started by switchCache finish before the map is changed.
        host.await();
        host.service.setStatus("http://h/c.mp3", CacheItem.Status.QUEUED);
        host.await();
        // With the log cleared, any later event could only come from the destroyed service.
        host.broadcasts.clear();

        host.controller.destroy();
        sendWorkerEvents(host);
        // No events after destroy shows the receivers were unregistered, so even the worker
        // broadcasts are dropped.
        assertEquals(Collections.emptyList(), host.events());
        // Runs the save started on destroy; QUEUED in the file shows the changed map was written.
        host.await();
        File saved = host.app.getFileStreamPath("stopped");
        assertEquals(CacheItem.Status.QUEUED,
                AudioCacheMap.readFrom(saved).getItem("http://h/c.mp3").getStatus());
    }

    @Test
    public void boundClientCallsReachTheMapListenerAndBroadcasts() throws Exception {
        Host host = new Host(false);
        AudioCacheApi api = host.bind();
        final List<String> heard = new ArrayList<>();
        api.setStatusListener(new AudioCacheApi.StatusListener() {
            @Override
            public void onStatusChanged(String filename, CacheItem.Status status) {
                heard.add(filename + " " + status);
            }
        });
        api.setStatus("http://h/a.mp3", CacheItem.Status.DOWNLOADING);
        // Repeating the same status is ignored, so only one listener call and one STATUS_CHANGE
        // are expected.
        api.setStatus("http://h/a.mp3", CacheItem.Status.DOWNLOADING);
        // Neither the cached flag nor progress broadcasts anything; their effect shows only in
        // getItem.
        api.setCacheFlag("http://h/a.mp3", true);
        api.setProgress("http://h/a.mp3", 40);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("http://h/a.mp3 DOWNLOADING"), heard);
        assertEquals(Collections.singletonList("STATUS_CHANGE"), host.events());
        // STATUS carries the enum name and FILE carries the URL.
        assertEquals("DOWNLOADING", host.broadcasts.get(0).getStringExtra(Host.P + "extra.STATUS"));
        assertEquals("http://h/a.mp3", host.broadcasts.get(0).getStringExtra(Host.P + "extra.FILE"));
        CacheItem item = api.getItem("http://h/a.mp3");
        assertEquals(CacheItem.Status.DOWNLOADING, item.getStatus());
        assertTrue(item.isCached());
        assertEquals(40, item.getProgress());
        // hasFile is true for a URL the map holds, even though no path was ever set.
        assertTrue(api.hasFile("http://h/a.mp3"));
        assertTrue(api.isCached("http://h/a.mp3"));

        // An unknown URL gives the empty item rather than null, and adds nothing to the map.
        CacheItem unknown = api.getItem("http://h/x.mp3");
        assertEquals(CacheItem.Status.READY, unknown.getStatus());
        assertFalse(unknown.isCached());
        assertEquals("", unknown.getPath());
        assertFalse(api.hasFile("http://h/x.mp3"));
        assertEquals("", api.getFilePath("http://h/x.mp3"));
    }

    private static String cachedAt(Host host, String url, File file) {
        // Writes go straight to the service's map, setting the path first and the status last, in
        // the same order the updater uses.
        host.service.cache.setPath(url, file.getPath());
        host.service.cache.setCached(url, true);
        host.service.cache.setStatus(url, CacheItem.Status.DOWNLOADED);
        return url;
    }

    @Test
    public void deleteRemovesTheFileAndClearsTheItem() throws Exception {
        Host host = new Host(false);
        File dir = host.app.getCacheDir();
        File song = new File(dir, "song.mp3");
        new FileOutputStream(song).close();
        String url = cachedAt(host, "http://h/song.mp3", song);
        // DELETE carries only FROM_URI, and the path to delete comes from the item.
        host.start("DELETE", new Intent().putExtra(Host.P + "extra.FROM_URI", url));
        host.await();

        assertFalse(song.exists());
        Intent deleted = host.broadcasts.get(host.events().indexOf("DELETED"));
        assertEquals(url, deleted.getStringExtra(Host.P + "extra.FROM_URI"));
        // DELETED reports the removed file's path as TO_PATH.
        assertEquals(song.getPath(), deleted.getStringExtra(Host.P + "extra.TO_PATH"));
        // After a delete the URL is back to READY and not cached.
        assertEquals(CacheItem.Status.READY, host.service.getItem(url).getStatus());
        assertFalse(host.service.isCached(url));

        // A delete still running when the service stops ends without touching the detached map.
        File later = new File(dir, "later.mp3");
        new FileOutputStream(later).close();
        // true here only means the delete was accepted. The file is checked after destroy and
        // await.
        assertTrue(host.service.deleteCachedFile(cachedAt(host, "http://h/later.mp3", later)));
        host.controller.destroy();
        host.await();
        assertFalse(later.exists());
    }

    @Test
    public void deleteOfAGoneFileANonCachedUrlAndAFailedDelete() throws Exception {
        Host host = new Host(false);
        File dir = host.app.getCacheDir();
        // gone.mp3 is never created, so the item points at a file that does not exist.
        String gone = cachedAt(host, "http://h/gone.mp3", new File(dir, "gone.mp3"));
        // A missing file still counts as deleted: true is returned and the item is cleared.
        assertTrue(host.service.deleteCachedFile(gone));
        assertFalse(host.service.isCached(gone));
        assertEquals(CacheItem.Status.READY, host.service.getItem(gone).getStatus());

        // A URL that was never cached gives false and does not add an item.
        assertFalse(host.service.deleteCachedFile("http://h/never.mp3"));
        assertFalse(host.service.hasFile("http://h/never.mp3"));

        // A directory with a file inside makes File.delete fail, which drives the ERROR path.
        File full = new File(dir, "full");
        full.mkdir();
        new FileOutputStream(new File(full, "inside")).close();
        String stuck = cachedAt(host, "http://h/full", full);
        // Drains the broadcasts that cachedAt caused before the log is cleared.
        host.await();
        host.broadcasts.clear();
        assertTrue(host.service.deleteCachedFile(stuck));
        host.await();
        assertEquals(Collections.singletonList("ERROR"), host.events());
        // The message is the string resource filled in with the path, and the item stays cached
        // after the failed delete.
        assertEquals(host.app.getString(R.string.unable_to_delete_file, full.getPath()),
                host.broadcasts.get(0).getStringExtra(Host.P + "extra.ERROR_MESSAGE"));
        assertTrue(host.service.isCached(stuck));
    }
}
