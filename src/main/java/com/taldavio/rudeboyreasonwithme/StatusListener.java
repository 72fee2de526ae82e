package com.taldavio.rudeboyreasonwithme;

/**
 * Told each time a cache item's status changes.
 */
public interface StatusListener
{
    /**
     * @param fromUri Key of the item.
     * @param newStatus Its new status.
     */
    void onStatusChanged(String fromUri, CacheItem.ItemStatus newStatus);
}
