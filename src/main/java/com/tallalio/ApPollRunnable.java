package com.tallalio;

import android.net.wifi.WifiConfiguration;
import android.os.Handler;
import android.widget.Toast;

final class ApPollRunnable implements Runnable {
    final HotspotController service;

    ApPollRunnable(HotspotController service1) {
        service = service1;
    }

    @Override
    public final void run() {
        if (HotspotController.busy && service.currentStep != null) {
            Integer apState = HotspotController.getWifiApState();
            if (apState.intValue() == 13) {
                if (HotspotController.redirectTo.length() > 0) {
                    Handler handler = service.handler;
                    StopVpnRunnable stopvpnrunnable = new StopVpnRunnable(this);
                    handler.postDelayed(stopvpnrunnable, 5000L);
                }
                HotspotController.hotspotRunning = true;
                HotspotController.flushGrumpyDns();
                if (!HotspotController.manualMode) {
                    WifiConfiguration wificonfiguration = HotspotController.getWifiApConfig();
                    if (wificonfiguration != null && wificonfiguration.SSID != null && wificonfiguration.preSharedKey != null) {
                        String s = TallalioUtils.getStringPref("pref_hotspot_ssid", true);
                        String s1 = TallalioUtils.getStringPref("pref_hotspot_password", true);
                        if (!s.equals(wificonfiguration.SSID) || !s1.equals(wificonfiguration.preSharedKey)) {
                            TallalioUtils.putStringPref("pref_hotspot_ssid", wificonfiguration.SSID, true);
                            TallalioUtils.putStringPref("pref_hotspot_password", wificonfiguration.preSharedKey, true);
                            Toast toast = Toast.makeText(TallalioUtils.getContext(), (new StringBuilder("TallaLio Hotspot Activated with name and password changed to ")).append(wificonfiguration.SSID).append(" and ").append(wificonfiguration.preSharedKey).toString(), 1);
                            toast.show();
                        }
                    }
                }
                service.scheduleStep(service.currentStep.step, service.currentStep.retries);
            } else
            if (service.retryCount >= 25) {
                if (HotspotController.failStartMsg.length() > 0)
                    service.finishStart(HotspotController.failStartMsg);
                else
                    service.finishStart("Fail to start WiFi mode, please try again.");
            } else {
                service.retryCount = 1 + service.retryCount;
                Handler handler1 = service.handler;
                Runnable runnable = service.delayedTask;
                handler1.postDelayed(runnable, 1000L);
            }
        }
    }
}
