/*
 * Stand-in for the desktop client, the program on the computer that speaks to the phone's
 * TetherServer on port 8739 (or over Bluetooth). It is not the maker's program: it speaks the control protocol the
 * app reads and writes, with com.sytetec.protocol.ControlMessage for every 32-byte header: it
 * sends the hello (15), opens connections through the phone (10), sends data (11), closes (12),
 * sends UDP (13), asks DNS (14) and ends (16); a reader thread keeps what comes back (20, 21,
 * 22, 23, 25, 29-31 and UDP replies), each with its body where the type carries one.
 */
package standin;

import com.sytetec.protocol.ControlMessage;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class DesktopClient implements AutoCloseable {
    /** One message from the phone. */
    public static final class Received {
        public final ControlMessage header;
        public final byte[] body;

        Received(ControlMessage header, byte[] body) {
            this.header = header;
            this.body = body;
        }
    }

    private final InputStream in;
    private final OutputStream out;
    private final Closeable link;
    private final BlockingQueue<Received> received = new LinkedBlockingQueue<Received>();
    private final List<Received> held = new ArrayList<Received>();
    private int sequence = 1;

    /** Connects over TCP, as the client does to the USB port. */
    public DesktopClient(int port) throws IOException {
        this(new Socket("127.0.0.1", port));
    }

    private DesktopClient(Socket socket) throws IOException {
        this(socket.getInputStream(), socket.getOutputStream(), socket);
    }

    /** Speaks over a link already open, such as a Bluetooth socket's streams. */
    public DesktopClient(InputStream in, OutputStream out, Closeable link) {
        this.in = in;
        this.out = out;
        this.link = link;
        Thread reader = new Thread(this::readLoop, "desktop-client-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop() {
        try {
            DataInputStream in = new DataInputStream(this.in);
            byte[] head = new byte[32];
            while (true) {
                in.readFully(head);
                ControlMessage header = ControlMessage.parse(head);
                byte[] body = new byte[0];
                // data (22), text (29), string commands (31) and UDP replies (type 0) carry a body
                if (header.type == 22 || header.type == 29 || header.type == 31 || header.type == 0) {
                    body = new byte[header.length];
                    in.readFully(body);
                }
                received.add(new Received(header, body));
            }
        } catch (IOException e) {
            // the phone closed the link
        }
    }

    /** The next message of the given type, keeping others for later; null after ten seconds. */
    public Received next(int type) throws InterruptedException {
        for (Received kept : held) {
            if (kept.header.type == type) {
                held.remove(kept);
                return kept;
            }
        }
        long end = System.currentTimeMillis() + 10000;
        Received message;
        while ((message = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (message.header.type == type) {
                return message;
            }
            held.add(message);
        }
        return null;
    }

    private synchronized void send(ControlMessage header, byte[] body) throws IOException {
        header.sequence = sequence++;
        header.length = body.length;
        byte[] packet = new byte[32 + body.length];
        header.encode(packet);
        System.arraycopy(body, 0, packet, 32, body.length);
        out.write(packet);
        out.flush();
    }

    private static ControlMessage header(int type, int id) {
        ControlMessage header = new ControlMessage();
        header.type = type;
        header.id = id;
        return header;
    }

    private static int address(String host) throws IOException {
        byte[] b = InetAddress.getByName(host).getAddress();
        return (b[0] & 0xFF) | ((b[1] & 0xFF) << 8) | ((b[2] & 0xFF) << 16) | ((b[3] & 0xFF) << 24);
    }

    /** The hello: flags 2 opens the session; value carries a stored hash (0 for none). */
    public void hello(int id, int flags, int value) throws IOException {
        ControlMessage hello = header(15, id);
        hello.flags = flags;
        hello.value = value;
        send(hello, new byte[0]);
    }

    /** Opens a TCP connection through the phone; port and window travel in network order. */
    public void connect(int id, String host, int port, int window) throws IOException {
        ControlMessage connect = header(10, id);
        connect.address = address(host);
        connect.port = ((port & 0xFF) << 8) | ((port >> 8) & 0xFF);
        connect.window = Integer.reverseBytes(window);
        send(connect, new byte[0]);
    }

    /** Data for an open connection; flags carries the window end. */
    public void data(int id, byte[] bytes, int windowEnd) throws IOException {
        ControlMessage data = header(11, id);
        data.flags = windowEnd;
        send(data, bytes);
    }

    public void close(int id) throws IOException {
        send(header(12, id), new byte[0]);
    }

    /** A UDP datagram from local port id to host:port. */
    public void udp(int id, String host, int port, byte[] bytes) throws IOException {
        ControlMessage udp = header(13, id);
        udp.address = address(host);
        udp.port = port;
        send(udp, bytes);
    }

    public void dns(int id, String name) throws IOException {
        send(header(14, id), name.getBytes("UTF-8"));
    }

    public void end() throws IOException {
        send(header(16, 0), new byte[0]);
    }

    @Override
    public void close() throws IOException {
        link.close();
    }
}
