package com.tallalio;

import android.view.MotionEvent;
import android.view.View;

final class ObscuredTouchListener implements View.OnTouchListener {
    final HotspotSettings settings;

    ObscuredTouchListener(HotspotSettings hotspotsettings) {
        settings = hotspotsettings;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent) {
        if ((motionevent.getFlags() & 1) != 0)
            HotspotSettings.m_obscured = true;
        else
            HotspotSettings.m_obscured = false;
        return false;
    }
}
