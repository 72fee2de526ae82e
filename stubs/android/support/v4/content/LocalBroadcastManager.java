/*
 * Stand-in for the Android support library's android.support.v4.content.LocalBroadcastManager, which
 * no registry here serves: broadcasts that stay inside this process, delivered on the main looper to
 * each registered receiver whose IntentFilter matches.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager
{
    private static LocalBroadcastManager instance;

    private final Context appContext;

    private final Handler mainHandler;

    /**
     * Registered receivers, each with its filter.
     */
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration
    {
        final BroadcastReceiver receiver;

        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter)
        {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext)
    {
        this.appContext = appContext;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * @return The one instance of the application that context belongs to.
     */
    public static synchronized LocalBroadcastManager getInstance(Context context)
    {
        Context appContext = context.getApplicationContext();

        // The support library keeps its first instance; here a different application context gives
        // a new one without earlier registrations.
        if (instance == null || instance.appContext != appContext)
        {
            instance = new LocalBroadcastManager(appContext);
        }

        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        synchronized (registrations)
        {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver)
    {
        synchronized (registrations)
        {
            registrations.removeIf(registration -> registration.receiver == receiver);
        }
    }

    /**
     * Post the intent to every matching receiver; a receiver unregistered before delivery gets none.
     *
     * @return True if any receiver matched.
     */
    public boolean sendBroadcast(Intent intent)
    {
        List<Registration> matched = new ArrayList<>();

        synchronized (registrations)
        {
            for (Registration registration : registrations)
            {
                if (registration.filter.match(appContext.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0)
                {
                    matched.add(registration);
                }
            }
        }

        for (Registration registration : matched)
        {
            mainHandler.post(() ->
            {
                boolean registered;

                synchronized (registrations)
                {
                    registered = registrations.contains(registration);
                }

                if (registered)
                {
                    registration.receiver.onReceive(appContext, intent);
                }
            });
        }

        return !matched.isEmpty();
    }
}
