package com.tallalio;

final class VpnStatusRunnable implements Runnable {
    final HotspotController service;
    final String status;

    VpnStatusRunnable(HotspotController service, String s) {
        this.service = service;
        status = s;
    }

    @Override
    public final void run() {
        if (HotspotController.busy) {
            if (status.equals("VPN_PREPARE_CANCELED")) {
                String msg = "VPN Canceled. ";
                if (HotspotSettings.m_obscured)
                    msg = (new StringBuilder()).append(msg).append("If you are unable to select the checkbox that says \"I trust this application\" , please check your phone for an app that currently dimms the phone screen (reduce brightness), and turn it off.").toString();
                service.finishStart(msg);
            } else 
            if (status.equals("VPN_PREPARE_OK")) {
                String s = VpnHelper.prepareVpn();
                if (s.length() > 0)
                    service.finishStart(s);
            } else 
            if (status.equals("VPN_READY")) {
                if (!HotspotController.manualToggle) {
                    String s1 = HotspotController.enableWifiAp();
                    if (s1.length() > 0)
                        service.finishStart(s1);
                    else
                        service.scheduleWifiRetry();
                } else {
                    TallalioUtils.settingsActivity.m_handler.post(new ShowHotspotStepDialog(service));
                }
            } else 
            if (status.equals("VPN_ERROR"))
                service.finishStart("hideErr");
            else
            if (status.equals("ABORTED"))
                service.finishStart("start up aborted");
        }
    }
}
