/*
 * Runnable that registers or unregisters the service's WifiStateReceiver and keeps hotspotMonitor
 * as the one registered instance. The null checks make a second enable or a second disable a
 * no-op, so callers can post it without tracking state.
 */
package com.tallalio;

import android.content.IntentFilter;
import android.net.wifi.WifiManager;

final class WifiReceiverRegistrar implements Runnable {
    final MyService service;
    final boolean enable;

    WifiReceiverRegistrar(MyService service, boolean enable) {
        this.service = service;
        this.enable = enable;
    }

    @Override
    public final void run() {
        try {
            if ((this.enable) && (this.service.hotspotMonitor == null)) {
                this.service.hotspotMonitor = new WifiStateReceiver(this.service);
                IntentFilter filter = new IntentFilter();
                // With the Wi-Fi AP API the receiver listens only for the AP state action.
                // Otherwise it listens for Wi-Fi state and network state changes.
                if (HotspotController.useWifiApApi) {
                    filter.addAction(HotspotController.wifiStateAction);
                } else {
                    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                }
                this.service.registerReceiver(this.service.hotspotMonitor, filter);
            } else if ((!this.enable) && (this.service.hotspotMonitor != null)) {
                this.service.unregisterReceiver(this.service.hotspotMonitor);
                // Cleared after unregistering, so a later enable registers a fresh receiver.
                this.service.hotspotMonitor = null;
            }
        } catch (Exception e) {
        }
    }

}
