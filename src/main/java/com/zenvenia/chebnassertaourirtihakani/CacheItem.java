/*
 * A mutable record whose fields are package-private, so only code in this package, chiefly
 * AudioCacheMap under its lock, changes them; other callers get copies and use the getters.
 */
package com.zenvenia.chebnassertaourirtihakani;

/**
 * One URL's entry in an AudioCacheMap: where its file is, its status, whether the file is
 * cached, and the download progress a client set.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * With these defaults a new item has no path, status READY, is not cached, and has progress 0.
     */
    String path = "";
    Status status = Status.READY;
    boolean cached;
    /**
     * Kept only in memory. AudioCacheMap.writeTo does not save it, so it reads 0 after a reload.
     */
    int progress;

    CacheItem() {
    }

    /**
     * A copy, so a reader on another thread never sees the map's own entry change under it.
     */
    CacheItem(CacheItem other) {
        path = other.path;
        status = other.status;
        cached = other.cached;
        progress = other.progress;
    }

    /**
     * The item of a URL the map does not hold: no path, READY, not cached.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public String getPath() {
        return path;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isCached() {
        return cached;
    }

    public int getProgress() {
        return progress;
    }
}
