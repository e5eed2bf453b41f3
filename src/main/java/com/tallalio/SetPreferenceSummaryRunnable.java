/*
 * Sets the summary of the settings preference with the given key and does nothing if no such
 * preference exists; as a Runnable it can be posted to a UI handler.
 */
package com.tallalio;

import android.preference.Preference;

final class SetPreferenceSummaryRunnable implements Runnable {
    final String key;
    final HotspotSettings settings;
    final String summary;

    SetPreferenceSummaryRunnable(HotspotSettings settings, String key, String summary) {
        this.settings = settings;
        this.key = key;
        this.summary = summary;
    }

    @Override
    public final void run() {
        Preference preference = settings.findPreference(key);
        if (preference != null)
            preference.setSummary(summary);
    }
}
