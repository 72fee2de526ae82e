package com.taldavio.rudeboyreasonwithme;

import android.os.Environment;

/**
 * Tells whether external storage can be written.
 */
public final class StorageChecker
{
    private StorageChecker()
    {
    }

    /**
     * @return True if external storage is mounted for writing.
     */
    public static boolean isAvailable()
    {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
