/*
 * Handles the Cancel button of the usage-limit dialog by removing the app notification with id
 * 18345, the same id the purchase button clears.
 */
package com.tallalio;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

final class DismissNotificationListener implements DialogInterface.OnClickListener {
    final UsageLimitDialogRunnable parent;

    DismissNotificationListener(UsageLimitDialogRunnable parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ((NotificationManager) parent.settings.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(18345);
    }
}
