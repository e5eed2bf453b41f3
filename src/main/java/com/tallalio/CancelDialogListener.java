package com.tallalio;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {
    final HotspotSettings settings;

    CancelDialogListener(HotspotSettings hotspotsettings) {
        settings = hotspotsettings;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.cancel();
    }
}
