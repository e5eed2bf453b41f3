/*
 * Handles the Purchase button of the usage-limit dialog: it opens the purchase URL from the
 * settings screen and clears notification 18345.
 */
package com.tallalio;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class PurchaseClickListener implements DialogInterface.OnClickListener {
    final UsageLimitDialogRunnable parent;

    PurchaseClickListener(UsageLimitDialogRunnable parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ServerThread.getPurchaseUrl()));
        // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET keeps the opened page from being restored when the
        // app's task is reset from the launcher.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        parent.settings.startActivity(intent);
        ((NotificationManager) parent.settings.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(18345);
    }
}
