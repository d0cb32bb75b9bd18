/*
 * Runs off the main thread as a foreground service with notification id 1, and answers with a
 * broadcast that carries FILENAME back.
 */
package com.vellalia.nabilachebanabila;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name: SAVED, or
 * ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends WorkerService {

    public AudioCacheSaver() {
        super(1);
    }

    @Override
    Intent work(Intent request) {
        String filename = request.getStringExtra("com.vellalia.nabilachebanabila.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                // writeTo snapshots the map first, so the live map may go on changing while the
                // file is written.
                map.writeTo(getFileStreamPath(filename));
                return answer(request, "SAVED");
            } catch (IOException | JSONException | IllegalArgumentException e) {
            }
        }
        return answer(request, "ERROR");
    }
}
