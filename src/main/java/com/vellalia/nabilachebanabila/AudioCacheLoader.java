/*
 * Runs on WorkerService's background thread and answers with a broadcast that carries the
 * request's extras back, FILENAME included.
 */
package com.vellalia.nabilachebanabila;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file named FILENAME into a new map and registers it under that name:
 * LOADED, FILE_NOT_FOUND, or ERROR when the file can't be read.
 */
public class AudioCacheLoader extends WorkerService {

    public AudioCacheLoader() {
        super(0);
    }

    @Override
    Intent work(Intent request) {
        String filename = request.getStringExtra("com.vellalia.nabilachebanabila.extra.FILENAME");
        try {
            File file = getFileStreamPath(filename);
            if (!file.exists()) return answer(request, "FILE_NOT_FOUND");
            // The map gets no delete listener, so items dropped past capacity while reading are
            // not reported.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.readFrom(file);
            // The map is registered only after a full read, so a failed read leaves no map under
            // that name.
            AudioCacheService.putCacheMap(filename, map);
            return answer(request, "LOADED");
        } catch (IOException | JSONException | IllegalArgumentException e) {
            return answer(request, "ERROR");
        }
    }
}
