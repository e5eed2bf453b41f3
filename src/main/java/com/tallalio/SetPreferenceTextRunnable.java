/*
 * Sets the stored text of an EditTextPreference found by key on the settings screen; a key with no
 * preference is ignored.
 */
package com.tallalio;

import android.preference.EditTextPreference;

final class SetPreferenceTextRunnable implements Runnable {
    final String key;
    final HotspotSettings settings;
    final String value;

    SetPreferenceTextRunnable(HotspotSettings settings, String key, String value) {
        this.settings = settings;
        this.key = key;
        this.value = value;
    }

    @Override
    public final void run() {
        EditTextPreference preference = (EditTextPreference) settings.findPreference(key);
        if (preference != null)
            preference.setText(value);
    }
}
