/*
 * Runs on its own thread to find the hotspot IP, convert it to text and show it in an alert.
 */
package com.tallalio;

final class HashLookupThread extends Thread {
    final HotspotSettings settings;

    HashLookupThread(HotspotSettings settings) {
        this.settings = settings;
    }

    @Override
    public final void run() {
        TallalioUtils.showAlertDialog(TallalioUtils.ipToString(HotspotController.findHotspotIp()));
    }
}
