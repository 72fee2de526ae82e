package com.taldavio.rudeboyreasonwithme;

/**
 * What a bound client can ask of the audio cache service.
 */
public interface AudioCacheCallbacks
{
    /**
     * Set the item's status, telling status listeners of a change.
     */
    void setItemStatus(String fromUri, CacheItem.ItemStatus status);

    /**
     * Set the item's download progress.
     */
    void setItemProgress(String fromUri, int progress);

    /**
     * Mark the item's file downloaded or not.
     */
    void setItemDownloaded(String fromUri, boolean downloaded);

    /**
     * @return True if the download is started, running or not needed.
     */
    boolean enqueueDownload(String fromUri);

    /**
     * @return True if the item's file is deleted, being deleted or gone.
     */
    boolean deleteItem(String fromUri);

    /**
     * @return The item, or an empty one; never null.
     */
    CacheItem getItem(String fromUri);

    /**
     * @return True if the cache has an item for the address.
     */
    boolean isTracked(String fromUri);

    /**
     * @return True if the item's file is downloaded.
     */
    boolean isCached(String fromUri);

    /**
     * @return Path of the item's file, empty if untracked.
     */
    String getItemPath(String fromUri);
}
