/*
 * Broadcast receiver registered by ProxyService. It stops that service when the Wi-Fi state action
 * arrives, HotspotController.getWifiApState returns 11 and ProxyService.instance is set.
 */
package com.tallalio.proxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tallalio.HotspotController;

final class StopServiceReceiver extends BroadcastReceiver
{
	final ProxyService service;


	StopServiceReceiver(ProxyService proxyService)
	{
		this.service = proxyService;
	}

	public final void onReceive(Context context, Intent intent)
	{
		if ((intent.getAction().equals(HotspotController.wifiStateAction)) && (HotspotController.getWifiApState() == 11) &&
				(ProxyService.instance != null))
			this.service.stopSelf();
	}
}
