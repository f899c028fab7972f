/*
 * Base class for the cache's IntentService workers, each handling one start intent at a time on a
 * background thread. Subclasses read cancelled at their own checkpoints and report through
 * broadcast. The long-running ones wrap their work in startForeground and stopForeground.
 */
package com.zenvenia.chebnassertaourirtihakani;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the cache's background services share: their local broadcasts, the foreground
 * notification of those started with startForegroundService, and the cancel flag that
 * stopService sets before the work finished.
 */
abstract class CacheWorker extends IntentService {

    /**
     * Not an R.id, so it never replaces the service's download notification.
     */
    private static final int FOREGROUND_NOTIFICATION = 1;

    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    volatile boolean cancelled;

    CacheWorker(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy quits the worker's looper, so an onHandleIntent still running
        // sees it at its next check.
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Sends the action with all the extras of the given intent, usually the start intent.
     */
    final void broadcast(String action, Intent extras) {
        final Intent broadcast = new Intent(action);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT to match these broadcasts, because
        // every category in an intent has to appear in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * On the channel the cache service creates.
     */
    final void startForeground() {
        startForeground(FOREGROUND_NOTIFICATION,
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .build());
    }
}
