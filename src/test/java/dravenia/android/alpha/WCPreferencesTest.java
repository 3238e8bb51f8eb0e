/*
 * Seeds the default shared preferences, opens the WCPreferences activity and checks that the alert
 * preferences, update and temperature are absent from the screen. It also checks that the
 * preferences it does show are checked or summarised from the stored values.
 */
package dravenia.android.alpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class WCPreferencesTest {

    @SuppressWarnings("deprecation")
    @Test
    public void opensWithoutAlertUpdateAndTemperatureAndShowsTheRest() {
        // Both update times are set 300000 ms (5 minutes) in the past; updateX, the one still
        // shown, turns this into the summary "5 min. ago".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("distance", "M").putString("temperature", "F").putBoolean("bar", true)
                .putBoolean("startup", true).putLong("update", ShadowSystem.currentTimeMillis() - 300000)
                .putLong("updateX", ShadowSystem.currentTimeMillis() - 300000).commit();

        WCPreferences screen = Robolectric.buildActivity(WCPreferences.class).setup().get();

        assertNull(screen.findPreference("alert"));
        assertNull(screen.findPreference("alerttypes"));
        assertNull(screen.findPreference("alerttext"));
        assertNull(screen.findPreference("update"));
        assertNull(screen.findPreference("temperature"));
        // general, bar, distance, zoom_control, empty_cache, startup, updateX
        assertEquals(7, screen.getListView().getAdapter().getCount());
        // The stored code "M" is shown by its display name as the summary.
        assertEquals("Miles", screen.findPreference("distance").getSummary());
        assertTrue(((CheckBoxPreference) screen.findPreference("bar")).isChecked());
        assertTrue(((CheckBoxPreference) screen.findPreference("startup")).isChecked());
        assertEquals("5 min. ago", screen.findPreference("updateX").getSummary());
        // The cache size is summarised in megabytes with two decimals.
        assertEquals("0.00M", screen.findPreference("empty_cache").getSummary());
    }
}
