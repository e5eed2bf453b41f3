/*
 * Dialog button handler that opens a fixed web address through ACTION_VIEW, started from the
 * settings object, whichever button was pressed.
 */
package com.tallalio;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OpenWebsiteClickListener implements DialogInterface.OnClickListener
{
	final HotspotSettings hotspotSettings;


	OpenWebsiteClickListener(HotspotSettings settings)
	{
		this.hotspotSettings = settings;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		this.hotspotSettings.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/a")));
	}
}
