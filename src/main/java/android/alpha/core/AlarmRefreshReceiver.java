package android.alpha.core;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import dravenia.android.alpha.R;

/**
 * Alarm-driven trigger; the service tells this refresh apart from a widget refresh by the
 * REFRESH_NOTIFICATION_BAR_ALARM extra.
 */
public class AlarmRefreshReceiver extends WakefulBroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent("android.intent.action.SERVICE_" + context.getResources().getString(R.string.category_id_app));
        serviceIntent.putExtra("REFRESH_NOTIFICATION_BAR_ALARM", true);
        // Uses plain startService, unlike the other receivers, so the call is not routed through
        // ContextCompat.startForegroundService.
        context.startService(AppUtils.toExplicitIntent(context, serviceIntent));
    }
}
