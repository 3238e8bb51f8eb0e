/*
 * Drives the settings screen under Robolectric the way a user would, then checks that each change
 * reaches the places other code reads it: the shared default preferences, the distance formatter,
 * the boot receiver and the analytics log. tap finds a preference's row in the list by identity
 * and clicks it, and choose answers the dialog that tap opened. Both drain the main looper so
 * posted click work finishes before the assertions run. Each test seeds preferences before
 * building the activity, because the screen reads them when it is set up.
 */
package android.alpha.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alpha.core.util.AlertTypesPreference;
import android.alpha.core.util.DistanceFormatter;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import dravenia.android.alpha.WCService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The application's default preferences, the same store the activity writes, so values can be
     * seeded before setup and read back after a click.
     */
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Taps the entry of key in the screen's list, as a user would. */
    private static void tap(SettingsActivity screen, String key) {
        ListView list = screen.getListView();
        Preference preference = screen.findPreference(key);
        // Rows are compared by identity with the adapter items, so only the row holding this exact
        // Preference is clicked; a key that is not on the screen clicks nothing.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
            }
        }
        // Click handling may post work to the main looper; idling runs it before the caller checks
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps item `which` of the open dialog, then OK when there is one. */
    private static void choose(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(which);
        // List dialogs act on the item click alone, while a dialog with an OK button stores the
        // choice only when OK is pressed, so the button is clicked only if it exists.
        if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void imperialDistanceChangesWhatTheFormatterShows() {
        preferences.edit().putString("distance", "K").commit();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // This is the same test the service and list use: miles only when the stored value is "M".
        // With "K", 2000 m gives 2.0km.
        assertEquals("2.0km", DistanceFormatter.formatDistance(screen.getResources(), 2000,
                "M".equals(preferences.getString("distance", "K"))));

        tap(screen, "distance");
        // Item 1 of the distance dialog stores "M".
        choose(1);

        assertEquals("M", preferences.getString("distance", null));
        assertEquals("Miles", screen.findPreference("distance").getSummary());
        // 2000 m is about 1.2427 miles, shown to two decimals as 1.24mi.
        assertEquals("1.24mi", DistanceFormatter.formatDistance(screen.getResources(), 2000,
                "M".equals(preferences.getString("distance", "K"))));
    }

    /** The service reads "bar" when it builds its notification; at boot Startup starts it for the bar. */
    @Test
    public void barSwitchReachesTheServiceAndIsLogged() {
        Application app = RuntimeEnvironment.getApplication();
        // Both switches start off, so the first tap turns bar on and a boot start can only come
        // from bar.
        preferences.edit().putBoolean("bar", false).putBoolean("startup", false).commit();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        tap(screen, "bar");
        assertTrue(preferences.getBoolean("bar", false));
        // Calling the receiver directly skips broadcast dispatch; getNextStartedService then
        // returns the start it made, or null when there is none.
        new Startup().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(WCService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        tap(screen, "bar");
        assertFalse(preferences.getBoolean("bar", true));
        new Startup().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());

        String log = ShadowLog.getLogsForTag("FirebaseAnalytics").toString();
        // The on event must appear in this tag's log before the off event, matching the order of
        // the two taps.
        assertTrue(log.indexOf("activate_bar") < log.indexOf("desactivate_bar"));
    }

    @Test
    public void alertTypesStoresTheBitMaskTheServiceReads() {
        // startup is on so the alert types entry is enabled; mask 7 has bits 1, 2 and 4 set.
        preferences.edit().putBoolean("startup", true).putString("alerttypes", "7").commit();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        tap(screen, "alerttypes");
        choose(1); // lights off

        String mask = preferences.getString("alerttypes", null);
        // Clearing bit 2 from 7 leaves 1 + 4 = 5, stored as a decimal string.
        assertEquals("5", mask);
        assertTrue(AlertTypesPreference.isFlagSetInValue(mask, 1));
        assertFalse(AlertTypesPreference.isFlagSetInValue(mask, 2));
        assertTrue(AlertTypesPreference.isFlagSetInValue(mask, 4));
        assertEquals("Vibrate, Sound", screen.findPreference("alerttypes").getSummary());
    }

    @Test
    public void startupEnablesAlertTypesAndFlagsTheFirstAlert() {
        preferences.edit().putBoolean("startup", false).commit();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With startup off, the alert types entry starts disabled.
        assertFalse(screen.findPreference("alerttypes").isEnabled());

        tap(screen, "startup");

        assertTrue(screen.findPreference("alerttypes").isEnabled());
        // Turning startup on also sets alertfirsttime.
        assertTrue(preferences.getBoolean("alertfirsttime", false));
    }

    @Test
    public void emptyCacheClearsTheCachesAndReportsTheSize() throws IOException {
        Preference cache;
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tiles.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 3 * 1024 * 1024 bytes is exactly 3.0 in binary megabytes, which the summary must
            // start with.
            out.write(new byte[3 * 1024 * 1024]);
        }
        // A nonzero update value lets the test see that emptying the cache resets it to 0.
        preferences.edit().putLong("update", 1000L).commit();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        cache = screen.findPreference("empty_cache");
        String before = cache.getSummary().toString();
        assertTrue(before, before.startsWith("3.0"));

        tap(screen, "empty_cache");

        assertFalse(file.exists());
        // The summary is recomputed after clearing, so the same Preference now reads 0.0.
        assertNotEquals(before, cache.getSummary());
        assertTrue(cache.getSummary().toString().startsWith("0.0"));
        assertEquals(0L, preferences.getLong("update", -1));
    }
}
