/*
 * Declares, by uri key, what a bound component can ask of the cache: start or queue a download,
 * delete an item, read an item's state and file location, and set its pin, status and progress.
 */
package com.vellalia.nabilachebanabila;

import android.app.PendingIntent;

/**
 * The calls that a bound component makes on the audio cache.
 */
public interface AudioCacheController {
    boolean download(String uriString, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean queueDownload(String uriString);
    boolean deleteItem(String key);
    CacheItem getItem(String key);
    boolean isDownloaded(String key);
    boolean isCached(String key);
    String getItemPath(String key);
    String getItemFileName(String key);
    String getCacheDirectory();
    void setItemPinned(String key, boolean pinned);
    void setItemStatus(String key, CacheItem.ItemStatus status);
    void setProgressAndStatus(String key, int progress, CacheItem.ItemStatus status);
    void setProgress2(String key, int progress);
}
