package com.tallalio;

import android.content.DialogInterface;
import android.content.Intent;

final class OpenWirelessSettingsListener implements DialogInterface.OnClickListener {
    final ConfigureHotspotClickListener parent;

    OpenWirelessSettingsListener(ConfigureHotspotClickListener confighotspotclicklistener) {
        parent = confighotspotclicklistener;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        try {
            Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
            TallalioUtils.settingsActivity.startActivity(intent);
        }
        catch (Exception exception) {
            try {
                Intent intent1 = new Intent();
                StringBuilder stringbuilder = new StringBuilder();
                String s = stringbuilder.append("com.android.settings").append(".WirelessSettingsActivity").toString();
                intent1.setClassName("com.android.settings", s);
                TallalioUtils.settingsActivity.startActivity(intent1);
            }
            catch (Exception exception2) { }
        }
    }
}
