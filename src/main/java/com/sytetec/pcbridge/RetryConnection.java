/*
 * Relays one outbound TCP stream that the PC controls through ControlMessages rather than raw
 * segments. The thread connects to the host and port from the opening message, reports success or
 * failure to the PC with a type 20 message, then writes each queued payload to the socket and
 * acknowledges it with a type 21 message carrying its length and window. close tears down streams
 * and socket, sends a type 23 status for a connected or failed session and removes the entry from
 * the ConnectionTable; the closed flag lets it run only once.
 */
package com.sytetec.pcbridge;

import com.talratec.NetUtils;
import com.talratec.TetherServer;
import com.sytetec.protocol.ControlMessage;
import com.sytetec.protocol.PacketBuffer;
import com.sytetec.protocol.PacketQueue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public final class RetryConnection extends Thread {
	/**
	 * Connection state: 0: None, 1: Connecting, 3: Connected, 5: Closing,
	 * 6: Connect failed
	 */
	public int state;

	public int sessionId;
	private Socket socket = null;
	public InputStream input = null;
	private OutputStream output = null;
	public SocketReaderThread reader = null;
	private PacketQueue queue = new PacketQueue();
	public boolean closed = false;

	public String host;
	public int port;

	public long closeTime = 0;
	public long connectTime = 0;
	private int window = 0;
	private UserAgentFilter userAgentFilter = new UserAgentFilter();

	public RetryConnection(ControlMessage msg) {
		sessionId = msg.id;
		host = NetUtils.ipToString(msg.address);
		port = NetUtils.swap16(msg.port);
		window = NetUtils.reverseInt(msg.window);
	}

	private synchronized void sendStatus(boolean bResetConnect) {
		ControlMessage msg = new ControlMessage();
		msg.type = 23;
		msg.flags = bResetConnect ? 1 : 0;
		msg.id = sessionId;
		msg.sequence = PcLinkState.sequence++;

		PacketBuffer buf = new PacketBuffer(32);
		msg.encode(buf.data);
		PcLinkState.sendToPc(buf);
	}

	public final void close() {
		// A connection whose thread never started (state 0) is left alone; closed is set first so
		// the nested closeById call back into this method does nothing.
		if (!closed && state != 0) {
			closed = true;
			if (queue.waiting) {
				this.interrupt();
			}

			if (input != null) {
				try {
					input.close();
				} catch (IOException ioEx) {
				}
				input = null;
			}
			reader = null;

			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
				}
				output = null;
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
				socket = null;
			}

			if (PcLinkState.isConnected()) {
				closeTime = System.currentTimeMillis();
				// Flag 0 reports a normal close of an established session, flag 1 a session whose
				// connect failed.
				if (state == 3) {
					sendStatus(false);
				} else if (state == 6) {
					sendStatus(true); // client not connected
				}
			}

			ConnectionTable table = PcLinkState.getConnections();
			if (table != null) {
				table.closeById(sessionId);
			}
		}
	}

	public final void send(PacketBuffer packet, int winEnd) {
		if (this.isAlive()) {
			// the window size travels in the upper 16 bits of the length
			packet.length += winEnd << 16;
			queue.put(packet);
		}
	}

	@Override
	public final void run() {
		if (!PcLinkState.isConnected())
			return;

		boolean blnConnBad = false;
		try {
			state = 1;

			try {
				socket = new Socket(host, port);
			} catch (UnknownHostException e1) {
				blnConnBad = true;
			} catch (IOException e2) {
				blnConnBad = true;
			}

			if (!blnConnBad) {
				if (!PcLinkState.isConnected())
					return; // client closed

				connectTime = System.currentTimeMillis();
				state = 3;

				ControlMessage msg = new ControlMessage();
				msg.type = 20;
				msg.flags = 0;
				msg.id = sessionId;
				msg.sequence = PcLinkState.sequence++;

				PacketBuffer buf = new PacketBuffer(32);
				msg.encode(buf.data);
				PcLinkState.sendToPc(buf);

				try {
					input = socket.getInputStream();
					output = socket.getOutputStream();
					reader = new SocketReaderThread(sessionId);
					reader.start();
					// now start read and write

					while (PcLinkState.isConnected()) { // client not
																// disconnected

						PacketBuffer packet = (PacketBuffer) queue.take();
						if (packet == null || !PcLinkState.isConnected()) {
							break;
						}

						// the upper 16 bits of the length carry the window size
						int szWin = packet.length >> 16;
						packet.length &= 0xffff;

						// An empty packet at offset 4 asks for a half-close: the socket's output
						// is shut down and the loop ends.
						if (packet.offset == 4 && packet.length == 0) {
							socket.shutdownOutput();
							break;
						}
						int buflen = packet.length;

                        //add a filter for UA
					    if (TetherServer.modeFlag > 0 && port==80)  {
                            userAgentFilter.filterPacket(packet);
					    }

						output.write(packet.data, packet.offset, packet.length);
						output.flush();

						ControlMessage ackMsg = new ControlMessage();
						ackMsg.type = 21;
						ackMsg.flags = 0;
						ackMsg.id = sessionId;
						ackMsg.sequence = PcLinkState.sequence++;
						// The acknowledgement reports the length taken before filtering, so it
						// matches the bytes the PC sent.
						ackMsg.length = buflen;
						ackMsg.window = szWin;
						PacketBuffer pb = new PacketBuffer(32);
						ackMsg.encode(pb.data);
						PcLinkState.sendToPc(pb);
						int rxLen = PcLinkState.rxBytes;
						PcLinkState.rxBytes = rxLen + packet.length;
					}
				} catch (IOException ex) {
				}
			} 
            
			if (blnConnBad) {
				state = 6;
				ControlMessage msg = new ControlMessage();
				msg.type = 20;
				msg.flags = 1;
				msg.id = sessionId;
				msg.sequence = PcLinkState.sequence++;

				PacketBuffer buf = new PacketBuffer(32);
				msg.encode(buf.data);
				PcLinkState.sendToPc(buf);

				// Removing the entry runs close, which with state 6 also sends the PC a status
				// message with flag 1.
				synchronized (PcLinkState.getConnections()) {
					PcLinkState.getConnections().closeById(sessionId);
				}
			}

		} catch (Exception e1) {
		} finally {
			// State 5 means ConnectionTable.closeAll has already closed this session.
			if (state != 5){
				close();
			}
		}
	}
}
