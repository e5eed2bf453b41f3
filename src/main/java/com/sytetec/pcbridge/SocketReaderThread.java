/*
 * Copies data from one connection's input stream to the PC. Each read fills a 4096-byte buffer
 * after a 32-byte slot. That slot is then filled with a type-22 control message carrying the
 * connection id, byte count and next shared sequence number. The result goes to
 * PcLinkState.sendToPc. The loop runs while the link is connected and ends when the connection is
 * missing or closed, reaches end of stream, or fails.
 */
package com.sytetec.pcbridge;

import com.sytetec.protocol.ControlMessage;
import com.sytetec.protocol.PacketBuffer;
import java.net.SocketTimeoutException;

public final class SocketReaderThread extends Thread {
    private int connectionId = 0;
    private ControlMessage statusMessage = null;

    public SocketReaderThread(int id) {
        connectionId = id;
        statusMessage = new ControlMessage();
        statusMessage.type = 22;
        statusMessage.id = connectionId;
    }

    @Override
    public final void run() {
        PacketBuffer buffer;
        int bytesRead;
        RetryConnection connection;
        ConnectionTable connections;

        buffer = new PacketBuffer(4096);

        while (PcLinkState.isConnected()) {
            connections = PcLinkState.getConnections();

            if (connections == null) {
                return;
            }

            connection = connections.getRetryConnection(connectionId);

            if (connection == null || connection.closed) {
                return;
            }

            if (connection.input != null) {
                try {
                    // Data lands at offset 32 so the header can be encoded in front without
                    // copying; 4064 is the rest of the 4096-byte buffer.
                    bytesRead = connection.input.read(buffer.data, 32, 4064);

                    if (bytesRead == -1) {
                        connection.close();
                        return;
                    }

                    if (bytesRead <= 0) {
                        continue;
                    }
                } catch (SocketTimeoutException ex) {
                    // A read timeout only loops back, re-checking link and connection state so the
                    // thread can exit after a disconnect.
                    continue;
                } catch (Exception ex) {
                    connection.close();
                    return;
                }

                statusMessage.length = bytesRead;
                statusMessage.sequence = PcLinkState.sequence++;
                statusMessage.encode(buffer.data);
                buffer.length = bytesRead + 32;
                PcLinkState.sendToPc(buffer);

                // One read adds at most 4064, so zeroing the counter above Integer.MAX_VALUE -
                // 4096 keeps the sum from overflowing.
                if (PcLinkState.txBytes > Integer.MAX_VALUE - 4096) {
                    PcLinkState.txBytes = 0;
                }

                PcLinkState.txBytes += bytesRead;
            }
        }
    }
}
