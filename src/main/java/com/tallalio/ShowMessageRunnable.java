package com.tallalio;

import android.app.AlertDialog;

final class ShowMessageRunnable implements Runnable {
    final RegisterActivity activity;
    final String message;

    ShowMessageRunnable(RegisterActivity registeractivity, String s) {
        activity = registeractivity;
        message = s;
    }

    @Override
    public final void run() {
        (new AlertDialog.Builder(activity)).setMessage(message).setPositiveButton("OK", null).show();
    }
}
