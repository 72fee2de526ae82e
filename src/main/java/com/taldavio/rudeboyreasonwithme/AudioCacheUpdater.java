/*
 * Runs one request at a time on the IntentService worker thread. Whether the named cache is
 * registered in memory or only on disk, the finished download is written to its file.
 */
package com.taldavio.rudeboyreasonwithme;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not active: KEY marked downloaded at PATH in the
 * cache of AUDIO_CACHE_FILENAME, which is written back. Replies SAVED or ERROR with the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Goes foreground before any work, as a service started with startForegroundService must.
        AudioCacheSaver.goForeground(this);

        String filename = intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.KEY");
        String result = "SAVED";

        try
        {
            // A registered cache is changed in place, so its in-memory copy and the written file
            // agree. Otherwise the file is read, and a file that does not exist yet starts an
            // empty map.
            AudioCacheMap cache = AudioCacheService.getCache(filename);

            if (cache == null)
            {
                try
                {
                    cache = AudioCacheMap.readFile(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    cache = new AudioCacheMap(null);
                }
            }

            // setPath comes first because it deletes any different file the item had before; only
            // then is the item marked downloaded.
            cache.setPath(key, intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.PATH"));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            cache.writeFile(this, filename);
        }
        catch (IOException e)
        {
            result = "ERROR";
        }

        Intent reply = new Intent("com.taldavio.rudeboyreasonwithme.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY, PATH and the filename all come back to the receiver, so it needs no state of its
        // own to match the reply.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
