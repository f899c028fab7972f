/*
 * Runs the cache service under Robolectric from a script read from a system property. Steps run
 * strictly in order on the test thread, and each becomes a service start, a cache switch through
 * the binder, or a wait. Every URL named in a FROM_URI extra is collected so that its final item
 * can be printed before the service is destroyed.
 */
package com.zenvenia.chebnassertaourirtihakani;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The start: mvn -q test -Dtest=AudioCacheRun -Dsteps="STEP; STEP; ...". A step is
 * "NAME KEY=value ..." (the service action AudioCache.action.NAME with extras extra.KEY,
 * true/false as booleans), "SWITCH name" (the bound switchCache(name, true)) or "WAIT" (run what
 * the app started until it is done). Prints each AudioCache.broadcast.* as it comes, then each
 * FROM_URI's item, then stops the service.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRun {

    @Test
    public void run() throws Exception {
        final Host host = new Host(true);
        // The autoplay PendingIntents built below send this action, so a printed line shows the
        // service fired one.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("autoplay intent sent for " + intent.getStringExtra("url"));
            }
        }, new IntentFilter(Host.P + "run.AUTOPLAY"));
        // LinkedHashSet keeps first-seen order and prints each URL once, however many steps name
        // it.
        Set<String> urls = new LinkedHashSet<>();
        // An empty property gives one empty step, which is skipped. The run then only waits and
        // stops, printing no items.
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] words = step.trim().split("\\s+");
            if (words[0].equals("WAIT")) {
                host.await();
            } else if (words[0].equals("SWITCH")) {
                host.bind().switchCache(words[1], true);
            } else if (!words[0].isEmpty()) {
                Intent extras = new Intent();
                for (int i = 1; i < words.length; i++) {
                    String key = words[i].substring(0, words[i].indexOf('='));
                    String value = words[i].substring(key.length() + 1);
                    // Only the exact words true and false become booleans; every other value,
                    // numbers included, stays a string extra.
                    if (value.equals("true") || value.equals("false")) {
                        extras.putExtra(Host.P + "extra." + key, Boolean.parseBoolean(value));
                    } else {
                        extras.putExtra(Host.P + "extra." + key, value);
                    }
                }
                String url = extras.getStringExtra(Host.P + "extra.FROM_URI");
                if (url != null) {
                    urls.add(url);
                }
                if (extras.getBooleanExtra(Host.P + "extra.AUTOPLAY", false)) {
                    // The request code is the number of URLs seen so far, so each new URL's
                    // autoplay step gets its own PendingIntent. Extras alone do not make two
                    // PendingIntents differ.
                    extras.putExtra(Host.P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.app,
                            urls.size(), new Intent(Host.P + "run.AUTOPLAY").putExtra("url", url),
                            PendingIntent.FLAG_IMMUTABLE));
                }
                host.start(words[0], extras);
            }
        }
        // Lets work started by the last step finish before the items are read.
        host.await();
        for (String url : urls) {
            CacheItem item = host.service.getItem(url);
            System.out.println("item " + url + " status=" + item.getStatus() + " cached="
                    + item.isCached() + " path=" + item.getPath());
        }
        // Destroying the service can start more work, such as a save, so a final await runs it.
        host.controller.destroy();
        host.await();
    }
}
