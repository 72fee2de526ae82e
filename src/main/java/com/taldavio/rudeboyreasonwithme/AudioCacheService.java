package com.taldavio.rudeboyreasonwithme;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheCallbacks
{
    /**
     * Filename of the currently active audio cache.
     */
    String currentFilename = "";

    /**
     * Track a queued request (only 1 allowed at one time).
     */
    private String queuedFilename = "";

    /**
     * Callback that reports whether a cache item's file was deleted successfully.
     */
    private AudioCacheMap.ItemDeleteListener cacheListener = new AudioCacheMap.ItemDeleteListener()
    {
        @Override
        public final void onItemDeleted(String fromUri, String fileRemoved, boolean successful)
        {
            // This listener is attached to every cache this service activates. A failed delete is
            // reported as an error message rather than a DELETED broadcast.
            if (successful)
            {
                broadcastDeleted(fromUri, fileRemoved);
            }
            else
            {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, fileRemoved));
            }
        }
    };

    /**
     * This Service's audio cache object.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheListener);

    /**
     * Static registration of audio caches (usually in memory).
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * When an audio cache status changes:  remember the change time
     * and broadcast the cache's new status.
     */
    private StatusListener statusListener = new StatusListener()
    {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.ItemStatus newStatus)
        {
            // Every status change marks the cache dirty for isChangedSinceSave before anyone is
            // notified.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, newStatus);

            if (clientListener != null)
            {
                clientListener.onStatusChanged(fromUri, newStatus);
            }
        }
    };

    /**
     * Notification channel for download progress.
     */
    private static final String AUDIO_NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Last time file was saved.
     */
    private long lastSaveTime;

    /**
     * Last time cache item had a change.
     */
    private long lastChangeTime;

    /**
     * Local broadcast manager. Set in onCreate().
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Downloader updates receiver.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Cache updater updates receiver.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Cache file saver updates receiver.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Cache file loader receiver.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Name of file Saver is currently saving, empty string if not.
     */
    private String savingFilename;

    /**
     * Name of file Loader is currently loading, empty string if not.
     */
    private String loadingFilename;

    /**
     * Used to track keys currently being downloaded.
     */
    private Set<String> downloadingKeys;

    /**
     * Count how many downloads are active (coming from any origin-not just downloadingKeys).
     */
    private int activeDownloads;

    /**
     * Notification manager for download progress.
     */
    private NotificationManager notificationManager;

    /**
     * Reuse notification builders as much as possible.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Used to subscribe to some StatusListener events.
     */
    private StatusListener clientListener;

    /**
     * Subscribe a bound client to status changes, or unsubscribe it with null.
     *
     * @param listener Listener to tell of each status change, or null.
     */
    public void setClientListener(StatusListener listener)
    {
        clientListener = listener;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This throws if the intent or its action is null. Under START_NOT_STICKY the service is
        // not restarted with a null intent.
        String action = intent.getAction();

        if (action.equals("com.taldavio.rudeboyreasonwithme.AudioCache.action.START"))
        {
            // Nothing to do:  the service is already running.
        }
        else if (action.equals("com.taldavio.rudeboyreasonwithme.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra(
                "com.taldavio.rudeboyreasonwithme.extra.FILENAME");

            // An empty or missing FILENAME falls back to the active cache file. If both are empty,
            // the request is ignored further down.
            if (filename == null || filename.length() == 0)
            {
                if (currentFilename != null && currentFilename.length() > 0)
                {
                    filename = currentFilename;
                }
            }

            // If we used onlyIfChanged check if we have unsaved changes:
            if (!intent.getBooleanExtra("com.taldavio.rudeboyreasonwithme.extra.ONLY_IF_CHANGED", false)
                || isChangedSinceSave())
            {
                requestSave(filename);
            }
        }
        else if (action.equals("com.taldavio.rudeboyreasonwithme.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra(
                "com.taldavio.rudeboyreasonwithme.extra.FILENAME");

            if (filename == null || filename.length() == 0)
            {
                if (currentFilename != null && currentFilename.length() > 0)
                {
                    filename = currentFilename;
                }
            }

            // A load asked for while a save is under way waits for the saver's reply:
            if (savingFilename != null && savingFilename.length() > 0)
            {
                queuedFilename = filename;
            }
            else
            {
                loadCache(filename);
            }
        }
        else if (action.equals("com.taldavio.rudeboyreasonwithme.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do.
        }
        else if (action.equals("com.taldavio.rudeboyreasonwithme.AudioCache.action.DOWNLOAD"))
        {
            startDownload(
                intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.FROM_URI"),
                intent.getBooleanExtra("com.taldavio.rudeboyreasonwithme.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.taldavio.rudeboyreasonwithme.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.taldavio.rudeboyreasonwithme.extra.AUTOPLAY_INTENT")
            );
        }
        else if (action.equals("com.taldavio.rudeboyreasonwithme.AudioCache.action.DELETE"))
        {
            deleteItem(intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.FROM_URI"));
        }

        // Don't restart the service if it gets killed:
        return Service.START_NOT_STICKY;
    }

    /**
     * Save currently active audio cache.
     */
    private void saveIfChanged()
    {
        // lastChangeTime is set by status changes and loads, and lastSaveTime is set only when the
        // saver confirms. A save that is still in progress therefore does not clear the changed
        // state.
        if (isChangedSinceSave())
        {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Send saver an intent to save cache to requested filename.
     *
     * @param filename Filename to save to.
     * @param cache Cache containing data to save.
     */
    private void startSaving(String filename, AudioCacheMap cache)
    {
        // This skips empty names, a null cache, and a second request for a save already in
        // progress. A save to a different filename replaces savingFilename, so replies from the
        // earlier save are ignored.
        if (filename != null && filename.length() > 0 && (cache != null) && !filename.equals(savingFilename))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // The saver reads the cache from the static registry by filename, so it must be
            // registered before the saver starts.
            registerCache(filename, cache);

            intent.putExtra("com.taldavio.rudeboyreasonwithme.extra.FILENAME", filename);

            savingFilename = filename;

            // Started in the foreground because saves are also triggered from onDestroy and
            // download completion, when the app may be in the background.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Register a cache under a name, or unregister the name if cache is null.
     *
     * @param name Name of instance/cache registration to save.
     * @param cache Instance/cache to use.
     */
    public static void registerCache(String name, AudioCacheMap cache)
    {
        // The map is created lazily and shared by all instances. It is a ConcurrentHashMap because
        // other components read it through getCache. Passing a null cache unregisters the name,
        // and an empty name is ignored.
        if (name != null && name.length() > 0)
        {
            if (caches == null)
            {
                caches = new ConcurrentHashMap<>();
            }

            if (cache != null)
            {
                caches.put(name, cache);
            }
            else
            {
                caches.remove(name);
            }
        }
    }

    /**
     * Get a registered cache by name.
     *
     * @param name Name of registered cache to find/get.
     *
     * @return Cache, if registered under given name, null if not.
     */
    public static AudioCacheMap getCache(String name)
    {
        // This returns null for an empty name or before any registration, and callers treat null
        // as "not registered".
        return
            (name != null && name.length() > 0 && caches != null) ?
                caches.get(name) :
                null;
    }

    /**
     * Notify local subscribers that a cached item's file was deleted.
     *
     * @param fromUri Key of the cached item.
     * @param fileRemoved Path of the deleted file.
     */
    private void broadcastDeleted(String fromUri, String fileRemoved)
    {
        Intent intent = new Intent();
        intent.setAction("com.taldavio.rudeboyreasonwithme.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldavio.rudeboyreasonwithme.extra.FROM_URI", fromUri);
        intent.putExtra("com.taldavio.rudeboyreasonwithme.extra.TO_PATH", fileRemoved);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Request a save of the active cache under the given filename.
     *
     * @param filename Filename to use when saving.
     */
    final void requestSave(String filename)
    {
        startSaving(filename, cache);
    }

    /**
     * Reuse a single notification builder.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(), AUDIO_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Start downloading a file for processing.
     *
     * @param fromUri Relative or absolute address for file to download
     * @param autoplay Auto-play when found.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Don't restart an already in process download:
        if (isDownloading(fromUri))
        {
            return true;
        }

        if (cache == null || fromUri == null || fromUri.length() <= 0)
        {
            return false;
        }

        // An existing file is reused unless overwrite is set. A cache entry whose file has
        // vanished falls through to a fresh download.
        if (!overwrite && cache.isCached(fromUri))
        {
            String path = cache.getPath(fromUri);

            if (new File(path).exists())
            {
                cache.setStatus(fromUri, CacheItem.ItemStatus.READY);

                // Tell clients the file is already cached:
                Intent broadcast = new Intent();
                broadcast.setAction("com.taldavio.rudeboyreasonwithme.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.taldavio.rudeboyreasonwithme.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.taldavio.rudeboyreasonwithme.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(broadcast);

                return true;
            }
        }

        // Stop now if there is no writable path to save:
        if (!StorageChecker.isAvailable())
        {
            return false;
        }

        // The status becomes QUEUED before the path is created, so listeners learn of the item
        // before the downloader starts.
        cache.setStatus(fromUri, CacheItem.ItemStatus.QUEUED);

        // Make sure destination directory exists:
        new File(cache.getDirectory()).mkdirs();

        String path = cache.createPath(fromUri);

        cache.setPath(fromUri, path);

        Intent intent = new Intent(this, FileDownloader.class);

        intent.putExtra("com.taldavio.rudeboyreasonwithme.extra.FROM_URI", fromUri);
        intent.putExtra("com.taldavio.rudeboyreasonwithme.extra.TO_PATH", cache.getPath(fromUri));

        intent.putExtra("com.taldavio.rudeboyreasonwithme.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.taldavio.rudeboyreasonwithme.extra.AUTOPLAY", autoplay);
        // The cache filename travels with the download, so replies can be matched to the active
        // cache or routed to the updater.
        intent.putExtra("com.taldavio.rudeboyreasonwithme.extra.AUDIO_CACHE_FILENAME", currentFilename);

        // Remember when we started it:
        intent.putExtra("com.taldavio.rudeboyreasonwithme.extra.TIMESTAMP", System.currentTimeMillis());

        // Autoplay client message intent, if any:
        if (autoplayIntent != null)
        {
            intent.putExtra("com.taldavio.rudeboyreasonwithme.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        // Don't redownload if exists:
        intent.putExtra("com.taldavio.rudeboyreasonwithme.extra.OVERWRITE", false);

        // Skip obviously bad files early:
        ArrayList<String> unacceptable = new ArrayList<String>();

        // HTML responses are rejected up front because an error page should not be stored as
        // audio.
        unacceptable.add("text/html");

        intent.putStringArrayListExtra("com.taldavio.rudeboyreasonwithme.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        // Show the download notification and go foreground:
        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();

        // The count is raised and the service enters the foreground only when the downloader is
        // started. Every DOWNLOADED, CANCELLED or ERROR message that lowers the count pairs with
        // this increment.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        // Start file downloader for this cached item:
        startService(intent);

        // Track the key being downloaded:
        trackDownloading(fromUri);

        return true;
    }

    /**
     * @see AudioCacheCallbacks#setItemStatus(String, CacheItem.ItemStatus)
     */
    @Override
    public void setItemStatus(String fromUri, CacheItem.ItemStatus status)
    {
        if (cache != null)
        {
            cache.setStatus(fromUri, status);
        }
    }

    /**
     * @see AudioCacheCallbacks#setItemProgress(String, int)
     */
    @Override
    public void setItemProgress(String fromUri, int progress)
    {
        if (cache != null)
        {
            cache.setProgress(fromUri, progress);
        }
    }

    /**
     * @see AudioCacheCallbacks#setItemDownloaded(String, boolean)
     */
    @Override
    public void setItemDownloaded(String fromUri, boolean downloaded)
    {
        if (cache != null)
        {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * @see AudioCacheCallbacks#enqueueDownload(String)
     */
    @Override
    public boolean enqueueDownload(String fromUri)
    {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * @see AudioCacheCallbacks#deleteItem(String)
     */
    @Override
    public boolean deleteItem(String fromUri)
    {
        if (cache == null || fromUri == null || fromUri.length() <= 0)
        {
            return false;
        }

        // Make sure storage is available for writing and deleting:
        if (!StorageChecker.isAvailable())
        {
            return false;
        }

        // An item with no recorded path counts as deleted. The delete callback runs later, so this
        // method returns true before the file is gone.
        if (cache.isCached(fromUri))
        {
            String path = cache.getPath(fromUri);

            if (path == null || path.length() <= 0)
            {
                return true;
            }

            if (new File(path).exists())
            {
                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
                {
                    @Override
                    public void onDeleted(boolean successful)
                    {
                        if (successful)
                        {
                            // After a successful delete, the item stays tracked but is marked not
                            // downloaded and READY, so it can be fetched again.
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.ItemStatus.READY);
                            broadcastDeleted(fromUri, path);
                        }
                        else
                        {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });

                deleter.execute(path);

                return true;
            }
            else
            {
                // A missing file is treated as already deleted and only the item's state is reset.
                cache.setDownloaded(fromUri, false);
                cache.setStatus(fromUri, CacheItem.ItemStatus.READY);

                return true;
            }
        }

        return false;
    }

    /**
     * @see AudioCacheCallbacks#getItem(String)
     */
    @Override
    public CacheItem getItem(String fromUri)
    {
        // Callers never receive null. An empty item is returned when there is no cache, for
        // example after onDestroy.
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * @see AudioCacheCallbacks#isTracked(String)
     */
    @Override
    public boolean isTracked(String fromUri)
    {
        return (cache != null) && cache.isTracked(fromUri);
    }

    /**
     * @see AudioCacheCallbacks#isCached(String)
     */
    @Override
    public boolean isCached(String fromUri)
    {
        return (cache != null) && cache.isCached(fromUri);
    }

    /**
     * @see AudioCacheCallbacks#getItemPath(String)
     */
    @Override
    public String getItemPath(String fromUri)
    {
        return (cache != null) ? cache.getPath(fromUri) : "";
    }

    /**
     * An error occurred, generated by this service, send back to the Main UI to deal with.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.taldavio.rudeboyreasonwithme.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldavio.rudeboyreasonwithme.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Send filename in message field so sender can deal with it.
     *
     * @param fromUri URI of file being processed when error occurred.
     * @param errorMessage Error message to send back to client.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.taldavio.rudeboyreasonwithme.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldavio.rudeboyreasonwithme.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.taldavio.rudeboyreasonwithme.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Notify local subscribers that a cache has been loaded.
     *
     * @param filename Name of cache file that was loaded.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.taldavio.rudeboyreasonwithme.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldavio.rudeboyreasonwithme.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Notify local subscribers that a cache load or save has been cancelled.
     *
     * @param filename Name of the cache file.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.taldavio.rudeboyreasonwithme.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldavio.rudeboyreasonwithme.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast current status for the given item:
     *
     * @param fromUri Download URL we want to fulfill.
     * @param status Status for downloaded-from item.
     */
    private void broadcastStatusChange(String fromUri, CacheItem.ItemStatus status)
    {
        Intent intent = new Intent();
        intent.setAction("com.taldavio.rudeboyreasonwithme.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldavio.rudeboyreasonwithme.extra.STATUS", status.name());
        intent.putExtra("com.taldavio.rudeboyreasonwithme.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Notify local subscribers that an item has been downloaded.
     *
     * @param fromUri Key of the downloaded item.
     * @param path Path of the downloaded file.
     */
    final void broadcastDownloaded(String fromUri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.taldavio.rudeboyreasonwithme.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldavio.rudeboyreasonwithme.extra.FROM_URI", fromUri);
        intent.putExtra("com.taldavio.rudeboyreasonwithme.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Switch to another cache.
     *
     * If cache for this filename isn't found, this method will start a new one under the filename.
     *
     * If a cache is registered under this filename, it becomes the active cache; if merge is true,
     * the current cache is merged into it first.
     */
    final void switchCache(String filename, boolean merge)
    {
        // A cache already registered under this name is reused. Otherwise a fresh one is
        // registered first and filled from disk by loadCache. The loader's LOADED reply later
        // returns here and takes the registered branch.
        AudioCacheMap prevcache = AudioCacheService.getCache(filename);

        // New cache or changing back to previous cache?
        if (prevcache == null)
        {
            cache = new AudioCacheMap(cacheListener);
            cache.statusListener = statusListener;

            AudioCacheService.registerCache(filename, cache);

            // Load any previous cache from disk under the same filename:
            loadCache(filename);
        }
        else
        {
            // Listeners are reattached because onDestroy detaches them from the cache it drops,
            // and a registered cache can outlive the service.
            prevcache.deleteListener = cacheListener;
            prevcache.statusListener = statusListener;

            // When merge is true, the current in-memory items are copied into the cache being
            // switched to. The identity check avoids merging a cache into itself.
            if (merge && cache != null && prevcache != cache)
            {
                prevcache.mergeFrom(cache);
            }

            cache = prevcache;
        }

        currentFilename = filename;
    }

    /**
     * Start a cache loader unless one is already loading the given filename.
     */
    final void loadCache(String filename)
    {
        // A repeat request for the file already loading is ignored. loadingFilename is cleared on
        // LOADED, on CANCELLED, and on errors.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.taldavio.rudeboyreasonwithme.extra.FILENAME", filename);

            loadingFilename = filename;

            startService(intent);

            // Starting the queued file directly satisfies the queue, so the same file is not
            // loaded again after the next save.
            if (filename.equals(queuedFilename))
            {
                queuedFilename = "";
            }
        }
    }

    /**
     * @return True if there have been changes since the last save.
     */
    private boolean isChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * @return True if requested key is being downloaded currently.
     */
    final boolean isDownloading(String fromUri)
    {
        return (downloadingKeys != null && fromUri != null && downloadingKeys.contains(fromUri));
    }

    /**
     * @param fromUri URI of file we should be downloading currently.
     */
    private void trackDownloading(String fromUri)
    {
        if (downloadingKeys == null)
        {
            downloadingKeys = new ArraySet<>();
        }

        downloadingKeys.add(fromUri);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Get our local broadcast manager:
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel audioChannel = new NotificationChannel(AUDIO_NOTIFICATION_CHANNEL_ID,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);

            audioChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioChannel.setShowBadge(false);
            audioChannel.enableLights(false);
            audioChannel.enableVibration(false);

            notificationManager.createNotificationChannel(audioChannel);
        }

        // A cache replaced by the EMPTY sentinel is swapped for a real one. Status changes of the
        // active cache always reach statusListener.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap(cacheListener);
        }

        cache.statusListener = statusListener;

        // Register receiver for any downloads of cache files we may be interested in:
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.taldavio.rudeboyreasonwithme.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.taldavio.rudeboyreasonwithme.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.taldavio.rudeboyreasonwithme.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.taldavio.rudeboyreasonwithme.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.taldavio.rudeboyreasonwithme.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.taldavio.rudeboyreasonwithme.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.taldavio.rudeboyreasonwithme.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.taldavio.rudeboyreasonwithme.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // The in-progress filenames are reset only when their receiver registers, so stale
            // names cannot block the first save or load.
            savingFilename = "";
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.taldavio.rudeboyreasonwithme.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.taldavio.rudeboyreasonwithme.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.taldavio.rudeboyreasonwithme.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.taldavio.rudeboyreasonwithme.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.taldavio.rudeboyreasonwithme.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.taldavio.rudeboyreasonwithme.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.taldavio.rudeboyreasonwithme.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Called before main service destroyed in case we need to do anything like persist the cache or unregister
     * broadcast receivers.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Receivers are unregistered before this save, so its SAVED reply is never handled by this
        // instance and lastSaveTime is not updated.
        saveIfChanged();

        // Don't leave messages on the bus after this thing dies:
        if (cache != null)
        {
            // The listeners are detached because a registered cache may outlive this service, and
            // later changes must not broadcast through a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Ask for onRebind() when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind for later clients instead of onBind.
        return true;
    }

    /**================================================================================================================*
     * Received when a downloader receiver has anything we might care about tracking and displaying.
     *================================================================================================================*/
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.AUDIO_CACHE_FILENAME");

            // Track correct cache for downloading updates if not the active cache:
            boolean activeCache = (filename != null && filename.equals(currentFilename));

            if ("com.taldavio.rudeboyreasonwithme.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // Skip old messages from downloaded and non-tracked caches:
                String fromUri = intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.FROM_URI");

                // Messages for URIs that the active cache does not track are ignored. This covers
                // messages from caches that were switched away from and messages that arrive after
                // completion.
                if (fromUri != null && fromUri.length() > 0 && (activeCache || cache.isTracked(fromUri)))
                {
                    String path = intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.TO_PATH");

                    // Re-adding the key here covers downloads that this service did not start
                    // itself, so a later DOWNLOADED, CANCELLED or ERROR message is still counted
                    // down.
                    cache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);

                    // Remember which files are downloading:
                    trackDownloading(fromUri);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.taldavio.rudeboyreasonwithme.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.taldavio.rudeboyreasonwithme.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.taldavio.rudeboyreasonwithme.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }

            // Do stuff whenever a new file has been downloaded.
            if ("com.taldavio.rudeboyreasonwithme.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    // Skip old messages from downloaded and non-tracked caches:
                    if (activeCache || cache.isTracked(fromUri))
                    {
                        String path = intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.TO_PATH");

                        // Remember it was downloaded:
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);

                        // For an inactive cache the updater's SAVED reply autoplays and broadcasts:
                        if (activeCache && intent.getBooleanExtra("com.taldavio.rudeboyreasonwithme.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.taldavio.rudeboyreasonwithme.extra.AUTOPLAY_INTENT");

                            // Trigger autoplay if there is an autoplayIntent:
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // If we've seen the downloading message, make sure to have a corresponding downloaded
                        // message and decrease count.
                        boolean checkCount = activeCache || isDownloading(fromUri);

                        // The key is removed before broadcastDownloaded and the counter check, so
                        // a listener that reacts to DOWNLOADED and calls isDownloading for the
                        // same key already sees false.
                        if (downloadingKeys != null)
                        {
                            downloadingKeys.remove(fromUri);

                            if (downloadingKeys.isEmpty())
                            {
                                // The set is dropped when it empties. isDownloading and
                                // trackDownloading both treat null as "nothing tracked" and
                                // rebuild the set on the next add.
                                downloadingKeys = null;
                            }
                        }

                        if (activeCache)
                        {
                            broadcastDownloaded(fromUri, path);
                        }

                        if (checkCount)
                        {
                            activeDownloads--;

                            // The count is clamped at zero so a duplicate or unmatched completion
                            // cannot drive it negative. For example, two DOWNLOADED messages for
                            // one URI with activeDownloads at 1 give 0, then -1, which is reset to
                            // 0. When no downloads remain, any unsaved change is persisted and the
                            // foreground notification is removed.
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Let the updater record the download in an inactive cache:
                    if (!activeCache)
                    {
                        String path = intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.TO_PATH");

                        // Tell updater to set completed, if possible:
                        if (filename != null && filename.length() > 0 &&
                            path != null && path.length() > 0)
                        {
                            Intent updaterIntent = new Intent(
                                "com.taldavio.rudeboyreasonwithme.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class
                            );

                            // All downloader extras are copied first, including AUTOPLAY and
                            // AUTOPLAY_INTENT, so the updater can send them back in its SAVED
                            // broadcast. The three explicit puts that follow then override any
                            // copied values with the same keys.
                            updaterIntent.putExtras(intent.getExtras());

                            updaterIntent.putExtra("com.taldavio.rudeboyreasonwithme.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.taldavio.rudeboyreasonwithme.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.taldavio.rudeboyreasonwithme.extra.PATH", path);

                            // This is started as a foreground service because the app may be in
                            // the background when a download finishes.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Do stuff whenever some downloading has made some progress.
            if ("com.taldavio.rudeboyreasonwithme.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.FROM_URI");

                // Skip old messages from downloaded and non-tracked caches:
                if (fromUri != null && fromUri.length() > 0 && (activeCache || cache.isTracked(fromUri)))
                {
                    long downloaded = intent.getLongExtra("com.taldavio.rudeboyreasonwithme.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.taldavio.rudeboyreasonwithme.extra.TOTAL_BYTES", 0);
                    String filepath = intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.TO_PATH");
                    String justfile = "";

                    if (filepath != null)
                    {
                        // Only the file name is shown in the notification. For example,
                        // "/data/cache/a.mp3" gives "a.mp3". The code tries a forward slash first
                        // and falls back to a backslash; a path with neither separator is shown
                        // whole.
                        int pos = filepath.lastIndexOf('/');

                        if (pos < 0)
                        {
                            pos = filepath.lastIndexOf('\\');
                        }

                        if (pos >= 0)
                        {
                            justfile = filepath.substring(pos + 1);
                        }
                        else
                        {
                            justfile = filepath;
                        }
                    }

                    // The notification progress takes int values, so the byte counts are narrowed
                    // with a cast. Files of 2 GiB or more lose their high bits. When the total is
                    // 0, the notification receives a maximum of 0.
                    Notification notification = getNotificationBuilder()
                        .setContentText(justfile)
                        .setProgress((int)total, (int)downloaded, false)
                        .build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.taldavio.rudeboyreasonwithme.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.FROM_URI");

                // Skip old messages from downloaded and non-tracked caches:
                if (fromUri != null && fromUri.length() > 0 && (activeCache || cache.isTracked(fromUri)))
                {
                    // Mark the item cancelled:
                    cache.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);

                    // Check count for active cache or seen before:
                    boolean checkCount = activeCache || isDownloading(fromUri);

                    if (checkCount)
                    {
                        if (downloadingKeys != null)
                        {
                            downloadingKeys.remove(fromUri);

                            if (downloadingKeys.isEmpty())
                            {
                                downloadingKeys = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.taldavio.rudeboyreasonwithme.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.FROM_URI");

                // Skip old messages from downloaded and non-tracked caches:
                if (fromUri != null && fromUri.length() > 0 && (activeCache || cache.isTracked(fromUri)))
                {
                    // Record error on cache item:
                    cache.setStatus(fromUri, CacheItem.ItemStatus.ERROR);

                    String errorMessage = intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        broadcastErrorMessage(fromUri, errorMessage);
                    }
                    else
                    {
                        broadcastError();
                    }

                    // Check count for active cache or seen before:
                    boolean checkCount = activeCache || isDownloading(fromUri);

                    if (checkCount)
                    {
                        if (downloadingKeys != null)
                        {
                            downloadingKeys.remove(fromUri);

                            if (downloadingKeys.isEmpty())
                            {
                                downloadingKeys = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**================================================================================================================*
     * Receive acknowledgement from updater about cached URIs being completely downloaded.
     *================================================================================================================*/
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Receive updater SAVED, CANCELLED and ERROR messages--trigger autoplay, if requested.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.taldavio.rudeboyreasonwithme.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.KEY");

                if (fromUri != null && fromUri.length() > 0)
                {
                    String path = intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.PATH");

                    if (intent.getBooleanExtra("com.taldavio.rudeboyreasonwithme.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                            "com.taldavio.rudeboyreasonwithme.extra.AUTOPLAY_INTENT");

                        // Trigger autoplay if there is an autoplayIntent:
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // Maybe was already in cache and no downloading message received:
                    if (isDownloading(fromUri))
                    {
                        // If we've seen the downloading message, make sure to have a corresponding downloaded
                        // message and decrease count.
                        downloadingKeys.remove(fromUri);

                        if (downloadingKeys.isEmpty())
                        {
                            downloadingKeys = null;
                        }

                        broadcastDownloaded(fromUri, path);

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // Otherwise, ensure we notify the system that the item is downloaded:
                        broadcastDownloaded(fromUri, path);
                    }
                }
            }
            else if ("com.taldavio.rudeboyreasonwithme.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.KEY");

                // Only count downloads we were tracking:
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri))
                {
                    if (downloadingKeys != null)
                    {
                        downloadingKeys.remove(fromUri);

                        if (downloadingKeys.isEmpty())
                        {
                            downloadingKeys = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.taldavio.rudeboyreasonwithme.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.KEY");

                // Only count downloads we were tracking:
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri))
                {
                    if (downloadingKeys != null)
                    {
                        downloadingKeys.remove(fromUri);

                        if (downloadingKeys.isEmpty())
                        {
                            downloadingKeys = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receive acknowledgment and errors from cache saver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename;

            if ("com.taldavio.rudeboyreasonwithme.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                filename = intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.FILENAME");

                // Skip garbage and saves no longer happening:
                if (filename != null && filename.equals(savingFilename))
                {
                    // lastSaveTime moves past lastChangeTime, so isChangedSinceSave turns false
                    // until the next status change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.taldavio.rudeboyreasonwithme.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.taldavio.rudeboyreasonwithme.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);

                    savingFilename = "";

                    // Any of the three save outcomes starts the one queued load, and only after
                    // savingFilename is cleared. At most one load waits at a time.
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.taldavio.rudeboyreasonwithme.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                filename = intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.FILENAME");

                // Skip garbage and saves no longer happening:
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.taldavio.rudeboyreasonwithme.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                filename = intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.FILENAME");

                // Skip garbage and saves no longer happening:
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastError();

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receive results and errors from cache loader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename;
            boolean mergeAndDelete;

            if ("com.taldavio.rudeboyreasonwithme.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                boolean broadcast = false;

                filename = intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.FILENAME");

                // Skip garbage and loads no longer happening:
                if (filename != null && filename.length() > 0)
                {
                    mergeAndDelete = intent.getBooleanExtra(
                        "com.taldavio.rudeboyreasonwithme.extra.MERGE_AND_DELETE", false);

                    // A merge-and-delete load folds a background cache file into the active cache.
                    // The loaded cache becomes active, is also registered under currentFilename,
                    // and its own registration and file are then removed.
                    if (mergeAndDelete)
                    {
                        // Don't re-merge-delete in the background for the current cache:
                        if (!filename.equals(currentFilename))
                        {
                            AudioCacheMap prevcache = getCache(filename);

                            if (prevcache != null)
                            {
                                prevcache.deleteListener = cacheListener;
                                prevcache.statusListener = statusListener;

                                if (prevcache != cache && cache != null)
                                {
                                    prevcache.mergeFrom(cache);
                                }

                                cache = prevcache;

                                registerCache(currentFilename, cache);

                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();

                                if (file.exists())
                                {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
                                    {
                                        @Override
                                        public void onDeleted(boolean successful)
                                        {
                                        }
                                    });

                                    deleter.execute(path);
                                }

                                // Don't try to load the merged cache file again:
                                markNotFound(AudioCacheService.this, filename);

                                caches.remove(filename);

                                broadcast = true;
                            }
                        }
                    }
                    else if (filename.equals(currentFilename))
                    {
                        // switchCache finds the cache the loader registered under this filename
                        // and merges the in-memory items into it. Changes made while the load was
                        // running are therefore kept.
                        switchCache(filename, true);

                        if (filename.equals(queuedFilename))
                        {
                            queuedFilename = "";
                        }

                        broadcast = true;
                        loadingFilename = "";
                    }
                    else if (filename.equals(loadingFilename))
                    {
                        // A file that is not the active one stays registered for a later switch:
                        loadingFilename = "";
                    }

                    if (broadcast)
                    {
                        // Bumping lastChangeTime makes the freshly loaded or merged cache count as
                        // unsaved, so the next saveIfChanged writes it out.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
            }
            else if ("com.taldavio.rudeboyreasonwithme.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                filename = intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.FILENAME");

                // Skip garbage and loads no longer happening:
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }
            else if ("com.taldavio.rudeboyreasonwithme.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                filename = intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.FILENAME");

                mergeAndDelete = intent.getBooleanExtra(
                    "com.taldavio.rudeboyreasonwithme.extra.MERGE_AND_DELETE", false);

                // Remember we tried to load this previously unloaded file and failed:
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();

                    loadingFilename = "";
                }
            }
            else if ("com.taldavio.rudeboyreasonwithme.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                filename = intent.getStringExtra("com.taldavio.rudeboyreasonwithme.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra(
                    "com.taldavio.rudeboyreasonwithme.extra.MERGE_AND_DELETE", false);

                // Skip garbage and loads no longer happening:
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    private final static String NOT_FOUND_PREFS_NAME = "AudioCacheService";

    private final static String NOT_FOUND_PREFIX = "notfound_";

    /**
     * Remember that this cache file could not be found.
     *
     * @param context Context to use.
     * @param filename Name of file that couldn't be loaded.
     */
    static private void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences notFound = context.getSharedPreferences(NOT_FOUND_PREFS_NAME, MODE_PRIVATE);

            if (notFound != null)
            {
                SharedPreferences.Editor editor = notFound.edit();

                if (editor != null)
                {
                    // Each file is stored as its own boolean key, for example
                    // "notfound_main.cache" set to true, in the private preferences file named by
                    // NOT_FOUND_PREFS_NAME. apply writes it asynchronously.
                    editor.putBoolean(NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * @return True if we previously tried to load caches from this filename and failed.
     */
    static boolean isNotFound(Context context, String filename)
    {
        boolean notFound = false;

        // This throws on a null filename. An empty name is never recorded, so it is never reported
        // as not found.
        if (filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(NOT_FOUND_PREFS_NAME, MODE_PRIVATE);

            if (prefs != null)
            {
                notFound = prefs.getBoolean(NOT_FOUND_PREFIX + filename, false);
            }
        }

        return notFound;
    }
}
