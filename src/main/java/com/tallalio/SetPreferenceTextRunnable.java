package com.tallalio;

import android.preference.EditTextPreference;

final class SetPreferenceTextRunnable implements Runnable {
    final String key;
    final HotspotSettings settings;
    final String value;

    SetPreferenceTextRunnable(HotspotSettings hotspotsettings, String s, String s1) {
        settings = hotspotsettings;
        key = s;
        value = s1;
    }

    @Override
    public final void run() {
        EditTextPreference edittextpreference = (EditTextPreference)settings.findPreference(key);
        if (edittextpreference != null)
            edittextpreference.setText(value);
    }
}
