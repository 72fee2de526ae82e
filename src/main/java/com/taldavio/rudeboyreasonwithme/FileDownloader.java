/*
 * Runs requests one at a time on the IntentService worker thread, and each step goes out as a
 * local broadcast. The checks run in order: an existing file, the HTTP status, then the content
 * type. Only after all of them pass does DOWNLOADING go out and the body stream to disk. onDestroy
 * on the main thread shares the stopped flag with the copy loop.
 */
package com.taldavio.rudeboyreasonwithme;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and replies DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, each carrying all of the request's extras.
 */
public class FileDownloader extends IntentService
{
    /**
     * Set when the service is stopped, to end a running download.
     */
    private volatile boolean stopped;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        File file = new File(intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.TO_PATH"));

        // Without OVERWRITE, a file already at TO_PATH counts as done with no network use.
        // DOWNLOADED then goes out with no DOWNLOADING before it.
        if (!intent.getBooleanExtra("com.taldavio.rudeboyreasonwithme.extra.OVERWRITE", false) && file.exists())
        {
            reply(intent, "DOWNLOADED");
            return;
        }

        try
        {
            URLConnection connection = new URL(
                intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept",
                intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.ACCEPT_HEADER"));

            // Connections that are not HTTP, such as file: addresses, skip the status check.
            if (connection instanceof HttpURLConnection)
            {
                HttpURLConnection http = (HttpURLConnection)connection;

                // For example 206 / 100 = 2 passes, while 404 / 100 = 4 throws.
                if (http.getResponseCode() / 100 != 2)
                {
                    throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
                }
            }

            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                "com.taldavio.rudeboyreasonwithme.extra.UNACCEPTABLE_MIME_TYPES");

            // Parameters are dropped before the check: "text/html; charset=utf-8" splits to
            // "text/html", and that is looked up in UNACCEPTABLE_MIME_TYPES.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
            {
                throw new IOException("Unacceptable content type " + type);
            }

            reply(intent, "DOWNLOADING");

            // This is -1 when the server gives no length, so TOTAL_BYTES may be -1.
            long total = connection.getContentLengthLong();
            long written = 0;
            byte[] buffer = new byte[65536];

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                // read returns -1 at end of stream, which ends the loop.
                for (int count; (count = in.read(buffer)) > 0; )
                {
                    // The flag is read only after each chunk arrives, so a stop takes effect at
                    // the next read. The stream is closed before the delete so the partial file is
                    // not held open.
                    if (stopped)
                    {
                        out.close();
                        file.delete();
                        reply(intent, "CANCELLED");
                        return;
                    }

                    out.write(buffer, 0, count);
                    written += count;

                    // Progress goes on a copy, so later replies built from the request carry no
                    // progress extras.
                    Intent progress = new Intent(intent);
                    progress.putExtra("com.taldavio.rudeboyreasonwithme.extra.PROGRESS_BYTES", written);
                    progress.putExtra("com.taldavio.rudeboyreasonwithme.extra.TOTAL_BYTES", total);
                    reply(progress, "PROGRESS");
                }
            }

            reply(intent, "DOWNLOADED");
        }
        catch (IOException e)
        {
            // Whatever is at TO_PATH is removed, including a partly written file.
            file.delete();

            Intent error = new Intent(intent);
            error.putExtra("com.taldavio.rudeboyreasonwithme.extra.ERROR_MESSAGE", e.toString());
            reply(error, "ERROR");
        }
    }

    /**
     * Broadcast the reply, with all of the given intent's extras.
     */
    private void reply(Intent extras, String name)
    {
        Intent reply = new Intent("com.taldavio.rudeboyreasonwithme.FileDownloader.broadcast." + name);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy()
    {
        // volatile makes the worker's copy loop see this write made on the main thread.
        stopped = true;
        super.onDestroy();
    }
}
