/*
 * Shows a custom alert on the settings screen with the given message and an OK button.
 */
package com.tallalio;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

final class ShowAlertRunnable implements Runnable {
    final String message;
    final HotspotSettings settings;
    final String title;

    ShowAlertRunnable(HotspotSettings settings, String message, String title) {
        this.settings = settings;
        this.message = message;
        this.title = title;
    }

    @Override
    public final void run() {
        // Inflates the alert layout by looked-up resource id; the layout must contain txtMessage
        // here and chkNotShowAgain for the OK handler.
        View view = settings.getLayoutInflater().inflate(TallalioUtils.getResourceId("R.layout.alert"), null);
        ((TextView) view.findViewById(TallalioUtils.getResourceId("R.id.txtMessage"))).setText(message);
        AlertDialog.Builder builder = new AlertDialog.Builder(settings);
        builder.setView(view);
        // The title is not set on the dialog; it serves only as the preference key the OK handler
        // writes.
        builder.setPositiveButton("Ok", new NotShowAgainClickListener(this, view)).show();
    }
}
