package com.tallalio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

/**
 * Stops the hotspot when Wi-Fi goes off or the hotspot state is reported as 11, and drops Wi-Fi
 * clients once the station connects.
 */
final class WifiStateReceiver extends BroadcastReceiver {
    final MyService service;

    private WifiStateReceiver(MyService service) {
        this.service = service;
    }

    WifiStateReceiver(MyService service, byte marker) {
        this(service);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.net.wifi.WIFI_STATE_CHANGED")) {
            // 3 is WIFI_STATE_ENABLED, and a missing extra defaults to it, so only an explicit
            // non-enabled state stops the hotspot.
            if (intent.getIntExtra("wifi_state", 3) != 3) {
                TallalioUtils.showAlertDialog("WiFi is turned off on your phone. This has caused Tetherly to stop. \n\nIf you haven't turned off WiFi then it could be caused by a Task Manager or Battery Conservation software running in the background.");
                ServerThread.stopHotspot();
                return;
            }
            return;
        }
        if (intent.getAction().equals("android.net.wifi.STATE_CHANGE")) {
            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
            // A connected station link triggers the client disconnect, while other states and a
            // missing extra are ignored.
            if ((networkInfo != null) && (networkInfo.getState() == NetworkInfo.State.CONNECTED)) {
                HotspotController.disconnectWifiClients();
                return;
            }
            return;
        }
        if ((intent.getAction().equals(HotspotController.wifiStateAction)) && (HotspotController.getWifiApState() == 11)) {
            ServerThread.stopHotspot();
            return;
        }
    }
}
