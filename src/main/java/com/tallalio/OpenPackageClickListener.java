/*
 * Preference click handler that launches the first of two related packages unless the second
 * reports a strictly higher version, then returns true.
 */
package com.tallalio;

import android.preference.Preference;

final class OpenPackageClickListener
    implements Preference.OnPreferenceClickListener
{
    final HotspotSettings settings;
    
    OpenPackageClickListener(HotspotSettings s) {
            settings = s;
    }

    public final boolean onPreferenceClick(Preference preference)
    {
        if(TallalioUtils.getPackageVersion("com.tallalio", 0) >= TallalioUtils.getPackageVersion("com.tallalio2", 0)) {
        	TallalioUtils.launchPackage("com.tallalio");        	
        }
        else { 
        	TallalioUtils.launchPackage("com.tallalio2");
        }
        return true;
    }
}
