package com.tallalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void mainScreenOpensWithTheWifiHotspotSettings() throws Exception {
        HotspotSettings screen = App.open();

        // Opening the screen must not raise any alert.
        assertNull("no init alert", ShadowAlertDialog.getLatestAlertDialog());
        CheckBoxPreference toggle = (CheckBoxPreference) screen.findPreference("pref_hotspot_on");
        assertNotNull(toggle);
        assertFalse(toggle.isChecked());
        EditTextPreference ssid = (EditTextPreference) screen.findPreference("pref_hotspot_ssid");
        // The default name is TallaLio plus two digits, and it is shown as its own summary.
        assertTrue(ssid.getText(), ssid.getText().matches("TallaLio\\d\\d"));
        assertEquals(ssid.getText(), ssid.getSummary());
        assertEquals("(not set)", screen.findPreference("pref_hotspot_password").getSummary());
        assertNull(screen.findPreference("pref_tallalio_link"));
        assertNotNull(screen.findPreference("pref_pdanet_link_widi"));
        assertNotNull(screen.findPreference("pref_pdanet_link_usb"));
        assertNotNull(screen.findPreference("pref_purchase"));
        // The version text keeps its trailing space, so this match is exact.
        assertEquals("Ver 5.2.1 ", screen.m_txtVersion.getText().toString());
    }
}
