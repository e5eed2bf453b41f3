/*
 * On every touch, records in the static m_obscured whether Android flagged the window as obscured
 * by another window; returning false lets the view handle the touch as usual.
 */
package com.tallalio;

import android.view.MotionEvent;
import android.view.View;

final class ObscuredTouchListener implements View.OnTouchListener {
    final HotspotSettings settings;

    ObscuredTouchListener(HotspotSettings settings) {
        this.settings = settings;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0)
            HotspotSettings.m_obscured = true;
        else
            HotspotSettings.m_obscured = false;
        return false;
    }
}
