package com.tallalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;

import android.os.ParcelFileDescriptor;

import com.sytetec.pcbridge.PcLinkState;
import com.sytetec.protocol.PacketBuffer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.ActivationServer;
import standin.DeviceServices;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    /** The phone's trust store after the user installed the app's CA certificate. */
    private static void trustTheAppCertificate() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        try (InputStream ca = TallalioUtils.resources.openRawResource(TallalioUtils.getResourceId("R.raw.beepca"))) {
            store.setCertificateEntry("beepca", CertificateFactory.getInstance("X.509").generateCertificate(ca));
        }
        File file = File.createTempFile("truststore", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** The next test starts with the JVM's own trust store again. */
    @After
    public void forgetTheTrustStore() {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** An IPv4 packet from the hotspot client 192.168.19.2, as the tun gives it. */
    private static PacketBuffer fromClient(int protocol, String destination, String payload) {
        byte[] body = hex(payload);
        byte[] packet = hex(String.format("4500%04x0001400040%02x0000c0a81302%s", 20 + body.length, protocol, destination));
        byte[] whole = Arrays.copyOf(packet, packet.length + body.length);
        System.arraycopy(body, 0, whole, packet.length, body.length);
        return new PacketBuffer(whole, whole.length);
    }

    @Test
    public void vpnStepRedirectsTheServerGivenDomainAndAddresses() throws Exception {
        HotspotSettings screen = App.open();
        trustTheAppCertificate();
        ActivationServer.extraFields = "&hashCode=A05e10_S05&redFrom=dev2.tethering.example"
                + "&redFromIp=verify.example&redTo=127.0.0.3";
        CheckBoxPreference toggle = (CheckBoxPreference) screen.findPreference("pref_hotspot_on");
        screen.onPreferenceChange(toggle, true);
        assertTrue("VPN consent asked", App.run(() -> shadowOf(screen).peekNextStartedActivityForResult() != null));
        Intent consent = shadowOf(screen).getNextStartedActivityForResult().intent;
        // the user accepts the system's VPN dialog
        shadowOf(screen).receiveResult(consent, Activity.RESULT_OK, null);
        assertTrue(App.run(() -> MyVpnService.instance != null));
        assertEquals("[0:127.0.0.1]", DeviceServices.connectivity.routes.toString());

        // Robolectric's VpnService gives no tun (its Builder needs Android's InetAddress), so the
        // test does what MyVpnService.run() does once establish() returns: a file is the tun.
        MyVpnService vpn = MyVpnService.instance;
        File tun = File.createTempFile("tun", ".bin");
        tun.deleteOnExit();
        vpn.tunDescriptor = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        ReflectionHelpers.setField(vpn, "tunOut", new FileOutputStream(tun));
        ServerThread.instance.controller.runOnHandler("VPN_READY");
        PcLinkState.connectionMode = 2;
        PcLinkState.attach(MyVpnService.class);

        String query = "123401000001000000000000046465763209746574686572696e67076578616d706c650000010001";
        PcLinkState.handleIncomingData(fromClient(17, "08080808",
                String.format("14e90035%04x0000", 8 + query.length() / 2) + query));
        byte[] answer = Files.readAllBytes(tun.toPath());
        assertTrue("DNS answer written to the tun", answer.length > 28 + query.length() / 2);
        assertEquals("08080808c0a81302", String.format("%016x", ByteBuffer.wrap(answer, 12, 8).getLong()));
        assertEquals(0x7f000003, ByteBuffer.wrap(answer, answer.length - 4, 4).getInt());

        try (ServerSocket target = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.3"))) {
            target.setSoTimeout(10000);
            PcLinkState.handleIncomingData(fromClient(6, "7f000001",
                    String.format("9c40%04x000003e800000000500272100000", target.getLocalPort()) + "0000"));
            try (Socket redirected = target.accept()) {
                assertEquals("127.0.0.3", redirected.getLocalAddress().getHostAddress());
            }
        }

        assertTrue("hotspot up once the VPN is ready", App.run(() -> toggle.isChecked() && !HotspotController.busy));
        screen.onPreferenceChange(toggle, false);
        assertTrue(App.run(() -> ServerThread.instance == null));
    }
}
