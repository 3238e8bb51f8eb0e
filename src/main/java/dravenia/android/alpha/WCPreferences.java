/*
 * Trims the base settings screen after it is built, removing the alert category, the update
 * preference, the temperature setting and the alert text.
 */
package dravenia.android.alpha;

import android.alpha.core.SettingsActivity;
import android.os.Bundle;

public class WCPreferences extends SettingsActivity {

    @Override
    protected void onCreate(Bundle inBundle) {
        super.onCreate(inBundle);

        this.getPreferenceScreen().removePreference(alertCategory);
        this.getPreferenceScreen().removePreference(updatePreference);

        generalCategory.removePreference(temperaturePreference);
        alertCategory.removePreference(alertTextPreference);
    }
}
