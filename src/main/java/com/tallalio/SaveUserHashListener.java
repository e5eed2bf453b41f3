package com.tallalio;

import android.content.DialogInterface;
import android.widget.EditText;

final class SaveUserHashListener implements DialogInterface.OnClickListener {
    final EditText input;
    final HotspotSettings settings;

    SaveUserHashListener(HotspotSettings hotspotsettings, EditText edittext) {
        settings = hotspotsettings;
        input = edittext;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        String s = input.getText().toString().trim().toUpperCase().replace('&', '_');
        TallalioUtils.putStringPref("pref_user_hash_code", s, false);
    }
}
