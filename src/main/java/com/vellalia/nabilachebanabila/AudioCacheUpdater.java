/*
 * Runs off the main thread as a foreground service with notification id 2; each request changes
 * one item and rewrites the whole file.
 */
package com.vellalia.nabilachebanabila;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one: KEY at PATH, pinned and
 * DOWNLOADED, in the map of AUDIO_CACHE_FILENAME (registered, or read from its file), which is
 * then written to that file. SAVED, or ERROR.
 */
public class AudioCacheUpdater extends WorkerService {

    public AudioCacheUpdater() {
        super(2);
    }

    @Override
    Intent work(Intent request) {
        String filename = request.getStringExtra("com.vellalia.nabilachebanabila.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.vellalia.nabilachebanabila.extra.KEY");
        try {
            File file = getFileStreamPath(filename);
            // A registered map is changed in place, so its holders see the item too; otherwise a
            // new, unregistered map is read from the file, or starts empty when there is no file.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.exists()) map.readFrom(file);
            }
            // The first setter creates the item. The status goes last, so a status listener
            // already sees the path and pin. Pinning keeps the item from being dropped past
            // capacity.
            map.setItemPath(key, request.getStringExtra("com.vellalia.nabilachebanabila.extra.PATH"));
            map.setPinned(key, true);
            map.setItemStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            map.writeTo(file);
            return answer(request, "SAVED");
        } catch (IOException | JSONException | IllegalArgumentException e) {
            return answer(request, "ERROR");
        }
    }
}
