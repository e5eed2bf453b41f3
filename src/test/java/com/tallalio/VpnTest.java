package com.tallalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;

import com.sytetec.pcbridge.PcLinkState;
import com.sytetec.protocol.PacketBuffer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ActivationServer;
import standin.DeviceServices;
import standin.TunBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TunBuilder.class)
public class VpnTest {
    /** The phone's trust store after the user installed the app's CA certificate. */
    private static void trustTheAppCertificate() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // load(null, null) creates the empty store; setCertificateEntry on a store that was never
        // loaded throws KeyStoreException.
        store.load(null, null);
        try (InputStream ca = TallalioUtils.resources.openRawResource(TallalioUtils.getResourceId("R.raw.beepca"))) {
            store.setCertificateEntry("beepca", CertificateFactory.getInstance("X.509").generateCertificate(ca));
        }
        File file = File.createTempFile("truststore", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "changeit".toCharArray());
        }
        // Only trust managers built after these properties are set read this file, so this runs
        // before the app makes its first TLS connection.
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
        // Two hex digits per byte: "c0a8" gives {(byte) 0xc0, (byte) 0xa8}. An odd last digit is
        // dropped, and a non-hex digit throws NumberFormatException.
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Writes an IPv4 packet from the hotspot client 192.168.19.2 into the tun. */
    private static void fromClient(int protocol, String destination, String payload) throws Exception {
        byte[] body = hex(payload);
        // The total length includes the 20-byte header, so a 4-byte payload gives 24, written as
        // 0018.
        byte[] packet = hex(String.format("4500%04x0001400040%02x0000c0a81302%s", 20 + body.length, protocol, destination));
        OutputStream tun = TunBuilder.client.getOutputStream();
        tun.write(packet);
        tun.write(body);
        tun.flush();
    }

    /** Reads the next IPv4 packet that the app writes into the tun. */
    private static byte[] toClient() throws Exception {
        DataInputStream tun = new DataInputStream(TunBuilder.client.getInputStream());
        byte[] head = new byte[4];
        tun.readFully(head);
        // Bytes 2-3 hold the total length, and & 0xffff keeps lengths above 32767 positive. A head
        // of 45 00 00 18 gives a 24-byte packet, so 20 more bytes are read.
        byte[] packet = Arrays.copyOf(head, ByteBuffer.wrap(head).getShort(2) & 0xffff);
        tun.readFully(packet, 4, packet.length - 4);
        return packet;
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
        assertTrue(App.run(() -> TunBuilder.client != null && PcLinkState.connectionMode == 2));
        assertEquals("[0:127.0.0.1]", DeviceServices.connectivity.routes.toString());
        assertEquals("[192.168.19.2/24]", TunBuilder.addresses.toString());
        assertEquals("[8.8.8.8/32, 127.0.0.1/32]", TunBuilder.routes.toString());
        assertEquals("[8.8.8.8]", TunBuilder.dnsServers.toString());
        // A packet that never comes fails the read after ten seconds instead of hanging the test.
        TunBuilder.client.setSoTimeout(10000);

        // packets handed to the tun: one with no length is dropped, two given at once go one by one
        Thread zeroLength = new Thread(() -> MyVpnService.sendToPc(new PacketBuffer(hex("4500000000"), 5)));
        zeroLength.setDaemon(true);
        zeroLength.start();
        zeroLength.join(5000);
        assertFalse("a packet with no length is dropped", zeroLength.isAlive());
        String first = "450000180001000040110000" + "08080808c0a81302" + "01020304";
        String second = "450000180002000040110000" + "08080808c0a81302" + "05060708";
        // Each packet is 24 bytes, and toClient reads exactly one packet by its length field, so
        // two matching reads show the buffer was split.
        byte[] both = hex(first + second);
        MyVpnService.sendToPc(new PacketBuffer(both, both.length));
        assertTrue(Arrays.equals(hex(first), toClient()));
        assertTrue(Arrays.equals(hex(second), toClient()));

        // a name with a label longer than DNS allows is left unanswered, and the bridge goes on
        String longLabel = "1235010000010000000000008261" + "61".repeat(129) + "0000010001";
        // This goes to UDP port 53 (0x0035), and the length field is the 8-byte UDP header plus
        // the query.
        fromClient(17, "08080808", String.format("14e90035%04x0000", 8 + longLabel.length() / 2) + longLabel);
        String query = "123401000001000000000000046465763209746574686572696e67076578616d706c650000010001";
        fromClient(17, "08080808", String.format("14e90035%04x0000", 8 + query.length() / 2) + query);
        // The long-label query gets no reply, so the first packet back answers the second query.
        byte[] answer = toClient();
        // The 28 bytes are the IPv4 and UDP headers, and an answer repeats the query and adds a
        // record.
        assertTrue("DNS answer", answer.length > 28 + query.length() / 2);
        assertEquals("08080808c0a81302", String.format("%016x", ByteBuffer.wrap(answer, 12, 8).getLong()));
        // The last four bytes are the answer's address, the redTo value 127.0.0.3.
        assertEquals(0x7f000003, ByteBuffer.wrap(answer, answer.length - 4, 4).getInt());

        try (ServerSocket target = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.3"))) {
            target.setSoTimeout(10000);
            String ports = String.format("9c40%04x", target.getLocalPort());
            fromClient(6, "7f000001", ports + "000003e800000000500272100000" + "0000");
            try (Socket redirected = target.accept()) {
                assertEquals("127.0.0.3", redirected.getLocalAddress().getHostAddress());
                byte[] synAck = toClient();
                // Byte 33 is the TCP flags byte: the 20 IP header bytes plus 13.
                assertEquals("SYN+ACK", 0x12, synAck[33]);
                // Bytes 24-27 are the sequence number, which the next segment acknowledges plus
                // one.
                int phoneSeq = ByteBuffer.wrap(synAck, 24, 4).getInt();
                // %08x prints a negative int in two's complement, so phoneSeq + 1 always fills
                // eight digits, and ffffffff wraps to 00000000.
                fromClient(6, "7f000001", ports + String.format("000003e9%08x5018721000000000", phoneSeq + 1) + "70696e67");
                byte[] ping = new byte[4];
                new DataInputStream(redirected.getInputStream()).readFully(ping);
                assertEquals("ping", new String(ping));
                redirected.getOutputStream().write("pong".getBytes());
                byte[] reply;
                do {
                    reply = toClient();
                } while (reply.length == 40);
                assertEquals("pong", new String(reply, 40, reply.length - 40));
            }
        }

        assertTrue("hotspot up once the VPN is ready", App.run(() -> toggle.isChecked() && !HotspotController.busy));
        screen.onPreferenceChange(toggle, false);
        assertTrue(App.run(() -> ServerThread.instance == null));
        TunBuilder.client.close();
    }
}
