/*
 * Background thread whose only work is calling VpnHelper.prepareVpn, away from the thread that
 * starts it.
 */
package com.tallalio;

final class SettingsInitThread extends Thread
{
	final HotspotSettings hotspotSettings;

	SettingsInitThread(HotspotSettings settings)
	{
		this.hotspotSettings = settings;
	}

	public final void run()
	{
		VpnHelper.prepareVpn();
	}
}
