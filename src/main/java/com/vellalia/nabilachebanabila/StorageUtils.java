/*
 * Reads Environment's state string on every call, so the answer always reflects the current state.
 */
package com.vellalia.nabilachebanabila;

import android.os.Environment;

public class StorageUtils {
    /**
     * True when external storage, where the audio files are kept, is mounted read-write.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
