/*
 * Stand-in for the Android support library's android.support.v4.content.ContextCompat, which no
 * registry here serves: only the member that this project calls, handed on to the framework.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class ContextCompat
{
    private ContextCompat()
    {
    }

    /**
     * Start a service that must call startForeground: Context.startForegroundService from API 26,
     * a plain startService before.
     */
    public static void startForegroundService(Context context, Intent intent)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            context.startForegroundService(intent);
        }
        else
        {
            context.startService(intent);
        }
    }
}
