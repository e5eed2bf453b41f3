/*
 * Preference click handler that asks the held settings screen to open its "USB Tether" item and
 * returns true, marking the click handled.
 */
package com.tallalio;

import android.preference.Preference;

final class UsbTetherClickListener
    implements Preference.OnPreferenceClickListener
{
    final HotspotSettings settings;
    
    UsbTetherClickListener(HotspotSettings s) {
            settings = s;
    }

    public final boolean onPreferenceClick(Preference preference)
    {
    	settings.openPdaNet("USB Tether");
        return true;
    }
}
