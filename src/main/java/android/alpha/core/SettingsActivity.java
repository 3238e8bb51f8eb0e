/*
 * Builds the settings screen from the preferences XML, looks up each preference by key, and keeps
 * summaries in step with the stored values. onCreate fills the summaries for the last update
 * times, alert text and cache size, and wires the click listeners. onResume refreshes the unit
 * summaries and registers for shared-preference changes, and onPause unregisters, so
 * onSharedPreferenceChanged only runs while the screen is resumed. The "alerttypes" preference is
 * enabled only while "startup" is stored as true.
 */
package android.alpha.core;

import android.alpha.core.util.AlertTypesPreference;
import android.alpha.core.util.DistanceFormatter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.View;
import dravenia.android.alpha.R;

import app.util.Analytics;

public class SettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {

    protected ListPreference temperaturePreference, distancePreference;

    protected CheckBoxPreference startupPreference, barPreference;

    public EditTextPreference alertTextPreference;
    protected AlertTypesPreference alertTypesPreference;
    protected Preference updatePreference, updateXPreference, emptyCachePreference;

    protected PreferenceCategory alertCategory, generalCategory;

    protected SharedPreferences preferences;

    /**
     * The checkbox toggles and persists its value before this listener runs, so updateAlertEnabled
     * reads the new state of "startup".
     */
    private OnPreferenceClickListener startupClickListener = new OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            updateAlertEnabled();
            return true;
        }
    };

    /**
     * With analytics on, the summary is the full cache report; otherwise the first value of
     * getCacheSize is taken as bytes and shown in megabytes with two decimals, e.g. 3145728 gives
     * "3.00M".
     */
    private void updateCacheSummary() {
        if (Analytics.enabled) {
            emptyCachePreference.setSummary(AppUtils.getCacheReport(getApplicationContext()));
        } else {
            float bytes = AppUtils.getCacheSize(getApplicationContext())[0];
            emptyCachePreference.setSummary(String.format("%.2f", bytes / 1024f / 1024f) + "M");
        }
    }

    /**
     * Reads the preferences field, so it must not run before onCreate assigns it.
     */
    private void updateAlertEnabled() {
        boolean startup = preferences.getBoolean("startup", false);
        alertTypesPreference.setEnabled(startup);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any findPreference call, since those lookups search the hierarchy this
        // inflates.
        addPreferencesFromResource(R.xml.preferences);

        alertCategory = (PreferenceCategory) findPreference("alert");
        alertTypesPreference = (AlertTypesPreference) alertCategory.findPreference("alerttypes");
        alertTextPreference = (EditTextPreference) alertCategory.findPreference("alerttext");

        alertCategory.findPreference("alert");

        generalCategory = (PreferenceCategory) findPreference("general");
        barPreference = (CheckBoxPreference) generalCategory.findPreference("bar");
        temperaturePreference = (ListPreference) generalCategory.findPreference("temperature");
        distancePreference = (ListPreference) generalCategory.findPreference("distance");
        emptyCachePreference = generalCategory.findPreference("empty_cache");

        startupPreference = (CheckBoxPreference) findPreference("startup");
        startupPreference.setOnPreferenceClickListener(startupClickListener);

        updatePreference = findPreference("update");
        updateXPreference = findPreference("updateX");

        // Assigned before the update-time reads and before updateAlertEnabled, both of which
        // depend on it.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // A stored 0 means no time was recorded, so the summary stays blank; any other value is
        // shown as a relative time.
        long update = preferences.getLong("update", 0);
        updatePreference.setSummary(update == 0 ? "" : DistanceFormatter.formatRelativeTime(update));

        update = preferences.getLong("updateX", 0);
        updateXPreference.setSummary(update == 0 ? "" : DistanceFormatter.formatRelativeTime(update));

        alertTypesPreference.refreshSummary(this);
        alertTextPreference.setSummary(alertTextPreference.getText());

        emptyCachePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Clears the cache and then recomputes the summary so it shows the new size.
                AppUtils.clearCache(getApplicationContext());
                updateCacheSummary();
                return true;
            }
        });

        updateAlertEnabled();

        // From KitKat on, the list view is asked to fit system windows; findViewById may return
        // null, hence the check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            View view = findViewById(android.R.id.list);
            if (view != null) {
                view.setFitsSystemWindows(true);
            }
        }


        updateCacheSummary();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only the distance entry is null-checked, because getEntry returns null when the stored
        // value matches no entry.
        temperaturePreference.setSummary(temperaturePreference.getEntry().toString());
        if (distancePreference.getEntry() != null)
            distancePreference.setSummary(distancePreference.getEntry().toString());
        // Paired with the unregistration in onPause, so changes made while paused never reach
        // onSharedPreferenceChanged.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("temperature")) {
            temperaturePreference.setSummary(temperaturePreference.getEntry().toString());
        } else if (key.equals("distance")) {
            distancePreference.setSummary(distancePreference.getEntry().toString());
        } else if (key.equals("bar")) {
            // Logs the new state of the bar checkbox as "activate_bar" or "desactivate_bar".
            Analytics.logEvent(this, "client", barPreference.isChecked() ? "activate_bar" : "desactivate_bar");
        } else if (key.equals("startup")) {
            // Turning startup on sets "alertfirsttime" to true with a synchronous commit; turning
            // it off leaves that flag as it was.
            if (startupPreference.isChecked())
                sharedPreferences.edit().putBoolean("alertfirsttime", true).commit();
        } else if (key.equals("alerttext")) {
            alertTextPreference.setSummary(alertTextPreference.getText());
        }
    }
}
