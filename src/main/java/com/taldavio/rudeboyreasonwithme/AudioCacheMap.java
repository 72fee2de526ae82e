package com.taldavio.rudeboyreasonwithme;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: its items by key, the address each is downloaded from. Worker threads read and
 * save it while the service changes it, so changes and snapshots hold its lock.
 */
public class AudioCacheMap
{
    /**
     * Told whether the file an item used to have was deleted.
     */
    public interface ItemDeleteListener
    {
        void onItemDeleted(String fromUri, String fileRemoved, boolean successful);
    }

    /**
     * An empty instance.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told of each status change, if set.
     */
    volatile StatusListener statusListener;

    /**
     * Told when setPath deletes an item's previous file, if set.
     */
    volatile ItemDeleteListener deleteListener;

    /**
     * Concurrent, so lookups need no lock; changes still take the map's lock so that snapshots see
     * them whole.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(ItemDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * @return True if the key has an item.
     */
    public boolean isTracked(String key)
    {
        // The null check is needed because ConcurrentHashMap throws on a null key.
        return key != null && items.containsKey(key);
    }

    /**
     * @return True if the key has an item whose file is downloaded.
     */
    public boolean isCached(String key)
    {
        return isTracked(key) && items.get(key).downloaded;
    }

    /**
     * @return The key's item, else an empty one; never null.
     */
    public CacheItem getItem(String key)
    {
        CacheItem item = key != null ? items.get(key) : null;

        return item != null ? item : CacheItem.empty();
    }

    /**
     * @return The key's path, empty if untracked.
     */
    public String getPath(String key)
    {
        return getItem(key).path;
    }

    /**
     * @return The key's item, made if the key is new.
     */
    private CacheItem itemFor(String key)
    {
        // Atomic, so two callers for a new key share one item. A null key throws
        // NullPointerException.
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    /**
     * Set the key's status, telling statusListener if it changed.
     */
    public void setStatus(String key, CacheItem.ItemStatus status)
    {
        CacheItem.ItemStatus previous;

        synchronized (this)
        {
            CacheItem item = itemFor(key);
            previous = item.status;
            item.status = status;
        }

        // The listener is read once into a local and called outside the lock, so it may call back
        // into the map.
        StatusListener listener = statusListener;

        // Only a real change is told; setting the same status again is silent.
        if (listener != null && previous != status)
        {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Set the key's path. A file at the item's previous, other path is deleted and the outcome told
     * to deleteListener.
     */
    public void setPath(String key, String path)
    {
        String previous;

        synchronized (this)
        {
            CacheItem item = itemFor(key);
            previous = item.path;
            item.path = path;
        }

        // A new item's path is empty, so its first setPath deletes nothing. Setting the same path
        // again keeps the file.
        if (previous.length() > 0 && !previous.equals(path) && new File(previous).exists())
        {
            boolean successful = new File(previous).delete();
            ItemDeleteListener listener = deleteListener;

            if (listener != null)
            {
                listener.onItemDeleted(key, previous, successful);
            }
        }
    }

    public synchronized void setProgress(String key, int progress)
    {
        itemFor(key).progress = progress;
    }

    public synchronized void setDownloaded(String key, boolean downloaded)
    {
        itemFor(key).downloaded = downloaded;
    }

    /**
     * @return Folder of the audio files, on external storage.
     */
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getAbsolutePath();
    }

    /**
     * @return A path in getDirectory(), named after the key's last path segment, that no file has.
     */
    public String createPath(String key)
    {
        String name = Uri.parse(key).getLastPathSegment();

        // Keys with no last segment fall back to "audio".
        if (name == null || name.length() == 0)
        {
            name = "audio";
        }

        File file = new File(getDirectory(), name);

        for (int n = 1; file.exists(); n++)
        {
            file = new File(getDirectory(), n + "_" + name);
        }

        return file.getAbsolutePath();
    }

    /**
     * Copy the other map's items in, replacing those with the same key.
     */
    public synchronized void mergeFrom(AudioCacheMap other)
    {
        synchronized (other)
        {
            // Same-key items are replaced. The CacheItem objects are shared with the other map,
            // not copied.
            items.putAll(other.items);
        }
    }

    /**
     * Write the items to the app's private file (the listeners are not saved).
     */
    public void writeFile(Context context, String filename) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        // Serialized into memory under the lock and written to disk after it is released, so
        // setters wait only for the snapshot.
        synchronized (this)
        {
            try (ObjectOutputStream out = new ObjectOutputStream(bytes))
            {
                out.writeObject(new HashMap<>(items));
            }
        }

        // MODE_PRIVATE replaces any earlier file of that name.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
        {
            bytes.writeTo(out);
        }
    }

    /**
     * Read a map written by writeFile.
     *
     * @throws java.io.FileNotFoundException If there is no such file.
     */
    @SuppressWarnings("unchecked")
    public static AudioCacheMap readFile(Context context, String filename) throws IOException
    {
        // The map that is read has no listeners; the caller sets them.
        AudioCacheMap map = new AudioCacheMap(null);

        try (InputStream in = context.openFileInput(filename);
             ObjectInputStream objects = new ObjectInputStream(in))
        {
            map.items.putAll((Map<String, CacheItem>)objects.readObject());
        }
        catch (ClassNotFoundException | ClassCastException e)
        {
            // Wrapped so that callers handle one exception type for any unreadable file.
            throw new IOException(e);
        }

        return map;
    }
}
