package android.alpha.core;

import android.content.Context;
import android.content.Intent;

import d.k.a.a;

/**
 * Alarm-driven trigger; the service tells this refresh apart from a widget refresh by the
 * REFRESH_NOTIFICATION_BAR_ALARM extra.
 */
public class AlarmRefreshReceiver extends a{

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent("android.intent.action.SERVICE_" + context.getResources().getString(AppResources.category_id_app));
        serviceIntent.putExtra("REFRESH_NOTIFICATION_BAR_ALARM", true);
        // Uses plain startService, unlike the other receivers, so the call is not routed through
        // a.i.
        context.startService(AppUtils.toExplicitIntent(context, serviceIntent));
    }
}
