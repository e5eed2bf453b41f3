package com.tallalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTrafficStats;

import standin.ActivationServer;
import standin.DeviceServices;

@RunWith(RobolectricTestRunner.class)
public class HotspotTest {
    private HotspotSettings screen;
    private CheckBoxPreference toggle;

    private void openScreen() throws Exception {
        screen = App.open();
        toggle = (CheckBoxPreference) screen.findPreference("pref_hotspot_on");
    }

    private void turnOn() throws Exception {
        // false keeps the framework from checking the box itself; the box turns checked only once
        // the start has gone through.
        assertFalse(screen.onPreferenceChange(toggle, true));
        // Runs the posted work so the first summary is already shown when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Verifying Internet Connection...", toggle.getSummary());
        assertTrue("hotspot started", App.run(() -> toggle.isChecked() && !HotspotController.busy));
    }

    private static String lastAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void hotspotTurnsOnThroughTheServerRecipeAndOffThroughTheStopSteps() throws Exception {
        openScreen();
        // the recipe first checks that no Wi-Fi network is joined
        ActivationServer.extraFields = "&hashCode=H01A05E10_S05";
        turnOn();

        assertEquals(DeviceServices.AP_ON, DeviceServices.wifi.getWifiApEnabledState());
        assertEquals("WiFi Hotspot Ready", toggle.getSummary());
        assertEquals(screen.findPreference("pref_hotspot_ssid").getSummary(),
                DeviceServices.wifi.getWifiApConfiguration().SSID);
        // Starting flushes DNS exactly once.
        assertEquals(1, DeviceServices.network.getDnsFlushes());
        assertNotNull(shadowOf(MyService.instance).getLastForegroundNotification());
        // The start's first server request is the pw1.php activation call.
        assertTrue(ActivationServer.requests.get(0).startsWith("GET /tallalio/pdanet/pw1.php?p="));

        // Turning off also returns false; the wait below is what sees the box clear and the server
        // thread end.
        assertFalse(screen.onPreferenceChange(toggle, false));
        assertTrue("hotspot stopped", App.run(() -> !toggle.isChecked() && ServerThread.instance == null));
        assertEquals(DeviceServices.AP_OFF, DeviceServices.wifi.getWifiApEnabledState());
        assertEquals("Works on certain phones/carriers", toggle.getSummary());
    }

    @Test
    public void serverRefusalShowsItsMessageAndActivationFails() throws Exception {
        openScreen();
        // a reply longer than one read
        ActivationServer.extraFields = "&note=" + "x".repeat(6000) + "&errCode=1&errMsg=Not+available+on+this+carrier";
        screen.onPreferenceChange(toggle, true);
        assertTrue(App.run(() -> "Activation failed.".equals(toggle.getSummary())));
        assertEquals("Not available on this carrier", lastAlert());
        assertFalse(toggle.isChecked());
        assertEquals(DeviceServices.AP_OFF, DeviceServices.wifi.getWifiApEnabledState());

        // A hashCode the start cannot use must still leave the controller idle and the server
        // thread gone.
        ActivationServer.extraFields = "&hashCode=A05E10";
        screen.onPreferenceChange(toggle, true);
        assertTrue(App.run(() -> "Reponse Parts error".equals(lastAlert())
                && !HotspotController.busy && ServerThread.instance == null));
        assertFalse(toggle.isChecked());
    }

    @Test
    public void secondOnWhileStartingAbortsTheStart() throws Exception {
        openScreen();
        screen.onPreferenceChange(toggle, true);
        assertTrue(App.run(() -> HotspotController.busy));
        // A second "on" while the first start is still busy cancels that start instead of starting
        // twice.
        screen.onPreferenceChange(toggle, true);
        assertTrue(App.run(() -> !HotspotController.busy && ServerThread.instance == null));
        assertEquals("Fail to activate hotspot: start up aborted", lastAlert());
        assertFalse(toggle.isChecked());
    }

    @Test
    public void runningHotspotShowsStationsPeakSpeedAndReportsWhenTheUsageLimitStopsIt() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        openScreen();
        // A limit small enough that the traffic sent below goes over it.
        ActivationServer.extraFields = "&maxDownload=1";
        turnOn();

        DeviceServices.wifi.connectStation("a0:b1:c2:d3:e4:f5");
        assertTrue(App.run(() -> screen.m_txtConnected.getVisibility() == View.VISIBLE));
        // A station with no name shows as " - " followed by its connected time, which starts near
        // zero.
        assertTrue(screen.m_txtConnected.getText().toString().startsWith("Connected:  - 00:00:"));

        long sent = TrafficStats.getTotalTxBytes();
        // Six ticks each add 20,000 bytes sent; 20,000 × 8 = 160,000 bits, shown as 160 kbps.
        for (int tick = 1; tick <= 6; tick++) {
            ShadowTrafficStats.setTotalTxBytes((int) (sent + tick * 20000L));
            App.run(() -> false, 10);
        }
        assertEquals("Peak Speed: 160 kbps", screen.m_txtSpeed.getText().toString());

        ShadowTrafficStats.setTotalRxBytes((int) (TrafficStats.getTotalRxBytes() + 50_000L));
        // One more jump to 1,000,000 bytes sent goes past the limit and stops the hotspot.
        ShadowTrafficStats.setTotalTxBytes((int) (sent + 1_000_000L));
        assertTrue("limit stops the hotspot", App.run(() -> ServerThread.instance == null));
        // The last request is the usage report, sent under the same hashTag as the start and with
        // a nonzero speed.
        String report = ActivationServer.requests.get(ActivationServer.requests.size() - 1);
        assertTrue(report, report.startsWith("GET /tallalio/pdanet/postw.php?hashTag=" + HotspotController.hashTag));
        assertTrue(report, report.matches("(?s).*&speed=[1-9][0-9]*&.*"));
        NotificationManager notifications =
                (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(18345));
        AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Usage limit reached in free mode. Please unlock the full version or restart free mode.",
                shadowOf(limit).getMessage().toString());
        assertEquals(DeviceServices.AP_OFF, DeviceServices.wifi.getWifiApEnabledState());
    }
}
