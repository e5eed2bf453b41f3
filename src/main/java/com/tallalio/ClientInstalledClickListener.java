/*
 * Dialog button handler that records a stored boolean preference, clientInstalled5, as true
 * whichever button or dialog triggered it.
 */
package com.tallalio;

import android.content.DialogInterface;

final class ClientInstalledClickListener implements DialogInterface.OnClickListener
{
	final HotspotSettings hotspotSettings;


	ClientInstalledClickListener(HotspotSettings settings)
	{
		this.hotspotSettings = settings;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		TallalioUtils.putBooleanPref("clientInstalled5", true, false);
	}
}
