package com.tallalio;

final class SetKeepScreenOnRunnable implements Runnable {
    final boolean keepOn;
    final HotspotSettings settings;

    SetKeepScreenOnRunnable(HotspotSettings hotspotsettings, boolean flag) {
        settings = hotspotsettings;
        keepOn = flag;
    }

    @Override
    public final void run() {
        if (keepOn)
            settings.getWindow().setFlags(1024, 1024);
        else
            settings.getWindow().clearFlags(1024);
    }
}
