package com.taldavio.rudeboyreasonwithme;

import java.io.Serializable;

/**
 * One item of the audio cache: its file's path, status, download progress and whether its file is
 * downloaded.
 */
public class CacheItem implements Serializable
{
    /**
     * Fixed so that saved cache files stay readable after compatible changes to this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Where an item stands.
     */
    public enum ItemStatus
    {
        /**
         * Enums serialize by name, so constants can be reordered, but renaming one breaks reading
         * older files.
         */
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * Path of the item's file, empty if none.
     */
    String path = "";

    /**
     * Current status.
     */
    ItemStatus status = ItemStatus.READY;

    /**
     * Download progress.
     */
    int progress;

    /**
     * True once the item's file is downloaded.
     */
    boolean downloaded;

    /**
     * @return A fresh item for a key that is not tracked: no path, READY, not downloaded.
     */
    public static CacheItem empty()
    {
        // Returns a new item on each call, so a caller that changes it affects no one else.
        return new CacheItem();
    }

    /**
     * @return Path of the item's file, empty if none.
     */
    public String getPath()
    {
        return path;
    }

    /**
     * @return Current status.
     */
    public ItemStatus getStatus()
    {
        return status;
    }
}
