package com.taldavio.rudeboyreasonwithme;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to the app's private file of that name and replies
 * SAVED, or ERROR if no cache is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Notification id of the saver and updater, apart from the service's download notification.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Go foreground with a plain notification, as a service started with startForegroundService
     * must.
     */
    static void goForeground(Service service)
    {
        // The saver and the updater share NOTIFICATION_ID, so while both run one notification is
        // shown, not two. It is ongoing, so it cannot be swiped away.
        service.startForeground(NOTIFICATION_ID,
            new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Goes foreground before any work, because a service started with startForegroundService
        // must do so soon after it starts.
        goForeground(this);

        String filename = intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Stays ERROR when nothing is registered under FILENAME or when the write throws; the
        // reply does not say which.
        String result = "ERROR";

        if (cache != null)
        {
            try
            {
                cache.writeFile(this, filename);
                result = "SAVED";
            }
            catch (IOException e)
            {
            }
        }

        Intent reply = new Intent("com.taldavio.rudeboyreasonwithme.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.taldavio.rudeboyreasonwithme.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
