/*
 * Checks the email and serial fields on the register screen and shows the first problem found. If
 * both pass, it starts background verification behind a progress dialog.
 */
package com.tallalio;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;

final class VerifySerialClickListener implements View.OnClickListener {
    final RegisterActivity activity;

    VerifySerialClickListener(RegisterActivity registeractivity) {
        activity = registeractivity;
    }

    @Override
    public final void onClick(View view) {
        EditText edittext = (EditText)activity.findViewById(TallalioUtils.getResourceId("R.id.txtEmail"));
        EditText edittext1 = (EditText)activity.findViewById(TallalioUtils.getResourceId("R.id.txtSerial"));
        // Both inputs are trimmed and upper-cased, so the email reaches the server in capitals.
        String s = edittext.getText().toString().trim().toUpperCase();
        String s1 = edittext1.getText().toString().trim().toUpperCase();
        // The checks run in order: empty email, email quotes, a serial that is not exactly four
        // characters, then letters and digits only; "AB1-" fails only the last check.
        if (s.length() == 0)
            activity.showMessage("Please enter your email address used for the purchase.");
        else
        if (s.contains("'") || s.contains("\""))
            activity.showMessage("Invalid email address.");
        else
        if (s1.length() != 4)
            activity.showMessage("Please enter ONLY the last 4 characters of your PdaNet serial code.");
        else
        if (!s1.matches("^[a-zA-Z0-9]*$"))
            activity.showMessage("Invalid character detected in your serial code. Please make sure there is no typo.");
        else {
            // The dialog is stored on the activity so the worker thread can dismiss it when done.
            activity.progressDialog = ProgressDialog.show(activity, "", "Verifying serial code...");
            (new SerialVerifyThread(this, s, s1)).start();
        }
    }
}
