package com.tallalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.view.Menu;

import com.talratec.NetUtils;
import com.tallalio.proxy.ProxyServerThread;
import com.tallalio.proxy.ProxyService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ActivationServer;

@RunWith(RobolectricTestRunner.class)
public class ProxyTest {
    /**
     * Reads one byte at a time so it stops right after the end text and leaves later bytes on the
     * stream; at end of stream it returns what it has.
     */
    private static String readUntil(InputStream in, String end) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int b;
        while (!text.toString().contains(end) && (b = in.read()) >= 0) {
            text.write(b);
        }
        return text.toString();
    }

    private static String shownAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void proxyRunsWhileTheHotspotRunsAndRewritesBrowserRequests() throws Exception {
        HotspotSettings screen = App.open();
        ActivationServer.extraFields = "&needHideTether=2";
        CheckBoxPreference toggle = (CheckBoxPreference) screen.findPreference("pref_hotspot_on");
        screen.onPreferenceChange(toggle, true);
        assertTrue("hotspot started", App.run(() -> toggle.isChecked() && !HotspotController.busy));

        Menu menu = new RoboMenu(screen);
        screen.onPrepareOptionsMenu(menu);
        // The menu offers the proxy only while the hotspot runs.
        assertEquals("Run Proxy", menu.findItem(HotspotSettings.MNU_PROXY_ENABLE).getTitle());
        screen.onOptionsItemSelected(new RoboMenuItem(HotspotSettings.MNU_PROXY_ENABLE));
        assertTrue(App.run(() -> ProxyService.instance != null));
        assertTrue(shownAlert().startsWith("Web Proxy will be running until WiFi Hotspot stops."));
        // This machine has no hotspot interface, so findHotspotIp finds none; the phone would
        // give the hotspot's own address here. The loopback address stands in for it.
        ProxyServerThread.hotspotAddress = TallalioUtils.resolveIpv4("127.0.0.1");

        Socket browser = null;
        // The proxy starts on its own thread, so try for about five seconds: 50 tries 100 ms
        // apart.
        for (int attempt = 0; browser == null; attempt++) {
            try {
                browser = new Socket("127.0.0.1", 8000);
            } catch (IOException e) {
                assertTrue("proxy listening", attempt < 50);
                Thread.sleep(100);
            }
        }
        try (Socket http = browser) {
            http.getOutputStream().write(("GET http://dev.tethering.example/page.html HTTP/1.1\r\n"
                    + "Host: dev.tethering.example\r\nUser-Agent: Desktop Browser 1.0\r\n"
                    + "Accept-Encoding: br, deflate\r\n\r\n").getBytes());
            assertTrue(readUntil(http.getInputStream(), "\r\n\r\n").startsWith("HTTP/1.1 200 OK"));
        }
        String forwarded = ActivationServer.requests.get(ActivationServer.requests.size() - 1);
        // The absolute URL becomes a path, the user agent is replaced with NetUtils.userAgent and
        // "br, deflate" becomes gzip.
        assertTrue(forwarded, forwarded.startsWith("GET /page.html HTTP/1.1"));
        assertTrue(forwarded, forwarded.contains("User-Agent: " + NetUtils.userAgent + "\r\n"));
        assertTrue(forwarded, forwarded.contains("Accept-Encoding: gzip\r\n"));

        try (ServerSocket target = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                Socket tunnel = new Socket("127.0.0.1", 8000)) {
            // CONNECT opens a raw tunnel; after the 200 reply, bytes pass through unchanged both
            // ways.
            tunnel.getOutputStream().write(("CONNECT 127.0.0.1:" + target.getLocalPort()
                    + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes());
            try (Socket remote = target.accept()) {
                assertEquals("HTTP/1.1 200 Connection established\r\n\r\n",
                        readUntil(tunnel.getInputStream(), "\r\n\r\n"));
                OutputStream up = tunnel.getOutputStream();
                up.write("hello remote".getBytes());
                assertEquals("hello remote", readUntil(remote.getInputStream(), "remote"));
                remote.getOutputStream().write("hello browser".getBytes());
                assertEquals("hello browser", readUntil(tunnel.getInputStream(), "browser"));
            }
        }

        // a form whose body starts in the header's packet, then the next request to the same site
        try (ServerSocket site = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                Socket form = new Socket("127.0.0.1", 8000)) {
            String target = "http://127.0.0.1:" + site.getLocalPort();
            OutputStream up = form.getOutputStream();
            // Only 2 of the 5 body bytes ride with the header, and the header name is lowercase;
            // the proxy must count the other 3 before it reads the next request.
            up.write(("POST " + target + "/form HTTP/1.1\r\nHost: 127.0.0.1\r\ncontent-length: 5\r\n\r\nhe").getBytes());
            try (Socket server = site.accept()) {
                server.setSoTimeout(10000);
                InputStream in = server.getInputStream();
                assertTrue(readUntil(in, "\r\n\r\nhe").startsWith("POST /form HTTP/1.1\r\n"));
                up.write("llo".getBytes());
                assertEquals("llo", readUntil(in, "llo"));
                up.write(("GET " + target + "/next.html HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes());
                // The second request on the same connection is rewritten too, so it was read as a
                // new request and not as body.
                assertTrue(readUntil(in, "\r\n\r\n").startsWith("GET /next.html HTTP/1.1\r\n"));
            }
        }

        // A client from another address is accepted and closed at once, so the read sees end of
        // stream.
        try (Socket stranger = new Socket("127.0.0.2", 8000)) {
            assertEquals(-1, stranger.getInputStream().read());
        }
        ProxyService.instance.stopSelf();
        assertTrue(App.run(() -> ProxyService.instance == null));
    }

    @Test
    public void proxyNeedsTheHotspotFirst() throws Exception {
        HotspotSettings screen = App.open();
        screen.onOptionsItemSelected(new RoboMenuItem(HotspotSettings.MNU_PROXY_ENABLE));
        // Give the posted alert a few rounds to show.
        App.run(() -> false, 2);
        assertEquals("Please activate WiFi Hotspot first before enabling Web Proxy", shownAlert());
        Menu menu = new RoboMenu(screen);
        screen.onPrepareOptionsMenu(menu);
        // Without a running hotspot the proxy item is left out of the menu.
        assertNull(menu.findItem(HotspotSettings.MNU_PROXY_ENABLE));
        assertNotNull(menu.findItem(HotspotSettings.MNU_HELP));
        assertNull(ProxyService.instance);
    }
}
