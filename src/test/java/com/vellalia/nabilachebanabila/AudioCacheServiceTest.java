/*
 * Runs AudioCacheService under Robolectric against a local HTTP server and checks what it does
 * from outside: the broadcasts it sends, the item state read through the bound service, the files
 * on disk and the saved cache files. Tests send actions through onStartCommand or the bound
 * service, then call Start.settle before asserting on the results of background work. The server
 * serves a generated body for each path, holds /slow until slowAnswer is released, and answers 404
 * for /missing.
 */
package com.vellalia.nabilachebanabila;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of AudioCacheService, as it joins the cache model and the worker services, with the
 * started services delivered by the start's own code. Cache filenames differ from test to test,
 * since the registry of maps is static.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Actions are built as PREFIX + "AudioCache.action." + name, broadcasts as PREFIX +
     * "AudioCache.broadcast." + name, and extras as PREFIX + "extra." + name.
     */
    private static final String PREFIX = Start.PREFIX;

    /**
     * Every intent the receiver hears is kept here in arrival order, whatever its action; received
     * filters by name, and a test clears the list when it counts only later broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * The /slow handler waits on this latch for up to 10 seconds, so a download of /slow stays
     * open until the test counts it down.
     */
    private final CountDownLatch slowAnswer = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port; base is built from the real port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // An interrupted wait is ignored and the response is still sent.
            if (path.startsWith("/slow")) {
                try {
                    slowAnswer.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
            byte[] body = body(path);
            // .html paths get a type with a charset parameter, so the downloader's check must
            // strip it to match "text/html"; every other path is served as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length sent is body.length, so the downloader knows TOTAL_BYTES; /missing still
            // sends a body with its 404.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Start.listen(receiver);
        // Only create() is called; tests deliver starts by calling onStartCommand themselves.
        controller = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        // The local broadcast manager outlives the test: nothing of this test may stay registered.
        controller.destroy();
        // Destroying can start a save, as stoppingTheServiceAfterAChangeSavesTheMap shows, so that
        // work is settled before the receiver and the server go.
        Start.settle();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        server.stop(0);
    }

    /**
     * Each path gets its own body. For /a.mp3 the line is 16 bytes, so 20000 copies make 320000
     * bytes: at least five 65536-byte reads in FileDownloader.
     */
    private static byte[] body(String path) {
        return ("audio of " + path + "\n").repeat(20000).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Every start uses startId 1, and the call settles, so the caller's asserts see the finished
     * work.
     */
    private void send(String action, String extra, String value) throws Exception {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action);
        intent.putExtra(PREFIX + "extra." + extra, value);
        controller.get().onStartCommand(intent, 0, 1);
        Start.settle();
    }

    /** The service as a bound component reaches it, through the LocalBinder. */
    private AudioCacheService bound() {
        // The cast holds only if onBind returns a LocalBinder whose service is the
        // AudioCacheService.
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>)controller.get().onBind(new Intent());
        return binder.getService();
    }

    /**
     * Matches the full action exactly, so broadcasts of the worker services, named after their own
     * classes, are never counted.
     */
    private List<Intent> received(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + name)) found.add(intent);
        }
        return found;
    }

    /**
     * The channel id "audio_cache" is the one WorkerService uses for its foreground notification.
     */
    @Test
    public void startCreatesTheChannelNamedFromTheStrings() throws Exception {
        send("START", "FILENAME", "");
        NotificationManager manager = (NotificationManager)RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Audio cache", manager.getNotificationChannel("audio_cache").getName().toString());
    }

    /**
     * Both DOWNLOAD starts go in before one settle. Each is expected to be fetched, pinned and
     * stored byte for byte, to fire the shared PendingIntent once and to leave the foreground
     * stopped.
     */
    @Test
    public void downloadFetchesPinsAutoplaysAndAnswersAlreadyInCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        for (String uri : new String[] {base + "/a.mp3", base + "/b.mp3"}) {
            Intent intent = new Intent(PREFIX + "AudioCache.action.DOWNLOAD");
            intent.putExtra(PREFIX + "extra.FROM_URI", uri);
            intent.putExtra(PREFIX + "extra.AUTOPLAY", true);
            intent.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play);
            controller.get().onStartCommand(intent, 0, 1);
        }
        Start.settle();

        assertEquals(2, received("DOWNLOADING").size());
        assertEquals(2, received("DOWNLOADED").size());
        for (String name : new String[] {"/a.mp3", "/b.mp3"}) {
            CacheItem item = bound().getItem(base + name);
            assertEquals(CacheItem.ItemStatus.DOWNLOADED, item.status);
            assertTrue(item.pinned);
            assertArrayEquals(body(name), Files.readAllBytes(new File(bound().getItemPath(base + name)).toPath()));
        }
        // Counts the "play" broadcasts sent through the autoplay PendingIntent: one for each of
        // the two downloads.
        assertEquals(2, shadowOf(app).getBroadcastIntents().stream().filter(i -> "play".equals(i.getAction())).count());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        // A second download of a uri already downloaded is answered ALREADY_IN_CACHE with its
        // FROM_URI, and the item is expected back at READY.
        send("DOWNLOAD", "FROM_URI", base + "/a.mp3");
        assertEquals(base + "/a.mp3", received("ALREADY_IN_CACHE").get(0).getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(CacheItem.ItemStatus.READY, bound().getItem(base + "/a.mp3").status);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    /**
     * page.html fails the content type check and missing.mp3 fails on the 404. Both end as ERROR,
     * and FileDownloader's finally block leaves no file at the item's path.
     */
    @Test
    public void unacceptableTypeAndHttpErrorAreErrorsAndLeaveNoFile() throws Exception {
        for (String uri : new String[] {base + "/page.html", base + "/missing.mp3"}) {
            send("DOWNLOAD", "FROM_URI", uri);
            assertEquals(CacheItem.ItemStatus.ERROR, bound().getItem(uri).status);
            assertFalse(new File(bound().getItemPath(uri)).exists());
        }
        assertEquals(2, received("ERROR").size());
        assertTrue(received("DOWNLOADED").isEmpty());
    }

    /**
     * The test runs the started FileDownloader itself and destroys it while /slow is held, so
     * onDestroy broadcasts CANCELLED. Once released, the worker sees isDestroyed, returns
     * CANCELLED unsent and deletes the partial file.
     */
    @Test
    public void downloadStoppedBeforeItsEndIsCancelled() throws Exception {
        String uri = base + "/slow.mp3";
        bound().queueDownload(uri);
        // queueDownload is expected to have started FileDownloader; its intent carries the extras
        // the worker needs.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, started).create();
        downloader.get().onStartCommand(started, 0, 1);
        downloader.destroy();
        slowAnswer.countDown();
        Start.settle();

        assertEquals(CacheItem.ItemStatus.CANCELLED, bound().getItem(uri).status);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    /**
     * The download of a starts under first3 and ends after the switch to second3. It is expected
     * to be absent from the live map and recorded, pinned and DOWNLOADED, in first3's file, which
     * is what AudioCacheUpdater writes.
     */
    @Test
    public void downloadEndingAfterACacheSwitchIsRecordedInItsOwnCacheFile() throws Exception {
        bound().selectCache("first3", false);
        Start.settle();
        bound().queueDownload(base + "/a.mp3");
        bound().selectCache("second3", false);
        Start.settle();

        assertEquals(1, received("DOWNLOADED").size());
        assertFalse(bound().isCached(base + "/a.mp3"));
        // Capacity 10 is enough to read back a file of one item without dropping it.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(RuntimeEnvironment.getApplication().getFileStreamPath("first3"));
        assertTrue(saved.isDownloaded(base + "/a.mp3"));
        assertTrue(saved.getItem(base + "/a.mp3").pinned);
    }

    /**
     * Deleting a downloaded item removes its file and leaves it READY and unpinned. When the
     * delete fails, an ERROR names the path and the item stays pinned.
     */
    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String a = base + "/a.mp3";
        String b = base + "/b.mp3";
        send("DOWNLOAD", "FROM_URI", a);
        send("DOWNLOAD", "FROM_URI", b);
        send("DELETE", "FROM_URI", a);
        assertEquals(a, received("DELETED").get(0).getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(new File(bound().getItemPath(a)).exists());
        assertEquals(CacheItem.ItemStatus.READY, bound().getItem(a).status);
        assertFalse(bound().getItem(a).pinned);

        // A folder that is not empty can't be deleted.
        File path = new File(bound().getItemPath(b));
        // The downloaded file is replaced by a folder with a child, so File.delete on that path
        // returns false.
        assertTrue(path.delete() && new File(path, "inside").mkdirs());
        send("DELETE", "FROM_URI", b);
        assertEquals("Unable to delete file " + path, received("ERROR").get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertTrue(bound().getItem(b).pinned);
    }

    /**
     * The map is saved, the service is destroyed, and the map is dropped from the static registry,
     * so a new service instance has to read saved56 back from its file.
     */
    @Test
    public void saveCacheThenSelectAndLoadCacheGiveItsItemsBack() throws Exception {
        String a = base + "/a.mp3";
        bound().selectCache("saved56", true);
        send("DOWNLOAD", "FROM_URI", a);
        String path = bound().getItemPath(a);
        send("SAVE_CACHE", "FILENAME", "saved56");
        assertEquals("saved56", received("SAVED").get(0).getStringExtra(PREFIX + "extra.FILENAME"));
        controller.destroy();
        Start.settle();

        // Without this, selectCache would find the old map still registered and no read would
        // happen.
        AudioCacheService.putCacheMap("saved56", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        bound().selectCache("saved56", true);
        Start.settle();
        // Two LOADED broadcasts are expected: one from the load that selectCache starts for the
        // now-unknown name, and one from LOAD_CACHE.
        send("LOAD_CACHE", "FILENAME", "saved56");
        assertEquals(2, received("LOADED").size());
        assertEquals(path, bound().getItemPath(a));
        assertTrue(bound().isDownloaded(a));
        assertTrue(bound().getItem(a).pinned);

        // Cleared so that the count below sees only the answer for missing56, a cache file that
        // does not exist.
        broadcasts.clear();
        send("LOAD_CACHE", "FILENAME", "missing56");
        assertEquals(1, received("ERROR").size());
    }

    /**
     * The loader ignores MERGE_AND_DELETE, but answer copies it onto the LOADED broadcast with the
     * other extras. The service is expected to merge other7 into current7, keep current7 live,
     * unregister other7, delete its file and set the notfound_other7 preference.
     */
    @Test
    public void mergeAndDeleteMergesTheLoadedFileIntoTheCurrentCacheAndDeletesIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemStatus("other", CacheItem.ItemStatus.DOWNLOADED);
        other.writeTo(app.getFileStreamPath("other7"));
        bound().selectCache("current7", false);
        bound().setItemStatus("own", CacheItem.ItemStatus.READY);

        Intent load = new Intent(app, AudioCacheLoader.class);
        load.putExtra(PREFIX + "extra.FILENAME", "other7");
        load.putExtra(PREFIX + "extra.MERGE_AND_DELETE", true);
        app.startService(load);
        Start.settle();

        assertEquals("other7", received("LOADED").get(0).getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(bound().isDownloaded("other") && bound().isCached("own"));
        assertSame(bound().cacheMap, AudioCacheService.getCacheMap("current7"));
        assertNull(AudioCacheService.getCacheMap("other7"));
        assertFalse(app.getFileStreamPath("other7").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other7", false));
    }

    /**
     * A change made after selectCache is expected to reach the cache file when the service is
     * destroyed.
     */
    @Test
    public void stoppingTheServiceAfterAChangeSavesTheMap() throws Exception {
        bound().selectCache("stopped8", true);
        Start.settle();
        bound().setItemPinned("kept", true);
        bound().setItemStatus("kept", CacheItem.ItemStatus.READY);
        controller.destroy();
        Start.settle();

        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(RuntimeEnvironment.getApplication().getFileStreamPath("stopped8"));
        assertTrue(saved.getItem("kept").pinned);
    }

    /**
     * An unknown name is registered at once for the live map, and a load is started for it; the
     * load finds no file and gives one ERROR. A known name's map becomes the live one, with the
     * current items merged in.
     */
    @Test
    public void selectCacheStartsALoadForAnUnknownNameAndMergesIntoAKnownOne() throws Exception {
        bound().selectCache("unknown9", true);
        assertSame(bound().cacheMap, AudioCacheService.getCacheMap("unknown9"));
        assertEquals("unknown9", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getStringExtra(PREFIX + "extra.FILENAME"));
        Start.settle();
        assertEquals(1, received("ERROR").size());

        bound().setItemStatus("own", CacheItem.ItemStatus.READY);
        AudioCacheMap known = new AudioCacheMap(10, null);
        known.setItemStatus("known", CacheItem.ItemStatus.DOWNLOADED);
        // The static registry outlives the test, hence the name unique to this test.
        AudioCacheService.putCacheMap("known9", known);
        bound().selectCache("known9", true);
        assertSame(known, bound().cacheMap);
        assertTrue(bound().isDownloaded("known") && bound().isCached("own"));
    }

    /**
     * A status set through the bound service is expected as a STATUS_CHANGE broadcast whose FILE
     * is the key and whose STATUS is the enum name.
     */
    @Test
    public void boundCallsAnswerFromTheLiveMapAndBroadcastStatusChanges() throws Exception {
        bound().setItemStatus("key", CacheItem.ItemStatus.DOWNLOADED);
        Start.settle();
        Intent change = received("STATUS_CHANGE").get(0);
        assertEquals("key", change.getStringExtra(PREFIX + "extra.FILE"));
        assertEquals("DOWNLOADED", change.getStringExtra(PREFIX + "extra.STATUS"));
        assertTrue(bound().isCached("key") && bound().isDownloaded("key"));
        assertFalse(bound().isCached("other") || bound().isDownloaded("other"));
        assertEquals("", bound().getItemPath("key"));
    }

    /**
     * Downloads pin a and b. Unpinning b and adding items item2 to item(N-1), with N the default
     * size, fills the map to exactly N with a and b oldest; one more item drops b, the oldest
     * unpinned item, and its file, while pinned a stays.
     */
    @Test
    public void pastCapacityTheLeastRecentlyUsedUnpinnedItemIsDroppedWithItsFile() throws Exception {
        String a = base + "/a.mp3";
        String b = base + "/b.mp3";
        send("DOWNLOAD", "FROM_URI", a);
        send("DOWNLOAD", "FROM_URI", b);
        File fileB = new File(bound().getItemPath(b));
        // getItemPath(b) and this setter touch b, so b now follows a in recency but still comes
        // before every item added in the loop.
        bound().setItemPinned(b, false);
        for (int i = 2; i < AudioCacheService.defaultCacheSize(); i++) {
            bound().setItemStatus("item" + i, CacheItem.ItemStatus.READY);
        }
        // This check must not count as a use of b, or item2 would be dropped instead.
        assertTrue(bound().isCached(b));
        bound().setItemStatus("one more", CacheItem.ItemStatus.READY);
        Start.settle();

        assertFalse(bound().isCached(b) || fileB.exists());
        assertTrue(bound().isCached(a));
        assertEquals(b, received("DELETED").get(0).getStringExtra(PREFIX + "extra.FROM_URI"));
    }
}
