/*
 * Reacts to a VPN status string while a start is in progress. Cancel and error statuses end the
 * start with a message. VPN_PREPARE_OK sets up the VPN. VPN_READY turns on the AP or asks the user
 * to do it.
 */
package com.tallalio;

final class VpnStatusRunnable implements Runnable {
    final HotspotController controller;
    final String status;

    VpnStatusRunnable(HotspotController controller, String status) {
        this.controller = controller;
        this.status = status;
    }

    @Override
    public final void run() {
        // Statuses that arrive after the start is over are ignored, as is any unknown status;
        // VPN_ERROR ends with "hideErr" and ABORTED with an abort message.
        if (HotspotController.busy) {
            if (status.equals("VPN_PREPARE_CANCELED")) {
                String msg = "VPN Canceled. ";
                // When a touch was flagged as obscured, the message adds a hint about
                // screen-dimming apps.
                if (HotspotSettings.m_obscured)
                    msg = msg + "If you are unable to select the checkbox that says \"I trust this application\" , please check your phone for an app that currently dimms the phone screen (reduce brightness), and turn it off.";
                controller.finishStart(msg);
            } else 
            if (status.equals("VPN_PREPARE_OK")) {
                // A non-empty result from prepareVpn is the failure text; an empty result leaves
                // the start waiting for the next status.
                String error = VpnHelper.prepareVpn();
                if (error.length() > 0)
                    controller.finishStart(error);
            } else 
            if (status.equals("VPN_READY")) {
                // Without manualToggle, the AP is enabled here and polling is scheduled; with it,
                // the extra-step dialog is posted to the settings activity's handler instead.
                if (!HotspotController.manualToggle) {
                    String error = HotspotController.enableWifiAp();
                    if (error.length() > 0)
                        controller.finishStart(error);
                    else
                        controller.scheduleWifiRetry();
                } else {
                    TallalioUtils.settingsActivity.m_handler.post(new ShowHotspotStepDialog(controller));
                }
            } else 
            if (status.equals("VPN_ERROR"))
                controller.finishStart("hideErr");
            else
            if (status.equals("ABORTED"))
                controller.finishStart("start up aborted");
        }
    }
}
