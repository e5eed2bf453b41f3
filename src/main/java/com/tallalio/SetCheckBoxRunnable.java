/*
 * Sets a checkbox preference on the settings screen by key, skipping keys with no preference.
 */
package com.tallalio;

import android.preference.CheckBoxPreference;

final class SetCheckBoxRunnable implements Runnable {
    final boolean checked;
    final String key;
    final HotspotSettings settings;

    SetCheckBoxRunnable(HotspotSettings settings, String key, boolean checked) {
        this.settings = settings;
        this.key = key;
        this.checked = checked;
    }

    @Override
    public final void run() {
        CheckBoxPreference preference = (CheckBoxPreference) settings.findPreference(key);
        if (preference != null)
            if (key == "pref_hotspot_on" && !checked && !preference.isChecked())
                settings.updateSummary("pref_hotspot_on", "Works on certain phones/carriers");
            else
                preference.setChecked(checked);
    }
}
