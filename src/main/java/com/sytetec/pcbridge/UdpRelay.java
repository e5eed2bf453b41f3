/*
 * Relays UDP datagrams for one local port between the PC link and the network. The first `send`
 * opens the socket, sends the datagram and, if that send succeeds, starts this thread. `run` then
 * loops on received replies. Each reply goes on as an IP packet or, in connection mode 3, behind a
 * 32-byte `ControlMessage` header straight to the PC. The loop stops when the link drops, when
 * `PacketDispatcher.sessions` no longer holds this port, when a receive fails or times out, or
 * after one reply to a port-53 send; the session is then closed.
 */
package com.sytetec.pcbridge;

import com.talratec.NetUtils;
import com.sytetec.protocol.ControlMessage;
import com.sytetec.protocol.PacketBuffer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

final class UdpRelay
extends Thread
{
  private ControlMessage response = null;
  private boolean stopped = false;
  private int port = 0;
  DatagramSocket socket = null;
  private int dstPort = 0;
  
  public UdpRelay(int localPort)
  {
    this.port = localPort;
    // The response header is prepared once here; only length, sequence, address and port change
    // per reply in `run`.
    this.response = new ControlMessage();
    this.response.headerLength = 24;
    this.response.port = this.port;
  }
  
  private void log(String msg)
  {
    new StringBuilder("u=").append(this.port).append(":").append(msg);
  }
  
  public final void shutdown()
  {
    log("");
    // `stopped` is set first so later `send` calls return at once; closing the socket makes a
    // blocked `receive` throw, which ends `run` through its `finally`.
    this.stopped = true;
    if (this.socket != null) {
      this.socket.close();
    }
  }
  
  public final void send(int dstIp, int dstPort, PacketBuffer packet)
  {
    if (this.stopped) {
      return;
    }
    this.dstPort = dstPort;
    
    // `isNew` is kept so `start()` runs only once, after the first datagram has actually gone out.
    boolean isNew = this.socket == null;
    if (isNew) {
      try
      {
        this.socket = new DatagramSocket(this.port);
      }
      catch (Exception e)
      {
        try
        {
          // If the requested local port cannot be bound, any free port is used instead.
          this.socket = new DatagramSocket();
        }
        catch (Exception e2)
        {
          log("");
          return;
        }
      }
      try
      {
        // A receive now blocks at most 60 seconds; the timeout throws, ending `run` and closing
        // the session.
        this.socket.setSoTimeout(60000);
      }
      catch (Exception e)
      {
        log("");
        return;
      }
    }
    try
    {
      byte[] ip = NetUtils.ipToBytes(dstIp);
      
      DatagramPacket d = new DatagramPacket(packet.data, packet.offset, packet.length, InetAddress.getByAddress(ip), dstPort);
      
      this.socket.send(d);
      if (isNew) {
        start();
      }
    }
    catch (Exception e)
    {
      log("");
      // A failed send tears down the whole session for this port, not just this datagram.
      PacketDispatcher.closeSession(this.port);
    }
  }
  
  public final void run()
  {
    PacketBuffer outBuf = new PacketBuffer(4096);
    PacketBuffer inBuf = new PacketBuffer(4096);
    try
    {
      while ((PcLinkState.isConnected()) && (PacketDispatcher.sessions.get(new Integer(this.port)) != null))
      {
        DatagramPacket packet;
        // In mode 3 at most 4064 bytes are read, so the 32-byte header plus payload fits the
        // 4096-byte `outBuf` exactly (32 + 4064 = 4096).
        if (PcLinkState.connectionMode == 3) {
          packet = new DatagramPacket(inBuf.data, 4064);
        } else {
          packet = new DatagramPacket(inBuf.data, 1400);
        }
        this.socket.receive(packet);
        int len = packet.getLength();
        if (len > 0)
        {
          // The sender's four address bytes are read as a little-endian int to match how addresses
          // are passed elsewhere.
          int srcIp = NetUtils.readLeInt(packet.getAddress().getAddress());
          if (PcLinkState.connectionMode != 3)
          {
            inBuf.length = len;
            // Both ports go through `swap16` before being handed to `sendIpPacket`; the reply is
            // addressed to `HandshakeHandler.serverAddress`.
            PacketSender.sendIpPacket(inBuf, srcIp, NetUtils.swap16(packet.getPort()), HandshakeHandler.serverAddress, NetUtils.swap16(this.port));
          }
          else
          {
            this.response.length = len;
            this.response.sequence = (PcLinkState.sequence++);
            this.response.address = srcIp;
            this.response.port = packet.getPort();
            this.response.encode(outBuf.data);
            
            // 32-byte header followed by the received payload
            outBuf.length = (32 + len);
            
            NetUtils.copyBytes(outBuf.data, 32, inBuf.data, 0, len);
            PcLinkState.sendToPc(outBuf);
          }
          // Resetting when within 4096 of the maximum keeps the following add (at most 4064) from
          // overflowing.
          if (PcLinkState.txBytes > Integer.MAX_VALUE - 4096) {
            PcLinkState.txBytes = 0;
          }
          PcLinkState.txBytes += len;
          // A port-53 exchange expects a single reply, so the thread ends after the first one and
          // `finally` closes the session.
          if (this.dstPort == 53) {
            return;
          }
        }
      }
      return;
    }
    catch (Exception e)
    {
      return;
    }
    finally
    {
      PacketDispatcher.closeSession(this.port);
    }
  }
}
