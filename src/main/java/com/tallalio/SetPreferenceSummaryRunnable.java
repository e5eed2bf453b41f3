package com.tallalio;

import android.preference.Preference;

final class SetPreferenceSummaryRunnable implements Runnable {
    final String key;
    final HotspotSettings settings;
    final String summary;

    SetPreferenceSummaryRunnable(HotspotSettings hotspotsettings, String s, String s1) {
        settings = hotspotsettings;
        key = s;
        summary = s1;
    }

    @Override
    public final void run() {
        Preference preference = settings.findPreference(key);
        if (preference != null)
            preference.setSummary(summary);
    }
}
