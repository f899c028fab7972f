/*
 * Test harness for the download tests: each Host clears the shared LocalBroadcastManager,
 * registers one receiver for every AudioCache broadcast, and creates one AudioCacheService that
 * the tests call directly. Tests drive it with start or service calls and then await, which
 * alternates between draining the main looper and runStarted until nothing changes. The broadcasts
 * and workers lists grow across calls and are only cleared by tests.
 */
package com.zenvenia.chebnassertaourirtihakani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Plays the host's part under Robolectric, which runs none of the services an app starts: it
 * creates AudioCacheService, hands it start intents, runs each service the app then starts, and
 * records (and may print) every AudioCache.broadcast.* as the main looper delivers it.
 */
class Host {
    /**
     * Package prefix shared by every action and extra name.
     */
    static final String P = "com.zenvenia.chebnassertaourirtihakani.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Controllers of the services the app started, in start order; tests reach the newest one
     * through the end of the list.
     */
    final List<ServiceController<? extends Service>> workers = new ArrayList<>();
    final ServiceController<AudioCacheService> controller;
    final AudioCacheService service;
    /**
     * Pre-incremented in start, so the first start command gets id 1 and every later one a new id.
     */
    private int startId;

    Host(final boolean print) throws ReflectiveOperationException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The broadcast manager is a process-wide singleton; a new one per host keeps receivers
        // of an earlier Robolectric application out.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        IntentFilter filter = new IntentFilter();
        // An intent's categories must all be in the filter, so adding the default category lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String event : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + event);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (print) {
                    System.out.println(describe(intent));
                }
            }
        }, filter);
        // create runs onCreate only; start commands go through start, which calls onStartCommand
        // directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /**
     * The action's last word, then each extra without the package prefix.
     */
    static String describe(Intent intent) {
        // The greedy pattern strips everything up to the last dot, so an action ending in
        // AudioCache.broadcast.DOWNLOADED becomes DOWNLOADED.
        StringBuilder text = new StringBuilder(intent.getAction().replaceAll(".*\\.", ""));
        if (intent.getExtras() != null) {
            // Sorting the keys keeps the printed order the same from run to run.
            for (String key : new TreeSet<>(intent.getExtras().keySet())) {
                text.append(' ').append(key.replace(P + "extra.", "")).append('=')
                        .append(intent.getExtras().get(key));
            }
        }
        return text.toString();
    }

    /**
     * The last words of the recorded broadcasts' actions, in order.
     */
    List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : broadcasts) {
            events.add(intent.getAction().replaceAll(".*\\.", ""));
        }
        return events;
    }

    /**
     * Hands the service the start intent of action AudioCache.action.NAME.
     */
    void start(String name, Intent extras) {
        service.onStartCommand(new Intent(P + "AudioCache.action." + name).putExtras(extras), 0, ++startId);
    }

    @SuppressWarnings("unchecked")
    AudioCacheService bind() {
        // Binds without a ServiceConnection by calling onBind and unwrapping the LocalBinder.
        return ((LocalBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    /**
     * Creates and starts each service the app started since the last call.
     */
    boolean runStarted() throws ClassNotFoundException {
        boolean any = false;
        Intent next;
        // getNextStartedService removes each intent as it returns it, so later calls see only
        // services started since.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            // Each service gets a start command with startId 1 and is kept so await can see
            // whether it stopped itself.
            workers.add(Robolectric.buildService(type, next).create().startCommand(0, 1));
            any = true;
        }
        return any;
    }

    /**
     * Runs what the app starts and delivers what it posts to the main looper until all of it has
     * been quiet for a while, 20 seconds at most.
     */
    void await() throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        int quiet = 0;
        // Ten quiet passes in a row, about 200 ms, end the loop; the 20-second deadline ends it
        // without failing.
        while (quiet < 10 && System.currentTimeMillis() < deadline) {
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            main.idle();
            // runStarted is called first, so it runs on every pass even when the looper is still
            // busy.
            boolean busy = runStarted() || !main.isIdle();
            for (ServiceController<? extends Service> worker : workers) {
                // A worker that has not stopped itself counts as work still in progress.
                busy |= !shadowOf(worker.get()).isStoppedBySelf();
            }
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }
}
