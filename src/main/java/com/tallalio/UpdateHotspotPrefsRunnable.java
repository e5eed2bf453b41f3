package com.tallalio;

import android.net.wifi.WifiConfiguration;
import android.preference.Preference;

final class UpdateHotspotPrefsRunnable implements Runnable {
    final HotspotSettings settings;

    UpdateHotspotPrefsRunnable(HotspotSettings hotspotsettings) {
        settings = hotspotsettings;
    }

    @Override
    public final void run() {
        if (!HotspotController.manualMode)
            return;
        WifiConfiguration wificonfiguration = HotspotController.getWifiApConfig();
        if (wificonfiguration != null) {
            Preference preference = settings.findPreference("pref_hotspot_ssid");
            Preference preference1 = settings.findPreference("pref_hotspot_password");
            if (preference != null) {
                Preference preference2 = new Preference(TallalioUtils.settingsActivity);
                preference2.setKey("new_pref_hotspot_ssid");
                preference2.setTitle(preference.getTitle());
                Preference preference3 = new Preference(TallalioUtils.settingsActivity);
                preference3.setKey("new_pref_hotspot_password");
                preference3.setTitle(preference1.getTitle());
                settings.m_prefCatTallaLio.removePreference(preference);
                settings.m_prefCatTallaLio.removePreference(preference1);
                settings.m_prefCatTallaLio.addPreference(preference2);
                settings.m_prefCatTallaLio.addPreference(preference3);
                ConfigureHotspotClickListener confighotspotclicklistener = new ConfigureHotspotClickListener(this);
                preference2.setOnPreferenceClickListener(confighotspotclicklistener);
                preference3.setOnPreferenceClickListener(confighotspotclicklistener);
            }
            settings.findPreference("new_pref_hotspot_ssid").setSummary(wificonfiguration.SSID);
            HotspotSettings hotspotsettings = settings;
            String s = wificonfiguration.preSharedKey;
            String s1 = hotspotsettings.getPasswordText(s);
            settings.findPreference("new_pref_hotspot_password").setSummary(s1);
        }
    }
}
