package com.tallalio;

import android.app.AlertDialog;

final class UsageLimitDialogRunnable implements Runnable {
    final HotspotSettings settings;

    UsageLimitDialogRunnable(HotspotSettings hotspotsettings) {
        settings = hotspotsettings;
    }

    @Override
    public final void run() {
        AlertDialog.Builder builder = (new AlertDialog.Builder(TallalioUtils.settingsActivity)).setMessage("Usage limit reached in free mode. Please unlock the full version or restart free mode.").setTitle((new StringBuilder()).append(TallalioUtils.appLabel).append(" has turned off").toString());
        PurchaseClickListener purchaseclicklistener = new PurchaseClickListener(this);
        builder.setPositiveButton("Purchase Full Version", purchaseclicklistener);
        DismissNotificationListener dismissnotificationlistener = new DismissNotificationListener(this);
        builder.setNegativeButton("Cancel", dismissnotificationlistener);
        builder.show();
    }
}
