/*
 * Runs an Android service that keeps a map of audio items keyed by URI string. It downloads those
 * items through the FileDownloader service and saves or loads the map as named files through the
 * AudioCacheSaver and AudioCacheLoader services. Requests arrive as onStartCommand actions or as
 * calls on the bound instance. Results come back as local broadcasts, and four inner receivers
 * turn them into item status changes and outgoing AudioCache broadcasts. A static registry keeps
 * maps by file name beyond the life of one service instance. lastChangeTime and lastSaveTime
 * decide when a save is due, and activeDownloads keeps the foreground notification up while
 * downloads run.
 */
package com.vellalia.nabilachebanabila;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Static, so it outlives onDestroy and is shared by every instance of the service. It is
     * created on the first valid putCacheMap call. ConcurrentHashMap rejects null keys and values,
     * so putCacheMap skips empty names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMapRegistry;

    /**
     * Both stamps are wall-clock milliseconds and start at 0, so isChangedSinceSave() stays false
     * until the first item status change or load.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder that wraps this instance, so clients call the
        // service's public methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must be set before anything else runs, because the status listener, every receiver
        // and every broadcast helper send through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // On API 26 and later every notification needs a channel, and getNotificationBuilder posts
        // to the channel id "audio_cache" created here. Creating a channel that already exists is
        // allowed by the platform and only refreshes its settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        {
            // A null map or the shared AudioCacheMap.emptyMap is replaced with a fresh map of the
            // default size before listeners are attached.
            if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
                cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
            }
            // The field initializer can pass only mapDeleteListener, because mapStatusListener is
            // declared further down and is still null when cacheMap is initialized. Attaching the
            // status listener here makes item status changes stamp lastChangeTime and go out as
            // broadcasts.
            cacheMap.statusListener = mapStatusListener;
        }

        // Each receiver is registered only while its field is null, and onDestroy nulls it after
        // unregistering, so registrations stay paired one to one.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.vellalia.nabilachebanabila.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.vellalia.nabilachebanabila.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.vellalia.nabilachebanabila.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.vellalia.nabilachebanabila.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.vellalia.nabilachebanabila.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.vellalia.nabilachebanabila.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.vellalia.nabilachebanabila.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.vellalia.nabilachebanabila.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Clearing this means no save counts as in flight when the service starts, so
            // startSaver accepts any file name. loadingFilename is cleared the same way below.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.vellalia.nabilachebanabila.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.vellalia.nabilachebanabila.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.vellalia.nabilachebanabila.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.vellalia.nabilachebanabila.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.vellalia.nabilachebanabila.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.vellalia.nabilachebanabila.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.vellalia.nabilachebanabila.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no result broadcast reaches the service while its state
        // is being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This runs before cacheMap is nulled, because startSaver ignores a null map. The saver
        // receiver is already unregistered, so this instance never receives the SAVED result of
        // this save.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // The maps of other cache files in the static registry may still report to this service.
        if (cacheMapRegistry != null) {
            for (AudioCacheMap map : cacheMapRegistry.values()) {
                if (map.statusListener == mapStatusListener) map.statusListener = null;
                if (map.deleteListener == mapDeleteListener) map.deleteListener = null;
            }
        }
        // From here on, the accessors return their empty results and download returns false.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Starts a save of the current file only when a status change or load was stamped after the
     * start time of the last confirmed save.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again while the service still exists.
        return true;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename.
     * startSaver also registers the map under that name.
     */
    void startSave(String filename) {
        startSaver(filename, cacheMap);
    }
    /**
     * Size passed to each AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * A null or empty name is ignored rather than stored. A null map removes the entry for that
     * name.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMapRegistry == null) cacheMapRegistry = new ConcurrentHashMap<>();
            if (map == null) cacheMapRegistry.remove(filename);
            else cacheMapRegistry.put(filename, map);
        }
    }
    /**
     * Records that a cache file is gone, under the key "notfound_" plus its name, in the private
     * "AudioCacheService" preferences. apply() writes asynchronously, so the calling receiver does
     * not block.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Name of the file the current map is loaded from and saved to; it stays empty until
     * selectCache runs. download tags each request with it, and FileDownloaderReceiver compares
     * results against it, so when both are empty a result still counts as this cache's.
     */
    String currentFilename = "";
    /**
     * Makes the map for filename current. If the registry has none, a fresh empty map becomes
     * current at once and a load starts. When LOADED later arrives for the current name, this
     * method runs again and finds the registered map. With merge set, the items of the previously
     * current map are folded into the selected one through mergeFrom.
     */
    void selectCache(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
            cacheMap.statusListener = mapStatusListener;
            putCacheMap(filename, cacheMap);
            // currentFilename is assigned only after this call. The loader's result arrives later
            // as a broadcast, and by then the name matches, which the LOADED handler requires.
            startLoad(filename);
        } else {
            // Listeners are pointed at this instance because a registered map may still hold an
            // earlier instance's listeners, or none after that instance's onDestroy.
            map.deleteListener = mapDeleteListener;
            map.statusListener = mapStatusListener;
            // This is skipped when the selected map is already current, so a map never merges into
            // itself.
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }
    /**
     * Returns null for an empty name, before anything was registered, or when the name has no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMapRegistry != null) {
            return cacheMapRegistry.get(filename);
        }
        return null;
    }
    /**
     * Reports a delete started by the map itself: success goes out as DELETED with key and path,
     * failure as ERROR with a formatted message.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = (key, path, success) -> {
        if (success) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Fields initialize in textual order, so this works only because mapDeleteListener is declared
     * above. Moving this line higher would hand the map a null delete listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
    private AudioCacheStatusListener listener;
    LocalBroadcastManager broadcastManager;
    /**
     * Every item status change stamps lastChangeTime. That makes isChangedSinceSave() true until
     * SAVED confirms a save started after it, moving lastSaveTime to that save's start.
     */
    private AudioCacheStatusListener mapStatusListener = (key, status) -> {
        // Every status change, whether set by download, deleteItem or the receivers, marks the map
        // as changed since the last save.
        lastChangeTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction("com.vellalia.nabilachebanabila.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vellalia.nabilachebanabila.extra.STATUS", status.name());
        intent.putExtra("com.vellalia.nabilachebanabila.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);

        // When listener is set, it receives the same key and status as the broadcast, as a direct
        // callback.
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    };
    /**
     * Name of the file a save is running for, or empty. Another save of that name is not started
     * until the saver reports SAVED, CANCELLED or ERROR for it.
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * The saver gets only the file name and a start timestamp, so the map is first registered
     * under that name in the static registry. The SAVED handler reads a TIMESTAMP extra into
     * lastSaveTime, so changes made while the save runs still count as unsaved.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            // A save for a different name may start while another is running. savingFilename then
            // tracks only the newest save, and results for the older name are ignored.
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.putCacheMap(filename, cacheMap);
                intent.putExtra("com.vellalia.nabilachebanabila.extra.FILENAME", filename);
                intent.putExtra("com.vellalia.nabilachebanabila.extra.TIMESTAMP", System.currentTimeMillis());
                savingFilename = filename;
                // Starting a service from the background on API 26 and later needs
                // startForegroundService; ContextCompat uses startService on older versions.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Counts the downloads holding the foreground notification and is clamped at 0. Each finish,
     * cancel or error lowers it, and at 0 the map is saved if changed and the notification is
     * removed. Example: two requests take it 0, 1, 2. The first DOWNLOADED brings it to 1 and the
     * notification stays; the second brings it to 0 and the notification goes.
     */
    private int activeDownloads;
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        // The PROGRESS handler's notify uses the same id, so progress updates replace this
        // foreground notification instead of posting a second one.
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Handles the saver's results, but only for the file named in savingFilename. Any outcome
     * frees savingFilename and then starts the load named in pendingLoadFilename, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.vellalia.nabilachebanabila.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.vellalia.nabilachebanabila.extra.FILENAME");
                // Results for a name that is no longer savingFilename are dropped, including those
                // of an older save replaced by a newer one.
                if (filename != null && filename.equals(savingFilename)) {
                    // The save holds the changes made up to its start, not those made while it ran.
                    lastSaveTime = intent.getLongExtra("com.vellalia.nabilachebanabila.extra.TIMESTAMP", System.currentTimeMillis());

                    Intent out = new Intent();
                    out.setAction("com.vellalia.nabilachebanabila.AudioCache.broadcast.SAVED");
                    out.addCategory(Intent.CATEGORY_DEFAULT);
                    out.putExtra("com.vellalia.nabilachebanabila.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(out);

                    // This is cleared before the pending load starts, so a later save of the same
                    // name is not blocked.
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.vellalia.nabilachebanabila.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.vellalia.nabilachebanabila.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.vellalia.nabilachebanabila.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.vellalia.nabilachebanabila.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Unlike the CANCELLED result, which names the file, this is sent with an
                    // empty FILE extra.
                    broadcastError();

                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Name of the file a load is running for, or empty. CANCELLED, FILE_NOT_FOUND and ERROR
     * results for other names are ignored unless they are flagged MERGE_AND_DELETE.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Handles the loader's results. A plain LOADED for the current file makes the loaded map
     * current. A LOADED flagged MERGE_AND_DELETE for another file folds the current map into that
     * file's map, keeps the result under the current name and deletes the other file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.vellalia.nabilachebanabila.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.vellalia.nabilachebanabila.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.vellalia.nabilachebanabila.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded cache with the current one, then drop its file
                        boolean merged = false;
                        // A merge-and-delete result for the current file is ignored, and so is one
                        // whose map is not in the registry.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = mapDeleteListener;
                                map.statusListener = mapStatusListener;
                                // The current map's items go into the loaded map, and the loaded
                                // map object then becomes current.
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                // Registering the merged map under currentFilename makes the next
                                // save of the current file write it. The other name is removed
                                // from the registry below.
                                AudioCacheService.putCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory.
                                File file = getFileStreamPath(filename);  // absolute path
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask fileDeleteTask =
                                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                        }
                                    });
                                    // The delete runs in the background with an empty callback, so
                                    // a failed delete is not reported.
                                    fileDeleteTask.execute(path);
                                }
                                // The name is marked not found whether or not the file existed or
                                // the delete succeeded.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMapRegistry != null) cacheMapRegistry.remove(filename);
                                merged = true;
                            }
                        }
                        // After a merge the current map differs from its saved file, so the change
                        // time is stamped for the next saveIfChanged. This path does not clear
                        // loadingFilename.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // With merge true, if the registry now holds a different map for this
                        // name, items added to the current map while the load ran are folded into
                        // it before it becomes current.
                        selectCache(filename, true);

                        if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";

                        // Stamped so the loaded, possibly merged, map is written back by the next
                        // saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            } else if ("com.vellalia.nabilachebanabila.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.vellalia.nabilachebanabila.extra.FILENAME");
                // A cancel is reported only for the load still in flight.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            } else if ("com.vellalia.nabilachebanabila.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.vellalia.nabilachebanabila.extra.FILENAME");
                // For a merge-and-delete load, a missing file is only recorded as not found and
                // nothing is broadcast. Otherwise the error is reported only if it belongs to the
                // load in flight.
                if (intent.getBooleanExtra("com.vellalia.nabilachebanabila.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            } else if ("com.vellalia.nabilachebanabila.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.vellalia.nabilachebanabila.extra.FILENAME");
                // Errors of merge-and-delete loads produce nothing. Other errors follow the same
                // rule as FILE_NOT_FOUND.
                if (intent.getBooleanExtra("com.vellalia.nabilachebanabila.extra.MERGE_AND_DELETE", false)) {
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Starts AudioCacheLoader for a non-empty name unless that name is already loading.
     * loadingFilename is set before the service starts so its results can be matched.
     */
    void startLoad(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.vellalia.nabilachebanabila.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);

                // The pending load is now running, so the saver receiver will not start it a
                // second time.
                if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    void broadcastDownloaded(String uriString, String path) {
        Intent intent = new Intent();
        intent.setAction("com.vellalia.nabilachebanabila.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vellalia.nabilachebanabila.extra.FROM_URI", uriString);
        intent.putExtra("com.vellalia.nabilachebanabila.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastDeleted(String uriString, String path) {
        Intent intent = new Intent();
        intent.setAction("com.vellalia.nabilachebanabila.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vellalia.nabilachebanabila.extra.FROM_URI", uriString);
        intent.putExtra("com.vellalia.nabilachebanabila.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.vellalia.nabilachebanabila.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vellalia.nabilachebanabila.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.vellalia.nabilachebanabila.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vellalia.nabilachebanabila.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE. It is used for save, load and
     * download failures that come without text.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.vellalia.nabilachebanabila.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vellalia.nabilachebanabila.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Uses the same ERROR action as broadcastError, but names the file or key and carries a
     * readable message.
     */
    void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.vellalia.nabilachebanabila.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vellalia.nabilachebanabila.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.vellalia.nabilachebanabila.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * download sends this instead of starting a download when the file for a URI still exists.
     */
    private void broadcastAlreadyInCache(String uriString, String path) {
        Intent intent = new Intent();
        intent.setAction("com.vellalia.nabilachebanabila.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vellalia.nabilachebanabila.extra.FROM_URI", uriString);
        intent.putExtra("com.vellalia.nabilachebanabila.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The builder is created once and reused. Each call site sets only the content text and
     * progress it needs before build(), so values set earlier stay on the builder until
     * overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * URI strings whose download was started or reported DOWNLOADING and has not finished. The
     * field is null when the set is empty, and isPending treats null as empty.
     */
    private Set<String> pendingDownloads;
    boolean isPending(String uriString) {
        return pendingDownloads != null && uriString != null && pendingDownloads.contains(uriString);
    }
    private void addPendingDownload(String uriString) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uriString);
    }

    /**
     * Returns true when the item is already on disk, already pending, or handed to FileDownloader.
     * Returns false for a null or empty URI, a null map, or unavailable storage. overwrite only
     * skips the already-on-disk shortcut; the request itself always carries OVERWRITE false.
     */
    public boolean download(String uriString, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already pending returns true without sending another request or raising
        // the count.
        if (isPending(uriString)) return true;

        {
            // The foreground notification goes up, and one active download is counted, before any
            // of the checks below. A request that starts no download takes its count back.
            Notification notification = getNotificationBuilder().setContentText("").build();
            showForegroundNotification(notification);
        }

        // Every exit below that starts no download lowers the count again; otherwise the
        // foreground notification would stay up with nothing downloading.
        if (cacheMap != null && uriString != null && uriString.length() > 0) {
            if (!overwrite) {
                if (cacheMap.contains(uriString)) {
                    String path = cacheMap.getPath(uriString);
                    // A map entry is not enough: the file must still exist, or a new download
                    // starts into a newly created path.
                    if (new File(path).exists()) {
                        cacheMap.setItemStatus(uriString, CacheItem.ItemStatus.READY);
                        broadcastAlreadyInCache(uriString, path);
                        // The count is clamped at 0. Reaching 0 drops the foreground state and
                        // removes its notification.
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            stopForeground(true);
                        }
                        return true;
                    }
                }
            }

            // Setting QUEUED also stamps lastChangeTime through the status listener, so the new
            // entry is included in the next save.
            if (StorageUtils.isStorageAvailable()) {
                cacheMap.setItemStatus(uriString, CacheItem.ItemStatus.QUEUED);

                // mkdirs runs on every request and its result is ignored; it also returns false
                // when the directory already exists.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // A new path is created on every request and stored on the item, and the intent
                // reads it back through getPath.
                String path = cacheMap.createPath(uriString);
                cacheMap.setItemPath(uriString, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.vellalia.nabilachebanabila.extra.FROM_URI", uriString);
                intent.putExtra("com.vellalia.nabilachebanabila.extra.TO_PATH", cacheMap.getPath(uriString));
                intent.putExtra("com.vellalia.nabilachebanabila.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.vellalia.nabilachebanabila.extra.AUTOPLAY", autoplay);
                // Tags the request with the current cache file, so FileDownloaderReceiver can tell
                // whether a result belongs to this map or must go to AudioCacheUpdater.
                intent.putExtra("com.vellalia.nabilachebanabila.extra.AUDIO_CACHE_FILENAME", currentFilename);

                intent.putExtra("com.vellalia.nabilachebanabila.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.vellalia.nabilachebanabila.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                intent.putExtra("com.vellalia.nabilachebanabila.extra.OVERWRITE", false);
                ArrayList<String> types = new ArrayList<>();
                types.add("text/html");
                intent.putStringArrayListExtra("com.vellalia.nabilachebanabila.extra.UNACCEPTABLE_MIME_TYPES", types);
                startService(intent);

                // The count raised at the start stays in place until a DOWNLOADED, CANCELLED or
                // ERROR result for this URI lowers it.
                addPendingDownload(uriString);
                return true;
            }
        }
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }
    public boolean queueDownload(String uriString) {
        return download(uriString, false, false, null);
    }
    /**
     * Returns true once the key is in the map and storage is available, before any delete has
     * finished; the outcome arrives later as DELETED or ERROR. An item whose path is empty also
     * returns true, with nothing changed.
     */
    public boolean deleteItem(String key) {
        if (cacheMap != null && key != null
                && key.length() > 0) {
            if (StorageUtils.isStorageAvailable()) {
                if (cacheMap.contains(key)) {
                    String path = cacheMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        // An existing file is deleted in the background, and the item is unpinned
                        // and set READY only after that succeeds. A missing file counts as already
                        // deleted: the item is updated at once and no broadcast is sent.
                        if (file.exists()) {
                            FileDeleteTask fileDeleteTask =
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            if (success) {
                                                cacheMap.setPinned(key, false);
                                                cacheMap.setItemStatus(key, CacheItem.ItemStatus.READY);

                                                broadcastDeleted(key, path);
                                            } else {
                                                broadcastErrorMessage(key,
                                                        getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    });
                            fileDeleteTask.execute(path);
                        } else {
                            cacheMap.setPinned(key, false);
                            cacheMap.setItemStatus(key, CacheItem.ItemStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * These accessors read the current map and return empty or false values when there is none, as
     * after onDestroy.
     */
    public CacheItem getItem(String key) {
        if (cacheMap != null) return cacheMap.getItem(key);
        return CacheItem.empty();
    }
    public boolean isDownloaded(String key) {
        if (cacheMap != null) return cacheMap.isDownloaded(key);
        return false;
    }
    public boolean isCached(String key) {
        if (cacheMap != null) return cacheMap.contains(key);
        return false;
    }
    public String getItemPath(String key) {
        if (cacheMap != null) return cacheMap.getPath(key);
        return "";
    }
    public String getItemFileName(String key) {
        if (cacheMap != null) return cacheMap.getFileName(key);
        return "";
    }
    public String getCacheDirectory() {
        if (cacheMap != null) return cacheMap.getDirectory();
        return "";
    }

    public void setItemPinned(String key, boolean pinned) {
        if (cacheMap != null) cacheMap.setPinned(key, pinned);
    }
    public void setItemStatus(String key, CacheItem.ItemStatus status) {
        if (cacheMap != null) cacheMap.setItemStatus(key, status);
    }
    public void setProgressAndStatus(String key, int progress, CacheItem.ItemStatus status) {
        if (cacheMap != null) cacheMap.setProgressAndStatus(key, progress, status);
    }
    /**
     * Sets only the progress and leaves the status unchanged.
     */
    public void setProgress2(String key, int progress) {
        if (cacheMap != null) cacheMap.setProgress(key, progress);
    }

    /**
     * Handles AudioCacheUpdater results. SAVED fires autoplay and broadcasts DOWNLOADED. SAVED,
     * CANCELLED and ERROR all release the count of a URI that is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.vellalia.nabilachebanabila.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.vellalia.nabilachebanabila.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.vellalia.nabilachebanabila.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.vellalia.nabilachebanabila.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.vellalia.nabilachebanabila.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // A cancelled PendingIntent is skipped without a report, and the
                            // download result is still broadcast.
                            try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) { }
                        }
                    }

                    // Only a pending URI lowers the count. FileDownloaderReceiver removes a URI
                    // from pending before forwarding it, so its count is never released twice.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // When the last active download ends, the current map is saved if it
                            // changed, and then the foreground state is dropped.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.vellalia.nabilachebanabila.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.vellalia.nabilachebanabila.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancelled and failed updates set no item status here; they only release the
                    // count of a pending URI.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.vellalia.nabilachebanabila.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.vellalia.nabilachebanabila.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. A result updates the current map when it is tagged with
     * currentFilename or when the map already lists the URI as downloaded. A DOWNLOADED result
     * tagged with another file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.vellalia.nabilachebanabila.extra.AUDIO_CACHE_FILENAME");
            // Each result carries the cache file name its download was started for, so a download
            // started before another file was selected is not thisCache.
            final boolean thisCache = filename != null && filename.equals(currentFilename);

            if ("com.vellalia.nabilachebanabila.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uriString = intent.getStringExtra("com.vellalia.nabilachebanabila.extra.FROM_URI");
                // For a URI that download already marked pending, addPendingDownload changes
                // nothing.
                if (uriString != null && uriString.length() > 0 && (thisCache || cacheMap.isDownloaded(uriString))) {

                    String path = intent.getStringExtra("com.vellalia.nabilachebanabila.extra.TO_PATH");
                    cacheMap.setItemStatus(uriString, CacheItem.ItemStatus.DOWNLOADING);
                    addPendingDownload(uriString);

                    Intent out = new Intent();
                    out.setAction("com.vellalia.nabilachebanabila.AudioCache.broadcast.DOWNLOADING");
                    out.addCategory(Intent.CATEGORY_DEFAULT);
                    out.putExtra("com.vellalia.nabilachebanabila.extra.FROM_URI", uriString);
                    out.putExtra("com.vellalia.nabilachebanabila.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(out);
                }
            }

            if ("com.vellalia.nabilachebanabila.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uriString = intent.getStringExtra("com.vellalia.nabilachebanabila.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (thisCache || cacheMap.isDownloaded(uriString)) {
                        String path = intent.getStringExtra("com.vellalia.nabilachebanabila.extra.TO_PATH");
                        cacheMap.setPinned(uriString, true);
                        cacheMap.setItemStatus(uriString, CacheItem.ItemStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.vellalia.nabilachebanabila.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.vellalia.nabilachebanabila.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // countDown must be read before the URI leaves pendingDownloads; after the
                        // removal below, isPending is always false for it.
                        boolean countDown = thisCache || isPending(uriString);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uriString);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(uriString, path);

                        if (countDown) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file: let the updater record it there
                    if (!thisCache) {
                        // A result tagged with another file may already have updated this map
                        // above, if the map listed the URI as downloaded.
                        String path = intent.getStringExtra("com.vellalia.nabilachebanabila.extra.TO_PATH");
                        if (filename != null && filename.length() > 0
                                && path != null && path.length() > 0) {
                            // All of the downloader's extras are copied, then the cache file name,
                            // KEY and PATH are set. KEY and PATH are the extra names
                            // AudioCacheUpdaterReceiver reads from the updater's results.
                            Intent updaterIntent = new Intent("com.vellalia.nabilachebanabila.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.vellalia.nabilachebanabila.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.vellalia.nabilachebanabila.extra.KEY", uriString);
                            updaterIntent.putExtra("com.vellalia.nabilachebanabila.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.vellalia.nabilachebanabila.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uriString = intent.getStringExtra("com.vellalia.nabilachebanabila.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0 && (thisCache || cacheMap.isDownloaded(uriString))) {
                    long progressBytes = intent.getLongExtra("com.vellalia.nabilachebanabila.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.vellalia.nabilachebanabila.extra.TOTAL_BYTES", 0);

                    String fileName = "";
                    {
                        // Only the last path segment is shown, split on '/' or, if there is none,
                        // on '\\'. Example: "/files/audio/track.mp3" becomes "track.mp3"; a name
                        // with neither separator is shown whole.
                        String path = intent.getStringExtra("com.vellalia.nabilachebanabila.extra.TO_PATH");
                        if (path != null) {
                            fileName = path;
                            int i = fileName.lastIndexOf('/');
                            if (i < 0) i = fileName.lastIndexOf('\\');
                            if (i >= 0) {
                                fileName = fileName.substring(i + 1);
                            }
                        }
                    }

                    // The casts to int keep only the low 32 bits, so byte counts above 2147483647
                    // wrap. When both extras are missing, progress and max are 0 and no bar is
                    // shown.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)progressBytes, false).build();
                    // Posting under the foreground id updates the notification that
                    // showForegroundNotification started.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.vellalia.nabilachebanabila.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uriString = intent.getStringExtra("com.vellalia.nabilachebanabila.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0 && (thisCache || cacheMap.isDownloaded(uriString))) {
                    // The status is set before the count is released, so the save triggered when
                    // the count reaches 0 includes it.
                    cacheMap.setItemStatus(uriString, CacheItem.ItemStatus.CANCELLED);

                    // A thisCache result lowers the count even when the URI is no longer pending;
                    // the clamp keeps the count at 0 or above.
                    if (thisCache || isPending(uriString)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uriString);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.vellalia.nabilachebanabila.FileDownloader.broadcast.ERROR".equals(action)) {
                String uriString = intent.getStringExtra("com.vellalia.nabilachebanabila.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0
                        && (thisCache || cacheMap.isDownloaded(uriString))) {

                    cacheMap.setItemStatus(uriString, CacheItem.ItemStatus.ERROR);

                    // A downloader message goes out with the URI as FILE. Without a message, the
                    // generic error with an empty FILE is sent.
                    String error = intent.getStringExtra("com.vellalia.nabilachebanabila.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Intent out = new Intent();
                        out.setAction("com.vellalia.nabilachebanabila.AudioCache.broadcast.ERROR");
                        out.addCategory(Intent.CATEGORY_DEFAULT);
                        out.putExtra("com.vellalia.nabilachebanabila.extra.ERROR_MESSAGE", error);
                        out.putExtra("com.vellalia.nabilachebanabila.extra.FILE", uriString);
                        broadcastManager.sendBroadcast(out);
                    }
                    else broadcastError();

                    if (thisCache || isPending(uriString)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uriString);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches start requests. START and SET_ITEM only make sure the service is running with its
     * receivers registered by onCreate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.vellalia.nabilachebanabila.AudioCache.action.START")) {
        } else if (action.equals("com.vellalia.nabilachebanabila.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.vellalia.nabilachebanabila.extra.FILENAME");
            // An empty FILENAME falls back to the current file. If that is empty too, startSaver
            // ignores the request.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.vellalia.nabilachebanabila.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save when nothing changed since the last confirmed save.
            // Without it, the save always starts unless the same name is already saving.
            if (!onlyIfChanged || isChangedSinceSave()) startSave(filename);
        } else if (action.equals("com.vellalia.nabilachebanabila.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.vellalia.nabilachebanabila.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
            }
            // This only starts the loader. The map becomes current only if the LOADED result
            // matches currentFilename, so loading another name leaves the current map as it is.
            startLoad(filename);
        } else if (action.equals("com.vellalia.nabilachebanabila.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.vellalia.nabilachebanabila.AudioCache.action.DOWNLOAD")) {
            String uriString = intent.getStringExtra("com.vellalia.nabilachebanabila.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.vellalia.nabilachebanabila.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.vellalia.nabilachebanabila.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.vellalia.nabilachebanabila.extra.AUTOPLAY_INTENT");
            download(uriString, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.vellalia.nabilachebanabila.AudioCache.action.DELETE")) {
            String uriString = intent.getStringExtra("com.vellalia.nabilachebanabila.extra.FROM_URI");
            deleteItem(uriString);
        }
        // Not sticky: after the system kills the process, the service is not recreated until a new
        // start request, so a restart never passes a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Example: a change at 100 and a save started at 200 give lastSaveTime 200 once SAVED arrives.
     * A change at 250, made during that save, leaves 250 > 200, so another save is due. Equal
     * stamps count as saved.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Name of a load to run once the save in flight finishes. The saver receiver starts it, and
     * startLoad clears it when that name begins loading.
     */
    private String pendingLoadFilename = "";
}
