/*
 * Preference click handler that asks the held settings screen to open its "WiFi Direct Hotspot"
 * item and returns true.
 */
package com.tallalio;

import android.preference.Preference;

final class WifiDirectClickListener
    implements Preference.OnPreferenceClickListener
{
    final HotspotSettings settings;
    
    WifiDirectClickListener(HotspotSettings s) {
            settings = s;
    }

    public final boolean onPreferenceClick(Preference preference)
    {
        settings.openPdaNet("WiFi Direct Hotspot");
        return true;
    }
}
