package com.tallalio;

import android.content.DialogInterface;

final class GoToSettingsListener implements DialogInterface.OnClickListener {
    final ShowHotspotStepDialog parent;

    GoToSettingsListener(ShowHotspotStepDialog showhotspotstepdialog) {
        parent = showhotspotstepdialog;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        HotspotController.openWirelessSettings();
        parent.service.scheduleWifiRetry();
    }
}
