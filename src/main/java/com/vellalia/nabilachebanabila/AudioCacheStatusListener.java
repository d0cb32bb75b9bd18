/*
 * Told of each status set on an AudioCacheMap, while that map's lock is held.
 */
package com.vellalia.nabilachebanabila;

public interface AudioCacheStatusListener {
    void onStatusChanged(String key, CacheItem.ItemStatus status);
}
