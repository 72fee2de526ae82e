package com.taldavio.rudeboyreasonwithme;

/**
 * What a bound client can ask of the audio cache service.
 */
public interface AudioCacheCallbacks
{
    void setItemStatus(String fromUri, CacheItem.ItemStatus status);

    void setItemProgress(String fromUri, int progress);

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

    boolean isTracked(String fromUri);

    boolean isCached(String fromUri);

    String getItemPath(String fromUri);
}
