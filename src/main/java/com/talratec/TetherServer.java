/*
 * Serves PC links one after another over Bluetooth, an Android local socket or loopback TCP port
 * 8739. For each link it reads the link's input into the bridge layer while a UsbWriteThread sends
 * queued packets back to the PC. run loops while instance is non-null: it opens a transport,
 * starts or reattaches the writer, picks a reader from PcLinkState.connectionMode, then tears
 * down. The static flags running, sessionOpen and keepAlive are shared with the writer, the helper
 * threads and callers of sendToPc. keepAlive marks a dropped link whose writer and session are
 * kept so the next accept can resume them.
 */
package com.talratec;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Looper;

import com.sytetec.pcbridge.ConnectionTable;
import com.sytetec.pcbridge.DnsDispatcher;
import com.sytetec.pcbridge.PacketDispatcher;
import com.sytetec.pcbridge.PcLinkState;
import com.sytetec.pcbridge.RetryConnection;
import com.sytetec.pcbridge.UsbFrameProtocol;
import com.sytetec.protocol.ControlMessage;
import com.sytetec.protocol.PacketBuffer;
import com.sytetec.protocol.PacketQueue;
import com.tallalio.TallalioUtils;
import com.tallalio.MyService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TetherServer extends Thread {
   /**
    * Set in run after a client is accepted and cleared by stopSession; the reader and writer loops
    * stop when it drops.
    */
   public static boolean running = false;
   /**
    * run keeps accepting while this is non-null; disconnect with stop=true clears it.
    */
   public static TetherServer instance = null;
   /**
    * Taken from flag bit value 2 of the opening type-15 message and cleared by type 16; an ended
    * non-Bluetooth stream with this set is treated as a recoverable drop.
    */
   public static boolean sessionOpen = false;
   /**
    * When true, closeStreams keeps the writer and starts a DelayedStopThread, and run points the
    * kept writer at the next connection's output instead of starting a new one.
    */
   public static boolean keepAlive = false;
   /**
    * Chooses the Android local socket over loopback TCP when Bluetooth is not active.
    */
   public static boolean useLocalSocket = false;
   public static int modeFlag = 0;
   public UsbWriteThread writeThread = null;
   private BluetoothTether bluetooth = null;
   private LocalServerSocket localServer = null;
   private LocalSocket localSocket = null;
   private ServerSocket serverSocket = null;
   private Socket socket = null;
   private InputStream input = null;
   /**
    * Id from the opening type-15 message; reset to 0 at the start of each readPacketLoop.
    */
   private int connId = 0;
   /**
    * Flag bit value 4 of the opening type-15 message; it suppresses both the ConnectionCheckThread
    * report and the stored-hash send.
    */
   boolean noConnectCheck = false;
   /**
    * Non-null while the UpgradeNoticeThread loop should keep running; that thread also clears it
    * when it exits.
    */
   UpgradeNoticeThread upgradeThread = null;

   public TetherServer() {
      if(MyService.isBluetoothActive()) {
         this.bluetooth = new BluetoothTether();
         // A failed Bluetooth start leaves bluetooth null and returns before the foreground
         // update, and run later reports the failure and disconnects.
         if(!this.bluetooth.start()) {
            this.bluetooth = null;
            NetUtils.showToast("Fail to initiate Bluetooth");
            if(MyService.instance != null) {
               MyService.instance.stopAsync();
            }

            return;
         }
      }

      if(MyService.instance != null) {
         MyService.instance.updateForeground(true);
      }
   }

   /**
    * Only the first call after a running session resets link state and the service's running flag;
    * keepAlive is cleared on every call, so a pending DelayedStopThread then does nothing.
    */
   public static void stopSession() {
      if(running) {
         running = false;
         PcLinkState.reset();
         if(MyService.instance != null) {
            MyService.instance.setRunning(false);
         }
      }

      keepAlive = false;
   }

   // Answers modem AT commands; returns true only after a dial command.
   private static boolean handleAtCommand(PacketBuffer packet) {
      // Starts true so that only the ATD branch, which never clears it, returns true; every other
      // branch sets it false.
      boolean dialed = true;
      boolean result = false;
      // Input shorter than 3 bytes or not starting with "AT" gets no reply and returns false.
      if(packet.length >= 3 && packet.data[0] == 'A' && packet.data[1] == 'T') {
         String command = new String(packet.data, 0, packet.length);
         String reply;
         if(packet.data[2] == 'D') {
            reply = "\r\nCONNECT\r\n";
         } else if(packet.data[2] == 'I') {
            reply = "\r\nManufacturer: GOOGLE\r\nModel: Android" + "\r\nRevision: 111  1  [06/17/2008 16:35:57]\r\nESN: 0x806E6F6F" + "\r\n+GCAP: +CIS707-A, CIS-856, +MS, +ES, +DS, +FCLASS\r\nOK\r\n";
            dialed = false;
         } else if(packet.data[2] == '+') {
            // Takes the three bytes after "AT+", e.g. "AT+GMM" gives "GMM"; the later checks
            // search the whole command, so "AT+COPS=?" must be tested before the general "COPS="
            // case.
            String suffix = new String(packet.data, 3, 3);
            if(!suffix.equalsIgnoreCase("GMT") && !suffix.equalsIgnoreCase("GMI")) {
               if(suffix.equalsIgnoreCase("GMM")) {
                  reply = "\r\nAndroid\r\nOK\r\n";
                  dialed = false;
               } else if(command.indexOf("COPS=?") >= 0) {
                  reply = "\r\n+COPS:0\r\nOK\r\n";
                  dialed = false;
               } else if(command.indexOf("COPS=") >= 0) {
                  reply = "\r\nOK\r\n";
                  dialed = false;
               } else if(command.indexOf("CGDCONT=?") >= 0) {
                  reply = "\r\n+CGDCONT: (1-16),\"IP\",,,(0-2),(0-3)\r\n+CGDCONT: (1-16),\"PPP\",,,(0-2),(0-3)\r\n+CGDCONT: (1-16),\"IPV6\",,,(0-2),(0-3)\r\nOK\r\n";
                  dialed = false;
               } else if(command.indexOf("CGDCONT=") >= 0) {
                  reply = "\r\nOK\r\n";
                  dialed = false;
               } else {
                  reply = "\r\nERROR\r\n";
                  dialed = false;
               }
            } else {
               reply = "\r\nGOOGLE\r\nOK\r\n";
               dialed = false;
            }
         } else {
            reply = "\r\nOK\r\n";
            dialed = false;
         }

         // The reply goes out through sendToPc, which copies it; result is set only on the path
         // that sent a reply.
         PacketBuffer response = new PacketBuffer();
         response.data = reply.getBytes();
         response.length = response.data.length;
         sendToPc(response);
         result = dialed;
      }

      return result;
   }

   /**
    * Releases the current connection's streams and sockets for whichever transport is in use,
    * keeping the writer thread when keepAlive is set.
    */
   private void closeStreams() {
      // The writer survives a keepAlive drop so queued packets can go out on the reconnected
      // stream.
      if(!keepAlive && this.writeThread != null) {
         this.writeThread.close();
         this.writeThread = null;
      }

      if(this.input != null) {
         try {
            this.input.close();
         } catch (IOException ignored) {
         }

         this.input = null;
      }

      if(MyService.isBluetoothActive()) {
         if(this.bluetooth != null) {
            this.bluetooth.closeSocket();
         }
      } else if(useLocalSocket) {
         // After an accepted local connection, both the client and the server socket are closed,
         // so run creates the server socket again on the next pass.
         if(this.localSocket != null) {
            try {
               this.localSocket.close();
            } catch (IOException ignored) {
            }

            this.localSocket = null;
            if(this.localServer != null) {
               try {
                  this.localServer.close();
               } catch (IOException ignored) {
               }

               this.localServer = null;
            }
         } else if(this.localServer != null) {
            // Connecting once releases the pending accept()
            try {
               LocalSocket wakeSocket = new LocalSocket();
               wakeSocket.connect(this.localServer.getLocalSocketAddress());
               wakeSocket.close();
               // Returns early, so this path never starts a DelayedStopThread; run's released
               // accept then checks instance.
               return;
            } catch (IOException ignored) {
            }
         }
      } else {
         if(this.socket != null) {
            try {
               this.socket.close();
            } catch (IOException ignored) {
            }

            this.socket = null;
         }

         if(this.serverSocket != null) {
            try {
               this.serverSocket.close();
            } catch (IOException ignored) {
            }

            this.serverSocket = null;
         }
      }

      // Gives the PC a short window to reconnect before the kept session is ended.
      if(keepAlive) {
         (new DelayedStopThread(this)).start();
      }

   }

   /**
    * Used when connectionMode is 2: each read of up to 4096 bytes goes straight to
    * PcLinkState.handleIncomingData in one reused buffer, which the next read overwrites. Returns
    * on a read error, end of stream, or once running clears.
    */
   private void forwardRawStream() {
      PacketBuffer buffer = new PacketBuffer(4096);

      while(running) {
         int count;
         try {
            count = this.input.read(buffer.data, 0, 4096);
         } catch (IOException e) {
            if(e.toString().contains("abort")) {
               return;
            }

            return;
         }

         if(count <= 0 || !running) {
            return;
         }

         buffer.length = count;
         PcLinkState.handleIncomingData(buffer);
      }

   }

   /**
    * Default reader that picks a protocol from the first read: a first byte of 17 hands the
    * connection to the message protocol, and 126 starts the frame decoder at once. Anything else
    * is answered as AT commands until a dial command succeeds, after which the decoder is created.
    */
   private void readFramedStream() throws UnsupportedEncodingException {
      UsbFrameProtocol framer = null;
      PacketBuffer buffer = new PacketBuffer(4096);

      while(running) {
         int count;
         try {
            count = this.input.read(buffer.data, 0, 4096);
         } catch (IOException e) {
            if(e.toString().contains("abort")) {
               return;
            }

            return;
         }

         if(count <= 0 || !running) {
            return;
         }

         buffer.length = count;
         // Once framing is active, reads of 6 bytes or fewer, e.g. a 4-byte "AT\r\n", are still
         // answered as AT commands, while longer reads go to the decoder.
         if(framer != null) {
            if(count <= 6) {
               handleAtCommand(buffer);
            } else {
               framer.processStream(buffer);
            }
         } else if(buffer.data[0] == 17) {
            PcLinkState.connectionMode = 3;
            // Mode 3 is set first, and the message loop then owns the stream until the connection
            // ends.
            this.readPacketLoop();
            return;
         } else if(buffer.data[0] == 126) {
            framer = new UsbFrameProtocol();
            framer.setState(1);
            // The read that revealed the frame start is decoded too, so its data is not lost.
            framer.processStream(buffer);
         } else if(handleAtCommand(buffer)) {
            // After a dial reply, framing starts with no data; the next read is the first one
            // decoded.
            framer = new UsbFrameProtocol();
            framer.setState(1);
         }
      }

   }

   // Reads a message body of the announced length; grows with the data received.
   private PacketBuffer readBody(int length) {
      // A negative length from the header yields null, and readPacketLoop then returns.
      if(length < 0) {
         return null;
      }

      // Bodies of up to 4096 bytes are read with one readFully into an exact-size buffer, and a
      // result of 0 or less counts as failure.
      if(length <= 4096) {
         PacketBuffer body = new PacketBuffer(length);
         return NetUtils.readFully(this.input, body) <= 0 ? null : body;
      }

      // Larger bodies are read in chunks of up to 4096 bytes, each capped at what is still needed,
      // so nothing past the body is consumed; e.g. length 10000 reads 4096, 4096, then 1808 when
      // each read fills its request.
      ByteArrayOutputStream collected = new ByteArrayOutputStream(4096);
      byte[] chunk = new byte[4096];
      try {
         while(collected.size() < length) {
            int count = this.input.read(chunk, 0, Math.min(chunk.length, length - collected.size()));
            // End of stream before the full length gives null rather than a short body.
            if(count <= 0) {
               return null;
            }

            collected.write(chunk, 0, count);
         }
      } catch (IOException e) {
         return null;
      }

      PacketBuffer body = new PacketBuffer(length);
      System.arraycopy(collected.toByteArray(), 0, body.data, 0, length);
      return body;
   }

   /**
    * Message protocol reader: it fills a 32-byte header, parses it, and for body-carrying types
    * reads exactly message.length more bytes so the next header starts at a boundary. It returns
    * when running clears, the stream ends, a body read fails, or a type 16 or 0xEFEFEFEF message
    * arrives.
    */
   private void readPacketLoop() throws UnsupportedEncodingException {
      PacketBuffer header = new PacketBuffer(32);
      // Per-connection settings are reset so values from a previous link do not carry over.
      this.connId = 0;
      this.noConnectCheck = false;
      sessionOpen = false;

      boolean first = true;
      while(running) {
         int count = NetUtils.readFully(this.input, header);
         if(!running) {
            return;
         }

         if(count <= 0) {
            // A plain end of stream (0 or -1) on a non-Bluetooth link with an open session counts
            // as a drop that may reconnect, so the writer and session are kept and a delayed stop
            // starts.
            if((count == 0 || count == -1) && !MyService.isBluetoothActive() && sessionOpen) {
               keepAlive = true;
               this.closeStreams();
            }

            return;
         }

         ControlMessage message = ControlMessage.parse(header.data);
         // Write signals (0xEEEEEEEE) before setup leave first set; any other first message closes
         // the setup window, and only type 15 applies settings.
         if(first && message.type != 0xEEEEEEEE) {
            if(message.type == 15) {
               this.connId = message.id;
               // Flag bit values: 1 enables write pacing by signals, 2 marks an open session, 4
               // disables the connection check; e.g. flags 5 gives pacing, no check and a closed
               // session.
               this.writeThread.signalEnabled = (message.flags & 1) > 0;
               sessionOpen = (message.flags & 2) > 0;
               this.noConnectCheck = (message.flags & 4) > 0;

               int value = message.value;
               // A nonzero value is stored as a hash built from ipToBytes(value); zero instead
               // resends a stored 4-character hash unless checks are off. Either way a
               // ConnectionCheckThread starts next.
               if(value != 0) {
                  String hash = new String(NetUtils.ipToBytes(value));
                  TallalioUtils.storeHash(hash);
               } else if(!this.noConnectCheck) {
                  String storedHash = TallalioUtils.getStringPref("pnhash", false);
                  if(storedHash.length() == 4) {
                     NetUtils.sendStringCommand(6, TallalioUtils.shiftChars(storedHash, false));
                  }
               }

               (new ConnectionCheckThread(this)).start();
            }

            first = false;
         }

         // Type 16 ends reading with keepAlive unset, so run then disconnects this connection.
         if(message.type == 16) {
            sessionOpen = false;
            return;
         }

         if(message.type == 0xEEEEEEEE) {
            // Releases the next paced write; signal ignores it unless pacing was enabled.
            this.writeThread.signal();
         } else if(message.type == 0xEFEFEFEF) {
            // Drops the link but keeps the session and writer for a reconnect.
            keepAlive = true;
            this.closeStreams();
            return;
         } else if(message.type == 10) {
            // Type 10 opens a relayed connection, which is registered under the message id before
            // it starts so later type 11 and 12 messages can find it.
            RetryConnection connection = new RetryConnection(message);
            ConnectionTable table = PcLinkState.getConnections();
            int id = message.id;
            table.tag = "ReTcpConItem";
            table.connections.put(new Integer(id), connection);
            connection.start();
         } else if(message.type == 13) {
            // Type 13 passes its header and body to PacketDispatcher; a failed body read ends the
            // loop.
            PacketBuffer body = this.readBody(message.length);
            if(body == null) {
               return;
            }

            PacketDispatcher.dispatchControl(message, body);
         } else if(message.type == 12) {
            RetryConnection connection = PcLinkState.getConnections().getRetryConnection(message.id);
            if(connection != null) {
               // Type 12 sets the matching connection to state 5 and sends it an empty packet
               // (offset 4, length 0); unknown ids are ignored.
               connection.state = 5;
               PacketBuffer closePacket = new PacketBuffer(4);
               closePacket.offset = 4;
               closePacket.length = 0;
               connection.send(closePacket, 0);
            }
         } else if(message.type == 11) {
            // The type-11 body is read even when no connection matches or its state is not 3, so
            // the stream stays aligned; in that case the data is dropped.
            PacketBuffer body = this.readBody(message.length);
            if(body == null) {
               return;
            }

            RetryConnection connection = PcLinkState.getConnections().getRetryConnection(message.id);
            if(connection != null) {
               if(connection.state == 3) {
                  connection.send(body, message.flags);
               }
            }
         } else if(message.type == 14) {
            PacketBuffer body = this.readBody(message.length);
            if(body == null) {
               return;
            }

            int id = message.id;
            // The type-14 body is a UTF-8 host name, and the lookup is tagged with the message id.
            String hostName = new String(body.data, 0, body.length, "UTF-8");
            DnsDispatcher.launchQuery(hostName, id);
         } else if(message.type != 17) {
            // The type-302 body is read only to skip it; type 301 with id 2 runs the connection
            // check again, and type 17 is ignored.
            if(message.type == 302) {
               PacketBuffer body = this.readBody(message.length);
               if(body == null) {
                  return;
               }
            } else if(message.type == 301 && message.id == 2) {
               (new ConnectionCheckThread(this)).start();
            }
         }
      }

   }

   public static boolean isConnected() {
      return running && instance != null;
   }

   /**
    * Queues a copy of length bytes starting at the packet's offset, so the caller may reuse its
    * buffer. Without an open writer, or on any exception, the packet is dropped.
    */
   public static void sendToPc(PacketBuffer packet) {
      try {
         if(instance != null && instance.writeThread != null && instance.writeThread.queue != null && !instance.writeThread.closed) {
            PacketQueue queue = instance.writeThread.queue;
            PacketBuffer copy = new PacketBuffer(packet.length);
            NetUtils.copyBytes(copy.data, 0, packet.data, packet.offset, packet.length);
            queue.put(copy);
            return;
         }

      } catch (Exception ignored) {
      }
   }

   public final void disconnect(String reason, boolean stop) {
      if(instance != null) {
         if(stop) {
            // Clearing instance first makes run's accept loop exit after the current pass.
            instance = null;
         }

         this.closeStreams();
         if(this.bluetooth != null && stop) {
            // Nulled before stop() so run's Bluetooth check breaks out of the loop instead of
            // reusing it.
            BluetoothTether tether = this.bluetooth;
            this.bluetooth = null;
            tether.stop();
         }

         stopSession();
      }
   }

   @Override
   public void run() {
      try {
         if(MyService.isBluetoothActive()) {
            if(this.bluetooth == null) {
               NetUtils.showToast("Fail to open Bluetooth");
               this.disconnect("bt init", true);
               return;
            }

            // Prepares a Looper for this thread before the Bluetooth transport is used on it.
            Looper.prepare();
         } else if(this.upgradeThread == null) {
            // In TCP and local-socket modes, an upgrade-notice listener runs beside the server.
            this.upgradeThread = new UpgradeNoticeThread(this);
            this.upgradeThread.start();
         }

         while(instance != null) {
            OutputStream output;
            if(MyService.isBluetoothActive()) {
               if(this.bluetooth == null) {
                  break;
               }

               // Each pass drops the previous Bluetooth socket before waiting for the next client;
               // a failed wait ends the loop.
               this.bluetooth.closeSocket();
               if(!this.bluetooth.waitForConnection()) {
                  break;
               }

               this.input = this.bluetooth.getInput();
               output = this.bluetooth.getOutput();
            } else if(useLocalSocket) {
               try {
                  // Recreated every pass because closeStreams closes it after an accepted
                  // connection.
                  this.localServer = new LocalServerSocket("pdanet");
               } catch (Exception e) {
                  NetUtils.showToast("Port error. Please relaunch PdaNet and try again. If that does not solve your issue please reboot your phone first.");
                  break;
               }

               try {
                  this.localSocket = this.localServer.accept();
                  // accept may have been released by closeStreams' wake connection; if instance is
                  // null, both sockets are closed and the loop ends.
                  if(instance == null) {
                     try {
                        this.localSocket.close();
                     } catch (IOException ignored) {
                     }

                     this.localSocket = null;

                     try {
                        this.localServer.close();
                     } catch (IOException ignored) {
                     }

                     this.localServer = null;
                     break;
                  }

                  this.input = this.localSocket.getInputStream();
                  output = this.localSocket.getOutputStream();
                  // Local-socket clients always use the message protocol.
                  PcLinkState.connectionMode = 3;
               } catch (Exception e) {
                  break;
               }
            } else {
               try {
                  this.serverSocket = new ServerSocket();
                  // Reuse-address lets the port be bound again right after the previous pass
                  // closed it; only the loopback address is bound.
                  this.serverSocket.setReuseAddress(true);
                  this.serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8739));
               } catch (Exception e) {
                  // An address in use gets its own message and any other bind failure shows the
                  // error text; both end the loop.
                  if(e.toString().contains("EADDRINUSE")) {
                     NetUtils.showToast("Fail to activate USB mode. Please make sure your phone does not have another version of PdaNet installed.");
                     break;
                  }

                  NetUtils.showToast("Port error. Please relaunch PdaNet and try again. err=" + e.toString());
                  break;
               }

               try {
                  this.socket = this.serverSocket.accept();
                  this.input = this.socket.getInputStream();
                  output = this.socket.getOutputStream();
                  PcLinkState.connectionMode = 3;
               } catch (Exception e) {
                  break;
               }
            }

            running = true;
            // keepAlive here means the previous link dropped with its writer kept. The writer gets
            // the new output and requeues its last packet, and clearing the flag makes the pending
            // DelayedStopThread do nothing.
            if(keepAlive && this.writeThread != null) {
               keepAlive = false;
               this.writeThread.setOutput(output);
            } else {
               // Otherwise the bridge layer is attached, a fresh writer starts, and the service is
               // marked running.
               PcLinkState.attach(TetherServer.class);
               this.writeThread = new UsbWriteThread(output);
               this.writeThread.start();
               if(MyService.instance != null) {
                  MyService.instance.setRunning(true);
               }
            }

            try {
               // Local and TCP clients set mode 3 above; a Bluetooth link uses whatever mode
               // PcLinkState holds, where 2 forwards raw data and anything else goes to the
               // sniffing reader.
               if(PcLinkState.connectionMode == 3) {
                  this.readPacketLoop();
               } else if(PcLinkState.connectionMode == 2) {
                  this.forwardRawStream();
               } else {
                  this.readFramedStream();
               }
            } catch (Exception e) {
            }

            // After a keepAlive drop, the server is not disconnected, so the loop accepts a
            // reconnect with the writer intact.
            if(!keepAlive) {
               this.disconnect("server thread", false);
            }
         }
      } catch (Exception e) {
         // An unexpected exception fully stops the server if it is still active.
         if(instance != null) {
            this.disconnect("all error", true);
         }
      }

      // Closing the sockets makes the notice thread's pending accept fail, and clearing the field
      // keeps its loop from binding again.
      if(this.upgradeThread != null) {
         this.upgradeThread.closeSockets();
         this.upgradeThread = null;
      }

      // The service is asked to stop once the accept loop has ended.
      if(MyService.instance != null) {
         MyService.instance.stopAsync();
      }

   }
}
