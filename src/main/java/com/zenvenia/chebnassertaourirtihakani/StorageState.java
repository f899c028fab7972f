/*
 * A single static check of Environment's external storage state. The private constructor prevents
 * instances.
 */
package com.zenvenia.chebnassertaourirtihakani;

import android.os.Environment;

/**
 * The state of the external storage that holds the downloaded files.
 */
public final class StorageState {

    private StorageState() {
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isAvailable() {
        // MEDIA_MOUNTED_READ_ONLY and every other state give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
