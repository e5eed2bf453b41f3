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

import java.io.DataInputStream;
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
        BluetoothDevice computer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        return shadowOf(listener).deviceConnected(computer);
    }

    /** Sends the 32-byte handshake header and returns the phone's reply. */
    private static int[] handshake(BluetoothSocket socket, int flags) throws Exception {
        byte[] header = new byte[32];
        header[4] = (byte) (flags >> 8);
        header[5] = (byte) flags;
        OutputStream feed = shadowOf(socket).getInputStreamFeeder();
        feed.write(header);
        feed.flush();
        DataInputStream reply = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        byte[] answer = new byte[32];
        reply.readFully(answer);
        return new int[] {((answer[0] & 0xFF) << 8) | (answer[1] & 0xFF),
                ((answer[2] & 0xFF) << 8) | (answer[3] & 0xFF), ((answer[4] & 0xFF) << 8) | (answer[5] & 0xFF)};
    }

    @Test
    public void bluetoothDunServesAHandshakeClientAndStopsItsListeners() throws Exception {
        App.open();
        assertTrue(MyService.startMode(2));
        assertTrue("service asked to turn the adapter on", App.run(() -> MyService.isBluetoothActive()));
        assertTrue(ActivationServer.requests.get(0).startsWith("GET /tallalio/pdanet/pb1.php?p="));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(App.run(() -> TetherServer.instance != null));
        BluetoothTether tether = ReflectionHelpers.getField(TetherServer.instance, "bluetooth");
        assertTrue(App.run(() -> ReflectionHelpers.<Boolean>getField(tether, "waiting")));
        assertTrue(BluetoothTether.active);
        assertTrue(MyService.getModeText(2, "on").startsWith("Bluetooth Ready (with DUN)."));

        BluetoothSocket refused = connect(ReflectionHelpers.getField(tether, "pdaServer2"));
        assertEquals(1, handshake(refused, 1)[0]);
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
                assertEquals(0, client.next(20).header.flags);
                remote.getOutputStream().write("welcome".getBytes());
                assertEquals("welcome", new String(client.next(22).body));
            }
        }

        MyService.instance.stopSelf();
        assertTrue(App.run(() -> MyService.instance == null));
        assertNull(ReflectionHelpers.getField(tether, "pdaServer"));
        assertNull(ReflectionHelpers.getField(tether, "serverSocket"));
    }
}
