/*
 * Shows a plain OK-only alert with the given text on the register activity; as a Runnable it can
 * be posted to the UI thread.
 */
package com.tallalio;

import android.app.AlertDialog;

final class ShowMessageRunnable implements Runnable {
    final RegisterActivity activity;
    final String message;

    ShowMessageRunnable(RegisterActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        (new AlertDialog.Builder(activity)).setMessage(message).setPositiveButton("OK", null).show();
    }
}
