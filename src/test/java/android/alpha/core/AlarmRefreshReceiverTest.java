/*
 * Drives WCService through Robolectric with TIMER commands and checks the whole alarm chain. START
 * schedules a wake-up alarm from the alerttext preference. Firing that alarm starts the service
 * again with a refresh flag. STOP removes the alarm and clears the timer state.
 */
package android.alpha.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import dravenia.android.alpha.WCService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The timer: the service's TIMER command sets the alarm, whose broadcast reaches this receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmRefreshReceiverTest {

	/**
	 * Built inside the test and destroyed after it, so every run ends with the service torn down.
	 */
	private ServiceController<WCService> controller;

	@After
	public void tearDown() {
		controller.destroy();
	}

	/**
	 * Puts the given TIMER value on the service action and makes the intent explicit through
	 * AppUtils.toExplicitIntent.
	 */
	private static Intent command(String timer) {
		return AppUtils.toExplicitIntent(RuntimeEnvironment.getApplication(), new Intent("android.intent.action.SERVICE_WC").putExtra("TIMER", timer));
	}

	@Test
	public void timerSetsAlarmThatStartsServiceAndStopCancelsIt() throws PendingIntent.CanceledException {
		Application context = RuntimeEnvironment.getApplication();
		// Clearing every preference first leaves alerttext as the only setting the schedule can
		// depend on.
		AppUtils.getPreferences(context).edit().clear().putString("alerttext", "25").commit();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

		controller = Robolectric.buildService(WCService.class, command("START")).create().startCommand(0, 1);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// alerttext minus 10 minutes from now (the alarm's Calendar runs on the wall clock)
		assertEquals(System.currentTimeMillis() + 15 * 60000L, alarm.getTriggerAtMs(), 60000);
		// Besides matching the time within one minute, the alarm must be allowed to fire while the
		// device idles.
		assertTrue(alarm.isAllowWhileIdle());

		// Sending the pending intent and draining the main looper delivers the broadcast, whose
		// receiver starts WCService.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(context).getNextStartedService();
		assertEquals(WCService.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("REFRESH_NOTIFICATION_BAR_ALARM", false));

		// STOP, sent through the same controller, must cancel the scheduled alarm and reset the
		// static timer flag.
		controller.withIntent(command("STOP")).startCommand(0, 2);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertFalse(AppUtils.isTimerStarted());
	}
}
