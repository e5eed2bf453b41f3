package com.tallalio;

import android.preference.CheckBoxPreference;

final class SetCheckBoxRunnable implements Runnable {
    final boolean checked;
    final String key;
    final HotspotSettings settings;

    SetCheckBoxRunnable(HotspotSettings hotspotsettings, String s, boolean flag) {
        settings = hotspotsettings;
        key = s;
        checked = flag;
    }

    @Override
    public final void run() {
        CheckBoxPreference checkboxpreference = (CheckBoxPreference)settings.findPreference(key);
        if (checkboxpreference != null)
            if (key == "pref_hotspot_on" && !checked && !checkboxpreference.isChecked())
                settings.updateSummary("pref_hotspot_on", "Works on certain phones/carriers");
            else
                checkboxpreference.setChecked(checked);
    }
}
