/*
 * Asks the user to turn on the system hotspot by hand. "Go to Settings" opens the settings and
 * restarts the retry wait, and Cancel aborts the start sequence.
 */
package com.tallalio;

import android.app.AlertDialog;

final class ShowHotspotStepDialog implements Runnable {
    final HotspotController controller;

    ShowHotspotStepDialog(HotspotController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        (new AlertDialog.Builder(TallalioUtils.settingsActivity)).setMessage("Almost there...an extra step is needed on this phone. Please select \"Go to Settings\" below and turn on \"Mobile Hotspot\" within 30 seconds. \n\nIf it shows a \"Call to Subscribe\" message, just Cancel/Decline and try turning on again.").setPositiveButton("Go to Settings", new GoToSettingsListener(this)).setNegativeButton("Cancel", new CancelStepListener(this)).show();
    }
}
