/*
 * Drives AudioCacheService under Robolectric from word pairs in the actions system property,
 * printing each pair before acting on it. start turns each pair into either a bind-and-select call
 * or an onStartCommand call, and then waits for it to finish through settle. settle acts as
 * Android for the services the code starts, tracking them in the static running and lastStartIds
 * maps, so each call sees the services the previous one left running. It returns only when the
 * main looper, the counted AsyncTask threads and the running map are all empty.
 */
package com.vellalia.nabilachebanabila;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start, kept out of the test run. Robolectric hosts the service, and this runner does
 * Android's part: it creates AudioCacheService, sends it one AudioCache.action.NAME intent for
 * each "NAME value" in the system property actions (SELECT binds and calls selectCache instead),
 * starts the services that the code asks Android to start, lets background work and the main
 * looper run until all is quiet, prints each AudioCache broadcast, and destroys the service.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class Start {

    /**
     * Stripped from broadcast actions and extra keys before printing, so each printed name assumes
     * it starts with this prefix.
     */
    static final String PREFIX = "com.vellalia.nabilachebanabila.";

    /** The running services that the code started, one instance per class, as Android keeps them. */
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Last start id handed to each running service class, counted from 1; a service is destroyed
     * only when its stopSelf id equals this value.
     */
    private static final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * Count of AsyncTask threads started by settle's executor that have not yet finished.
     */
    private static final AtomicInteger backgroundTasks = new AtomicInteger();

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Example: action PREFIX + "AudioCache.broadcast.SAVED" prints as
                // "AudioCache.broadcast.SAVED".
                StringBuilder line = new StringBuilder(intent.getAction().substring(PREFIX.length()));
                Bundle extras = intent.getExtras();
                // Keys are sorted through a TreeSet so the printed line does not depend on Bundle
                // order.
                for (String key : new TreeSet<>(extras.keySet())) {
                    line.append(' ').append(key.substring(PREFIX.length())).append('=').append(extras.get(key));
                }
                System.out.println(line);
            }
        });
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        // An unset or blank property yields one empty word, so the loop runs zero times; a
        // trailing odd word is ignored because the loop needs i + 1 in range.
        String[] words = System.getProperty("actions", "").trim().split("\\s+");
        int startId = 0;
        for (int i = 0; i + 1 < words.length; i += 2) {
            System.out.println("> " + words[i] + " " + words[i + 1]);
            // SELECT sends no intent and uses no start id; it reaches the service through the
            // binder that onBind returns.
            if (words[i].equals("SELECT")) {
                Intent bind = new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class);
                @SuppressWarnings("unchecked")
                LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>)service.onBind(bind);
                binder.getService().selectCache(words[i + 1], true);
            } else {
                // Only SAVE_CACHE and LOAD_CACHE pass the word as FILENAME; every other action
                // passes it as FROM_URI. Example: "LOAD_CACHE c" sends action PREFIX +
                // "AudioCache.action.LOAD_CACHE" with extra PREFIX + "extra.FILENAME" = c.
                boolean named = words[i].equals("SAVE_CACHE") || words[i].equals("LOAD_CACHE");
                Intent intent = new Intent(PREFIX + "AudioCache.action." + words[i]);
                intent.putExtra(PREFIX + "extra." + (named ? "FILENAME" : "FROM_URI"), words[i + 1]);
                // Start ids rise from 1, one per intent, as Android numbers them.
                service.onStartCommand(intent, 0, ++startId);
            }
            // Settling after each pair lets its background work and broadcasts finish before the
            // next pair starts, so the printed output keeps its order.
            settle();
        }
        System.out.println("> stop");
        controller.destroy();
        settle();
    }

    /**
     * Registers the receiver for every AudioCache broadcast.
     */
    static void listen(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "SAVED", "LOADED", "CANCELLED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    /**
     * Android's part: starts each service that the code asked Android to start with the intent
     * it was given, destroys each that stopped itself at its last start, and runs background
     * work and the main looper until all is quiet.
     */
    static void settle() throws Exception {
        // AsyncTasks run on threads that are counted, so that their end can be seen.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // The count rises before the thread starts, so settle cannot see zero between the
            // moment a task is handed over and the moment its thread begins.
            backgroundTasks.incrementAndGet();
            new Thread(() -> {
                try {
                    task.run();
                } finally {
                    // Lowering the count in finally also covers a task that throws; otherwise
                    // settle would never return.
                    backgroundTasks.decrementAndGet();
                }
            }).start();
        });
        while (true) {
            // Running queued main-thread work first may queue new service starts.
            shadowOf(Looper.getMainLooper()).idle();
            // One start request is taken at a time; continue goes back to idling so that requests
            // are handled in order.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null) {
                String name = started.getComponent().getClassName();
                // A second start of a class that is already running reuses its instance and only
                // calls onStartCommand again.
                if (!running.containsKey(name)) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>)Class.forName(name);
                    running.put(name, Robolectric.buildService(type, started).create());
                }
                // merge begins the count at 1 and adds 1 for each later start, so the third start
                // of a class gets id 3.
                running.get(name).get().onStartCommand(started, 0, lastStartIds.merge(name, 1, Integer::sum));
                continue;
            }
            for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = running.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
                Service service = entry.getValue().get();
                // A service that called stopSelf with an older id stays running. Example:
                // stopSelf(2) after id 3 was delivered leaves it alive.
                if (shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == lastStartIds.get(entry.getKey())) {
                    entry.getValue().destroy();
                    lastStartIds.remove(entry.getKey());
                    // Removing through the iterator keeps the loop over the entry set valid.
                    it.remove();
                }
            }
            if (running.isEmpty() && backgroundTasks.get() == 0
                    && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            // The short sleep lets task threads finish and post their results before the next
            // check.
            Thread.sleep(5);
        }
    }
}
