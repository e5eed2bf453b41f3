/*
 * Runs a blocking accept loop on one Bluetooth server socket and hands an accepted client to the
 * owning BluetoothTether while it waits in waitForConnection. With handshake on, a client must
 * pass a 32-byte header exchange that picks connection mode 2 or 3; otherwise mode 1 is used. The
 * socket and PcLinkState.connectionMode are set under the owner's monitor before notify wakes the
 * waiter. Any exception ends the loop and wakes a waiting owner with no socket.
 */
package com.talratec;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.sytetec.pcbridge.PcLinkState;
import com.sytetec.protocol.PacketBuffer;
import com.tallalio.MyService;

import java.io.InputStream;
import java.io.OutputStream;

final class AcceptThread extends Thread {
    BluetoothServerSocket serverSocket = null;
    private boolean handshake = false;
    final com.talratec.BluetoothTether owner;
    public AcceptThread(BluetoothTether owner, BluetoothServerSocket server, boolean handshake) {
        super();
        this.owner = owner;
        serverSocket = server;
        this.handshake = handshake;
    }
    @Override
    public final void run() {
        Looper.prepare();
        try {
            // The loop ends through the outer catch once stop closes the server socket, because
            // accept then throws.
            while (MyService.instance != null) {
                BluetoothSocket client = serverSocket.accept();
                // A client that arrives while no one is waiting is closed, not queued.
                if (!owner.waiting) {
                    client.close();
                    continue;
                }

                int connectionMode;

                if (handshake) {
                    // exchange a 32-byte header; the client's flags decide acceptance and mode
                    InputStream input = client.getInputStream();
                    OutputStream output = client.getOutputStream();
                    connectionMode = 2;
                    boolean accepted;
                    try {
	                PacketBuffer header = new PacketBuffer(32);
                        // A single read may return fewer than 32 bytes, and any short read counts
                        // as a rejection.
                        int bytesRead = input.read(header.data);
	                if (bytesRead == 32) {
	                    int flags = header.getUnsignedShort(4);
	                    PacketBuffer response = new PacketBuffer(32);
	                    response.putUnsignedShort(0, 1);
	                    response.putUnsignedShort(2, 991);
                            response.putUnsignedShort(4, 1);
	                    output.write(response.data);
	                    output.flush();
                            // Bit 0 of the client's flags rejects the link and bit 1 picks mode 3.
                            // For example, flags 2 is accepted as mode 3, and flags 3 is rejected
                            // even though the reply was already sent.
                            accepted = (flags & 1) == 0;
                            connectionMode = (flags & 2) != 0 ? 3 : 2;
                        }
                        else {
                            accepted = false;
                            connectionMode = 2;
                        }
                    }
                    catch (Exception e) {
                        accepted = false;
                    }
                    if (!accepted) {
                        client.close();
                        continue;
                    }
                }
                else {
                    connectionMode = 1;
                }

                synchronized (owner) {
                    // This is checked again under the lock because up to three listener threads
                    // can get here at once. Only the first one to arrive while socket is still
                    // null keeps its client.
                    if (owner.socket == null && owner.waiting) {
                        owner.socket = client;
                        PcLinkState.connectionMode = connectionMode;
                        owner.notify();
                    }
                    else {
                        client.close();
                    }
                }
            }
        }
        catch (Exception E) {
            synchronized (owner) {
                if (owner.waiting) {
                    owner.notify();
                }
            }
        }
    }
}
