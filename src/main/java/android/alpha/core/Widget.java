/*
 * Updates no widget views here; instead, each update or options change asks the app's service to
 * refresh through the "REFRESH_NOTIFICATION_BAR" extra, started as a foreground service. Adding
 * the first instance and removing the last one log analytics events. Deleting instances may stop
 * the service, but only on Android O or later, when no instance of this provider remains and
 * neither "bar" nor "startup" is enabled.
 */
package android.alpha.core;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import app.util.Analytics;
import dravenia.android.alpha.R;

public class Widget extends AppWidgetProvider
{
	
	
	/**
	 * Uses the same action string as the boot-style receiver, adds the refresh flag, makes the
	 * intent explicit and starts it through ContextCompat, which picks startForegroundService on O
	 * and later.
	 */
	private void refresh(Context context)
	{
		Intent intent = new Intent("android.intent.action.SERVICE_" + context.getResources().getString(R.string.category_id_app));
        intent.putExtra("REFRESH_NOTIFICATION_BAR", true);
		intent = AppUtils.toExplicitIntent(context, intent);
		ContextCompat.startForegroundService(context, intent);
	}
	
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		super.onDeleted(context, appWidgetIds);
		// Both flags default to false when unset, so a fresh install counts as neither feature
		// needing the service.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean bar = preferences.getBoolean("bar", false);
		boolean startup = preferences.getBoolean("startup", false);
		// Stops the service only when no widget of this app remains and neither "bar" nor
		// "startup" still needs it running.
		if (!bar && !startup && AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, getClass())).length == 0)
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
				context.stopService(AppUtils.createServiceIntent(context));
	}
	
	/**
	 * Called once the last instance of this provider is removed.
	 */
	@Override
	public void onDisabled(Context context)
	{
		super.onDisabled(context);
		Analytics.logEvent(context, "client", "widget_remove");
	}
	
	/**
	 * Called when the first instance of this provider is added.
	 */
	@Override
	public void onEnabled(Context context)
	{
		super.onEnabled(context);
		Analytics.logEvent(context, "client", "widget_add");
	}
	
	/**
	 * The widget ids are ignored: one refresh request is sent however many instances need
	 * updating.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		refresh(context);
	}
	
	/**
	 * A resize or other options change triggers the same refresh as a periodic update.
	 */
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
	{
		refresh(context);
	}
	
}
