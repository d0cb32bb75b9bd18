/*
 * Keeps items in an access-ordered LinkedHashMap: every get or put of a key, the setters included,
 * moves it to the most recently used end, while iteration and contains leave the order alone.
 * Creating an item through a setter can push out the oldest unpinned item and delete its file.
 * writeTo and readFrom round-trip the items through a JSON file in recency order. mergeFrom copies
 * another map's items in, so two maps never share a CacheItem object.
 */
package com.vellalia.nabilachebanabila;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Cache items by key (the uri they are downloaded from), least recently used first. It holds at
 * most capacity items: adding one more drops the least recently used unpinned item, deletes its
 * file and reports it to deleteListener. Its methods are synchronized, because the worker
 * services read and write maps off the main thread.
 */
public class AudioCacheMap {

    /**
     * path is the dropped item's path; success is false only when a file existed there and could
     * not be deleted.
     */
    public interface DeleteListener {
        void onItemDeleted(String key, String path, boolean success);
    }

    /**
     * A shared empty map, never used as a service's live map.
     */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    /**
     * Called inside setItemStatus while this map's lock is held, so a listener runs under that
     * lock; null means no one is told.
     */
    public AudioCacheStatusListener statusListener;
    /**
     * Called from put, also under the lock, once per dropped item; the worker services build their
     * maps with null here.
     */
    public DeleteListener deleteListener;

    /**
     * Checked after each insertion only; when every other item is pinned nothing is dropped, and
     * the size stays above it.
     */
    private final int capacity;
    /**
     * The third argument true orders entries by access instead of by insertion.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener listener) {
        this.capacity = capacity;
        this.deleteListener = listener;
    }

    /**
     * containsKey, unlike get, does not count as a use, so this check leaves the recency order as
     * it is.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        // get counts as a use. The item returned is the live one, so changing its fields skips the
        // lock and the status listener; an unknown key gets a fresh item that is not added.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * "" for an unknown key or an item with no path.
     */
    public synchronized String getPath(String key) {
        // Like getItem, this lookup counts as a use.
        CacheItem item = items.get(key);
        return item != null && item.path != null ? item.path : "";
    }

    public String getFileName(String key) {
        // Takes no lock itself; getPath does. Gives the last name of the stored path.
        return new File(getPath(key)).getName();
    }

    public synchronized boolean isDownloaded(String key) {
        // Every other status, DOWNLOADING with full progress included, counts as not downloaded.
        CacheItem item = items.get(key);
        return item != null && item.status == CacheItem.ItemStatus.DOWNLOADED;
    }

    /**
     * Each status set is reported to statusListener. This and the setters below create the item
     * when it is absent.
     */
    public synchronized void setItemStatus(String key, CacheItem.ItemStatus status) {
        // item(key) may create and put the item, which can drop another item before the status is
        // set.
        item(key).status = status;
        // The listener hears every set, even one that leaves the status unchanged.
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.ItemStatus status) {
        // Progress is stored before the status call, so a listener that reads the item once told
        // sees the new progress too.
        item(key).progress = progress;
        setItemStatus(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        // Unlike the status setters, a progress change alone tells no listener.
        item(key).progress = progress;
    }

    public synchronized void setPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    public synchronized void setItemPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * The folder of the audio files, on external storage.
     */
    public String getDirectory() {
        // Reads no map state, so it takes no lock.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * The file for that uri under getDirectory(), named by the SHA-256 of the uri: the same uri
     * always gets the same file, and two uris never share one.
     */
    public String createPath(String key) {
        try {
            // The digest is 32 bytes; BigInteger with signum 1 reads it as a positive number, and
            // %064x pads its hex form, so a digest starting with a zero byte still gives a
            // 64-character name instead of 62.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            return new File(getDirectory(), String.format("%064x", new BigInteger(1, digest))).getAbsolutePath();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds a copy of each item of the other map that this map lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The copies are taken under other's lock, which is released before this map is locked, so
        // no thread holds both locks at once.
        List<CacheItem> copies = other.copyItems();
        synchronized (this) {
            for (CacheItem item : copies) {
                // A key already present keeps this map's own item. Added items go in in other's
                // recency order and become the most recently used here, so past capacity they can
                // push out this map's own unpinned items.
                if (!items.containsKey(item.key)) put(item);
            }
        }
    }

    /**
     * The one place where a map is written to a file: its items as a JSON array, least recently
     * used first.
     */
    public void writeTo(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // copyItems snapshots under the lock, so the JSON building and the file write run without
        // holding it.
        for (CacheItem item : copyItems()) {
            array.put(new JSONObject()
                    .put("key", item.key)
                    .put("path", item.path)
                    .put("status", item.status.name())
                    .put("pinned", item.pinned)
                    .put("progress", item.progress));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Adds the items of a file written by writeTo, in their order.
     */
    public synchronized void readFrom(File file) throws IOException, JSONException {
        // The whole file is read in one go, its length taken as an int.
        byte[] bytes = new byte[(int)file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        // A syntax error or a missing field throws JSONException, and items read before it stay
        // added.
        JSONArray array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem(object.getString("key"));
            item.path = object.getString("path");
            // valueOf throws IllegalArgumentException for an unknown name; the worker services
            // catch it along with the I/O and JSON errors.
            item.status = CacheItem.ItemStatus.valueOf(object.getString("status"));
            item.pinned = object.getBoolean("pinned");
            item.progress = object.getInt("progress");
            // Putting in file order makes the last element the most recently used, as writeTo
            // wrote it. Past capacity this drops earlier unpinned items and deletes their files
            // during the read.
            put(item);
        }
    }

    /**
     * Field-by-field copies in recency order, so a caller works on data that later map changes
     * can't touch.
     */
    private synchronized List<CacheItem> copyItems() {
        List<CacheItem> copies = new ArrayList<>();
        for (CacheItem item : items.values()) {
            CacheItem copy = new CacheItem(item.key);
            copy.path = item.path;
            copy.status = item.status;
            copy.pinned = item.pinned;
            copy.progress = item.progress;
            copies.add(copy);
        }
        return copies;
    }

    /**
     * Callers must hold the lock; all of them are synchronized. The get counts as a use, and a new
     * item goes in through put, which may drop another.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            put(item);
        }
        return item;
    }

    /**
     * Past capacity, drops the least recently used unpinned item other than the one added,
     * deletes its file if there is one, and reports it to deleteListener.
     */
    private void put(CacheItem item) {
        // For a key already present this replaces the item and counts as a use.
        items.put(item.key, item);
        // Example: with capacity 2 holding pinned a, then unpinned b, adding c makes the size 3;
        // the scan from the least recently used end skips a and drops b, leaving a and c. At most
        // one item goes per put.
        if (items.size() > capacity) {
            for (Iterator<CacheItem> it = items.values().iterator(); it.hasNext(); ) {
                CacheItem eldest = it.next();
                if (!eldest.pinned && eldest != item) {
                    it.remove();
                    File file = new File(eldest.path);
                    // success is true when no file is at the path or delete removed it.
                    boolean success = !file.exists() || file.delete();
                    if (deleteListener != null) deleteListener.onItemDeleted(eldest.key, eldest.path, success);
                    return;
                }
            }
        }
    }
}
