/*
 * Under Robolectric, checks that Analytics takes online and connected from the
 * ConnectivityManager's active network, and that error reporting is off without one. It then
 * checks that logEvent and trackTiming each write an entry under the FirebaseAnalytics log tag
 * while offline, even when the package has no version name. The steps depend on their order
 * because they change shared state: the package info, the static Analytics.initialized flag and
 * the shadow log.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void answersOnlineFromConnectivityAndLogsEventsOffline() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default Robolectric environment has an active network, so both answers start true.
        assertTrue(Analytics.isOnline(context));
        assertTrue(Analytics.isConnected(context));

        // Removing the active network info is what turns both answers false; error reporting is
        // then off even though true is passed in.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(Analytics.isOnline(context));
        assertFalse(Analytics.isConnected(context));
        assertFalse(Analytics.isErrorReportingEnabled(context, true));

        // A build without a version name still logs its events.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        // The shadow package manager hands back this mutable PackageInfo, so a null versionName
        // here is what Analytics reads when it logs.
        info.versionName = null;
        Analytics.logEvent(context, "client", "no_version");
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
        // The version name is restored because the timing entry checked below must carry it as
        // item_category.
        info.versionName = "1.0";

        // Analytics.initialized is static and survives between calls, so it is reset together with
        // the shadow log; the next two calls are then counted from an empty log.
        Analytics.initialized = false;
        ShadowLog.clear();
        Analytics.logEvent(context, "client", "widget_add");
        Analytics.trackTiming(context, "client", "refresh", 1500L);
        assertEquals(2, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
        // The second entry comes from trackTiming: the timing name "refresh" appears as
        // item_variant, the 1500 ms as value and the version name "1.0" as item_category.
        String logged = ShadowLog.getLogsForTag("FirebaseAnalytics").get(1).msg;
        assertTrue(logged, logged.startsWith("select_content"));
        assertTrue(logged, logged.contains("item_variant=refresh") && logged.contains("value=1500")
                && logged.contains("item_category=1.0"));
        // The first entry, from logEvent, is written at INFO level.
        assertEquals(Log.INFO, ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).type);
    }
}
