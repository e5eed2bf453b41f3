package com.tallalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.provider.Settings;

import com.talratec.TetherServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ActivationServer;
import standin.DesktopClient;

@RunWith(RobolectricTestRunner.class)
public class UsbTetherTest {
    private HotspotSettings screen;

    /** A local server that echoes what it reads and counts down when its client closes. */
    private static ServerSocket echoServer(CountDownLatch closed) throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread echo = new Thread(() -> {
            try (Socket peer = server.accept()) {
                InputStream in = peer.getInputStream();
                OutputStream out = peer.getOutputStream();
                byte[] buf = new byte[4096];
                int n;
                // The loop ends at end of stream, so the latch counts down only after the client
                // closes its side; a read error leaves it up and the await times out.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                closed.countDown();
            } catch (IOException e) {
                // the test fails on its own assertions
            }
        });
        // A daemon thread cannot keep the test JVM alive if nobody connects.
        echo.setDaemon(true);
        echo.start();
        return server;
    }

    private void startUsb(boolean debugging, String serverFields) throws Exception {
        screen = App.open();
        ActivationServer.extraFields = serverFields;
        // The debugging setting decides whether USB mode starts or only asks to open the settings.
        Settings.Secure.putInt(screen.getContentResolver(), Settings.Global.ADB_ENABLED, debugging ? 1 : 0);
        // Only the key is read, so the preference need not be on the screen.
        CheckBoxPreference usb = new CheckBoxPreference(screen);
        usb.setKey("pref_usb_on");
        screen.onPreferenceChange(usb, true);
    }

    private DesktopClient connectClient() throws Exception {
        assertTrue("USB server up", App.run(() -> TetherServer.instance != null));
        // The server opens its port after it starts; retry for about five seconds, 100 ms apart.
        for (int attempt = 0; ; attempt++) {
            try {
                DesktopClient client = new DesktopClient(8739);
                assertTrue(App.run(() -> TetherServer.running));
                return client;
            } catch (IOException e) {
                if (attempt > 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void desktopClientSessionRelaysTcpDnsAndReportsTheInternetCheck() throws Exception {
        startUsb(true, "");
        try (DesktopClient client = connectClient()) {
            try (Socket stranger = new Socket("127.0.0.2", 8739)) {
                fail("the USB port answers only this phone's own address");
            } catch (ConnectException expected) {
                // the computer comes in through the USB link, at the loopback address
            }
            // The USB start activates through pu1.php, the hotspot through pw1.php.
            assertTrue(ActivationServer.requests.get(0).startsWith("GET /tallalio/pdanet/pu1.php?p="));
            assertEquals("USB Tether Connected!", MyService.getModeText(1, "on"));
            assertTrue("connected notification", App.run(() -> "PdaNet Connected (USB)!".equals(
                    shadowOf(MyService.instance).getLastForegroundNotification().tickerText.toString())));

            client.hello(1, 2, 0);
            DesktopClient.Received status = client.next(31);
            assertNotNull("status string after the Internet check", status);
            assertEquals(3, status.header.flags);
            DesktopClient.Received address = client.next(30);
            assertEquals(TallalioUtils.versionCode, address.header.id);
            assertEquals(0x0100007F, address.header.value);

            CountDownLatch remoteClosed = new CountDownLatch(1);
            try (ServerSocket echo = echoServer(remoteClosed)) {
                client.connect(5, "127.0.0.1", echo.getLocalPort(), 65535);
                DesktopClient.Received connected = client.next(20);
                assertEquals(5, connected.header.id);
                // Flags 0 on the connect reply means connected; a refused port gets 1.
                assertEquals(0, connected.header.flags);

                client.data(5, "ping through the phone".getBytes(), 4000);
                DesktopClient.Received ack = client.next(21);
                // The ack counts the 22 bytes of "ping through the phone" and returns the 4000
                // window the data carried.
                assertEquals(22, ack.header.length);
                assertEquals(4000, ack.header.window);
                assertEquals("ping through the phone", new String(client.next(22).body));

                client.close(5);
                // Closing the channel closes the phone's socket, which ends the echo loop.
                assertTrue("remote side sees the close", remoteClosed.await(10, TimeUnit.SECONDS));
            }

            App.udpExchange(client);

            client.dns(7, "verify.example");
            DesktopClient.Received dns = client.next(25);
            assertEquals(7, dns.header.id);
            assertEquals(0x0100007F, dns.header.address);
        }
    }

    @Test
    public void connectionToAClosedPortIsReportedAsReset() throws Exception {
        startUsb(true, "");
        int closedPort;
        // Binding and then closing gives a port that nothing listens on.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = probe.getLocalPort();
        }
        try (DesktopClient client = connectClient()) {
            client.hello(1, 6, 0);
            client.connect(9, "127.0.0.1", closedPort, 65535);
            DesktopClient.Received failed = client.next(20);
            assertEquals(9, failed.header.id);
            assertEquals(1, failed.header.flags);
            // A failed connect is followed by a reset for the same channel.
            DesktopClient.Received reset = client.next(23);
            assertEquals(9, reset.header.id);
            assertEquals(1, reset.header.flags);
        }
    }

    @Test
    public void hiddenTetherRewritesTheBrowserUserAgentOnPort80() throws Exception {
        startUsb(true, "&needHideTether=1");
        try (DesktopClient client = connectClient()) {
            assertEquals(1, TetherServer.modeFlag);
            client.hello(1, 6, 0);
            client.connect(3, "127.0.0.1", 80, 65535);
            assertEquals(0, client.next(20).header.flags);
            client.data(3, ("GET /page.html HTTP/1.1\r\nHost: dev.tethering.example\r\n"
                    + "User-Agent: Mozilla/5.0 (Linux; Android 14; Pixel 8) Mobile Safari\r\n\r\n").getBytes(), 4000);
            assertNotNull(client.next(22));
            String request = ActivationServer.requests.get(ActivationServer.requests.size() - 1);
            assertTrue(request, request.startsWith("GET /page.html"));
            assertTrue(request, request.contains("User-Agent: Mozilla/5.0 (en-us;)\r\n"));

            // a form with non-ASCII text, sent in two packets, then the next request on the connection
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            // A second loopback address lets another port-80 server run beside the one on
            // 127.0.0.1.
            try (ServerSocket web = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.2"))) {
                Thread recorder = new Thread(() -> {
                    try (Socket peer = web.accept()) {
                        peer.getInputStream().transferTo(received);
                    } catch (IOException e) {
                        // the test fails on its own assertions
                    }
                });
                recorder.start();
                client.connect(4, "127.0.0.2", 80, 65535);
                assertEquals(0, client.next(20).header.flags);
                String agent = "User-Agent: Mozilla/5.0 (X11; Linux) Firefox\r\n";
                String form = "POST /form HTTP/1.1\r\nHost: dev.tethering.example\r\n" + agent
                        + "Content-Length: 12\r\n\r\nna\u00efve";
                String next = "GET /next.html HTTP/1.1\r\nHost: dev.tethering.example\r\n" + agent + "\r\n";
                // The body is split across packets; its bytes pass unchanged, and the request
                // after it gets its user agent rewritten again.
                for (String packet : new String[] {form, " caf\u00e9", next}) {
                    client.data(4, packet.getBytes(StandardCharsets.UTF_8), 4000);
                    // Wait for each ack before sending the next packet.
                    assertNotNull(client.next(21));
                }
                client.close(4);
                // The recorder's read ends when the phone closes its side after close(4).
                recorder.join(10000);
            }
            String rewritten = "User-Agent: Mozilla/5.0 (en-us;)\r\n";
            assertEquals(("POST /form HTTP/1.1\r\nHost: dev.tethering.example\r\n" + rewritten
                    + "Content-Length: 12\r\n\r\nna\u00efve caf\u00e9"
                    + "GET /next.html HTTP/1.1\r\nHost: dev.tethering.example\r\n" + rewritten + "\r\n"),
                    new String(received.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void usbModeWithoutDebuggingAsksToOpenTheSettings() throws Exception {
        startUsb(false, "");
        App.run(() -> false, 5);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().startsWith("USB mode requires the USB Debugging setting"));
        // Without debugging, no mode starts and the server is never asked.
        assertEquals(0, MyService.mode);
        assertTrue(ActivationServer.requests.isEmpty());
    }
}
