package com.tallalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.talratec.BluetoothTether;
import com.talratec.TetherServer;

import com.sytetec.pcbridge.FrameCodec;
import com.sytetec.protocol.PacketBuffer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.ActivationServer;
import standin.DesktopClient;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /** A remote computer connects to one of the phone's RFCOMM listeners. */
    private static BluetoothSocket connect(BluetoothServerSocket listener) {
        // The shadow hands the listener a connected socket for this device.
        BluetoothDevice computer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        return shadowOf(listener).deviceConnected(computer);
    }

    /** Sends the 32-byte handshake header and returns the phone's reply. */
    private static int[] handshake(BluetoothSocket socket, int flags) throws Exception {
        byte[] header = new byte[32];
        // The flags go big-endian in header bytes 4 and 5. The rest of the header is zero.
        header[4] = (byte) (flags >> 8);
        header[5] = (byte) flags;
        OutputStream feed = shadowOf(socket).getInputStreamFeeder();
        feed.write(header);
        feed.flush();
        DataInputStream reply = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        byte[] answer = new byte[32];
        reply.readFully(answer);
        // The first three 16-bit words of the reply, read big-endian.
        return new int[] {((answer[0] & 0xFF) << 8) | (answer[1] & 0xFF),
                ((answer[2] & 0xFF) << 8) | (answer[3] & 0xFF), ((answer[4] & 0xFF) << 8) | (answer[5] & 0xFF)};
    }

    /** Bluetooth mode through the activation page and the adapter's ON broadcast. */
    private static BluetoothTether startBluetooth() throws Exception {
        App.open();
        assertTrue(MyService.startMode(2));
        assertTrue("service asked to turn the adapter on", App.run(() -> MyService.isBluetoothActive()));
        assertTrue(ActivationServer.requests.get(0).startsWith("GET /tallalio/pdanet/pb1.php?p="));
        // Robolectric does not change the adapter state by itself, so the test broadcasts STATE_ON
        // as the system would.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(App.run(() -> TetherServer.instance != null));
        BluetoothTether tether = ReflectionHelpers.getField(TetherServer.instance, "bluetooth");
        // Waits until the tether's listeners are waiting for connections.
        assertTrue(App.run(() -> ReflectionHelpers.<Boolean>getField(tether, "waiting")));
        return tether;
    }

    @Test
    public void bluetoothDunServesAHandshakeClientAndStopsItsListeners() throws Exception {
        BluetoothTether tether = startBluetooth();
        assertTrue(BluetoothTether.active);
        assertTrue(MyService.getModeText(2, "on").startsWith("Bluetooth Ready (with DUN)."));

        // A handshake on the second listener is answered but must not bring the link up.
        BluetoothSocket refused = connect(ReflectionHelpers.getField(tether, "pdaServer2"));
        assertEquals(1, handshake(refused, 1)[0]);
        // Five rounds give the app time to change state before asserting that it did not.
        App.run(() -> false, 5);
        assertFalse(TetherServer.running);

        BluetoothSocket link = connect(ReflectionHelpers.getField(tether, "pdaServer"));
        int[] reply = handshake(link, 2);
        assertEquals(1, reply[0]);
        assertEquals(991, reply[1]);
        assertEquals(1, reply[2]);
        assertTrue(App.run(() -> TetherServer.running));
        assertEquals("Bluetooth Connected!", MyService.getModeText(2, "on"));

        DesktopClient client = new DesktopClient(shadowOf(link).getOutputStreamSink(),
                shadowOf(link).getInputStreamFeeder(), link);
        client.hello(1, 2, 0);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            client.connect(4, "127.0.0.1", server.getLocalPort(), 65535);
            try (Socket remote = server.accept()) {
                // Message type 20 answers the connect. Flags 0 is its result code.
                assertEquals(0, client.next(20).header.flags);
                remote.getOutputStream().write("welcome".getBytes());
                // Type 22 carries the data the remote side wrote.
                assertEquals("welcome", new String(client.next(22).body));
            }
        }
        App.udpExchange(client);

        MyService.instance.stopSelf();
        assertTrue(App.run(() -> MyService.instance == null));
        // Stopping the service must close and clear both listeners.
        assertNull(ReflectionHelpers.getField(tether, "pdaServer"));
        assertNull(ReflectionHelpers.getField(tether, "serverSocket"));
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    // HDLC-framed PPP packets built apart from the app (FCS-16 of RFC 1662, low byte first).
    private static final String LCP_REQUEST =
            "7eff7d23c0217d217d217d207d2e7d227d267d207d207d207d207d277d227d287d2270347e";
    private static final String LCP_BAD_FCS =
            "7eff7d23c0217d217d217d207d2e7d227d267d207d207d207d207d277d227d287d2270357e";
    private static final String LCP_UNKNOWN_OPTION =
            "7eff7d23c0217d217d227d207d2a7d257d267d217d227d237d24c1747e";
    private static final String IPCP_REQUEST = "7e80217d217d237d207d367d237d26c0a87d337d22817d267d287d287d287d28"
            + "837d267d287d287d247d24417d2d7e";

    /** Reads one frame from the phone and unwraps it; the message goes to message. */
    private static int readFrame(InputStream in, PacketBuffer message) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        int b;
        // Skip to the first flag. A read of -1 means the stream ended before a frame.
        while ((b = in.read()) != 0x7E) {
            assertTrue("frame expected", b >= 0);
        }
        // Consecutive flags collapse. b ends as the first byte inside the frame.
        while ((b = in.read()) == 0x7E) {
        }
        raw.write(0x7E);
        do {
            raw.write(b);
        } while ((b = in.read()) != 0x7E);
        raw.write(0x7E);
        PacketBuffer framed = new PacketBuffer(raw.toByteArray(), raw.size());
        // Unescaping never grows the data, so a few spare bytes are enough.
        PacketBuffer unescaped = new PacketBuffer(framed.length + 10);
        FrameCodec.unescape(framed, unescaped);
        return FrameCodec.unwrap(unescaped, message);
    }

    /**
     * Ones' complement sum of 16-bit big-endian words. An odd last byte is padded with a zero
     * byte.
     */
    private static int onesComplementSum(byte[] data, int from, int to, int start) {
        int sum = start;
        for (int i = from; i < to; i += 2) {
            sum += ((data[i] & 0xFF) << 8) | (i + 1 < to ? data[i + 1] & 0xFF : 0);
        }
        while ((sum >> 16) != 0) {
            // Fold the carries back in: for example, 0xFFFF + 0x0001 = 0x10000 becomes 0x0001.
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return sum;
    }

    @Test
    public void dialUpClientNegotiatesPppAndGetsItsTcpConnectionAnswered() throws Exception {
        BluetoothTether tether = startBluetooth();
        BluetoothSocket link = connect(ReflectionHelpers.getField(tether, "serverSocket"));
        OutputStream toPhone = shadowOf(link).getInputStreamFeeder();
        DataInputStream fromPhone = new DataInputStream(shadowOf(link).getOutputStreamSink());
        byte[] text = new byte[6];

        toPhone.write("AT\r".getBytes());
        fromPhone.readFully(text);
        assertEquals("\r\nOK\r\n", new String(text));
        toPhone.write("ATD*99#\r".getBytes());
        text = new byte[11];
        fromPhone.readFully(text);
        assertEquals("\r\nCONNECT\r\n", new String(text));

        PacketBuffer message = new PacketBuffer();
        toPhone.write(hex(LCP_BAD_FCS));
        toPhone.write(hex(LCP_UNKNOWN_OPTION));
        assertEquals(1, readFrame(fromPhone, message));
        assertEquals("reject, id 2", "0402000a050601020304", hexOf(message));

        toPhone.write(hex(LCP_REQUEST));
        assertEquals(1, readFrame(fromPhone, message));
        assertEquals("ack, id 1", "0201000e02060000000007020802", hexOf(message));
        assertEquals(1, readFrame(fromPhone, message));
        assertEquals("the phone's own request", "011c000e02060000000007020802", hexOf(message));

        toPhone.write(hex(IPCP_REQUEST));
        assertEquals(2, readFrame(fromPhone, message));
        assertEquals("020300160306c0a81302810608080808830608080404", hexOf(message));
        assertEquals(2, readFrame(fromPhone, message));
        assertEquals("011c000a0306c0a81302", hexOf(message));

        // a DNS query with an EDNS record: the answer follows the question, from port 53 to the asker's port
        String question = "12340100000100000000000106766572696679076578616d706c650000010001";
        // The UDP checksum is 0000, and sendIp fills in only the IP header checksum.
        sendIp(toPhone, "450000470001400040110000c0a8130208080808" + "9c41003500330000" + question + "0000291000000000000000");
        assertEquals(3, readFrame(fromPhone, message));
        // Bytes 12 to 24 are the two addresses and then the UDP ports, swapped from the query.
        assertEquals("08080808c0a8130200359c41", hexOf(new PacketBuffer(java.util.Arrays.copyOfRange(message.data, 12, 24), 12)));
        // The answer starts at 28, after the 20-byte IP header and the 8-byte UDP header.
        String answer = hexOf(new PacketBuffer(java.util.Arrays.copyOfRange(message.data, 28, message.length), message.length - 28));
        assertEquals("12348180000100010000000006766572696679076578616d706c650000010001"
                + "c00c000100010000540e00047f000001", answer);

        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            int port = server.getLocalPort();
            // A bare SYN with sequence number 0x3E8 = 1000, data offset 5 and TCP checksum 0000.
            sendIp(toPhone, "450000280001400040060000c0a813027f000001"
                    + String.format("9c40%04x", port) + "000003e800000000500272100000" + "0000");

            try (Socket accepted = server.accept()) {
                assertEquals(3, readFrame(fromPhone, message));
                byte[] reply = message.data;
                // A header whose checksum is right sums to 0xFFFF.
                assertEquals(0xFFFF, onesComplementSum(reply, 0, 20, 0));
                assertEquals("7f000001c0a81302", hexOf(new PacketBuffer(java.util.Arrays.copyOfRange(reply, 12, 20), 8)));
                assertEquals(6, reply[9]);
                int tcpLength = message.length - 20;
                // Pseudo header: both addresses (bytes 12 to 20), protocol 6 and the TCP length.
                int pseudo = onesComplementSum(reply, 12, 20, 6 + tcpLength);
                assertEquals(0xFFFF, onesComplementSum(reply, 20, message.length, pseudo));
                // 0x12 is SYN together with ACK.
                assertEquals(0x12, reply[20 + 13]);
                assertEquals(port, ((reply[20] & 0xFF) << 8) | (reply[21] & 0xFF));
                // The ACK number is the SYN's 1000 plus 1 for the SYN itself.
                assertEquals(1001, ((reply[28] & 0xFF) << 24) | ((reply[29] & 0xFF) << 16)
                        | ((reply[30] & 0xFF) << 8) | (reply[31] & 0xFF));
            }
        }
    }

    /** Sends an IPv4 packet to the phone in a PPP frame, with its header checksum and the frame's FCS. */
    private static void sendIp(OutputStream toPhone, String packet) throws Exception {
        // Address 0xFF, control 0x03 and the compressed protocol byte 0x21. It is odd, so unwrap
        // reads it as one byte.
        byte[] frame = hex("ff0321" + packet);
        PacketBuffer ip = new PacketBuffer(frame, frame.length);
        // The IP header starts at frame offset 3, and its checksum field at 3 + 10. The packet
        // strings carry 0000 there, so the sum covers a zeroed field.
        ip.putUnsignedShort(3 + 10, ~onesComplementSum(frame, 3, 3 + 20, 0) & 0xFFFF);
        PacketBuffer withFcs = new PacketBuffer(frame.length + 2);
        System.arraycopy(frame, 0, withFcs.data, 0, frame.length);
        withFcs.length = frame.length;
        // The FCS covers everything from the address byte to the end and is appended low byte
        // first.
        int fcs = FrameCodec.checksum(withFcs);
        withFcs.data[frame.length] = (byte) fcs;
        withFcs.data[frame.length + 1] = (byte) (fcs >> 8);
        withFcs.length += 2;
        // In the worst case every byte is escaped, plus the two flags.
        PacketBuffer escaped = new PacketBuffer(withFcs.length * 2 + 2);
        // Escaping from offset 1 leaves index 0 for the opening flag. The closing flag goes at
        // escaped.length + 1.
        escaped.offset = 1;
        FrameCodec.escape(withFcs, escaped);
        escaped.data[0] = 0x7E;
        escaped.data[escaped.length + 1] = 0x7E;
        toPhone.write(escaped.data, 0, escaped.length + 2);
    }

    private static String hexOf(PacketBuffer message) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < message.length; i++) {
            text.append(String.format("%02x", message.data[message.offset + i]));
        }
        return text.toString();
    }
}
