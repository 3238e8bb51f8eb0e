package android.alpha.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    /** The service is addressed by its action and resolves only when exactly one service has it. */
    @Test
    public void serviceIntentResolvesToTheOneServiceWithTheAction() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = AppUtils.createServiceIntent(context);
        assertEquals(new ComponentName(context, "dravenia.android.alpha.WCService"), intent.getComponent());
        assertEquals("android.intent.action.SERVICE_WC", intent.getAction());

        ComponentName other = new ComponentName(context, "dravenia.android.alpha.OtherService");
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(other);
        shadowOf(context.getPackageManager()).addIntentFilterForService(other, new IntentFilter("android.intent.action.SERVICE_WC"));
        assertNull(AppUtils.createServiceIntent(context));
    }
}
