/*
 * Turns a tap on the hotspot name or password entry into a prompt that offers to open the phone's
 * hotspot settings, where those values are configured instead of here.
 */
package com.tallalio;

import android.app.AlertDialog;
import android.preference.Preference;

final class ConfigureHotspotClickListener implements Preference.OnPreferenceClickListener {
    final UpdateHotspotPrefsRunnable parent;

    ConfigureHotspotClickListener(UpdateHotspotPrefsRunnable parent) {
        this.parent = parent;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        (new AlertDialog.Builder(TallalioUtils.settingsActivity)).setMessage("Please select \"Go to Settings\" to configure the name and password using your phone's \"Mobile Hotspot\" settings.").setPositiveButton("Go to Settings", new OpenWirelessSettingsListener(this)).setNegativeButton("Cancel", null).show();
        // Returning true marks the click as handled.
        return true;
    }
}
