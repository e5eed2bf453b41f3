/*
 * Updates the speed label: a speed of zero hides it, and any other value shows it, for example as
 * "Peak Speed: 512 kbps".
 */
package com.tallalio;

import android.view.View;

final class ShowSpeedRunnable implements Runnable {
    final HotspotSettings settings;
    final int speed;

    ShowSpeedRunnable(HotspotSettings settings, int speed) {
        this.settings = settings;
        this.speed = speed;
    }

    @Override
    public final void run() {
        if (speed == 0)
            settings.m_txtSpeed.setVisibility(View.GONE);
        else {
            settings.m_txtSpeed.setText("Peak Speed: " + speed + " kbps");
            settings.m_txtSpeed.setVisibility(View.VISIBLE);
        }
    }
}
