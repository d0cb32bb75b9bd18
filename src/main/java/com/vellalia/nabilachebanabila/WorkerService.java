/*
 * Subclasses implement work and call answer and report. The base owns the worker thread and the
 * set of unfinished requests, and that set decides who sends a request's final broadcast: the
 * worker when work returns, or onDestroy with CANCELLED, whichever removes the request first. Long
 * work polls isDestroyed to stop early.
 */
package com.vellalia.nabilachebanabila;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the worker services. Each started intent is worked on in turn on one background thread
 * and answered with the local broadcast "<class name>.broadcast.<answer>", which carries the
 * request's extras back. The service stops itself when it has no work left; work that is left
 * unfinished when the service is destroyed is answered CANCELLED.
 */
abstract class WorkerService extends Service {

    /**
     * One thread, so requests run one at a time in start order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The set's own object is its mutex, so report and onDestroy exclude each other by
     * synchronizing on it. Intents match by identity, since Intent keeps Object's equals.
     */
    private final Set<Intent> unfinished = Collections.synchronizedSet(new HashSet<>());
    private final int foregroundId;
    /**
     * Set on the main thread and read by the worker thread.
     */
    private volatile boolean destroyed;

    /**
     * A foregroundId other than 0 is the id of the notification of a service that is started
     * with startForegroundService.
     */
    WorkerService(int foregroundId) {
        this.foregroundId = foregroundId;
    }

    /**
     * Does the work of one request, off the main thread, and returns its answer.
     */
    abstract Intent work(Intent request);

    Intent answer(Intent request, String name) {
        // For FileDownloader and DOWNLOADED this gives
        // com.vellalia.nabilachebanabila.FileDownloader.broadcast.DOWNLOADED, because getClass
        // names the concrete subclass.
        Intent answer = new Intent(getClass().getName() + ".broadcast." + name);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so a receiver can tell which request an answer
        // belongs to.
        answer.putExtras(request);
        return answer;
    }

    /**
     * Sends a broadcast about work that is under way, unless the work was answered CANCELLED.
     */
    void report(Intent request, Intent broadcast) {
        synchronized (unfinished) {
            // Sending while holding the set's lock keeps a progress broadcast from coming after
            // onDestroy's CANCELLED.
            if (unfinished.contains(request)) LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }

    boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android 8 and later stop a service started with startForegroundService that does not
        // call startForeground.
        if (foregroundId != 0) {
            startForeground(foregroundId, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download).build());
        }
        // Added before queuing, so a request still waiting in the queue is also cancelled by
        // onDestroy.
        unfinished.add(intent);
        executor.execute(() -> {
            Intent answer = work(intent);
            // If onDestroy removed the request first, this answer is dropped.
            if (unfinished.remove(intent)) LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
            // Stops the service only when startId is the last start.
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        // Interrupts the running work and drops queued tasks; both still get CANCELLED below.
        executor.shutdownNow();
        synchronized (unfinished) {
            for (Intent request : unfinished) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(answer(request, "CANCELLED"));
            }
            unfinished.clear();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
