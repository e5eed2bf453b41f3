/*
 * Runnable that asks Android whether VPN consent is still needed for the settings activity and
 * routes the answer to the settings object.
 */
package com.tallalio;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;

final class VpnPrepareTask implements Runnable
{
	final HotspotSettings hotspotSettings;


	VpnPrepareTask(HotspotSettings settings)
	{
		this.hotspotSettings = settings;
	}

	public final void run()
	{
		Intent intent = VpnService.prepare(TallalioUtils.settingsActivity);
		// VpnService.prepare returns null when consent already exists, so a RESULT_OK for request
		// 888 is passed straight to onActivityResult, the same path a user approval takes.
		if (intent != null)
			this.hotspotSettings.startActivityForResult(intent, 888);
		else
			this.hotspotSettings.onActivityResult(888, Activity.RESULT_OK, null);
	}
}
