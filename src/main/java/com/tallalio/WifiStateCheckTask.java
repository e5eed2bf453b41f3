/*
 * Scheduled check between steps of the controller's start or stop sequence. For either Wi-Fi-on
 * step it waits two more seconds for Wi-Fi, failing the start or finishing the stop if Wi-Fi is
 * still off. Otherwise it advances the active index and runs the next step.
 */
package com.tallalio;

import android.net.wifi.WifiManager;

final class WifiStateCheckTask implements Runnable {
	final HotspotController hotspot;
	final char step;

	WifiStateCheckTask(HotspotController hotspot, char step) {
		this.hotspot = hotspot;
		this.step = step;
	}

	@Override
	public final void run() {
		if (hotspot.currentStep != null) {
			if ((this.step == hotspot.stepWifiOn || this.step == hotspot.stepWifiOnAlt)
					&& HotspotController.wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
				// give Wi-Fi 2 more seconds
				try {
					Thread.sleep(2000);
				} catch (Exception e) {
				}

				if (HotspotController.wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
					if (this.step == hotspot.stepWifiOn) {
						hotspot.finishStart("Fail to turn on Wifi");
						return;
					} else {
						hotspot.finishStop();
						return;
					}
				}
			}
			// A stopIndex of -1 means a start is in progress rather than a stop.
			if (hotspot.stopIndex == -1)
				++hotspot.startIndex;
			else
				++hotspot.stopIndex;

			hotspot.runNextStep();
		}
	}
}
