package com.taldavio.rudeboyreasonwithme;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the outcome on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    /**
     * Told on the main thread whether the file was deleted.
     */
    public interface DeleteCallback
    {
        void onDeleted(boolean successful);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Starts true, so a call with no paths reports success.
        boolean successful = true;

        for (String path : paths)
        {
            // The non-short-circuit &= means every path is tried even after a failure.
            successful &= new File(path).delete();
        }

        return successful;
    }

    @Override
    protected void onPostExecute(Boolean successful)
    {
        callback.onDeleted(successful);
    }
}
