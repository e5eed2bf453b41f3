package com.tallalio;

final class HashLookupThread extends Thread {
    final HotspotSettings settings;

    HashLookupThread(HotspotSettings hotspotsettings) {
        settings = hotspotsettings;
    }

    @Override
    public final void run() {
        TallalioUtils.showAlertDialog(TallalioUtils.ipToString(HotspotController.findHotspotIp()));
    }
}
