/*
 * In manual mode, replaces the editable hotspot name and password prefs with plain entries. The
 * new entries show the system AP's values and open the configure prompt when tapped.
 */
package com.tallalio;

import android.net.wifi.WifiConfiguration;
import android.preference.Preference;

final class UpdateHotspotPrefsRunnable implements Runnable {
    final HotspotSettings settings;

    UpdateHotspotPrefsRunnable(HotspotSettings settings) {
        this.settings = settings;
    }

    @Override
    public final void run() {
        // Outside manual mode the editable prefs are left as they are.
        if (!HotspotController.manualMode)
            return;
        WifiConfiguration config = HotspotController.getWifiApConfig();
        if (config != null) {
            Preference ssidPref = settings.findPreference("pref_hotspot_ssid");
            Preference passwordPref = settings.findPreference("pref_hotspot_password");
            // The original prefs exist only until the first swap; later runs skip this block and
            // only refresh the summaries.
            if (ssidPref != null) {
                Preference newSsidPref = new Preference(TallalioUtils.settingsActivity);
                newSsidPref.setKey("new_pref_hotspot_ssid");
                newSsidPref.setTitle(ssidPref.getTitle());
                Preference newPasswordPref = new Preference(TallalioUtils.settingsActivity);
                newPasswordPref.setKey("new_pref_hotspot_password");
                newPasswordPref.setTitle(passwordPref.getTitle());
                // Removing the originals and adding entries under new keys means later lookups of
                // the old keys return null, which is what skips the swap next time.
                settings.m_prefCatTallaLio.removePreference(ssidPref);
                settings.m_prefCatTallaLio.removePreference(passwordPref);
                settings.m_prefCatTallaLio.addPreference(newSsidPref);
                settings.m_prefCatTallaLio.addPreference(newPasswordPref);
                ConfigureHotspotClickListener listener = new ConfigureHotspotClickListener(this);
                newSsidPref.setOnPreferenceClickListener(listener);
                newPasswordPref.setOnPreferenceClickListener(listener);
            }
            // Summaries are refreshed on each run; the password goes through getPasswordText
            // before it is shown.
            settings.findPreference("new_pref_hotspot_ssid").setSummary(config.SSID);
            settings.findPreference("new_pref_hotspot_password").setSummary(settings.getPasswordText(config.preSharedKey));
        }
    }
}
