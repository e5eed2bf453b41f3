/*
 * Polls the Wi-Fi access-point state once per run while a start sequence is active. When the AP
 * reports up, it advances to the controller's pending step. Otherwise it retries every second up
 * to a limit, then fails the start.
 */
package com.tallalio;

import android.net.wifi.WifiConfiguration;
import android.widget.Toast;

final class ApPollRunnable implements Runnable {
    final HotspotController controller;

    ApPollRunnable(HotspotController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        // Does nothing once the start sequence is no longer busy or has no pending step, so a post
        // that arrives after finish or abort just ends.
        if (HotspotController.busy && controller.currentStep != null) {
            // Only state 13 counts as the AP being up here; it sets hotspotRunning and moves the
            // sequence on, while any other value means not ready yet.
            if (HotspotController.getWifiApState() == 13) {
                if (HotspotController.redirectTo.length() > 0) {
                    // When a redirect target is set, the VPN is stopped five seconds after the AP
                    // comes up.
                    controller.handler.postDelayed(new StopVpnRunnable(this), 5000L);
                }
                HotspotController.hotspotRunning = true;
                HotspotController.flushDnsCache();
                if (!HotspotController.manualMode) {
                    WifiConfiguration config = HotspotController.getWifiApConfig();
                    if (config != null && config.SSID != null && config.preSharedKey != null) {
                        String ssid = TallalioUtils.getStringPref("pref_hotspot_ssid", true);
                        String password = TallalioUtils.getStringPref("pref_hotspot_password", true);
                        // If the system AP name or key differs from the stored prefs, the prefs
                        // are overwritten with the system values and the user is told with a long
                        // toast.
                        if (!ssid.equals(config.SSID) || !password.equals(config.preSharedKey)) {
                            TallalioUtils.putStringPref("pref_hotspot_ssid", config.SSID, true);
                            TallalioUtils.putStringPref("pref_hotspot_password", config.preSharedKey, true);
                            Toast.makeText(TallalioUtils.getContext(), "TallaLio Hotspot Activated with name and password changed to " + config.SSID + " and " + config.preSharedKey, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                // Resumes the sequence with the step and delay saved in currentStep.
                controller.scheduleStep(controller.currentStep.step, controller.currentStep.delay);
            } else
            if (controller.retryCount >= 25) {
                if (HotspotController.failStartMsg.length() > 0)
                    controller.finishStart(HotspotController.failStartMsg);
                else
                    controller.finishStart("Fail to start WiFi mode, please try again.");
            } else {
                // Counts the attempt and reposts the controller's stepTask in one second.
                controller.retryCount++;
                controller.handler.postDelayed(controller.stepTask, 1000L);
            }
        }
    }
}
