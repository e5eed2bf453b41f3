package com.tallalio;

import android.widget.TextView;

final class ShowSpeedRunnable implements Runnable {
    final HotspotSettings settings;
    final int speed;

    ShowSpeedRunnable(HotspotSettings hotspotsettings, int i) {
        settings = hotspotsettings;
        speed = i;
    }

    @Override
    public final void run() {
        if (speed == 0)
            settings.m_txtSpeed.setVisibility(8);
        else {
            TextView textview = settings.m_txtSpeed;
            StringBuilder stringbuilder = (new StringBuilder("Peak Speed: ")).append(speed);
            String s = stringbuilder.append(" kbps").toString();
            textview.setText(s);
            settings.m_txtSpeed.setVisibility(0);
        }
    }
}
