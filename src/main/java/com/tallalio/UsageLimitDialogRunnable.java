/*
 * Shows the usage-limit dialog titled with the app label. Purchase opens the purchase URL and
 * Cancel only clears the notification; both remove notification 18345.
 */
package com.tallalio;

import android.app.AlertDialog;

final class UsageLimitDialogRunnable implements Runnable {
    final HotspotSettings settings;

    UsageLimitDialogRunnable(HotspotSettings settings) {
        this.settings = settings;
    }

    @Override
    public final void run() {
        AlertDialog.Builder builder = (new AlertDialog.Builder(TallalioUtils.settingsActivity)).setMessage("Usage limit reached in free mode. Please unlock the full version or restart free mode.").setTitle(TallalioUtils.appLabel + " has turned off");
        builder.setPositiveButton("Purchase Full Version", new PurchaseClickListener(this));
        builder.setNegativeButton("Cancel", new DismissNotificationListener(this));
        builder.show();
    }
}
