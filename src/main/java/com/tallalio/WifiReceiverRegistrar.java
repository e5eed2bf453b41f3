package com.tallalio;

import android.content.IntentFilter;

/**
 * Adds or removes the Wi-Fi monitor receiver. The null check on the service's field makes repeated
 * calls idempotent.
 */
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
                this.service.hotspotMonitor = new WifiStateReceiver(this.service, (byte) 0);
                IntentFilter filter = new IntentFilter();
                // With the AP API, only the hotspot state action is watched. Otherwise, plain
                // Wi-Fi state and network-state changes are watched.
                if (HotspotController.useWifiApApi) {
                    filter.addAction(HotspotController.wifiStateAction);
                } else {
                    filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
                    filter.addAction("android.net.wifi.STATE_CHANGE");
                }
                this.service.registerReceiver(this.service.hotspotMonitor, filter);
            } else if ((!this.enable) && (this.service.hotspotMonitor != null)) {
                this.service.unregisterReceiver(this.service.hotspotMonitor);
                this.service.hotspotMonitor = null;
            }
        } catch (Exception e) {
        }
    }

}
