/*
 * Handles the broadcasts that WifiReceiverRegistrar registers. Wi-Fi leaving the enabled state
 * shows an alert and stops the hotspot, and a CONNECTED network state calls
 * HotspotController.disconnectWifiClients. The AP state action stops the hotspot when
 * getWifiApState returns 11. The action is matched in that order, and the first match returns.
 */
package com.tallalio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

final class WifiStateReceiver extends BroadcastReceiver {
    final MyService service;

    WifiStateReceiver(MyService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            // A missing extra defaults to WIFI_STATE_ENABLED, so only an explicit non-enabled
            // state stops the hotspot.
            if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED) != WifiManager.WIFI_STATE_ENABLED) {
                TallalioUtils.showAlertDialog("WiFi is turned off on your phone. This has caused Tetherly to stop. \n\nIf you haven't turned off WiFi then it could be caused by a Task Manager or Battery Conservation software running in the background.");
                ServerThread.stopHotspot();
                return;
            }
            return;
        }
        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // A missing network info extra, or any state other than CONNECTED, is ignored.
            if ((networkInfo != null) && (networkInfo.getState() == NetworkInfo.State.CONNECTED)) {
                HotspotController.disconnectWifiClients();
                return;
            }
            return;
        }
        // For the AP action, the state is read from HotspotController rather than from the intent,
        // and any other value is ignored.
        if ((intent.getAction().equals(HotspotController.wifiStateAction)) && (HotspotController.getWifiApState() == 11)) {
            ServerThread.stopHotspot();
            return;
        }
    }
}
