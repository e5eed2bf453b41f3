/*
 * Toggles full screen on the settings window: setFlags, with the same flag as its mask, turns
 * FLAG_FULLSCREEN on, and clearFlags turns it off.
 */
package com.tallalio;

import android.view.WindowManager;

final class SetKeepScreenOnRunnable implements Runnable {
    final boolean fullScreen;
    final HotspotSettings settings;

    SetKeepScreenOnRunnable(HotspotSettings settings, boolean fullScreen) {
        this.settings = settings;
        this.fullScreen = fullScreen;
    }

    @Override
    public final void run() {
        if (fullScreen)
            settings.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            settings.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
