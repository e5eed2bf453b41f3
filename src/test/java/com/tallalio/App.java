package com.tallalio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.talratec.TetherServer;
import com.tallalio.proxy.ProxyService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import standin.ActivationServer;
import standin.DesktopClient;
import standin.DeviceServices;

/**
 * Test helper: runs the app the way Android would. Robolectric keeps the app's static state from
 * one test to the next, so reset() puts it back as a fresh process has it; run() turns the main
 * looper and the clock, and starts and stops the services the app asks for.
 */
final class App {
    /**
     * Holds one controller per running service class, in start order. find() matches them by class
     * name.
     */
    private static final List<ServiceController<? extends Service>> services = new ArrayList<>();

    private App() {
    }

    static HotspotSettings open() throws Exception {
        // Reset first, because statics left over from an earlier test would otherwise leak into
        // this one.
        reset();
        DeviceServices.install();
        ActivationServer.launch();
        HotspotSettings screen = Robolectric.buildActivity(HotspotSettings.class).setup().get();
        // One round lets the activity's first posted tasks run.
        run(() -> true, 1);
        return screen;
    }

    static void reset() {
        services.clear();
        TallalioUtils.settingsActivity = null;
        TallalioUtils.appContext = null;
        TallalioUtils.resources = null;
        TallalioUtils.versionCode = 0;
        TallalioUtils.licenseLevel = 0;
        TallalioUtils.dialogShowing = false;
        TallalioUtils.offlineMode = false;
        // A new handler is made so that posts land on this test's main looper.
        TallalioUtils.mainHandler = new Handler(Looper.getMainLooper());
        HotspotController.wifiManager = null;
        HotspotController.busy = false;
        HotspotController.stopping = false;
        HotspotController.hotspotRunning = false;
        HotspotController.clientListMode = 0;
        HotspotController.connectedDevicesMethod = null;
        ServerThread.instance = null;
        MyService.instance = null;
        MyService.mode = 0;
        MyService.maxDownload = 0;
        ProxyService.instance = null;
        // Disconnect the previous server before the next test starts a new one, so its connections
        // close.
        if (TetherServer.instance != null) {
            TetherServer.instance.disconnect("test reset", true);
        }
        if (MyService.monitorThread != null) {
            MyService.monitorThread.closeSockets();
            MyService.monitorThread = null;
        }
    }

    /** Runs the app until the condition holds, at most about ten seconds of real time. */
    static boolean run(BooleanSupplier condition, int maxRounds) throws InterruptedException {
        for (int round = 0; round < maxRounds; round++) {
            // The looper is paused. idleFor moves its clock 100 ms ahead and runs what falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            serviceRequests();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The app's background threads do not run on the looper, so they get real time here.
            // 500 rounds of 20 ms is about ten seconds.
            Thread.sleep(20);
        }
        // Checked once more after the last round, so work finished during the final sleep still
        // counts.
        return condition.getAsBoolean();
    }

    static boolean run(BooleanSupplier condition) throws InterruptedException {
        return run(condition, 500);
    }

    /** The desktop client sends UDP through the phone; the reply comes back as a type-0 message. */
    static void udpExchange(DesktopClient client) throws Exception {
        // Echo peer on an ephemeral loopback port.
        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            client.udp(40123, "127.0.0.1", echo.getLocalPort(), "udp ping".getBytes());
            DatagramPacket datagram = new DatagramPacket(new byte[64], 64);
            echo.setSoTimeout(10000);
            echo.receive(datagram);
            // The phone keeps the client's source port 40123 on the datagram it sends.
            assertEquals(40123, datagram.getPort());
            assertEquals("udp ping", new String(datagram.getData(), 0, datagram.getLength()));
            echo.send(new DatagramPacket("udp pong".getBytes(), 8, datagram.getSocketAddress()));
            DesktopClient.Received reply = client.next(0);
            assertEquals("udp pong", new String(reply.body));
            assertEquals(echo.getLocalPort(), reply.header.port);
            assertEquals(0x0100007F, reply.header.address);
        }
    }

    @SuppressWarnings("unchecked")
    private static void serviceRequests() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent started;
        // A start for a class that is already running reuses its controller, as Android delivers
        // onStartCommand to the live instance.
        while ((started = app.getNextStartedService()) != null) {
            try {
                Class<? extends Service> type =
                        (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                ServiceController<? extends Service> running = find(type);
                if (running == null) {
                    running = Robolectric.buildService(type, started).create();
                    services.add(running);
                }
                running.withIntent(started).startCommand(0, services.size());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        Intent stopped;
        while ((stopped = app.getNextStoppedService()) != null) {
            // Stopping a service that is not running finds null, which stop() ignores.
            stop(find(stopped.getComponent().getClassName()));
        }
        // Iterate over a copy, because stop() removes from services.
        for (ServiceController<? extends Service> running : new ArrayList<>(services)) {
            if (shadowOf(running.get()).isStoppedBySelf()) {
                stop(running);
            }
        }
    }

    private static void stop(ServiceController<? extends Service> running) {
        if (running != null) {
            services.remove(running);
            running.destroy();
        }
    }

    private static ServiceController<? extends Service> find(Class<?> type) {
        return find(type.getName());
    }

    private static ServiceController<? extends Service> find(String name) {
        for (ServiceController<? extends Service> running : services) {
            if (running.get().getClass().getName().equals(name)) {
                return running;
            }
        }
        return null;
    }
}
