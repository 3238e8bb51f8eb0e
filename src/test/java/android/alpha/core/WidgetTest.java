/*
 * Adds a home-screen widget through Robolectric's widget manager and takes the service start that
 * adding it triggers. It then runs WCService with that intent and inspects the views the service
 * pushed back to the widget. Before each run, preferences are cleared and given a stored location
 * next to the Louvre, so the closest-items list has known content. Payment state decides whether
 * the button row is shown, and a second start command after changing it must redraw the widget.
 * The controller field keeps the running service so tearDown can destroy it.
 */
package android.alpha.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alpha.core.refresh.ItemService;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import dravenia.android.alpha.R;
import dravenia.android.alpha.WCService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * A widget added to the home screen asks the service, which redraws it.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * Every test sets this field, and it is destroyed after each one so a created service does not
	 * carry over to the next test.
	 */
	private ServiceController<WCService> controller;

	@After
	public void tearDown() {
		controller.destroy();
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	@Test
	public void addedWidgetRedrawnByServiceWithButtonsAsPaymentAllows() {
		Application context = RuntimeEnvironment.getApplication();
		SharedPreferences preferences = AppUtils.getPreferences(context);
		// Paid state plus a stored location, accuracy and time give the service a position to
		// measure item distances from.
		preferences.edit().clear().putString("_PAYMENT", ItemService.PAYMENT_PAID).putFloat("_LOC_LAT", 48.8606f).putFloat("_LOC_LNG", 2.3376f)
				.putFloat("_LOC_ACC", 10f).putLong("_LOC_TIME", 1L).commit();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

		int widgetId = widgets.createWidget(Widget.class, R.layout.widget);
		// Creating the widget makes its provider start the service, and that intent must ask for a
		// notification bar refresh.
		Intent refresh = shadowOf(context).getNextStartedService();
		assertTrue(refresh.getBooleanExtra("REFRESH_NOTIFICATION_BAR", false));
		// The service is built with the widget's own intent, so it handles exactly the request the
		// widget made.
		controller = Robolectric.buildService(WCService.class, refresh).create().startCommand(0, 1);

		View widget = widgets.getViewFor(widgetId);
		assertEquals("Closest items", text(widget, R.id.title));
		String[] lines = text(widget, R.id.content).split("\n");
		// There must be four item lines, the nearest being the Louvre - Carrousel entry with its
		// distance following in parentheses.
		assertEquals(4, lines.length);
		assertTrue(lines[0], lines[0].startsWith("Louvre - Carrousel ("));
		// With PAYMENT_PAID, the buttons row and refresh are visible and the timer is hidden.
		assertEquals(View.VISIBLE, widget.findViewById(R.id.buttons).getVisibility());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.refresh).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.timer).getVisibility());

		preferences.edit().putString("_PAYMENT", ItemService.PAYMENT_NONE).commit();
		// A second start command with a new start id makes the service redraw; with PAYMENT_NONE
		// the buttons row is gone.
		controller.withIntent(refresh).startCommand(0, 2);
		assertEquals(View.GONE, widgets.getViewFor(widgetId).findViewById(R.id.buttons).getVisibility());
	}

	@Test
	public void widgetWhoseHeightsDifferLittleStillListsItems() {
		Application context = RuntimeEnvironment.getApplication();
		AppUtils.getPreferences(context).edit().clear().putFloat("_LOC_LAT", 48.8606f).putFloat("_LOC_LNG", 2.3376f)
				.putFloat("_LOC_ACC", 10f).putLong("_LOC_TIME", 1L).commit();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
		int widgetId = widgets.createWidget(Widget.class, R.layout.widget);
		Bundle heights = new Bundle();
		// The min and max heights, 110 and 130 dp, differ by only 20, yet the content must still
		// hold four lines.
		heights.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
		heights.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 130);
		AppWidgetManager.getInstance(context).updateAppWidgetOptions(widgetId, heights);

		// No payment value is stored here; only the number of content lines is checked.
		controller = Robolectric.buildService(WCService.class, shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
		assertEquals(4, text(widgets.getViewFor(widgetId), R.id.content).split("\n").length);
	}
}
