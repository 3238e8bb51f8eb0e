/*
 * Checks DistanceFormatter's metric and imperial output as chosen by the stored "distance"
 * preference, along with its detailed and zero-distance texts and its relative times measured
 * against Robolectric's clock.
 */
package android.alpha.core.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import org.robolectric.RuntimeEnvironment;

import app.util.Analytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class DistanceFormatterTest {

    /** As the service and the list do: the "distance" preference, "M" for miles. */
    private static String format(Context context, double metres) {
        // With no stored value, the default follows the locale: "M" where it is imperial, "K"
        // otherwise.
        return DistanceFormatter.formatDistance(context.getResources(), metres,
                "M".equals(Analytics.getPreferences(context).getString("distance",
                        DistanceFormatter.isImperialLocale() ? "M" : "K")));
    }

    @Test
    public void formatsByTheDistancePreferenceAndRelativeTime() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = Analytics.getPreferences(context);

        preferences.edit().putString("distance", "K").commit();
        // Below a kilometre, metres are rounded to whole numbers: 850.4 gives 850m.
        assertEquals("850m", format(context, 850.4));
        // 1234 m shows with two decimals as 1.23km. 12999 m is 12.999 km but shows as 12km, so the
        // larger form drops the fraction instead of rounding up.
        assertEquals("1.23km", format(context, 1234));
        assertEquals("12km", format(context, 12999));

        preferences.edit().putString("distance", "M").commit();
        // 100 m is 328.08 feet, shown as 328ft; 20000 m is about 12.43 miles, shown as 12mi.
        assertEquals("328ft", format(context, 100));
        assertEquals("1.24mi", format(context, 2000));
        assertEquals("12mi", format(context, 20000));

        // Zero distance gives a phrase instead of 0m.
        assertEquals("You are there", format(context, 0));
        // The detailed form wraps the distance as " (… from your location)" but keeps the same
        // phrase for zero.
        assertEquals(" (328ft from your location)", DistanceFormatter.formatDistanceDetailed(context.getResources(), 100, false, true, ""));
        assertEquals("You are there", DistanceFormatter.formatDistanceDetailed(context.getResources(), 0, false, true, ""));

        // Classes under android.* read Robolectric's clock.
        long fiveMinutesAgo = ShadowSystem.currentTimeMillis() - 5 * DateUtils.MINUTE_IN_MILLIS - 1000;
        // The extra second keeps the difference past five whole minutes, so the text says 5 min.
        // and not 4; the future case adds a second for the same reason.
        assertEquals("5 min. ago", DistanceFormatter.formatRelativeTime(fiveMinutesAgo));
        assertEquals("In 2 hr.", DistanceFormatter.formatRelativeTime(ShadowSystem.currentTimeMillis() + 2 * DateUtils.HOUR_IN_MILLIS + 1000));
    }
}
