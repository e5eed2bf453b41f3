/*
 * Preference click handler: at license level 40 or above it only shows an alert naming the level;
 * otherwise it opens RegisterActivity. It returns true either way.
 */
package com.tallalio;

import android.content.Intent;
import android.preference.Preference;

final class UpgradeClickListener
    implements Preference.OnPreferenceClickListener
{
    final HotspotSettings settings;
    
    UpgradeClickListener(HotspotSettings s) {
            settings = s;
    }

    public final boolean onPreferenceClick(Preference preference)
    {
    	if(TallalioUtils.licenseLevel >= 40) {
    		TallalioUtils.showAlertDialog("Full version already unlocked (" + TallalioUtils.licenseLevel + ")");    		
    	}
    	else {
	        Intent intent = new Intent(settings, RegisterActivity.class);
	        settings.startActivity(intent);    	
    	}
        return true;
    }
}
