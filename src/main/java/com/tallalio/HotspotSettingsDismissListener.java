/*
 * Dialog click listener whose onClick does nothing, leaving any closing to the dialog itself.
 */
package com.tallalio;

import android.content.DialogInterface;

final class HotspotSettingsDismissListener implements DialogInterface.OnClickListener {
    final HotspotSettings settings;

    HotspotSettingsDismissListener(HotspotSettings settings) {
        this.settings = settings;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {}
}
