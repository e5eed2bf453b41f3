/*
 * Stand-in for the maker's activation server, the report pages and the Internet check, reached
 * through stubs/hosts on port 80 of this machine. It is not the maker's code: it decodes the
 * query that ServerThread builds (the Base64 "p" parameter) and answers Base64 of
 * "errCode=0&..." computed from that request: a hashTag made from the request's own fields, for
 * the hotspot pages (pw1, pw2) a step recipe in hashCode that DeviceServices carries out (the AP
 * API steps: Wi-Fi off, AP on and polled; AP off), for the USB page useUnixSocket=0. It grants no
 * licence (no serverLevel). It also answers the report pages (postw, rl) and GET /favicon.ico,
 * and always refuses the licence check (/android/plus.php).
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ActivationServer extends Thread {
    private static ActivationServer running = null;

    /** Fields a test appends to each activation reply; a repeated key overrides the computed one. */
    public static volatile String extraFields = "";
    /** The request line and headers of every request, in order. */
    public static final List<String> requests = new ArrayList<String>();

    private final ServerSocket server;

    private ActivationServer() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80));
        setDaemon(true);
    }

    /** Starts the server once for the JVM, and clears what the last test left. */
    public static synchronized void launch() throws IOException {
        extraFields = "";
        synchronized (requests) {
            requests.clear();
        }
        if (running == null) {
            running = new ActivationServer();
            running.start();
        }
    }

    @Override
    public void run() {
        while (true) {
            try (Socket client = server.accept()) {
                serve(client);
            } catch (IOException e) {
                // the next client is served
            }
        }
    }

    private static void serve(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        StringBuilder head = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            head.append((char) c);
            if (head.indexOf("\r\n\r\n") >= 0) {
                break;
            }
        }
        String[] line = head.toString().split(" ");
        String path = line.length > 1 ? line[1] : "/";
        synchronized (requests) {
            requests.add(head.toString());
        }
        String body = answer(path);
        String reply = "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length()
                + "\r\nConnection: close\r\n\r\n" + body;
        OutputStream out = client.getOutputStream();
        out.write(reply.getBytes("ISO-8859-1"));
        out.flush();
    }

    private static String answer(String path) {
        int q = path.indexOf('?');
        String page = path.substring(path.lastIndexOf('/', q < 0 ? path.length() : q) + 1, q < 0 ? path.length() : q);
        Map<String, String> query = parse(q < 0 ? "" : path.substring(q + 1));
        if (path.startsWith("/android/plus.php")) {
            return "refused";
        }
        if (!path.startsWith("/tallalio/")) {
            return "";
        }
        if (page.startsWith("postw") || page.startsWith("rl")) {
            return "ok";
        }
        String p = query.get("p");
        if (p == null) {
            return encode("errCode=9&errMsg=Bad+request");
        }
        Map<String, String> request = parse(new String(Base64.getMimeDecoder().decode(p)));
        String hashTag = Integer.toHexString((request.get("manufacturer") + "|" + request.get("model") + "|"
                + request.get("hashTag")).hashCode());
        StringBuilder reply = new StringBuilder("errCode=0&hashTag=").append(hashTag);
        if (page.startsWith("pw")) {
            // Wi-Fi off (0.5 s), the AP switched on and polled until it is up; to stop, the AP off.
            reply.append("&hashCode=A05E10_S05");
            String iface = request.get("iface");
            if (iface != null && iface.length() > 0) {
                reply.append("&iface=").append(iface);
            }
        } else if (page.startsWith("pu")) {
            reply.append("&useUnixSocket=0");
        }
        return encode(reply.append(extraFields).toString());
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes());
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
                } catch (Exception e) {
                    // a malformed pair is left out
                }
            }
        }
        return fields;
    }
}
