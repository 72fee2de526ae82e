/*
 * Runs on the IntentService worker thread, one request at a time: the saved map is read from the
 * app's private file and handed to AudioCacheService under the same filename. The outcome then
 * goes out as a local broadcast.
 */
package com.taldavio.rudeboyreasonwithme;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new cache registered under that name and replies LOADED,
 * FILE_NOT_FOUND or ERROR, each carrying FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.FILENAME");
        String result;

        try
        {
            // If readFile throws, registerCache is never called, so nothing is registered for this
            // filename by this request.
            AudioCacheService.registerCache(filename, AudioCacheMap.readFile(this, filename));
            result = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            result = "ERROR";
        }

        Intent reply = new Intent("com.taldavio.rudeboyreasonwithme.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.taldavio.rudeboyreasonwithme.extra.FILENAME", filename);
        // An absent flag is echoed back as false.
        reply.putExtra("com.taldavio.rudeboyreasonwithme.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.taldavio.rudeboyreasonwithme.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
