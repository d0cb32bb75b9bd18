/*
 * Plain mutable record whose fields AudioCacheMap reads and sets; a new item starts READY,
 * unpinned, at progress 0.
 */
package com.vellalia.nabilachebanabila;

/**
 * One entry of an AudioCacheMap, keyed by the uri it was downloaded from.
 */
public class CacheItem {

    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String key;
    public String path = "";
    public ItemStatus status = ItemStatus.READY;
    public boolean pinned;
    public int progress;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * An item with no key, an empty path and status READY.
     */
    public static CacheItem empty() {
        // A new object on each call, so a caller that changes it affects no map.
        return new CacheItem(null);
    }
}
