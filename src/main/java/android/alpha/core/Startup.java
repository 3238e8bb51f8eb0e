/*
 * Starts the app's service as a foreground service when the "startup" or "bar" preference is true;
 * when both are false the broadcast is ignored. The service is named by an action built from
 * "android.intent.action.SERVICE_" and the app's category string resource, and
 * AppUtils.toExplicitIntent turns it into an explicit intent.
 */
package android.alpha.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import dravenia.android.alpha.R;

public class Startup extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean startup = preferences.getBoolean("startup", false);
        boolean bar = preferences.getBoolean("bar", false);
        if (startup || bar)
        {
            Intent serviceIntent = new Intent("android.intent.action.SERVICE_" + context.getResources().getString(R.string.category_id_app));
            serviceIntent = AppUtils.toExplicitIntent(context, serviceIntent);
            // ContextCompat calls startForegroundService on Android O and later and plain
            // startService on older versions.
            ContextCompat.startForegroundService(context, serviceIntent);
        }
    }

}
