/*
 * Shows the license state on the pref_purchase entry, with a title set by level and, for full
 * levels, a summary naming how it was unlocked.
 */
package com.tallalio;

import android.preference.Preference;

final class UpdatePurchaseStatusRunnable implements Runnable {
    final HotspotSettings settings;

    UpdatePurchaseStatusRunnable(HotspotSettings hotspotsettings) {
        settings = hotspotsettings;
    }

    @Override
    public final void run() {
        Preference preference = settings.findPreference("pref_purchase");
        // Level 10 asks to unlock and 40 or above counts as unlocked; any other value, such as 20,
        // shows as still checking with the number.
        if (TallalioUtils.licenseLevel == 10) {
            preference.setTitle("Unlock Full Version");
        } else if (TallalioUtils.licenseLevel >= 40) {
            preference.setTitle("Full Version Unlocked");
            // At level 40 the summary depends on restartPending; levels 50 and 60 have their own
            // text, and any other level of 40 or above gets an empty summary.
            if (TallalioUtils.licenseLevel == 40) {
                String s2;
                if (TallalioUtils.restartPending)
                    s2 = "TallaLio Key installed";
                else
                    s2 = "Key app installed";
                preference.setSummary(s2);
            } else
            if (TallalioUtils.licenseLevel == 50)
                preference.setSummary("Server unlock");
            else
            if (TallalioUtils.licenseLevel == 60)
                preference.setSummary("Serial installed");
            else
                preference.setSummary("");
        } else {
            preference.setTitle("Checking Full Version...(" + TallalioUtils.licenseLevel + ")");
        }
    }
}
