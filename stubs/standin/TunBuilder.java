/*
 * Stand-in for the phone's tun device: a Robolectric shadow of android.net.VpnService.Builder.
 * Robolectric's own Builder needs Android's InetAddress.parseNumericAddress for the String forms
 * of addAddress, addRoute and addDnsServer; this shadow records them instead (as "address/prefix")
 * and returns the real builder. establish() returns a ParcelFileDescriptor over one end of a
 * connected local socket pair; the other end, `client`, is the hotspot client's side, which a
 * test reads and writes. The descriptor comes from the socket channel itself (needs
 * --add-opens java.base/sun.nio.ch=ALL-UNNAMED), because Robolectric's ParcelFileDescriptor is
 * file-backed.
 */
package standin;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class TunBuilder {
    public static final List<String> addresses = new ArrayList<>();
    public static final List<String> routes = new ArrayList<>();
    public static final List<String> dnsServers = new ArrayList<>();
    /** The hotspot client's end of the tun. */
    public static Socket client;
    /** The phone's end; kept so that nothing closes its descriptor but the app. */
    private static SocketChannel phone;

    @RealObject private VpnService.Builder builder;

    @Resetter
    public static void reset() {
        addresses.clear();
        routes.clear();
        dnsServers.clear();
        client = null;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // This records the address unchecked, while Android's Builder parses it and throws
        // IllegalArgumentException for a bad address or prefix.
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        try (ServerSocketChannel listener = ServerSocketChannel.open()) {
            listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            client = new Socket(InetAddress.getLoopbackAddress(), listener.socket().getLocalPort());
            phone = listener.accept();
        }
        FileDescriptor descriptor = (FileDescriptor) Class.forName("sun.nio.ch.SelChImpl")
                .getMethod("getFD").invoke(phone);
        return new ParcelFileDescriptor(descriptor);
    }
}
