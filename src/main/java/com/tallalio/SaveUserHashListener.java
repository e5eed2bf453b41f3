/*
 * When the user confirms, saves the code typed into the dialog's text box as the
 * pref_user_hash_code preference.
 */
package com.tallalio;

import android.content.DialogInterface;
import android.widget.EditText;

final class SaveUserHashListener implements DialogInterface.OnClickListener {
    final EditText input;
    final HotspotSettings settings;

    SaveUserHashListener(HotspotSettings settings, EditText input) {
        this.settings = settings;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Trims the input, upper-cases it and turns each '&' into '_'; for example " ab&c "
        // becomes "AB_C".
        String hash = input.getText().toString().trim().toUpperCase().replace('&', '_');
        TallalioUtils.putStringPref("pref_user_hash_code", hash, false);
    }
}
