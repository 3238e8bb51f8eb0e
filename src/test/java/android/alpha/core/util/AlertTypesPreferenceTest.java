/*
 * Pins how an alert types value, a decimal string of bit flags, maps to its summary text and to
 * single-flag checks.
 */
package android.alpha.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertTypesPreferenceTest {

    @Test
    public void summaryListsSetFlagsAsVibrateSoundLightsAndNullMeansAll() {
        Context context = RuntimeEnvironment.getApplication();
        // Null means all three types. From the other cases, 1 is Vibrate, 2 is Sound and 4 is
        // Lights, so "6" (2 + 4) gives Sound, Lights.
        assertEquals("Vibrate, Sound, Lights", AlertTypesPreference.buildSummary(context, null));
        assertEquals("Sound, Lights", AlertTypesPreference.buildSummary(context, "6"));
        assertEquals("Vibrate", AlertTypesPreference.buildSummary(context, "1"));
        // No bits set gives an empty summary, not null.
        assertEquals("", AlertTypesPreference.buildSummary(context, "0"));
        // 6 has bit 4 set but not bit 1.
        assertTrue(AlertTypesPreference.isFlagSetInValue("6", 4));
        assertFalse(AlertTypesPreference.isFlagSetInValue("6", 1));
    }
}
