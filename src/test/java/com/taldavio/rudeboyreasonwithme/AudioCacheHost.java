package com.taldavio.rudeboyreasonwithme;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The start example: runs AudioCacheService in Robolectric, its host here, doing the host's part and
 * printing what the service broadcasts. Not run by a plain `mvn test`; started with
 * mvn -q test -Dtest=AudioCacheHost -Dcommands="START; DOWNLOAD http://127.0.0.1:8000/a.wav; SAVE_CACHE main.cache"
 * Commands: START, DOWNLOAD uri [overwrite], DELETE uri, SAVE_CACHE [file], LOAD_CACHE [file], SWITCH file.
 * The tests run the service through the same helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost
{
    /**
     * Ends in a dot, so PKG + "extra.FILENAME" is a full extra name.
     */
    static final String PKG = "com.taldavio.rudeboyreasonwithme.";

    /**
     * Mark external storage mounted and let AsyncTask run, as a device would.
     */
    static void prepareDevice()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work, such as FileDeleter's, runs at once on the calling thread; its result
        // arrives when the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * @return The list that each AudioCache broadcast is added to as it arrives.
     */
    static List<Intent> recordBroadcasts()
    {
        List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();

        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
            "LOADED", "SAVED", "CANCELLED", "STATUS_CHANGE"})
        {
            // Only these names are recorded; any other AudioCache broadcast is ignored.
            filter.addAction(PKG + "AudioCache.broadcast." + name);
        }

        // Every reply adds CATEGORY_DEFAULT, and an intent matches only if the filter lists all of
        // its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
            new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    broadcasts.add(intent);
                }
            }, filter);

        return broadcasts;
    }

    /**
     * Run every service that the code started, as Android would, and deliver the local broadcasts,
     * until nothing is left to run. A start aimed at AudioCacheService goes to the running instance.
     */
    static void runStartedServices(AudioCacheService service) throws ClassNotFoundException
    {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Idling first delivers broadcasts that are already queued, and these may start services.
        shadowOf(Looper.getMainLooper()).idle();

        for (Intent next; (next = application.getNextStartedService()) != null; )
        {
            String name = next.getComponent().getClassName();

            if (name.equals(AudioCacheService.class.getName()))
            {
                // The running instance receives the start, so its caches and state carry over
                // instead of a new service being built.
                service.onStartCommand(next, 0, 0);
            }
            else
            {
                // Other services run to completion in the same thread: created, one intent
                // handled, then destroyed.
                Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), next)
                    .create().handleIntent().destroy();
            }

            // Their replies are delivered here and may start further services, which the loop then
            // picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * @return An intent with the given AudioCache action.
     */
    static Intent action(String name)
    {
        return new Intent(PKG + "AudioCache.action." + name);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception
    {
        prepareDevice();

        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        // The binder returns the same instance, so the created service is driven directly.
        AudioCacheService service = ((LocalBinder<AudioCacheService>)created.onBind(new Intent())).getService();
        List<Intent> broadcasts = recordBroadcasts();
        // Keeps first-seen order without repeats for the closing summary.
        Set<String> uris = new LinkedHashSet<>();

        for (String command : System.getProperty("commands", "START").split(";"))
        {
            // A blank command or a trailing ";" yields an empty first word, which is skipped
            // below.
            String[] words = command.trim().split("\\s+");
            String argument = words.length > 1 ? words[1] : "";
            Intent intent = action(words[0]);

            switch (words[0])
            {
                case "":
                    continue;
                case "START":
                    break;
                case "DOWNLOAD":
                    // Falls through so that DOWNLOAD also gets FROM_URI.
                    intent.putExtra(PKG + "extra.OVERWRITE", words.length > 2 && words[2].equals("overwrite"));
                    // fall through
                case "DELETE":
                    intent.putExtra(PKG + "extra.FROM_URI", argument);
                    uris.add(argument);
                    break;
                case "SAVE_CACHE":
                case "LOAD_CACHE":
                    intent.putExtra(PKG + "extra.FILENAME", argument);
                    break;
                case "SWITCH":
                    // SWITCH calls the service directly and sends no intent.
                    intent = null;
                    service.switchCache(argument, false);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown command: " + command);
            }

            System.out.println("> " + command.trim());

            if (intent != null)
            {
                service.onStartCommand(intent, 0, 0);
            }

            runStartedServices(service);

            for (Intent broadcast : broadcasts)
            {
                StringBuilder line = new StringBuilder(broadcast.getAction().substring(PKG.length()));

                for (String key : broadcast.getExtras().keySet())
                {
                    // Extras print by the last segment of their name; for example,
                    // "com.taldavio.rudeboyreasonwithme.extra.FROM_URI" prints as FROM_URI.
                    line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=')
                        .append(broadcast.getExtras().get(key));
                }

                System.out.println(line);
            }

            // Cleared so that each command prints only its own broadcasts.
            broadcasts.clear();
        }

        for (String uri : uris)
        {
            CacheItem item = service.getItem(uri);
            System.out.println(uri + ": " + item.getStatus() + " " + item.getPath());
        }
    }
}
