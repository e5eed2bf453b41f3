package com.tallalio;

import android.content.DialogInterface;
import android.os.Handler;

final class CancelStepListener implements DialogInterface.OnClickListener {
    final ShowHotspotStepDialog parent;

    CancelStepListener(ShowHotspotStepDialog showhotspotstepdialog) {
        parent = showhotspotstepdialog;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        Handler handler = parent.service.handler;
        AbortRunnable abortrunnable = new AbortRunnable(this);
        handler.post(abortrunnable);
    }
}
