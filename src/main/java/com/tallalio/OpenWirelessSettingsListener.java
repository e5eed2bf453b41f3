/*
 * Opens the phone's wireless settings from the settings activity when the user picks "Go to
 * Settings".
 */
package com.tallalio;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class OpenWirelessSettingsListener implements DialogInterface.OnClickListener {
    final ConfigureHotspotClickListener parent;

    OpenWirelessSettingsListener(ConfigureHotspotClickListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Tries the standard wireless-settings action first; if starting it throws, for example
        // because no activity handles it, the fallback below runs.
        try {
            TallalioUtils.settingsActivity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
        catch (Exception exception) {
            // Launches the settings app's WirelessSettingsActivity class directly; if that also
            // throws, the error is swallowed and the click does nothing.
            try {
                Intent intent1 = new Intent();
                StringBuilder stringbuilder = new StringBuilder();
                String s = stringbuilder.append("com.android.settings").append(".WirelessSettingsActivity").toString();
                intent1.setClassName("com.android.settings", s);
                TallalioUtils.settingsActivity.startActivity(intent1);
            }
            catch (Exception exception2) { }
        }
    }
}
