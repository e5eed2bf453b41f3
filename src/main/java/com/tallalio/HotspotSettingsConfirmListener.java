/*
 * Dialog click listener that ignores which button was pressed and calls
 * HotspotController.openWirelessSettings on every click.
 */
package com.tallalio;

import android.content.DialogInterface;

final class HotspotSettingsConfirmListener implements DialogInterface.OnClickListener {
    final HotspotSettings settings;

    HotspotSettingsConfirmListener(HotspotSettings settings) {
        this.settings = settings;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        HotspotController.openWirelessSettings();
    }
}
