/*
 * Handles Cancel in the extra hotspot step dialog by posting an AbortRunnable to the controller's
 * handler, which ends the start as aborted.
 */
package com.tallalio;

import android.content.DialogInterface;

final class CancelStepListener implements DialogInterface.OnClickListener {
    final ShowHotspotStepDialog parent;

    CancelStepListener(ShowHotspotStepDialog parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        parent.controller.handler.post(new AbortRunnable(this));
    }
}
