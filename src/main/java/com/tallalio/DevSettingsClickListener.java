/*
 * Dialog button handler that opens the system developer settings screen, first through the
 * standard settings action and, if that launch throws, by naming the settings component class
 * directly; a second failure is silently ignored.
 */
package com.tallalio;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class DevSettingsClickListener implements DialogInterface.OnClickListener
{
    final HotspotSettings settings;
    
    DevSettingsClickListener(HotspotSettings s) {
            settings = s;
    }

    public final void onClick(DialogInterface dialog, int id)
    {
    	try {
    		settings.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
    	}
    	catch(Exception e)
    	{
	    	try {
	    		Intent i = new Intent(); 
	    		i.setClassName("com.android.settings", "com.android.settings" + ".DevelopmentSettings");
	    		settings.startActivity(i);
	    	}
	    	catch(Exception e2)
	    	{    		
	    	}
    	}
    }
}
