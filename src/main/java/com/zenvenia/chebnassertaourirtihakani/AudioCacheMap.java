/*
 * Keeps one cache's items in insertion order across threads. Every read or write of the entries
 * takes this map's monitor, reads hand out copies, and the listener is called only after the lock
 * is released. writeTo and readFrom turn the whole map into a UTF-8 JSON file and back again.
 * Progress is never written, so a reloaded item starts at 0. Entries are created the first time a
 * URL is written, and nothing in this class removes them.
 */
package com.zenvenia.chebnassertaourirtihakani;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's map URL -> CacheItem. Every call locks the map, since the service changes it on
 * the main thread while the saver and updater read and change it on theirs. Saver, loader and
 * updater keep it in a file as one JSON object: URL -> {"path", "status", "cached"}.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String url, String path, boolean result);
    }

    /**
     * A shared map holding nothing; a service that finds it as its cache replaces it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile so that a setStatus running on another thread sees a newly set listener without
     * taking the lock.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /**
     * LinkedHashMap keeps iteration in writeTo and merge in the order URLs were first written.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * True for any URL ever written, even if its only write was setProgress and it has no path.
     */
    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    /**
     * A copy of the URL's item, or CacheItem.empty() for a URL the map does not hold.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        // False both for an unknown URL and for a held URL whose cached flag was never set.
        return item != null && item.cached;
    }

    /**
     * "" for a URL the map does not hold.
     */
    public synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.path : "";
    }

    /**
     * The status listener hears of a change, outside the lock; setting the same status again is
     * no change.
     */
    public void setStatus(String url, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = itemOf(url);
            // itemOf has already run at this point, so setting READY on an unknown URL adds an
            // entry and sends no event.
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        // Read once into a local because another thread may clear the volatile field between the
        // null check and the call.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            // Runs on the caller's thread after the lock is released, so the listener may call
            // back into this map and a slow listener does not block other threads.
            listener.onStatusChanged(url, status);
        }
    }

    public synchronized void setCached(String url, boolean cached) {
        itemOf(url).cached = cached;
    }

    public synchronized void setPath(String url, String path) {
        itemOf(url).path = path;
    }

    public synchronized void setProgress(String url, int progress) {
        itemOf(url).progress = progress;
    }

    /**
     * The other map's entries replace this map's entries for the same URLs.
     */
    public void merge(AudioCacheMap other) {
        // Copies are made holding only other's lock and stored holding only this lock. The two
        // monitors are therefore never held together, and two merges in opposite directions cannot
        // deadlock. The two maps also never share CacheItem objects.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            // A replaced URL keeps its original place in iteration order, and URLs new to this map
            // go at the end.
            items.putAll(copies);
        }
    }

    /**
     * The folder on external storage that holds the downloaded files.
     */
    public String getDirectory() {
        // Recomputed from Environment on every call; nothing here creates the folder or checks
        // that storage is mounted.
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getPath();
    }

    /**
     * The file in getDirectory() named after the URL's last path segment.
     */
    public String createPath(String url) {
        return new File(getDirectory(), Uri.parse(url).getLastPathSegment()).getPath();
    }

    /**
     * The entries are read under the lock, the file is written outside it.
     */
    public void writeTo(File file) throws IOException {
        JSONObject json = new JSONObject();
        // A JSONException from put is rethrown as IOException, so callers handle a single failure
        // type.
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject()
                            .put("path", item.path)
                            .put("status", item.status.name())
                            .put("cached", item.cached));
                }
            }
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
        // The JSON text is fully built before the stream opens, so a failure while building leaves
        // the old file untouched; opening the stream truncates the file.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    /**
     * A map with no listeners, holding the entries that writeTo put in the file.
     */
    public static AudioCacheMap readFrom(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            // Collects the whole file until read returns -1, because JSONObject parses only
            // complete text.
            while ((n = in.read(buffer)) >= 0) {
                bytes.write(buffer, 0, n);
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // An empty file fails here as a JSONException and reaches the caller as an
            // IOException.
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
                String url = urls.next();
                JSONObject entry = json.getJSONObject(url);
                // itemOf runs without the lock here because the new map has not been returned yet,
                // so no other thread holds it.
                CacheItem item = map.itemOf(url);
                item.path = entry.getString("path");
                // A status name that is not in CacheItem.Status throws IllegalArgumentException. A
                // missing key or a non-object entry throws JSONException. Both are caught below.
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.cached = entry.getBoolean("cached");
            }
        } catch (JSONException | IllegalArgumentException ex) {
            throw new IOException(ex);
        }
        return map;
    }

    /**
     * The URL's entry, made when missing. Called with the lock held.
     */
    private CacheItem itemOf(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }
}
