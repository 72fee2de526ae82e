/*
 * Runs AudioCacheService under Robolectric against a local HTTP server that serves one fixed byte
 * pattern for every path. A few paths change the reply: /missing.wav gets a 404, .html paths get
 * an HTML type, and /slow.wav stops the downloader halfway. Each test drives the service through
 * onStartCommand or its bound methods, then calls run() so that started worker services execute
 * and local broadcasts arrive. After that the test checks the recorded AudioCache broadcasts, the
 * files and the notification. tearDown clears the static cache registrations, so tests do not
 * share in-memory caches.
 */
package com.taldavio.rudeboyreasonwithme;

import static com.taldavio.rudeboyreasonwithme.AudioCacheHost.PKG;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of AudioCacheService, run from its intents and binder as the start example runs them, on
 * files served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final byte[] AUDIO = new byte[200000];

    static
    {
        // Each byte varies with its index, for example i = 10 gives 310 % 251 = 59, so a shifted
        // or missing chunk fails assertArrayEquals.
        for (int i = 0; i < AUDIO.length; i++)
        {
            AUDIO[i] = (byte)(i * 31 % 251);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every built service is kept here so tearDown can destroy it.
     */
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();

    private HttpServer server;

    /**
     * Stopped by the server halfway through /slow.wav.
     */
    private volatile Service stopMidFile;

    private AudioCacheService service;

    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception
    {
        AudioCacheHost.prepareDevice();

        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();

            if (path.equals("/missing.wav"))
            {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }

            // The HTML type is what failedDownloadsSendErrorWithMessageAndAddress expects to end
            // in ERROR.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
            // The full length is declared up front, so the downloader's TOTAL_BYTES is 200000.
            exchange.sendResponseHeaders(200, AUDIO.length);

            try (OutputStream out = exchange.getResponseBody())
            {
                // The first 100000 bytes are flushed before any stop, so the downloader has data
                // in hand when the flag is set.
                out.write(AUDIO, 0, AUDIO.length / 2);
                out.flush();

                if (path.equals("/slow.wav"))
                {
                    // This runs on the server thread and sets the downloader's stopped flag; any
                    // chunk read from the second half then finds the flag set.
                    stopMidFile.onDestroy();
                }

                out.write(AUDIO, AUDIO.length / 2, AUDIO.length - AUDIO.length / 2);
            }
        });
        server.start();

        service = newService();
        broadcasts = AudioCacheHost.recordBroadcasts();
    }

    @After
    public void tearDown()
    {
        server.stop(0);

        for (ServiceController<AudioCacheService> controller : controllers)
        {
            controller.destroy();
        }

        for (String filename : new String[] {"main.cache", "other.cache"})
        {
            // Registering null clears the static registration, so the next test starts with
            // nothing in memory.
            AudioCacheService.registerCache(filename, null);
        }
    }

    /**
     * @return A created service, bound as a client binds it.
     */
    @SuppressWarnings("unchecked")
    private AudioCacheService newService()
    {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);

        // onBind hands back a LocalBinder holding the service, the way a client in this process
        // gets it.
        return ((LocalBinder<AudioCacheService>)controller.get().onBind(new Intent())).getService();
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void run() throws Exception
    {
        // Runs each queued service start and delivers broadcasts until nothing is left.
        AudioCacheHost.runStartedServices(service);
    }

    /**
     * Switch to a cache file, then download, as a client does; only the download's broadcasts are
     * kept.
     */
    private String download(String path) throws Exception
    {
        // The cache is switched and run first, so its load broadcasts are cleared before the
        // download starts.
        service.switchCache("main.cache", false);
        run();
        broadcasts.clear();
        service.onStartCommand(AudioCacheHost.action("DOWNLOAD").putExtra(PKG + "extra.FROM_URI", url(path)), 0, 0);
        run();

        return url(path);
    }

    /**
     * @return The first AudioCache broadcast of that name, asserting that there is one.
     */
    private Intent received(String name)
    {
        // Broadcasts are searched in arrival order, so the first match wins.
        for (Intent broadcast : broadcasts)
        {
            if (broadcast.getAction().equals(PKG + "AudioCache.broadcast." + name))
            {
                return broadcast;
            }
        }

        throw new AssertionError("no " + name + " broadcast");
    }

    private List<String> received()
    {
        List<String> names = new ArrayList<>();

        for (Intent broadcast : broadcasts)
        {
            // The shared prefix is dropped, leaving names such as "SAVED".
            names.add(broadcast.getAction().substring((PKG + "AudioCache.broadcast.").length()));
        }

        return names;
    }

    private boolean downloadNotificationShown()
    {
        return shadowOf(app.getSystemService(NotificationManager.class))
            .getNotification(R.id.audio_download_notification) != null;
    }

    @Test
    public void startMakesNotificationChannel()
    {
        // START also makes the "audio_cache" channel that the saver's notification builder names.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(AudioCacheHost.action("START"), 0, 0));
        assertEquals("Audio downloads",
            app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache").getName());
    }

    @Test
    public void downloadCachesSavesAndAutoplays() throws Exception
    {
        service.switchCache("main.cache", false);
        run();
        // The PendingIntent wraps a "played" broadcast; 1187 checks that it fired once the
        // download ended.
        Intent played = new Intent("played");
        service.onStartCommand(AudioCacheHost.action("DOWNLOAD")
            .putExtra(PKG + "extra.FROM_URI", url("/a.wav"))
            .putExtra(PKG + "extra.AUTOPLAY", true)
            .putExtra(PKG + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, played, PendingIntent.FLAG_IMMUTABLE)), 0, 0);
        // The notification shows as soon as DOWNLOAD is handled, before any worker runs.
        assertTrue(downloadNotificationShown());
        run();

        String path = received("DOWNLOADED").getStringExtra(PKG + "extra.TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url("/a.wav")));
        assertEquals(path, service.getItemPath(url("/a.wav")));
        assertEquals("main.cache", received("SAVED").getStringExtra(PKG + "extra.FILENAME"));
        // Reading the file back shows that the save after the download included the item.
        assertTrue(AudioCacheMap.readFile(app, "main.cache").isCached(url("/a.wav")));
        assertEquals("played", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void alreadyCachedFileLeavesNoNotification() throws Exception
    {
        String uri = download("/a.wav");
        broadcasts.clear();

        // An item already cached still returns true, but produces only STATUS_CHANGE and
        // ALREADY_IN_CACHE, with no download.
        assertTrue(service.enqueueDownload(uri));
        run();

        assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), received());
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void overwriteDeletesOldFileAndDownloadsAgain() throws Exception
    {
        String uri = download("/a.wav");
        String oldPath = service.getItemPath(uri);

        service.onStartCommand(AudioCacheHost.action("DOWNLOAD")
            .putExtra(PKG + "extra.FROM_URI", uri)
            .putExtra(PKG + "extra.OVERWRITE", true), 0, 0);
        run();

        // With OVERWRITE, the old file is deleted first, and DELETED carries its path in TO_PATH.
        assertEquals(oldPath, received("DELETED").getStringExtra(PKG + "extra.TO_PATH"));
        assertFalse(new File(oldPath).exists());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
    }

    @Test
    public void failedDownloadsSendErrorWithMessageAndAddress() throws Exception
    {
        // Covers two failures: a rejected content type and an HTTP 404.
        for (String path : new String[] {"/page.html", "/missing.wav"})
        {
            String uri = download(path);

            Intent error = received("ERROR");
            assertTrue(error.getStringExtra(PKG + "extra.ERROR_MESSAGE").length() > 0);
            assertEquals(uri, error.getStringExtra(PKG + "extra.FILE"));
            assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(uri).getStatus());
            // No partial file may remain at the item's path after a failure.
            assertFalse(new File(service.getItemPath(uri)).exists());
            assertFalse(downloadNotificationShown());
        }
    }

    @Test
    public void downloaderStoppedMidFileCancels() throws Exception
    {
        service.switchCache("main.cache", false);
        run();
        // The download is enqueued but not run, so its FileDownloader can be built by hand.
        service.enqueueDownload(url("/slow.wav"));

        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(
            FileDownloader.class, shadowOf(app).getNextStartedService()).create();
        // The instance must be known before handleIntent, because the server stops it while
        // answering.
        stopMidFile = downloader.get();
        downloader.handleIntent();
        // run() delivers the CANCELLED reply to the service.
        run();

        assertEquals(CacheItem.ItemStatus.CANCELLED, service.getItem(url("/slow.wav")).getStatus());
        assertFalse(new File(service.getItemPath(url("/slow.wav"))).exists());
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void deleteRemovesFile() throws Exception
    {
        String uri = download("/a.wav");
        String path = service.getItemPath(uri);

        service.onStartCommand(AudioCacheHost.action("DELETE").putExtra(PKG + "extra.FROM_URI", uri), 0, 0);
        run();

        assertEquals(path, received("DELETED").getStringExtra(PKG + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void undeletableFileSendsError() throws Exception
    {
        String uri = download("/a.wav");
        File path = new File(service.getItemPath(uri));
        // The file is swapped for a non-empty directory, which File.delete cannot remove.
        assertTrue(path.delete() && path.mkdir() && new File(path, "inside").createNewFile());

        // deleteItem returns true because the delete was started; the failure arrives later as
        // ERROR, and the item stays cached.
        assertTrue(service.deleteItem(uri));
        run();

        assertEquals(app.getString(R.string.unable_to_delete_file, path.getPath()),
            received("ERROR").getStringExtra(PKG + "extra.ERROR_MESSAGE"));
        assertTrue(service.isCached(uri));
    }

    @Test
    public void savedCacheLoadsInFreshService() throws Exception
    {
        String uri = download("/a.wav");
        service.onStartCommand(AudioCacheHost.action("SAVE_CACHE").putExtra(PKG + "extra.FILENAME", "other.cache"), 0, 0);
        run();
        // The save reply is the last broadcast, and it names the file written.
        assertEquals("other.cache", broadcasts.get(broadcasts.size() - 1).getStringExtra(PKG + "extra.FILENAME"));

        // As after a restart, nothing is registered in memory:
        AudioCacheService.registerCache("other.cache", null);
        service = newService();
        broadcasts.clear();
        // other.cache is not registered, so switching to it reads it from the file and broadcasts
        // LOADED.
        service.switchCache("other.cache", false);
        run();

        assertEquals("other.cache", received("LOADED").getStringExtra(PKG + "extra.FILENAME"));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(uri).getStatus());
    }

    @Test
    public void missingCacheFileSendsError() throws Exception
    {
        // other.cache was never written here, so the load reports a single ERROR.
        service.onStartCommand(AudioCacheHost.action("LOAD_CACHE").putExtra(PKG + "extra.FILENAME", "other.cache"), 0, 0);
        run();

        assertEquals(Arrays.asList("ERROR"), received());
    }

    @Test
    public void loadDuringSaveStartsAfterSaved() throws Exception
    {
        service.switchCache("main.cache", false);
        run();
        broadcasts.clear();

        service.onStartCommand(AudioCacheHost.action("SAVE_CACHE").putExtra(PKG + "extra.FILENAME", "main.cache"), 0, 0);
        service.onStartCommand(AudioCacheHost.action("LOAD_CACHE").putExtra(PKG + "extra.FILENAME", "main.cache"), 0, 0);
        // The load waits while the save runs: only the saver has been started so far, and the
        // loader follows SAVED.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        assertEquals(1, started.size());
        assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());
        run();

        assertEquals(Arrays.asList("SAVED", "LOADED"), received());
    }

    @Test
    public void downloadForInactiveCacheGoesThroughUpdater() throws Exception
    {
        service.switchCache("main.cache", false);
        run();
        service.enqueueDownload(url("/a.wav"));
        // The switch comes before the download runs, so the finished download lands in
        // main.cache's file and not in the active cache.
        service.switchCache("other.cache", false);
        run();

        assertEquals(url("/a.wav"), received("DOWNLOADED").getStringExtra(PKG + "extra.FROM_URI"));
        assertTrue(AudioCacheMap.readFile(app, "main.cache").isCached(url("/a.wav")));
        assertFalse(service.isCached(url("/a.wav")));
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void mergeAndDeleteJoinsBackgroundCache() throws Exception
    {
        // Downloads into other.cache, then switches away, so that cache is left only in its file.
        service.switchCache("other.cache", false);
        run();
        service.enqueueDownload(url("/a.wav"));
        run();
        service.switchCache("main.cache", false);
        run();
        assertFalse(service.isCached(url("/a.wav")));

        // The loader is started directly with MERGE_AND_DELETE. Its reply makes the service merge
        // other.cache into the active cache, delete the file and drop its registration.
        app.startService(new Intent(app, AudioCacheLoader.class)
            .putExtra(PKG + "extra.FILENAME", "other.cache")
            .putExtra(PKG + "extra.MERGE_AND_DELETE", true));
        run();

        assertTrue(service.isCached(url("/a.wav")));
        assertFalse(app.getFileStreamPath("other.cache").exists());
        assertTrue(AudioCacheService.isNotFound(app, "other.cache"));
        assertNull(AudioCacheService.getCache("other.cache"));
    }

    @Test
    public void subscribedListenerHearsStatusChanges() throws Exception
    {
        List<CacheItem.ItemStatus> heard = new ArrayList<>();
        service.setClientListener((fromUri, newStatus) -> heard.add(newStatus));

        String uri = download("/a.wav");
        service.setItemStatus(uri, CacheItem.ItemStatus.READY);
        service.setClientListener(null);
        // With the listener removed, this change is not heard but still applies, as 1381 checks.
        service.setItemStatus(uri, CacheItem.ItemStatus.ERROR);

        // The download produces QUEUED, DOWNLOADING and DOWNLOADED, and the explicit set adds
        // READY.
        assertEquals(Arrays.asList(CacheItem.ItemStatus.QUEUED, CacheItem.ItemStatus.DOWNLOADING,
            CacheItem.ItemStatus.DOWNLOADED, CacheItem.ItemStatus.READY), heard);
        assertTrue(service.isTracked(uri));
        // getItem never returns null, and an item's path is never null either.
        assertNotNull(service.getItem(uri).getPath());
        assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(uri).getStatus());
    }
}
