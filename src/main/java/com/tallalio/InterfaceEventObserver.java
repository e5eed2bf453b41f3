/*
 * Receives network-management interface events and mirrors them into static state on
 * HotspotController. That state records whether the hotspot interface is up and when a mobile data
 * interface appeared. On removal, it also decides whether the server must stop the hotspot or
 * recheck NAT. Only interfaceAdded and interfaceRemoved act; the other callbacks are required by
 * the stub and do nothing.
 */
package com.tallalio;

import android.net.INetworkManagementEventObserver;
import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

final class InterfaceEventObserver extends INetworkManagementEventObserver.Stub {

	@Override
	public final void interfaceAdded(String interfaceName) {

		// While an access point is starting, the added interface name is appended to the
		// tetherable pattern string after a "__" separator; the separator check stops later names
		// from being appended.
		if (HotspotController.startingAccessPoint && !HotspotController.tetherableRegexes.contains("__"))
			HotspotController.tetherableRegexes += "__" + interfaceName;

		if (interfaceName.equals(HotspotController.tetherIface)) {
			// the AP interface also appears while plain Wi-Fi is on or turning on
			if (HotspotController.tetherIface.equals(HotspotController.apIface)
					&& (HotspotController.wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED
					|| HotspotController.wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING))
				return;

			// Set only when the tether interface appears outside the plain Wi-Fi case above.
			HotspotController.hotspotRunning = true;
		}

		// A name containing any mobile data prefix records when data came up, using uptime so
		// wall-clock changes do not affect it.
		if (interfaceName.contains(HotspotController.pppPrefix)
				|| interfaceName.contains(HotspotController.rmnetPrefix)
				|| interfaceName.contains(HotspotController.pdpPrefix))
			HotspotController.startUptime = SystemClock.uptimeMillis();
	}

	@Override
	public final void interfaceRemoved(String interfaceName) {

		// Removal of the tether interface ends the hotspot; removal of the upstream interface,
		// while a live server has NAT on, schedules a NAT recheck instead.
		if (interfaceName.equals(HotspotController.tetherIface)) {
			// If the hotspot was running and no stop is already in progress, the server's stop
			// path runs so its state matches the lost interface.
			if (HotspotController.hotspotRunning && !HotspotController.stopping
					&& ServerThread.instance != null)
				ServerThread.stopHotspot();

			HotspotController.hotspotRunning = false;
		}
		else if (interfaceName.equals(HotspotController.upstreamIface)
				&& ServerThread.instance != null
				&& ServerThread.instance.controller.natEnabled)
			ServerThread.instance.controller.scheduleNatCheck();

		// Zero means no mobile data start time is recorded.
		if (interfaceName.contains(HotspotController.pppPrefix)
				|| interfaceName.contains(HotspotController.rmnetPrefix)
				|| interfaceName.contains(HotspotController.pdpPrefix))
			HotspotController.startUptime = 0;
	}

	@Override
	public final void limitReached(String limitName, String iface) {
	}

	@Override
	public final void interfaceLinkStateChanged(String iface, boolean status) {
	}

	@Override
	public final void interfaceStatusChanged(String iface, boolean status) {
	}

	@Override
	public final void routeRemoved(RouteInfo route) {
	}

	@Override
	public final void routeUpdated(RouteInfo route) {
	}

	@Override
	public final void addressUpdated(String iface, LinkAddress address) {
	}

	@Override
	public final void addressRemoved(String iface, LinkAddress address) {
	}

	@Override
	public final void interfaceClassDataActivityChanged(int transportType, boolean active, long tsNanos, int uid) {
	}

	@Override
	public final void interfaceDnsServerInfo(String iface, long lifetime, String[] servers) {
	}
}
