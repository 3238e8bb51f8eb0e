/*
 * Checks that a boot broadcast starts the WC service when either the startup or the bar preference
 * is on, and starts nothing when both are off.
 */
package android.alpha.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import dravenia.android.alpha.WCService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	private Intent boot(boolean startup, boolean bar) {
		Application context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("startup", startup).putBoolean("bar", bar).commit();
		// The broadcast goes through the application, so it reaches whatever receiver listens for
		// boot; the looper is idled so onReceive runs before the started service is read.
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// This returns null when nothing was started. Each call takes the intent off Robolectric's
		// queue, so one boot's start is not seen by the next call.
		return shadowOf(context).getNextStartedService();
	}

	@Test
	public void bootStartsTheServiceOnlyWithStartupOrBar() {
		// Each pair is {startup, bar}. Either one on alone must start the service with the
		// SERVICE_WC action.
		for (boolean[] prefs : new boolean[][] { { true, false }, { false, true } }) {
			Intent started = boot(prefs[0], prefs[1]);
			assertEquals(WCService.class.getName(), started.getComponent().getClassName());
			assertEquals("android.intent.action.SERVICE_WC", started.getAction());
		}
		assertNull(boot(false, false));
	}
}
