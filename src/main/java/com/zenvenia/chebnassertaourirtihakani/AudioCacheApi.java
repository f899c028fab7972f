/*
 * The contract between a client in the same process and the audio cache service: writes change the
 * service's URL-keyed map of items, reads return copies or values from it, downloads and deletes
 * are started by URL, and one listener at a time hears every status change.
 */
package com.zenvenia.chebnassertaourirtihakani;

import android.app.PendingIntent;

/**
 * What a bound client calls on the audio cache service, which it gets from the service's
 * LocalBinder.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of an item, with the item's URL.
     */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.Status status);
    }

    /**
     * The listener is called on the thread that changed the status; null removes it.
     */
    void setStatusListener(StatusListener listener);

    void setProgress(String url, int progress);

    void setStatus(String url, CacheItem.Status status);

    void setCacheFlag(String url, boolean flag);

    CacheItem getItem(String url);

    boolean hasFile(String url);

    boolean isCached(String url);

    String getFilePath(String url);

    boolean download(String url, boolean interrupt, boolean autoplay,
                     PendingIntent autoplayPendingIntent);

    boolean enqueueDownload(String url);

    /**
     * The service tests expect false for a URL that is not cached, and true both when the file is
     * deleted and when it was already gone.
     */
    boolean deleteCachedFile(String url);
}
