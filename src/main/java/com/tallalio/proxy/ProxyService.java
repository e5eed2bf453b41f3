/*
 * Android service that runs the proxy while started. onStartCommand picks the user agent, looks up
 * the hotspot address, starts a ProxyServerThread and registers StopServiceReceiver for the Wi-Fi
 * state action. onDestroy unregisters the receiver and stops the thread. START_STICKY asks the
 * system to recreate the service if it is killed.
 */
package com.tallalio.proxy;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.talratec.NetUtils;
import com.tallalio.TallalioUtils;
import com.tallalio.HotspotController;
import com.tallalio.MyService;

public class ProxyService extends Service
{
	public static ProxyService instance = null;
	private ProxyServerThread proxyThread = null;
	private StopServiceReceiver stopReceiver = new StopServiceReceiver(this);

	private void toggleProxy(boolean enabled)
	{
		if (enabled)
		{
			// Preference value 2 selects NetUtils.userAgent for rewritten requests; any other
			// value uses a fixed generic string.
			if (TallalioUtils.getStringPref("pref_need_hide_hotspot", false).equals("2"))
				ProxyServerThread.userAgent = NetUtils.userAgent;
			else
				ProxyServerThread.userAgent = "Mozilla/5.0 (en-US)";
			ProxyServerThread.hotspotAddress = HotspotController.findHotspotIp();
			this.proxyThread = new ProxyServerThread();
			this.proxyThread.start();
			setStopReceiverEnabled(true);
			TallalioUtils.setPrefSummary(3, MyService.getModeText(3, "on"));
		}else
		{
			setStopReceiverEnabled(false);
			if (this.proxyThread != null)
			{
				this.proxyThread.stopServer();
				this.proxyThread = null;
			}
		}
	}

	private void setStopReceiverEnabled(boolean enabled)
	{
		if (enabled)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(HotspotController.wifiStateAction);
			registerReceiver(this.stopReceiver, filter);
		} else
		{
			unregisterReceiver(this.stopReceiver);
			this.stopReceiver = null;
		}
	}

	public IBinder onBind(Intent intent)
	{
		return null;
	}

	public void onDestroy()
	{
		toggleProxy(false);
		instance = null;
	}

	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// instance is what StopServiceReceiver checks before stopping the service.
		instance = this;
		toggleProxy(true);
		return START_STICKY;
	}
}
