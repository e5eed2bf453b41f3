package com.tallalio;

import android.app.NotificationManager;
import android.content.DialogInterface;

final class DismissNotificationListener implements DialogInterface.OnClickListener {
    final UsageLimitDialogRunnable parent;

    DismissNotificationListener(UsageLimitDialogRunnable usagelimitdialogrunnable) {
        parent = usagelimitdialogrunnable;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        NotificationManager notificationmanager = (NotificationManager)parent.settings.getSystemService("notification");
        notificationmanager.cancel(18345);
    }
}
