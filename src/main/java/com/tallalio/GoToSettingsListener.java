/*
 * On "Go to Settings" in the extra-step dialog, opens the wireless settings and then has the
 * controller schedule its Wi-Fi retry so the start continues.
 */
package com.tallalio;

import android.content.DialogInterface;

final class GoToSettingsListener implements DialogInterface.OnClickListener {
    final ShowHotspotStepDialog parent;

    GoToSettingsListener(ShowHotspotStepDialog parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        HotspotController.openWirelessSettings();
        parent.controller.scheduleWifiRetry();
    }
}
