package com.tallalio;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class PurchaseClickListener implements DialogInterface.OnClickListener {
    final UsageLimitDialogRunnable parent;

    PurchaseClickListener(UsageLimitDialogRunnable usagelimitdialogrunnable) {
        parent = usagelimitdialogrunnable;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        Uri uri = Uri.parse(ServerThread.getPurchaseUrl());
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        intent.setFlags(0x80000);
        parent.settings.startActivity(intent);
        NotificationManager notificationmanager = (NotificationManager)parent.settings.getSystemService("notification");
        notificationmanager.cancel(18345);
    }
}
