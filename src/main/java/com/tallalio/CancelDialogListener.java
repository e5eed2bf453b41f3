/*
 * Cancels the clicked dialog, so its cancel handling runs as with Android's dialog cancel, rather
 * than a plain dismiss.
 */
package com.tallalio;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {
    final HotspotSettings settings;

    CancelDialogListener(HotspotSettings settings) {
        this.settings = settings;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
