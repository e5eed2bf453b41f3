package com.tallalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.Preference;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpgradeAndLicenceTest {
    /**
     * Registering this package is what the screen takes as the key app being installed.
     */
    private static void installKeyApp() {
        PackageInfo keyApp = new PackageInfo();
        keyApp.packageName = "com.tallalio.key";
        keyApp.versionCode = 1;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(keyApp);
    }

    private static String shownAlert() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static void clickPurchase(HotspotSettings screen) {
        Preference purchase = screen.findPreference("pref_purchase");
        purchase.getOnPreferenceClickListener().onPreferenceClick(purchase);
    }

    private static String submit(RegisterActivity form, String email, String serial) {
        ((EditText) form.findViewById(TallalioUtils.getResourceId("R.id.txtEmail"))).setText(email);
        ((EditText) form.findViewById(TallalioUtils.getResourceId("R.id.txtSerial"))).setText(serial);
        form.findViewById(TallalioUtils.getResourceId("R.id.btnRegister")).performClick();
        return shownAlert();
    }

    @Test
    public void withoutTheKeyAppTheFreeVersionOpensTheUpgradeScreenWhichChecksTheSerialFormAndTheLicenceServerRefuses() throws Exception {
        HotspotSettings screen = App.open();
        // Without the key app the level is 10 and the purchase item offers the unlock.
        assertEquals(10, TallalioUtils.licenseLevel);
        assertEquals("Unlock Full Version", screen.findPreference("pref_purchase").getTitle());
        clickPurchase(screen);
        Intent upgrade = shadowOf(screen).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), upgrade.getComponent().getClassName());
        RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class, upgrade).setup().get();

        // A blank email counts as missing; the serial must be exactly 4 characters, and a hyphen
        // is refused.
        assertEquals("Please enter your email address used for the purchase.", submit(form, " ", "AB12"));
        // An apostrophe makes the email invalid.
        assertEquals("Invalid email address.", submit(form, "o'neil@mail.example", "AB12"));
        assertEquals("Please enter ONLY the last 4 characters of your PdaNet serial code.",
                submit(form, "buyer@mail.example", "AB123"));
        assertEquals("Invalid character detected in your serial code. Please make sure there is no typo.",
                submit(form, "buyer@mail.example", "AB-1"));

        // A well-formed entry goes to the licence server behind a progress dialog; the refusal
        // leaves pnhash empty.
        submit(form, "buyer@mail.example", "AB12");
        assertNotNull(form.progressDialog);
        assertTrue(App.run(() -> "Fail to verify your serial code. Please make sure there is no typo.".equals(shownAlert())));
        assertEquals("", TallalioUtils.getStringPref("pnhash", false));

        // Both buttons open the key app's market page.
        for (String link : new String[] {"R.id.btnPurchase", "R.id.btnKeyUnlock"}) {
            ((Button) form.findViewById(TallalioUtils.getResourceId(link))).performClick();
            Intent open = shadowOf(form).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals("market://details?id=com.tallalio.key", open.getDataString());
        }
    }

    /**
     * Asks for level 40 with the given token; idling delivers the broadcast before returning.
     */
    private static void sendKeyBroadcast(String token) {
        Intent unlock = new Intent("com.tallalio.action5");
        unlock.putExtra("hashCode", token);
        unlock.putExtra("level", 40);
        RuntimeEnvironment.getApplication().sendBroadcast(unlock);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keyAppBroadcastUnlocksOnlyWithARecentToken() throws Exception {
        installKeyApp();
        HotspotSettings screen = App.open();
        // A token from one minute ago, rotated right 7 bits and written in base 29; it is refused,
        // so the level is 5 and not the requested 40.
        String stale = Long.toString(Long.rotateRight(System.currentTimeMillis() - 60000, 7), 29);
        sendKeyBroadcast(stale);
        assertEquals(5, TallalioUtils.licenseLevel);

        // A fresh token is accepted and the requested level 40 takes effect.
        sendKeyBroadcast(TallalioUtils.newTimestampToken());
        assertEquals(40, TallalioUtils.licenseLevel);
        assertEquals("Full Version Unlocked", screen.findPreference("pref_purchase").getTitle());
        assertEquals("TallaLio Key installed", screen.findPreference("pref_purchase").getSummary());
    }

    @Test
    public void keyBroadcastWithoutTheKeyAppChangesNothing() throws Exception {
        App.open();
        sendKeyBroadcast(TallalioUtils.newTimestampToken());
        // Without the key app the broadcast is ignored even with a fresh token.
        assertEquals(10, TallalioUtils.licenseLevel);
    }
}
