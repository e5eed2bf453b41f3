package com.tallalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ActivationServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {
    private static String shownAlert() {
        // Runs posted work first so the alert read is the one raised by the last action.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** What the preference's own dialog does when the user enters a value. */
    private static boolean enter(EditTextPreference pref, String value) {
        // A false answer is a veto: the text is left unchanged, as the dialog would leave it.
        if (!pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value)) {
            return false;
        }
        pref.setText(value);
        return true;
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void shortNamesAndPasswordsAreRefusedAndAnEmptyPasswordIsKept() throws Exception {
        HotspotSettings screen = App.open();
        EditTextPreference ssid = (EditTextPreference) screen.findPreference("pref_hotspot_ssid");
        EditTextPreference password = (EditTextPreference) screen.findPreference("pref_hotspot_password");
        String name = ssid.getText();

        // Names need at least 6 characters and passwords at least 8; a refused value leaves the
        // old one in place.
        assertFalse(enter(ssid, "abc"));
        assertEquals("Please enter at least 6 characters for network name", shownAlert());
        assertEquals(name, ssid.getText());

        assertFalse(enter(password, "1234567"));
        assertEquals("Please enter at least 8 characters for password", shownAlert());

        assertTrue(enter(password, "12345678"));
        assertEquals("12345678", password.getSummary());
        // An empty password is accepted and shown as "(not set)".
        assertTrue(enter(password, ""));
        assertEquals("(not set)", password.getSummary());
    }

    @Test
    public void turningHideTetherOffWhileNeededWarnsAndIsRemembered() throws Exception {
        HotspotSettings screen = App.open();
        TallalioUtils.putStringPref("pref_need_hidetether", "1", false);
        // Only the key matters to onPreferenceChange, so the preference need not be on the screen.
        CheckBoxPreference hide = new CheckBoxPreference(screen);
        hide.setKey("pref_hide_tether");

        // With the stored flag at 1, turning hiding off warns and stores 3; turning it back on
        // stores 0.
        assertTrue(screen.onPreferenceChange(hide, false));
        assertTrue(shownAlert().startsWith("Your tether usages can be detected or blocked by your carrier"));
        assertEquals("3", TallalioUtils.getStringPref("pref_need_hidetether", false));

        assertTrue(screen.onPreferenceChange(hide, true));
        assertEquals("0", TallalioUtils.getStringPref("pref_need_hidetether", false));
    }

    @Test
    public void helpOpensTheHelpPageAndHashCodeSendsTheLogAndIsSavedUpperCased() throws Exception {
        HotspotSettings screen = App.open();
        // A fixed hashTag makes the help link predictable.
        HotspotController.hashTag = "ab12";

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(HotspotSettings.MNU_HELP)));
        Intent help = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // ver is the version 5.2.1 without its dots.
        assertEquals("http://help.example/help.php?hashTag=ab12&ver=521", help.getDataString());

        TallalioUtils.putStringPref("pref_user_hash_code", "LOG2", false);
        HotspotController.log = "conn 1";
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(HotspotSettings.MNU_HASH_CODE)));
        assertTrue("connection log sent", App.run(() -> ActivationServer.requests.size() == 1));
        assertTrue(ActivationServer.requests.get(0).startsWith("GET /tallalio/pdanet/rl.php?hashTag=ab12&model="));
        // "connLog:conn 1" is form-encoded, with the colon as %3A and the space as +; the space
        // after it ends the request path.
        assertTrue(ActivationServer.requests.get(0).contains("&l=connLog%3Aconn+1 "));
        AlertDialog hash = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = findEditText(hash.getWindow().getDecorView());
        input.setText(" ab&c ");
        hash.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The entry is trimmed, upper-cased and its & replaced by _, so " ab&c " becomes AB_C.
        assertEquals("AB_C", TallalioUtils.getStringPref("pref_user_hash_code", false));
    }

    @Test
    public void longPressOnTheTitleShowsTheHotspotAddress() throws Exception {
        HotspotSettings screen = App.open();
        assertTrue(screen.m_imgTitle.performLongClick());
        assertTrue(App.run(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // The long press shows the hotspot address as a dotted IPv4 address.
        assertTrue(shownAlert().matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
    }
}
